package com.calvodex.o365.server.reports;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the report pages, exports and data sources share about a report: its generations
 * (O365ReportGenerationDetails, kept per report family and account), its columns
 * (O365ReportColumnDetails), the joins of its tables (O365ReportTableDetails) and the base query
 * with the generation, account and managed-user criteria.
 */
public class ReportsActionHandler {

	private static final String GENERATIONS = "O365ReportGenerationDetails";
	private static final String COLUMNS = "O365ReportColumnDetails";
	/** Result table that maps objects to the generations of reports not of version 1. */
	private static final String OBJECT_REPORT_RESULT = "O365ObjectReportResult";

	/**
	 * Object types whose reports are read without a generation. No part names one, so the list is
	 * empty and every report is read with its latest generation.
	 */
	public static final List<String> fetchAllReports = Collections.unmodifiableList(new ArrayList<String>());

	// ---- generations ----

	/**
	 * Every generation row of the account for the report, its parent and its siblings (a report
	 * family shares its generations). Callers sort and filter the rows themselves.
	 * The two flags and the object passed between them are passed as false, null, false by every
	 * caller; what they select is named nowhere in the parts, so they do not change the rows.
	 */
	public static DataObject getReportGenDataObject(Long reportId, Long accountId, boolean flag, Object option, boolean lastFlag) throws Exception {
		return getReportGenDataObject(ReportHandler.getParentAndSiblingReports(reportId), accountId);
	}

