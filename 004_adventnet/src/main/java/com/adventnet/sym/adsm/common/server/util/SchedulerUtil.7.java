package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import org.jgroups.Message;
import org.json.JSONArray;
import org.json.JSONObject;

// Helper methods that read, update and check schedules, their run-now audits, file lists and
// shared permissions.
public class SchedulerUtil {

	/**
	 * Separates file names within a stored directory list.
	 */
	public static String FILE_LIST_SEPARATOR = "|";

	/**
	 * Returns the names of advanced schedules built on the given report. The list is empty when
	 * none match or the lookup fails.
	 */
	public static ArrayList getSchedulesWithCustomReport(Integer reportId){
		ArrayList list = new ArrayList();
		DataObject dataObj = null;
		Row r = null;
		try{			
			dataObj= CommonUtil.getPersistence().get("ADSMAdvancedScheduler", new Criteria(Column.getColumn("ADSMAdvancedScheduler", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			if(!dataObj.isEmpty()){					
				Iterator it = dataObj.getRows("ADSMAdvancedScheduler");
				while(it.hasNext()){
					r  =(Row)it.next();
					list.add((String)r.get("SCHEDULER_NAME"));	
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
	public static void updateSchedulerStatus(String scheduleName,Boolean isEnabled){
		try{
			Long scheduleId =  SchedulerUtil.getSchedulerId(scheduleName);
			Criteria crit = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("Scheduled_Task", crit);
			// An enabled schedule gets admin status 3 and a disabled one gets 4.
			int statusValue = isEnabled?3:4;
			// An unknown schedule name matches no task row, so nothing is written.
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("Scheduled_Task");
				row.set("ADMIN_STATUS", new Integer(statusValue));
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the scheduled reports thread pool row is missing or the lookup fails.
	 */
	public static Long getScheduleReportsThreadPoolId() {
		Long poolId = null;
		try {
			String tableName = "ThreadPool";
			Criteria crit = new Criteria(Column.getColumn(tableName, "THREADPOOL_NAME"),
					"scheduledReportsThreadPool", QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, crit);
			if(dataObj!= null && !dataObj.isEmpty()){
				Row r = dataObj.getFirstRow(tableName);
				poolId  = (Long)r.get("THREADPOOL_ID");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return poolId;
	}
	
	/**
	 * True only when at least one notification address is stored for the schedule. A lookup
	 * failure counts as none.
	 */
	public static boolean isMailIdAttached(Long scheduleId) {
		try {
			Column column = Column.getColumn("ADSMNotificationIds", "SCHEDULE_ID");
			Criteria criteria = new Criteria(column, scheduleId, QueryConstants.EQUAL);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMNotificationIds", criteria);
			if (datobject.isEmpty()) {
				return false;
			} 
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	public static void updateScheduleInScheduleNode(DataObject schDo)
			throws Exception {
		// Only a clustered node that is not running the scheduler forwards the update. A
		// standalone server, or the scheduler node itself, updates locally.
		if (ClusterUtil.isClusteringEnabled() && !ClusterUtil.isSchedulerRunningNode()) {
			// falls back to a local update when the scheduler node does not confirm
			String response = "error";
			try {
				String schedulerNode = ClusterUtil.getSchedulerRunningNode();
				HashMap<String, Object> data = ClusterUtil.constructData("ADMP_UPDATE_SCHEDULE");
				data.put("SCHEDULE_DO", schDo);
				Message retMsg = ClusterUtil.getClusterInstance().sendMessage(data, schedulerNode);
				Map<String, Object> result = (Map<String, Object>) SerializationUtil
						.deserailize((byte[]) retMsg.getBuffer());
				response = (String) result.get("RESPONSE_DATA");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any reply other than "success", including a failed send, leaves response as "error"
			// and triggers the local update.
			if (!response.equals("success")) {
				SchedulerHandler.updateSchedule(schDo);
			}
		} else {
			updateSchedule(schDo);
		}
	}

	public static void updateSchedule(DataObject schDo) throws Exception {
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		scheduler.updateSchedule(schDo);
	}
	
	public static void setScheduledTaskAdminStatusInScheduleNode(Long scheduleId, Long taskID, int status)
			throws Exception {
		// Same forwarding rule as for schedule updates: only a clustered node that is not the
		// scheduler node sends the status change over the cluster.
		if (ClusterUtil.isClusteringEnabled() && !ClusterUtil.isSchedulerRunningNode()) {
			// falls back to a local update when the scheduler node does not confirm
			String response = "error";
			try {
				String schedulerNode = ClusterUtil.getSchedulerRunningNode();
				HashMap<String, Object> data = ClusterUtil.constructData("ADMP_UPDATE_SCHEDULE_STATUS");
				data.put("SCHEDULE_ID", scheduleId);		
				data.put("TASK_ID", taskID);	
				data.put("STATUS", status);	
				Message retMsg = ClusterUtil.getClusterInstance().sendMessage(data, schedulerNode);
				Map<String, Object> result = (Map<String, Object>) SerializationUtil
						.deserailize((byte[]) retMsg.getBuffer());
				response = (String) result.get("RESPONSE_DATA");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Falls back to the local handler when the scheduler node did not answer "success".
			if (!response.equals("success")) {
				SchedulerHandler.setScheduledTaskAdminStatus(scheduleId, taskID, status);
			}
		} else {
			setScheduledTaskAdminStatus(scheduleId, taskID, status);
		}
	}

	public static void setScheduledTaskAdminStatus(Long scheduleId, Long taskID, int status) throws Exception {
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		scheduler.setScheduledTaskAdminStatus(scheduleId, taskID, status);
	}

	/**
	 * Defaults to false when the schedule has no row or the lookup fails.
	 */
	public static boolean getFilesOverWrite(Long scheduleId){
		boolean overWrite = false;
		DataObject dataObj = null;
		Row r = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("ADSMScheduler", crit);
			if (!dataObj.isEmpty()) {
				r = dataObj.getRow("ADSMScheduler");
				overWrite = (Boolean) r.get("OVERWRITE_FILES");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return overWrite;
	}
	
	/**
	 * Defaults to false when the schedule has no row or the lookup fails.
	 */
	public static boolean getDontCreateExtraFolder(Long scheduleId){
		boolean dontCreateExtraFolder = false;
		DataObject dataObj = null;
		Row r = null;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			dataObj = CommonUtil.getPersistence().get("ADSMScheduler", crit);
			if (!dataObj.isEmpty()) {
				r = dataObj.getRow("ADSMScheduler");
				dontCreateExtraFolder = (Boolean) r.get("DONT_CREATE_EXTRA_FOLDER");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dontCreateExtraFolder;
	}
	
	/**
	 * Accepts ids of the form "uniqueId_<n>" for run-now audits or "auditId_<n>" for scheduled
	 * audits. Any other prefix yields an empty list.
	 */
	public static ArrayList<String> getFileList(String id, Long loginId) {
		ArrayList<String> files = new ArrayList<String>();
		DataObject dataObj = null;
		String fileList = null;
		Long uniqueId = null;
		Long auditId = null;
		DataSet dataSet = null;
		Connection connection = null;
		try {
			if (id.startsWith("uniqueId")) {
				// The number after the last underscore is the key, so "uniqueId_42" gives 42. A
				// tail that is not a number throws, and the empty list is returned.
				uniqueId = Long.valueOf(id.substring(id.lastIndexOf("_") + 1));
				Criteria crit = new Criteria(Column.getColumn("ADSMSchedulerRunNowAudit", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
				dataObj = CommonUtil.getPersistence().get("ADSMSchedulerRunNowAudit", crit);
				if (dataObj != null && !dataObj.isEmpty()) {
					Row Row1 = dataObj.getFirstRow("ADSMSchedulerRunNowAudit");
					fileList = (String) Row1.get("DIRECTORY_NAME");
					Long scheduleId = (Long) Row1.get("SCHEDULE_ID");
					// An unauthorized caller gets null rather than an empty list, which lets
					// callers tell "no files" from "no access".
					if(!isSchedulerAuthorized(scheduleId,loginId,true,false,null)){
						return null;
					}
					// The separator is a regex metacharacter, so it is escaped before splitting;
					// "a.csv|b.csv" gives two entries.
					String[] fList = fileList.split("\\"+FILE_LIST_SEPARATOR);
					files = new ArrayList<String>(Arrays.asList(fList));
				}
			} else if (id.startsWith("auditId")) {
				// Same id format as above, for example "auditId_7" gives 7.
				auditId = Long.valueOf(id.substring(id.lastIndexOf("_") + 1));
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSchedulerAuditMapping"));
				Join join = new Join("ADSMSchedulerAuditMapping", "Schedule_Audit",new String[] { "AUDIT_ID" }, new String[] { "AUDIT_ID" }, Join.INNER_JOIN);
				query.addJoin(join);
				query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping", "DIRECTORY_NAME"));
				query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping", "AUDIT_ID"));
				query.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"));
				Criteria crit = new Criteria(Column.getColumn("ADSMSchedulerAuditMapping", "AUDIT_ID"), auditId, QueryConstants.EQUAL);
				query.setCriteria(crit);
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					fileList = (String) dataSet.getValue("DIRECTORY_NAME");
					Long scheduleId = (Long) dataSet.getValue("SCHEDULE_ID");
					if(!isSchedulerAuthorized(scheduleId,loginId,true,false,null)){
						return null;
					}
					String[] fList = fileList.split("\\"+FILE_LIST_SEPARATOR);
					files = new ArrayList<String>(Arrays.asList(fList));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early null returns, so the dataset and connection
			// from the audit query are always released.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return files;
	}
	
	
	/**
	 * Returns false for a null schedule id and on any exception, so a failed lookup always denies
	 * access.
	 */
	public static boolean isSchedulerAuthorized(Long scheduleId, Long loginId, boolean isCheckSharedPermisions, boolean checkWritePermission, String[] tableList) {
		boolean result = false;
		try {
			// The admin login passes every check without any table lookup.
			if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
				return Boolean.TRUE;
			}
			String[] schedulerTables = null;
			// With no table list given, a schedule found in any of the three default tables and
			// owned by the caller authorizes it.
			if(tableList == null){
				schedulerTables = new String[] { "ADSMScheduler", "ADSMAdvancedScheduler" , "ADSMAutomation"};
			} else {
				schedulerTables = tableList;
			}
			if(scheduleId != null){
				for(String table : schedulerTables){
					SelectQuery query = new SelectQueryImpl(Table.getTable(table));
					Criteria criteria = new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
					query.addSelectColumn(Column.getColumn(table, "SCHEDULE_ID"));
					// Automation rows record their owner in CREATED_BY. The other tables use
					// LOGIN_ID.
					if(table.equalsIgnoreCase("ADSMAutomation")){
						query.addSelectColumn(Column.getColumn(table, "CREATED_BY"));	
						query.addSelectColumn(Column.getColumn(table, "AUTOMATION_ID"));	
						criteria=criteria.and(new Criteria(Column.getColumn(table, "CREATED_BY"), loginId, QueryConstants.EQUAL));
					}else{
						query.addSelectColumn(Column.getColumn(table, "LOGIN_ID"));	
						criteria = criteria.and( new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
					}
					if(table.equalsIgnoreCase("ADSMAdvancedScheduler")){
						query.addSelectColumn(Column.getColumn(table, "ADMP_SCHEDULE_ID"));
					}
					
					if(table.equalsIgnoreCase("ADSMAutomation")){
						criteria = criteria.and( new Criteria(Column.getColumn(table, "CREATED_BY"), loginId, QueryConstants.EQUAL));
						query.addSelectColumn(Column.getColumn(table, "CREATED_BY"));	
						query.addSelectColumn(Column.getColumn(table, "AUTOMATION_ID"));	
					}else{
						query.addSelectColumn(Column.getColumn(table, "LOGIN_ID"));	
						criteria = criteria.and( new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
					}
					query.setCriteria(criteria);
					DataObject dataObject = CommonUtil.getPersistence().get(query);
					// The first table holding a row for this schedule and login grants access. The
					// remaining tables are not queried.
					if(dataObject.getRow(table) != null){
						return Boolean.TRUE;
					}
				}
				// Shared access is consulted only after no owned row is found, and only when the
				// caller asks for it.
				if(isCheckSharedPermisions && isSharedScheduler(scheduleId,loginId, checkWritePermission)) {
				    return Boolean.TRUE;
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Non-custom reports are always permitted. For a custom report, the caller needs to be its
	 * creator or hold read permission. A schedule with no advanced row is denied.
	 */
	public static boolean isCustomReportShared(Long scheduleId, Long loginId, AdventNetResourceBundle rb) {
		boolean hasPermission = false;
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAdvancedScheduler",	new Criteria(Column.getColumn("ADSMAdvancedScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			if (!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSMAdvancedScheduler");
				Integer reportId = (Integer)r.get("REPORT_ID");
				if(CustomReportUtil.isCustomReport(reportId)) {
					Long createdBy = CustomReportUtil.getCreatedBy(reportId, rb);
					if (createdBy.equals(loginId) ) { 
						hasPermission= true;
					} else {
						hasPermission= CustomReportUtil.hasReadPermission(reportId, loginId);
					}	
				} else {
					hasPermission= true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return hasPermission;
	}

	/**
	 * Fills the given JSON object with the form fields describing a schedule's timing, and returns
	 * that same object.
	 */
	public static JSONObject getScheduleDuration(Boolean custom, Long scheduleId, JSONObject scheduleDurationObj) {
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId,QueryConstants.EQUAL));
			sq.addJoin(new Join("Schedule", "Periodic",  new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("Schedule", "Calendar",  new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			// These defaults are what the caller receives if the lookup below fails partway,
			// because exceptions are swallowed and the object is returned anyway.
			scheduleDurationObj.put("repSchedule", "hourly");
			scheduleDurationObj.put("frequency", "repnone");
			scheduleDurationObj.put("repeatType", "repdays");
			scheduleDurationObj.put("selectedMonthValues", "");
			scheduleDurationObj.put("selectedDayValues", "");
			scheduleDurationObj.put("startDate", "");
			scheduleDurationObj.put("isCustomSch", custom);
			Calendar cal = Calendar.getInstance();
			int currentHour = cal.get(Calendar.HOUR_OF_DAY);
			int currentMinute = cal.get(Calendar.MINUTE);
			// From minute 55 on, rounding up would give 60, so the minute wraps to 0 and the hour
			// moves on by one instead.
			if (currentMinute >= 55) {
				currentMinute = 0;
				currentHour++;
			} else {
				// Rounds the current minute up to the next multiple of five for the default start
				// time, so 37 becomes 40 and 50 becomes 55.
				currentMinute = (currentMinute - currentMinute % 5) + 5;
			}
			scheduleDurationObj.put("dailysel1", currentHour);
			scheduleDurationObj.put("dailysel2", currentMinute);
			String scheduleType = "hourly";
			// A schedule with no Periodic row is treated as a calendar schedule, and its repeat
			// frequency drives the rest. With a Periodic row it stays "hourly".
			if(!dataObj.containsTable("Periodic")){
				Row r2  = dataObj.getFirstRow("Calendar");
				scheduleType  = (String) r2.get("REPEAT_FREQUENCY");
			}
			ArrayList timeDetails = SchedulerUtil.getScheduleTimeDetails(scheduleType, scheduleId);
			Hashtable hash = (Hashtable) timeDetails.get(0);
			if (scheduleType.equalsIgnoreCase("hourly")){
				String UNIT_OF_TIME = (String) hash.get("UNIT_OF_TIME");
				Long TIME_PERIOD = (Long) hash.get("TIME_PERIOD");
				if(custom) {
					// For custom hourly schedules the Periodic TIME_PERIOD is shown as a repeat
					// interval in minutes. Non-custom schedules show it as the hour selection.
					scheduleDurationObj.put("repeatInterval", TIME_PERIOD.intValue());
					scheduleDurationObj.put("startDate", (String) hash.get("startDate"));
					scheduleDurationObj.put("dailysel1", (Integer) hash.get("hours"));
					scheduleDurationObj.put("dailysel2", (Integer) hash.get("minutes"));
					scheduleDurationObj.put("repeatType", "repminutes");
					scheduleDurationObj.put("frequency", "repeat");
					scheduleDurationObj.put("repSchedule", "custom");
				} else {
					scheduleDurationObj.put("dailysel1", TIME_PERIOD.intValue());
					scheduleDurationObj.put("repSchedule", "hourly");
				}
			}else{
				Integer startDate,startMonth,startYear,skipFrequency;
				startDate = (Integer) hash.get("DATE_OF_MONTH");
				startMonth = (Integer) hash.get("MONTH_OF_YEAR");
				startYear = (Integer) hash.get("YEAR_OF_DECADE");
				skipFrequency = (Integer) hash.get("SKIP_FREQUENCY");
				String executionTime = (String) hash.get("EXECUTION_TIME");
				// EXECUTION_TIME is read as hours:minutes:seconds, so "09:30:00" gives 9 and 30.
				// The seconds part is ignored.
				String hrs=executionTime.substring(0,executionTime.indexOf(':'));
				String mns=executionTime.substring((executionTime.indexOf(':')+1),executionTime.lastIndexOf(':'));
				Integer hours = Integer.parseInt(hrs);
				Integer minutes = Integer.parseInt(mns);
				scheduleDurationObj.put("dailysel1", hours);
				scheduleDurationObj.put("dailysel2", minutes);
				if (scheduleType.equalsIgnoreCase("Daily")) {
					if(custom) {
						scheduleDurationObj.put("repeatType", "repdays");
						scheduleDurationObj.put("frequency", "repeat");
					} else {
						scheduleDurationObj.put("repSchedule", "daily");
					}
				} else if (scheduleType.equalsIgnoreCase("Weekly")) {
					if(custom) {
						int daysOfWeek[] = (int[])hash.get("DAYS_OF_WEEK");
						Integer seldayval[] = new Integer [daysOfWeek.length];
						for(int i=0; i < daysOfWeek.length; i++){
							seldayval[i] = daysOfWeek[i]; 
						}
						JSONArray selDayVal = FcJSONUtility.listToJSONArray(Arrays.asList(seldayval));
						scheduleDurationObj.put("selectedDayValues", selDayVal);
						scheduleDurationObj.put("repeatType", "repweeks");
						scheduleDurationObj.put("frequency", "repeat");
					} else {
						Integer days[] = {1,2,3,4,5,6,7};
						Integer DAY_OF_WEEK = (Integer)hash.get("DAY_OF_WEEK");
						// DAY_OF_WEEK counts from 1, so a stored 3 selects days[2], which is 3.
						scheduleDurationObj.put("weeklysel1", days[DAY_OF_WEEK - 1]);
						scheduleDurationObj.put("repSchedule", "weekly");
					}
				} else if (scheduleType.equalsIgnoreCase("Monthly")) {
					Integer DATE_OF_MONTH = (Integer)hash.get("DATE_OF_MONTH");
					if(custom) {
						startDate = 1;
						// A date of -1 marks a day-of-week rule, for example a weekday within a
						// given week of the month, instead of a fixed date.
						if(DATE_OF_MONTH != -1) {
							scheduleDurationObj.put("monthsel2", DATE_OF_MONTH);
							scheduleDurationObj.put("monthdaydate", "date");
						} else {
							int daysOfWeek[] = (int[])hash.get("DAYS_OF_WEEK");
							Long weekOfMonth = (Long)hash.get("WEEK_OF_MONTH");
							scheduleDurationObj.put("weekofmonth", weekOfMonth.intValue());
							// Only the first day of the stored days is shown for a week-of-month
							// rule.
							scheduleDurationObj.put("weeklysel2", daysOfWeek[0]);
							scheduleDurationObj.put("monthdaydate", "day");
						}
						scheduleDurationObj.put("repeatType", "repmonths");
						scheduleDurationObj.put("frequency", "repeat");
					} else {
						scheduleDurationObj.put("monthsel1", DATE_OF_MONTH);
						scheduleDurationObj.put("repSchedule", "monthly");
					}
				} else if (scheduleType.equalsIgnoreCase("Yearly")){
					startMonth = startDate = 1;
					int months[] = (int[])hash.get("MONTHS");
					Integer selmonthval[] = new Integer [months.length];
					for(int i=0; i < months.length; i++){
						// Stored months count from 0, and the form counts from 1, so 0 becomes 1
						// and 11 becomes 12.
						selmonthval[i] = months[i]+1; 
					}
					JSONArray selMonthVal = FcJSONUtility.listToJSONArray(Arrays.asList(selmonthval));
					scheduleDurationObj.put("selectedMonthValues", selMonthVal);
					scheduleDurationObj.put("repeatType", "repyears");
					scheduleDurationObj.put("frequency", "repeat");
					Integer DATE_OF_MONTH = (Integer)hash.get("DATE_OF_MONTH");
					if(DATE_OF_MONTH != -1) {
						scheduleDurationObj.put("monthsel2", DATE_OF_MONTH);
						scheduleDurationObj.put("monthdaydate", "date");
					} else {
						int daysOfWeek[] = (int[])hash.get("DAYS_OF_WEEK");
						Long weekOfMonth = (Long)hash.get("WEEK_OF_MONTH");
						scheduleDurationObj.put("weekofmonth", weekOfMonth.intValue());
						scheduleDurationObj.put("weeklysel2", daysOfWeek[0]);
						scheduleDurationObj.put("monthdaydate", "day");
					}
				} else if (scheduleType.equalsIgnoreCase("None")) {
					scheduleDurationObj.put("frequency", "repnone");
				}
   		 		if(custom) {
   		 			// SKIP_FREQUENCY counts skipped periods, so 0 means every period (interval 1)
   		 			// and 2 means every third (interval 3).
   		 			scheduleDurationObj.put("repeatInterval", skipFrequency+1);
   		 			scheduleDurationObj.put("startDate", hash.get("START_DATE"));
   		 			scheduleDurationObj.put("repSchedule", "custom");
   		 		}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return scheduleDurationObj;
	}
}
