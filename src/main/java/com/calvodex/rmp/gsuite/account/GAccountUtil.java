package com.calvodex.rmp.gsuite.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

/**
 * Google Workspace accounts (RMPGSuiteAccountConfiguration): a domain, or an e-mail address for an
 * account added by its user.
 */
public class GAccountUtil
{
	private static final String ACCOUNT_TABLE = "RMPGSuiteAccountConfiguration";

	/** Domain or e-mail address of the account; null when there is no such account. */
	public static String getAccountName(long accountId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(ACCOUNT_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(ACCOUNT_TABLE, criteria);
			if (!dataObject.isEmpty())
			{
				// The account's name is kept in USER_ID.
				Object userId = dataObject.getFirstRow(ACCOUNT_TABLE).get("USER_ID");
				return userId == null ? null : userId.toString();
			}
		}
		catch (Exception e)
		{
			// An error is logged and gives null, the same as a missing account.
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}

	/** The account name as pages and audit entries show it; empty when there is no such account. */
	public static String getAccountNameForUI(long accountId)
	{
		String accountName = getAccountName(accountId);
		return accountName == null ? "" : accountName;
	}

	/**
	 * Sets the account's automation settings (RMPGSuiteBackupAutomationSettings): the schedule new
	 * users are added to (none when backupId is null) and whether users deleted in the domain are
	 * removed from the schedules.
	 */
	public static GResponse updateBackupAutomationSettings(long accountId, Long backupId, boolean removeDeletedUsers) throws Exception
	{
		String table = "RMPGSuiteBackupAutomationSettings";
		// Upsert: at most one settings row per account, updated if present, otherwise added.
		DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		boolean exists = !dataObject.isEmpty();
		if (!exists)
		{
			dataObject = new WritableDataObject();
		}
		Row row = exists ? dataObject.getFirstRow(table) : new Row(table);
		row.set("ACCOUNT_ID", accountId);
		// A null backupId is stored as null, which clears the schedule.
		row.set("BACKUP_ID", backupId);
		row.set("REMOVE_DELETED_USERS", removeDeletedUsers);
		if (exists)
		{
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
		else
		{
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
		return new GResponse().success();
	}
}
