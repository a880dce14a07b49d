package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Date and time helpers: the product-wide time settings (time zone and date-time pattern kept in
 * ADSSystemDefaults), formatting in a given zone and locale, and Windows FILETIME values
 * (100-nanosecond ticks since 1601-01-01 UTC, as AD keeps pwdLastSet, lockoutTime and
 * accountExpires) converted to and from Java milliseconds.
 */
public class TimeUtil {

    /**
     * Milliseconds between 1601-01-01 and 1970-01-01 (UTC); one millisecond is 10,000 FILETIME
     * ticks of 100 ns.
     */
    private static final Logger LOGGER = Logger.getLogger(TimeUtil.class.getName());

    /** Milliseconds between 1601-01-01 and 1970-01-01 (UTC). */
    private static final long FILETIME_EPOCH_OFFSET_MILLIS = 11644473600000L;

    private static final long FILETIME_TICKS_PER_MILLI = 10000L;

    /**
     * The product-wide settings: TIME_ZONE (a time zone id) and DATE_TIME_FORMAT (a
     * SimpleDateFormat pattern), with the defaults where none are configured.
     */
    public static JSONObject getConfiguredSettings() {
        // Read on every call. A key missing from the defaults falls back to the PersonalizeUtil
        // constant.
        JSONObject defaults = PersonalizeUtil.getDefaultSettings();
        JSONObject settings = new JSONObject();
        settings.put("TIME_ZONE", defaults.optString("TIME_ZONE", PersonalizeUtil.DEFAULT_TIME_ZONE));
        settings.put("DATE_TIME_FORMAT", defaults.optString("DATE_TIME_FORMAT", PersonalizeUtil.DEFAULT_DATE_TIME_FORMAT));
        return settings;
    }

    /**
     * An unknown id is not rejected here; TimeZone.getTimeZone turns it into GMT when formatting.
     */
    public static String getConfiguredTimeZone() {
        return getConfiguredSettings().getString("TIME_ZONE");
    }

    private static String getConfiguredDateTimeFormat() {
        return getConfiguredSettings().getString("DATE_TIME_FORMAT");
    }

    /**
     * Formats the date in the given zone with dateFormat's TIME_FORMAT pattern (the configured
     * pattern when it has none) and, when dateFormat names a LOCALE, in that locale.
     */
    public static String convertToTimeZone(String toTimeZoneID, Date date, JSONObject dateFormat) {
        String pattern = getConfiguredDateTimeFormat();
        Locale locale = I18NUtil.getDefaultLocale();
        if (dateFormat != null) {
            // TIME_FORMAT overrides the configured pattern. An absent or empty LOCALE keeps the
            // user's default locale.
            pattern = dateFormat.optString("TIME_FORMAT", pattern);
            String loc = dateFormat.optString("LOCALE", null);
            if (loc != null && !loc.isEmpty()) {
                locale = I18NUtil.getLocale(loc);
            }
        }
        return format(date, pattern, TimeZone.getTimeZone(toTimeZoneID), locale);
    }

    /** Formats the date in the given zone with the configured pattern. */
    public static String convertToTimeZone(String toTimeZoneID, Date date) {
        return format(date, getConfiguredDateTimeFormat(), TimeZone.getTimeZone(toTimeZoneID), I18NUtil.getDefaultLocale());
    }

    /** Formats the date in the configured zone with the configured pattern, in the given locale. */
    public static String convertToTimeZone(Date date, Locale locale) {
        // Settings are read once, so the zone and the pattern come from the same read.
        JSONObject settings = getConfiguredSettings();
        return format(date, settings.getString("DATE_TIME_FORMAT"), TimeZone.getTimeZone(settings.getString("TIME_ZONE")), locale);
    }

    /** Formats the date in the configured zone with the configured pattern. */
    public static String convertToTimeZone(Date date) {
        return convertToTimeZone(date, I18NUtil.getDefaultLocale());
    }

    private static String format(Date date, String pattern, TimeZone timeZone, Locale locale) {
        // A new SimpleDateFormat for each call, because the class is not thread-safe. A null
        // locale falls back to the JVM default.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
        formatter.setTimeZone(timeZone);
        return formatter.format(date);
    }

    /** One object per row of ADSDateTimeFormat: the date-time patterns a user may choose. */
    public static JSONArray getDateTimeFormats() {
        JSONArray formats = JSONUtil.getTableDataAsJSON("ADSDateTimeFormat", (Criteria) null);
        return formats == null ? new JSONArray() : formats;
    }

