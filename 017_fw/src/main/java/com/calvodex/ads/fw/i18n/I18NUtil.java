/*
 * Reads and stores users' locale choices in the ADSUserVsLocale and ADSLocaleDetails tables
 * through the product persistence layer and turns them into Locale objects. A user maps to a
 * locale id, and that id maps to a language, a country and a display name. getDefaultLocale chains
 * these lookups for the logged-in user, while getLocale(request) prefers a locale kept in the
 * session settings. Most failures are logged and answered with en_US, an empty array or null
 * rather than thrown.
 */
package com.calvodex.ads.fw.i18n;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class I18NUtil
{
	private static final String ADSUSERVSLOCALE = "ADSUserVsLocale";
	private static final String ADSLOCALEDETAILS = "ADSLocaleDetails";
	private static final String USER_ID = "USER_ID";
	private static final String LOCALE_ID = "LOCALE_ID";
	private static final String LANGUAGE = "LANGUAGE";
	private static final String COUNTRY = "COUNTRY";
	private static final String DISPLAY_NAME = "DISPLAY_NAME";
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Replaces the user's preference: existing rows for the user are deleted in the fetched
	 * DataObject and at most one new row is added, then a single update writes both changes.
	 */
	public static void setUserLocale(Long userId,Long localeId){
		try{
			// comparator 0: equal
			Criteria c = new Criteria(Column.getColumn(ADSUSERVSLOCALE, USER_ID), userId, 0);
			DataObject dO = CommonUtil.getPersistence().get(ADSUSERVSLOCALE, c);
			dO.deleteRows(ADSUSERVSLOCALE, c);
			// A locale id of 0 clears the preference and leaves the user with no row, so later
			// lookups fall back to en_US.
			if(localeId != 0){
				Row r = new Row(ADSUSERVSLOCALE);
				r.set(USER_ID, userId);
				r.set(LOCALE_ID, localeId);
				dO.addRow(r);
			}
			CommonUtil.getPersistence().update(dO);
		} catch (Exception e){	
			out.log(Level.INFO," ", e);
		}
	}

	public static Long getLocaleId(Long userId){
		Long localeId = null;
		try{
			Criteria c = new Criteria(Column.getColumn(ADSUSERVSLOCALE, USER_ID), userId, 0);
			DataObject dO = CommonUtil.getPersistence().get(ADSUSERVSLOCALE, c);
			// A user with no stored row gets null, which getLocale(Long) turns into en_US.
			if(!dO.isEmpty()){
				Row r = dO.getFirstRow(ADSUSERVSLOCALE);
				localeId = (Long)r.get(LOCALE_ID);
			}
		} catch(Exception e){
			out.log(Level.INFO,"Exception in getLocaleId:"+e.getMessage());
		}
		return localeId;
	}

	/**
	 * Finds the locale of the authenticated user by following the credential to a user id, then to
	 * the stored locale id, then to its details row. No credential, no stored id or no matching
	 * row all end in en_US.
	 */
	public static Locale getDefaultLocale(){
		try{
			Credential cred = AuthUtil.getUserCredential();
			Long userId = cred != null ? cred.getUserId() : null;
			if(userId != null){
				return getLocale(getLocaleId(userId));
			}
		}catch(Exception e){
			out.log(Level.INFO,"Exception in getDefaultLocale:"+e.getMessage());
		}
		return getLocale((Long)null);
	}

	public static Locale getLocale(Long localeId){
		Locale locale = new Locale("en","US");
		try{
			if(localeId != null){
				Criteria c = new Criteria(Column.getColumn(ADSLOCALEDETAILS, LOCALE_ID), localeId, 0); 
				DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS, c);
				if(!dO.isEmpty()){
					Row r = dO.getFirstRow(ADSLOCALEDETAILS);
					String language = (String)r.get(LANGUAGE);
					String country = (String)r.get(COUNTRY);
					// A row without a country gives a language-only locale.
					locale = country != null ? new Locale(language,country) : new Locale(language);
				}
			}
		}catch (Exception ex){
			out.log(Level.INFO," ", ex);
		}
		return locale;
	}

	/**
	 * Starts from the request's Accept-Language locale; when the session carries
	 * AAA_SYSTEM_SETTINGS, its USER_LOCALE wins, and otherwise the request locale stays.
	 * request.getSession() creates a session if none exists.
	 */
	public static Locale getLocale(HttpServletRequest request) throws Exception{
		Locale locale = null;
		try{
			locale = request.getLocale();
			HttpSession session = request.getSession();
			JSONObject settings = (JSONObject) session.getAttribute("AAA_SYSTEM_SETTINGS");
			if(settings != null){
				locale = settings.has("USER_LOCALE") ? (Locale) settings.get("USER_LOCALE") : request.getLocale();
			}
		}catch(Exception e){
			out.log(Level.INFO,"Exception in getLocale(HttpRequest)"+e.getMessage());
			// Any failure, for example a USER_LOCALE value that is not a Locale, falls back to the
			// stored locale of the logged-in user.
			locale = getDefaultLocale();
		}
		return locale;
	}	

	/**
	 * Builds one JSON object per locale details row, holding only its non-null columns keyed by
	 * column name; an empty table gives an empty array.
	 */
	public static JSONArray getLocaleSettings() throws Exception{
		JSONArray localeSettings = new JSONArray();
		try{
			DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS, (Criteria)null);
			if(!dO.isEmpty()){
				Iterator it = dO.getRows(ADSLOCALEDETAILS);
				while(it.hasNext()){
					JSONObject labelList = new JSONObject();
					Row row = (Row)it.next();
					List<String> columns = row.getColumns();
					for (String col : columns) {
						if(row.get(col)!=null){
							labelList.put(col, row.get(col));
						}	
					}
					localeSettings.put(labelList);
				}
			}
		}catch (Exception e){
			out.log(Level.INFO," ", e);
		}
		return localeSettings;
	}

	public static String getDisplayName(Locale locale){
		Locale localeDb = new Locale("en","US");
		try {
			DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS, (Criteria)null);
			Iterator it = dO.getRows(ADSLOCALEDETAILS);
			while(it.hasNext()){
				Row row = (Row)it.next();
				String dblanguage = (String)row.get(LANGUAGE);
				String dbcountry = (String)row.get(COUNTRY);
				// Rows with a country compare on both language and country, so fr_FR matches a row
				// (fr, FR). A row without a country compares languages only and reduces the
				// argument to its language, which then also applies to every later row.
				if(locale.getCountry()!= null && dbcountry !=null){
					localeDb = new Locale(dblanguage, dbcountry);
				}
				else{
					localeDb = new Locale(dblanguage);
					locale   = new Locale(locale.getLanguage());
				}
				if(localeDb.equals(locale)){
					return (String)row.get(DISPLAY_NAME);
				}
			}
		} catch (Exception ex){
			out.log(Level.INFO," ", ex);
		}
		// No matching row, or a failure while reading, gives null.
		return null;
	}

	/**
	 * Parses underscore-separated text: "fr" gives French, "fr_CA" gives French Canada, and
	 * "ja_JP_JP" fills the variant too. Parts past the third are ignored, and null gives en_US.
	 */
	public static Locale getLocale(String localeString){
		Locale locale=new Locale("en","US");
		try {
			if(localeString != null){
				String[] localeParams = localeString.split("_");
				if(localeParams.length == 1){
					locale = new Locale(localeString);
				}
				else if(localeParams.length == 2){
					locale = new Locale(localeParams[0],localeParams[1]);
				}
				else{
					locale = new Locale(localeParams[0],localeParams[1],localeParams[2]);
				}	
			}
		} catch (Exception ex) {
			out.log(Level.INFO,"", ex);
		}
		return locale;
	}
}
