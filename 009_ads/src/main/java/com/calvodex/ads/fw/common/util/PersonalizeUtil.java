/*
 * Works out a user's date-time pattern and time zone from the ADSPersonalizeSettings row for that
 * user. It falls back to the single ADSSystemDefaults row and then to the built-in constants.
 * getDefaultSettings and getPersonalizeSettings copy the non-null columns of the chosen row into
 * JSON. The request and Locale overloads of getDateTimeFormat funnel into the (userId, Locale,
 * defaultTimeZone) form, which returns TIME_FORMAT plus three time zone entries. The userId-only
 * form picks the same values and hands them to RequestDataHandler. Failures are logged at INFO,
 * and whatever was built so far is returned.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.table.request.handler.data.RequestDataHandler;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PersonalizeUtil {
	public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
	/**
	 * Captured once when the class loads, so a later change to the JVM default zone is not seen
	 * here.
	 */
	public static final String DEFAULT_TIME_ZONE = TimeZone.getDefault().getID();
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * An empty table yields the two constants. Otherwise the first row's non-null columns are
	 * copied, so a key may be missing when its column is null. On an exception the result may be
	 * empty.
	 */
	public static JSONObject getDefaultSettings() {
		JSONObject personalizeSettings = new JSONObject();
		try {
			DataObject dO = DBHandler.getPersistenceObject().get("ADSSystemDefaults", (Criteria) null);
			if (dO.isEmpty()) {
				personalizeSettings.put("TIME_ZONE", DEFAULT_TIME_ZONE);
				personalizeSettings.put("DATE_TIME_FORMAT", DEFAULT_DATE_TIME_FORMAT);
				
			} else{
				Row row = dO.getFirstRow("ADSSystemDefaults");
				List<String> columns = row.getColumns();
				for (String col : columns) {
					if (row.get(col) != null) {
						personalizeSettings.put(col, row.get(col));
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return personalizeSettings;
	}

	/**
	 * Uses the user's row if one exists, else the system defaults. TIME_ZONE is then filled if
	 * still missing, but DATE_TIME_FORMAT is not.
	 */
	public static JSONObject getPersonalizeSettings(Long userId) {
		JSONObject personalizeSettings = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, 0);
			DataObject dO = DBHandler.getPersistenceObject().get("ADSPersonalizeSettings", c);
			if (!dO.isEmpty()) {
				Row row = dO.getFirstRow("ADSPersonalizeSettings");
				List<String> columns = row.getColumns();
				for (String col : columns) {
					if (row.get(col) != null) {
						personalizeSettings.put(col, row.get(col));
					}
				}
			} else{
				personalizeSettings = getDefaultSettings();
			}
			if (!personalizeSettings.has("TIME_ZONE")) {
				personalizeSettings.put("TIME_ZONE", DEFAULT_TIME_ZONE);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return personalizeSettings;
	}

	public static JSONObject getDateTimeFormat(HttpServletRequest request) {
		if (UserHandler.getUserId().toString() != null) {
			long userID = UserHandler.getUserId();
			return getDateTimeFormat(userID, request);
		}
		return null;
	}

	public static JSONObject getDateTimeFormat(Long userId, HttpServletRequest request,String defaultTimeZone) {
		// Uses the request's locale as the fallback for the zone display name.
		return getDateTimeFormat(userId, request.getLocale(),defaultTimeZone);
	}

	public static JSONObject getDateTimeFormat(Long userId, HttpServletRequest request) {
		return getDateTimeFormat(userId, request.getLocale());
	}

	public static JSONObject getDateTimeFormat(Long userId, Locale locale) {
		return getDateTimeFormat(userId, locale,null);
	}
	/**
	 * The user row counts only when its DATE_TIME_FORMAT is non-null; a user TIME_ZONE without a
	 * format is ignored. In the fallback, defaultTimeZone beats the system default. Example: user
	 * format null and system table empty leads to TIME_FORMAT "yyyy/MM/dd HH:mm:ss", with the zone
	 * taken from defaultTimeZone if given, else the JVM default.
	 */
	public static JSONObject getDateTimeFormat(Long userId, Locale locale,String defaultTimeZone) {
		JSONObject dateFormat = new JSONObject();
		String timeZone = TimeZone.getDefault().getID();
		try {
			Criteria criUser = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId,
					0);
				DataObject dObj = DBHandler.getPersistenceObject().get("ADSPersonalizeSettings", criUser);
				if (!dObj.isEmpty() && dObj.getFirstRow("ADSPersonalizeSettings").get("DATE_TIME_FORMAT") != null) {
					dateFormat.put("TIME_FORMAT", dObj.getFirstRow("ADSPersonalizeSettings").get("DATE_TIME_FORMAT").toString());
					if (dObj.getFirstRow("ADSPersonalizeSettings").get("TIME_ZONE") != null) {
						timeZone = dObj.getFirstRow("ADSPersonalizeSettings").get("TIME_ZONE").toString();
					}
				} else {
					String timeFormat = DEFAULT_DATE_TIME_FORMAT;
					JSONObject defaultSettingsJson = getDefaultSettings();
					if(defaultSettingsJson.has("DATE_TIME_FORMAT")) {
						timeFormat = defaultSettingsJson.optString("DATE_TIME_FORMAT",null);
					}
					if(defaultTimeZone != null) {
						timeZone = defaultTimeZone;
					}else if(defaultSettingsJson.has("TIME_ZONE")) {
						timeZone = defaultSettingsJson.optString("TIME_ZONE",null);
					}
					
					dateFormat.put("TIME_FORMAT", timeFormat);
				}
				Long localeId = I18NUtil.getLocaleId(userId);
				// TIME_ZONE holds a display name in the user's locale, TIME_ZONE_VALUE holds a
				// TimeZone object, and TIME_ZONE_STRING holds the raw id. TimeZone.getTimeZone
				// maps an unknown id to GMT, so the first two can describe GMT while the third
				// keeps the unknown id.
				dateFormat.put("TIME_ZONE", getTimeZoneName(timeZone, I18NUtil.getLocale(localeId, locale)));
				dateFormat.put("TIME_ZONE_VALUE",  TimeZone.getTimeZone(timeZone));
				dateFormat.put("TIME_ZONE_STRING",  timeZone);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return dateFormat;
	}

	/**
	 * Chooses the format and zone with the same rules but without a defaultTimeZone override. It
	 * passes dateFormat and the zone id to RequestDataHandler and returns the same object
	 * afterwards.
	 */
	public static JSONObject getDateTimeFormat(Long userId) {
		JSONObject dateFormat = new JSONObject();
		String timeZone = TimeZone.getDefault().getID();
		try {
			Criteria criUser = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId,0);
			DataObject dObj = DBHandler.getPersistenceObject().get("ADSPersonalizeSettings", criUser);
			if (!dObj.isEmpty() && dObj.getFirstRow("ADSPersonalizeSettings").get("DATE_TIME_FORMAT") != null) {
				dateFormat.put("TIME_FORMAT", dObj.getFirstRow("ADSPersonalizeSettings").get("DATE_TIME_FORMAT").toString());
				if (dObj.getFirstRow("ADSPersonalizeSettings").get("TIME_ZONE") != null) {
					timeZone = dObj.getFirstRow("ADSPersonalizeSettings").get("TIME_ZONE").toString();
				}
			} else {
				String timeFormat = DEFAULT_DATE_TIME_FORMAT;
				JSONObject defaultSettings = getDefaultSettings();
				if (defaultSettings.has("DATE_TIME_FORMAT")) {
					timeFormat = defaultSettings.optString("DATE_TIME_FORMAT",null);
				}
				if (defaultSettings.has("TIME_ZONE")) {
					timeZone = defaultSettings.optString("TIME_ZONE",null);
				}
				dateFormat.put("TIME_FORMAT", timeFormat);
			}
			RequestDataHandler.getDateTimeFormat(userId, null, dateFormat, timeZone);
		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return dateFormat;
	}

	private static String getTimeZoneName(String timeZone, Locale locale) {
		String timeZoneName ="";
		try {
			TimeZone tz = TimeZone.getTimeZone(timeZone);
			 // Picks the daylight or standard long name by the current instant, so the same zone
			 // can be named differently in summer and winter. Returns "" on an exception.
			 timeZoneName = tz.getDisplayName(tz.inDaylightTime(new Date()),TimeZone.LONG,locale);
		}catch(Exception e) {
			logger.log(Level.INFO, "", e);
		}	
		return timeZoneName;
	}
}
