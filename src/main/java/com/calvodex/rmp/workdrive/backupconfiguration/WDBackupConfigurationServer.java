package com.calvodex.rmp.workdrive.backupconfiguration;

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
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.workdrive.account.WDAccountUtil;
import com.calvodex.rmp.workdrive.account.WDUserUtil;
import com.calvodex.rmp.workdrive.backup.WDBackupUtil;
import com.calvodex.rmp.workdrive.restapi.WDRestAPIHandler;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDDataCenter;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WorkDrive backup schedules (RMPWDBackupSchedules), the users they back up (RMPWDBackupObjects,
 * one row per USER_ID with the folder WD_OBJ_ID) and their runs (RMPWDBackupOperations).
 */
public class WDBackupConfigurationServer
{
	private static final String SCHEDULE_TABLE = "RMPWDBackupSchedules";
	private static final String OPERATION_TABLE = "RMPWDBackupOperations";
	private static final String BACKUP_OBJECTS_TABLE = "RMPWDBackupObjects";
	private static final String ACCOUNT_TABLE = "RMPWDAccountConfiguration";

	/** Schedule columns taken from the request as they come. */
	private static final String[] SCHEDULE_COLUMNS = { "ACCOUNT_ID", "BACKUP_SCHEDULE_NAME", "REPOSITORY_ID", "SECRET_KEY", "SCHEDULE_ID" };

	/** Statuses of a backup run still in progress, and the one asking it to stop (see WDUtil). */
	private static final Integer[] RUNNING_STATUSES = { -1, -2 };
	private static final int STATUS_STOPPING = -4;

	/** ADMIN_STATUS of an enabled and of a disabled task (see WDBackupScheduler). */
	private static final int TASK_ENABLED = 3;
	private static final int TASK_DISABLED = 4;

	/** Backups that may run at the same time. */
	private static final int MAX_RUNNING_BACKUPS = 5;

	/** Adds the schedule BACKUP_SCHEDULE_NAME of ACCOUNT_ID with the users USERS. */
	public static WDResponse createBackupSchedule(JSONObject params) throws Exception
	{
		WDResponse result = new WDResponse();
		// The name must be unique within the account. Nothing is written when it is not.
		if (findSchedule(params.getLong("ACCOUNT_ID"), params.getString("BACKUP_SCHEDULE_NAME"), null) != null)
		{
			return result.failed("rmp.o365.backup.backup_name_already_exists");
		}
		DataObject dataObject = new WritableDataObject();
		Row row = new Row(SCHEDULE_TABLE);
		setScheduleColumns(row, params);
		dataObject.addRow(row);
		dataObject = CommonUtil.getPersistence().add(dataObject);
		// BACKUP_ID is assigned by the add, so it is read from the returned data object.
		long backupId = ((Number) dataObject.getFirstRow(SCHEDULE_TABLE).get("BACKUP_ID")).longValue();
		// Users are written only after the schedule row exists, since their rows carry its
		// BACKUP_ID.
		setBackupObjects(backupId, params.optJSONArray("USERS"));
		WDUtil.getLogger().logInfo("Backup schedule " + backupId + " created");
		result.put("BACKUP_ID", backupId);
		return result.success("rmp.o365.backup.schedule_created_successfully");
	}

	/** Changes the schedule BACKUP_ID as createBackupSchedule sets it; USERS, when given, replaces its users. */
	public static WDResponse updateBackupSchedule(JSONObject params) throws Exception
	{
		WDResponse result = new WDResponse();
		long backupId = params.getLong("BACKUP_ID");
		DataObject dataObject = WDBackupUtil.getBackupScheduleObject(backupId);
		if (dataObject.isEmpty())
		{
			return result.failed();
		}
		Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
		// Uniqueness is checked against the account the schedule will have after the update.
		long accountId = params.has("ACCOUNT_ID") ? params.getLong("ACCOUNT_ID") : ((Number) row.get("ACCOUNT_ID")).longValue();
		if (params.has("BACKUP_SCHEDULE_NAME") && findSchedule(accountId, params.getString("BACKUP_SCHEDULE_NAME"), backupId) != null)
		{
			return result.failed("rmp.o365.backup.backup_name_already_exists");
		}
		setScheduleColumns(row, params);
		dataObject.updateRow(row);
		CommonUtil.getPersistence().update(dataObject);
		// An absent USERS keeps the users. An empty one removes them all, after which the schedule
		// cannot be enabled.
		if (params.has("USERS"))
		{
			setBackupObjects(backupId, params.getJSONArray("USERS"));
		}
		WDUtil.getLogger().logInfo("Backup schedule " + backupId + " updated");
		return result.success("rmp.o365.backup.schedule_updated_successfully");
	}

