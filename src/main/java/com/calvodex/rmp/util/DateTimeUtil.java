package com.calvodex.rmp.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Dates of the backup and recovery pages, in the date format and time zone the signed-in user
 * chose (the product defaults when no one is signed in).
 */
public class DateTimeUtil {

	private static final String DEFAULT_DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private static JSONObject getSettings() {
		Credential credential = AuthUtil.getUserCredential();
		return credential != null ? PersonalizeUtil.getPersonalizeSettings(credential.getUserId()) : PersonalizeUtil.getDefaultSettings();
	}

	/** The user's date and time pattern, e.g. yyyy/MM/dd HH:mm:ss. */
	public static String getDateTimeFormat() {
		String pattern = getSettings().optString("DATE_TIME_FORMAT", null);
		return (pattern == null || pattern.trim().isEmpty()) ? DEFAULT_DATE_TIME_FORMAT : pattern.trim();
	}

	/** The date part of the user's pattern (before the first space). */
	public static String getDateFormat() {
		String pattern = getDateTimeFormat();
		int space = pattern.indexOf(' ');
		return space > 0 ? pattern.substring(0, space) : pattern;
	}

	/** The time part of the user's pattern (after the first space); HH:mm:ss when it has none. */
	public static String getTimeFormat() {
		String pattern = getDateTimeFormat();
		int space = pattern.indexOf(' ');
		return space > 0 ? pattern.substring(space + 1).trim() : "HH:mm:ss";
	}

	/** The id of the user's time zone. */
	public static String getTimeZone() {
		String timeZone = getSettings().optString("TIME_ZONE", null);
		return (timeZone == null || timeZone.isEmpty()) ? TimeZone.getDefault().getID() : timeZone;
	}

	/** The zone's current offset from UTC in milliseconds. */
	public static int getTimeZoneOffset(String timeZone) {
		return TimeZone.getTimeZone(timeZone).getOffset(System.currentTimeMillis());
	}

	/** DATE_TIME_FORMAT, DATE_FORMAT, TIME_FORMAT and TIME_ZONE of the user. */
	public static Hashtable<String, String> getDateTimeFormats() {
		Hashtable<String, String> formats = new Hashtable<>();
		formats.put("DATE_TIME_FORMAT", getDateTimeFormat());
		formats.put("DATE_FORMAT", getDateFormat());
		formats.put("TIME_FORMAT", getTimeFormat());
		formats.put("TIME_ZONE", getTimeZone());
		return formats;
	}

	public static String formatDate(Timestamp timestamp) {
		return timestamp == null ? "" : formatDate(timestamp.getTime());
	}

	/** The time in the user's pattern and zone. */
	public static String formatDate(long millis) {
		SimpleDateFormat sdf = new SimpleDateFormat(getDateTimeFormat());
		sdf.setTimeZone(TimeZone.getTimeZone(getTimeZone()));
		return sdf.format(new Date(millis));
	}

	/** Now in UTC as yyyy-MM-dd HH:mm. */
	public static String getCurrentTimeUTC() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	/** The text read with the pattern, as UTC. */
	public static Date parseDate(String pattern, String dateTime) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.parse(dateTime);
	}
}
