/*
 * Formats epoch milliseconds and Instants as text in the time zone from PersonalizeUtil, using
 * either the ISO offset format or the date, time or date-time pattern PersonalizeUtil supplies,
 * and parses ISO offset strings back into Instants. Every formatting overload ends in
 * getDateTime(Instant, DateTimeFormatter, String), which resolves the zone through getZoneId and
 * drops sub-second precision.
 */
package com.calvodex.ads.fw.criteriabuilder.util;

import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.logging.Level;

public class DateTimeUtil {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(DateTimeUtil.class.getName());
    private static final Long HUNDRED_NANO_SECONDS = 10000000L;
    private static final Long SECOND_IN_MILLIS = 1000L;

    /**
     * An id that ZoneId.of rejects is logged and replaced by the JVM default zone, so formatting
     * still succeeds, but in that zone.
     */
    public static ZoneId getZoneId (String timeZone) {

        try {
            return ZoneId.of(timeZone);
        } catch (DateTimeException exp) {
            logger.log(Level.INFO, "", exp);
            return ZoneId.systemDefault();
        }
    }

    public static String getISODateTime(Instant dateTime) {

        return getDateTime(dateTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME, PersonalizeUtil.getTimeZone());
    }

    public static String getDateTime(Instant epochTime) {

        return getISODateTime(epochTime);
    }

    public static String getDate(long epoch) {

        return getDateTime(epoch, PersonalizeUtil.getDateFormat());
    }

    public static String getTime(long epoch) {

        return getDateTime(epoch, PersonalizeUtil.getTimeFormat());
    }

    public static String getDateTime(long epoch) {

        return getDateTime(epoch, PersonalizeUtil.getDateTimeFormat());
    }

    public static String getISODateTime(long epoch) {

        return getISODateTime(Instant.ofEpochMilli(epoch));
    }

    public static String getDateTime(long epoch, String dateFormat) {

        return getDateTime(Instant.ofEpochMilli(epoch), DateTimeFormatter.ofPattern(dateFormat), PersonalizeUtil.getTimeZone());
    }

    public static String getDateTime(Instant dateTime, DateTimeFormatter formatter, String timeZone) {

        // Truncating to whole seconds keeps fractions out of the result; in UTC, 1500 ms after the
        // epoch formats as 1970-01-01T00:00:01Z rather than with a .5 fraction.
        ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(dateTime, getZoneId(timeZone)).truncatedTo(ChronoUnit.SECONDS);

        return formatter.format(zonedDateTime);
    }

    public static long convertWindowsTimeToUnixTime(long windowsTime) {

        // Integer division turns 100-nanosecond ticks into whole seconds and drops any remainder
        // before the offset is subtracted; e.g. 116444736000000000 ticks gives 11644473600 s,
        // minus the offset is 0, so 0 ms is returned.
        long timeInSeconds = windowsTime / HUNDRED_NANO_SECONDS - 11644473600L;

        return timeInSeconds * SECOND_IN_MILLIS;
    }

    public static Instant getISOInstant(String dateTime) {

       return getInstant(dateTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    public static Instant getInstant(String dateTime) {

        return getISOInstant(dateTime);
    }


    /**
     * Returns null instead of throwing when the text does not match the formatter, e.g. an ISO
     * string without an offset, so callers must check for null.
     */
    public static Instant getInstant(String dateTime, DateTimeFormatter formatter) {

        try {
            return ZonedDateTime.parse(dateTime, formatter).toInstant();
        } catch (DateTimeException exp) {
            logger.log(Level.INFO, "", exp);
        }

        return null;
    }



}
