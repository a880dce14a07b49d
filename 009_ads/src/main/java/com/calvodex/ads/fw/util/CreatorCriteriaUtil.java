package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.calvodex.ads.fw.mail.MailHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CreatorCriteriaUtil {
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Returns criteria matching all registered users or the admin mail ids set in the mail settings
     */
    public static String getRegisterUserCriteria(){
        String cri = "";
        try{
            JSONObject mailSettings =  MailHandler.getMailSettings();
            String userCriteria = "(REGISTERED_USERS==\"All\"";
            if(mailSettings.has("ADMIN_MAIL_ID")){
                String []toAddress = mailSettings.optString("ADMIN_MAIL_ID").split(",");
                for (int i = 0; i < toAddress.length; i++)
                {
                    String address = toAddress[i].trim();
                    if(address.length() > 0){
                        userCriteria += " || REGISTERED_USERS.contains(\""+address+"\")";
                    }
                }
            }
            userCriteria += " )";
            cri = "("+userCriteria+")";
            
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while getRegisterUserCriteria: ", e);
        }
        
        return cri;
    }
    
    /**
     * Returns criteria based on user country and product build locale
     */
    public static String getCountriesCriteria(){
        String cri = "";
        try{
            JSONObject locationDetails = CountryUtil.getLocationDetails();
            String country = locationDetails.has("countryName") ? locationDetails.optString("countryName").toUpperCase():null;
            // The locale and the country are upper-cased before they are compared against the
            // country lists.
            String productLocale = I18NUtil.getProductLocale().toString().toUpperCase();
            
            String incudedCri = (country != null) ? " || INCLUDED_COUNTRIES.contains(\""+country+"\")" : "";
            String excludedCri = (country != null) ? " && !EXCLUDED_COUNTRIES.contains(\""+country+"\")" : "";
            
            String localeIncludedCriteria = "(INCLUDED_COUNTRIES==\"ALL\" || INCLUDED_COUNTRIES.contains(\""+productLocale+"\")"+incudedCri+")";
            String localeExcludedCriteria = "(!EXCLUDED_COUNTRIES.contains(\""+productLocale+"\")"+excludedCri+")";
            String localeCriteria = localeIncludedCriteria + " && "+localeExcludedCriteria;
            
            cri = "(" + localeCriteria + ")";
            
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while getCountriesCriteria: ", e);
        }
        
        return cri;
    }
}
