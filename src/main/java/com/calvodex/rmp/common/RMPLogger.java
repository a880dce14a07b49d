package com.calvodex.rmp.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log lines of one module (WorkDrive, Google Workspace): messages by level name, exceptions with
 * their stack trace and the API calls the backup threads make.
 */
public class RMPLogger {

	private final Logger logger;

	public RMPLogger(String name) {
		this.logger = Logger.getLogger(name);
	}

	public Logger getLogger() {
		return logger;
	}

	/** Logs the message at the level named by the text ("info", "severe", "warning", ...); an unknown name logs at INFO. */
	public void logMessage(String level, String message) {
		Level logLevel;
		try {
			// Upper-casing lets "severe" match SEVERE. Level.parse also takes numbers, so "800" is
			// INFO. A null level throws here and so logs at INFO too.
			logLevel = Level.parse(level.toUpperCase());
		} catch (Exception e) {
			logLevel = Level.INFO;
		}
		logger.log(logLevel, message);
	}

	public void logInfo(String message) {
		logger.info(message);
	}

	public void logSevere(String message) {
		logger.severe(message);
	}

	public void logExceptionStackTrace(Throwable throwable) {
		logger.severe(LogWriter.getStackTrace(throwable));
	}

	public void logAPICall(String apiCall) {
		logger.info("API called: " + apiCall);
	}
}
