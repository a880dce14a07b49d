package com.calvodex.rmp.gsuite.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.util.HashMap;

/**
 * Google Workspace backup schedules (RMPGSuiteBackupSchedule) and their runs
 * (RMPGSuiteBackupOperation).
 */
public class GBackupUtil
{
	private static final String SCHEDULE_TABLE = "RMPGSuiteBackupSchedule";
	private static final String OPERATION_TABLE = "RMPGSuiteBackupOperation";

	/**
	 * Every column of the schedule, with the name of its account as ACCOUNT_NAME; empty when there
	 * is no such schedule.
	 */
	public static HashMap<String, Object> getBackupScheduleDetails(long backupId)
	{
		HashMap<String, Object> details = new HashMap<>();
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(SCHEDULE_TABLE, new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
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
					String accountName = GAccountUtil.getAccountName(((Number) accountId).longValue());
					if (accountName != null)
					{
						details.put("ACCOUNT_NAME", accountName);
					}
				}
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return details;
	}

	/** A column of the backup run with the identifier; null when there is no such run. */
	public static Object getBackupDetails(long backupIdentifier, String columnName)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
			if (!dataObject.isEmpty())
			{
				return dataObject.getFirstRow(OPERATION_TABLE).get(columnName);
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}
}
