package kd.bos.govern.timeout;

import kd.bos.context.RequestTimeoutContext;

/**
 * close() drops the checked exception of AutoCloseable, so a handle can sit in try-with-resources
 * without a catch clause.
 */
public interface TimeoutHandle extends AutoCloseable {
	/**
	 * Start to timeout processing
	 */
	void start(RequestTimeoutContext requestTimeoutContext);

	/**
	 * Timeout processing If timeout MarkerFlag is true
	 */
	void handleTimeout();

	/**
	 * processing timeout manually
	 */
	void handleManuallyTimeout();

	/**
	 * timeoutMarkerFlag and beginTime
	 */
	void doTimeoutMarker(boolean millisecond);

	/**
	 * get timeoutMarkerFlag
	 *
	 * @return
	 */
	boolean getTimeoutMarker();

	/**
	 * get Remaining Time of timeoutMarkerFlag
	 */
	int getRemainderTime();

	/**
	 * Reset ThreadLocal variables after use
	 */
	@Override
	public void close();
}
