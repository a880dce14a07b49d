/*
 * Resolves the date-time format and time zone settings for a user. Per-user rows from
 * ADSPersonalizeSettings are layered over the system-wide row in ADSSystemDefaults, and when both
 * are missing, over built-in constants. getDefaultSettings supplies the base layer that
 * getPersonalizeSettings and both full getDateTimeFormat variants fall back on. The lighter
 * getDateTimeFormat overloads only choose a locale and forward. Every database read is wrapped so
 * that a failure is logged at INFO and whatever was gathered so far is returned instead of an
 * exception.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
     * Captured once at class load, so a later change to the JVM default time zone is not seen
     * here, unlike getDateTimeFormat, which reads the default on each call.
     */
    public static final String DEFAULT_TIME_ZONE = TimeZone.getDefault().getID();

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Copies every non-null column of the first ADSSystemDefaults row into the result, keyed by
     * column name; the two built-in constants are used only when the table has no rows. A row
     * whose TIME_ZONE is null therefore yields an object without that key, and an exception leaves
     * the object empty or partly filled.
     */
    public static JSONObject getDefaultSettings() {

        JSONObject personalizeSettings = new JSONObject();
        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSSystemDefaults", (Criteria) null);
            if (dataObject.isEmpty()) {
                personalizeSettings.put("TIME_ZONE", DEFAULT_TIME_ZONE);
                personalizeSettings.put("DATE_TIME_FORMAT", DEFAULT_DATE_TIME_FORMAT);
            } else {
                Row row = dataObject.getFirstRow("ADSSystemDefaults");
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
     * Starts from the system defaults and lets the user's first row override only TIME_ZONE and
     * DATE_TIME_FORMAT, and only when they are non-null; other user columns are ignored. For
     * example, a user row with TIME_ZONE set and DATE_TIME_FORMAT null keeps the system format.
     */
    public static JSONObject getPersonalizeSettings(final Long userId) {

        JSONObject personalizeSettings = getDefaultSettings();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"),userId,QueryConstants.EQUAL);
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSPersonalizeSettings", c);

            if (!(dataObject.isEmpty())) {
                Row row = dataObject.getFirstRow("ADSPersonalizeSettings");
                List<String> columns = row.getColumns();
                for (String col : columns) {
                    if (row.get(col) != null && (col.equals("TIME_ZONE") || col.equals("DATE_TIME_FORMAT"))) {
                        personalizeSettings.put(col, row.get(col));
                    }
                }
            }
                // Guarantees a TIME_ZONE key even when the system row held null for it;
                // DATE_TIME_FORMAT gets no such guarantee.
                if (!personalizeSettings.has("TIME_ZONE")) {
                    personalizeSettings.put("TIME_ZONE", DEFAULT_TIME_ZONE);
                }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return personalizeSettings;
    }

    /**
     * Resolves settings for the user that UserHandler reports as current, using the locale of the
     * request.
     */
    public static JSONObject getDateTimeFormat(HttpServletRequest request) {
        if ((UserHandler.getUserId().toString() != null))
        {
            long userID = UserHandler.getUserId();
            return getDateTimeFormat(userID, request);
        }
    return null;
    }

    /**
     * The overloads here differ only in where the locale comes from and whether a fallback time
     * zone is given; all of them forward to the Locale-based variant.
     */
    public static JSONObject getDateTimeFormat(Long userId, HttpServletRequest request, String defaultTimeZone) {
        Locale locale = request.getLocale();
        return getDateTimeFormat(userId, locale, defaultTimeZone);
    }

    public static JSONObject getDateTimeFormat(Long userId, HttpServletRequest request) {
        Locale locale = request.getLocale();
        return getDateTimeFormat(userId, locale, null);
    }

    public static JSONObject getDateTimeFormat(Long userId, Locale locale) {
        return getDateTimeFormat(userId, locale, null);
    }

    /**
     * Uses the user's format only if their row has a non-null DATE_TIME_FORMAT; the zone is then
     * their TIME_ZONE or, if that is null, the JVM default, and defaultTimeZone is not consulted.
     * Otherwise the format and zone come from the system defaults, with a non-null defaultTimeZone
     * taking precedence over the system zone. The result holds TIME_FORMAT, a localized TIME_ZONE
     * display name, the TimeZone object as TIME_ZONE_VALUE and the raw id as TIME_ZONE_STRING.
     */
    public static JSONObject getDateTimeFormat(Long userId, Locale locale, String defaultTimeZone) {
        JSONObject dateFormat = new JSONObject();
        // Starting value, kept when neither the user row nor the system defaults supply a zone.
        String timeZone = TimeZone.getDefault().getID();
        try {

            Criteria criUser = new Criteria(Column.getColumn ("ADSPersonalizeSettings","USER_ID"),userId,QueryConstants.EQUAL);
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSPersonalizeSettings", criUser);
            if (!dataObject.isEmpty() && dataObject.getFirstRow("ADSPersonalizeSettings").get("DATE_TIME_FORMAT") != null) {
                dateFormat.put("TIME_FORMAT", dataObject.getFirstRow("ADSPersonalizeSettings").get("DATE_TIME_FORMAT").toString());
                if (dataObject.getFirstRow("ADSPersonalizeSettings").get("TIME_ZONE") != null) {
                    timeZone = dataObject.getFirstRow("ADSPersonalizeSettings").get("TIME_ZONE").toString();
                }
            } else {
                String timeFormat = DEFAULT_DATE_TIME_FORMAT;
                JSONObject defaultSettings = getDefaultSettings();
                if (defaultSettings.has("DATE_TIME_FORMAT")) {
                    timeFormat = defaultSettings.optString("DATE_TIME_FORMAT", null);
                }
                if (defaultTimeZone != null) {
                    timeZone = defaultTimeZone;
                } else if (defaultSettings.has("TIME_ZONE")) {
                    timeZone = defaultSettings.optString("TIME_ZONE", null);
                }
                dateFormat.put("TIME_FORMAT", timeFormat);
            }
            // The display name uses whatever locale I18NUtil.getLocale yields for the user's
            // locale id together with the supplied locale.
            Long localeId = I18NUtil.getLocaleId(userId);
            dateFormat.put("TIME_ZONE", getTimeZoneName(timeZone, I18NUtil.getLocale(localeId, locale)));
            // TimeZone.getTimeZone maps an unrecognized id to GMT, so TIME_ZONE_VALUE may differ
            // from TIME_ZONE_STRING, which keeps the id as stored.
            dateFormat.put("TIME_ZONE_VALUE", TimeZone.getTimeZone(timeZone));
            dateFormat.put("TIME_ZONE_STRING",timeZone);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return dateFormat;
    }

    /**
     * Chooses the format and zone the same way the Locale-based variant does when no fallback zone
     * is given, but hands the chosen zone id to RequestDataHandler instead of building the zone
     * entries itself.
     */
    public static JSONObject getDateTimeFormat(Long userId) {
        JSONObject dateFormat = new JSONObject();
        String timeZone = TimeZone.getDefault().getID();
        try {
            Criteria criUser = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dataObject = DBHandler.getPersistenceObject().get("ADSPersonalizeSettings", criUser);
            if (!dataObject.isEmpty() && dataObject.getFirstRow("ADSPersonalizeSettings").get("DATE_TIME_FORMAT") != null) {
                dateFormat.put("TIME_FORMAT", dataObject.getFirstRow("ADSPersonalizeSettings").get("DATE_TIME_FORMAT").toString());
                if (dataObject.getFirstRow("ADSPersonalizeSettings").get("TIME_ZONE") != null) {
                    timeZone = dataObject.getFirstRow("ADSPersonalizeSettings").get("TIME_ZONE").toString();
                }
            } else {
                String timeFormat = DEFAULT_DATE_TIME_FORMAT;
                JSONObject defaultSettings = getDefaultSettings();
                if (defaultSettings.has("DATE_TIME_FORMAT")) {
                    timeFormat = defaultSettings.optString("DATE_TIME_FORMAT", null);
                }
                if (defaultSettings.has("TIME_ZONE")) {
                    timeZone = defaultSettings.optString("TIME_ZONE", null);
                }
                dateFormat.put("TIME_FORMAT", timeFormat);
            }
            // fills the time zone entries of dateFormat
            RequestDataHandler.getDateTimeFormat(userId, null, dateFormat, timeZone);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return dateFormat;
    }

    /**
     * Returns the long display name, choosing the daylight form when the zone observes daylight
     * saving at this moment; for example, America/New_York in July with an English locale gives
     * Eastern Daylight Time. An unknown id yields the name for GMT, and a failure yields an empty
     * string.
     */
    private static String getTimeZoneName(String timeZone, Locale locale) {
        String timeZoneName = "";
        try {
            TimeZone tz = TimeZone.getTimeZone(timeZone);
            timeZoneName = tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.LONG, locale);
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return timeZoneName;
    }

}
