/*
 * Captures one governance event as a flat record: the constructor takes both type names from an
 * EventType, stamps the current time and copies request context from ThreadTruck and
 * RequestTimeoutContext as they stand on the constructing thread, while field initializers add
 * cluster, app, instance and local IP. data2map later turns the record into a string-keyed map for
 * storage, appending any throwable's stack trace to the message and splitting long messages across
 * two keys.
 */
package kd.bos.govern.eventdata;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestTimeoutContext;
import kd.bos.govern.GovernPoJo;
import kd.bos.instance.Instance;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.NetAddressUtils;

/**
 * 事件数据
 *
 */
public class EventData extends GovernPoJo {

    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property equals
     * "true" ignoring case, and then the constructor does not copy userName.
     */
    private static final boolean logAnonymityEnable = Boolean.getBoolean("log.anonymity.enable");

    /**
     * Only the field initializers run, so type names, message, timestamp and request context all
     * stay null.
     */
    private EventData() {
    }

    public EventData(EventType eventType, String msg) {
        this(eventType, msg, null);
    }

    public EventData(EventType eventType, String msg, Throwable throwable) {
        // For a leaf such as LimitEvent.ApiLimitEvent this gives "LimitEvent" and "ApiLimitEvent";
        // a root type gives "" and its own name.
        this.firstEventType = eventType.getParentName();
        this.secondEventType = eventType.getName();
        // A null msg becomes "" so data2map can call length() on it.
        this.message = msg == null ? "" : msg;
        this.timestamp = System.currentTimeMillis();
        // Context is copied only when the value under "rcinfo" is a Map; otherwise traceId,
        // tenantId, accountId, userId and userName stay null.
        Object obj = ThreadTruck.get("rcinfo");
        if (obj instanceof Map) {
            Map<String, String> rcinfo = (Map<String, String>) obj;
            this.traceId = rcinfo.get("traceId");
            this.tenantId = rcinfo.get("tenantId");
            this.accountId = rcinfo.get("accountId");
            this.userId = rcinfo.get("userId");
            if (!logAnonymityEnable) {
                this.userName = rcinfo.get("userName");
            }
        }

        // appId stays null when no RequestTimeoutContext is present.
        RequestTimeoutContext timeoutContext = RequestTimeoutContext.get();
        if (timeoutContext != null) {
            this.appId = timeoutContext.getAppId();
        }
        this.throwable = throwable;
    }

    /**
     * 一级事件
     */
    private String firstEventType;

    /**
     * 二级事件
     */
    private String secondEventType;

    /**
     * 集群名称
     */
    private String clusterName = Instance.getClusterName();

    /**
     * 应用名称
     */
    private String appName = Instance.getAppName();


    /**
     * 应用编号
     */
    private String appId;

    /**
     * 实例id
     */
    private String instanceId = Instance.getInstanceId();

    /**
     * 本机ip
     */
    private String ip = NetAddressUtils.getLocalIpAddress();

    /**
     * 链路id
     */
    private String traceId;

    /**
     * 租户ID
     */
    private String tenantId;

    /**
     * 账号ID
     */
    private String accountId;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 用户名
     */
    private String userName;

    /**
     * 消息
     */
    private String message;

    /**
     * 异常
     */
    private Throwable throwable;

    /**
     * 时间戳
     */
    private Long timestamp;

    public String getFirstEventType() {
        return firstEventType;
    }

    public void setFirstEventType(String firstEventType) {
        this.firstEventType = firstEventType;
    }

    public String getSecondEventType() {
        return secondEventType;
    }

    public void setSecondEventType(String secondEventType) {
        this.secondEventType = secondEventType;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Returns this so setAppId, setTraceId, setUserId, setUserName and setMessage can be chained;
     * the other setters return void.
     */
    public EventData setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getTraceId() {
        return traceId;
    }

    public EventData setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public EventData setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public EventData setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public EventData setMessage(String message) {
        this.message = message;
        return this;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Prints the full trace, causes included, into a string; the catch exists because
     * StringWriter.close declares IOException, and yields "" in that case.
     */
    private String convertStackTraceToString(Throwable throwable) {
        try (StringWriter sw = new StringWriter();
             PrintWriter pw = new PrintWriter(sw)) {
            throwable.printStackTrace(pw);
            return sw.toString();
        } catch (IOException ioe) {
            return "";
        }
    }

    /**
     * Builds a new HashMap on each call; null fields are stored as null values under their keys.
     */
    @Override
    public Map<String, Object> data2map() {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("firstEventType", firstEventType);
        dataMap.put("secondEventType", secondEventType);
        dataMap.put("clusterName", clusterName);
        dataMap.put("appName", appName);
        dataMap.put("appId", appId);
        dataMap.put("instanceId", instanceId);
        dataMap.put("ip", ip);
        dataMap.put("traceId", traceId);
        dataMap.put("tenantId", tenantId);
        dataMap.put("accountId", accountId);
        dataMap.put("userId", userId);
        dataMap.put("userName", userName);
        // Appends to the message field itself, so each call to data2map adds the stack trace again
        // after a "\r\n" separator.
        if (throwable != null) {
            message += "\r\n" + convertStackTraceToString(throwable);
        }
        // Splits by char count: a 300-char message puts chars 0 to 255 under "message" and the
        // remaining 44 under "message2"; at exactly 256 chars no "message2" key is added.
        if (message.length() > 256) {
            dataMap.put("message", message.substring(0, 256));
            dataMap.put("message2", message.substring(256));
        } else {
            dataMap.put("message", message);
        }
        dataMap.put("timestamp", timestamp);
        return dataMap;
    }
}
