package com.calvodex.rmp.admin;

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
import com.calvodex.rmp.common.LogWriter;

import java.sql.Timestamp;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The moves of a module's backup data from one Elasticsearch repository to another
 * (RMPESRepositoryMigration: one row per move, with MODULE_ID, SOURCE_REPOSITORY_ID,
 * DESTINATION_REPOSITORY_ID, START_TIME, END_TIME, STATUS and INITIATOR).
 */
public class ESRepositoryMigration
{
	private static final String MIGRATION_TABLE = "RMPESRepositoryMigration";

	/** STATUS of a move waiting to start or moving (2 done, 3 failed). */
	public static final int QUEUED = 0;
	public static final int RUNNING = 1;

	/**
	 * The moves, latest first, as MIGRATION_HISTORY (every column of each, times in milliseconds),
	 * with their number as TOTAL_COUNT; only those of reqDetails' moduleId when it is given.
	 */
	public static JSONObject getDataMoveHistory(JSONObject reqDetails)
	{
		JSONArray history = new JSONArray();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable(MIGRATION_TABLE));
			// "*" selects every column of the table.
			query.addSelectColumn(Column.getColumn(MIGRATION_TABLE, "*"));
			if (reqDetails.has("moduleId"))
			{
				query.setCriteria(new Criteria(Column.getColumn(MIGRATION_TABLE, "MODULE_ID"), reqDetails.getInt("moduleId"), QueryConstants.EQUAL));
			}
			// Latest means the highest MIGRATION_ID, not the latest START_TIME.
			query.addSortColumn(new SortColumn(MIGRATION_TABLE, "MIGRATION_ID", false));
			history = toJSON(CommonUtil.getPersistence().get(query));
		}
		catch (Exception e)
		{
			// On failure the history is empty and TOTAL_COUNT is 0.
			LogWriter.elasticsearch.severe("Exception in ESRepositoryMigration.getDataMoveHistory : " + LogWriter.getStackTrace(e));
		}
		// TOTAL_COUNT is the size of this list; there is no paging.
		return new JSONObject().put("MIGRATION_HISTORY", history).put("TOTAL_COUNT", history.length());
	}

	/** The moves of the module that are queued or running, each with every column. */
	public static JSONArray getRunningMigrations(int moduleId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn(MIGRATION_TABLE, "MODULE_ID"), moduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(MIGRATION_TABLE, "STATUS"), new Integer[] { QUEUED, RUNNING }, QueryConstants.IN));
		return toJSON(CommonUtil.getPersistence().get(MIGRATION_TABLE, criteria));
	}

	private static JSONArray toJSON(DataObject dataObject) throws Exception
	{
		JSONArray migrations = new JSONArray();
		for (Iterator<?> rows = dataObject.getRows(MIGRATION_TABLE); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			JSONObject migration = new JSONObject();
			for (Object column : row.getColumns())
			{
				Object value = row.get((String) column);
				if (value != null)
				{
					// Null columns are left out, and timestamps become epoch milliseconds.
					migration.put((String) column, value instanceof Timestamp ? ((Timestamp) value).getTime() : value);
				}
			}
			migrations.put(migration);
		}
		return migrations;
	}
}
