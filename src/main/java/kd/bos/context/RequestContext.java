package kd.bos.context;

import kd.bos.audit.Audit;
import kd.bos.util.ThreadLocals;

/**
 * 请求上下文，绑定在处理请求的线程上
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> th = ThreadLocals.create();

    private String traceId;
    private Audit audit;

    /**
     * This thread's context, or null.
     */
    public static RequestContext get() {
        return th.get();
    }

    /**
     * Binds the context to the current thread; null unbinds it.
     */
    public static void set(RequestContext rc) {
        th.set(rc);
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * The context's own Audit, made on first call.
     */
    public Audit getAudit() {
        if (audit == null) {
            audit = new Audit(traceId);
        }
        return audit;
    }
}
