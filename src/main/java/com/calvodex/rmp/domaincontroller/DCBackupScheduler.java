package com.calvodex.rmp.domaincontroller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;

import java.sql.Timestamp;

/**
 * The backup schedules of the domain controllers: the SCHEDULE_ID of a DC's configuration
 * (RMPDCBackupConfiguration) names its schedule in the task engine.
 */
public class DCBackupScheduler {

	/** When the DC's scheduled backup runs next (Task_Input.SCHEDULE_TIME); null when it has no schedule. */
	public static Timestamp getNextBackupSchedule(long dcId) {
		try {
			String table = DCBackupConfiguration.CONFIGURATION_TABLE;
			DataObject configuration = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "DC_ID"), dcId, QueryConstants.EQUAL));
			// No configuration row, or a null SCHEDULE_ID, means the DC has no schedule.
			if (configuration.isEmpty() || configuration.getFirstRow(table).get("SCHEDULE_ID") == null) {
				return null;
			}
			Object scheduleId = configuration.getFirstRow(table).get("SCHEDULE_ID");
			// A schedule with no Task_Input row also gives null.
			DataObject taskInput = CommonUtil.getPersistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			if (!taskInput.isEmpty()) {
				// The cast needs SCHEDULE_TIME to be a Timestamp; anything else throws here, is
				// logged and gives null.
				return (Timestamp) taskInput.getFirstRow("Task_Input").get("SCHEDULE_TIME");
			}
		} catch (Exception e) {
			LogWriter.bmr.severe("Exception at DCBackupScheduler.getNextBackupSchedule: " + e.getMessage());
		}
		return null;
	}
}
