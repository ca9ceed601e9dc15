/*
 * Lists the kinds of governance data that can be reported, each with the string key used to look
 * up its storage configuration.
 */
package kd.bos.govern;

/**
 * 上报数据类型
 *
 */
public enum GovernDataType {
    /**
     * sword监控数据
     */
    SWORD("sword"),
    /**
     * armor探针数据
     */
    ARMOR("armor"),
    /**
     * 微服务治理统计流数据
     */
    METRICS("metrics"),
    /**
     * 微服务治理事件流数据
     */
    EVENT_DATA("eventData"),
    /**
     * 微服务拓扑数据
     */
    TOPOLOGY_DATA("topologyData"),
    /**
     * 微服务API元数据
     */
    API_METADATA("apiMetadata"),

    /**
     * api调用
     */
    API_CALL_DATA("apiCallData"),

    /**
     * 健康度数据统计
     */
    HEALTH_DATA("healthData")
    ;

    /**
     * Passed by StorageReporterFactory as the data-source part of its cache key and as the suffix
     * of the per-type storage property.
     */
    private String value;

    GovernDataType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
