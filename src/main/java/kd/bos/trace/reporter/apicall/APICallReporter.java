/*
 * Converts finished spans that carry APICall.* tags into call records, buffers them in per-thread
 * queues and ships them in batches from a pool of daemon poller threads. report() runs on the
 * calling thread: it converts the span, creates that thread's queue and task on first use, offers
 * the task to the shared SetQueue and adds the record while a global counter is below the
 * configured size. Pollers started in the static block take tasks from the SetQueue and run them,
 * and each run sends up to one batch to the API call storage reporter and possibly one metadata
 * entry to the DB reporter. The counter is shared by both sides, and a thread-end listener drops
 * empty queues together with their tasks.
 */
package kd.bos.trace.reporter.apicall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.extension.ConcurrentHashSet;
import kd.bos.govern.GovernConfigs;
import kd.bos.govern.GovernDataType;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporterFactory;
import kd.bos.govern.StorageType;
import kd.bos.thread.ThreadEndClear;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.util.async.SetQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APICallReporter implements InnerSpanReporter {

    private static final Logger log = LoggerFactory.getLogger(APICallReporter.class);
    /**
     * Written by report() from the enable setting on each call; while it is true the pollers sleep
     * 30 seconds per loop and leave queued tasks alone.
     */
    private static boolean STOP = false;
    /**
     * Keyed by the id of the thread that called report(), so each queue has one producer thread.
     */
    private static Map<Long, ConcurrentLinkedQueue<APICallData>> apiDataMaps = new ConcurrentHashMap<>();
    /**
     * Holds one task per thread id, created in the same computeIfAbsent call that creates that
     * thread's queue.
     */
    private static Map<Long, APIDataReporterTask> runnableMaps = new ConcurrentHashMap<>();
    private static SetQueue<APIDataReporterTask> queue = new SetQueue<>();
    /**
     * Spans held across all thread queues: incremented when a span is added, decreased when a run
     * or an overflow drain removes spans.
     */
    private static AtomicInteger totalSpanCount = new AtomicInteger(0);
    /**
     * Signatures whose metadata has already been queued, capped by the metadata cache limit.
     */
    private static Set<String> apiMetadataSet = new ConcurrentHashSet<>();
    /**
     * Each task run sends at most one entry from here.
     */
    private static Queue<APIMetaData> metaQueue = new ConcurrentLinkedQueue<>();
    private static AtomicInteger logWarnCount = new AtomicInteger(0);
    /**
     * Set to true by whichever poller first sees the wait time elapsed, and never reset.
     */
    private static volatile boolean startMetadataReportFlag = false;


    static {
        // Captured once at class load; metadata reporting starts only after the configured wait
        // time counted from here.
        long reportStartTime = System.currentTimeMillis();
        for (int i = 0; i < GovernConfigs.getReportThreadNum(); i++) {
            Thread t = new Thread(() -> {
                // The outer loop restarts polling after any exception, so a failing task cannot
                // end the poller thread.
                while (true) {
                    try {
                        while (true) {
                            if (!startMetadataReportFlag && System.currentTimeMillis() - reportStartTime > GovernConfigs.getApiMetadataReportWaitTime()) {
                                startMetadataReportFlag = true;
                            }
                            if (!STOP) {
                                // A polled task leaves the queue. report() re-offers it with
                                // putIfAbsent on each span, and a run that leaves spans behind
                                // re-offers it too.
                                APIDataReporterTask runnable = queue.poll();
                                if (null != runnable) {
                                    runnable.run();
                                } else {
                                    TimeUnit.SECONDS.sleep(2);
                                }
                            } else {
                                TimeUnit.SECONDS.sleep(30);
                            }
                        }
                    } catch (Exception e) {
                        log.warn("APIDataReporter: run task of trace_span exception ", e);
                    }
                }
            }, "APIDataReporter-poll-" + i);
            t.setDaemon(true);
            t.start();
        }

        // Removes a thread's queue and task only when the queue is empty and the thread id is not
        // in the set passed to the listener, so no buffered span is discarded.
        ThreadEndClear.addListener(threadidSet -> {
            List<Long> remove = new ArrayList<>();
            apiDataMaps.forEach((k, v) -> {
                if (v.isEmpty() && !threadidSet.contains(k)) {
                    remove.add(k);
                }
            });
            remove.forEach(k -> {
                apiDataMaps.remove(k);
                runnableMaps.remove(k);
            });
        });
    }

    @Override
    public void report(InnerSpan span) {
        try {
            // Disabling only sets STOP and returns; spans already queued stay queued until
            // reporting is enabled again.
            if(!GovernConfigs.getApicallEnable()){
                STOP = true;
                return;
            }else{
                STOP = false;
            }

            APICallData apiCallData = spanConvertToApiBasicData(span);
            if (null == apiCallData) {
                return;
            }

            long threadId = Thread.currentThread().getId();
            // The task is registered inside the mapping function, so it exists before
            // runnableMaps.get below on the first call from a thread.
            ConcurrentLinkedQueue<APICallData> apiDataQueue = apiDataMaps.computeIfAbsent(threadId, key -> {
                runnableMaps.put(threadId, new APIDataReporterTask(threadId));
                return new ConcurrentLinkedQueue<>();
            });

            queue.putIfAbsent(runnableMaps.get(threadId));
            int maxQueueSize = GovernConfigs.getReportQueueSize();
            //小于最大列表数则加入，并且总数cas加
            if (totalSpanCount.get() < maxQueueSize) {
                apiDataQueue.add(apiCallData);
                totalSpanCount.incrementAndGet();
            } else {
                // The count and the add are separate steps, so concurrent callers can both pass
                // the check when the count is just below the limit.
                waitWhenFull(maxQueueSize, apiDataQueue, apiCallData);
            }
        } catch (Exception e) {
            log.error("APICallReporter report failure," + "The errorMessage is :" + e.getMessage(), e);
        }
    }

    private static void waitWhenFull(int maxQueueSize, ConcurrentLinkedQueue<APICallData> apiDataQueue, APICallData apiCallData) {
        // Wait mode parks the caller 30 ms at a time until a poller brings the count below the
        // limit; the loop also ends if waiting is switched off, and the span is added in either
        // case.
        if (GovernConfigs.isWait()) {
            while (totalSpanCount.get() >= maxQueueSize && GovernConfigs.isWait()) {
                LockSupport.parkNanos(30 * 1000_000);
            }

            apiDataQueue.add(apiCallData);
            totalSpanCount.incrementAndGet();
        } else {
            // Counts the spans this thread removes, so spans a poller takes meanwhile are not
            // subtracted twice.
            int size = 0;
            // Drop mode empties this thread's whole queue, and the new span is not added either.
            while (apiDataQueue.poll() != null) {
                size++;
            }
            totalSpanCount.addAndGet(-1 * size);
            // Logs once per configured number of drops; with a setting of 10, the 10th drop logs
            // and resets the count to 0.
            if (logWarnCount.incrementAndGet() == GovernConfigs.getReportLogWarnNum()) {
                log.warn("APICallReporter:list is full and trace_span lost " + size + " spans");
                logWarnCount.set(0);
            }
        }
    }

    private static APICallData spanConvertToApiBasicData(InnerSpan span) {
        if(span == null){
            return null;
        }

        Map<String, String> tagMap = span.tags();
        // A null return makes report() skip the span, so a span without APICall.type is never
        // buffered.
        if (null == tagMap || !tagMap.containsKey("APICall.type")) {
            return null;
        }

        String signature = tagMap.get("APICall.signature");
        // Metadata is queued once per distinct signature while the set is below the limit, so a
        // limit of 1000 lets the set hold 1000 entries. Later signatures still report call data.
        if (apiMetadataSet.size() < GovernConfigs.getApiMetadataCacheLimit() && apiMetadataSet.add(signature)) {
            APIMetaData amd = new APIMetaData();
            amd.setType(tagMap.get("APICall.type"));
            amd.setServiceName(tagMap.get("APICall.serviceName"));
            amd.setMethodName(tagMap.get("APICall.methodName"));
            amd.setSignature(signature);
            amd.setAppId(tagMap.get("APICall.appId"));
            amd.setCloud(tagMap.get("APICall.cloud"));
            // A missing or non-numeric collectionTime throws NumberFormatException, which report()
            // catches and logs, losing the span.
            amd.setCollectionTime(Long.valueOf(tagMap.get("APICall.collectionTime")));
            metaQueue.offer(amd);
        }

        APICallData apiCallData = new APICallData();
        apiCallData.setType(tagMap.get("APICall.type"));
        apiCallData.setTraceId(tagMap.get("APICall.traceId"));
        apiCallData.setServiceName(tagMap.get("APICall.serviceName"));
        apiCallData.setAppName(tagMap.get("APICall.appName"));
        apiCallData.setDestInstance(tagMap.get("APICall.instanceId"));
        apiCallData.setMethodName(tagMap.get("APICall.methodName"));
        apiCallData.setSrcIp(tagMap.get("APICall.srcIp"));
        apiCallData.setDestIp(tagMap.get("APICall.destIp"));
        apiCallData.setSignature(signature);
        apiCallData.setAppId(tagMap.get("APICall.appId"));
        apiCallData.setCloud(tagMap.get("APICall.cloud"));
        apiCallData.setCollectionTime(Long.valueOf(tagMap.get("APICall.collectionTime")));
        // Duration comes from the span's accumulated time in microseconds, not from tags.
        apiCallData.setDurationMicros(span.getAccumulatedMicros());

        return apiCallData;
    }


    /**
     * One task per producing thread, run by whichever poller takes it from the SetQueue.
     */
    static class APIDataReporterTask implements Runnable {

        private long threadId;
        /**
         * The batch size is read once at construction, and the list is reused by every run of this
         * task.
         */
        private int batchSize = GovernConfigs.getReportBatchSize();
        private List<GovernPoJo> list = new ArrayList<>(batchSize);

        APIDataReporterTask(long threadId) {
            this.threadId = threadId;
        }

        @Override
        public void run() {
            ConcurrentLinkedQueue<APICallData> apiCallQueue = apiDataMaps.get(threadId);
            if (apiCallQueue == null || apiCallQueue.size() == 0) {
                return;
            }

            // Two pollers running the same task lock the same queue, which keeps them from sharing
            // the list field at once.
            synchronized (apiCallQueue) {
                list.clear();
                int count = 0;

                try {
                    while (count < batchSize) {
                        APICallData apiCallData = apiCallQueue.poll();
                        if (apiCallData == null) {
                            break;
                        }
                        list.add(apiCallData);
                        count++;
                    }
                } finally {
                    // In finally, so spans already polled are still counted down and sent if
                    // polling throws.
                    int size = list.size();
                    if (size > 0) {
                        totalSpanCount.getAndAdd(-1 * size);
                        StorageReporterFactory
                                .getStorageReporter(GovernDataType.API_CALL_DATA)
                                .reporter(list);
                    }
                    // Metadata goes out only after the wait time has elapsed and the
                    // isDBConfigured system property equals "true"; with three entries queued,
                    // three runs are needed to send them all.
                    if (metaQueue.size() > 0 && startMetadataReportFlag && "true".equals(System.getProperty("isDBConfigured"))) {
                        StorageReporterFactory
                                .getStorageReporter(GovernDataType.API_METADATA, StorageType.DB)
                                .reporter(metaQueue.poll());
                    }
                    // Spans beyond one batch are drained by a later run.
                    if (!apiCallQueue.isEmpty()) {
                        queue.putIfAbsent(this);
                    }
                }
            }

        }

    }


}
