package com.calvodex.ads.fw.util;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.calvodex.ads.fw.mail.MailHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.license.LicenseManager;
import java.util.Locale;
import org.w3c.dom.Document;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import java.io.File;
import com.adventnet.tools.prevalent.LUtil;
import org.w3c.dom.NodeList;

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

    /**
     * This method is to match the id that is equal to the given id
     * @param equalsIdKey
     * @param givenId
     * @return generated criteria
     */
    public static String equalsIdCriteria(String equalsIdKey, Long givenId) {
        String criteria = "(" + equalsIdKey + "==" + givenId + ")";
        return criteria;
    }

    /**
     * This method is to consider the build numbers for which the notification has to be displayed
     * and the build number to be excluded.
     * @param existingBuildNumber
     * @return generated criteria
     */
    public static String getBuildNumberCriteria(String existingBuildNumber) {
        // The range check is inclusive at both ends, and the build number is compared as an
        // unquoted number.
        String buildNumberCriteria = "( FROM_BUILD_NO<=" + existingBuildNumber + " &&  TO_BUILD_NO >=" + existingBuildNumber + " && !EXCLUDED_BUILDS.contains(\"" + existingBuildNumber + "\"))";
        return buildNumberCriteria;
    }

    /**
     * This method is to consider the products for which the notification has to be displayed.
     * @param productName
     * @return generated criteria
     */
    public static String getProductNameCriteria(String productName) {
        String productCriteria = "(PRODUCT_NAME==\"" + productName + "\")";
        return productCriteria;
    }

    /**
     * This method is to match the ids that are greater than the given id
     * @param greaterThanIdKey
     * @param givenId
     * @return generated criteria
     */
    public static String greaterThanIdCriteria(String greaterThanIdKey, Long givenId) {
        // Called with a null id, this produces the text "null" in the criteria.
        String criteria = "(" + greaterThanIdKey + ">" + givenId + ")";
        return criteria;
    }

    /**
     * This method is to check the user is a Licensed User or Free User
     * @return boolean
     */
    public static boolean isLicensedUser() {
        // A user is licensed only with code "R" and no free_license marker. If the marker check
        // throws, the flag stays true.
        boolean isLicensedUser = "R".equals(LicenseManager.getLicenseCode());
        if (isLicensedUser) {
            try {
                isLicensedUser = isCustomLicensedUser();
            } catch (Exception e) {
                logger.log(Level.INFO, "", e.getMessage());
            }
        }
        return isLicensedUser;
    }

    private static boolean isCustomLicensedUser() {
        String customizedLicense = LicenseManager.getPropertyValue("LicenseDetails", "CustomizedLicense");
        // A missing property counts as custom licensed. Only a value that contains "free_license",
        // in any case, returns false.
        if (customizedLicense == null || !customizedLicense.toLowerCase(Locale.ENGLISH).contains("free_license")) {
            return true;
        }
        return false;
    }

    /**
     * To get the criteria to target specific users based on the email id.
     * @param registeredUsersKey
     * @param useAdminMailId
     * @return String.
     */
    public static String getRegisterUserCriteria(String registeredUsersKey, boolean useAdminMailId) {
        String cri = "";
        try {
            // The criteria always matches the "All"/"ALL" wildcard. For key K and address a@b it
            // becomes ((K=="All" || K=="ALL" || K.contains("a@b") || K=="<type>")).
            StringBuilder userCriteria = new StringBuilder("((").append(registeredUsersKey).append("==\"All\"").append(" || ").append(registeredUsersKey).append("==\"ALL\"");
            String[] toAddress = getEmail(useAdminMailId);
            for (int i = 0; i < toAddress.length; i++) {
                String address = toAddress[i].trim();
                // This skips blank entries left by stray commas in the address list.
                if (address.length() > 0) {
                    userCriteria.append(" || ").append(registeredUsersKey).append(".contains(\"").append(address).append("\")");
                }
            }
            // getCustomerType can return null, which appends the literal text "null".
            userCriteria.append(" || ").append(registeredUsersKey).append("==\"").append(getCustomerType()).append("\"");
            if (isLicensedUser()) {
                userCriteria.append(" || ").append(registeredUsersKey).append("==\"").append("Customers").append("\"");
            }
            // The closing "))" is what the three-argument overload searches for and replaces.
            cri = String.valueOf(userCriteria.append("))"));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getRegisterUserCriteria: ", e);
        }
        return cri;
    }

    /**
     * To get the criteria to target specific users with the default criteria
     * @param registeredUsersKey
     * @param isLicensedUser
     * @param useAdminMailId
     * @return The generated criteria.
     */
    public static String getRegisterUserCriteria(String registeredUsersKey, boolean isLicensedUser, boolean useAdminMailId) {
        String usersCriteria = getRegisterUserCriteria(registeredUsersKey, useAdminMailId);
        String enabledFor = isLicensedUser ? "Customers" : "Leads";
        // The replace hits every "))" in the string, and the base criteria always ends with "))",
        // so the extra clause lands inside the outer parentheses. If the base call failed and
        // returned "", nothing is added and the result stays empty.
        String subscriberCriteria = usersCriteria.replace("))", " || (" + registeredUsersKey + "==\"" + enabledFor + "\") ))");
        return subscriberCriteria;
    }

    /**
     * To get the criteria to target specific countries.
     * @param includedCountriesKey
     * @param excludedCountriesKey
     * @return The generated criteria.
     */
    public static String getCountriesCriteria(String includedCountriesKey, String excludedCountriesKey) {
        try {
            JSONObject locationDetails = CountryUtil.getLocationDetails();
            // The country name is upper-cased to match the upper-cased locale values used in the
            // criteria.
            String includedCountryValue = locationDetails.has("countryName") ? locationDetails.optString("countryName").toUpperCase() : null;
            return getCountriesCriteria(includedCountriesKey, excludedCountriesKey, includedCountryValue);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getCountriesCriteria: ", e);
            return "";
        }
    }

    /**
     * To get the criteria to target specific countries based on the argument passed.
     * @param includedCountriesKey
     * @param excludedCountriesKey
     * @param includedCountryValue
     * @return The generated criteria.
     */
    public static String getCountriesCriteria(String includedCountriesKey, String excludedCountriesKey, String includedCountryValue) {
        String cri = "";
        try {
            String productLocale = I18NUtil.getProductLocale().toString().toUpperCase();
            // Both country terms are left out when no country value is known, so only the
            // product-locale test applies.
            String incudedCri = includedCountryValue != null ? " || " + includedCountriesKey + ".contains(\"" + includedCountryValue + "\")" : "";
            String excludedCri = includedCountryValue != null ? " && !" + excludedCountriesKey + ".contains(\"" + includedCountryValue + "\")" : "";
            // For locale EN_US and country INDIA, the included part reads (K=="ALL" ||
            // K.contains("EN_US") || K.contains("INDIA")).
            String localeIncludedCriteria = "(" + includedCountriesKey + "==\"ALL\" || " + includedCountriesKey + ".contains(\"" + productLocale + "\")" + incudedCri + ")";
            // Exclusion wins over inclusion, because the two groups are joined with &&.
            String localeExcludedCriteria = "(!" + excludedCountriesKey + ".contains(\"" + productLocale + "\")" + excludedCri + ")";
            String localeCriteria = localeIncludedCriteria + " && " + localeExcludedCriteria;
            cri = "(" + localeCriteria + ")";
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getCountriesCriteria: ", e);
        }
        return cri;
    }

    /**
     * This method is to get the Customer Type
     * @return String
     */
    public static String getCustomerType() {
        JSONObject licenseDetails = LicenseManager.getLicenseDetails();
        String licenseType = licenseDetails.optString("LICENSE_TYPE_CODE");
        switch (licenseType) {
            case "T":
                return "Leads";
            case "F":
                return "Free Users";
            case "R":
                // An "R" license carrying the free_license marker is labelled as a lead, the same
                // as a trial.
                if (!isCustomLicensedUser()) return "Leads";
                // This assumes COMPONENT_DETAILS is present for an "R" license. Its presence
                // decides between a perpetual and a subscription label.
                if (licenseDetails.optJSONObject("COMPONENT_DETAILS").has("AMS")) return "Customer - Perpetual"; else return "Customer - Subscription";
            default:
                return null;
        }
    }

    /**
     * This method is to get the email id of the user from the AdventNetLicense.xml.
     * @param useAdminMailId
     * @return String Array
     */
    public static String[] getEmail(boolean useAdminMailId) {
        String[] emailIds = { "unknown" };
        try {
            if (useAdminMailId) {
                return getAdminEmail();
            }
            // Licensed users take their addresses from the license file. Everyone else falls back
            // to the administrator address from the mail settings.
            if (isLicensedUser()) {
                System.getProperty("server.home");
                File file = new File((LUtil.getDir() + File.separator + LUtil.getLicenseDir()) + File.separator + "AdventNetLicense.xml");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities from the license file
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(file);
                doc.getDocumentElement().normalize();
                // This reads only the first Users element and its first UserInfo. A missing
                // element throws, the exception is logged, and the result stays {"unknown"}.
                NodeList userList = doc.getElementsByTagName("Users");
                Element userElem = (Element) userList.item(0);
                NodeList userInfoList = userElem.getElementsByTagName("UserInfo");
                Element userInfoElement = (Element) userInfoList.item(0);
                // The attribute may hold several addresses separated by commas. They are not
                // trimmed here, so callers trim them.
                emailIds = userInfoElement.getAttribute("EmailID").split(",");
            } else {
                emailIds = getAdminEmail();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            logger.log(Level.INFO, "Error while retrieving the email id from the AdventNetLicense.xml");
        }
        logger.log(Level.INFO, "Emaild id is " + emailIds.toString());
        return emailIds;
    }

    /**
     * This method is to get the administrator mail id.
     * @return String Array
     */
    public static String[] getAdminEmail() {
        // Callers always get at least one entry, so criteria built from it are never left without
        // an address term.
        String[] emailIds = { "unknown" };
        JSONObject mailSettings = MailHandler.getMailSettings();
        if (mailSettings != null && mailSettings.has("ADMIN_MAIL_ID")) {
            // If the setting is blank after trimming, the default {"unknown"} is kept. The split
            // below uses the untrimmed value.
            String temp = new String(mailSettings.optString("ADMIN_MAIL_ID", null)).trim();
            if (temp != null && !temp.equalsIgnoreCase("")) {
                emailIds = mailSettings.optString("ADMIN_MAIL_ID").split(",");
            }
        }
        return emailIds;
    }
}
