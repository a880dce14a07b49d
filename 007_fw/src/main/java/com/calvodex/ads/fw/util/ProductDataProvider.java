package com.calvodex.ads.fw.util;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.me.tools.zcutil.ZCUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class ProductDataProvider {
    private static Logger logger = Logger.getLogger("ADSLogger");

    public String getCustomerID(){
        ZCUtil ZCUtil = new ZCUtil();
        return ZCUtil.getCreatorId();
    }

    public JSONObject getSAMLCertConfigDetails(){
        JSONObject certDetails = new JSONObject();
        try{
            certDetails.put("CN", CommonUtil.getProductTagName());
            certDetails.put("ORGANIZATIONALUNIT","SSO");
            certDetails.put("ORGANIZATION","ExampleCorp");
            certDetails.put("CITY","Exampleville");
            certDetails.put("STATE","EX");
            certDetails.put("COUNTRYCODE","XX");
            certDetails.put("VALIDITY",1);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "error in getting certDetails "+e.getMessage());
        }
        return certDetails;
    }

    public String getProductAccessUrl() {
    	return this.getProductAccessUrl(false);
    }

    public String getProductAccessUrl(boolean excludeReverseProxy) {
        return CommonUtil.getProductAccessUrl(excludeReverseProxy);
    }

    public JSONObject getDefaultAdminCredentials(){
        JSONObject credentials = new JSONObject();
        try {
            credentials.put("ADMIN_USER_NAME", "admin");
            credentials.put("SERVICE_NAME", "System");
            credentials.put("DEFAULT_PASSWORD", "admin");
            credentials.put("DOMAIN_NAME", ADSAuthenticator.ADS_AUTHENTICATION);
        }catch(Exception e){
            logger.log(Level.INFO, "error in getting getDefaultAdminCredentials "+e.getMessage());
        }
        return credentials;
    }

    public JSONObject getOfflineDefaultAdminCredentials()
    {
        JSONObject data = new JSONObject();
        try{
            data.put("SALT", "12345678");
            data.put("PASSWORD", "Ok3/DpF7GqDI6TCNccnoGP==");
            data.put("DEFAULT_PASSWORD_ID", "1");
        }catch(Exception e){
            logger.log(Level.INFO, "error in getting getOfflineDefaultAdminCredentials "+e.getMessage());
        }
        return data;
    }

    public String getAllAdminsMailAddress(){
        return null;
    }
    
    public Locale getAdminLocale(){
        Locale locale = new Locale("en","US");
    	try {
            Long adminId = AuthUtil.getUserId("admin", CommonUtil.getApplicationDomainName());
            locale = I18NUtil.getLocale(I18NUtil.getLocaleId(adminId));
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return locale;
    }
}
