/*
 * Builds JSON arrays from two sources: every row of the ADSDateTimeFormat table, and every time
 * zone ID the JVM knows, each labelled with its offset, localized name and ID. Both methods print
 * and swallow exceptions, returning whatever entries were gathered before the failure.
 */
package com.calvodex.ads.server.common;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeZoneHandler
{

	public static JSONArray getDateTimeFormats() throws Exception 
	{
		JSONArray dateTimeSettings = new JSONArray();	
		try
		{
			// Null criteria fetches every row of the table.
			DataObject dO = CommonUtil.getPersistence().get("ADSDateTimeFormat",(Criteria)null);
			if(!dO.isEmpty())
			{
				Iterator it = dO.getRows("ADSDateTimeFormat");
				while(it.hasNext())
				{
					JSONObject formatList = new JSONObject();
					Row row = (Row) it.next();

					List<String> columns = row.getColumns();
					for (String col : columns) {
						// Null columns are left out, so objects in the array may carry different
						// keys.
						if(row.get(col) != null) {
							formatList.put(col, row.get(col));
						}
					}
					dateTimeSettings.put(formatList);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dateTimeSettings;
	}

	public static JSONArray getAvailableTimeZones(Locale locale) 
	{

		JSONArray timeZoneArray = new JSONArray(); 
		int hour, minute;
		String tzName;
		Date date = new Date();
		String[] TimeZoneIds = TimeZone.getAvailableIDs();

		try
		{
			for(int i=0;i<TimeZoneIds.length; i++)
			{
				JSONObject timeZoneList = new JSONObject();
				TimeZone tz = TimeZone.getTimeZone(TimeZoneIds[i]);
				// The long name switches to its daylight form when the zone is in daylight time at
				// the current moment.
				tzName = tz.getDisplayName(tz.inDaylightTime(date), TimeZone.LONG, locale);
				int rawOffset = tz.getRawOffset();
				// The raw offset ignores daylight saving. For -12600000 ms, integer division gives
				// hour -3 and abs(-210 % 60) gives minute 30, shown as "(GMT-3:30)". A zero minute
				// shows as ":0" and positive hours carry no plus sign.
				hour = (int) (rawOffset/(60*60*1000));
				minute = Math.abs((int)(rawOffset/(60*1000)) % 60);
				timeZoneList.put("TIME_ZONE_ID",TimeZoneIds[i]);
				timeZoneList.put("TIME_ZONE_DISP","(GMT"+hour+":"+minute+") "+tzName+"("+TimeZoneIds[i]+")");
				timeZoneArray.put(timeZoneList);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return timeZoneArray;
	}
	

}
