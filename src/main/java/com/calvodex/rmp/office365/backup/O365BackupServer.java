package com.calvodex.rmp.office365.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.office365.MailboxManagerServer;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;
import com.calvodex.rmp.office365.operations.OperationsManager;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.ResourceBundleUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Microsoft 365 mailbox backup schedules: their repositories and keys, the mailboxes they back up
 * and their runs.
 */
public class O365BackupServer {

	private static final String SCHEDULE_TABLE = "RMPO365BackupSchedule";
	private static final String BACKUP_OBJECTS_TABLE = "RMPO365BackupObjects";
	private static final String MAILBOXES_TABLE = "RMPO365Mailboxes";
	private static final String BACKUP_VS_POLICY_TABLE = "RMPExchangeBackupVsAutoPolicy";
	private static final String POLICY_TABLE = "RMPBackupAutomationPolicy";

	/** Columns of RMPO365BackupSchedule set from the request key of the same meaning. */
	private static final String[][] SCHEDULE_PARAMS = { { "repositoryId", "REPOSITORY_ID" }, { "retentionCount", "RETENTION_COUNT" }, { "retentionType", "RETENTION_TYPE" },
			{ "secretKey", "SECRETKEY" }, { "archiveRepositoryId", "ARCHIVE_REPOSITORY_ID" }, { "archivePassword", "ARCHIVE_PASSWORD" }, { "scheduleId", "SCHEDULE_ID" } };

