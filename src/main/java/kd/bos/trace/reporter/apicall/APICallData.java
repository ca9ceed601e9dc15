/*
 * One API call record: the API metadata fields plus trace id, app name, destination instance,
 * source and destination IP and duration in microseconds, each set through its setter. data2map
 * adds these six keys to the parent's seven, so a storage reporter gets thirteen keys per call,
 * with null for any field left unset.
 */
package kd.bos.trace.reporter.apicall;

import java.util.Map;

/**
 * 一次API调用：API元数据字段，加上本次调用的链路、实例、地址与耗时
 */
public class APICallData extends APIMetaData {

    private String traceId;
    private String appName;
    private String destInstance;
    private String srcIp;
    private String destIp;
    private Long durationMicros;

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDestInstance(String destInstance) {
        this.destInstance = destInstance;
    }

    public void setSrcIp(String srcIp) {
        this.srcIp = srcIp;
    }

    public void setDestIp(String destIp) {
        this.destIp = destIp;
    }

    public void setDurationMicros(Long durationMicros) {
        this.durationMicros = durationMicros;
    }

    @Override
    public Map<String, Object> data2map() {
        Map<String, Object> dataMap = super.data2map();
        dataMap.put("traceId", traceId);
        dataMap.put("appName", appName);
        dataMap.put("destInstance", destInstance);
        dataMap.put("srcIp", srcIp);
        dataMap.put("destIp", destIp);
        dataMap.put("durationMicros", durationMicros);
        return dataMap;
    }
}
