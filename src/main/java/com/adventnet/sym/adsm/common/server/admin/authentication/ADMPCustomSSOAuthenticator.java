/*
 * Pluggable single sign-on authenticator with two entry paths that share the account object and
 * domain flat name fields. The ticket path needs init(Ticket), isValidAccount and authenticate in
 * that order. After that, setSessionAttributes fills the HTTP session from the account and
 * getDataObject exposes it. The NTLM path stores properties with init(Properties), then
 * ntlmAuthenticate checks the domain, the user and the account status. Failures surface as
 * LoginException, mostly carrying resource-bundle keys.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.sso.CustomSSOAuthenticator;
import com.calvodex.ads.fw.sso.Ticket;

import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ADMPCustomSSOAuthenticator implements CustomSSOAuthenticator {

    private Ticket ticketObj = null;
    private DataObject accountDO = null;
    private String domainFlatName = null;
    private Properties ntlmProperties = null;
    /**
     * Bundle loaded once when the class is initialised and shared by all instances for message
     * lookups.
     */
    static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    /**
     * Resource-bundle keys for NTLM single sign-on and logon-settings status messages.
     */
    public static String NTLM_SSO_ALERTS[] = {
        "ads.admin.product_settings.general.sso.ntlm_computer_creation_error", "ads.admin.logon_settings.success_and_syncnow.sync_failure",
        "ads.admin.logon_settings.partial_and_syncnow.sync_failure", "ads.admin.logon_settings.partial_success", "ads.admin.logon_settings.saved_succesfully",
        "ads.admin.logon_settings.save_failed", "ads.admin.logon_settings.ntlm_status_configured", "ads.common.text.disabled",
        "aads.error.native.nosuch_computer_object_on_the_server",
        "ads.error.native.servers_not_operational",
        "ads.error.product_settings.general.sso.no_credentials_found",
        "ads.error.native.computer_account_already_exists",
        "ads.error.native.computer_password_incorrect",
        "ads.error.native.dns_servers_not_correct"};
    
    @Override
    public void init(Ticket ticketObj) {
        try {
            String domainName = "ADManager Plus Authentication";
            if (ticketObj.isDomainAuthentication) {
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);

                if (domainDetails.length() != 0) {
                    ticketObj.domainName = domainDetails.getString("DOMAIN_NAME");
                }

                domainName = ticketObj.domainName;
            } else {
                accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
            }
            this.ticketObj = ticketObj;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isValidAccount() throws LoginException {
        boolean isValid = true;
        try {
            /*
             * If one is not a domain user and if the login name is found to be valid in any of the domain,then return
             * If not matched anywhere, query the domain tables and return the same.
             */
            if (ticketObj.isDomainAuthentication) {
                String domainName = ticketObj.domainName;
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
                if (domainDetails.length() == 0) {
                    throw new LoginException("admp.login.common.error.invalid_domain");
                }
                domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
                if (ADMPADAuthenticator.isvalidDomainUser(ticketObj.loginName, ticketObj.serviceName, domainName, domainFlatName)) {
                    accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainFlatName);
                }
            } else {
                if (accountDO == null) {
                    throw new PAMException(rb.getString("admp.login.common.error.dataobject_null"));
                }

                if (!accountDO.containsTable("AaaAccount")) {
                    throw new LoginException("admp.login.common.error.no_such_account_for_choosen_domain");
                }

                if (!accountDO.containsTable("AaaPassword")) {
                    throw new LoginException("admp.login.common.error.no_password_configured");
                }
            }
            return isValid;
        } catch (Exception e) {
            // Every failure is rethrown with its message looked up as a bundle key.
            throw new LoginException(rb.getString(e.getMessage()));
        }
    }

    @Override
    public boolean authenticate() throws LoginException {
        boolean isValid = true;
        try {
            if (!ticketObj.isValidTicket) {
                throw new LoginException(rb.getString("ads.login.authentication_error_invalid_ticket"));
            }
            if (ticketObj.isDomainAuthentication && (accountDO == null || accountDO.isEmpty())) {
                ADMPUserHandler.addDomainUser(ticketObj.loginName, ticketObj.domainName, domainFlatName);
                accountDO = ADAuthHandler.getAccountDO(ticketObj.loginName, domainFlatName, ticketObj.serviceName);
            }
            return isValid;
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }

    @Override
    public void setSessionAttributes(HttpServletRequest request) throws LoginException {

        HttpSession session = request.getSession();
        try {
            Row row = accountDO.getRow("AaaLogin");
            Long loginId = (Long) row.get("LOGIN_ID");
            session.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
            session.setAttribute("SESSION_LOGIN_ID", loginId);
            session.setAttribute("licenseMessage", "false");

            // Putting the ADMPAuthObject into the session and setting up the session timeout
            ADMPAuthObject authObject = new ADMPAuthObject(loginId);
            session.setAttribute("ADMP_AUTH_OBJECT", authObject);
            Row r = ADSMPersUtil.getUserAccountSettings(loginId);
            // A settings row with SESSION_EXPIRY_TIME sets the timeout, and a row without that
            // value keeps the container's interval. With no row, a container interval of exactly
            // 60 seconds becomes DEFAULT_TIMEOUT: no row and 60 gives 1800, while no row and 900
            // stays 900.
            Integer timeout = session.getMaxInactiveInterval();
            if (r != null) {
                if (r.get("SESSION_EXPIRY_TIME") != null) {
                    timeout = (Integer) r.get("SESSION_EXPIRY_TIME");
                }
            } else if (timeout.equals(60)) {
                timeout = ADMPAuthUtil.DEFAULT_TIMEOUT;
            }
            session.setMaxInactiveInterval(timeout);

            //Setting the selectedTheme to context
            ServletContext context = request.getSession().getServletContext();

            // The theme lives on the servlet context, which all sessions share, so it is read only
            // while no theme is stored yet.
            if (context.getAttribute("selectedTheme") == null) {
                context.setAttribute("selectedTheme", ADSMPersUtil.getSyMParameter("THEME"));
            }
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }

    @Override
    public DataObject getDataObject() {
        return accountDO;
    }
    
    /**
     * Entry point for the NTLM path. The properties must hold loginName, domainName and
     * serviceName for ntlmAuthenticate to read.
     */
    public void init(Properties ntlmProperties) {
        this.ntlmProperties=ntlmProperties;
    }
    
    public boolean ntlmAuthenticate() throws LoginException{
        try {
            String loginName = (String)ntlmProperties.get("loginName");
            String domainName = (String)ntlmProperties.get("domainName");
            String serviceName = (String)ntlmProperties.get("serviceName");
            
            // The domain must be known and its details must carry a flat name, since both the user
            // check and the account lookup use it.
            if (!ADSDomainHandler.checkDomainExists(domainName)) {
                throw new LoginException("ads.login.authentication_error_invalid_domain");
            }
            JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
            if (!domainDetails.has("DOMAIN_FLAT_NAME")) {
                throw new LoginException(rb.getString("admp.login.common.error.invalid_domain"));
            }
            domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
            
            if (ADMPADAuthenticator.isvalidDomainUser(loginName, serviceName, domainName, domainFlatName)) {
                accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainFlatName);
            }
            
            // No account is created on this path: a domain user without a stored account is
            // refused.
            if (accountDO == null || accountDO.isEmpty()) {
                throw new LoginException("admp.login.statmsg_no_such_accnt_configured_for_user");
            }
            // A user status of DISABLED, in any letter case, is refused first. Otherwise an
            // account status of exactly DEACTIVATED or LOCKED is refused, and any other status
            // passes.
            Row userStatusRow = accountDO.getFirstRow("AaaUserStatus");
            Row accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
            String userStatus = (String) userStatusRow.get("STATUS");
            if ("DISABLED".equalsIgnoreCase(userStatus)) {
                throw new LoginException("admp.login.statmsg_user_disabled_in_admp");
            } else {
                String accountStatus = (String) accountStatusRow.get("STATUS");
                if ("DEACTIVATED".equals(accountStatus)) {
                    throw new LoginException("admp.login.statmsg_user_accnt_disabled_in_admp");
                } else if ("LOCKED".equals(accountStatus)) {
                    throw new LoginException("admp.login.statmsg_user_accnt_locked_in_admp");
                }
            }
            return true;
        } catch (Exception e){
            // Failures are rethrown with their raw message, so most callers receive bundle keys
            // rather than localized text.
            throw new LoginException(e.getMessage());
        }
    }
}
