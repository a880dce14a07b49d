/*
 * Runs an RSA token check as a second login factor, possibly spread over several HTTP requests.
 * validate resolves the user from the session, either skips the check or calls rsaAuthenticate,
 * and on success records TFA_SUCCESS, enrollment, an audit entry and an optional trusted-browser
 * cookie. authenticate later consumes that TFA_SUCCESS flag. rsaAuthenticate keeps the RSA session
 * objects and a JSON status object in the HTTP session between requests, so new-PIN and next-code
 * steps can continue. It reports each outcome other than success as a LoginException carrying a
 * message key, which validate turns into a JSON reply built from the stored status object.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.PinData;

import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSRSAAuthenticator extends ADSTwoFactorAuthenticator {

	@Override
	public boolean authenticate() throws LoginException {
		logger.log(Level.INFO, "ADS RSA Authenticator authenticate invoked with loginName {0}, domainName {1}",
				new Object[] { this.loginName, this.domainName });
		try {
			HttpSession session = this.request.getSession();
			// A missing flag counts as failure; the flag is set by validate after a passed or
			// skipped check.
			boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (Boolean) session.getAttribute("TFA_SUCCESS") : false;
			if (isTFASuccess) {
				// Both attributes are removed so that a later call fails unless a new check sets
				// the flag again.
				session.removeAttribute("TFA_SUCCESS");
				session.removeAttribute("TFA_RSA_AUTHENTICATOR");
				return true;
			} else {
				throw new LoginException("ads.login.twofactor.invalid_secret_key");
			}
		} catch (Exception exp) {
			// This catch also wraps the LoginException thrown just above, keeping its message key.
			throw new LoginException(exp.getMessage());
		}
	}

	/**
	 * Returns true only on success; every other path throws LoginException, and callers read the
	 * step details from the TFA_RSA_AUTHENTICATOR session attribute.
	 */
	public boolean rsaAuthenticate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
		HttpSession session = request.getSession();
		String loginName = null;
		String domainName = null;
		// A logged-in user is looked up by id; otherwise the names stored during the login step
		// are used.
		if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
			Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			loginName = prop.getProperty("NAME");
			domainName = prop.getProperty("DOMAINNAME");
		} else {
			loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
			domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
		}
		AuthSessionFactory api = null;
		AuthSession authSession = null;
		Boolean closeSession = false;
		try {
			int status = 1;
			JSONObject rsaStatus = null;
			if (session.getAttribute("TFA_RSA_AUTHENTICATOR") != null) {
				rsaStatus = (JSONObject) session.getAttribute("TFA_RSA_AUTHENTICATOR");
			} else {
				rsaStatus = new JSONObject();
			}
			// RESET discards any pending step so the flow restarts with an empty status.
			if (modeDetails.has("RESET") && modeDetails.getBoolean("RESET")) {
				rsaStatus = new JSONObject();
			}
			// Clears the previous policy so a stale PIN policy is not returned with a new error.
			rsaStatus.put("PASS_CODE_POLICY", new JSONObject());
			session.setAttribute("TFA_RSA_AUTHENTICATOR", rsaStatus);
			// tfaProviderProps is a separate copy used to read the stored STATUS; puts to it do
			// not change what is kept in the session.
			JSONObject tfaProviderProps = new JSONObject(rsaStatus.toString());
			String passCode = modeDetails.optString("PASS_CODE", null);
			String rsaUserName = loginName;
			// On the first request of a flow, an RSA session is opened, stored for later requests
			// and locked to the user name. The stored STATUS is dropped because it belonged to an
			// earlier RSA session that has been closed.
			if (session.getAttribute("RSA_API") == null) {
				api = AuthSessionFactory.getInstance();
				authSession = api.createUserSession();
				session.setAttribute("RSA_API", api);
				session.setAttribute("RSA_API_SESSION", authSession);
				status = authSession.lock(rsaUserName);
				rsaStatus.remove("STATUS");
				tfaProviderProps.remove("STATUS");
			} else {
				api = (AuthSessionFactory) session.getAttribute("RSA_API");
				authSession = (AuthSession) session.getAttribute("RSA_API_SESSION");
			}
			// A STATUS kept from an earlier request on the same RSA session is used, so a pending
			// new-PIN or next-code step carries on across requests.
			if (tfaProviderProps.has("STATUS")) {
				status = tfaProviderProps.getInt("STATUS");
			}
			// New PIN required: the pass code entered is the new PIN
			if (status == 5) {
				status = authSession.pin(passCode);
				// Accepted or rejected, the new-PIN step ends the flow, so the finally block
				// closes the RSA session.
				closeSession = true;
				tfaProviderProps.put("STATUS", status);
				if (status == 6) {
					// Handle the new pin accepted condition
					if (request.getParameter("onDemandAccess") != null) {
						rsaStatus.put("ERROR_STATUS", true);
						throw new LoginException("ads_login_twofactor_rsa_new_oda_pin_accepted");
					} else {
						rsaStatus.put("ERROR_STATUS", true);
						throw new LoginException("ads_login_twofactor_rsa_new_pin_accepted");
					}
				} else {
					// Handle the PIN Value Rejected Condition
					rsaStatus.put("ERROR_STATUS", false);
					throw new LoginException("ads_login_twofactor_rsa_new_pin_not_accepted");
				}
			}
			// Next code required: the pass code entered is the next token code
			else if (status == 2) {
				status = authSession.next(passCode);
				tfaProviderProps.put("STATUS", status);
				closeSession = true;
			}
			else {
				// For a plain first check, closeSession stays false so the RSA session survives if
				// the server asks for a PIN or the next code.
				status = authSession.check(rsaUserName, passCode);
			}
			// Success
			if (status == 0) {
				// For on-demand access, a passing code is not taken as success: status is turned
				// into 2, and the reply asks for the next token code.
				if(request.getParameter("onDemandAccess") == null) {
					closeSession = true;
					// TFA_SUCCESS is the flag that authenticate later checks.
					session.setAttribute("TFA_SUCCESS", true);
					session.removeAttribute("TFA_RSA_AUTHENTICATOR");
					return true;
				} else {
					tfaProviderProps.put("STATUS", 2);
					status = 2;
				}
			} 
			else if (status == 5) {
				PinData pinData = authSession.getPinData();
				// Type of PIN generation
				int pinGenerationType = pinData.getUserSelectable();
				// For type 0, the system PIN is applied at once and, if accepted, returned in
				// PASS_CODE_POLICY as SYSTEM_PIN so the user can learn it.
				if (pinGenerationType == 0) {
					status = authSession.pin(pinData.getSystemPin());
					closeSession = true;
					tfaProviderProps.put("STATUS", status);
					if (status == 6) {
						JSONObject rsaPinData = new JSONObject();
						rsaPinData.put("SYSTEM_PIN", pinData.getSystemPin());
						rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
						rsaStatus.put("ERROR_STATUS", true);
						throw new LoginException("ads_login_twofactor_rsa_new_pin_accepted");
					} else {
						// Handle the PIN Value Rejected Condition
						rsaStatus.put("ERROR_STATUS", false);
						throw new LoginException("ads_login_twofactor_rsa_system_pin_not_accepted");
					}
				} else if (pinGenerationType == 1 || pinGenerationType == 2) {
					JSONObject rsaPinData = new JSONObject();
					rsaPinData.put("MIN_LEN", pinData.getMinPinLength());
					rsaPinData.put("MAX_LEN", pinData.getMaxPinLength());
					rsaPinData.put("IS_ALPHA_NUMERIC", pinData.isAlphanumeric());
					// A system generated pin is also offered for this type
					if (pinGenerationType == 2) {
						rsaPinData.put("SYSTEM_PIN", pinData.getSystemPin());
					}
					rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
					rsaStatus.put("STATUS", 5);
					rsaStatus.put("ERROR_STATUS", true);
					session.setAttribute("TFA_RSA_AUTHENTICATOR", rsaStatus);
					throw new LoginException("ads_login_twofactor_rsa_new_pin_required");
				}
			} else if (status == 1 || status == 4) {
				closeSession = true;
				rsaStatus.put("ERROR_STATUS", false);
				throw new LoginException("ads_login_twofactor_rsa_invalid_passcode");
			}
			// Reached whenever status is 2 at this point, including after next() returns 2. STATUS
			// 2 is stored so that the next request calls next() on the kept RSA session.
			if (status == 2) {
				JSONObject rsaPinData = new JSONObject();
				rsaStatus.put("ERROR_STATUS", true);
				rsaStatus.put("PASS_CODE_POLICY", rsaPinData);
				rsaStatus.put("STATUS", 2);
				session.setAttribute("TFA_RSA_AUTHENTICATOR", rsaStatus);
				throw new LoginException("ads_login_twofactor_rsa_next_code_required");
			}
			// Any other status ends here, for example a PIN generation type other than 0, 1 or 2.
			throw new LoginException("FAILED");
		} finally {
			// Session attributes are removed before closing, so a failed close does not leave a
			// dead RSA session stored. Each step is guarded separately so that one failure does
			// not skip the rest.
			if (closeSession) {
				try {
					session.removeAttribute("RSA_API");
					session.removeAttribute("RSA_API_SESSION");
				} catch (Exception exp) {
					logger.log(Level.INFO, "", exp);
				}
				try {
					if (authSession != null) {
						authSession.close();
					}
				} catch (Exception exp) {
					logger.log(Level.INFO, "", exp);
				}
				try {
					if (api != null) {
						api.shutdown();
					}
				} catch (Exception exp) {
					logger.log(Level.INFO, "", exp);
				}
			}
		}
	}
	/**
	 * Returns IS_VALID on a passed or skipped check; on failure it returns the stored status
	 * object with ERROR_MESSAGE added.
	 */
	@Override
	public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails)
			throws Exception {
		JSONObject details = new JSONObject();
		try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			String loginName = null;
			String domainName = null;
			String statusMessage = null;
			boolean isSelfEnrollment = false;
			Boolean isAdmin = Boolean.FALSE;
			HttpSession session = request.getSession();
			if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			} else {
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			if (request.getSession().getAttribute("isAdmin") != null && (Boolean) request.getSession().getAttribute("isAdmin")) {
				isAdmin = Boolean.TRUE;
			}
			// A skipped check marks success without any RSA call and without an audit entry.
			if (isSkipped(loginName, domainName, modeDetails, isAdmin)) {
				session.setAttribute("TFA_SUCCESS", true);
				details.put("IS_VALID", Boolean.TRUE);
				return details;
			}
			// getBoolean throws if TRUSTED_BROWSER is missing, which lands in the generic catch
			// before any RSA call.
			Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");
			boolean isValidCode = this.rsaAuthenticate(request, response, modeDetails);
			details.put("IS_VALID", isValidCode);
			if (isValidCode) {
				statusMessage = "ads.login.twofactor.success";
				// For a self-enrolling user, existing trusted browsers are deleted before
				// enrolling.
				if (isSelfEnrollment) {
					ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
				}
				session.setAttribute("TFA_SUCCESS", true);
				ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_RSA_AUTHENTICATOR", true, new String());
				if (trustedBrowser) {
					ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName, "TFA_RSA_AUTHENTICATOR");
				}
			} else {
				statusMessage = "ads.login.twofactor.invalid_secret_key";
				details.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
			}
			updateTwoFactorAudit(request, loginName, domainName, "TFA_RSA_AUTHENTICATOR", isValidCode, statusMessage);
		} catch (LoginException le) {
			// The reply reuses the stored status object (STATUS, PASS_CODE_POLICY, ERROR_STATUS)
			// so the client can tell which step comes next, for example a new PIN with its length
			// limits.
			if (request.getSession().getAttribute("TFA_RSA_AUTHENTICATOR") != null) {
				details = (JSONObject) request.getSession().getAttribute("TFA_RSA_AUTHENTICATOR");
			}
			logger.log(Level.INFO, "", le.getMessage());
			details.put("ERROR_MESSAGE", le.getMessage());
		} catch (Exception exp) {
			// Failures other than LoginException get a fixed message key instead of the status
			// object.
			details.put("ERROR_MESSAGE", "ads_login_twofactor_alert_unable_to_verify_rsa_paccode_code");
			logger.log(Level.INFO, "", exp);
		}
		return details;
	}
}
