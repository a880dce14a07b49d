/*
 * Authenticates a directory user by finding the configured domain whose name, DNS name or flat
 * name equals the given domain name, ignoring case, and passing that domain to the native
 * authentication call. A "success" status returns true. Any other outcome throws a LoginException
 * that carries a message key.
 */
package com.calvodex.o365.server.authentication;

import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADAuthenticator extends Authenticator {

    public static Boolean authenticate(String loginName, String password, String domainName) throws LoginException {
        Boolean result = false;
        logger.log(Level.INFO, "ADAuthenticator invoked with loginName {0}, domainName {1}", new Object[]{loginName,domainName});
        try {
            JSONArray domainList = ADSDomainHandler.getAllDomainDetails(null);
            JSONArray exactDomain = new JSONArray();
            for (int i=0;i<domainList.length();i++) {
                JSONObject jsonObject = domainList.getJSONObject(i);
                // Only the first matching domain is used. If none matches, the empty array is
                // still passed to the native call.
                if(jsonObject.optString("DOMAIN_NAME","").equalsIgnoreCase(domainName) || jsonObject.optString("DOMAIN_DNS_NAME","").equalsIgnoreCase(domainName) || jsonObject.optString("DOMAIN_FLAT_NAME","").equalsIgnoreCase(domainName)) {
                    exactDomain.put(jsonObject);
                    break;
                }
            }
            Properties statusProp =  ADSNativeHandler.DomainUserADAuth(null, exactDomain, loginName, password, null);
            String status = statusProp.getProperty("Status");
            // A missing status becomes the generic invalid-login key, which is not "success", so
            // the call below throws.
            status = (status == null) ? "ads.login.common.error.invalid_login" : status;
            result = "success".equalsIgnoreCase(status);
            if (!result) {
                throw new LoginException(status);
            }
            return result;
        } catch (LoginException ex) {
            throw ex;
        } catch (Exception ex) {
           throw new LoginException("ads.login.common.error.invalid_login");
        }
        
    }
    
}
