/*
 * Checks API call reporting. With gov.apicall.enable on, a trace span tagged by APICallTagInject
 * is reported to the ES reporter with a signature of service:method plus type, app name,
 * destination instance, duration and trace id. Batches hold 2 here, and spans left over when a
 * thread ends must still be sent. An http signature drops the context path. No record may come
 * from a span tagged while the switch is off, from one ended while it is off, or from one with no
 * type.
 */
package kd.bos.trace.reporter.apicall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.govern.CollectingReporter;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.core.InnerSpan;

class APICallReporterTest {

    /**
     * Shared across the tests; each test waits for its own signature.
     */
    private static final CollectingReporter calls = new CollectingReporter();

    static {
        System.setProperty("gov.apicall.enable", "true");
        System.setProperty("appName", "test-app");
        // With a batch size of 2, the five-span burst leaves one span in a partial batch when its
        // thread ends.
        System.setProperty("gov.report.batchsize", "2");
        StorageReporterRegister.setEsImpl(calls);
    }

    private static void callInSpan(String service) {
        try (TraceSpan span = Tracer.create("mservice", service)) {
            // Passing null tags the span open on this thread, as the reported records show.
            APICallTagInject.setMserviceTag(null, "127.0.0.1", "127.0.0.2", "mservice", service, "save", "app01",
                    "inst01");
        }
    }

    @Test
    void taggedCallIsReportedAsApiCallData() throws Exception {
        callInSpan("OrderService");

        // The signature joins the service and the method with a colon.
        Map<String, Object> call = calls.await(r -> "OrderService:save".equals(r.get("signature")));
        assertEquals("mservice", call.get("type"));
        assertEquals("test-app", call.get("appName"));
        assertEquals("inst01", call.get("destInstance"));
        assertNotNull(call.get("durationMicros"));
        assertNotNull(call.get("traceId"));
    }

    @Test
    void spansBeyondOneBatchAreSentAfterTheirThreadEnds() throws Exception {
        Thread caller = new Thread(() -> {
            for (int i = 0; i < 5; i++) {
                callInSpan("Burst" + i);
            }
        });
        caller.start();
        caller.join();

        // Burst4 is the fifth span, the one left over after two full batches.
        calls.await(r -> "Burst4:save".equals(r.get("signature")));
    }

    @Test
    void httpSignatureLosesTheContextPath() {
        InnerSpan span = InnerSpan.builder().build();
        APICallTagInject.setHttpTag(span, "127.0.0.1", "127.0.0.2", "http", "/ierp/api/login", "app01");
        // The leading /ierp is dropped from the path, and the app name becomes gateway even though
        // app01 was passed.
        assertEquals("/api/login", span.tags().get("APICall.signature"));
        assertEquals("gateway", span.tags().get("APICall.appName"));
    }

    @Test
    void nothingIsTaggedOrReportedWhileOffNorWithoutAType() throws Exception {
        InnerSpan given = InnerSpan.builder().build();
        System.setProperty("gov.apicall.enable", "false");
        // While the switch is off, even an explicitly given span gets no tags.
        APICallTagInject.setMserviceTag(given, "127.0.0.1", "127.0.0.2", "mservice", "Off", "save", "app01", "i");
        assertTrue(given.tags().isEmpty());

        // tagged while on, ended while off
        System.setProperty("gov.apicall.enable", "true");
        TraceSpan span = Tracer.create("mservice", "late");
        APICallTagInject.setMserviceTag(null, "127.0.0.1", "127.0.0.2", "mservice", "Off", "save", "app01", "i");
        System.setProperty("gov.apicall.enable", "false");
        span.close();
        System.setProperty("gov.apicall.enable", "true");
        // no APICall.type
        try (TraceSpan untyped = Tracer.create("mservice", "ip")) {
            // Only the addresses are set, so this span has no APICall.type.
            APICallTagInject.setIp(null, "127.0.0.1", "127.0.0.2");
        }
        // A final span to wait on; the loop below checks every record that has arrived by then.
        callInSpan("Marker");

        calls.await(r -> "Marker:save".equals(r.get("signature")));
        // Every record must have a type, and none may carry the Off signature.
        for (Map<String, Object> record : calls.records()) {
            assertNotNull(record.get("type"), record.toString());
            assertTrue(!"Off:save".equals(record.get("signature")), record.toString());
        }
    }
}
