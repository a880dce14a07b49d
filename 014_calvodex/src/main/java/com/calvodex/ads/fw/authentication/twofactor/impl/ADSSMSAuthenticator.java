package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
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

	@Override
	public boolean authenticate() throws LoginException {
		logger.log(Level.FINE, "ADSSMSAuthenticator authenticate invoked with loginName {0}, domainName {1}", new Object[]{loginName, domainName});
		try {
			HttpSession session = request.getSession();
			boolean isTFASuccess = session.getAttribute("TFA_SUCCESS")!= null ? (Boolean) session.getAttribute("TFA_SUCCESS") : false;
			if(!isTFASuccess) {
				throw new LoginException("ads.login.twofactor.invalid_secret_key");
			}
			session.removeAttribute("TFA_SUCCESS");
			return true;

		} catch(Exception e){
			throw new LoginException(e.getMessage());
		}	
	}

	/**
	 * Returns the two-factor enrollment details
	 * @param request httpservlet request
	 * @return JSONObject details of user (eg:mobileNumber)
	 * @throws Exception if any error occurs
	 */
	@Override
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
		JSONObject details = new JSONObject();
		try{
			HttpSession session = request.getSession();
			boolean isSelfEnrollment = false;
			String loginName = null;
			String domainName = null;
			String mobile="";	
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			} else {
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName,"TFA_SMS_AUTHENTICATOR");
			String key = new String();
			if(!isSelfEnrollment && userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED")) {
				key = userDetails.getString("ATTRIBUTE_VALUE");
				details.put("AUTH_SECRET_KEY", key);
				JSONObject mailJson = sentCodeToMobile(request,loginName,domainName,"TFA_SMS_AUTHENTICATOR",key);
				key = mailJson.getString("CONFIRM_CODE");
				Boolean isSuccess = (Boolean)mailJson.get("IS_SUCCESS");
				JSONObject mailJsonObj = new JSONObject();
				mailJsonObj.put("IS_SUCCESS", isSuccess);
				mailJsonObj.put("MESSAGE", mailJson.get("MESSAGE"));
				mailJsonObj.put("MOBILE_NUMBER", mailJson.get("MOBILE_NUMBER"));
				details.put("MODE_JSON", mailJsonObj);
				putKey(loginName,domainName,key,new String(),"TFA_SMS_AUTHENTICATOR");
			} else if(!domainName.equals(ADSAuthenticatorUtil.ADS_AUTHENTICATION)){	
				JSONObject prop = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_SMS_AUTHENTICATOR");
				StringTokenizer props = new StringTokenizer(prop.getString("AD_ATTRIBUTES"), ",");	
				ArrayList attributeList = new ArrayList();
				while(props.hasMoreTokens()) {
					attributeList.add(props.nextToken());
				}
				String searchString = "(&(objectClass=user)(objectCategory=person)(sAMAccountName="+escapeLdapFilter(loginName)+"))";
				Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
				ArrayList list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, (String)domainDetails.get("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
				if(list != null && list.size() > 0){
					Properties p = (Properties)list.get(0);
					for(int i=0; i<attributeList.size(); i++){
						ArrayList values = (ArrayList)p.get(attributeList.get(i));
						if(values != null && values.size() > 0){
							mobile = (String) values.get(0);
							break;
						}
					}
				}
			} else {
				mobile="";
			}
			details.put("AUTH_SECRET_KEY", mobile);
			details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);


		} catch(Exception e){
			logger.log(Level.INFO,"",e);
		}
		return details;
	}

	/**
	 * Escapes the special characters of a value placed in an LDAP search filter
	 * @param value value to escape
	 * @return escaped value, or null if value is null
	 */
	private static String escapeLdapFilter(String value) {
		if(value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for(char c : value.toCharArray()) {
			switch(c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\u0000': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}



	/**
	 * To send secret code to mobile number
	 * @param request httpservlet request
	 * @param loginName login name of the user(eg:user)
	 * @param domainName domain name(eg:domain.com)
	 * @param modeName name of the mode; the SMS mode properties are always used
	 * @param mobileNumber mobile number the code is sent to
	 * @return JSONObject details of sent response (eg:MESSAGE)
	 * @throws Exception - if any error occurs
	 */

	public static JSONObject sentCodeToMobile(HttpServletRequest request,String loginName,String domainName,String modeName,String mobileNumber) throws Exception {

		JSONObject json = new JSONObject();
		ADSResourceBundle rb  = I18N.getInstance().getBundle(request);
		try{
			String ranNumber = generateVerificationCode();
			Hashtable keyPairValue = new Hashtable();
			keyPairValue.put("logonName", loginName);
			keyPairValue.put("confirmCode", ranNumber);
			keyPairValue.put("userName", loginName);
			keyPairValue.put("mobileNumber", mobileNumber);
			JSONObject tfaProperties = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_SMS_AUTHENTICATOR");
			String smsMessage =  tfaProperties.getString("MESSAGE");
			smsMessage = FormatUtil.getNameFormats(domainName, smsMessage, loginName, "sAMAccountName", keyPairValue);
			smsMessage=smsMessage.replaceAll("\\<.*?\\>", "");
			smsMessage = smsMessage.replaceAll("&nbsp;"," ");
			smsMessage = smsMessage.replaceAll("&amp;","");
			String status = SMSAction.sendSMS(mobileNumber, smsMessage);
			Boolean isSuccess = false;
			if(status.equalsIgnoreCase("ads.common.text.smssent")) {
				isSuccess = true;
				json.put("MESSAGE",rb.getString("ads.login.twofactor.sms_code_sent_successfully"));
			} else {
				json.put("MESSAGE",rb.getString("ads.login.twofactor.alert_unable_to_send_sms_secret_code"));
			}
			json.put("IS_SUCCESS",isSuccess);
			json.put("MOBILE_NUMBER",mobileNumber);
			json.put("CONFIRM_CODE",ranNumber);

		} catch (Exception e) {
			json.put("MESSAGE",rb.getString("ads.login.twofactor.alert_unable_to_send_sms_secret_code"));
			json.put("IS_SUCCESS",Boolean.FALSE);
			json.put("MOBILE_NUMBER",mobileNumber);
			json.put("CONFIRM_CODE","");
			logger.log(Level.INFO,"",e);
		}
		return json;
	}


	/**
	 * To validate the secret code entered by the user
	 * @param request httpservlet request
	 * @param response httpservlet response
	 * @param modeDetails JSONObject details of secret code (eg: AUTH_SECRET_KEY)
	 * @return JSONObject status of secret code (eg:IS_VALID)
	 * @throws Exception - if any error occurs
	 */

	@Override
	public JSONObject validate(HttpServletRequest request, HttpServletResponse response, JSONObject modeDetails) throws Exception {
		JSONObject json = new JSONObject();
		Boolean isValidCode = Boolean.FALSE;
		Boolean isAdmin = Boolean.FALSE;
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try{
			HttpSession session = request.getSession();
			String loginName=null,domainName=null;
			boolean isSelfEnrollment = false;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			} else {
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");				
			}
			if(request.getSession().getAttribute("isAdmin") != null && (Boolean)request.getSession().getAttribute("isAdmin")) {
				isAdmin = Boolean.TRUE;
			}
			if(isSkipped(loginName,domainName,modeDetails,isAdmin)){
				session.setAttribute("TFA_SUCCESS", true);
				json.put("IS_VALID",Boolean.TRUE);
				return json;
			}
			String confirmCode = modeDetails.getString("SECRET_KEY");
			Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");
			String secretKey = modeDetails.getString("AUTH_SECRET_KEY");
			if(!isSelfEnrollment) {
				JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName,"TFA_SMS_AUTHENTICATOR");
				if(userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED")) {
					secretKey = userDetails.getString("ATTRIBUTE_VALUE");
				}
			}
			isValidCode = isValidKey(loginName, domainName, confirmCode);
			if(isValidCode) {
				if(isSelfEnrollment) {
					ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName, domainName);
				}
				session.setAttribute("TFA_SUCCESS", true);
				ADSTwoFactorHandler.enrollUserDetails(loginName,domainName,"TFA_SMS_AUTHENTICATOR",true,secretKey);
				if(trustedBrowser) {
					ADSTwoFactorAuthenticatorUtil.addCookie(request,response,loginName,domainName,"TFA_SMS_AUTHENTICATOR");
				}
			} else {
				json.put("ERROR_MESSAGE",rb.getString("ads.login.twofactor.invalid_secret_key"));	
			}

		} catch(Exception e){
			logger.log(Level.INFO,"",e);
			json.put("ERROR_MESSAGE",rb.getString("ads.login.twofactor.alert_unable_to_verify_secret_code"));
		}
		json.put("IS_VALID",isValidCode);
		return json;
	}

	/**
	 * To send the secret code to the mobile number
	 * @param request HttpServlet request
	 * @param response HttpServlet response
	 * @param mobileNumber mobile number, replaced by the enrolled one for enrolled users
	 * @return JSONObject details of secret code sent response (eg:IS_SUCCESS)
	 */

	@Override
	public JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response, String mobileNumber) {
		JSONObject details = new JSONObject();
		try{
			HttpSession session = request.getSession();
			String loginName=null,domainName=null;
			boolean isSelfEnrollment = false;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;		
			} else {
				loginName = (String)session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName);
			if(!isSelfEnrollment && userDetails.has("PAMMODULE_NAME") && userDetails.optBoolean("IS_ENROLLED")){
				if(!userDetails.getString("PAMMODULE_NAME").equalsIgnoreCase("TFA_SMS_AUTHENTICATOR")){
					details.put("IS_SUCCESS",false);
					return details;
				}
				mobileNumber = userDetails.getString("ATTRIBUTE_VALUE");
			}
			JSONObject mailJson = sentCodeToMobile(request,loginName,domainName,"TFA_SMS_AUTHENTICATOR",mobileNumber);
			String key = mailJson.getString("CONFIRM_CODE");
			details.put("IS_SUCCESS",mailJson.get("IS_SUCCESS"));
			details.put("MESSAGE", mailJson.get("MESSAGE"));
			details.put("MOBILE_NUMBER", mailJson.get("MOBILE_NUMBER"));
			putKey(loginName, domainName, key, new String(), "TFA_SMS_AUTHENTICATOR");

		} catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
		return details;
	}


}
