package com.calvodex.o365.server.restapi;

/**
 * How the response of a REST API path is read; the code is the RESPONSE_TYPE stored for the path.
 */
public enum ResponseType {
	/**
	 * The codes are stored per path, so they must not be renumbered. An unknown code reads as
	 * OTHERS.
	 */
	JSONObject(1),
	JSONArray(2),
	CSV(3),
	IMAGE(4),
	OTHERS(5);

	private final int responseType;

	ResponseType(int responseType) {
		this.responseType = responseType;
	}

	public int getResponseType() {
		return responseType;
	}

	/** The type with this code; OTHERS for an unknown code. */
	public static ResponseType getReponseType(int code) {
		for (ResponseType type : values()) {
			if (type.responseType == code) {
				return type;
			}
		}
		return OTHERS;
	}
}
