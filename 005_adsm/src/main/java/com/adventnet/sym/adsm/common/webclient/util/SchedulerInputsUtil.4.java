package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that store technician assignments for a schedule, build a time summary
 * from a scheduler form, format numbers, and fill a form from stored schedule details.
 */
public class SchedulerInputsUtil {
	
	/**
	 * Makes the stored technicians for scheduleId match selectedHDT: pairs already present are
	 * left alone, new pairs are added, and stored pairs not selected are deleted, all in one
	 * update. Selected entries use the key "ID" while stored rows use "TECHNICIAN_ID". Failures
	 * are only printed.
	 */
	public static void addHDTforScheduler(Long scheduleId,ArrayList<Hashtable<String, Object>> selectedHDT) 
	{
		try 
		{
			ArrayList existingHDT = new ArrayList();
			Criteria criteria = new Criteria(new Column("ADSMAuditTechnicians", "SCHEDULE_ID"), scheduleId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMAuditTechnicians", criteria);
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("ADSMAuditTechnicians");
				while (iterator.hasNext())
				{
					Hashtable<String, Object> ids = new Hashtable<String, Object>();
					Row row = (Row) iterator.next();
					ids.put("TECHNICIAN_TYPE",(Integer) row.get("TECHNICIAN_TYPE"));
					ids.put("TECHNICIAN_ID",(Long) row.get("TECHNICIAN_ID"));
					existingHDT.add(ids);
				}
			}
			for (int i = 0; i < selectedHDT.size(); i++)
			{
				Hashtable selectedHDTAndType = (Hashtable) selectedHDT.get(i);
				Integer technicianType = (Integer)selectedHDTAndType.get("TECHNICIAN_TYPE");
				Long id = (Long)selectedHDTAndType.get("ID");
				Boolean isExists = false;
				for (int j = 0; j < existingHDT.size(); j++)
				{
					Hashtable existingIds = (Hashtable)existingHDT.get(j);
					// A pair matches only when both type and id are equal, so the same id under a
					// different type counts as a separate technician.
					if(existingIds.get("TECHNICIAN_TYPE").equals(technicianType) && existingIds.get("TECHNICIAN_ID").equals(id))
					{
						isExists = true;
						// Removing the matched entry leaves only unselected technicians in
						// existingHDT, which the loop below deletes; it also stops a duplicate in
						// selectedHDT from matching twice, so the duplicate is added as a new row.
						existingHDT.remove(j);
						j--;
						break;
					}
				}
				if(!isExists)
				{
					Row row = new Row("ADSMAuditTechnicians");
					row.set("SCHEDULE_ID",scheduleId);
					row.set("TECHNICIAN_ID",id);
					row.set("TECHNICIAN_TYPE",technicianType);
					dataObject.addRow(row);
				}
			}
			// Technicians still left here are no longer selected and get removed
			for (int i = 0; i < existingHDT.size(); i++)
			{
				Hashtable dTech = (Hashtable)existingHDT.get(i);
				Criteria crit = new Criteria(new Column("ADSMAuditTechnicians", "SCHEDULE_ID"), scheduleId, 0);		
				crit =  crit.and(new Criteria(new Column("ADSMAuditTechnicians", "TECHNICIAN_ID"), dTech.get("TECHNICIAN_ID"), 0));
				crit =  crit.and(new Criteria(new Column("ADSMAuditTechnicians", "TECHNICIAN_TYPE"), dTech.get("TECHNICIAN_TYPE"), 0));
				dataObject.deleteRows("ADSMAuditTechnicians", crit);
			}
			// Added and deleted rows are written together here; an empty selection deletes every
			// technician of the schedule.
			CommonUtil.getPersistence().update(dataObject);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	public static HashMap getScheduleTimeSummary(org.apache.struts.validator.DynaValidatorForm bean,AdventNetResourceBundle rb, Hashtable customProp) { 
		int day = 0, date = 0, hours = 0, minutes = 0;
		String scheduleType = (String)bean.get("repSchedule");
		String timeSummary = null;
		HashMap timeValues = new HashMap();
		JSONObject time = new JSONObject();
		JSONArray timeArray = new JSONArray();
		try {
			if (scheduleType.equalsIgnoreCase("daily")) {
				hours = (Integer) bean.get("dailysel1");
				minutes = (Integer) bean.get("dailysel2");
				// Hours and minutes are padded to two digits, e.g. 7 and 5 become "07" and "05";
				// hourly mode stores the raw interval instead.
				timeArray.put(formatNumber(hours, 2));
				timeArray.put(formatNumber(minutes, 2));
				time.put("client.reports.SchedulerAction.daily",timeArray);//NO I18N
			} else if (scheduleType.equalsIgnoreCase("weekly")) {
				String[] weekDays = { "admp.common.days.sunday",//NO I18N
						"admp.common.days.monday",
						"admp.common.days.tuesday",
						"admp.common.days.wednesday",
						"admp.common.days.thursday",
						"admp.common.days.friday",
						"admp.common.days.saturday" };
				day = (Integer) bean.get("weeklysel1");
				hours = (Integer) bean.get("dailysel1");
				minutes = (Integer) bean.get("dailysel2");
				// weeklysel1 is taken as 1 for Sunday through 7 for Saturday; a value outside 1..7
				// throws, is caught below, and the returned map stays empty.
				timeArray.put(weekDays[(day-1)]);
				timeArray.put(formatNumber(hours, 2));
				timeArray.put(formatNumber(minutes, 2));
				time.put("client.reports.SchedulerAction.weekly_on",timeArray);//NO I18N
			} else if (scheduleType.equalsIgnoreCase("monthly")) {
				date = (Integer) bean.get("monthsel1");
				hours = (Integer) bean.get("dailysel1");
				minutes = (Integer) bean.get("dailysel2");
				timeArray.put(date);
				timeArray.put(formatNumber(hours, 2));
				timeArray.put(formatNumber(minutes, 2));
				time.put("client.reports.SchedulerAction.monthly_on",timeArray);//NO I18N
			} else if (scheduleType.equalsIgnoreCase("hourly")) {
				hours = (Integer) bean.get("dailysel1");
				timeArray.put(hours);
				time.put("client.reports.SchedulerAction.for_each",timeArray);//NO I18N
			} else if (scheduleType.equalsIgnoreCase("Custom")) {
				hours = (Integer) bean.get("dailysel1");
				minutes = (Integer) bean.get("dailysel2");
				String startingDate = (String)bean.get("startDate");
				String freqType	= (String) bean.get("frequency");
				String repType	= (String) bean.get("repeatType");
				// With no repetition selected, the frequency value itself becomes the repeat type
				// so the time string is built for a one-time run.
				if (freqType.equals("repnone")) {
					repType = freqType;
				}
				int repInterval	= (Integer)bean.get("repeatInterval");
				String monthdaydate	= (String)bean.get("monthdaydate");
				if (monthdaydate.equalsIgnoreCase("date")) {
					customProp.put("dayofmonth", bean.get("monthsel2"));	//NO I18N
				} else if (monthdaydate.equalsIgnoreCase("day")) {
					customProp.put("weekofmonth", bean.get("weekofmonth"));	//NO I18N
					customProp.put("dayofweek", bean.get("weeklysel2"));	//NO I18N
				}
				customProp.put("monthdaydate", monthdaydate);	//NO I18N
				customProp.put("repType", repType);				//NO I18N
				customProp.put("skipFrequency", repInterval);	//NO I18N
				customProp.put("selectedDays", bean.get("selectedDayValues"));	//NO I18N
				customProp.put("selectedMonths", bean.get("selectedMonthValues"));	//NO I18N
				customProp.put("startingDate", startingDate);	//NO I18N
				// For custom schedules the summary JSON comes from the handler rather than the
				// key/array pairs built in the other branches; customProp is filled as a side
				// effect for the caller.
				time = SchedulerInputsHandler.getTimeString(repType, repInterval, startingDate,hours,minutes,(String)bean.get("selectedDayValues"),(String) bean.get("monthdaydate"),(Integer) bean.get("monthsel2"),(Integer) bean.get("weekofmonth"),(Integer) bean.get("weeklysel2"),(String) bean.get("selectedMonthValues"), rb);
			}
			// Any exception above skips this block, so callers may get an empty map rather than
			// partial values.
			timeSummary = time.toString();
			timeValues.put("scheduleType",scheduleType);
			timeValues.put("hours",hours);
			timeValues.put("minutes",minutes);
			timeValues.put("day",day);
			timeValues.put("date",date);
			timeValues.put("timeSummary",timeSummary);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return timeValues;
	}
	
	 /**
	  * Pads with leading zeros to at least numOfDigits, e.g. formatNumber(9, 2) gives "09"; uses
	  * the default locale, so grouping separators may appear for large values.
	  */
	 public static String formatNumber (int valuleToBeFormat, int numOfDigits ) {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumIntegerDigits(numOfDigits);
		String formatString = numberFormat.format(valuleToBeFormat);
		return formatString;
	}
	 
	 /**
	  * Fills the form from the first stored time detail of the schedule; custom selects the
	  * custom-schedule fields instead of the simple daily, weekly, monthly or hourly ones.
	  */
	 public static void setValues(String scheduleType,Long schedule_id,boolean custom,DynaValidatorForm bean){
		ArrayList timeDetails = SchedulerUtil.getScheduleTimeDetails(scheduleType,schedule_id);
		Hashtable hash = (Hashtable) timeDetails.get(0);
		
		if (scheduleType.equalsIgnoreCase("hourly")) {
			String UNIT_OF_TIME = (String)hash.get("UNIT_OF_TIME");
			Long TIME_PERIOD = (Long)hash.get("TIME_PERIOD");
			if (custom) {
				// Custom hourly schedules are shown as repeating every TIME_PERIOD minutes.
				bean.set("repeatInterval",TIME_PERIOD.intValue());
				bean.set("startDate",(String)hash.get("startDate"));
				bean.set("dailysel1",(Integer)hash.get("hours"));
				bean.set("dailysel2",(Integer)hash.get("minutes"));
				bean.set("repeatType","repminutes");
				bean.set("frequency","repeat");
				bean.set("repSchedule","custom");
			} else {
				bean.set("dailysel1",TIME_PERIOD.intValue());
				bean.set("repSchedule","hourly");
			}
		} else {	
			Integer startDate = (Integer) hash.get("DATE_OF_MONTH");
			Integer startMonth = (Integer) hash.get("MONTH_OF_YEAR");
			Integer startYear = (Integer) hash.get("YEAR_OF_DECADE");
			Integer skipFrequency = (Integer) hash.get("SKIP_FREQUENCY");
			String executionTime = (String) hash.get("EXECUTION_TIME");
			// Execution time is "hh:mm:ss"; 58 is ':'
			String hrs = executionTime.substring(0,executionTime.indexOf(58));
			String mns = executionTime.substring(executionTime.indexOf(58)+1,executionTime.lastIndexOf(58));
			Integer hours = Integer.parseInt(hrs);
			Integer minutes = Integer.parseInt(mns);
			bean.set("dailysel1",hours);
			bean.set("dailysel2",minutes);
			
			if(scheduleType.equalsIgnoreCase("Daily")){
				if (custom) {
					bean.set("repeatType","repdays");
					bean.set("frequency","repeat");
				} else {
					bean.set("repSchedule","daily");
				}
			} else if (scheduleType.equalsIgnoreCase("Weekly")) {
				if (custom) {
					int[] daysOfWeek	=	(int[])hash.get("DAYS_OF_WEEK");
					Integer seldayval[]	=	new Integer[daysOfWeek.length];
					for (int i=0;i<daysOfWeek.length;i++) {
						seldayval[i]	=	daysOfWeek[i];
					}
					String selDayVal	=	Arrays.toString(seldayval);
					// Arrays.toString gives "[1, 3, 5]"; stripping spaces and brackets yields the
					// "1,3,5" form the day selector expects.
					selDayVal					=	selDayVal.replaceAll(", ", ",").replace("[","").replace("]","");
					bean.set("selectedDayValues",selDayVal);
					bean.set("repeatType","repweeks");
					bean.set("frequency","repeat");
				} else {
					Integer[] days	=	{1,2,3,4,5,6,7};
					Integer DAY_OF_WEEK	=	(Integer)hash.get("DAY_OF_WEEK");
					bean.set("weeklysel1",days[DAY_OF_WEEK.intValue()-1]);
					bean.set("repSchedule","weekly");
				}
			} else if (scheduleType.equalsIgnoreCase("Monthly")) {
				Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
				if (custom) {
					startDate	=	1;
					// -1 in DATE_OF_MONTH means the schedule runs on a week-of-month and weekday
					// instead of a fixed date; only the first entry of DAYS_OF_WEEK is put back on
					// the form.
					if (DATE_OF_MONTH.intValue()!=(Integer)(-1)) {
						bean.set("monthsel2",DATE_OF_MONTH);
						bean.set("monthdaydate","date");
					} else {
						int[] daysOfWeek	=	(int[])hash.get("DAYS_OF_WEEK");
						Long weekOfMonth	=	(Long)hash.get("WEEK_OF_MONTH");
						bean.set("weekofmonth",weekOfMonth.intValue());
						bean.set("weeklysel2",daysOfWeek[0]);
						bean.set("monthdaydate","day");
					}
					bean.set("repeatType","repmonths");
					bean.set("frequency","repeat");
				} else {
					bean.set("monthsel1",DATE_OF_MONTH);
					bean.set("repSchedule","monthly");
				}
			} else if (scheduleType.equalsIgnoreCase("Yearly")) {
				startMonth	=	1;
				startDate	=	1;
				int[] months = (int[])hash.get("MONTHS");
				Integer selmonthval[]	=	new Integer[months.length];
				for (int i=0;i<months.length;i++) {
					// Stored months are zero-based while the form's month values are one-based, so
					// stored 0 and 11 become "1,11" after joining... e.g. stored {0,5} gives
					// "1,6".
					selmonthval[i]	=	months[i]+1;
				}
				String selMonthVal	=	Arrays.toString(selmonthval);
				selMonthVal					=	selMonthVal.replaceAll(", ", ",").replace("[","").replace("]","");
				bean.set("selectedMonthValues",selMonthVal);
				bean.set("repeatType","repyears");
				bean.set("frequency","repeat");
				Integer DATE_OF_MONTH = (Integer) hash.get("DATE_OF_MONTH");
				if (DATE_OF_MONTH.intValue()!=(Integer)(-1)) {
					bean.set("monthsel2",DATE_OF_MONTH);
					bean.set("monthdaydate","date");
				} else {
					int[] daysOfWeek	=	(int[])hash.get("DAYS_OF_WEEK");
					Long weekOfMonth	=	(Long)hash.get("WEEK_OF_MONTH");
					bean.set("weekofmonth",weekOfMonth.intValue());
					bean.set("weeklysel2",daysOfWeek[0]);
					bean.set("monthdaydate","day");
				}
			} else if (scheduleType.equalsIgnoreCase("None")) {
				bean.set("frequency","repnone");
			}
			if (custom) {
				// Monthly and yearly custom schedules overwrite the day (and, for yearly, the
				// month) with 1 before this date string is built, so only the year is kept from
				// storage for them.
				String dateStr	=	startYear.toString()+"-"+startMonth.toString()+"-"+startDate.toString();				//NO I18N	
				// The stored skip frequency counts skipped periods, so the form's repeat interval
				// is one more: a stored 0 means every period, shown as 1.
				bean.set("repeatInterval",skipFrequency.intValue()+1);
				bean.set("startDate",dateStr);
				bean.set("repSchedule","custom");			//NO I18N
			}
	    }
	}

}
