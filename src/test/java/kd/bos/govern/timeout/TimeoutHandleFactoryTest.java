/*
 * Checks the request timeout handles that TimeoutHandleFactory returns. By default a web request
 * past its timeout makes handleTimeout throw a KDException and reports a WebAutoTimeoutEvent.
 * getRemainderTime is in milliseconds or seconds depending on the marker, and close() unbinds the
 * context from the thread. With web timeouts disabled, the factory gives a manual handle that ends
 * a request only through handleManuallyTimeout.
 */
package kd.bos.govern.timeout;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.Constants;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.exception.KDException;
import kd.bos.govern.CollectingReporter;
import kd.bos.govern.StorageReporterRegister;
import kd.bos.util.ConfigurationUtil;

class TimeoutHandleFactoryTest {

	/**
	 * Registered as the ES reporter so the tests can see the termination events.
	 */
	private static final CollectingReporter events = new CollectingReporter();

	static {
		StorageReporterRegister.setEsImpl(events);
	}

	@Test
	void webRequestPastItsTimeoutIsTerminated() throws Exception {
		// The timeout here is 50ms.
		RequestTimeoutContext ctx = new RequestTimeoutContext(Constants.WEB_REQUEST, "save", 50);
		try (TimeoutHandle handle = TimeoutHandleFactory.get()) {
			handle.start(ctx);
			handle.doTimeoutMarker(true);
			assertDoesNotThrow(handle::handleTimeout);
			// Sleeping 80ms puts the request about 30ms past its 50ms timeout.
			Thread.sleep(80);

			KDException e = assertThrows(KDException.class, handle::handleTimeout);
			assertTrue(e.getMessage().startsWith("bos.govRequestTimeout"), e.getMessage());
			assertTrue(ctx.isTimeoutExceptionThrown());
		}
		// Polled for after the handle is closed, because events are reported asynchronously.
		events.await(r -> "WebAutoTimeoutEvent".equals(r.get("secondEventType"))
				&& "TerminationEvent".equals(r.get("firstEventType")));
	}

	@Test
	void remainderTimeIsInTheMarkersUnitAndCloseClearsTheThread() {
		TimeoutHandle handle = TimeoutHandleFactory.get();
		handle.start(new RequestTimeoutContext(Constants.RPC_REQUEST, "query", 10_000));
		assertFalse(handle.getTimeoutMarker());
		handle.doTimeoutMarker(true);
		assertTrue(handle.getTimeoutMarker());
		// With the marker true, the remainder is in milliseconds, just under 10000.
		int millis = handle.getRemainderTime();
		assertTrue(millis > 9_000 && millis <= 10_000, "" + millis);
		handle.doTimeoutMarker(false);
		// With the marker false, the remainder is in seconds: 9 or 10, depending on elapsed time.
		int seconds = handle.getRemainderTime();
		assertTrue(seconds == 9 || seconds == 10, "" + seconds);

		handle.close();
		// After close() the thread has no RequestTimeoutContext, and the marker reads false again.
		assertNull(RequestTimeoutContext.get());
		assertFalse(handle.getTimeoutMarker());
	}

	@Test
	void manualHandleEndsTheRequestOnlyByHand() throws Exception {
		// Disabling web timeouts makes the factory return the manual handle.
		ConfigurationUtil.setProperty(Constants.WEB_REQUEST_TIMEOUT_ENABLE, "false");
		RequestTimeoutContext ctx = new RequestTimeoutContext(Constants.WEB_REQUEST, "save", 1);
		try (TimeoutHandle handle = TimeoutHandleFactory.get()) {
			assertEquals("kd.bos.mservice.timeout.ManualTimeoutHandleImpl", handle.getClass().getName());
			handle.start(ctx);
			handle.doTimeoutMarker(true);
			Thread.sleep(10);
			// The 1ms timeout is long past, yet the manual handle does not throw here.
			assertDoesNotThrow(handle::handleTimeout);
			assertFalse(ctx.isAutomaticTimeout());

			// Only the manual call throws, marking the context as ended by hand.
			assertThrows(KDException.class, handle::handleManuallyTimeout);
			assertTrue(ctx.isTimeoutByManually());
			assertTrue(ctx.isTimeoutExceptionThrown());
		} finally {
			// Restored so later tests get the automatic handle again.
			ConfigurationUtil.setProperty(Constants.WEB_REQUEST_TIMEOUT_ENABLE, "true");
		}
		events.await(r -> "WebManualTimeoutEvent".equals(r.get("secondEventType")));
	}
}
