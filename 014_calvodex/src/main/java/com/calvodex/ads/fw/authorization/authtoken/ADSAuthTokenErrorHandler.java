/*
 * Maps the five authorization-token error codes to Properties holding the code under ERROR and a
 * localized description under ERROR_DESCRIPTION. The one-argument getErrorProperties delegates to
 * the two-argument form, which ignores params and returns null for any unrecognized code.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSAuthTokenErrorHandler implements RestAPIErrorHandler{

	private static Logger out = Logger.getLogger("ADSLogger");

	public static final String INVALID_TOKEN = "AT001";
	public static final String INSUFFICIENT_SCOPE = "AT002";
	public static final String METHOD_NOT_ALLOWED = "AT003";
	public static final String INSUFFICIENT_ROLE = "AT004";
	public static final String ACCESS_DENIED = "AT005";

	/**
	 * Looks the description key up in the current I18N bundle. If getting the bundle throws, the
	 * result is empty; if only the lookup throws, it holds just ERROR. Either failure is logged at
	 * INFO, not thrown.
	 */
	public Properties getFormattedStatus(String error, String errorDescription){
		Properties props = new Properties();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			props.put("ERROR", error);
			props.put("ERROR_DESCRIPTION", rb.getString(errorDescription));
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return props;
	}

	@Override
	public Properties getErrorProperties(String errorCode) {
		return getErrorProperties(errorCode,null);
	}

	@Override
	public Properties getErrorProperties(String errorCode, Properties params) {
		// errorCode must be non-null because equals is called on it; matching is exact and
		// case-sensitive, so at004 yields null.
		if(errorCode.equals(INVALID_TOKEN)) {
			return getFormattedStatus(INVALID_TOKEN, "api.restapi.authtoken.error.invalid_token");
		}else if(errorCode.equals(INSUFFICIENT_SCOPE)) {
			return getFormattedStatus(INSUFFICIENT_SCOPE, "api.restapi.authtoken.error.insufficient_scope");
		}else if(errorCode.equals(METHOD_NOT_ALLOWED)) {
			return getFormattedStatus(METHOD_NOT_ALLOWED, "api.restapi.authtoken.error.method_not_allowed");
		}else if(errorCode.equals(INSUFFICIENT_ROLE)) {
			return getFormattedStatus(INSUFFICIENT_ROLE, "api.restapi.authtoken.error.insufficient_role");
		}else if(errorCode.equals(ACCESS_DENIED)) {
			return getFormattedStatus(ACCESS_DENIED, "api.restapi.authtoken.error.access_denied");
		}
		return null;
	}
}
