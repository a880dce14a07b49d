/*
 * Works out which country a deployment is in, and checks whether that country is on an exclusion
 * list. getLocationDetails first uses the country named in the license details, looked up by name
 * in the ADSCountries table through getCountryDetails. If that gives no country, it falls back to
 * an HTTP lookup whose response is parsed with a regex. isExcludedCountry compares the English
 * country names of the JVM default locale and the product locale against a configurable
 * comma-separated list, or the built-in list when none is set. Failures are logged or printed and
 * return empty or null results instead of exceptions.
 */
package com.calvodex.ads.fw.iamapps.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.license.LicenseManager;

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
	 * Entries must match English display country names exactly, because contains is
	 * case-sensitive; this list is used only when the EXCLUDED_COUNTRIES parameter is unset.
	 */
	public static List<String> excludedCountries =Arrays.asList("Austria","Belgium","Bulgaria","Croatia","Cyprus","Czech Republic","Denmark","Estonia","Finland","France","Germany","Greece","Hungary","Ireland","Italy","Latvia","Lithuania","Luxembourg","Malta","Netherlands","Poland","Portugal","Romania","Slovakia","Slovenia","Spain","Sweden","United Kingdom");

	/**
	 * Get the country details from the ADSCountries table
	 * @param columnName column to match on
	 * @param columnValue value to match
	 * @return the matching row's columns, or null if none
	 */
	public static JSONObject getCountryDetails(String columnName, String columnValue){
		JSONObject countryDetails = null;
		try {
			// Loads every row of the table (null criteria) from cached persistence; the match is
			// then found in memory below.
			DataObject dataObject = DBHandler.getCachedReadPersistence().get(tableName, (Criteria)null);
			// An empty table leaves the result null and logs nothing.
			if (!dataObject.isEmpty()) {
				// 0: equality comparison, case-insensitive
				Criteria criteria = new Criteria(Column.getColumn(tableName, columnName),columnValue, 0, false);
				Row row = dataObject.getRow(tableName, criteria);
				if (row != null) {
					countryDetails = new JSONObject();
					List <String> columns = row.getColumns();
					for (String column : columns) {
						// Every value is stored as a string keyed by its column name, so callers
						// read it with optString.
						countryDetails.put(column, row.get(column).toString());
					}
				} else {
					out.log(Level.INFO, "No Entry for country: {0}",columnValue);
				}
			} 
		} catch (Exception e) {
			out.log(Level.SEVERE, " ", e);
		}
		// Null means the table was empty, no row matched, or an exception occurred before a row
		// was found.
		return countryDetails;
	}

	/**
	 * Returns an empty object when IP_LOCATION_FINDER_URL is unset, the request fails, or the
	 * response has no match.
	 */
	public static JSONObject getLocationFrmIp(){
		JSONObject locationDetails = new JSONObject();
		try {
			Properties params = new Properties();
			params.setProperty("method", "get");
			String locationFinder = CommonUtil.getProductParamValue("IP_LOCATION_FINDER_URL");
			if(locationFinder !=null){
				String response = RestAPIUtil.getConnectionResult(locationFinder, params);
				// Expects a body such as var CountryCode="IN";var CountryName="India", which
				// yields countryCode IN and countryName India; the non-greedy groups stop at the
				// first closing quote.
				Pattern pattern = Pattern.compile("var CountryCode=\"(.*?)\";var CountryName=\"(.*?)\"");
				Matcher matcher = pattern.matcher(response);
				if (matcher.find())
				{
					String countryCode = matcher.group(1);
					locationDetails.put("countryCode",countryCode);
					String countryName = matcher.group(2);
					locationDetails.put("countryName",countryName);
				}
			}
		}catch (Exception e) {
			out.log(Level.INFO,"Can not connect to the url to get the ip location details,  {0}", e.getMessage());
		}
		return locationDetails;
	}

	/**
	 * Maps the license's country name to the table's C and CO columns, which become countryCode
	 * and countryName; the name match is case-insensitive.
	 */
	public static JSONObject getLocationFrmLicense(){
		JSONObject locationDetails = new JSONObject();
		try {
			JSONObject compDetails = LicenseManager.getComponentDetails();
			if (compDetails.has("LicenseDetails")) {
				// LicenseDetails is held as a JSON string and parsed again; an absent value parses
				// as an empty object.
				JSONObject licenseDetails = new JSONObject(compDetails.optString("LicenseDetails", new JSONObject().toString()));
				// A missing country gives an empty name, which matches no row and leaves the
				// result empty.
				String countryName = licenseDetails.optString("country", "");
				JSONObject countryValues = getCountryDetails("CO", countryName);
				if (countryValues != null) {
					locationDetails.put("countryCode", countryValues.optString("C", null));
					locationDetails.put("countryName", countryValues.optString("CO", null));
				} 
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return locationDetails;
	}

	public static JSONObject getLocationDetails(){
		JSONObject locationDetails = new JSONObject();
		try {
			locationDetails = getLocationFrmLicense();
			// The network lookup runs only when the license path produced no countryName, so a
			// result taken from the license always wins.
			if(!locationDetails.has("countryName")){
				locationDetails = getLocationFrmIp();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return locationDetails;
	}

	public static boolean  isExcludedCountry(){
		boolean status = false;
		try {
			// Names are requested in English (US) so they can be compared with English list
			// entries whatever the default locale is.
			Locale locale = new Locale("en","US");
			Locale defaultLocale = Locale.getDefault();
			String country = defaultLocale.getDisplayCountry(locale);
			
			Locale productLocale = I18NUtil.getProductLocale();
			String productCountry= productLocale.getDisplayCountry(locale);
			
			String paramList = CommonUtil.getProductParamValue("EXCLUDED_COUNTRIES");
			
			// The split trims spaces around commas, so "France , Spain" becomes [France, Spain].
			List<String> countriesList = (paramList != null)? Arrays.asList(paramList.split("\\s*,\\s*")) :excludedCountries;
			
			// A match on either the JVM default country or the product country is enough.
			status = countriesList.contains(country) || countriesList.contains(productCountry);
		}
		catch (Exception e) {
			out.log(Level.INFO,"Exception while checking for Excluded country",e);
		}
		// False is also returned when any exception occurs.
		return status;
	}
}
