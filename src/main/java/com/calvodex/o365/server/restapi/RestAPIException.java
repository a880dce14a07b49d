package com.calvodex.o365.server.restapi;

/**
 * A failed REST call: the HTTP status code (-1 when no response came back), the message and, when
 * known, the URL that was called.
 */
public class RestAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;
	private final String url;

	public RestAPIException(int statusCode, String message, Throwable cause) {
		this(statusCode, message, cause, null);
	}

	/**
	 * url may be null when the URL is not known.
	 */
	public RestAPIException(int statusCode, String message, Throwable cause, String url) {
		super(message, cause);
		this.statusCode = statusCode;
		this.url = url;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getUrl() {
		return url;
	}

	/** The failure underneath, or this exception when there is none. */
	public Exception getException() {
		// A cause that is an Error, not an Exception, also gives this exception.
		return (getCause() instanceof Exception) ? (Exception) getCause() : this;
	}
}
