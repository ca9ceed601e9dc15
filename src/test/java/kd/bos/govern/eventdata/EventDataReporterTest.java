/*
 * Checks event reporting. EventDataReporter.report sends events asynchronously to the reporter
 * registered for ES. Each event is filled with the trace, tenant and user from the thread's rcinfo
 * and the app id from RequestTimeoutContext, and limit events also increase a metric counter. The
 * tests also check how EventData.data2map splits long messages, that batches stay within
 * gov.report.batchsize, and which service-loaded event types EventTypeManager keeps.
 */
package kd.bos.govern.eventdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.Constants;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.govern.CollectingReporter;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.govern.eventdata.types.TerminationEvent;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.thread.ThreadTruck;

class EventDataReporterTest {

    /**
     * Shared by every test in the class, so each test looks for its own records by message.
     */
    private static final CollectingReporter events = new CollectingReporter();

    static {
        // Batches hold at most 3 here, so the burst of 10 has to span several calls.
        System.setProperty("gov.report.batchsize", "3");
        StorageReporterRegister.setEsImpl(events);
    }

    @Test
    void limitEventReachesTheReporterWithTheRequestsIds() throws Exception {
        Map<String, String> rcinfo = new HashMap<>();
        rcinfo.put("traceId", "trace-1");
        rcinfo.put("tenantId", "tenant-1");
        rcinfo.put("userName", "alice");
        // The event's trace, tenant and user ids are taken from this map, stored on the thread
        // under rcinfo.
        ThreadTruck.put("rcinfo", rcinfo);
        RequestTimeoutContext.set(new RequestTimeoutContext(Constants.WEB_REQUEST, "save", 0).setAppId("app-1"));
        Counter limits = MetricSystem.counter("kd.metrics.gov.event.limit.counts");
        // The counter is process-wide, so the test checks the increase rather than the total.
        long before = limits.getCount();

        EventDataReporter.report(LimitEvent.ApiLimitEvent.getInstance(), "api limited");
        // Cleared right after the call, so the app id must have been taken during report() itself.
        RequestTimeoutContext.set(null);

        // Delivery is asynchronous, so the test polls for its record.
        Map<String, Object> event = events.await(r -> "api limited".equals(r.get("message")));
        assertEquals("LimitEvent", event.get("firstEventType"));
        assertEquals("ApiLimitEvent", event.get("secondEventType"));
        assertEquals("trace-1", event.get("traceId"));
        assertEquals("tenant-1", event.get("tenantId"));
        assertEquals("alice", event.get("userName"));
        assertEquals("app-1", event.get("appId"));
        assertEquals(before + 1, limits.getCount());
    }

    @Test
    void longMessageWithThrowableIsSplitAt256() {
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            msg.append('x');
        }
        // A 300-character message is cut at 256. The remaining 44 characters go to message2,
        // followed by CRLF and the throwable's text.
        Map<String, Object> map = new EventData(TerminationEvent.RpcTimeoutEvent.getInstance(), msg.toString(),
                new IllegalStateException("boom")).data2map();
        assertEquals(256, ((String) map.get("message")).length());
        String rest = (String) map.get("message2");
        assertTrue(rest.startsWith(msg.substring(256) + "\r\njava.lang.IllegalStateException: boom"), rest);
    }

    @Test
    void burstIsSentInBatchesNoLargerThanTheSetting() throws Exception {
        for (int i = 0; i < 10; i++) {
            EventDataReporter.report(TerminationEvent.RpcTimeoutEvent.getInstance(), "burst " + i);
        }
        // Waits for the last event; the count below expects all ten to be present by then.
        events.await(r -> "burst 9".equals(r.get("message")));
        // Every call the reporter received, from any test in the class, must stay within the batch
        // size of 3.
        for (List<Map<String, Object>> batch : events.calls) {
            assertTrue(batch.size() <= 3, "" + batch.size());
        }
        assertEquals(10, events.records().stream().filter(r -> r.get("message").toString().startsWith("burst")).count());
    }

    @Test
    void serviceLoadedTypesNeedSubtypes() {
        // The four built-in roots come first and WithSubtypes is fifth. WithoutSubtypes, which has
        // no subtypes, is not among the roots.
        List<EventType> types = EventTypeManager.getAllFirstEventType();
        assertEquals(5, types.size());
        assertTrue(types.get(4) instanceof WithSubtypes);
        assertFalse(types.stream().anyMatch(type -> type instanceof WithoutSubtypes));
    }

    /** Provider with a subtype, listed in the test resources. */
    public static class WithSubtypes implements EventType {
        @Override
        public String getParentName() {
            return "";
        }

        @Override
        public String getName() {
            return "TestEvent";
        }

        @Override
        public String getDesc() {
            return "test event";
        }

        @Override
        public List<EventType> getSubTypes() {
            return Collections.singletonList(new WithoutSubtypes());
        }
    }

    /** Provider without subtypes, listed in the test resources. */
    public static class WithoutSubtypes extends WithSubtypes {
        /**
         * Only the subtypes are overridden, so the name is still TestEvent, as in WithSubtypes.
         */
        @Override
        public List<EventType> getSubTypes() {
            return Collections.emptyList();
        }
    }
}
