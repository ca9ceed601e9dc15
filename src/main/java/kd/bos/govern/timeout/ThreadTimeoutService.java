package kd.bos.govern.timeout;

import kd.bos.govern.eventdata.EventType;

/**
 * requestId is a String in terminateRequest but a long in terminateSql.
 */
public interface ThreadTimeoutService {
	/**
	 * terminate a RequestContext, including requst or rpc interface timeout
	 *
	 * @param eventType
	 * @param requestId
	 * @param remainingTime
	 * @param causation
	 */
	void terminateRequest(EventType eventType, String requestId, long remainingTime, String causation);

	/**
	 * terminate a SQL
	 *
	 * @param eventType
	 * @param sqlId
	 * @param requestId
	 * @param causation
	 */
	void terminateSql(EventType eventType, String sqlId, long requestId, String causation);
}
