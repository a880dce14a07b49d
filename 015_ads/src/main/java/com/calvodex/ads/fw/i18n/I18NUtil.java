/*
 * Stores and resolves locales through two persistence tables. ADSUserVsLocale maps a user to a
 * locale id, and ADSLocaleDetails maps a locale id to its language, country and display name.
 * Request locales come from the session settings. Each method catches its own errors and returns a
 * fallback: en_US for locale lookups, null for ids and display names, and an empty array for
 * settings.
 */
package com.calvodex.ads.fw.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class I18NUtil {
	
	
	
	private static final String ADSUSERVSLOCALE = "ADSUserVsLocale";
	private static final String ADSLOCALEDETAILS = "ADSLocaleDetails";
	private static final String USER_ID = "USER_ID";
	private static final String LOCALE_ID = "LOCALE_ID";
	private static final String LANGUAGE = "LANGUAGE";
	private static final String COUNTRY = "COUNTRY";

	/**
	 * Replaces rather than adds: the user's existing rows are deleted and one new row is added in
	 * the same update.
	 */
	public static void setUserLocale(Long userId, Long localeId) {
		try {
			Criteria c = new Criteria(Column.getColumn(ADSUSERVSLOCALE, USER_ID), userId, 0);
			DataObject dO = CommonUtil.getPersistence().get(ADSUSERVSLOCALE, c);
			dO.deleteRows(ADSUSERVSLOCALE, c);
			Row r = new Row(ADSUSERVSLOCALE);
			r.set(USER_ID, userId);
			r.set(LOCALE_ID, localeId);
			dO.addRow(r);
			CommonUtil.getPersistence().update(dO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the user has no stored row or the query fails.
	 */
	public static Long getLocaleId(Long userId) {
		Long localeId = null;
		try {
			Criteria c = new Criteria(Column.getColumn(ADSUSERVSLOCALE, USER_ID), userId, 0);
			DataObject dO = CommonUtil.getPersistence().get(ADSUSERVSLOCALE, c);
			if (!dO.isEmpty()) {
				Row r = dO.getFirstRow(ADSUSERVSLOCALE);
				localeId = (Long)r.get(LOCALE_ID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return localeId;
	}
	
	/**
	 * Passing null skips the database and gives en_US.
	 */
	public static Locale getDefaultLocale() {
		return getLocale((Long)null);
	}
	
	public static Locale getLocale(Long localeId) {
		Locale locale = new Locale("en", "US");
		try {
			if (localeId != null) {
				Criteria c = new Criteria(Column.getColumn(ADSLOCALEDETAILS, LOCALE_ID), localeId, 0);
				DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS, c);
				if (!dO.isEmpty()) {
					Row r = dO.getFirstRow(ADSLOCALEDETAILS);
					String language = (String)r.get(LANGUAGE);
					String country = (String)r.get(COUNTRY);
					// A row without a country gives a language-only locale, so language "de" with
					// a null country gives "de".
					locale = (country != null) ? new Locale(language, country) : new Locale(language);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return locale;
	}

	/**
	 * Starts from en_US and uses USER_LOCALE from the session's AAA_SYSTEM_SETTINGS when it is
	 * present. Any error switches to the locale that the request itself reports.
	 */
	public static Locale getLocale(HttpServletRequest request) throws Exception {
		
		Locale locale = getDefaultLocale();
		
		try {
			HttpSession session = request.getSession();
			JSONObject settings = (JSONObject)session.getAttribute("AAA_SYSTEM_SETTINGS");
		
			if (settings != null ) {
				// The stored value is cast to Locale, so it must have been put there as a Locale
				// object, not as a string.
				locale = (settings.has("USER_LOCALE")) ? (Locale) settings.get("USER_LOCALE") : getDefaultLocale();
			}
		} catch (Exception e) {
			e.printStackTrace();
			locale = request.getLocale();
		}
		
		return locale;
	}
	
	public static JSONArray getLocaleSettings() throws Exception {
		JSONArray localeSettings = new JSONArray();
		try {
			// Turns each ADSLocaleDetails row into a JSON object holding its non-null columns.
			DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS, (Criteria)null);
			if (!dO.isEmpty()) {
				Iterator it = dO.getRows(ADSLOCALEDETAILS);
				while (it.hasNext()) {
					JSONObject labelList = new JSONObject();
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					for (String col : columns) {
						// Null columns are left out, so a language-only row has no COUNTRY key.
						if(row.get(col) != null) {
							labelList.put(col, row.get(col));
						}
					}
					localeSettings.put(labelList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return localeSettings;
	}
	
	/**
	 * Returns DISPLAY_NAME from the first row that matches, or null when no row matches or the
	 * query fails.
	 */
	public static String getDisplayName(Locale locale){
		
		Locale localeDb = new Locale("en","US");
		try {
			DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS, (Criteria)null);
			Iterator it = dO.getRows(ADSLOCALEDETAILS);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String dblanguage = (String)row.get(LANGUAGE);
				String dbcountry = (String)row.get(COUNTRY);
				// compare by language only when either side has no country
				if(!locale.getCountry().isEmpty() && dbcountry!=null){
					// With both countries present, fr_CA matches only a fr and CA row. Otherwise
					// only languages are compared, and locale stays narrowed to its language for
					// all later rows.
					localeDb = new Locale(dblanguage,dbcountry);
				}else{
					localeDb = new Locale(dblanguage);
					locale = new Locale(locale.getLanguage());
				}
				if(localeDb.equals(locale)){
					return (String)row.get("DISPLAY_NAME");
				}
			}	
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
}
