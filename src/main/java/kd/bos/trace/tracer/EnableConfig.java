package kd.bos.trace.tracer;

/**
 * 追踪配置的资源锚点：内置配置文件随此类所在的jar读取
 */
public class EnableConfig {
}
