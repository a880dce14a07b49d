/*
 * Finds the installation's country and decides whether it falls in an exclusion list.
 * getLocationDetails tries the license first, matching its country name against the ADSCountries
 * table through getCountryDetails. It falls back to parsing the reply of a configured IP lookup
 * URL, and both sources yield countryCode and countryName or an empty object. isExcludedCountry
 * compares the English display names of the JVM default and product locales with a configured or
 * built-in list. Each method catches and logs its own exceptions instead of throwing.
 */
package com.calvodex.ads.fw.iamapps.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CountryUtil {
    
    private static String tableName = "ADSCountries";    
    
    protected static Logger out = Logger.getLogger("ADSLogger");
    
    /**
     * Used only when EXCLUDED_COUNTRIES is unset. Entries must match the English display names
     * that Locale returns, for example Germany rather than DE.
     */
    public static List<String> excludedCountries = Arrays.asList(
			"Austria", "Belgium", "Bulgaria", "Croatia", "Cyprus", "Czech Republic",
			"Denmark", "Estonia", "Finland", "France", "Germany", "Greece", "Hungary", "Ireland",
			"Italy", "Latvia", "Lithuania", "Luxembourg", "Malta", "Netherlands", "Poland", "Portugal",
			"Romania", "Slovakia", "Slovenia", "Spain", "Sweden", "United Kingdom");
    
    /**
     * 
     * @param columnName
     * @param columnValue
     * @return  JSONObject containing country details if found, otherwise Null value
     */
    public static JSONObject getCountryDetails(String columnName, String columnValue) {
        JSONObject countryDetails = null;
        try{
            // The whole table is read from the cached persistence layer and the row is then picked
            // from it in memory. columnName must therefore be a column of ADSCountries.
            DataObject dataObject = CommonUtil.getCachedPersistence().get(tableName, (Criteria) null);
            if (!dataObject.isEmpty()){
                Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL,false); 
                Row row = dataObject.getRow(tableName, criteria);
                if (row!=null){
                    countryDetails = new JSONObject();
                    List<String> columns = row.getColumns(); 
                    for(String column:columns){
                        countryDetails.put(column, row.get(column).toString());
                    }
                }
                else{
                    out.log(Level.INFO, "No Entry for country: {0}",columnValue);
                }
            }
        }
        catch(Exception e){
            out.log(Level.SEVERE, " ", e);
        }
        // Null when the table is empty, no row matches, or a lookup fails.
        return countryDetails;
    }
    
    /**
     * 
     * @return  JSONObject containing location details from IP, otherwise an empty JSONObject
     */
    public static JSONObject getLocationFrmIp(){
        JSONObject locationDetails = new JSONObject();
        try {
             Properties params = new Properties();
             params.setProperty("method", "get");
             String locationFinder = CommonUtil.getProductParamValue("IP_LOCATION_FINDER_URL");
             // Without the IP_LOCATION_FINDER_URL product parameter no request is made and the
             // result stays empty.
             if (locationFinder != null){
             String response = RestAPIUtil.getConnectionResult(locationFinder, params);
             // Expects reply text such as var CountryCode="FR";var CountryName="France", which
             // gives countryCode FR and countryName France. The reluctant groups stop at the first
             // closing quote, and only the first match is used.
             Pattern pattern = Pattern.compile("var CountryCode=\"(.*?)\";var CountryName=\"(.*?)\"");
             Matcher matcher = pattern.matcher(response);
             if (matcher.find()) {
                 String countryCode = matcher.group(1);
                 locationDetails.put("countryCode", countryCode);

                 String countryName = matcher.group(2);
                 locationDetails.put("countryName", countryName);
                                

             }
             }
         } catch(Exception e) {
             out.log(Level.INFO,"Can not connect to the url to get the ip location details,  {0}", e.getMessage());
         }
         return locationDetails;
       }
    
    /**
     * 
     * @return JSONObject containing location details from license, otherwise an empty JSONObject
     */
    public static JSONObject getLocationFrmLicense(){
        JSONObject locationDetails = new JSONObject();
        try {
            JSONObject compDetails = com.calvodex.ads.fw.license.LicenseManager.getComponentDetails();
                if (compDetails.has("LicenseDetails")) {
                    // LicenseDetails holds JSON as a string, so it is parsed a second time.
                    JSONObject licenseDetails = new JSONObject(compDetails.getString("LicenseDetails"));
                    String countryName = licenseDetails.has("country")?licenseDetails.getString("country"):"";
                    // The license country name is matched against column CO. On a match, the
                    // values of columns C and CO become countryCode and countryName.
                    JSONObject countryValues = getCountryDetails("CO", countryName);
                    if (countryValues!=null){
                        locationDetails.put("countryCode",countryValues.getString("C"));
                        locationDetails.put("countryName",countryValues.getString("CO"));
                    }
                }
         } catch(Exception e) {
             e.printStackTrace();
         }
         return locationDetails;
       }
    
    /**
     * 
     * @return JSONObject containing location details
     */
    public static JSONObject getLocationDetails(){
        JSONObject locationDetails = new JSONObject();
        try{
            locationDetails = getLocationFrmLicense();
            // The IP lookup runs only when the license gave no countryName, and its result
            // replaces the license result entirely.
            if (!locationDetails.has("countryName")){
                locationDetails = getLocationFrmIp();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return locationDetails;
    }
    
    /**
     * 
     * @return boolean indicating whether the default or product locale country is in the excluded countries list.
     */
    public static boolean isExcludedCountry() {
		boolean status = false;
		try {
			// Display names are requested in US English so they compare with the English names in
			// the list, whatever the JVM's default language is.
			Locale locale = new Locale("en", "US");
			Locale defaultLocale = Locale.getDefault();
			String country = defaultLocale.getDisplayCountry(locale);

			Locale productLocale = I18NUtil.getProductLocale();
			String productCountry = productLocale.getDisplayCountry(locale);

			String paramList = CommonUtil.getProductParamValue("EXCLUDED_COUNTRIES");

			// The parameter replaces the built-in list rather than extending it. It is split on
			// commas with the spaces around them removed, so "France , Spain" gives France and
			// Spain.
			List<String> countriesList = (paramList != null) ? Arrays.asList(paramList.split("\\s*,\\s*")) : excludedCountries;
			// Either locale being listed is enough; on any exception the method answers false.
			status = countriesList.contains(country) || countriesList.contains(productCountry);
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while checking for Excluded country", e);
		}

		return status;
	}
    
}
