package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.peergroup.ClusterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workflow Class is used to get the TaskGroup details, TaskGroupManualDetails details, TaskDetails details, WorkflowDetails of corresponding RequestId
 */
public class WorkFlow { 

	/**
	 * Returns one page of certification task results for a review task. Each row maps attribute id
	 * to its string value, plus status, message, "OBJECT_GUID" and "uniqId". On any exception it
	 * returns the rows built so far, possibly none.
	 */
	public static ArrayList getACCReqMonitorTaskIdResult(Long reqMonitorTaskID,Long requestId,int startIndex,int range,Integer sortAttribId,ArrayList<HashMap> columnList,String ascending,String detailsTableName,Hashtable multipleValuesSids,Long loginId,String searchText, boolean preventSelfCertification, String statusFilter, String domainName) 
	{

		ArrayList<HashMap<Object, String>> result = new ArrayList<HashMap<Object, String>>();
		DataSet dataSet = null;
		Connection connection = null;
		try{

			// Picks the details-table column that the result's OBJECT_ID joins to. O365 tables use
			// their own id columns, and every other table uses OBJECT_GUID.
			String key = "OBJECT_GUID";
			if(detailsTableName.equalsIgnoreCase("O365Users")) {
				key = "OBJECT_ID";
			}
			else if(detailsTableName.equalsIgnoreCase("O365Groups")) {
				key = "GROUP_ID";
			}

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE));
			boolean isSearch = false;
			if(searchText != null && !searchText.equals(""))
			{	
				// Backslashes are doubled and the text is wrapped in "*" for a contains-style
				// match, so "a\b" becomes "*a\\b*".
				searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
				searchText = new StringBuilder("*").append(searchText).append("*").toString();
				isSearch = true;
			}
			Criteria columnSearchCriteria = null;
			ArrayList<String> tableLists = new ArrayList<String>();
			ArrayList<String> columnNames = new ArrayList<String>();
			for(int index=0 ; index < columnList.size() ; index++){
				HashMap column = columnList.get(index);
				String columnName = (String)column.get("ATTRIB_COLUMN_NAME");
				Integer relationalType =(Integer) column.get("RELATIONAL_TYPE");
				Integer attribDataType = (Integer) (column.containsKey("ATTRIB_DATA_TYPE") ? column.get("ATTRIB_DATA_TYPE") : 1);
				Integer mapid = (Integer)column.get("ATTRIB_ID");
				String tableName = (String)column.get("TABLE_NAME");

				// Columns of data type 2 live in the ENTITLEMENT_DETAILS JSON, and status and
				// message are read from fixed result columns. None of these are selected, sorted
				// or searched as table columns.
				if(!attribDataType.equals(2) && !"CERTIFICATION_STATUS".equalsIgnoreCase(columnName) && !"MESSAGE".equalsIgnoreCase(columnName)) { 				
					TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
					tableDef.getColumnDefinitionByName(columnName);

					if(!tableName.equalsIgnoreCase(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE))    // only details table's column is selected(except Unique id)
					{
						// When two selected columns share a name across tables, the second gets
						// the alias "table_column" (for example "O365Groups_NAME"). The alias is
						// written back into the caller's column map so the read loop below fetches
						// it by that alias.
						if(columnNames.contains(columnName)) {
							String columnAlias = tableName.concat("_").concat(columnName);
							selectQuery.addSelectColumn(Column.getColumn(tableName, columnName,columnAlias));
							column.put("ATTRIB_COLUMN_ALIAS", columnAlias);
						}
						else {
							selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
							columnNames.add(columnName);
						}

						if(!tableName.equalsIgnoreCase(detailsTableName)) {
							tableLists.add(tableName);
						}
					}
					if(sortAttribId!=null && mapid.equals(sortAttribId)){

						List sortColumns = new ArrayList();						
						sortColumns.add(new SortColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending).booleanValue()));
						// UNIQUE_ID is a second sort key, so rows with equal sort values keep a
						// fixed order and pages from setRange neither repeat nor skip rows.
						sortColumns.add(new SortColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"), Boolean.valueOf(ascending).booleanValue()));
						selectQuery.addSortColumns(sortColumns);
					}

					Boolean showSearch = Boolean.parseBoolean((String)column.get("SHOW_SEARCH"));
					if(isSearch && showSearch){
						if(columnSearchCriteria == null){
							columnSearchCriteria =new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), searchText, 2);				
						}else{
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), searchText, 2));
						}
					}
				}
			}
			
			for(String tableName : tableLists) {
				// Extra attribute tables join on RESOURCE_ID = OBJECT_ID, unlike the details
				// table, which joins on the key.
				selectQuery.addJoin(new Join(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE), Table.getTable(tableName), new String[]{"RESOURCE_ID"}, new String[]{"OBJECT_ID"}, 2));
			}

			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
			boolean isTaskBasedMgmt = WorkFlowUtil.isTaskAssignedByMacro(requestId);

			// Joins the details table on the key chosen above. The join type is the same one used
			// for the extra tables.
			selectQuery.addJoin(new Join(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, detailsTableName, new String[]{ACCConstants.OBJECT_ID}, new String[]{key}, 2));

			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "*"));	

			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskID,0);
			if(columnSearchCriteria != null){
				criteria = criteria.and(columnSearchCriteria);
			}
			// "-1" means no status filter, and null skips the filter too.
			if(statusFilter != null && !statusFilter.equals("-1")){
				criteria=criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.CERTIFICATION_STATUS), statusFilter,  0));
			}
			// The admin login is never limited by the self-certification rule. A null criteria
			// from the helper adds no restriction.
			if(preventSelfCertification && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){  
				Criteria preventSelfCrit = WFRequestUtil.getPreventSelfCertifyCriteria(detailsTableName ,loginId ,true);
				if(preventSelfCrit != null)
				{
					criteria = criteria.and(preventSelfCrit);				
				}
			}
			// A technician assigned by macro sees only the rows the macro criteria allow.
			if(isMacroBasedTechnician){
				criteria = criteria.and(WFAssigneeMacroHandler.getCriteriaForTechnician((String) macroHash.get("MACRO"), requestId, reqMonitorTaskID, loginId, isTaskBasedMgmt));
			}
			// Role details are limited to the O365 account of the given domain. An empty domain
			// name skips this limit.
			if(tableLists.contains("ADSMWAADO365RoleDetails") && !domainName.isEmpty()) {
				Long o365AccountId = (Long) DomainInfoCache.getInstance().getO356AccountProperties(domainName).get("WAAD_DOMAIN_ID");
				criteria = criteria.and(new Criteria(Column.getColumn("ADSMWAADO365RoleDetails", "WAAD_DOMAIN_ID"), o365AccountId, 0));
			}
			selectQuery.setCriteria(criteria);
			// Returns at most "range" rows starting at startIndex.
			selectQuery.setRange(new Range(startIndex, range));				

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

			while(dataSet.next()){
				HashMap<Object,String> resultRow = new HashMap<Object,String>(); 
				JSONObject entitlementDetails = new JSONObject(dataSet.getAsString(ACCConstants.ENTITLEMENT_DETAILS));
				for(HashMap columns : columnList)
				{		
					// Uses the alias set while building the query, so duplicate column names from
					// different tables read their own values.
					String columnName  = columns.containsKey("ATTRIB_COLUMN_ALIAS") ? (String)columns.get("ATTRIB_COLUMN_ALIAS") :(String) columns.get("ATTRIB_COLUMN_NAME");

					if(!"CERTIFICATION_STATUS".equalsIgnoreCase(columnName) && !"MESSAGE".equalsIgnoreCase(columnName)) {

						Integer attributeId = (Integer) columns.get("ATTRIB_ID");
						Integer attribDataType = (Integer) (columns.containsKey("ATTRIB_DATA_TYPE") ? columns.get("ATTRIB_DATA_TYPE") : 1);
						// Type 2 values come from the row's JSON. A missing key yields "" through
						// optString.
						if(attribDataType.equals(2)) {              // Column details in Json
							resultRow.put(attributeId, entitlementDetails.optString(columnName));
						}
						else {
							resultRow.put(attributeId, dataSet.getAsString(columnName));
						}
					}
				}
				// Status and message are always added under these fixed attribute ids, whatever
				// columnList contains.
				resultRow.put(1101455, dataSet.getAsString(ACCConstants.CERTIFICATION_STATUS));
				resultRow.put(1101454, dataSet.getAsString("STATUS_MESSAGE"));

				// "OBJECT_GUID" holds UNIQUE_ID here, not the details table key.
				resultRow.put("OBJECT_GUID", dataSet.getAsString("UNIQUE_ID"));
				resultRow.put("uniqId", dataSet.getAsString(ACCConstants.OBJECT_ID));

				result.add(resultRow);
			}

		}
		catch(Exception e) {
			// The error is only printed, and the caller gets a partial or empty list.
			System.out.println("Exception occurs : "+ e.getMessage());

		}finally {
			// Runs on success and on failure, so the connection is always released.
			DBUtil.closeDataSetAndConnection(dataSet, connection);			
		}
		return result;		
	}

	/**
	 * Export variant: the same filters without a page range, self-certification or domain limits,
	 * so every matching row is returned. Values never hold null because the rows are Hashtables.
	 */
	public static ArrayList getACCReqMonitorTaskIdExportResult( Long reqMonitorTaskID, Long requestId, ArrayList<Properties> columnList, String detailsTableName, Hashtable multipleValuesSids,Integer attributeId,String ascending,Long loginId,String searchText, Integer statusFilter) {


		ArrayList result = new ArrayList();
		DataSet dataSet = null;
		Connection connection = null;
		try{

			String key = "OBJECT_GUID";
			if(detailsTableName.equalsIgnoreCase("O365Users")) {
				key = "OBJECT_ID";
			}
			else if(detailsTableName.equalsIgnoreCase("O365Groups")) {
				key = "GROUP_ID";
			}
			
			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
			boolean isTaskBasedMgmt = WorkFlowUtil.isTaskAssignedByMacro(requestId);

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE)) ;
			boolean isSearch = false;
			if(searchText != null && !searchText.equals(""))
			{	
				searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
				searchText = new StringBuilder("*").append(searchText).append("*").toString();
				isSearch = true;
			}
			Criteria columnSearchCriteria = null;
			ArrayList<String> tableLists = new ArrayList<String>();

			for(int index=0 ; index < columnList.size() ; index++){
				Properties column = columnList.get(index);
				String columnName = (String)column.get("ATTRIB_COLUMN_NAME");
				Integer relationalType =(Integer) column.get("RELATIONAL_TYPE");
				Integer mapid = (Integer)column.get("ATTRIB_ID");
				String tableName = (String)column.get("TABLE_NAME");
				Integer attribDataType = (Integer) (column.containsKey("ATTRIB_DATA_TYPE") ? column.get("ATTRIB_DATA_TYPE") : 1);

				
				if(!attribDataType.equals(2) && !"CERTIFICATION_STATUS".equalsIgnoreCase(columnName) && !"MESSAGE".equalsIgnoreCase(columnName)) { 				

					TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
					tableDef.getColumnDefinitionByName(columnName);

					if(!tableName.equalsIgnoreCase(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE))    // only details table's column is selected(except Unique id)
					{
						selectQuery.addSelectColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")));
						if(!tableName.equalsIgnoreCase(detailsTableName)) {
							tableLists.add(tableName);
						}
					}
					// Sorts by the chosen attribute only, with no tie-breaker, because the export
					// is not paged.
					if(attributeId!=null && mapid.equals(attributeId)){
						SortColumn sortcolumn=new SortColumn(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending).booleanValue());
						selectQuery.addSortColumn(sortcolumn);
					}

					Boolean showSearch = Boolean.parseBoolean((String)column.get("SHOW_SEARCH"));
					if(isSearch && showSearch){
						if(columnSearchCriteria == null){
							columnSearchCriteria =new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), searchText, 2);				
						}else{
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn(tableName, (String) column.get("ATTRIB_COLUMN_NAME")), searchText, 2));
						}
					}
				}
			}
			
			for(String tableName : tableLists) {
				selectQuery.addJoin(new Join(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE), Table.getTable(tableName), new String[]{"RESOURCE_ID"}, new String[]{"OBJECT_ID"}, 2));
			}
			selectQuery.addJoin(new Join(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, detailsTableName, new String[]{ACCConstants.OBJECT_ID}, new String[]{key}, 2));

			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "*"));

			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskID, 0);
			if(columnSearchCriteria != null){
				criteria = criteria.and(columnSearchCriteria);
			}
			// -1 means no status filter. A null value throws here, and the exception handler then
			// returns an empty list.
			if(!statusFilter.equals(-1)){
				criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.CERTIFICATION_STATUS), statusFilter,  0));
			}
			if(isMacroBasedTechnician){
				criteria = criteria.and(WFAssigneeMacroHandler.getCriteriaForTechnician((String) macroHash.get("MACRO"), requestId, reqMonitorTaskID, loginId, isTaskBasedMgmt));
			}
			selectQuery.setCriteria(criteria);
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

			while(dataSet.next())
			{
				Hashtable resultMap = new Hashtable();
				JSONObject entitlementDetails = new JSONObject(dataSet.getAsString(ACCConstants.ENTITLEMENT_DETAILS));
				for(Properties columns : columnList)
				{
					String columnName  = (String) columns.get("ATTRIB_COLUMN_NAME");

					if(!"CERTIFICATION_STATUS".equalsIgnoreCase(columnName) && !"MESSAGE".equalsIgnoreCase(columnName)) {

						Integer attribId = (Integer)columns.get("ATTRIB_ID");
						Integer attribDataType = (Integer) (columns.containsKey("ATTRIB_DATA_TYPE") ? columns.get("ATTRIB_DATA_TYPE") : 1);
						if(attribDataType.equals(2)) {              // Column details in Json
							resultMap.put(attribId, entitlementDetails.optString(columnName));
						}
						else{
							resultMap.put(attribId,Optional.ofNullable(dataSet.getAsString(columnName)).orElse("")); // Hashtable does not accept null values
						}							
					}

				}

				// The numeric status is used as an index into CERTIFICATION_STATUS_TEXT, so it
				// must lie within that array.
				resultMap.put(1101455, ACCConstants.CERTIFICATION_STATUS_TEXT[dataSet.getInt(ACCConstants.CERTIFICATION_STATUS)]);
				resultMap.put(1101454, Optional.ofNullable(dataSet.getAsString("STATUS_MESSAGE")).orElse(""));

				resultMap.put("OBJECT_GUID", dataSet.getAsString("UNIQUE_ID"));
				resultMap.put("uniqId", dataSet.getAsString(ACCConstants.OBJECT_ID));

				result.add(resultMap);
			}

		}
		catch(Exception e){
			System.out.println("Exception occurs : "+ e.getMessage());

		}finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);			
		}
		return result;		
	}

	/**
	 * Builds one recommendation entry per TASK_RESULT_DETAILS_ID from ReqMonitorAccessSuggestion
	 * rows. The first row sets the entry. Later rows with the same action add their resource
	 * summary. A revoke row replaces a non-revoke entry, and an existing revoke entry is kept.
	 */
	public static Map<Long, Map<String, Object>> getRecommendationDataForRequestData(Long reqMonitorTaskId, AdventNetResourceBundle rb) {
		Map<Long, Map<String, Object>> recommendedData = new HashMap();

		try {
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorAccessSuggestion", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorAccessSuggestion", criteria);
			Iterator<Row> iterator = dataObject.getRows("ReqMonitorAccessSuggestion");

			while(iterator.hasNext()) {
				Row row = iterator.next();
				Long taskResultDetailsId = (Long) row.getLong("TASK_RESULT_DETAILS_ID");
				// The new empty map is stored only when one of the branches below puts it.
				Map<String, Object> detailData = recommendedData.getOrDefault(taskResultDetailsId,new HashMap());

				JSONObject summary = new JSONObject(row.getString("RECOMMENDED_SUMMARY"));
				// Each RECOMMENDED_SUMMARY is treated as holding a single resource key, and only
				// the first key is used.
				String resName = (String) summary.keys().next();

				if(detailData.isEmpty()) {
					JSONArray suggestionSummaryData = ClusterHandler.getSuggestionSummaryKeys(summary.getJSONObject(resName), rb);
					summary = new JSONObject().put(resName, suggestionSummaryData);

					detailData.put("HEADER_TEXT_RESOURCE_NAME", resName);
					// The first summary line becomes the subline. An empty array throws, and the
					// exception handler then stops the loop.
					detailData.put("SUBLINE_TEXT", suggestionSummaryData.get(0));
					detailData.put("RECOMMENDED_ACTION", row.get("RECOMMENDED_ACTION"));
					detailData.put("RECOMMENDED_SUMMARY", summary);

					recommendedData.put(taskResultDetailsId, detailData);
				}else {
					Integer recommendedAction = (Integer) row.getInt("RECOMMENDED_ACTION");
					Integer existingRecommendedAction = (Integer) detailData.get("RECOMMENDED_ACTION");
					// An existing revoke recommendation takes priority, so a row with a different
					// action is ignored.
					if(existingRecommendedAction != recommendedAction && existingRecommendedAction.equals(ACCConstants.REVOKED_STATUS)) {
						//Do nothing here
					}else if(existingRecommendedAction.equals(recommendedAction)) {
						//Need to add Summary data to RECOMMENDED_SUMMARY JSONObject
						JSONObject recommendedSummary = (JSONObject) detailData.get("RECOMMENDED_SUMMARY");
						JSONArray suggestionSummaryData = ClusterHandler.getSuggestionSummaryKeys(summary.getJSONObject(resName), rb);
						recommendedSummary.put(resName, suggestionSummaryData);
						detailData.put("RECOMMENDED_SUMMARY", recommendedSummary);

						recommendedData.put(taskResultDetailsId, detailData);
					}else if(recommendedAction.equals(ACCConstants.REVOKED_STATUS)) {
						JSONArray suggestionSummaryData = ClusterHandler.getSuggestionSummaryKeys(summary.getJSONObject(resName), rb);
						summary = new JSONObject().put(resName, suggestionSummaryData);

						detailData.put("HEADER_TEXT_RESOURCE_NAME", resName);
						detailData.put("SUBLINE_TEXT", suggestionSummaryData.get(0));
						detailData.put("RECOMMENDED_ACTION", recommendedAction);
						detailData.put("RECOMMENDED_SUMMARY", summary);

						recommendedData.put(taskResultDetailsId, detailData);
					}
				}
			}
		} catch (Exception e) {
			// Rows processed before an error stay in the returned map.
			e.printStackTrace();
		}

		return recommendedData;
	}
}
