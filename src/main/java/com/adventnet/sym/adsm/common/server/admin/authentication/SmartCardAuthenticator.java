/*
 * Logs a user in from a smart card certificate. It first checks that smart card login is enabled
 * and needs no restart, then lets SmartCardHandler authorize the certificate and supply the login
 * and domain names. It imports a valid domain user who has no account, then runs the helpdesk
 * credential check and the concurrent-login check. Only then does it set the session attributes.
 * Every LoginException message is a resource key that the catch block localizes.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.HDTLogonReportHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

public class SmartCardAuthenticator extends ADMPADAuthenticator {
    @Override
    public boolean authenticate() throws LoginException {
        HttpSession session = request.getSession();
        boolean result = false;
        try {
            rb = ResourceBundleMgr.getInstance().getBundle(request);
            String domainFlatName = null;
            if(!SmartCardHandler.isSmartCardEnabled()){
                throw new LoginException("admp.login.statmsg_smart_card_login_is_disabled");
            }
            // A pending restart is reported with the same message as disabled smart card login.
            if(SmartCardHandler.getIsRestartRequired()){
                throw new LoginException("admp.login.statmsg_smart_card_login_is_disabled");
            }
            // The table holds IS_AUTHORIZED and, on failure, ErrorMessage; on success it also
            // carries LOGIN_NAME, DOMAIN_NAME and DOMAIN_FLAT_NAME.
            Hashtable hash = SmartCardHandler.authorizeUsingCertificates(request);
            Boolean isAuthorized = (Boolean) hash.get("IS_AUTHORIZED");
            if(!isAuthorized)
            {
                String errorMsg = (String) hash.get("ErrorMessage");
                if(errorMsg == "")
                    throw new LoginException("admp.login.statmsg_unable_to_login_using_smart_card");
                throw new LoginException(errorMsg);
            }
            // This runs after certificate authorization, so a valid card still cannot log in while
            // product access is disabled.
            if (CommonUtil.isAccessToProductDisabled()) {
                result = false;
                throw new LoginException("admp.login.statmsg_pls_inform_admin_to_complete_security_actions");
            }
            loginName = (String) hash.get("LOGIN_NAME");
            domainName = (String) hash.get("DOMAIN_NAME");
            domainFlatName = (String) hash.get("DOMAIN_FLAT_NAME");
            if (isvalidDomainUser(loginName, serviceName, domainName, domainFlatName)) {
                //may be smart card authenticated user imported or exists in admp database.
                accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
                //Adding users to the database if not already added
                if(accountDO == null || !accountDO.containsTable("AaaAccount")){
                    ADMPUserHandler.addDomainUser(loginName, domainName, domainFlatName);
                    accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
                }
                result = true;
            }
            // The name taken from the AaaLogin row, not the one from the certificate, is used for
            // the credential check and the failure audit.
            Row row =  accountDO.getRow("AaaLogin");
            Long loginId = (Long)row.get("LOGIN_ID");
            String loginName = (String)row.get("NAME");
            if(!HelpdeskUtil.checkCredentialAndAuthendicate(loginId, loginName, domainName)) {
                HDTLogonReportHandler.failedLogonAudit(request, loginName, domainName, "admp.login.domain_name_smartcard_authentication", rb.getString("admp.login.statmsg_pls_try_login_by_entering_credential"));
                throw new LoginException("admp.login.statmsg_pls_try_login_by_entering_credential");
            }
            Long userId = (Long)row.get("USER_ID");
            // The admin login is exempt; for other users the check runs only when the
            // DISABLE_CONCURRENT_LOGIN logon parameter parses as true.
            if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && Boolean.parseBoolean(ADSMPersUtil.getLogonParameter("DISABLE_CONCURRENT_LOGIN"))) {
                if (HelpdeskUtil.isUserAlreadyLoggedIn(userId)) {
                    throw new LoginException("admp.deleg.session.text.user_already_logged_in");
                }
            }
            setSessionAttributes(session, loginId);
            HelpdeskUtil.validateUserPersonalDetails(loginId);
        } catch (LoginException loginException) {
            // The key mapped by getErrorMessage is localized for the NTLM_ERROR_STATUS request
            // attribute, while the exception that is thrown again localizes the original key.
            String errorMsg = getErrorMessage(loginException.getMessage());
            logger.log(Level.INFO, "LoginException with loginName " + loginName + " error Message" + errorMsg);
            request.setAttribute("NTLM_ERROR_STATUS", rb.getString(errorMsg));
            throw new LoginException(rb.getString(loginException.getMessage()));
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }
}
