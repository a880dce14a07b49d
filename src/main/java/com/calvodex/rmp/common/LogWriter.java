package com.calvodex.rmp.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * Loggers of the backup and recovery modules, one per module, and the stack trace of an
 * exception as text for the log lines.
 */
public class LogWriter {

	/**
	 * Logger.getLogger returns one shared logger per name, so any code asking for these names
	 * writes to the same loggers and follows their logging configuration.
	 */
	public static final Logger general = Logger.getLogger("General");
	public static final Logger backup = Logger.getLogger("Backup");
	public static final Logger recovery = Logger.getLogger("Recovery");
	public static final Logger portal = Logger.getLogger("Portal");
	public static final Logger dashboard = Logger.getLogger("Dashboard");
	public static final Logger elasticsearch = Logger.getLogger("es");
	public static final Logger esArchive = Logger.getLogger("ESArchive");
	public static final Logger azure = Logger.getLogger("Azure");
	public static final Logger office365 = Logger.getLogger("Office365");
	public static final Logger sharepoint = Logger.getLogger("SharePoint");
	public static final Logger msTeams = Logger.getLogger("MSTeams");
	public static final Logger bmr = Logger.getLogger("BMR");
	public static final Logger gpo = Logger.getLogger("GPO");
	public static final Logger virtual = Logger.getLogger("Virtual");

	/**
	 * Empty text for null, so callers can concatenate without a check.
	 */
	public static String getStackTrace(Throwable throwable) {
		if (throwable == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		// printStackTrace also writes the chained causes.
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
