/*
 * Maps content-type strings to enum constants and back. get returns UNKNOWN for null or
 * unrecognized strings, and getResponseType gives "text/html" for PLAINORHTML and UNKNOWN alike.
 */
package com.calvodex.ads.fw.common.response;

public enum ResponseType {

	APPLICATIONJSON,
	APPLICATIONOCTSTREAM,
	PLAINORHTML,
	APPLICATIONTEXT,
	UNKNOWN;

	public String getResponseType(){
		switch (this) {
		case APPLICATIONJSON:
			return "application/json";
		case APPLICATIONOCTSTREAM:
			return "application/octet-stream";
		case APPLICATIONTEXT:
			return "application/text";
		default:
			return "text/html";
		}
	}

	public static ResponseType get(String contentType){

		if(contentType == null){
			return ResponseType.UNKNOWN;
		}else{
			// The match is exact and case-sensitive, so "application/json; charset=utf-8" yields
			// UNKNOWN.
			switch (contentType) {
			case "application/json":
				return ResponseType.APPLICATIONJSON;
			case "text/html":
				return ResponseType.PLAINORHTML;
			case "application/octet-stream":
				return ResponseType.APPLICATIONOCTSTREAM;
			case "application/text":
				return ResponseType.APPLICATIONTEXT;
			default:
				return ResponseType.UNKNOWN;
			}
		}
		
	}
}
