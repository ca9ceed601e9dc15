/*
 * Records what a StorageReporter is given. It keeps one list of data2map() results per call, so
 * tests can check both the records and how they were batched. The list is copy-on-write because
 * reporters may call in from other threads while a test is reading it.
 */
package kd.bos.govern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test storage reporter: keeps the data2map() of what it is given, one list per call.
 */
public class CollectingReporter implements StorageReporter {

    public final List<List<Map<String, Object>>> calls = new CopyOnWriteArrayList<>();

    @Override
    public void reporter(GovernPoJo data) {
        List<Map<String, Object>> call = new ArrayList<>();
        call.add(data.data2map());
        calls.add(call);
    }

    @Override
    public void reporter(List<GovernPoJo> dataList) {
        List<Map<String, Object>> call = new ArrayList<>();
        dataList.forEach(data -> call.add(data.data2map()));
        calls.add(call);
    }

    public List<Map<String, Object>> records() {
        List<Map<String, Object>> records = new ArrayList<>();
        calls.forEach(records::addAll);
        return records;
    }

    /**
     * Waits up to 40 seconds for a record that matches.
     */
    public Map<String, Object> await(Predicate<Map<String, Object>> match) throws InterruptedException {
        // Polls every 50ms, re-reading all records on each pass, until the 40-second deadline.
        for (long end = System.currentTimeMillis() + 40_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Map<String, Object> record : records()) {
                if (match.test(record)) {
                    return record;
                }
            }
        }
        // fail() always throws; returning its value only gives the method a result of the declared
        // type.
        return fail("no matching record in " + records());
    }
}
