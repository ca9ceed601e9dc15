/*
 * Holds shared string constants: one configuration key for web request timeouts and several type
 * labels, one of which serves as a request parameter key for scheduled tasks.
 */
package kd.bos;

/**
 * BOS公共常量
 *
 */
public class Constants {

    public static final String WEB_REQUEST_TIMEOUT_ENABLE="web.request.timeout.enable";


    public static final String WEB_REQUEST = "WebRequest";
    public static final String RPC_REQUEST = "RpcRequest";
    public static final String MQ_CONSUMER = "MQConsumer";
    public static final String THREAD_POOL = "ThreadPool";
    /** 计划任务类型的请求参数key **/
    public static final String SCHEDULE_TASK = "scheduleRequest";


}
