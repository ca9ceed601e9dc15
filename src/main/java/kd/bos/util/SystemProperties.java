package kd.bos.util;

/**
 * 系统属性读取
 */
public class SystemProperties {

    /**
     * The system property, else the environment variable of that name, else the default.
     */
    public static String getWithEnv(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        return value == null ? defaultValue : value;
    }
}
