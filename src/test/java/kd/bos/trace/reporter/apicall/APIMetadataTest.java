/*
 * Checks API metadata reporting. With isDBConfigured on, each new signature is sent once to the DB
 * reporter, up to the gov.api.metadata.limit of 2 signatures, while call data goes to the ES
 * reporter. A is called twice and then B and C follow, so only A:save and B:save should be
 * recorded.
 */
package kd.bos.trace.reporter.apicall;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.govern.CollectingReporter;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

class APIMetadataTest {

    private static final CollectingReporter calls = new CollectingReporter();
    private static final CollectingReporter metadata = new CollectingReporter();

    static {
        System.setProperty("gov.apicall.enable", "true");
        // No wait before metadata is sent, and at most 2 signatures.
        System.setProperty("gov.api.metadata.wait.time", "0");
        System.setProperty("gov.api.metadata.limit", "2");
        System.setProperty("isDBConfigured", "true");
        StorageReporterRegister.setEsImpl(calls);
        StorageReporterRegister.setDbImpl(metadata);
    }

    private static void callInSpan(String service) {
        try (TraceSpan span = Tracer.create("mservice", service)) {
            // App and instance are left null, since only the signature matters here.
            APICallTagInject.setMserviceTag(null, "127.0.0.1", "127.0.0.2", "mservice", service, "save", null, null);
        }
    }

    @Test
    void metadataGoesOncePerSignatureUpToTheLimit() throws Exception {
        callInSpan("A");
        callInSpan("A");
        callInSpan("B");
        callInSpan("C");
        // one metadata record goes with each batch of calls
        for (int i = 0; i < 4; i++) {
            String service = "More" + i;
            callInSpan(service);
            calls.await(r -> (service + ":save").equals(r.get("signature")));
        }
        // A short pause so any late metadata arrives before counting.
        Thread.sleep(200);

        Set<Object> signatures = new HashSet<>();
        metadata.records().forEach(r -> signatures.add(r.get("signature")));
        // Only two records despite eight distinct signatures: the repeated A is sent once, and C
        // onward is past the limit.
        assertEquals(2, metadata.records().size());
        assertEquals(new HashSet<>(Arrays.asList("A:save", "B:save")), signatures);
    }
}
