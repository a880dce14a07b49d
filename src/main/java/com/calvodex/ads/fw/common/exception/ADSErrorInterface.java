/*
 * Describes an error the code can report: HTTP status, code, title and the level to log it at.
 */
package com.calvodex.ads.fw.common.exception;

import java.util.logging.Level;

public interface ADSErrorInterface {
	public static final int UNPROCESSABLE_CONTENT = 422;
	public static final int TOO_MANY_REQUESTS = 429;
	public int getStatus();
	public String getCode();
	public String getTitle();
	public Level getLoggingLevel();
}
