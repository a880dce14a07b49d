/*
 * Handles SAML single sign-on logins by extending ADSSAMLImpl and overriding only the login
 * dispatch. Requests identified as mobile authentication go to samlMobileAppLoginDispatch, and all
 * others go to the inherited flow. The mobile path reads "statusMessage" and "SAML_USER_NAME" from
 * the HTTP session, so an earlier SAML step must have stored them. It then resolves the user's
 * domain and account name through DomainUtil and DirectoryObjectAPI, requests an auth ticket from
 * MobileApiLoginAction, and redirects to an android:: result or error URI. Logout and MFA dispatch
 * have empty bodies, and the product access URL comes from ADMPSSOUtil.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPSSOUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.MobileApiLoginAction;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.sso.ADSSAMLImpl;

import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SAMLSSOAuthListener extends ADSSAMLImpl {

    public SAMLSSOAuthListener() {
    }

    /**
     * The empty body means a logout routed to this listener does nothing here and sends no
     * response.
     */
    public void logout(HttpServletRequest request, HttpServletResponse response) {
    }

    /**
     * The empty body means an MFA step dispatched to this listener writes nothing to the response.
     */
    public void samlMFADispatch(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {

    }

    /**
     * Delegates so the SAML framework receives the same access URL that ADMPSSOUtil computes for
     * the product.
     */
    public String getProductAccessUrl() {
        return ADMPSSOUtil.getProductAccessUrl();
    }

    @Override
    public void samlLoginDispatch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Mobile app logins are redirected to app URIs; every other request takes the standard
        // SAML flow.
        if (ADMPAPIUtil.isMobileAuthentication(request)) {
            samlMobileAppLoginDispatch(request, response);
            return;
        }
        super.samlLoginDispatch(request, response);
    }

    /**
     * Resolves the SAML user's domain and login name and redirects the mobile app to a result or
     * error URI.
     */
    public void samlMobileAppLoginDispatch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String loginName = null;
        String domainName = null;
        // Both strings start empty so the finally block always has a value to redirect to.
        String errorMessage = "";
        String redirectURI = "";
        // The bundle is fetched before the try block so that both catch blocks can turn message
        // keys into localized text.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        Properties properties = null;
        try {
            HttpSession session = request.getSession();
            // A status message left in the session by an earlier step counts as a failure and is
            // sent back as the error key.
            errorMessage = session.getAttribute("statusMessage") != null ? (String) session.getAttribute("statusMessage") : "";
            if (!errorMessage.equals("")) {
                throw new LoginException(errorMessage);
            }
            loginName = (String) session.getAttribute("SAML_USER_NAME");
            domainName = null;
            if (CommonUtil.isAccessToProductDisabled()) {
                throw new LoginException("admp.login.statmsg_pls_inform_admin_to_complete_security_actions");
            }
            // The backslash is tested before the at sign, so a name containing both is split at
            // the backslash. For example, "CORP\jdoe" gives index 4, domain "CORP" and login
            // "jdoe".
            int backSlashindex = loginName.indexOf("\\");
            int atIndex = loginName.indexOf("@");
            // The SAML-enabled check runs before any name parsing, so a disabled setup fails the
            // same way whatever the name format.
            if (!SAMLIDPAuthHandler.isSAMLEnabled()) {
                throw new LoginException("ads.admin.saml.sso_is_disabled");
            } else if (backSlashindex != -1) {
                domainName = loginName.substring(0, backSlashindex);
                loginName = loginName.substring(backSlashindex + 1);
                // The prefix is a flat (NetBIOS-style) name, so it is looked up by
                // DOMAIN_FLAT_NAME and replaced with the stored full DOMAIN_NAME.
                properties = DomainUtil.getDomainDetails(domainName, "DOMAIN_FLAT_NAME");
                domainName = properties.getProperty("DOMAIN_NAME");
            } else if (atIndex != -1) {
                DirectoryObjectAPI directoryObjectAPI = DirectoryObjectAPI.getInstance();
                Properties loginUserProp = directoryObjectAPI.getLoginUserDetails(loginName);
                if (loginUserProp == null || loginUserProp.isEmpty()) {
                    throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
                }
                domainName = (String) loginUserProp.get("DOMAIN_NAME");
                if (loginUserProp.get("SAM_ACCOUNT_NAME") != null) {
                    loginName = (String) loginUserProp.get("SAM_ACCOUNT_NAME");
                }
                properties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
                domainName = properties.getProperty("DOMAIN_NAME");
            } else if (domainName != null && (!domainName.equals(rb.getString("admp.login.domain_name_admp_authentication")) && !domainName.equals("ADManager Plus Authentication"))) {
                properties = DomainUtil.getDomainDetails(domainName);
                domainName = properties.getProperty("DOMAIN_NAME");
            } else if (domainName == null) {
                DirectoryObjectAPI directoryObjectAPI = DirectoryObjectAPI.getInstance();
                Properties loginUserProp = directoryObjectAPI.getLoginUserDetails(loginName);
                if (loginUserProp == null || loginUserProp.isEmpty()) {
                    throw new LoginException("admp.login.statmsg_invalid_loginname_pwd");
                }
                domainName = (String) loginUserProp.get("DOMAIN_NAME");
                if (loginUserProp.get("SAM_ACCOUNT_NAME") != null) {
                    loginName = (String) loginUserProp.get("SAM_ACCOUNT_NAME");
                }
                properties = DomainUtil.getDomainDetails(domainName, "DOMAIN_NAME");
                domainName = properties.getProperty("DOMAIN_NAME");
            }

            // The resolved full domain name is stored on the request and also passed directly to
            // the ticket call.
            request.setAttribute("domainName", domainName);
            String resultResponse = MobileApiLoginAction.getAuthTicketForSAML(request, domainName, loginName);
            // On success, the ticket call's result is carried in the sec_response query parameter
            // of the app's result URI.
            redirectURI = "android::/result?sec_response=" + resultResponse;

        } catch (javax.security.auth.login.LoginException e) {
            e.printStackTrace();
            // The exception message is used as a resource key, so every LoginException thrown
            // above must carry a key, not display text.
            redirectURI = "android::/estatus?errorMessage=" + rb.getString(e.getMessage());
            return;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure other than a LoginException maps to a single generic message key, so the
            // app sees the same error whatever the cause.
            redirectURI = "android::/estatus?errorMessage=" + rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
            return;
        } finally {
            // Runs on success and on both error paths, so the client is always redirected. The
            // early returns in the catch blocks do not skip it.
            response.sendRedirect(redirectURI);
        }
    }
}
