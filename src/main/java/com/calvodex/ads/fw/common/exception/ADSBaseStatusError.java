/*
 * Adapts a BaseStatusCode into an ADSErrorInterface. The code and display text are copied from it
 * once at construction, and the HTTP status and log level are taken as given. Unlike the enums,
 * the code gets no module prefix.
 */
package com.calvodex.ads.fw.common.exception;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.logging.Level;

public class ADSBaseStatusError implements ADSErrorInterface {

	private final int httpStatus;
	private final String code;
	private final String title;
	private final Level logLevel;
	
	public ADSBaseStatusError(BaseStatusCode bsc, int httpStatus, Level logLevel) {
		this.httpStatus = httpStatus;
		this.code = bsc.getStatusCode();
		this.title = bsc.getDisplayText();
		this.logLevel = logLevel;
	}
	
	@Override
	public int getStatus() {
		return httpStatus;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public Level getLoggingLevel() {
		return logLevel;
	}
}
