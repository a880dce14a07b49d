/*
 * Maps a fixed set of eight-digit error code strings to a Properties object holding a severity, a
 * readable message and the code itself, for use as the REST error handler. The one-argument lookup
 * passes a null params object to the two-argument one, which never reads it. Every recognised code
 * yields severity SEVERE, and an unrecognised code yields null.
 */
package com.calvodex.ads.client.api;

import com.calvodex.ads.fw.api.RestAPIErrorHandler;

import java.util.Properties;
import java.util.logging.Logger;

public class ADSAPIErrorHandler implements RestAPIErrorHandler{
	private static Logger out = Logger.getLogger("ADSLogger");
	public static final String NO_PRODUCT_CONFIGURED = "00000001";
	public static final String SERVICE_UNAVILABLE = "00000002";
	public static final String HSKEY_AUTH_FAILED = "00000003";
	public static final String NO_USER_FOUND = "00000004";
	public static final String NO_DOMAIN_ACCESS = "00000005";
	public static final String API_NOT_FOUND = "00000006";
	public static final String INVALID_PARAMS = "00000007";
	
	
	/**
	 * Fills the SEVERITY, STATUS_MESSAGE and ERROR_CODE keys. Properties rejects null values with
	 * an exception, which is caught here, so the caller then gets an object missing that key and
	 * any keys after it.
	 */
	private Properties getFormattedStatus(String severity, String statusMsg, String errorCode) {
		Properties props =  new Properties();
		try {
			props.put("SEVERITY", severity);
			props.put("STATUS_MESSAGE", statusMsg);
			props.put("ERROR_CODE", errorCode);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return props;
	}
	
	public Properties getErrorProperties(String errorCode) {
		return getErrorProperties(errorCode, null);
	}
	
	/**
	 * A null errorCode throws at the first equals call. Callers must handle the null that comes
	 * back for a code not listed in the constants above.
	 */
	public Properties getErrorProperties(String errorCode,Properties params) {
		if(errorCode.equals(NO_PRODUCT_CONFIGURED)) {
			return getFormattedStatus("SEVERE", "Product to product connection not configured.", NO_PRODUCT_CONFIGURED);
		} else if(errorCode.equals(SERVICE_UNAVILABLE)) {
			return getFormattedStatus("SEVERE", "Server Temporarily Unavailable.", SERVICE_UNAVILABLE);
		} else if(errorCode.equals(HSKEY_AUTH_FAILED)) {
			return getFormattedStatus("SEVERE", "Product to product authentication failed.", HSKEY_AUTH_FAILED);
		} else if(errorCode.equals(NO_USER_FOUND)) {
			return getFormattedStatus("SEVERE", "User account not found", NO_USER_FOUND);
		} else if(errorCode.equals(NO_DOMAIN_ACCESS)) {
			return getFormattedStatus("SEVERE", "Users have no permission to manage a certain domain.", NO_DOMAIN_ACCESS);
		} else if(errorCode.equals(API_NOT_FOUND)) {
			return getFormattedStatus("SEVERE", "Requested API is not found.", API_NOT_FOUND);
		} else if(errorCode.equals(INVALID_PARAMS)) {
			return getFormattedStatus("SEVERE", "Mandatory attributes needed for user creation are missing.", INVALID_PARAMS);
		}
		
		// Reached for any code not matched above, for example "00000008".
		return null;
	}
}
