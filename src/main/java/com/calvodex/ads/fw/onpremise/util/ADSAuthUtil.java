/*
 * Installs an authentication credential for the default admin when AuthUtil holds none, building
 * it from the product's default admin settings.
 */
package com.calvodex.ads.fw.onpremise.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSAuthUtil {
    
    private static final Logger LOGGER =Logger.getLogger(ADSAuthUtil.class.getName());

    public static void initializeDefaultAdminCredential()
    {
        try {
            // An existing credential is left untouched, so repeated calls install at most one
            // default.
            if(AuthUtil.getUserCredential() == null)
            {
                ProductDataProvider  dataProvider =  ADSObjectBuilder.getInstance().getProductDataProviderImpl();
                JSONObject adminCredentials = dataProvider.getDefaultAdminCredentials();
                // The user id comes from TechnicianUtil; user name, service name and domain come
                // from ADMIN_USER_NAME, SERVICE_NAME and DOMAIN_NAME, each falling back to an
                // empty string, and the remaining Credential fields are null.
                AuthUtil.setUserCredential(new Credential(TechnicianUtil.getDefaultAdminuserId(),  null, null, null, null, adminCredentials.optString("ADMIN_USER_NAME", ""), adminCredentials.optString("SERVICE_NAME", ""), null, null, null, null, adminCredentials.optString("DOMAIN_NAME", "")));
            }
        } catch(Exception e) {
            // Failures are logged and swallowed, leaving the credential as it was.
            LOGGER.log(Level.SEVERE, "Exception occurred while setting the user credentials : ", e);
        }
    }
}
