/*
 * Reads and writes each user's display settings (time zone and date/time pattern), stored in the
 * ADSPersonalizeSettings table. It falls back to the ADSSystemDefaults table and then to the JVM
 * default zone and the constants here. getPersonalizeSettings and getDefaultSettings copy every
 * non-null column of the first matching row into a JSONObject. getTimeZone, the String-returning
 * format getters and the convertDateToTimeZone overloads build on getPersonalizeSettings for the
 * current user from UserHandler. The getDateTimeFormat overloads that take a user id resolve
 * pattern and zone on their own and add zone details. Most lookups log failures and return
 * whatever they have built so far instead of throwing.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.table.request.handler.data.RequestDataHandler;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizeUtil {

	public static final String DEFAULT_DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
	public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
	public static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd";
	/**
	 * Captured once when the class loads, so a later change to the JVM default zone is not
	 * reflected here.
	 */
	public static final String DEFAULT_TIME_ZONE = TimeZone.getDefault().getID();

	private static final Logger LOGGER = Logger.getLogger(PersonalizeUtil.class.getName());

	/**
	 * Returns the first ADSSystemDefaults row with null columns left out; when the table is empty
	 * only TIME_ZONE and DATE_TIME_FORMAT are filled, and after a logged failure the result may be
	 * empty or partial.
	 */
	public static JSONObject getDefaultSettings() {
		JSONObject personalizeSettings = new JSONObject();
		try{
			DataObject dO = DBHandler.getPersistenceObject().get("ADSSystemDefaults", (Criteria) null);
			if(dO.isEmpty()){
				personalizeSettings.put("TIME_ZONE", DEFAULT_TIME_ZONE);
				personalizeSettings.put("DATE_TIME_FORMAT", DEFAULT_DATE_TIME_FORMAT);
			}
			else{
				Row row = dO.getFirstRow("ADSSystemDefaults");
				List<String> columns = row.getColumns();
				for(String col : columns){
					if(row.get(col) != null){
						personalizeSettings.put(col, (Object)row.get(col));
					}
				}
			}	
		} catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting default settings", e);
		}

		return personalizeSettings;
	}

	/**
	 * Starts from the user's row or, if there is none, the system defaults, then fills TIME_ZONE
	 * and DATE_TIME_FORMAT if they are still absent, so both keys are present unless an exception
	 * was logged.
	 */
	public static JSONObject getPersonalizeSettings(Long userId) {
		JSONObject personalizeSettings = new JSONObject();
		try{
			Criteria c = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId,  QueryConstants.EQUAL);
			DataObject dO = DBHandler.getPersistenceObject().get("ADSPersonalizeSettings", c);
			if(!dO.isEmpty()){
				Row row = dO.getFirstRow("ADSPersonalizeSettings");
				List<String> columns = row.getColumns();
				for(String col : columns){
					if(row.get(col) != null){
						personalizeSettings.put(col, (Object)row.get(col));
					}
				}
			}
			else {
				personalizeSettings = getDefaultSettings();
			}
			if(!personalizeSettings.has("TIME_ZONE")){
				personalizeSettings.put("TIME_ZONE", DEFAULT_TIME_ZONE);
				// TIME_ZONE_OFFSET is added only on this fallback path; it is the raw offset in
				// milliseconds without daylight saving, e.g. 19800000 for Asia/Kolkata (5.5 h ×
				// 3600000).
				personalizeSettings.put("TIME_ZONE_OFFSET", TimeZone.getTimeZone(DEFAULT_TIME_ZONE).getRawOffset());
                        }
                        if(!personalizeSettings.has("DATE_TIME_FORMAT")){
                        	personalizeSettings.put("DATE_TIME_FORMAT", DEFAULT_DATE_TIME_FORMAT);
			}
		} catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting personalized settings", e);
		}

		return personalizeSettings;
	}

	/**
	 * Upserts the current user's row: loads it or starts a new one, merges the given attributes
	 * over it, then inserts or updates it by USER_ID; an empty attributes object does nothing.
	 */
	public static void addOrUpdatePersonalizeSettings(JSONObject attributes) {
		try {
			if(!attributes.isEmpty()){
				long userId = UserHandler.getUserId();
				DataObject dataObject = DBUtil.getDataObject("ADSPersonalizeSettings", "USER_ID", userId);
				Row row = dataObject.isEmpty() ? new Row("ADSPersonalizeSettings") : dataObject.getFirstRow("ADSPersonalizeSettings");
				JSONObject adsJSON = JSONUtil.rowToJSON(row);
				// When no full pattern is given, it is rebuilt from DATE_FORMAT and TIME_FORMAT,
				// each taken from attributes, then the stored row, then the defaults, and written
				// back into the caller's attributes; e.g. only "dd/MM/yyyy" with nothing stored
				// gives "dd/MM/yyyy HH:mm:ss".
				if (!attributes.has("DATE_TIME_FORMAT")) {
					String dateFormat = attributes.optString("DATE_FORMAT", adsJSON.optString("DATE_FORMAT", DEFAULT_DATE_FORMAT));
					String timeFormat = attributes.optString("TIME_FORMAT", adsJSON.optString("TIME_FORMAT", DEFAULT_TIME_FORMAT));
					String dateTimeFormat = dateFormat + " " + timeFormat;
					attributes.put("DATE_TIME_FORMAT", dateTimeFormat);
				}
				Iterator<String> keys = attributes.keys();
				while(keys.hasNext()){
					String key = keys.next();
					// Every attribute is written as its string form, and a JSON null value is
					// written as null.
					row.set(key, attributes.optString(key, null));
				}
				// USER_ID is set after the loop so an attribute named USER_ID cannot point the
				// write at another user's row.
				row.set("USER_ID", userId);
				if(dataObject.isEmpty()){
					DBUtil.addRow("ADSPersonalizeSettings", JSONUtil.rowToJSON(row));
				}else{
					DBUtil.updateRow("ADSPersonalizeSettings", new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL), JSONUtil.rowToJSON(row));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while adding/updating Personalize Settings:: "+ e.getMessage(), e);
		}

	}

	public static JSONObject getDateTimeFormat(HttpServletRequest request){
	      if((UserHandler.getUserId()).toString() != null){
	        long userID = UserHandler.getUserId();
	        return getDateTimeFormat(userID, request);
	      }
	      return null;
	}

	public static JSONObject getDateTimeFormat(Long userId, HttpServletRequest request, String defaultTimeZone){
		return getDateTimeFormat(userId, request.getLocale(), defaultTimeZone);
	}
	public static JSONObject getDateTimeFormat(Long userId, HttpServletRequest request){
		return getDateTimeFormat(userId, request.getLocale());
	}

	public static JSONObject getDateTimeFormat(Long userId, Locale locale){
		return getDateTimeFormat(userId, locale, null);
	}
	/**
	 * Fills TIME_FORMAT (which holds the full date-time pattern), TIME_ZONE (a localized long
	 * name), TIME_ZONE_VALUE (a TimeZone object) and TIME_ZONE_STRING (the zone id).
	 */
	public static JSONObject getDateTimeFormat(Long userId, Locale locale, String defaultTimeZone){
		JSONObject dateFormat=new JSONObject();
		String timeZone = TimeZone.getDefault().getID();
		try{
    	    	    Criteria criUser = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId,  QueryConstants.EQUAL);
                    DataObject dObj = DBHandler.getPersistenceObject().get("ADSPersonalizeSettings", criUser);
		    // The user's stored TIME_ZONE is read only when the row also has DATE_TIME_FORMAT;
		    // otherwise everything comes from the fallback branch, where a given defaultTimeZone
		    // wins over the system default zone.
		    if(!dObj.isEmpty() && dObj.getFirstRow("ADSPersonalizeSettings").get("DATE_TIME_FORMAT") != null) {
                           dateFormat.put("TIME_FORMAT",dObj.getFirstRow("ADSPersonalizeSettings").get("DATE_TIME_FORMAT").toString());
			   if(dObj.getFirstRow("ADSPersonalizeSettings").get("TIME_ZONE") != null) {
                               timeZone = dObj.getFirstRow("ADSPersonalizeSettings").get("TIME_ZONE").toString();
			   }
		     } else {
			   String timeFormat = DEFAULT_DATE_TIME_FORMAT;
    			   JSONObject defaultSettings = getDefaultSettings();
    			   if(defaultSettings.has("DATE_TIME_FORMAT")){
    				 timeFormat = defaultSettings.optString("DATE_TIME_FORMAT", null);
    			   }
				   if (defaultTimeZone != null) {
					   timeZone = defaultTimeZone;
				   } else if (defaultSettings.has("TIME_ZONE")) {
                       timeZone = defaultSettings.optString("TIME_ZONE", null);
                 }

                 dateFormat.put("TIME_FORMAT",timeFormat);
		     }
			Long localeId = I18NUtil.getLocaleId(userId);
			// The display locale comes from passing both the user's locale id and the given locale
			// to I18NUtil.getLocale.
			dateFormat.put("TIME_ZONE", getTimeZoneName(timeZone, I18NUtil.getLocale(localeId, locale)));
			dateFormat.put("TIME_ZONE_VALUE" ,TimeZone.getTimeZone(timeZone));
			dateFormat.put("TIME_ZONE_STRING", timeZone);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting date time format", e);
		}
		return dateFormat;
	}

	/**
	 * Resolves pattern and zone the same way as the overload above, but with no caller-supplied
	 * zone; the partly filled object and the resolved zone id are then handed to
	 * RequestDataHandler.getDateTimeFormat.
	 */
	public static JSONObject getDateTimeFormat(Long userId){
		JSONObject dateFormat=new JSONObject();
		String timeZone = TimeZone.getDefault().getID();
		try{
			Criteria criUser = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId,  QueryConstants.EQUAL);
			DataObject dObj = DBHandler.getPersistenceObject().get("ADSPersonalizeSettings", criUser);
			if(!dObj.isEmpty() && dObj.getFirstRow("ADSPersonalizeSettings").get("DATE_TIME_FORMAT") != null) {
				dateFormat.put("TIME_FORMAT",dObj.getFirstRow("ADSPersonalizeSettings").get("DATE_TIME_FORMAT").toString());
				if(dObj.getFirstRow("ADSPersonalizeSettings").get("TIME_ZONE") != null) {
					timeZone = dObj.getFirstRow("ADSPersonalizeSettings").get("TIME_ZONE").toString();
				}
			} else {
				String timeFormat = DEFAULT_DATE_TIME_FORMAT;
				JSONObject defaultSettings = getDefaultSettings();
				if(defaultSettings.has("DATE_TIME_FORMAT")){
					timeFormat = defaultSettings.optString("DATE_TIME_FORMAT", null);
				}
				if (defaultSettings.has("TIME_ZONE")) {
					timeZone = defaultSettings.optString("TIME_ZONE", null);
				}

				dateFormat.put("TIME_FORMAT",timeFormat);
			}
			RequestDataHandler.getDateTimeFormat(userId, null, dateFormat, timeZone);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting date time format", e);
		}
		return dateFormat;
	}

	/**
	 * Chooses the daylight or standard long name by whether the zone is in daylight time right
	 * now; an unknown id resolves to GMT, and a failure returns an empty string.
	 */
	private static String getTimeZoneName(String timeZone, Locale locale){
		String timeZoneName ="";
		try{
			TimeZone tz = TimeZone.getTimeZone(timeZone);
			timeZoneName = tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.LONG, locale);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while getting timezone name", e);
		}
		return timeZoneName;
	}

	/**
	 * getString throws if TIME_ZONE is absent, which happens only when getPersonalizeSettings
	 * logged an exception before filling it.
	 */
	public static String getTimeZone(){
		JSONObject jsonObject = PersonalizeUtil.getPersonalizeSettings(UserHandler.getUserId());
		String timeZone = jsonObject.getString("TIME_ZONE");
		return timeZone;
	}

	public static String convertDateToTimeZone(long timestamp) {

           return PersonalizeUtil.convertDateToTimeZone(timestamp,"DATE_TIME_FORMAT");
	}

	/**
	 * type goes to getDateTimeFormat(String), so "DATE" or "TIME" formats only that part and any
	 * other value uses the full pattern; the pattern and the zone each trigger a separate settings
	 * lookup.
	 */
	public static String convertDateToTimeZone(long timestamp,String type) {
	   Date d = new Date(timestamp);
	   String format = getDateTimeFormat(type);
       String timeZone = getTimeZone();
       SimpleDateFormat sdf = new SimpleDateFormat(format);
       sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
       return sdf.format(d);
	}

	/**
	 * Needs no settings lookup; an unknown zone id formats in GMT.
	 */
	public static String convertDateToTimeZone(long timestamp, String format, String timeZone) {
		Date d = new Date(timestamp);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
		return sdf.format(d);
	}


    // Reinterprets each timestamp's local wall-clock fields in the user's time zone
    public static Object convertTimeStamp(Object value) {
     // Changes the passed JSONArray of epoch milliseconds in place and returns it; e.g. with a UTC
     // JVM zone and user zone Asia/Kolkata, 10:00 UTC becomes 10:00 IST, i.e. 04:30 UTC.
     String timeZone = PersonalizeUtil.getTimeZone();
     JSONArray jsonArray = (JSONArray)value;
        for (int i = 0; i < jsonArray.length(); i++) {
            long timestamp  = jsonArray.getLong(i);
            Timestamp ts = new Timestamp(timestamp);
            Date date = new Date(ts.getTime());
             Calendar calendar = Calendar.getInstance();
             // The Date getters read the fields in the JVM default zone, and the zone is switched
             // only after set, so getTimeInMillis computes those same fields in the user's zone.
             calendar.set(date.getYear() + 1900, date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
             calendar.setTimeZone(TimeZone.getTimeZone(timeZone));
             long millis = calendar.getTimeInMillis();
             jsonArray.put(i, millis);
        }
      return jsonArray;
    }
    public static String getDateFormat() {
        return PersonalizeUtil.getDateTimeFormat("DATE");
    }

    public static String getTimeFormat() {
        return PersonalizeUtil.getDateTimeFormat("TIME");
    }

    public static String getDateTimeFormat() {
        return PersonalizeUtil.getDateTimeFormat("DATE_TIME_FORMAT");
    }

    /**
     * Splits the stored pattern at the first hour letter, preferring H over h: DATE drops that
     * letter and the single separator before it, TIME keeps everything from it onward; e.g.
     * "yyyy/MM/dd HH:mm:ss" gives "yyyy/MM/dd" and "HH:mm:ss". Other types return the full
     * pattern.
     */
    public static String getDateTimeFormat(String type) {
        JSONObject formatJson = PersonalizeUtil.getPersonalizeSettings(UserHandler.getUserId());
        String format = formatJson.getString("DATE_TIME_FORMAT");
        switch(type) {
            case "DATE":
                format = format.contains("H") ? (format.substring(0, format.indexOf("H") - 1)) : (format.substring(0, format.indexOf("h") - 1));
                break;
            case "TIME":
                format = format.contains("H") ? format.substring(format.indexOf("H")) : format.substring(format.indexOf("h"));
                break;
            default:
                break;
        }
        return format;
    }

}
