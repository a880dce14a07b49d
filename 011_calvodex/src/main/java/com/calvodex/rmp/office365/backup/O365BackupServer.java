package com.calvodex.rmp.office365.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.office365.operations.OperationsManager;
import com.calvodex.rmp.respository.RepositoryUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Repositories and keys of the Microsoft 365 mailbox backup schedules.
 */
public class O365BackupServer {

	private static final String SCHEDULE_TABLE = "RMPO365BackupSchedule";

	private static Object getScheduleValue(long backupId, String columnName) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(SCHEDULE_TABLE, criteria);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
				return row.get(columnName);
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception while reading " + columnName + " of backup " + backupId + " : " + LogWriter.getStackTrace(e));
		}
		return null;
	}

	/** Every column of the repository the schedule backs up to. */
	public static JSONObject getRepositoryDetails(long backupId) {
		Object repositoryId = getScheduleValue(backupId, "REPOSITORY_ID");
		return repositoryId == null ? new JSONObject() : RepositoryUtil.getRepositoryDetails(((Number) repositoryId).longValue());
	}

	/** The search node that keeps the index data of the schedule's repository. */
	public static JSONObject getESRepositoryDetails(long backupId) {
		Object repositoryId = getScheduleValue(backupId, "REPOSITORY_ID");
		return repositoryId == null ? new JSONObject() : ESClusterDetails.getMetaRepositoryNode(((Number) repositoryId).longValue());
	}

	/** Key the schedule encrypts its backups with; null when encryption is off. */
	public static String getSecretKey(long backupId) {
		Object secretKey = getScheduleValue(backupId, "SECRETKEY");
		return secretKey == null ? null : secretKey.toString();
	}

	/** Password of the archives the schedule writes, as archivePassword (empty when none). */
	public static JSONObject getArchivePassword(long backupId) {
		Object archivePassword = getScheduleValue(backupId, "ARCHIVE_PASSWORD");
		return new JSONObject().put("archivePassword", archivePassword == null ? "" : archivePassword.toString());
	}

	/**
	 * The mailboxes the schedule backs up (its rows in RMPO365BackupObjects), each with every column
	 * of its RMPO365Mailboxes row.
	 */
	public static JSONArray getConfiguredMailboxes(long backupId) {
		JSONArray mailboxes = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
			query.addJoin(new Join("RMPO365Mailboxes", "RMPO365BackupObjects", new String[] { "MAILBOX_ID" }, new String[] { "MAILBOX_ID" }, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			for (Iterator<?> rows = dataObject.getRows("RMPO365Mailboxes"); rows.hasNext();) {
				Row row = (Row) rows.next();
				JSONObject mailbox = new JSONObject();
				for (Object column : row.getColumns()) {
					Object value = row.get((String) column);
					if (value != null) {
						mailbox.put((String) column, value);
					}
				}
				mailboxes.put(mailbox);
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception while reading the mailboxes of backup " + backupId + " : " + LogWriter.getStackTrace(e));
		}
		return mailboxes;
	}

	/**
	 * Stops the queued or running run of the backup at the request of the user: "status" false when
	 * the backup has no run.
	 */
	public static JSONObject stopBackup(Long backupId) {
		JSONObject result = new JSONObject();
		BackupCollector backupCollector = OperationsManager.getOperationsManager().getBackup(backupId);
		if (backupCollector == null) {
			return result.put("status", false);
		}
		backupCollector.terminatedByTheUser();
		LogWriter.office365.info("O365BackupServer.stopBackup : backup " + backupId + " is being stopped");
		return result.put("status", true);
	}
}
