/*
 * Reads seven named system parameters once, when the class is first initialized, and fixes them as
 * typed constants. The *_T strings are both the names passed to GeneralUtil.getSysParams and the
 * keys used to read the returned map.
 */
package com.calvodex.ads.fw.anomalydetection.constants;

import com.calvodex.ads.fw.anomalydetection.util.GeneralUtil;

import java.time.DayOfWeek;
import java.util.Map;

import org.json.JSONArray;

public class AnomalyDetectionConfigConstants 
{
	public static final boolean REDIS_ENABLED;
	public static final int ANALYZE_HOURS;
	public static final int TRAIN_FROM;
	public static final int TRAIN_UP_TO;
	public static final int MAX_FETCH_SIZE;
	public static final DayOfWeek LAST_DAY;
	public static final JSONArray HOLIDAYS;
	
	public static final String ANALYZE_HOURS_T = "ANALYZE_HOURS";
	public static final String TRAIN_FROM_T = "TRAIN_FROM";
	public static final String TRAIN_UP_TO_T = "TRAIN_UP_TO";
	public static final String MAX_FETCH_SIZE_T = "MAX_FETCH_SIZE";
	public static final String REDIS_ENABLED_T = "REDIS_ENABLED";

	static
	{
		// Any parameter missing from the returned map makes get yield null, so the toString call
		// throws and class initialization fails.
		Map<String, Object> mlParams = GeneralUtil.getSysParams(new String[] { ANALYZE_HOURS_T, TRAIN_FROM_T, TRAIN_UP_TO_T, MAX_FETCH_SIZE_T, REDIS_ENABLED_T, "LAST_DAY", "HOLIDAYS" });

		ANALYZE_HOURS = Integer.parseInt(mlParams.get(ANALYZE_HOURS_T).toString());
		TRAIN_FROM = Integer.parseInt(mlParams.get(TRAIN_FROM_T).toString());
		TRAIN_UP_TO = Integer.parseInt(mlParams.get(TRAIN_UP_TO_T).toString());
		MAX_FETCH_SIZE = Integer.parseInt(mlParams.get(MAX_FETCH_SIZE_T).toString());
		REDIS_ENABLED = Boolean.parseBoolean(mlParams.get(REDIS_ENABLED_T).toString());
		// DayOfWeek.valueOf needs an exact enum name such as "FRIDAY"; any other text throws
		// IllegalArgumentException.
		LAST_DAY = DayOfWeek.valueOf(mlParams.get("LAST_DAY").toString());
		Object weekend = mlParams.get("HOLIDAYS");
		HOLIDAYS = new JSONArray();
		// An absent or empty HOLIDAYS value leaves the array empty instead of failing.
		if(weekend != null && !weekend.toString().isEmpty()) {
			// Entries are split on bare commas with no trimming, so "SATURDAY,SUNDAY" gives two
			// days while "SATURDAY, SUNDAY" fails on " SUNDAY".
			String[] holidays = weekend.toString().split(",");
			for(String hol : holidays) {
				HOLIDAYS.put(DayOfWeek.valueOf(hol));
			}
		}
	}
}
