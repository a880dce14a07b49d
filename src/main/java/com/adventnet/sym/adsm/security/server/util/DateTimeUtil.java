package com.adventnet.sym.adsm.security.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Date and time helpers: conversion between Windows file time (100 ns steps since 1601-01-01 UTC,
 * as the directory stores accountExpires, pwdLastSet, lastLogon) and Java time, the date and time
 * formats and time zone of a login (its personalize settings, else the product defaults), and the
 * day counts that reports show.
 */
public class DateTimeUtil {

    private static final Logger LOGGER = Logger.getLogger(DateTimeUtil.class.getName());

    /** Milliseconds between 1601-01-01 and 1970-01-01 UTC. */
    private static final long FILE_TIME_EPOCH_DIFF = 11644473600000L;
    private static final long MILLIS_PER_DAY = 86400000L;

    public static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd";
    public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";

    /** Date criteria whose start and end come as epoch milliseconds: last hour (22), last N hours (38), last 2 hours (39). */
    public static final Integer[] criteriaOfTime = {22, 38, 39};

    // ---------------------------------------------------------------- file time

    /** Java time of a file time. */
    public static Long getSystemTime(Long fileTime) {
        if (fileTime == null) {
            return null;
        }
        return fileTime / 10000L - FILE_TIME_EPOCH_DIFF;
    }

    public static Long getSystemTimeFromFileTime(Long fileTime) {
        return getSystemTime(fileTime);
    }

    /** As getSystemTime, but 0 (never set) stays 0. */
    public static Long getSystemTimeFromFileTimeForPwdLastSet(Long fileTime) {
        if (fileTime == null || fileTime.longValue() == 0L) {
            return 0L;
        }
        return getSystemTime(fileTime);
    }

    /** File time of a Java time. */
    public static Long getFileTime(long systemTime) {
        return (systemTime + FILE_TIME_EPOCH_DIFF) * 10000L;
    }

    public static long getFileTimeFromSystemTime(long systemTime) {
        return getFileTime(systemTime);
    }

    /** File time of the end of the day of a Java time, that is the start of the next day. */
    public static Long getFileTimeFromSystemTimeEndOf(long systemTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(systemTime);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        return getFileTime(calendar.getTimeInMillis());
    }

    /** File time of a "yyyy/MM/dd HH:mm:ss" (or "yyyy/MM/dd") value. */
    public static long getFileTimeFromDate(String dateValue) {
        return getFileTime(parse(dateValue, "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd").getTime());
    }

    /** File time of the given hour of a "yyyy/MM/dd" day; hour 24 is the end of the day. */
    public static long getFileTimeFromDate(String dateValue, int hours) {
        return getFileTime(getSystemTimeFromDate(dateValue, hours));
    }

