/*
 * Carries one span's name, trace and span ids, begin time, cross-node flag and string tags.
 * Instances come only from Builder, whose setters write straight into one span that build then
 * returns.
 */
package kd.bos.trace.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 链路中的一个跨度及其标签
 */
public class InnerSpan {

    private String name;
    private long traceId;
    private long spanId;
    /**
     * Begin time in epoch milliseconds.
     */
    private long begin;
    private boolean crossNode;
    /**
     * A synchronized map, so tags can be added from several threads; tags() returns this live map,
     * and iterating it still needs the map's own lock.
     */
    private final Map<String, String> tags = Collections.synchronizedMap(new HashMap<>());

    public static Builder builder() {
        return new Builder();
    }

    public InnerSpan tag(String key, String value) {
        tags.put(key, value);
        return this;
    }

    public Map<String, String> tags() {
        return tags;
    }

    /**
     * Microseconds from the begin time until now.
     */
    public long getAccumulatedMicros() {
        // Works from millisecond clocks, so the result is always a multiple of 1000, for example
        // 12 ms elapsed gives 12000.
        return (System.currentTimeMillis() - begin) * 1000;
    }

    public static class Builder {

        private final InnerSpan span = new InnerSpan();

        public Builder name(String name) {
            span.name = name;
            return this;
        }

        public Builder traceId(long traceId) {
            span.traceId = traceId;
            return this;
        }

        public Builder spanId(long spanId) {
            span.spanId = spanId;
            return this;
        }

        public Builder begin(long begin) {
            span.begin = begin;
            return this;
        }

        public Builder isCrossNode(boolean crossNode) {
            span.crossNode = crossNode;
            return this;
        }

        /**
         * Each call returns the same instance, so builder calls made after build still change that
         * span.
         */
        public InnerSpan build() {
            return span;
        }
    }
}
