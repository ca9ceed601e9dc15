/*
 * Holds the operation currently running on a thread (app, form, operation key and method, tenant)
 * in a thread-local slot. Callers fill an instance through its setters, bind it with set, read it
 * back with get anywhere on the same thread, and call remove when the work ends. copy produces a
 * detached instance for use elsewhere.
 */
package kd.bos.context;

import kd.sdk.annotation.SdkPublic;

/**
 *操作上下文信息，包括当前appId、当前FormId、当前操作
 */
@SdkPublic
public class OperationContext {

    public static final String KEY_appId = "appId";
    public static final String KEY_opKey = "opKey";
    public static final String KEY_opMethod = "opMethod";
    public static final String KEY_formId = "formId";
    public static final String KEY_formName = "formName";
    public static final String KEY_tenantId = "tenantId";

    private String appId;
    private String opKey;
    private String opMethod;
    private String formId;
    private String formName;
    private String tenantId;

    /**
     * One slot per thread; get returns null on a thread where set was never called or remove has
     * already run.
     */
    private static ThreadLocal<OperationContext> tl = new ThreadLocal<>();

    /**
     * 设置上下文元数据信息
     *
     * @param context 元数据信息
     */
    public static void set(OperationContext context) {
        // Binds the given instance itself, so later setter calls on it are seen by every later get
        // on this thread.
        tl.set(context);
    }

    /**
     * 获取上下文元数据信息
     *
     * @return 返回元数据信息
     */
    public static OperationContext get() {
        return tl.get();
    }

    /**
     * Clears only the calling thread's slot, so pooled threads do not carry this context into
     * their next task.
     */
    public static void remove() {
        tl.remove();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * 克隆一个元数据信息
     *
     * @return 元数据信息副本对象
     */
    public OperationContext copy() {
        // Field-by-field copy into a new instance; the fields are immutable Strings, so setters on
        // either object do not affect the other.
        OperationContext copy = new OperationContext();
        copy.appId = this.appId;
        copy.formId = this.formId;
        copy.formName = this.formName;
        copy.opKey = this.opKey;
        copy.opMethod = this.opMethod;
        copy.tenantId = this.tenantId;
        return copy;
    }
}
