/*
 * Converts between content-type strings and enum constants in both directions.
 */
package com.calvodex.ads.fw.table.constants;

public enum ResponseType {
	APPLICATIONJSON, APPLICATIONOCTSTREAM, PLAINORHTML, APPLICATIONTEXT, UNKNOWN;

	public String getResponseType() {
		switch (this) {
		case APPLICATIONJSON:
			return "application/json";
		case APPLICATIONOCTSTREAM:
			return "application/octet-stream";
		case APPLICATIONTEXT:
			return "application/text";
		// PLAINORHTML and UNKNOWN both land here, so UNKNOWN still yields text/html.
		default:
			return "text/html";
		}
	}

	/**
	 * Matching is exact and case-sensitive, so null or any unlisted string, such as "text/plain",
	 * gives UNKNOWN.
	 */
	public static ResponseType get(String contentType) {
		if (contentType == null) {
			return UNKNOWN;
		}
		switch (contentType) {
		case "application/json":
			return APPLICATIONJSON;
		case "text/html":
			return PLAINORHTML;
		case "application/octet-stream":
			return APPLICATIONOCTSTREAM;
		case "application/text":
			return APPLICATIONTEXT;
		default:
			return UNKNOWN;
		}
	}
}
