/*
 * Receives finished spans; TraceSpanImpl calls it for each span it reports.
 */
package kd.bos.trace.core;

/**
 * 跨度上报器，由ServiceLoader加载（META-INF/services），跨度结束时调用
 */
public interface InnerSpanReporter {

    void report(InnerSpan span);
}
