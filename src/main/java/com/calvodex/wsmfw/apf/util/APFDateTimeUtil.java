/*
 * Formats epoch milliseconds and Instants as text in the zone returned by
 * PersonalizeUtil.getTimeZone. Every public formatter funnels into getDateTime(Instant,
 * DateTimeFormatter, String), which resolves the zone through getZoneId, cuts the time to whole
 * seconds and applies the formatter. The date, time and date-time variants differ only in the
 * personalised pattern they pass.
 */
package com.calvodex.wsmfw.apf.util;

import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFDateTimeUtil {
	
	private static Logger logger = Logger.getLogger(APFCommonUtil.class.getName());
	
	public static ZoneId getZoneId(String timeZone) {
		ZoneId zoneId = null;
		try {
			// An unknown or malformed zone ID throws DateTimeException and falls back to the JVM
			// default zone. timeZone must not be null, because ZoneId.of throws
			// NullPointerException for null and that exception propagates.
			zoneId = ZoneId.of(timeZone);
		} catch (DateTimeException e) {
			logger.log(Level.INFO, "", e);
			zoneId = ZoneId.systemDefault();
		}
		return zoneId;
	}
	
	public static String getISODateTime(Instant dateTime) {
		return getDateTime(dateTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME, PersonalizeUtil.getTimeZone());
	}
	
	public static String getDate(long epoch){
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
	
	public static String getDateTime(long epoch, String dateFormat){
		return getDateTime(Instant.ofEpochMilli(epoch), DateTimeFormatter.ofPattern(dateFormat), PersonalizeUtil.getTimeZone());
	}
	
	public static String getDateTime(Instant dateTime, DateTimeFormatter formatter, String timeZone){
		// Truncation drops sub-second digits. For example, epoch 123 ms in UTC formats with
		// ISO_OFFSET_DATE_TIME as 1970-01-01T00:00:00Z, with no fraction.
		ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(dateTime, getZoneId(timeZone)).truncatedTo(ChronoUnit.SECONDS);
		return formatter.format(zonedDateTime);
	}
	
}
