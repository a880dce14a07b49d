package com.calvodex.rmp.office365.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.flowhandler.schedule.Backup;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.office365.operations.OperationsManager;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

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

	/**
	 * The steps of a backup run, oldest first: "stepId", "status" (see updateSteps) and "mailboxId",
	 * the MAILBOX_ID of a mailbox step's MORE_INFO, 0 for a step of the run itself.
	 */
	public static JSONArray getBackupScheduleSteps(Long backupIdentifier) {
		JSONArray steps = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn(STEPS_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(STEPS_TABLE, criteria);
			Iterator rows = dataObject.getRows(STEPS_TABLE);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Object moreInfo = row.get("MORE_INFO");
				long mailboxId = moreInfo == null ? 0L : new JSONObject(moreInfo.toString()).optLong("MAILBOX_ID", 0L);
				Object status = row.get("BACKUP_STEP_STATUS");
				steps.put(new JSONObject()
						.put("stepId", row.get("BACKUP_STEP_ID"))
						.put("status", status == null ? -1 : Integer.parseInt(status.toString()))
						.put("mailboxId", mailboxId));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.getBackupScheduleSteps : " + LogWriter.getStackTrace(ex));
		}
		return steps;
	}

	/**
	 * Records the state of a backup run in its RMPO365BackupOperation row: status (see updateSteps; -1
	 * while running), message (i18n key and arguments), items count and size so far; with
	 * updateDuration the BACKUP_DURATION becomes the seconds since its BACKUP_TIME.
	 */
	public static void finishPopulatingBackupOperation(Long backupIdentifier, int status, JSONArray message, Long itemsCount, Long backupSize, boolean updateDuration) {
		finishPopulatingBackupOperation(backupIdentifier, status, message, itemsCount, backupSize, updateDuration, null, null, null);
	}

	/** As above, with the counts of items by result of a finished run (a null count is left as it is). */
	public static void finishPopulatingBackupOperation(Long backupIdentifier, int status, JSONArray message, Long itemsCount, Long backupSize, boolean updateDuration, Long successCount, Long warningCount, Long failureCount) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPO365BackupOperation", criteria);
			if (dataObject.isEmpty()) {
				LogWriter.office365.severe("O365BackupUtil.finishPopulatingBackupOperation : no backup operation " + backupIdentifier);
				return;
			}
			Row row = dataObject.getFirstRow("RMPO365BackupOperation");
			row.set("BACKUP_STATUS", status);
			if (message != null) {
				row.set("BACKUP_MESSAGE", message.toString());
			}
			row.set("BACKUP_ITEMS_COUNT", itemsCount);
			row.set("BACKUP_SIZE", backupSize);
			if (successCount != null) {
				row.set("SUCCESS_COUNT", successCount);
			}
			if (warningCount != null) {
				row.set("WARNING_COUNT", warningCount);
			}
			if (failureCount != null) {
				row.set("FAILURE_COUNT", failureCount);
			}
			Object backupTime = row.get("BACKUP_TIME");
			if (updateDuration && backupTime instanceof Date) {
				row.set("BACKUP_DURATION", (System.currentTimeMillis() - ((Date) backupTime).getTime()) / 1000L);
			}
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.finishPopulatingBackupOperation : " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Starts a run of the backup now: a RMPO365BackupOperation row (queued, -2) is added for it and its
	 * collector is queued in the O365ThreadPool. "status" false when a run of the backup is already
	 * queued or running, or when the run could not be prepared.
	 */
	public static JSONObject backupNow(Long backupId, Long scheduleId, String initiator) {
		JSONObject result = new JSONObject().put("status", false);
		try {
			if (OperationsManager.getOperationsManager().getBackup(backupId) != null) {
				return result.put("STATUS_MSG", "rmp.exchange.backup.already_running");
			}
			BackupCollector backupCollector = new BackupCollector(new Backup(backupId), scheduleId, initiator, -1L);
			if (!backupCollector.isCollectorInitialized()) {
				return result.put("STATUS_MSG", "rmp.exchange.common.backup_has_failed");
			}
			if (!OperationsManager.getOperationsManager().registerBackup(backupId, backupCollector)) {
				return result.put("STATUS_MSG", "rmp.exchange.backup.already_running");
			}
			Row row = new Row("RMPO365BackupOperation");
			DataAccess.generateValues(row);
			row.set("BACKUP_ID", backupId);
			row.set("INITIATOR", initiator);
			row.set("BACKUP_TIME", new Timestamp(System.currentTimeMillis()));
			row.set("BACKUP_STATUS", -2);
			row.set("BACKUP_ITEMS_COUNT", 0L);
			row.set("BACKUP_SIZE", 0L);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			dataObject.addRow(row);
			dataObject = CommonUtil.getPersistence().add(dataObject);
			backupCollector.setBackupIdentifier((Long) dataObject.getFirstRow("RMPO365BackupOperation").get("BACKUP_IDENTIFIER"));
			updateLastRunStatus(backupId, -2);
			O365ThreadPool.getInstance().getExecutorService().execute(backupCollector);
			result.put("status", true).put("BACKUP_IDENTIFIER", backupCollector.backupIdentifier);
		} catch (Exception ex) {
			OperationsManager.getOperationsManager().unRegisterBackup(backupId);
			LogWriter.office365.severe("Exception in O365BackupUtil.backupNow : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * Enables or disables the backup automation policies (RMPBackupAutomationPolicy.IS_ENABLED) that
	 * the backup-vs-policy table given (BACKUP_ID, POLICY_ID) ties to the backup.
	 */
	public static void setEnableStatus(String backupVsPolicyTable, long backupId, boolean enable) {
		try {
			DataObject backupVsPolicy = CommonUtil.getPersistence().get(backupVsPolicyTable, new Criteria(Column.getColumn(backupVsPolicyTable, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			Iterator rows = backupVsPolicy.getRows(backupVsPolicyTable);
			while (rows.hasNext()) {
				Object policyId = ((Row) rows.next()).get("POLICY_ID");
				updateColumn("RMPBackupAutomationPolicy", "POLICY_ID", Long.parseLong(policyId.toString()), "IS_ENABLED", enable);
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.setEnableStatus : " + LogWriter.getStackTrace(ex));
		}
	}

	/** The BACKUP_IDENTIFIER of the latest (or, latest false, the first) run of params' backupId; null when it has none. */
	public static Long getBackupIdentifier(JSONObject params, boolean latest) {
		return getBackupIdentifier(params, latest, false);
	}

	/**
	 * The BACKUP_IDENTIFIER of the latest (or, latest false, the first) run of params' backupId; with
	 * completedOnly only runs that ended done (1) or done with warnings (2) count. Null when there is none.
	 */
	public static Long getBackupIdentifier(JSONObject params, boolean latest, boolean completedOnly) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365BackupOperation"));
			query.addSelectColumn(Column.getColumn("RMPO365BackupOperation", "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), params.getLong("backupId"), QueryConstants.EQUAL);
			if (completedOnly) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), new Integer[] { 1, 2 }, QueryConstants.IN));
			}
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("RMPO365BackupOperation", "BACKUP_IDENTIFIER"), !latest));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				return (Long) dataObject.getFirstRow("RMPO365BackupOperation").get("BACKUP_IDENTIFIER");
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.getBackupIdentifier : " + LogWriter.getStackTrace(ex));
		}
		return null;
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
