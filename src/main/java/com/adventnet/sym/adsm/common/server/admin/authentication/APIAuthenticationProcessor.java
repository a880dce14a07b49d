/*
 * Authenticates an API or mobile login request along one of three paths chosen by authenticate():
 * SAML technician login, first-factor credential check, or second-factor verification. The
 * constructor used fixes the path, since the SAML constructor sets isSAMLLogin and otherwise
 * tFACurrentMode 0 means first factor and any other value means second factor. Each path fills the
 * shared fields (login id, name, domain, success flag, status message) that the getters then
 * expose. The second-factor path reads first-factor results from MobileLoginAuthCache by session
 * token, rejects expired entries and removes the entry once verification succeeds.
 * updateTechnicianLogonAuditForMobile then records the logon audit for mobile requests.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.delegation.HDTLogonReportHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

public class APIAuthenticationProcessor {
	/**
	 * Zero selects the first-factor path; getTFAInputs overwrites it with TFA_MODE_ID for
	 * non-mobile requests, and the logon audit uses it to pick the authentication rule name.
	 */
	Long tFACurrentMode = null;
	HttpServletRequest request = null;
	HttpServletResponse response = null;
	private boolean isAuthenticationSuccess = false;
	private String domainName = "";
	private String loginName = "";
	private Long loginId = 0L;
	private String serviceName = "System";
	/**
	 * Status text or resource key for the caller; getLoginStatusMessage passes it through
	 * rb.getString when read.
	 */
	private String loginStatusMessage = "";
	private boolean isAdmin = false;
	/**
	 * Set only by getTFAInputs for non-mobile requests, so it stays null on every other path.
	 */
	private JSONObject authTokenInput;
	private boolean isSAMLLogin = false;

	static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	public APIAuthenticationProcessor(HttpServletRequest request, HttpServletResponse response) {
		// A missing or non-numeric tFACurrentMode parameter makes parseLong throw
		// NumberFormatException before any field is assigned.
		this.tFACurrentMode = Long.parseLong(request.getParameter("tFACurrentMode"));
		this.request = request;
		this.response = response;
	}
	
	public APIAuthenticationProcessor(HttpServletRequest request, HttpServletResponse response, Long tfaMode) {
		this.tFACurrentMode = tfaMode;
		this.request = request;
		this.response = response;
	}

	/**
	 * Used for SAML logins: no response is kept and the mode is 0, so the audit labels the login
	 * SAMLSSOAuthenticator.
	 */
	public APIAuthenticationProcessor(HttpServletRequest request, String domainName, String loginName,boolean isSAMLLogin) {
		this.tFACurrentMode = 0L;
		this.request = request;
		this.domainName = domainName;
		this.loginName = loginName;
		this.isSAMLLogin = isSAMLLogin;
	}
	
	public Long getTFACurrentMode() {
		return this.tFACurrentMode;
	}
	
	/**
	 * The SAML flag is checked first, so the mode is ignored for SAML logins; a null mode would
	 * fail on unboxing in the == 0 comparison.
	 */
	public boolean authenticate() throws Exception {
		if (isSAMLLogin) {
			return doAuthenticationForSAML();
		} else if (tFACurrentMode == 0) {
			return doADAuthentication();
		} else {
			return doTFA();
		}
	}

	/**
	 * Second-factor step: restores the first-factor identity from the cache, builds the provider
	 * inputs, runs the provider's validator and maps its IS_VALID flag and error key into this
	 * object's state.
	 */
	private boolean doTFA() {
		JSONObject result = new JSONObject();
		try {
			HttpSession session = request.getSession();
			String sessionToken = request.getParameter("sessionToken");
			// Throws LocalizedException for a missing, unknown or expired token; the catch below
			// turns its key into the status message and the method returns false.
			JSONObject authData = getAuthDataFromCache(sessionToken);
			this.loginId = authData.getLong("loginId");
			this.domainName = authData.getString("domainName");
			this.loginName = authData.getString("loginName");
			session.setAttribute("TFA_LOGIN_NAME", this.loginName);
			session.setAttribute("TFA_DOMAIN_NAME", this.domainName);
			JSONObject data = getTFAInputs(authData);
			String providerName = data.getString("AUTH_RULE");
			// Mail and SMS providers need the user's stored attribute value as AUTH_SECRET_KEY; it
			// is copied only when the user details contain it.
			if(providerName.equals("TFA_MAIL_AUTHENTICATOR") || providerName.equals("TFA_SMS_AUTHENTICATOR")) {
				JSONObject details = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
				if(details.has("ATTRIBUTE_VALUE")) {
					data.put("AUTH_SECRET_KEY", details.optString("ATTRIBUTE_VALUE", null));
				}
			}
				//DUO-Auth
				if ("TFA_DUO_AUTHENTICATOR".equalsIgnoreCase(providerName)) {
					try {
						JSONObject verifyAuth = authData.getJSONObject("verifyAuth");
						JSONObject duoV4SessionProps = verifyAuth.has("duoV4SessionProps") ? verifyAuth.getJSONObject("duoV4SessionProps") : null;
						if (duoV4SessionProps!=null){
							String duoV4Response = request.getParameter("duoV4Response");
						if(duoV4Response!=null)	{
							JSONObject duoResponse = new JSONObject(duoV4Response);
							duoV4SessionProps.put("IS_DUO_CALLBACK_RECEIVED", duoResponse.get("IS_DUO_CALLBACK_RECEIVED"));
							duoV4SessionProps.put("DUO_SESSION_STATE_RECEIVED", duoResponse.get("DUO_SESSION_STATE_RECEIVED"));
							duoV4SessionProps.put("DUO_CODE", duoResponse.get("DUO_CODE"));
							}
						}
						request.getSession().setAttribute("TFA_DUO_AUTHENTICATOR", duoV4SessionProps);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				//DUO-Auth Ends Here
				String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
				ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
				result = authenticator.validate(request, response, data);
				this.isAuthenticationSuccess = result.getBoolean("IS_VALID");
			if (this.isAuthenticationSuccess)  {
				this.loginStatusMessage = rb.getString("admp.common.text.success");
				// The token is removed only on success, so a failed attempt can be retried with
				// the same token until it expires.
				ADMPAuthUtil.removeAuthDataFromCache(sessionToken);
			} else {
				// Without an ERROR_MESSAGE key in the result, the status message keeps whatever
				// value it had before.
				if(result.has("ERROR_MESSAGE")) {
					this.loginStatusMessage = rb.getString(result.getString("ERROR_MESSAGE"));
				}
			}
		} catch(LocalizedException ex) {
			this.loginStatusMessage = rb.getString(ex.getMessage());
		}
		catch(Exception e) {
			this.loginStatusMessage = rb.getString(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred"));
		}
		return this.isAuthenticationSuccess;
	}
	
	/**
	 * First-factor step: mobile and web clients send credentials under different parameter names,
	 * and the result of the directory authenticator is copied into this object.
	 */
	private boolean doADAuthentication() throws Exception {
		this.domainName = ADMPAuthUtil.getDomainName(request.getParameter("domainName"));
		boolean isMobileRequest = ADMPAuthUtil.isMobileAuthentication(request);
		this.loginName = isMobileRequest ? request.getParameter("username") : request.getParameter("loginName");
		String password = isMobileRequest ? request.getParameter("pwd") : request.getParameter("password");
		// Mobile logins are refused when SAML login is forced, unless the domain is the product's
		// own authentication.
		if(ADMPAuthUtil.isMobileAuthentication(request) && SAMLIDPAuthHandler.isForceSAMLLogin() && !this.domainName.equals("ADManager Plus Authentication")) {
			this.isAuthenticationSuccess = false;
			this.loginStatusMessage = "admp.login.statmsg_force_saml_enabled_in_admp";
			throw new LocalizedException("admp.login.statmsg_force_saml_enabled_in_admp");
		}

		// When isEncoded is true the password arrives as Base64; the MIME decoder tolerates line
		// breaks, e.g. "cGFzcw==" decodes to "pass" as UTF-8.
		if(request.getParameter("isEncoded")!= null && request.getParameter("isEncoded").equalsIgnoreCase("true")){
			Base64.Decoder decoder = Base64.getMimeDecoder();
			byte[] decodedBytes = decoder.decode(password);
			password = new String(decodedBytes, StandardCharsets.UTF_8);
		}
		try {
			// isAdmin is set only when the name equals "admin" ignoring case and its user id
			// matches the built-in admin of local authentication; a DataAccessException is printed
			// and leaves isAdmin false.
			if (this.loginName.equalsIgnoreCase("admin") && AuthUtil.getUserId(this.loginName, this.domainName) == AuthUtil.getUserId("admin", ADSAuthenticator.ADS_AUTHENTICATION)) {
				this.isAdmin = true;
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		ADMPADAuthenticatorForMobile authenticator = new ADMPADAuthenticatorForMobile();
		authenticator.init(request, this.loginName, this.domainName, password, "System");
		try {
			authenticator.authenticateUser();
			this.loginStatusMessage = authenticator.getLoginStatusMessage();
			this.isAuthenticationSuccess = authenticator.getAuthenticationSuccess();
			this.loginId = authenticator.getLoginId();
			// The authenticator's login name replaces the one from the request, so later audit
			// lookups use the normalised name.
			this.loginName = authenticator.getLoginName();
		} catch (LoginException e) {
			this.isAuthenticationSuccess = false;
			this.loginStatusMessage = ADMPADAuthenticator.getErrorMessage(e.getMessage());
			throw e;
		}
		return this.isAuthenticationSuccess;
	}
	
	/**
	 * No password is checked here; the login name and domain come from the SAML constructor and
	 * the service name stays "System".
	 */
	private boolean doAuthenticationForSAML() throws Exception {
		ADMPADAuthenticatorForMobile authenticator = new ADMPADAuthenticatorForMobile();
		try {
			authenticator.initForAPIAuthorization(request, loginName, this.domainName, serviceName);
			authenticator.authenticateTechnicianForSAML();
			this.loginStatusMessage = authenticator.getLoginStatusMessage();
			this.isAuthenticationSuccess = authenticator.getAuthenticationSuccess();
			this.loginId = authenticator.getLoginId();
			this.loginName = authenticator.getLoginName();
		} catch (Exception e) {
			this.isAuthenticationSuccess = false;
			this.loginStatusMessage = ADMPADAuthenticator.getErrorMessage(e.getMessage());
			throw e;
		}
		return this.isAuthenticationSuccess;
	}
	
	public boolean isAuthenticationSuccess() {
		return this.isAuthenticationSuccess;
	}
	
	public void setIsAuthenticationSuccess(boolean isAuthenticationSuccess) {
		this.isAuthenticationSuccess = isAuthenticationSuccess;
	}
	
	public void setLoginStatusMessage(String statusMessage) {
		this.loginStatusMessage = statusMessage;
	}
	
	public String getDomainName() {
		return this.domainName;
	}
	
	public String getLoginName() {
		return this.loginName;
	}
	
	public Long getLoginId() {
		return this.loginId;
	}
	
	public String getServiceName() {
		return this.serviceName;
	}
	
	public String getLoginStatusMessage() {
		// The message is resolved through the bundle at read time, not when it is stored.
		return rb.getString(this.loginStatusMessage);
	}
	
	public boolean isAdmin() {
		return this.isAdmin;
	}
	
	public JSONObject getAuthTokenInput() {
		return this.authTokenInput;
	}
	
	/*
	 * returns whether the user is enrolled in any of the configured TFA(in system) or not.
	 * @param [List<Long> tFAEnabledModes] ==> List of TFA modes configured in system
	 */
	public JSONObject getEnrollmentStatus(List<Long> tFAEnabledModes) {
		// Returns the first mode in list order whose provider reports IS_ENROLLED true, e.g. modes
		// [2, 5] with only 5 enrolled give {isEnrolled: true, modeId: 5}; null when none match or
		// the list is empty, and a JSONException only skips that mode.
		JSONObject enrolledTFA = null;
		for(Long modeId : tFAEnabledModes) {
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, ADMPAuthUtil.getTFAProviderName(modeId));
			try {
				if(userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED")) {
					enrolledTFA = new JSONObject();
					enrolledTFA.put("isEnrolled", true);
					enrolledTFA.put("modeId", modeId);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return enrolledTFA;
	}
	
	/**
	 * All three failure cases throw the same invalid-token key and clear the success flag; an
	 * expired entry is also removed from the cache before throwing.
	 */
	public JSONObject getAuthDataFromCache(String sessionToken) throws Exception {
		if (sessionToken == null) {
			this.isAuthenticationSuccess = false;
			throw new LocalizedException("admp.restapi.error.session_token_invalid");
		}
		JSONObject authData = MobileLoginAuthCache.getInstance().getAuthData(sessionToken);
		if (authData == null) {
			this.isAuthenticationSuccess = false;
			throw new LocalizedException("admp.restapi.error.session_token_invalid");
		} else {
			Long expiryTime = authData.getLong("expiryTime");
			// Expiry compares the current time in milliseconds against the cached expiryTime, so
			// an entry is still valid at exactly its expiry instant.
			if (DateTimeUtil.getCustomTimeInMilliSec("CURRENT_TIME", 0) > expiryTime) {
				ADMPAuthUtil.removeAuthDataFromCache(sessionToken);
				this.isAuthenticationSuccess = false;
				throw new LocalizedException("admp.restapi.error.session_token_invalid");
			}
		}
		return authData;
	}
	
	public JSONObject getTFAInputs(JSONObject authData) {
		JSONObject data;
		if(!ADMPAuthUtil.isMobileAuthentication(request)) {
			// For web requests the cached verifyAuth object itself is modified and returned, with
			// the code stored as PASS_CODE for RSA and SECRET_KEY for every other provider.
			data = authData.getJSONObject("verifyAuth");
			String secretCode = request.getParameter("secretCode");
			this.tFACurrentMode = data.getLong("TFA_MODE_ID");
			String providerName = data.getString("AUTH_RULE");
			if ("TFA_RSA_AUTHENTICATOR".equals(providerName)) {
				data.put("PASS_CODE", secretCode);
			} else {
				data.put("SECRET_KEY", secretCode);
			}
			this.authTokenInput = authData.getJSONObject("authTokenInput");
		} else {
			// Mobile clients send their inputs as a JSON string in VERIFY_AUTH, which must parse
			// or a JSONException is thrown.
			JSONObject clientInputs = new JSONObject(request.getParameter("VERIFY_AUTH"));
			JSONObject verifyAuth = authData.optJSONObject("verifyAuth");
			if (verifyAuth == null) {
				data = clientInputs;
			} else {
				// A copy made through toString leaves the cached entry unchanged while client
				// values are merged in.
				data = new JSONObject(verifyAuth.toString());
				String[] names = JSONObject.getNames(clientInputs);
				// getNames returns null for an empty object, hence the check.
				if (names != null) {
					for (String key : names) {
						// Client values fill only missing keys, except SECRET_KEY and PASS_CODE
						// which always come from the client: cached {AUTH_RULE: X, SECRET_KEY:
						// old} with client {AUTH_RULE: Y, SECRET_KEY: 123} gives {AUTH_RULE: X,
						// SECRET_KEY: 123}.
						if (!data.has(key) || "SECRET_KEY".equals(key) || "PASS_CODE".equals(key)) {
							data.put(key, clientInputs.get(key));
						}
					}
				}
			}
		}
		return data;
	}
	
	/**
	 * Does nothing for non-mobile requests; for mobile ones it resolves the account, builds the
	 * audit properties and records an active-session event.
	 */
	public void updateTechnicianLogonAuditForMobile(){
		 if(ADMPAuthUtil.isMobileAuthentication(request)){ //To check if request is from mobile
			 DataObject accountDO = null;
			 try {
				 String domainFlatName=null;
				// A directory domain is replaced by its canonical name and its flat name is kept
				// for the account lookup; the product's own authentication domain is left as is.
				if (domainName != null && !domainName.equals(rb.getString("admp.login.domain_name_admp_authentication")) && !domainName.equals("ADManager Plus Authentication")) {
					Properties domainProperties = DomainUtil.getDomainProperties(domainName);
					domainName = domainProperties.getProperty("DOMAIN_NAME");
					domainFlatName = domainProperties.getProperty("DOMAIN_FLAT_NAME");
				}
				if (domainName == null) {
					domainName = "ADManager Plus Authentication";
				}
				// Directory accounts are looked up by flat name and local accounts by the product
				// authentication label.
				if(!domainName.equals(rb.getString("admp.login.domain_name_admp_authentication")) && !domainName.equals("ADManager Plus Authentication")) {
				 accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName); // To get users account details
				}
				else{
					domainName = "ADManager Plus Authentication";
					accountDO = ADAuthHandler.getAccountDO(loginName,domainName, serviceName); // To get users account details
				}
				 Row row = accountDO.getRow("AaaLogin");
				 Long userId = (Long)row.get("USER_ID");  // To get user id from AaaLogin table
				 // With mode 0 the rule is the SAML or directory authenticator name, otherwise the
				 // provider name for the current mode.
				 String authRule = this.tFACurrentMode==0 ? (isSAMLLogin ? "SAMLSSOAuthenticator" : "ADAuthenticator") : ADMPAuthUtil.getTFAProviderName(this.tFACurrentMode);
				 if(authRule!=null)
				 {
					 JSONObject prop = new JSONObject();
					 Boolean isUserEnrolledInTFA= ADSTwoFactorHandler.isUserEnrolledInTFA(loginName, domainName);
					 // The display name is suffixed with the mobile label and also stored as a
					 // request attribute.
					 String authenticationMethod = rb.getString(new ADMPAuthImpl().getAuthMethodDisplayName(authRule, request,isUserEnrolledInTFA))+" - "+rb.getString("admp.login.domain_name_mobile_authentication");
					 request.setAttribute("authenticationMethod", authenticationMethod);	
					 prop.put("userId", userId);
					 prop.put("name", loginName);
					 prop.put("domainName", domainName);
					 row = accountDO.getRow("AaaUser");
					 prop.put("fullname", (String)row.get("FULL_NAME"));
					 HDTLogonReportHandler.updateLogonAudit(null,request,prop);
				 }
				 // The session event is recorded even when no authentication rule was found.
				 com.adventnet.sym.adsm.common.server.helpdesk.HDTApi.getInstance().addActiveSessionCreateEvent(request.getSession());
			} catch (Exception e) {
				e.printStackTrace();
				}
		 }
		}
}
