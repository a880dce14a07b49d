/*
 * Runs the sign-in for servlet requests. login() collects the name, password, service, request and
 * domain through callbacks, applies the multi-factor and forced-password-change steps, and on
 * success builds the user principal. The HTTP session carries state between the round trips of one
 * sign-in, under attributes such as MULTI_FACTOR_AUTH, MULTI_FACTOR_LOGIN_NAME and
 * FORCE_LOGIN_CHANGE_PASSWORD. authenticate() does the credential check: it resolves directory
 * users through isValidADUser, screens the account with isValidAccount, then passes the password
 * to an authenticator chosen by domain and role. When another step is needed, such as a further
 * factor or a password change, the result is a LoginException message the caller reads, not a
 * false return.
 */
package com.calvodex.o365.server.authentication;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.common.delegation.TechnicianCredential;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.o365.server.admin.ADDomainHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Reads and rewrites fields inherited from ADSAuthenticator, such as loginName, domainName,
 * request, session and accountDO. authenticate() changes loginName and domainName in place, so
 * login() works with the normalized values after calling it.
 */
public class Authenticator extends ADSAuthenticator {
	
	/**
	 * Returns true only once the principal is built. Returns false when authenticate() reports a
	 * failed credential. Otherwise it throws a LoginException whose message is either a resource
	 * key or a control token (FACTOR_AUTH~id, FORCE_LOGIN_CHANGE_PASSWORD) naming the next step.
	 * The finally block records LOGIN_NAME and DOMAIN_NAME on the request on every exit.
	 */
	@Override
    public boolean login() throws LoginException {
        try {
            // Without a handler no credential can be collected, so the login fails before the
            // request is touched.
            if (callbackHandler == null) {
                throw new LoginException("No callbackHandler specified");
            }
            // The casts below read each answer back by its array position, so the index of each
            // callback must stay fixed.
            Callback[] callbacks = new Callback[5];
            callbacks[0] = new NameCallback("Login name : ", "loginname");
            callbacks[1] = new PasswordCallback("Password : ", false);
            callbacks[2] = new ServiceCallback();
            callbacks[3] = new ServletCallback();
            callbacks[4] = new DomainCallback();
            try {
                callbackHandler.handle(callbacks);
                loginName = ((NameCallback) callbacks[0]).getName();
                password = new String(((PasswordCallback) callbacks[1]).getPassword());
                serviceName = ((ServiceCallback) callbacks[2]).getServiceName();
                request = ((ServletCallback) callbacks[3]).getHttpServletRequest();
                domainName = ((DomainCallback) callbacks[4]).getDomainName();
                logger.log(Level.FINE, "domainName :: [{0}]", domainName);
                // With no servlet request, both the server host name and the client host name fall
                // back to the local host name.
                serverHostName = request == null ? AuthUtil.getLocalHostName() : request.getServerName();
                hostName = request == null ? serverHostName : request.getRemoteHost();
                logger.log(Level.FINEST, "loginName obtained via callbacks are : {0}", loginName);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error occured while handling callbacks: ", e);
                throw new LoginException("Error occured while handling callbacks");
            }

            // The rest of login() needs an HTTP request, and its session holds all the state that
            // spans several requests.
            session = request.getSession();
            // After a first factor passes, the session is pinned to that user. If a later request
            // brings a different name or domain (compared ignoring case, so "Admin" matches
            // "admin"), the fields are reset to the pinned values for the finally block, the
            // session is discarded and the login fails.
            if (session.getAttribute("MULTI_FACTOR_LOGIN_NAME") != null || session.getAttribute("MULTI_FACTOR_DOMAIN_NAME") != null) {
                String authLoginName = (String) session.getAttribute("MULTI_FACTOR_LOGIN_NAME");
                String authDomainName = (String) session.getAttribute("MULTI_FACTOR_DOMAIN_NAME");

                if (!loginName.equalsIgnoreCase(authLoginName) || !domainName.equalsIgnoreCase(authDomainName)) {
                    loginName = authLoginName;
                    domainName = authDomainName;
                    session.invalidate();
                    throw new LoginException("ads.login.session_attrib_differs_exception");
                }
            }

            // The rule name is also written to the static ADSAuthenticator.authRule field, which
            // all authenticator instances share.
            String authRule = request.getParameter("AUTHRULE_NAME");
            ADSAuthenticator.authRule = authRule;
            // Get the class using class loader
            Class classToInvoke = Class.forName(className);
            ADSAuthInterface authInterface = (ADSAuthInterface) classToInvoke.newInstance();
        
            // The user-existence check runs unless the session already has a pinned
            // MULTI_FACTOR_LOGIN_NAME and IS_VALID_USER set to true. In practice, later factor
            // steps skip it. The domain goes through getAAAMappingDomainName first.
            if(loginName != null && domainName != null && (session.getAttribute("MULTI_FACTOR_LOGIN_NAME") == null || session.getAttribute("IS_VALID_USER") == null || (session.getAttribute("IS_VALID_USER") != null && !(boolean) session.getAttribute("IS_VALID_USER")))) {
				boolean isValidUser = authInterface.isValidUser(loginName,ADSAuthenticatorUtil.getAAAMappingDomainName(domainName));
				if(!isValidUser){
					throw new LoginException("ads.login.invalid_user_exception");
				}
				
				session.setAttribute("IS_VALID_USER", true);
			}

            // The multi-factor configuration is read once per sign-in and then reused from the
            // session, so its per-factor completion flags survive across requests.
            // removeTFASessionAttributes drops it after success.
            TreeMap<Long, JSONObject> multiFactorAuth = null;
            if (session.getAttribute("MULTI_FACTOR_AUTH") == null) {
                multiFactorAuth = ADSAuthenticatorUtil.getMultiFactorConfig();
                session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
            } else {
                multiFactorAuth = (TreeMap) session.getAttribute("MULTI_FACTOR_AUTH");
            }
            // When two-factor is enabled, a null current factor counts as every factor being done.
            // Together with the flags below, this decides whether the password-change branch is
            // taken.
            Long currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
            
            ForcePasswordResetUtil.refreshDataSet();
            
            ADSObjectBuilder adsobject = ADSObjectBuilder.getInstance();
            boolean multiFactorAuthCompleted = ADSTwoFactorHandler.isTwoFactorAuthEnabled() ? (currentAuthFactor == null) : true;
            boolean isApplicationDomainUser = ForcePasswordResetHandler.isDefaultAccount(loginName,domainName);
            boolean isForceLoginChangePasswordEnabled = ForcePasswordResetHandler.forceUsersToChangePassword();
            // Missing session flags count as false. The skip choice is read from the request, not
            // from the session.
            boolean changePasswordSuccess = session.getAttribute("CHANGE_PASSWORD_SUCCESS") != null ? (boolean)session.getAttribute("CHANGE_PASSWORD_SUCCESS") : false;
            boolean forceLoginChangePassword = session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") != null ? (boolean)session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") : false;
            boolean isSkipForcePassword = request.getParameter("IS_SKIP_FORCE_PASSWORD_RESET") != null ? Boolean.parseBoolean(request.getParameter("IS_SKIP_FORCE_PASSWORD_RESET")): false;
			// This branch handles a default application account coming back from a forced password
			// change. It needs: demo mode off, the feature enabled, factors complete, a change
			// that either just succeeded or is still pending, and no skip requested. Any other
			// combination takes the normal path below.
			if(!CommonUtil.isDemo() && isApplicationDomainUser && isForceLoginChangePasswordEnabled && multiFactorAuthCompleted && (changePasswordSuccess || forceLoginChangePassword) && !isSkipForcePassword) {
					if(changePasswordSuccess) {
						// The returning request must carry the auth rule stored for the reset
						// flow, otherwise the login is refused as an invalid rule.
						if(!authRule.equals(ForcePasswordResetUtil.getResetPasswordParamValue("AUTHRULENAME"))) {
							throw new LoginException("ads.login.page.invalid_auth_rule");
						}
						session.setAttribute("EXCLUDE_CAPTCHA", "true");
	                    boolean authResult = authenticate();
	                    // Here the domain is mapped after authenticate(), so authenticate() sees
	                    // the domain as it came in.
	                    domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);
	                    if (!authResult) {
	                        return false;
	                    }
	                    // Clears the reset-flow markers once the new password has authenticated.
	                    // The flow then goes on to principal creation below, skipping the factor
	                    // chain.
	                    session.removeAttribute("FORCE_CHANGE_LOGIN_NAME");
						session.removeAttribute("FORCE_CHANGE_DOMAIN_NAME");
						session.removeAttribute("CHANGE_PASSWORD_SUCCESS");
					} else if(forceLoginChangePassword){
						throw new LoginException("FORCE_LOGIN_CHANGE_PASSWORD");			
					}
            }
			else{
				// The auth rule sent with the request must be one of the rules configured for the
				// factor currently being completed.
				List<ADSAuthDO> authDOs = (List<ADSAuthDO>) multiFactorAuth.get(currentAuthFactor).get("AUTHDO_LIST");
				if (!ADSAuthenticatorUtil.isValidAuthRule(authDOs, authRule)) {
					throw new LoginException("ads.login.page.invalid_auth_rule");
				}
				// Accounts the product data provider marks as restricted are stopped before any
				// password is checked.
				if(adsobject.getProductDataProviderImpl().isAccessRestricted(loginName, domainName)){
					throw new LoginException("ads.login.page.complete_admin_security_actions");
				}
				boolean authResult = authenticate();
				org.json.JSONObject loginDetails = StrUtil.parseUserCredential(domainName, loginName);
            	// authenticate() has already rewritten loginName and domainName. Parsing them
            	// again gives the final domain, and when no domain part is found it falls back to
            	// AuthConstants.O365_AUTHENTICATION.
            	domainName = loginDetails.has("domainName") ? loginDetails.optString("domainName", null) : AuthConstants.O365_AUTHENTICATION;
				// authenticate() sets this flag in the same request when it uses the REST API
				// path.
				boolean isRestAPIAuthentication = session.getAttribute("IS_M365_AUTHENTICATION") != null ? (boolean)session.getAttribute("IS_M365_AUTHENTICATION") : false;
				if (!authResult) {
	                return false;
	            }
            	// Runs only after a successful check and uses the plaintext password from the
            	// callbacks, so a stored hash in another algorithm is replaced by bcrypt.
            	updatePasswordAlgorithm(loginName, password, serviceName, domainName);
				// Enters the factor chain for any domain other than ADS_AUTHENTICATION, or for any
				// domain when forced TFA is on, but not for REST API logins flagged
				// IS_M365_AUTHENTICATION true. For example, an ADS_AUTHENTICATION login with
				// forced TFA off goes straight on.
				if ((!ADS_AUTHENTICATION.equals(domainName) || ADSTwoFactorHandler.isForceTFAEnabled()) && !isRestAPIAuthentication) {
					// Marks the factor just passed as done, then asks for the next pending factor
					// for this user.
					ADSAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, currentAuthFactor, Boolean.TRUE);
	
					Long nextFactorId = ADSAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, loginName, domainName);
					
