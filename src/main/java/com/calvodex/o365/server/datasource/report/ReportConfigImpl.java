/*
 * Builds report data sources from stored report settings. getConfiguration turns the stored rows
 * into JSON: the column list, the identity, sort and display columns, and an optional filter rule.
 * getDataReader takes a request JSON and fetches the report's base query. It adds primary-key
 * select columns and a sort, then the configured result columns. Next it ANDs in report, search,
 * selection or auto criteria and wraps the query in a ReportSourceReader. The instance keeps state
 * between calls: selectColumnsToReadValueFrom is filled by addSelectColumns and reused when
 * distinct rows are needed, and the report generation id and version are cached once found.
 */
package com.calvodex.o365.server.datasource.report;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.TreeMultimap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.datasource.DataSourceConfigImpl;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.query.db.DBQueryBuilder;
import com.calvodex.o365.server.reports.ReportInterceptor;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.rules.RuleUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportConfigImpl extends DataSourceConfigImpl {

    public static Logger logger = Logger.getLogger("O365Logger");

    ReportSourceReader reportSourceReader;
    /**
     * Null means the generation row has not been found yet; getDataReader does the lookup only
     * while this is null.
     */
    private Long reportGenerationId;
    /**
     * Starts at 1 and is set to -1 by getDataReader when no generation row exists for the report,
     * user and account.
     */
    private int reportGenVersion = 1;
    /**
     * Holds every configured result column that addSelectColumns reads, including ones already in
     * the query. getDataReader clears it before each column pass and, when distinct rows are
     * needed, uses it as the whole select list.
     */
    List<Column> selectColumnsToReadValueFrom = new ArrayList<>();

    public ReportSourceReader getReportSourceReader() {
		return reportSourceReader;
	}

    /**
     * Reads a field of the current reader, so setReportSourceReader must have run first or this
     * throws NullPointerException.
     */
    public String getBaseTableName(){
        return reportSourceReader.baseTableName;
    }

	public ReportConfigImpl() {
        super();
    }

    /**
     * getDataReader returns null when building the query fails, so this field can end up null; it
     * holds an empty reader when the selection list is empty.
     */
    public void setReportSourceReader(JSONObject config) throws Exception {
        this.reportSourceReader = getDataReader(config);
    }

    public ReportConfigImpl(ADSResourceBundle rb) {
        super(rb);
    }

    ReportConfigImpl(Long configId) {
        super(configId);
    }
  
    @Override
    public JSONObject getConfiguration(DataObject dObj) throws Exception {
        JSONObject reportConfig = super.getConfiguration(dObj);

        Row r = dObj.getRow("O365ReportDataSource");
        reportConfig.put("REPORT_ID", r.get("REPORT_ID"));

        getColumnConfig(dObj, reportConfig);
        getFilterConfig(dObj, reportConfig);

        return reportConfig;
    }

    /**
     * Reads every O365ReportDataSourceColumn row. When several rows set the same flag, the last
     * row seen wins for identity, sort and display. The Boolean casts unbox, so a null flag throws
     * NullPointerException.
     */
    private void getColumnConfig(DataObject dObj, JSONObject reportConfig) throws Exception {
        Iterator<Row> itr = dObj.getRows("O365ReportDataSourceColumn", (Row) null);

        List<Long> columns = new ArrayList<Long>();
        List<Long> previewColumns = new ArrayList<Long>();

        Long identityCol = null;
        Long sortCol = null;
        Long displayCol = null;

        while (itr.hasNext()) {
            Row r = itr.next();
            columns.add((Long) r.get("COLUMN_ID"));
            if ((Boolean) r.get("IS_FOR_PREVIEW")) {
                previewColumns.add((Long) r.get("COLUMN_ID"));
            }
            if ((Boolean) r.get("IS_IDENTITY")) {
                identityCol = (Long) r.get("COLUMN_ID");
            }
            if ((Boolean) r.get("IS_SORT_ENABLED")) {
                sortCol = (Long) r.get("COLUMN_ID");
            }
            if ((Boolean) r.get("IS_DISPLAY")) {
                displayCol = (Long) r.get("COLUMN_ID");
            }
        }

        // Sort and display fall back to the identity column. For example, rows 11 (identity) and
        // 12 (preview) with no sort or display flag give SORT_COLUMN 11 and DISPLAY_COLUMN 11.
        // With no identity row, both stay null.
        if (sortCol == null) {
            sortCol = identityCol;
        }
        if (displayCol == null) {
            displayCol = identityCol;
        }

        // Stored as the list's string form, such as "[11, 12]", not as a JSON array.
        reportConfig.put("COLUMNS", columns.toString());
        reportConfig.put("PREVIEW_COLUMNS", previewColumns.toString());
        reportConfig.put("IDENTITY_COLUMN", identityCol);
        reportConfig.put("SORT_COLUMN", sortCol);
        reportConfig.put("DISPLAY_COLUMN", displayCol);
    }

    /**
     * Reads at most one filter-rule row. When there is none, FILTER_ARRAY is left out, and
     * getDataReader sets IS_FILTER from whether that key is present.
     */
    private void getFilterConfig(DataObject dObj, JSONObject reportConfig) throws Exception {

        Row r = dObj.getRow("O365ReportDataSourceVsFilterRule", (Row) null);

        if (r != null) {
            reportConfig.put("FILTER_ARRAY", convertRuleToFilter(((Long) r.get("RULE_ID")), rb).getJSONArray("FILTERS"));
        }

    }

    /**
     * Merges the maps for each given config id. It passes null defaults, so the fallback recurses
     * only one level.
     */
    private TreeMultimap<String, String> getColVsParamName(List<Long> configIdList, List<String> tableList) {
        // TreeMultimap is a set multimap, so a repeated key and parameter pair is stored once;
        // keys and values compare ignoring case.
        TreeMultimap<String, String> colVsParam = TreeMultimap.create(String.CASE_INSENSITIVE_ORDER, String.CASE_INSENSITIVE_ORDER);

        for (Long id : configIdList) {
            colVsParam.putAll(getColVsParamName(id, tableList, null));
        }

        return colVsParam;
    }


    /**
     * Maps each "table/column" key of the configured columns to its parameter names. Errors are
     * logged at INFO and whatever was gathered so far is returned; the connection and data set are
     * closed in every case.
     */
    private TreeMultimap<String, String> getColVsParamName(Long configId, List<String> tableList, List<Long> defaultConfigIds) {
        TreeMultimap<String, String> colVsParam = TreeMultimap.create(String.CASE_INSENSITIVE_ORDER, String.CASE_INSENSITIVE_ORDER);
        DataSet ds = null;
        Connection con = null;
        try {

            con = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(getSelectQuery(configId, tableList), con);

            while (ds.next()) {

                // For RESULT_TABLE_NAME "A" and RESULT_COLUMN_NAME "B", the key is "A/B", the same
                // form as the aliases given to select columns.
                colVsParam.put(ds.getAsString("RESULT_TABLE_NAME") + "/" + ds.getAsString("RESULT_COLUMN_NAME"), ds.getAsString("PARAMETER_NAME"));

            }

            // If no param names are loaded, fall back to the default configs
            if (colVsParam.size() == 0 && defaultConfigIds != null) {
                colVsParam = getColVsParamName(defaultConfigIds, tableList);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "getColVsParamName()", e);
        } finally {
            DBUtil.safeClose(con, ds);
        }
        return colVsParam;
    }

    /**
     * Both joins are inner joins, so a configured column without a details row or a parameter row
     * is not returned. Rows come in ascending COLUMN_INDEX order, which sets the order of the
     * added select columns.
     */
    private SelectQuery getSelectQuery(Long configId, List<String> tableList) {
        Criteria criteria = new Criteria(Column.getColumn("O365ReportDataSourceColumn", "REPORT_CONFIG_ID"), configId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableList.toArray(), QueryConstants.IN));
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportDataSourceColumn"));
        sq.addJoin(new Join(Table.getTable("O365ReportDataSourceColumn"), Table.getTable("O365ReportColumnDetails"), new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join(Table.getTable("O365ReportDataSourceColumn"), Table.getTable("O365Parameters"), new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
        sq.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"));
        sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
        sq.addSortColumn(new SortColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"), true));
        sq.setCriteria(criteria);
        return sq;
    }

    /**
     * Fallback form: adds the columns of each default config with no further defaults.
     */
    private void addSelectColumns(List<Long> configIdList, List<String> tableList, SelectQuery query) {
        for (Long id : configIdList) {
            addSelectColumns(id, tableList, null, query);
        }
    }

    /**
     * Gives each named column the alias "table/column" and adds it only if an equal Column is not
     * already selected; a null array adds nothing.
     */
    private void addSelectColumnsToQuery(String[] columns, String tableName, SelectQuery query) {
        if (columns != null) {
            List<Column> existingColList = query.getSelectColumns();
            for (String columnName : columns) {
                Column col = Column.getColumn(tableName, columnName, tableName + "/" + columnName);
                if (!existingColList.contains(col)) {
                    query.addSelectColumn(col);
                }
            }
        }
    }

    /**
     * Adds columns as they are, for example those taken from a join's criteria, skipping ones
     * already selected.
     */
    private void addSelectColumnsToQuery(List<Column> columns, SelectQuery query) {
        if (columns != null) {
            List<Column> existingColList = query.getSelectColumns();
            for (Column col : columns) {
                if (!existingColList.contains(col)) {
                    query.addSelectColumn(col);
                }
            }
        }
    }

    /**
     * First makes sure every join's base, referenced and criteria columns are selected. Then it
     * reads the configured result columns and adds only the new ones. Failures are logged at INFO
     * and the query keeps what was added so far.
     */
    private void addSelectColumns(Long configId, List<String> tableList, List<Long> defaultConfigIds, SelectQuery query) {
        DataSet ds = null;
        Connection con = null;
        try {
            for (Object o : query.getJoins()) {
                Join join = (Join) o;
                addSelectColumnsToQuery(join.getBaseTableColumns(), join.getBaseTableAlias(), query);
                addSelectColumnsToQuery(join.getReferencedTableColumns(), join.getReferencedTableAlias(), query);
                addSelectColumnsToQuery(DBUtil.getColumns(join.getCriteria()), query);
            }

            List<Column> existingSelectCols = query.getSelectColumns();
            List<Column> newSelectCols = new ArrayList<>();
            con = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(getSelectQuery(configId, tableList), con);

            while (ds.next()) {
                Column col = Column.getColumn(ds.getAsString("RESULT_TABLE_NAME"), ds.getAsString("RESULT_COLUMN_NAME"),
                        ds.getAsString("RESULT_TABLE_NAME") + "/" + ds.getAsString("RESULT_COLUMN_NAME"));
                // Recorded even when already selected, so the distinct path in getDataReader gets
                // the full configured set.
                selectColumnsToReadValueFrom.add(col);
                if (!existingSelectCols.contains(col)) {
                    newSelectCols.add(col);
                }
            }

             // If no columns are loaded, fall back to the default configs
            if (newSelectCols.size() == 0 && defaultConfigIds != null) {
                addSelectColumns(defaultConfigIds, tableList, query);
            } else {
                query.addSelectColumns(newSelectCols);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "getSelectColumns()", e);
        } finally {
            DBUtil.safeClose(con, ds);
        }
    }

    @Override
    public ReportSourceReader getDataReader(JSONObject jObj) throws Exception {
        // Get details of required params
        Long userId = jObj.getLong("USER_ID");
        // org.json getLong and getString throw JSONException when a key is missing, so USER_ID,
        // O365_ACCOUNT_ID, REPORT_ID, MODULE and CONFIG_ID are required.
        Long accountId = jObj.getLong("O365_ACCOUNT_ID");
        Long reportId = jObj.getLong("REPORT_ID");
        String module = jObj.getString("MODULE");
        JSONObject reportDetails = ReportHandler.getReportDetails(reportId, null);
        String reportName = reportDetails.optString("REPORT_NAME", null);
        jObj.put("REPORT_NAME", reportName);

        Long configId = jObj.getLong("CONFIG_ID");
        jObj.put("IS_FILTER", jObj.has("FILTER_ARRAY"));
        jObj.put("IS_SAVED_REPORT", isSavedReport(reportId));

        // When no row is found, the id stays null, so the next call on this instance looks it up
        // again.
        if(getReportGenerationId() == null){
            Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, userId, accountId, false, null, false);
            if(reportGenRow != null){
                setReportGenerationDetails((Long) reportGenRow.get("REPORT_GENERATION_ID"), (Integer)reportGenRow.get("REPORT_GENERATION_VERSION"));
            }
            else{
                setReportGenerationDetails(null, -1);
            }
        }

        // O365GroupMembers is the only table passed to the base query as needing distinct
        // handling.
        List<String> distinctTables = new ArrayList<>();
                distinctTables.add("O365GroupMembers");

        // Managed criteria are applied only when both the report-level check and the account-level
        // check pass.
        Pair<ReportQuery, Boolean> baseQuery = ReportsActionHandler.getReportBaseQuery(reportId, accountId, getReportGenerationId(), getReportGenVersion(), ReportsActionHandler.isManagedCriteriaApplicableForReport(reportName, module) && ReportsActionHandler.isManagedCriteriaApplicable(accountId), distinctTables, true);

        SelectQuery query = (SelectQuery) (new DBQueryBuilder().getQuery(baseQuery.getLeft()));

        for (Column column : query.getSelectColumns()) {
            if (column.getTableAlias() == null) {
                query.removeSelectColumn(column);
            }
        }
        Criteria queryCriteria = query.getCriteria();

        List<Table> tableList = query.getTableList();

        List<String> tableNameList = new ArrayList<>();
        List<Long> defaultConfigIds = null;
        SortColumn sortColumn = null;
        // Select the primary key columns of every table and sort by the first one
        for(Table table : tableList){
            String tableName = table.getTableName();
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            // A composite key adds one column per key part; the sort uses the first key column of
            // the first table.
            for(String keyColumnName : tableDefinition.getPrimaryKey().getColumnList()){

                Column column = Column.getColumn(tableName,keyColumnName,tableName+"/"+keyColumnName);

                query.addSelectColumn(column);
                if(sortColumn == null){
                    sortColumn =  new SortColumn(column, true);
                }
            }
            tableNameList.add(table.getTableName());
        }
       
    
        query.addSortColumn(sortColumn);
        // Cleared so that repeated calls on one instance do not keep columns from an earlier
        // query.
        selectColumnsToReadValueFrom.clear();
        // defaultConfigIds is still null here, so the default-config fallback does not run on this
        // path.
        addSelectColumns(configId, tableNameList, defaultConfigIds, query);

        try {

            // Apply the report's own criteria unless auto criteria were supplied
            if (!jObj.has("AUTO_CRITERIA")) {
                queryCriteria = DBUtil.andCriteria(queryCriteria, ReportsActionHandler.getReportCriteria(reportId, jObj, ReportsActionHandler.getReportColumnsDO(reportId)));
            }

            // The search covers the columns in the request's COLUMNS value, which is parsed as a
            // JSON array string.
            if (jObj.has("SEARCH_STRING")) {
                queryCriteria = DBUtil.andCriteria(queryCriteria, ReportsActionHandler.getSearchQueryForColumns(reportId, ReportsActionHandler.getReportColumnsDO(CollectionUtil.jsonArrayToList(new JSONArray(jObj.optString("COLUMNS", null)))), jObj.optString("SEARCH_STRING", null)));
            }
            
            if (jObj.has("SELECT_CRITERIA_INFO")) {

                JSONObject selectedObjectsInfo = jObj.getJSONObject("SELECT_CRITERIA_INFO");

                // An empty selection returns a reader built without a query, before any criteria
                // are set.
                if (selectedObjectsInfo.getJSONArray("SELECT_CRITERIA").length() == 0) {
                    return new ReportSourceReader();
                }
                ReportInterceptor.Executor executor = new ReportInterceptor.Executor(reportId, reportDetails.optString("OBJECT_TYPE"));
                jObj.put("IS_REAL_TIME", false);
                // Needs IDENTITY_COLUMN in the request, or getLong throws and the method returns
                // null through the catch below.
                JSONObject processedSelectCritInfo = ReportsActionHandler.processSelectCriteria(reportId, jObj.getLong("IDENTITY_COLUMN"), selectedObjectsInfo.getJSONArray("SELECT_CRITERIA"), userId, accountId, reportDetails.optString("OBJECT_TYPE"), executor, jObj);

                // If select all and deselect all are false add select QueryCriteria
                if (!processedSelectCritInfo.optBoolean("SELECT_ALL") && !processedSelectCritInfo.optBoolean("DESELECT_ALL")) {

                    queryCriteria = DBUtil.andCriteria(queryCriteria, (Criteria) processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT"));
                } else if (processedSelectCritInfo.optBoolean("DESELECT_ALL")) {
                    // Deselect-all throws, and the catch below logs it at SEVERE, so the method
                    // returns null instead of a reader.
                    throw new IllegalStateException();
                }
                // Add the OU filter joins to the query

                if (processedSelectCritInfo.optBoolean("OU_FILTER_ADDED", false)) {

                    JSONObject oufilterObject = new JSONObject();
                    oufilterObject.put("TASK_ID", jObj.get("TASK_ID"))
                            .put("REPORT_NAME", jObj.get("REPORT_NAME"))
                            .put("SESSION", jObj.get("SESSION"))
                            .put("IS_REAL_TIME", jObj.get("IS_REAL_TIME"))
                            .put("REPORT_ID", jObj.get("REPORT_ID"))
                            .put("QUERY_TYPE", "REPORT_QUERY")
                            .put("OU_TABLE_JOIN_REQUIRED", true);
                    ReportQuery dummyQuery = QueryUtil.getReportQuery();
                    executor.modifyQuery(accountId, userId, reportDetails.optString("OBJECT_TYPE"), oufilterObject, dummyQuery);

                    for (Join join : dummyQuery.getJoins()) {
                        query.addJoin(join);
                    }
                }
            } else if (jObj.has("AUTO_CRITERIA")) {
                queryCriteria = DBUtil.andCriteria(queryCriteria, (Criteria) jObj.get("AUTO_CRITERIA"));
            }

            query.setCriteria(queryCriteria);

            // Clears every select column by removing index 0 as many times as there are columns
            // (five columns means five removals). It then selects only the configured result
            // columns, so the key and join columns added earlier are dropped while the sort column
            // stays.
            if (ReportsActionHandler.isDistinctNeeded(jObj)) {
                query.setDistinct(true);
                int selectColSize = query.getSelectColumns().size();
                while (selectColSize-- > 0) {
                    query.removeSelectColumn(0);
                }
                query.addSelectColumns(selectColumnsToReadValueFrom);
            }

            ReportSourceReader reportSourceReader = new ReportSourceReader(query);
            logger.info("Report data source - object count:" + reportSourceReader.getResultCount());
            reportSourceReader.setColVsParamNameMap(getColVsParamName(configId, tableNameList, defaultConfigIds));
            logger.fine("Report data source - select query:" + RelationalAPI.getInstance().getSelectSQL(query));
            return reportSourceReader;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ReportConfig -> readObjects", e);
        }

        return null;
    }

    /**
     * Loads the rule with its conditions, report links and column details. O365ConditionValues is
     * optional so that conditions without values still load. filterDetails tells RuleUtil which
     * table and columns hold each condition's column name, table name and data type.
     */
    public static JSONObject convertRuleToFilter(Long ruleId, ADSResourceBundle rb) throws JSONException, DataAccessException {
        List<String> tables = new ArrayList<String>();
        tables.add("O365Rules");
        tables.add("O365RuleConditions");
        tables.add("O365Conditions");
        tables.add("O365ConditionValues");
        tables.add("O365ReportDataSourceVsFilterRule");
        tables.add("O365ReportDataSource");
        tables.add("O365Reports");
        tables.add("O365ReportColumnDetails");

        List<String> optional = new ArrayList<String>();
        optional.add("O365ConditionValues");

        Criteria c = new Criteria(Column.getColumn("O365Rules", "RULE_ID"), ruleId, QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistenceLite().get(tables, optional, c);

        HashMap<String, String> filterDetails = new HashMap<String, String>();
        filterDetails.put("TABLE_NAME", "O365ReportColumnDetails");
        filterDetails.put("COLUMN_NAME", "RESULT_COLUMN_NAME");
        filterDetails.put("COLUMN_TABLE_NAME", "RESULT_TABLE_NAME");
        filterDetails.put("TYPE_COLUMN", "COLUMN_DATA_TYPE");

        return RuleUtil.convertRuleToFilter(dO, filterDetails, rb);
    }

    /**
     * True only when the report's row has IS_SAVED_REPORT set to true; any lookup error is logged
     * and gives false.
     */
    public static boolean isSavedReport(Long reportId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
            return DBUtil.getCount("O365Reports", criteria) > 0;
        } catch (Exception e) {
            logger.log(Level.INFO, "ReportConfigImpl -> getSavedReports() : ", e);
            return false;
        }
    }

    public Long getReportGenerationId() {
        return reportGenerationId;
    }
    
    public int getReportGenVersion() {
        return reportGenVersion;
    }

    public void setReportGenerationId(Long reportGenerationId) {
        this.reportGenerationId = reportGenerationId;
    }

    public void setReportGenVersion(int reportGenVersion) {
        this.reportGenVersion = reportGenVersion;
    }

    /**
     * Sets both values together; getDataReader calls this with the found generation row, or with
     * null and -1.
     */
    public void setReportGenerationDetails(Long reportGenerationId, int reportGenVersion) {
        this.reportGenerationId = reportGenerationId;
        this.reportGenVersion = reportGenVersion;
    }
}
