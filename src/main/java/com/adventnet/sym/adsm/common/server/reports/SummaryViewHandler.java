/*
 * Builds the data for a report's summary view. getSummaryFilters reads a report's tabs and their
 * filters, each filter starting with a COUNT of 0. getFilterCriteriaFlagId looks up a filter's
 * CRITERIA_FLAG, and getFilterCriteriaCount uses such a flag to run a templated count query over
 * the report's result table, inner-joined to the tables it needs. All three methods are static and
 * share no state. Each catches its own exceptions, prints the stack trace and returns its default
 * (0, 0, or the array built so far), so callers cannot tell a failure from an empty result.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.util.SelectQueryStringUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.TableViewQueryHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryViewHandler {
	
	
	/**
	 * Reads the ADSMFilterDetails row with the given FILTER_ID through the cached persistence and
	 * returns its CRITERIA_FLAG. When no row matches or the lookup throws, the result stays 0.
	 */
	public static long getFilterCriteriaFlagId(Long filterCriteriaId){
		long criteriaFlag = 0;
		try{
			DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMFilterDetails",new Criteria(Column.getColumn("ADSMFilterDetails", "FILTER_ID"),filterCriteriaId,QueryConstants.EQUAL));
			Row row = dataObj.getRow("ADSMFilterDetails");
			if(row != null){
				// A null CRITERIA_FLAG fails the unboxing into the primitive long; that exception
				// is caught below and 0 is returned.
				criteriaFlag = (Long)row.get("CRITERIA_FLAG");				
			}
		}catch(Exception exception){
			exception.printStackTrace();
		}
		return criteriaFlag;
	}
	
	/**
	 * This method is fetching the result combination count for summary view.
	 */		
	public static Long getFilterCriteriaCount(Integer filterId,JSONObject rvReqParam,
			String resultTableName,Long filterFlagId,Boolean isIntersectQuery,
			ArrayList totalColumnList,String tableJoinKey,JSONObject countColumnProps,Criteria andCriteria,
			ArrayList tableNamesList){	
		Long count = 0l;
		HashMap countQueryTemplate = new HashMap();
		String queryKey = RVCConstants.SUMMARY_VIEW_COUNT_QUERY_KEY ;
		DataSet dataSet = null;			
		Connection connection = null;
		try{
			// Defaults to the result table. The column loop below replaces it with the TABLE_NAME
			// of the column whose ATTRIB_COLUMN_NAME is CRITERIA_FLAG, and the last such column
			// wins.
			String criteriaTableName = resultTableName;
			// Report id 957 uses its own count query template instead of the shared summary view
			// key.
			if(rvReqParam.getInt("reportId") == 957)
				queryKey = "NTFS_SUMMARYVIEW_COUNT_QUERY";
			ArrayList joinTableList = new ArrayList();
			// Each table already named for the report is inner-joined to the result table on
			// tableJoinKey alone. The two permission-detail tables are skipped here because they
			// need a second join column, which is added after the column loop.
			for(int i=0; i<tableNamesList.size(); i++){
				String tableName = (String) tableNamesList.get(i);
				if(tableName.contains("ADSMFolderPermissionDetails") || tableName.contains("ADSMNTSSharePermDetails")){
					continue;
				}
				Join join = new Join(Table.getTable(resultTableName),
						Table.getTable(tableName),
						new String[] {tableJoinKey},
						new String[] {tableJoinKey},
						Join.INNER_JOIN);
				joinTableList.add(join);
			}
			for(int index = 0;index<totalColumnList.size();index++)
			{
				Properties columnMap = (Properties) totalColumnList.get(index);
				if("CRITERIA_FLAG".equals((String) columnMap.get("ATTRIB_COLUMN_NAME"))){
					criteriaTableName = (String) columnMap.get("TABLE_NAME");
				}
				Integer relationalType=(Integer)columnMap.get("RELATIONAL_TYPE");
            	// Columns whose RELATIONAL_TYPE is not 1 come from another table, which is joined
            	// once. tableNamesList is updated before the join, so a second column from the
            	// same table adds no duplicate join. The caller's list is changed as well.
            	if(!relationalType.equals(1))
            	{
					
					String tableName = (String) columnMap.get("TABLE_NAME");
					if(!tableNamesList.contains(tableName)){
						tableNamesList.add(tableName);
						// Permission tables are still recorded in tableNamesList, so the
						// generation-suffixed checks below can find them.
						if(tableName.contains("ADSMFolderPermissionDetails") || tableName.contains("ADSMNTSSharePermDetails")){
							continue;
						}
						Join join = new Join(Table.getTable(resultTableName),
								Table.getTable(tableName),
								new String[] {tableJoinKey},
								new String[] {tableJoinKey},
								Join.INNER_JOIN);
						joinTableList.add(join);
					}					
            	}				
			}
			// Permission-detail tables carry a _<generationId> suffix and are joined on both
			// tableJoinKey and INPUT_ID. For example, generationId 42 looks for
			// ADSMFolderPermissionDetails_42. Only one of the two tables is joined, and the folder
			// table takes precedence.
			if(tableNamesList.contains("ADSMFolderPermissionDetails_"+rvReqParam.getLong("generationId"))){
				String[] joinColumns = {tableJoinKey,"INPUT_ID"};
				Join join = new Join(Table.getTable(resultTableName),
						Table.getTable("ADSMFolderPermissionDetails_"+rvReqParam.getLong("generationId")),
						joinColumns,
						joinColumns,
						Join.INNER_JOIN);
				joinTableList.add(join);
			}
			else if(tableNamesList.contains("ADSMNTSSharePermDetails_"+rvReqParam.getLong("generationId"))){
				String[] joinColumns = {tableJoinKey,"INPUT_ID"};
				Join join = new Join(Table.getTable(resultTableName),
						Table.getTable("ADSMNTSSharePermDetails_"+rvReqParam.getLong("generationId")),
						joinColumns,
						joinColumns,
						Join.INNER_JOIN);
				joinTableList.add(join);
			}
			Column countColumn = null;
			// With countColumnProps, the count runs over the given attribute column, and its table
			// is joined unless already listed. A permission-detail table gets the generation
			// suffix and the two-column join. Without countColumnProps, result-table rows are
			// counted by tableJoinKey.
			if(countColumnProps != null){
				String countColTable = countColumnProps.getString("TABLE_NAME");
				String[] joinColumns = null;
				if(countColTable.equals("ADSMFolderPermissionDetails") || countColTable.equals("ADSMNTSSharePermDetails")){
					countColTable = countColTable+"_"+rvReqParam.getLong("generationId");
					joinColumns = new String[2] ;
					joinColumns[0] = tableJoinKey;
					joinColumns[1] = "INPUT_ID";
				}
				else{
					joinColumns = new String[] {tableJoinKey};
				}
				if(!tableNamesList.contains(countColTable)){						
					Join join = new Join(Table.getTable(resultTableName),
							Table.getTable(countColTable),
							joinColumns,
							joinColumns,
							Join.INNER_JOIN);							
					joinTableList.add(join);
				}
				countColumn = Column.getColumn(countColTable, countColumnProps.getString("ATTRIB_COLUMN_NAME"));
			}
			else{
				countColumn = Column.getColumn(resultTableName, tableJoinKey);
			}
			// Placeholder values that are substituted into the query template named by queryKey.
			countQueryTemplate.put("RESULT_TABLE", resultTableName);
			countQueryTemplate.put("generation_id", rvReqParam.getLong("generationId"));
			countQueryTemplate.put("FILTER_CRITERIA_VALUE", filterFlagId);
			countQueryTemplate.put("CRIT_TABLE_NAME", criteriaTableName);
			if(andCriteria != null){
				countQueryTemplate.put("AND_CRITERIA", andCriteria);
			}
			// An intersect query instead counts tableJoinKey in the first listed table and passes
			// COLUMNS as SQL text and TABLES as a plain table name. It switches to the
			// Tab_Intersect_Query template, which TableViewQueryHandler then adjusts. The joins
			// built above are not used on this path, and an empty tableNamesList throws here,
			// leaving the count at 0.
			if(isIntersectQuery){
				String baseTableName = (String) tableNamesList.get(0);
				countColumn = Column.getColumn(baseTableName, tableJoinKey);
				countQueryTemplate.put("COLUMNS", countColumn.count().toString());
				countQueryTemplate.put("TABLES", baseTableName);
				countQueryTemplate.put("BASE_TABLE", baseTableName);
				countQueryTemplate.put("TABLE_KEY", tableJoinKey);
				queryKey="Tab_Intersect_Query";
				countQueryTemplate = TableViewQueryHandler.alterIntersectQueryTemplate(countQueryTemplate,rvReqParam, resultTableName);						
			}
			else{
				// The plain template gets the count Column object and the list of Join objects,
				// rather than strings.
				countQueryTemplate.put("COLUMNS", countColumn.count());
				countQueryTemplate.put("TABLES", joinTableList);
			}
			// Templates are resolved for the final queryKey with the same map that is passed to
			// the execution, so queryKey must be settled before this call.
			SelectQueryStringUtil.replaceAllTemplatesForKey(queryKey, countQueryTemplate);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQueryWithKey(queryKey, countQueryTemplate, connection);
			// The first column of the last row read becomes the count. With no rows, the count
			// stays 0.
			while(dataSet.next()){
				Object val = dataSet.getValue(1);
				count = Long.valueOf(val.toString());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			// Runs whether or not the query failed, so the connection taken above is always handed
			// back.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}		
		return count;
	}
	
	
	
	/**
	 * This method is fetching the summary view filters from ADSMReportsSummaryFilter table.
	 * @param reportId
	 * @param rb
	 */
	
	public static JSONArray getSummaryFilters(Integer reportId,AdventNetResourceBundle rb){
		JSONArray filtersArray = new JSONArray();
		try{			
			// One query loads every mapping row for the report together with its summary filters
			// and object rows, sorted by OBJECT_ID and then by filter PRIORITY. The rows are then
			// regrouped in memory from the returned DataObject.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMReportObjectsMapping"));
			Criteria crit = new Criteria(Column.getColumn("ADSMReportObjectsMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			
			Join join = new Join(Table.getTable("ADSMReportObjectsMapping"), Table.getTable("ADSMReportsSummaryFilter"), new String[] {"OBJECT_MAP_ID"}, new String[] {"OBJECT_MAP_ID"}, Join.INNER_JOIN);
			Join join1 = new Join(Table.getTable("ADSMReportObjectsMapping"), Table.getTable("ADMPObjects"), new String[] {"OBJECT_ID"}, new String[] {"OBJECT_ID"}, Join.INNER_JOIN);
			sq.addJoin(join);
			sq.addJoin(join1);
			sq.addSelectColumn(Column.getColumn(null, "*"));
			SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMReportObjectsMapping", "OBJECT_ID"), true);
			sq.addSortColumn(sortcolumn);
			sortcolumn = new SortColumn(Column.getColumn("ADSMReportsSummaryFilter", "PRIORITY"), true);
			sq.addSortColumn(sortcolumn);
			sq.setCriteria(crit);
			DataObject dObj = CommonUtil.getCachedPersistence().get(sq);
			// Each mapping row becomes one tab entry holding TAB_ID, a localized TAB_NAME and its
			// FILTER array. Because the joins are inner, a mapping with no summary filter or
			// object row is not returned.
			Iterator mappingIt = dObj.getRows("ADSMReportObjectsMapping");
			while(mappingIt.hasNext()){
				JSONObject tabVsFilter = new JSONObject();
				JSONArray filterObjs = new JSONArray();
				Row mappingRow = (Row) mappingIt.next();
				Integer objectId = (Integer) mappingRow.get("OBJECT_ID");
				Long objectMapId = (Long) mappingRow.get("OBJECT_MAP_ID");
				Criteria objCri = new Criteria(Column.getColumn("ADMPObjects", "OBJECT_ID"), objectId, QueryConstants.EQUAL);
				// The object row is picked out of the already loaded DataObject by OBJECT_ID,
				// without a second database query.
				Row objRow = dObj.getRow("ADMPObjects", objCri);
				String tabName = rb.getString((String) objRow.get("OBJECT_DISP_NAME"));
				Criteria objMapCri = new Criteria(Column.getColumn("ADSMReportsSummaryFilter", "OBJECT_MAP_ID"), objectMapId, QueryConstants.EQUAL);
				// Only the filters of this mapping, taken from the loaded rows.
				Iterator filterIt = dObj.getRows("ADSMReportsSummaryFilter", objMapCri);
				while(filterIt.hasNext()){
					Row filterRow = (Row) filterIt.next();
					Long filterId = (Long) filterRow.get("FILTER_ID");
					String filterName = rb.getString((String) filterRow.get("FILTER_NAME"));
					Boolean isDefaultSelected = (Boolean) filterRow.get("IS_DEFAULT_SELECTED");
					Boolean isHeaderPresent = (Boolean) filterRow.get("IS_HEADER_PRESENT");
					Long filterCriId = (Long) filterRow.get("FILTER_CRITERIA_ID");
					// The flag table name is also passed through the resource bundle before it is
					// returned.
					String flagTable = rb.getString((String) filterRow.get("CRITERIA_FLAG_TABLE"));
					JSONObject filterObj = new JSONObject();
					filterObj.put("FILTER_ID", filterId);
					filterObj.put("FILTER_NAME", filterName);
					filterObj.put("IS_DEFAULT_SELECTED", isDefaultSelected);
					filterObj.put("IS_HEADER_PRESENT", isHeaderPresent);
					filterObj.put("FILTER_CRITERIA_ID", filterCriId);
					// COUNT is always 0 here, because this method runs no count query.
					filterObj.put("COUNT", 0);
					filterObj.put("CRITERIA_FLAG_TABLE", flagTable);
					filterObjs.put(filterObj);
				}
				tabVsFilter.put("TAB_ID", objectId);
				tabVsFilter.put("TAB_NAME", tabName);
				tabVsFilter.put("FILTER", filterObjs);
				filtersArray.put(tabVsFilter);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return filtersArray;
	}	

	
	
	
}