    /** Java time of the given hour of a "yyyy/MM/dd" day; hour 24 is the start of the next day. */
    public static Long getSystemTimeFromDate(String dateValue, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse(dateValue, "yyyy/MM/dd", "yyyy-MM-dd", "dd-MMM-yyyy"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTimeInMillis();
    }

    /** The date in the first of the patterns it matches; IllegalArgumentException when it matches none. */
    private static Date parse(String value, String... patterns) {
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(value.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + value);
    }

    // ---------------------------------------------------------------- formats of a login

    /**
     * "dateFormat", "timeFormat" and "timeZone" of the login: its personalize settings (one
     * date-time pattern and a zone), else the product defaults and the server's zone.
     */
    public static Hashtable getDateTimeFormats(Long loginId) {
        String dateTimeFormat = null;
        String timeZone = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSPersonalizeSettings", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSPersonalizeSettings");
                dateTimeFormat = row.get("DATE_TIME_FORMAT") == null ? null : row.get("DATE_TIME_FORMAT").toString();
                timeZone = row.get("TIME_ZONE") == null ? null : row.get("TIME_ZONE").toString();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the date time settings of login " + loginId, e);
        }
        String dateFormat = DEFAULT_DATE_FORMAT;
        String timeFormat = DEFAULT_TIME_FORMAT;
        if (dateTimeFormat != null && isValidDateTimeFormat(dateTimeFormat)) {
            int timeIndex = dateTimeFormat.indexOf('H') >= 0 ? dateTimeFormat.indexOf('H') : dateTimeFormat.indexOf('h');
            if (timeIndex > 0) {
                dateFormat = dateTimeFormat.substring(0, timeIndex).trim();
                timeFormat = dateTimeFormat.substring(timeIndex).trim();
            } else if (timeIndex < 0) {
                dateFormat = dateTimeFormat.trim();
            }
        }
        Hashtable formats = new Hashtable();
        formats.put("dateFormat", dateFormat);
        formats.put("timeFormat", timeFormat);
        formats.put("timeZone", timeZone != null && timeZone.length() > 0 ? timeZone : TimeZone.getDefault().getID());
        return formats;
    }

    /** The same formats as a HashMap, with "dateTimeFormat" too, as the exporters take them. */
    public static HashMap getFormatPatternsMap(Long loginId) {
        HashMap patterns = new HashMap(getDateTimeFormats(loginId));
        patterns.put("dateTimeFormat", patterns.get("dateFormat") + " " + patterns.get("timeFormat"));
        return patterns;
    }

    private static TimeZone getTimeZone(Long loginId) {
        return TimeZone.getTimeZone((String) getDateTimeFormats(loginId).get("timeZone"));
    }

    private static SimpleDateFormat getFormat(String pattern, Long loginId) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(getTimeZone(loginId));
        return format;
    }

    /** Date and time format of the login, in its time zone. */
    public static SimpleDateFormat getDateFormat(Long loginId) {
        Hashtable formats = getDateTimeFormats(loginId);
        return getFormat(formats.get("dateFormat") + " " + formats.get("timeFormat"), loginId);
    }

    public static SimpleDateFormat getOnlyDateFormat(Long loginId) {
        return getFormat((String) getDateTimeFormats(loginId).get("dateFormat"), loginId);
    }

    public static SimpleDateFormat getOnlyTimeFormat(Long loginId) {
        return getFormat((String) getDateTimeFormats(loginId).get("timeFormat"), loginId);
    }

    /** A Java time as the login reads it; "-" for none. */
    public static String formatDate(Long time, Long loginId) {
        if (time == null) {
            return "-";
        }
        return getDateFormat(loginId).format(new Date(time));
    }

    /** A file time as the login reads it; "-" for none (0). */
    public static String getDateFromFileTime(Long fileTime, Long loginId) {
        if (fileTime == null || fileTime.longValue() == 0L) {
            return "-";
        }
        return formatDate(getSystemTime(fileTime), loginId);
    }

    /** A file time in the given pattern and the login's time zone. */
    public static String getDateFromFileTime(String format, long fileTime, long loginId) {
        if (fileTime == 0L) {
            return "-";
        }
        return getFormat(format, loginId).format(new Date(getSystemTime(fileTime)));
    }

    /**
     * A Date that, formatted in the server's zone, shows the time as the login's zone reads it;
     * the callers format it with a plain SimpleDateFormat of the given pattern.
     */
    public static Date getDateFromLong(String format, Long time, Long loginId) {
        long millis = time == null ? 0L : time;
        long shift = getTimeZone(loginId).getOffset(millis) - TimeZone.getDefault().getOffset(millis);
        return new Date(millis + shift);
    }

    /** Now, as the login reads it. */
    public static String getTimeZoneDate(Long loginId) {
        return formatDate(System.currentTimeMillis(), loginId);
    }

    /** Offset of the zone from UTC now, in milliseconds. */
    public static int getTimeZoneOffset(String timeZone) {
        return TimeZone.getTimeZone(timeZone).getOffset(System.currentTimeMillis());
    }

    /** The account expiry as the login reads it; 0 and the largest value mean it never expires. */
    public static String getAccountExpiresDateFromFileTime(Long fileTime, ResourceBundle rb, Long loginId) {
        if (fileTime == null || fileTime.longValue() == 0L || fileTime.longValue() == Long.MAX_VALUE) {
            return localize(rb, "admp.reports.user.account_exp_date.never_expires", "Never Expires");
        }
        return formatDate(getSystemTime(fileTime), loginId);
    }

    // ---------------------------------------------------------------- days and durations

    /** Whole days from the day of a file time to today, in local days. */
    public static long getNoOfDays(Long fileTime) {
        long systemTime = getSystemTimeFromFileTimeForPwdLastSet(fileTime);
        return daysBetween(new Date(systemTime), new Date());
    }

    /** Days since the password was set (pwdLastSet); "0" means it must change at next logon. */
    public static String getDaysSincePasswordSet(String pwdLastSet) {
        if (pwdLastSet == null || pwdLastSet.trim().length() == 0 || pwdLastSet.trim().equals("0") || pwdLastSet.trim().equals("-")) {
            return "admp.reports.user.pwd_exp_date.not_applicable";
        }
        return String.valueOf(getNoOfDays(Long.valueOf(pwdLastSet.trim())));
    }

    public static String getDaysSincePasswordSetForAudi(String pwdLastSet) {
        return getDaysSincePasswordSet(pwdLastSet);
    }

    /** Bundle key of yes or no: whether userFlags holds "user cannot change password" (0x40). */
    public static String getCantChangePwdForAudit(String userFlags) {
        try {
            long flags = Long.parseLong(userFlags.trim());
            return (flags & 0x40L) != 0 ? "admp.mgmt.user_mgmt.common.input.yes" : "admp.mgmt.user_mgmt.common.input.no";
        } catch (Exception e) {
            return userFlags;
        }
    }

    /** Days left until a Java time (a numeric string); "0" when it has passed. */
    public static String getDaysToExpire(String systemTime, ResourceBundle rb) {
        long expiry = Long.parseLong(systemTime.trim());
        int days = daysBetween(new Date(), new Date(expiry));
        return String.valueOf(Math.max(days, 0));
    }

    /** Whole local days from the day of the first date to the day of the second. */
    public static Integer daysBetween(Date startDate, Date endDate) {
        Calendar start = startOfDay(startDate);
        Calendar end = startOfDay(endDate);
        // An hour more absorbs a daylight saving change between the two days.
        return (int) ((end.getTimeInMillis() - start.getTimeInMillis() + 3600000L) / MILLIS_PER_DAY);
    }

    /** Whole hours between two times. */
    public static Long hoursBetween(Date startDate, Date endDate) {
        return (endDate.getTime() - startDate.getTime()) / 3600000L;
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** Start of today. */
    public static Long getCurrentDateInMillis() {
        return startOfDay(new Date()).getTimeInMillis();
    }

    /** "n days n hours n minutes" of a span; "" for none. */
    public static String getDuration(long millis, ResourceBundle rb) {
        if (millis <= 0) {
            return "";
        }
        long minutes = millis / 60000L;
        long days = minutes / 1440L;
        long hours = (minutes % 1440L) / 60L;
        minutes = minutes % 60L;
        StringBuilder duration = new StringBuilder();
        if (days > 0) {
            duration.append(days).append(" ").append(localize(rb, "admp.mgmt.user_mgmt.common.text.days", "days"));
        }
        if (hours > 0) {
            duration.append(duration.length() > 0 ? " " : "").append(hours).append(" ").append(localize(rb, "admp.date_picker.common.text_hours", "hours"));
        }
        if (minutes > 0 || duration.length() == 0) {
            duration.append(duration.length() > 0 ? " " : "").append(minutes).append(" ").append(localize(rb, "admp.date_picker.common.text_minutes", "minutes"));
        }
        return duration.toString();
    }

    private static String localize(ResourceBundle rb, String key, String fallback) {
        try {
            return rb != null ? rb.getString(key) : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Start and end of a "dd-MMM-yyyy" date range as the directory compares whenChanged: UTC
     * generalized time, the start at the beginning of its day, the end at 23:59:59 of its day.
     */
    public static HashMap getDateInterval(String startDateVal, String endDateVal, String dateLabelText) {
        HashMap datesValueMap = new HashMap();
        try {
            SimpleDateFormat generalizedTime = new SimpleDateFormat("yyyyMMddHHmmss'.0Z'", Locale.US);
            generalizedTime.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (startDateVal != null && startDateVal.length() > 0) {
                Calendar start = startOfDay(parse(startDateVal, "dd-MMM-yyyy", "yyyy/MM/dd"));
                datesValueMap.put("startDate", generalizedTime.format(start.getTime()));
            }
            if (endDateVal != null && endDateVal.length() > 0) {
                Calendar end = startOfDay(parse(endDateVal, "dd-MMM-yyyy", "yyyy/MM/dd"));
                end.set(Calendar.HOUR_OF_DAY, 23);
                end.set(Calendar.MINUTE, 59);
                end.set(Calendar.SECOND, 59);
                datesValueMap.put("endDate", generalizedTime.format(end.getTime()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Invalid date range " + startDateVal + " - " + endDateVal + " (" + dateLabelText + ")", e);
        }
        return datesValueMap;
    }

    /**
     * Time of a scheduler date: epoch milliseconds as they are, or a date (yyyy-MM-dd,
     * dd-MMM-yyyy, yyyy/MM/dd, MM/dd/yyyy) taken at its start, or at 23:59:59 for an end date.
     */
    public static Long getTimeMills(String date, boolean isEndDate) {
        String value = date.trim();
        if (value.matches("\\d{9,}")) {
            return Long.valueOf(value);
        }
        Calendar calendar = startOfDay(parse(value, "yyyy-MM-dd", "dd-MMM-yyyy", "yyyy/MM/dd", "MM/dd/yyyy"));
        if (isEndDate) {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
        }
        return calendar.getTimeInMillis();
    }

    /** "CURRENT_TIME" is now; "ADD_SECONDS", "ADD_MINUTES", "ADD_HOURS", "ADD_DAYS" add the value to now. */
    public static long getCustomTimeInMilliSec(String type, long value) {
        long now = System.currentTimeMillis();
        switch (type) {
            case "ADD_SECONDS":
                return now + value * 1000L;
            case "ADD_MINUTES":
                return now + value * 60000L;
            case "ADD_HOURS":
                return now + value * 3600000L;
            case "ADD_DAYS":
                return now + value * MILLIS_PER_DAY;
            default:
                return now;
        }
    }

    public static boolean isLong(Object value) {
        if (value == null) {
            return false;
        }
        try {
            Long.parseLong(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** True when the pattern is a date-time pattern SimpleDateFormat accepts. */
    public static boolean isValidDateTimeFormat(String format) {
        if (format == null || format.trim().length() == 0) {
            return false;
        }
        try {
            new SimpleDateFormat(format).format(new Date());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A regular expression that the values written in the given date pattern match. */
    public static String regexConstructor(String format) {
        StringBuilder regex = new StringBuilder();
        int index = 0;
        while (index < format.length()) {
            char ch = format.charAt(index);
            int count = 1;
            while (index + count < format.length() && format.charAt(index + count) == ch) {
                count++;
            }
            if (Character.isLetter(ch)) {
                regex.append(getFieldRegex(ch, count));
            } else {
                for (int i = 0; i < count; i++) {
                    regex.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
                }
            }
            index += count;
        }
        return regex.toString();
    }

    private static String getFieldRegex(char field, int count) {
        switch (field) {
            case 'y':
                return count == 2 ? "\\d{2}" : "\\d{4}";
            case 'M':
                if (count >= 4) {
                    return "[A-Za-z]+";
                }
                return count == 3 ? "[A-Za-z]{3}" : (count == 2 ? "\\d{2}" : "\\d{1,2}");
            case 'E':
                return "[A-Za-z]+";
            case 'a':
                return "(AM|PM|am|pm)";
            case 'S':
                return "\\d{1,3}";
            case 'z':
            case 'Z':
            case 'X':
                return "[A-Za-z0-9+\\-:]+";
            default:
                return count >= 2 ? "\\d{" + count + "}" : "\\d{1,2}";
        }
    }
}
