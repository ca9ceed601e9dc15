/*
 * Keeps one static registry, so each counter name maps to a single shared Counter.
 */
package kd.bos.metric;

import com.codahale.metrics.MetricRegistry;

/**
 * 指标注册中心，同名指标共用一个实例
 */
public class MetricSystem {

    private static final MetricRegistry registry = new MetricRegistry();

    public static Counter counter(String name) {
        return (Counter) registry.counter(name, Counter::new);
    }
}
