/*
 * Row-level value transformers for table cells. Each takes the cell value, the row keyed by Column
 * and an additionalArgs map, in which "defaultargs" holds a Column array naming the row columns to
 * read. Most methods log failures and return null or a raw value. convertLongToString throws
 * ADSException instead.
 */
package com.calvodex.ads.fw.common.table.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonConfigTransformer {
	
	private static final Logger LOGGER = Logger.getLogger(CommonConfigTransformer.class.getName());
	
	/**
	 * Maps the Integer in defaultArgs[0] to a schedule label: 0 once, 1 hourly, 2 daily, 3 weekly,
	 * 4 monthly. Any other value returns null, and so does a null value, because unboxing it in
	 * the switch throws inside the try.
	 */
	public String findExportFrequency(Object obj ,Map <Column, Object> row, Map<Object, Object> additionalArgs){
		
		Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
		try{
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
			Integer exportType=(Integer) row.get(defaultArgs[0]);
			switch(exportType){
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
		}catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Exception occurred while finding Export Frequency", exp);
		}
		return null;
	}
	
	/**
	 * A null value means no further run is scheduled and yields the completed label. Otherwise the
	 * value is formatted as a time.
	 */
	public String convertScheduleTimeFormat(Object obj ,Map <Column, Object> row, Map<Object, Object> additionalArgs) {
		try{
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
			if(obj==null){
				return resourceBundle.getString("ads.schedule.completed");
			}else{
				return convertTimeFormat(obj, row, additionalArgs);
			}
		}catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Exception occurred while converting Schedule Time Format", exp);
		}
		return null;
	}
	
	/**
	 * Uses the pattern "HH:mm:ss yyyy-MM-dd" unless additionalArgs supplies "dateFormat". The zone
	 * is applied only when "clienttimezone" is a TimeZone; otherwise the JVM default zone is used.
	 * DateFormat.format accepts a Date or a Number of epoch milliseconds, and any other type is
	 * caught and returns null.
	 */
	public String convertTimeFormat(Object obj ,Map <Column, Object> row, Map<Object, Object> additionalArgs) {
		if(obj==null){
			return null;
		}
		try{   
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd");
			if(additionalArgs.containsKey("dateFormat")) {
				dateFormat = new SimpleDateFormat(additionalArgs.get("dateFormat").toString());
			}
			Object clientTimeZone = additionalArgs.get("clienttimezone");
			if(clientTimeZone != null && clientTimeZone instanceof TimeZone) {
				TimeZone tz = (TimeZone) clientTimeZone;
				dateFormat.setTimeZone(tz);
			}
			return dateFormat.format(obj);
		}catch(Exception exp){
			LOGGER.log(Level.SEVERE, "Exception occurred while converting Time Format", exp);
		}
		return null;
	}
	
	public String findLocaleStringBasedOnCriteria(Object obj ,Map <Column, Object> row, Map<Object, Object> additionalArgs) {
		
		Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
		// When the Boolean in defaultArgs[1] is present and true, the value in defaultArgs[0] is
		// translated. Otherwise it is returned as stored. A present but null flag throws on
		// unboxing.
		return row.containsKey(defaultArgs[1]) && ((Boolean) row.get(defaultArgs[1])) ? findLocaleString(obj, row, additionalArgs) : (String) row.get(defaultArgs[0]);
	}

	public String findLocaleString(Object obj ,Map <Column, Object> row, Map<Object, Object> additionalArgs) {
		Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
		Locale locale = (Locale) additionalArgs.get("conversionLocale");
		try {
			// If the bundle lookup fails, the untranslated value is returned instead.
			return I18N.getInstance().getBundle(locale).getString(row.get(defaultArgs[0]).toString());
		} catch (Exception ex) {
			return row.get(defaultArgs[0]).toString();
		}
	}
	
	/**
	 * Returns the value of the second component of a distinguished name. For "CN=a,OU=Sales,DC=x"
	 * the text after the first comma is "OU=Sales,DC=x", and the text between its "=" and its next
	 * comma is "Sales". If that remainder has no comma, substring throws, and the whole DN is
	 * returned.
	 */
	public String getNameFromDN(Object obj, Map <Column, Object> row, Map<Object, Object> additionalArgs) {
		String distinguishedName = obj.toString();
		try {
			String ouName = distinguishedName.substring(distinguishedName.indexOf(",") + 1);
			return ouName.substring(ouName.indexOf("=") + 1, ouName.indexOf(","));
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting name from DN", exp);
		}

		return distinguishedName;
	}
	
	/**
	 * A missing or null value is raised as ADSException rather than returned as null, and a
	 * non-Long value fails the cast and is wrapped the same way.
	 */
	public String convertLongToString(Object object, Map <Column, Object> row, Map<Object, Object> additionalArgs) {
		Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
		try {
			Long value = (Long)row.get(defaultArgs[0]);
			if (value == null) {
				throw new ADSException("Value is null");
			}
			return value.toString();
		} catch (Exception e) {
			throw new ADSException("Error during converting long to string", e);
		}
	}

}
