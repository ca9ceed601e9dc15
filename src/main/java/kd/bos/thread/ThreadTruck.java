/*
 * Gives each thread its own HashMap of values, created on that thread's first access; get returns
 * null for a key never put on this thread.
 */
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前线程携带的数据
 */
public class ThreadTruck {

    private static final ThreadLocal<Map<Object, Object>> truck = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key) {
        return truck.get().get(key);
    }

    public static void put(Object key, Object value) {
        truck.get().put(key, value);
    }
}
