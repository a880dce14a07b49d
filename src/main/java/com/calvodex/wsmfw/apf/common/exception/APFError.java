/*
 * Lists the APF error conditions as constants, each with a full error code, an HTTP status, a
 * message key and a log level. The constructors fill in defaults for whatever a constant leaves
 * out.
 */
package com.calvodex.wsmfw.apf.common.exception;

import com.calvodex.ads.fw.common.exception.ADSErrorInterface;

import java.util.logging.Level;

public enum APFError implements ADSErrorInterface {
	/*
	 * Error code - 000101xx
	 */
	INVALID_ENTITY("01", "apf.errors.invalid_entity"),
	
	NO_ATTRIBUTES_FOUND("02", 422, "apf.errors.no_attribute_found"),
	
	UNSUPPORTED_ATTRIBUTE("03", 422, "apf.errors.unsupported_attr_found"),
	
	INVALID_ATTRIBUTE("04", 422, "apf.errors.invalid_attr_found"),
	
	USER_NOT_FOUND("05", 404, "apf.errors.user_not_found"),
	
	DIRECTORY_NOT_FOUND("06", 404, "apf.errors.directory_not_found"),
	
	INVALID_APP_CONFIG_ID("07", 422, "apf.errors.invalid_app_config"),
	
	MGMT_ACTION_TIMEOUT("08", 504, "apf.errors.action_timed_out"),

	UNLICENSED_USER("09", 403, "apf.errors.unlicensed_user"),

	INVALID_ATTRIBUTE_VALUE("10", 422, "apf.errors.invalid_attribute_value"),

	TEMPLATE_VALIDATION_ERROR("11", "apf.errors.template_validation_error"),

	TEMPLATE_NOT_FOUND("12", 404, "apf.errors.template_not_found"),

	INVALID_PAGINATION_CURSOR("13", 422, "apf.errors.invalid_pagination_cursor"),

	INVALID_FILTER("14", "apf.errors.invalid_filter"),

	INVALID_FILTER_ATTRIBUTE_VALUE("15", "apf.errors.invalid_filter_attribute_value"),

	;

	private static final String MODULE_CODE = "000101";
	private final int httpStatus;
	private final String code;
	private final String title;
	private final Level logLevel;

	/**
	 * Constants given only a code and a key get status 400 and log level INFO. INVALID_ENTITY,
	 * TEMPLATE_VALIDATION_ERROR, INVALID_FILTER and INVALID_FILTER_ATTRIBUTE_VALUE use this form.
	 */
	private APFError(String code, String title) {
		this(code, 400, title, Level.INFO);
	}

	/**
	 * With a status but no level, the level defaults to SEVERE.
	 */
	private APFError(String code, int httpStatus, String title) {

		this(code, httpStatus, title, Level.SEVERE);
	}

	private APFError(String code, int httpStatus, String title, Level logLevel) {
		this.httpStatus = httpStatus;
		// The module prefix is written here as a literal equal to MODULE_CODE, so USER_NOT_FOUND
		// gets "00010105"; the two values must agree.
		this.code = "000101" + code;
		this.title = title;
		this.logLevel = logLevel;
	}

	public int getStatus() {
		return httpStatus;
	}

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public Level getLoggingLevel() {
		return logLevel;
	}

}
