/*
 * Drives the library the way a caller would, all on the main thread. It registers a storage
 * reporter that prints each record and sets the audit and API-call switches as system properties.
 * It then binds a request context and, in turn, times audited blocks and checks them, opens a
 * traced span, reports a limit event, waits out a request timeout and prints operating-system
 * gauges.
 */
import java.util.List;

import com.codahale.metrics.Gauge;

import kd.bos.Constants;
import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.OverCostException;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.exception.KDException;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.govern.timeout.TimeoutHandle;
import kd.bos.govern.timeout.TimeoutHandleFactory;
import kd.bos.metric.reporter.OperatingSystemMetricSet;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;

/**
 * What a caller does with the library, on one request thread. Run after the build with
 * "mvn -q exec:exec".
 */
public class ApmExample {

    public static void main(String[] args) throws Exception {
        // storage backends are the caller's: this one prints what it is given
        StorageReporter printer = new StorageReporter() {
            @Override
            public void reporter(GovernPoJo data) {
                System.out.println("reported: " + data.data2map());
            }

            // The list form hands each element to the single-record method above, so both paths
            // print the same way.
            @Override
            public void reporter(List<GovernPoJo> dataList) {
                dataList.forEach(this::reporter);
            }
        };
        // Registers the printer through setEsImpl, so records sent to that backend land on
        // standard output.
        StorageReporterRegister.setEsImpl(printer);

        System.setProperty("audit.enable", "true");
        System.setProperty("audit.showmessage.enable", "false");
        // The value follows the format CostItem.of reads: item db_cost, a limit of 2 calls, and
        // throw on; the loop below makes 3 calls, one more than the limit.
        System.setProperty("audit.items", "db_cost:times=2,throw=true");
        System.setProperty("gov.apicall.enable", "true");
        System.setProperty("appName", "example-app");

        // The trace id is set before any audit because the context builds its Audit from the trace
        // id once, on the first getAudit.
        RequestContext rc = new RequestContext();
        rc.setTraceId("example-trace");
        RequestContext.set(rc);
        for (int i = 0; i < 3; i++) {
            // Closing the Auditable at the end of each round counts that round as one call of
            // about 5 ms.
            try (Auditable a = Audit.audit("db_cost", "select " + i)) {
                Thread.sleep(5);
            }
        }
        // An item over its limit with throw=true may end here with OverCostException, which is
        // printed instead of ending the run.
        try {
            Audit.finallyAudit();
        } catch (OverCostException e) {
            System.out.println("audit: " + e.getMessage());
        }

        // The span is this thread's current span until the block closes it, so the tag call and
        // the sleep run inside it.
        try (TraceSpan span = Tracer.create("mservice", "example")) {
            APICallTagInject.setMserviceTag(null, "127.0.0.1", "127.0.0.2", "mservice", "ExampleService", "save",
                    "app01", "instance01");
            Thread.sleep(10);
        }

        EventDataReporter.report(LimitEvent.ApiLimitEvent.getInstance(), "ExampleService:save over its limit");

        RequestTimeoutContext ctx = new RequestTimeoutContext(Constants.WEB_REQUEST, "example", 200);
        try (TimeoutHandle handle = TimeoutHandleFactory.get()) {
            handle.start(ctx);
            // The marker set to true asks for the remaining time in milliseconds.
            handle.doTimeoutMarker(true);
            // The loop has no exit of its own: only a KDException from handleTimeout leaves it,
            // once the 200 ms timeout has run out.
            while (true) {
                System.out.println("time left: " + handle.getRemainderTime() + "ms");
                handle.handleTimeout();
                Thread.sleep(50);
            }
        } catch (KDException e) {
            System.out.println("timeout: " + e.getMessage());
        }

        // getMetrics gives plain Metric values, hence the cast to Gauge before each value is read.
        new OperatingSystemMetricSet().getMetrics()
                .forEach((name, gauge) -> System.out.println(name + " = " + ((Gauge<?>) gauge).getValue()));

        // the reporters' daemon threads send within a few seconds
        Thread.sleep(3000);
    }
}
