/*
 * Callback run after a configuration key is set, given the key and its new value.
 */
package kd.bos.util;

/**
 * 配置变更监听器
 */
public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
