/*
 * Carries per-request timeout data (scene, start time, allowed duration, target server, operation,
 * app) in a thread-local slot. Request code builds an instance, binds it with set, and reads it
 * back with get on the same thread; clear empties the slot. The flags record whether the request
 * is automatically timed out, was timed out by hand, and whether a timeout exception has already
 * been thrown.
 */
package kd.bos.context;

import java.io.Serializable;

import kd.bos.Constants;
import kd.bos.util.ThreadLocals;

/**
 * 请求超时上下文，保存请求超时时的一些信息。
 */
public class RequestTimeoutContext implements Serializable {

    //请求超时上下文
    private static final ThreadLocal<RequestTimeoutContext> th = ThreadLocals.create();
    //请求超时时的场景
    private String scene;
    //请求开始执行时刻
    private long startTime;
    //请求超时的最大时长
    private long timeout;
    //对应于页面请求，且符合自动超时的请求
    private boolean isAutomaticTimeout;
    //是否抛出超时异常
    private boolean isTimeoutExceptionThrown;
    //请求的远程地址
    private String nextServerIp;
    //请求执行的操作
    private String requestOperation;
    //当前requst对应的appId
    private String appId;
    /**
     * Set through setTimeoutByManually, which is separate from the automatic-timeout flag.
     */
    private boolean isTimeoutByManually;

    /**
     * Private, so outside code must supply scene, operation and timeout through the public
     * constructor.
     */
    private RequestTimeoutContext() {
    }

    /**
     * Leaves startTime at 0 and every boolean flag false; callers set the start time separately.
     */
    public RequestTimeoutContext(String scene, String operation, long timeout) {
        this.scene = scene;
        this.requestOperation = operation;
        this.timeout = timeout;
    }

    public static RequestTimeoutContext get() {
        return th.get();
    }

    public static void set(RequestTimeoutContext rtc) {
        th.set(rtc);
    }

    public boolean isAutomaticTimeout() {
        return isAutomaticTimeout;
    }

    public void setAutomaticTimeout(boolean automaticTimeout) {
        isAutomaticTimeout = automaticTimeout;
    }

    public boolean isTimeoutExceptionThrown() {
        return isTimeoutExceptionThrown;
    }

    public void setTimeoutExceptionThrown(boolean timeoutExceptionThrown) {
        isTimeoutExceptionThrown = timeoutExceptionThrown;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    /**
     * True only when scene exactly matches the web-request constant; the comparison is
     * case-sensitive.
     */
    public boolean isWebRequest() {
        return Constants.WEB_REQUEST.equals(scene);
    }

    public boolean isTimeoutByManually() {
        return isTimeoutByManually;
    }

    public void setTimeoutByManually(boolean timeoutByManually) {
        isTimeoutByManually = timeoutByManually;
    }

    public String getNextServerIp() {
        return nextServerIp;
    }

    public void setNextServerIp(String nextServerIp) {
        this.nextServerIp = nextServerIp;
    }

    public String getRequestOperation() {
        return requestOperation;
    }

    /**
     * Returns this so calls can be chained, for example ctx.setRequestOperation(op).setAppId(id).
     */
    public RequestTimeoutContext setRequestOperation(String requestOperation) {
        this.requestOperation = requestOperation;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public RequestTimeoutContext setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * Removes whatever context is bound to the calling thread, whichever instance that is; this
     * object's fields stay as they were.
     */
    public void clear() {
        th.remove();
    }
}
