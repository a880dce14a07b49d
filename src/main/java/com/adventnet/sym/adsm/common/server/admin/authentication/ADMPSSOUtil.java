/*
 * Builds the product's access URL from the SSL setting and the custom SAML URL parameter, then
 * passes it to the SAML IdP handler to get the identity provider login URL.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.iamapps.handler.sso.idpauth.SAMLIDPAuthHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONObject;

public class ADMPSSOUtil {

    public static String getProductAccessUrl(){
        String accessURL ="";
        try{
            String protocol = "http://";
            String isADMPProtocolSecured = ADSMPersUtil.getSyMParameter("SSL");
            if(isADMPProtocolSecured.equalsIgnoreCase("true")){
                protocol= "https://";
            }
            String customAccessURL = CommonUtil.getProductParamValue("SAML_CUSTOM_URL");
            accessURL = protocol+customAccessURL;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return accessURL;
    }
    public static JSONObject getIDPLoginUrl() throws Exception{
        String accessURL = "";
        String relayState= "";
        accessURL = getProductAccessUrl();
        // Config id 1 and an empty relay state are passed as fixed values.
        return SAMLIDPAuthHandler.getIDPLoginUrl(1L, accessURL, null, relayState) ;
    }
}
