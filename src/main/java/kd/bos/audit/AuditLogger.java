/*
 * Writes audit messages through slf4j: general notes at warn level on this class's logger, and
 * per-item reports at info level on a logger named after the item.
 */
package kd.bos.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 审计日志输出
 *
 */
class AuditLogger {

	private static final Logger logger = LoggerFactory.getLogger(AuditLogger.class);

	static void log(String msg) {
		logger.warn(msg);
	}

	/**
	 * Logs through the item's own logger, kd.bos.audit.AuditLogger.&lt;item name&gt;.
	 */
	static void report(CostItem costItem, String msg) {
		LoggerFactory.getLogger(AuditLogger.class.getName() + '.' + costItem.getName()).info(msg);
	}
}
