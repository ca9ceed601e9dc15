/*
 * Holds the string constants used as tag keys and values on governance data: topology edges,
 * API-call records, target component names and protocol names. The nested classes only group these
 * constants.
 */
package kd.bos.govern;

/**
 * 微服务治理数据标签
 *
 */
public class GovernTag {

    /**
     * Every key here starts with "topology."; the key text is what appears in the data, and
     * DEST_SERVICE, for instance, writes "topology.descService".
     */
    public static class Topology {
        /**
         * 源服务
         */
        public static final String SRC_SERVICE = "topology.srcService";
        /**
         * 目的服务
         */
        public static final String DEST_SERVICE = "topology.descService";
        /**
         * 目的组件
         */
        public static final String DEST_COMPONENT = "topology.destComponent";
        /**
         * 调用协议
         */
        public static final String PROTOCOL = "topology.protocol";
        /**
         * 源服务实例ID
         */
        public static final String SRC_SERVICE_INSTANCE_ID = "topology.srcServiceInstanceId";
        /**
         * 目的服务实例ID
         */
        public static final String DEST_SERVICE_INSTANCE_ID = "topology.descServiceInstanceId";
        /**
         * 源服务应用ID
         */
        public static final String SRC_APP_ID = "topology.srcAppId";
        /**
         * 目的服务应用ID
         */
        public static final String DEST_APP_ID = "topology.descAppId";
        /**
         * 调用时间戳
         */
        public static final String TIMESTAMP = "topology.timestamp";
        /**
         * 调用时延
         */
        public static final String DURATION_MICROS = "topology.durationMicros";
    }

    /**
     * Keys for a single API-call record, each starting with "APICall.".
     */
    public static class APICall {
        /**
         * 请求方式-协议
         */
        public static final String TYPE = "APICall.type";


        /**
         * Identifier that ties this call record to its trace.
         */
        public static final String TRACE_ID = "APICall.traceId";

        /**
         * 服务名
         */
        public static final String SERVICE_NAME = "APICall.serviceName";
        /**
         * 接口名
         */
        public static final String METHOD_NAME = "APICall.methodName";
        /**
         * 源地址服务ip地址
         */
        public static final String SRC_IP = "APICall.srcIp";
        /**
         * 目的地址服务ip地址
         */
        public static final String DEST_IP = "APICall.destIp";
        /**
         * 方法签名
         */
        public static final String SIGNATURE = "APICall.signature";
        /**
         * app id
         */
        public static final String APP_ID = "APICall.appId";

        /**
         * 云环境
         */
        public static final String CLOUD = "APICall.cloud";

        /**
         * 时间戳
         */
        public static final String COLLECTION＿TIME = "APICall.collectionTime";

        /**
         * AppName应用名
         */
        public static final String APP_NAME = "APICall.appName";
        /**
         * The stored key text is "APICall.instanceId", not the constant's name.
         */
        public static final String DEST_INSTANCE = "APICall.instanceId";
    }


    /**
     * Names of the kinds of component a call can reach, used as tag values.
     */
    public static class DestComponent {
        /**
         * Value for calls that go to another microservice.
         */
        public static final String M_SERVICE = "MService";
        /**
         * mq组件
         */
        public static final String RABBIT_MQ = "RabbitMQ";
        /**
         * mq组件
         */
        public static final String ROCKET_MQ = "RocketMQ";
        public static final String REDIS = "Redis";
        /**
         * zookeeper
         */
        public static final String ZOOKEEPER = "Zookeeper";
        /**
         * Value for calls to a Kafka broker.
         */
        public static final String KAFKA = "Kafka";
        /**
         * 组件字段
         */
        public static final String COMPONENT = "component";

        /**
         * Spelled "Nacos", the same text as protocol.NACOS.
         */
        public static final String NACOS = "Nacos";

        public static final String PIGEON = "Pigeon";

        public static final String XCACHE = "XCache";
    }

    /**
     * Protocol names used as tag values; all are lower case except NACOS, which is "Nacos".
     */
    public static class protocol {
        public static final String DUBBO = "dubbo";
        public static final String FEIGN = "feign";
        public static final String HTTP = "http";
        public static final String DB = "db";
        public static final String MQ = "mq";
        public static final String ZK = "zk";
        public static final String REDIS = "redis";
        public static final String NACOS = "Nacos";
    }

}
