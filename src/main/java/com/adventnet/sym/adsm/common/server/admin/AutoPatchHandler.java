/*
 * Manages automatic patch updates through two named schedules: one runs the patch update and one
 * restarts the product afterwards. A schedule counts as enabled only when its status is "ACTIVE".
 * updateAutoPatchSettings sets both schedules' admin status and the APPLY_PATCH_ON_NEXT_STARTUP
 * product parameter, and getCalendarSettings produces the restart-time JSON that the same method
 * later reads back. Patch history comes from ADSPUMAudit rows, where STATUS false marks a
 * downloaded patch and true an applied one. isRestartRequired looks for a pending row for the
 * current build, and updatePatchAuditEntry marks pending rows as applied.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoPatchHandler {
	public static final String AUTO_PATCH_SCHEDULE = "PatchUpdateSchedule";
	public static final String AUTO_PATCH_PRODUCT_RESTART_SCHEDULE = "PatchUpdaterRestartSchedule";
	
	/**
	 * A status other than "ACTIVE", or any exception (including a null status), gives false.
	 */
	public static boolean isAutoPatchUpdateEnabled() {
		try {
			String scheduleStatus = SchedulerUtil.getSchedulerStatus(AUTO_PATCH_SCHEDULE);
			if(!scheduleStatus.equals("ACTIVE")) {
				return false;
			}
			return true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	public static boolean isAutoRestartScheduleEnabled() {
		try {
			String scheduleStatus = SchedulerUtil.getSchedulerStatus(AUTO_PATCH_PRODUCT_RESTART_SCHEDULE);
			if(!scheduleStatus.equals("ACTIVE")) {
				return false;
			}
			return true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Builds the restart-time form data. If the restart schedule is not active it defaults to
	 * daily at 23:30; otherwise it loads the schedule's type and the first entry of its time
	 * details.
	 */
	public static JSONObject getCalendarSettings() {
		JSONObject scheduleDurationObj = new JSONObject();
		try {
			List<String> schTypesDisp = Arrays.asList("admp.reports.schedule_reports.scheduler_creation.daily", "admp.reports.schedule_reports.scheduler_creation.weekly");
			List<String> schTypes = Arrays.asList("daily", "weekly");
			scheduleDurationObj.put("schTypesDisp", schTypesDisp);
			scheduleDurationObj.put("schTypes", schTypes);
			scheduleDurationObj.put("repSchedule", "daily");
			scheduleDurationObj.put("isCustomSch", false);
			if(!isAutoRestartScheduleEnabled()) {
				scheduleDurationObj.put("dailysel1", 23);
				scheduleDurationObj.put("dailysel2", 30);
			} else {
				String scheduleType = SchedulerUtil.getScheduleType(SchedulerUtil.getSchedulerId(AUTO_PATCH_PRODUCT_RESTART_SCHEDULE));
				ArrayList timeDetails = SchedulerUtil.getScheduleTimeDetails(scheduleType,SchedulerUtil.getSchedulerId(AUTO_PATCH_PRODUCT_RESTART_SCHEDULE));
				Hashtable hash = (Hashtable) timeDetails.get(0);
				
				Calendar cal = Calendar.getInstance();
				int currentHour = cal.get(Calendar.HOUR_OF_DAY);
				int currentMinute = cal.get(Calendar.MINUTE);
				if(currentMinute >= 55){
					currentMinute = 0;
					currentHour++;
				} else {
					currentMinute = currentMinute - (currentMinute % 5) + 5;
				}
				
				scheduleDurationObj.put("dailysel1", (currentHour));
				scheduleDurationObj.put("dailysel2", (currentMinute));
				
				// EXECUTION_TIME is split on its first and last colon, e.g. "23:30:00" gives hours
				// 23 and minutes 30. A value with only one colon yields an empty minute string,
				// and the NumberFormatException is caught, so the values already set stay.
				String executionTime = (String) hash.get("EXECUTION_TIME");
				String hrs = executionTime.substring(0, executionTime.indexOf(':'));
				String mns = executionTime.substring(executionTime.indexOf(':') + 1,executionTime.lastIndexOf(':'));
				Integer hours = Integer.parseInt(hrs);
				Integer minutes = Integer.parseInt(mns);
				scheduleDurationObj.put("dailysel1", hours);
				scheduleDurationObj.put("dailysel2", minutes);
				
				if(scheduleType.equalsIgnoreCase("Daily")){
					scheduleDurationObj.put("repSchedule", "daily");
				}
				else if(scheduleType.equalsIgnoreCase("Weekly")){
					// Maps DAY_OF_WEEK 1..7 onto itself; a value outside that range throws, is
					// caught, and leaves repSchedule as "daily".
					Integer days[] =  {1,2,3,4,5,6,7};
					Integer DAY_OF_WEEK=(Integer)hash.get("DAY_OF_WEEK");
					scheduleDurationObj.put("weeklysel1", days[DAY_OF_WEEK-1]);
					scheduleDurationObj.put("repSchedule", "weekly");
				}
				else if(scheduleType.equalsIgnoreCase("Monthly")){
					Integer DATE_OF_MONTH=(Integer)hash.get("DATE_OF_MONTH");
					scheduleDurationObj.put("monthsel1",DATE_OF_MONTH);	
					scheduleDurationObj.put("repSchedule", "monthly");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return scheduleDurationObj;
	}
	
	/**
	 * Returns TRUE unless an exception occurs; on the scheduled-restart path it returns the result
	 * of updateScheduler instead. The patch schedule's admin status is set to 3 when enabled and 4
	 * when disabled, and the restart schedule follows the same values.
	 */
	public static Boolean updateAutoPatchSettings(JSONObject settingsJson) {
		Boolean isSuccess = Boolean.TRUE;
		try {
			Long autoPatchScheduleId = SchedulerUtil.getSchedulerId(AUTO_PATCH_SCHEDULE);
			Long autoPatchTaskId = SchedulerUtil.getTaskIDFromSchedulerID(autoPatchScheduleId);
			Long autoRestartScheduleId = SchedulerUtil.getSchedulerId(AUTO_PATCH_PRODUCT_RESTART_SCHEDULE);
			Long autoRestartTaskId = SchedulerUtil.getTaskIDFromSchedulerID(autoRestartScheduleId);
			Boolean isAutoPatchEnabled = settingsJson.getBoolean("IS_AUTO_PATCH_ENABLED");
			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			if(isAutoPatchEnabled) {
				scheduler.setScheduledTaskAdminStatus(autoPatchScheduleId,autoPatchTaskId, 3);
				// optBoolean gives false for a missing flag. Manual restart is checked first, then
				// immediate restart, and when neither is set a scheduled restart is used even if
				// SCHEDULED_RESTART is absent.
				Boolean isImmediateRestart = settingsJson.optBoolean("RESTART_IMMEDIATELY");
				Boolean isScheduleRestart = settingsJson.optBoolean("SCHEDULED_RESTART");
				Boolean isManualRestart = settingsJson.optBoolean("RESTART_MANUALLY");
				if(isManualRestart) {
					updateImmediateReStartParam("true");
					scheduler.setScheduledTaskAdminStatus(autoRestartScheduleId,autoRestartTaskId, 4);
				}
				else if(isImmediateRestart) {
					// Only the immediate-restart choice stores "false" for
					// APPLY_PATCH_ON_NEXT_STARTUP; the manual and scheduled choices store "true".
					updateImmediateReStartParam("false");
					scheduler.setScheduledTaskAdminStatus(autoRestartScheduleId,autoRestartTaskId, 4);
				}
				else {
					updateImmediateReStartParam("true");
					scheduler.setScheduledTaskAdminStatus(autoRestartScheduleId,autoRestartTaskId, 3);
					
					// durationJson uses the keys produced by getCalendarSettings. day stays 0
					// unless the schedule is weekly, and date stays 0 unless it is monthly. Values
					// are parsed via toString, so numbers and numeric strings both work.
					JSONObject durationJson = settingsJson.getJSONObject("durationJson");
					int day = 0;
					int date = 0;
					int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
					int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());
					Hashtable customProp  = new Hashtable(); 
					String scheduleType = durationJson.getString("repSchedule");
					if(scheduleType.equalsIgnoreCase("weekly")) {
						day = Integer.parseInt(durationJson.get("weeklysel1").toString());
					} else if(scheduleType.equalsIgnoreCase("monthly")) {
						date = Integer.parseInt(durationJson.get("monthsel1").toString());
					} 
					isSuccess = SchedulerHandler.updateScheduler(autoRestartScheduleId, AUTO_PATCH_PRODUCT_RESTART_SCHEDULE,scheduleType,hours,minutes,day,date,customProp);
				}
			} else {
				// Turning auto patch off also sets the restart schedule's admin status to 4.
				scheduler.setScheduledTaskAdminStatus(autoPatchScheduleId,autoPatchTaskId, 4);
				scheduler.setScheduledTaskAdminStatus(autoRestartScheduleId,autoRestartTaskId, 4);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			isSuccess = Boolean.FALSE;
		}
		return isSuccess;
	}
	
	/**
	 * Lists the current product's audit rows, fetched with PATCH_NO descending and then re-sorted
	 * by BUILD_NO through JSONUtil. Each entry gets a message key chosen from STATUS, and FIXES
	 * split on newlines into an array.
	 */
	public static JSONArray getUpdateHistoryList(Long loginId) {
		JSONArray updateDetails = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSPUMAudit", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
			SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSPUMAudit"));
			query.addSelectColumn(Column.getColumn("ADSPUMAudit", "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn("ADSPUMAudit","PATCH_NO",false));
			DataObject dataObject1 = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(query);
			Iterator itr = dataObject1.getRows("ADSPUMAudit");
			while(itr.hasNext())
			{
				JSONObject updateAuditDetails = new JSONObject();
				Row row = (Row)itr.next();     
				updateAuditDetails.put("BUILD_NO",(Object)row.get("BUILD_NO"));
				updateAuditDetails.put("UPDATED_TIME", (Object)row.get("UPDATED_TIME"));
				Long updatedTime = (Long) row.get("UPDATED_TIME");
				String formattedDate = DateTimeUtil.formatDate(updatedTime,loginId);
				updateAuditDetails.put("FORMATTED_DATE",formattedDate);
				updateAuditDetails.put("STATUS", (Object)row.get("STATUS"));
				updateAuditDetails.put("PATCH_NUMBER", (Object)row.get("PATCH_NO"));
				if((Boolean)row.get("STATUS")) {
					updateAuditDetails.put("STATUS_MESSAGE", "admp.admin.autopatch.history.applied_successfully");
				}
				else {
					updateAuditDetails.put("STATUS_MESSAGE", "admp.admin.autopatch.history.downloaded_successfully");
				}
				String fixes= (String)row.get("FIXES");
				String[] fixArray = fixes.split("\n");
				updateAuditDetails.put("FIXES", (Object)fixArray);
				
				// True only for a single row: it is the last one and nothing has been added yet,
				// so the lone entry is tagged "SINGLE".
				if(!itr.hasNext() && (updateDetails.length() == 0)) {
					updateAuditDetails.put("NO_OF_ENTRIES", "SINGLE");
				}
				updateDetails.put(updateAuditDetails);
			}
			updateDetails = JSONUtil.sortJSONArray(updateDetails, "BUILD_NO");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return updateDetails;
	}
	
	public static JSONObject getUpdateHistoryDetails(Long loginId) {
		JSONObject patchHistory = new JSONObject();
		JSONArray updateHistoryList = new JSONArray();
		try {
			updateHistoryList = getUpdateHistoryList(loginId);
			// IS_HISTORY_AVAILABLE is true when at least one history entry exists.
			patchHistory.put("IS_HISTORY_AVAILABLE", updateHistoryList.length() > 0 ? true : false);
			patchHistory.put("PATCH_ARRAY",updateHistoryList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return patchHistory;
	}
	
	/**
	 * A STATUS false row for the running build number means a patch was downloaded but not yet
	 * applied, so a restart is reported as needed.
	 */
	public static Boolean isRestartRequired(){
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSPUMAudit", "STATUS"), false, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSPUMAudit", "BUILD_NO"), CommonUtil.getBuildNumber(), QueryConstants.EQUAL));
			Row row = DBUtil.getRowFromTable("ADSPUMAudit",criteria);
			if(row != null){
				return Boolean.TRUE;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return Boolean.FALSE;
	}
	
	public static void updateImmediateReStartParam(String paramValue) {
		try {
			// Writes APPLY_PATCH_ON_NEXT_STARTUP for the current product id; failures are only
			// printed.
			CommonUtil.setProductParamValue(String.valueOf(CommonUtil.getProductId()),"APPLY_PATCH_ON_NEXT_STARTUP", paramValue);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The criteria filter on STATUS alone, so every pending row, for any product or build, is
	 * marked applied and stamped with the current time in milliseconds.
	 */
	public static void updatePatchAuditEntry(){
		try{
		Criteria c = new Criteria(Column.getColumn("ADSPUMAudit", "STATUS"), false, QueryConstants.EQUAL);
		UpdateQuery updateQuery = new UpdateQueryImpl("ADSPUMAudit");
		updateQuery.setCriteria(c);
		updateQuery.setUpdateColumn("STATUS", true);
		updateQuery.setUpdateColumn("UPDATED_TIME", (Long)System.currentTimeMillis());
		CommonUtil.getPersistence().update(updateQuery);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Puts "build-patch" into prop under propName, e.g. build "6050" with PATCH_NO 3 gives
	 * "6050-3", taken from the first applied row returned for the running build. prop is left
	 * unchanged when no such row exists.
	 */
	public static void getPatchHistoryForMeTrack(String propName, Properties prop) {
		try {
			String buildNumber = CommonUtil.getBuildNumber();
			Criteria criteria = new Criteria(Column.getColumn("ADSPUMAudit", "STATUS"), true, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSPUMAudit", "BUILD_NO"), CommonUtil.getBuildNumber(), QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSPUMAudit",criteria);
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSPUMAudit");
				Long patchNo = (Long) row.get("PATCH_NO");
				String patchHistory = (buildNumber + "-" + patchNo).toString();
				prop.put(propName,patchHistory);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
