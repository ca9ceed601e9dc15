/*
 * Reads the app name, instance id and cluster name through SystemProperties.getWithEnv, passing
 * null as the default.
 */
package kd.bos.instance;

import kd.bos.util.SystemProperties;

/**
 * 当前实例信息，取自系统属性或环境变量 appName、instanceId、clusterName
 */
public class Instance {

    public static String getAppName() {
        return SystemProperties.getWithEnv("appName", null);
    }

    public static String getInstanceId() {
        return SystemProperties.getWithEnv("instanceId", null);
    }

    public static String getClusterName() {
        return SystemProperties.getWithEnv("clusterName", null);
    }
}
