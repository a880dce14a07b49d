/*
 * Saves discovery sync schedules and reads them back for an app config. saveDataSyncScheduler
 * builds one scheduler config from the caller's timing fields and hands it, with the job inputs,
 * to APFScheduleManager. For the ordinary data sync it also stores the schedule in
 * APFScheduleConfig and links it to the app config in APFScheduleSettings.
 * saveFullObjectSyncScheduler reuses that path for a monthly full sync timed from the current
 * clock, which skips the APFScheduleConfig step. getScheduleDetails combines the stored config
 * with the task engine's job inputs and, when present, the latest discovery history.
 */
package com.calvodex.wsmfw.apf.discovery.sync.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.scheduler.APFScheduleManager;
import com.calvodex.wsmfw.apf.scheduler.SchedulerConstants;
import com.calvodex.wsmfw.apf.scheduler.SchedulerUtil;
import com.calvodex.wsmfw.apf.util.APFDateTimeUtil;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFDiscoverySchedulerHandler {
	private static final Logger LOGGER = Logger.getLogger(APFDiscoverySchedulerHandler.class.getName());

	/**
	 * Each prefix is followed by the appConfigId to form one schedule name per app config and sync
	 * kind, for example DATA_SYNC_SCHEDULER_42 or FULL_DATA_SYNC_SCHEDULER_42 for appConfigId 42.
	 */
	private static final String DATA_SYNC_SCHEDULER = "DATA_SYNC_SCHEDULER_";

	private static final String FULL_DATA_SYNC_SCHEDULER = "FULL_DATA_SYNC_SCHEDULER_";

	/**
	 * Returns the id from APFScheduleManager, or null if anything fails before it is assigned. A
	 * failure after that point, such as while saving the config row, is only logged, and the id is
	 * still returned. Missing timing keys in scheduleConfig or a null scheduleFrequency throw and
	 * are caught here.
	 */
	public static Long saveDataSyncScheduler(Long appConfigId, JSONArray selectedObjects, boolean isScheduleEnabled, String scheduleFrequency, JSONObject scheduleConfig, boolean isFullSyncScheduler) {
		Long jobSchedulerId = null;
		try {
			JSONObject schedulerConfig = new JSONObject();
			Long jobId = Long.valueOf(-1);

			String scheduleName = isFullSyncScheduler? FULL_DATA_SYNC_SCHEDULER + appConfigId: DATA_SYNC_SCHEDULER + appConfigId;
			schedulerConfig.put("scheduleClass", CommonUtil.getProductParamValue(isFullSyncScheduler?"FULL_OBJECT_SYNC_SCHEDULER_CLASS": "OBJECT_SYNC_SCHEDULER_CLASS"));
			schedulerConfig.put("scheduleName", scheduleName);

			schedulerConfig.put("hours", scheduleConfig.getInt("hours"));
			schedulerConfig.put("minutes", scheduleConfig.getInt("minutes"));
			schedulerConfig.put("dayOfWeek", scheduleConfig.getInt("dayOfWeek"));
			schedulerConfig.put("dayOfMonth", scheduleConfig.getInt("dayOfMonth"));
			schedulerConfig.put("weekOfMonth", scheduleConfig.getInt("weekOfMonth"));
			schedulerConfig.put("monthOfYear", scheduleConfig.getInt("monthOfYear"));

			
			schedulerConfig.put("scheduleName", scheduleName);
			schedulerConfig.put("MODULE",  scheduleName);
			// Only the exact strings "Daily", "Monthly" and "Weekly" select those intervals; any
			// other frequency string falls back to HOURLY.
			schedulerConfig.put("intervalType", scheduleFrequency.equals("Daily") ? SchedulerConstants.APFScheduleIntervalType.DAILY.getIntervalType() : scheduleFrequency.equals("Monthly") ? SchedulerConstants.APFScheduleIntervalType.MONTHLY.getIntervalType() : scheduleFrequency.equals("Weekly") ? SchedulerConstants.APFScheduleIntervalType.WEEKLY.getIntervalType() : SchedulerConstants.APFScheduleIntervalType.HOURLY.getIntervalType());
			// The task-engine job id already known for this schedule name goes into the config
			// passed to APFScheduleManager. For the ordinary sync it is replaced by the returned
			// id before the config row is written.
			jobId = APFDiscoverySchedulerHandler.getDiscScheduleImpl().getTaskEngineJobId(scheduleName);
			schedulerConfig.put("scheduleJobId", jobId);
			schedulerConfig.put("isScheduleEnabled", isScheduleEnabled);

			HashMap<String, String> jobInputs = new HashMap<>();
			// The two sync kinds use different input keys for the app config id: FS_APP_CONFIG_ID
			// for full sync and APP_CONFIG_ID otherwise. The full sync path passes null
			// selectedObjects, so its inputs carry no SELECTED_OBJECTS.
			if(isFullSyncScheduler) {
				jobInputs.put("FS_APP_CONFIG_ID", String.valueOf(appConfigId));
			} else {
				jobInputs.put("APP_CONFIG_ID", String.valueOf(appConfigId));
			}

			if(selectedObjects != null) {
				jobInputs.put("SELECTED_OBJECTS", selectedObjects.toString());
			}
			
			APFDiscoverySchedulerHandler.getDiscScheduleImpl().setJobInputs(jobInputs);

			jobSchedulerId = APFScheduleManager.addOrUpdateSchedule(schedulerConfig, jobInputs);
			
			// Only the ordinary data sync gets an APFScheduleConfig row. scheduleJobId is
			// overwritten with the id just returned, so the stored row points at the saved job.
			if(!isFullSyncScheduler) {
				Long scheduleConfId = APFDiscoverySchedulerHandler.getScheduleConfId(jobSchedulerId);
				schedulerConfig.put("scheduleJobId", jobSchedulerId);
				APFDiscoverySchedulerHandler.addOrUpdateScheduleConfig(schedulerConfig, scheduleConfId, appConfigId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while saveDataSyncScheduler :: " + e);
		}

		return jobSchedulerId;
	}

	/**
	 * Timing comes from the current time as formatted by APFDateTimeUtil, parsed back so its hour,
	 * minute and day of month can be read. Example: called at 14:05 on the 17th, it saves an
	 * enabled monthly full sync at 14:05 on day 17, with the other fields fixed at 1. It returns
	 * nothing, so a failed save shows only in the log.
	 */
	public static void saveFullObjectSyncScheduler(Long appConfigId) {
		JSONObject scheduleTimeConfig = new JSONObject();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("M/d/yyyy HH:mm:ss");
		LocalDateTime dateTime = LocalDateTime.parse(APFDateTimeUtil.getDateTime(System.currentTimeMillis(), "M/d/yyyy HH:mm:ss"), formatter);
		scheduleTimeConfig.put("hours", dateTime.getHour()).put("minutes", dateTime.getMinute()).put("dayOfWeek", 1).put("dayOfMonth", dateTime.getDayOfMonth()).put("weekOfMonth", 1).put("monthOfYear", 1);
		APFDiscoverySchedulerHandler.saveDataSyncScheduler(appConfigId, null, true, "Monthly", scheduleTimeConfig, true);
	}

	/**
	 * Returns SCHEDULE_CONFIG_ID from the first APFScheduleConfig row selected by the
	 * SCHEDULE_JOB_ID criterion on jobSchedulerId. Returns null when no row is found or the query
	 * fails.
	 */
	private static Long getScheduleConfId(Long jobSchedulerId) {
		Long scheduleConfId = null;
		try {
			SelectQuery sQ = new SelectQueryImpl(Table.getTable("APFScheduleConfig"));
			sQ.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("APFScheduleConfig", "SCHEDULE_JOB_ID"), jobSchedulerId, 0);
			sQ.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(sQ);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("APFScheduleConfig");
				scheduleConfId = (Long) row.get("SCHEDULE_CONFIG_ID");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getScheduleConfId", e);
		}
		return scheduleConfId;
	}

	/**
	 * Inserts a new APFScheduleConfig row when none exists for scheduleConfId and updates the
	 * existing row otherwise. Only name, enabled flag, interval type, hours, minutes and job id
	 * are stored; the day, week and month fields of the config are not kept in this table.
	 * Database errors propagate to saveDataSyncScheduler.
	 */
	private static void addOrUpdateScheduleConfig(JSONObject schedulerConfig, Long scheduleConfId, Long appConfigId) throws DataAccessException {
		boolean isUpdate = false;
		DataObject dataObject = null;
		Row row = null;
		Persistence persistence = CommonUtil.getPersistence(new boolean[0]);
		Criteria c = new Criteria(Column.getColumn("APFScheduleConfig", "SCHEDULE_CONFIG_ID"), scheduleConfId, 0);
		dataObject = persistence.get("APFScheduleConfig", c);

		if (dataObject.isEmpty()) {
			dataObject = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			row = new Row("APFScheduleConfig");
		} else {
			isUpdate = true;
			row = dataObject.getFirstRow("APFScheduleConfig");
		}

		row.set("SCHEDULE_NAME", schedulerConfig.getString("scheduleName"));
		row.set("IS_SCHEDULE_ENABLED", Boolean.valueOf(schedulerConfig.getBoolean("isScheduleEnabled")));
		row.set("SCHEDULER_INTERVAL_TYPE", Integer.valueOf(schedulerConfig.getInt("intervalType")));

		
		row.set("HOURS", schedulerConfig.getInt("hours"));
		row.set("MINUTES", schedulerConfig.getInt("minutes"));
		
		row.set("SCHEDULE_JOB_ID", schedulerConfig.getLong("scheduleJobId"));

		if (!isUpdate) {
			dataObject.addRow(row);
			persistence.add(dataObject);
		} else {
			dataObject.updateRow(row);
			persistence.update(dataObject);
		}

		// A newly added schedule config is also linked to its app config
		if (!isUpdate) {
			Persistence per = CommonUtil.getPersistence(new boolean[0]);
			DataObject dO = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
			// SCHEDULE_CONFIG_ID is read from the DataObject only after persistence.add has run on
			// it, since the row was created here without setting that column.
			Row schConfigRow = dataObject.getRow("APFScheduleConfig");
			Long schConfigId = (Long) schConfigRow.get("SCHEDULE_CONFIG_ID");
			Row schSettingsRow = new Row("APFScheduleSettings");
			schSettingsRow.set("APP_CONFIG_ID", appConfigId);
			schSettingsRow.set("SCHEDULE_CONFIG_ID", schConfigId);
			dO.addRow(schSettingsRow);
			per.add(dO);
		}
	}

	/**
	 * Returns an empty object when SchedulerUtil finds no config, and on an exception returns
	 * whatever had been filled in so far. Job inputs are looked up by the config's
	 * SCHEDULE_JOB_ID. Run times and STATUS are added only when those inputs carry a
	 * DISC_HISTORY_ID, and END_TIME only once the history row has one.
	 */
	public static JSONObject getScheduleDetails(Long appConfigId) {
		JSONObject schedulerConfig = new JSONObject();
		try {
			schedulerConfig = SchedulerUtil.getSchedulerConfig(appConfigId);
			if(schedulerConfig != null) {
				HashMap<String, String> jobInputs = APFDiscoverySchedulerHandler.getDiscScheduleImpl().getJobInputs(schedulerConfig.getLong("SCHEDULE_JOB_ID"));
				// With org.json, putting a null value removes the key, so when the inputs lack
				// SELECTED_OBJECTS the key is simply absent from the result.
				schedulerConfig.put("SELECTED_OBJECTS", jobInputs.get("SELECTED_OBJECTS"));
				if(jobInputs.containsKey("DISC_HISTORY_ID")) {
					long discHistoryId = Long.parseLong(jobInputs.get("DISC_HISTORY_ID"));
					Row discHistoryRow = APFDiscUtil.getDiscHistoryRow(discHistoryId);
					// START_TIME is dereferenced here without a null check, so a null
					// START_TIME throws.
					schedulerConfig.put("SCHEDULER_START_TIME", APFDateTimeUtil.getDateTime(discHistoryRow.getLong("START_TIME").longValue(), "M/d/yyyy 'at' h:mm:ss a"));
					if(discHistoryRow.getLong("END_TIME") != null) {
						schedulerConfig.put("SCHEDULER_END_TIME", APFDateTimeUtil.getDateTime(discHistoryRow.getLong("END_TIME").longValue(), "M/d/yyyy 'at' h:mm:ss a"));
					}
					schedulerConfig.put("SCHEDULER_STATUS", discHistoryRow.getLong("STATUS"));
				}
			} else {
				return new JSONObject();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getScheduleDetails :: " + e);
		}
		return schedulerConfig;
	}

	/**
	 * The lookup runs on every call, so callers get whatever implementation is registered under
	 * APF_DISC_SCHEDULER_IMPL at that moment.
	 */
	public static APFDiscSchedulerInterface getDiscScheduleImpl() throws Exception {
		return (APFDiscSchedulerInterface)ObjectFactory.getInstance().getImpl("APF_DISC_SCHEDULER_IMPL", new boolean[0]);
	}
}
