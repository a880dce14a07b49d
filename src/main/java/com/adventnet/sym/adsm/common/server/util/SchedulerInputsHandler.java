/*
 * Stores a scheduled report's settings in the ADSMScheduler table and in its per-schedule mapping
 * tables (OUs, domains, reports and notification mail IDs), reads back a report's file name, and
 * turns recurrence fields into a JSON object of message keys with their parameters. Each mapping
 * writer deletes the rows for the schedule ID before it inserts, so every call replaces the
 * previous set. Exceptions are caught and printed inside each method, so callers get no error
 * signal, and a failed step simply leaves the database as it was at the point of failure.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportInputsAPI;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerInputsHandler {

	public SchedulerInputsHandler() {
	}
	/**
	 * Builds one ADSMScheduler row from schedulerValues. Optional text fields fall back to "" and
	 * the three flags fall back to false through getOrDefault. LOGIN_ID, DESCRIPTION, TIME and
	 * CUSTOM_SCHEDULER are copied as they are. sch_id must parse as a long and SCHEDULER_NAME must
	 * be a present String, because it is cast and trimmed. If either fails, the exception is
	 * printed and nothing is written.
	 */
	public static void addSchedulerInputDetails(String sch_id,Hashtable schedulerValues, boolean update) {
		try {
			DataObject dob = CommonUtil.getPersistence().constructDataObject();
			final Row row  = new Row("ADSMScheduler");
			row.set("SCHEDULE_ID",Long.valueOf(sch_id));
			row.set("LOGIN_ID",schedulerValues.get("LOGIN_ID"));
			row.set("SCHEDULER_NAME",((String)schedulerValues.get("SCHEDULER_NAME")).trim());
			row.set("DESCRIPTION",schedulerValues.get("DESCRIPTION"));
			row.set("TIME",schedulerValues.get("TIME"));
			row.set("MAILING_FORMAT", schedulerValues.getOrDefault("MAILING_FORMAT", ""));
			row.set("FILE_SERVER_PATH", schedulerValues.getOrDefault("FILE_SERVER_PATH", ""));
			row.set("ATTACHMENT_TYPE", schedulerValues.getOrDefault("ATTACHMENT_TYPE", ""));
			row.set("MAIL_SUBJECT", schedulerValues.getOrDefault("MAIL_SUBJECT", ""));
			row.set("MAIL_CONTENT", schedulerValues.getOrDefault("MAIL_CONTENT", ""));
			row.set("OVERWRITE_FILES", schedulerValues.getOrDefault("OVERWRITE_FILES", false));
			row.set("DONT_CREATE_EXTRA_FOLDER", schedulerValues.getOrDefault("DONT_CREATE_EXTRA_FOLDER", false));
			row.set("DISABLE_MAIL_NOTIFICATION", schedulerValues.getOrDefault("DISABLE_MAIL_NOTIFICATION", false));
			row.set("CUSTOM_SCHEDULER",schedulerValues.get("CUSTOM_SCHEDULER"));
			// A caller-supplied CREATION_TIME only survives on the update path, because the insert
			// branch below overwrites it with the current time.
			if(schedulerValues.get("CREATION_TIME") != null) {
				row.set("CREATION_TIME", schedulerValues.get("CREATION_TIME"));
			}
			if(update){
				// The stored record is loaded first so that updateRow has a data object holding
				// the matching row to replace; MODIFIED_TIME is stamped only on this path.
				final Criteria criteria = new Criteria(Column.getColumn("ADSMScheduler","SCHEDULE_ID"),sch_id,QueryConstants.EQUAL);
				dob = CommonUtil.getPersistence().get("ADSMScheduler",criteria);
				row.set("MODIFIED_TIME",System.currentTimeMillis());
				dob.updateRow(row);
				CommonUtil.getPersistence().update(dob);
			}
			else{
				row.set("CREATION_TIME",System.currentTimeMillis());
				dob.addRow(row);
				CommonUtil.getPersistence().add(dob);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * selectedOUList maps a domain name String to an ArrayList of OU name Strings, and one mapping
	 * row is written per pair. For example, {"d1": ["Sales","HR"]} yields two rows, both with
	 * DOMAIN_NAME d1. All rows are added in a single persistence call after the loops. An empty
	 * table leaves the schedule with no OU mappings.
	 */
	public static void addOUDetailsofScheduler(final Hashtable selectedOUList,final Long scheduleId) {
		try {
			final Column col = Column.getColumn("ADSMSchedulersOUMapping", "SCHEDULE_ID");
			final Criteria criteria = new Criteria(col,scheduleId,QueryConstants.EQUAL);
			// Existing mappings for this schedule are removed first, so a re-save with fewer OUs
			// does not keep the old ones.
			CommonUtil.getPersistence().delete(criteria);
			final DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			for(final Enumeration e = selectedOUList.keys();e.hasMoreElements();){
				final String domainName = (String)e.nextElement();
				final ArrayList ous = (ArrayList)selectedOUList.get(domainName);
				for(int j=0 ; j < ous.size(); j++){
					final String ouName = (String)ous.get(j);
					final Row row = new Row("ADSMSchedulersOUMapping");
					row.set("SCHEDULE_ID",scheduleId);
					row.set("OU_NAME",ouName);
					row.set("DOMAIN_NAME",domainName);
					dataObj.addRow(row);
				}
			}
			CommonUtil.getPersistence().add(dataObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears every report mapping of the schedule and then hands the new list to
	 * ReportInputsAPI.addInputParams, which writes it. The delete must come first or reports
	 * removed by the user would stay scheduled.
	 */
	public static void addSelectedReportDetails( final Long schedule_id,final ArrayList selectedReportsDetail) {
		try {
			final Column column = Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID");			
			final  Column col = Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID");		
			final Criteria crit = new Criteria(column,schedule_id,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(crit);
			ReportInputsAPI.addInputParams(schedule_id,selectedReportsDetail);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * IDS is a comma-separated list, and each token is trimmed. StringTokenizer skips empty
	 * tokens, so " p ,, q" gives exactly "p" and "q".
	 */
	public static void addIDs(String IDS, Long schedule_id) {
		try {
			String ids = IDS;
			final ArrayList v = new ArrayList();
			final StringTokenizer token = new StringTokenizer(ids, ",");
			while (token.hasMoreElements()) {
				String s = (String) token.nextElement();
				s = s.trim();
				v.add(s);
			}
			final Column col = Column.getColumn("ADSMNotificationIds","SCHEDULE_ID");
			final Criteria crit = new Criteria(col,schedule_id,QueryConstants.EQUAL);
			// Chooses between inserting and replacing by checking whether this schedule already
			// has notification rows.
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMNotificationIds",crit);
			if(dataObj.isEmpty()){
				// No rows exist yet, so each ID is added and the data object is persisted after
				// every addition.
				for(int i =0; i < v.size();i++){
					final String id = (String) v.get(i);
					final Row row = new Row("ADSMNotificationIds");
					row.set("SCHEDULE_ID",schedule_id);
					row.set("MAIL_ID",id);
					dataObj.addRow(row);
					CommonUtil.getPersistence().update(dataObj);
				}
			}else{
				if(!dataObj.isEmpty()){
					// Existing rows are deleted and the method calls itself with the same input.
					// That second pass finds nothing and takes the insert branch. With an empty
					// IDS, the net effect is only clearing the old rows.
					CommonUtil.getPersistence().delete(crit);
					addIDs(IDS,schedule_id);
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the schedule's domain mappings with the contents of domains: it deletes all current
	 * rows, then writes one row per array element. An empty array leaves the schedule with no
	 * domains.
	 */
	public static void setSchedulerDomains(String[] domains, Long schedule_id) {
		try {
			final Column col = Column.getColumn("ADSMSchedulersDomainMapping", "SCHEDULE_ID");				
			final Criteria criteria = new Criteria(col,schedule_id,QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(criteria);
			new Criteria(col,schedule_id,QueryConstants.EQUAL);
			final DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			if(dataObj.isEmpty()){
				for(int j=0 ; j < domains.length; j++ ){
					final Row row = new Row("ADSMSchedulersDomainMapping");
					row.set("SCHEDULE_ID", schedule_id);
					row.set("DOMAIN_NAME",domains[j]);
					dataObj.addRow(row);
					CommonUtil.getPersistence().update(dataObj);
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Looks up the mapping row for the pair (scheduleId, reportId) and returns the
	 * REPORT_FILE_NAME of the first match. It returns "" when no row matches or when the query
	 * throws.
	 */
	public static String getReportFileName(Long scheduleId, Integer reportId) {
		String reportFileName = "";
		try {
			
			SelectQuery sq = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSMScheduleReportsMapping"));

			Column schedule_id = Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULER_VALUES_MAPPING");
			sq.addSelectColumn(schedule_id);
			
			schedule_id = Column.getColumn("ADSMScheduleReportsMapping", "REPORT_FILE_NAME");
			sq.addSelectColumn(schedule_id);
			
			Criteria crit = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			// Both conditions are required because a schedule can map many reports, and the same
			// report can appear under many schedules.
			crit = crit.and(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			sq.setCriteria(crit);
			
			DataObject dobj = CommonUtil.getPersistence().get(sq);
			if(!dobj.isEmpty())
			{
				Row row = dobj.getFirstRow("ADSMScheduleReportsMapping");
				reportFileName = (String) row.get("REPORT_FILE_NAME");
				

			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return reportFileName;
	}
	
	/**
	 * Returns the scheduler time as message IDs keyed by repeat type.
	 */
	public static JSONObject getTimeString(String repeatType, int interval, String startingDate, int hours, int minutes, String selectedDays, String monthdaydate, Integer monthsel2, Integer weekofmonth, Integer weeklysel2, String selectedMonths, AdventNetResourceBundle rb)
	{
		// The result holds at most one entry: the message key for the repeat type, mapped to an
		// array of parameters in a fixed order. An unrecognised repeatType returns an empty
		// object. Hours and minutes are zero-padded, so 7 and 5 become "07" and "05".
		JSONObject time = new JSONObject();
		JSONArray timeArray = new JSONArray();
		try
		{
			
		if(repeatType.equalsIgnoreCase("repnone"))
		{
			timeArray.put(startingDate);
			timeArray.put(formatNumber(hours,2));
			timeArray.put(formatNumber(minutes,2));
			time.put("admp.reports.sched_reports.sch_view.info.repeat_type_none",timeArray);
			
		}
		else if(repeatType.equalsIgnoreCase("repdays"))
		{
			timeArray.put(interval);
			timeArray.put(startingDate);
			timeArray.put(formatNumber(hours,2));
			timeArray.put(formatNumber(minutes,2));
			time.put("admp.reports.sched_reports.sch_view.info.repeat_type_days",timeArray);
		}
		else if(repeatType.equalsIgnoreCase("repweeks"))
		{
			String[] days = {"admp.common.days.text.sun",
				"admp.common.days.text.mon",
				"admp.common.days.text.tue",
				"admp.common.days.text.wed",
				"admp.common.days.text.thu",
				"admp.common.days.text.fri",
				"admp.common.days.text.sat"};
			
			String msgString = "";
			// selectedDays looks like "[1,3,5]". Stripping the brackets and splitting gives
			// "1","3","5", and each value is a 1-based index into days with 1 meaning Sunday, so
			// the result is Sunday, Tuesday, Thursday. Exactly seven entries are replaced by the
			// single all_days key.
			selectedDays =selectedDays.replaceAll("\\[","");
	        selectedDays = selectedDays.replaceAll("\\]","");
	        String [] splitStr = selectedDays.split(",");
	        
	        if(splitStr.length == 7)
	        {
	        	msgString="admp.reports.sched_reports.sch_view.info.all_days";
	        	timeArray.put(msgString);
	        }
	        else
	        {
	        	JSONArray daysArr = new JSONArray();
		         for(int i=0;i<splitStr.length;i++)
		         {
		         	// A value outside 1 to 7, or one that is not numeric, throws a runtime
		         	// exception that the JSONException handler does not catch, so it propagates to
		         	// the caller.
		         	int pos = Integer.parseInt(splitStr[i]);
		         	daysArr.put(days[pos-1]);
		         }
		         timeArray.put(daysArr);
	        }
	        // The weekly parameter order is: the day list (or all_days), then interval, starting
	        // date, hours and minutes.
	        timeArray.put(interval);
	        timeArray.put(startingDate);
	        timeArray.put(formatNumber(hours,2));
	        timeArray.put(formatNumber(minutes,2));
	        time.put("admp.reports.sched_reports.sch_view.info.repeat_type_weeks",timeArray);
		}
		else if(repeatType.equalsIgnoreCase("repmonths"))
		{
			JSONObject type = new JSONObject();
			// When monthdaydate is "date", monthsel2 gives the day of the month. Otherwise
			// weekofmonth (1 to 5, where 5 means last) and weeklysel2 (1 to 7, starting at Sunday)
			// pick the keys. For example, weekofmonth 2 with weeklysel2 3 yields {second_week:
			// tue}.
			if(monthdaydate.equalsIgnoreCase("date")){
				type.put("admp.reports.sched_reports.sch_view.info.day",monthsel2);
			}
			else{
				String [] weekString = {"admp.reports.sched_reports.sch_view.info.first_week",
						"admp.reports.sched_reports.sch_view.info.second_week",
						"admp.reports.sched_reports.sch_view.info.third_week",
						"admp.reports.sched_reports.sch_view.info.fourth_week",
						"admp.reports.sched_reports.sch_view.info.last_week"};
				
				String[] day = {"admp.common.days.text.sun",
						"admp.common.days.text.mon",
						"admp.common.days.text.tue",
						"admp.common.days.text.wed",
						"admp.common.days.text.thu",
						"admp.common.days.text.fri",
						"admp.common.days.text.sat"};
				type.put(weekString[weekofmonth-1],day[weeklysel2-1]);
			}
			// The monthly parameter order is: the day choice, interval, starting date, hours and
			// minutes.
			timeArray.put(type);
			timeArray.put(interval);
			timeArray.put(startingDate);
			timeArray.put(formatNumber(hours,2));
			timeArray.put(formatNumber(minutes,2));
			time.put("admp.reports.sched_reports.sch_view.info.repeat_type_months",timeArray);
		}
		else if(repeatType.equalsIgnoreCase("repyears"))
		{
			// The yearly form repeats the monthly day choice and then adds a list of months after
			// it.
			JSONObject type = new JSONObject();
			if(monthdaydate.equalsIgnoreCase("date")){
				type.put("admp.reports.sched_reports.sch_view.info.day",monthsel2);
			}
			else{
				String [] weekString = {"admp.reports.sched_reports.sch_view.info.first_week",
						"admp.reports.sched_reports.sch_view.info.second_week",
						"admp.reports.sched_reports.sch_view.info.third_week",
						"admp.reports.sched_reports.sch_view.info.fourth_week",
						"admp.reports.sched_reports.sch_view.info.last_week"};
				
				String[] day = {"admp.common.days.text.sun",
						"admp.common.days.text.mon",
						"admp.common.days.text.tue",
						"admp.common.days.text.wed",
						"admp.common.days.text.thu",
						"admp.common.days.text.fri",
						"admp.common.days.text.sat"};
				type.put(weekString[weekofmonth-1],day[weeklysel2-1]);
			}
			timeArray.put(type);
			
			String[] months = {"admp.common.months.text.jan",
					"admp.common.months.text.feb",
					"admp.common.months.text.mar",
					"admp.common.months.text.apr",
					"admp.common.months.text.may",
					"admp.common.months.text.jun",
					"admp.common.months.text.jul",
					"admp.common.months.text.aug",
					"admp.common.months.text.sep",
					"admp.common.months.text.oct",
					"admp.common.months.text.nov",
					"admp.common.months.text.dec"};
			
			String msgString = "";
			// selectedMonths such as "[1,12]" maps through the 1-based months array to jan and
			// dec. Exactly twelve entries are collapsed into the all_months key.
			selectedMonths =selectedMonths.replaceAll("\\[","");
			selectedMonths = selectedMonths.replaceAll("\\]","");
			String [] splitStr = selectedMonths.split(",");
			
			if(splitStr.length == 12)
			{
				msgString = "admp.reports.sched_reports.sch_view.info.all_months";
				timeArray.put(msgString);
			}
			else
			{
				JSONArray monthArr = new JSONArray();
				for(int i=0;i<splitStr.length;i++)
				{
					int pos = Integer.parseInt(splitStr[i]);
					monthArr.put(months[pos - 1]);
				}
				timeArray.put(monthArr);
			}
			// The yearly parameter order is: the day choice, the month list (or all_months),
			// interval, starting date, hours and minutes.
			timeArray.put(interval);
			timeArray.put(startingDate);
			timeArray.put(formatNumber(hours,2));
			timeArray.put(formatNumber(minutes,2));
			time.put("admp.reports.sched_reports.sch_view.info.repeat_type_years",timeArray);
		}
		else if(repeatType.equalsIgnoreCase("repminutes"))
		{
			// The minutes form has the same shape as the daily form, with interval first, but it
			// uses its own message key.
			timeArray.put(interval);
			timeArray.put(startingDate);
			timeArray.put(formatNumber(hours,2));
			timeArray.put(formatNumber(minutes,2));
			time.put("admp.reports.sched_reports.sch_view.info.repeat_type_minutes",timeArray);
		}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		return time;
	}

	/**
	 * Uses the default-locale NumberFormat with only a minimum digit count, so shorter values are
	 * left-padded and longer ones are never cut. For example, (5,2) gives "05" and (123,2) gives
	 * "123". Because the format follows the default locale, grouping separators and digit shapes
	 * can vary with it.
	 */
	public static String formatNumber(int valuleToBeFormat,int numOfDigits){
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumIntegerDigits(numOfDigits);
		String formatString = numberFormat.format(valuleToBeFormat);
		return formatString;
	}

}
