/*
 * Names the configuration keys for service-governance reporting and reads their values. Boolean
 * switches come straight from JVM system properties and default to off; numeric sizes and timings
 * go through ConfigurationUtil with built-in defaults. Every getter reads its source again on each
 * call, so nothing is cached here. The public key constants can be read by other classes, while
 * the numeric keys are private and can only be reached through their getters.
 */
package kd.bos.govern;

import kd.bos.util.ConfigurationUtil;

/**
 * 微服务治理相关配置
 */
public class GovernConfigs {

    /**
     * 上报数据存储类型
     */
    public static final String APM_STORAGE_TYPE = "apm.gov.invoke.report.storage.type";

    /**
     * 微服务治理数据存储ES相关配置
     */
    public static final String GOV_KEY_REPORTER_ES_URL = "gov.reporter.es.url";
    /**
     * Connection keys for sending governance data to Elasticsearch: address, credentials, and
     * optional SSL with a certificate file and its password.
     */
    public static final String GOV_KEY_REPORTER_ES_USER = "gov.reporter.es.user";
    public static final String GOV_KEY_REPORTER_ES_PWD = "gov.reporter.es.pwd";
    public static final String GOV_KEY_REPORTER_ES_SSL_ENABLE = "gov.reporter.es.ssl.enable";
    public static final String GOV_KEY_REPORTER_ES_CERTIFICATE_PATH = "gov.reporter.es.certificate.path";
    public static final String GOV_KEY_REPORTER_ES_CERTIFICATE_PASSWORD = "gov.reporter.es.certificate.password";

    /**
     * 是否上报拓扑信息
     */
    public static final String REPORT_TOPOLOGY_ENABLE = "gov.topology.enable";

    /**
     * 是否上报api调用数据
     */
    public static final String REPORT_APICALL_ENABLE = "gov.apicall.enable";


    /**
     * 是否开启链路追踪
     */
    public static final String GOV_TRACE_ENABLE = "gov.trace.enable";

    /**
     * 是否开启熔断
     */
    public static final String GOV_BREAKER_ENABLE = "gov.breaker.enable";

    /**
     * 是否上报指标数据
     */
    public static final String GOV_METRIC_ENABLE = "gov.metric.enable";

    /**
     * 队列长度
     */
    private static final String REPORT_QUEUESIZE = "gov.report.queuesize";
    /**
     * 报告批量大小
     */
    private static final String REPORT_BATCHSIZE = "gov.report.batchsize";

    /**
     * api元数据缓存数量
     */
    private static final String API_METADATA_CACHE_LIMIT = "gov.api.metadata.limit";

    /**
     * 上报api元数据间隔时间
     */
    private static final String API_METADATA_REPORT_WAIT_TIME = "gov.api.metadata.wait.time";

    /**
     * 上报任务同步
     */
    private static final String REPORT_DEBUG_SYNC = "gov.report.debug.sync";

    /**
     * 上报任务是否同步等待
     */
    private static final String WAIT_ENABLE = "gov.report.async.wait";

    /**
     * 执行上报任务线程数
     */
    private static final String REPORT_THREAD_NUM = "gov.report.thread.num";

    /**
     * 上报数据积压告警数量
     */
    private static final String REPORT_LOG_WARN_NUM = "gov.report.log.warn.num";

    /**
     * 是否开启api调用监控
     *
     * @return 是否
     */
    public static boolean getApicallEnable() {
        // Boolean.parseBoolean ignores case, so "TRUE" turns the switch on, while any other text,
        // or an absent property, leaves it off.
        return Boolean.parseBoolean(System.getProperty(REPORT_APICALL_ENABLE, "false"));
    }

    /**
     * 是否开启拓扑信息上报
     *
     * @return 是否
     */
    public static boolean getTopologyEnable() {
        return Boolean.parseBoolean(System.getProperty(REPORT_TOPOLOGY_ENABLE, "false"));
    }

    public static boolean getBreakerEnable() {
        return Boolean.parseBoolean(System.getProperty(GOV_BREAKER_ENABLE, "false"));
    }

    public static boolean getTraceEnable() {
        return Boolean.parseBoolean(System.getProperty(GOV_TRACE_ENABLE, "false"));
    }

    public static boolean getReportDebugSync() {
        return Boolean.parseBoolean(System.getProperty(REPORT_DEBUG_SYNC, "false"));
    }

    /**
     * 获取上报数据队列容量
     *
     * @return 队列容量
     */
    public static int getReportQueueSize() {
        // Capacity of the report queue; defaults to 100000 entries when the key is not configured.
        return ConfigurationUtil.getInteger(REPORT_QUEUESIZE, 100000);
    }

    /**
     * 获取上报数据线程数，最多5个
     *
     * @return 线程数
     */
    public static int getReportThreadNum() {
        // Values above 5 are lowered to 5, for example 8 becomes 5 and 3 stays 3. Smaller values,
        // including zero or negative ones, pass through unchanged.
        int num = ConfigurationUtil.getInteger(REPORT_THREAD_NUM, 2);
        return num > 5 ? 5 : num;
    }

    /**
     * 单次或分批上传数据大小
     *
     * @return 上传数据大小
     */
    public static int getReportBatchSize() {
        // Number of records sent in one upload; defaults to 1024.
        return ConfigurationUtil.getInteger(REPORT_BATCHSIZE, 1024);
    }

    /**
     * 数据积压日志告警数量
     *
     * @return 积压数量
     */
    public static int getReportLogWarnNum() {
        // Backlog size at which a warning is logged; defaults to 10000.
        return ConfigurationUtil.getInteger(REPORT_LOG_WARN_NUM, 10000);
    }

    /**
     * 上传是否等待
     *
     * @return 是否等待
     */
    public static boolean isWait() {
        // Boolean.getBoolean reads the named system property and is true only when it equals
        // "true", ignoring case; it is false when the property is absent.
        return Boolean.getBoolean(WAIT_ENABLE);
    }

    /**
     * 获取api缓存数量
     *
     * @return 缓存数量
     */
    public static int getApiMetadataCacheLimit() {
        // Upper bound on cached API metadata entries; defaults to 100000.
        return ConfigurationUtil.getInteger(API_METADATA_CACHE_LIMIT, 100000);
    }

    /**
     * 上报api间隔时长
     *
     * @return 间隔时长
     */
    public static int getApiMetadataReportWaitTime() {
        // The default 5 * 60 * 1000 evaluates to 300000, which is five minutes if read as
        // milliseconds.
        return ConfigurationUtil.getInteger(API_METADATA_REPORT_WAIT_TIME, 5 * 60 * 1000);
    }

}
