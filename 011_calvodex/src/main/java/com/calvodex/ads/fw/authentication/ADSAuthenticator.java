/*
 * Runs a JAAS-style login that can span several requests in one session: login() gathers
 * credentials through callbacks, checks them against any multi-factor login already in progress,
 * and then takes one of two paths. It either completes a forced password change or validates the
 * current factor's auth rule and calls the subclass's authenticate(). Progress lives in
 * HttpSession attributes: the factor map, the pinned login and domain names, and the validity and
 * password-change flags. A repeated login() call therefore resumes from the step the last one
 * reached. A pending factor or a required password change is reported by throwing a LoginException
 * whose message is a code such as "FACTOR_AUTH~<id>" rather than an error key. The principal is
 * built and the multi-factor attributes are cleared only after every step passes.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.UserPrincipal;
import com.adventnet.authentication.callback.DomainCallback;
import com.adventnet.authentication.callback.ServiceCallback;
import com.adventnet.authentication.callback.ServletCallback;
import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.onpremise.passwordpolicy.PasswordPolicyHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public abstract class ADSAuthenticator extends Authenticator
{

    /**
     * Used only by the catch-all exception path in login(); every other log call goes through the
     * inherited logger.
     */
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Domain name that marks application-local accounts; any other domain value is treated as an
     * external directory domain by login() and by ADSDefaultAuthenticator.
     */
    public static final String ADS_AUTHENTICATION = CommonUtil.getApplicationDomainName();
    public static final String DEFAULT_SERVICE_NAME = "System";

    /**
     * Set by each login() call from the servlet request and read throughout the rest of that call.
     */
    public HttpSession session = null;
    public static String className = null;
    public static String authRule = null;

    /**
     * Resolved once when the class loads; login() instantiates this class by reflection on every
     * call and uses it as the ADSAuthInterface.
     */
    static
    {
        className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");
    }

    /**
     * Keeps only the subject and callback handler; sharedState and options are logged but not
     * stored.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
    {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        logger.log(Level.FINEST, "intialized with subject : {0}, cbh : {1}, sharedState : {2} & options : {3}",
                new Object[]
                {
                    subject, callbackHandler, sharedState, options
                });
    }

    /**
     * Returns true only when every step passes, and false only when authenticate() returns false.
     * Every other outcome is a thrown LoginException whose message is a resource key or a control
     * code.
     */
    public boolean login() throws LoginException
    {
        boolean result = false;
        try
        {
            if (this.callbackHandler == null)
            {
                throw new LoginException("No callbackHandler specified");
            }

            // The handler fills these five callbacks in place, and the reads below depend on this
            // exact index order.
            Callback[] callbacks = new Callback[5];
            callbacks[0] = new javax.security.auth.callback.NameCallback("Login name : ", "loginname");
            callbacks[1] = new javax.security.auth.callback.PasswordCallback("Password : ", false);
            callbacks[2] = new ServiceCallback();
            callbacks[3] = new ServletCallback();
            callbacks[4] = new DomainCallback();
            try
            {
                this.callbackHandler.handle(callbacks);
                this.loginName = ((javax.security.auth.callback.NameCallback) callbacks[0]).getName();
                // If the handler leaves the password unset, this line throws, and the catch below
                // turns that into a LoginException.
                this.password = new String(((javax.security.auth.callback.PasswordCallback) callbacks[1]).getPassword());
                this.serviceName = ((ServiceCallback) callbacks[2]).getServiceName();
                this.request = ((ServletCallback) callbacks[3]).getHttpServletRequest();
                this.domainName = ((DomainCallback) callbacks[4]).getDomainName();
                logger.log(Level.FINE, "domainName :: [{0}]", this.domainName);
                // Without a servlet request, the local host name stands in for both the server and
                // the client host.
                this.serverHostName = (request == null) ? AuthUtil.getLocalHostName() : request.getServerName();
                this.hostName = (request == null) ? serverHostName : request.getRemoteHost();
                logger.log(Level.FINEST, "loginName obtained via callbacks are : {0}", loginName);
            }
            catch (Exception ex)
            {
                // The cause is logged here, but the thrown exception carries only a generic
                // message.
                logger.log(Level.SEVERE, "Error occured while handling callbacks: ", ex);
                throw new LoginException("Error occured while handling callbacks");
            }
            session = request.getSession();
            // Once a factor has succeeded, the session pins the login and domain names. A later
            // request naming a different user (compared case-insensitively) invalidates the
            // session. The names are reset to the pinned values first, so the finally block
            // reports the user whose login was in progress.
            if (session.getAttribute("MULTI_FACTOR_LOGIN_NAME") != null || session.getAttribute("MULTI_FACTOR_DOMAIN_NAME") != null)
            {
                String authLoginName = (String) session.getAttribute("MULTI_FACTOR_LOGIN_NAME");
                String authDomainName = (String) session.getAttribute("MULTI_FACTOR_DOMAIN_NAME");

                if (!loginName.equalsIgnoreCase(authLoginName) || !domainName.equalsIgnoreCase(authDomainName))
                {
                    this.loginName = authLoginName;
                    this.domainName = authDomainName;
                    session.invalidate();
                    throw new LoginException("ads.login.session_attrib_differs_exception");
                }
            }
            // Absent flags count as false; the SAML flag is stored as a String and parsed, unlike
            // the custom-SSO flag.
            Boolean isCustomSSOCompleted = (session.getAttribute("CUSTOM_SSO_AUTH_COMPLETED") == null) ? false : (Boolean) session.getAttribute("CUSTOM_SSO_AUTH_COMPLETED");
            Boolean isSAMLLoginCompleted = (session.getAttribute("IS_LOGIN_VIA_SAML") == null ? false : Boolean.parseBoolean((String) session.getAttribute("IS_LOGIN_VIA_SAML")));
            // Directory-domain users who did not arrive through SAML or custom SSO are refused
            // when SAML is enabled and forced. Application-domain users are never affected by this
            // check.
            if (this.domainName != null && !(ADS_AUTHENTICATION.equals(this.domainName)) && !isSAMLLoginCompleted && !isCustomSSOCompleted)//No i18n
            {
                boolean forceSAMLLogin = SAMLIDPAuthHandler.isSAMLEnabled() && SAMLIDPAuthHandler.isForceSAMLLogin();
                if (forceSAMLLogin)
                {
                    throw new LoginException("ads.login.common.error.domain_login_restricted");
                }
            }

            // A local variable that shadows the static field. It must match either the
            // forced-reset rule or one of the current factor's auth objects.
            String authRule = request.getParameter("AUTHRULE_NAME");

            Class classToInvoke = Class.forName(className);
            ADSAuthInterface authInterface = (ADSAuthInterface) classToInvoke.newInstance();
            TreeMap<Long, JSONObject> multiFactorAuth = null;
            // The factor map is built once per session and reused, so completion marks set in one
            // request are seen in the next.
            if (session.getAttribute("MULTI_FACTOR_AUTH") == null)
            {
                multiFactorAuth = ADSAuthenticatorUtil.getMultiFactorConfig();
                session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
            }
            else
            {
                multiFactorAuth = (TreeMap) session.getAttribute("MULTI_FACTOR_AUTH");
            }
            // Returns the pending factor id, or null when none is pending, which the next lines
            // treat as multi-factor being complete.
            Long currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);

            // Refreshed before the force-reset settings below are read.
            ForcePasswordResetUtil.refreshDataSet();
            ADSObjectBuilder adsobject = ADSObjectBuilder.getInstance();
            // Users without two-factor enabled count as complete; otherwise completion requires
            // that no factor is still pending.
            boolean multiFactorAuthCompleted = ADSTwoFactorHandler.isTwoFactorAuthEnabled(this.loginName, this.domainName) ? currentAuthFactor == null : true;
            boolean isApplicationDomainUser = ADS_AUTHENTICATION.equals(this.domainName);
            boolean isForceLoginChangePasswordEnabled = ForcePasswordResetHandler.forceUsersToChangePassword();
            boolean changePasswordSuccess = session.getAttribute("CHANGE_PASSWORD_SUCCESS") != null ? (boolean) session.getAttribute("CHANGE_PASSWORD_SUCCESS") : false;
            boolean forceLoginChangePassword = session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") != null ? (boolean) session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") : false;

            // Taken when an application-domain user returns from the forced password-change step
            // with multi-factor done. Only the session flags decide between finishing the change
            // and rejecting the login.
            if (isApplicationDomainUser && isForceLoginChangePasswordEnabled && multiFactorAuthCompleted && (changePasswordSuccess || forceLoginChangePassword))
            {
                if (changePasswordSuccess)
                {
                    // After a successful change, the user must authenticate through the
                    // reset-password auth rule. EXCLUDE_CAPTCHA is set before authenticate() runs.
                    if (authRule.equals(ForcePasswordResetUtil.getResetPasswordParamValue("AUTHRULENAME")))
                    {
                        session.setAttribute("EXCLUDE_CAPTCHA", "true");//No I18N
                        result = this.authenticate();
                        // The mapping is applied after authenticate() because authenticate() may
                        // rewrite domainName.
                        domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);
                        if (!result)
                        {
                            return false;
                        }
                    }
                    else
                    {
                        throw new LoginException("ads.login.page.invalid_auth_rule");
                    }
                    // Clears the success marker and the names pinned for the forced change;
                    // FORCE_LOGIN_CHANGE_PASSWORD itself is not removed here.
                    session.removeAttribute("FORCE_CHANGE_LOGIN_NAME");
                    session.removeAttribute("FORCE_CHANGE_DOMAIN_NAME");
                    session.removeAttribute("CHANGE_PASSWORD_SUCCESS");
                    PasswordPolicyHandler.setActivePasswordStatus(loginName, serviceName, domainName);
                }
                else if (forceLoginChangePassword)
                {
                    // The change is still pending, so every login attempt is refused until it
                    // succeeds.
                    throw new LoginException("FORCE_LOGIN_CHANGE_PASSWORD");
                }
            }
            else
            {
                // Normal path: the submitted rule must belong to the auth objects configured for
                // the current factor.
                List<ADSAuthDO> authDOs = (List) multiFactorAuth.get(currentAuthFactor).get("AUTHDO_LIST");
                if (!ADSAuthenticatorUtil.isValidAuthRule(authDOs, authRule))
                {
                    throw new LoginException("ads.login.page.invalid_auth_rule");
                }
                // Restricted accounts are rejected before any credential check.
                if (adsobject.getProductDataProviderImpl().isAccessRestricted(this.loginName, this.domainName))
                {
                    throw new javax.security.auth.login.LoginException("ads.login.page.complete_admin_security_actions");
                }
                result = this.authenticate();
                domainName = ADSAuthenticatorUtil.getAAAMappingDomainName(domainName);
                if (!result)
                {
                    return false;
                }

                // The user-validity check runs once per multi-factor login and is skipped on later
                // factors of the same user.
                if (session.getAttribute("MULTI_FACTOR_LOGIN_NAME") == null || session.getAttribute("IS_VALID_USER") == null || (boolean) session.getAttribute("IS_VALID_USER") == false) //No I18N
                {
                    boolean isValidUser = authInterface.isValidUser(this.loginName, this.domainName);
                    if (!isValidUser)
                    {
                        throw new LoginException("ads.login.invalid_user_exception");
                    }
                    else
                    {
                        session.setAttribute("IS_VALID_USER", true);
                    }
                }

                // Factor bookkeeping applies to directory-domain users, or to everyone when forced
                // two-factor is on. Other application-domain users go straight to the password
                // checks.
                if (!ADS_AUTHENTICATION.equals(this.domainName) || ADSTwoFactorHandler.isForceTFAEnabled())
                {
                    // The current factor is marked done before the next one is looked up, so the
                    // lookup sees the updated map.
                    ADSAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, currentAuthFactor, Boolean.TRUE);
                    Long nextFactorId = ADSAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, this.loginName, this.domainName);

                    Boolean isCustomTwoFactorAuthenticated = session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") != null ? (Boolean) session.getAttribute("CUSTOM_SSO_TWO_FACTOR_AUTHENTICATED") : false;
                    Boolean skipTwoFactorAuthentication = session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION") != null ? (Boolean) session.getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION") : false;
                    // When custom SSO already performed two-factor, or the skip flag is set, the
                    // second factor is marked done. The next factor is then recomputed from the
                    // same current factor against the updated map.
                    if ((isCustomTwoFactorAuthenticated || skipTwoFactorAuthentication) && ADSAuthenticatorUtil.SECOND_FACTOR_AUTH.equals(nextFactorId))
                    {
                        ADSAuthenticatorUtil.setCurrentAuthFactorStatus(multiFactorAuth, nextFactorId, Boolean.TRUE);
                        nextFactorId = ADSAuthenticatorUtil.getNextFactorAuth(multiFactorAuth, currentAuthFactor, this.loginName, this.domainName);
                    }

                    // Stores the map and pins the user. This is what makes the name check near the
                    // top of login() reject a switched user on later factors.
                    session.setAttribute("MULTI_FACTOR_AUTH", multiFactorAuth);
                    session.setAttribute("MULTI_FACTOR_LOGIN_NAME", this.loginName);
                    session.setAttribute("MULTI_FACTOR_DOMAIN_NAME", this.domainName);

                    session.setAttribute("TFA_LOGIN_NAME", this.loginName);
                    session.setAttribute("TFA_DOMAIN_NAME", this.domainName);

                    ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
                    // The admin flag is set only for admin users of the application domain.
                    if (dataProvider.isAdminUser(this.loginName, this.domainName) && dataProvider.isApplicationDomain(this.domainName))
                    {
                        session.setAttribute("isAdmin", true);//No I18N
                    }

                    // More factors are pending, so login stops with a code such as
                    // "FACTOR_AUTH~2". The saved session state lets the next login() resume at
                    // that factor.
                    if (nextFactorId != null)
                    {
                        throw new LoginException("FACTOR_AUTH~" + nextFactorId);
                    }
                }

                // Password-state checks run for application-domain users outside demo mode.
                if (!CommonUtil.isDemo() && isApplicationDomainUser)
                {
                    boolean isForceLoginChangePwd = false;
                    if (isForceLoginChangePasswordEnabled)
                    {
                        // A forced change applies only to a default account that is flagged for it
                        // and still has its default password.
                        JSONObject userObject = JSONUtil.getJSONObject(adsobject.getProductDataProviderImpl().getAllDefaultAccounts(), "USER_NAME", this.loginName);
                        if (userObject != null && userObject.optBoolean("FORCE_LOGIN_CHANGE_PASSWORD_ENABLED") && !ForcePasswordResetHandler.isDefaultPasswordChanged(userObject))//No I18N
                        {
                            isForceLoginChangePwd = true;
                        }
                    }

                    // A policy failure does not fail the login outright; it becomes a forced
                    // change and is marked in the session.
                    if (FeatureUtil.isFeatureEnabled("PASSWORD_POLICY"))//No i18N
                    {
                        try
                        {
                            PasswordPolicyHandler.validatePassword(this.loginName, this.domainName, this.serviceName);
                        }
                        catch (LoginException ex)
                        {
                            logger.log(Level.SEVERE, "Login Exception due to: ", ex);
                            isForceLoginChangePwd = true;
                            session.setAttribute("PASSWORD_POLICY_VALIDATION_FAILED", true);//No i18N
                        }
                    }

                    // These attributes steer the next request into the forced-change branch above
                    // and into the reset page chosen by the servlet.
                    if (isForceLoginChangePwd)
                    {
                        session.setAttribute("FORCE_LOGIN_CHANGE_PASSWORD", true);//No i18N
                        session.setAttribute("FORCE_CHANGE_LOGIN_NAME", this.loginName);//No i18N
                        session.setAttribute("FORCE_CHANGE_DOMAIN_NAME", this.domainName);//No i18N
                        throw new LoginException("FORCE_LOGIN_CHANGE_PASSWORD");
                    }
                }

            }

            // Looked up before the principal is created; a null id leads to the enrollment call
            // below.
            Long userId = CommonUtil.getUserId(loginName, domainName);
            this.accountDO = authInterface.createUserPrincipal(request, this.loginName, this.serviceName, this.domainName);
            this.principal = new UserPrincipal(loginName);

            // The LOGIN_ID from the account's AaaLogin row is kept in the session.
            Row loginRow = accountDO.getRow("AaaLogin");
            Long loginId = (Long) loginRow.get("LOGIN_ID");
            session.setAttribute("ADS_SESSION_LOGIN_ID", loginId);
            // Multi-factor progress is cleared only after full success, so the next login starts
            // from the first factor.
            removeTFASessionAttributes(session);

            if (userId == null)
            {
                MFAMigrationHandler.handleTFAUserEnroll(this.loginName, this.domainName);
            }
        }
        catch (LoginException le)
        {
            throw le;
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "", e);
            throw new LoginException("ads.login.common.error.invalid_login");
        }
        finally
        {
            // Runs on success and failure alike, so the login page always gets the names,
            // including pinned ones restored after a mismatch.
            request.setAttribute("LOGIN_NAME", this.loginName);
            request.setAttribute("DOMAIN_NAME", this.domainName);
        }
        result = true;
        return result;
    }

    /**
     * Removes only the progress and pinning attributes; IS_VALID_USER, isAdmin and the
     * password-change flags stay in the session.
     */
    private void removeTFASessionAttributes(HttpSession session)
    {
        session.removeAttribute("MULTI_FACTOR_AUTH");
        session.removeAttribute("MULTI_FACTOR_LOGIN_NAME");
        session.removeAttribute("MULTI_FACTOR_DOMAIN_NAME");
        session.removeAttribute("TFA_LOGIN_NAME");
        session.removeAttribute("TFA_DOMAIN_NAME");
    }
}
