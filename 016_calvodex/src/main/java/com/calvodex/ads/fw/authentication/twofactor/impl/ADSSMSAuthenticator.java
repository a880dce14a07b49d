/*
 * Handles SMS two-factor authentication: it reads a mobile number from the directory or the
 * enrollment record, texts a generated code, checks the code the user enters and completes the
 * login. Each request-facing method first resolves the user from the session. When
 * ADS_SESSION_LOGIN_ID is set, that signed-in account is used (self-enrollment); otherwise it uses
 * TFA_LOGIN_NAME and TFA_DOMAIN_NAME from the login flow. Codes from sentCodeToMobile are passed
 * to putKey, and validate checks the entered code with isValidKey. A successful validate sets the
 * session flag TFA_SUCCESS, which authenticate requires and consumes, so validate must run first.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.sms.SMSAction;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FormatUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADSSMSAuthenticator extends ADSTwoFactorAuthenticator {

	/**
	 * Passes only when validate stored TRUE under TFA_SUCCESS, and removes the flag so one
	 * validation allows one authentication. A missing or false flag, or any other failure, becomes
	 * a LoginException.
	 */
	@Override
	public boolean authenticate() throws LoginException {
		logger.log(Level.FINE, "ADSSMSAuthenticator authenticate invoked with loginName {0}, domainName {1}", new Object[] { loginName, domainName});
		try {
			HttpSession session = request.getSession();
			boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (Boolean) session.getAttribute("TFA_SUCCESS") : false;
			if (!isTFASuccess) {
				throw new LoginException("ads.login.twofactor.invalid_secret_key");
			}
			session.removeAttribute("TFA_SUCCESS");
			return true;
		} catch (Exception e) {
			throw new LoginException(e.getMessage());
		}
	}

	/**
	 * At login for an enrolled user, texts a code to the stored number at once and returns the
	 * send result under MODE_JSON. Otherwise it only proposes a number read from the directory.
	 * Exceptions are logged and a partly filled object is returned.
	 */
	@Override
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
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
				domainName= (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, "TFA_SMS_AUTHENTICATOR");
			String key = new String();
			// Self-enrollment always takes the directory path, even for an already enrolled user.
			if (!isSelfEnrollment && userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED")) {
				key = userDetails.getString("ATTRIBUTE_VALUE");
				details.put("AUTH_SECRET_KEY", key);
				JSONObject mailJson = sentCodeToMobile(request, loginName, domainName, "TFA_SMS_AUTHENTICATOR", key);
				// key now holds the generated code, which is what reaches putKey; it is empty when
				// sentCodeToMobile caught an exception.
				key = mailJson.getString("CONFIRM_CODE");
				Boolean isSuccess = (Boolean) mailJson.get("IS_SUCCESS");
				JSONObject mailJsonObj = new JSONObject();
				mailJsonObj.put("IS_SUCCESS", isSuccess);
				mailJsonObj.put("MESSAGE", mailJson.get("MESSAGE"));
				mailJsonObj.put("MOBILE_NUMBER", mailJson.get("MOBILE_NUMBER"));
				details.put("MODE_JSON", mailJsonObj);
				putKey(loginName, domainName, key, new String(),"TFA_SMS_AUTHENTICATOR");
			}
			else {
				JSONObject prop = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_SMS_AUTHENTICATOR");
				// The configured order of AD_ATTRIBUTES decides which number is chosen below.
				StringTokenizer props = new StringTokenizer(prop.getString("AD_ATTRIBUTES"), ",");
				ArrayList<String> attributeList = new ArrayList<String>();
				while(props.hasMoreTokens()) {
					attributeList.add(props.nextToken());
				}
				// Escaping keeps characters such as * or ( in the login name from changing the
				// filter.
				String searchString = "(&(objectClass=user)(objectCategory=person)(sAMAccountName="+escapeLdapFilterValue(loginName)+"))";
				Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
				ArrayList list = ADSNativeHandler.getObjectsWithOutListener(domainDetails,(String) domainDetails.get("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
				String mobile = "";
				// Only the first entry is read, and the first attribute in list order that has a
				// value wins. With "mobile,telephoneNumber", an entry without mobile yields its
				// telephoneNumber; with neither, the result is an empty string.
				if (list.size() > 0) {
					Properties p = (Properties) list.get(0);
					for (int i = 0; i < attributeList.size(); i++) {
						ArrayList values = (ArrayList) p.get(attributeList.get(i));
						if (values != null && values.size() > 0) {
							mobile= (String) values.get(0);
							break;
						}
					}
				}
				details.put("AUTH_SECRET_KEY", mobile);
			}
			details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return details;
	}

	/* Escapes the characters that have a special meaning in an LDAP search filter */
	private static String escapeLdapFilterValue(String value) {
		// Null passes through. Each special character becomes a backslash and two hex digits, so
		// "a*(b" becomes "a\2a\28b".
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Returns MESSAGE, IS_SUCCESS, MOBILE_NUMBER and CONFIRM_CODE. The code is returned even when
	 * the gateway reports a failure. After the bundle loads, a thrown exception instead yields a
	 * failed send with an empty code.
	 */
	public static JSONObject sentCodeToMobile(HttpServletRequest request, String loginName,String domainName, String modeName, String mobileNumber) throws Exception{
		JSONObject json = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			String ranNumber = generateVerificationCode();
			Hashtable keyPairValue = new Hashtable();
			keyPairValue.put("logonName", loginName);
			keyPairValue.put("confirmCode", ranNumber);
			keyPairValue.put("userName", loginName);
			keyPairValue.put("mobileNumber", mobileNumber);
			JSONObject tfaProperties = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_SMS_AUTHENTICATOR");
			String smsMessage = tfaProperties.getString("MESSAGE");
			smsMessage = FormatUtil.getNameFormats(domainName, smsMessage, loginName, "sAMAccountName", keyPairValue);
			// Tags are removed non-greedily, &nbsp; becomes a space and &amp; is dropped, so
			// "<b>Code:</b>&nbsp;4711" becomes "Code: 4711".
			smsMessage = smsMessage.replaceAll("\\<.*?\\>","");
			smsMessage = smsMessage.replaceAll("&nbsp;"," ");
			smsMessage = smsMessage.replaceAll("&amp;","");
			String status = SMSAction.sendSMS(mobileNumber, smsMessage);
			Boolean isSuccess = false;
			// Only this status key, compared case-insensitively, counts as sent.
			if (status.equalsIgnoreCase("ads.common.text.smssent")) {
				isSuccess = true;
				json.put("MESSAGE", rb.getString("ads.login.twofactor.sms_code_sent_successfully"));
			}
			else {
				json.put("MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_sms_secret_code"));
			}
			json.put("IS_SUCCESS", isSuccess);
			json.put("MOBILE_NUMBER", mobileNumber);
			json.put("CONFIRM_CODE", ranNumber);
		}
		catch(Exception e) {
			json.put("MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_sms_secret_code"));
			json.put("IS_SUCCESS", false);
			json.put("MOBILE_NUMBER", mobileNumber);
			json.put("CONFIRM_CODE", "");
			logger.log(Level.INFO, "", e);
		}
		return json;
	}

	/**
	 * IS_VALID is always set. A missing SECRET_KEY, TRUSTED_BROWSER or AUTH_SECRET_KEY makes the
	 * getters throw, which is reported as unable to verify.
	 */
	@Override
	public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
		JSONObject json = new JSONObject();
		Boolean isValidCode = false;
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			String confirmCode = modeDetails.getString("SECRET_KEY");
			Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");
			String secretKey = modeDetails.getString("AUTH_SECRET_KEY");
			HttpSession session = request.getSession();
			String loginName = null;
			String domainName = null;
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
				domainName= (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			
			 isValidCode = isValidKey(loginName, domainName, confirmCode);
			if (isValidCode) {
				// Self-enrollment deletes every trusted browser recorded for the user before
				// re-enrolling.
				if(isSelfEnrollment) {
					ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
				}
				session.setAttribute("TFA_SUCCESS", true);
				// This enrolls on every successful check. An enrolled user at login keeps the
				// stored number; otherwise the client-supplied AUTH_SECRET_KEY is stored.
				if (!isSelfEnrollment) {
					JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, "TFA_SMS_AUTHENTICATOR");
					if (userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED")) {
						secretKey = userDetails.getString("ATTRIBUTE_VALUE");
					}
				}
				ADSTwoFactorHandler.enrollUserDetails(loginName, domainName,"TFA_SMS_AUTHENTICATOR",true, secretKey);
				if (trustedBrowser) {
					ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName, "TFA_SMS_AUTHENTICATOR");
				}
			}
			else{
				json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO, "", e);
			json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_verify_secret_code"));
		}
		json.put("IS_VALID", isValidCode);
		return json;
	}

	/**
	 * At login for an enrolled user, the stored record decides. Another method returns IS_SUCCESS
	 * false and nothing is sent; the SMS method replaces the supplied number with the stored one.
	 * Errors are logged and the partial result is returned.
	 */
	@Override
	public JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response, String mobileNumber) {
		JSONObject details = new JSONObject();
		try {
			HttpSession session = request.getSession();
			String loginName = null;
			String domainName = null;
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
				domainName= (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			// This lookup names no method, so PAMMODULE_NAME shows which one the user is enrolled
			// with; optBoolean treats a missing IS_ENROLLED as false.
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			if (!isSelfEnrollment && userDetails.has("PAMMODULE_NAME") && userDetails.optBoolean("IS_ENROLLED")) {
				if (!userDetails.getString("PAMMODULE_NAME").equalsIgnoreCase("TFA_SMS_AUTHENTICATOR")) {
					details.put("IS_SUCCESS", false);
					return details;
				}
				mobileNumber = userDetails.getString("ATTRIBUTE_VALUE");
			}
			JSONObject mailJson = sentCodeToMobile(request, loginName, domainName, "TFA_SMS_AUTHENTICATOR", mobileNumber);
			String key = mailJson.getString("CONFIRM_CODE");
			details.put("IS_SUCCESS", mailJson.get("IS_SUCCESS"));
			details.put("MESSAGE", mailJson.get("MESSAGE"));
			details.put("MOBILE_NUMBER", mailJson.get("MOBILE_NUMBER"));
			putKey(loginName, domainName, key, new String(),"TFA_SMS_AUTHENTICATOR");
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return details;
	}
}
