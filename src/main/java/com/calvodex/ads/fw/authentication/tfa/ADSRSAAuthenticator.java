/*
 * Performs the RSA two-factor step of login and of self-service enrollment by running a
 * multi-request exchange with the RSA authentication agent API. The three-argument validate
 * handles cookie, skip, logout and lockout cases, then delegates to the four-argument validate.
 * That method calls authenticate and, on success, marks the user verified, sets the cookie and
 * writes the logon audit. authenticate keeps the agent factory, session and last status in
 * HttpSession attributes, so a PIN or next-code prompt is answered by the following request. It
 * also records status and PIN policy in the static per-user map, which the two enrollment-JSON
 * methods copy out as RSA_PROPS; errors travel as LoginException messages that are resource-bundle
 * keys.
 */
package com.calvodex.ads.fw.authentication.tfa;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.PinData;

import java.util.Hashtable;
import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ADSRSAAuthenticator extends TFABaseAuthenticator
{

	/**
	 * Static, so one map is shared by every instance and request; keyed by user id, each entry
	 * holds the latest RSA_STATUS, LAST_STATUS and PASS_CODE_POLICY written by authenticate.
	 */
	private static Hashtable<Long, JSONObject> tfaPropsHash = new Hashtable<Long, JSONObject>();
	/**
	 * Read when each instance is built; when set, it names a class loaded reflectively that must
	 * implement ADSLogonAuditInterface and have a no-argument constructor, since newInstance is
	 * used.
	 */
	String logonAuditClass = CommonUtil.getProductParamValue("LOGON_AUDIT_CLASS");
	
	@Override
	public boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject prop=new JSONObject();
		// A remembered cookie or a skipped step ends the check as successful without contacting
		// RSA, but the audit entry is still written so the logon is recorded.
		if(loginWithCookie(userId,request) || isSkipped(userId,request))
		{
			if(logonAuditClass != null){
				Class classToInvoke = Class.forName(logonAuditClass.trim());
				ADSLogonAuditInterface logonClass=(ADSLogonAuditInterface)classToInvoke.newInstance();
				prop.put("authenticationMethod","admp.login.domain_name_rsa_authentication");
				prop.put("request",request);
				prop.put("userId",userId);

				Properties p = CommonUtil.getLoginProperties(userId, "USER_ID");
				prop.put("userId",userId);
				prop.put("name",p.getProperty("NAME"));
				prop.put("domainName",p.getProperty("DOMAINNAME"));
				logonClass.updateLogonDetails(prop);
			}
			return Boolean.TRUE;
		}
		if(isLogOut(request,response))
		{
			return Boolean.FALSE;
		}
		
		// Lockout is checked before any passcode reaches RSA, so a locked-out user gets the
		// lockout message and no agent call is made.
		if(isTFALockedOut(userId,request)){
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			redirect(request,response, rb.getString("ads.login.authentication_error.accnt_locked_out"),userId,"TFA_RSA_AUTHENTICATOR");
			return Boolean.FALSE;
		}
		
		Boolean isValidCode = Boolean.FALSE;
		try
		{
			// The delegate reports failure through ERROR_MESSAGE rather than by throwing, so the
			// redirect shows that message; IS_VALID is still read afterwards, and each JSON the
			// delegate returns carries it.
			JSONObject json = validate(userId,request,response,Boolean.FALSE);
			if(json.has("ERROR_MESSAGE"))
			{ 
				redirect(request,response, json.getString("ERROR_MESSAGE"),userId,"TFA_RSA_AUTHENTICATOR");
			}
			isValidCode = (Boolean)json.get("IS_VALID");
		}
		catch(Exception e)
		{
			// Any failure here is only printed; isValidCode stays false, so the step is reported
			// as failed instead of propagating.
			e.printStackTrace();
		}
		return isValidCode;
	}

	/**
	 * Returns IS_VALID, reloadEnrollmentPage and, on failure, a localized ERROR_MESSAGE.
	 * LoginException messages from authenticate are bundle keys and are looked up here, while any
	 * other exception's raw message is used as is; isSelfUpdate is not read in this body.
	 */
	@Override
	public JSONObject validate(Long userId, HttpServletRequest request, HttpServletResponse response, Boolean isSelfUpdate) throws Exception
	{
		JSONObject json = new JSONObject();
		JSONObject jsonProp = new JSONObject();
		Boolean isValidCode = Boolean.FALSE;
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try
		{
			JSONObject tfaUserJson = ADSTFAHandler.getTFAUserDetails(userId);
			Properties prop = CommonUtil.getLoginProperties(userId, "USER_ID");
			String loginName= prop.getProperty("NAME");
			String domainName= prop.getProperty("DOMAINNAME");
			
			String confirmationCode = request.getParameter("confirmation_code");
			// The early return happens only for a user not yet verified, and it omits
			// ERROR_MESSAGE and reloadEnrollmentPage; for a verified user the flow continues to
			// authenticate.
			if(confirmationCode!=null && confirmationCode.equalsIgnoreCase("skipped") &&  (!tfaUserJson.getBoolean("IS_VERIFIED")))
			{
				json.put("IS_VALID", isValidCode);
				return json;
			}
			isValidCode = authenticate(request,userId);
			if(isValidCode)
			{
				// The first successful RSA check of an unverified user enrolls them in the RSA
				// mode with an empty third argument; the verified flag is then set in every
				// success case.
				if(!tfaUserJson.getBoolean("IS_VERIFIED"))
				{
					ADSTFAHandler.enrollUser(userId, ADSTFAHandler.getTFAModeID("TFA_RSA_AUTHENTICATOR").toString(), "");
				}
				ADSTFAHandler.setIsVerified(userId,Boolean.TRUE,"TFA_RSA_AUTHENTICATOR");
				//set cookie and audit log
				addCookie(request, response,loginName,domainName);
				if(logonAuditClass!=null){
				Class classToInvoke = Class.forName(logonAuditClass.trim());
				ADSLogonAuditInterface logonClass=(ADSLogonAuditInterface)classToInvoke.newInstance();
				jsonProp.put("authenticationMethod","admp.login.domain_name_rsa_authentication");
				jsonProp.put("request",request);
				jsonProp.put("userId",userId);
				jsonProp.put("name",prop.getProperty("NAME"));
				jsonProp.put("domainName",prop.getProperty("DOMAINNAME"));
				
				logonClass.updateLogonDetails(jsonProp);
			}
			} else {
				json.put("ERROR_MESSAGE", rb.getString("ads.authentication.tfa.invalid_code"));
			}
		}
		catch(LoginException le)
		{
			// The exception message is used as a bundle key, which is why authenticate throws
			// LoginExceptions carrying key names and maps two agent errors onto keys.
			json.put("ERROR_MESSAGE", rb.getString(le.getMessage()));
		}
		catch(Exception ex)
		{
			json.put("ERROR_MESSAGE", ex.getMessage());
			ex.printStackTrace();
		}
		json.put("IS_VALID", isValidCode);
		json.put("reloadEnrollmentPage", Boolean.TRUE);
		return json;
	}

	
	/**
	 * Returns true only when the agent ends with status 0; other outcomes either throw a
	 * LoginException whose message is a bundle key or return false. The first call in an HTTP
	 * session creates the agent session and locks the user name, and later calls resume from the
	 * status saved in RSA_API_STATUS.
	 */
	public boolean authenticate(HttpServletRequest request, Long userId) throws LoginException, AuthAgentException, JSONException
	{
		HttpSession session = request.getSession();
		JSONObject tfaProps = new JSONObject();
		// The map entry is created on first use and then changed in place, so later puts on
		// tfaProps are visible to the enrollment-JSON methods without storing it again.
		if(tfaPropsHash.containsKey(userId))
		{
			tfaProps = tfaPropsHash.get(userId);
		}
		else {
			tfaPropsHash.put(userId, tfaProps);
		}
		Integer status = 1;
		AuthSessionFactory api = null;
		AuthSession authSession = null;
		Boolean closeSession = false;
		try
		{
			String passCode = request.getParameter("confirmationCode");
			Properties prop = CommonUtil.getLoginProperties(userId, "USER_ID");
			String rsaUserName = prop.getProperty("NAME");
			// With no stored factory, a fresh exchange starts, and the result of lock becomes the
			// starting status for the branches below.
			if(session.getAttribute("RSA_API") == null)
			{
				api = AuthSessionFactory.getInstance();
				authSession = api.createUserSession();
				session.setAttribute("RSA_API", api);
				session.setAttribute("RSA_API_SESSION", authSession);
				status = authSession.lock(rsaUserName);
			}
			else {
				// continue the RSA exchange started in an earlier request
				api = (AuthSessionFactory)session.getAttribute("RSA_API");
				authSession = (AuthSession)session.getAttribute("RSA_API_SESSION");
				status = (Integer)session.getAttribute("RSA_API_STATUS");
			}
			
			// status 5: a new PIN is awaited, the submitted code is taken as that PIN
			if(status == 5) 
			{
				// Both outcomes throw, so a new-PIN submission never authenticates in the same
				// request; closeSession stays false, so the pin result is saved as the next
				// status. For example, if pin returns 6, the key rsa_new_pin_accepted is thrown,
				// and the saved 6 sends the next request to check.
				tfaProps.put("LAST_STATUS", status);
				status = authSession.pin(passCode);
				tfaProps.put("RSA_STATUS", status);
				if(status == 6)
				{
					throw new LoginException("ads.login.tfa.rsa_new_pin_accepted");
				}
				else {
					throw new LoginException("ads.login.tfa.rsa_new_pin_not_accepted");
				}
			}
			
			// status 2: the next token code is awaited
			if (status == 2) 
			{
				tfaProps.put("LAST_STATUS", status);
		        status = authSession.next(passCode);
		        tfaProps.put("RSA_STATUS", status);
				// Answering a next-code prompt always closes the agent session in finally,
				// whatever next returns, so any later request starts with a new lock.
				closeSession = true;
			}
			else {
				// This path handles both a fresh lock result and a carried-over status such as 6.
				status = authSession.check(rsaUserName, passCode);
			}
			
			if(status == 0)
			{
				closeSession = true;
				return Boolean.TRUE;
			}
			else if(status == 5)
			{
				
				// getUserSelectable picks the branch. A value of 0 applies the system PIN at once.
				// A value of 1 or 2 sends the length and alphanumeric policy to the page and asks
				// for a new PIN, with 2 also sending the system PIN. Any other value falls through
				// and returns false with the session kept.
				PinData pinData = authSession.getPinData();
				int pinGenerationType = pinData.getUserSelectable();
				if(pinGenerationType == 0)
				{
					status = authSession.pin(pinData.getSystemPin());
					closeSession = true;
					tfaProps.put("RSA_STATUS", status);
					// When the system PIN is accepted, nothing is thrown, so the method returns
					// false after closing the session, leaving the PIN in PASS_CODE_POLICY.
					if(status == 6)
					{
						JSONObject rsaPinData = new JSONObject();
						rsaPinData.put("SYSTEM_PIN",pinData.getSystemPin());
						tfaProps.put("PASS_CODE_POLICY", rsaPinData);
						
					}
					else {
						throw new LoginException("ads.login.tfa.rsa_system_pin_not_accepted");
					}
				}
				else if(pinGenerationType == 1 || pinGenerationType == 2)
				{
					JSONObject rsaPinData = new JSONObject();
					rsaPinData.put("MIN_LEN", pinData.getMinPinLength());
					rsaPinData.put("MAX_LEN", pinData.getMaxPinLength());
					rsaPinData.put("IS_ALPHA_NUMERIC", pinData.isAlphanumeric());
					if(pinGenerationType == 2)
					{
						rsaPinData.put("SYSTEM_PIN",pinData.getSystemPin());
					}
					tfaProps.put("PASS_CODE_POLICY", rsaPinData);
					
					// closeSession stays false, so the saved status 5 routes the next submission
					// into the pin call above.
					tfaProps.put("RSA_STATUS", 5);
					throw new LoginException("ads.login.tfa.rsa_new_pin_required");
				}
			}
			else if(status == 1 || status == 4)
			{
				closeSession = true;
				tfaProps.put("RSA_STATUS", status);
				throw new LoginException("ads.login.tfa.rsa_invalid_passcode");
			}
			// This point is reached with status 2 from check, with the session kept so the next
			// request calls next, or from next returning 2 again, with the session closed; an
			// empty policy replaces any earlier PIN policy.
			if(status == 2)
			{
				JSONObject rsaPinData = new JSONObject();
				tfaProps.put("PASS_CODE_POLICY", rsaPinData);
				tfaProps.put("RSA_STATUS", 2);
				throw new LoginException("ads.login.tfa.rsa_next_code_required");
			}
		}
		catch(Exception le)
		{
			// Every exception, including the LoginExceptions thrown above, passes through here:
			// two agent messages are mapped to bundle keys, and all others keep their text.
			String errMsg = le.getMessage();
			errMsg = errMsg.contains("sdconf.rec not found")?"ads.configuration.rsa.sdconf_absent_error":errMsg;
			errMsg = errMsg.contains("com.rsa.ace.techservice.udpserver.AUTHa7")?"ads.authentication.tfa.invalid_code":errMsg;
			throw new LoginException(errMsg);
		}
		finally
		{
			// When closeSession is set, the attributes are removed before the agent session is
			// closed and the factory shut down, each step guarded so one failure does not skip the
			// rest; otherwise the current status is saved for the next request.
			if(closeSession)
			{
				try
				{
					session.removeAttribute("RSA_API");
					session.removeAttribute("RSA_API_SESSION");
					session.removeAttribute("RSA_API_STATUS");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					if(authSession != null)
					{
						authSession.close();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					if(api != null)
					{
						api.shutdown();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else {
				try
				{
					session.setAttribute("RSA_API_STATUS", status);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return Boolean.FALSE;
	}

	
	/**
	 * Resolves the SESSION_LOGIN_ID attribute to a user id and returns page data whose RSA_PROPS
	 * is the map entry last written by authenticate, or an empty object; failures are printed and
	 * a partial JSON is returned.
	 */
	@Override
	public JSONObject getTFAEnrollmentJSON(HttpServletRequest request) throws Exception
	{
		JSONObject json = new JSONObject();
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("SESSION_LOGIN_ID");
			String modeId = request.getParameter("modeId");
			String errorcode = request.getParameter("errorcode");
			Properties prop = CommonUtil.getUserDetails(loginId);
			Long userId = (Long)prop.get("USER_ID");
			String key = new String();
			// An unverified user is enrolled in the RSA mode whenever this page data is built,
			// before any passcode is checked.
			if(!ADSTFAHandler.getTFAUser(loginId).getBoolean("IS_VERIFIED"))
			{
				ADSTFAHandler.enrollTFAMode(userId,"TFA_RSA_AUTHENTICATOR");
			}
			JSONObject tfaProps = new JSONObject();
			if(tfaPropsHash.containsKey(userId))
			{
				tfaProps = tfaPropsHash.get(userId);
			}
			json.put("RSA_PROPS", tfaProps);
			TFABaseAuthenticator.putKey(userId, key, new String(), "TFA_RSA_AUTHENTICATOR");
			
			ADSTFAHandler.fillDefaultJSONDetails(json,modeId,"TFA_RSA_AUTHENTICATOR",loginId,errorcode);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Mirrors getTFAEnrollmentJSON for self-update, except that the mode name comes from the
	 * request, no enrollment is done, and the result of fillDefaultJSONDetails is also stored as
	 * the RESPONSE_JSON request attribute.
	 */
	@Override
	public JSONObject getSelfUpdateEnrollmentJSON(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		try
		{
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			Long userId = (Long)prop.get("USER_ID");
			String key,value;
			key=new String();
			String modeId = request.getParameter("modeId");
			String modeName = request.getParameter("modeName");
			
			json.put("USER_ID", userId);
			
			value = new String();
			
			JSONObject tfaProps = new JSONObject();
			if(tfaPropsHash.containsKey(userId))
			tfaProps = tfaPropsHash.get(userId);
			
			json.put("RSA_PROPS", tfaProps);
			TFABaseAuthenticator.putKey(userId, key, value, modeName);
			request.setAttribute("RESPONSE_JSON", ADSTFAHandler.fillDefaultJSONDetails(json,modeId,modeName,loginId,null));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return json;
	}

}
