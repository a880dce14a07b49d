package com.calvodex.o365.server.restapi;

/**
 * The HTTP method of a REST request.
 */
public enum RestMethod {
	GET,
	POST,
	PUT,
	PATCH,
	DELETE;

	/** The method's name as sent in the request line. */
	public String getReqMethod() {
		// Constant names are sent as they stand, so they must be spelled exactly as the HTTP
		// methods are.
		return name();
	}
}
