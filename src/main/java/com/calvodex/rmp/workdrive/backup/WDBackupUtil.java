package com.calvodex.rmp.workdrive.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.workdrive.account.WDAccountUtil;
import com.calvodex.rmp.workdrive.util.WDConstants;
import com.calvodex.rmp.workdrive.util.WDResponse;
import com.calvodex.rmp.workdrive.util.WDUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WorkDrive backup schedules (RMPWDBackupSchedules).
 */
public class WDBackupUtil
{
	private static final String SCHEDULE_TABLE = "RMPWDBackupSchedules";

	/** The schedule's row of RMPWDBackupSchedules; an empty DataObject when there is none. */
	public static DataObject getBackupScheduleObject(long backupId) throws Exception
	{
		return CommonUtil.getPersistence().get(SCHEDULE_TABLE, new Criteria(Column.getColumn(SCHEDULE_TABLE, "BACKUP_ID"), backupId, QueryConstants.EQUAL));
	}

	/**
	 * Every column of the schedule, with the team name of its account as ACCOUNT_NAME; empty when
	 * there is no such schedule.
	 */
	public static HashMap<String, Object> getBackupScheduleDetails(long backupId)
	{
		HashMap<String, Object> details = new HashMap<>();
		try
		{
			DataObject dataObject = getBackupScheduleObject(backupId);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(SCHEDULE_TABLE);
				for (Object column : row.getColumns())
				{
					Object value = row.get((String) column);
					// Null columns are left out, so callers see an absent key rather than a null
					// value.
					if (value != null)
					{
						details.put((String) column, value);
					}
				}
				Object accountId = row.get("ACCOUNT_ID");
				if (accountId != null)
				{
					// ACCOUNT_ID may come back as any Number type; longValue reads an Integer or a
					// Long alike.
					details.put("ACCOUNT_NAME", WDAccountUtil.getAccountNameForUI(((Number) accountId).longValue()));
				}
			}
		}
		catch (Exception e)
		{
			// A failure here, including in the account name lookup, still returns the map. The map
			// may already hold some of the columns.
			WDUtil.getLogger().logExceptionStackTrace(e);
		}
		return details;
	}

	/**
	 * The run BACKUP_IDENTIFIER as summary and its steps (RMPWDBackupSteps) as backupsteps with
	 * their number as count; see getOperationSteps.
	 */
	public static WDResponse getBackupSteps(JSONObject params, boolean forUI)
	{
		// getLong runs before getOperationSteps' try block. A missing BACKUP_IDENTIFIER therefore
		// throws JSONException to the caller instead of giving a failed response.
		return getOperationSteps("RMPWDBackupOperations", "RMPWDBackupSteps", "BACKUP_IDENTIFIER", params.getLong("BACKUP_IDENTIFIER"), params, forUI, "backupsteps");
	}

	/**
	 * An operation's row as summary and its steps as stepsKey, oldest first, with their number as
	 * count. searchQuery narrows the steps to those whose TITLE or MESSAGE contains it; FROM (first
	 * row, 1-based) and SIZE page them. forUI formats the times and durations and adds the status
	 * as an i18n key (STATUS_STRING).
	 */
	public static WDResponse getOperationSteps(String operationTable, String stepsTable, String identifierColumn, long identifier, JSONObject params, boolean forUI, String stepsKey)
	{
		WDResponse response = new WDResponse();
		try
		{
			DataObject operation = CommonUtil.getPersistence().get(operationTable, new Criteria(Column.getColumn(operationTable, identifierColumn), identifier, QueryConstants.EQUAL));
			JSONObject summary = new JSONObject();
			if (!operation.isEmpty())
			{
				summary = rowToJSON(operation.getFirstRow(operationTable), forUI);
			}
			Criteria criteria = new Criteria(Column.getColumn(stepsTable, identifierColumn), identifier, QueryConstants.EQUAL);
			String searchQuery = params.optString("searchQuery", "");
			if (!searchQuery.isEmpty())
			{
				// The OR is grouped inside the AND, so the identifier filter applies to both the
				// TITLE and the MESSAGE match.
				criteria = criteria.and(new Criteria(Column.getColumn(stepsTable, "TITLE"), searchQuery, QueryConstants.CONTAINS, false)
						.or(new Criteria(Column.getColumn(stepsTable, "MESSAGE"), searchQuery, QueryConstants.CONTAINS, false)));
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(stepsTable));
			query.addSelectColumn(Column.getColumn(stepsTable, "*"));
			query.setCriteria(criteria);
			// Ascending UNIQUE_ID gives the oldest-first order that FROM and SIZE page over.
			query.addSortColumn(new SortColumn(stepsTable, "UNIQUE_ID", true));
			DataObject steps = CommonUtil.getPersistence().get(query);
			JSONArray stepsArray = new JSONArray();
			int count = 0;
			// Paging is done in memory: every matching row is read and counted, so count is the
			// total match, not the page size. Example: 5 steps with FROM 3 and SIZE 2 return steps
			// 3 and 4 with count 5. FROM 1 or below starts at the first step.
			int from = params.optInt("FROM", 1);
			int size = params.optInt("SIZE", Integer.MAX_VALUE);
			for (Iterator<?> rows = steps.getRows(stepsTable); rows.hasNext();)
			{
				Row row = (Row) rows.next();
				count++;
				// SIZE 0 or below gives an empty page but still the full count.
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
			WDUtil.getLogger().logExceptionStackTrace(e);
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
			// SECRET_KEY is never returned, not even when forUI is false.
			if (value == null || "SECRET_KEY".equals(name))
			{
				continue;
			}
			// A numeric *_TIME column is formatted as a date. A *DURATION column holds
			// milliseconds and is cut to whole seconds before formatting: 90500 becomes 90
			// seconds.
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
			// STATUS falls through to the else branch, so the raw number is kept beside
			// STATUS_STRING. A row with both STATUS and BACKUP_STATUS keeps the string of
			// whichever column comes later.
			if (forUI && value instanceof Number && (name.equals("STATUS") || name.equals("BACKUP_STATUS")))
			{
				json.put("STATUS_STRING", WDConstants.OperationStatus.getStatusString(((Number) value).intValue()));
			}
		}
		return json;
	}

	/**
	 * The items a run could not back up (RMPWDBackupWarnings) of the run BACKUP_IDENTIFIER,
	 * narrowed to the step STEP_ID or the user USER_UNIQUE_ID when given, as WARNINGS with their
	 * number as count.
	 */
	public static WDResponse getBackupWarnings(JSONObject params)
	{
		WDResponse response = new WDResponse();
		String table = "RMPWDBackupWarnings";
		try
		{
			// Here a missing BACKUP_IDENTIFIER is caught and gives a failed response.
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
				// Warnings are never formatted for the UI.
				warnings.put(rowToJSON((Row) rows.next(), false));
			}
			response.put("WARNINGS", warnings);
			// Warnings are not paged, so count always equals the number returned.
			response.put("count", warnings.length());
			response.success();
		}
		catch (Exception e)
		{
			WDUtil.getLogger().logExceptionStackTrace(e);
			response.failed();
		}
		return response;
	}

	/**
	 * Takes the files FILE_IDS of the schedule BACKUP_ID off the list the next run retries
	 * (RMPWDBackupRetryFiles); USER_UNIQUE_ID, when given, narrows them to that user.
	 */
	public static WDResponse removeFilesFromRetry(JSONObject params) throws Exception
	{
		String table = "RMPWDBackupRetryFiles";
		// Missing FILE_IDS throws to the caller. BACKUP_ID is needed only when the list is not
		// empty.
		JSONArray fileIds = params.getJSONArray("FILE_IDS");
		if (fileIds.length() == 0)
		{
			// An empty list runs no delete, so no IN criterion is ever built with an empty array.
			return new WDResponse().success();
		}
		String[] ids = new String[fileIds.length()];
		for (int i = 0; i < ids.length; i++)
		{
			// FILE_ID is matched as a string, so numeric ids in the array are matched by their
			// text form.
			ids[i] = fileIds.get(i).toString();
		}
		Criteria criteria = new Criteria(Column.getColumn(table, "BACKUP_ID"), params.getLong("BACKUP_ID"), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(table, "FILE_ID"), ids, QueryConstants.IN));
		// Without USER_UNIQUE_ID the listed files are removed for every user of the schedule, team
		// folders (-1) included.
		if (params.has("USER_UNIQUE_ID"))
		{
			criteria = criteria.and(new Criteria(Column.getColumn(table, "USER_UNIQUE_ID"), params.getLong("USER_UNIQUE_ID"), QueryConstants.EQUAL));
		}
		CommonUtil.getPersistence().delete(criteria);
		return new WDResponse().success();
	}
}
