/*
 * Exposes process CPU load, physical memory, swap space and loaded class count as eight named
 * gauges. Each gauge holds a reference to a management bean and queries it on every getValue, so
 * values are read live rather than captured when getMetrics builds the map.
 */
package kd.bos.metric.reporter;

import static com.codahale.metrics.MetricRegistry.name;
import static java.util.Collections.unmodifiableMap;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Operating system and class loading metrics {@link MetricSet}
 */
public class OperatingSystemMetricSet implements MetricSet {

    private final OperatingSystemMXBean operatingSystemMXBean;

    private final ClassLoadingMXBean classLoadingMXBean;

    public OperatingSystemMetricSet() {
        // The cast to the com.sun.management interface gives access to the CPU-load, memory and
        // swap methods; on a JVM whose bean does not implement it, this throws ClassCastException.
        this((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean(), ManagementFactory.getClassLoadingMXBean());
    }

    /**
     * Takes the beans directly, so callers can supply their own instances.
     */
    public OperatingSystemMetricSet(OperatingSystemMXBean operatingSystemMXBean, ClassLoadingMXBean classLoadingMXBean) {
        this.operatingSystemMXBean = operatingSystemMXBean;
        this.classLoadingMXBean = classLoadingMXBean;
    }

    @Override
    public Map<String, Metric> getMetrics() {
        // Eight entries fit a capacity of 16 without resizing, since the default load factor of
        // 0.75 puts the threshold at 12.
        final Map<String, Metric> gauges = new HashMap<>(16);
        // name() joins its parts with dots, giving the key cpuLoadAvg.mean. The bean reports a
        // fraction from 0.0 to 1.0, which is scaled to percent here, so 0.37 becomes 37.0; a
        // negative reading, which the bean gives when the load is unavailable, stays negative
        // after scaling.
        gauges.put(name("cpuLoadAvg", "mean"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                return operatingSystemMXBean.getProcessCpuLoad() * 100;
            }
        });
        gauges.put(name("physicalMemory", "total"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                return operatingSystemMXBean.getTotalPhysicalMemorySize();
            }
        });
        gauges.put(name("physicalMemory", "free"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                return operatingSystemMXBean.getFreePhysicalMemorySize();
            }
        });
        gauges.put(name("physicalMemory", "used"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                // Total and free come from two separate calls, so the difference can mix slightly
                // different moments; 16 GiB total minus 4 GiB free reports 12 GiB, expressed in
                // bytes.
                return operatingSystemMXBean.getTotalPhysicalMemorySize() - operatingSystemMXBean.getFreePhysicalMemorySize();
            }
        });
        gauges.put(name("swapSpace", "total"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                return operatingSystemMXBean.getTotalSwapSpaceSize();
            }
        });
        gauges.put(name("swapSpace", "free"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                return operatingSystemMXBean.getFreeSwapSpaceSize();
            }
        });
        gauges.put(name("swapSpace", "used"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                return operatingSystemMXBean.getTotalSwapSpaceSize() - operatingSystemMXBean.getFreeSwapSpaceSize();
            }
        });
        gauges.put(name("LoadedClassCount", "value"), new Gauge<Object>() {
            @Override
            public Object getValue() {
                // Counts classes loaded right now, so the value drops when classes are unloaded.
                return classLoadingMXBean.getLoadedClassCount();
            }
        });
        // Each call builds a fresh map of new gauge objects, and the read-only wrapper stops
        // callers from adding or removing entries.
        return unmodifiableMap(gauges);
    }

}
