/*
 * Turns a stored report data source configuration into JSON, and into a ReportSourceReader that
 * streams the report's rows as parameter maps. getConfiguration gathers the report id, the column
 * flags and an optional filter rule from a DataObject. getDataReader builds the report's base
 * query, adds primary-key, join and configured columns, ANDs in report, search and selection
 * criteria, and hands the query to a ReportSourceReader with a table/column-to-parameter map. The
 * select columns and the parameter map are read from the same column-details query, and both fall
 * back to defaultConfigIds when a config yields nothing. The report generation id and version, and
 * the columns collected for distinct reads, stay on the instance across calls.
 */
package com.calvodex.o365.server.datasource.report;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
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
	/**
	 * Set by setReportSourceReader; getBaseTableName dereferences it, so setReportSourceReader
	 * must run first.
	 */
	ReportSourceReader reportSourceReader;
	private Long reportGenerationId;
	/**
	 * Stays 1 until a generation row is looked up; getDataReader stores -1, with a null id, when
	 * no row exists.
	 */
	private int reportGenVersion = 1;
	/**
	 * Holds every mapped column that addSelectColumns finds, whether already selected or not. It
	 * grows with each call on the same instance and becomes the whole select list when a distinct
	 * query is needed.
	 */
	List<Column> selectColumnsToReadValueFrom = new ArrayList<>();
	
	public ReportSourceReader getReportSourceReader(){
		return reportSourceReader;
	}
	
	public String getBaseTableName() {
		return reportSourceReader.baseTableName;
	}
	
	public ReportConfigImpl(){
		
	}
	
	public void setReportSourceReader(JSONObject config) throws Exception{
		reportSourceReader = (ReportSourceReader) getDataReader(config);
	}
	
	public ReportConfigImpl(ADSResourceBundle rb){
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
		getColumnConfig(dObj,reportConfig);
		getFilterConfig(dObj,reportConfig);
		return reportConfig;
	}

	/**
	 * Only the last row carrying each flag counts, so of two identity rows the later one wins.
	 * Example: row 3 (identity) and row 7 (preview only) give COLUMNS "[3, 7]" and PREVIEW_COLUMNS
	 * "[7]", with identity, sort and display all set to 3. The lists are stored as their toString
	 * text, which getDataReader later parses back with new JSONArray.
	 */
	private void getColumnConfig(DataObject dObj, JSONObject reportConfig) throws Exception{
		Iterator<Row> itr = dObj.getRows("O365ReportDataSourceColumn",(Row)null);
		List<Long> columns = new ArrayList<Long>();
		List<Long> previewColumns = new ArrayList<Long>();
		Long identityCol = null;
		Long sortCol = null;
		Long displayCol = null;
		while(itr.hasNext()){
			Row r = itr.next();
			columns.add((Long)r.get("COLUMN_ID"));
			if((Boolean)r.get("IS_FOR_PREVIEW")){
				previewColumns.add((Long)r.get("COLUMN_ID"));
			}
			if((Boolean)r.get("IS_IDENTITY")){
				identityCol = (Long)r.get("COLUMN_ID");
			}
			if((Boolean)r.get("IS_SORT_ENABLED")){
				sortCol = (Long)r.get("COLUMN_ID");
			}
			if((Boolean)r.get("IS_DISPLAY")){
				displayCol = (Long)r.get("COLUMN_ID");
			}
		}
		if(sortCol == null){
			sortCol = identityCol;
		}
		if(displayCol == null){
			displayCol = identityCol;
		}
		reportConfig.put("COLUMNS", columns.toString());
		reportConfig.put("PREVIEW_COLUMNS", previewColumns.toString());
		reportConfig.put("IDENTITY_COLUMN", identityCol);
		reportConfig.put("SORT_COLUMN", sortCol);
		reportConfig.put("DISPLAY_COLUMN", displayCol);
	}

	private void getFilterConfig(DataObject dObj, JSONObject reportConfig)  throws Exception{
		// At most one filter rule is read. When none is attached, FILTER_ARRAY is left out, and
		// getDataReader then records IS_FILTER as false.
		Row r = dObj.getRow("O365ReportDataSourceVsFilterRule",(Row)null);
		if(r!=null){
			reportConfig.put("FILTER_ARRAY", convertRuleToFilter((Long)r.get("RULE_ID"),rb).getJSONArray("FILTERS"));
		}
	}
	
	/**
	 * Merges the mappings of every config id into one multimap; duplicate pairs collapse because
	 * each key holds a set of values. No default ids are passed on, so the fallback goes only one
	 * level deep.
	 */
	private TreeMultimap<String, String> getColVsParamName(List<Long> configIdList, List<String> tableList) {
		TreeMultimap<String, String> colVsParam = TreeMultimap.create(String.CASE_INSENSITIVE_ORDER, String.CASE_INSENSITIVE_ORDER);
		for(Long id : configIdList) {
			colVsParam.putAll(getColVsParamName(id, tableList,null));
		}
		return colVsParam;
	}
	
	/**
	 * Keys are "TABLE/COLUMN", compared without regard to case, and one key may hold several
	 * parameter names. When this config maps no columns of the given tables, the default config
	 * ids are used instead. Any failure is logged at INFO, and whatever was collected so far,
	 * possibly an empty map, is returned.
	 */
	private TreeMultimap<String, String> getColVsParamName(Long configId, List<String> tableList, List<Long> defaultConfigIds) {
		TreeMultimap<String, String> colVsParam = TreeMultimap.create(String.CASE_INSENSITIVE_ORDER, String.CASE_INSENSITIVE_ORDER);
		DataSet ds = null;
		Connection con = null;
		try {
			con = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(getSelectQuery(configId, tableList), con);
			while(ds.next()){
				colVsParam.put(ds.getAsString("RESULT_TABLE_NAME") + "/" +ds.getAsString("RESULT_COLUMN_NAME"),ds.getAsString("PARAMETER_NAME")); 
			}
			if(colVsParam.size() == 0 && defaultConfigIds != null) {
				colVsParam = getColVsParamName(defaultConfigIds, tableList);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "getColVsParamName()", e);
		}finally {
			DBUtil.safeClose(con, ds);
		}
		return colVsParam;
	}

	/**
	 * Lists the result table, result column and parameter name of each column the config maps
	 * within the given tables, ordered by COLUMN_INDEX.
	 */
	private SelectQuery getSelectQuery(Long configId, List<String> tableList) {
		Criteria criteria = new Criteria(Column.getColumn("O365ReportDataSourceColumn", "REPORT_CONFIG_ID"), configId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), tableList.toArray(), 8));
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportDataSourceColumn"));
		sq.addJoin(new Join(Table.getTable("O365ReportDataSourceColumn"), Table.getTable("O365ReportColumnDetails"), new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 2));
		sq.addJoin(new Join(Table.getTable("O365ReportDataSourceColumn"), Table.getTable("O365Parameters"), new String[] { "PARAMETER_ID" }, new String[] { "PARAMETER_ID" }, 2));
		sq.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_COLUMN_NAME"));
		sq.addSelectColumn(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"));
		sq.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
		sq.addSortColumn(new SortColumn(Column.getColumn("O365ReportColumnDetails", "COLUMN_INDEX"),true));
		sq.setCriteria(criteria);
		return sq;
	}
	
	private void addSelectColumns(List<Long> configIdList, List<String> tableList, SelectQuery query) {
		for(Long id : configIdList) {
			addSelectColumns(id, tableList,null, query);
		}
	}
	
	private void addSelectColumnsToQuery(String[] columns, String tableName, SelectQuery query) {
		if (columns==null) {
			return;
		}
		List<Column> existingColList = query.getSelectColumns();
		for (String columnName: columns) {
			// The "table/column" alias matches the keys of the parameter map, which
			// ReportSourceReader.next looks up in each row; columns the query already lists are
			// skipped.
			Column col = Column.getColumn(tableName, columnName, tableName + "/" + columnName);
			if(!existingColList.contains(col)){
				query.addSelectColumn(col);	
			}
		}
	}
	
	/**
	 * Same as above, for ready-made columns such as those named in a join's criteria.
	 */
	private void addSelectColumnsToQuery(List<Column> columns, SelectQuery query) {
		if (columns==null) {
			return;
		}
		List<Column> existingColList = query.getSelectColumns();
		for (Column col: columns) {
			if(!existingColList.contains(col)){
				query.addSelectColumn(col);	
			}
		}
	}

	/**
	 * First adds every column the query's joins use, on both sides and in their criteria. Then it
	 * appends each mapped column to selectColumnsToReadValueFrom and selects only those not yet
	 * present. If none are new, the default configs are applied instead; this also happens when
	 * the config maps columns that are all already selected. Errors are logged at INFO, and the
	 * query keeps whatever was added before the failure.
	 */
	private void addSelectColumns(Long configId, List<String> tableList, List<Long> defaultConfigIds, SelectQuery query) {
		DataSet ds = null;
		Connection con = null; 
		try {
			for (Object o : query.getJoins()) {
				Join join = (Join)o;
				addSelectColumnsToQuery(join.getBaseTableColumns(), join.getBaseTableAlias(), query);
				addSelectColumnsToQuery(join.getReferencedTableColumns(), join.getReferencedTableAlias(), query);
				addSelectColumnsToQuery(DBUtil.getColumns(join.getCriteria()), query);
			}
			List<Column> existingSelectCols = query.getSelectColumns();
			List<Column> newSelectCols = new ArrayList<>(); 
			con = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(getSelectQuery(configId, tableList), con);
			while(ds.next()){
				Column col = Column.getColumn(ds.getAsString("RESULT_TABLE_NAME"), ds.getAsString("RESULT_COLUMN_NAME"), ds.getAsString("RESULT_TABLE_NAME") + "/" + ds.getAsString("RESULT_COLUMN_NAME"));
				selectColumnsToReadValueFrom.add(col);
				if(!existingSelectCols.contains(col)){
					newSelectCols.add(col);
				}
			}
			if(newSelectCols.size() == 0 && defaultConfigIds != null) {
				addSelectColumns(defaultConfigIds, tableList, query);
			}else {
				query.addSelectColumns(newSelectCols);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "getSelectColumns()", e);
		}finally {
			DBUtil.safeClose(con, ds);
		}
	
	}


	/**
	 * Requires USER_ID, O365_ACCOUNT_ID, REPORT_ID, MODULE and CONFIG_ID in jObj. It writes
	 * REPORT_NAME, IS_FILTER, IS_SAVED_REPORT, and sometimes AUTO_CRITERIA and IS_REAL_TIME, back
	 * into jObj for the handlers called later. It returns an empty reader when the selection list
	 * is empty, and null when any step inside the try fails.
	 */
	@Override
	public ReportSourceReader getDataReader(JSONObject jObj) throws Exception {
		Long userId = jObj.getLong("USER_ID");
		Long accountId = jObj.getLong("O365_ACCOUNT_ID");
		Long reportId = jObj.getLong("REPORT_ID");
	
		String module = jObj.getString("MODULE");
		JSONObject reportDetails = ReportHandler.getReportDetails(reportId, null);
		String reportName = reportDetails.optString("REPORT_NAME", null);
		jObj.put("REPORT_NAME",reportName);
		Long configId = jObj.getLong("CONFIG_ID");
		jObj.put("IS_FILTER", jObj.has("FILTER_ARRAY"));
		
		jObj.put("IS_SAVED_REPORT",isSavedReport(reportId));
		// The generation is looked up once per instance. A missing row stores a null id with
		// version -1, and the base query is built with that pair.
		if(getReportGenerationId()==null) {
			Row reportGenRow = ReportsActionHandler.getReportGenRow(reportId, userId, accountId, false, null, false);
			if(reportGenRow != null) {
				setReportGenerationDetails((Long) reportGenRow.get("REPORT_GENERATION_ID"), (Integer) reportGenRow.get("REPORT_GENERATION_VERSION"));
			}else {
				setReportGenerationDetails(null, -1);
			}
		}
		
		List<String> distinctTables = new ArrayList<String>();
		distinctTables.add("O365GroupMembers");
		
		// Managed criteria are requested only when both the report and the account qualify.
		Pair<ReportQuery, Boolean> baseQuery = ReportsActionHandler.getReportBaseQuery(reportId,accountId,getReportGenerationId(),getReportGenVersion(),ReportsActionHandler.isManagedCriteriaApplicableForReport(reportName, module) && ReportsActionHandler.isManagedCriteriaApplicable(accountId),distinctTables,true) ;
		ReportQuery reportQuery = (ReportQuery) baseQuery.getLeft();
		if(jObj.has("NON_GROUP_MEMBER_FILTER_APPLIED")) { 
			// With this flag, the report criteria are built against the base query and kept as
			// AUTO_CRITERIA, which takes the place of the plain report criteria below.
			jObj.put("AUTO_CRITERIA", ReportsActionHandler.getReportCriteria(reportId,jObj,ReportsActionHandler.getReportColumnsDO(reportId),reportQuery));
		}
		
		SelectQuery query = (SelectQuery) new DBQueryBuilder().getQuery(reportQuery);
		for( Column column: query.getSelectColumns()) {
			if(column.getTableAlias() == null) {
				query.removeSelectColumn(column);
			}
		}
		Criteria queryCriteria = query.getCriteria();
		
		List<Table> tableList = query.getTableList();
		List<String> tableNameList = new ArrayList<>();
		SortColumn sortColumn = null;
		// Each table's primary key columns are selected under "table/column" aliases. The first
		// key column of the first table becomes the sort column, which gives ReportSourceReader's
		// range-based batches a defined row order.
		for(Table table : tableList) {
			String tableName = table.getTableName();
			TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
			for(String keyColumnName : tableDefinition.getPrimaryKey().getColumnList()) {
				Column column = Column.getColumn(tableName, keyColumnName, tableName + "/" + keyColumnName);
				query.addSelectColumn(column);
				if(sortColumn == null)
					sortColumn = new SortColumn(column, true);
			}
			tableNameList.add(table.getTableName());
		}	
		query.addSortColumn(sortColumn);
		// Runs after the key columns are added, so addSelectColumns sees them as already selected
		// and does not add them again.
		addSelectColumns(configId, tableNameList,defaultConfigIds,query);
		
		try {
			if(!jObj.has("AUTO_CRITERIA")) 
			queryCriteria = DBUtil.andCriteria(queryCriteria, ReportsActionHandler.getReportCriteria(reportId,jObj,ReportsActionHandler.getReportColumnsDO(reportId)));
			
			if(jObj.has("SEARCH_STRING")) {
				queryCriteria = DBUtil.andCriteria(queryCriteria, ReportsActionHandler.getSearchQueryForColumns(reportId,ReportsActionHandler.getReportColumnsDO(CollectionUtil.jsonArrayToList(new JSONArray(jObj.optString("COLUMNS",null)))),jObj.optString("SEARCH_STRING",null)));
			}
			
			if(jObj.has("SELECT_CRITERIA_INFO")) {
				JSONObject selectedObjectsInfo = jObj.getJSONObject("SELECT_CRITERIA_INFO");
				// An empty selection yields a reader with no query and a result count of 0, so its
				// hasNext is false at once.
				if(selectedObjectsInfo.getJSONArray("SELECT_CRITERIA").length() == 0) {
					return new ReportSourceReader();
				}
				ReportInterceptor.Executor executor = new ReportInterceptor.Executor(reportId, reportDetails.optString("OBJECT_TYPE"));
				jObj.put("IS_REAL_TIME", false);
				// IDENTITY_COLUMN must be present here; otherwise getLong throws, and the catch
				// below makes the method return null.
				JSONObject processedSelectCritInfo = ReportsActionHandler.processSelectCriteria(reportId, jObj.getLong("IDENTITY_COLUMN"),selectedObjectsInfo.getJSONArray("SELECT_CRITERIA"),userId,accountId,reportDetails.optString("OBJECT_TYPE"),executor,jObj);
				
				// Select-all adds no criteria. Deselect-all throws, and the catch below then makes
				// the method return null. Any other selection ANDs in the criteria built from it.
				if (!processedSelectCritInfo.optBoolean("SELECT_ALL") && !processedSelectCritInfo.optBoolean("DESELECT_ALL")) {
					queryCriteria = DBUtil.andCriteria(queryCriteria, (Criteria)processedSelectCritInfo.get("SELECT_QUERY_CRITERIA_OBJECT"));
				} else if(processedSelectCritInfo.optBoolean("DESELECT_ALL")) {
					throw new IllegalStateException();
				}
					
				// Only the joins of the query changed by the executor are copied; its other parts
				// are dropped.
				if(processedSelectCritInfo.optBoolean("OU_FILTER_ADDED",false)) {
					JSONObject oufilterObject = new JSONObject();
					
					oufilterObject.put("TASK_ID",jObj.get("TASK_ID")).put("REPORT_NAME",jObj.get("REPORT_NAME")).put("SESSION",jObj.get("SESSION")).put("IS_REAL_TIME",jObj.get("IS_REAL_TIME")).put("REPORT_ID",jObj.get("REPORT_ID")).put("QUERY_TYPE","REPORT_QUERY").put("OU_TABLE_JOIN_REQUIRED",true);
				
					ReportQuery dummyQuery = QueryUtil.getReportQuery();
					executor.modifyQuery(accountId,userId,reportDetails.optString("OBJECT_TYPE"),oufilterObject,dummyQuery);
					for(Join join : dummyQuery.getJoins()) {
						query.addJoin(join);
					}
				}
			} 

			else if (jObj.has("AUTO_CRITERIA")) {
				queryCriteria = DBUtil.andCriteria(queryCriteria, (Criteria)jObj.get("AUTO_CRITERIA"));
			}
			
			query.setCriteria(queryCriteria);
			// For a distinct query, the select list is emptied from index 0 and rebuilt from
			// selectColumnsToReadValueFrom alone, so the key and join columns added above are no
			// longer selected.
			if (ReportsActionHandler.isDistinctNeeded(jObj)) {
				query.setDistinct(true);
				int selectColSize = query.getSelectColumns().size();
				while (selectColSize-- > 0) {
					query.removeSelectColumn(0);
				}
				query.addSelectColumns(selectColumnsToReadValueFrom);
			}
			// The reader's constructor counts the rows and loads the first batch, so the count
			// logged next is already known.
			ReportSourceReader reportSourceReader = new ReportSourceReader( query);
			logger.info("Report data source - object count:" + reportSourceReader.getResultCount());
			// The parameter map uses the same tables and the same fallback as the select columns.
			reportSourceReader.setColVsParamNameMap(getColVsParamName(configId, tableNameList,defaultConfigIds));
			logger.fine("Report data source - select query:" + RelationalAPI.getInstance().getSelectSQL(query));
			return reportSourceReader;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "ReportConfig -> readObjects", e);
		}

		return null;
	}

	/**
	 * Loads the rule with its conditions and report column details; O365ConditionValues is
	 * optional, so conditions without values still load. filterDetails tells RuleUtil which table
	 * and columns hold each filter column's name, table and data type.
	 */
	public static JSONObject convertRuleToFilter(Long ruleId, ADSResourceBundle rb) throws JSONException, DataAccessException {
		List<String> tables = new ArrayList<>();
		tables.add("O365Rules");
		tables.add("O365RuleConditions");
		tables.add("O365Conditions");
		tables.add("O365ConditionValues");
		tables.add("O365ReportDataSourceVsFilterRule");
		tables.add("O365ReportDataSource");
		tables.add("O365Reports");
		tables.add("O365ReportColumnDetails");

		List<String> optional = new ArrayList<>();
		optional.add("O365ConditionValues");

		Criteria c = new Criteria(Column.getColumn("O365Rules", "RULE_ID"), ruleId, 0);
		DataObject dO = CommonUtil.getPersistenceLite().get(tables, optional, c);
		HashMap<String, String> filterDetails = new HashMap<>();
		filterDetails.put("TABLE_NAME", "O365ReportColumnDetails");
		filterDetails.put("COLUMN_NAME", "RESULT_COLUMN_NAME");
		filterDetails.put("COLUMN_TABLE_NAME", "RESULT_TABLE_NAME");
		filterDetails.put("TYPE_COLUMN", "COLUMN_DATA_TYPE");
		return RuleUtil.convertRuleToFilter(dO, filterDetails, rb);
	}
	
	/**
	 * Any lookup failure is logged and treated as not saved.
	 */
	public static boolean isSavedReport(Long reportId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("O365Reports", "IS_SAVED_REPORT"), true, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, 0));
			return DBUtil.getCount("O365Reports", criteria) > 0;
		}catch (Exception e) {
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
	 * Sets both values together, as getDataReader does after its generation lookup.
	 */
	public void setReportGenerationDetails(Long reportGenerationId,int reportGenVersion) {
		this.reportGenerationId = reportGenerationId;
		this.reportGenVersion = reportGenVersion;
	}
}
