package com.calvodex.rmp.ad.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbhelper.DomainTablesUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.jni.RMPNativeManager;
import com.calvodex.rmp.respository.RepositoryUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Starts Active Directory backups and finds where they go.
 */
public class BackupInitiator {

	private static final String FULL_BACKUP_TABLE = "RMPFullBackupInfo";

	/**
	 * The repository's row (RMPStorageRepository) with the columns of the Elasticsearch node that
	 * keeps it (e.g. NODE_NAME, HOST_NAME) when there is one.
	 */
	public static JSONObject getRepoDetails(Long repositoryId) {
		JSONObject details = RepositoryUtil.getRepositoryDetails(repositoryId);
		JSONObject node = ESClusterDetails.getESRepositories(true, false).optJSONObject(String.valueOf(repositoryId));
		if (node != null) {
			for (String key : node.keySet()) {
				// A node column with the same name as a repository column replaces it.
				details.put(key, node.get(key));
			}
		}
		return details;
	}
	/**
	 * Starts a backup of the domain by the initiator and returns its operation: the initial backup
	 * when the domain has none yet, else a full backup when fullBackup, else an incremental one
	 * (Sync) that belongs to the domain's latest full backup. The operation is recorded in
	 * RMPOperationInfo and RMPFullBackupInfo, and the objects are backed up by the native library in
	 * a thread of its own; null when the backup could not be started.
	 */
	public static OperationInfo doBackup(Long domainId, String initiator, boolean fullBackup) {
		try {
			long latestFullBackupId = getLatestFullBackupId(domainId);
			// Without any full backup of the domain the run is an initial backup, even when
			// fullBackup is false.
			BackupType backupType = DomainTablesUtil.isInitBackup(domainId) || latestFullBackupId == -1L ? BackupType.InitBackup
					: fullBackup ? BackupType.Fullbackup : BackupType.Sync;
			OperationType operationType = backupType == BackupType.Sync ? OperationType.Backup : OperationType.FullBackup;
			OperationInfo operationInfo = new OperationInfo(domainId, operationType, initiator, StatusId.InitiatingBackup.value, -1L);
			// A Sync run is stored under the latest full backup, e.g. FULLBACKUP_ID 42 with its
			// own OPERATION_ID; a full or initial run is its own full backup.
			long fullBackupId = backupType == BackupType.Sync ? latestFullBackupId : operationInfo.operationId;
			// Both rows are written before the thread starts, so the thread's updates find them.
			// saveOperationInfo logs its failures, so the backup starts even when this write
			// fails.
			saveOperationInfo(operationInfo, true);
			saveFullBackupInfo(domainId, fullBackupId, operationInfo.operationId, backupType);
			Thread thread = new Thread(() -> backup(operationInfo, fullBackupId, backupType), "BackupInitiator-" + operationInfo.operationId);
			thread.start();
			return operationInfo;
		} catch (Exception e) {
			LogWriter.backup.severe("Exception in BackupInitiator.doBackup, domain " + domainId + " : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	private static void backup(OperationInfo operationInfo, long fullBackupId, BackupType backupType) {
		try {
			operationInfo.status = OperationStatus.Processing;
			saveOperationInfo(operationInfo, false);
			JSONObject result = new JSONObject(RMPNativeManager.backupObjects(operationInfo.domainId, operationInfo.operationId, fullBackupId, backupType.ordinal()));
			int count = result.optInt("COUNT", 0);
			// A result without STATUS_ID counts as backed up.
			long statusId = result.optLong("STATUS_ID", StatusId.BackedUpObjects.value);
			// Finding no objects counts as completed, not failed.
			OperationStatus status = statusId == StatusId.BackedUpObjects.value || statusId == StatusId.NoObjectsFound.value ? OperationStatus.Completed : OperationStatus.Failed;
			operationInfo.finish(count, statusId, status);
		} catch (Throwable e) {
			LogWriter.backup.severe("BackupInitiator.backup " + LogWriter.getStackTrace(e));
			operationInfo.finish(0, operationInfo.statusId, OperationStatus.Failed);
		}
		// Runs after success and failure alike, so the row always gets the final status.
		saveOperationInfo(operationInfo, false);
	}

	/** FULLBACKUP_ID of the domain's latest initial or full backup; -1 when it has none. */
	private static long getLatestFullBackupId(long domainId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(FULL_BACKUP_TABLE, "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(FULL_BACKUP_TABLE, "BACKUP_TYPE"), new Integer[] { BackupType.InitBackup.ordinal(), BackupType.Fullbackup.ordinal(), BackupType.DCchangeFullBackup.ordinal() }, QueryConstants.IN));
		long latest = -1L;
		DataObject dataObject = CommonUtil.getPersistence().get(FULL_BACKUP_TABLE, criteria);
		for (Iterator<?> rows = dataObject.getRows(FULL_BACKUP_TABLE); rows.hasNext();) {
			// The highest FULLBACKUP_ID among them is taken as the latest.
			latest = Math.max(latest, ((Number) ((Row) rows.next()).get("FULLBACKUP_ID")).longValue());
		}
		return latest;
	}

	private static void saveFullBackupInfo(long domainId, long fullBackupId, long operationId, BackupType backupType) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Row row = new Row(FULL_BACKUP_TABLE);
		row.set("DOMAIN_ID", domainId);
		row.set("FULLBACKUP_ID", fullBackupId);
		row.set("OPERATION_ID", operationId);
		row.set("BACKUP_TYPE", backupType.ordinal());
		row.set("STATUS", ArchiveConstants.FullbackupStatus.Live.getId());
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
	}

	/** Writes the operation's row of RMPOperationInfo (the row is created at the start). */
	private static void saveOperationInfo(OperationInfo operationInfo, boolean isStart) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationInfo.operationId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPOperationInfo", criteria);
			boolean isNew = dataObject.isEmpty();
			Row row = isNew ? new Row("RMPOperationInfo") : dataObject.getFirstRow("RMPOperationInfo");
			// The identifying columns are written only by the first call; later calls change
			// counts, time, status and data.
			if (isStart) {
				row.set("DOMAIN_ID", operationInfo.domainId);
				row.set("OPERATION_ID", operationInfo.operationId);
				row.set("OPERATION_TYPE", operationInfo.operationType.ordinal());
				row.set("START_TIME", operationInfo.startTimeToTimestamp());
				row.set("INITIATOR", operationInfo.initiator);
			}
			row.set("COUNTS", operationInfo.count);
			row.set("TIME_TAKEN", operationInfo.timeTaken);
			row.set("STATUS", operationInfo.status.ordinal());
			row.set("STATUS_ID", operationInfo.statusId);
			row.set("DATA", operationInfo.data.toString());
			if (isNew) {
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			} else {
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LogWriter.backup.severe("BackupInitiator.saveOperationInfo " + LogWriter.getStackTrace(e));
		}
	}
}
