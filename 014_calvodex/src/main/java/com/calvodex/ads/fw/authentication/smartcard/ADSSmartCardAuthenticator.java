/*
 * Authenticates a login by the certificate sent with the request, once smart-card login is enabled
 * and no restart is pending. The handler returns a table holding the authorization flag, an error
 * message, and the login and domain names, which fill the inherited fields. Every failure is
 * raised with a message key, then logged and rethrown with its text from the request's bundle.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

public class ADSSmartCardAuthenticator extends ADSAuthenticator {

    @Override
    public boolean authenticate() throws LoginException {
        ADSResourceBundle rb = null;
        boolean result = false;
        try {
            rb = I18N.getInstance().getBundle(request);
            if (!SmartCardHandler.isSmartCardEnabled()) {
                throw new LoginException("ads.login.smartcard_authentication_error.smart_card_login_is_disabled");
            }
            if(SmartCardHandler.getIsRestartRequired()){
                throw new LoginException("ads.login.smartcard_authentication_error.restart_product_for_smartcard_changes_to_reflect");
            }
            Hashtable hash = SmartCardHandler.authorizeUsingCertificates(request);
            Boolean isAuthorized= (Boolean) hash.get("IS_AUTHORIZED");
            if(!isAuthorized){
                String errorMsg= (String) hash.get("ErrorMessage");
                // An empty handler message falls back to a generic key. Any other message is
                // itself used as a bundle key.
                if( "".equals(errorMsg) ) {
                    throw new LoginException("ads.login.smartcard_authentication_error.unable_to_login_using_smart_card");
                }
                else {
                    throw new LoginException(errorMsg);
                }
            }
            loginName=(String) hash.get("LOGIN_NAME");
            domainName=(String) hash.get("DOMAIN_NAME");
            if(ADSDomainHandler.checkDomainExists(domainName)){ 
                result=true;
            }
        }catch(LoginException loginException){
            logger.log(Level.INFO, "LoginException with loginName " + loginName + " error Message" + loginException.getMessage());
            logger.log(Level.INFO, "", loginException);	
            throw new LoginException(rb.getString(loginException.getMessage()));
            
        }catch( Exception e ){
             e.printStackTrace();
        }
        return result;
    }
}
