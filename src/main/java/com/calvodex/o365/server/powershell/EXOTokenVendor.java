/*
 * Exchanges a username and password for an Exchange Online access token through TokenVendor, using
 * the AZURE_ENVIRONMENT property from the supplied credentials. It returns the access_token
 * string, or null when the response carries an error field or the call throws.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;

import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class EXOTokenVendor {
    public static String getExoAuthToken(String username, String pwd, Properties creds) {
        String token = null;
        try {
            JSONObject exoAuthToken = TokenVendor.getExoAuthToken(username, pwd, creds.getProperty("AZURE_ENVIRONMENT"));
            // Known error codes only get a distinct log message. Every error path leaves token
            // null, so callers must treat null as failure.
            if (exoAuthToken.has("error")) {
                String error = exoAuthToken.optString("error", null);
                if (error.equalsIgnoreCase("interaction_required")) {
                    CommonConstants.logger.log(Level.INFO, "MFA_ERROR:MFA Enabled Account. Needs to bypass MFA.");
                } else if (error.equalsIgnoreCase("invalid_grant")) {
                    CommonConstants.logger.log(Level.INFO, "PASSWORD_ERROR:MFA Enabled Account. Trying APP Password.");
                } else {
                    CommonConstants.logger.log(Level.INFO, exoAuthToken.toString());
                }
            } else {
                token = exoAuthToken.optString("access_token", null);
            }
        } catch (Exception e) {
            // Any exception, including one from a null creds, is logged and swallowed, so the
            // method returns null instead of throwing.
            CommonConstants.logger.log(Level.INFO, "", e);
        }
        return token;
    }
}
