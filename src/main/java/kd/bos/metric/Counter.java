package kd.bos.metric;

/**
 * 计数器
 */
public class Counter extends com.codahale.metrics.Counter {
}
