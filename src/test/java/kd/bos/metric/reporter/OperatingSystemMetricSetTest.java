/*
 * Checks that OperatingSystemMetricSet exposes exactly these eight gauges, and that their values
 * are live. Used memory lies between zero and the total and roughly equals total minus free. More
 * than 100 classes are loaded, and the CPU load average falls within -100 to 100.
 */
package kd.bos.metric.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;

class OperatingSystemMetricSetTest {

    @Test
    void eightGaugesGiveLiveValues() {
        Map<String, Metric> metrics = new OperatingSystemMetricSet().getMetrics();
        assertEquals(new HashSet<>(Arrays.asList("cpuLoadAvg.mean", "physicalMemory.total", "physicalMemory.free",
                "physicalMemory.used", "swapSpace.total", "swapSpace.free", "swapSpace.used", "LoadedClassCount.value")),
                metrics.keySet());

        long total = value(metrics, "physicalMemory.total");
        long used = value(metrics, "physicalMemory.used");
        long free = value(metrics, "physicalMemory.free");
        assertTrue(used > 0 && used < total, used + " of " + total);
        // total less free, read a moment apart
        assertTrue(Math.abs(total - free - used) < total / 10, used + " vs " + (total - free));
        // Any running JVM has loaded far more than 100 classes, so this proves the gauge reads a
        // live count.
        assertTrue(value(metrics, "LoadedClassCount.value") > 100);
        double cpu = ((Number) ((Gauge<?>) metrics.get("cpuLoadAvg.mean")).getValue()).doubleValue();
        assertTrue(cpu >= -100 && cpu <= 100, "" + cpu);
    }

    /**
     * Reads a gauge as a long; the gauge's generic value type is unknown here.
     */
    private static long value(Map<String, Metric> metrics, String name) {
        return ((Number) ((Gauge<?>) metrics.get(name)).getValue()).longValue();
    }
}
