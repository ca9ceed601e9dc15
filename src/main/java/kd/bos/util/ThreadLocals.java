package kd.bos.util;

import java.util.function.Supplier;

/**
 * ThreadLocal创建工具
 */
public class ThreadLocals {

    public static <T> ThreadLocal<T> create() {
        return new ThreadLocal<>();
    }

    /**
     * The supplier gives each thread its initial value, again after remove().
     */
    public static <T> ThreadLocal<T> create(Supplier<? extends T> supplier) {
        return ThreadLocal.withInitial(supplier);
    }
}
