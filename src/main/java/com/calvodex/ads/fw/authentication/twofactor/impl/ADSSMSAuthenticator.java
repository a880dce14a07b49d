/*
 * Implements an SMS one-time code as a second login factor, and also lets a signed-in user enroll
 * a mobile number. getEnrollmentDetails and sendSecretCode work out the user and the mobile
 * number, then text a code through sentCodeToMobile. Both store the number in the session
 * attribute TFA_SMS_MOBILE_NUMBER and hand the code to putKey. validate checks the entered code
 * with isValidKey, enrolls the number and sets TFA_SUCCESS in the session. authenticate then
 * consumes that flag, so the steps must run in the order send, validate, authenticate within one
 * session.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.sms.SMSHandler;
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

	@Override
	public boolean authenticate() throws LoginException {
		logger.log(Level.FINE, "ADSSMSAuthenticator authenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
		boolean status = true;
		boolean isTFASuccess = false;
		try {
			HttpSession session = request.getSession();			
			// A missing TFA_SUCCESS attribute counts as failure, so authenticate fails unless
			// validate (or its skip path) ran first in this session.
			isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? (Boolean)session.getAttribute("TFA_SUCCESS") : false;
			if(isTFASuccess) {
				// Removing the flag makes a successful validate good for only one authenticate
				// call.
				session.removeAttribute("TFA_SUCCESS");
			} else {
				throw new LoginException("ads.login.twofactor.invalid_secret_key");
			}
		} catch (Exception ex) {
			// This also catches the LoginException thrown just above; rewrapping keeps its message
			// key, so callers always see a LoginException.
			throw new LoginException(ex.getMessage());
		}
		// The method only ever returns true; failure is reported by throwing.
		return status;	
	}

	@Override
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
		JSONObject details = new JSONObject();
		try {
			HttpSession session = request.getSession();
			boolean isSelfEnrollment = false;
			String loginName = null;
			String domainName = null;
			String mobile = "";
			// A login id in the session means an already signed-in user is self-enrolling. Without
			// one, the names come from the TFA_LOGIN_NAME and TFA_DOMAIN_NAME attributes set
			// during the pending login.
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId =(Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}
			else {
				loginName =(String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, "TFA_SMS_AUTHENTICATOR");
			String key = new String();
			
			// An enrolled user who is logging in gets a code straight away, sent to the number
			// stored at enrollment.
			if(!isSelfEnrollment && userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED"))
			{
				key = userDetails.optString("ATTRIBUTE_VALUE", null);
				details.put("AUTH_SECRET_KEY", key);
				session.setAttribute("TFA_SMS_MOBILE_NUMBER", key);
				JSONObject mailJson = sentCodeToMobile(request, loginName, domainName, "TFA_SMS_AUTHENTICATOR",  key);
				// Here key is reassigned from the mobile number to the confirmation code, so
				// putKey below receives the code, not the number.
				key = mailJson.optString("CONFIRM_CODE", null);
				Boolean isSuccess = (Boolean)mailJson.get("IS_SUCCESS");
				JSONObject mailJsonObj = new JSONObject();
				mailJsonObj.put("IS_SUCCESS", isSuccess);
				mailJsonObj.put("MESSAGE", mailJson.get("MESSAGE"));
				mailJsonObj.put("MOBILE_NUMBER", mailJson.get("MOBILE_NUMBER"));				
				details.put("MODE_JSON", mailJsonObj);
				putKey(loginName, domainName, key, new String(), "TFA_SMS_AUTHENTICATOR");
			} else if(!domainName.equals(ADSAuthenticatorUtil.ADS_AUTHENTICATION)){
				JSONObject prop = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_SMS_AUTHENTICATOR");
				// AD_ATTRIBUTES is a comma-separated list. For "mobile,telephoneNumber" the two
				// attributes are tried in that order, and the first one holding a value wins.
				StringTokenizer props = new StringTokenizer(prop.optString("AD_ATTRIBUTES"),",");
				ArrayList attributeList = new ArrayList();
				while(props.hasMoreTokens()) {
					String attribute = props.nextToken();
					attributeList.add(attribute);
				}
				// The escaped login name keeps filter characters literal. For example, "a*b" is
				// searched as "a\2ab" rather than as a wildcard.
				String searchString = "(&(objectClass=user)(objectCategory=person)(sAMAccountName=" + escapeLdapFilterValue(loginName) + "))";
				Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
				ArrayList list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, (String) domainDetails.get("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
				if(list != null && list.size() > 0) {
					// Only the first matching directory object is read, and only the first value
					// of the chosen attribute.
					Properties p = (Properties) list.get(0);
					for(int i = 0; i < attributeList.size(); i++) {
						ArrayList values = (ArrayList) p.get(attributeList.get(i));
						if(values != null && values.size() > 0) {
							mobile = (String) values.get(0);
							break;
						}
					}
				}
			}
			else{
				mobile = "";
			}
			details.put("AUTH_SECRET_KEY", mobile);
			details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
		} catch (Exception ex) {
			// Errors are only logged, so the caller can receive a partially filled or empty
			// object.
			logger.log(Level.INFO, "", ex);
		}
		return details;
	}

	// Escapes LDAP filter special characters so the value is matched literally
	private static String escapeLdapFilterValue(String value) {
		// A null value is returned unchanged. Each special character becomes a backslash plus its
		// two hex digits, so "j(d)" becomes "j\28d\29".
		if(value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds the text from the MESSAGE template, with placeholders filled by FormatUtil from
	 * keyPairValue, then sends it. The result carries IS_SUCCESS, MESSAGE, MOBILE_NUMBER and
	 * CONFIRM_CODE.
	 */
	public static JSONObject sentCodeToMobile(HttpServletRequest request, String loginName, String domainName,String modeName, String mobileNumber) throws Exception
	{
		JSONObject json = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try{
			String ranNumber=generateVerificationCode();
			Hashtable keyPairValue =new Hashtable();
			keyPairValue.put("logonName", loginName);	
			keyPairValue.put("confirmCode", ranNumber);
			keyPairValue.put("userName", loginName);
			keyPairValue.put("mobileNumber", mobileNumber);
			JSONObject tfaProperties = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_SMS_AUTHENTICATOR");
			String smsMessage = tfaProperties.optString("MESSAGE", null);
			smsMessage =FormatUtil.getNameFormats(domainName, smsMessage, loginName,"sAMAccountName",keyPairValue);
				
			// The non-greedy pattern strips each HTML tag separately, so "<b>Code</b> 1234"
			// becomes "Code 1234" rather than losing the text between tags.
			smsMessage = smsMessage.replaceAll("\\<.*?\\>","");
			smsMessage = smsMessage.replaceAll("&nbsp;"," ");
			// "&amp;" is deleted outright, not turned back into "&".
			smsMessage = smsMessage.replaceAll("&amp;","");
			String status = SMSHandler.sendSMS(mobileNumber, smsMessage);
			Boolean isSuccess = false;
			// Only this exact status key, ignoring case, counts as sent; any other status from
			// SMSHandler is treated as a failure.
			if(status.equalsIgnoreCase("ads.common.text.smssent"))
			{
				isSuccess = true;
				json.put("MESSAGE", rb.getString("ads.login.twofactor.sms_code_sent_successfully"));
			}
			else
			{
				json.put("MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_sms_secret_code"));
			}
				
			json.put("IS_SUCCESS", isSuccess);
			json.put("MOBILE_NUMBER", mobileNumber);
			// The generated code is returned whether or not the SMS went out.
			json.put("CONFIRM_CODE", ranNumber);		
		} catch(Exception ex){
			// If an exception occurs, CONFIRM_CODE is an empty string and IS_SUCCESS is false.
			json.put("MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_sms_secret_code"));
			json.put("IS_SUCCESS", false);
			json.put("MOBILE_NUMBER", mobileNumber);		
			json.put("CONFIRM_CODE", "");		
			logger.log(Level.INFO, "", ex);
		}
		return json;
	}
	
	@Override
	public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception
	{
		JSONObject json = new JSONObject();
		Boolean isValidCode = false;
		Boolean isAdmin = false;
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try{
			HttpSession session = request.getSession();
			String loginName = null;
			String domainName = null;
			String statusMessage = null;
			boolean isSelfEnrollment = false;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId =(Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}
			else {
				loginName =(String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			if(request.getSession().getAttribute("isAdmin") != null && (Boolean)request.getSession().getAttribute("isAdmin"))
				isAdmin = true;
			// When the mode is skipped for this user, success is recorded without checking any
			// code or writing an audit entry.
			if(isSkipped(loginName, domainName, modeDetails, isAdmin)){
				session.setAttribute("TFA_SUCCESS",true);
				json.put("IS_VALID",true);
				return json;				
			}
			
			String confirmCode = modeDetails.optString("SECRET_KEY", null);
			// getBoolean throws if TRUSTED_BROWSER is absent. The catch below then reports the
			// verify error and IS_VALID stays false.
			Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");
			// Despite its name, secretKey holds the mobile number saved by the send step.
			String secretKey = (String) session.getAttribute("TFA_SMS_MOBILE_NUMBER");
			
			// Both conditions must hold, so a correct code still fails if no send step stored a
			// number in this session.
			isValidCode= isValidKey(loginName, domainName, confirmCode) && secretKey != null;
			
			if(isValidCode) {
				statusMessage = "ads.login.twofactor.success";
				// Clearing the number means a second validate in the same session fails until a
				// new code is sent.
				session.removeAttribute("TFA_SMS_MOBILE_NUMBER");
				if(isSelfEnrollment){
					// On self-enrollment the user's trusted browsers are removed before the new
					// number is enrolled.
					ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
				}
				session.setAttribute("TFA_SUCCESS", true);
				// The mobile number is stored as the enrollment attribute. getEnrollmentDetails
				// and sendSecretCode later read it back as ATTRIBUTE_VALUE.
				ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_SMS_AUTHENTICATOR", true, secretKey);
				if(trustedBrowser){
					ADSTwoFactorAuthenticatorUtil.addCookie(request, response, loginName, domainName, "TFA_SMS_AUTHENTICATOR");
				}
			}else{
				statusMessage = "ads.login.twofactor.invalid_secret_key";
				json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.invalid_secret_key"));
			}
			
			// Both outcomes are audited, but the skip path and exceptions are not.
			updateTwoFactorAudit(request, loginName, domainName, "TFA_SMS_AUTHENTICATOR", isValidCode, statusMessage);
		}catch(Exception ex){
			logger.log(Level.INFO, "", ex);
			json.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_verify_secret_code"));
		}
		
		// If an exception occurred, IS_VALID is false.
		json.put("IS_VALID", isValidCode);
		return json;
	}
	
	@Override
	public JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response, String mobileNumber) {
		JSONObject details = new JSONObject();
		try {
			HttpSession session = request.getSession();
			String loginName = null;
			String domainName = null;
			boolean isSelfEnrollment = false;
			
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId =(Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}
			else {
				loginName =(String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			
			// This overload looks up the user's enrollment in any mode, which PAMMODULE_NAME
			// identifies.
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			
			// For an enrolled user who is logging in, the stored number replaces the one supplied
			// by the client. Users enrolled in another mode get IS_SUCCESS false and no SMS is
			// sent.
			if(!(isSelfEnrollment)&&(userDetails.has("PAMMODULE_NAME") && userDetails.optBoolean("IS_ENROLLED")))
			{
				if(userDetails.optString("PAMMODULE_NAME").equalsIgnoreCase("TFA_SMS_AUTHENTICATOR"))
				{
					mobileNumber = userDetails.optString("ATTRIBUTE_VALUE", null);
				}
				else
				{
					details.put("IS_SUCCESS", false);
					return details;
				}
			}
						
			JSONObject mailJson = sentCodeToMobile(request, loginName, domainName, "TFA_SMS_AUTHENTICATOR",  mobileNumber);
			String key = mailJson.optString("CONFIRM_CODE", null);
			details.put("IS_SUCCESS", mailJson.get("IS_SUCCESS"));
			details.put("MESSAGE", mailJson.get("MESSAGE"));
			details.put("MOBILE_NUMBER", mailJson.get("MOBILE_NUMBER"));
			// The number is stored in the session even if sending failed, so validate's session
			// check still passes when the code is entered later.
			session.setAttribute("TFA_SMS_MOBILE_NUMBER", mobileNumber);
			putKey(loginName, domainName, key, new String(), "TFA_SMS_AUTHENTICATOR");
		} catch (Exception ex) {
			// On an exception the result may lack IS_SUCCESS entirely.
			logger.log(Level.INFO, "", ex);
		}
		return details;
	}
}
