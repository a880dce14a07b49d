package com.calvodex.ads.fw.common.api;

import java.util.Properties;

/**
 * Maps error codes, such as those in RestAPIErrorHandlerImpl, to error details.
 */
public interface RestAPIErrorHandler {

	/**
	 * Gets the error properties for the specified error code.
	 * 
	 * @param errorCode Error code
	 * @return Properties representing the error details 
	 */
	public Properties getErrorProperties(String errorCode);
	
	/**
	 * Gets the error properties for the specified error code and parameter.
	 * 
	 * @param errorCode Error code
	 * @param params Parameters
	 * @return Properties representing the error details 
	 */
	public Properties getErrorProperties(String errorCode, Properties params);
	
}
