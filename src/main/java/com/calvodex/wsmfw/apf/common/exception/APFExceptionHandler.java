/*
 * Contract for exceptions that expose an APFErrorCode and log themselves, plus JSON response keys.
 */
package com.calvodex.wsmfw.apf.common.exception;

public interface APFExceptionHandler {

	String CLIENT_ERROR_CODE_KEY = "ERROR_CODE", ERROR_MESSAGE_KEY = "MESSAGE",
			CLIENT_MESSAGE_KEY = "CLIENT_MESSAGE";

	APFErrorCode getErrorCode();

	void logException();
}
