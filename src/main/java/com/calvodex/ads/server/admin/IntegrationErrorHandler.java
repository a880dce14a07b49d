/*
 * Turns a fixed set of integration error codes into JSON status objects that hold a severity
 * string, a message key and the code itself. getErrorObject compares the given code with each of
 * the five constants and hands the match to getFormattedStatus, returning null when nothing
 * matches.
 */
package com.calvodex.ads.server.admin;

import org.json.JSONObject;

public class IntegrationErrorHandler {
	
	/**
	 * The codes are plain strings matched with equals, so callers must pass the exact constant
	 * value.
	 */
	public static final String CONNECT_EXCEPTION = "00000010";
	public static final String UNKNOWN_HOST_EXCEPTION = "00000020";
	public static final String FILE_NOT_FOUND_EXCEPTION = "00000030";
	public static final String MALFORMED_URL_EXCEPTION = "00000040";
	public static final String SSL_HANDSHAKE_EXCEPTION = "00000050";
	
	
	/**
	 * Builds the object under the keys SEVERITY, STATUS_MESSAGE and ERROR_CODE; if a put fails,
	 * the partly filled object is still returned.
	 */
	private static JSONObject getFormattedStatus(String severity, String statusMsg, String errorCode) {
		JSONObject props = new JSONObject();
		try {
			props.put("SEVERITY", severity);
			props.put("STATUS_MESSAGE", statusMsg);
			props.put("ERROR_CODE", errorCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}
	
	/**
	 * Every matched code gets the same severe severity string. A null errorCode throws
	 * NullPointerException inside the try, which is printed, and the method then returns null,
	 * just as it does for an unknown code.
	 */
	public static JSONObject getErrorObject(String errorCode) {
		try {
			if (errorCode.equals(CONNECT_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.connect_refused", CONNECT_EXCEPTION);
			}
			else if (errorCode.equals(UNKNOWN_HOST_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.unknown_host", UNKNOWN_HOST_EXCEPTION);
			}
			else if (errorCode.equals(FILE_NOT_FOUND_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.context", FILE_NOT_FOUND_EXCEPTION);
			}
			else if (errorCode.equals(MALFORMED_URL_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.url_error", MALFORMED_URL_EXCEPTION);
			}
			else if (errorCode.equals(SSL_HANDSHAKE_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.unsupported_protocol", SSL_HANDSHAKE_EXCEPTION);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
