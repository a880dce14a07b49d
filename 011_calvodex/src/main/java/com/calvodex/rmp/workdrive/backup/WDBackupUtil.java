package com.calvodex.rmp.workdrive.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.workdrive.account.WDAccountUtil;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.HashMap;

/**
 * WorkDrive backup schedules (RMPWDBackupSchedules).
 */
public class WDBackupUtil
{
	private static final String SCHEDULE_TABLE = "RMPWDBackupSchedules";

	/** The schedule's row of RMPWDBackupSchedules; an empty DataObject when there is none. */
	public static DataObject getBackupScheduleObject(long backupId) throws Exception
	{
		return CommonUtil.getPersistence().get(SCHEDULE_TABLE, new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
	}

	/**
	 * Every column of the schedule, with the team name of its account as ACCOUNT_NAME; empty when
	 * there is no such schedule.
	 */
	public static HashMap<String, Object> getBackupScheduleDetails(long backupId)
	{
		HashMap<String, Object> details = new HashMap<>();
		try
		{
			DataObject dataObject = getBackupScheduleObject(backupId);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
				for (Object column : row.getColumns())
				{
					Object value = row.get((String) column);
					if (value != null)
					{
						details.put((String) column, value);
					}
				}
				Object accountId = row.get("ACCOUNT_ID");
				if (accountId != null)
				{
					details.put("ACCOUNT_NAME", WDAccountUtil.getAccountNameForUI(((Number) accountId).longValue()));
				}
			}
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return details;
	}
}
