/*
 * Error kinds for APF exceptions, each holding a short title, a message text or message key, an
 * HTTP status, a log level and an optional help link. Every shorter constructor passes through to
 * the five-argument one. For whatever is omitted it fills in status 400, level SEVERE and a null
 * help link.
 */
package com.calvodex.wsmfw.apf.common.exception;

import java.util.logging.Level;

public enum APFErrorCode {
	INTERNAL_SERVER_ERROR("Internal server error", "apf.error.internal_server_error", 500, Level.SEVERE),

	UNPROCESSABLE_ENTITY("Unprocessable Entity", "apf.error.unprocessable_entity", 422, Level.SEVERE),

	DELTA_TOKEN_EXPIRED("Delta Token Expired, please re sync", "apf.discovery.error.delta_token_expired", 400,
			Level.SEVERE),

	/**
	 * The three-argument form with a Level gives status 400 and the stated level, here INFO. A
	 * bare null third argument would match both this constructor and the helpLink one, so it would
	 * not compile.
	 */
	UNSUPPORTED_ATTRIBUTE("Unsupported Attribute", "Unsupported attribute", Level.INFO),

	/**
	 * Status 500 with the default SEVERE level.
	 */
	DATA_ACCESS_EXCEPTION("Data Access Exception", "Data Access Exception", 500),

	NULL_VALUE("Null Value Exception", "Null Value Exception", 500, Level.SEVERE),

	CLASS_NOT_FOUND("Class Not Found Exception", "Class Not Found Exception", 500, Level.SEVERE),

	NO_SUCH_USER_EXIST("User does not Exist", "User does not Exist", Level.INFO),

	REST_API_DATA_FETCH_ERROR("error occurred while fetching data from api",
			"apf.discovery.error.rest_api_data_fetch_error", 400, Level.SEVERE),

	AAD_CONSENT_ERROR("AAD Consent Error", "apf.error.aad_consent_error", 403, Level.SEVERE);

	/**
	 * errorCode holds the human-readable title passed first, not a numeric code. No constant here
	 * supplies a help link, so helpLink is null for all of them.
	 */
	private final String errorCode, errorMessage, helpLink;
	private final int httpStatus;
	private final Level logLevel;

	private APFErrorCode(String errorCode, String errorMessage) {
		this(errorCode, errorMessage, 400, Level.SEVERE, null);
	}

	private APFErrorCode(String errorCode, String errorMessage, Level logLevel) {
		this(errorCode, errorMessage, 400, logLevel, null);
	}

	private APFErrorCode(String errorCode, String errorMessage, String helpLink) {
		this(errorCode, errorMessage, 400, Level.SEVERE, helpLink);
	}

	private APFErrorCode(String errorCode, String errorMessage, int httpStatus) {
		this(errorCode, errorMessage, httpStatus, Level.SEVERE, null);
	}

	private APFErrorCode(String errorCode, String errorMessage, int httpStatus, String helpLink) {
		this(errorCode, errorMessage, httpStatus, Level.SEVERE, helpLink);
	}

	private APFErrorCode(String errorCode, String errorMessage, int httpStatus, Level logLevel) {
		this(errorCode, errorMessage, httpStatus, logLevel, null);
	}

	private APFErrorCode(String errorCode, String errorMessage, int httpStatus, Level logLevel, String helpLink) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.httpStatus = httpStatus;
		this.logLevel = logLevel;
		this.helpLink = helpLink;
	}

	public String getCode() {
		return errorCode;
	}

	public String getMessage() {
		return errorMessage;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public String getHelpLink() {
		return helpLink;
	}

}