	/**
	 * Null when the schedule has no row, when the column is null, or on any error (logged);
	 * callers cannot tell these apart.
	 */
	private static Object getScheduleValue(long backupId, String columnName) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(SCHEDULE_TABLE, criteria);
			if (!dataObject.isEmpty()) {
				// BACKUP_ID is expected to match one row; the first one is used.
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
		// No schedule or no repository gives an empty object, not null; the id is read as any
		// Number.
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
		// Empty string rather than null, so archivePassword is always present in the result.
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
					// Null columns are left out, so an absent key means a null column.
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

	/**
	 * The backup schedules of params' accountId (all schedules without it) as "schedules", each with
	 * every column but the keys, and the ADMIN_STATUS of its task (3 enabled, 4 disabled); their number as "count".
	 */
	public static JSONObject getSchedules(JSONObject params) {
		JSONArray schedules = new JSONArray();
		try {
			// Without accountId the criteria is null and the schedules of every account are
			// listed.
			Criteria criteria = params.has("accountId") ? new Criteria(Column.getColumn(SCHEDULE_TABLE, "O365_ACCOUNT_ID"), params.getLong("accountId"), QueryConstants.EQUAL) : null;
			SelectQuery query = new SelectQueryImpl(Table.getTable(SCHEDULE_TABLE));
			query.addSelectColumn(Column.getColumn(SCHEDULE_TABLE, "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(SCHEDULE_TABLE, "BACKUP_SCHEDULE_NAME", true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			for (Iterator<?> rows = dataObject.getRows(SCHEDULE_TABLE); rows.hasNext();) {
				Row row = (Row) rows.next();
				JSONObject schedule = JSONUtil.rowToJSON(row);
				// The encryption key and archive password are dropped so they never appear in the
				// schedule list.
				schedule.remove("SECRETKEY");
				schedule.remove("ARCHIVE_PASSWORD");
				Object scheduleId = row.get("SCHEDULE_ID");
				if (scheduleId != null) {
					// One more query per schedule; a schedule with no SCHEDULE_ID or no task row
					// has no ADMIN_STATUS key.
					DataObject task = CommonUtil.getPersistence().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
					if (!task.isEmpty()) {
						schedule.put("ADMIN_STATUS", task.getFirstRow("Scheduled_Task").get("ADMIN_STATUS"));
					}
				}
				schedules.put(schedule);
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.getSchedules : " + LogWriter.getStackTrace(e));
		}
		// On an error the schedules read so far are returned, with count matching them.
		return new JSONObject().put("schedules", schedules).put("count", schedules.length());
	}

	/**
	 * Adds the backup schedule backupName of params' accountId: repositoryId, retentionCount and
	 * retentionType, excludedFolderIds, secretKey, archiveRepositoryId, archivePassword and scheduleId
	 * (the task-engine schedule it runs on) as given; mailboxIds are the mailboxes it backs up, which the
	 * licence must cover. "status", with "backupId" or STATUS_MSG.
	 */
	public static JSONObject createBackupSchedule(String backupName, JSONObject params) {
		// status stays false until the end; an exception leaves it false with no STATUS_MSG.
		JSONObject result = new JSONObject().put("status", false);
		try {
			long accountId = params.getLong("accountId");
			// Names must be unique per account, ignoring case; other accounts may reuse a name.
			if (findSchedule(accountId, backupName, null) != null) {
				return result.put("STATUS_MSG", "rmp.o365.backup.backup_name_already_exists");
			}
			// Without mailboxIds the schedule starts with no mailboxes; the licence check still
			// runs on the empty selection.
			Long[] mailboxIds = getMailboxIds(params);
			if (!isMailboxSelectionLicensed(mailboxIds, result)) {
				return result;
			}
			Row row = new Row(SCHEDULE_TABLE);
			row.set("O365_ACCOUNT_ID", accountId);
			row.set("BACKUP_SCHEDULE_NAME", backupName);
			// Default before setScheduleColumns, which replaces it only when excludedFolderIds is
			// given.
			row.set("EXCLUDED_FOLDER_IDS", "[]");
			setScheduleColumns(row, params);
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			dataObject.addRow(row);
			// The generated BACKUP_ID is read from the DataObject that add returns.
			dataObject = CommonUtil.getPersistence().add(dataObject);
			long backupId = ((Number) dataObject.getFirstRow(SCHEDULE_TABLE).get("BACKUP_ID")).longValue();
			// A separate write: if it fails, the schedule row stays but the result has status
			// false.
			setBackupObjects(backupId, mailboxIds);
			LogWriter.office365.info("O365BackupServer.createBackupSchedule : backup " + backupId + " (" + backupName + ") created");
			result.put("status", true).put("backupId", backupId);
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.createBackupSchedule : " + LogWriter.getStackTrace(e));
		}
		return result;
	}

	/**
	 * Changes the backup schedule params' backupId as createBackupSchedule sets it, its name to
	 * backupName; mailboxIds, when given, replace its mailboxes. "status", with STATUS_MSG when refused.
	 */
	public static JSONObject updateBackupSchedule(String backupName, JSONObject params, String initiator) {
		JSONObject result = new JSONObject().put("status", false);
		try {
			// A missing backupId throws here and is caught, giving status false.
			long backupId = params.getLong("backupId");
			DataObject dataObject = CommonUtil.getPersistence().get(SCHEDULE_TABLE, new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return result;
			}
			Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
			long accountId = ((Number) row.get("O365_ACCOUNT_ID")).longValue();
			// Passing backupId lets the schedule keep its own name.
			if (findSchedule(accountId, backupName, backupId) != null) {
				return result.put("STATUS_MSG", "rmp.o365.backup.backup_name_already_exists");
			}
			// Absent mailboxIds keep the current mailboxes; an empty or non-array value clears
			// them all.
			Long[] mailboxIds = params.has("mailboxIds") ? getMailboxIds(params) : null;
			if (mailboxIds != null && !isMailboxSelectionLicensed(mailboxIds, result)) {
				return result;
			}
			row.set("BACKUP_SCHEDULE_NAME", backupName);
			// Columns whose keys are absent from params keep their stored values.
			setScheduleColumns(row, params);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			if (mailboxIds != null) {
				// Replaced after the schedule row is saved; a failure here leaves the row changed
				// but status false.
				setBackupObjects(backupId, mailboxIds);
			}
			LogWriter.office365.info("O365BackupServer.updateBackupSchedule : backup " + backupId + " (" + backupName + ") updated by " + initiator);
			result.put("status", true);
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.updateBackupSchedule : " + LogWriter.getStackTrace(e));
		}
		return result;
	}

	/**
	 * Removes the backup schedule params' backupId with its mailboxes and policy links, and the
	 * task-engine schedule it runs on; refused while it runs. STATUS, with BACKUP_SCHEDULE_NAME and
	 * O365_ACCOUNT_ID of the schedule for the audit.
	 */
	public static JSONObject deleteSchedule(JSONObject params) {
		// The key is STATUS in capitals here, unlike the "status" of create and update.
		JSONObject result = new JSONObject().put("STATUS", false);
		try {
			long backupId = params.getLong("backupId");
			DataObject dataObject = CommonUtil.getPersistence().get(SCHEDULE_TABLE, new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return result;
			}
			Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
			// Read before the running check, so a refused delete still names the schedule for the
			// audit.
			result.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
			result.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
			// A backup with a live collector is refused with backup_running, and nothing is
			// deleted.
			if (OperationsManager.getOperationsManager().getBackup(backupId) != null) {
				return result.put("STATUS_MSG", "rmp.o365.backup.backup_running");
			}
			// Rows that name the backup by BACKUP_ID go before the schedule row itself.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(BACKUP_VS_POLICY_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			// Taken from the row read before the delete. The task goes last: if removing it fails,
			// the schedule rows are already gone and STATUS stays false.
			Object scheduleId = row.get("SCHEDULE_ID");
			if (scheduleId != null) {
				((Scheduler) BeanUtil.lookup("Scheduler")).removeSchedule(((Number) scheduleId).longValue());
			}
			LogWriter.office365.info("O365BackupServer.deleteSchedule : backup " + backupId + " deleted");
			result.put("STATUS", true);
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.deleteSchedule : " + LogWriter.getStackTrace(e));
		}
		return result;
	}

	/**
	 * The automation policies of params' accountId that belong to no backup schedule (their
	 * RMPExchangeBackupVsAutoPolicy row has no BACKUP_ID) as "policies", each with every column of its
	 * RMPBackupAutomationPolicy row.
	 */
	public static JSONObject getDefaultAutomationSettings(JSONObject params) {
		JSONArray policies = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(POLICY_TABLE));
			query.addSelectColumn(Column.getColumn(POLICY_TABLE, "*"));
			query.addJoin(new Join(POLICY_TABLE, BACKUP_VS_POLICY_TABLE, new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.INNER_JOIN));
			// BACKUP_ID compared with null selects the policy links bound to no schedule.
			query.setCriteria(new Criteria(Column.getColumn(BACKUP_VS_POLICY_TABLE, "O365_ACCOUNT_ID"), params.getLong("accountId"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(BACKUP_VS_POLICY_TABLE, "BACKUP_ID"), null, QueryConstants.EQUAL)));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			for (Iterator<?> rows = dataObject.getRows(POLICY_TABLE); rows.hasNext();) {
				policies.put(JSONUtil.rowToJSON((Row) rows.next()));
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.getDefaultAutomationSettings : " + LogWriter.getStackTrace(e));
		}
		return new JSONObject().put("policies", policies);
	}

	/**
	 * The live mailboxes of the account named in the uploaded CSV file, by the column whose header
	 * names the e-mail address (the first containing "smtp", else "upn", else "mail"); each with MAILBOX_ID,
	 * DISPLAY_NAME, PRIMARY_SMTP_ADDRESS, UPN and MAILBOX_TYPE. A file without such a column gives
	 * INVALID_CSV_FILE alone.
	 */
	public static JSONArray processUploadedCSV(File file, Long accountId) {
		JSONArray mailboxes = new JSONArray();
		Set<String> addresses = new HashSet<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String header = reader.readLine();
			int addressColumn = -1;
			// The byte-order mark is stripped so the first header still matches; an empty file
			// gives no headers and so INVALID_CSV_FILE.
			String[] headers = header == null ? new String[0] : header.replace("\uFEFF", "").split(",");
			// Keywords are tried in order and the first matching column wins: headers
			// "Name,UPN,PrimarySmtpAddress" pick column 2 over column 1. "mail" also matches
			// headers such as "Email".
			for (String keyword : new String[] { "smtp", "upn", "mail" }) {
				for (int i = 0; i < headers.length && addressColumn < 0; i++) {
					if (headers[i].replace("\"", "").trim().toLowerCase().contains(keyword)) {
						addressColumn = i;
					}
				}
			}
			if (addressColumn < 0) {
				// The marker string takes the place of mailbox objects, so callers must check for
				// it first.
				return mailboxes.put("INVALID_CSV_FILE");
			}
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] values = line.split(",");
				// Lines too short to reach the address column are skipped; split drops trailing
				// empty fields, so a blank last address counts as short.
				if (values.length > addressColumn) {
					// Lower-cased here and at the match below, so addresses match regardless of
					// case.
					String address = values[addressColumn].replace("\"", "").trim().toLowerCase();
					if (!address.isEmpty()) {
						addresses.add(address);
					}
				}
			}
			// A valid header with no addresses gives an empty array, not INVALID_CSV_FILE.
			if (addresses.isEmpty()) {
				return mailboxes;
			}
			Criteria criteria = new Criteria(Column.getColumn(MAILBOXES_TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(MAILBOXES_TABLE, "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(MAILBOXES_TABLE, criteria);
			for (Iterator<?> rows = dataObject.getRows(MAILBOXES_TABLE); rows.hasNext();) {
				Row row = (Row) rows.next();
				Object smtp = row.get("PRIMARY_SMTP_ADDRESS");
				Object upn = row.get("UPN");
				// A mailbox matches on either its primary SMTP address or its UPN, and is listed
				// once even if both match.
				if ((smtp != null && addresses.contains(smtp.toString().toLowerCase())) || (upn != null && addresses.contains(upn.toString().toLowerCase()))) {
					mailboxes.put(new JSONObject().put("MAILBOX_ID", row.get("MAILBOX_ID")).put("DISPLAY_NAME", row.get("DISPLAY_NAME")).put("PRIMARY_SMTP_ADDRESS", smtp)
							.put("UPN", upn).put("MAILBOX_TYPE", row.get("MAILBOX_TYPE")));
				}
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.processUploadedCSV : " + LogWriter.getStackTrace(e));
		}
		return mailboxes;
	}

	/**
	 * A page (pageNo from 1, tableLimit rows; all rows when tableLimit is -1) of the account's mailboxes
	 * for the backup schedule, as "mailboxes" with their number as "count" and "SELECTED" telling whether
	 * the schedule backs each up. configuredOnly keeps the mailboxes the schedule backs up; displayName and
	 * smtp narrow by what the name and address contain, mailboxType (-1 for all) by type; deleted
	 * mailboxes only with includeDeleted.
	 */
	public static JSONObject getConfiguredMailboxes(long backupId, int pageNo, int tableLimit, String displayName, String smtp, int mailboxType, boolean configuredOnly, boolean includeDeleted) {
		JSONArray mailboxes = new JSONArray();
		int count = 0;
		try {
			Set<Object> selected = new HashSet<Object>();
			JSONArray configured = getConfiguredMailboxes(backupId);
			for (int i = 0; i < configured.length(); i++) {
				selected.add(configured.getJSONObject(i).get("MAILBOX_ID"));
			}
			// A missing schedule gives a null account id, which the criteria then compares with.
			Object accountId = getScheduleValue(backupId, "O365_ACCOUNT_ID");
			Criteria criteria = new Criteria(Column.getColumn(MAILBOXES_TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			if (configuredOnly) {
				// An empty IN list is replaced by -1 so the clause keeps one value; no mailbox
				// comes back unless one has id -1.
				criteria = criteria.and(new Criteria(Column.getColumn(MAILBOXES_TABLE, "MAILBOX_ID"), selected.isEmpty() ? new Long[] { -1L } : selected.toArray(), QueryConstants.IN));
			}
			if (displayName != null && !displayName.isEmpty()) {
				// Case is ignored, as in findSchedule, through the false flag.
				criteria = criteria.and(new Criteria(Column.getColumn(MAILBOXES_TABLE, "DISPLAY_NAME"), displayName, QueryConstants.CONTAINS, false));
			}
			if (smtp != null && !smtp.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn(MAILBOXES_TABLE, "PRIMARY_SMTP_ADDRESS"), smtp, QueryConstants.CONTAINS, false));
			}
			// -1, or any negative type, means all types.
			if (mailboxType >= 0) {
				criteria = criteria.and(new Criteria(Column.getColumn(MAILBOXES_TABLE, "MAILBOX_TYPE"), mailboxType, QueryConstants.EQUAL));
			}
			if (!includeDeleted) {
				criteria = criteria.and(new Criteria(Column.getColumn(MAILBOXES_TABLE, "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(MAILBOXES_TABLE));
			query.addSelectColumn(Column.getColumn(MAILBOXES_TABLE, "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(MAILBOXES_TABLE, "DISPLAY_NAME", true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// Paging is done in memory over all matching rows: pageNo 3 with tableLimit 25 starts
			// at row 50; pageNo 0 counts as 1; tableLimit 0 or -1 returns everything.
			int first = tableLimit > 0 ? (Math.max(pageNo, 1) - 1) * tableLimit : 0;
			for (Iterator<?> rows = dataObject.getRows(MAILBOXES_TABLE); rows.hasNext();) {
				Row row = (Row) rows.next();
				if (count >= first && (tableLimit <= 0 || mailboxes.length() < tableLimit)) {
					mailboxes.put(JSONUtil.rowToJSON(row).put("SELECTED", selected.contains(row.get("MAILBOX_ID"))));
				}
				// count runs over every matching row, so it is the total for the pager, not the
				// page size.
				count++;
			}
		} catch (Exception e) {
			LogWriter.office365.severe("Exception in O365BackupServer.getConfiguredMailboxes : " + LogWriter.getStackTrace(e));
		}
		return new JSONObject().put("mailboxes", mailboxes).put("count", count);
	}

	/** The schedule of the account with the name (case ignored), other than exceptBackupId; null when none. */
	private static Row findSchedule(long accountId, String name, Long exceptBackupId) throws Exception {
		// Compared ignoring case, so "Daily" and "daily" clash.
		Criteria criteria = new Criteria(Column.getColumn(SCHEDULE_TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_SCHEDULE_NAME"), name, QueryConstants.EQUAL, false));
		if (exceptBackupId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), exceptBackupId, QueryConstants.NOT_EQUAL));
		}
		DataObject dataObject = CommonUtil.getPersistence().get(SCHEDULE_TABLE, criteria);
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(SCHEDULE_TABLE);
	}

	private static void setScheduleColumns(Row row, JSONObject params) {
		for (String[] param : SCHEDULE_PARAMS) {
			if (params.has(param[0])) {
				// Absent keys leave their columns untouched; a key present with JSON null clears
				// its column.
				row.set(param[1], params.isNull(param[0]) ? null : params.get(param[0]));
			}
		}
		if (params.has("excludedFolderIds")) {
			// Stored as JSON text; a non-array value throws before anything is written, so the
			// create or update fails.
			row.set("EXCLUDED_FOLDER_IDS", params.getJSONArray("excludedFolderIds").toString());
		}
	}

	private static Long[] getMailboxIds(JSONObject params) {
		JSONArray ids = params.optJSONArray("mailboxIds");
		// Missing or non-array mailboxIds give an empty array, never null.
		return ids == null ? new Long[0] : JSONArrayUtil.toLongArray(ids);
	}

	/** Whether the licence covers the mailboxes; if not, result gets STATUS_MSG as the enabling of a schedule words it. */
	private static boolean isMailboxSelectionLicensed(Long[] mailboxIds, JSONObject result) {
		JSONObject validation = MailboxManagerServer.validateMailboxSelection(mailboxIds);
		if (validation.getBoolean("SUCCESS")) {
			return true;
		}
		// Count fills both parameters of the message.
		String count = Long.valueOf(validation.getLong("Count")).toString();
		result.put("STATUS_MSG", GeneralUtil.getI18NValueWithParams(ResourceBundleUtil.parseI18NKey("rmp.o365.license_management.failure_message"), count, count));
		return false;
	}

	/** Replaces the mailboxes the schedule backs up (its RMPO365BackupObjects rows) with those given. */
	private static void setBackupObjects(long backupId, Long[] mailboxIds) throws Exception {
		// Delete then add, in separate writes: an empty list leaves the schedule with no
		// mailboxes, and so does a failed add.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
		if (mailboxIds.length == 0) {
			return;
		}
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		for (Long mailboxId : mailboxIds) {
			Row row = new Row(BACKUP_OBJECTS_TABLE);
			row.set("BACKUP_ID", backupId);
			row.set("MAILBOX_ID", mailboxId);
			dataObject.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObject);
	}
}
