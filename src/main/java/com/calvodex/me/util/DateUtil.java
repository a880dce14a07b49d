package com.calvodex.me.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Date helpers of the backup and restore pages: the text forms the pages and the database use,
 * the ranges behind the date filter labels, and durations.
 */
public class DateUtil {

    private static final String DB_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String RANGE_FORMAT = "yyyy-MM-dd HH:mm";

    /** The date as "yyyy-MM-dd HH:mm:ss" text in the server's time zone. */
    public static String DateToTimestamp(Date date) {
        // A new format on each call, because SimpleDateFormat must not be shared between threads.
        return new SimpleDateFormat(DB_FORMAT, Locale.US).format(date);
    }

    public static Timestamp getTimestampFromDate(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    public static Date addSeconds(Date date, int seconds) {
        // 1000L makes the product long, so 3 000 000 s gives 3 000 000 000 ms without int
        // overflow.
        return date == null ? null : new Date(date.getTime() + seconds * 1000L);
    }

    /** A date sent by the pages: epoch milliseconds, or "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd" text. */
    public static Date getClientDate(String value) {
        String text = value == null ? "" : value.trim();
        // Digit-only text, optionally negative, is epoch ms; more than 19 digits throws
        // NumberFormatException, which is not caught. Null and blank text fall through to the
        // patterns and end in IllegalArgumentException.
        if (text.matches("-?\\d+")) {
            return new Date(Long.parseLong(text));
        }
        // Strict patterns, tried in order; the first that parses wins. parse() reads only a
        // leading match, so text with extra characters after a valid date still parses. Text is
        // read in the server's time zone.
        for (String pattern : new String[] {DB_FORMAT, RANGE_FORMAT, "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(text);
            } catch (Exception e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + value);
    }

    /** The time in UTC as ISO 8601 text, e.g. "2024-03-05T10:15:30Z"; "" for none. */
    public static String getUtcDate(Timestamp timestamp) {
        if (timestamp == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(timestamp);
    }

    /** A duration as "HH:mm:ss" (hours may pass 24). */
    public static String millisecondsToTime(long millis) {
        // Negative durations count as zero, and the part below one second is dropped. Example:
        // 90061000 ms is 90061 s, giving "25:01:01".
        long seconds = Math.max(millis, 0L) / 1000L;
        return String.format("%02d:%02d:%02d", seconds / 3600L, (seconds % 3600L) / 60L, seconds % 60L);
    }

    /**
     * START_TIME and END_TIME ("yyyy-MM-dd HH:mm") of a date filter label: "Today", "Yesterday",
     * "Last N days", "Last N hours", "This week", "This month", "Last month", "This year"; both ""
     * for "Custom Range" and labels it does not know.
     */
    public static JSONObject getDateWithLabel(String label) {
        JSONObject range = new JSONObject();
        range.put("START_TIME", "");
        range.put("END_TIME", "");
        if (label == null) {
            return range;
        }
        String text = label.trim().toLowerCase(Locale.ROOT);
        // All times use the server's default time zone and locale; the locale also sets the first
        // day of the week.
        Calendar now = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        Calendar end = (Calendar) now.clone();
        startOfDay(start);
        if (text.equals("today")) {
            // from midnight to now
        } else if (text.equals("yesterday")) {
            start.add(Calendar.DATE, -1);
            // End is 23:59 of yesterday, since the format keeps only minutes.
            end = (Calendar) start.clone();
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
        } else if (text.matches("last \\d+ days?")) {
            // Counts whole days back from today's midnight, so "Last 7 days" runs from midnight
            // seven days ago to now, eight calendar days. A number too large for int throws
            // NumberFormatException.
            start.add(Calendar.DATE, -Integer.parseInt(text.replaceAll("\\D", "")));
        } else if (text.matches("last \\d+ hours?")) {
            // Hours are counted back from now, not from midnight.
            start = (Calendar) now.clone();
            start.add(Calendar.HOUR_OF_DAY, -Integer.parseInt(text.replaceAll("\\D", "")));
        } else if (text.equals("this week")) {
            // Moves to the first day of the current week, at midnight.
            start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        } else if (text.equals("this month")) {
            start.set(Calendar.DATE, 1);
        } else if (text.equals("last month")) {
            // End is one minute before the 1st of this month, 23:59 on the last day of the
            // previous month; start then moves back one month. Example: in March the range is Feb
            // 1 00:00 to the last day of February 23:59.
            start.set(Calendar.DATE, 1);
            end = (Calendar) start.clone();
            end.add(Calendar.MINUTE, -1);
            start.add(Calendar.MONTH, -1);
        } else if (text.equals("this year")) {
            start.set(Calendar.DAY_OF_YEAR, 1);
        } else {
            // Unknown labels, "custom range" among them, keep both times "".
            return range;
        }
        SimpleDateFormat format = new SimpleDateFormat(RANGE_FORMAT, Locale.US);
        range.put("START_TIME", format.format(start.getTime()));
        range.put("END_TIME", format.format(end.getTime()));
        return range;
    }

    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
