/*
 * Builds and runs the query behind a saved report profile: profile, column and table definitions
 * are loaded from the profile tables, turned into DBColumn lists and a chain of table joins, and
 * handed to a ReportQuery with a time range, filter criteria, sorting and paging. getQuery fixes
 * the order: getReportDetails, then getTables and setTableDetails, then getColumns and
 * processColumns, and only then getCriteria, because the filters look columns up in the
 * columnIdMap that getColumns fills. The column lists, sort lists, query and view flags are
 * instance state that each getQuery call rebuilds. In graph and summary views the query is grouped
 * and gets an extra count column. Graph results are shaped into chart JSON through GraphHandler
 * and GraphGenerator; other requests get row data, navigation and column metadata.
 */
package com.calvodex.o365.server.profiles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.reportQuery.ReportQueryBuildImpl;
import com.calvodex.o365.server.graphs.GraphGenerator;
import com.calvodex.o365.server.graphs.GraphHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.rules.Operator;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileReportHandler extends ReportQueryBuildImpl {

    private static Logger logger = Logger.getLogger("O365Logger");

    protected boolean ignoreUIComponents = false;

    protected String[] excludeComponents = new String[0];

    /**
     * When true, processColumns groups on summaryViewColumns, getQuery adds grouping and a count
     * column, updateResultColumns lists only the selected columns, and resultToJSONObject formats
     * dates with the date-only format rather than the date-time one.
     */
    protected boolean isSummaryView = false;

    /**
     * Column ids to group on in the summary view; processColumns reads it without a null check, so
     * it must be set whenever isSummaryView is true.
     */
    protected List<Long> summaryViewColumns = null;

    /**
     * Protected, so instances come from subclasses or this package; the request details go
     * straight to the base class.
     */
    protected ProfileReportHandler(JSONObject details) {
        super(details);

    }

    /**
     * Setting exclude components
     *
     * @param value
     */
    public void setExcludeComponents(String[] value) {
        excludeComponents = value;
    }

    /**
     * Setting ignore UI component
     *
     * @param value
     */
    public void setIgnoreUIComponents(boolean value) {

        ignoreUIComponents = value;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public JSONObject getData(JSONObject details) throws Exception {
        ReportQuery reportQuery = getQuery(details);
	QueryResult result = reportQuery.execute();
	// The query text is logged only after execute has run, at FINEST level.
	logger.finest("Report Query: " + reportQuery.getQueryAsString());
	if(isGraph) {
	    return resultToJSONObject(result, selectedColumns);
	}
        JSONObject data = new JSONObject();
        data.put("DATA", resultToJSONArray(details, result, reportQuery));
        data.put("NAVIGATION", super.getNavigationDetails(details, reportQuery));
        updateResultColumns(details, data);
        data.put("UI_COMPONENTS", details.optJSONArray("UI_COMPONENTS"));
        return data;
    }

    @Override
    public DataObject getReportDetails(JSONObject details) throws DataAccessException, JSONException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
        sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
        sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
        sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsTables", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, 1));
        sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
        // This join carries its own criteria, so only custom-column rows for this report profile
        // and for USER_ID, or the default admin user when USER_ID is absent, are joined in.
        sq.addJoin(new Join("O365ReportProfiles","O365ReportProfileCustomColumns", new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), details.getLong("REPORT_PROFILE_ID"), 0).and(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), details.optLong("USER_ID", RoleHandler.getDefaultAdminUserId()), 0), 1));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), details.get("REPORT_PROFILE_ID"), 0);
        // When ES is not enabled, the query also filters on COLUMN_TYPE against the four listed
        // type codes.
        if (!ProductHandler.isESEnabled) {
            c = c.and(new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_TYPE"), new Object[]{1300, 1301, 2601, 2602}, 9));
        }
        sq.setCriteria(c);
        DataObject profileDO = CommonUtil.getPersistenceLite().get(sq);
        List<String> exclude = new ArrayList<>();
        exclude.add("O365_ACCOUNT_ID");
        // Profile fields are copied into details, which the later steps of getQuery read (for
        // example IS_TEMPORARY and the navigation settings); O365_ACCOUNT_ID from the report
        // profile row is left out.
        DBUtil.rowToJson(profileDO.getFirstRow("O365ProfileDetails"), details);
        DBUtil.rowToJsonExceptColumn(profileDO.getFirstRow("O365ReportProfiles"), details, exclude);
        return profileDO;
    }

    @Override
    public List<DBColumn> getColumns(JSONObject details, DataObject dO) throws DataAccessException, JSONException {
        String table = "O365ProfileVsColumns";
        // A size other than -1 is taken to mean the DataObject holds custom-column rows, so the
        // user's saved layout drives the column order.
        if (dO.size("O365ReportProfileCustomColumns") != -1) {
            dO.sortRows("O365ReportProfileCustomColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_INDEX"), true)});
            table = "O365ReportProfileCustomColumns";
        } else {
            dO.sortRows("O365ProfileVsColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsColumns", "COLUMN_INDEX"), true)});
        }
        allColumns = new ArrayList<>();
        groupByColumns = new ArrayList<> ();
        columnIdMap = new HashMap<>();
        boolean isCustomSort = false;
        HashSet<Long> columnIds = new HashSet<Long>();
        // Custom layout pass: index, visibility and default sort come from the user's row;
        // mandatory, group sort, event date and default count come from the profile column.
        if (table.equalsIgnoreCase("O365ReportProfileCustomColumns")) {
            for (Iterator<Row> rows = dO.getRows(table); rows.hasNext();) {
                Row customRow = rows.next();
                Row columnDetail = dO.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), customRow.get("COLUMN_ID"), 0));
                Row profileColumn = dO.getRow("O365ProfileVsColumns", new Criteria(Column.getColumn("O365ProfileVsColumns", "COLUMN_ID"), customRow.get("COLUMN_ID"), 0));
                // A custom row whose column lacks a definition or a profile entry is skipped, but
                // its id still goes into columnIds below, so the second loop does not add it back.
                if (profileColumn != null && columnDetail != null) {
                    DBColumn dbColumn = new DBColumn((String) columnDetail.get("TABLE_NAME"), (String) columnDetail.get("COLUMN_NAME"),
                            columnDetail.get("TABLE_NAME") + "/" + ((!ProductHandler.isESEnabled && columnDetail.get("COLUMN_ALIAS") != null)?columnDetail.get("COLUMN_ALIAS"):columnDetail.get("COLUMN_NAME")));
                    dbColumn.setColumnId((Long) columnDetail.get("COLUMN_ID"));
                    dbColumn.setDisplayKey((String) columnDetail.get("COLUMN_DISPLAY_NAME"));
                    dbColumn.setHidden((Boolean) columnDetail.get("IS_HIDDEN"));
                    dbColumn.setSortable((Boolean) columnDetail.get("SORT_ENABLED"));
                    dbColumn.setIndex((Long) customRow.get("COLUMN_INDEX"));
                    dbColumn.setSelected((Boolean) customRow.get("IS_VISIBLE"));
                    dbColumn.setDataType(ColumnDataType.getColumnDataType(((Long) columnDetail.get("COLUMN_TYPE")).intValue()));
                    dbColumn.setMandatory((Boolean) profileColumn.get("IS_MANDATORY"));
                    if (profileColumn.get("DEFAULT_GROUP_SORT") != null) {
                        dbColumn.setGroupSortBy(true);
                        dbColumn.setGroupSortAsc((Boolean) profileColumn.get("DEFAULT_GROUP_SORT"));
                    }
                    if (profileColumn.get("EVENT_DATE_COLUMN") != null && (Boolean) profileColumn.get("EVENT_DATE_COLUMN")) {
                        eventDateColumn = dbColumn;
                    }
                    if (profileColumn.get("DEFAULT_COUNT") != null && (Boolean) profileColumn.get("DEFAULT_COUNT")) {
                        groupByColumns.add(dbColumn);
                    }
                    // A custom column becomes a default sort column only when the user's row holds
                    // SORT_ASC, and that value gives the direction.
                    if (customRow.get("SORT_ASC") != null) {
                        dbColumn.setDefaultSort(true);
                        dbColumn.setSortAsc((Boolean) customRow.get("SORT_ASC"));
                    }
                    dbColumn.setHidden((Boolean) columnDetail.get("IS_HIDDEN"));
                    // If several columns are flagged as key columns, the last one processed
                    // becomes pkColumn; eventDateColumn is chosen the same way.
                    if((Boolean) columnDetail.get("IS_KEY_COLUMN")) {
                        pkColumn = dbColumn;
                    }
                    dbColumn.setFilterType((Integer) columnDetail.get("FILTERABLE"));
                    allColumns.add(dbColumn);
                    columnIdMap.put(dbColumn.getColumnId(), dbColumn);
                }
                columnIds.add((Long) customRow.get("COLUMN_ID"));
            }
        }
        // Adds every profile column the custom pass did not record. For example, with profile
        // columns A, B and C and a custom layout listing C then A, allColumns ends up as C, A, B.
        for (Iterator<Row> rows = dO.getRows("O365ProfileVsColumns"); rows.hasNext();) {
            Row customRow = rows.next();
            Row columnDetail = dO.getRow("O365ProfileColumnDetails", new Criteria(Column.getColumn("O365ProfileColumnDetails", "COLUMN_ID"), customRow.get("COLUMN_ID"), 0));
            if (!columnIds.contains(columnDetail.get("COLUMN_ID"))) {
                DBColumn dbColumn = new DBColumn((String) columnDetail.get("TABLE_NAME"), (String) columnDetail.get("COLUMN_NAME"),
                        columnDetail.get("TABLE_NAME") + "/" + ((!ProductHandler.isESEnabled && columnDetail.get("COLUMN_ALIAS") != null)?columnDetail.get("COLUMN_ALIAS"):columnDetail.get("COLUMN_NAME")));
                dbColumn.setColumnId((Long) columnDetail.get("COLUMN_ID"));
                dbColumn.setDisplayKey((String) columnDetail.get("COLUMN_DISPLAY_NAME"));
                dbColumn.setHidden((Boolean) columnDetail.get("IS_HIDDEN"));
                dbColumn.setSortable((Boolean) columnDetail.get("SORT_ENABLED"));
                dbColumn.setIndex((Long) customRow.get("COLUMN_INDEX"));
                dbColumn.setSelected((Boolean) customRow.get("IS_VISIBLE"));
                dbColumn.setMandatory((Boolean) customRow.get("IS_MANDATORY"));
                dbColumn.setDataType(ColumnDataType.getColumnDataType(((Long) columnDetail.get("COLUMN_TYPE")).intValue()));
                dbColumn.setDefaultSort((Boolean) customRow.get("DEFAULT_SORT"));
                // Columns from the profile default to ascending order, except date columns, which
                // sort descending so the newest rows come first.
                dbColumn.setSortAsc(!dbColumn.getColumnDataType().isDateColumn());
                if (customRow.get("DEFAULT_GROUP_SORT") != null) {
                    dbColumn.setGroupSortBy(true);
                    dbColumn.setGroupSortAsc((Boolean) customRow.get("DEFAULT_GROUP_SORT"));
                }
                if (customRow.get("EVENT_DATE_COLUMN") != null && (Boolean) customRow.get("EVENT_DATE_COLUMN")) {
                    eventDateColumn = dbColumn;
                }
                if (customRow.get("DEFAULT_COUNT") != null && (Boolean) customRow.get("DEFAULT_COUNT")) {
                    groupByColumns.add(dbColumn);
                }
                if((Boolean) columnDetail.get("IS_KEY_COLUMN")) {
                    pkColumn = dbColumn;
                }
                dbColumn.setFilterType((Integer) columnDetail.get("FILTERABLE"));
                allColumns.add(dbColumn);
                columnIdMap.put(dbColumn.getColumnId(), dbColumn);
            }
        }

        return allColumns;
    }
    @Override
    public void processColumns(JSONObject details) throws JSONException {
        if (!isSummaryView && !isGraph) {
            super.processColumns(details);
        } else {
            if(isSummaryView){
            sortColumns = new ArrayList<>();
            groupByColumns = new ArrayList<>();
            for(DBColumn column:allColumns){
                if (summaryViewColumns.contains(column.getColumnId())) {
                    if (column.getColumnDataType().isDateColumn()) {
                        // Date aggregation uses the requesting user's time zone, so day buckets
                        // follow that user's dates; details must hold USER_ID.
                        column.setZoneForDateAggregation(TimeZoneHandler.getTimeZone(details.getLong("USER_ID")));
                    }
                    if(column.getColumnDataType().equals(ColumnDataType.CLIENT)){
                        // A CLIENT column gets its data type value appended to its alias, which
                        // gives the grouped column a distinct alias.
                        column.setColumnAlias(column.getColumnAlias() + "_" + column.getColumnDataType().getColumnDataType());
                    }
                    column.setHidden(false);
                    column.setSelected(true);
                    groupByColumns.add(column);
                }
                // These default-sort entries only matter while isCustomSort is false, and the
                // block below then replaces the list with a single column.
                if(!isCustomSort && column.isDefaultSort()){
                    column.setSortBy(true);
                    sortColumns.add(column);
                }
            }
            if(!isCustomSort){
                sortColumns = new ArrayList<>();
                // Without custom sort the summary is sorted on the first group-by column alone,
                // ascending unless it is a date; at least one summaryViewColumns id must match a
                // loaded column or get(0) throws IndexOutOfBoundsException.
                DBColumn sortCol=groupByColumns.get(0);
                sortCol.setSortBy(true);
                sortCol.setSortAsc(!sortCol.getColumnDataType().isDateColumn());
                sortColumns.add(sortCol);
            }
            if(isCustomSort) {
                // Each COLUMN_ID in SORT_COLUMNS must be one of the profile's columns, because the
                // columnIdMap lookup is used without a null check; a missing SORT_ASC means
                // descending, since optBoolean defaults to false.
                JSONArray sortCols = details.getJSONArray("SORT_COLUMNS");
                for (int i = 0; i < sortCols.length(); i++) {
                    JSONObject obj = sortCols.getJSONObject(i);
                    Long col = obj.getLong("COLUMN_ID");
                    DBColumn dbColumn = columnIdMap.get(col);
                    dbColumn.setSortBy(true);
                    dbColumn.setSortAsc(obj.optBoolean("SORT_ASC"));
                    sortColumns.add(dbColumn);
                }
            }     
        }
	    selectedColumns = new ArrayList<> (groupByColumns);
        }
    }

    @Override
    public JSONArray getTables(JSONObject profileDetails, DataObject dO) throws DataAccessException, JSONException {
        JSONArray tables = null;
        if (!dO.isEmpty()) {
            dO.sortRows("O365ProfileVsTables", new SortColumn[]{new SortColumn(Column.getColumn("O365ProfileVsTables", "PRIORITY"), true)});
            tables = new JSONArray();
            for (Iterator<Row> it = dO.getRows("O365ProfileVsTables"); it.hasNext();) {
                Row r = it.next();
                JSONObject columnDetails = new JSONObject();
                for (String column : r.getColumns()) {
                    columnDetails.put(column, r.get(column));
                    if (r.get("IS_BASE_TABLE") != null && (Boolean) r.get("IS_BASE_TABLE")) {
                        // With ES enabled the base table is recorded by its index name instead of
                        // its table name.
                        profileDetails.put("BASE_TABLE", ProductHandler.isESEnabled ? r.get("TABLE_INDEX_NAME") : r.get("TABLE_NAME"));
                        profileDetails.put("KEY_COLUMN", r.get("KEY_COLUMN"));
                    }
                    if (ProductHandler.isESEnabled && column.equalsIgnoreCase("TABLE_NAME")) {
                        // This runs after the plain copy of TABLE_NAME, so with ES enabled the
                        // index name overwrites it and later joins use index names.
                        columnDetails.put(column, r.get("TABLE_INDEX_NAME"));
                    }
                }
                tables.put(columnDetails);
            }
        }
        return tables;
    }

    @Override
    public JSONArray resultToJSONArray(JSONObject details, QueryResult result, ReportQuery reportQuery) throws SQLException, JSONException {
        return null;
    }



    @Override
    public JSONObject resultToJSONObject(QueryResult result, List<DBColumn> columns) {
	JSONObject data = new JSONObject();
	try{
	    String alc = null;
	    JSONObject bpr = new JSONObject();
	    // The last non-count column's name becomes the category column for the chart conversion,
	    // and the count column's display name becomes the axis title.
	    for (DBColumn column : columns) {
		if(!column.getColumnAlias().equalsIgnoreCase("COUNT_COLUMN")) {
		    alc = column.getColumnName();
		}else {
		    bpr.put("axis_title", column.getDisplayKey());
		}
	    }
	    JSONArray dataRow = new JSONArray();
	    // Date values that arrive as strings are read in GMT with a 1 to 24 hour clock (kk); the
	    // user's format below then renders them in that user's zone.
	    SimpleDateFormat dsdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
	    dsdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	    // The summary view shows dates with the date-only format, since it groups by day, while
	    // other views use the full date-time format.
	    SimpleDateFormat sdf = isSummaryView ? TimeZoneHandler.getDateFormat(userId) : TimeZoneHandler.getSimpleDateFormat(userId);
	    while (result.next()) {
		JSONArray rowObj = new JSONArray();

		int index = 0;
		for (DBColumn column : columns) {

		    JSONObject colData = new JSONObject();
		    Object value = result.getValue(column.getColumnAlias());
		    colData.put("COLUMN_NAME", column.getColumnName());
		    colData.put("COLUMN_DISPLAY_NAME", column.getDisplayKey());
		    colData.put("COLUMN_INDEX", index++);
		    if (column.getColumnDataType().isDateColumn()) {
			colData.put("isDateTime", true);
			bpr.put("isDateTime", true);
			// For date columns the formatted value and the parsed Date are both sent. A raw
			// string value is parsed with the pattern above; other values are used as they are.
			Object dateValue = value instanceof String ? dsdf.parse((String) value) : value;
			colData.put("COLUMN_DATA", sdf.format(dateValue));
				colData.put("UNFORMATED_COLUMN_DATA", dateValue);
		    } else if(value != null && !value.toString().isEmpty()){
			colData.put("COLUMN_DATA", result.getValue(column.getColumnAlias()));
		    } else {
			colData.put("COLUMN_DATA", "-");
		    }
		    rowObj.put(colData);
		}

		dataRow.put(new JSONObject().put("COLUMNS", rowObj));
	    }
	    // The boolean argument passed here is false; repData then carries the converted rows to
	    // the generator.
	    JSONArray HCCols = GraphHandler.parseToHighchartsColumnsFormat(dataRow, alc, false);
	    bpr.put("repData", HCCols);
	    data = new GraphGenerator().generate(bpr, new ADSResourceBundle[0]);
	}catch(Exception e) {
	    logger.log(Level.INFO,e.getMessage(),e);
	}
	return data;
    }

    @Override
    public Criteria getCriteria(JSONObject profileDetails, DataObject dO) {
        Criteria criteria = null;
        try {
            criteria = DBUtil.andCriteria(criteria, super.getCriteria(profileDetails, dO));
            // The view filter applies only when FILTER_VIEW is true and a VIEW_FILTER array is
            // present.
            if (profileDetails.optBoolean("FILTER_VIEW") && profileDetails.has("VIEW_FILTER")) {
                criteria = DBUtil.andCriteria(criteria, QueryUtil.getFilterCriteria(profileDetails.getJSONArray("VIEW_FILTER"), columnIdMap,userId));
            }
            if(profileDetails.has("UI_COMPONENTS")){
                criteria = DBUtil.andCriteria(criteria, QueryUtil.getComponentsCriteria(profileDetails.getJSONArray("UI_COMPONENTS"), columnIdMap,userId));
            }
        } catch (Exception e) {
	    logger.log(Level.INFO,e.getMessage(),e);
        }
        return criteria;
    }

    @Override
    public ReportQuery getQuery(JSONObject details) throws Exception {
        reportQuery = QueryUtil.getReportQuery();
        DataObject dO = getReportDetails(details);
        // Temporary reports get no time range. Otherwise, for example, now = 1,000,000,000,000 ms
        // gives start 999,993,600,000 (start of that UTC day) minus 2,592,000,000 =
        // 997,401,600,000, and end 1,000,086,400,000.
        if(!details.optBoolean("IS_TEMPORARY", false)) {
            // default range: from midnight 30 days back until one day ahead
            reportQuery.setMinMaxTime(details.optLong("START_TIME", System.currentTimeMillis() / 86400000L * 86400000L - 2592000000L), details.optLong("END_TIME", System.currentTimeMillis() + 86400000L));
        }
        JSONArray tables = getTables(details, dO);
        setTableDetails(tables, details);
        // getColumns must come before processColumns, which picks from allColumns, and both come
        // before getCriteria, which needs columnIdMap.
        getColumns(details, dO);
        processColumns(details);
        reportQuery.addSelectColumns(selectedColumns);
        // Group sort columns are added before the ordinary sort columns, so they take precedence
        // in the ORDER BY.
        if (groupSortColumns != null) {
            reportQuery.addSortColumns(groupSortColumns);
        }
        if (sortColumns != null) {
            reportQuery.addSortColumns(sortColumns);
        }
        if (groupByColumns != null && (isGraph || isSummaryView)) {
            reportQuery.setGroupByColumns(groupByColumns);
        }

        reportQuery.setCriteria(getCriteria(details, dO));
	if(isGraph || isSummaryView){
	    // Graph and summary views append a COUNT(*) column with alias COUNT_COLUMN;
	    // resultToJSONObject uses that alias to find the axis title, and updateResultColumns lists
	    // it with the other columns.
	    DBColumn countColumn = new DBColumn(null, "*", "COUNT_COLUMN");
	    countColumn.setColumnId(-1L);
	    countColumn.setDisplayKey(rb.getString("o365.reports.col_name.count"));
	    countColumn.setCustom(true);
	    countColumn.setHidden(false);
	    countColumn.setSortBy(false);
	    countColumn.setSortable(false);
	    countColumn.setIndex(99L);
	    countColumn.setSelected(true);
	    countColumn.setDataType(ColumnDataType.getColumnDataType(2000));
	    countColumn.setMandatory(true);
	    countColumn.getColumn();
	    countColumn.setAggFunction(Operator.COUNT);
	    selectedColumns.add(countColumn);
	}
        // NAVIGATION is written back so the details always hold a navigation object, even an empty
        // one, for the later getNavigationDetails call.
        JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();
        details.put("NAVIGATION", navigation);
        details.put("REPORT_TABLES", tables);
	// Graph queries are given the range 0, 0; exports get no range; every other request is paged
	// from the navigation settings.
	if(isGraph) {
	    reportQuery.setRange(0, 0);
	}else if (!isExport) {
            QueryUtil.setRange(navigation, reportQuery);

        }
        return reportQuery;
    }

    /**
     * Builds the same query as getData and stores its result size in details as TOTAL_COUNT,
     * returning the same details object.
     */
    public JSONObject getDataCount(JSONObject details) throws Exception {
        ReportQuery reportQuery = getQuery(details);
        details.put("TOTAL_COUNT", reportQuery.getResultSize());
        return details;
    }

    protected void setTableDetails(JSONArray tables, JSONObject details) throws Exception {
        // The first table in the PRIORITY-sorted list is the base table; an empty list makes
        // getJSONObject(0) throw.
        JSONObject baseTableObj = tables.getJSONObject(0);
        String baseTableName = baseTableObj.optString("TABLE_NAME", null);
        // The o365alertmessages base table is set without a key column; every other base table
        // uses its KEY_COLUMN.
        reportQuery.setBaseTable(baseTableName, baseTableName.equalsIgnoreCase("o365alertmessages") ? null : baseTableObj.optString("KEY_COLUMN", null));
        String prevTable = baseTableObj.optString("TABLE_NAME", null);
        String prevColumn = baseTableObj.optString("KEY_COLUMN");
        details.put("PK_COLUMN_TABLE", prevTable);
        details.put("PK_COLUMN_NAME", prevColumn);
        // Joins form a chain in which each table links to the one before it: tables A, B and C
        // with keys X, Y and Z give joins A.X = B.Y and B.Y = C.Z, each using that table's
        // JOIN_TYPE.
        for (int i = 1; i < tables.length(); i++) {
            JSONObject tableObj = tables.getJSONObject(i);
            reportQuery.addJoin(new Join(prevTable, tableObj.optString("TABLE_NAME", null), new String[]{prevColumn}, new String[]{tableObj.optString("KEY_COLUMN", null)}, tableObj.getInt("JOIN_TYPE")));
            prevTable = tableObj.optString("TABLE_NAME", null);
            prevColumn = tableObj.optString("KEY_COLUMN", null);
        }
    }

    @Override
    protected void updateResultColumns(JSONObject details, JSONObject result) throws Exception {
        if (!isSummaryView && !isGraph) {
            super.updateResultColumns(details, result);
        } else {
            JSONArray cols = new JSONArray();
            for (DBColumn column : selectedColumns) {
                column.setMandatory(true);
                cols.put(column.toJSON(rb));
            }
            result.put("COLUMNS", cols);
        }
    }
}
