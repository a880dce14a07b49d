/*
 * Cookie-ticket single sign-on that resolves a ticket to a stored account, checks that the account
 * may log in, and then finishes the login. init must run first, since it stores the ticket and,
 * for local logins, preloads the account. isValidAccount then loads a domain user's account and
 * records the domain's flat name. postAuthenticate uses both to create a missing domain user
 * before the helpdesk credential check. The account object and ticket are inherited fields shared
 * across these steps.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.sso.cookie.CookieSSOAuthenticator;
import com.calvodex.ads.fw.sso.cookie.Ticket;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class ADMPCustomSSOAuthHandler extends CookieSSOAuthenticator {

    /**
     * Flat name of the ticket's domain. isValidAccount sets it, and postAuthenticate reads it when
     * a domain user has to be added.
     */
    private String domainFlatName = null;

    /**
     * For domain tickets, domain details found under the fixed local authentication name replace
     * the ticket's domain name when present; local tickets load their account right away instead.
     * Errors are only printed, and the ticket is stored last, so a failure before that point
     * leaves the previous ticket in place.
     */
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

    /**
     * Checks for the validity of the account. If it is not a domain user and if he's dataObject is found to be valid, return, else
     * query the domain tables with the login name and wait for the implemented overridden methods like authenticate to validate domain
     * user.
     *
     * @return a boolean if the login name is valid
     * @throws javax.security.auth.login.LoginException
     */
    public boolean isValidAccount() throws LoginException {
        boolean isValid = true;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            /*
             * If one is not a domain user and if the login name is found to be valid in any of the domain,then return
             * If not matched anywhere, query the domain tables and return the same.
             */
            if(!ticketObj.loginName.equalsIgnoreCase("admin") && (!ticketObj.isDomainAuthentication && CommonUtil.isAccessToProductDisabled()))
            {
                isValid = false;
                    throw new LoginException("admp.login.statmsg_pls_inform_admin_to_complete_security_actions");
            }
            if (ticketObj.isDomainAuthentication) {
                String domainName = ticketObj.domainName;
                JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
                if (domainDetails.length() == 0) {
                    throw new LoginException("admp.login.common.error.invalid_domain");
                }
                domainFlatName = domainDetails.getString("DOMAIN_FLAT_NAME");
                // The account is loaded only for a valid domain user; otherwise it stays as it
                // was. postAuthenticate then adds the user if the account is still null or empty.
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
                if (ADSAuthenticatorUtil.isUserBlocked(ticketObj.loginName, rb.getString("ADManager Plus Authentication"))) {
                    throw new LoginException("admp.login.common.error.user_blocked");
                }
            }
            return isValid;
        } catch (Exception e) {
            // Every failure, including the key-only LoginExceptions above, is rethrown with its
            // message looked up in the resource bundle. Thrown messages therefore have to be
            // bundle keys.
            throw new LoginException(rb.getString(e.getMessage()));
        }
    }

    public void postAuthenticate() throws LoginException {

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // Creates the HTTP session if none exists yet, before any account lookup.
        request.getSession();
        try {
            // A domain user seen for the first time has no stored account yet. One is created from
            // the ticket and the flat name recorded by isValidAccount, then read back.
            if (ticketObj.isDomainAuthentication && (accountDO == null || accountDO.isEmpty())) {
                ADMPUserHandler.addDomainUser(ticketObj.loginName, ticketObj.domainName, domainFlatName);
                accountDO = ADAuthHandler.getAccountDO(ticketObj.loginName, domainFlatName, ticketObj.serviceName);
            }

            Row row = accountDO.getRow("AaaLogin");
            Long loginId = (Long) row.get("LOGIN_ID");
            String loginName = (String) row.get("NAME");
            // The login id and name come from the account's AaaLogin row. A failed helpdesk
            // credential check ends the login with a localized prompt to sign in by entering
            // credentials.
            if (!HelpdeskUtil.checkCredentialAndAuthendicate(loginId, loginName, domainName)) {
                throw new LoginException(rb.getString("admp.login.statmsg_pls_try_login_by_entering_credential"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new LoginException(e.getMessage());
        }
    }
}
