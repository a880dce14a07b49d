package com.calvodex.rmp.esarchive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Archiving of full backups: the Elasticsearch snapshot repository the archives are written to,
 * the retention settings of each module (ArchiveModule ordinal), where a full backup's data is
 * (FullbackupStatus) and the audit of archive actions.
 */
public class BackupArchive {

	public static Logger logger = LogWriter.esArchive;

	private static final String LIVE_RETENTION_PARAM = "RMP_ARCHIVE_LIVE_RETENTION_";
	private static final String ARCHIVE_RETENTION_PARAM = "RMP_ARCHIVE_RETENTION_";

	/** The snapshot repository (at RmpPaths.ES_ARCHIVE_DIR) the archives are written to. */
	protected static final String SNAPSHOT_REPOSITORY = "RMPArchiveRepository";
	private static final String ARCHIVE_INFO_TABLE = "RMPBackupArchiveInfo";

	/** Domain (tenant for Azure AD) whose full backups are archived; -1 for the settings only. */
	protected long domainId = -1L;
	/** ArchiveModule ordinal of the backups. */
	protected int moduleId;
	/** Bytes archived since the last clearArchiveFileSize. */
	protected long archiveFileSize = 0L;

	public BackupArchive() {
	}

	protected BackupArchive(long domainId, int moduleId) {
		this.domainId = domainId;
		this.moduleId = moduleId;
	}

	/**
	 * The module's retention settings: liveRetention (how long a full backup stays live) and
	 * archiveRetention (how long its archive is kept); 0 when not set.
	 */
	public static JSONObject getArchiveRetention(int moduleId) {
		JSONObject retention = new JSONObject();
		retention.put("liveRetention", getIntParam(LIVE_RETENTION_PARAM + moduleId));
		retention.put("archiveRetention", getIntParam(ARCHIVE_RETENTION_PARAM + moduleId));
		return retention;
	}

	/** Saves the module's retention settings; status is "Success" or "Failed". */
	public JSONObject saveArchiveRetention(int liveRetention, int archiveRetention, int moduleId) {
		JSONObject result = new JSONObject();
		try {
			GeneralUtil.setSystemParamsValue(LIVE_RETENTION_PARAM + moduleId, liveRetention);
			GeneralUtil.setSystemParamsValue(ARCHIVE_RETENTION_PARAM + moduleId, archiveRetention);
			result.put("status", ArchiveConstants.Status.Success.name());
		} catch (Exception e) {
			logger.severe("Exception in BackupArchive.saveArchiveRetention : " + LogWriter.getStackTrace(e));
			result.put("status", ArchiveConstants.Status.Failed.name());
		}
		return result;
	}

