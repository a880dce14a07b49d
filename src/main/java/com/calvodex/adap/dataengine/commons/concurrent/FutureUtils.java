package com.calvodex.adap.dataengine.commons.concurrent;

import java.util.concurrent.Future;

/**
 * Helpers for futures.
 */
public class FutureUtils {

	private FutureUtils() {
	}

	/**
	 * Cancels the future without interrupting a running task; a null future is ignored.
	 */
	public static boolean cancel(Future<?> toCancel) {
		if (toCancel != null) {
			// With false, a task that is already running goes on to finish; only a task not yet
			// started is stopped.
			return toCancel.cancel(false);
		}
		return false;
	}
}
