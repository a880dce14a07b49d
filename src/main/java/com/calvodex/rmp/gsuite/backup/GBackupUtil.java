package com.calvodex.rmp.gsuite.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.gsuite.account.GAccountUtil;
import com.calvodex.rmp.gsuite.util.GConstants;
import com.calvodex.rmp.gsuite.util.GResponse;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.respository.RepositoryCollectionManager;
import com.calvodex.rmp.respository.RepositoryConstants;
import com.calvodex.rmp.respository.RepositoryMapper;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Workspace backup schedules (RMPGSuiteBackupSchedule) and their runs
 * (RMPGSuiteBackupOperation).
 */
public class GBackupUtil
{
	private static final String SCHEDULE_TABLE = "RMPGSuiteBackupSchedule";
	private static final String OPERATION_TABLE = "RMPGSuiteBackupOperation";

	/**
	 * Every column of the schedule, with the name of its account as ACCOUNT_NAME; empty when there
	 * is no such schedule.
	 */
	public static HashMap<String, Object> getBackupScheduleDetails(long backupId)
	{
		HashMap<String, Object> details = new HashMap<>();
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(SCHEDULE_TABLE, new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
				for (Object column : row.getColumns())
				{
					Object value = row.get((String) column);
					// Null columns are left out, so a missing key and a null column look the same
					// to callers.
					if (value != null)
					{
						details.put((String) column, value);
					}
				}
				Object accountId = row.get("ACCOUNT_ID");
				if (accountId != null)
				{
					String accountName = GAccountUtil.getAccountName(((Number) accountId).longValue());
					// ACCOUNT_NAME is absent when the account has no name or cannot be found.
					if (accountName != null)
					{
						details.put("ACCOUNT_NAME", accountName);
					}
				}
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return details;
	}

	/** A column of the backup run with the identifier; null when there is no such run. */
	public static Object getBackupDetails(long backupIdentifier, String columnName)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(OPERATION_TABLE, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER"), backupIdentifier, QueryConstants.EQUAL));
			if (!dataObject.isEmpty())
			{
				// Also null when the column itself is null or the lookup throws.
				return dataObject.getFirstRow(OPERATION_TABLE).get(columnName);
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
		}
		return null;
	}

	/**
	 * Whether the schedule's repository and its search node can be used now: success with the
	 * repository's name as repositoryName, or failed with the reason as the status message.
	 */
	public static GResponse getRepositoryStatus(long backupId)
	{
		GResponse result = new GResponse();
		try
		{
			Object repositoryId = getBackupScheduleDetails(backupId).get("REPOSITORY_ID");
			// Null both when the schedule is gone and when it has no repository.
			if (repositoryId == null)
			{
				return result.failed("rmp.admin.dm.repository_deleted");
			}
			JSONObject repoDetails = RepositoryUtil.getRepositoryDetails(((Number) repositoryId).longValue());
			JSONObject nodeDetails = ESClusterDetails.getMetaRepositoryNode(((Number) repositoryId).longValue());
			// This is put before the checks, so failed responses also carry the name. It is an
			// empty string when the details lack it.
			result.put("repositoryName", repoDetails.optString("REPOSITORY_NAME"));
			if (repoDetails.length() == 0 || repoDetails.optBoolean("IS_DELETED"))
			{
				return result.failed("rmp.admin.dm.repository_deleted");
			}
			if (nodeDetails.length() == 0 || nodeDetails.optBoolean("IS_DELETED"))
			{
				return result.failed("rmp.admin.dm.meta_repository_deleted");
			}
			// Looked up by the search node's own REPOSITORY_ID, not the schedule's repository.
			RepositoryMapper repositoryMapper = RepositoryCollectionManager.getCollectionManager().getRepositoryObject(nodeDetails.getLong("REPOSITORY_ID"));
			if (repositoryMapper.isNodeInUse(RepositoryMapper.Modules.NODE_OPERATIONS))
			{
				return result.failed("rmp.admin.dm.repository_in_use");
			}
			JSONArray nodeStats = ESClusterDetails.refreshNode(nodeDetails, false);
			// Only the first entry of the node statistics is checked.
			if (nodeStats.length() == 0 || !ESClusterDetails.NODE_SUCCESSFUL.equalsIgnoreCase(nodeStats.getJSONObject(0).optString("STATUS_MSG")))
			{
				result.put("META_REPOSITORY_NAME", nodeDetails.optString("REPOSITORY_NAME"));
				return result.failed("rmp.admin.dm.meta_repository_connection_failed");
			}
			// The storage connection is tried last, after the cheaper checks. Any exception above
			// is also reported as a connection failure.
			JSONObject connectionStatus = RepositoryUtil.connectToStorage(repoDetails.getLong("REPOSITORY_ID"), repoDetails.getInt("REPOSITORY_TYPE"), RepositoryConstants.DefaultPathIds.ALL.pathId);
			return connectionStatus.getBoolean("status") ? result.success() : result.failed("rmp.exchange.es.connect_repository_failed");
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
			return result.failed("rmp.exchange.es.connect_repository_failed");
		}
	}

	/**
	 * Runs of the backup schedule BACKUP_ID, newest first, as OPERATIONS (OPERATION_IDENTIFIER,
	 * OPERATION_NAME, OPERATION_TIME, OPERATION_DURATION, OPERATION_STATUS, SUCCESS_COUNT,
	 * WARNING_COUNT, FAILURE_COUNT) with their number as totalRows. Optional: LESS_THAN (only runs
	 * with a lower BACKUP_IDENTIFIER), FROM (first row, 1-based) and SIZE.
	 */
	public static GResponse getBackupOperations(JSONObject params)
	{
		// BACKUP_ID must be present. getLong throws here, outside any catch, when it is missing.
		return getBackupOperations(params, new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_ID"), params.getLong("BACKUP_ID"), QueryConstants.EQUAL));
	}

	/**
	 * As getBackupOperations, for the runs of the schedules that back up the user or team drive
	 * USER_UNIQUE_ID (RMPGSuiteBackupObjects); BACKUP_ID, when given, narrows them to that schedule.
	 */
	public static GResponse getBackupOperationsOfUser(JSONObject params)
	{
		List<Long> backupIds = new ArrayList<>();
		try
		{
			// A missing USER_UNIQUE_ID throws inside the try and gives a failed response.
			DataObject objects = CommonUtil.getPersistence().get("RMPGSuiteBackupObjects", new Criteria(Column.getColumn("RMPGSuiteBackupObjects", "USER_UNIQUE_ID"), params.get("USER_UNIQUE_ID"), QueryConstants.EQUAL));
			for (Iterator<?> rows = objects.getRows("RMPGSuiteBackupObjects"); rows.hasNext();)
			{
				backupIds.add(((Number) ((Row) rows.next()).get("BACKUP_ID")).longValue());
			}
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
			return new GResponse().failed();
		}
		// The empty case returns early, so an IN with no values is never built.
		if (backupIds.isEmpty())
		{
			GResponse response = new GResponse();
			response.put("OPERATIONS", new JSONArray());
			response.put("totalRows", 0);
			return response.success();
		}
		Criteria criteria = new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_ID"), backupIds.toArray(new Long[0]), QueryConstants.IN);
		if (params.has("BACKUP_ID"))
		{
			// Combined with AND, so a BACKUP_ID outside the user's schedules gives no runs.
			criteria = criteria.and(new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_ID"), params.getLong("BACKUP_ID"), QueryConstants.EQUAL));
		}
		return getBackupOperations(params, criteria);
	}

	private static GResponse getBackupOperations(JSONObject params, Criteria criteria)
	{
		GResponse response = new GResponse();
		try
		{
			response.put("OPERATIONS", new JSONArray());
			SelectQuery query = new SelectQueryImpl(Table.getTable(OPERATION_TABLE));
			// A left join keeps runs whose schedule was deleted. Their OPERATION_NAME is null, and
			// org.json drops the key.
			query.addJoin(new Join(OPERATION_TABLE, SCHEDULE_TABLE, new String[] { "BACKUP_ID" }, new String[] { "BACKUP_ID" }, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn(SCHEDULE_TABLE, "BACKUP_SCHEDULE_NAME"));
			query.addSelectColumn(Column.getColumn(OPERATION_TABLE, "BACKUP_TIME"));
			query.addSelectColumn(Column.getColumn(OPERATION_TABLE, "BACKUP_DURATION"));
			query.addSelectColumn(Column.getColumn(OPERATION_TABLE, "BACKUP_STATUS"));
			query.addSelectColumn(Column.getColumn(OPERATION_TABLE, "SUCCESS_COUNT"));
			query.addSelectColumn(Column.getColumn(OPERATION_TABLE, "WARNING_COUNT"));
			query.addSelectColumn(Column.getColumn(OPERATION_TABLE, "FAILURE_COUNT"));
			if (params.has("LESS_THAN"))
			{
				criteria = criteria.and(new Criteria(Column.getColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER"), params.getLong("LESS_THAN"), QueryConstants.LESS_THAN));
			}
			query.setCriteria(criteria);
			// Identifiers increase with each run, so descending order lists the newest first.
			query.addSortColumn(new SortColumn(OPERATION_TABLE, "BACKUP_IDENTIFIER", false));
			// FROM defaults to 1 and is ignored unless SIZE is given; without SIZE every run is
			// returned.
			query.setRange(params.has("SIZE") ? new Range(params.optInt("FROM", 1), params.getInt("SIZE")) : DBUtil.FULL_RANGE);
			CVTableModel model = DBUtil.getCVTableModel(query);
			// Guards against a negative row count so the loop never runs on it.
			int rows = Math.max(model.getRowCount(), 0);
			for (int i = 0; i < rows; i++)
			{
				// Column indexes follow the addSelectColumn order above; change both together.
				Object duration = model.getValueAt(i, 3);
				Object time = model.getValueAt(i, 2);
				response.getJSONArray("OPERATIONS").put(new JSONObject()
						.put("OPERATION_IDENTIFIER", model.getValueAt(i, 0)).put("OPERATION_NAME", model.getValueAt(i, 1))
						.put("OPERATION_TIME", time == null ? "" : DateTimeUtil.formatDate(((Number) time).longValue()))
						.put("OPERATION_DURATION", duration == null ? "" : GeneralUtil.formatTimeUnit(((Number) duration).longValue() / 1000L))
						.put("OPERATION_STATUS", model.getValueAt(i, 4)).put("SUCCESS_COUNT", model.getValueAt(i, 5))
						.put("WARNING_COUNT", model.getValueAt(i, 6)).put("FAILURE_COUNT", model.getValueAt(i, 7)));
			}
			int total = rows;
			if (params.has("SIZE"))
			{
				// The same query, LESS_THAN included, is run again without a range to get the full
				// total for paging.
				query.setRange(DBUtil.FULL_RANGE);
				total = Math.max(DBUtil.getCVTableModel(query).getRowCount(), 0);
			}
			response.put("totalRows", total);
			response.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
			response.failed();
		}
		return response;
	}

	/**
	 * The run BACKUP_IDENTIFIER as summary and its steps (RMPGSuiteBackupSteps) as backupsteps with
	 * their number as count; see getOperationSteps.
	 */
	public static GResponse getBackupSteps(JSONObject params, boolean forUI)
	{
		return getOperationSteps(OPERATION_TABLE, "RMPGSuiteBackupSteps", "BACKUP_IDENTIFIER", params.getLong("BACKUP_IDENTIFIER"), params, forUI, "backupsteps");
	}

	/**
	 * An operation's row as summary and its steps as stepsKey, oldest first, with their number as
	 * count. searchQuery narrows the steps to those whose TITLE or MESSAGE contains it; FROM (first
	 * row, 1-based) and SIZE page them. forUI formats the times and durations and adds the status
	 * as an i18n key (STATUS_STRING).
	 */
	public static GResponse getOperationSteps(String operationTable, String stepsTable, String identifierColumn, long identifier, JSONObject params, boolean forUI, String stepsKey)
	{
		GResponse response = new GResponse();
		try
		{
			DataObject operation = CommonUtil.getPersistence().get(operationTable, new Criteria(Column.getColumn(operationTable, identifierColumn), identifier, QueryConstants.EQUAL));
			JSONObject summary = new JSONObject();
			// summary stays an empty object when the operation row is gone.
			if (!operation.isEmpty())
			{
				summary = rowToJSON(operation.getFirstRow(operationTable), forUI);
			}
			Criteria criteria = new Criteria(Column.getColumn(stepsTable, identifierColumn), identifier, QueryConstants.EQUAL);
			String searchQuery = params.optString("searchQuery", "");
			if (!searchQuery.isEmpty())
			{
				criteria = criteria.and(new Criteria(Column.getColumn(stepsTable, "TITLE"), searchQuery, QueryConstants.CONTAINS, false)
						.or(new Criteria(Column.getColumn(stepsTable, "MESSAGE"), searchQuery, QueryConstants.CONTAINS, false)));
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(stepsTable));
			query.addSelectColumn(Column.getColumn(stepsTable, "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(stepsTable, "UNIQUE_ID", true));
			DataObject steps = CommonUtil.getPersistence().get(query);
			JSONArray stepsArray = new JSONArray();
			int count = 0;
			// Paging is done in memory after all matching steps are loaded. For example, with 25
			// steps, FROM 11 and SIZE 10 return steps 11 to 20, and count is 25.
			int from = params.optInt("FROM", 1);
			int size = params.optInt("SIZE", Integer.MAX_VALUE);
			for (Iterator<?> rows = steps.getRows(stepsTable); rows.hasNext();)
			{
				Row row = (Row) rows.next();
				count++;
				if (count >= from && stepsArray.length() < size)
				{
					stepsArray.put(rowToJSON(row, forUI));
				}
			}
			response.put("summary", summary);
			response.put(stepsKey, stepsArray);
			response.put("count", count);
			response.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
			response.failed();
		}
		return response;
	}

	private static JSONObject rowToJSON(Row row, boolean forUI)
	{
		JSONObject json = new JSONObject();
		for (Object column : row.getColumns())
		{
			String name = (String) column;
			Object value = row.get(name);
			// SECRET_KEY is never returned, and null columns are left out.
			if (value == null || "SECRET_KEY".equals(name))
			{
				continue;
			}
			// The _TIME check comes first, so a name ending in _TIME is always formatted as a
			// date. Durations are stored in milliseconds and shown in seconds.
			if (forUI && value instanceof Number && (name.endsWith("_TIME")))
			{
				json.put(name, DateTimeUtil.formatDate(((Number) value).longValue()));
			}
			else if (forUI && value instanceof Number && (name.endsWith("DURATION")))
			{
				json.put(name, GeneralUtil.formatTimeUnit(((Number) value).longValue() / 1000L));
			}
			else
			{
				json.put(name, value);
			}
			// STATUS_STRING is added next to the raw status, which is kept.
			if (forUI && value instanceof Number && (name.equals("STATUS") || name.equals("BACKUP_STATUS")))
			{
				json.put("STATUS_STRING", GConstants.OperationStatus.getStatusString(((Number) value).intValue()));
			}
		}
		return json;
	}

	/**
	 * The items a run could not back up (RMPGSuiteBackupWarnings) of the run BACKUP_IDENTIFIER,
	 * narrowed to the step STEP_ID or the user USER_UNIQUE_ID when given, as WARNINGS with their
	 * number as count.
	 */
	public static GResponse getBackupWarnings(JSONObject params)
	{
		GResponse response = new GResponse();
		String table = "RMPGSuiteBackupWarnings";
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(table, "BACKUP_IDENTIFIER"), params.getLong("BACKUP_IDENTIFIER"), QueryConstants.EQUAL);
			if (params.has("STEP_ID"))
			{
				criteria = criteria.and(new Criteria(Column.getColumn(table, "STEP_ID"), params.getLong("STEP_ID"), QueryConstants.EQUAL));
			}
			if (params.has("USER_UNIQUE_ID"))
			{
				criteria = criteria.and(new Criteria(Column.getColumn(table, "USER_UNIQUE_ID"), params.getLong("USER_UNIQUE_ID"), QueryConstants.EQUAL));
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(table));
			query.addSelectColumn(Column.getColumn(table, "*"));
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn(table, "UNIQUE_ID", true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			JSONArray warnings = new JSONArray();
			for (Iterator<?> rows = dataObject.getRows(table); rows.hasNext();)
			{
				// forUI is false here, so warnings keep raw values.
				warnings.put(rowToJSON((Row) rows.next(), false));
			}
			response.put("WARNINGS", warnings);
			// There is no paging here, so count equals the number returned.
			response.put("count", warnings.length());
			response.success();
		}
		catch (Exception e)
		{
			GUtil.getLogger().logExceptionStackTrace(e);
			response.failed();
		}
		return response;
	}

	/**
	 * Takes the files FILE_IDS of the schedule BACKUP_ID off the list the next run retries
	 * (RMPGSuiteBackupRetryFiles); USER_UNIQUE_ID, when given, narrows them to that user.
	 */
	public static GResponse removeFilesFromRetry(JSONObject params) throws Exception
	{
		String table = "RMPGSuiteBackupRetryFiles";
		JSONArray fileIds = params.getJSONArray("FILE_IDS");
		// Returns early without a delete, so an IN with no values is never built.
		if (fileIds.length() == 0)
		{
			return new GResponse().success();
		}
		String[] ids = new String[fileIds.length()];
		for (int i = 0; i < ids.length; i++)
		{
			// toString lets numeric ids match the string FILE_ID column.
			ids[i] = fileIds.get(i).toString();
		}
		Criteria criteria = new Criteria(Column.getColumn(table, "BACKUP_ID"), params.getLong("BACKUP_ID"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(table, "FILE_ID"), ids, QueryConstants.IN));
		if (params.has("USER_UNIQUE_ID"))
		{
			criteria = criteria.and(new Criteria(Column.getColumn(table, "USER_UNIQUE_ID"), params.getLong("USER_UNIQUE_ID"), QueryConstants.EQUAL));
		}
		// Unlike the other methods here, failures are thrown to the caller rather than turned into
		// a failed response.
		CommonUtil.getPersistence().delete(criteria);
		return new GResponse().success();
	}
}
