package com.calvodex.o365.server.common;

/**
 * Loggers shared by the server classes: the product log and a separate log for the statistics
 * and custom-option dumps.
 */
public class CommonConstants
{
	public static final java.util.logging.Logger logger = Logger.O365_LOGGER;

	/**
	 * A separate logger name, so this output can be handled apart from the product log.
	 */
	public static final java.util.logging.Logger customLogger = java.util.logging.Logger.getLogger("O365CustomLogger");
}
