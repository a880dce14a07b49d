package com.calvodex.rmp.office365.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.ESIndexUtil;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.office365.O365Constants;
import com.calvodex.rmp.office365.O365ThreadPool;
import com.calvodex.rmp.office365.O365Util;
import com.calvodex.rmp.office365.flowhandler.schedule.Backup;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.office365.operations.OperationsManager;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the Microsoft 365 mailbox backups.
 */
public class O365BackupUtil {

	private static final String STEPS_TABLE = "RMPO365BackupSteps";
	private static final String OPERATION_TABLE = "RMPO365BackupOperation";
	private static final String SCHEDULE_TABLE = "RMPO365BackupSchedule";
	private static final String POLICY_TABLE = "RMPBackupAutomationPolicy";

	/** BACKUP_STATUS of a run that is queued (-2) or running (-1). */
	private static final Integer[] ACTIVE_STATUSES = { -1, -2 };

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
			// A null or 0 stepId adds a new step; the same test below decides between add and
			// update.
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
					// A missing step gives 0, the same as a failed write, so callers cannot tell
					// the two apart.
					return 0L;
				}
				row = dataObject.getFirstRow(STEPS_TABLE);
			}
			// A null title throws here; the exception is logged and 0 is returned without anything
			// being written.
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
				// The generated BACKUP_STEP_ID is read from the DataObject that add returns.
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
				// Steps without MORE_INFO belong to the run itself and get mailboxId 0. A
				// MORE_INFO that is not a JSON object throws, and the steps read so far are
				// returned.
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
		// Null counts keep SUCCESS_COUNT, WARNING_COUNT and FAILURE_COUNT as stored.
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
			// Items count and size are set even when null, unlike the message and the counts
			// below.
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
			// Timestamp is a Date, so a Timestamp BACKUP_TIME qualifies, while a null one leaves
			// BACKUP_DURATION as stored. Milliseconds are cut, not rounded: a run started 125 500
			// ms ago gets 125.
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
			// A false from registerBackup is reported as already running, and no
			// RMPO365BackupOperation row is added.
			if (!OperationsManager.getOperationsManager().registerBackup(backupId, backupCollector)) {
				return result.put("STATUS_MSG", "rmp.exchange.backup.already_running");
			}
			Row row = new Row("RMPO365BackupOperation");
			DataAccess.generateValues(row);
			row.set("BACKUP_ID", backupId);
			row.set("INITIATOR", initiator);
			row.set("BACKUP_TIME", new Timestamp(System.currentTimeMillis()));
			// A queued run (-2) counts as active for getActiveBackupsCount and showActive until
			// its status changes.
			row.set("BACKUP_STATUS", -2);
			row.set("BACKUP_ITEMS_COUNT", 0L);
			row.set("BACKUP_SIZE", 0L);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			dataObject.addRow(row);
			dataObject = CommonUtil.getPersistence().add(dataObject);
			// The collector gets the run's generated BACKUP_IDENTIFIER here, before it is handed
			// to the thread pool below. Moving the execute above this would let it start without
			// one.
			backupCollector.setBackupIdentifier((Long) dataObject.getFirstRow("RMPO365BackupOperation").get("BACKUP_IDENTIFIER"));
			// The schedule shows the run as queued (-2) as well.
			updateLastRunStatus(backupId, -2);
			O365ThreadPool.getInstance().getExecutorService().execute(backupCollector);
			result.put("status", true).put("BACKUP_IDENTIFIER", backupCollector.backupIdentifier);
		} catch (Exception ex) {
			// An exception at any step undoes the registration, so later backupNow calls for this
			// backup are not refused as already running.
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
				// A null POLICY_ID throws and stops the loop, and the policies after it are left
				// as they were.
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
			// getLong throws when params has no backupId. The exception is logged and null
			// returned, as for a backup without runs.
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_ID"), params.getLong("backupId"), QueryConstants.EQUAL);
			if (completedOnly) {
				// Only 1 and 2 count as finished outcomes; a run that is queued (-2), running (-1)
				// or failed (0) is skipped.
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365BackupOperation", "BACKUP_STATUS"), new Integer[] { 1, 2 }, QueryConstants.IN));
			}
			query.setCriteria(criteria);
			// Ascending is !latest, so for latest the highest BACKUP_IDENTIFIER comes first. The
			// run with the highest identifier is taken as the latest.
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
				// Null columns are left out, so opt on them gives null.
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
		// Both null and -1 mean the run has no audit entry.
		if (auditPK == null || auditPK == -1L) {
			return;
		}
		// If the run's row or status cannot be read, the audit is still updated, with the status
		// string for 0.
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
		// Re-parsing the text gives the audit handler its own copy, so completedInfo itself is not
		// changed by it.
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
		// The type is checked before the count, so an unknown type returns null whatever the
		// count.
		switch (type) {
			case 1: field = Calendar.DAY_OF_MONTH; break;
			case 2: field = Calendar.MONTH; break;
			case 3: field = Calendar.YEAR; break;
			default: return null;
		}
		// A count of 0 or below, or no count at all, means no retention limit.
		if (count <= 0) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fromDate);
		// Calendar.add keeps the day of month where it can and otherwise clamps it. One month back
		// from a 31st into a 30-day month gives the 30th. Calendar.getInstance works in the
		// default time zone.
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
			// Rows are deleted by MAILBOX_ID alone, from whatever backup holds them; accountId and
			// policyName go only into the log line.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("RMPO365BackupObjects", "MAILBOX_ID"), mailboxIds.toArray(new Long[mailboxIds.size()]), QueryConstants.IN));
			LogWriter.office365.info("O365BackupUtil.deleteMailBoxesFromO365BackupObjects : account " + accountId + ", " + policyName + " : mailboxes " + mailboxIds + " removed from the backups");
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.deleteMailBoxesFromO365BackupObjects : " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Failures are only logged; callers get no sign that nothing was updated.
	 */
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

	/** The latest run of params' backupId, whatever its status, as BACKUP_IDENTIFIER (absent when it never ran). */
	public static JSONObject getBackupIdentifier(JSONObject params) {
		return new JSONObject().put("BACKUP_IDENTIFIER", getBackupIdentifier(params, true));
	}

	/**
	 * A page of the steps of the backup run, shaped for the UI as formBackupStepsData does, as
	 * "backupsteps" with the number of matching steps as "count" (see getBackupSteps for the filter).
	 */
	public static JSONObject formStepsWithFilter(JSONObject params, Long backupIdentifier) {
		JSONObject result = new JSONObject();
		try {
			JSONObject steps = formBackupStepsData(backupIdentifier, false, params);
			result.put("backupsteps", steps.getJSONArray("backupsteps"));
			result.put("count", steps.getInt("count"));
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.formStepsWithFilter : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * The header summary of a backup run: BACKUP_NAME, START_TIME, BACKUP_TIME, TOTAL_TIME,
	 * TOTAL_ITEMS, BACKUP_SIZE, BACKUP_STATUS and the item counts of its RMPO365BackupOperation row,
	 * with TOTAL_MAILBOX_COUNT (the mailboxes the run enumerated) and SUCCESS_MAILBOX_COUNT (those backed
	 * up without fault). Without the run's row only the two mailbox counts are filled in.
	 */
	public static JSONObject formBackupSummary(Long backupIdentifier) {
		JSONObject backupSummary = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(OPERATION_TABLE);
				// A schedule that is gone gives null here, and JSONObject.put with null leaves
				// BACKUP_NAME out.
				backupSummary.put("BACKUP_NAME", getBackupJobDetails(((Number) row.get("BACKUP_ID")).longValue()).opt("BACKUP_SCHEDULE_NAME"));
				Object backupTime = row.get("BACKUP_TIME");
				if (backupTime != null) {
					Timestamp startTime = toTimestamp(backupTime);
					backupSummary.put("START_TIME", DateTimeUtil.formatDate(startTime));
					backupSummary.put("BACKUP_TIME", startTime);
				}
				Object duration = row.get("BACKUP_DURATION");
				backupSummary.put("TOTAL_TIME", duration == null ? "" : GeneralUtil.formatTimeUnit(((Number) duration).longValue()));
				backupSummary.put("TOTAL_ITEMS", row.get("BACKUP_ITEMS_COUNT"));
				backupSummary.put("BACKUP_SIZE", row.get("BACKUP_SIZE"));
				backupSummary.put("BACKUP_STATUS", row.get("BACKUP_STATUS"));
				backupSummary.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT"));
				backupSummary.put("WARNING_COUNT", row.get("WARNING_COUNT"));
				backupSummary.put("FAILURE_COUNT", row.get("FAILURE_COUNT"));
			}
			long successMailboxCount = 0;
			JSONArray steps = getBackupScheduleSteps(backupIdentifier);
			for (int i = 0; i < steps.length(); i++) {
				// Only mailbox steps (mailboxId above 0) with status 1 count; failed, running and
				// other statuses do not.
				if (steps.getJSONObject(i).getLong("mailboxId") > 0 && steps.getJSONObject(i).getInt("status") == 1) {
					successMailboxCount++;
				}
			}
			backupSummary.put("TOTAL_MAILBOX_COUNT", getTotalMailboxesCount(backupIdentifier));
			backupSummary.put("SUCCESS_MAILBOX_COUNT", successMailboxCount);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.formBackupSummary : " + LogWriter.getStackTrace(ex));
		}
		return backupSummary;
	}

	/**
	 * The number of mailboxes the run enumerated, read from its "mailboxes enumerated" step (its title
	 * carries the count after the key); 0 while that step is not there.
	 */
	private static long getTotalMailboxesCount(Long backupIdentifier) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(STEPS_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(STEPS_TABLE, "BACKUP_STEP_TITLE"), "[\"rmp.exchange.common.mailbox_enumerated_count\"", QueryConstants.STARTS_WITH));
		DataObject dataObject = CommonUtil.getPersistence().get(STEPS_TABLE, criteria);
		if (dataObject.isEmpty()) {
			return 0L;
		}
		// Element 1 of the title is the count, after the key; a missing element gives 0. When
		// several steps match, the first row returned is used.
		return new JSONArray(dataObject.getFirstRow(STEPS_TABLE).get("BACKUP_STEP_TITLE").toString()).optLong(1, 0L);
	}

	/**
	 * The steps of the backup run shaped for the UI: title, status, progresstext (the duration of a
	 * finished step, empty while running), reportdata (the reason of a failed step, the message of a
	 * mailbox step), stepId, and for a mailbox step countInfo (its items and size). As "backupsteps",
	 * with the number of matching steps as "count"; params filter and page them (see getBackupSteps).
	 */
	public static JSONObject formBackupStepsData(Long backupIdentifier, boolean isRunning, JSONObject params) {
		JSONObject result = new JSONObject();
		try {
			JSONObject steps = getBackupSteps(backupIdentifier, isRunning, params);
			JSONArray backupSteps = new JSONArray();
			JSONArray stepRows = steps.getJSONArray("steps");
			for (int i = 0; i < stepRows.length(); i++) {
				JSONObject step = stepRows.getJSONObject(i);
				// getInt throws on a step without a status. The whole result is then left empty,
				// without backupsteps or count.
				int status = step.getInt("BACKUP_STEP_STATUS");
				String message = step.has("BACKUP_STEP_MESSAGE") ? O365Util.parseJSONToString(new JSONArray(step.getString("BACKUP_STEP_MESSAGE"))) : "";
				JSONObject moreInfo = step.has("MORE_INFO") ? new JSONObject(step.getString("MORE_INFO")) : new JSONObject();
				JSONObject entry = new JSONObject();
				entry.put("title", O365Util.parseJSONToString(new JSONArray(step.getString("BACKUP_STEP_TITLE"))));
				entry.put("status", status);
				entry.put("hasExpansion", false);
				JSONArray reportArray = new JSONArray();
				// Only a failed step (0) gets a Reason entry; every status other than -1 and 0
				// shows the duration.
				if (status == -1) {
					entry.put("progresstext", "");
				} else if (status == 0) {
					reportArray.put(new JSONObject().put("title", "Reason").put("data", message));
				} else {
					Object duration = step.opt("BACKUP_STEP_DURATION");
					entry.put("progresstext", duration == null ? "" : GeneralUtil.formatTimeUnit(((Number) duration).longValue()));
				}
				// A mailbox step replaces the report with its plain message. This drops the Reason
				// title even when the step failed.
				if (moreInfo.optLong("MAILBOX_ID", 0L) > 0) {
					reportArray = new JSONArray().put(new JSONObject().put("data", message));
					entry.put("countInfo", new JSONObject().put("ITEMS_COUNT", moreInfo.optLong("ITEMS_COUNT", 0L)).put("BACKUP_SIZE", moreInfo.optLong("BACKUP_SIZE", 0L))
							.put("BACKUP_IDENTIFIER", backupIdentifier).put("MAILBOX_ID", moreInfo.getLong("MAILBOX_ID")));
				}
				entry.put("reportdata", reportArray);
				entry.put("stepId", step.get("BACKUP_STEP_ID"));
				backupSteps.put(entry);
			}
			result.put("backupsteps", backupSteps);
			result.put("count", steps.getInt("count"));
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.formBackupStepsData : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * The step rows of the backup run, oldest first, as "steps" with the number of matching rows before
	 * paging as "count". params (null for the default view): showing -1 all (only the running ones when
	 * isRunning), 0 the finished ones, 1 the successful ones, 3 the failed ones and those with warnings;
	 * searchQuery keeps the mailbox steps whose title contains it; pageNo (from 0) and stepsLimit page
	 * them unless isRunning.
	 */
	private static JSONObject getBackupSteps(Long backupIdentifier, boolean isRunning, JSONObject params) throws Exception {
		int showing = params == null ? -1 : params.optInt("showing", -1);
		int pageNo = params == null ? 0 : params.optInt("pageNo", 0);
		int stepsLimit = params == null ? 0 : params.optInt("stepsLimit", 0);
		String searchQuery = params == null ? "" : params.optString("searchQuery", "");
		Criteria criteria = new Criteria(Column.getColumn(STEPS_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL);
		// While running, the default view lists only running steps; an explicit showing overrides
		// that.
		if (isRunning && showing == -1) {
			criteria = criteria.and(new Criteria(Column.getColumn(STEPS_TABLE, "BACKUP_STEP_STATUS"), -1, QueryConstants.EQUAL));
		}
		if (showing == 3) {
			// 3 takes both failed (0) and warning (2) steps.
			criteria = criteria.and(new Criteria(Column.getColumn(STEPS_TABLE, "BACKUP_STEP_STATUS"), new Integer[] { 0, 2 }, QueryConstants.IN));
		} else if (showing == 1) {
			criteria = criteria.and(new Criteria(Column.getColumn(STEPS_TABLE, "BACKUP_STEP_STATUS"), 1, QueryConstants.EQUAL));
		} else if (showing == 0) {
			criteria = criteria.and(new Criteria(Column.getColumn(STEPS_TABLE, "BACKUP_STEP_STATUS"), -1, QueryConstants.NOT_EQUAL));
		}
		if (!searchQuery.isEmpty()) {
			// The false argument makes the title match ignore case. The MORE_INFO test keeps the
			// search to mailbox steps.
			criteria = criteria.and(new Criteria(Column.getColumn(STEPS_TABLE, "BACKUP_STEP_TITLE"), searchQuery, QueryConstants.CONTAINS, false))
					.and(new Criteria(Column.getColumn(STEPS_TABLE, "MORE_INFO"), null, QueryConstants.NOT_EQUAL));
		}
		List<JSONObject> rows = getSteps(criteria);
		JSONArray steps = new JSONArray();
		// Paging is done on the loaded rows: pageNo 2 with stepsLimit 25 returns rows 50 to 74. A
		// stepsLimit of 0 or below, or isRunning, returns every matching row. count is always the
		// number before paging.
		int first = isRunning || stepsLimit <= 0 ? 0 : pageNo * stepsLimit;
		for (int i = first; i < rows.size() && (isRunning || stepsLimit <= 0 || steps.length() < stepsLimit); i++) {
			steps.put(rows.get(i));
		}
		return new JSONObject().put("steps", steps).put("count", rows.size());
	}

	/** The runs of the account's backup schedules that are queued or running: "count", and their BACKUP_IDs as "backupIds". */
	public static JSONObject getActiveBackupsCount(Long accountId) {
		JSONArray backupIds = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(OPERATION_TABLE));
			query.addSelectColumn(Column.getColumn(OPERATION_TABLE, "*"));
			// The join to the schedule is there only to filter by O365_ACCOUNT_ID.
			query.addJoin(new Join(OPERATION_TABLE, SCHEDULE_TABLE, new String[] { "BACKUP_ID" }, new String[] { "BACKUP_ID" }, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn(SCHEDULE_TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_STATUS"), ACTIVE_STATUSES, QueryConstants.IN)));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			for (Iterator<?> rows = dataObject.getRows(OPERATION_TABLE); rows.hasNext();) {
				// There is one entry per active run, so count is the number of runs, not of
				// distinct backups.
				backupIds.put(((Row) rows.next()).get("BACKUP_ID"));
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.getActiveBackupsCount : " + LogWriter.getStackTrace(ex));
		}
		return new JSONObject().put("count", backupIds.length()).put("backupIds", backupIds);
	}

	/**
	 * One page of backup runs, as "operations" with the number of matching runs as "count": the runs of
	 * params' backupId, or without it of the schedules of O365_ACCOUNT_ID (-1 or absent for all). Each
	 * run has BACKUP_IDENTIFIER, BACKUP_ID, BACKUP_SCHEDULE_NAME, INITIATOR, BACKUP_STATUS, BACKUP_TIME and
	 * BACKUP_DURATION (formatted), BACKUP_ITEMS_COUNT, BACKUP_SIZE and the item counts. showActive keeps
	 * the queued and running runs, completedOnly those that ended done (1) or done with warnings (2).
	 * pageNo (from 0) and pageLimit (10 by default) page them, sortColumn (a column of
	 * RMPO365BackupOperation, BACKUP_TIME by default) and isAscending order them.
	 */
	public static JSONObject getBackupOperations(JSONObject params, boolean completedOnly) {
		JSONArray operations = new JSONArray();
		int count = 0;
		try {
			int pageNo = params.optInt("pageNo", 0);
			int pageLimit = params.optInt("pageLimit", 10);
			String sortColumn = params.optString("sortColumn", "BACKUP_TIME");
			boolean isAscending = params.optBoolean("isAscending", false);
			SelectQuery query = new SelectQueryImpl(Table.getTable(OPERATION_TABLE));
			query.addSelectColumn(Column.getColumn(OPERATION_TABLE, "*"));
			query.addSelectColumn(Column.getColumn(SCHEDULE_TABLE, "*"));
			query.addJoin(new Join(OPERATION_TABLE, SCHEDULE_TABLE, new String[] { "BACKUP_ID" }, new String[] { "BACKUP_ID" }, Join.INNER_JOIN));
			Criteria criteria = null;
			// backupId wins over O365_ACCOUNT_ID. With neither, and no status filter, every run is
			// listed.
			if (params.has("backupId")) {
				criteria = new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_ID"), params.getLong("backupId"), QueryConstants.EQUAL);
			} else if (params.optLong("O365_ACCOUNT_ID", -1L) != -1L) {
				criteria = new Criteria(Column.getColumn(SCHEDULE_TABLE, "O365_ACCOUNT_ID"), params.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL);
			}
			if (params.optBoolean("showActive", false)) {
				Criteria activeCriteria = new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_STATUS"), ACTIVE_STATUSES, QueryConstants.IN);
				criteria = criteria == null ? activeCriteria : criteria.and(activeCriteria);
			}
			if (completedOnly) {
				Criteria completedCriteria = new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_STATUS"), new Integer[] { 1, 2 }, QueryConstants.IN);
				criteria = criteria == null ? completedCriteria : criteria.and(completedCriteria);
			}
			query.setCriteria(criteria);
			// sortColumn is used as given and must name a column of RMPO365BackupOperation.
			query.addSortColumn(new SortColumn(Column.getColumn(OPERATION_TABLE, sortColumn), isAscending));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Map<Object, Object> backupIdVsName = new HashMap<Object, Object>();
			for (Iterator<?> rows = dataObject.getRows(SCHEDULE_TABLE); rows.hasNext();) {
				Row schedule = (Row) rows.next();
				backupIdVsName.put(schedule.get("BACKUP_ID"), schedule.get("BACKUP_SCHEDULE_NAME"));
			}
			// All matching runs are read and then paged here: pageNo 2 with pageLimit 10 returns
			// runs 20 to 29, and count still covers all of them. A pageLimit of 0 returns none.
			int first = pageNo * pageLimit;
			for (Iterator<?> rows = dataObject.getRows(OPERATION_TABLE); rows.hasNext();) {
				Row row = (Row) rows.next();
				if (count >= first && operations.length() < pageLimit) {
					Object backupTime = row.get("BACKUP_TIME");
					Object duration = row.get("BACKUP_DURATION");
					operations.put(new JSONObject().put("BACKUP_IDENTIFIER", row.get("BACKUP_IDENTIFIER")).put("BACKUP_ID", row.get("BACKUP_ID"))
							.put("BACKUP_SCHEDULE_NAME", backupIdVsName.get(row.get("BACKUP_ID"))).put("INITIATOR", row.get("INITIATOR"))
							.put("BACKUP_STATUS", row.get("BACKUP_STATUS"))
							.put("BACKUP_TIME", backupTime == null ? "" : DateTimeUtil.formatDate(toTimestamp(backupTime)))
							.put("BACKUP_DURATION", duration == null ? "" : GeneralUtil.formatTimeUnit(((Number) duration).longValue()))
							.put("BACKUP_ITEMS_COUNT", row.get("BACKUP_ITEMS_COUNT")).put("BACKUP_SIZE", row.get("BACKUP_SIZE"))
							.put("SUCCESS_COUNT", row.get("SUCCESS_COUNT")).put("WARNING_COUNT", row.get("WARNING_COUNT")).put("FAILURE_COUNT", row.get("FAILURE_COUNT")));
				}
				count++;
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.getBackupOperations : " + LogWriter.getStackTrace(ex));
		}
		return new JSONObject().put("operations", operations).put("count", count);
	}

	/**
	 * Makes sure the current indices of the backup (its mailbox tree and mailbox content indices) are
	 * there to be browsed, creating an empty one where it is missing; false when one could not be had.
	 */
	public static boolean checkIndexStatusOfBackup(long backupId) {
		boolean available = true;
		String[] indices = { "o365mailboxtree_" + backupId + "_" + ESIndexUtil.getVersionId(backupId, 0), "o365mailboxcontent_" + backupId + "_" + ESIndexUtil.getVersionId(backupId, 1) };
		for (String index : indices) {
			// The index is created only when the existence check finds it missing. Both indices
			// are checked even after the first one fails.
			if (!ESIndexer.indexExitsWithRetry(index) && !ESIndexer.createIndexWithRetry(index, null)) {
				LogWriter.office365.severe("O365BackupUtil.checkIndexStatusOfBackup : index " + index + " of backup " + backupId + " is not available");
				// Once any index fails, available stays false.
				available = false;
			}
		}
		return available;
	}

	/**
	 * The mailboxes of params' backupId whose data is in the backup (their RMPO365BackupObjects row has
	 * an O365_OBJ_ID), as "mailboxes" with every column of the mailbox and of its backup object, and
	 * their number as "count": displayName narrows by what the name contains; pageNo (from 1) and
	 * tableLimit page them.
	 */
	public static JSONObject getBackedupMailboxes(JSONObject params) {
		JSONArray mailboxes = new JSONArray();
		int count = 0;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
			query.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
			query.addJoin(new Join("RMPO365Mailboxes", "RMPO365BackupObjects", new String[] { "MAILBOX_ID" }, new String[] { "MAILBOX_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), params.getLong("backupId"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("RMPO365BackupObjects", "O365_OBJ_ID"), null, QueryConstants.NOT_EQUAL));
			String displayName = params.optString("displayName", "");
			if (!displayName.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), displayName, QueryConstants.CONTAINS, false));
			}
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn("RMPO365Mailboxes", "DISPLAY_NAME"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Map<Object, JSONObject> backupObjects = new HashMap<Object, JSONObject>();
			DataObject objects = CommonUtil.getPersistence().get("RMPO365BackupObjects", new Criteria(Column.getColumn("RMPO365BackupObjects", "BACKUP_ID"), params.getLong("backupId"), QueryConstants.EQUAL));
			for (Iterator<?> rows = objects.getRows("RMPO365BackupObjects"); rows.hasNext();) {
				JSONObject backupObject = JSONUtil.rowToJSON((Row) rows.next());
				backupObjects.put(backupObject.opt("MAILBOX_ID"), backupObject);
			}
			int limit = params.optInt("tableLimit", -1);
			// Here pageNo counts from 1, and values below 1 count as 1: pageNo 3 with tableLimit
			// 20 skips 40 mailboxes. Without a tableLimit every mailbox is returned.
			int first = limit > 0 ? (Math.max(params.optInt("pageNo", 1), 1) - 1) * limit : 0;
			for (Iterator<?> rows = dataObject.getRows("RMPO365Mailboxes"); rows.hasNext();) {
				Row row = (Row) rows.next();
				if (count >= first && (limit <= 0 || mailboxes.length() < limit)) {
					JSONObject mailbox = JSONUtil.rowToJSON(row);
					JSONObject backupObject = backupObjects.get(row.get("MAILBOX_ID"));
					// The backup object's columns are copied over the mailbox's, so a column named
					// in both takes the backup object's value.
					for (String key : backupObject == null ? new HashSet<String>() : backupObject.keySet()) {
						mailbox.put(key, backupObject.get(key));
					}
					mailboxes.put(mailbox);
				}
				count++;
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.getBackedupMailboxes : " + LogWriter.getStackTrace(ex));
		}
		return new JSONObject().put("mailboxes", mailboxes).put("count", count);
	}

	/**
	 * How params' mailboxId fared in the runs of params' backupId, newest first, as "history": each run
	 * (BACKUP_IDENTIFIER, BACKUP_TIME, BACKUP_STATUS) with the mailbox's step in it as "step"; their
	 * number as "count".
	 */
	public static JSONObject getMailboxBackupHistory(JSONObject params) {
		JSONArray history = new JSONArray();
		try {
			long mailboxId = params.getLong("mailboxId");
			SelectQuery query = new SelectQueryImpl(Table.getTable(OPERATION_TABLE));
			query.addSelectColumn(Column.getColumn(OPERATION_TABLE, "*"));
			query.setCriteria(new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_ID"), params.getLong("backupId"), QueryConstants.EQUAL));
			// Runs come newest first, taking the highest BACKUP_IDENTIFIER as the newest.
			query.addSortColumn(new SortColumn(Column.getColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER"), false));
			DataObject operations = CommonUtil.getPersistence().get(query);
			for (Iterator<?> rows = operations.getRows(OPERATION_TABLE); rows.hasNext();) {
				Row operation = (Row) rows.next();
				// There is one steps query per run; runs without a step for the mailbox are left
				// out of history.
				Criteria stepsCriteria = new Criteria(Column.getColumn(STEPS_TABLE, "BACKUP_IDENTIFIER"), operation.get("BACKUP_IDENTIFIER"), QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn(STEPS_TABLE, "MORE_INFO"), null, QueryConstants.NOT_EQUAL));
				for (JSONObject step : getSteps(stepsCriteria)) {
					if (new JSONObject(step.getString("MORE_INFO")).optLong("MAILBOX_ID", 0L) == mailboxId) {
						history.put(new JSONObject().put("BACKUP_IDENTIFIER", operation.get("BACKUP_IDENTIFIER")).put("BACKUP_TIME", operation.get("BACKUP_TIME"))
								.put("BACKUP_STATUS", operation.get("BACKUP_STATUS")).put("step", step));
						// Only the first matching step, the one with the lowest BACKUP_STEP_ID, is
						// kept per run.
						break;
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.getMailboxBackupHistory : " + LogWriter.getStackTrace(ex));
		}
		return new JSONObject().put("history", history).put("count", history.length());
	}

	/**
	 * The fields the filter of an automation policy of the module (FILTER_CRITERIA: CONDITIONS of
	 * COLUMN, OPERATOR and VALUE) can test, as "fields" (FIELD, the column, and TYPE, "text" or "select")
	 * with the condition operators as "operators": the sites' for SharePoint (RMPAuditHandler.SHAREPOINT),
	 * the mailboxes' otherwise.
	 */
	public static JSONObject getFields(long moduleId) {
		JSONArray fields = new JSONArray();
		String[][] columns = moduleId == RMPAuditHandler.SHAREPOINT ? new String[][] { { "TITLE", "text" }, { "SITE_URL", "text" }, { "TEMPLATE_NAME", "text" }, { "SITE_TYPE", "select" } }
				: new String[][] { { "DISPLAY_NAME", "text" }, { "PRIMARY_SMTP_ADDRESS", "text" }, { "UPN", "text" }, { "MAILBOX_TYPE", "select" } };
		for (String[] column : columns) {
			fields.put(new JSONObject().put("FIELD", column[0]).put("TYPE", column[1]));
		}
		JSONArray operators = new JSONArray().put("EQUAL").put("NOT_EQUAL").put("CONTAINS").put("NOT_CONTAINS").put("STARTS_WITH").put("ENDS_WITH");
		return new JSONObject().put("moduleId", moduleId).put("fields", fields).put("operators", operators);
	}

	/** The values a "select" field (params' field) of getFields can take, as "options" (value and name). */
	public static JSONObject getFieldOptions(JSONObject params) {
		JSONArray options = new JSONArray();
		String field = params.getString("field");
		// Any other field gives no options.
		Enum<?>[] values = "SITE_TYPE".equals(field) ? SPConstants.SiteType.values() : "MAILBOX_TYPE".equals(field) ? O365Constants.RecipientType.values() : new Enum<?>[0];
		for (Enum<?> value : values) {
			// The value is the enum ordinal, so reordering the constants of SiteType or
			// RecipientType changes the value given for each name.
			options.put(new JSONObject().put("value", value.ordinal()).put("name", value.name()));
		}
		return new JSONObject().put("field", field).put("options", options);
	}

	/**
	 * Adds an automation policy (RMPBackupAutomationPolicy: policyName, moduleId, filter as its
	 * FILTER_CRITERIA, enabled unless isEnabled is false) and ties it to the account (accountId) and, when given, the backup
	 * schedule (backupId) the objects it picks go to. "status", with POLICY_ID.
	 */
	public static JSONObject saveBackupAutomationSettings(JSONObject settings) {
		JSONObject result = new JSONObject().put("status", false);
		try {
			long moduleId = settings.optLong("moduleId", RMPAuditHandler.OFFICE_365);
			Row policy = new Row(POLICY_TABLE);
			policy.set("MODULE_ID", moduleId);
			setPolicyColumns(policy, settings);
			// IS_ENABLED defaults to true only for a new policy; setPolicyColumns already set it
			// when isEnabled is given.
			if (!settings.has("isEnabled")) {
				policy.set("IS_ENABLED", true);
			}
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			dataObject.addRow(policy);
			dataObject = CommonUtil.getPersistence().add(dataObject);
			long policyId = ((Number) dataObject.getFirstRow(POLICY_TABLE).get("POLICY_ID")).longValue();
			setPolicyLink(policyId, moduleId, settings);
			result.put("status", true).put("POLICY_ID", policyId);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.saveBackupAutomationSettings : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/** Changes the automation policy policyId as saveBackupAutomationSettings sets it. "status". */
	public static JSONObject updateAutomationPolicySettings(JSONObject settings) {
		JSONObject result = new JSONObject().put("status", false);
		try {
			long policyId = settings.getLong("policyId");
			DataObject dataObject = CommonUtil.getPersistence().get(POLICY_TABLE, new Criteria(Column.getColumn(POLICY_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return result;
			}
			Row policy = dataObject.getFirstRow(POLICY_TABLE);
			setPolicyColumns(policy, settings);
			dataObject.updateRow(policy);
			CommonUtil.getPersistence().update(dataObject);
			// The ties are replaced only when accountId is given, so a backupId without an
			// accountId is ignored. The module stays the one stored.
			if (settings.has("accountId")) {
				setPolicyLink(policyId, ((Number) policy.get("MODULE_ID")).longValue(), settings);
			}
			result.put("status", true);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.updateAutomationPolicySettings : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/**
	 * The automation policies of params' accountId for the module (moduleId), each with every column
	 * (FILTER_CRITERIA as an object) and the BACKUP_ID it feeds (absent for an account-wide one);
	 * narrowed to params' backupId when given. As "policies".
	 */
	public static JSONObject getBackupAutomationSettings(JSONObject params) {
		JSONArray policies = new JSONArray();
		try {
			long moduleId = params.optLong("moduleId", RMPAuditHandler.OFFICE_365);
			String linkTable = getPolicyLinkTable(moduleId);
			SelectQuery query = new SelectQueryImpl(Table.getTable(POLICY_TABLE));
			query.addSelectColumn(Column.getColumn(POLICY_TABLE, "*"));
			query.addJoin(new Join(POLICY_TABLE, linkTable, new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn(linkTable, getPolicyAccountColumn(moduleId)), params.getLong("accountId"), QueryConstants.EQUAL);
			if (params.has("backupId")) {
				criteria = criteria.and(new Criteria(Column.getColumn(linkTable, "BACKUP_ID"), params.getLong("backupId"), QueryConstants.EQUAL));
			}
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(Column.getColumn(POLICY_TABLE, "POLICY_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// The ties are read again with the same criteria to learn each policy's BACKUP_ID. The
			// join above lists only policies that have a tie.
			DataObject links = CommonUtil.getPersistence().get(linkTable, criteria);
			Map<Object, Object> policyVsBackup = new HashMap<Object, Object>();
			for (Iterator<?> rows = links.getRows(linkTable); rows.hasNext();) {
				Row link = (Row) rows.next();
				policyVsBackup.put(link.get("POLICY_ID"), link.get("BACKUP_ID"));
			}
			for (Iterator<?> rows = dataObject.getRows(POLICY_TABLE); rows.hasNext();) {
				JSONObject policy = JSONUtil.rowToJSON((Row) rows.next());
				// A blank FILTER_CRITERIA stays a string; any other value is parsed and must be a
				// JSON object.
				if (policy.has("FILTER_CRITERIA") && !policy.getString("FILTER_CRITERIA").trim().isEmpty()) {
					policy.put("FILTER_CRITERIA", new JSONObject(policy.getString("FILTER_CRITERIA")));
				}
				Object backupId = policyVsBackup.get(policy.get("POLICY_ID"));
				// A tie with a null BACKUP_ID leaves BACKUP_ID out.
				if (backupId != null) {
					policy.put("BACKUP_ID", backupId);
				}
				policies.put(policy);
			}
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.getBackupAutomationSettings : " + LogWriter.getStackTrace(ex));
		}
		return new JSONObject().put("policies", policies);
	}

	/** Removes the automation policy params' policyId and its ties to accounts and schedules. "status". */
	public static JSONObject deleteAutomationPolicySettings(JSONObject params) {
		JSONObject result = new JSONObject().put("status", false);
		try {
			long policyId = params.getLong("policyId");
			DataObject dataObject = CommonUtil.getPersistence().get(POLICY_TABLE, new Criteria(Column.getColumn(POLICY_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return result;
			}
			// The link table is picked by the stored MODULE_ID, not by params.
			String linkTable = getPolicyLinkTable(((Number) dataObject.getFirstRow(POLICY_TABLE).get("MODULE_ID")).longValue());
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(linkTable, "POLICY_ID"), policyId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(POLICY_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL));
			result.put("status", true);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.deleteAutomationPolicySettings : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	/** Enables (isEnabled true) or disables the automation policy params' policyId. "status". */
	public static JSONObject enableDisablePolicy(JSONObject params) {
		JSONObject result = new JSONObject().put("status", false);
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl(POLICY_TABLE);
			updateQuery.setCriteria(new Criteria(Column.getColumn(POLICY_TABLE, "POLICY_ID"), params.getLong("policyId"), QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("IS_ENABLED", params.getBoolean("isEnabled"));
			// The number of updated rows is not looked at, so status only says the update ran.
			CommonUtil.getPersistence().update(updateQuery);
			result.put("status", true);
		} catch (Exception ex) {
			LogWriter.office365.severe("Exception in O365BackupUtil.enableDisablePolicy : " + LogWriter.getStackTrace(ex));
		}
		return result;
	}

	private static void setPolicyColumns(Row policy, JSONObject settings) {
		if (settings.has("policyName")) {
			policy.set("POLICY_NAME", settings.getString("policyName"));
		}
		if (settings.has("filter")) {
			policy.set("FILTER_CRITERIA", settings.getJSONObject("filter").toString());
		}
		if (settings.has("isEnabled")) {
			policy.set("IS_ENABLED", settings.getBoolean("isEnabled"));
		}
	}

	/** Ties the policy to settings' accountId and, when given, backupId (replacing its earlier ties). */
	private static void setPolicyLink(long policyId, long moduleId, JSONObject settings) throws Exception {
		String linkTable = getPolicyLinkTable(moduleId);
		// Earlier ties are deleted first, so a policy has one tie at a time.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(linkTable, "POLICY_ID"), policyId, QueryConstants.EQUAL));
		Row link = new Row(linkTable);
		link.set("POLICY_ID", policyId);
		link.set(getPolicyAccountColumn(moduleId), settings.getLong("accountId"));
		// An absent or JSON-null backupId stores a null BACKUP_ID, which makes the policy
		// account-wide.
		link.set("BACKUP_ID", settings.has("backupId") && !settings.isNull("backupId") ? settings.getLong("backupId") : null);
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		dataObject.addRow(link);
		CommonUtil.getPersistence().add(dataObject);
	}

	/** The table tying the policies of the module to accounts and backup schedules. */
	private static String getPolicyLinkTable(long moduleId) {
		return moduleId == RMPAuditHandler.SHAREPOINT ? "RMPSharePointBackupVsAutoPolicy" : "RMPExchangeBackupVsAutoPolicy";
	}

	private static String getPolicyAccountColumn(long moduleId) {
		return moduleId == RMPAuditHandler.SHAREPOINT ? "SP_ACCOUNT_ID" : "O365_ACCOUNT_ID";
	}

	/** The steps matching the criteria, oldest first, each with every column of its row. */
	private static List<JSONObject> getSteps(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(STEPS_TABLE));
		query.addSelectColumn(Column.getColumn(STEPS_TABLE, "*"));
		query.setCriteria(criteria);
		// Steps are ordered by BACKUP_STEP_ID, which is taken as the order they were added.
		query.addSortColumn(new SortColumn(Column.getColumn(STEPS_TABLE, "BACKUP_STEP_ID"), true));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		List<JSONObject> steps = new ArrayList<JSONObject>();
		for (Iterator<?> rows = dataObject.getRows(STEPS_TABLE); rows.hasNext();) {
			steps.add(JSONUtil.rowToJSON((Row) rows.next()));
		}
		return steps;
	}

	/** A time column's value (a Timestamp, a Date or epoch milliseconds) as a Timestamp. */
	private static Timestamp toTimestamp(Object time) {
		// Null is not handled here; callers check for it first.
		return time instanceof Timestamp ? (Timestamp) time : new Timestamp(time instanceof Date ? ((Date) time).getTime() : ((Number) time).longValue());
	}
}