    /**
     * Every time zone the JVM knows, as TIME_ZONE_ID and TIME_ZONE_DISP, e.g.
     * "(GMT+05:30) India Standard Time (Asia/Kolkata)", named in the given locale.
     */
    public static JSONArray getAvailableTimeZones(Locale locale) {
        JSONArray timeZones = new JSONArray();
        Date now = new Date();
        // One entry per id, so aliases of the same zone appear as separate entries.
        for (String id : TimeZone.getAvailableIDs()) {
            TimeZone tz = TimeZone.getTimeZone(id);
            // The raw offset leaves out daylight saving, so a zone shows its standard offset all
            // year. For example, -210 minutes gives "-03:30". The name below switches to its
            // daylight form when now falls in DST.
            int offsetMinutes = tz.getRawOffset() / 60000;
            String offset = String.format("%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
            String name = tz.getDisplayName(tz.inDaylightTime(now), TimeZone.LONG, locale == null ? Locale.getDefault() : locale);
            JSONObject zone = new JSONObject();
            zone.put("TIME_ZONE_ID", id);
            zone.put("TIME_ZONE_DISP", "(GMT" + offset + ") " + name + " (" + id + ")");
            timeZones.put(zone);
        }
        return timeZones;
    }

    /**
     * Each call returns a new formatter; do not share one across threads.
     */
    public static SimpleDateFormat getLocaleDateFormatter(String dateFormat, Locale locale) {
        return new SimpleDateFormat(dateFormat, locale == null ? Locale.getDefault() : locale);
    }

    /** A formatter for the pattern in the locale of the current user. */
    public static SimpleDateFormat getUserLocaleDateFormatter(String dateFormat) {
        return getLocaleDateFormatter(dateFormat, I18NUtil.getDefaultLocale());
    }

    public static String getMillisAsDateString(long millis, String dateFormat, TimeZone timeZone) {
        // Locale.ENGLISH keeps month and day names in English. A null zone means the JVM default
        // zone.
        return format(new Date(millis), dateFormat, timeZone == null ? TimeZone.getDefault() : timeZone, Locale.ENGLISH);
    }

    /** Like getMillisAsDateString, with month and day names in the current user's locale. */
    public static String getMillisAsUserLocaleDateString(long millis, String dateFormat, TimeZone timeZone) {
        return format(new Date(millis), dateFormat, timeZone == null ? TimeZone.getDefault() : timeZone, I18NUtil.getDefaultLocale());
    }

    /** The time in the configured zone with the configured pattern. */
    public static String formatDate(long millis) {
        return convertToTimeZone(new Date(millis));
    }

    /** Now as an RFC 2822 date, e.g. "Tue, 03 Jun 2025 10:15:30 +0000", as HTTP APIs expect. */
    public static String getRFC2822FormattedDateTimeString() {
        // Locale.US keeps day and month names in English, as RFC 2822 requires. The offset is that
        // of the JVM default zone.
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
    }

    public static long getcurrentTimeInMilliSec() {
        return System.currentTimeMillis();
    }

    /** Parses the text with the pattern; -1 when it does not parse. */
    public static long convertDateAsMillisec(String date, String dateFormat) {
        try {
            // Uses the JVM default locale and zone, and a lenient parse. A null text or pattern,
            // or an invalid pattern, also gives -1. So does text that parses to one millisecond
            // before the epoch.
            return new SimpleDateFormat(dateFormat).parse(date).getTime();
        } catch (ParseException | RuntimeException e) {
            LOGGER.log(Level.INFO, "Unable to parse date {0} with format {1}", new Object[]{date, dateFormat});
            return -1L;
        }
    }

    public static String convertEpochToDate(String dateFormat, Long epochMillis, Locale locale) {
        return new SimpleDateFormat(dateFormat, locale == null ? Locale.getDefault() : locale).format(new Date(epochMillis));
    }

    /** Midnight of today, local time, in milliseconds. */
    public static long getTodayEpoch() {
        return atStartOfDay(new Date()).getTime();
    }

    /**
     * Start of day in the JVM default zone, not the configured one.
     */
    public static Date atStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Last millisecond of the day, 23:59:59.999, in the JVM default zone.
     */
    public static Date atEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /** A time of day given in minutes after midnight, as "HH:mm" (e.g. 570 gives "09:30"). */
    public static String getHour(long minutesOfDay) {
        // Wraps negative and too-large input into 0..1439: -30 gives "23:30" and 1500 gives
        // "01:00".
        long minutes = ((minutesOfDay % 1440) + 1440) % 1440;
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /** True when the calendar's time of day is at or after h:m:s. */
    public static boolean isGreaterThanLocalTime(Calendar calendar, int hour, int minute, int second) {
        return secondsOfDay(calendar) >= hour * 3600 + minute * 60 + second;
    }

    /** True when the calendar's time of day is at or before h:m:s. */
    public static boolean isLesserThanLocalTime(Calendar calendar, int hour, int minute, int second) {
        return secondsOfDay(calendar) <= hour * 3600 + minute * 60 + second;
    }

    /**
     * Seconds since midnight, ignoring milliseconds: 09:30:15 gives 34215. Both comparisons above
     * include the bound.
     */
    private static int secondsOfDay(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
    }

    /** Negative, zero or positive as the first time is before, equal to or after the second. */
    public static int dateCompare(Long firstTime, Long secondTime) {
        // Both arguments are unboxed, so a null throws NullPointerException.
        return Long.compare(firstTime, secondTime);
    }

    /** A Windows FILETIME as Java milliseconds. */
    public static Long getSystemTime(Long fileTime) {
        // Divides before subtracting, so sub-millisecond ticks are dropped. 0 gives
        // -11644473600000, and 116444736000000000 gives 0.
        return fileTime / FILETIME_TICKS_PER_MILLI - FILETIME_EPOCH_OFFSET_MILLIS;
    }

    /** Java milliseconds as a Windows FILETIME. */
    public static Long getFileTimeFromSystemTime(Long systemTime) {
        // 0 gives 116444736000000000. Overflows long for inputs above 910692730085477 ms, since
        // Long.MAX_VALUE / 10000 is 922337203685477.
        return (systemTime + FILETIME_EPOCH_OFFSET_MILLIS) * FILETIME_TICKS_PER_MILLI;
    }

    /** pwdLastSet (a FILETIME) as Java milliseconds. */
    public static Long getTimeForPwdProp(Long pwdLastSet) {
        return getSystemTime(pwdLastSet);
    }

    /**
     * The time given by the named groups of a log-line date prefix: year, month (number or
     * name), day, hour, minute, second, millisecond and ampm. Group names are matched without
     * regard to case; a field with no group keeps its value of now (a two-digit year is taken
     * as 20yy).
     */
    public static Long generateParsedTime(Map<String, String> namedGroups) {
        Calendar calendar = Calendar.getInstance();
        // Starts from now in the JVM default zone. Milliseconds are cleared, so a pattern without
        // a millisecond group gives whole seconds.
        calendar.set(Calendar.MILLISECOND, 0);
        for (Map.Entry<String, String> group : namedGroups.entrySet()) {
            String value = group.getValue();
            if (group.getKey() == null || value == null || value.trim().isEmpty()) {
                continue;
            }
            value = value.trim();
            // Unknown group names are ignored. A non-numeric value throws NumberFormatException,
            // and an unknown month name throws IllegalArgumentException.
            switch (group.getKey().toLowerCase(Locale.ENGLISH)) {
                case "year":
                    int year = Integer.parseInt(value);
                    // 24 becomes 2024 and 99 becomes 2099.
                    calendar.set(Calendar.YEAR, year < 100 ? 2000 + year : year);
                    break;
                case "month":
                    calendar.set(Calendar.MONTH, parseMonth(value));
                    break;
                case "day":
                    calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(value));
                    break;
                case "hour":
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value));
                    break;
                case "minute":
                    calendar.set(Calendar.MINUTE, Integer.parseInt(value));
                    break;
                case "second":
                    calendar.set(Calendar.SECOND, Integer.parseInt(value));
                    break;
                case "millisecond":
                    calendar.set(Calendar.MILLISECOND, Integer.parseInt(value));
                    break;
                default:
                    break;
            }
        }
        String ampm = null;
        // AM/PM is applied in a second pass, after hour is set, because map iteration order can
        // put ampm before hour.
        for (Map.Entry<String, String> group : namedGroups.entrySet()) {
            if ("ampm".equalsIgnoreCase(group.getKey())) {
                ampm = group.getValue();
            }
        }
        if (ampm != null) {
            // 12 AM gives 0, 12 PM gives 12 and 3 PM gives 15. Any value other than PM, even a
            // blank one, takes the AM path, so an hour of 15 becomes 3.
            int hour = calendar.get(Calendar.HOUR_OF_DAY) % 12;
            calendar.set(Calendar.HOUR_OF_DAY, ampm.trim().equalsIgnoreCase("PM") ? hour + 12 : hour);
        }
        return calendar.getTimeInMillis();
    }

    private static int parseMonth(String value) {
        // The value is non-empty here, since blank groups are skipped. "03" gives 2, because
        // Calendar months start at 0. Names match on their first three letters in any case, so
        // "Mar" and "march" both give 2.
        if (Character.isDigit(value.charAt(0))) {
            return Integer.parseInt(value) - 1;
        }
        String[] names = DateFormatSymbols.getInstance(Locale.ENGLISH).getShortMonths();
        for (int i = 0; i < 12; i++) {
            if (value.regionMatches(true, 0, names[i], 0, 3)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown month " + value);
    }
}
