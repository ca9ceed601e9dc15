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

	static void report(CostItem costItem, String msg) {
		logger.info("[{}] {}", costItem.getName(), msg);
	}
}