	/**
	 * Enables or disables the schedule's task (Scheduled_Task ADMIN_STATUS). A schedule without
	 * users cannot be enabled.
	 */
	public static WDResponse enableDisableSchedule(long backupId, boolean enable) throws Exception
	{
		WDResponse result = new WDResponse();
		DataObject dataObject = WDBackupUtil.getBackupScheduleObject(backupId);
		if (dataObject.isEmpty())
		{
			return result.failed();
		}
		// Only enabling needs users; a schedule can always be disabled.
		if (enable && CommonUtil.getPersistence().get(BACKUP_OBJECTS_TABLE, new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL)).isEmpty())
		{
			return result.failed("rmp.workdrive.backup.enable.no_services_configured");
		}
		Object scheduleId = dataObject.getFirstRow(SCHEDULE_TABLE).get("SCHEDULE_ID");
		if (scheduleId == null)
		{
			return result.failed();
		}
		DataObject task = CommonUtil.getPersistence().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		if (task.isEmpty())
		{
			return result.failed();
		}
		Row row = task.getFirstRow("Scheduled_Task");
		row.set("ADMIN_STATUS", enable ? TASK_ENABLED : TASK_DISABLED);
		task.updateRow(row);
		CommonUtil.getPersistence().update(task);
		return result.success();
	}

	/** Every column of the schedule BACKUP_ID but SECRET_KEY, with ACCOUNT_NAME and its users as USERS. */
	public static WDResponse getBackupScheduleDetails(long backupId) throws Exception
	{
		WDResponse result = new WDResponse();
		HashMap<String, Object> details = WDBackupUtil.getBackupScheduleDetails(backupId);
		if (details.isEmpty())
		{
			return result.failed();
		}
		for (Map.Entry<String, Object> entry : details.entrySet())
		{
			result.put(entry.getKey(), entry.getValue());
		}
		// SECRET_KEY is removed after every column is copied, so the key never reaches the caller.
		result.remove("SECRET_KEY");
		result.put("USERS", getBackupObjects(backupId));
		return result.success();
	}

	/**
	 * Removes the schedule BACKUP_ID with its users; with deleteBackup also its runs. The result
	 * names the schedule (BACKUP_SCHEDULE_NAME, ACCOUNT_ID) for the audit.
	 */
	public static WDResponse deleteBackupSchedule(long backupId, boolean deleteBackup) throws Exception
	{
		WDResponse result = new WDResponse();
		DataObject dataObject = WDBackupUtil.getBackupScheduleObject(backupId);
		if (dataObject.isEmpty())
		{
			return result.failed();
		}
		Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
		// These are put before the running check, so the audit can name the schedule even when
		// deletion is refused.
		result.put("BACKUP_SCHEDULE_NAME", row.get("BACKUP_SCHEDULE_NAME"));
		result.put("ACCOUNT_ID", row.get("ACCOUNT_ID"));
		if (isBackupRunning(backupId))
		{
			return result.failed("rmp.o365.backup.backup_running");
		}
		// Without deleteBackup the runs are kept and still hold this BACKUP_ID.
		if (deleteBackup)
		{
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
		}
		// The users and runs go before the schedule row whose BACKUP_ID they hold.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
		return result.success("rmp.o365.backup.schedule_deleted_successfully");
	}

	/**
	 * The schedules of ACCOUNT_ID as BACKUP_SCHEDULES with their number as totalRows; FROM (first
	 * row, 1-based) and SIZE page them.
	 */
	public static WDResponse getBackupSchedules(JSONObject params) throws Exception
	{
		WDResponse result = new WDResponse();
		Criteria criteria = new Criteria(Column.getColumn(SCHEDULE_TABLE, "ACCOUNT_ID"), params.getLong("ACCOUNT_ID"), QueryConstants.EQUAL);
		JSONArray all = getSchedules(criteria, null);
		// The total comes from the unpaged query. FROM defaults to 1; FROM 11 with SIZE 10 gives
		// the 11th to 20th schedule by name.
		JSONArray page = params.has("SIZE") ? getSchedules(criteria, new Range(params.optInt("FROM", 1), params.getInt("SIZE"))) : all;
		result.put("BACKUP_SCHEDULES", page);
		result.put("totalRows", all.length());
		return result.success();
	}

	/** Whether as many backups run now as may run at the same time. */
	public static boolean isRunningQueueFull() throws Exception
	{
		DataObject running = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_STATUS"), RUNNING_STATUSES, QueryConstants.IN));
		// This counts running runs of all schedules; runs asked to stop (-4) no longer count. With
		// 5 running, the queue is full.
		return running.size(OPERATION_TABLE) >= MAX_RUNNING_BACKUPS;
	}

	/** Runs the schedule's task now. */
	public static void backupNow(long backupId, String initiator, String sessionId) throws Exception
	{
		DataObject dataObject = WDBackupUtil.getBackupScheduleObject(backupId);
		// A missing schedule is reported the same way as one without a task.
		Object scheduleId = dataObject.isEmpty() ? null : dataObject.getFirstRow(SCHEDULE_TABLE).get("SCHEDULE_ID");
		if (scheduleId == null)
		{
			throw new IllegalStateException("Backup schedule " + backupId + " has no task");
		}
		WDUtil.getLogger().logInfo("Backup " + backupId + " started by " + initiator);
		SchedulerUtil.runNow(((Number) scheduleId).longValue());
	}

	/** The users of the schedule BACKUP_ID as USERS. */
	public static WDResponse getConfiguredUsers(JSONObject params) throws Exception
	{
		WDResponse result = new WDResponse();
		result.put("USERS", getBackupObjects(params.getLong("BACKUP_ID")));
		return result.success();
	}

	/**
	 * The sub-folders of FOLDER_ID (a team folder when IS_TEAM_FOLDER) of the account ACCOUNT_ID,
	 * read from the account's data centre, as FOLDERS of id, name and HAS_CHILDREN.
	 */
	public static WDResponse getFoldersForTreeView(JSONObject params) throws Exception
	{
		WDResponse result = new WDResponse();
		long accountId = params.getLong("ACCOUNT_ID");
		DataObject account = CommonUtil.getPersistence().get(ACCOUNT_TABLE, new Criteria(Column.getColumn(ACCOUNT_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		if (account.isEmpty())
		{
			return result.failed();
		}
		WDDataCenter dataCenter = new WDDataCenter(String.valueOf(account.getFirstRow(ACCOUNT_TABLE).get("DATA_CENTER")));
		String folderId = params.getString("FOLDER_ID");
		String url = dataCenter.getBaseUrl() + (params.optBoolean("IS_TEAM_FOLDER") ? "api/v1/teamfolders/" : "api/v1/files/") + folderId + "/files";
		JSONArray folders = new JSONArray();
		JSONObject response = WDRestAPIHandler.processRequest(accountId, dataCenter, url, "GET", null, null, null);
		if (!response.has("data"))
		{
			WDUtil.getLogger().logSevere("Error :" + response);
			return result.failed();
		}
		JSONArray data = response.getJSONArray("data");
		for (int i = 0; i < data.length(); i++)
		{
			JSONObject attributes = data.getJSONObject(i).getJSONObject("attributes");
			if (attributes.getString("type").equalsIgnoreCase(WDConstants.FolderTypes.folder.name()))
			{
				// HAS_CHILDREN counts sub-folders only. A folder holding only files, or one with
				// no storage_info, gets false.
				JSONObject storageInfo = attributes.optJSONObject("storage_info");
				folders.put(new JSONObject().put("id", data.getJSONObject(i).getString("id")).put("name", attributes.optString("name"))
						.put("HAS_CHILDREN", storageInfo != null && storageInfo.optInt("folders_count") > 0));
			}
		}
		result.put("FOLDERS", folders);
		return result.success();
	}

	/** The key the schedule's backups are encrypted with; null when it has none. */
	public static String getSecretKey(long backupId) throws Exception
	{
		DataObject dataObject = WDBackupUtil.getBackupScheduleObject(backupId);
		Object secretKey = dataObject.isEmpty() ? null : dataObject.getFirstRow(SCHEDULE_TABLE).get("SECRET_KEY");
		return secretKey == null ? null : secretKey.toString();
	}

	/** Asks the running run of the schedule to stop (BACKUP_STATUS stopping); failed when none runs. */
	public static WDResponse stopBackup(long backupId) throws Exception
	{
		WDResponse result = new WDResponse();
		DataObject running = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_STATUS"), RUNNING_STATUSES, QueryConstants.IN)));
		if (running.isEmpty())
		{
			return result.failed();
		}
		// Every running row of the schedule is marked, and all are saved in one update.
		for (Iterator<?> rows = running.getRows(OPERATION_TABLE); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			row.set("BACKUP_STATUS", STATUS_STOPPING);
			running.updateRow(row);
		}
		CommonUtil.getPersistence().update(running);
		return result.success("rmp.o365.backup.backup_stopped_successfully");
	}

	/** The schedule of the account with the name, other than exceptBackupId; null when none. */
	private static Row findSchedule(long accountId, String name, Long exceptBackupId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn(SCHEDULE_TABLE, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_SCHEDULE_NAME"), name, QueryConstants.EQUAL, false));
		// Only updates pass exceptBackupId, so a schedule does not clash with its own name.
		if (exceptBackupId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), exceptBackupId, QueryConstants.NOT_EQUAL));
		}
		DataObject dataObject = CommonUtil.getPersistence().get(SCHEDULE_TABLE, criteria);
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(SCHEDULE_TABLE);
	}

	private static void setScheduleColumns(Row row, JSONObject params)
	{
		// Only these columns are copied, and only when present; a column missing from params keeps
		// its stored value on update.
		for (String column : SCHEDULE_COLUMNS)
		{
			if (params.has(column))
			{
				row.set(column, params.get(column));
			}
		}
	}

	/** Replaces the users of the schedule with those given (USER_ID, with their folder WD_OBJ_ID). */
	private static void setBackupObjects(long backupId, JSONArray users) throws Exception
	{
		// The old rows go first and the new ones are added without CHANGE_TOKEN, so each user's
		// next WDMyFolderBackupThread run lists the whole folder.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
		// A null or empty USERS leaves the schedule with no users.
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
			// An entry is either an object with USER_ID and an optional WD_OBJ_ID, or a bare user
			// id.
			if (user instanceof JSONObject)
			{
				row.set("USER_ID", ((JSONObject) user).getLong("USER_ID"));
				if (((JSONObject) user).has("WD_OBJ_ID"))
				{
					row.set("WD_OBJ_ID", ((JSONObject) user).get("WD_OBJ_ID"));
				}
			}
			else
			{
				row.set("USER_ID", users.getLong(i));
			}
			dataObject.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObject);
	}

	/** The users of the schedule, each with its RMPWDUsers details, USER_ID and WD_OBJ_ID. */
	private static JSONArray getBackupObjects(long backupId) throws Exception
	{
		JSONArray users = new JSONArray();
		DataObject dataObject = CommonUtil.getPersistence().get(BACKUP_OBJECTS_TABLE, new Criteria(Column.getColumn(BACKUP_OBJECTS_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
		for (Iterator<?> rows = dataObject.getRows(BACKUP_OBJECTS_TABLE); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			long userId = ((Number) row.get("USER_ID")).longValue();
			// This is one user-details lookup per configured user.
			JSONObject user = new JSONObject(WDUserUtil.getUserDetails(userId));
			user.put("USER_ID", userId);
			user.put("WD_OBJ_ID", row.get("WD_OBJ_ID"));
			users.put(user);
		}
		return users;
	}

	private static boolean isBackupRunning(long backupId) throws Exception
	{
		return !CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_STATUS"), RUNNING_STATUSES, QueryConstants.IN))).isEmpty();
	}

	private static JSONArray getSchedules(Criteria criteria, Range range) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(SCHEDULE_TABLE));
		query.addSelectColumn(Column.getColumn(SCHEDULE_TABLE, "*"));
		query.setCriteria(criteria);
		// Schedules are sorted by name so that FROM and SIZE page in a fixed order.
		query.addSortColumn(new SortColumn(SCHEDULE_TABLE, "BACKUP_SCHEDULE_NAME", true));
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
				// Null columns are left out, as well as SECRET_KEY.
				if (value != null && !"SECRET_KEY".equals(column))
				{
					schedule.put((String) column, value);
				}
			}
			Object accountId = row.get("ACCOUNT_ID");
			if (accountId != null)
			{
				schedule.put("ACCOUNT_NAME", WDAccountUtil.getAccountNameForUI(((Number) accountId).longValue()));
			}
			schedules.put(schedule);
		}
		return schedules;
	}
}
