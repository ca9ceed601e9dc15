package kd.bos.trace;

import kd.bos.trace.tracer.TraceSpanImpl;

/**
 * 链路追踪入口
 */
public class Tracer {

    /**
     * Starts a span that is this thread's current one until it closes.
     */
    public static TraceSpan create(String type, String name) {
        return new TraceSpanImpl(type, name);
    }

    public static boolean isTracing() {
        return TraceSpanImpl.getCurrent() != null;
    }
}
