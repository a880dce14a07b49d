package com.calvodex.rmp.esarchive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.tables.AZURE_OBJ_BACKUP_DATA;
import com.calvodex.rmp.tables.AZURE_RELATIONS_BACKUP_DATA;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Archiving of the full backups of an Azure AD tenant: the data of a full backup is in the object
 * and relation backup indices of the tenant and full backup (the full backup's OPERATION_ID).
 */
public class AzureBackupArchive extends BackupArchive implements Runnable {

	public AzureBackupArchive(long tenantId) {
		super(tenantId, ArchiveConstants.ArchiveModule.AzureAD.ordinal());
	}

	@Override
	protected String[] getIndices(long fullBackupId) {
		return new String[] { AZURE_OBJ_BACKUP_DATA.getIndexName(domainId, fullBackupId), AZURE_RELATIONS_BACKUP_DATA.getIndexName(domainId, fullBackupId) };
	}

	/**
	 * Archives the tenant's completed initial and full backups that are still live, except the
	 * latest one, which stays live.
	 */
	@Override
	public void run() {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AzureFullbackupInfo"));
			query.addSelectColumn(Column.getColumn("AzureFullbackupInfo", "*"));
			// Descending OPERATION_ID puts the latest full backup first.
			query.addSortColumn(new SortColumn("AzureFullbackupInfo", "OPERATION_ID", false));
			query.addJoin(new Join("AzureFullbackupInfo", "AzureOperations", new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN));
			// Rows must belong to this tenant, be an initial or full backup, and have an operation
			// that completed, completed with warnings or completed for rollback.
			Criteria criteria = new Criteria(Column.getColumn("AzureFullbackupInfo", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "BACKUP_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), QueryConstants.EQUAL)
							.or(Column.getColumn("AzureFullbackupInfo", "BACKUP_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED.ordinal(), QueryConstants.EQUAL)
							.or(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal(), QueryConstants.EQUAL)
							.or(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(), QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator<?> rows = dataObject.getRows("AzureFullbackupInfo");
			// The latest matching backup is skipped so it stays live. With no rows, nothing is
			// archived.
			if (rows.hasNext()) {
				rows.next();
			}
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// This STATUS comes from the full-backup row and holds the archive state, not the
				// operation's status.
				int status = ((Number) row.get("STATUS")).intValue();
				// Only backups still live or read-only are archived. Ones already in any other
				// state are left alone.
				if (status == ArchiveConstants.FullbackupStatus.Live.getId() || status == ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId()
						|| status == ArchiveConstants.FullbackupStatus.ReadOnly.getId()) {
					doArchive(((Number) row.get("OPERATION_ID")).longValue(), false);
				}
			}
		} catch (Exception e) {
			// One failure ends the run for the tenant. Backups after it wait for the next run.
			logger.severe("Exception in AzureBackupArchive.run, tenant " + domainId + " : " + LogWriter.getStackTrace(e));
		}
	}
	/** Archive statistics (see BackupArchive.getArchiveStats) of every tenant. */
	public static JSONObject getArchiveStats() {
		// Null tenant list means every tenant.
		return getArchiveStats(ArchiveConstants.ArchiveModule.AzureAD.ordinal(), null);
	}

	/** The full backups (see BackupArchive.getFullBackups) of the request's domainId (tenant), or of every tenant, under "data". */
	public static JSONObject getArchiveTableData(JSONObject params) {
		return new JSONObject().put("data", getFullBackups(ArchiveConstants.ArchiveModule.AzureAD.ordinal(), getTenantIds(params), null));
	}

	/** As getArchiveTableData, only the full backups whose STATUS is in the request's status array. */
	public static JSONObject getArchiveFilteredData(JSONObject params) {
		return new JSONObject().put("data", getFullBackups(ArchiveConstants.ArchiveModule.AzureAD.ordinal(), getTenantIds(params), getStatuses(params)));
	}

	private static List<Long> getTenantIds(JSONObject params) {
		// Without domainId, null asks for every tenant. Unlike the Active Directory side, no
		// delegation is checked.
		return params.has("domainId") ? Collections.singletonList(params.getLong("domainId")) : null;
	}
}
