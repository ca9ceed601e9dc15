/*
 * Writes audit messages at warn level to the slf4j logger named kd.bos.audit.local.
 */
package kd.bos.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 审计日志输出到本地日志
 *
 */
class LogbackAuditLogger {

	private static final Logger logger = LoggerFactory.getLogger("kd.bos.audit.local");

	static void log(String msg) {
		logger.warn(msg);
	}
}
