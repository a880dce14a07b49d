/*
 * Converts raw attribute values from a JSON object into database values for Exchange data.
 * Date-time, days-since and size types are handled here, and every other type is passed to the
 * parent DataHandler. Date strings go through getParsedLocalDateTime, which tries a fixed list of
 * formatters built once at class load and returns UTC wall-clock time. The inherited
 * isElasticSearch flag decides whether a date result is a java.util.Date or a java.sql.Timestamp.
 */
package com.calvodex.o365.server.db;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

public class ExchangeRestAPIDataHandler extends DataHandler
{
	private static List<DateTimeFormatter> dateTimeFormatters = null;
	static
	{
		dateTimeFormatters = new ArrayList<DateTimeFormatter>();
		// Tried in order. The first is an ISO-style offset timestamp with seven fraction digits,
		// and the second is a month/day/year time with AM/PM. Results are given in UTC.
		String[] formatterList = { "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXXXX", "M/d/yyyy h:mm:ss a" };
		for(String formatter: formatterList)
		{
			dateTimeFormatters.add( DateTimeFormatter.ofPattern(formatter).withZone(ZoneId.of("UTC")));
		}
	}
	
	/**
	 * Passes a null account id to the two-argument constructor.
	 */
	public ExchangeRestAPIDataHandler(Boolean isElasticSearch)
	{
		this(null, isElasticSearch);
	}

	public ExchangeRestAPIDataHandler(Long accountId,Boolean isElasticSearch)
	{
		super(accountId,isElasticSearch);
	}

    @Override
    public Object getDBCustomizedValues(String attrib, ColumnDataType columnDataType, JSONObject dataObject, JSONObject cacheMap)
    {
        Object dataValue = dataObject.opt(attrib);

        Object data = null;
        try
		{
			// A missing or JSON-null value returns null at once, except for the account-id type,
			// which continues to the switch and falls through to the parent's handling.
			if (((dataValue == null ) || (dataValue.equals(JSONObject.NULL))) && ColumnDataType.O365_ACCOUNT_ID != columnDataType)
			{
				return data;
			}
	        switch (columnDataType)
	        {
				case DATETIME:
					{
						String dateString = (String) dataValue;
						Date dateVal = null;
						if (dateString == null || dateString.isEmpty())
							return data;
						else if (NumberUtils.isNumber(dateString))
						{
							// Numeric strings are read as epoch milliseconds, and negative values
							// are clamped to 0, so '-5' gives the epoch itself. isNumber also
							// accepts forms such as '1.5' that Long.parseLong rejects; those end
							// in the catch and return null.
							Long timeLong = Long.parseLong(dateString);
							timeLong = timeLong > 0 ? timeLong : 0;
							dateVal = isElasticSearch ? new Date(timeLong) : new Timestamp(timeLong);
						}
						else
						{
							// When no formatter matches, the helper returns null and toInstant
							// throws. The catch below logs this and the method returns null, which
							// is also what happens when a non-string value fails the cast above.
							LocalDateTime localDateTime = getParsedLocalDateTime(dateString);
							dateVal = isElasticSearch ? Date.from(localDateTime.toInstant(ZoneOffset.UTC)) : Timestamp.from(localDateTime.toInstant(ZoneOffset.UTC));
						}
						return dateVal;
					}
				case DAYS_SINCE:
				{
					String dateString = (String) dataValue;
					if (dateString == null || dateString.isEmpty())
						return data;
					else
					{
						Long diff;
						if (NumberUtils.isNumber(dateString))
							diff = System.currentTimeMillis() - Long.parseLong(dateString);
						else
						{
							LocalDateTime localDateTime = getParsedLocalDateTime(dateString);
							Date dateVal = isElasticSearch ? Date.from(localDateTime.toInstant(ZoneOffset.UTC)) : Timestamp.from(localDateTime.toInstant(ZoneOffset.UTC));
							diff = System.currentTimeMillis() - dateVal.getTime();
						}
						// Integer division truncates to whole days: a difference of 200,000,000 ms
						// gives 2, and a time in the future gives zero or a negative count.
						data = Long.valueOf(Math.round(diff / (1000 * 60 * 60 * 24)));
					}
					return data;
				}
				case SIZE:
					data = this.getSizeInBytes(dataValue.toString());
					return data;
				default:
					data = super.getDBCustomizedValues(attrib, columnDataType, dataObject, cacheMap);
					return data;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "RestAPIDatHandler : Exception while customizing data. ", e);
		}
		return data;
    }


	/**
	 * Returns the first successful parse. When the text carries an offset, the time is converted
	 * to UTC, so '+05:30' moves it 5h30m earlier; any other parse keeps its date and time fields
	 * as read. Each failure is logged at FINEST and the next formatter is tried, and null is
	 * returned when none of them matches.
	 */
	public static LocalDateTime getParsedLocalDateTime(String dateString){
		LocalDateTime localDateTime = null;
		for(DateTimeFormatter formatter: ExchangeRestAPIDataHandler.dateTimeFormatters)
		{
			try{
				TemporalAccessor parsed = formatter.parse(dateString);
				if (parsed.isSupported(ChronoField.OFFSET_SECONDS))
					return OffsetDateTime.from(parsed).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
				localDateTime = LocalDateTime.from(parsed);
				return localDateTime;
			}
			catch(DateTimeParseException de) {
				LOGGER.log(Level.FINEST,"ExchangeRestAPIDataHandler:: getParsedLocalDateTime(): Parsing exception: "+de);
			}
			catch(Exception e) {
				LOGGER.log(Level.FINEST,"ExchangeRestAPIDataHandler:: getParsedLocalDateTime(): exception: "+e);
			}
		}
		LOGGER.log(Level.FINEST,"ExchangeRestAPIDataHandler:: Returning null as none of the formatter is valid");
		return localDateTime;
	}
    
    
    
}
