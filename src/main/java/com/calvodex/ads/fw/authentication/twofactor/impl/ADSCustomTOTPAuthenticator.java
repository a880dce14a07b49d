/*
 * Implements a custom TOTP two-factor mode whose settings come from the
 * "TFA_CUSTOM_TOTP_AUTHENTICATOR" properties. getEnrollmentDetails issues and stores a new secret
 * when the user still needs enrollment. validate checks a submitted code against either the
 * pending enrollment key or the stored secret, rejects reuse through a used-code buffer, and
 * leaves TFA_SUCCESS or TFA_FAILURE_MSG in the session. authenticate runs afterwards and reads
 * that session outcome, so validate must run before it in the same session.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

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

public class ADSCustomTOTPAuthenticator extends ADSTwoFactorAuthenticator {
	
	/**
	 * The window is used when TOTP_TIME_VARIANCE is absent, both for the validity check and for
	 * the reuse check.
	 */
	private static final int DEFAULT_VARIANCE    =    5;
		
	/**
	 * Succeeds only if validate set TFA_SUCCESS to true; a missing attribute counts as false. The
	 * flag is removed on success so each login needs a fresh validation. The failure text is a
	 * message key, defaulting to the invalid-key key when validate stored none. Every exception,
	 * including the LoginException thrown here, is rewrapped with only its message kept.
	 */
	@Override
	public boolean authenticate() throws LoginException {
		logger.log(Level.FINE, "ADS Custom TOTP Authenticator authenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
		try{
			boolean isTFASuccess;
			HttpSession session = request.getSession();
			isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (boolean) session.getAttribute("TFA_SUCCESS") : false ;
            if (!isTFASuccess) {
            	String tfaFailureMsg = session.getAttribute("TFA_FAILURE_MSG") != null ? (String)session.getAttribute("TFA_FAILURE_MSG") : "ads.login.twofactor.invalid_secret_key";
                throw new LoginException(tfaFailureMsg);
            }
            session.removeAttribute("TFA_SUCCESS");
            return true;
		}
		catch (Exception e) {
			throw new LoginException(e.getMessage());
		}
	}

	/**
	 * A logged-in session means the user is re-enrolling themselves; otherwise the identity comes
	 * from pre-login attributes. A new key is generated only when enrollment is needed. Any
	 * failure, such as a missing PASSCODE_LENGTH that makes getInt throw, is logged and whatever
	 * was put so far is returned.
	 */
	@Override 
	public JSONObject getEnrollmentDetails(HttpServletRequest request) {
		JSONObject details = new JSONObject();
		try {
			HttpSession session = request.getSession();
			boolean isSelfEnrollment = false;
			String loginName = null;
			String domainName = null;
			if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true; 	
			} 
			else {
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			boolean isEnrollmentNeeded = isEnrollmentNeeded(loginName, domainName, isSelfEnrollment);
			if (isEnrollmentNeeded) {
				details = getNewKey(loginName, domainName);
			}
			JSONObject modeParams = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_CUSTOM_TOTP_AUTHENTICATOR");
			String accNameFormat = modeParams.optString("ACC_NAME_FORMAT", null);
			String accountName = ADSTwoFactorHandler.getUserNameFromPattern(loginName, domainName, accNameFormat);
			details.put("AUTHENTICATOR_NAME", modeParams.optString("AUTHENTICATOR_NAME", null));
			// Spaces are stripped from the formatted account name, so "john doe" becomes
			// "johndoe".
			details.put("ACC_NAME_FORMAT", accountName.trim().replace(" ", ""));
			details.put("PASSCODE_HASH_ALGORITHM", modeParams.optString("PASSCODE_HASH_ALGORITHM", null));
			details.put("PASSCODE_LENGTH", modeParams.getInt("PASSCODE_LENGTH"));
			details.put("PASSCODE_EXP_TIME", modeParams.getInt("PASSCODE_EXP_TIME"));
			details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Error while getting Enrollment details",	e);	
		};
		return details;
	}
	
	
	/**
	 * Reads the digits, period, algorithm and account-name format from the mode properties,
	 * generates a key, and stores its AUTH_SECRET_KEY through putKey. If that field is absent,
	 * null is passed as the secret. On failure the partially filled or empty object is returned.
	 */
	public static JSONObject getNewKey(String loginName, String domainName) {
		JSONObject jObject = new JSONObject();
		try {
			String secret;
			JSONObject modeParams = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_CUSTOM_TOTP_AUTHENTICATOR");
			String algorithm = modeParams.optString("PASSCODE_HASH_ALGORITHM", null);
			int digits = modeParams.getInt("PASSCODE_LENGTH");
			int timeout = modeParams.getInt("PASSCODE_EXP_TIME");
			String accNameFormat = modeParams.optString("ACC_NAME_FORMAT", null);
			
			String accountName = ADSTwoFactorTOTPUtil.getTOTPAccountName(loginName, domainName, accNameFormat);
			
			jObject = ADSTwoFactorTOTPUtil.getNewKey(digits, timeout, algorithm, accountName);	
			secret = jObject.optString("AUTH_SECRET_KEY", null);			
			putKey(loginName, domainName, secret, new String(), "TFA_CUSTOM_TOTP_AUTHENTICATOR");	
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Error while getting new secret key",	e);	
		}		
		return jObject;
	}
	
	/**
	 * Returns IS_VALID plus an optional localized ERROR_MESSAGE. The secret is the pending key
	 * from getKey during enrollment, otherwise the user's stored ATTRIBUTE_VALUE. If neither
	 * exists, nothing is checked or audited and IS_VALID is false with no message.
	 */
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
			} 
			else {
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			JSONObject userdetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
    		boolean isEnrollmentNeeded = isEnrollmentNeeded(loginName, domainName, isSelfEnrollment);
    		// An already enrolled user whose registered module is a different authenticator is
    		// rejected; the message "Invalid Authenticator" is returned through the generic catch.
    		if (!isEnrollmentNeeded && !(userdetails.optString("PAMMODULE_NAME").equalsIgnoreCase("TFA_CUSTOM_TOTP_AUTHENTICATOR"))) {
    			 throw new Exception("Invalid Authenticator");
    		}
			if(request.getSession().getAttribute("isAdmin")!=null
					&& (Boolean) request.getSession().getAttribute("isAdmin")) {
				isAdmin=Boolean.TRUE;
			}
			// Skipped users get TFA_SUCCESS and return early, bypassing the code check, reuse
			// buffer and audit.
			if(isSkipped(loginName, domainName, modeDetails, isAdmin)) {
				session.setAttribute("TFA_SUCCESS", true);
				json.put("IS_VALID", Boolean.TRUE);
				return json;
			}
			String confirmCode = modeDetails.optString("SECRET_KEY", null);
			// getBoolean throws when TRUSTED_BROWSER is missing, which ends up as an error message
			// from the generic catch.
			Boolean trustedBrowser = (Boolean) modeDetails.getBoolean("TRUSTED_BROWSER");
			String secretKey = null;
    		if(isEnrollmentNeeded){
    			JSONObject secretjson = getKey(loginName, domainName);
    			if (secretjson != null && secretjson.has("KEY")) {
    				secretKey = (String) secretjson.get("KEY");
    			}
    		}
    		if(secretKey == null || secretKey.equals("")) {
    			JSONObject details  = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
    			if(details.has("ATTRIBUTE_VALUE")) {
    				secretKey = details.optString("ATTRIBUTE_VALUE", null);
    			}
    		}
    		// A null or non-numeric code, for example "12a456", throws NumberFormatException and
    		// yields the invalid-key message.
    		Long code = new Long(confirmCode);
			if(secretKey != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone((TimeUtil.getConfiguredTimeZone())));
				long time = (cal.getTimeInMillis());
				
				JSONObject modeParams = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_CUSTOM_TOTP_AUTHENTICATOR");
				long modeId = (long) ADSTwoFactorHandler.getTwoFactorAuthModeID("TFA_CUSTOM_TOTP_AUTHENTICATOR");
				
				JSONObject checkTOTPValidity = checkTOTPValidity(secretKey, code, time, modeParams);
				isValidCode = checkTOTPValidity.optBoolean("STATUS");
				// A code that passes the time check is rejected if already claimed within the
				// variance window; defaults are 5 and a 30-second period.
				if (isValidCode) {
					// Check for code reuse
					if (!ADSTwoFactorTOTPUtil.isTOTPUsed(code.toString(), modeParams.optInt("TOTP_TIME_VARIANCE",DEFAULT_VARIANCE), time, modeParams.optInt("PASSCODE_EXP_TIME", 30), modeId, loginName, domainName)) {
						statusMessage = "ads.login.twofactor.success";
						if (isSelfEnrollment) {
							// Self-enrollment with a new key drops existing trusted browsers and
							// this user's used-code history.
							ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
							ADSTwoFactorTOTPUtil.clearUsedTOTPBuffer(loginName, domainName);
						}
						session.setAttribute("TFA_SUCCESS", true);

						if (isEnrollmentNeeded) {
							ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_CUSTOM_TOTP_AUTHENTICATOR", true, secretKey);
						}
						if (trustedBrowser) {
							ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName, "TFA_CUSTOM_TOTP_AUTHENTICATOR");
						}
						// The code is recorded with the timestamp it matched, so a second
						// submission inside the window hits the reuse branch.
						ADSTwoFactorTOTPUtil.addUsedTOTPToBuffer(loginName, domainName, modeId, checkTOTPValidity.optLong("VERIFIED_TIMESTAMP"), code.toString());
					} 
					else {
						// Reset so IS_VALID is false, and authenticate later fails with the
						// used-code key instead of the default.
						isValidCode = false;
						session.setAttribute("TFA_FAILURE_MSG", "ads.login.twofactor.alert_used_totp");
						statusMessage = "ads.login.twofactor.alert_used_totp";
						json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.alert_used_totp"));
					}
				}
				else {
					// Unlike the reuse branch, no TFA_FAILURE_MSG is stored, so authenticate falls
					// back to its default key.
					statusMessage = "ads.login.twofactor.invalid_secret_key";
					json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
				}
				ADSTwoFactorTOTPUtil.clearUsedTOTPBuffer();
				// Both outcomes of a performed check are audited with their message key.
				updateTwoFactorAudit(request, loginName, domainName, "TFA_CUSTOM_TOTP_AUTHENTICATOR", isValidCode, statusMessage);

			}		
		}
		catch (NumberFormatException e) {
			json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Error while validate the secret code",	e);	
			json.put("ERROR_MESSAGE", e.getMessage());
		}
		json.put("IS_VALID", isValidCode);
		return json;
	}
	
	/**
	 * Pulls digits, period, algorithm and variance from the mode properties and delegates.
	 * validate reads STATUS and VERIFIED_TIMESTAMP from the result. getInt throws if the length or
	 * period is missing.
	 */
	public static JSONObject checkTOTPValidity(String secretKey, long code, long time, JSONObject modeparam) throws Exception {
		String algorithm = modeparam.optString("PASSCODE_HASH_ALGORITHM", null);
		int digits= modeparam.getInt("PASSCODE_LENGTH");
		int timeout= modeparam.getInt("PASSCODE_EXP_TIME");
		int variance = modeparam.optInt("TOTP_TIME_VARIANCE",DEFAULT_VARIANCE);
		return ADSTwoFactorTOTPUtil.checkTOTPValidity(secretKey, code, time, digits, timeout, algorithm, variance);
	}


}
