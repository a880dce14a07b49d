package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportResultUtil {
	
	/**
	 * Gets the intersect subquery.
	 *
	 * @param reqParams the req params
	 * @param resultTableName the result table name
	 * @param generationId the generation id
	 * @param tableKey the table key
	 * @return the intersect subquery
	 */
	public static SelectQuery getIntersectSubquery(ReportReqParams reqParams, String resultTableName, Long generationId, String tableKey) {
		// Each filter object contributes one input id. If an object holds several keys, only the
		// last one the iterator returns is kept, so each filter is expected to carry a single key.
		JSONArray rvcFiltersArray = reqParams.getRvcFilters();
		Table table;
		SelectQuery sq = null;
		SelectQuery subQuery = null;
		try{
			String columnName="INPUT_ID";
			String[] inputFiltervalues =  new String[rvcFiltersArray.length()];

			if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
				for (int index = 0; index < rvcFiltersArray.length(); index++) {
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();
					while (iterator.hasNext()) {
						String inputId = (String) iterator.next();
						inputFiltervalues[index] = inputId;
					}
				}
			}
			// Builds a chain of self-joins on tableKey, one level per filter, so a key survives
			// only if it has a row for every input id. With 3 filters the aliases are R0, R1,
			// Rjoined1, R2 and Rjoined2. The returned query selects from Rjoined1 joined to R2.
			// Every level needs its own alias, hence the index suffixes.
			int initial = 0;
			table = Table.getTable(resultTableName, resultTableName+initial);
			sq = new SelectQueryImpl(table);
			sq.addSelectColumn(Column.getColumn(resultTableName+initial, tableKey));
			sq.addSelectColumn(Column.getColumn(resultTableName+initial, "INPUT_ID"));
			sq.addSelectColumn(Column.getColumn(resultTableName+initial, "REPORT_GENERATION_ID"));
			ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
			groupByColumnsList.add(Column.getColumn(resultTableName+initial, tableKey));
			GroupByClause groupByClause = new GroupByClause(groupByColumnsList);

			// Level 0 holds only this generation's rows for the first filter's input id.
			Criteria resultTableCriteria = new Criteria(Column.getColumn(resultTableName+initial, "REPORT_GENERATION_ID"), generationId, 0);
			Criteria crit = new Criteria(Column.getColumn(resultTableName+initial, columnName), inputFiltervalues[initial], 0);

			crit = crit.and(resultTableCriteria);

			sq.setCriteria(crit);

			DerivedTable baseDerivedTable = new DerivedTable(resultTableName+initial, sq);

			for(int i = 1; i < inputFiltervalues.length; i++){
				table = Table.getTable(resultTableName, resultTableName+i);
				SelectQuery selectQuery = new SelectQueryImpl(table);
				selectQuery.addSelectColumn(Column.getColumn(resultTableName+i, tableKey));
				selectQuery.addSelectColumn(Column.getColumn(resultTableName+i, "INPUT_ID"));
				selectQuery.addSelectColumn(Column.getColumn(resultTableName+i, "REPORT_GENERATION_ID"));

				groupByColumnsList = new ArrayList<Column>();
				groupByColumnsList.add(Column.getColumn(resultTableName+i, tableKey));
				groupByClause = new GroupByClause(groupByColumnsList);


				resultTableCriteria = new Criteria(Column.getColumn(resultTableName+i, "REPORT_GENERATION_ID"), generationId, 0);
				Criteria criteria = new Criteria(Column.getColumn(resultTableName+i, columnName), inputFiltervalues[i], 0);

				criteria = criteria.and(resultTableCriteria);

				selectQuery.setCriteria(criteria);

				DerivedTable derivedTable = new DerivedTable(resultTableName+i, selectQuery);

				// The query is rebuilt on each pass so that it wraps the previous level. With a
				// single filter the loop never runs and null is returned.
				subQuery = new SelectQueryImpl(baseDerivedTable);
				subQuery.addSelectColumn(Column.getColumn(baseDerivedTable.getTableAlias(), tableKey));
				subQuery.addSelectColumn(Column.getColumn(baseDerivedTable.getTableAlias(), "INPUT_ID"));
				subQuery.addSelectColumn(Column.getColumn(baseDerivedTable.getTableAlias(), "REPORT_GENERATION_ID"));
				subQuery.addJoin(new Join(baseDerivedTable,derivedTable, new String[] { tableKey },
						new String[] { tableKey }, 2));

				// The new derived table becomes the left side of the next pass. After the last
				// pass it is not used, because subQuery already refers to the level before it.
				baseDerivedTable = new DerivedTable(resultTableName+"joined"+i, subQuery);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return subQuery;
	}
	
	/**
	 * Gets the intersect subquery.
	 *
	 * @param rvcFiltersArray the rvc filters array
	 * @param resultTableName the result table name
	 * @param generationId the generation id
	 * @param tableKey the table key
	 * @return the intersect subquery
	 */
	public static SelectQuery getIntersectSubquery(JSONArray rvcFiltersArray, String resultTableName, Long generationId, String tableKey) {
		return getIntersectSubquery(rvcFiltersArray, resultTableName, generationId, tableKey, false);
	}
	
	/**
	 * Gets the intersect subquery.
	 *
	 * @param rvcFiltersArray the rvc filters array
	 * @param resultTableName the result table name
	 * @param generationId the generation id
	 * @param tableKey the table key
	 * @param isTempTableResult whether the result is held in a temporary table
	 * @return the intersect subquery
	 */
	public static SelectQuery getIntersectSubquery(JSONArray rvcFiltersArray, String resultTableName, Long generationId, String tableKey, boolean isTempTableResult) {
		SelectQuery sq = null;
		SelectQuery subQuery = null;
		try{
			String columnName="INPUT_ID";
			Criteria reportFilterCriteria = null;
			// Collects one input id per filter, taking the last key of each filter object, as in
			// the ReportReqParams overload.
			String[] inputFiltervalues =  new String[rvcFiltersArray.length()];

			if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
				for (int index = 0; index < rvcFiltersArray.length(); index++) {
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();
					while (iterator.hasNext()) {
						String inputId = (String) iterator.next();
						inputFiltervalues[index] = inputId;
					}
				}
			}

			subQuery = new SelectQueryImpl(Table.getTable(resultTableName));
			subQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey));
			Criteria resultTableCriteria = null;
			// Only the shared result table is narrowed by REPORT_GENERATION_ID. A temporary result
			// table is filtered on input id alone.
			if(!isTempTableResult){
			resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
				resultTableCriteria = resultTableCriteria.and(new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, 8));
			}else{
				resultTableCriteria = new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, 8);
			}
			subQuery.setCriteria(resultTableCriteria);
			ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
			groupByColumnsList.add(Column.getColumn(resultTableName, tableKey));

			// keep only keys that matched every filter
			Criteria havingCrit = new Criteria(Column.getColumn(resultTableName, tableKey).count(), Integer.valueOf(rvcFiltersArray.length()), 0);

			GroupByClause groupByClause = new GroupByClause(groupByColumnsList, havingCrit);

			subQuery.setGroupByClause(groupByClause);
		}catch(Exception e){
			e.printStackTrace();
		}
		return subQuery;
	}
	
	/**
	 * Gets the rows for api.
	 *
	 * @param generationId the generation id
	 * @param resultTableName the result table name
	 * @param reportBaseTableName the report base table name
	 * @param attributeList the attribute list
	 * @param startIndex the start index
	 * @param numOfObjects the num of objects
	 * @param searchPattern the search pattern
	 * @param tableKey the table key
	 * @param listener the listener
	 * @param ouList the ou list
	 * @param ouAndExcludeMap the ou and exclude map
	 * @return the rows for api
	 */
	public static ArrayList getRowsForAPI(Long generationId, String resultTableName, String reportBaseTableName, ArrayList attributeList, int startIndex, int numOfObjects, String searchPattern, String tableKey, AbstractListener listener, ArrayList ouList, HashMap ouAndExcludeMap){
		boolean ascending = true; 
		Column keyColumn;
		String baseTableName;
		
		//sorting
		Properties attributeProp = (Properties)attributeList.get(0);
		//search
		Criteria columnSearchCriteria = null;
		
		String columnName = null, tableName = null, dattype=null;
		boolean isTempTableResult = Boolean.FALSE; 
		// When a temporary table holds this generation's result, it replaces the result table and
		// is keyed by UNIQUE_ID instead of tableKey.
		if(ReportHandler.useTableName(resultTableName)){
			String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
			if(null != tempTableName){
				isTempTableResult = Boolean.TRUE;
				resultTableName = tempTableName;
				tableKey = "UNIQUE_ID";
			}
		}
		if ((searchPattern != null) && (searchPattern != "")) {
			for(int i=0; i<attributeList.size(); i++){
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = ((Integer)attributeProperties.get("RELATIONAL_TYPE"));
				String showSearch = attributeProperties.getProperty("SHOW_SEARCH");
				// Search covers only attributes that are not relational type 1 and whose
				// SHOW_SEARCH is not "false".
				if((!relationalType.equals(new Integer(1))) && (!showSearch.equalsIgnoreCase("false"))){
					tableName = attributeProperties.getProperty("TABLE_NAME");
					columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				
					try{
						TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
						ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
						dattype = colDef.getDataType();
						// Non-character columns are skipped. If the metadata lookup throws, the
						// catch falls through and the column is still searched.
						if(!(dattype.equals("CHAR") || dattype.equals("NCHAR"))){
							continue;
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					// Matches on any searchable column are OR-ed together.
					if(columnSearchCriteria == null){
						columnSearchCriteria = new Criteria(Column.getColumn(tableName, columnName), searchPattern, 2, false);
					}else{
						columnSearchCriteria = (columnSearchCriteria).or(new Criteria(Column.getColumn(tableName, columnName), searchPattern, 2, false));
					}
				}
			}
		}
		// A non-empty exclude map takes precedence. Otherwise only the first element of ouList is
		// used, as the list of OUs.
		if ((ouList != null) && (!ouList.isEmpty())) {
			Criteria ouCrit = null;
			if (ouAndExcludeMap  != null && !ouAndExcludeMap.isEmpty()) {
				ouCrit = OUUtil.getOUCriteriaForExludedOus(reportBaseTableName, ouAndExcludeMap);
			}
			else{
				ouCrit = OUUtil.getOUCriteriaWithEndsWITH(reportBaseTableName, (ArrayList)ouList.get(0));
			}

			columnSearchCriteria = (columnSearchCriteria == null) ? ouCrit : columnSearchCriteria.and(ouCrit);
		}
		if(listener != null){
			// The listener runs last and may replace the whole criteria, including a null one.
			columnSearchCriteria = listener.getMultiDCReportFilterCriteria(columnSearchCriteria, generationId);
		}
		Connection connection = null;
		ArrayList resultList = null;
		
		DataSet dataSet = null;
		try{
			ArrayList selectColumnList = new ArrayList();
			baseTableName = null;
			ArrayList tableNames = new ArrayList();
			boolean relationalTypePresent = false;
			for(int i=0; i<attributeList.size(); i++){
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = ((Integer)attributeProperties.get("RELATIONAL_TYPE"));
				if(relationalType.equals(new Integer(1))){
					relationalTypePresent = true;
					continue;
				}			
				String table = attributeProperties.getProperty("TABLE_NAME");
				// The base table is the table of the first non-relational attribute. Every other
				// table seen is joined to it on tableKey.
				if(baseTableName == null){
					baseTableName = table;
				}				
				Column column = Column.getColumn(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
				selectColumnList.add(column);
				
				if((!tableNames.contains(table)) && (!table.equalsIgnoreCase(baseTableName))){
					tableNames.add(table);
				}

			}
			
			Table baseTable = Table.getTable(baseTableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			for(int i=0; i<tableNames.size(); i++){
				String table = (String)tableNames.get(i);
				Join join = new Join(baseTable, new Table(table), new String[]{tableKey}, new String[]{tableKey}, 1);
				query.addJoin(join);
			}
			// The key column is added when absent, so that its position in the select list can be
			// found when reading rows.
			keyColumn = Column.getColumn(reportBaseTableName, tableKey);
			if(!selectColumnList.contains(keyColumn)){
				selectColumnList.add(keyColumn);
			}
			query.addSelectColumns(selectColumnList);
			if(columnSearchCriteria != null)
				query.setCriteria(columnSearchCriteria);
			
			// Grouping on the key gives one row per key in the result table. The join below then
			// restricts base rows to keys in this result without duplicating them.
			SelectQuery subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
			subInnerQuery.addSelectColumn(Column.getColumn(resultTableName,tableKey));
			Criteria resultTableCriteria = null;
			if(!isTempTableResult){
				resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
			}
			subInnerQuery.setCriteria(resultTableCriteria);
			ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
			groupByColumnsList.add(Column.getColumn(resultTableName, tableKey));
			GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
			subInnerQuery.setGroupByClause(groupByClause);
			
			// A startIndex of -1 means no paging, so all matching rows are returned.
			if(startIndex != -1)
				query.setRange(new Range(startIndex, numOfObjects));

			if((attributeProp != null) && (attributeProp.getProperty("TABLE_NAME") != null)){
				SortColumn sortcolumn = new SortColumn(new Column(attributeProp.getProperty("TABLE_NAME"),attributeProp.getProperty("ATTRIB_COLUMN_NAME")), ascending);
				query.addSortColumn(sortcolumn);
			}
			DerivedTable derivedTable = new DerivedTable(resultTableName ,subInnerQuery);
			query.addJoin(new Join(Table.getTable(baseTableName), derivedTable, new String[] { tableKey },
					new String[] { tableKey }, 2));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = (DataSet) relationalAPI.executeQuery(query, connection);
			
			resultList = new ArrayList();
			while(dataSet.next()){
				Properties resultTable = new Properties();
				fillResultForAPI(dataSet, resultTable, attributeList);
				// DataSet columns are 1-based, hence the +1 on the list index.
				Object guid = dataSet.getValue(selectColumnList.indexOf(keyColumn) + 1);
				if(guid !=null){
					resultTable.put(tableKey, guid);
				}
				resultList.add(resultTable);
			}
			
		}catch(Exception e){
			e.printStackTrace();
			
		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return resultList;
	}
	
	/**
	 * Gets the records count for api.
	 *
	 * @param generationId the generation id
	 * @param resultTableName the result table name
	 * @param reportBaseTableName the report base table name
	 * @param searchPattern the search pattern
	 * @param attributeList the attribute list
	 * @param tableKey the table key
	 * @param listener the listener
	 * @param ouList the ou list
	 * @param ouAndExcludeMap the ou and exclude map
	 * @return the records count for api
	 */
	public static Integer getRecordsCountForAPI(Long generationId, String resultTableName, String reportBaseTableName, String searchPattern, ArrayList attributeList, String tableKey, AbstractListener listener, ArrayList ouList,HashMap ouAndExcludeMap){
		Criteria columnSearchCriteria = null;
		
		ArrayList tableNames = new ArrayList();
		// The base table is always in the list. Searched tables are added before the data type
		// check, so a table is joined even when its column is skipped as non-character.
		tableNames.add(reportBaseTableName);
		String columnName = null, tableName=null, dattype=null;
		if ((searchPattern != null) && (searchPattern != "")) {
			for(int i=0; i<attributeList.size(); i++){
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = ((Integer)attributeProperties.get("RELATIONAL_TYPE"));
				String showSearch = attributeProperties.getProperty("SHOW_SEARCH");
				if((!relationalType.equals(new Integer(1))) && (!showSearch.equalsIgnoreCase("false"))){
					tableName = attributeProperties.getProperty("TABLE_NAME");
					
					if(!tableNames.contains(tableName)){
						tableNames.add(tableName);
					}
					columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");				
				
					try{
						TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
						ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columnName);
						dattype = colDef.getDataType();
						if(!(dattype.equals("CHAR") || dattype.equals("NCHAR"))){
							continue;
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					if(columnSearchCriteria == null){
						columnSearchCriteria = new Criteria(Column.getColumn(tableName, columnName), searchPattern, 2, false);
					}else{
						columnSearchCriteria = (columnSearchCriteria).or(new Criteria(Column.getColumn(tableName, columnName), searchPattern, 2, false));
					}
				}
			}
		}
		if ((ouList != null ) && (!ouList.isEmpty())) {
			Criteria ouCrit = null;
			if (ouAndExcludeMap  != null && !ouAndExcludeMap.isEmpty()) {
				ouCrit = OUUtil.getOUCriteriaForExludedOus(reportBaseTableName, ouAndExcludeMap);
			}
			else{
				ouCrit = OUUtil.getOUCriteriaWithEndsWITH(reportBaseTableName, (ArrayList)ouList.get(0));
			}
			
			columnSearchCriteria = (columnSearchCriteria == null) ? ouCrit : columnSearchCriteria.and(ouCrit);
		}
		if(listener != null){
			columnSearchCriteria = listener.getMultiDCReportFilterCriteria(columnSearchCriteria, generationId);
		}
		// The count query is built from the same search, OU and listener criteria as
		// getRowsForAPI.
		SelectQuery sq = getCountSQ(columnSearchCriteria, generationId, resultTableName, tableNames, tableKey);
		Integer count = DBUtil.getCount(sq);
		return count;
	}
	
	/**
	 * Sets the records count.
	 *
	 * @param request the request
	 * @param bean the bean
	 * @param generationId the generation id
	 * @param reqParams the req params
	 */
	public static void setRecordsCount(HttpServletRequest request, ReportBean bean, Long generationId, ReportReqParams reqParams) {
		AbstractListener listener = (AbstractListener)bean.getListener();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Criteria crit = null;
		String resultTableName = null; 
		String tableKey = null;
		// For the shared result table a listener key of UNIQUE_ID is read as OBJECT_GUID. A
		// temporary result table below switches the key back to UNIQUE_ID.
		tableKey = ("UNIQUE_ID".equalsIgnoreCase(listener.tableKey)) ? "OBJECT_GUID" : listener.tableKey;
		resultTableName = listener.getResultTableName();
		Boolean isTempTableResult = Boolean.FALSE;
		if(ReportHandler.useTableName(resultTableName)){
			String tempTableName = ReportHandler.getResultAvailableForGenerationId(generationId);
			if(null != tempTableName){
				isTempTableResult = Boolean.TRUE;
				resultTableName = tempTableName;
				tableKey = "UNIQUE_ID";
			}
		}
        // The listener builds the filter from the request parameters. No base table or extra
        // tables are passed for the count.
        Criteria reportFiltercriteria = listener.getReportResultFilterCriteria(reqParams, crit);
        String baseTableName = null;
        SelectQuery sq = getCountSQ(reportFiltercriteria, generationId, resultTableName, baseTableName, new ArrayList(), tableKey, null, Boolean.FALSE);   
        if(listener.baseTableName.equalsIgnoreCase("ADSMGroupGeneralDetails")){
        	
			HttpSession session = request.getSession();
			
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			Criteria grpCrit = null;
			// Group reports are narrowed to delegated OUs for every login except the admin one,
			// and never for report 4013.
			if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
				if (listener.reportId == null || !listener.reportId.equals(Integer.valueOf(4013))) {
					ArrayList ouListForAction = null;
					if (listener.reportId != null) {
						Long actionId = ClientUtil.getActionId(listener.reportId);
						// The OU list for the report's action applies only when OU-based
						// delegation is on and the report maps to an action. Otherwise
						// ouListForAction stays null.
						if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && actionId != null) {
							ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
							ouListForAction = HelpdeskUtil.getDelegatedOUListForAction(listener.domainName, actionId, authObject);
						}
					}
					grpCrit = HelpdeskUtil.getOUCriteria(loginId, listener.domainName, "ADSMGroupGeneralDetails", "DISTINGUISHED_NAME", ouListForAction, new HashMap(), true);
				}
			}
			// The result table is joined to the base table on OBJECT_GUID so the OU criteria on
			// DISTINGUISHED_NAME can apply to the count.
			if(grpCrit != null){
				sq.addJoin(new Join(listener.getResultTableName(),listener.getBaseTableName(),new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" },2));
				sq.setCriteria(sq.getCriteria().and(grpCrit));
			}
        }
        Integer count = DBUtil.getCount(sq);
        request.setAttribute("recordsCount",count);
        if((count == null) || (count.intValue() == 0)){
        	// A listener error message is shown once and then cleared. A listener updatedCount of
        	// -1 suppresses the default "no reports" message.
        	if(listener.errorMessage != null){
				request.setAttribute("errorMsg", listener.errorMessage);
				listener.errorMessage = null;
			}else if(listener.updatedCount != -1){
				request.setAttribute("errorMsg", rb.getString("client.admin.SearchListener.no_reports_available"));
			}
        	 
		}else{
			// The error list and table key reach the request only when there is at least one
			// record.
			request.setAttribute("errorList", listener.errorList);
			request.setAttribute("tableKey", listener.tableKey);
		}
	}
}
