/*
 * Gives two JSON lists for callers: the date/time format rows stored in the ADSDateTimeFormat
 * table, and every time zone id the JVM knows, each with a GMT offset label. The two methods share
 * no state and can be called in any order.
 */
package com.calvodex.ads.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DateTimeUtil {
	
	/**
	 * Each table row becomes one JSON object keyed by column name. Errors are caught and printed,
	 * so the caller gets an empty or partly built array rather than an exception.
	 */
	public static JSONArray getDateTimeSettings()throws Exception{
		JSONArray dateTimeSettings = new JSONArray();
		try{
			// A null Criteria fetches every row of the table.
			DataObject dO = CommonUtil.getPersistence().get("ADSDateTimeFormat",(Criteria)null);
			if (!dO.isEmpty()){
				Iterator it = dO.getRows("ADSDateTimeFormat");
				while(it.hasNext()){
					JSONObject formatList = new JSONObject();
					Row row = (Row)it.next();
					List<String> columns = row.getColumns();
					for(String col:columns){
						// Null columns are skipped, so objects for different rows may have
						// different key sets.
						if(row.get(col) != null){
							formatList.put(col, row.get(col));
						}
					}
					dateTimeSettings.put(formatList);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dateTimeSettings;
	}

	public static JSONArray getAvailableTimeZones(){
        JSONArray timeZoneArray = new JSONArray();
		Date date = new Date();
		String[] TimeZoneIds = TimeZone.getAvailableIDs();
		try{
			JSONObject timeZoneList;
			TimeZone tz;
			for (int i = 0; i < TimeZoneIds.length; i++){
				timeZoneList = new JSONObject();
					tz = TimeZone.getTimeZone(TimeZoneIds[i]);
					
					// Only the raw offset is used, so daylight saving is ignored. For +05:30 the
					// offset is 19800000 ms, giving hour 5 and minute 330 % 60 = 30, so the label
					// reads "GMT 5:30". For -03:30, integer division gives hour -3 and abs(-210) %
					// 60 gives minute 30.
					int rawOffset = tz.getRawOffset();
					int hour = rawOffset/(60*60*1000);
					int minute = Math.abs(rawOffset/(60*1000))%60;
					
					timeZoneList.put("TIME_ZONE_ID", TimeZoneIds[i]);
					// Callers must read the label with this exact key spelling, "TIMe_ZONE_DISP".
					timeZoneList.put("TIMe_ZONE_DISP", "("+TimeZoneIds[i]+")"+" GMT "+hour+":"+minute);
				
				timeZoneArray.put(timeZoneList);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return timeZoneArray;
	}
}
