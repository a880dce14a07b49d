package com.calvodex.o365.server.service;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs an exception that ended a thread without being handled, with the thread it ended.
 */
public class UncaughtExceptionImpl implements Thread.UncaughtExceptionHandler {

	private static final Logger logger = Logger.getLogger("O365Logger");

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// This handler only logs: nothing is rethrown and the thread still ends.
		logger.log(Level.SEVERE, "Uncaught exception in thread " + thread.getName() + " (id " + thread.getId() + ")", throwable);
	}
}
