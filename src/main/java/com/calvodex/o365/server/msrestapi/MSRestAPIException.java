package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.server.restapi.RestAPIException;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A failed Microsoft 365 REST call: the HTTP status code (-1 when no response came back), the
 * service's error code and message, and the API that was called. getCustomizedErrorObj maps it to
 * the resource key shown to the user.
 */
public class MSRestAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;
	private final String errorCode;
	private final String errorMessage;
	private final String pathName;
	private final String apiName;
	private final JSONArray details;

	public MSRestAPIException(int statusCode, String message, Throwable cause) {
		this(statusCode, null, message, cause, null, null, null);
	}

	public MSRestAPIException(int statusCode, String errorCode, String errorMessage, Exception cause) {
		this(statusCode, errorCode, errorMessage, cause, null, null, null);
	}

	public MSRestAPIException(int statusCode, String message, Exception cause, String pathName, String apiName, JSONArray details) {
		this(statusCode, null, message, cause, pathName, apiName, details);
	}

	public MSRestAPIException(Exception cause) {
		this(statusOf(cause), (cause instanceof MSRestAPIException) ? ((MSRestAPIException) cause).getErrorCode() : null,
				cause.getMessage(), cause, null, null, null);
	}

	private MSRestAPIException(int statusCode, String errorCode, String errorMessage, Throwable cause, String pathName, String apiName, JSONArray details) {
		super(errorMessage, cause);
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.pathName = pathName;
		this.apiName = apiName;
		this.details = details;
	}

	/**
	 * A wrapped failure keeps its HTTP status; any other cause gets -1.
	 */
	private static int statusOf(Exception cause) {
		if (cause instanceof RestAPIException) {
			return ((RestAPIException) cause).getStatusCode();
		}
		if (cause instanceof MSRestAPIException) {
			return ((MSRestAPIException) cause).getStatusCode();
		}
		return -1;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** The service's error code (e.g. Request_ResourceNotFound); null when it sent none. */
	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/** The failure underneath, or this exception when there is none. */
	public Exception getException() {
		// A cause that is an Error, not an Exception, is not returned; this exception is.
		return (getCause() instanceof Exception) ? (Exception) getCause() : this;
	}

	/** The resource key of the message shown to the user. */
	public String getCustomMessage() {
		return getCustomizedErrorObj().getString("MESSAGE");
	}

	/**
	 * MESSAGE: the resource key for this failure, chosen from the status code, the error code and
	 * the message text; ORIGINAL_MESSAGE: the service's own message.
	 */
	public JSONObject getCustomizedErrorObj() {
		// Lowercased with a fixed locale so the matches do not depend on the server's default
		// locale.
		String code = errorCode == null ? "" : errorCode.toLowerCase(Locale.ENGLISH);
		// The details array is searched too, so a phrase found only in the details still picks the
		// key.
		String text = (errorMessage == null ? "" : errorMessage.toLowerCase(Locale.ENGLISH)) + " " + detailsText();
		String key;
		// The checks run in order and the first match wins: a 404 that also mentions throttling is
		// still reported as not found.
		if (statusCode == 404 || code.contains("notfound") || code.contains("resourcenotfound") || text.contains("does not exist")) {
			key = "o365.rest_api.exception.object_not_found";
		} else if (statusCode == 429 || code.contains("throttl") || text.contains("too many requests")) {
			key = "o365.rest_api.exception.tenant_throttled";
		} else if (statusCode == 401 && (text.contains("app-only") || text.contains("app only"))) {
			key = "o365.rest_api.exception.unsupported_app_only_token";
		} else if (statusCode == 403 || code.contains("accessdenied") || code.contains("authorization_requestdenied")) {
			key = "o365.rest_api.exception.forbidden";
		} else if (statusCode == -1 && (text.contains("timed out") || text.contains("timeout"))) {
			key = "o365.rest_api.exception.connection_timed_out";
		} else {
			key = "o365.rest_api.exception.unexpected";
		}
		JSONObject errorObj = new JSONObject();
		errorObj.put("MESSAGE", key);
		// JSONObject.NULL keeps the key present; putting a plain null would leave it out.
		errorObj.put("ORIGINAL_MESSAGE", errorMessage == null ? JSONObject.NULL : errorMessage);
		return errorObj;
	}

	private String detailsText() {
		return details == null ? "" : details.toString().toLowerCase(Locale.ENGLISH);
	}

	/** The failure as stored with a report generation: status, codes, user message and API. */
	public JSONObject getError() {
		JSONObject error = getCustomizedErrorObj();
		error.put("STATUS_CODE", statusCode);
		error.put("ERROR_CODE", errorCode == null ? JSONObject.NULL : errorCode);
		error.put("API_NAME", apiName == null ? JSONObject.NULL : apiName);
		error.put("PATH_NAME", pathName == null ? JSONObject.NULL : pathName);
		if (details != null) {
			// DETAILS is left out entirely when there are none.
			error.put("DETAILS", details);
		}
		return error;
	}
}
