/*
 * Keeps a per-thread chain of spans: each new span remembers the span that was current when it was
 * built and puts it back on close. Reporters are found once, when the class loads, and every
 * reported span goes to each of them in load order.
 */
package kd.bos.trace.tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ThreadLocals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The span Tracer makes. It is this thread's current span until it closes; a span made inside
 * another shares its trace id. On close its own span, then its govern span, go to the reporters.
 */
public class TraceSpanImpl implements TraceSpan {

    private static final Logger log = LoggerFactory.getLogger(TraceSpanImpl.class);
    private static final ThreadLocal<TraceSpanImpl> current = ThreadLocals.create();
    /**
     * Filled only by the static block below and only read after that.
     */
    private static final List<InnerSpanReporter> reporters = new ArrayList<>();

    static {
        // ServiceLoader.load(Class) uses the context class loader of the thread that loads this
        // class, so providers must be visible to that loader.
        for (InnerSpanReporter reporter : ServiceLoader.load(InnerSpanReporter.class)) {
            reporters.add(reporter);
        }
    }

    private final TraceSpanImpl parent;
    private final long traceId;
    private final long startTime;
    private final InnerSpan span;
    /**
     * Set from outside through setGovernSpan, and reported after the span itself only when it is
     * not null.
     */
    private InnerSpan governSpan;

    public TraceSpanImpl(String type, String name) {
        parent = current.get();
        // A span with no current parent starts a new random trace id, and a nested span reuses its
        // parent's; the span id is always new.
        traceId = parent == null ? TraceIdUtil.createId() : parent.traceId;
        startTime = System.currentTimeMillis();
        span = InnerSpan.builder().name(type + "." + name)
                .traceId(traceId)
                .spanId(TraceIdUtil.createId())
                .begin(startTime)
                .isCrossNode(false)
                .build();
        // The span becomes current as soon as it is built, so a span opened inside it picks it up
        // as parent.
        current.set(this);
    }

    public static TraceSpanImpl getCurrent() {
        return current.get();
    }

    public long getTraceId() {
        return traceId;
    }

    public long getStartTime() {
        return startTime;
    }

    public InnerSpan getGovernSpan() {
        return governSpan;
    }

    public void setGovernSpan(InnerSpan governSpan) {
        this.governSpan = governSpan;
    }

    @Override
    public void addTag(String key, String value) {
        span.tag(key, value);
    }

    @Override
    public void close() {
        // The parent is put back only when this span is still current; if a nested span is open,
        // current is left as it is.
        if (current.get() == this) {
            current.set(parent);
        }
        report(span);
        if (governSpan != null) {
            report(governSpan);
        }
    }

    private static void report(InnerSpan span) {
        for (InnerSpanReporter reporter : reporters) {
            // A failing reporter is logged and skipped, so the others still get the span and close
            // does not throw.
            try {
                reporter.report(span);
            } catch (RuntimeException e) {
                log.warn("TraceSpanImpl: reporter " + reporter.getClass().getName() + " failed", e);
            }
        }
    }
}
