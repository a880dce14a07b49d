/*
 * Builds a database select query for a table view, lets callers extend it with columns, joins,
 * sort order and criteria, then counts and pages the rows and turns them into JSON. The query
 * comes either from one of three preset table names or from a query the caller supplies. Callers
 * must call getTotalCount before page, because page relies on the cached count. Counting goes
 * through DBUtil, row fetching through DefaultDataSource, and formatting through
 * ClientDBDataFormatter, with or without dummy columns.
 */
package com.calvodex.ads.fw.table.adapter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.table.datasource.ClientDBDataFormatter;
import com.calvodex.ads.fw.table.datasource.DefaultDataSource;
import com.calvodex.ads.fw.table.datasource.KeyBasedSearchResult;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class ClientDBTableDataAdapter {
	private SelectQuery selectQuery = null;
	private String tableName = null;
	/**
	 * Running AND of all criteria added since construction or the last reset; this combined value
	 * is what gets set on the query.
	 */
	private Criteria criteria = null;
	private Locale locale = null;
	private TimeZone timeZone = null;

	/**
	 * When non-null, rows are formatted with these extra columns through the dummy-value path.
	 */
	private List<Column> dummyColumn = null;

	public ClientDBTableDataAdapter(TableUniqueIdentifier tableIdentifier, Locale locale, TimeZone timeZone) {
		// Get the default Select query for input table name
		this.tableName = tableIdentifier.getTableName();
		this.locale = locale;
		this.timeZone = timeZone;
		// if tableName is null then throw error
		switch (tableName) {
		case "MANAGE_COMPLIANCE":
			selectQuery = new SelectQueryImpl(Table.getTable("ADSLayout"));
			selectQuery.addJoin(new Join("ADSLayout", "CompliancePolicy", new String[] { "LAYOUT_ID" },
					new String[] { "LAYOUT_ID" }, 2));

			selectQuery.addSelectColumn(Column.getColumn("ADSLayout", "LAYOUT_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayout", "USER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "LAYOUT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "POLICY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "DESCRIPTION"));
			selectQuery.addSelectColumn(Column.getColumn("CompliancePolicy", "IS_ENABLED"));
			break;
		case "COMPLIANCE_SCHEDULE":
			selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
			selectQuery.addJoin(new Join("ExportScheduleConfigurations", "Schedule", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, 2));
			selectQuery.addJoin(new Join("ExportScheduleConfigurations", "Task_Input", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, 2));

			// All three tables have a SCHEDULE_ID, so each selected column gets its own alias to
			// keep the result keys apart.
			selectQuery.addSelectColumn(
					Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID", "COMP_EXPORT_ID"));
			selectQuery.addSelectColumn(
					Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID", "COMP_SCHEDULE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID", "EXPORT_SCHEDULE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID", "EXP_INSTANCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_TIME", "SCHEDULE_TIME"));
			break;
		case "EXPORT_HISTORY":
			selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleHistory"));
			selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"));
			break;
		default:
			throw new IllegalArgumentException("Table Name is not defined");
		}
	}

	/**
	 * Uses the given query as is; only the query is checked, so tableName may be null here.
	 */
	public ClientDBTableDataAdapter(SelectQuery selectQuery, String tableName, Locale locale, TimeZone timeZone) {
		if (selectQuery == null) {
			throw new IllegalArgumentException("Select query cannot be null is not defined");
		}

		this.selectQuery = selectQuery;
		this.tableName = tableName;
		this.locale = locale;
		this.timeZone = timeZone;

	}

	/**
	 * Columns already selected are removed from the caller's list first, so the list passed in is
	 * modified and no column is added twice.
	 */
	public void addSelectColumn(List<Column> columnList) {
		List<Column> columnAdded = selectQuery.getSelectColumns();
		if (columnAdded != null) {
			columnList.removeAll(columnAdded);
		}

		selectQuery.addSelectColumns(columnList);
	}

	/**
	 * Replaces any earlier list rather than appending to it.
	 */
	public void addDummyColumns(List<Column> columnList) {
		dummyColumn = columnList;
	}

	public void addSelectColumn(Column column) {
		selectQuery.addSelectColumn(column);
	}

	public void addSortColumn(SortColumn sortColumn) {
		if (selectQuery == null) {
			throw new IllegalAccessError("Data Adapter is not initialized properly");
		}

		selectQuery.addSortColumn(sortColumn);
	}

	public void addSortColumn(List<SortColumn> sortColumns) {
		if (selectQuery == null) {
			throw new IllegalAccessError("Data Adapter is not initialized properly");
		}

		selectQuery.addSortColumns(sortColumns);
	}

	/**
	 * A null argument is ignored. Each new criteria is ANDed onto the accumulated one, so adding A
	 * and then B sets A and B on the query.
	 */
	public void addCriteria(Criteria criteria) throws IllegalAccessError {
		if (criteria == null) {
			return;
		}
		if (selectQuery == null) {
			throw new IllegalAccessError("Data Adapter is not initialized properly");
		}
		if (this.criteria == null) {
			this.criteria = criteria;
		} else {
			this.criteria = this.criteria.and(criteria);
		}

		selectQuery.setCriteria(this.criteria);
	}

	public void addJoin(Join join) {
		if (join == null) {
			return;
		}
		if (selectQuery == null) {
			throw new IllegalAccessError("Data Adapter is not initialized properly");
		}

		selectQuery.addJoin(join);

	}

	/**
	 * Replaces the accumulated criteria, so later addCriteria calls AND onto this default; passing
	 * null clears the criteria.
	 */
	public void resetToDefaultCriteria(Criteria defaultCriteria) {
		if (selectQuery == null) {
			throw new IllegalAccessError("Data Adapter is not initialized properly");
		}
		criteria = defaultCriteria;
		selectQuery.setCriteria(criteria);
	}

	/**
	 * Throws IllegalStateException unless getTotalCount has run first, and returns null when the
	 * count is zero or fetching fails. The parameter order differs from DefaultDataSource.getRows,
	 * which takes offset before limit.
	 */
	public JSONArray page(int limit, int offset) {
		if (!countFetched) {
			throw new IllegalStateException();
		}
		// return if total count is 0
		if (getTotalCount() <= 0) {
			return null;
		}
		LinkedList<HashMap<Column, Object>> mapLinkedListFromDb = new LinkedList<HashMap<Column, Object>>();

		try {
			// get valid rows if offset is within the size of the entire query result
			if (offset <= directCount) {
				mapLinkedListFromDb.addAll(DefaultDataSource.getRows(selectQuery, offset, limit));
			}
			mapLinkedListFromDb.size();
			return getTransformedResult(mapLinkedListFromDb);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The branch depends on whether addDummyColumns was last called with a non-null list.
	 */
	private JSONArray getTransformedResult(LinkedList<HashMap<Column, Object>> mapLinkedListFromDb)
			throws JSONException {
		JSONArray resultJsonArray;

		if (dummyColumn == null) {
			resultJsonArray = ClientDBDataFormatter.getInstence().getTransformedData(mapLinkedListFromDb, locale,
					timeZone);
		} else {
			resultJsonArray = ClientDBDataFormatter.getInstence().getTransformedDataWithDummyValue(mapLinkedListFromDb,
					dummyColumn, locale, timeZone);
		}
		return resultJsonArray;
	}

	/**
	 * The locale argument goes only to the search; formatting still uses the locale given at
	 * construction. Any exception is printed and whatever result was obtained so far is returned,
	 * which may be null or may lack the client array.
	 */
	public KeyBasedSearchResult getkeyBasedSearchResult(Column column, String condnString, Column conditionColumn,
			Locale locale, int offset, int limit) {
		KeyBasedSearchResult keyBasedSearchResult = null;
		try {
			keyBasedSearchResult = DefaultDataSource.getKeyBasedSearchResult(column, condnString, selectQuery,
					conditionColumn, locale, offset, limit);
			keyBasedSearchResult
					.setResultArrayForClient(getTransformedResult(keyBasedSearchResult.getResultList()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return keyBasedSearchResult;
	}

	private long directCount = 0;

	private boolean countFetched = false;

	/**
	 * Queries the count only while the cached value is zero. An empty result is therefore
	 * recounted on every call, while a nonzero count is kept even if criteria change afterwards.
	 */
	public long getTotalCount() {
		if (directCount == 0) {
			directCount = DBUtil.getQueryResultCount(selectQuery);
			countFetched = true;
		}
		return directCount;
	}

	public TimeZone getTimeZone() {
		return this.timeZone;
	}

	/**
	 * Affects only results formatted after this call.
	 */
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

}
