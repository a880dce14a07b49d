package com.calvodex.rmp.workdrive.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * WorkDrive accounts (RMPWDAccountConfiguration), one per team.
 */
public class WDAccountUtil
{
	private static final String ACCOUNT_TABLE = "RMPWDAccountConfiguration";

	/** Team name of the account as pages and audit entries show it; empty when there is no such account. */
	public static String getAccountNameForUI(long accountId)
	{
		// Errors are logged and then give an empty name, as a missing account does.
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
			if (!dataObject.isEmpty())
			{
				Object teamName = dataObject.getFirstRow(ACCOUNT_TABLE).get("TEAM_NAME");
				// A null TEAM_NAME also gives an empty name.
				return teamName == null ? "" : teamName.toString();
			}
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return "";
	}

	/**
	 * Whether a backup of one of the account's schedules (RMPWDBackupSchedules) is running now, i.e.
	 * is enumerating the account's folders (RMPWDBackupOperations BACKUP_STATUS -1 or -2).
	 */
	public static boolean hasRunningEnumerations(long accountId) throws Exception
	{
		DataObject schedules = CommonUtil.getPersistence().get("RMPWDBackupSchedules", new Criteria(Column.getColumn("RMPWDBackupSchedules", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		ArrayList<Object> backupIds = new ArrayList<>();
		for (Iterator<?> rows = schedules.getRows("RMPWDBackupSchedules"); rows.hasNext();)
		{
			backupIds.add(((Row) rows.next()).get("BACKUP_ID"));
		}
		// No schedules means no runs. The IN query is built only over at least one id.
		if (backupIds.isEmpty())
		{
			return false;
		}
		Criteria running = new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_ID"), backupIds.toArray(), QueryConstants.IN)
				.and(new Criteria(Column.getColumn("RMPWDBackupOperations", "BACKUP_STATUS"), new Integer[] { -1, -2 }, QueryConstants.IN));
		return !CommonUtil.getPersistence().get("RMPWDBackupOperations", running).isEmpty();
	}
}
