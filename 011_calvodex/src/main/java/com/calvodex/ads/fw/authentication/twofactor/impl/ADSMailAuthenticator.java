/*
 * Runs the mail-based second login factor: it emails a one-time code, checks the code the user
 * types, and records the result in the session. getEnrollmentDetails and sendSecretCode find the
 * user and a mail address, send a code through sentCodeToMail, and store it with putKey. validate
 * then checks the submitted code with isValidKey within a time window and sets the session flag
 * TFA_SUCCESS, which authenticate reads and clears. A code has to be sent before validate can
 * pass, and validate must succeed before authenticate. The user comes from ADS_SESSION_LOGIN_ID
 * when someone already logged in is enrolling, otherwise from the pending-login attributes
 * TFA_LOGIN_NAME and TFA_DOMAIN_NAME.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorConstants;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FormatUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ADSMailAuthenticator extends ADSTwoFactorAuthenticator{

	

	/**
	 * Passes only if validate (or its skip path) already set TFA_SUCCESS in this session; the code
	 * itself is not checked again here.
	 */
	@Override
	public boolean authenticate() throws LoginException {
		logger.log(Level.FINE,"ADSMailAuthenticator authenticate invoked with loginName {0}, domainName {1}",new Object[] {loginName,domainName});
		try{
			HttpSession session =  request.getSession();
			// A missing attribute counts as false, so calling this before validate fails with the
			// invalid-key message.
			boolean isTFASuccess = session.getAttribute("TFA_SUCCESS") != null ? ((Boolean)session.getAttribute("TFA_SUCCESS")).booleanValue() : false;
			if(!isTFASuccess){
				throw new LoginException("ads.login.twofactor.invalid_secret_key");
			}
			// Clearing the flag makes it single-use: a second authenticate call without a new
			// successful validate fails.
			session.removeAttribute("TFA_SUCCESS");
			return true;
		}catch(Exception e){
			// Every exception, including the LoginException thrown above, is rethrown as a
			// LoginException carrying the same message key.
			throw new LoginException(e.getMessage());
		}
	}
	
	@Override
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception{
		JSONObject details = new JSONObject();
		try{
			HttpSession session =  request.getSession();
			
			boolean isSelfEnrollment = false;
			String loginName = null;
			String domainName = null;
			String mailId="";
			// A stored login id means a logged-in user is enrolling, so the name and domain come
			// from that account's details rather than from the pending-login attributes.
			if(session.getAttribute("ADS_SESSION_LOGIN_ID")!= null){
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName=  prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}
			else{
				 loginName =  (String)session.getAttribute("TFA_LOGIN_NAME");
				 domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName,"TFA_MAIL_AUTHENTICATOR");
			String key = new  String();
			// Only an already enrolled user at login time takes this branch: the stored address is
			// mailed a fresh code at once.
			if(!isSelfEnrollment && userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED")){
				key = userDetails.optString("ATTRIBUTE_VALUE", null);
				details.put("AUTH_SECRET_KEY",key);
				request.setAttribute("MODULE_NAME", "Login");
				JSONObject mailJson = sentCodeToMail(request,loginName,domainName,"TFA_MAIL_AUTHENTICATOR",key);
				// key is reused to hold the confirm code; sentCodeToMail returns it empty when
				// sending fails, which skips putKey below.
				key = mailJson.optString("CONFIRM_CODE", null);
				Boolean isSuccess = (Boolean)mailJson.get("IS_SUCCESS");
				details.put("IS_SUCCESS",isSuccess);
				if(!StrUtil.isEmpty(key)){
					putKey(loginName,domainName,key,new String(),"TFA_MAIL_AUTHENTICATOR");
				}
			}
			else{
				// For a directory domain the address is read from the user's directory object; for
				// the product's own authentication it comes from the admin mail settings instead.
				if(!domainName.equals(ADSAuthenticatorUtil.ADS_AUTHENTICATION)){
					JSONObject prop = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_MAIL_AUTHENTICATOR");
					// AD_ATTRIBUTES is a comma-separated list tried in order; with
					// "mail,otherMail", mail is used whenever it has a value, and otherMail only
					// when it does not.
					StringTokenizer props = new StringTokenizer(prop.optString("AD_ATTRIBUTES"), ",");
					ArrayList attributeList = new ArrayList();
					while(props.hasMoreTokens()){
						attributeList.add(props.nextToken());
					}

					String searchString = "(&(objectClass=user)(objectCategory=person)(sAMAccountName="+loginName+"))";
					Properties domainDetails = ADSDomainHandler.getDomainCredentialValues(domainName);
					// Only the first matching object is read, and only the first value of the
					// first non-empty attribute is kept.
					ArrayList list = ADSNativeHandler.getObjectsWithOutListener(domainDetails, (String)domainDetails.get("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
					if(list!=null && list.size()>0){
						Properties p = (Properties)list.get(0);
						for(int i=0;i<attributeList.size();i++){
							ArrayList values = (ArrayList)p.get(attributeList.get(i));
							if(values!=null && values.size()>0){
								mailId = (String)values.get(0); 
								break;
							}
						}
					}
				}
				else {
					// mailId stays empty unless the forced admin mail field is on, and then the
					// stored value wins over the configured list.
					mailId = "";
					JSONObject adminMailDetails = ADSTwoFactorAuthenticatorUtil.getAdminMailDetails(loginName, domainName);
					if(adminMailDetails.optBoolean("FORCE_TFA_DEFAULT_ADMIN_MAIL_TEXT_FIELD")) {
						mailId = userDetails.optString("ATTRIBUTE_VALUE", "");
						if(mailId.equals("")) {
							// With MAIL_IDS "a,b" and no stored value, the address proposed is
							// "a".
							mailId = adminMailDetails.optString("MAIL_IDS", "").split(",")[0];
						}
						details.put("ADMIN_MAIL_IDS", adminMailDetails.optString("MAIL_IDS", ""));
					}
				}
				details.put("AUTH_SECRET_KEY", mailId);
			}
			details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
		}
		return details;
	}
	
	 /**
	  * Generates a code, sends it to mailId, and reports the outcome in a JSON object. It never
	  * throws from the work inside the try: on any failure IS_SUCCESS is false and CONFIRM_CODE is
	  * empty, which callers use to decide whether to store a code.
	  */
	 public static JSONObject sentCodeToMail(HttpServletRequest request,String loginName,String domainName,String modeName,String mailId) throws Exception{
			JSONObject json = new JSONObject();
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			try{
				String ranNumber = ADSTwoFactorAuthenticator.generateVerificationCode();
				Hashtable keyPairValue = new Hashtable();
				keyPairValue.put("logonName",loginName);
				keyPairValue.put("confirmCode",ranNumber);
				keyPairValue.put("userName",loginName);
				keyPairValue.put("mail",mailId);
				
				String mailParamSuffix = "";
				JSONObject tfaProperties = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_MAIL_AUTHENTICATOR");
				// The MODULE_NAME request attribute picks the template: "ENROLLMENT" uses the
				// _ENROLLMENT keys only if both are configured, "SensitiveResources" uses
				// _SENSITIVE_RESOURCES only when MFA is enabled, and anything else uses plain
				// SUBJECT and MESSAGE.
				boolean isEnrollment = "ENROLLMENT".equalsIgnoreCase((String)request.getAttribute("MODULE_NAME"));
				if(isEnrollment && tfaProperties.has("SUBJECT_ENROLLMENT") && tfaProperties.has("MESSAGE_ENROLLMENT")) {
					mailParamSuffix = "_ENROLLMENT";
				}
				else if(MFAMigrationHandler.isMFAEnabled() && "SensitiveResources".equalsIgnoreCase((String)request.getAttribute("MODULE_NAME"))){
					mailParamSuffix = "_SENSITIVE_RESOURCES";
				}
				// These properties hold resource bundle keys; the text is looked up in the
				// request's bundle and its placeholders are filled from keyPairValue.
				String mailSub = tfaProperties.optString("SUBJECT"+mailParamSuffix, null);
				String mailMessage = tfaProperties.optString("MESSAGE"+mailParamSuffix,null);
				String priority = tfaProperties.optString("PRIORITY", null);
				
				mailMessage = FormatUtil.getNameFormats(domainName,rb.getString(mailMessage),loginName, "sAMAccountName",keyPairValue);
				mailSub = FormatUtil.getNameFormats(domainName,rb.getString(mailSub),loginName, "sAMAccountName",keyPairValue);
				
				JSONObject map = new JSONObject();
				map.put("SUBJECT",mailSub);
				map.put("TO_ADDRESSES",mailId);
				map.put("MESSAGE",mailMessage);
				// PRIORITY must parse as a number; a missing or non-numeric value ends in the
				// catch and reports failure.
				map.put("PRIORITY",getMailPriority(Long.parseLong(priority)));
				map.put("ENABLE_HTML_FORMAT", true);
				MailAction.sendMail(map);
				json.put("MESSAGE",rb.getString("ads.login.twofactor.email_code_sent_successfully"));
				json.put("IS_SUCCESS",Boolean.TRUE);
				json.put("MAIL_ID",mailId);
				json.put("CONFIRM_CODE",ranNumber);
			}catch(Exception e){
				json.put("MESSAGE",rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
				json.put("IS_SUCCESS",Boolean.FALSE);
				json.put("MAIL_ID",mailId);
				json.put("CONFIRM_CODE","");
				logger.log(Level.INFO,"",e);
			}
			return json;
		}
	
		/**
		 * Maps the configured priority to a mail priority name: the two matching constants give
		 * "High" and "Low", and every other value gives "Medium".
		 */
		public static String getMailPriority(Long mailPriority){
			if(mailPriority.equals(ADSTwoFactorConstants.HIGH_PRIORITY_MAIL)){
				return "High";
			}
			else if(mailPriority.equals(ADSTwoFactorConstants.LOW_PRIORITY_MAIL)){
				return "Low";
			}
			return "Medium";
		}
	
	/**
	 * Checks the code the user entered. On success it marks the session for authenticate,
	 * completes enrollment when needed, and optionally trusts the browser. Both outcomes are
	 * written to the audit trail except on the skip path.
	 */
	@Override
	public JSONObject validate(HttpServletRequest request,HttpServletResponse response,JSONObject modeDetails) throws Exception {
		
		JSONObject json = new JSONObject();
		Boolean isValidCode = Boolean.FALSE;
		Boolean isAdmin = Boolean.FALSE;
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try{
			HttpSession session =  request.getSession();
		
			String loginName = null;
			String domainName=null;
			String statusMessage = null;
			boolean isSelfEnrollment = false;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID")!= null){
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName=  prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}
			else{
				 loginName =  (String)session.getAttribute("TFA_LOGIN_NAME");
				 domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			boolean isEnrollmentNeeded = ADSTwoFactorAuthenticator.isEnrollmentNeeded(loginName, domainName, isSelfEnrollment);
			if(request.getSession().getAttribute("isAdmin")!=null && (Boolean) request.getSession().getAttribute("isAdmin")) {
				isAdmin = Boolean.TRUE;
			}
			// A skipped user passes at once: TFA_SUCCESS is set and no code check or audit entry
			// is made.
			if(isSkipped(loginName,domainName,modeDetails,isAdmin)){
				session.setAttribute("TFA_SUCCESS",true);
				json.put("IS_VALID",Boolean.TRUE);
				return json;
			}
			String confirmCode = modeDetails.optString("SECRET_KEY",null);
			// getBoolean throws when TRUSTED_BROWSER is absent; the catch then returns the
			// unable-to-verify message.
			Boolean trustedBrowser = modeDetails.getBoolean("TRUSTED_BROWSER");;
			String secretKey = null;
			// The address sent by the client is kept only when the user still has to enroll, and
			// it is stored only after the code checks out.
			if(isEnrollmentNeeded){
				secretKey = modeDetails.optString("AUTH_SECRET_KEY",null);
			}
			isValidCode = isValidKey(loginName,domainName,confirmCode);
			if(isValidCode){
				statusMessage = "ads.login.twofactor.success";
				if(isSelfEnrollment) {
					// On self-enrollment every earlier trusted browser is dropped before the
					// current one may be added below.
					ADSTwoFactorHandler.deleteAllTrustedBrowsers(loginName,domainName);	
				}
				session.setAttribute("TFA_SUCCESS",true);
				if(isEnrollmentNeeded){
					ADSTwoFactorHandler.enrollUserDetails(loginName,domainName,"TFA_MAIL_AUTHENTICATOR",true,secretKey);
				}
				if(trustedBrowser){
					ADSTwoFactorAuthenticatorUtil.addCookie(request,response,loginName,domainName,"TFA_MAIL_AUTHENTICATOR");
				}
			}
			else{
				statusMessage = "ads.login.twofactor.invalid_secret_key";
				json.put("ERROR_MESSAGE",rb.getString("ads.login.twofactor.invalid_secret_key"));
			}
			
			updateTwoFactorAudit(request,loginName,domainName,"TFA_MAIL_AUTHENTICATOR",isValidCode,statusMessage);
		}catch(Exception e){
			logger.log(Level.INFO,"",e);
			json.put("ERROR_MESSAGE",rb.getString("ads.login.twofactor.alert_unable_to_verify_secret_code"));
		}
		// IS_VALID is set after the try as well, so it carries whatever isValidCode reached even
		// when an exception was caught.
		json.put("IS_VALID",isValidCode);
		return json;
	}
	
	/**
	 * Sends or resends a code. An enrolled user at login always gets it at the stored address, and
	 * the passed mailId is ignored. If the user is enrolled in a different mode, it fails without
	 * sending. Otherwise, when the admin mail field is forced, mailId must be one of the
	 * configured addresses.
	 */
	@Override
	public JSONObject sendSecretCode(HttpServletRequest request,HttpServletResponse response,String mailId){
		
		JSONObject details = new JSONObject();
		try{
			HttpSession session =  request.getSession();
			String loginName = null;
			String domainName = null;
			boolean isSelfEnrollment = false;
			if(session.getAttribute("ADS_SESSION_LOGIN_ID")!= null){
				Long loginId = (Long)session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName=  prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}
			else{
				 loginName =  (String)session.getAttribute("TFA_LOGIN_NAME");
				 domainName = (String)session.getAttribute("TFA_DOMAIN_NAME");
			}
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName,domainName);
			if(!isSelfEnrollment && userDetails.has("PAMMODULE_NAME") && userDetails.optBoolean("IS_ENROLLED")){
				if(userDetails.optString("PAMMODULE_NAME").equalsIgnoreCase("TFA_MAIL_AUTHENTICATOR")){
					mailId = userDetails.optString("ATTRIBUTE_VALUE",null);
				}else {
					details.put("IS_SUCCESS", false);
					return details;
				}
			}else {
				JSONObject adminMailDetails = ADSTwoFactorAuthenticatorUtil.getAdminMailDetails(loginName, domainName);
				if(adminMailDetails.optBoolean("FORCE_TFA_DEFAULT_ADMIN_MAIL_TEXT_FIELD")) {
					// The list is split on commas with no trimming, so with MAIL_IDS "a, b" the
					// request for "b" fails because the token is " b".
					boolean isAdminMailId = Arrays.asList(adminMailDetails.optString("MAIL_IDS", "").split(",")).contains(mailId);;
					if(!isAdminMailId) {
						details.put("IS_SUCCESS", false);
						return details;
					}
				}
			}
			// A MODULE_NAME already set by the caller, such as "ENROLLMENT", is kept; only a
			// missing one defaults to "Login".
			request.setAttribute("MODULE_NAME", request.getAttribute("MODULE_NAME") != null ? request.getAttribute("MODULE_NAME") : "Login");
			JSONObject mailJson = sentCodeToMail(request,loginName,domainName,"TFA_MAIL_AUTHENTICATOR",mailId);
			String key = mailJson.optString("CONFIRM_CODE", null);
			details.put("IS_SUCCESS",(Object)mailJson.get("IS_SUCCESS"));
			details.put("MESSAGE",(Object)mailJson.get("MESSAGE"));
			details.put("MAIL_ID",(Object)mailJson.get("MAIL_ID"));
			// A code is stored only when the mail went out, so a failed send leaves any earlier
			// code in place.
			if(!StrUtil.isEmpty(key)){
				putKey(loginName,domainName,key,new String(),"TFA_MAIL_AUTHENTICATOR");
			}

		}catch(Exception e){
			logger.log(Level.INFO,"",e);
		}
		return details;
	}
	
	  /**
	   * Valid when the stored code matches ignoring case and fewer milliseconds than the limit
	   * have passed since its TIME. The default is 120000 ms; MAIL_AUTH_TIMELIMIT "300000" allows
	   * five minutes. Under the default, a code stored at t=0 passes at 119999 ms and fails at
	   * 120000 ms. A missing entry or a wrong code returns false.
	   */
	  public static Boolean isValidKey(String userName, String domainName, String key) throws JSONException {
		    // The lookup key is a one-entry map of login name to domain; map equality compares
		    // entries, so this fresh map matches a stored key holding the same pair.
		    Map<String, String> map = new HashMap();
		    map.put(userName, domainName);
		    JSONObject json = (JSONObject)codeHash.get(map);
		    if(json!=null){
		    	String userKey = json.optString("KEY", null);
		    	if (userKey.equalsIgnoreCase(key)) {
		    		Long currentTime = Long.valueOf(System.currentTimeMillis());
		    		Long userTime = (Long)json.get("TIME");
		    		Long timeLimit = Long.valueOf(120000L);
		    		JSONObject tfaProperties = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_MAIL_AUTHENTICATOR");
		    		String configuredLimit = tfaProperties.optString("MAIL_AUTH_TIMELIMIT",null);
		    		if(!StrUtil.isEmpty(configuredLimit)) {
		    			timeLimit = Long.parseLong(configuredLimit);
		    		}
		    		if (currentTime.longValue() - userTime.longValue() < timeLimit.longValue()) {
		    			return Boolean.TRUE;
		    		}
		    	}
		    }
		    return Boolean.FALSE;
		  }
	


}
