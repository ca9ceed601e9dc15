/*
 * Reads on/off switches for trace types and tags from system properties. A missing property counts
 * as on, and any value but "true" in any case counts as off.
 */
package kd.bos.trace;

/**
 * 链路追踪配置：trace.&lt;type&gt;.enable 与 trace.&lt;type&gt;.&lt;tag&gt;.enable，缺省为开启
 */
public class TraceConfig {

    public static boolean isTypeEnable(String type) {
        return Boolean.parseBoolean(System.getProperty("trace." + type + ".enable", "true"));
    }

    public static boolean isTagEnable(String type, String tag) {
        return Boolean.parseBoolean(System.getProperty("trace." + type + "." + tag + ".enable", "true"));
    }
}
