/*
 * Authenticates a SAML-signed-in user by passing the login and domain name to a product-specific
 * authenticator class named in the product's configuration. The class is resolved by reflection on
 * each call, so it needs a public no-argument constructor and must be an ADSProductAuthenticator.
 * Any failure along the way reaches the caller as a LoginException.
 */
package com.calvodex.ads.fw.sso;

import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.common.util.CommonUtil;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class ADSSAMLAuthenticator extends ADSAuthenticator 
{
    public ADSSAMLAuthenticator(String loginName, String domainName)
    {
        this.loginName = loginName;
        this.domainName = domainName;
    }

    public boolean authenticate() throws javax.security.auth.login.LoginException
    {
        boolean result = false;
        String errMsg = null;
        try {
            Long productId = CommonUtil.getProductId();
            JSONObject prodAuthApi = CommonUtil.getProductParamValue(productId);
            // A missing PRODUCT_AUTHENTICATION_CLASS key, an unknown class name or a failed cast
            // on the next line all fall into the generic catch and become a LoginException.
            Class classToInvoke = Class.forName(prodAuthApi.getString("PRODUCT_AUTHENTICATION_CLASS"));
            ADSProductAuthenticator adsProductAuthenticator = (ADSProductAuthenticator)classToInvoke.newInstance();
            /*
             * The respective authentication modules need to override the isValidToLogin method to perform the
             * authentication
             */
            result = adsProductAuthenticator.isValidToLogin(loginName, domainName);
            return result;    
        }
        catch (javax.security.auth.login.LoginException le) {
            le.printStackTrace();
            throw new javax.security.auth.login.LoginException(le.getMessage());
        } 
        catch (Exception e) {
            // The message is taken from the exception itself, else from its cause, and the line
            // below falls back to the invalid-login resource key.
            errMsg = e.getMessage() != null ? e.getMessage() : e.getCause().getLocalizedMessage().toString();
            errMsg = errMsg == null? "ads.login.common.error.invalid_login" : errMsg;
            throw new javax.security.auth.login.LoginException(errMsg);
        }
    }
}
