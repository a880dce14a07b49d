/*
 * Country and state helpers built on the cached ADSCountries and ADSCountryStates tables. They
 * look up single rows as string-valued JSON, find the installation's country from license details
 * with an IP-location service as fallback, test locale countries against an exclusion list, and
 * build client/server value lists for country and state pickers. getDefaultCountryDetails chains
 * these: license country, then country row by code, then the first state of that country. Errors
 * are logged or printed, and the caller gets null, an empty object or partial data.
 */
package com.calvodex.ads.fw.iamapps.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.license.LicenseManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryUtil {

    private static String tableName = "ADSCountries";
    private static String stateTableName = "ADSCountryStates";
    protected static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Default list of English display country names, used only when the EXCLUDED_COUNTRIES product
     * parameter is not set.
     */
    public static List<String> excludedCountries = Arrays.asList("Austria", "Belgium", "Bulgaria", "Croatia", "Cyprus", "Czech Republic", "Denmark", "Estonia", "Finland", "France",
            "Germany", "Greece", "Hungary", "Ireland", "Italy", "Latvia", "Lithuania", "Luxembourg", "Malta",
            "Netherlands", "Poland", "Portugal", "Romania", "Slovakia", "Slovenia", "Spain", "Sweden", "United Kingdom");
    
    /**
     * Loads the whole table from the cached read persistence and filters in memory. It returns the
     * first matching row with every column as a string, or null when the table is empty, nothing
     * matches or an exception occurs.
     */
    public static JSONObject getCountryDetails(String columnName, String columnValue) {
        JSONObject countryDetails = null;
        try {
            DataObject dataObject = DBHandler.getCachedReadPersistence().get(tableName, (Criteria) null);
            if (!dataObject.isEmpty()) {
                Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), columnValue, 0, false);
                Row row = dataObject.getRow(tableName, criteria);
                if (row != null) {
                    countryDetails = new JSONObject();
                    List<String> columns = row.getColumns();
                    for (String column : columns) {
                        countryDetails.put(column, row.get(column).toString());
                    }
                } else {
                    out.log(Level.INFO, "No Entry for country: {0}", columnValue);
                }
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, " ", e);
        }
        return countryDetails;
    }
    
    /**
     * Works like getCountryDetails but on states; getRow yields one row, so a COUNTRY_ID lookup
     * returns only the first state of that country.
     */
    public static JSONObject getStateDetails(String columnName, String columnValue) {
        JSONObject stateDetails = null;
        try {
            DataObject dataObject = DBHandler.getCachedReadPersistence().get(stateTableName, (Criteria) null);
            if (!dataObject.isEmpty()) {
                Criteria criteria = new Criteria(Column.getColumn(stateTableName, columnName), columnValue, 0, false);
                Row row = dataObject.getRow(stateTableName, criteria);
                if (row != null) {
                    stateDetails = new JSONObject();
                    List<String> columns = row.getColumns();
                    for (String column : columns) {
                        stateDetails.put(column, row.get(column).toString());
                    }
                } else {
                    out.log(Level.INFO, "No Entry for state: {0}", columnValue);
                }
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, " ", e);
        }
        return stateDetails;
    }

    public static JSONObject getLocationFrmIp() {
        JSONObject locationDetails = new JSONObject();
        try {
            Properties params = new Properties();
            params.setProperty("method", "get");
            String locationFinder = CommonUtil.getProductParamValue("IP_LOCATION_FINDER_URL");
            // With no IP_LOCATION_FINDER_URL parameter, no request is made and an empty object is
            // returned.
            if (locationFinder != null) {
                String response = RestAPIUtil.getConnectionResult(locationFinder, params);
                //To get the country of the ip
                Pattern pattern = Pattern.compile("var CountryCode=\"(.*?)\";var CountryName=\"(.*?)\"");
                // The non-greedy groups stop at the first closing quote; for example, a response
                // containing var CountryCode="IN";var CountryName="India" yields countryCode IN
                // and countryName India. Only the first match is used.
                Matcher matcher = pattern.matcher(response);
                if (matcher.find()) {
                    String countryCode = matcher.group(1);
                    locationDetails.put("countryCode", countryCode);
                    String countryName = matcher.group(2);
                    locationDetails.put("countryName", countryName);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Can not connect to the url to get the ip location details,  {0}" , e.getMessage());
        }
        return locationDetails;
    }

    public static JSONObject getLocationFrmLicense() {
        JSONObject locationDetails = new JSONObject();
        try {
            JSONObject compDetails = LicenseManager.getComponentDetails();
            if (compDetails.has("LicenseDetails")) {
                JSONObject licenseDetails = new JSONObject(compDetails.optString("LicenseDetails", new JSONObject().toString()));
                // The license holds a country name, so it is looked up against the name column CO
                // to get the code C; a missing country becomes an empty string and leaves the
                // result empty.
                String countryName = licenseDetails.optString("country", "");
                JSONObject countryValues = getCountryDetails("CO", countryName);
                if (countryValues != null) {
                    locationDetails.put("countryCode", countryValues.optString("C", null));
                    locationDetails.put("countryName", countryValues.optString("CO", null));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationDetails;
    }

    public static JSONObject getLocationDetails() {
        JSONObject locationDetails = new JSONObject();
        try {
            locationDetails = CountryUtil.getLocationFrmLicense(); //first check location from the license
            // The IP service is consulted only when the license gives no countryName, and then its
            // result replaces the license result entirely.
            if (!locationDetails.has("countryName")) {
                locationDetails = CountryUtil.getLocationFrmIp(); //if not check from the ip
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationDetails;
    }

    public static boolean isExcludedCountry() {
        boolean status = false;
        try {
            Locale locale = new Locale("en", "US");
            Locale defaultLocale = Locale.getDefault();
            // Both countries are compared by their English display names, so list entries must be
            // written the same way, for example "United Kingdom".
            String country = defaultLocale.getDisplayCountry(locale);

            Locale productLocale = I18NUtil.getProductLocale();
            String productCountry = productLocale.getDisplayCountry(locale);
            
            String paramList = CommonUtil.getProductParamValue("EXCLUDED_COUNTRIES");
            // The parameter is comma-separated with whitespace around commas dropped; "France ,
            // Spain" gives France and Spain. When the parameter is set, it replaces the default
            // list instead of extending it.
            List<String> countriesList = (paramList != null) ?  Arrays.asList(paramList.split("\\s*,\\s*")) : excludedCountries; 
            
            // Excluded if either the JVM default locale's country or the product locale's country
            // is listed.
            status = countriesList.contains(country) || countriesList.contains(productCountry);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while checking for Excluded country", e);
        }
        return status;
    }

    public static JSONObject getCountriesListAsClientServerValues() {
        JSONObject countriesList = new JSONObject();
        try {
            String name;
            String countryCode;
            Row row;
            String stateCode;
            DataObject dO = CommonUtil.getCachedPersistence().get("ADSCountries", (Criteria) null);
            // Countries are sorted by name so the COUNTRIES array comes out alphabetical.
            dO.sortRows("ADSCountries", new SortColumn[]{new SortColumn(new Column("ADSCountries", "CO"), true)});

            Iterator iter = dO.getRows("ADSCountries");
            JSONArray countryNames = new JSONArray();
            JSONObject countryCodes = new JSONObject();
            while (iter.hasNext()) {
                row = (Row) iter.next();
                name = (String) row.get("CO");
                countryCode = (String) row.get("C");
                JSONObject countryDetails = new JSONObject();
                countryDetails.put("CLIENT_VALUE", name);
                countryDetails.put("SERVER_VALUE", countryCode);
                // Maps COUNTRY_ID (as a string) to country code, so state rows, which carry only
                // COUNTRY_ID, can be grouped by code below.
                countryCodes.put(((Long) row.get("COUNTRY_ID")).toString(), countryCode);
                countryNames.put(countryDetails);
            }

            dO = CommonUtil.getCachedPersistence().get("ADSCountryStates", (Criteria) null);
            iter = dO.getRows("ADSCountryStates");
            JSONArray statesNames = new JSONArray();
            JSONObject countryStates = new JSONObject();
            while (iter.hasNext()) {
                row = (Row) iter.next();
                name = (String) row.get("STATE_NAME");
                stateCode = (String) row.get("STATE_CODE");
                // For example, a country row with COUNTRY_ID 5 and code IN sends a state with
                // COUNTRY_ID 5 into STATES under "IN".
                String cCode = countryCodes.optString(((Long) row.get("COUNTRY_ID")).toString(), null);
                JSONObject stateDetails = new JSONObject();
                stateDetails.put("CLIENT_VALUE", name);
                stateDetails.put("SERVER_VALUE", stateCode);
                statesNames.put(stateDetails);
                // The first state of a country creates its array; later states are appended in
                // table order.
                if (countryStates.has(cCode)) {
                    countryStates.getJSONArray(cCode).put(stateDetails);
                } else {
                    countryStates.put(cCode, new JSONArray().put(stateDetails));
                }
            }

            countriesList.put("COUNTRIES", countryNames);
            countriesList.put("STATES", countryStates);
        } catch (Exception e) {
            out.log(Level.SEVERE, "", e);
        }

        return countriesList;
    }
    
    public static JSONObject getDefaultCountryDetails() {
        JSONObject countryDetails = new JSONObject();
        try {
            JSONObject licenseData = CountryUtil.getLocationFrmLicense();
            // Without a license-derived country nothing is looked up, and an empty object is
            // returned.
            if (!licenseData.isEmpty()) {
                String countryCode = licenseData.optString("countryCode", "");
                JSONObject countryValues = CountryUtil.getCountryDetails("C", countryCode);
                if (countryValues != null) {
                    countryDetails.put("countryCode", countryValues.getString("C"));
                    countryDetails.put("countryName", countryValues.getString("CO"));
                    // COUNTRY_ID comes back as a string from getCountryDetails, and only the first
                    // matching state is used as the default state.
                    JSONObject stateDetails = CountryUtil.getStateDetails("COUNTRY_ID", countryValues.getString("COUNTRY_ID"));
                    if (stateDetails != null) {
                        countryDetails.put("stateCode", stateDetails.getString("STATE_CODE"));
                        countryDetails.put("stateName", stateDetails.getString("STATE_NAME"));
                    }
                }
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "", e);
        }
        return countryDetails;
    }

}
