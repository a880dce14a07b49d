/*
 * Authenticates a user by smart card certificate: authenticate runs fixed gate checks (forced SAML
 * login, smart card enabled, no pending restart), then asks SmartCardHandler to authorize the
 * request's certificates and, on success, fills the inherited loginName and domainName fields.
 * Each rejection is raised as a LoginException whose message is a resource key, and the catch
 * block replaces that key with its localized text from the request's bundle.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

public class ADSSmartCardAuthenticator extends ADSAuthenticator {

    @Override
    public boolean authenticate() throws LoginException {
        ADSResourceBundle rb = null;
        boolean result = false;
        try {

            // The bundle is loaded first so the catch block below can translate any key thrown
            // afterwards.
            rb = I18N.getInstance().getBundle(this.request);

            boolean forceSAMLLogin = SAMLIDPAuthHandler.isSAMLEnabled() && SAMLIDPAuthHandler.isForceSAMLLogin();
            if (forceSAMLLogin) {
                throw new LoginException("ads.login.common.error.domain_login_restricted");
            }

            if (!SmartCardHandler.isSmartCardEnabled()) {
                throw new LoginException("ads.login.smartcard_authentication_error.smart_card_login_is_disabled");
            }

            if (SmartCardHandler.getIsRestartRequired()) {
                throw new LoginException("ads.login.smartcard_authentication_error.restart_product_for_smartcard_changes_to_reflect");
            }

            // The returned map holds IS_AUTHORIZED, plus ErrorMessage on failure or LOGIN_NAME and
            // DOMAIN_NAME on success.
            Hashtable hash = SmartCardHandler.authorizeUsingCertificates(request);
            Boolean isAuthorized = (Boolean) hash.get("IS_AUTHORIZED");

            if (isAuthorized == false) {
                String errorMsg = (String) hash.get("ErrorMessage");

                // An empty message falls back to a generic key; otherwise the handler's own
                // message is thrown and later looked up as a key.
                if ("".equals(errorMsg)) {
                    throw new LoginException("ads.login.smartcard_authentication_error.unable_to_login_using_smart_card");
                } else {
                    throw new LoginException(errorMsg);
                }

            } else {
                loginName = (String) hash.get("LOGIN_NAME");
                domainName = (String) hash.get("DOMAIN_NAME");

                // An unknown domain leaves result false, so the caller sees a failed login without
                // an exception.
                if (ADSDomainHandler.checkDomainExists(domainName)) {
                    result = true;
                }
            }

        } catch (LoginException loginException) {
            logger.log(Level.INFO, "LoginException with loginName " + loginName + " error Message" + loginException.getMessage());
            logger.log(Level.INFO, "", loginException);
            // the exception message holds a resource key that is localized here
            throw new LoginException(rb.getString(loginException.getMessage()));
        } catch (Exception e) {
            // Any other exception is printed and result, still false, is returned.
            e.printStackTrace();
        }

        return result;
    }
}
