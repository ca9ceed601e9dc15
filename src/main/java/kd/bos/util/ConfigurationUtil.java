/*
 * Reads boolean and integer settings from system properties and lets callers watch keys.
 * setProperty writes the property first, then calls that key's listeners in the order they were
 * added, on the caller's thread.
 */
package kd.bos.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 配置读取与变更通知，配置保存在系统属性中
 */
public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        // A missing property gives the default; any present value other than "true" in any case
        // gives false, so "yes" reads as false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * A value that is not a number gives the default.
     */
    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        // Each key gets a copy-on-write list, so listeners can be added while setProperty walks
        // them; a listener added twice is called twice.
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Sets the system property first, then calls the key's listeners, which re-read it.
     */
    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
        for (ConfigurationChangeListener listener : listeners.getOrDefault(key, Collections.emptyList())) {
            // A listener that throws stops the rest and the exception reaches the caller, while
            // the property stays set.
            listener.onChange(key, value);
        }
    }
}
