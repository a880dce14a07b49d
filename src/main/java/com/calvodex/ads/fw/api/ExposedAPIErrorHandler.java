package com.calvodex.ads.fw.api;

import org.json.JSONObject;

/**
 * Contract for turning API error codes into JSON with ERROR and ERROR_DESCRIPTION.
 */
public interface ExposedAPIErrorHandler {
	
	/**
	 * This method is used to get the error response as JSONObject. Description of the error will be sent on the response.
	 * @param errorCode
	 * @return Error details in JSONObject.
	 * */
	public JSONObject getErrorResponse(String errorCode);
	
	/**
	 * This method is used to get the error response as JSONObject. Error code will be provided and description of the error has to be given. <br>
	 * If this method is used to get the error response, ERROR will be the given code.
	 * @param errorCode Error code of the error response.
	 * @param message Description of the error response.
	 * @return Formatted error response.
	 * */
	public JSONObject getErrorResponse(String errorCode, String message);
}