	private static int getIntParam(String key) {
		String value = GeneralUtil.getSystemParamsValue(key);
		// An unset or empty value reads as 0; a non-numeric value throws NumberFormatException to
		// the caller.
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	/**
	 * STATUS (FullbackupStatus id) of the full backup: RMPFullBackupInfo by FULLBACKUP_ID, or for
	 * Azure AD AzureFullbackupInfo by OPERATION_ID; Live when the backup is not found.
	 */
	public static int getBackupLiveStatus(long fullBackupId, boolean isAzure) {
		String tableName = isAzure ? "AzureFullbackupInfo" : "RMPFullBackupInfo";
		String idColumn = isAzure ? "OPERATION_ID" : "FULLBACKUP_ID";
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, idColumn), fullBackupId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Object status = dataObject.getFirstRow(tableName).get("STATUS");
				if (status != null) {
					return ((Number) status).intValue();
				}
			}
		} catch (Exception e) {
			logger.severe("Exception in BackupArchive.getBackupLiveStatus : " + LogWriter.getStackTrace(e));
		}
		// Live is also returned on a lookup error, so callers treat an unknown backup as live.
		return ArchiveConstants.FullbackupStatus.Live.getId();
	}

	/**
	 * Registers the file system snapshot repository at the path with Elasticsearch unless a
	 * repository of that name is registered; the path is added to path.repo of the nodes first.
	 */
	public static void checkAndRegisterSnapshotRepository(String repositoryName, String repositoryPath) {
		try {
			try {
				ESHandler.getLowLevelRestClient().performRequest(new Request("GET", "/_snapshot/" + repositoryName));
				logger.info("Snapshot repository " + repositoryName + " is registered");
				return;
			} catch (ResponseException e) {
				// The low-level client throws ResponseException for error statuses. 404 means the
				// repository is not registered; any other error is rethrown, logged below, and
				// nothing is registered.
				if (e.getResponse().getStatusLine().getStatusCode() != 404) {
					throw e;
				}
			}
			// Elasticsearch rejects an fs repository whose location is not listed in path.repo, so
			// the path is added first.
			BackupArchiveUtil.updateArchiveRepoInESConf(repositoryPath, false);
			JSONObject repository = new JSONObject().put("type", "fs").put("settings", new JSONObject().put("location", repositoryPath));
			Request put = new Request("PUT", "/_snapshot/" + repositoryName);
			put.setEntity(new NStringEntity(repository.toString(), ContentType.APPLICATION_JSON));
			ESHandler.getLowLevelRestClient().performRequest(put);
			logger.info("Snapshot repository " + repositoryName + " registered at " + repositoryPath);
		} catch (Exception e) {
			logger.severe("Exception in BackupArchive.checkAndRegisterSnapshotRepository : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Audit entry of an archive action of the technician on the domain (Azure AD tenant when
	 * isAzure): the activity id, its status and the parameters (e.g. rmp.archive.Archive_Name).
	 */
	public static void addArchiveAuditDetails(String loginName, boolean isAzure, int activityId, long domainId, String status, JSONObject auditParams) {
		try {
			JSONObject auditObject = new JSONObject();
			auditObject.put("TECHNICIAN_NAME", loginName);
			auditObject.put("MODULE_ID", isAzure ? RMPAuditHandler.AZURE_AD : RMPAuditHandler.ACTIVE_DIRECTORY);
			auditObject.put("CATEGORY_ID", RMPAuditHandler.RMP_BACKUP);
			auditObject.put("ACTIVITY_TYPE_ID", activityId);
			// For Azure AD the object is the archive name, so auditParams must not be null there,
			// or the entry is only logged as an exception; otherwise it is the domain's
			// DOMAIN_NAME.
			auditObject.put("ACTIVITY_OBJECT", isAzure ? auditParams.optString("rmp.archive.Archive_Name")
					: RMPDomainHandler.getDomainDetailsById(domainId).getProperty("DOMAIN_NAME"));
			auditObject.put("STATUS", status);
			// Parameters are nested under NORMAL.
			auditObject.put("AUDIT_PARAMS", auditParams == null ? null : new JSONObject().put("NORMAL", auditParams));
			RMPAuditHandler.fillAuditDetails(auditObject, false);
		} catch (Exception e) {
			logger.severe("Exception in BackupArchive.addArchiveAuditDetails : " + LogWriter.getStackTrace(e));
		}
	}
	/** The Elasticsearch indices that hold the data of the full backup. */
	protected String[] getIndices(long fullBackupId) {
		return new String[0];
	}

	/** Name of the archive (snapshot) of the full backup, e.g. ad_archive_5_12. */
	protected String getArchiveName(long fullBackupId) {
		// Azure AD uses the prefix azure_archive_, so domain 5 and full backup 12 give
		// azure_archive_5_12.
		return (moduleId == ArchiveConstants.ArchiveModule.AzureAD.ordinal() ? "azure_archive_" : "ad_archive_") + domainId + "_" + fullBackupId;
	}

	protected boolean isAzure() {
		return moduleId == ArchiveConstants.ArchiveModule.AzureAD.ordinal();
	}

	/**
	 * Archives the full backup: its indices are written to a snapshot in the archive repository
	 * and recorded in RMPBackupArchiveInfo; unless keepLiveData, the indices are then removed and
	 * the backup is marked Archived (Archived_And_ReadOnly when it was read-only).
	 */
	public boolean doArchive(Long fullBackupId, boolean keepLiveData) {
		// The same name is used to snapshot and to restore, so it must stay the same for a given
		// domain, module and full backup.
		String archiveName = getArchiveName(fullBackupId);
		String[] indices = getIndices(fullBackupId);
		logger.info("Archiving full backup " + fullBackupId + " of " + domainId + " as " + archiveName);
		boolean snapshotTaken = false;
		try {
			// Measured before the snapshot and before any index is deleted, since after deletion
			// the stats would be empty.
			long size = getIndicesSize(indices);
			// ignore_unavailable skips indices that no longer exist instead of failing the
			// snapshot; include_global_state false keeps cluster state out of the archive, so a
			// restore brings back only these indices.
			JSONObject body = new JSONObject().put("indices", String.join(",", indices)).put("ignore_unavailable", true).put("include_global_state", false);
			Request put = new Request("PUT", "/_snapshot/" + SNAPSHOT_REPOSITORY + "/" + archiveName);
			// Without wait_for_completion Elasticsearch answers before the snapshot ends, with no
			// snapshot state, and the check below would count that as a failure.
			put.addParameter("wait_for_completion", "true");
			put.setEntity(new NStringEntity(body.toString(), ContentType.APPLICATION_JSON));
			JSONObject response = new JSONObject(EntityUtils.toString(ESHandler.getLowLevelRestClient().performRequest(put).getEntity()));
			// PARTIAL, FAILED or a missing state all count as failure; only SUCCESS lets the live
			// data be removed.
			String state = response.optJSONObject("snapshot") == null ? null : response.getJSONObject("snapshot").optString("state");
			boolean success = "SUCCESS".equals(state);
			// The result is recorded before anything is deleted, so a Failed row never goes with
			// removed indices.
			saveArchiveInfo(fullBackupId, archiveName, success, size);
			if (!success) {
				logger.severe("Archive " + archiveName + " ended in state " + state);
				return false;
			}
			archiveFileSize += size;
			// Set before the deletions, so an exception while deleting does not overwrite the
			// Success row with Failed in the catch below.
			snapshotTaken = true;
			if (!keepLiveData) {
				for (String index : indices) {
					ESIndexer.deleteIndexWithRetry(index);
				}
				int status = getBackupLiveStatus(fullBackupId, isAzure());
				// Read-only is carried into the archived status: ReadOnly or Live_And_ReadOnly
				// becomes Archived_And_ReadOnly.
				boolean readOnly = status == ArchiveConstants.FullbackupStatus.ReadOnly.getId() || status == ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId();
				setBackupStatus(fullBackupId, readOnly ? ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly : ArchiveConstants.FullbackupStatus.Archived);
			}
			return true;
		} catch (Exception e) {
			logger.severe("Exception in BackupArchive.doArchive, FULLBACKUP_ID : " + fullBackupId + " : " + LogWriter.getStackTrace(e));
			// A Failed row is written only if no snapshot was taken and no earlier archive
			// succeeded, so a failed retry does not hide a good archive.
			if (!snapshotTaken && !isArchived(fullBackupId)) {
				saveArchiveInfo(fullBackupId, archiveName, false, 0L);
			}
		}
		return false;
	}

	/**
	 * Brings the archived full backup back to live: its indices are restored from the archive and
	 * the backup is marked Live (Live_And_ReadOnly when it was read-only). Returns 0 on success, 1
	 * when there is no archive or the restore failed.
	 */
	public int archiveRestore(String loginName, long fullBackupId) {
		String archiveName = getArchiveName(fullBackupId);
		logger.info("Restoring archive " + archiveName + " initiated by " + loginName);
		// Without a Success row there is nothing to restore from.
		if (!isArchived(fullBackupId)) {
			logger.severe("No archive of full backup " + fullBackupId + " of " + domainId);
			return 1;
		}
		try {
			// Same options as the snapshot. Elasticsearch will not restore over an open index of
			// the same name, so the live indices must be gone.
			JSONObject body = new JSONObject().put("indices", String.join(",", getIndices(fullBackupId))).put("ignore_unavailable", true).put("include_global_state", false);
			Request restore = new Request("POST", "/_snapshot/" + SNAPSHOT_REPOSITORY + "/" + archiveName + "/_restore");
			restore.addParameter("wait_for_completion", "true");
			restore.setEntity(new NStringEntity(body.toString(), ContentType.APPLICATION_JSON));
			// An error status throws ResponseException and the method returns 1 with the backup
			// status unchanged.
			ESHandler.getLowLevelRestClient().performRequest(restore);
			int status = getBackupLiveStatus(fullBackupId, isAzure());
			// Only Archived_And_ReadOnly maps back to Live_And_ReadOnly; any other status becomes
			// Live.
			setBackupStatus(fullBackupId, status == ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId()
					? ArchiveConstants.FullbackupStatus.Live_And_ReadOnly : ArchiveConstants.FullbackupStatus.Live);
			return 0;
		} catch (Exception e) {
			logger.severe("Exception in BackupArchive.archiveRestore, FULLBACKUP_ID : " + fullBackupId + " : " + LogWriter.getStackTrace(e));
		}
		return 1;
	}

	public void clearArchiveFileSize() {
		archiveFileSize = 0L;
	}

	/**
	 * Removes the live data of a full backup that has an archive (e.g. one brought back with
	 * archiveRestore), leaving it Archived; false when it has no archive or the removal failed.
	 */
	public static boolean deleteLiveBackup(long domainId, long fullBackupId, int moduleId) {
		// Every module other than AzureAD is handled as Active Directory.
		BackupArchive backupArchive = moduleId == ArchiveConstants.ArchiveModule.AzureAD.ordinal() ? new AzureBackupArchive(domainId) : new ADBackupArchive(domainId);
		// Live data is only removed when a successful archive exists to bring it back from.
		if (!backupArchive.isArchived(fullBackupId)) {
			logger.info("Full backup " + fullBackupId + " of " + domainId + " has no archive; its live data is kept");
			return false;
		}
		try {
			boolean deleted = true;
			for (String index : backupArchive.getIndices(fullBackupId)) {
				// &= keeps deleting the remaining indices after one fails; the result is false if
				// any deletion failed, yet the status below is still set to Archived.
				deleted &= ESIndexer.deleteIndexWithRetry(index);
			}
			int status = getBackupLiveStatus(fullBackupId, backupArchive.isAzure());
			boolean readOnly = status == ArchiveConstants.FullbackupStatus.ReadOnly.getId() || status == ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId();
			backupArchive.setBackupStatus(fullBackupId, readOnly ? ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly : ArchiveConstants.FullbackupStatus.Archived);
			return deleted;
		} catch (Exception e) {
			logger.severe("Exception in BackupArchive.deleteLiveBackup, FULLBACKUP_ID : " + fullBackupId + " : " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	/** Whether a successful archive of the full backup is recorded in RMPBackupArchiveInfo. */
	protected boolean isArchived(long fullBackupId) {
		try {
			Criteria criteria = getArchiveInfoCriteria(fullBackupId)
					.and(new Criteria(Column.getColumn(ARCHIVE_INFO_TABLE, "STATUS"), ArchiveConstants.Status.Success.ordinal(), QueryConstants.EQUAL));
			// A query error is logged and counts as not archived.
			return !CommonUtil.getPersistence().get(ARCHIVE_INFO_TABLE, criteria).isEmpty();
		} catch (Exception e) {
			logger.severe("Exception in BackupArchive.isArchived : " + LogWriter.getStackTrace(e));
		}
		return false;
	}

	private Criteria getArchiveInfoCriteria(long fullBackupId) {
		return new Criteria(Column.getColumn(ARCHIVE_INFO_TABLE, "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(ARCHIVE_INFO_TABLE, "MODULE_ID"), moduleId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn(ARCHIVE_INFO_TABLE, "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL));
	}

	/** Records the result of archiving the full backup (one row per domain, module and full backup). */
	private void saveArchiveInfo(long fullBackupId, String archiveName, boolean success, long size) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ARCHIVE_INFO_TABLE, getArchiveInfoCriteria(fullBackupId));
			// Upsert: one row per domain, module and full backup; a later attempt overwrites the
			// earlier result.
			Row row = dataObject.isEmpty() ? new Row(ARCHIVE_INFO_TABLE) : dataObject.getFirstRow(ARCHIVE_INFO_TABLE);
			row.set("DOMAIN_ID", domainId);
			row.set("MODULE_ID", moduleId);
			row.set("FULLBACKUP_ID", fullBackupId);
			row.set("ARCHIVE_NAME", archiveName);
			// Status is stored by ordinal, and isArchived and getFullBackups match on ordinal, so
			// reordering ArchiveConstants.Status changes the meaning of stored rows.
			row.set("STATUS", (success ? ArchiveConstants.Status.Success : ArchiveConstants.Status.Failed).ordinal());
			row.set("ARCHIVED_SIZE", size);
			// Time of the latest attempt, whether it succeeded or failed.
			row.set("ARCHIVED_TIME", new Timestamp(System.currentTimeMillis()));
			if (dataObject.isEmpty()) {
				dataObject.addRow(row);
			} else {
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			logger.severe("Exception in BackupArchive.saveArchiveInfo : " + LogWriter.getStackTrace(e));
		}
	}

	/** Sets STATUS of the full backup (RMPFullBackupInfo, or AzureFullbackupInfo for Azure AD). */
	protected void setBackupStatus(long fullBackupId, ArchiveConstants.FullbackupStatus status) throws Exception {
		String tableName = isAzure() ? "AzureFullbackupInfo" : "RMPFullBackupInfo";
		String idColumn = isAzure() ? "OPERATION_ID" : "FULLBACKUP_ID";
		UpdateQuery update = new UpdateQueryImpl(tableName);
		update.setCriteria(new Criteria(Column.getColumn(tableName, idColumn), fullBackupId, QueryConstants.EQUAL));
		// FullbackupStatus is stored by getId(), not by ordinal as the archive Status is.
		update.setUpdateColumn("STATUS", status.getId());
		CommonUtil.getPersistence().update(update);
	}

	/** Store size in bytes of the primaries of the indices that exist. */
	private static long getIndicesSize(String[] indices) throws Exception {
		Request stats = new Request("GET", "/" + String.join(",", indices) + "/_stats/store");
		// Indices that no longer exist are skipped rather than failing the request.
		stats.addParameter("ignore_unavailable", "true");
		JSONObject response = new JSONObject(EntityUtils.toString(ESHandler.getLowLevelRestClient().performRequest(stats).getEntity()));
		JSONObject all = response.optJSONObject("_all");
		if (all == null || all.optJSONObject("primaries") == null || all.getJSONObject("primaries").optJSONObject("store") == null) {
			return 0L;
		}
		// Primaries only, so replicas are not counted: a 1 GB index with one replica adds 1 GB.
		return all.getJSONObject("primaries").getJSONObject("store").optLong("size_in_bytes", 0L);
	}
	/**
	 * Per domain (tenant) of the module, keyed by its id: LIVE_COUNT and ARCHIVED_COUNT of its full
	 * backups (by STATUS) and ARCHIVED_SIZE, the bytes of its successful archives; all domains of the
	 * module when domainIds is null.
	 */
	protected static JSONObject getArchiveStats(int moduleId, List<Long> domainIds) {
		JSONObject stats = new JSONObject();
		JSONArray fullBackups = getFullBackups(moduleId, domainIds, null);
		for (int i = 0; i < fullBackups.length(); i++) {
			JSONObject fullBackup = fullBackups.getJSONObject(i);
			String domainKey = String.valueOf(fullBackup.get("DOMAIN_ID"));
			// The archived size is looked up once per domain, on that domain's first backup.
			if (!stats.has(domainKey)) {
				long archivedSize = 0L;
				try {
					archivedSize = BackupArchiveUtil.getTotalArchivedBackupSize(fullBackup.getLong("DOMAIN_ID"), moduleId);
				} catch (Exception e) {
					logger.severe("Exception in BackupArchive.getArchiveStats : " + LogWriter.getStackTrace(e));
				}
				stats.put(domainKey, new JSONObject().put("LIVE_COUNT", 0).put("ARCHIVED_COUNT", 0).put("ARCHIVED_SIZE", archivedSize));
			}
			// A missing STATUS counts as Live.
			int status = fullBackup.optInt("STATUS", ArchiveConstants.FullbackupStatus.Live.getId());
			// Only Archived and Archived_And_ReadOnly count as archived; every other status,
			// including read-only ones, counts as live.
			boolean archived = status == ArchiveConstants.FullbackupStatus.Archived.getId() || status == ArchiveConstants.FullbackupStatus.Archived_And_ReadOnly.getId();
			String countKey = archived ? "ARCHIVED_COUNT" : "LIVE_COUNT";
			stats.getJSONObject(domainKey).put(countKey, stats.getJSONObject(domainKey).getInt(countKey) + 1);
		}
		return stats;
	}

	/**
	 * The initial and full backups of the module's domains (all when domainIds is null), newest
	 * first, with the columns of their row, FULLBACKUP_ID (the OPERATION_ID for Azure AD) and, when
	 * archived, ARCHIVE_NAME, ARCHIVED_SIZE and ARCHIVED_TIME; only those whose STATUS is among
	 * statuses when that is given.
	 */
	protected static JSONArray getFullBackups(int moduleId, List<Long> domainIds, List<Integer> statuses) {
		JSONArray fullBackups = new JSONArray();
		boolean azure = moduleId == ArchiveConstants.ArchiveModule.AzureAD.ordinal();
		String tableName = azure ? "AzureFullbackupInfo" : "RMPFullBackupInfo";
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			// false sorts descending, giving newest first; both tables are sorted on OPERATION_ID.
			query.addSortColumn(new SortColumn(tableName, "OPERATION_ID", false));
			Integer[] backupTypes = azure ? new Integer[] { AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal() }
					: new Integer[] { BackupType.InitBackup.ordinal(), BackupType.Fullbackup.ordinal() };
			Criteria criteria = new Criteria(Column.getColumn(tableName, "BACKUP_TYPE"), backupTypes, QueryConstants.IN);
			if (domainIds != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_ID"), domainIds.toArray(), QueryConstants.IN));
			}
			if (statuses != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, "STATUS"), statuses.toArray(), QueryConstants.IN));
			}
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// All archive rows of the module are read once and matched in memory, instead of one
			// query per backup.
			DataObject archives = CommonUtil.getPersistence().get(ARCHIVE_INFO_TABLE,
					new Criteria(Column.getColumn(ARCHIVE_INFO_TABLE, "MODULE_ID"), moduleId, QueryConstants.EQUAL));
			for (Iterator<?> rows = dataObject.getRows(tableName); rows.hasNext();) {
				Row row = (Row) rows.next();
				JSONObject fullBackup = new JSONObject();
				for (Object column : row.getColumns()) {
					fullBackup.put(column.toString(), row.get(column.toString()));
				}
				Object fullBackupId = azure ? row.get("OPERATION_ID") : row.get("FULLBACKUP_ID");
				fullBackup.put("FULLBACKUP_ID", fullBackupId);
				Criteria archiveCriteria = new Criteria(Column.getColumn(ARCHIVE_INFO_TABLE, "DOMAIN_ID"), row.get("DOMAIN_ID"), QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn(ARCHIVE_INFO_TABLE, "FULLBACKUP_ID"), fullBackupId, QueryConstants.EQUAL))
						.and(new Criteria(Column.getColumn(ARCHIVE_INFO_TABLE, "STATUS"), ArchiveConstants.Status.Success.ordinal(), QueryConstants.EQUAL));
				Row archive = archives.getRow(ARCHIVE_INFO_TABLE, archiveCriteria);
				if (archive != null) {
					fullBackup.put("ARCHIVE_NAME", archive.get("ARCHIVE_NAME"));
					fullBackup.put("ARCHIVED_SIZE", archive.get("ARCHIVED_SIZE"));
					fullBackup.put("ARCHIVED_TIME", String.valueOf(archive.get("ARCHIVED_TIME")));
				}
				fullBackups.put(fullBackup);
			}
		} catch (Exception e) {
			logger.severe("Exception in BackupArchive.getFullBackups : " + LogWriter.getStackTrace(e));
		}
		return fullBackups;
	}

	/** The ids of the request's status array (FullbackupStatus ids); null when it has none. */
	protected static List<Integer> getStatuses(JSONObject params) {
		// A missing status array gives null, which getFullBackups takes as no status filter; a
		// non-integer entry throws JSONException.
		JSONArray status = params.optJSONArray("status");
		if (status == null) {
			return null;
		}
		List<Integer> statuses = new ArrayList<Integer>();
		for (int i = 0; i < status.length(); i++) {
			statuses.add(status.getInt(i));
		}
		return statuses;
	}
}
