package com.calvodex.rmp.office365.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the Microsoft 365 mailbox backups.
 */
public class O365BackupUtil {

	private static final String STEPS_TABLE = "RMPO365BackupSteps";

	/**
	 * Adds or updates one step of a backup run in RMPO365BackupSteps. With stepId 0 a new step is added;
	 * otherwise the step with that id gets the title, status, message and duration given. The title and
	 * message are i18n keys followed by their arguments; status is -1 while running, 0 failed, 1 done.
	 * A null message or moreInfo leaves the stored one as it is.
	 *
	 * @return the id of the step, or 0 if it could not be written.
	 */
	public static Long updateSteps(long backupIdentifier, JSONArray title, long durationSeconds, int status, JSONArray message, long parentStepId, Long stepId, JSONObject moreInfo) {
		try {
			DataObject dataObject;
			Row row;
			if (stepId == null || stepId == 0L) {
				row = new Row(STEPS_TABLE);
				DataAccess.generateValues(row);
				row.set("BACKUP_IDENTIFIER", backupIdentifier);
				row.set("PARENT_STEP_ID", parentStepId);
				dataObject = CommonUtil.getPersistence().constructDataObject();
				dataObject.addRow(row);
			} else {
				Criteria criteria = new Criteria(Column.getColumn(STEPS_TABLE, "BACKUP_STEP_ID"), stepId, QueryConstants.EQUAL);
				dataObject = CommonUtil.getPersistence().get(STEPS_TABLE, criteria);
				if (dataObject.isEmpty()) {
					LogWriter.office365.severe("O365BackupUtil.updateSteps : no step " + stepId + " for backup " + backupIdentifier);
					return 0L;
				}
				row = dataObject.getFirstRow(STEPS_TABLE);
			}
			row.set("BACKUP_STEP_TITLE", title.toString());
			row.set("BACKUP_STEP_STATUS", status);
			row.set("BACKUP_STEP_DURATION", durationSeconds);
			if (message != null) {
				row.set("BACKUP_STEP_MESSAGE", message.toString());
			}
			if (moreInfo != null) {
				row.set("MORE_INFO", moreInfo.toString());
			}
			if (stepId == null || stepId == 0L) {
				dataObject = CommonUtil.getPersistence().add(dataObject);
				return (Long) dataObject.getFirstRow(STEPS_TABLE).get("BACKUP_STEP_ID");
			}
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			return stepId;
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.updateSteps : " + LogWriter.getStackTrace(ex));
		}
		return 0L;
	}

	/** Every column of the backup schedule; empty when there is no such schedule. */
	public static JSONObject getBackupJobDetails(long backupId) {
		JSONObject details = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupSchedule", "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365BackupSchedule", criteria);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("RMPO365BackupSchedule");
				for (Object column : row.getColumns()) {
					Object value = row.get((String) column);
					if (value != null) {
						details.put((String) column, value);
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.getBackupJobDetails : " + LogWriter.getStackTrace(ex));
		}
		return details;
	}

	/** Sets BACKUP_STATUS of the backup run (see updateSteps for the status values). */
	public static void updateBackupOperationStatus(long backupIdentifier, int status) {
		updateColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER", backupIdentifier, "BACKUP_STATUS", status);
	}

	/** Sets the status of the last run of the backup schedule. */
	public static void updateLastRunStatus(long backupId, int status) {
		updateColumn("RMPO365BackupSchedule", "BACKUP_ID", backupId, "LAST_RUN_STATUS", status);
	}

	/** LAST_RUN_STATUS of the backup schedule (see updateSteps for the status values); null when it has not run. */
	public static Object getLastRunStatus(long backupId) {
		return getBackupJobDetails(backupId).opt("LAST_RUN_STATUS");
	}

	/** Sets the last run time of the backup schedule to now. */
	public static void updateLastRunTime(long backupId) {
		updateColumn("RMPO365BackupSchedule", "BACKUP_ID", backupId, "LAST_RUN_TIME", new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * Updates the audit entry of a backup run with the run's status and, when given, its completion
	 * counts. Nothing is done for a run without an audit entry (null or -1).
	 */
	public static void updateAuditOperationStatus(Long auditPK, Long backupIdentifier, JSONObject completedInfo) {
		if (auditPK == null || auditPK == -1L) {
			return;
		}
		int statusId = 0;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365BackupOperation", criteria);
			if (!dataObject.isEmpty() && dataObject.getFirstRow("RMPO365BackupOperation").get("BACKUP_STATUS") != null) {
				statusId = Integer.parseInt(dataObject.getFirstRow("RMPO365BackupOperation").get("BACKUP_STATUS").toString());
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.updateAuditOperationStatus : " + LogWriter.getStackTrace(ex));
		}
		JSONObject parameters = completedInfo == null ? null : new JSONObject(completedInfo.toString());
		RMPAuditHandler.updateAuditDetails(auditPK, GConstants.OperationStatus.getStatusString(statusId), parameters);
	}

	/**
	 * The date before which backed up items fall out of retention: RETENTION_COUNT days (RETENTION_TYPE 1),
	 * months (2) or years (3) before fromDate. Null when the items are kept forever (no count or type).
	 */
	public static Date getRetentionDate(JSONObject retentionDetails, Date fromDate) {
		int count = retentionDetails.optInt("RETENTION_COUNT", 0);
		int type = retentionDetails.optInt("RETENTION_TYPE", 0);
		int field;
		switch (type) {
			case 1: field = Calendar.DAY_OF_MONTH; break;
			case 2: field = Calendar.MONTH; break;
			case 3: field = Calendar.YEAR; break;
			default: return null;
		}
		if (count <= 0) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fromDate);
		calendar.add(field, -count);
		return calendar.getTime();
	}

	/**
	 * Takes the mailboxes out of the backups of the account (their RMPO365BackupObjects rows), as the
	 * automation policy named by its i18n key decides for mailboxes found deleted or without a valid licence.
	 */
	public static void deleteMailBoxesFromO365BackupObjects(Long accountId, Collection<Long> mailboxIds, String policyName) {
		if (mailboxIds == null || mailboxIds.isEmpty()) {
			return;
		}
		try {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), mailboxIds.toArray(new Long[mailboxIds.size()]), QueryConstants.IN));
			LogWriter.office365.info("O365BackupUtil.deleteMailBoxesFromO365BackupObjects : account " + accountId + ", " + policyName + " : mailboxes " + mailboxIds + " removed from the backups");
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.deleteMailBoxesFromO365BackupObjects : " + LogWriter.getStackTrace(ex));
		}
	}

	private static void updateColumn(String tableName, String keyColumn, long key, String column, Object value) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
			updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, keyColumn), key, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn(column, value);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception while updating " + tableName + "." + column + " : " + LogWriter.getStackTrace(ex));
		}
	}
}
