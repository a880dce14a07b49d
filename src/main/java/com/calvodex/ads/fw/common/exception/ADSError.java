/*
 * Lists the common request errors. Each constant's code is the COMMON_ERRORS module prefix
 * followed by its own two digits, and it carries an HTTP status, a title key and a log level. The
 * chained constructors fill in the defaults, so every constant here logs at INFO.
 */
package com.calvodex.ads.fw.common.exception;

import java.util.logging.Level;

public enum ADSError implements ADSErrorInterface {
	
	BAD_REQUEST("00"),
	UNAUTHORIZED("01", 401, "ads.common.error.unauthorized_error"),
	UNPROCESSABLE_ENTITY("02", ADSErrorInterface.UNPROCESSABLE_CONTENT, "ads.common.error.unprocessable_content"),
	UNSUPPORTED_MEDIA_TYPE("03", 415, "ads.common.error.unsupported_media_type"),
	RESOURCE_NOT_FOUND("04", 404, "ads.common.error.page_not_found"),
	INVALID_METHOD("05", 405, "ads.common.error.invalid_method"),
	FORBIDDEN("06", 403, "ads.common.error.forbidden"),
	INVALID_PARAM("07", "ads.common.error.invalid_parameter"),
	LENGTH_REQUIRED("08", 411, "ads.common.error.length_required"),
	TOO_MANY_REQUESTS("09", ADSErrorInterface.TOO_MANY_REQUESTS, "ads.common.error.too_many_requests"),
	INVALID_FILTER("10","ads.errors.invalid_filter"),
	INVALID_FILTER_ATTRIBUTE_VALUE("11", "ads.errors.invalid_filter_attribute_value"),
	INVALID_FIELD("12", "ads.errors.invalid_field_found"),
	INVALID_FIELD_VALUE("13", ADSErrorInterface.UNPROCESSABLE_CONTENT, "ads.errors.invalid_field_value"),
	;

	/**
	 * This is a compile-time constant copied from ErrorModules. That matters because enum
	 * constructors may only read static fields that are constants.
	 */
	private static final String MODULE_CODE = ErrorModules.COMMON_ERRORS;
	
	private final int httpStatus;
	private final String code;
	private final String title;
	private final Level logLevel;
	
	/**
	 * With a code alone, the bad_request title is used, then status 400 and INFO from the next
	 * constructors. For example, BAD_REQUEST gets code "00000100".
	 */
	ADSError(String code) {
		this(code, "ads.common.error.bad_request");
	}
	/**
	 * Codes given with a title default to status 400. For example, INVALID_PARAM becomes code
	 * "00000107", status 400.
	 */
	ADSError(String code, String title) {
		this(code, 400, title);
	}
	ADSError(String code, int httpStatus, String title) {
		this(code, httpStatus, title, Level.INFO);
	}
	ADSError(String code, int httpStatus, String title, Level logLevel) {
		this.httpStatus = httpStatus;
		// The module prefix comes first, so "000001" + "13" gives "00000113" for
		// INVALID_FIELD_VALUE.
		this.code = MODULE_CODE + code;
		this.title = title;
		this.logLevel = logLevel;
	}
	
	@Override
	public int getStatus() {
		return this.httpStatus;
	}

	@Override
	public String getCode() {
		return this.code;
	}

	@Override
	public String getTitle() {
		return this.title;
	}
	
	@Override
	public Level getLoggingLevel() {
		return logLevel;
	}
}
