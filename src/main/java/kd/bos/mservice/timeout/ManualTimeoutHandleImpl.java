package kd.bos.mservice.timeout;

import kd.bos.context.RequestTimeoutContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.EventType;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.TerminationEvent;
import kd.bos.govern.timeout.TimeoutHandle;

/**
 * Timeout handle of requests that end only by hand. The thread's state lives in its
 * RequestTimeoutContext and, for the marker, in a thread local that holds the unit of
 * getRemainderTime(): true for milliseconds, false for seconds.
 */
public class ManualTimeoutHandleImpl implements TimeoutHandle {

	private static final ThreadLocal<Boolean> timeoutMarker = new ThreadLocal<>();

	@Override
	public void start(RequestTimeoutContext requestTimeoutContext) {
		requestTimeoutContext.setStartTime(System.currentTimeMillis());
		RequestTimeoutContext.set(requestTimeoutContext);
	}

	/**
	 * Ends a request by hand only.
	 */
	@Override
	public void handleTimeout() {
	}

	@Override
	public void handleManuallyTimeout() {
		RequestTimeoutContext ctx = RequestTimeoutContext.get();
		if (ctx != null) {
			ctx.setTimeoutByManually(true);
		}
		throw terminate(TerminationEvent.WebManualTimeoutEvent.getInstance(), ctx);
	}

	/**
	 * Marks that the request threw, reports the termination event and gives the exception to throw.
	 */
	protected static KDException terminate(EventType eventType, RequestTimeoutContext ctx) {
		String operation = null;
		if (ctx != null) {
			ctx.setTimeoutExceptionThrown(true);
			operation = ctx.getRequestOperation();
		}
		EventDataReporter.report(eventType, "Request " + operation + " terminated: " + eventType.getName());
		return new KDException(BosErrorCode.govRequestTimeout);
	}

	@Override
	public void doTimeoutMarker(boolean millisecond) {
		timeoutMarker.set(millisecond);
	}

	@Override
	public boolean getTimeoutMarker() {
		return timeoutMarker.get() != null;
	}

	/**
	 * What is left of the context's timeout since its start, never below 0, in the marker's unit
	 * (milliseconds without a marker); Integer.MAX_VALUE without a context or a timeout.
	 */
	@Override
	public int getRemainderTime() {
		RequestTimeoutContext ctx = RequestTimeoutContext.get();
		if (ctx == null || ctx.getTimeout() <= 0) {
			return Integer.MAX_VALUE;
		}
		long left = Math.max(0, ctx.getTimeout() - (System.currentTimeMillis() - ctx.getStartTime()));
		return (int) (Boolean.FALSE.equals(timeoutMarker.get()) ? left / 1000 : left);
	}

	@Override
	public void close() {
		timeoutMarker.remove();
		RequestTimeoutContext.set(null);
	}
}
