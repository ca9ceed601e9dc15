/*
 * Holds an API's type, service name, method name, signature, app id, cloud and collection time,
 * each set through its setter and null until set.
 */
package kd.bos.trace.reporter.apicall;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * API元数据，每个方法签名上报一次
 */
public class APIMetaData extends GovernPoJo {

    private String type;
    private String serviceName;
    private String methodName;
    private String signature;
    private String appId;
    private String cloud;
    private Long collectionTime;

    public void setType(String type) {
        this.type = type;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public void setCollectionTime(Long collectionTime) {
        this.collectionTime = collectionTime;
    }

    @Override
    public Map<String, Object> data2map() {
        // Builds a new HashMap on each call, which accepts null values for unset fields and which
        // a subclass such as APICallData extends with its own keys.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("type", type);
        dataMap.put("serviceName", serviceName);
        dataMap.put("methodName", methodName);
        dataMap.put("signature", signature);
        dataMap.put("appId", appId);
        dataMap.put("cloud", cloud);
        dataMap.put("collectionTime", collectionTime);
        return dataMap;
    }
}