					Boolean isCustomTwoFactorAuthenticated = session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") != null ? (boolean)session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") : false;
					Boolean skipTwoFactorAuthentication = session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION") != null ? (boolean)session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION") : false;
					// If custom SSO has already done the second factor, or the skip flag is set,
					// the second factor is marked done and the next factor is computed again. The
					// user can then go straight to a later factor or finish.
					if((isCustomTwoFactorAuthenticated || skipTwoFactorAuthentication) && ADSAuthenticatorUtil.SECOND_FACTOR_AUTH.equals(nextFactorId)){
						ADSAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, nextFactorId, Boolean.TRUE);
						nextFactorId = ADSAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, loginName, domainName);
					}
	
					// These attributes pin the user for later factor requests; the check at the
					// top of login() reads them. The force flag is reset, so a stale value does
					// not push this sign-in into the reset branch.
					session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
					session.setAttribute("MULTI_FACTOR_LOGIN_NAME", loginName);
					session.setAttribute("MULTI_FACTOR_DOMAIN_NAME", domainName);
					session.setAttribute("TFA_LOGIN_NAME", loginName);
	                session.setAttribute("TFA_DOMAIN_NAME", domainName);
					session.setAttribute("FORCE_LOGIN_CHANGE_PASSWORD", false);
	
					ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
					// isAdmin is set only for admin users of the application domain.
					if (dataProvider.isAdminUser(loginName, domainName) && dataProvider.isApplicationDomain(domainName)) {
						session.setAttribute("isAdmin", true);
					}
					
					// A pending factor ends this request with FACTOR_AUTH~ followed by the factor
					// id, so an id of 2 gives FACTOR_AUTH~2. The next request comes back into
					// login() under the pinned name.
					if (nextFactorId != null) {
						throw new LoginException("FACTOR_AUTH~" + nextFactorId);
					}
				}
				
				// Once the factors are done, a default application account whose forced change is
				// enabled and whose default password is unchanged is sent to the change step. The
				// session records who must change, and the first branch checks that on return.
				if(!CommonUtil.isDemo() && isApplicationDomainUser && isForceLoginChangePasswordEnabled && !isSkipForcePassword){
					org.json.JSONObject userObject = JSONUtil.getJSONObject(adsobject.getProductDataProviderImpl().getAllDefaultAccounts(), "USER_NAME", loginName);
					if(userObject != null && userObject.optBoolean("FORCE_LOGIN_CHANGE_PASSWORD_ENABLED") && !ForcePasswordResetHandler.isDefaultPasswordChanged(userObject)) {
						session.setAttribute("FORCE_LOGIN_CHANGE_PASSWORD", true);
						session.setAttribute("FORCE_CHANGE_LOGIN_NAME", loginName);
						session.setAttribute("FORCE_CHANGE_DOMAIN_NAME", domainName);
						throw new LoginException("FORCE_LOGIN_CHANGE_PASSWORD");
					}
				}
			}
			// Only reached after every step has passed. The AaaLogin row's LOGIN_ID is kept in the
			// session for later requests.
			accountDO = authInterface.createUserPrincipal(request, loginName, serviceName, domainName);
            principal = new UserPrincipal(loginName);
            Row loginRow = accountDO.getRow("AaaLogin");
            Long loginId = (Long) loginRow.get("LOGIN_ID");
            session.setAttribute("ADS_SESSION_LOGIN_ID", loginId);

            // Clears the multi-factor pinning so the next sign-in in this session starts from the
            // first factor.
            removeTFASessionAttributes(session);
        } catch (LoginException le) {
            throw le;
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            throw new LoginException(e.getMessage());
        } finally {
            request.setAttribute("LOGIN_NAME", loginName);
            request.setAttribute("DOMAIN_NAME", domainName);
        }
        return true;
    }

    /**
     * Loads the account through UserHandler and applies the same checks as the DataObject
     * overload.
     */
    public static boolean isValidAccount(String loginName, String serviceName, String domainName) throws Exception {
        return isValidAccount(UserHandler.getAccountDO(loginName, serviceName, domainName));
    }

    /**
     * <p>
     * Helper function to validate the accountDO instance. This includes, verifying
     * the user, user status, account status and password values.
     * </p>
     *
     * @param accountDO
     * @return true when no validation check fails
     * @throws LoginException when the account fails a validation check
     */
    public static boolean isValidAccount(DataObject accountDO) throws LoginException {
        try {
            //Check for the right object
            if (accountDO == null) {
                throw new LoginException("o365.login.authentication_error_account_do_fetched_is_null");
            }
            // Checks that the tables exist before any row is read, so each missing part gets its
            // own error key.
            if (!accountDO.containsTable("AaaAccount")) {
                throw new LoginException("o365.login.authentication_error_no_such_account_configured_for_the_user");
            }
            if (!accountDO.containsTable("AaaUserStatus")) {
                throw new LoginException("o365.login.authentication_error_no_such_user_is_configured");
            }
            if (!accountDO.containsTable("AaaAccountStatus")) {
                throw new LoginException("o365.login.authentication_error_no_such_accnt_configured");
            }
            Row userStatusRow = accountDO.getRow("AaaUserStatus");
            String userStatus = (String) userStatusRow.get("STATUS");
            // The user status is compared ignoring case, while the account statuses DEACTIVATED
            // and LOCKED must match exactly.
            if ("DISABLED".equalsIgnoreCase(userStatus)) {
                throw new LoginException("o365.login.authentication_error_user_is_disabled");
            }
            Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
            String accountStatus = (String) accountStatusRow.get("STATUS");
            if ("DEACTIVATED".equals(accountStatus)) {
                throw new LoginException("o365.login.authentication_error_user_acc_is_deactivated");
            } else if ("LOCKED".equals(accountStatus)) {
                throw new LoginException("o365.login.authentication_error_user_acc_is_locked");
            }
            Row passwordRow = accountDO.getFirstRow("AaaPassword");
            String algorithm = (String) passwordRow.get("ALGORITHM");
            // Only MD5 and bcrypt rows pass. On a successful login, updatePasswordAlgorithm
            // rewrites any non-bcrypt row, such as an MD5 one, as bcrypt.
            if (algorithm == null || (!algorithm.equals("MD5") && !algorithm.equals("bcrypt"))) {
                throw new LoginException("o365.login.authentication_error_unknown_algorithm_only_md5_is_supported");
            }
        } catch (DataAccessException dae) {
            logger.log(Level.INFO, dae.getMessage(), dae);
        }

        return true;
    }

    /**
     * Returns true or throws. It updates loginDetails in place (domainName, upnName), and
     * authenticate() reads those back. It can also bind objectGUID and AD_DOMAIN_NAME properties
     * to the AaaUser row, so a later login finds them already stored.
     */
    public static Boolean isValidADUser(DataObject accountDO, org.json.JSONObject loginDetails, String userName, String userType) throws Exception {
        boolean updateDomainProperty = false;
        String adDomain = null;
        // A stored AD domain is looked up only for the AD_USER role.
        if (userType.equals("AD_USER")) {
            adDomain = UserHandler.getAAAUserPropertyValue("AD_DOMAIN_NAME", (Long) accountDO.getRow("AaaUser").get("USER_ID"));
        }
        // For a UPN login with no stored domain, the exact AD domain is found from the user name
        // and its domain part. If one is found, it is saved further down, after the account passes
        // validation. If none is found, the account is validated as it is.
        if (loginDetails.has("domainType") && loginDetails.optString("domainType", null).equalsIgnoreCase("upn") && adDomain == null) {
            try {
                if (loginDetails.getString("domainName") == null) {
                    throw new Exception("o365.delegation.hdt_config.invalid_ad_domain");
                }
                adDomain = UserHandler.getExactADDomainName(userName, loginDetails.getString("domainName"));
                if (adDomain != null) {
                    updateDomainProperty = true;
                } else {
                    isValidAccount(accountDO);
                }
            } catch (Exception e) {
                // A failure to reach the directory is reported with the server-not-operational
                // key; any other error is rethrown unchanged.
                if (e.getMessage().equalsIgnoreCase("UNABLE_TO_GET_DOMAIN_DETAILS")) {
                    throw new LoginException("o365.login.unable_to_verify_user_since_server_not_operational");
                } else {
                    throw e;
                }
            }
        }
        // A stored or resolved AD domain replaces the domain parsed from the login.
        if (adDomain != null) {
            loginDetails.put("domainName", adDomain);
        }
        Long userId = null;
        if ((loginDetails.has("domainType") && loginDetails.optString("domainType", null).equalsIgnoreCase("sam") && userName.split("\\\\").length > 1) || (loginDetails.has("domainType") && loginDetails.optString("domainType", null).equalsIgnoreCase("upn"))) {
            ArrayList<String> adAttributes = new ArrayList<>();
            adAttributes.add("objectGUID");
            String domainPart;
            String userNamePart;
            String searchKey;
            if (loginDetails.has("domainType") && loginDetails.optString("domainType", null).equalsIgnoreCase("sam")) {
                String[] windowsLogonName = userName.split("\\\\");
                domainPart = windowsLogonName[0];
                userNamePart = windowsLogonName[1];
                searchKey = "sAMAccountName";
                adAttributes.add("userPrincipalName");
            } else {
                domainPart = loginDetails.optString("domainName", null);
                userNamePart = userName;
                searchKey = "userPrincipalName";
            }
            ArrayList attributeList = null;
            try {
                // A NullPointerException is reported as an invalid AD domain, a known server
                // outage as not operational, and anything else as an unknown error.
                attributeList = ADDomainHandler.getADUserAttribute(searchKey, userNamePart, domainPart, adAttributes);
            } catch (NullPointerException e) {
                logger.log(Level.INFO, "Unable to get User attribute for User : " + userName, e);
                throw new LoginException("o365.login.invalid_ad_domain");
            }  catch (Exception e) {
                String errorMessage = e.getMessage();
                if (errorMessage.equalsIgnoreCase("ads.error.native.servers_not_operational") || errorMessage.equalsIgnoreCase("ads.domain_confg.native.failure.given_servers_not_opertional")) {
                    throw new LoginException("o365.login.unable_to_verify_user_since_server_not_operational");
                }
                logger.log(Level.INFO, "Unable to get User attribute for User : " + userName, e);
                throw new Exception("o365.login.unable_to_verify_user_unknown_error_contact_support");
            }
            // With no directory match, AD_USER accounts get the not-found key and all other
            // accounts get the invalid-account key.
            if (attributeList == null || attributeList.size() <= 0) {
                logger.log(Level.INFO, "Unable to get User attribute for User : " + userName);
                if (userType.equals("AD_USER")) {
                    throw new Exception("o365.delegation.hdt_config.ad_user_not_found");
                } else {
                    throw new Exception("o365.login.authentication_error_invalid_account");
                }
            }
            // Only the first search result is used, and only its first objectGUID value.
            java.util.ArrayList uniqueId = (java.util.ArrayList) ((Properties) attributeList.get(0)).get("objectGUID");
            if (uniqueId != null && !uniqueId.isEmpty()) {
                String uniqueIdForUser = (String) uniqueId.get(0);
                // If the GUID is already bound to a user, that user's account replaces the one
                // found by name.
                userId = UserHandler.getUserIdByProperty("objectGUID", uniqueIdForUser);
                if (userId != null) {
                    accountDO = UserHandler.getAccountDo(userId);
                } else {
                    // For an unbound GUID, an AD_USER account that already stores a different
                    // objectGUID is refused. Otherwise the GUID is bound to this account now.
                    if (userType.equals("AD_USER")) {
                        String objectGUID = UserHandler.getAAAUserPropertyValue("objectGUID", (Long) accountDO.getRow("AaaUser").get("USER_ID"));
                        if (objectGUID != null) {
                            throw new LoginException("o365.login.authentication_error_no_such_accnt_configured");
                        }
                        UserHandler.addUserProperty((Long) accountDO.getRow("AaaUser").get("USER_ID"), "objectGUID", uniqueIdForUser);
                    }
                }

                // The UPN is requested only on the SAM path. When present, it replaces the user
                // name and is recorded as upnName for authenticate().
                java.util.ArrayList upn = (java.util.ArrayList) ((Properties) attributeList.get(0)).get("userPrincipalName");
                if (upn != null && !upn.isEmpty()) {
                    userName = (String) upn.get(0);
                    loginDetails.put("upnName", userName);
                }
            }
        }
        boolean validDo = isValidAccount(accountDO);
        if (validDo) {
            // The resolved domain is stored only after validation, and only if no AD_DOMAIN_NAME
            // was added in the meantime.
            if (updateDomainProperty) {
                adDomain = UserHandler.getAAAUserPropertyValue("AD_DOMAIN_NAME", (Long) accountDO.getRow("AaaUser").get("USER_ID"));
                if (adDomain == null) {
                    UserHandler.addUserProperty((Long) accountDO.getRow("AaaUser").get("USER_ID"), "AD_DOMAIN_NAME", loginDetails.getString("domainName"));
                }
            }
            // Makes sure the account has an AaaLogin row for the login and domain parsed from the
            // UPN; if it does not, UserHandler.updateAAALoginProperty fills it in.
            org.json.JSONObject upnDetails = StrUtil.parseUserCredential(loginDetails.optString("domainName"), loginDetails.has("upnName") ? loginDetails.optString("upnName") : userName);
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), upnDetails.optString("loginName"), QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), upnDetails.optString("domainName"), QueryConstants.EQUAL, false));
            Row loginRow = accountDO.getRow("AaaLogin", criteria);
            if (loginRow == null) {
                UserHandler.updateAAALoginProperty(userName, accountDO);
            }
        }
        return true;
    }

    /**
     * Helper method to check the password status of the account and reset it
     * to ACTIVE where allowed.
     *
     * @param accountDO
     * @return Boolean value TRUE unless a BADLOGIN status still blocks the login
     * @throws Exception LoginException while a BADLOGIN status still blocks the login
     */
    public static Boolean validPasswordStatus(DataObject accountDO) throws Exception {
        try {
            if (accountDO.containsTable("AaaPasswordStatus")) {
                // A NEW status is switched to ACTIVE and saved with the current time, so this runs
                // only on the first check.
                String status = (String) accountDO.getFirstValue("AaaPasswordStatus", "STATUS");
                if (status.equals("NEW")) {
                    Row statusRow = accountDO.getFirstRow("AaaPasswordStatus");
                    statusRow.set("STATUS", "ACTIVE");
                    statusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                    accountDO.updateRow(statusRow);
                    accountDO = CommonUtil.getPersistence().update(accountDO);
                } else if (status.equals("BADLOGIN")) {
                    //calculate login timings and reset if possible
                    int interval = (int) accountDO.getFirstValue("AaaPasswordProfile", "UPDATE_INTERVAL");
                    long statusUpdatedTime = (long) accountDO.getFirstValue("AaaPasswordStatus", "UPDATEDTIME");
                    // The interval is in minutes. For example, with 30 the status lasts 30*60*1000
                    // = 1,800,000 ms: a BADLOGIN set at time T blocks logins until the clock
                    // passes T + 1,800,000. A zero or negative interval keeps blocking until
                    // something else resets the status.
                    if (interval == -1 || interval <= 0 || (statusUpdatedTime + (interval * 60 * 1000)) >= System.currentTimeMillis()) {
                        // no positive interval, or the interval added to the status update time
                        // has not yet passed: do not allow to login
                        logger.log(Level.INFO, "current status of user is BADLOGIN. cannot login until reset");
                        throw new LoginException("o365.login.authentication_error_badlogin");
                    } else {
                        // the interval has elapsed, the status can be reset
                        logger.log(Level.FINEST, "time duration has elapsed. The status can be reset as ACTIVE");
                        // Once the lockout has passed, the status is set back to ACTIVE with a
                        // fresh time and saved.
                        Row passStatusRow = accountDO.getFirstRow("AaaPasswordStatus");
                        passStatusRow.set("STATUS", "ACTIVE");
                        passStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
                        accountDO.updateRow(passStatusRow);
                        accountDO = CommonUtil.getPersistence().update(accountDO);
                    }
                }
            }
        } catch (LoginException e) {
            // Only the lockout refusal reaches the caller. Other failures are logged, and the
            // method still returns true.
            throw new LoginException(e.getMessage());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return true;
    }

    /**
     * This method removes the session attributes after Authentication
     *
     * @param httpServletRequest interceptor request
     */
    public static void removeSessionLoginAttributes(HttpServletRequest httpServletRequest) {
        try {
            HttpSession session = httpServletRequest.getSession();
            // authenticate() detects a REST API login only while OAUTH_VERIIFIED_UUID is present
            // and the STATE value matches. Removing these means a later request cannot match the
            // same state again.
            session.removeAttribute("STATEKEY");
            session.removeAttribute("STATE");
            session.removeAttribute("NONCE");
            session.removeAttribute("OAUTH_VERIIFIED_UUID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Returns the chosen authenticator's result. Every failure becomes a LoginException carrying a
     * resource key or a control token. Side effects: it rewrites loginName, domainName and
     * accountDO, writes an audit record, and on success fills the session with the technician's
     * auth object.
     */
    public boolean authenticate() throws LoginException {
        logger.log(Level.INFO, "Authenticator invoked with loginName {0}, domainName {1}", new Object[] { loginName, domainName });
        boolean result = false;
        HttpSession session = request.getSession();
        JSONObject activity = new JSONObject();
        try {
            // Extract domain and loginName from Domain\\Loginname format
            org.json.JSONObject loginDetails = StrUtil.parseUserCredential(domainName, loginName);
            // The names exactly as typed are kept, because the directory bind below uses them
            // rather than the parsed parts.
            String actualLoginName = loginName;
            String actualDomainName = domainName;
            loginName = loginDetails.optString("loginName", null);
            domainName = loginDetails.has("domainName") ? loginDetails.optString("domainName", null) : AuthConstants.O365_AUTHENTICATION;
            // A request counts as a REST API login only when its oauthAuthSuccess parameter equals
            // the session's STATE and a verified UUID is stored.
            boolean isRestAPIAuthentication = request.getParameter("oauthAuthSuccess") != null && request.getParameter("oauthAuthSuccess").equalsIgnoreCase((String) request.getSession().getAttribute("STATE")) && request.getSession().getAttribute("OAUTH_VERIIFIED_UUID") != null;
            // This first lookup uses the "System" service with lowercased names, only to find the
            // role. The account is loaded again below with the caller's service.
            accountDO = UserHandler.getAccountDO(loginDetails.optString("loginName", null).toLowerCase(), "System", loginDetails.optString("domainName", null).toLowerCase());
            String userType = getUserType(accountDO);
            // Directory resolution runs only when REST API auth is disabled and the role is
            // AD_USER or unrecognized.
            if (!Office365Handler.isRestAPIAuthEnabled() && (!userType.equals("O365_USER") && !userType.equals("PRODUCT_USER"))) {
                // Since isValidADUser either returns true or throws, the names are always rebuilt
                // from the UPN and the resolved domain when this point is reached.
                if (isValidADUser(accountDO, loginDetails, actualLoginName, userType)) {
                    actualLoginName = loginDetails.has("upnName") ? loginDetails.optString("upnName") : actualLoginName;
                    actualDomainName = loginDetails.optString("domainName", null);
                    loginDetails = StrUtil.parseUserCredential(actualDomainName, actualLoginName);
                    loginName = loginDetails.optString("loginName", null);
                    domainName = loginDetails.optString("domainName", null);
                }
            }
            // The blocked-user message is built in the user's default language, with the
            // configured BLOCKING_DURATION filled in.
            if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
                request.getSession().removeAttribute("showCaptcha");
                org.json.JSONObject settings = AuthConfigHandler.getBlockUserSettings();
                ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(UserHandler.getUserId(loginName, domainName));
                throw new LoginException(rb.handleGetObject("ads.login.common.error.user_blocked", new String[] { settings.optString("BLOCKING_DURATION", null) }));
            }
            // The captcha is checked only for non-REST logins. A captcha failure is counted as a
            // failed login before it is rethrown.
            if(!isRestAPIAuthentication) {
            	try{
            		if (request.getParameter("IS_FORCE_PASSWORD_RESET") != null && Boolean.parseBoolean(request.getParameter("IS_FORCE_PASSWORD_RESET"))) {
                        request.getSession().setAttribute("EXCLUDE_CAPTCHA", "true");
                    }
                    CaptchaUtil.verifyCaptchaOnLogin(loginName, domainName, request);
                }
                catch(Exception ex){
                    ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, "failure");
                	throw ex;
                }
            }
            // The audit record starts as a success; the failure paths below overwrite STATUS and
            // the activity type.
            activity.put("TARGET", domainName);
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_LOGIN);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.LOGIN);
            activity.put("TECHNICIAN_NAME", loginName);
            activity.put("CLIENT_IP", request.getRemoteHost());
            activity.put("STATUS", "o365.delegation.hdt_audit.success");
            //Get the AccountDO
            accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
            if (!isValidAccount(accountDO)) {
                activity.put("STATUS", "o365.login.authentication_error_invalid_account");
                HDTAuditHandler.updateHDDAudit(activity, false);
                logger.log(Level.INFO, "Authentication failed for loginName {0}, domainName {1}", new Object[] { loginName, domainName });
                throw new LoginException("o365.login.authentication_error_invalid_account");
            }
            //Verified User, now Authenticate
            try {
                Long aaaRoleId = null;
                // A PRODUCT_USER whose stored hash equals the hash of an empty password under its
                // own salt and algorithm is refused before any authenticator runs.
                if (accountDO.containsTable("AaaAuthorizedRole")) {
                    Row aaaAuthorizedRoleRow = accountDO.getFirstRow("AaaAuthorizedRole");
                    aaaRoleId = Long.parseLong(aaaAuthorizedRoleRow.get("ROLE_ID").toString());
                    if (aaaRoleId.equals(AuthUtil.getRoleId("PRODUCT_USER"))) {
                        String emptyPasswrd = "";
                        emptyPasswrd = new String(emptyPasswrd.getBytes("8859_1"), "UTF8");
                        Row passwordRow = accountDO.getFirstRow("AaaPassword");
                        String pwdFrmDB = (String) passwordRow.get("PASSWORD");
                        String salt = (String) passwordRow.get("SALT");
                        String algorithm = (String) passwordRow.get("ALGORITHM");
                        String encPwd = AuthUtil.getEncryptedPassword(emptyPasswrd, salt, algorithm);

                        if (pwdFrmDB.equals(encPwd)) {
                            throw new LoginException("o365.login.authentication_error_mickey_auth_not_supported");
                        }
                    }
                }
                // The order of these checks matters: the domain comes first, then the AD role,
                // then the REST API flag, then the default. For example, an AD_USER in the
                // O365_AUTHENTICATION domain goes to MickeyAuthenticator.
                if (domainName.equals(AuthConstants.O365_AUTHENTICATION)) {
                    result = MickeyAuthenticator.authenticate(loginName, password, domainName, serviceName);
                } else if (AuthUtil.getRoleId("AD_USER").equals(aaaRoleId)) {
                    // When AD authentication is disabled, AD logins are refused unless the
                    // LicenseManager license check allows them.
                    if (ADDomainHandler.isADAuthenticationDisabled() && !LicenseManager.isLog360License()) {
                        throw new LoginException("o365.login.ad_authentication_is_disabled");
                    }
                    result = ADAuthenticator.authenticate(actualLoginName, password, actualDomainName);
                } else if (isRestAPIAuthentication) {
                    result = Office365Authenticator.authenticateByRestAPI(request);
                    removeSessionLoginAttributes(request);
                    // With the IS_M365_TFA_ENABLED parameter off, IS_M365_AUTHENTICATION is set to
                    // true, and login() then skips the factor chain. With the parameter on, the
                    // flag is false and the chain runs.
                    Boolean m365Tfa = Boolean.parseBoolean(CommonUtil.getProductParamValue("IS_M365_TFA_ENABLED"));
                    if (m365Tfa) {
                        session.setAttribute("IS_M365_AUTHENTICATION", false);
                    } else {
                        session.setAttribute("IS_M365_AUTHENTICATION", true);
                    }
                } else {
                    result = Office365Authenticator.authenticate(loginName, password, domainName, serviceName);
                }
				boolean isForceLoginChangePasswordEnabled = ForcePasswordResetHandler.forceUsersToChangePassword();
				// The login name shown from here on is the name stored in the AaaLogin row, not
				// the one typed.
				loginName = accountDO.getFirstRow("AaaLogin").get("NAME").toString();
                request.setAttribute("LOGIN_NAME", loginName);
                request.setAttribute("DOMAIN_NAME", domainName);

				org.json.JSONObject licenseDetails = com.calvodex.ads.fw.license.LicenseManager.getLicenseDetails();
				// Any license code other than R counts as a trial here.
				boolean isTrial = !com.calvodex.ads.fw.license.LicenseManager.getLicenseCode().equals("R");
				boolean canAllowSkip = session.getAttribute("CAN_ALLOW_FORCE_PASSWORD_SKIP") != null ? (boolean)session.getAttribute("CAN_ALLOW_FORCE_PASSWORD_SKIP") : false;
				boolean isSkipForcePassword = request.getParameter("IS_SKIP_FORCE_PASSWORD_RESET") != null ? Boolean.parseBoolean(request.getParameter("IS_SKIP_FORCE_PASSWORD_RESET")): false;
				session.setAttribute("IS_SKIP_FORCE_PASSWORD_CHANGE_LOGIN", isSkipForcePassword);
				// Forced change applies for a registered license, or for a trial with
				// DAYS_TO_EXPIRE of -1. A trial with 30 days left is exempt. It is bypassed only
				// when the session allowed a skip and the request asks for one.
				if(!CommonUtil.isDemo() && isForceLoginChangePasswordEnabled && (!isTrial || licenseDetails.optLong("DAYS_TO_EXPIRE") == -1) && (!canAllowSkip || !isSkipForcePassword)){
					ADSObjectBuilder adsobject = ADSObjectBuilder.getInstance();
					org.json.JSONObject userObject = JSONUtil.getJSONObject(adsobject.getProductDataProviderImpl().getAllDefaultAccounts(), "USER_NAME", loginName);
					if(userObject != null && userObject.optBoolean("FORCE_LOGIN_CHANGE_PASSWORD_ENABLED") && !ForcePasswordResetHandler.isDefaultPasswordChanged(userObject)) {
						session.setAttribute("FORCE_LOGIN_CHANGE_PASSWORD", true);
						session.setAttribute("FORCE_CHANGE_LOGIN_NAME", loginName);
						session.setAttribute("FORCE_CHANGE_DOMAIN_NAME", domainName);
						// The skip offer is made only to trials with DAYS_TO_EXPIRE of -1 when
						// two-factor is off.
						if(isTrial && licenseDetails.optLong("DAYS_TO_EXPIRE") == -1 && !ADSTwoFactorHandler.isTwoFactorAuthEnabled()){
							request.setAttribute("CAN_ALLOW_FORCE_PASSWORD_SKIP", true);
							session.setAttribute("CAN_ALLOW_FORCE_PASSWORD_SKIP", true);
						}
						session.setAttribute("showCaptcha", "false");
	                    session.setAttribute("EXCLUDE_CAPTCHA", "true");
						throw new LoginException("FORCE_LOGIN_CHANGE_PASSWORD");
					}
				}
            } catch (Exception ex) {
                // Failures in the credential stage are counted and audited as LOGON_FAILURE. A
                // forced-change stop is stored under the reset key, but it is still counted as a
                // failure.
                ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, "failure");
                activity.put("STATUS", (ex.getMessage() != null && ex.getMessage().equalsIgnoreCase("FORCE_LOGIN_CHANGE_PASSWORD")) ? "o365.login.authentication_error_force_password_reset" : ex.getMessage());
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.LOGON_FAILURE);
                HDTAuditHandler.updateHDDAudit(activity, false);
                throw ex;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            logger.log(Level.INFO, "Exception occured while authenticating for loginName {0}, domainName {1}", new Object[] { loginName, domainName });
            throw new LoginException(e.getMessage());
        }
        if (result) {
            Long userId = null;
            try {
                Row row = accountDO.getRow("AaaUser");
                userId = (Long) row.get("USER_ID");
                HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
                // The default admin skips the delegation checks. Other technicians must have at
                // least one configured tenant to use.
                if (!authObject.isDefaultAdmin) {
                    DataObject dO = null;
                    if (authObject.delegatedAccounts.size() > 0) {
                        List<String> accounts = DBUtil.getColumnValuesAsArray("O365DelegatedVTenants", "DELEGATED_TENANT", new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL));
                        // Unless "all accounts" is delegated, only licensed account configurations
                        // among the delegated tenants count. With "all accounts", dO stays null
                        // and the check below passes.
                        if (!accounts.contains("o365.admin.technicians.delegated_object.all_accounts")) {
                            Criteria criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "LICENSE_STATUS"), true, QueryConstants.EQUAL);
                            criteria = criteria.and(new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), accounts.toArray(), QueryConstants.IN));
                            dO = CommonUtil.getPersistenceLite().get("O365AccountConfiguration", criteria);
                        }
                    } else {
                        dO = CommonUtil.getPersistenceLite().get("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL));
                    }
                    // An empty result means nothing usable is configured for this technician, so
                    // the login is refused even though the password was correct.
                    if (dO != null && dO.isEmpty()) {
                        throw new LoginException("o365.login.authentication_not_tenant_config");
                    }
                    LicenseManager.getInstance();
                    // Without cross-tenant delegation, a technician needs at least one delegated
                    // account.
                    if (!LicenseManager.isCrossTenantDelegation() && authObject.delegatedAccounts.size() < 1) {
                        throw new LoginException("o365.login.authentication_not_support_standard");
                    }
                }
            } catch (LoginException e) {
                throw e;
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
            try {
                // The success is recorded, and the account is loaded again so the user id and role
                // match the final names.
                ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, "success");
                accountDO = UserHandler.getAccountDO(loginName, serviceName, domainName);
                Row row = accountDO.getRow("AaaUser");
                userId = (Long) row.get("USER_ID");
                Long aaaRoleId = null;
                if (accountDO.containsTable("AaaAuthorizedRole")) {
                    Row aaaAuthorizedRoleRow = accountDO.getFirstRow("AaaAuthorizedRole");
                    aaaRoleId = Long.parseLong(aaaAuthorizedRoleRow.get("ROLE_ID").toString());

                }
                // The credential is stored for technicians outside the O365_AUTHENTICATION domain
                // who do not hold the AD_USER role.
                if (!domainName.equals(AuthConstants.O365_AUTHENTICATION) && !AuthUtil.getRoleId("AD_USER").equals(aaaRoleId)) {
                    JSONObject user = new JSONObject();
                    user.put("USER_ID", userId);
                    user.put("PASSWORD", password);
                    user.put("USER_NAME", loginName);
                    user.put("DOMAIN_NAME", domainName);
                    TechnicianCredential.setTechnicianCredentials(user);
                }
                HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
                // The locale chosen for the user is set on the auth object and copied into
                // AAA_SYSTEM_SETTINGS for later requests.
                authObject.defaultLocale = PersonalizeHandler.getLocaleForUser(userId, request);
                session.setAttribute("HDT_AUTH_OBJECT", authObject);
                session.setAttribute("AAA_SYSTEM_SETTINGS", new JSONObject().put("USER_LOCALE", authObject.defaultLocale));
                session.setAttribute("O365_SESSION_LOGIN_ID", userId);
                HDTAuthHandler.setAuthObject(authObject);
                HDTAuditHandler.updateHDDAudit(activity, false);
            } catch (DataAccessException dae) {
                logger.log(Level.INFO, "Data Access Exception for loginName {0}, domainName {1}", new Object[] { loginName, domainName });
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Maps the account's first authorized role to PRODUCT_USER, O365_USER or AD_USER. It returns
     * INVALID_USER when there is no role table or the role is none of these three.
     */
    public static String getUserType(DataObject accountDO) throws Exception {
        if (accountDO.containsTable("AaaAuthorizedRole")) {
            Row aaaAuthorizedRoleRow = accountDO.getFirstRow("AaaAuthorizedRole");
            Long roleId = Long.parseLong(aaaAuthorizedRoleRow.get("ROLE_ID").toString());
            if (AuthUtil.getRoleId("PRODUCT_USER").equals(roleId)) {
                return "PRODUCT_USER";
            } else if (AuthUtil.getRoleId("O365_USER").equals(roleId)) {
                return "O365_USER";
            } else if (AuthUtil.getRoleId("AD_USER").equals(roleId)) {
                return "AD_USER";
            }
        }
        return "INVALID_USER";
    }

    /**
     * Drops the multi-factor configuration and the pinned names, so the user check at the top of
     * login() no longer pins this session.
     */
    private void removeTFASessionAttributes(HttpSession session) {
        session.removeAttribute("MULTI_FACTOR_AUTH");
        session.removeAttribute("MULTI_FACTOR_LOGIN_NAME");
        session.removeAttribute("MULTI_FACTOR_DOMAIN_NAME");

        session.removeAttribute("TFA_LOGIN_NAME");
        session.removeAttribute("TFA_DOMAIN_NAME");

    }
    
    /**
     * Rewrites a stored non-bcrypt password row as a bcrypt hash of the password just verified.
     * Errors are logged and never thrown, so the login goes on.
     */
    public void updatePasswordAlgorithm(String loginName, String newPassword, String serviceName, String domainName)  throws Exception {
		try{
			if(loginName != null && serviceName != null && domainName != null){
				DataObject accDo=AuthDBUtil.getAccountDO(loginName,serviceName,domainName);	
				Row pwdProfileRow = accDo.getFirstRow("AaaPasswordProfile");
				java.lang.Object workFactor = pwdProfileRow.get("FACTOR");
				// The cost defaults to 12. A positive FACTOR in the password profile overrides it,
				// so FACTOR 10 gives gensalt(10), while a null or 0 FACTOR keeps 12.
				int workload = 12;
				if(workFactor != null && Integer.parseInt(workFactor.toString()) > 0){
					workload = Integer.parseInt(workFactor.toString());
				}
				String salt = null;
				Row passwordRow = accDo.getFirstRow("AaaPassword");
				String algo = (String) passwordRow.get("ALGORITHM");
				// Rows already in bcrypt are left alone, so the rewrite happens once per account;
				// the cost used is also stored in the row's FACTOR.
				if(!algo.equalsIgnoreCase("bcrypt")) {
					salt = BCrypt.gensalt(workload);
					passwordRow.set("FACTOR", workload);
					String hashed_password = AuthUtil.getEncryptedPassword(newPassword, salt, "bcrypt");
					logger.info("password's algorithm successfully updated");
					passwordRow.set("ALGORITHM", "bcrypt");
					passwordRow.set("PASSWORD", hashed_password);
					passwordRow.set("SALT", salt);
					passwordRow.set("CREATEDTIME", System.currentTimeMillis());
					accDo.updateRow(passwordRow);
					CommonUtil.getPersistenceLite().update(accDo);
					logger.info("password's updated for default technicians " + loginName);
				}
		    }
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Error in updatePasswordAlgorithm ",e);
		}
	}
}
