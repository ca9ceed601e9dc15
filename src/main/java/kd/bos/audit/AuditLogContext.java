package kd.bos.audit;

/**
 * 审计日志上下文
 *
 */
public interface AuditLogContext {
}
