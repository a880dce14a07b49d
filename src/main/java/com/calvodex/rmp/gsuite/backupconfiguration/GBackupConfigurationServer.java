package com.calvodex.rmp.gsuite.backupconfiguration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.backup.GBackupCollector;
import com.calvodex.rmp.gsuite.backup.GBackupUtil;
import com.calvodex.rmp.gsuite.search.GBackupExplorerServer;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Workspace backup schedules (RMPGSuiteBackupSchedule), the users and team drives they back
 * up (RMPGSuiteBackupObjects, one row per USER_UNIQUE_ID) and the account's automation settings
 * (RMPGSuiteBackupAutomationSettings).
 */
public class GBackupConfigurationServer
{
	private static final String SCHEDULE_TABLE = "RMPGSuiteBackupSchedule";
	private static final String OPERATION_TABLE = "RMPGSuiteBackupOperation";
	private static final String BACKUP_OBJECTS_TABLE = "RMPGSuiteBackupObjects";
	private static final String AUTOMATION_TABLE = "RMPGSuiteBackupAutomationSettings";

	/** Schedule columns taken from the request as they come. */
	private static final String[] SCHEDULE_COLUMNS = { "ACCOUNT_ID", "BACKUP_SCHEDULE_NAME", "REPOSITORY_ID", "SECRET_KEY" };

	/** Statuses of a backup run still in progress, and the one asking it to stop (see GConstants). */
	private static final Integer[] RUNNING_STATUSES = { -1, -2 };
	/**
	 * Written by stopBackup in place of a running status.
	 */
	private static final int STATUS_STOPPING = -4;

	/** Backups that may run at the same time. */
	private static final int MAX_RUNNING_BACKUPS = 5;

	/** Adds the schedule BACKUP_SCHEDULE_NAME of ACCOUNT_ID with the users and team drives USERS. */
	public static GResponse createBackupSchedule(JSONObject params) throws Exception
	{
		GResponse result = new GResponse();
		// Checked before the insert. No exception is passed, since there is no schedule yet to
		// exclude.
		if (findSchedule(params.getLong("ACCOUNT_ID"), params.getString("BACKUP_SCHEDULE_NAME"), null) != null)
		{
			return result.failed("rmp.o365.backup.backup_name_already_exists");
		}
		DataObject dataObject = new WritableDataObject();
		Row row = new Row(SCHEDULE_TABLE);
		setScheduleColumns(row, params);
		// A new schedule always starts enabled and not deleted.
		row.set("IS_ENABLED", true);
		row.set("IS_DELETED", false);
		dataObject.addRow(row);
		// The returned object carries the generated BACKUP_ID; the object built above does not.
		dataObject = CommonUtil.getPersistence().add(dataObject);
		long backupId = ((Number) dataObject.getFirstRow(SCHEDULE_TABLE).get("BACKUP_ID")).longValue();
		// When USERS is absent this is null, and the schedule is created with no users.
		setBackupObjects(backupId, params.optJSONArray("USERS"));
		GUtil.getLogger().logInfo("Backup schedule " + backupId + " created");
		result.put("BACKUP_ID", backupId);
		return result.success("rmp.o365.backup.schedule_created_successfully");
	}

	/** Changes the schedule BACKUP_ID as createBackupSchedule sets it; USERS, when given, replaces its users. */
	public static GResponse updateBackupSchedule(JSONObject params) throws Exception
	{
		GResponse result = new GResponse();
		long backupId = params.getLong("BACKUP_ID");
		DataObject dataObject = getScheduleObject(backupId);
		if (dataObject.isEmpty())
		{
			return result.failed();
		}
		Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
		// Names are checked within the account the schedule will belong to after the update. For
		// example, moving a schedule to account 7 checks the names of account 7.
		long accountId = params.has("ACCOUNT_ID") ? params.getLong("ACCOUNT_ID") : ((Number) row.get("ACCOUNT_ID")).longValue();
		// The schedule itself is excluded, so keeping its own name passes.
		if (params.has("BACKUP_SCHEDULE_NAME") && findSchedule(accountId, params.getString("BACKUP_SCHEDULE_NAME"), backupId) != null)
		{
			return result.failed("rmp.o365.backup.backup_name_already_exists");
		}
		// Only the columns present in params change; the others keep their values.
		setScheduleColumns(row, params);
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
		// Absent USERS keeps the users, while an empty array removes them all.
		if (params.has("USERS"))
		{
			setBackupObjects(backupId, params.getJSONArray("USERS"));
		}
		GUtil.getLogger().logInfo("Backup schedule " + backupId + " updated");
		return result.success("rmp.o365.backup.schedule_updated_successfully");
	}

	/** Every column of the schedule BACKUP_ID with ACCOUNT_NAME, and its users and team drives as USERS. */
	public static GResponse getBackupScheduleDetails(long backupId)
	{
		GResponse result = new GResponse();
		HashMap<String, Object> details = GBackupUtil.getBackupScheduleDetails(backupId);
		if (details.isEmpty())
		{
			return result.failed();
		}
		for (Map.Entry<String, Object> entry : details.entrySet())
		{
			result.put(entry.getKey(), entry.getValue());
		}
		// SECRET_KEY is never returned to the client.
		result.remove("SECRET_KEY");
		GResponse users = GBackupExplorerServer.getUsers(new JSONObject().put("BACKUP_ID", backupId));
		// USERS is always an array, empty when the lookup gives none.
		result.put("USERS", users.optJSONArray("USERS") == null ? new JSONArray() : users.getJSONArray("USERS"));
		return result.success();
	}

