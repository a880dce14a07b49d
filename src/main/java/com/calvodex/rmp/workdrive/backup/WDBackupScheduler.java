package com.calvodex.rmp.workdrive.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

/**
 * The scheduler tasks (Scheduled_Task) of WorkDrive backup schedules.
 */
public class WDBackupScheduler
{
	/**
	 * ADMIN_STATUS of the schedule's task: 3 enabled, 4 disabled; -1 when the schedule has no
	 * task.
	 */
	public static int getEnableDisableScheduleStatus(long scheduleId) throws Exception
	{
		DataObject dataObject = CommonUtil.getPersistence().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		if (dataObject.isEmpty())
		{
			return -1;
		}
		// The cast unboxes ADMIN_STATUS, so a null status throws NullPointerException instead of
		// returning a value. When several tasks share the schedule, only the first row counts.
		return (Integer) dataObject.getFirstRow("Scheduled_Task").get("ADMIN_STATUS");
	}
}
