/*
 * Authenticates a login either against product-local accounts or against an Active Directory
 * domain, working on the loginName, password, request, session and accountDO fields inherited from
 * the superclass. authenticate first settles the login name and domain, then runs the captcha and
 * block checks. It then takes one of two branches. The application domain selects a local check
 * that validates the account rows with isValidAccount and compares salted hashes. Any other domain
 * is handed to ADSADAuthenticator, which may provision technician accounts from AD groups and,
 * with centralised delegation, sync product group memberships to AD.
 */
package com.calvodex.ads.server.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.UserUtil;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.server.authentication.user.UserHandler;
import com.calvodex.ads.server.domain.DomainHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class ADSAuthenticator extends com.calvodex.ads.fw.authentication.ADSAuthenticator {
	/**
	 * The application domain name doubles as the pseudo-domain that marks product-local accounts;
	 * comparisons against it decide which branch authenticate takes.
	 */
	public static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();
	
	/**
	 * Checks run in a fixed order: null, required tables, disabled user (case-insensitive),
	 * deactivated or locked account (case-sensitive), then a password algorithm of MD5 or bcrypt.
	 * The first failure throws a LoginException whose message is a resource key, so the method
	 * returns true or throws and never returns false.
	 */
	public static boolean isValidAccount(DataObject accountDO) throws LoginException {
		try {
			if (accountDO == null) {
				throw new LoginException("ads.login.authentication_error_account_DO_fetched_is_null");
			}

			if (!accountDO.containsTable("AaaAccount")) {
				throw new LoginException("ads.login.authentication_error_no_such_account_configured_for_the_user");
			}

			if (!accountDO.containsTable("AaaUserStatus")) {
				throw new LoginException("ads.login.authentication_error_no_such_user_is_configured");
			}

			if (!accountDO.containsTable("AaaAccountStatus")) {
				throw new LoginException("ads.login.authentication_error_no_such_accnt_configured");
			}

			Row userStatusRow = accountDO.getRow("AaaUserStatus");
			String userStatus = (String) userStatusRow.get("STATUS");
			if ("DISABLED".equalsIgnoreCase(userStatus)) {
				throw new LoginException("ads.login.authentication_error_user_is_disabled");
			}

			Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
			String accountStatus = (String) accountStatusRow.get("STATUS");

			Row passwordStatusRow = accountDO.getFirstRow("AaaPasswordStatus");
			String passwordStatus = (String) passwordStatusRow.get("STATUS");

			if ("DEACTIVATED".equals(accountStatus)) {
				throw new LoginException("ads.login.authentication_error_user_acc_is_deactivated");
			}

			if ("LOCKED".equals(accountStatus)) {
				throw new LoginException("ads.login.authentication_error_user_acc_is_locked");
			}

			Row passwordRow = accountDO.getFirstRow("AaaPassword");
			String algorithm = (String) passwordRow.get("ALGORITHM");
			if (algorithm==null || (!algorithm.equals("MD5")&&!algorithm.equals("bcrypt")) ) {
				throw new LoginException("ads.login.authentication_error_unknown_algorithm_only_MD5_and_bcrypt_is_supported");
			}
		}
		catch (DataAccessException dae) {
			// Database read errors surface as the generic invalid-login key rather than a
			// table-specific message.
			dae.printStackTrace();
			throw new LoginException("ads.login.common.error.invalid_login");
		}
		return true;
	}

	public boolean authenticate() throws LoginException {
		// When SAML login is enabled and forced, a name carrying a backslash or @ domain qualifier
		// is rejected before any other check, so only unqualified names reach this path.
		boolean forceSAMLLogin = SAMLIDPAuthHandler.isSAMLEnabled() && SAMLIDPAuthHandler.isForceSAMLLogin();
		int backSlashindex = loginName.indexOf("\\");
		int atIndex = loginName.indexOf("@");
		String domainName = request.getParameter("domainName");
		if ((backSlashindex != -1 || atIndex != -1) && forceSAMLLogin)
		{
			throw new LoginException("ads.login.common.error.domain_login_restricted");
		}
		
		boolean result = false;
		boolean isLoginAttributesEnabled = false;
		boolean isProductUser = false;
		try
		{
			// Without login attributes, the raw domain and login are passed to
			// parseUserCredential. A missing domain falls back to the application domain, and the
			// login name is lowercased. Errors here are only printed, which leaves the request
			// values unchanged.
			isLoginAttributesEnabled = FeatureUtil.getProductFeatureStatus("IS_LOGIN_ATTRIBUTES_ENABLED");
			if(!isLoginAttributesEnabled){
				JSONObject loginDetails = StrUtil.parseUserCredential(domainName,loginName);
				domainName = loginDetails.optString("domainName",ADS_AUTHENTICATION);
				loginName = loginDetails.optString("loginName").toLowerCase();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Any domain other than the application domain must be in the allowed list, otherwise the
		// generic invalid-login key is thrown.
		if(!domainName.equals(ADS_AUTHENTICATION)){
			boolean isAllowedDomain = DomainHandler.isAllowedDomain(domainName);
			if (!isAllowedDomain) {
				throw new LoginException("ads.login.common.error.invalid_login");
			}
		}
		
		// A ".\" prefix forces a product-local login; for example ".\admin" becomes loginName
		// "admin" in the application domain. It also marks the user as a product user so the AD
		// lookup below is skipped. This happens after the allowed-domain check.
		if (loginName.startsWith(".\\")) {
			domainName = ADS_AUTHENTICATION;
			loginName = loginName.substring(2);
			isProductUser = true;
		}
		
		if(isLoginAttributesEnabled && !isProductUser) {
			try {
				// The name is looked up in AD across all allowed domains. The first result's first
				// sAMAccountName value replaces the login name, and the returned domain replaces
				// the domain. Any failure, including a result with no domain, is rethrown as a
				// LoginException carrying the original message.
				JSONObject userDetails = UserUtil.getUserDetailsFromAD(loginName,DomainHandler.getAllowedDomainsList());
				if(!userDetails.has("domainName")) {
					throw new LoginException("ads.login.common.error.invalid_login");
				}
				List userProps = (List) userDetails.get("userDetails");
				Properties p = (Properties) userProps.get(0);
				loginName = (String) ((ArrayList) p.get("sAMAccountName")).get(0);
				domainName = userDetails.optString("domainName",null);
			}
			catch (Exception e) {
				throw new LoginException(e.getMessage());
			}
		}
			try {
				// Captcha and block checks use the final name and domain and run before any
				// password check.
				CaptchaUtil.verifyCaptchaOnLogin(loginName, domainName, request);
				if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
					throw new LoginException("ads.login.common.error.user_blocked");
				}
			}catch (LoginException le) {
				throw le;
			}
			
			if(domainName.equals(ADS_AUTHENTICATION)){
				logger.log(Level.INFO,"ADSAuthenticate invoked with loginName {0}, domainName {1}",new Object[] {loginName, domainName});
				try
				{
					// The supplied password is hashed with the stored salt and algorithm and
					// compared with the stored hash. "success" or "failure" is recorded through
					// updateLoginStatus before a mismatch throws.
					accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
	
					isValidAccount(accountDO);
					session.setAttribute("IS_VALID_USER", true);
					Row pwdRow = accountDO.getFirstRow("AaaPassword");
					String pwdFrmDB = (String) pwdRow.get("PASSWORD");
					String salt = (String) pwdRow.get("SALT");
					String algorithm = (String) pwdRow.get("ALGORITHM");
					String encPwd = AuthUtil.getEncryptedPassword(password, salt, algorithm);
	
					result = pwdFrmDB.equals(encPwd);
					String loginStatus = result ? "success" : "failure";
					ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, loginStatus);
					if(!result){
						throw new LoginException("ads.login.common.error.invalid_login");
					}
				}
				catch (DataAccessException dae)
				{
					// A data access error is only printed, so the method returns false here
					// instead of throwing.
					dae.printStackTrace();
				}
			}
			else{
				try {
					// The domain authenticator reports "SUCCESS" or a message key as a status
					// string rather than throwing.
					String authenticationStatus = (new ADSADAuthenticator()).authenticate(loginName, password, domainName);
					if (authenticationStatus.equals("ads.login.authentication_error_no_such_account_configured_for_the_user") || authenticationStatus.equals("ads.login.authentication_error_account_DO_fetched_is_null")){
						// A domain user with no local account can still log in when a technician
						// group is configured for the domain. The user is first checked directly
						// against AD. The user's AD groups are then reduced to valid GROUP_ID
						// values and mapped to roles, and an account carrying those roles is
						// created before authenticating again. No matching group or role leaves
						// the no-such-account key.
						if(TechnicianUtil.isTechnicianGroupConfigured(domainName)){
							authenticationStatus = checkValidDomainUser();
							if (authenticationStatus.equalsIgnoreCase("success"))
							{
								ArrayList<String> adGroupMembership = TechnicianUtil.fetchADUserGroupMembership(domainName, loginName);
								List<Long> validGroupMemberships = (List) TechnicianUtil.getValidGroupMemberships(adGroupMembership, domainName, "GROUP_ID")
										.stream()
										.filter(Long.class::isInstance)
										.map(Long.class::cast)
										.collect(Collectors.toList());
								if(!validGroupMemberships.isEmpty()){
									List<Long> roleIds  = TechnicianUtil.fetchGroupVsRoleMappings(validGroupMemberships, domainName);
									if(!roleIds.isEmpty()){
										WritableDataObject dataObject = new WritableDataObject();
										TechnicianUtil.adduserDetails(loginName, domainName, dataObject, validGroupMemberships, roleIds, password, "", "");
										AuthUtil.createUserAccount(dataObject);
										authenticationStatus = (new ADSADAuthenticator()).authenticate(loginName, password, domainName);
									}
									else{
										authenticationStatus = "ads.login.authentication_error_no_such_account_configured_for_the_user";
									}
								}
								else{
									authenticationStatus = "ads.login.authentication_error_no_such_account_configured_for_the_user";
								}
							}
						}
					}
					session.setAttribute("IS_VALID_USER", true);
					// Only success or the generic invalid-login key is recorded as a login status;
					// other keys such as locked or disabled are not. equalsIgnoreCase lets
					// "SUCCESS" match "success".
					if(authenticationStatus.equals("ads.login.common.error.invalid_login") || authenticationStatus.equalsIgnoreCase("success"))
					{
						ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, authenticationStatus);
					}
					if(!authenticationStatus.equalsIgnoreCase("success"))
					{
						throw new LoginException(authenticationStatus);
					}
					else
					{
						// Product group membership is made to match AD. Valid AD groups missing in
						// the product are added, and product groups absent from AD are removed.
						// For example, AD {A,B} and product {B,C} give toAdd {A} and toRemove {C}.
						// The user must then be a direct technician or have a group configured, or
						// login fails with no-permissions.
						if (CommonUtil.getProductParamBooleanValue("CENTRALISED_TECHNICIAN_GROUP_DELEGATION")){
							if(TechnicianUtil.isTechnicianGroupConfigured(domainName)){
								ArrayList<String> adGroupMembership = TechnicianUtil.fetchADUserGroupMembership(domainName, loginName);
								List<String> validGroupMemberships = (List) TechnicianUtil.getValidGroupMemberships(adGroupMembership, domainName, "GROUP_NAME")
										.stream()
										.filter(String.class::isInstance)
										.map(String.class::cast)
										.collect(Collectors.toList());
								ArrayList<String> productGroupMembership = TechnicianUtil.fetchProductUserGroupMembership(domainName, loginName);
								Set<String> validGroupMembership = new HashSet<>(validGroupMemberships);
	                            Set<String> productMembershipSet = new HashSet<>(productGroupMembership);
	                            Set<String> toAdd = new HashSet<>(validGroupMembership);
	                            toAdd.removeAll(productMembershipSet);
	                            Set<String> toRemove = new HashSet<>(productMembershipSet);
	                            toRemove.removeAll(validGroupMembership);
	                            if (!toAdd.isEmpty() || !toRemove.isEmpty())
	                            {
	                            	TechnicianUtil.updateGroupMemberships(toAdd, toRemove, loginName, domainName);
	                            } 
	                            if(!TechnicianUtil.isDirectTechnician(loginName, domainName) && !TechnicianUtil.isGroupConfiguredForUser(loginName, domainName)){
	                            	throw new LoginException("ads.login.common.error.no_permissions");
	                            }
							}
						}
					}
					result = true;
				}
				catch (LoginException le) {
					throw le;
				}
				catch (Exception e) {
					throw new LoginException("ads.login.common.error.invalid_login");
				}
			}
		return result;
	}
	
	/**
	 * Checks the current loginName, domainName and password directly against AD, without
	 * consulting local accounts. It returns the "Status" property, or the ADSADException message
	 * on that error. A missing status or any other error yields the invalid-login key.
	 */
	public String checkValidDomainUser()
	{
		String status = null;
		try
		{
			Properties statusProp = ADSNativeHandler.DomainUserADAuth(null, domainName, loginName, password, null);
			status = statusProp.getProperty("Status");
			status = status == null ? "ads.login.common.error.invalid_login" : status;
		}
		catch (ADSADException e)
		{
			status = e.getExceptionMsg();
		}
		catch (Exception e)
		{
			status = "ads.login.common.error.invalid_login";
		}
		return status;
	}
}
