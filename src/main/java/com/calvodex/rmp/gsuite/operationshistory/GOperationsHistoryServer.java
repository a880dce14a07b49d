package com.calvodex.rmp.gsuite.operationshistory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.dashboard.GoogleDashboardServer;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

import org.json.JSONObject;

/**
 * Restore history of a Google Workspace account (RMPGSuiteRestoreOperation) and the recent
 * backups and restores shown in the footer.
 */
public class GOperationsHistoryServer
{
	private static final String RESTORE_TABLE = "RMPGSuiteRestoreOperation";

	/** Restore status asked to stop; the running restore ends on seeing it. */
	private static final int STATUS_STOPPING = -4;

	/** Restores of the account ACCOUNT_ID (or DOMAIN_ID), newest first, paged by FROM and SIZE. */
	public static GResponse getRestoreHistory(JSONObject params)
	{
		// The dashboard query reads DOMAIN_ID. The caller's params are changed in place, and
		// DOMAIN_ID is -1 when neither key is given.
		if (!params.has("DOMAIN_ID"))
		{
			params.put("DOMAIN_ID", params.optLong("ACCOUNT_ID", -1L));
		}
		return GoogleDashboardServer.getGWRestoreOperations(params);
	}

	/** The latest backups and restores of the account ACCOUNT_ID, as alertsList. */
	public static GResponse getOperationsHistoryForFooter(JSONObject params)
	{
		// Throws when ACCOUNT_ID is missing; that is not caught here.
		String accountName = GAccountUtil.getAccountName(params.getLong("ACCOUNT_ID"));
		// An unknown account fails here instead of reaching the dashboard with a null name.
		if (accountName == null)
		{
			return new GResponse().failed();
		}
		return GoogleDashboardServer.getGWRecentActions(accountName);
	}

	/** Marks a running restore as stopping; failed when it is not running. */
	public static GResponse stopRestore(long restoreIdentifier) throws Exception
	{
		GResponse result = new GResponse();
		DataObject dataObject = CommonUtil.getPersistence().get(RESTORE_TABLE, new Criteria(Column.getColumn(RESTORE_TABLE, "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL));
		if (dataObject.isEmpty())
		{
			return result.failed();
		}
		Row row = dataObject.getFirstRow(RESTORE_TABLE);
		Object status = row.get("STATUS");
		// Only STATUS -1 (running, as GRestoreCollector writes it) or -2 can be stopped. A null,
		// finished or already stopping restore fails, so a second stop request fails.
		if (status == null || (((Number) status).intValue() != -1 && ((Number) status).intValue() != -2))
		{
			return result.failed();
		}
		// GRestoreCollector reads the status every 10 seconds and terminates the restore when it
		// finds -4.
		row.set("STATUS", STATUS_STOPPING);
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
		GUtil.getLogger().logInfo("Restore " + restoreIdentifier + " asked to stop");
		return result.success();
	}
}
