/*
 * Converts raw attribute values from JSON API responses into typed column values. It extends the
 * base handler with date, elapsed-day and size conversions. getDBCustomizedValues picks a
 * conversion from the column type, handles three types itself and passes every other type to the
 * superclass. Date text goes through getParsedLocalDateTime, which tries a fixed list of UTC
 * formatters in order. The inherited isElasticSearch flag decides whether dates come out as plain
 * Date or as Timestamp objects.
 */
package com.calvodex.o365.server.db;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

public class ExchangeRestAPIDataHandler extends DataHandler {

	/**
	 * Built once in the static block and only read afterwards; order matters because
	 * getParsedLocalDateTime returns the result of the first formatter that parses.
	 */
	private static List<DateTimeFormatter> dateTimeFormatters = null;

	static
	{
		dateTimeFormatters = new ArrayList<>();
		String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXXXX", "M/d/yyyy h:mm:ss a"};
		for(String pattern : patterns) {
			// LocalDateTime.parse keeps the wall-clock fields and discards any offset parsed from
			// the text, and callers then treat that wall-clock time as UTC.
			dateTimeFormatters.add(DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.of("UTC")));
		}
	}

	public ExchangeRestAPIDataHandler(Boolean isElasticSearch) {
		this(null, isElasticSearch);
	}
	
	public ExchangeRestAPIDataHandler(Long accountId, Boolean isElasticSearch) {
		super(accountId, isElasticSearch);
	}

	@Override
	public Object getDBCustomizedValues(String attrib, ColumnDataType columnDataType,
			JSONObject dataObject, JSONObject cacheMap) {
		Object dataValue = dataObject.opt(attrib);
		Object data = null;
		try
		{
			// The account-id column reaches the switch even when the attribute is missing or JSON
			// null; any other column with such a value yields null.
			if ((dataValue != null && !dataValue.equals(JSONObject.NULL)) || (ColumnDataType.O365_ACCOUNT_ID == columnDataType))
			{
				switch(columnDataType)
				{
					case DATETIME:
					{
						String dateString = (String)dataValue;

						if(dateString != null && !dateString.isEmpty()) {
							Date dateVal;
							// A numeric string is taken as epoch milliseconds, with negative
							// values clamped to 0; anything else goes through the formatter list.
							if (NumberUtils.isNumber(dateString))
							{
								Long timeLong = Long.parseLong(dateString);
								timeLong = timeLong > 0 ? timeLong: 0 ;
								dateVal = (isElasticSearch ? new Date(timeLong) : new Timestamp(timeLong));
							}
							else
							{
								// If no formatter matches, this is null, toInstant throws, and the
								// catch below logs the error and returns null.
								LocalDateTime localDateTime = getParsedLocalDateTime(dateString);								
								dateVal = (isElasticSearch ? Date.from(localDateTime.toInstant(ZoneOffset.UTC)) : Timestamp.from(
										localDateTime.toInstant(ZoneOffset.UTC)));
							}
							data = dateVal;
						}
						else {
						    return data;
						}
						break;
					}
					case DAYS_SINCE:
					case DAYS_SINCE_LAST_LOGON:
					{ 
						String dateString = (String)dataValue;
						if(dateString != null && !dateString.isEmpty()) {
							Long diff ;
							if (NumberUtils.isNumber(dateString)) {
								diff = System.currentTimeMillis() - Long.parseLong(dateString);
							}else {
								LocalDateTime localDateTime = getParsedLocalDateTime(dateString);								
								Date dateVal = (isElasticSearch ? Date.from(localDateTime.toInstant(ZoneOffset.UTC)) : Timestamp.from(
										localDateTime.toInstant(ZoneOffset.UTC)));
								diff =  System.currentTimeMillis() - dateVal.getTime();
							}
							// Long division truncates to whole days: a value 36 hours old is
							// 129,600,000 ms, and 129,600,000 / 86,400,000 gives 1.
							data =  (long) Math.round(diff / (24 * 60 * 60 * 1000L));
						}
						else {
	                         return data;
	                    }
						break;
					}
					case SIZE:
					{
						data = getSizeInBytes(dataValue.toString());
						break;
					}
					default:
					{
						data = super.getDBCustomizedValues(attrib, columnDataType, dataObject, cacheMap);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a non-String value cast to String, is logged here, and the
			// method returns whatever data held at that point.
			LOGGER.log(Level.INFO, "RestAPIDatHandler : Exception while customizing data. ", e);
		}
	    return data;
	}

	/**
	 * Tries each formatter in list order and returns the first successful parse; returns null when
	 * none matches, so callers must handle null.
	 */
	public static LocalDateTime getParsedLocalDateTime(String dateString) {
		LocalDateTime localDateTime = null;

		for(DateTimeFormatter formatter : dateTimeFormatters) {
			try {
				localDateTime = LocalDateTime.parse(dateString, formatter);
				return localDateTime;
			} catch(DateTimeParseException de) {
				LOGGER.log(Level.FINEST, "ExchangeRestAPIDataHandler:: getParsedLocalDateTime(): Parsing exception: "+de); 
			} catch(Exception e) {
				LOGGER.log(Level.FINEST, "ExchangeRestAPIDataHandler:: getParsedLocalDateTime(): exception: "+e);
			}
		}
		LOGGER.log(Level.FINEST,"ExchangeRestAPIDataHandler:: Returning null as none of the formatter is valid");
		return localDateTime;
	}
}
