/*
 * Hands out one of two timeout handlers, both built by reflection on first use, and picks between
 * them on every call using a switch read from a system property that defaults to true and is
 * re-read whenever the configuration reports a change.
 */
package kd.bos.govern.timeout;

import kd.bos.Constants;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutHandleFactory {

	private static final Logger log = LoggerFactory.getLogger(TimeoutHandleFactory.class);

	private static boolean webRequestTimeoutEnable = Boolean
			.parseBoolean(System.getProperty(Constants.WEB_REQUEST_TIMEOUT_ENABLE, "true"));

	static {
		ConfigurationUtil.observeChange(Constants.WEB_REQUEST_TIMEOUT_ENABLE, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				// The new setting is taken from the system property rather than from newValue; an
				// absent property still means true.
				webRequestTimeoutEnable =
						Boolean.parseBoolean(System.getProperty(Constants.WEB_REQUEST_TIMEOUT_ENABLE, "true"));
			}
		});
	}

	private TimeoutHandleFactory() {
	}

	private static class SingletonHolder {
		private static final TimeoutHandle automaticImpl;
		private static final TimeoutHandle manualImpl;

		static {
			// Both handlers are built together when this holder first initializes; if either
			// fails, the error is logged and rethrown, so the first get() throws
			// ExceptionInInitializerError and later calls throw NoClassDefFoundError.
			try {
				automaticImpl =
						(TimeoutHandle) Class.forName("kd.bos.mservice.timeout.AutomaticTimeoutHandleImpl").newInstance();
				manualImpl =
						(TimeoutHandle) Class.forName("kd.bos.mservice.timeout.ManualTimeoutHandleImpl").newInstance();
			} catch (Exception e) {
				log.error("TimeoutHandleFactory SingletonHolder init instance error:", e);
				throw new KDException(BosErrorCode.govRequestTimeout, e);
			}
		}

		public static TimeoutHandle getInstance() {
			// true picks the automatic handler and false the manual one; both objects persist, so
			// toggling the switch only redirects later calls.
			return webRequestTimeoutEnable ? automaticImpl : manualImpl;
		}
	}

	public static TimeoutHandle get() {
		return SingletonHolder.getInstance();
	}
}
