/*
 * Cell-value transformers for tables. Each method takes the cell value, the row keyed by Column
 * and an additionalArgs map, whose "defaultargs" Column array says which row entries to read. They
 * return localized strings or formatted times. Most failures print a stack trace and return null,
 * while findLocaleString falls back to the raw value.
 */
package com.calvodex.ads.fw.common.table.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CommonConfigTransformer {
	/**
	 * Export types 0 to 4 map to the once, hourly, daily, weekly and monthly resource keys. Any
	 * other value, or any failure, gives null.
	 */
	public String findExportFrequency(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
		Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
		try {
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
			Integer exportType = (Integer) row.get(defaultArgs[0]);
			switch (exportType) {
			case 0:
				return resourceBundle.getString("ads.compliance.schedule_once");

			case 1:

				return resourceBundle.getString("ads.compliance.schedule_hourly");

			case 2:

				return resourceBundle.getString("ads.compliance.schedule_daily");

			case 3:

				return resourceBundle.getString("ads.compliance.schedule_weekly");

			case 4:

				return resourceBundle.getString("ads.compliance.schedule_monthly");

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return null;
	}
	
	/**
	 * A null value is shown as the localized "completed" text; any other value is formatted by
	 * convertTimeFormat.
	 */
	public String convertScheduleTimeFormat(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
		try {
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
			if(obj==null){
				return resourceBundle.getString("ads.schedule.completed");
			}else{
				return convertTimeFormat(obj,row,additionalArgs);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}
	
	/**
	 * Uses the pattern "HH:mm:ss yyyy-MM-dd" unless additionalArgs has "dateFormat". The zone
	 * comes from "clienttimezone" only when that entry is a TimeZone; otherwise SimpleDateFormat
	 * keeps the JVM default zone. A value that DateFormat cannot format causes an exception, and
	 * the method returns null.
	 */
	public String convertTimeFormat(final Object obj, final Map<Column, Object> row, final Map<Object, Object> additionalArgs) {
		if (obj == null) {
			return null;
		}
		try {
			SimpleDateFormat  dateFormat = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd");
			if(additionalArgs.containsKey("dateFormat")){
				dateFormat = new SimpleDateFormat(additionalArgs.get("dateFormat").toString());
			}
			
			Object clientTimeZone = additionalArgs.get("clienttimezone");
			if(clientTimeZone != null && clientTimeZone instanceof TimeZone) {
			    TimeZone tz = (TimeZone) clientTimeZone;
			    dateFormat.setTimeZone(tz);
			}
			return dateFormat.format(obj);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * defaultargs[1] names a boolean flag column. When the flag is present and true, the value at
	 * defaultargs[0] is translated as a resource key; otherwise that value is returned
	 * untranslated.
	 */
	public String findLocaleStringBasedOnCriteria(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
		Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
		if (row.containsKey(defaultArgs[1]) && (boolean) row.get(defaultArgs[1])) {
			return findLocaleString(obj, row, additionalArgs);
		} else {
			return (String) row.get(defaultArgs[0]);
		}
	}	
	
	/**
	 * The bundle uses the "conversionLocale" entry. If the lookup fails for any reason, the raw
	 * value's string is returned instead.
	 */
	public String findLocaleString(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
		Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
		Locale locale = (Locale) additionalArgs.get("conversionLocale");
		try {
			return I18N.getInstance().getBundle(locale).getString(row.get(defaultArgs[0]).toString());
		} catch (Exception ex) {
			return row.get(defaultArgs[0]).toString();
		}
	}
}