	private static DataObject getReportGenDataObject(Long[] reportIds, Long accountId) throws Exception {
		// Rows of every status come back; only getLatestSuccessRow narrows them to SUCCESS.
		Criteria criteria = new Criteria(Column.getColumn(GENERATIONS, "REPORT_ID"), reportIds, QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn(GENERATIONS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		return DataAccess.get(GENERATIONS, criteria);
	}

	/** The newest successful generation row among these rows; null when there is none. */
	private static Row getLatestSuccessRow(DataObject dataObject) throws Exception {
		if (dataObject.isEmpty()) {
			return null;
		}
		// getRow takes the first matching row in the DataObject's order, so sorting must come
		// first; the caller's DataObject stays sorted by REPORT_GENERATION_ID, highest first.
		dataObject.sortRows(GENERATIONS, new SortColumn[]{new SortColumn(Column.getColumn(GENERATIONS, "REPORT_GENERATION_ID"), false)});
		return dataObject.getRow(GENERATIONS, new Criteria(Column.getColumn(GENERATIONS, "STATUS"), "SUCCESS", QueryConstants.EQUAL, false));
	}

	/**
	 * The generation the account's report is read from: the newest successful one of the report
	 * family; null when none has succeeded yet. The user does not narrow the generation.
	 */
	public static Row getReportGenRow(Long reportId, Long userId, Long accountId, boolean flag, Object option, boolean lastFlag) throws Exception {
		return getLatestSuccessRow(getReportGenDataObject(reportId, accountId, flag, option, lastFlag));
	}

	/** The generation row as JSON; without a generation the JSON is empty (no REPORT_GENERATION_ID). */
	public static JSONObject getReportGenDetails(Long reportId, Long userId, Long accountId, boolean flag, Object option, boolean lastFlag) throws Exception {
		return toJson(getReportGenRow(reportId, userId, accountId, flag, option, lastFlag));
	}

	/**
	 * As above, over the generations of the given reports (the caller passes the family); the
	 * further flags are, like the others, named nowhere and do not change the row.
	 */
	public static JSONObject getReportGenDetails(Long reportId, Long userId, Long accountId, boolean flag, Object option, boolean lastFlag, boolean flag2, Long[] reportIds, boolean flag3) throws Exception {
		// Without ids only this report's own generations are read, not its family's.
		Long[] ids = (reportIds == null || reportIds.length == 0) ? new Long[]{reportId} : reportIds;
		return toJson(getLatestSuccessRow(getReportGenDataObject(ids, accountId)));
	}

	private static JSONObject toJson(Row row) {
		return row == null ? new JSONObject() : DBUtil.rowToJson(row);
	}

	// ---- managed users ----

	/**
	 * Whether the account's reports are limited to managed users: always, unless the user licence
	 * is unlimited (-1) and the account's licences were never managed (the same rule the REST
	 * listeners use for an unlimited licence).
	 */
	public static boolean isManagedCriteriaApplicable(Long accountId) throws DataAccessException {
		// An account without a LICENSE_MANAGED param gets the default "false", so under an
		// unlimited licence it is not limited to managed users.
		boolean unlimited = LicenseHandler.getUserLicenseCount() == -1
				&& "false".equals(ProductHandler.getParam("LICENSE_MANAGED", accountId, null, "false"));
		return !unlimited;
	}

	/** Whether the report (by name) reads a table that marks its objects MANAGED. */
	public static boolean isManagedCriteriaApplicableForReport(String reportName, String module) {
		try {
			if (reportName == null) {
				return false;
			}
			DataObject report = ReportHandler.getReportDetails(reportName);
			return !report.isEmpty() && hasColumn((String) report.getFirstRow("O365Reports").get("BASE_TABLE_NAME"), ReportConstants.MANAGED);
		} catch (Exception e) {
			// Any failure, an unknown report included, counts as not managed, so the report is
			// read without the MANAGED criteria.
			ReportConstants.logger.log(Level.INFO, "ReportsActionHandler - managed check of " + reportName + " (" + module + ")", e);
			return false;
		}
	}

	private static boolean hasColumn(String tableName, String columnName) {
		try {
			TableDefinition definition = tableName == null ? null : MetaDataUtil.getTableDefinitionByName(tableName);
			return definition != null && definition.hasColumn(columnName);
		} catch (Exception e) {
			// An unknown table or unreadable metadata counts as no column.
			return false;
		}
	}

	// ---- ES ----

	/** A report whose results are kept in a search index (its row names RESULT_TABLE_INDEX_NAME). */
	public static boolean isESReport(Long reportId) {
		try {
			// A missing or JSON-null RESULT_TABLE_INDEX_NAME means the database; so does a report
			// that cannot be read.
			return ReportHandler.getReportDetails(reportId, null).optString("RESULT_TABLE_INDEX_NAME", null) != null;
		} catch (Exception e) {
			ReportConstants.logger.log(Level.INFO, "ReportsActionHandler - unable to read report " + reportId, e);
			return false;
		}
	}

	// ---- columns and criteria ----

	public static DataObject getReportColumnsDO(Long reportId) throws Exception {
		return DataAccess.get(COLUMNS, new Criteria(Column.getColumn(COLUMNS, "REPORT_ID"), reportId, QueryConstants.EQUAL));
	}

	/** The column rows with these COLUMN_IDs. */
	public static DataObject getReportColumnsDO(List<?> columnIds) throws Exception {
		List<Long> ids = new ArrayList<>();
		for (Object id : columnIds) {
			// Ids may be numbers or numeric text; other text throws NumberFormatException and a
			// null entry NullPointerException.
			ids.add(Long.valueOf(id.toString()));
		}
		return DataAccess.get(COLUMNS, new Criteria(Column.getColumn(COLUMNS, "COLUMN_ID"), ids.toArray(new Long[0]), QueryConstants.IN));
	}

	/** COLUMN_ID to its result column, typed by COLUMN_DATA_TYPE. */
	private static Map<Long, DBColumn> getColumnIdMap(DataObject columns) throws Exception {
		Map<Long, DBColumn> columnMap = new HashMap<>();
		Iterator<?> rows = columns.getRows(COLUMNS);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			String table = (String) row.get("RESULT_TABLE_NAME");
			String column = (String) row.get("RESULT_COLUMN_NAME");
			// Aliased table/column, so columns of the same name in two tables stay apart in a
			// result.
			DBColumn dbColumn = new DBColumn(table, column, table + "/" + column);
			Object type = row.get("COLUMN_DATA_TYPE");
			if (type != null) {
				// Left untyped when COLUMN_DATA_TYPE is null; getSearchQueryForColumns then treats
				// the column as text.
				dbColumn.setDataType(ColumnDataType.getColumnDataType(((Number) type).longValue()));
			}
			// Should two rows share a COLUMN_ID, the later one read wins.
			columnMap.put((Long) row.get("COLUMN_ID"), dbColumn);
		}
		return columnMap;
	}

	/**
	 * The filters the request carries (FILTER_ARRAY, by COLUMN_ID of the report's columns or by
	 * TABLE_NAME/COLUMN_NAME), for its USER_ID; null when there are none. Without the column rows
	 * the report's own are read.
	 */
	public static Criteria getReportCriteria(Long reportId, JSONObject request, DataObject columns) throws Exception {
		if (request == null || !request.has("FILTER_ARRAY")) {
			return null;
		}
		JSONArray filters = request.getJSONArray("FILTER_ARRAY");
		if (filters.length() == 0) {
			return null;
		}
		// The column rows are read only once there are filters.
		Map<Long, DBColumn> columnMap = getColumnIdMap(columns != null ? columns : getReportColumnsDO(reportId));
		Long userId = request.has("USER_ID") ? request.getLong("USER_ID") : null;
		return QueryUtil.getFilterCriteria(filters, columnMap, userId);
	}

	/**
	 * The objects selected for a report data source: SELECT_CRITERIA holds the values of the
	 * identity column (the report column identityColumnId) of the selected rows, each as it is or
	 * as the SERVER_VALUE of a row object. SELECT_QUERY_CRITERIA_OBJECT is the criteria on those
	 * values; SELECT_ALL and DESELECT_ALL are false and no OU filter joins are added
	 * (OU_FILTER_ADDED false), as such a list names each selected object.
	 */
	public static JSONObject processSelectCriteria(Long reportId, Long identityColumnId, JSONArray selectCriteria, Long userId, Long accountId, String objectType, ReportInterceptor.Executor executor, JSONObject request) throws Exception {
		// Looked up by COLUMN_ID alone; reportId serves only the error message.
		DBColumn identityColumn = getColumnIdMap(getReportColumnsDO(Collections.singletonList(identityColumnId))).get(identityColumnId);
		if (identityColumn == null) {
			throw new IllegalArgumentException("No column " + identityColumnId + " in report " + reportId);
		}
		List<Object> values = new ArrayList<>();
		for (int i = 0; i < selectCriteria.length(); i++) {
			Object value = selectCriteria.get(i);
			// An object without SERVER_VALUE yields null and, like JSON null, is dropped.
			if (value instanceof JSONObject) {
				value = ((JSONObject) value).opt("SERVER_VALUE");
			}
			if (value != null && !JSONObject.NULL.equals(value)) {
				values.add(value);
			}
		}
		JSONObject result = new JSONObject();
		result.put("SELECT_ALL", false);
		// True only when no value is left, e.g. for an empty array or one of nulls; the criteria
		// below then has an empty IN list.
		result.put("DESELECT_ALL", values.isEmpty());
		result.put("OU_FILTER_ADDED", false);
		result.put("SELECT_QUERY_CRITERIA_OBJECT", new Criteria(Column.getColumn(identityColumn.getTableAlias(), identityColumn.getColumnName()), values.toArray(), QueryConstants.IN));
		return result;
	}

	/**
	 * Whether the data source query is read as DISTINCT rows of its configured columns (COLUMNS of
	 * the request): when those columns come from more than one table, the joins between them can
	 * repeat an object's row.
	 */
	public static boolean isDistinctNeeded(JSONObject request) throws Exception {
		if (request == null || !request.has("COLUMNS")) {
			return false;
		}
		// optString gives the text of a JSON array as well, so COLUMNS works as an array or as its
		// text such as "[3,7]"; text that is no array throws JSONException.
		JSONArray columnIds = new JSONArray(request.optString("COLUMNS", "[]"));
		if (columnIds.length() == 0) {
			return false;
		}
		java.util.Set<String> tables = new java.util.HashSet<>();
		for (DBColumn column : getColumnIdMap(getReportColumnsDO(columnIds.toList())).values()) {
			tables.add(column.getTableAlias());
		}
		// Ids that match no column add no table; columns all of one table give false.
		return tables.size() > 1;
	}

	/** Rows where any of the given text columns contains the search string; null for no search. */
	public static Criteria getSearchQueryForColumns(Long reportId, DataObject columns, String searchString) throws Exception {
		if (searchString == null || searchString.trim().isEmpty() || columns == null) {
			return null;
		}
		Criteria criteria = null;
		for (DBColumn column : getColumnIdMap(columns).values()) {
			ColumnDataType type = column.getColumnDataType();
			// Untyped columns count as text. When no column is text the result stays null, so the
			// search narrows nothing.
			if (type == null || type.isString()) {
				criteria = DBUtil.orCriteria(criteria, new Criteria(Column.getColumn(column.getTableAlias(), column.getColumnName()), searchString, QueryConstants.CONTAINS, false));
			}
		}
		return criteria;
	}

	/**
	 * The filters (FILTER_ARRAY form, by COLUMN_ID of the given column rows) joined as each
	 * filter's FILTER_CONDITION says; the user is the one whose time zone dates are read in. The
	 * account is narrowed by the caller, which applies the criteria to the account's rows.
	 */
	public static Criteria getFilterCriteria(Long reportId, Long userId, Long accountId, JSONArray filters, DataObject columns) throws Exception {
		if (filters == null || filters.length() == 0) {
			return null;
		}
		return QueryUtil.getFilterCriteria(filters, getColumnIdMap(columns != null ? columns : getReportColumnsDO(reportId)), userId);
	}

	/**
	 * The filters joined by a criteria pattern such as "(1 AND 2) OR 3": numbers are 1-based
	 * positions in the filter array, joined with AND / OR and grouped by parentheses (the pattern
	 * form the CSV and rule filters build). Without a pattern the filters are joined as
	 * getFilterCriteria joins them.
	 */
	public static Criteria formCriteria(Long reportId, JSONArray filters, DataObject columns, String pattern) throws Exception {
		if (pattern == null || pattern.trim().isEmpty()) {
			// No user is passed, neither here nor for the pattern's filters below.
			return getFilterCriteria(reportId, null, null, filters, columns);
		}
		Map<Long, DBColumn> columnMap = getColumnIdMap(columns != null ? columns : getReportColumnsDO(reportId));
		List<Criteria> filterCriteria = new ArrayList<>();
		for (int i = 0; i < filters.length(); i++) {
			// Each filter becomes a criteria of its own, so pattern number n picks filterCriteria
			// index n - 1.
			filterCriteria.add(QueryUtil.getFilterCriteria(new JSONArray().put(filters.getJSONObject(i)), columnMap, null));
		}
		List<String> tokens = new ArrayList<>();
		// Text that forms no token is skipped and case is ignored, so "1 and 2", "1 AND 2" and
		// "1AND2" give the same tokens.
		Matcher matcher = Pattern.compile("\\d+|\\(|\\)|(?i:AND|OR)").matcher(pattern);
		while (matcher.find()) {
			tokens.add(matcher.group().toUpperCase());
		}
		// One-element array so the recursive parse methods share and advance the same cursor.
		int[] position = {0};
		Criteria criteria = parseOr(tokens, position, filterCriteria);
		// Tokens left over, as in "1 2" or "1)", mean the pattern did not parse as a whole.
		if (position[0] != tokens.size()) {
			throw new IllegalArgumentException("Invalid criteria pattern: " + pattern);
		}
		return criteria;
	}

	private static Criteria parseOr(List<String> tokens, int[] position, List<Criteria> filters) {
		// AND binds tighter than OR and both group from the left: "1 OR 2 AND 3" is 1 OR (2 AND
		// 3).
		Criteria criteria = parseAnd(tokens, position, filters);
		while (position[0] < tokens.size() && "OR".equals(tokens.get(position[0]))) {
			position[0]++;
			criteria = DBUtil.orCriteria(criteria, parseAnd(tokens, position, filters));
		}
		return criteria;
	}

	private static Criteria parseAnd(List<String> tokens, int[] position, List<Criteria> filters) {
		Criteria criteria = parseTerm(tokens, position, filters);
		while (position[0] < tokens.size() && "AND".equals(tokens.get(position[0]))) {
			position[0]++;
			criteria = DBUtil.andCriteria(criteria, parseTerm(tokens, position, filters));
		}
		return criteria;
	}

	private static Criteria parseTerm(List<String> tokens, int[] position, List<Criteria> filters) {
		if (position[0] >= tokens.size()) {
			throw new IllegalArgumentException("Criteria pattern ends too early");
		}
		String token = tokens.get(position[0]++);
		if ("(".equals(token)) {
			Criteria criteria = parseOr(tokens, position, filters);
			if (position[0] >= tokens.size() || !")".equals(tokens.get(position[0]++))) {
				throw new IllegalArgumentException("Unbalanced parentheses in criteria pattern");
			}
			return criteria;
		}
		// A token that is not a number where one is expected, as in "1 AND OR 2", throws
		// NumberFormatException here.
		int index = Integer.parseInt(token) - 1;
		// With three filters only 1, 2 and 3 are valid; "0" or "4" is rejected. A number may
		// appear twice and then reuses the same criteria.
		if (index < 0 || index >= filters.size()) {
			throw new IllegalArgumentException("Criteria pattern names no filter " + token);
		}
		return filters.get(index);
	}

	// ---- joins and the base query ----

	/**
	 * The join that brings a report table (a row of O365ReportTableDetails as JSON) into a query
	 * on the base table: from its JOIN_TABLE_NAME (else the base table) over their foreign key,
	 * else over OBJECT_ID as the report tables share it. Empty for the base table itself.
	 */
	public static Optional<Join> getJoin(JSONObject table, String baseTableName) {
		String tableName = table.optString("RESULT_TABLE_NAME", null);
		if (tableName == null || tableName.equalsIgnoreCase(baseTableName)) {
			return Optional.empty();
		}
		// A JOIN_TABLE_NAME naming the table itself is taken as the base table.
		String fromTable = table.optString("JOIN_TABLE_NAME", baseTableName);
		if (fromTable == null || fromTable.equalsIgnoreCase(tableName)) {
			fromTable = baseTableName;
		}
		String[][] columns = getForeignKeyColumns(fromTable, tableName);
		if (columns == null) {
			// Report tables share OBJECT_ID, so it pairs them when no foreign key does.
			columns = new String[][]{{"OBJECT_ID"}, {"OBJECT_ID"}};
		}
		// A left join keeps base rows that have no row in the joined table.
		return Optional.of(new Join(fromTable, tableName, columns[0], columns[1], Join.LEFT_JOIN));
	}

	/** Columns of fromTable and of toTable that a foreign key between them pairs; null if none. */
	private static String[][] getForeignKeyColumns(String fromTable, String toTable) {
		try {
			// First checks whether toTable references fromTable, then the reverse; the first
			// foreign key found wins.
			for (String[] pair : new String[][]{{toTable, fromTable}, {fromTable, toTable}}) {
				TableDefinition slave = MetaDataUtil.getTableDefinitionByName(pair[0]);
				if (slave == null || slave.getForeignKeyList() == null) {
					continue;
				}
				for (ForeignKeyDefinition fk : slave.getForeignKeyList()) {
					if (!pair[1].equalsIgnoreCase(fk.getMasterTableName()) || fk.getForeignKeyColumns().isEmpty()) {
						continue;
					}
					List<String> local = new ArrayList<>();
					List<String> referenced = new ArrayList<>();
					for (ForeignKeyColumnDefinition column : fk.getForeignKeyColumns()) {
						local.add(column.getLocalColumnDefinition().getColumnName());
						referenced.add(column.getReferencedColumnDefinition().getColumnName());
					}
					// local columns belong to pair[0]; give them in fromTable, toTable order
					String[] slaveColumns = local.toArray(new String[0]);
					String[] masterColumns = referenced.toArray(new String[0]);
					// E.g. toTable B with a key B.X to fromTable A.ID returns {{ID}, {X}}: A's
					// columns first, B's second.
					return pair[0].equals(toTable) ? new String[][]{masterColumns, slaveColumns} : new String[][]{slaveColumns, masterColumns};
				}
			}
		} catch (Exception e) {
			// Any metadata error is logged and gives null, so getJoin falls back to OBJECT_ID.
			ReportConstants.logger.log(Level.FINE, "ReportsActionHandler - no key between " + fromTable + " and " + toTable, e);
		}
		return null;
	}

	/**
	 * The report's base query: its base table with the report's other tables joined, the
	 * account's rows, the rows of the generation (version 1 reports keep GENERATION_ID on their
	 * rows, from the generation on; later versions map objects to generations in
	 * O365ObjectReportResult) and, when asked, managed objects only. The right side tells
	 * whether a one-to-many table of distinctTables was joined, so rows may repeat.
	 * The last flag comes as true from its one caller and is named nowhere; it does not change
	 * the query.
	 */
	public static Pair<ReportQuery, Boolean> getReportBaseQuery(Long reportId, Long accountId, Long reportGenId, int reportGenVersion, boolean managedOnly, List<String> distinctTables, boolean flag) throws Exception {
		return buildBaseQuery(reportId, accountId, reportGenId, reportGenVersion, managedOnly, distinctTables);
	}

	/** As above, for an export or a scheduled run; the generation type changes no criteria. */
	public static Pair<ReportQuery, Boolean> getReportBaseQuery(Long reportId, Long accountId, Long reportGenId, int reportGenVersion, boolean managedOnly, boolean isSchedule, ReportHandler.GenerationType generationType) throws Exception {
		return buildBaseQuery(reportId, accountId, reportGenId, reportGenVersion, managedOnly, null);
	}

	private static Pair<ReportQuery, Boolean> buildBaseQuery(Long reportId, Long accountId, Long reportGenId, int reportGenVersion, boolean managedOnly, List<String> distinctTables) throws Exception {
		JSONObject report = ReportHandler.getReportDetails(reportId, null);
		String baseTable = report.optString("BASE_TABLE_NAME", null);
		if (baseTable == null) {
			throw new IllegalArgumentException("Report " + reportId + " has no base table");
		}
		// Each report reads the store its results are kept in: a search index when isESReport,
		// else the database.
		ReportQuery query = QueryUtil.getReportQuery(isESReport(reportId));
		query.setBaseTable(baseTable, DBUtil.getPrimaryKeyColumnName(baseTable));

		boolean distinct = false;
		JSONArray tables = AttributeHandler.getTableDetails(reportId, false, false);
		for (int i = 0; i < tables.length(); i++) {
			JSONObject table = tables.getJSONObject(i);
			Optional<Join> join = getJoin(table, baseTable);
			if (join.isPresent()) {
				query.addJoin(join.get());
				// Only a joined table can set distinct; the base table never does.
				if (distinctTables != null && distinctTables.contains(table.optString("RESULT_TABLE_NAME"))) {
					distinct = true;
				}
			}
		}

		// Every query is limited to the account; without a generation id no generation criteria is
		// added, so rows of all generations are read.
		Criteria criteria = new Criteria(Column.getColumn(baseTable, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		if (reportGenId != null) {
			if (reportGenVersion == 1) {
				criteria = criteria.and(new Criteria(Column.getColumn(baseTable, "GENERATION_ID"), reportGenId, QueryConstants.GREATER_EQUAL));
			} else {
				// Inner join, so objects not mapped to a generation drop out; any version other
				// than 1, -1 included, takes this path.
				query.addJoin(new Join(baseTable, OBJECT_REPORT_RESULT, new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN));
				criteria = criteria.and(new Criteria(Column.getColumn(OBJECT_REPORT_RESULT, "REPORT_GENERATION_ID"), reportGenId, QueryConstants.EQUAL));
			}
		}
		// A base table without the MANAGED column is read unfiltered even when managedOnly is
		// asked.
		if (managedOnly && hasColumn(baseTable, ReportConstants.MANAGED)) {
			criteria = criteria.and(new Criteria(Column.getColumn(baseTable, ReportConstants.MANAGED), true, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		return Pair.of(query, distinct);
	}

	// ---- report data ----

	/**
	 * The report page of the request (REPORT_ID, O365_ACCOUNT_ID, USER_ID; PAGE, RECORDS_PER_PAGE,
	 * SEARCH_STRING, FILTER_ARRAY optional). With IS_REAL_TIME a generation is started first and
	 * its job id given as REPORT_JOB_ID. The result holds REPORT_STATUS (the latest successful
	 * generation, with its time as sSTATUS and ERROR_STATUS when the latest run failed; empty when
	 * none succeeded), IS_REPORT_RUNNING, COLUMN_DETAILS, NAVIGATION (PAGE, RECORDS_PER_PAGE,
	 * TOTAL_COUNT; empty without a generation) and, unless FOR_COUNT_ONLY, ROWS: each with
	 * SERVER_VALUE (the row's key), COLUMNS and VALUES (result column to value).
	 */
	public static JSONObject getReport(JSONObject request) throws Exception {
		JSONObject result = new JSONObject();
		// REPORT_ID and O365_ACCOUNT_ID are required; getLong throws JSONException without them.
		Long reportId = request.getLong("REPORT_ID");
		Long accountId = request.getLong("O365_ACCOUNT_ID");
		Long userId = request.has("USER_ID") ? request.getLong("USER_ID") : null;

		if (request.optBoolean("IS_REAL_TIME", false)) {
			ReportsJob job = ReportHandler.executeReport(request);
			if (job != null) {
				result.put("REPORT_JOB_ID", job.getJobId());
			}
		}
		boolean running = false;
		for (ReportsThreadPool.Report queued : ReportsThreadPool.getQueue()) {
			// A report counts as running when an uncompleted queued job of the account is for it,
			// by its own id or by the id its job carries.
			if (queued.accountId == accountId && (queued.reportId == reportId || reportId.equals(queued.reportJob.getReportId())) && !queued.reportJob.isCompleted()) {
				running = true;
				break;
			}
		}
		result.put("IS_REPORT_RUNNING", running);

		JSONObject report = ReportHandler.getReportDetails(reportId, null);
		String baseTable = report.optString("BASE_TABLE_NAME", null);
		DataObject generations = getReportGenDataObject(reportId, accountId, false, null, false);
		Row successRow = getLatestSuccessRow(generations);
		JSONObject reportStatus = toJson(successRow);
		if (successRow != null) {
			// Same order as getLatestSuccessRow left it in, so the first row is the newest
			// generation of any status.
			generations.sortRows(GENERATIONS, new SortColumn[]{new SortColumn(Column.getColumn(GENERATIONS, "REPORT_GENERATION_ID"), false)});
			Row latest = generations.getFirstRow(GENERATIONS);
			Object status = latest.get("STATUS");
			// True when the newest run neither succeeded nor is under way, e.g. FAILED after an
			// earlier SUCCESS.
			reportStatus.put("ERROR_STATUS", status != null && !ReportConstants.SUCCESS.equalsIgnoreCase(status.toString()) && !ReportConstants.STARTED.equalsIgnoreCase(status.toString()));
			if (successRow.get("GENERATION_TIME") != null) {
				// Date.toString writes the time in the JVM's default time zone, in its fixed
				// English form.
				reportStatus.put("sSTATUS", new Date(((Number) successRow.get("GENERATION_TIME")).longValue()).toString());
			}
		}
		result.put("REPORT_STATUS", reportStatus);

		DataObject columns = getReportColumnsDO(reportId);
		List<String> tables = new ArrayList<>(AttributeHandler.getReportTables(reportId, false, false));
		tables.add(baseTable);
		JSONArray columnDetails = new JSONArray();
		List<DBColumn> selectColumns = new ArrayList<>();
		Iterator<?> columnRows = columns.getRows(COLUMNS);
		while (columnRows.hasNext()) {
			Row column = (Row) columnRows.next();
			String table = (String) column.get("RESULT_TABLE_NAME");
			String name = (String) column.get("RESULT_COLUMN_NAME");
			// Columns of tables the report does not read, and rows without a column name, are
			// neither shown nor selected.
			if (name == null || !tables.contains(table)) {
				continue;
			}
			columnDetails.put(DBUtil.rowToJson(column).put("COLUMN_NAME", name));
			// Aliased by the bare column name, the name the row loop reads values back by.
			selectColumns.add(new DBColumn(table, name, name));
		}
		result.put("COLUMN_DETAILS", columnDetails);

		JSONObject navigation = new JSONObject();
		// Without a successful generation or base table no query runs: NAVIGATION is empty and
		// ROWS is left out.
		if (successRow == null || baseTable == null) {
			result.put("NAVIGATION", navigation);
			return result;
		}
		Long reportGenId = (Long) successRow.get("REPORT_GENERATION_ID");
		// A missing version becomes -1, which buildBaseQuery treats like any version other than 1.
		int reportGenVersion = successRow.get("REPORT_GENERATION_VERSION") != null ? ((Number) successRow.get("REPORT_GENERATION_VERSION")).intValue() : -1;
		// The parent report's name is preferred, so the managed check follows the report family.
		String reportName = report.optString(ReportConstants.PARENT_REPORT_NAME, report.optString(ReportConstants.REPORT_NAME, null));
		boolean managedOnly = isManagedCriteriaApplicableForReport(reportName, "REPORTS") && isManagedCriteriaApplicable(accountId);
		ReportQuery query = getReportBaseQuery(reportId, accountId, reportGenId, reportGenVersion, managedOnly, false, ReportHandler.GenerationType.getGenerationType(report.optInt(ReportConstants.GENERATION_TYPE))).getLeft();
		query.addCriteria(getReportCriteria(reportId, request, columns));
		query.addCriteria(getSearchQueryForColumns(reportId, columns, request.optString("SEARCH_STRING", null)));
		String pkColumn = query.getPKColumn();
		if (pkColumn != null) {
			// The key is selected as SERVER_VALUE and read back under that alias for each row.
			query.addSelectColumn(new DBColumn(baseTable, pkColumn, "SERVER_VALUE"));
		}
		for (DBColumn column : selectColumns) {
			query.addSelectColumn(column);
		}

		// PAGE below 1 becomes 1; RECORDS_PER_PAGE defaults to 25 and is not bounded.
		int page = Math.max(request.optInt("PAGE", 1), 1);
		int recordsPerPage = request.optInt("RECORDS_PER_PAGE", 25);
		// Counted before setRange, while no page is set on the query.
		long total = query.getResultSize();
		navigation.put("PAGE", page);
		navigation.put("RECORDS_PER_PAGE", recordsPerPage);
		navigation.put("TOTAL_COUNT", total);
		result.put("NAVIGATION", navigation);
		if (request.optBoolean("FOR_COUNT_ONLY", false)) {
			return result;
		}

		// First row of the page: page 3 with 25 per page starts at (3 - 1) * 25 + 1 = 51.
		query.setRange(((page - 1) * recordsPerPage) + 1, recordsPerPage);
		JSONArray rows = new JSONArray();
		QueryResult queryResult = query.execute();
		while (queryResult.next()) {
			JSONObject row = new JSONObject();
			JSONArray rowColumns = new JSONArray();
			JSONObject values = new JSONObject();
			for (DBColumn column : selectColumns) {
				String name = column.getColumnAlias();
				rowColumns.put(name);
				// JSONObject.put with null would drop the key, so JSONObject.NULL keeps every
				// column in VALUES.
				values.put(name, queryResult.getValue(name) == null ? JSONObject.NULL : queryResult.getValue(name));
			}
			Object key = pkColumn != null ? queryResult.getValue("SERVER_VALUE") : null;
			// The key goes out as text; no key column or an empty key gives JSON null.
			row.put("SERVER_VALUE", key == null ? JSONObject.NULL : String.valueOf(key));
			row.put("COLUMNS", rowColumns);
			row.put("VALUES", values);
			rows.put(row);
		}
		result.put("ROWS", rows);
		return result;
	}
}
