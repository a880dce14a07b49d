/*
 * Turns the five AT00x auth-token error codes into Properties for the REST error framework,
 * holding the code under ERROR and a localized text under ERROR_DESCRIPTION. isEquals checks
 * whether a JSON response string carries a given code.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSAuthTokenErrorHandler implements RestAPIErrorHandler {
	private static Logger out = Logger.getLogger("ADSLogger");
	
	public static final String INVALID_TOKEN = "AT001";
	public static final String INSUFFICIENT_SCOPE = "AT002";
	public static final String METHOD_NOT_ALLOWED = "AT003";
	public static final String INSUFFICIENT_ROLE = "AT004";
	public static final String ACCESS_DENIED = "AT005";

	 /**
	  * ERROR is stored before the bundle lookup, so a failed lookup still returns ERROR, just
	  * without ERROR_DESCRIPTION.
	  */
	 public Properties getFormattedStatus(String error, String errorDescription) {
		 Properties props = new Properties();
		 try{
			 ADSResourceBundle rb= I18N.getInstance().getBundle();
			 props.put("ERROR",error);
			 String errDescription = rb.getString(errorDescription);
			
			 props.put("ERROR_DESCRIPTION", errDescription);
		 }
		 catch(Exception e){
			 out.log(Level.INFO," ",e);
		 }
		 return props;
	 }
	@Override
	public Properties getErrorProperties(String errorCode) {
		// Delegates with null params, which the two-argument form does not read.
		return getErrorProperties(errorCode,null);
	}
	@Override
	public Properties getErrorProperties(String errorCode, Properties params) {
	
			// A code outside the five constants returns null; a null errorCode throws, because
			// equals is called on it.
			if (errorCode.equals(ADSAuthTokenErrorHandler.INVALID_TOKEN)) {
				return getFormattedStatus(ADSAuthTokenErrorHandler.INVALID_TOKEN,"api.restapi.authtoken.error.invalid_token");
			} else if (errorCode.equals(ADSAuthTokenErrorHandler.INSUFFICIENT_SCOPE)) {
				return getFormattedStatus(ADSAuthTokenErrorHandler.INSUFFICIENT_SCOPE,"api.restapi.authtoken.error.insufficient_scope");
			} else if (errorCode.equals(ADSAuthTokenErrorHandler.METHOD_NOT_ALLOWED)) {
				return getFormattedStatus(ADSAuthTokenErrorHandler.METHOD_NOT_ALLOWED,"api.restapi.authtoken.error.method_not_allowed");
			} else if (errorCode.equals(ADSAuthTokenErrorHandler.INSUFFICIENT_ROLE)) {
				return getFormattedStatus(ADSAuthTokenErrorHandler.INSUFFICIENT_ROLE,"api.restapi.authtoken.error.insufficient_role");
			}else if (errorCode.equals(ADSAuthTokenErrorHandler.ACCESS_DENIED)) {
				return getFormattedStatus(ADSAuthTokenErrorHandler.ACCESS_DENIED,"api.restapi.authtoken.error.access_denied");
			} 	
		return null;
	}
	/**
	 * Returns false for a null or unparsable response (logged at FINE) or one whose ERROR is
	 * missing or different; {"ERROR":"AT001"} with "AT001" gives true.
	 */
	public static boolean isEquals(String errorCode, String response) {
	    if (response == null) {
	        return false;
	    }
	    try {
	        JSONObject result = new JSONObject(response);
	        return (result.has("ERROR") && result.optString("ERROR").equals(errorCode));
	    } catch (Exception ex) {
	        out.log(Level.FINE, "Unable to check response is equal to error code.", ex);
	        return false;
	    }
	}

}
