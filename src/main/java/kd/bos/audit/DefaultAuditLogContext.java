package kd.bos.audit;

/**
 * 默认审计日志上下文
 *
 */
public class DefaultAuditLogContext implements AuditLogContext {
}
