/*
 * Static helpers that keep export schedules in the ExportScheduleConfigurations table in step with
 * the scheduler's Schedule, Periodic, Calendar and Task_Input rows, all linked by SCHEDULE_ID.
 * getNewScheduleDO and getUpdatedScheduleDO only assemble a DataObject in memory from a request
 * JSON. enableDisableSchedules and deleteExportSchedule look up schedule IDs by EXPORT_ID and hand
 * them to SchedulerUtil. getScheduleQuery is the shared read query behind the update and the two
 * getScheduleInfo methods, which turn the joined rows back into JSON keyed much like the request.
 * The two isActionAllowed methods gate access: admins always pass, and other users pass only for
 * exports whose USER_ID is theirs.
 */
package com.calvodex.ads.fw.onpremise.export.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.onpremise.export.ExportHistory;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ads.fw.scheduler.config.BaseScheduleImpl;
import com.calvodex.ads.fw.scheduler.config.CalendarScheduleImpl;
import com.calvodex.ads.fw.scheduler.config.PeriodicScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every method is static and works through CommonUtil.getPersistence(), DBUtil and
 * SchedulerUtil.
 */
public class ExportScheduleUtil {
	/**
	 * Enables or disables the schedules of the given exports.
	 * @return the display names of the schedules changed, for the audit
	 */
	public static ArrayList<String> enableDisableSchedules(JSONArray exportIDs, Boolean isEnable) throws BaseStatusCode {
	    // Names are collected in the order the persistence layer returns the rows; when no export
	    // ID matches, the list stays empty.
	    ArrayList<String> scheduleNames = new ArrayList<String>();
	    try {
	        // The IN criteria matches every configuration row whose EXPORT_ID is in the given
	        // array, so one query serves any number of exports.
	        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), JSONUtil.toLongArray(exportIDs), QueryConstants.IN);
	        DataObject dobj = CommonUtil.getPersistence().get("ExportScheduleConfigurations", criteria);
	        Iterator iter = dobj.getRows("ExportScheduleConfigurations");
	        // Guards the scheduler call, so an empty match leaves every schedule untouched.
	        if(iter.hasNext()) {
	            JSONArray scheduleIDs = new JSONArray();
	            while(iter.hasNext()) {
	                Row row = (Row) iter.next();
	                scheduleIDs.put(row.get("SCHEDULE_ID"));
	                scheduleNames.add((String) row.get("SCHEDULE_DISPLAY_NAME"));
	            }
	            // One batch call toggles all collected schedules; the configuration rows
	            // themselves are not changed here.
	            SchedulerUtil.enableDisableSchedule(scheduleIDs,isEnable);
	        }
	    }catch(DataAccessException dae) {
	        dae.printStackTrace();
	        throw BaseStatusCode.getBaseStatusCode(7429);
	    }catch(JSONException je) {
	        je.printStackTrace();
	        throw BaseStatusCode.getBaseStatusCode(7432);
	    }	
	    return scheduleNames;
	}
	
	
	
	  /**
	   * Builds, without saving, a DataObject holding the scheduler rows from BaseScheduleImpl plus
	   * a linked ExportScheduleConfigurations row; the caller must persist it. Checks run first: a
	   * display name already in use gives status 2000, and frequency 0 with TIME.SCHEDULE_AT
	   * earlier than now gives 2001. For example, a SCHEDULE_AT one minute in the past is rejected
	   * before any row is built.
	   */
	  public static DataObject getNewScheduleDO(JSONObject request, Long userID, Locale locale) throws BaseStatusCode {
	        try {
	        	if (isScheduleExists(request.optString("SCHEDULE_DISPLAY_NAME", null))) {
		            throw BaseStatusCode.getBaseStatusCode(2000);
		        }
	            if (request.getInt("FREQUENCY") == 0 && request.getJSONObject("TIME").getLong("SCHEDULE_AT") < System.currentTimeMillis()) {
	                throw BaseStatusCode.getBaseStatusCode(2001);
	            }
	            JSONObject time = request.getJSONObject("TIME");
	            BaseScheduleImpl schedule = null;
	            Integer frequency = request.getInt("FREQUENCY");

	            // The frequency picks the schedule kind by enum ordinal: values below WEEKLY build
	            // a periodic schedule, WEEKLY through MONTHLY a calendar one, and anything higher
	            // is rejected with 7427.
	            if (frequency < SchedulerUtil.Frequency.WEEKLY.ordinal()) {
	                schedule = SchedulerUtil.getPeriodicSchedule(frequency, request);
	            } else if (frequency <= SchedulerUtil.Frequency.MONTHLY.ordinal()) {
	                schedule = SchedulerUtil.getCalendarSchedule(frequency, request);
	            } else {
	                throw BaseStatusCode.getBaseStatusCode(7427);
	            }

	            // The schedule's own DataObject becomes the container, so the scheduler rows and
	            // the configuration row end up in the one object returned.
	            DataObject dobj = schedule.getDataObject();
	           
	            Row row = new Row("ExportScheduleConfigurations");
	                                    
	            // SCHEDULE_ID links this row to the Schedule row; getScheduleQuery and the enable,
	            // disable and delete paths all rely on this link.
	            row.set("SCHEDULE_ID", schedule.getScheduleId());
	            row.set("SCHEDULE_DISPLAY_NAME", request.optString("SCHEDULE_DISPLAY_NAME", null));
	            row.set("USER_ID",userID);
	            row.set("EMAIL_ADDRESS", request.optString("EMAIL_ADDRESS",null));
	            // An explicit EMAIL_SUBJECT key wins, even with an empty value; only an absent key
	            // falls back to the localized default from the I18N bundle for the given locale.
	            if(request.has("EMAIL_SUBJECT")) {
	            	row.set("EMAIL_SUBJECT", request.optString("EMAIL_SUBJECT",null));
	            }else {
	            	row.set("EMAIL_SUBJECT", I18N.getInstance().getBundle(locale).getString("ads.schedule.defaultMailSubject"));
	            }
	            
	            // Weekday-only schedules are stored with the daily frequency
	            if(request.has("ADDITIONAL_PARAMS")) {
	            	JSONObject additionalParamsJSON  = request.getJSONObject("ADDITIONAL_PARAMS");
	            	if(additionalParamsJSON.has("RUN_ON_WEEKDAYS")) {
	            		// Only the stored EXPORT_FREQUENCY changes; the schedule object above was
	            		// already built from the request's original frequency.
	            		frequency = SchedulerUtil.Frequency.DAILY.ordinal();
	            	}
	            }
	            
	            row.set("EXPORT_FREQUENCY",frequency);
	            row.set("EXPORT_TIME_TYPE", time.getInt("TYPE"));
	            // HOURS and MINUTES are stored as -1 when TIME lacks them, so the row always gets
	            // a value for both.
	            row.set("HOURS", time.optInt("HOURS", -1));
	            row.set("MINUTES", time.optInt("MINUTES", -1));
	            row.set("TABLE_NAME", request.optString("TABLE_NAME", null));        
                row.set("REQ_UNIQUE_ID",request.optString("REQ_UNIQUE_ID",null));
	            row.set("EXPORT_FORMAT", request.optString("FORMAT", null));
	            if(request.has("ADDITIONAL_PARAMS")) {
		            // ADDITIONAL_PARAMS is stored as the JSON text of the object;
		            // getUpdatedScheduleDO parses that text again to look for RUN_ON_WEEKDAYS.
		            row.set("ADDITIONAL_PARAMS", request.get("ADDITIONAL_PARAMS").toString());
	            }
	            DataAccess.generateValues(row);
		        dobj.addRow(row);
	            return dobj ;
			} catch (BaseStatusCode bse) {
	            throw bse;
	        } catch (Exception exp) {
	            exp.printStackTrace();
	            throw BaseStatusCode.getBaseStatusCode(7431);
	        }
	  }

	 /**
	  * Loads the export's current rows with getScheduleQuery and edits them in memory to match the
	  * request, returning the DataObject unsaved. The stored schedule kind decides the path. A
	  * configuration counts as calendar-based when its EXPORT_FREQUENCY is WEEKLY or higher or its
	  * ADDITIONAL_PARAMS contain RUN_ON_WEEKDAYS; otherwise it counts as periodic.
	  */
	 public static DataObject getUpdatedScheduleDO(JSONObject request) throws BaseStatusCode {

		 try {
			 
		        JSONObject time = request.getJSONObject("TIME");
		        
		        Integer frequency = request.getInt("FREQUENCY");
		        
		        // This is the same past-time guard as on creation: frequency 0 needs a
		        // TIME.SCHEDULE_AT later than now, or the method throws 2001.
		        if (frequency == 0 && time.getLong("SCHEDULE_AT") < System.currentTimeMillis()) {
		            throw BaseStatusCode.getBaseStatusCode(2001);
		        }
		        
		        SelectQuery selectQuery = getScheduleQuery(request.getLong("EXPORT_ID"));
		        // All columns of the scheduler tables are added, so the rows below can be updated
		        // in full rather than only in the subset getScheduleQuery selects.
		        selectQuery.addSelectColumn(Column.getColumn("Periodic", "*"));
		        selectQuery.addSelectColumn(Column.getColumn("Calendar", "*"));
		        selectQuery.addSelectColumn(Column.getColumn("Task_Input", "*"));
		        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "ADDITIONAL_PARAMS"));
		        DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
		        
		        Row exportConfigRow = dobj.getRow("ExportScheduleConfigurations");
		        
		        // Periodic to periodic: the new frequency is below WEEKLY, and the stored one is
		        // below WEEKLY without RUN_ON_WEEKDAYS, so the existing Periodic row is updated in
		        // place.
		        if ((frequency < SchedulerUtil.Frequency.WEEKLY.ordinal() && (Integer)exportConfigRow.get("EXPORT_FREQUENCY") < SchedulerUtil.Frequency.WEEKLY.ordinal()) && (exportConfigRow.get("ADDITIONAL_PARAMS") == null || !new JSONObject((String)exportConfigRow.get("ADDITIONAL_PARAMS")).has("RUN_ON_WEEKDAYS"))) {
		            
		            PeriodicScheduleImpl periodicSchedule = SchedulerUtil.getPeriodicSchedule(frequency, request);
		            
		            Row periodicRow = dobj.getRow("Periodic");
		            periodicRow.set("TIME_PERIOD", periodicSchedule.getTimePeriod());
		            periodicRow.set("UNIT_OF_TIME", periodicSchedule.getUnitsOfTime().getCondnString());
		            // Start and end dates are formatted with BaseScheduleImpl.DATEFORMAT, and a
		            // missing date is stored as null.
		            periodicRow.set("START_DATE", (periodicSchedule.getStartDate() != null)? BaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getStartDate()): null);
		            periodicRow.set("END_DATE", (periodicSchedule.getEndDate() != null)? BaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getEndDate()): null);
		            periodicRow.set("EXECUTE_IMMEDIATELY", periodicSchedule.isExecuteImediately());
		            
		            Row taskInput = dobj.getRow("Task_Input");
		            // Task_Input.SCHEDULE_TIME is reset in every branch to the new schedule's
		            // initial schedule time, so the stored time matches the edited settings.
		            taskInput.set("SCHEDULE_TIME", BaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getInitialScheduleTime()));
		            dobj.updateRow(periodicRow);
		            dobj.updateRow(taskInput);
		        }else if((frequency >=  SchedulerUtil.Frequency.WEEKLY.ordinal() && (Integer)exportConfigRow.get("EXPORT_FREQUENCY") >=  SchedulerUtil.Frequency.WEEKLY.ordinal()) || (frequency >=  SchedulerUtil.Frequency.WEEKLY.ordinal() && exportConfigRow.get("ADDITIONAL_PARAMS") != null && new JSONObject((String)exportConfigRow.get("ADDITIONAL_PARAMS")).has("RUN_ON_WEEKDAYS"))) {
		            Row calendarRow = dobj.getRow("Calendar");	            
		            CalendarScheduleImpl calScheduleImpl = SchedulerUtil.getCalendarSchedule(frequency, request);
		            
		            calendarRow.set("REPEAT_FREQUENCY", calScheduleImpl.getRepeatFrequency().getFrequency() );
		            calendarRow.set("TIME_OF_DAY", calScheduleImpl.getTimeOfDay());
		            calendarRow.set("UNIT_OF_TIME", calScheduleImpl.getUnitsOfTime().getCondnString());
		            calendarRow.set("DAY_OF_WEEK", calScheduleImpl.getDayOfWeek() );
		            calendarRow.set("WEEK", Long.valueOf(calScheduleImpl.getWeek().longValue()) );
		            calendarRow.set("DATE_OF_MONTH", calScheduleImpl.getDateOfMonth() );
		            calendarRow.set("MONTH_OF_YEAR", calScheduleImpl.getMonthOfYear() );
		            calendarRow.set("YEAR_OF_DECADE", calScheduleImpl.getYearOfDecade());
		            calendarRow.set("USE_DATE_IN_REVERSE", calScheduleImpl.useDateInReverse() );
		            dobj.updateRow(calendarRow);
		            Row taskInput = dobj.getRow("Task_Input");
		            taskInput.set("SCHEDULE_TIME", BaseScheduleImpl.DATEFORMAT.format(calScheduleImpl.getInitialScheduleTime()));
		            dobj.updateRow(taskInput);
		        }else if(frequency >= SchedulerUtil.Frequency.WEEKLY.ordinal()) {
		            Row periodicRow = dobj.getRow("Periodic");
		            
		            Row calendarRow = SchedulerUtil.getCalendarSchedule(frequency, request).getConfigRow();
		            calendarRow.set("SCHEDULE_ID", periodicRow.get("SCHEDULE_ID"));
		            dobj.deleteRow(periodicRow);
		            dobj.addRow(calendarRow);
		            
		            CalendarScheduleImpl calScheduleImpl = SchedulerUtil.getCalendarSchedule(frequency, request);
		            Row taskInput = dobj.getRow("Task_Input");
		            taskInput.set("SCHEDULE_TIME", BaseScheduleImpl.DATEFORMAT.format(calScheduleImpl.getInitialScheduleTime()));
		            dobj.updateRow(taskInput);
		        }else {
		            Row calendarRow = dobj.getRow("Calendar");
		            
		            Row periodicRow = SchedulerUtil.getPeriodicSchedule(frequency, request).getConfigRow();
		            periodicRow.set("SCHEDULE_ID", calendarRow.get("SCHEDULE_ID"));
		            dobj.deleteRow(calendarRow);
		            dobj.addRow(periodicRow);
		            
		            PeriodicScheduleImpl periodicSchedule = SchedulerUtil.getPeriodicSchedule(frequency, request);
		            Row taskInput = dobj.getRow("Task_Input");
		            taskInput.set("SCHEDULE_TIME", BaseScheduleImpl.DATEFORMAT.format(periodicSchedule.getInitialScheduleTime()));
		            dobj.updateRow(taskInput);
		        }
		        // This is the same weekday rule as on creation. Here it changes only the stored
		        // EXPORT_FREQUENCY, after the branch above has already chosen the schedule kind
		        // from the request's frequency. ADDITIONAL_PARAMS is replaced only when the
		        // request has it, so an update without it keeps the old value.
		        if(request.has("ADDITIONAL_PARAMS")) {
	            	JSONObject additionalParamsJSON  = request.getJSONObject("ADDITIONAL_PARAMS");
	            	if(additionalParamsJSON.has("RUN_ON_WEEKDAYS")) {
	            		frequency = SchedulerUtil.Frequency.DAILY.ordinal();
	            	}
	            	exportConfigRow.set("ADDITIONAL_PARAMS", request.optString("ADDITIONAL_PARAMS",null));
	            }
		        // EMAIL_ADDRESS is always overwritten and becomes null when absent. EMAIL_SUBJECT
		        // and REQ_UNIQUE_ID keep their old values unless the request carries them.
		        exportConfigRow.set("EMAIL_ADDRESS", request.optString("EMAIL_ADDRESS",null));
		        	            
	            if(request.has("EMAIL_SUBJECT")) {
	            	exportConfigRow.set("EMAIL_SUBJECT", request.optString("EMAIL_SUBJECT",null));
	            }
	            
		        exportConfigRow.set("EXPORT_FREQUENCY",frequency);
		        exportConfigRow.set("EXPORT_TIME_TYPE", time.getInt("TYPE"));
		        exportConfigRow.set("HOURS", time.optInt("HOURS", -1));
		        exportConfigRow.set("MINUTES", time.optInt("MINUTES", -1));
		        exportConfigRow.set("SCHEDULE_DISPLAY_NAME", request.optString("SCHEDULE_DISPLAY_NAME",null));
		        // The Schedule row comes from the inner join; when present, its SCHEDULE_NAME is
		        // kept equal to the new display name.
		        Row row = dobj.getRow("Schedule");
		        if (row != null)
		        {
		      	   row.set("SCHEDULE_NAME", request.optString("SCHEDULE_DISPLAY_NAME",null));
		      	   dobj.updateRow(row);
		        }
		        
		        if(request.has("REQ_UNIQUE_ID")) {
		        	exportConfigRow.set("REQ_UNIQUE_ID", request.optString("REQ_UNIQUE_ID",null));                
                }
		        
		        exportConfigRow.set("EXPORT_FORMAT", request.optString("FORMAT", null));
                dobj.updateRow(exportConfigRow);
		        return dobj;
		 }catch (BaseStatusCode bs) {
	            throw bs;
	     } catch (Exception exp) {
	        exp.printStackTrace();
	        throw BaseStatusCode.getBaseStatusCode(7432);
	     }
	 } 
	
	/**
	 * Turns a DataObject loaded by getScheduleQuery into response JSON, renaming EXPORT_FREQUENCY
	 * to FREQUENCY and EXPORT_FORMAT to FORMAT. With org.json, putting a null value removes the
	 * key, so null columns such as an unset ADDITIONAL_PARAMS are simply missing from the result.
	 */
	public static JSONObject getScheduleInfo(DataObject dobj) throws BaseStatusCode{
		JSONObject schedule = new JSONObject();
		
		try {
			Row row;
			// The configuration row is required: if it is absent, the resulting
			// NullPointerException is caught below and reported as 7429.
			row = dobj.getRow("ExportScheduleConfigurations"); 
			schedule.put("SCHEDULE_ID",row.get("SCHEDULE_ID"));
			schedule.put("SCHEDULE_DISPLAY_NAME", row.get("SCHEDULE_DISPLAY_NAME"));
			schedule.put("FREQUENCY", row.get("EXPORT_FREQUENCY"));
			schedule.put("EXPORT_TIME_TYPE", row.get("EXPORT_TIME_TYPE"));
			schedule.put("HOURS", row.get("HOURS"));
			schedule.put("MINUTES", row.get("MINUTES"));
			schedule.put("EMAIL_ADDRESS", row.get("EMAIL_ADDRESS"));
			schedule.put("EMAIL_SUBJECT", row.get("EMAIL_SUBJECT"));
			schedule.put("FORMAT", row.get("EXPORT_FORMAT"));
			schedule.put("ADDITIONAL_PARAMS", row.get("ADDITIONAL_PARAMS"));
			
			// Periodic and Calendar come from left joins, so either may be missing.
			// getUpdatedScheduleDO swaps one for the other, so a schedule carries only one of the
			// two kinds.
			row = dobj.getRow("Periodic");
			if (row != null) {
				schedule.put("SCHEDULE_AT", row.get("START_DATE"));
				schedule.put("EVERY_MINUTES", row.get("TIME_PERIOD"));
			}
			
			row = dobj.getRow("Calendar");
			if (row != null) {
				schedule.put("DAY_OF_WEEK",row.get("DAY_OF_WEEK"));
				boolean useInReverse = (boolean)row.get("USE_DATE_IN_REVERSE");
				// Reversed dates are counted back from the end of the month
				if (useInReverse) {
					// For example, a stored DATE_OF_MONTH of 3 with USE_DATE_IN_REVERSE true is
					// reported as 31 - 3 = 28; without the flag, 3 is reported as is.
					schedule.put("DATE_OF_MONTH",(31-((int)row.get("DATE_OF_MONTH"))));
				} else {
					schedule.put("DATE_OF_MONTH",row.get("DATE_OF_MONTH"));
				}
			}
			
			row = dobj.getRow("Task_Input");
			if(row != null) {
				schedule.put("SCHEDULE_TIME",row.get("SCHEDULE_TIME"));
			}
		  
		}catch(Exception e) {
			e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7429); 
		}    
		return schedule;
	}
	
	/**
	 * Loads the export's rows with getScheduleQuery and formats them through
	 * getScheduleInfo(DataObject). Any failure, including an export ID with no configuration row,
	 * surfaces as 7429.
	 */
	public static JSONObject getScheduleInfo(Long exportID) throws BaseStatusCode{
	    try {
	        	SelectQuery selectQuery = getScheduleQuery(exportID);

	        	DataObject dobj = CommonUtil.getPersistence().get(selectQuery);
	        	return getScheduleInfo(dobj);
	    	}catch(Exception e) {
	    		e.printStackTrace();
			   	throw BaseStatusCode.getBaseStatusCode(7429);
			}
	}
	
	/**
	 * Builds, but does not run, the read query for one export. The inner join to Schedule means a
	 * configuration without its Schedule row yields nothing. The left joins to Calendar, Periodic
	 * and Task_Input let each of those be absent. SCHEDULE_ID from three of the tables is selected
	 * under the aliases EXPORT_SCHEDULE_ID, CAL_SCH_ID and PER_SCH_ID.
	 */
	public static SelectQuery getScheduleQuery(Long exportID) {
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        selectQuery.addJoin(new Join(Table.getTable("ExportScheduleConfigurations"), Table.getTable("Schedule"), new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Calendar"), new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Periodic"), new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(Table.getTable("Schedule"), Table.getTable("Task_Input"), new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","EXPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","SCHEDULE_ID","EXPORT_SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","SCHEDULE_DISPLAY_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","EXPORT_FREQUENCY"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","EXPORT_TIME_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","USER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","HOURS"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","MINUTES"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","EMAIL_ADDRESS"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","EMAIL_SUBJECT"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","EXPORT_FORMAT"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations","ADDITIONAL_PARAMS"));
        selectQuery.addSelectColumn(Column.getColumn("Schedule","SCHEDULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Schedule","SCHEDULE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar","SCHEDULE_ID","CAL_SCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar","DAY_OF_WEEK"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar","DATE_OF_MONTH"));
        selectQuery.addSelectColumn(Column.getColumn("Calendar","USE_DATE_IN_REVERSE"));
        selectQuery.addSelectColumn(Column.getColumn("Periodic","SCHEDULE_ID","PER_SCH_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Periodic","START_DATE"));
        selectQuery.addSelectColumn(Column.getColumn("Periodic","TIME_PERIOD"));
        selectQuery.addSelectColumn(Column.getColumn("Task_Input","INSTANCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("Task_Input","SCHEDULE_TIME"));
        
        // The query is returned unexecuted, so callers such as getUpdatedScheduleDO can add select
        // columns first.
        selectQuery.setCriteria(new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), exportID, QueryConstants.EQUAL));
        return selectQuery;
	}
	
    /**
     * Being private, this check is used only by getNewScheduleDO; getUpdatedScheduleDO does not
     * check the new display name against others.
     */
    private static boolean isScheduleExists(String name) {
        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"), name, QueryConstants.EQUAL);
        return DBUtil.getCount("ExportScheduleConfigurations", criteria) > 0 ? true : false;
    }
    
    /**
     * Copies the SCHEDULE_TIME in scheduleData's Task_Input row onto the stored Task_Input row of
     * the same schedule and writes it at once. It returns true only when a write happened; an
     * equal stored time, or any exception, gives false. For example, stored 10:00 with new 10:00
     * returns false, while stored null or 09:00 is overwritten with 10:00 and returns true.
     */
    public static boolean updateTaskInputTime(DataObject scheduleData){
    	
    	try {
    		// The schedule ID is read from the configuration row of scheduleData, so that row must
    		// be present, and its Task_Input row must carry SCHEDULE_TIME.
    		Row scheduleRow = scheduleData.getRow("ExportScheduleConfigurations");
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
    		selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
    		selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
    		selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME"));
    		Criteria criteria = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),QueryConstants.EQUAL);
    		selectQuery.setCriteria(criteria);
    		DataObject dataObject=CommonUtil.getPersistence().get(selectQuery);
    		Row taskInput = dataObject.getRow("Task_Input",criteria);
    		Timestamp updatedVal =(Timestamp)scheduleData.getFirstValue("Task_Input","SCHEDULE_TIME");
    		if(taskInput.get("SCHEDULE_TIME")!=null && updatedVal.compareTo((Timestamp)taskInput.get("SCHEDULE_TIME"))==0 )
    		{
    			return false;
    		}
    		else
    		{
    			taskInput.set("SCHEDULE_TIME",updatedVal);
    			dataObject.updateRow(taskInput);
    			// The change is persisted here, unlike getNewScheduleDO and getUpdatedScheduleDO,
    			// which leave saving to the caller.
    			CommonUtil.getPersistence().update(dataObject);
    			return true;
    		}
    	}catch(Exception exp)
    	{
    		exp.printStackTrace();
    		return false;
    	}
    }

    /**
     * Deletes the schedules of the given exports with their exported files.
     * @return the display names of the schedules deleted, for the audit
     */
    public static ArrayList<String> deleteExportSchedule(JSONArray exportIDarray) throws BaseStatusCode {
        // An empty array returns an empty list without touching the database or the scheduler.
        ArrayList<String> scheduleNames = new ArrayList<String>();
        if(exportIDarray.length() != 0) {
            try {
                Long[] exportIDs = JSONUtil.toLongArray(exportIDarray);
                SelectQuery query = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
                // The left join keeps exports that have no history rows, so their schedules are
                // still collected and deleted.
                query.addJoin(new Join("ExportScheduleConfigurations", "ExportScheduleHistory", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));
                query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"));
                query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_DISPLAY_NAME"));
                query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_ID", "HISTORY_EXPORT_ID"));
                query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "DOWNLOAD_PATH"));
                query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"));
                query.setCriteria(new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), exportIDs, QueryConstants.IN));
                JSONArray scheduleIDs = new JSONArray();
                DataObject dobj = CommonUtil.getPersistence().get(query);
                Set<String> deletedFiles = new HashSet<String>();
                Iterator iter = dobj.getRows("ExportScheduleHistory");
                while(iter.hasNext()) {
                	
                    Row row = (Row)iter.next();
                    String filePath = (String) row.get("DOWNLOAD_PATH");
                    // Each history file is removed together with a .zip of the same base name if
                    // one exists; for example, /out/report.csv also removes /out/report.zip.
                    FileUtil.deleteFile(filePath); 
                    // Deleted paths are remembered so that matching in-memory ExportHistory
                    // entries can be dropped next.
                    deletedFiles.add(filePath);
                    File zipArchive = new File(FilenameUtils.removeExtension(filePath)+".zip");
                    if(zipArchive.exists()) {
                    	FileUtil.deleteFile(zipArchive);
                    }
                    
                }
                // Matching is by exact path string, so only entries whose stored path equals a
                // deleted DOWNLOAD_PATH are removed.
                for (Map.Entry<Long, ExportStatusUpdater> exportHistoryData : ExportHistory.getInstance().getExportsData(null, (long) Integer.MAX_VALUE). entrySet()) {
                	ExportStatusUpdater updater = exportHistoryData.getValue();
                	Long exportId = exportHistoryData.getKey();
                	if(deletedFiles.contains(updater.getFilePath()))
                	{
                		ExportHistory.getInstance().remove(exportId,null);
                	}
                }
                
                iter = dobj.getRows("ExportScheduleConfigurations");
                while(iter.hasNext()) {
                    Row row = (Row) iter.next();
                    scheduleIDs.put(row.get("SCHEDULE_ID"));
                    scheduleNames.add((String) row.get("SCHEDULE_DISPLAY_NAME"));
                }
                // Scheduler rows are removed last, in one batch call, after all history files have
                // been handled.
                SchedulerUtil.deleteSchedule(scheduleIDs);
            }catch(DataAccessException | JSONException exp) {
                exp.printStackTrace();
                throw BaseStatusCode.getBaseStatusCode(7433);
            }
        }
        return scheduleNames;
    }

    /**
     * Admins may act on any export. If the admin lookup throws, the user is treated as a non-admin
     * and must own the export, meaning its USER_ID equals userID.
     */
    public static boolean isActionAllowed(long reportID, long userID) {
        boolean isAdmin = false;
        try {
            isAdmin = UserHandler.isAdmin(userID);
        }catch(Exception e) {
            e.printStackTrace();
        }
        if(isAdmin) {
            return true;
        }

        Criteria crit = new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), reportID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userID, QueryConstants.EQUAL));

        return DBUtil.getCount("ExportScheduleConfigurations", crit) > 0 ? true : false;
    }

    /**
     * In this batch form, every ID must belong to userID. The count of owned rows must equal the
     * array length: with IDs [5, 7] where only 5 is owned, the count is 1, not 2, so the result is
     * false. Any exception, such as an ID that cannot be read as a long, gives false rather than
     * an error.
     */
    public static boolean isActionAllowed(JSONArray exportIdArray, long userID) {
        boolean isAdmin=false;
        try
        {
          isAdmin = UserHandler.isAdmin(userID);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        if(isAdmin)
        {
          return true;
        }
        try
        {
        Long[] exportIdLongArray = JSONUtil.toLongArray(exportIdArray);
        Criteria crit=new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"),exportIdLongArray, QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"), userID, QueryConstants.EQUAL));
        return  (DBUtil.getCount("ExportScheduleConfigurations", crit)==(long)exportIdLongArray.length)?true:false;
        }
        catch(Exception e)
        {
          return false;
        }
    }

    /**
     * Returns the DOWNLOAD_PATH stored for one history row exactly as saved; deleteExportSchedule
     * treats this same value as a file path.
     */
    public static String getFileNameFromExportHistoryTable(Long historyID) throws DataAccessException {
        SelectQueryImpl query=new SelectQueryImpl(Table.getTable("ExportScheduleHistory"));
        query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"));
        query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "DOWNLOAD_PATH"));                                         
        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"), historyID, QueryConstants.EQUAL);
        query.setCriteria(criteria);
        DataObject dObj= com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().get(query);
        return dObj.getFirstValue("ExportScheduleHistory", "DOWNLOAD_PATH").toString();
                                               
       }

    /**
     * Runs the same lookup as enableDisableSchedules but read-only: it returns the display names
     * of the matching configurations without changing any schedule. It lets DataAccessException
     * and JSONException reach the caller unwrapped.
     */
    public static ArrayList<String> getScheduleNameForExportID(JSONArray exportIdArray) throws DataAccessException, JSONException {
        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), JSONUtil.toLongArray(exportIdArray), QueryConstants.IN);
        DataObject dobj = CommonUtil.getPersistence().get("ExportScheduleConfigurations", criteria);
        ArrayList<String> scheduleName=new ArrayList<String>();
        Iterator iter = dobj.getRows("ExportScheduleConfigurations");
        while(iter.hasNext()) {
            Row row = (Row)iter.next();
            scheduleName.add((String) row.get("SCHEDULE_DISPLAY_NAME"));
        }
        return scheduleName;
    }
}
