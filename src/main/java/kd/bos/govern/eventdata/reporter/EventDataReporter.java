/*
 * Buffers events in a bounded in-memory queue and ships them from one daemon thread started at
 * class load. Callers only enqueue through report, which never blocks; the thread sends a single
 * event or a batch to the EVENT_DATA storage reporter, then pauses.
 */
package kd.bos.govern.eventdata.reporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.govern.GovernConfigs;
import kd.bos.govern.GovernDataType;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporterFactory;
import kd.bos.govern.eventdata.EventData;
import kd.bos.govern.eventdata.EventType;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;

/**
 * 事件上报器
 *
 */
public class EventDataReporter {

    /**
     * Capacity 10000; once full, offer in report returns false and the new event is not queued.
     */
    private static final BlockingQueue<EventData> eventDataQueue = new LinkedBlockingQueue<EventData>(10000);

    private static String metricName = "kd.metrics.gov.event.limit.counts";
    private static Counter limitEventCounter = MetricSystem.counter(metricName);

    static {

        Thread reportThread = new Thread(() -> {
            while (true) {
                try {
                    // Snapshot of the backlog: with nothing queued the thread blocks in take and
                    // sends the next event alone; otherwise it polls up to that many, capped by
                    // the batch size, so a backlog of 250 with a batch size of 100 sends 100 now
                    // and the rest on later passes.
                    int size = eventDataQueue.size();
                    if (size == 0) {
                        EventData eventData = eventDataQueue.take();
                        if (eventData != null) {
                            StorageReporterFactory.getStorageReporter(GovernDataType.EVENT_DATA).reporter(eventData);
                        }
                    } else {
                        List<GovernPoJo> governPoJos = new ArrayList<>(size);
                        for (int i = 0; i < size; i++) {
                            governPoJos.add(eventDataQueue.poll());
                            // Stops once the batch reaches the configured size, e.g. at 100 events
                            // for a size of 100.
                            if (governPoJos.size() >= GovernConfigs.getReportBatchSize()) {
                                break;
                            }
                        }
                        StorageReporterFactory.getStorageReporter(GovernDataType.EVENT_DATA).reporter(governPoJos);
                        governPoJos.clear();
                    }
                    // Paces the loop to at most one send per second; any failure, an interrupt
                    // included, waits 3 seconds instead and the loop goes on.
                    TimeUnit.MILLISECONDS.sleep(1000);
                } catch (Exception e) {
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (Exception exception) {
                        //ignore
                    }
                }
            }
        }, "EventData-report");
        reportThread.setDaemon(true);
        reportThread.start();
    }

    /**
     * EventData is built here on the caller's thread, so the request context it records is the
     * caller's.
     */
    public static void report(EventType eventType, String msg) {
        report(new EventData(eventType, msg));
    }

    public static void report(EventType eventType, String msg, Throwable throwable) {
        report(new EventData(eventType, msg, throwable));
    }

    public static void report(EventData eventData) {
        eventDataQueue.offer(eventData);
        // Matches only events whose first type is "LimitEvent", i.e. those built from a LimitEvent
        // leaf; an event built from the root itself has "" there.
        if (LimitEvent.getInstance().getName().equals(eventData.getFirstEventType())) {
            limitEventCounter.inc();
        }
    }
}
