/*
 * Authenticates a user who has already signed in through a SAML identity provider, by matching the
 * name the SAML step left in the session against the submitted login name. authenticate() then
 * resolves the user's domain from the shape of the login name, confirms the user belongs to it,
 * creates a local account when none exists, and runs helpdesk credential and concurrent-login
 * checks before filling the session. Inherited fields request, loginName, domainName, serviceName
 * and accountDO must be set before the call. Failures travel as LoginException carrying a resource
 * key; the catch block localizes it, records a failed-logon audit and rethrows.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.HDTLogonReportHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;

import java.util.Iterator;
import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SAMLSSOAuthenticator extends ADMPADAuthenticator{
    /**
     * Static, so it is shared by every instance; authenticate() replaces it with the bundle for
     * the current request's locale, and the catch block uses whichever bundle was assigned last.
     */
    static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    /**
     * Compared against the inherited domainName field to detect the product's own authentication
     * choice rather than a directory domain.
     */
    public static final String ADMP_AUTHENTICATION = "ADManager Plus Authentication";

    @Override
    public boolean authenticate() throws LoginException{
        boolean result = false;
        String providerName = "";
        try {
            // Every configuration is visited and each pass overwrites providerName, so it ends up
            // holding the IDP_PROVIDER_NAME of the last key the iterator returns, or an empty
            // string if that configuration has none.
            JSONObject samlConfigurations = SAMLIDPAuthHandler.getSAMLLoginConfigurations();
            Iterator it = samlConfigurations.keys();
            while(it.hasNext()){
                String SAMLConfigId = it.next().toString();
                if(SAMLConfigId!=null){
                    JSONObject samlConfiguration = samlConfigurations.getJSONObject(SAMLConfigId);
                    providerName = samlConfiguration.has("IDP_PROVIDER_NAME") ? samlConfiguration.getString("IDP_PROVIDER_NAME") : "";
                }
            }

            // Checked before any session work, so a product-wide access block rejects SAML logins
            // as well.
            if (CommonUtil.isAccessToProductDisabled()) {
                result = false;
                throw new LoginException("admp.login.statmsg_pls_inform_admin_to_complete_security_actions");
            }
            HttpSession session = request.getSession();
            rb = ResourceBundleMgr.getInstance().getBundle(request);
            String domainFlatName = null;
            int backSlashindex = loginName.indexOf("\\");
            int atIndex = loginName.indexOf("@");
            String domainName = null;

            // SAML_USER_NAME and statusMessage are read from the session, so the SAML handshake
            // must have run in this same session first.
            String samlusername = (String) session.getAttribute("SAML_USER_NAME");
            // A non-empty statusMessage is treated as an error left by the SAML step and becomes
            // the message key of the thrown exception.
            String errorMessage = session.getAttribute("statusMessage") != null ? (String)session.getAttribute("statusMessage") : "";
            if(!samlusername.equals(loginName)) {
                throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
            }
            if(!errorMessage.equals(""))
            {
                throw new LoginException(errorMessage);
            }
            if(!SAMLIDPAuthHandler.isSAMLEnabled())
            {
                throw new LoginException("ads.admin.saml.sso_is_disabled");
            }
            // For a name such as CORP\jsmith, the backslash is at index 4, so domainName becomes
            // "CORP" and loginName "jsmith"; the domain record is then looked up by its flat name
            // to get both full and flat names.
            if (backSlashindex != -1) {
                domainName = loginName.substring(0, backSlashindex);
                loginName = loginName.substring(backSlashindex + 1);
                Properties properties = DomainUtil.getDomainDetails(domainName, "DOMAIN_FLAT_NAME");
                domainName = properties.getProperty("DOMAIN_NAME");
                domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
            }
            else if(atIndex != -1){
                DirectoryObjectAPI directoryObjectAPI = DirectoryObjectAPI.getInstance();
                Properties loginUserProp = directoryObjectAPI.getLoginUserDetails(loginName);
                if(loginUserProp.isEmpty() || loginUserProp == null)
                    throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
                domainName =(String) loginUserProp.get("DOMAIN_NAME");
                if(loginUserProp.get("SAM_ACCOUNT_NAME") != null){
                    loginName = (String)loginUserProp.get("SAM_ACCOUNT_NAME");
                }
                Properties properties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
                domainName = properties.getProperty("DOMAIN_NAME");
                domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
            }
            else if (domainName == null || domainName.equals(rb.getString("admp.login.domain_name_admp_authentication")) || this.domainName.equals(ADMP_AUTHENTICATION)) {
                if (domainName == null) {
                    DirectoryObjectAPI directoryObjectAPI = DirectoryObjectAPI.getInstance();
                    Properties loginUserProp = directoryObjectAPI.getLoginUserDetails(loginName);
                    if(loginUserProp.isEmpty() || loginUserProp == null)
                        throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
                    domainName =(String) loginUserProp.get("DOMAIN_NAME");
                    if(loginUserProp.get("SAM_ACCOUNT_NAME") != null){
                        loginName = (String)loginUserProp.get("SAM_ACCOUNT_NAME");
                    }
                    Properties properties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
                    domainName = properties.getProperty("DOMAIN_NAME");
                    domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");

                }
            } else {
                Properties properties = DomainUtil.getDomainDetails(domainName);
                domainName = properties.getProperty("DOMAIN_NAME");
                domainFlatName = properties.getProperty("DOMAIN_FLAT_NAME");
            }
            // Only the full domain name is kept on the authenticator, while the session receives
            // the flat name and the possibly rewritten short login name.
            this.domainName = domainName;
            session.setAttribute("domainname", domainFlatName);
            session.setAttribute("username", loginName);
            // When the user does not validate, result stays false and accountDO keeps whatever
            // value it already had.
            if (isvalidDomainUser(loginName, serviceName, domainName, domainFlatName)) {
                //may be saml user imported or exists in admp database.
                accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
                //Adding users to the database if not already added
                if(accountDO == null || !accountDO.containsTable("AaaAccount")){
                    ADMPUserHandler.addDomainUser(loginName, domainName, domainFlatName);
                    accountDO = ADAuthHandler.getAccountDO(loginName, domainFlatName, serviceName);
                }
                result = true;
                request.setAttribute("authenticationMethod","SAML " + providerName + " " + rb.getString("admp.admin.ms_sql_server.authentication"));
            }
            // The local loginName shadows the field, so the helpdesk check and the remaining steps
            // use the NAME stored on the login row.
            Row row =  accountDO.getRow("AaaLogin");
            Long loginId = (Long)row.get("LOGIN_ID");
            String loginName = (String)row.get("NAME");
            if(!HelpdeskUtil.checkCredentialAndAuthendicate(loginId, loginName, domainName)){
                throw new LoginException("admp.login.statmsg_pls_try_login_by_entering_credential");
            }

            Long userId = (Long)row.get("USER_ID");
            // The built-in admin login is exempt, and other users are refused a second session
            // only when DISABLE_CONCURRENT_LOGIN parses as true.
            if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && Boolean.parseBoolean(ADSMPersUtil.getLogonParameter("DISABLE_CONCURRENT_LOGIN"))) {
                if (HelpdeskUtil.isUserAlreadyLoggedIn(userId)) {
                    throw new LoginException("admp.deleg.session.text.user_already_logged_in");
                }
            }
            setSessionAttributes(session, loginId);
            session.setAttribute("domainFlatName", domainFlatName);
            HelpdeskUtil.validateUserPersonalDetails(loginId);
            if(HelpdeskUtil.isImpersonated(loginId)) {
                // For an impersonated login the stored session password detail is set to a dash.
                ADMPUserHandler.setUserPersonalDetails(loginId, "ADMP_SESSION_LOGIN_PWD", "-");
            }
        } catch (LoginException loginException) {
                loginException.printStackTrace();
                // The exception message is a resource key; getErrorMessage maps it to the key
                // placed on the request, and the rethrown exception carries the localized text.
                String errorMsg = getErrorMessage(loginException.getMessage());
                request.setAttribute("NTLM_ERROR_STATUS", rb.getString(errorMsg));
                HDTLogonReportHandler.failedLogonAudit(request, loginName, domainName, "SAML " + providerName + " " +rb.getString("admp.admin.ms_sql_server.authentication")  , errorMsg);
                throw new LoginException(rb.getString(loginException.getMessage()));
            } catch (Exception e) {
                // Any other exception is printed and swallowed, so the method returns false
                // without auditing the failure or setting an error status.
                e.printStackTrace();
                result = false;
            }
        return result;
    }
}
