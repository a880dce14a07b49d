/*
 * Implements the discovery scheduler hooks over the scheduler tables. It finds a schedule's id by
 * name and reads the default inputs of the task instance linked to a schedule. It also deletes a
 * cloud account's data sync and full data sync schedules. Each schedule name is a fixed prefix
 * plus the account id, so for account 42 the names are DATA_SYNC_SCHEDULER_42 and
 * FULL_DATA_SYNC_SCHEDULER_42. Errors in removeScheduler and getTaskInstanceId are logged and not
 * thrown.
 */
package com.calvodex.wsmfw.apf.discovery.onpremise.service.sync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.discovery.sync.scheduler.APFDiscSchedulerInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class APFDiscoverySchedulerImpl implements APFDiscSchedulerInterface {
	private static final Logger LOGGER = Logger.getLogger(APFDiscoverySchedulerImpl.class.getName());
	private static final String DATA_SYNC_SCHEDULER = "DATA_SYNC_SCHEDULER_";
	private static final String FULL_DATA_SYNC_SCHEDULER = "FULL_DATA_SYNC_SCHEDULER_";

	@Override
	public long getTaskEngineJobId(String scheduleName) throws Exception {
		// -1 means no schedule row has this name. When several rows match, the first row's
		// SCHEDULE_ID is used.
		long jobId = -1;
		Persistence persistence = DBHandler.getPersistenceLiteObject();
		Criteria cri = new Criteria(Column.getColumn("schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
		SelectQuery sQ = new SelectQueryImpl(Table.getTable("schedule"));
		sQ.addSelectColumn(Column.getColumn("schedule", "*"));
		sQ.setCriteria(cri);
		DataObject dO = persistence.get(sQ);
		if (!dO.isEmpty()) {
			jobId = (Long) dO.getFirstRow("schedule").get("SCHEDULE_ID");
		}
		return jobId;
	}

	@Override
	public HashMap<String, String> getJobInputs(Long jobId) throws Exception {
		Persistence persistence = DBHandler.getPersistenceLiteObject();
		SelectQuery sQ = new SelectQueryImpl(Table.getTable("Default_Task_Input"));
		sQ.addSelectColumn(Column.getColumn("Default_Task_Input", "*"));
		sQ.setCriteria(new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), getTaskInstanceId(jobId), QueryConstants.EQUAL));
		com.adventnet.persistence.DataObject dataObject1 = persistence.get(sQ);
		Iterator<?> itr = dataObject1.getRows("Default_Task_Input");
		HashMap<String, String> defaultInputs = new HashMap<>();
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			defaultInputs.put((String) row.get("VARIABLE_NAME"), (String) row.get("VARIABLE_VALUE"));
		}
		return defaultInputs;
	}
	
	/**
	 * Returns null when no Task_Input row matches the schedule id or when the query fails. A
	 * failure is only logged at INFO level.
	 */
	private static Long getTaskInstanceId(Long scheduleID) {
		Long taskID = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
			DataObject taskInputDO = CommonUtil.getPersistence().get("Task_Input", criteria);
			if (!taskInputDO.isEmpty()) {
				Row row = taskInputDO.getRow("Task_Input");
				taskID = (Long) row.get("INSTANCE_ID");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, " ", e);
		}
		return taskID;
	}

	@Override
	public void setJobInputs(HashMap<String, String> jobInputs) {

	}

	@Override
	public void removeScheduler(String cloudAccountId) {
		try {
			// One array collects the task ids given to deleteSchedule. Nothing is deleted when
			// neither schedule is found.
			JSONArray taskIds = new JSONArray();
			String scheduleName = DATA_SYNC_SCHEDULER + cloudAccountId;
			String fullSyncScheduleName = FULL_DATA_SYNC_SCHEDULER + cloudAccountId;
			Long taskId = SchedulerUtil.getTaskId(scheduleName);
			Long fullSyncTaskId = SchedulerUtil.getTaskId(fullSyncScheduleName);
			// When both schedules exist, their tasks are deleted in one call. When only one of
			// them exists, its task is deleted alone.
			if (taskId != null && fullSyncTaskId != null) {
				SchedulerUtil.deleteSchedule(taskIds.put(taskId).put(fullSyncTaskId));
			} else if (fullSyncTaskId != null) {
				SchedulerUtil.deleteSchedule(taskIds.put(fullSyncTaskId));
			} else if (taskId != null) {
				SchedulerUtil.deleteSchedule(taskIds.put(taskId));
			}
		} catch (Exception e) {
			// The exception is swallowed, so the caller can't tell whether the schedules were
			// removed.
			LOGGER.log(Level.SEVERE, "Exception in removeScheduler", e);
		}
	}
}
