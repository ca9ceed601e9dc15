package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.trace.tracer.TraceSpanImpl;

/**
 * 链路id工具
 */
public class TraceIdUtil {

    public static long createId() {
        return ThreadLocalRandom.current().nextLong();
    }

    /**
     * The current span's trace id in hexadecimal, or null without a span.
     */
    public static String getCurrentTraceIdString() {
        TraceSpanImpl span = TraceSpanImpl.getCurrent();
        return span == null ? null : Long.toHexString(span.getTraceId());
    }
}
