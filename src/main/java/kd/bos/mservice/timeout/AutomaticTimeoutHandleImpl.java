package kd.bos.mservice.timeout;

import kd.bos.context.RequestTimeoutContext;
import kd.bos.govern.eventdata.types.TerminationEvent;

/**
 * Timeout handle that also ends a web request with a timeout once its time is up.
 */
public class AutomaticTimeoutHandleImpl extends ManualTimeoutHandleImpl {

	@Override
	public void start(RequestTimeoutContext requestTimeoutContext) {
		super.start(requestTimeoutContext);
		if (requestTimeoutContext.isWebRequest() && requestTimeoutContext.getTimeout() > 0) {
			requestTimeoutContext.setAutomaticTimeout(true);
		}
	}

	/**
	 * Throws when the marker is on and an automatic request's time is up.
	 */
	@Override
	public void handleTimeout() {
		RequestTimeoutContext ctx = RequestTimeoutContext.get();
		if (getTimeoutMarker() && ctx != null && ctx.isAutomaticTimeout()
				&& System.currentTimeMillis() - ctx.getStartTime() >= ctx.getTimeout()) {
			throw terminate(TerminationEvent.WebAutoTimeoutEvent.getInstance(), ctx);
		}
	}
}
