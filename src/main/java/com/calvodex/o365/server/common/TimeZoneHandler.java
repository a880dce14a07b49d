package com.calvodex.o365.server.common;

import com.calvodex.o365.server.admin.PersonalizeHandler;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Dates and times in the zone and format each user chose (see PersonalizeHandler), and the
 * conversions between the server's (JVM's) zone, the user's zone and UTC. The database keeps
 * times as UTC wall-clock values; times the user enters arrive as the user's wall clock read in
 * the server's zone.
 */
public class TimeZoneHandler
{
	/** Day names by Calendar.DAY_OF_WEEK - 1, as the database's day-name function gives them. */
	public static final String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

	private static final String DEFAULT_DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private static final Pattern DATE_TIME = Pattern.compile("(\\d{4}-\\d{1,2}-\\d{1,2}(?:[ T]\\d{1,2}:\\d{2}(?::\\d{2})?)?|\\d{1,2}/\\d{1,2}/\\d{4}(?: \\d{1,2}:\\d{2}(?::\\d{2})?)?)");

	public static TimeZone getTimeZone(Long userId)
	{
		JSONObject settings = PersonalizeHandler.getUserPersonalizedSettings(userId);
		String timeZoneId = settings.optString("TIME_ZONE", null);
		return timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
	}

	private static String getDateTimePattern(Long userId)
	{
		String pattern = PersonalizeHandler.getUserPersonalizedSettings(userId).optString("DATE_TIME_FORMAT", null);
		return (pattern == null || pattern.trim().isEmpty()) ? DEFAULT_DATE_TIME_FORMAT : pattern;
	}

	/** The user's date and time format in the user's zone. */
	public static SimpleDateFormat getSimpleDateFormat(Long userId)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(getDateTimePattern(userId));
		sdf.setTimeZone(getTimeZone(userId));
		return sdf;
	}

	/** The date part of the user's format (up to the first space) in the user's zone. */
	public static SimpleDateFormat getDateFormat(Long userId)
	{
		String pattern = getDateTimePattern(userId).trim();
		int space = pattern.indexOf(' ');
		SimpleDateFormat sdf = new SimpleDateFormat(space > 0 ? pattern.substring(0, space) : pattern);
		sdf.setTimeZone(getTimeZone(userId));
		return sdf;
	}

	public static String getDateTime(Long millis, Long userId)
	{
		return millis == null ? "" : getSimpleDateFormat(userId).format(new Date(millis));
	}

	public static String getCurrentTime(Long userId)
	{
		return getSimpleDateFormat(userId).format(new Date());
	}

	public static String formatDateTime(Long millis, String pattern, TimeZone timeZone)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(timeZone);
		return sdf.format(new Date(millis));
	}

	/** Minutes to add to a time in zone "from" to get the same instant's wall clock in zone "to". */
	public static int getOffsetInMintes(TimeZone from, TimeZone to)
	{
		long now = System.currentTimeMillis();
		return (int) TimeUnit.MILLISECONDS.toMinutes(to.getOffset(now) - from.getOffset(now));
	}

	/** The user's zone's offset from UTC now, in minutes. */
	public static int getOffsetInMintes(Long userId)
	{
		return getOffsetInMintes(TimeZone.getTimeZone("UTC"), getTimeZone(userId));
	}

	/** The UTC wall clock of a time of the server's zone, as a Date read in the server's zone. */
	public static Date getUTCDate(long millis)
	{
		return new Date(millis - TimeZone.getDefault().getOffset(millis));
	}

	/** The instant meant by the user's wall clock given in the server's zone (Elasticsearch keeps instants). */
	public static Date getESTime(Long millis, Long userId)
	{
		return new Date(millis + TimeZone.getDefault().getOffset(millis) - getTimeZone(userId).getOffset(millis));
	}

	/** The user's wall clock at the instant, read in the server's zone. */
	public static Timestamp getJVMTime(Long millis, Long userId)
	{
		return new Timestamp(millis + getTimeZone(userId).getOffset(millis) - TimeZone.getDefault().getOffset(millis));
	}

	/** Offset of the server's zone from UTC now, the shift between stored UTC wall clocks and instants. */
	public static long getDBOffsetInMillis()
	{
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	/** The date-time text read as UTC. */
	public static Long getUTCTime(String dateTime, String pattern) throws ParseException
	{
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.parse(dateTime).getTime();
	}

	/** The date-time text read in the server's zone. */
	public static long getFormattedMillis(String dateTime, String pattern) throws ParseException
	{
		return new SimpleDateFormat(pattern).parse(dateTime).getTime();
	}

	public static long getPastDateMillis(int days)
	{
		return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
	}

	/** The last millisecond of the day (server's zone) the time falls in. */
	public static Long getMaxMilliseconds(Long millis)
	{
		ZoneId zone = ZoneId.systemDefault();
		LocalDate day = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
		return day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
	}

	/** The instant n days from now, in ISO-8601 UTC form (as Microsoft Graph takes it). */
	public static String nextNthDay(long n)
	{
		return Instant.now().plus(n, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	/**
	 * Reads the first two date-times in the text (yyyy-MM-dd[ HH:mm[:ss]] or MM/dd/yyyy[ HH:mm[:ss]])
	 * as start and end, in UTC or in the server's zone: startDateMillis and endDateMillis.
	 */
	public static HashMap<String, Long> extractStartAndEndDatesToUTC(String text, boolean isUTC) throws ParseException
	{
		List<String> found = new ArrayList<>();
		Matcher matcher = DATE_TIME.matcher(text == null ? "" : text);
		while (matcher.find() && found.size() < 2) {
			found.add(matcher.group(1).replace('T', ' '));
		}
		if (found.size() < 2) {
			throw new ParseException("No start and end date in: " + text, 0);
		}
		HashMap<String, Long> dates = new HashMap<>();
		dates.put("startDateMillis", parse(found.get(0), isUTC));
		dates.put("endDateMillis", parse(found.get(1), isUTC));
		return dates;
	}

	private static long parse(String dateTime, boolean isUTC) throws ParseException
	{
		String datePart = dateTime.contains("/") ? "MM/dd/yyyy" : "yyyy-MM-dd";
		int colons = dateTime.length() - dateTime.replace(":", "").length();
		String pattern = colons == 0 ? datePart : (colons == 1 ? datePart + " HH:mm" : datePart + " HH:mm:ss");
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setLenient(false);
		if (isUTC) {
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return sdf.parse(dateTime).getTime();
	}
}
