package kd.bos.api;

import kd.bos.metric.MetricSystem;

/**
 * 组件使用探针
 */
public class Probe {

    /**
     * Counts one use of the component in the counter "kd.metrics.probe.&lt;name&gt;".
     */
    public static void touch(String name) {
        MetricSystem.counter("kd.metrics.probe." + name).inc();
    }
}
