/*
 * Checks six-digit-style numeric codes from an authenticator app as a second login factor, and
 * creates a pending secret for users who still have to enroll. validate finds the user in one of
 * two ways: from a signed-in session (self-enrollment) or from the pending-login session
 * attributes. It then checks the code against the pending or enrolled secret and refuses codes
 * that were already used. On success it sets the TFA_SUCCESS session flag. authenticate runs later
 * in the same session and reads and clears that flag, so a successful validate must come before
 * it. getEnrollmentDetails and getNewKey generate a secret and store it through putKey for the
 * user to register in the app.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorTOTPUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSGoogleAuthenticator extends ADSTwoFactorAuthenticator {
    /**
     * Fallback for the TOTP_TIME_VARIANCE mode property; it is used both as the validity window in
     * checkTOTPValidity and as the window in isTOTPUsed.
     */
    private static final int DEFAULT_VARIANCE = 5;

    @Override
    public boolean authenticate() throws LoginException {
        logger.log(Level.FINE, "ADS Google Authenticator authenticate invoked with loginName {0}, domainName {1}", new Object[] { loginName, domainName });
        try {
            HttpSession session = request.getSession();

            // A missing attribute counts as failure, so authenticate cannot pass unless validate
            // ran first.
            boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (Boolean) session.getAttribute("TFA_SUCCESS") : false;

            if (!isTFASuccess) {
                // validate stores the reused-code message under TFA_FAILURE_MSG, so that specific
                // reason reaches the caller; otherwise the generic invalid-key message is used.
                String tfaFailureMsg = session.getAttribute("TFA_FAILURE_MSG") != null ? (String) session.getAttribute("TFA_FAILURE_MSG") : "ads.login.twofactor.invalid_secret_key";
                throw new LoginException(tfaFailureMsg);
            }

            // Removing the flag means one successful validate is good for one authenticate call
            // only.
            session.removeAttribute("TFA_SUCCESS");

            return true;
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }

    @Override
    public JSONObject getEnrollmentDetails(HttpServletRequest request) {
        JSONObject details = new JSONObject();

        try {
            HttpSession session = request.getSession();
            boolean isSelfEnrollment = false;
            String loginName = null;
            String domainName = null;

            // A session login id means an already signed-in user enrolling from their own session,
            // so name and domain come from the user record; otherwise they come from the pending
            // two-factor login.
            if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
                Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
                Properties prop = CommonUtil.getUserDetails(loginId);

                loginName = prop.getProperty("NAME");
                domainName = prop.getProperty("DOMAINNAME");
                isSelfEnrollment = true;
            } else {
                loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
                domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
            }

            boolean isEnrollmentNeeded = ADSTwoFactorAuthenticator.isEnrollmentNeeded(loginName, domainName, isSelfEnrollment);

            // When enrollment is not needed, the result holds only IS_SELF_ENROLLMENT; if an
            // exception occurs earlier, even that key is absent.
            if (isEnrollmentNeeded) {
                details = getNewKey(loginName, domainName);
            }

            details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }

        return details;
    }

    /**
     * Builds the account label, asks the TOTP utility for a new key, and stores its
     * AUTH_SECRET_KEY as the pending secret for this mode with an empty second value; validate
     * later reads it back through getKey. On failure it returns whatever JSON it had so far.
     */
    public static JSONObject getNewKey(String loginName, String domainName) {
        JSONObject jObject = new JSONObject();

        try {
            String accountName = ADSTwoFactorTOTPUtil.getTOTPAccountName(loginName, domainName);

            jObject = ADSTwoFactorTOTPUtil.getNewKey(accountName);

            String secret = jObject.optString("AUTH_SECRET_KEY", null);

            putKey(loginName, domainName, secret, new String(), "TFA_GOOGLE_AUTHENTICATOR");
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }

        return jObject;
    }

    /**
     * Overriding method of super class
     * validates the code from the authenticator app of the user for granting access to the user.
     * 
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return JSONObject
     **/
    @Override
    public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
        JSONObject json = new JSONObject();

        Boolean isValidCode = Boolean.FALSE;
        Boolean isAdmin = Boolean.FALSE;
        
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);

        try {
            HttpSession session = request.getSession();

            String loginName = null;
            String domainName = null;

            String statusMessage = null;

            boolean isSelfEnrollment = false;

            if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
                Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
                Properties prop = CommonUtil.getUserDetails(loginId);

                loginName = prop.getProperty("NAME");
                domainName = prop.getProperty("DOMAINNAME");
                isSelfEnrollment = true;
            } else {
                loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
                domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
            }

            JSONObject userdetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);

            boolean isEnrollmentNeeded = ADSTwoFactorAuthenticator.isEnrollmentNeeded(loginName, domainName, isSelfEnrollment);

            // Only users who are enrolling or already enrolled in this mode get past here; any
            // other mode throws "Invalid Authenticator", which is reported as ERROR_MESSAGE.
            if (isEnrollmentNeeded || userdetails.optString("PAMMODULE_NAME").equalsIgnoreCase("TFA_GOOGLE_AUTHENTICATOR")) {
                if (request.getSession().getAttribute("isAdmin") != null && (Boolean)request.getSession().getAttribute("isAdmin")) {
                    isAdmin = Boolean.TRUE;
                }
                
                // The skip path sets TFA_SUCCESS and returns without checking a code or writing an
                // audit entry.
                if (isSkipped(loginName, domainName, modeDetails, isAdmin)) {
                    session.setAttribute("TFA_SUCCESS", true);

                    json.put("IS_VALID", Boolean.TRUE);

                    return json;
                }
                
                String confirmCode = modeDetails.optString("SECRET_KEY", null);
                // getBoolean throws when TRUSTED_BROWSER is absent; the generic catch then returns
                // that exception's message.
                Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");

                String secretKey = null;
                // While enrolling, the pending secret from getNewKey is used; if there is none, or
                // the user is already enrolled, the enrolled ATTRIBUTE_VALUE is used instead.
                if (isEnrollmentNeeded) {
                    JSONObject secretjson = getKey(loginName, domainName);
                    if (secretjson != null && secretjson.has("KEY")) {
                        secretKey = (String) secretjson.get("KEY");
                    }
                }

                if(secretKey == null || secretKey.equals("")) {
                    JSONObject details = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
                    if (details.has("ATTRIBUTE_VALUE")) {
                        secretKey = details.optString("ATTRIBUTE_VALUE", null);
                    }
                }

                // A null or non-numeric code throws NumberFormatException, which becomes the
                // invalid-key message. Leading zeros are lost: "054321" becomes 54321 and is
                // recorded as "54321".
                Long code = new Long(confirmCode);

                // With no secret found, no check and no audit happen; IS_VALID stays false and no
                // ERROR_MESSAGE is set.
                if (secretKey != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeZone(TimeZone.getTimeZone(TimeUtil.getConfiguredTimeZone()));

                    long time = cal.getTimeInMillis();

                    JSONObject modeParams = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_GOOGLE_AUTHENTICATOR");

                    long modeId = ADSTwoFactorHandler.getTwoFactorAuthModeID("TFA_GOOGLE_AUTHENTICATOR");
                    
                    Long userId = CommonUtil.getUserId(loginName, domainName);

                    JSONObject checkTOTPValidity = ADSTwoFactorTOTPUtil.checkTOTPValidity(secretKey, code, time, modeParams.optInt("TOTP_TIME_VARIANCE", DEFAULT_VARIANCE));
                    isValidCode = checkTOTPValidity.optBoolean("STATUS");

                    if (isValidCode) {
                        // A code that is valid for the current window but already recorded, in
                        // either the local used-code buffer or the migration handler's, is
                        // refused. TFA_FAILURE_MSG is set so that authenticate reports the reuse.
                        if (ADSTwoFactorTOTPUtil.isTOTPUsed(code.toString(), modeParams.optInt("TOTP_TIME_VARIANCE", DEFAULT_VARIANCE), time, 30, modeId, loginName, domainName) || MFAMigrationHandler.isTOTPUsed(code.toString(), userId, "TFA_GOOGLE_AUTHENTICATOR")) {
                            isValidCode = false;

                            session.setAttribute("TFA_FAILURE_MSG", "ads.login.twofactor.alert_used_totp");

                            statusMessage = "ads.login.twofactor.alert_used_totp";

                            json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.alert_used_totp"));
                        } else {
                            statusMessage = "ads.login.twofactor.success";

                            // On a self-enrollment success, the user's trusted browsers and
                            // used-code buffer are cleared before the new secret is saved.
                            if (isSelfEnrollment) {
                                ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
                                ADSTwoFactorTOTPUtil.clearUsedTOTPBuffer(loginName, domainName);
                            }

                            session.setAttribute("TFA_SUCCESS", true);

                            // The pending secret becomes the enrolled one only after a correct
                            // code shows the app holds it.
                            if (isEnrollmentNeeded) {
                                ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_GOOGLE_AUTHENTICATOR", true, secretKey);
                            }

                            if (trustedBrowser) {
                                ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName, "TFA_GOOGLE_AUTHENTICATOR");
                            }

                            // Recording the code with its verified timestamp in both buffers is
                            // what lets the reuse check reject it on the next attempt.
                            ADSTwoFactorTOTPUtil.addUsedTOTPToBuffer(loginName, domainName, modeId, checkTOTPValidity.optLong("VERIFIED_TIMESTAMP"), code.toString());
                            MFAMigrationHandler.addUsedTOTPToBuffer(userId, "TFA_GOOGLE_AUTHENTICATOR", checkTOTPValidity.optLong("VERIFIED_TIMESTAMP"), code.toString());
                        }
                    } else {
                        statusMessage = "ads.login.twofactor.invalid_secret_key";

                        json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
                    }

                    ADSTwoFactorTOTPUtil.clearUsedTOTPBuffer();

                    // The audit is written for both outcomes, but only when a secret was found.
                    updateTwoFactorAudit(request, loginName, domainName, "TFA_GOOGLE_AUTHENTICATOR", isValidCode, statusMessage);
                }
            } else {
                throw new Exception("Invalid Authenticator");
            }
        } catch (NumberFormatException e) {
            json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);

            json.put("ERROR_MESSAGE", e.getMessage());
        }

        // Every path except the early skip return reaches here, so IS_VALID is always present.
        json.put("IS_VALID", isValidCode);

        return json;
    }

}
