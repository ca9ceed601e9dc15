/*
 * A span that takes string tags and closes without a checked exception.
 */
package kd.bos.trace;

/**
 * 链路跨度，可通过try-with-resources自动关闭
 */
public interface TraceSpan extends AutoCloseable {

    void addTag(String key, String value);

    @Override
    void close();
}
