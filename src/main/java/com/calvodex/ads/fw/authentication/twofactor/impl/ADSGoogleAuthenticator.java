/*
 * Runs a TOTP second factor. getEnrollmentDetails finds the user from the logged-in session or
 * from the pending login attributes, returns either the stored secret or a new one, and stages it
 * with putKey. validate reads that staged key, falling back to the enrolled value, and checks the
 * submitted code. On success it enrolls the user and sets TFA_SUCCESS in the session. authenticate
 * only consumes that flag, so validate must succeed earlier in the same session.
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

/**
 * TOTP second factor using the library's default key parameters; only the time variance is read
 * from configuration.
 */
public class ADSGoogleAuthenticator extends ADSTwoFactorAuthenticator {

	/**
	 * Window passed to the TOTP check when TOTP_TIME_VARIANCE is not configured.
	 */
	private static final int DEFAULT_VARIANCE = 5;

	@Override
	public boolean authenticate() throws LoginException {
		// The logged loginName and domainName are inherited fields; this method reads no request
		// parameters and trusts only the session flag.
		logger.log(Level.FINE, "ADS Google Authenticator authenticate invoked with loginName {0}, domainName {1}",
				new Object[] { loginName, domainName });
		try {
			HttpSession session = request.getSession();
			// The cast expects a Boolean attribute; any other type raises ClassCastException,
			// which the catch below turns into a LoginException.
			boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null
					? (boolean) session.getAttribute("TFA_SUCCESS")
					: false;
			if (!isTFASuccess) {
				// Thrown inside the try, so it is rewrapped below with the same message key.
				throw new LoginException("ads.login.twofactor.invalid_secret_key");
			}
			// Clearing the flag limits each successful validate to one authenticate call.
			session.removeAttribute("TFA_SUCCESS");
			return true;
		}
		catch (Exception e) {
			// Every failure, including the missing-flag case, leaves as a LoginException that
			// keeps the original message.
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
			// A session login id marks a logged-in user enrolling themselves; without it the names
			// come from the attributes of a login still in progress.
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

			JSONObject userdetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, "TFA_GOOGLE_AUTHENTICATOR");
			// An enrolled user logging in reuses the stored secret; self-enrollment always gets a
			// new one.
			if (!isSelfEnrollment && userdetails.has("IS_ENROLLED")
					&& userdetails.getBoolean("IS_ENROLLED")) {
				String key = userdetails.optString("ATTRIBUTE_VALUE", null);
				details.put("AUTH_SECRET_KEY", key);
				// Staged so validate finds the same secret through getKey.
				putKey(loginName, domainName, key, new String(), "TFA_GOOGLE_AUTHENTICATOR");
			}
			else {
				// getNewKey returns an empty object on failure, so details may lack
				// AUTH_SECRET_KEY while still getting IS_SELF_ENROLLMENT.
				details = getNewKey(loginName, domainName);
			}
			details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
		}
		catch (Exception e) {
			// Errors are only logged, and whatever details were filled so far are returned.
			logger.log(Level.INFO, "", e);
		}
		return details;
	}

	/**
	 * Creates a secret with default TOTP settings and stages it. Any failure yields an empty
	 * object.
	 */
	public static JSONObject getNewKey(String loginName, String domainName) {
		JSONObject jObject = new JSONObject();
		try {
			String accountName = ADSTwoFactorTOTPUtil.getTOTPAccountName(loginName, domainName);
			// The utility's result is returned to the caller as it stands, so every field it holds
			// reaches the enrollment response.
			jObject = ADSTwoFactorTOTPUtil.getNewKey(accountName);
			String secret = jObject.optString("AUTH_SECRET_KEY", null);
			putKey(loginName, domainName, secret, new String(), "TFA_GOOGLE_AUTHENTICATOR");
		}
		catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return jObject;

	}

	@Override
	public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails)
			throws Exception {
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

			// isAdmin becomes true only when the attribute is present and true; a stored false
			// leaves it false.
			if ((request.getSession().getAttribute("isAdmin") != null)
					&& (boolean) request.getSession().getAttribute("isAdmin")) {
				isAdmin = Boolean.TRUE;
			}
			// Skipped users pass without a code check or audit entry.
			if (isSkipped(loginName, domainName, modeDetails, isAdmin)) {
				session.setAttribute("TFA_SUCCESS", true);
				json.put("IS_VALID", Boolean.TRUE);
				return json;
			}

			// A missing SECRET_KEY gives null here, and parsing null below also throws
			// NumberFormatException, so it is reported as an invalid code.
			String confirmCode = modeDetails.optString("SECRET_KEY", null);
			// getBoolean throws when TRUSTED_BROWSER is absent; the generic handler then puts the
			// exception message in ERROR_MESSAGE.
			Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");

			// This is the key staged by getEnrollmentDetails or getNewKey for this login and
			// domain.
			JSONObject secretjson = getKey(loginName, domainName);

			String secretKey = null;
			if (secretjson != null && secretjson.has("KEY")) {
				secretKey = (String) secretjson.get("KEY");
			}

			// Falls back to the enrolled value only when no staged key exists.
			if (secretKey == null || secretKey.equals("")) {

				JSONObject details = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
				if (details.has("ATTRIBUTE_VALUE")) {
					secretKey = details.optString("ATTRIBUTE_VALUE", null);
				}
			}
			// Bad numeric input reports as an invalid code through the NumberFormatException
			// handler.
			Long code = new Long(confirmCode);
			// When no key is found at all, nothing is verified or audited, and IS_VALID stays
			// false with no ERROR_MESSAGE.
			if (secretKey != null) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone(TimeUtil.getConfiguredTimeZone()));
				long time = cal.getTimeInMillis();
				JSONObject modeParams = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_GOOGLE_AUTHENTICATOR");
				// Unlike the custom mode, digits, step and algorithm are not passed, only the
				// variance.
				isValidCode = ADSTwoFactorTOTPUtil.verifyCode(secretKey, code, time, modeParams.optInt("TOTP_TIME_VARIANCE",  DEFAULT_VARIANCE));
				if (isValidCode) {
					statusMessage = "ads.login.twofactor.success";
					if (isSelfEnrollment) {
						// Self-enrollment drops previously trusted browsers since they belong to
						// the old secret.
						ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
					}
					session.setAttribute("TFA_SUCCESS", true);
					// The verified secret becomes the enrolled attribute, which a later
					// non-self-enrollment in getEnrollmentDetails hands back.
					ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_GOOGLE_AUTHENTICATOR", true, secretKey);
					if (trustedBrowser) {
						ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName, "TFA_GOOGLE_AUTHENTICATOR");
					}
				}
				else {
					statusMessage = "ads.login.twofactor.invalid_secret_key";
					// This branch stores localized text, while the generic handler below stores a
					// raw exception message.
					json.put("ERROR_MESSAGE", rb.getString(statusMessage));
				}
				updateTwoFactorAudit(request, loginName, domainName, "TFA_GOOGLE_AUTHENTICATOR", isValidCode,
						statusMessage);
			}
		}
		catch (NumberFormatException e) {
			json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
		}
		catch (Exception e) {
			logger.log(Level.INFO, "", e);
			json.put("ERROR_MESSAGE", e.getMessage());
		}
		// Every path except the skipped one ends here, so IS_VALID is always present and stays
		// false after any exception.
		json.put("IS_VALID", isValidCode);
		return json;
	}
}
