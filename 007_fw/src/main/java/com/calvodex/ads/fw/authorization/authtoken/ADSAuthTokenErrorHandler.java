/*
 * Maps a fixed set of auth-token error codes to a Properties object holding the code under ERROR
 * and a localized message under ERROR_DESCRIPTION. getErrorProperties picks the message key for a
 * code and getFormattedStatus does the bundle lookup; a code outside the five constants yields
 * null.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import com.calvodex.ads.fw.common.api.RestAPIErrorHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSAuthTokenErrorHandler implements RestAPIErrorHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    public static final String INVALID_TOKEN = "AT001";
    public static final String INSUFFICIENT_SCOPE = "AT002";
    public static final String METHOD_NOT_ALLOWED = "AT003";
    public static final String INSUFFICIENT_ROLE = "AT004";
    public static final String ACCESS_DENIED = "AT005";

    /**
     * The two entries are added in order, so if the bundle lookup throws, the result still has
     * ERROR but no ERROR_DESCRIPTION. The exception is logged at INFO and not rethrown.
     */
    public Properties getFormattedStatus(String error, String errorDescription) {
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

    public Properties getErrorProperties(String errorCode) {
        return getErrorProperties(errorCode, null);
    }

    /**
     * errorCode is compared to each constant with equals, so it must not be null; params is not
     * read. For example "AT002" yields ERROR=AT002 with the text for the insufficient_scope key.
     */
    public Properties getErrorProperties(String errorCode, Properties params) {
        if (errorCode.equals(INVALID_TOKEN)) {
            return getFormattedStatus(INVALID_TOKEN, "api.restapi.authtoken.error.invalid_token");
        } else if (errorCode.equals(INSUFFICIENT_SCOPE)) {
            return getFormattedStatus(INSUFFICIENT_SCOPE, "api.restapi.authtoken.error.insufficient_scope");
        } else if (errorCode.equals(METHOD_NOT_ALLOWED)) {
            return getFormattedStatus(METHOD_NOT_ALLOWED, "api.restapi.authtoken.error.method_not_allowed");
        } else if (errorCode.equals(INSUFFICIENT_ROLE)) {
            return getFormattedStatus(INSUFFICIENT_ROLE, "api.restapi.authtoken.error.insufficient_role");
        } else if (errorCode.equals(ACCESS_DENIED)) {
            return getFormattedStatus(ACCESS_DENIED, "api.restapi.authtoken.error.access_denied");
        }
        // Any other code, such as "AT006", falls through to null, which callers must check.
        return null;
    }
}
