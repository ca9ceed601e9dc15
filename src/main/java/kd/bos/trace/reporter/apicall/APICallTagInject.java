/*
 * Static helpers that write the APICall.* tags APICallReporter reads onto a governance span. Each
 * setter returns at once when API call collection is disabled. When no span is passed, it reuses
 * the current trace span's governance span or builds a new one and stores it back, and does
 * nothing if there is no current trace span. setMserviceTag and setHttpTag write the type,
 * signature and collectionTime the reporter needs; setIp writes only addresses.
 */
package kd.bos.trace.reporter.apicall;

import kd.bos.govern.GovernConfigs;
import kd.bos.instance.Instance;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.tracer.TraceSpanImpl;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

public class APICallTagInject {

    public static void setMserviceTag(InnerSpan newSpan, String srcIp, String destIp, String type,
                                      String serviceName, String methodName, String appId, String destInstance) {
        if(!GovernConfigs.getApicallEnable()){
            return;
        }

        // Read before the null check because it is both the fallback owner of the governance span
        // and the source of its start time.
        TraceSpanImpl traceSpan = TraceSpanImpl.getCurrent();
        if (newSpan == null) {
            if(traceSpan == null){
                return;
            }
            newSpan = createSpan(traceSpan,"MserviceApiCall");
            // Storing it back lets a later setter on the same trace span find and extend the same
            // span through createSpan.
            traceSpan.setGovernSpan(newSpan);
        }

        newSpan.tag("APICall.type", type);
        newSpan.tag("APICall.traceId", TraceIdUtil.getCurrentTraceIdString());
        newSpan.tag("APICall.srcIp", srcIp);
        newSpan.tag("APICall.destIp", destIp);
        newSpan.tag("APICall.serviceName", serviceName);
        newSpan.tag("APICall.methodName", methodName);
        newSpan.tag("APICall.appId", appId);
        // The signature joins service and method with a colon, such as "order" and "save" giving
        // "order:save", and is the key for deduplicating metadata in the reporter.
        newSpan.tag("APICall.signature", serviceName + ":" + methodName);
        // Kept as a decimal string of epoch milliseconds, which the reporter parses back with
        // Long.valueOf.
        newSpan.tag("APICall.collectionTime", String.valueOf(System.currentTimeMillis()));

        // An appName already tagged by the consumer side takes precedence over this instance's own
        // app name.
        String appName = newSpan.tags().get("consumer.appName");
        if (StringUtils.isNotEmpty(appName)) {
            newSpan.tag("APICall.appName", appName);
        } else {
            newSpan.tag("APICall.appName", Instance.getAppName());
        }
        // The reporter stores this tag as the destination instance.
        newSpan.tag("APICall.instanceId", destInstance);
    }


    /**
     * Sets no APICall.type, so the reporter ignores a span tagged only here until another setter
     * adds the type.
     */
    public static void setIp(InnerSpan newSpan, String srcIp, String destIp) {
        if(!GovernConfigs.getApicallEnable()){
            return;
        }

        TraceSpanImpl traceSpan = TraceSpanImpl.getCurrent();
        if (newSpan == null) {
            if(traceSpan == null){
                return;
            }
            newSpan = createSpan(traceSpan,"IPApiCall");
            traceSpan.setGovernSpan(newSpan);
        }

        newSpan.tag("APICall.srcIp", srcIp);
        newSpan.tag("APICall.destIp", destIp);
    }


    public static void setHttpTag(InnerSpan newSpan, String srcIp, String destIp, String type,
                                  String signature, String appId) {
        if(!GovernConfigs.getApicallEnable()){
            return;
        }

        TraceSpanImpl traceSpan = TraceSpanImpl.getCurrent();
        if (newSpan == null) {
            if(traceSpan == null){
                return;
            }
            newSpan = createSpan(traceSpan,"HttpApiCall");
            traceSpan.setGovernSpan(newSpan);
        }

        newSpan.tag("APICall.type", type);
        newSpan.tag("APICall.traceId", TraceIdUtil.getCurrentTraceIdString());
        newSpan.tag("APICall.appId", appId);
        newSpan.tag("APICall.srcIp", srcIp);
        newSpan.tag("APICall.destIp", destIp);
        newSpan.tag("APICall.signature", splitContextPath(signature));
        newSpan.tag("APICall.collectionTime", String.valueOf(System.currentTimeMillis()));
        // HTTP calls always record the app name "gateway" and this process's own instance id.
        newSpan.tag("APICall.appName", "gateway");
        newSpan.tag("APICall.instanceId", Instance.getInstanceId());
    }

    private static InnerSpan createSpan(TraceSpanImpl traceSpan, String spanName) {
        InnerSpan innerSpan = traceSpan.getGovernSpan();
        if(innerSpan != null){
            return innerSpan;
        }
        // One fresh id serves as both trace id and span id, and the span begins at the current
        // trace span's start time.
        long traceId = TraceIdUtil.createId();
        return InnerSpan.builder().name(spanName)
                .traceId(traceId)
                .spanId(traceId)
                .begin(traceSpan.getStartTime())
                .isCrossNode(false)
                .build();
    }

    /**
     * With the default "/ierp", or a JETTY_CONTEXT of "ierp" normalized to "/ierp", the signature
     * "/ierp/api/save" becomes "/api/save"; replaceFirst treats the context path as a regular
     * expression.
     */
    private static String splitContextPath(String signature) {
        String contextPath = SystemProperties.getWithEnv("JETTY_CONTEXT", "/ierp");

        if (!contextPath.startsWith("/")) {
            contextPath = "/" + contextPath;
        }

        if (signature.startsWith(contextPath)) {
            signature = signature.replaceFirst(contextPath, "");
        }

        return signature;
    }

}