	/**
	 * Removes the schedule BACKUP_ID: with deleteBackup the schedule and its users go, otherwise it is
	 * only marked IS_DELETED and disabled so its backups stay browsable. The result names the schedule
	 * (BACKUP_SCHEDULE_NAME, ACCOUNT_ID) for the audit.
	 */
	public static GResponse deleteBackupSchedule(long backupId, boolean deleteBackup) throws Exception
	{
		GResponse result = new GResponse();
		DataObject dataObject = getScheduleObject(backupId);
		if (dataObject.isEmpty())
		{
			return result.failed();
		}
		Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
		// Put before the checks, so a failed result still names the schedule for the audit.
		result.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
		result.put("ACCOUNT_ID", row.get("ACCOUNT_ID"));
		// A running schedule can be neither removed nor marked deleted.
		if (isBackupRunning(backupId))
		{
			return result.failed("rmp.o365.backup.backup_running");
		}
		if (deleteBackup)
		{
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
		}
		else
		{
			row.set("IS_DELETED", true);
			row.set("IS_ENABLED", false);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
		return result.success("rmp.o365.backup.schedule_deleted_successfully");
	}

	/** The schedules of the account as BACKUP_SCHEDULES, ordered by sortColumn; deleted ones only when asked. */
	public static GResponse getAllBackupSchedules(long accountId, boolean includeDeleted, String sortColumn) throws Exception
	{
		GResponse result = new GResponse();
		Criteria criteria = new Criteria(Column.getColumn(SCHEDULE_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		if (!includeDeleted)
		{
			criteria = criteria.and(new Criteria(Column.getColumn(SCHEDULE_TABLE, "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
		}
		result.put("BACKUP_SCHEDULES", getSchedules(criteria, sortColumn, null));
		return result.success();
	}

	/**
	 * The schedules of ACCOUNT_ID that are not deleted, as BACKUP_SCHEDULES with their number as
	 * totalRows; FROM (first row, 1-based) and SIZE page them.
	 */
	public static GResponse getBackupSchedules(JSONObject params) throws Exception
	{
		GResponse result = new GResponse();
		Criteria criteria = new Criteria(Column.getColumn(SCHEDULE_TABLE, "ACCOUNT_ID"), params.getLong("ACCOUNT_ID"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(SCHEDULE_TABLE, "IS_DELETED"), true, QueryConstants.NOT_EQUAL));
		JSONArray all = getSchedules(criteria, "BACKUP_SCHEDULE_NAME", null);
		// totalRows counts every schedule, whatever the page. With FROM 21 and SIZE 20 the page
		// holds rows 21 to 40. Without SIZE the page is the whole list and FROM is ignored.
		JSONArray page = params.has("SIZE") ? getSchedules(criteria, "BACKUP_SCHEDULE_NAME", new Range(params.optInt("FROM", 1), params.getInt("SIZE"))) : all;
		result.put("BACKUP_SCHEDULES", page);
		result.put("totalRows", all.length());
		return result.success();
	}

	/** The users and team drives of the schedule BACKUP_ID, or without it those of ACCOUNT_ID. */
	public static GResponse getConfiguredUsers(JSONObject params)
	{
		return GBackupExplorerServer.getUsers(params);
	}

	/** Whether as many backups run now as may run at the same time. */
	public static boolean isRunningQueueFull() throws Exception
	{
		DataObject running = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_STATUS"), RUNNING_STATUSES, QueryConstants.IN));
		// For example, with MAX_RUNNING_BACKUPS 5 the queue is full once five operation rows are
		// running or stopping.
		return running.size(OPERATION_TABLE) >= MAX_RUNNING_BACKUPS;
	}

	/** Starts a run of the schedule in a thread of its own. */
	public static void triggerBackup(long backupId, String loginName, String sessionId)
	{
		GUtil.getLogger().logInfo("Backup " + backupId + " started by " + loginName);
		// Returns as soon as the thread starts; this does not check isRunningQueueFull.
		new Thread(new GBackupCollector(backupId, loginName), "GBackupCollector-" + backupId).start();
	}

	/** Asks the running run of the schedule to stop (BACKUP_STATUS stopping); failed when none runs. */
	public static GResponse stopBackup(long backupId) throws Exception
	{
		GResponse result = new GResponse();
		// Every running row of the schedule is marked, since more than one may match.
		DataObject running = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_STATUS"), RUNNING_STATUSES, QueryConstants.IN)));
		if (running.isEmpty())
		{
			return result.failed();
		}
		for (Iterator<?> rows = running.getRows(OPERATION_TABLE); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			// Only the stored status changes here; no thread is terminated from this method.
			row.set("BACKUP_STATUS", STATUS_STOPPING);
			running.updateRow(row);
		}
		CommonUtil.getPersistence().update(running);
		return result.success("rmp.o365.backup.backup_stopped_successfully");
	}

	/** Enables or disables the schedule's automatic runs. */
	public static GResponse enableDisableSchedule(long backupId, boolean enable) throws Exception
	{
		GResponse result = new GResponse();
		DataObject dataObject = getScheduleObject(backupId);
		if (dataObject.isEmpty())
		{
			return result.failed();
		}
		Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
		row.set("IS_ENABLED", enable);
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
		return result.success();
	}

	/**
	 * The account's automation settings: BACKUP_ID (the schedule new users are added to, absent when
	 * none) and REMOVE_DELETED_USERS.
	 */
	public static GResponse getAutomationSettings(long accountId) throws Exception
	{
		GResponse result = new GResponse();
		DataObject dataObject = CommonUtil.getPersistence().get(AUTOMATION_TABLE, new Criteria(Column.getColumn(AUTOMATION_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		boolean removeDeletedUsers = false;
		if (!dataObject.isEmpty())
		{
			Row row = dataObject.getFirstRow(AUTOMATION_TABLE);
			// The key is left out rather than put as null.
			if (row.get("BACKUP_ID") != null)
			{
				result.put("BACKUP_ID", row.get("BACKUP_ID"));
			}
			// A null or missing value reads as false.
			removeDeletedUsers = Boolean.TRUE.equals(row.get("REMOVE_DELETED_USERS"));
		}
		result.put("ACCOUNT_ID", accountId);
		result.put("REMOVE_DELETED_USERS", removeDeletedUsers);
		return result.success();
	}

	private static DataObject getScheduleObject(long backupId) throws Exception
	{
		return CommonUtil.getPersistence().get(SCHEDULE_TABLE, new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
	}

	/** The schedule of the account with the name, other than exceptBackupId; null when none. */
	private static Row findSchedule(long accountId, String name, Long exceptBackupId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn(SCHEDULE_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_SCHEDULE_NAME"), name, QueryConstants.EQUAL, false));
		if (exceptBackupId != null)
		{
			// Set on update, so the schedule's own name does not count as taken.
			criteria = criteria.and(new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), exceptBackupId, QueryConstants.NOT_EQUAL));
		}
		DataObject dataObject = CommonUtil.getPersistence().get(SCHEDULE_TABLE, criteria);
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(SCHEDULE_TABLE);
	}

	private static void setScheduleColumns(Row row, JSONObject params)
	{
		for (String column : SCHEDULE_COLUMNS)
		{
			if (params.has(column))
			{
				// The value is stored as it comes, without conversion.
				row.set(column, params.get(column));
			}
		}
	}

	/** Replaces the users and team drives of the schedule with the USER_UNIQUE_IDs given. */
	private static void setBackupObjects(long backupId, JSONArray users) throws Exception
	{
		// Delete, then add: the list replaces the old one. A null or empty list leaves the
		// schedule with no users.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
		if (users == null || users.length() == 0)
		{
			return;
		}
		DataObject dataObject = new WritableDataObject();
		for (int i = 0; i < users.length(); i++)
		{
			Object user = users.get(i);
			Row row = new Row(BACKUP_OBJECTS_TABLE);
			row.set("BACKUP_ID", backupId);
			// An entry is either an object with USER_UNIQUE_ID or the id itself, so
			// [{"USER_UNIQUE_ID":12}, 13] gives the ids 12 and 13.
			row.set("USER_UNIQUE_ID", user instanceof JSONObject ? ((JSONObject) user).getLong("USER_UNIQUE_ID") : users.getLong(i));
			dataObject.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObject);
	}

	private static boolean isBackupRunning(long backupId) throws Exception
	{
		return !CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_STATUS"), RUNNING_STATUSES, QueryConstants.IN))).isEmpty();
	}

	private static JSONArray getSchedules(Criteria criteria, String sortColumn, Range range) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(SCHEDULE_TABLE));
		query.addSelectColumn(Column.getColumn(SCHEDULE_TABLE, "*"));
		query.setCriteria(criteria);
		// Ascending; BACKUP_SCHEDULE_NAME is the default sort column.
		query.addSortColumn(new SortColumn(SCHEDULE_TABLE, sortColumn == null ? "BACKUP_SCHEDULE_NAME" : sortColumn, true));
		if (range != null)
		{
			query.setRange(range);
		}
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		JSONArray schedules = new JSONArray();
		for (Iterator<?> rows = dataObject.getRows(SCHEDULE_TABLE); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			JSONObject schedule = new JSONObject();
			for (Object column : row.getColumns())
			{
				Object value = row.get((String) column);
				// SECRET_KEY and null columns are left out of every schedule.
				if (value != null && !"SECRET_KEY".equals(column))
				{
					schedule.put((String) column, value);
				}
			}
			Object accountId = row.get("ACCOUNT_ID");
			if (accountId != null)
			{
				schedule.put("ACCOUNT_NAME", GAccountUtil.getAccountNameForUI(((Number) accountId).longValue()));
			}
			schedules.put(schedule);
		}
		return schedules;
	}
}
