package com.calvodex.rmp.workdrive.operationshistory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Restore and download history of a WorkDrive account (RMPWDRestoreOperations) and the recent
 * backups and restores shown in the footer.
 */
public class WDOperationsHistoryServer
{
	private static final String RESTORE_TABLE = "RMPWDRestoreOperations";
	private static final String BACKUP_OPERATION_TABLE = "RMPWDBackupOperations";
	private static final String SCHEDULE_TABLE = "RMPWDBackupSchedules";

	/** Restore status asked to stop; the running restore ends on seeing it. */
	private static final int STATUS_STOPPING = -4;

	/** Number of backups and of restores listed in the footer. */
	private static final int FOOTER_SIZE = 5;

	/** Restores (not downloads) of the account ACCOUNT_ID, newest first, paged by FROM and SIZE. */
	public static WDResponse getRestoreHistory(JSONObject params) throws Exception
	{
		WDResponse result = new WDResponse();
		SelectQuery query = new SelectQueryImpl(Table.getTable(RESTORE_TABLE));
		query.addSelectColumn(Column.getColumn(RESTORE_TABLE, "*"));
		// A missing ACCOUNT_ID becomes -1, so only rows stored with ACCOUNT_ID -1 match.
		// OPERATION_ID holds the WDOperationType ordinal, so reordering that enum changes which
		// rows count as restores.
		query.setCriteria(new Criteria(Column.getColumn(RESTORE_TABLE, "ACCOUNT_ID"), params.optLong("ACCOUNT_ID", -1L), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(RESTORE_TABLE, "OPERATION_ID"), WDConstants.WDOperationType.RESTORE.ordinal(), QueryConstants.EQUAL)));
		// isAsc defaults to false, giving newest first.
		query.addSortColumn(new SortColumn(RESTORE_TABLE, "RESTORE_TIME", params.optBoolean("isAsc", false)));
		// A SIZE that is absent, zero or negative means no paging: every row is returned and
		// totalRows is their count.
		int size = params.optInt("SIZE");
		int totalRows = -1;
		if (size > 0)
		{
			// This count runs before setRange so it sees every matching row. Moving it after the
			// range would count only one page.
			totalRows = rows(CommonUtil.getPersistence().get(query), RESTORE_TABLE).length();
			// FROM defaults to 0, the first row.
			query.setRange(new Range(params.optInt("FROM"), size));
		}
		JSONArray operations = rows(CommonUtil.getPersistence().get(query), RESTORE_TABLE);
		result.put("OPERATIONS", operations);
		result.put("totalRows", totalRows < 0 ? operations.length() : totalRows);
		return result.success();
	}

	/** The latest backups (BACKUPS) and restores (RESTORES) of the account ACCOUNT_ID. */
	public static WDResponse getOperationsHistoryForFooter(JSONObject params) throws Exception
	{
		WDResponse result = new WDResponse();
		// Unlike getRestoreHistory, a missing ACCOUNT_ID throws here.
		long accountId = params.getLong("ACCOUNT_ID");

		SelectQuery backups = new SelectQueryImpl(Table.getTable(BACKUP_OPERATION_TABLE));
		backups.addSelectColumn(Column.getColumn(BACKUP_OPERATION_TABLE, "*"));
		// Backup operations reach the account only through their schedule; an operation whose
		// BACKUP_ID has no schedule row is left out.
		backups.addJoin(new Join(BACKUP_OPERATION_TABLE, SCHEDULE_TABLE, new String[] { "BACKUP_ID" }, new String[] { "BACKUP_ID" }, Join.INNER_JOIN));
		backups.setCriteria(new Criteria(Column.getColumn(SCHEDULE_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		backups.addSortColumn(new SortColumn(BACKUP_OPERATION_TABLE, "BACKUP_TIME", false));
		backups.setRange(new Range(0, FOOTER_SIZE));

		SelectQuery restores = new SelectQueryImpl(Table.getTable(RESTORE_TABLE));
		restores.addSelectColumn(Column.getColumn(RESTORE_TABLE, "*"));
		// There is no OPERATION_ID filter, so downloads are listed among RESTORES.
		restores.setCriteria(new Criteria(Column.getColumn(RESTORE_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		restores.addSortColumn(new SortColumn(RESTORE_TABLE, "RESTORE_TIME", false));
		restores.setRange(new Range(0, FOOTER_SIZE));

		result.put("BACKUPS", rows(CommonUtil.getPersistence().get(backups), BACKUP_OPERATION_TABLE));
		result.put("RESTORES", rows(CommonUtil.getPersistence().get(restores), RESTORE_TABLE));
		return result.success();
	}

	/** Marks a running restore as stopping; failed when it is not running. */
	public static WDResponse stopRestore(long restoreIdentifier) throws Exception
	{
		WDResponse result = new WDResponse();
		DataObject dataObject = CommonUtil.getPersistence().get(RESTORE_TABLE, new Criteria(Column.getColumn(RESTORE_TABLE, "RESTORE_IDENTIFIER"), restoreIdentifier, QueryConstants.EQUAL));
		if (dataObject.isEmpty())
		{
			return result.failed();
		}
		Row row = dataObject.getFirstRow(RESTORE_TABLE);
		Object status = row.get("STATUS");
		// Only -1 and -2 are treated as running. A restore already at -4, a finished one, or one
		// with no status is refused.
		if (status == null || (((Number) status).intValue() != -1 && ((Number) status).intValue() != -2))
		{
			return result.failed();
		}
		row.set("STATUS", STATUS_STOPPING);
		dataObject.updateRow(row);
		// updateRow only changes the in-memory DataObject; this call writes it to the table.
		CommonUtil.getPersistence().update(dataObject);
		WDUtil.getLogger().logInfo("Restore " + restoreIdentifier + " asked to stop");
		return result.success();
	}

	/** The operation RESTORE_IDENTIFIER (a download is kept as a restore operation) with its STATUS. */
	public static WDResponse getDownloadStatus(JSONObject params) throws Exception
	{
		WDResponse result = new WDResponse();
		DataObject dataObject = CommonUtil.getPersistence().get(RESTORE_TABLE, new Criteria(Column.getColumn(RESTORE_TABLE, "RESTORE_IDENTIFIER"), params.getLong("RESTORE_IDENTIFIER"), QueryConstants.EQUAL));
		if (dataObject.isEmpty())
		{
			return result.failed();
		}
		// When several rows share the identifier, the first is reported.
		JSONObject operation = rows(dataObject, RESTORE_TABLE).getJSONObject(0);
		result.put("DOWNLOAD_DETAILS", operation);
		result.put("STATUS_CODE", operation.opt("STATUS"));
		return result.success();
	}

	private static JSONArray rows(DataObject dataObject, String tableName)
	{
		JSONArray rows = JSONUtil.getTableDataAsJSON(dataObject, tableName);
		// A null table result becomes an empty array, so callers can call length() and read
		// entries without a null check.
		return rows == null ? new JSONArray() : rows;
	}
}
