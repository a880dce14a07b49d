package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.api.AuthenticationAPIErrorHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.captcha.CaptchaUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;

import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

/**
 * Login module of the product: a login of the product's own authentication is checked against its
 * stored password, a domain login by a bind to Active Directory; either way the login must have a
 * product account that is enabled. Subclasses sign users in by smart card, SAML or the REST API
 * and reuse the account checks, the domain user check and the session set-up here. As a login
 * module it signs in through ADSAuthenticator.login(), which sends a domain account on to its
 * further factors and builds the session with ADMPAuthImpl.createUserPrincipal.
 */
public class ADMPADAuthenticator extends ADSAuthenticator {

    /**
     * Each sign-in method replaces this per request, because isProductAuthentication also matches
     * the display name from this bundle.
     */
    protected AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    /**
     * On by default; callers that have no captcha to show turn it off before signing in.
     */
    private boolean isCaptchaVerificationRequired = true;

    public void setIsCaptchaVerificationRequired(boolean isCaptchaVerificationRequired) {
        this.isCaptchaVerificationRequired = isCaptchaVerificationRequired;
    }

    @Override
    public boolean authenticate() throws LoginException {
        return authenticate(true);
    }

    /**
     * Checks the login name and password. An interactive (browser) login is refused while the
     * login already has a session and concurrent logins are disabled; REST API callers pass false.
     */
    public boolean authenticate(boolean isInteractiveLogin) throws LoginException {
        // Must run before resolveLoginAndDomain, whose product-login test compares against text
        // from this bundle.
        if (request != null) {
            rb = ResourceBundleMgr.getInstance().getBundle(request);
        }
        // Checked before resolveLoginAndDomain, which trims loginName and would fail on null.
        if (loginName == null || loginName.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
        }
        resolveLoginAndDomain();
        if (isCaptchaVerificationRequired) {
            // The captcha check and the block check both come before the password is looked at.
            CaptchaUtil.verifyCaptchaOnLogin(loginName, domainName, request);
        }
        if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
            throw new LoginException("admp.login.common.error.user_blocked");
        }
        boolean result;
        if (isProductAuthentication(domainName)) {
            result = productAuthenticate();
        } else {
            result = domainAuthenticate();
        }
        // Runs only after a successful check, because it reads the login row from the accountDO
        // that the check loaded.
        if (result && isInteractiveLogin) {
            checkConcurrentLogin();
        }
        return result;
    }

    /**
     * Signs in a login that a trusted product vouches for (the caller has checked the product's
     * trust); no password is asked, but the login must have an enabled product account.
     */
    public boolean authenticateWithAPIKey() throws LoginException {
        if (request != null) {
            rb = ResourceBundleMgr.getInstance().getBundle(request);
        }
        resolveLoginAndDomain();
        // Only domain logins are refused while access to the product is disabled, as in
        // domainAuthenticate; product logins still get in.
        if (!isProductAuthentication(domainName) && CommonUtil.isAccessToProductDisabled()) {
            throw new LoginException("admp.login.statmsg_pls_inform_admin_to_complete_security_actions");
        }
        loadAccount();
        return true;
    }

    /**
     * Signs in the login named by a SAML assertion the identity provider flow has verified; SAML
     * login must be enabled and the login must have an enabled product account.
     */
    public boolean authenticateForSAML() throws Exception {
        if (request != null) {
            rb = ResourceBundleMgr.getInstance().getBundle(request);
        }
        // SAML enablement is checked before the login is resolved, so a disabled setup fails the
        // same way for every login.
        if (!SAMLIDPAuthHandler.isSAMLEnabled()) {
            throw new LoginException("ads.admin.saml.sso_is_disabled");
        }
        resolveLoginAndDomain();
        if (!isProductAuthentication(domainName) && CommonUtil.isAccessToProductDisabled()) {
            throw new LoginException("admp.login.statmsg_pls_inform_admin_to_complete_security_actions");
        }
        loadAccount();
        return true;
    }

    /**
     * Whether the user is a user of a domain the product manages: the domain (DNS and flat name)
     * is configured and the user, by logon name, is in the product's copy of it and not deleted
     * there.
     */
    public static boolean isvalidDomainUser(String loginName, String serviceName, String domainName, String domainFlatName) throws LoginException {
        // A missing name or domain only means "not a user"; an unknown or mismatched domain throws
        // instead.
        if (loginName == null || domainName == null) {
            return false;
        }
        Properties domainProps = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
        if (domainProps == null || domainProps.isEmpty()) {
            throw new LoginException("ads.login.authentication_error_invalid_domain");
        }
        // A null flat name skips this comparison.
        if (domainFlatName != null && !domainFlatName.equalsIgnoreCase(domainProps.getProperty("DOMAIN_FLAT_NAME"))) {
            throw new LoginException("ads.login.authentication_error_invalid_domain");
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), loginName, QueryConstants.EQUAL, false)
                    .and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainProps.getProperty("DOMAIN_NAME"), QueryConstants.EQUAL, false));
            DataObject userObj = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", criteria);
            if (userObj.isEmpty()) {
                logger.log(Level.INFO, "User " + loginName + " of " + domainName + " (" + serviceName + ") is not known");
                return false;
            }
            Object isDeleted = userObj.getFirstRow("ADSMUserGeneralDetails").get("IS_DELETED");
            return isDeleted == null || "1".equals(isDeleted.toString());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not check the user " + loginName + " of " + domainName, e);
            throw new LoginException("admp.login.statmsg_error_occured_fetching_details");
        }
    }

    /**
     * The resource key to show for a failed login: error codes of the REST API and the framework's
     * invalid-login and blocked-user texts map to their keys, anything else is passed on.
     */
    public static String getErrorMessage(String message) {
        // Null, blank and both invalid-login codes all give the same invalid-login text.
        if (message == null || message.trim().isEmpty() || message.equals("invalid_login")
                || message.equals("ads.login.common.error.invalid_login")) {
            return "admp.login.statmsg_invalid_loginname_pwd";
        }
        if (message.equals("ads.login.common.error.user_blocked")) {
            return "admp.login.common.error.user_blocked";
        }
        // An eight-digit message is a REST API status code; a code without a STATUS_MESSAGE is
        // returned as the digits.
        if (message.matches("\\d{8}")) {
            Properties status = new AuthenticationAPIErrorHandler().getAPIStatusForAuthentication(message);
            if (status != null && status.getProperty("STATUS_MESSAGE") != null) {
                return status.getProperty("STATUS_MESSAGE");
            }
        }
        return message;
    }

    /**
     * Puts the signed-in login into the session: its id (ADMP_SESSION_LOGIN_ID) and, unless the
     * session already has one, its authorization object (ADMP_AUTH_OBJECT) with the domains, OUs
     * and actions delegated to it.
     */
    public static void setSessionAttributes(HttpSession session, Long loginId) {
        session.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
        // An authorization object already in the session is kept, even one built for another login
        // id.
        if (session.getAttribute("ADMP_AUTH_OBJECT") == null) {
            session.setAttribute("ADMP_AUTH_OBJECT", new ADMPAuthObject(loginId));
        }
    }

    /**
     * Splits "DOMAIN\\user" and "user@domain" into logon name and domain; a login without a
     * domain belongs to the product's own authentication. A domain login gets the domain's DNS
     * name.
     */
    private void resolveLoginAndDomain() throws LoginException {
        loginName = loginName.trim();
        // The backslash form is tested first, so "CORP\jdoe@x" splits at the backslash into flat
        // name CORP and login "jdoe@x".
        int backSlashIndex = loginName.indexOf('\\');
        int atIndex = loginName.indexOf('@');
        Properties domainProps = null;
        if (backSlashIndex != -1) {
            domainProps = DomainUtil.getDomainDetails(loginName.substring(0, backSlashIndex), "DOMAIN_FLAT_NAME");
            loginName = loginName.substring(backSlashIndex + 1);
        } else if (isProductAuthentication(domainName)) {
            domainName = ADSAuthenticator.ADS_AUTHENTICATION;
            return;
        } else if (atIndex != -1) {
            // The "user@domain" form goes through the directory copy: the logon name becomes
            // SAM_ACCOUNT_NAME when there is one, and the domain comes from the user's entry, not
            // from the text after '@'.
            Properties loginUserProp = DirectoryObjectAPI.getInstance().getLoginUserDetails(loginName);
            if (loginUserProp == null || loginUserProp.isEmpty()) {
                throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
            }
            if (loginUserProp.get("SAM_ACCOUNT_NAME") != null) {
                loginName = (String) loginUserProp.get("SAM_ACCOUNT_NAME");
            }
            domainProps = DomainUtil.getDomainDetails((String) loginUserProp.get("DOMAIN_NAME"), "DOMAIN_NAME");
        } else if (domainName == null || domainName.isEmpty()) {
            domainName = ADSAuthenticator.ADS_AUTHENTICATION;
            return;
        } else {
            domainProps = DomainUtil.getDomainDetails(domainName);
        }
        // Every domain path ends here, and domainName becomes the DNS name; "CORP\jdoe" leaves
        // with the DNS name of the domain whose flat name is CORP.
        if (domainProps == null || domainProps.getProperty("DOMAIN_NAME") == null) {
            throw new LoginException("ads.login.authentication_error_invalid_domain");
        }
        domainName = domainProps.getProperty("DOMAIN_NAME");
    }

    private boolean isProductAuthentication(String domain) {
        // Accepts either the internal constant or the display name in the current bundle.
        return domain != null && (domain.equals(ADSAuthenticator.ADS_AUTHENTICATION)
                || domain.equals(rb.getString("admp.login.domain_name_admp_authentication")));
    }

    /**
     * A product login: the password is hashed with the stored salt and algorithm and compared to
     * the stored hash; each attempt counts towards blocking the user.
     */
    private boolean productAuthenticate() throws LoginException {
        try {
            // Account status is checked before the password, so a missing, disabled or locked
            // account is reported without a comparison and without a counted attempt.
            accountDO = ADAuthHandler.getAccountDO(loginName, ADSAuthenticator.ADS_AUTHENTICATION, serviceName);
            checkAccountStatus();
            if (!accountDO.containsTable("AaaPassword")) {
                throw new LoginException("admp.login.statmsg_no_pwd_configured_for_ths_accnt");
            }
            Row pwdRow = accountDO.getFirstRow("AaaPassword");
            // The hash is recomputed with the stored salt and algorithm; a null result never
            // matches.
            String encPwd = AuthUtil.getEncryptedPassword(password, (String) pwdRow.get("SALT"), (String) pwdRow.get("ALGORITHM"));
            boolean result = encPwd != null && encPwd.equals(pwdRow.get("PASSWORD"));
            // Every compared attempt, good or bad, is recorded towards blocking before the result
            // is acted on.
            ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, result ? "success" : "failure");
            if (!result) {
                throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
            }
            return true;
        } catch (LoginException le) {
            throw le;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not check the password of " + loginName, e);
            throw new LoginException("admp.login.statmsg_error_occured_fetching_details");
        }
    }

    /**
     * A domain login: the password is checked by a bind to the domain, then the user must be a
     * user of the domain with an enabled product account. The password is kept as the login's
     * session credential, for the domain operations it runs with its own account.
     */
    private boolean domainAuthenticate() throws LoginException {
        // Checked before the bind, so no attempt is recorded while access is disabled.
        if (CommonUtil.isAccessToProductDisabled()) {
            throw new LoginException("admp.login.statmsg_pls_inform_admin_to_complete_security_actions");
        }
        boolean isValid;
        try {
            isValid = ADHandler.authenticateUser(domainName, loginName, password);
        } catch (Exception e) {
            logger.log(Level.INFO, "Bind of " + loginName + " to " + domainName + " failed: " + e.getMessage());
            isValid = false;
        }
        // A working bind is recorded as a success even if the account checks below then refuse the
        // login.
        ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, isValid ? "success" : "failure");
        if (!isValid) {
            throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
        }
        loadAccount();
        Row loginRow = getLoginRow();
        // Stored only after all the account checks have passed.
        ADMPUserHandler.setUserPersonalDetails((Long) loginRow.get("LOGIN_ID"), "ADMP_SESSION_LOGIN_PWD", password);
        return true;
    }

    /**
     * Reads the account of the login into accountDO and checks it is enabled; a domain login must
     * also be a user of the domain.
     */
    private void loadAccount() throws LoginException {
        try {
            if (isProductAuthentication(domainName)) {
                accountDO = ADAuthHandler.getAccountDO(loginName, ADSAuthenticator.ADS_AUTHENTICATION, serviceName);
            } else {
                // If no domain details come back, the resulting exception ends in the generic
                // fetch error. Domain accounts are read under the flat name, which the lookup
                // below passes as the domain.
                String domainFlatName = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME").getProperty("DOMAIN_FLAT_NAME");
                if (!isvalidDomainUser(loginName, serviceName, domainName, domainFlatName)) {
                    throw new LoginException("admp.login.statmsg_no_such_user_configured");
                }
                accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
            }
        } catch (LoginException le) {
            throw le;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not read the account of " + loginName, e);
            throw new LoginException("admp.login.statmsg_error_occured_fetching_details");
        }
        checkAccountStatus();
    }

    private void checkAccountStatus() throws LoginException {
        try {
            // Any of these conditions means the login has no account to sign in with.
            if (accountDO == null || accountDO.isEmpty() || !accountDO.containsTable("AaaAccount")) {
                throw new LoginException("admp.login.statmsg_no_such_accnt_configured_for_user");
            }
            // A missing status table means no restriction of that kind.
            if (accountDO.containsTable("AaaUserStatus")
                    && "DISABLED".equalsIgnoreCase((String) accountDO.getFirstRow("AaaUserStatus").get("STATUS"))) {
                throw new LoginException("admp.login.statmsg_user_disabled_in_admp");
            }
            // Any other account status, or none, lets the login through.
            if (accountDO.containsTable("AaaAccountStatus")) {
                String accountStatus = (String) accountDO.getFirstRow("AaaAccountStatus").get("STATUS");
                if ("DEACTIVATED".equalsIgnoreCase(accountStatus)) {
                    throw new LoginException("admp.login.statmsg_user_accnt_disabled_in_admp");
                } else if ("LOCKED".equalsIgnoreCase(accountStatus)) {
                    throw new LoginException("admp.login.statmsg_user_accnt_locked_in_admp");
                } else if ("FORCEDOUT".equalsIgnoreCase(accountStatus)) {
                    throw new LoginException("admp.login.statmsg_user_forced_out_in_admp");
                }
            }
        } catch (LoginException le) {
            throw le;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not read the account status of " + loginName, e);
            throw new LoginException("admp.login.statmsg_error_occured_fetching_details");
        }
    }

    private Row getLoginRow() throws LoginException {
        try {
            // Any failure reading the row is reported as a missing account.
            return accountDO.getFirstRow("AaaLogin");
        } catch (Exception e) {
            throw new LoginException("admp.login.statmsg_no_such_accnt_configured_for_user");
        }
    }

    /**
     * With concurrent logins disabled, a login other than the built-in admin that already has a
     * session is refused.
     */
    private void checkConcurrentLogin() throws LoginException {
        Row loginRow = getLoginRow();
        Long loginId = (Long) loginRow.get("LOGIN_ID");
        // The built-in admin is never refused; an unset DISABLE_CONCURRENT_LOGIN parses as false,
        // so concurrent logins are allowed by default.
        if (!CommonUtil.ADMIN_LOGIN_ID.equals(loginId)
                && Boolean.parseBoolean(ADSMPersUtil.getLogonParameter("DISABLE_CONCURRENT_LOGIN"))
                && HelpdeskUtil.isUserAlreadyLoggedIn((Long) loginRow.get("USER_ID"))) {
            throw new LoginException("admp.deleg.session.text.user_already_logged_in");
        }
    }
}
