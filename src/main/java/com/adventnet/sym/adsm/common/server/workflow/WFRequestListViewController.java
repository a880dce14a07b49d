/*
 * Builds the request-list query for a workflow view, turns each result row into a map for display,
 * and assembles history entries from several audit tables. listRequests gets its criteria from
 * getListRequestCriteria, which relies on getSearchFilterCriteria and the board, assigned and
 * all-request helpers. It then adds joins, columns, sorting and paging from the visible-column
 * descriptors. While reading rows it fills a per-request status table.
 * updateReqModifierAndAssignee then reads that table, after the connection is closed, to fill the
 * modifier and assignee columns with one more read. getAllRequests returns the same rows as JSON,
 * and each fill...AuditDetails method reads one audit table by request id.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; the only shared state is the logger and the config map, which is fetched
 * once when the class is loaded and read by every call.
 */
public class WFRequestListViewController {
	
	private static Logger logger = Logger.getLogger("WFLogger");
	
	/**
	 * Maps a column name to a map from stored status value to resource-bundle key; listRequests
	 * reads it to label the STATUS and WORKFLOW_STATUS columns. Because the map is captured once
	 * at class load, every call shares the same instance.
	 */
	private static HashMap configTableHash = WorkflowConfigDataCacheUtil.getConfigTableHash();
	
	/**
	 * Builds one Hashtable per request. selectFilter must be a numeric string, because it is
	 * parsed into a filter code. attributeId names the visible column to sort on. startIndex of -1
	 * turns paging off, and toIndex is inclusive. props receives the longest description length.
	 * Entries are keyed by column name when useColumnNames is true, otherwise by attribute id. Any
	 * exception is printed and the rows built so far are still returned and enriched.
	 */
	public static ArrayList listRequests(String selectFilter, ArrayList<HashMap> visibleColumnList, Integer attributeId, Boolean ascending, Long loginId, Object searchString, AdventNetResourceBundle rb, boolean exactMatch, Long[] requestActionIds, boolean useColumnNames, boolean joinRequests, Long requestMode, int startIndex, int toIndex, Properties props) {
		
		ArrayList requestList = new ArrayList();
		// Loaded once per call; it supplies rule names for the RULE_ID column and the
		// process-order maps that the assignee step needs later.
		Hashtable ruleIdvsDetails = getAssigningRuleDetails(rb);
		Hashtable loginIdvsName = HelpdeskUtil.getLoginIdvsName(rb);
		// Request id mapped to its status fields (STATUS, WORKFLOW_STATUS, process count, and the
		// rule and next status when present); updateReqModifierAndAssignee reads it after the main
		// query has finished.
		Hashtable requestIdVsStatusHash = new Hashtable();
		// Collects descriptors from the technician-mapping and workflow-details tables; those
		// values are not read from the main result set but filled in afterwards.
		ArrayList modifierColumns = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		
		// Starts at 0, so an empty result reports 0; it grows only when a DESCRIPTION column is
		// visible.
		int maxDescriptionLength = 0;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
			// The inner join drops requests that have no details row. The left joins below keep
			// requests that have no technician, workflow-detail or SLA row, but they can repeat a
			// request once per matching row.
			query.addJoin(new Join(Table.getTable("ADSMRequests"), Table.getTable("ADSMRequestDetails"), new String[]{"REQUEST_ID"} , new String[]{"REQUEST_ID"} , Join.INNER_JOIN));
			query.addJoin(new Join(Table.getTable("ADSMRequests"), Table.getTable("WFRequestVsTechnicianMapping"), new String[]{"REQUEST_ID"} , new String[]{"REQUEST_ID"} , Join.LEFT_JOIN));
			query.addJoin(new Join(Table.getTable("ADSMRequests"), Table.getTable(WFRuleConstants.ADSMRequestWorkflowDetails), new String[]{"REQUEST_ID"} , new String[]{"REQUEST_ID"} , Join.LEFT_JOIN));
			query.addJoin(new Join(Table.getTable("ADSMRequests"), Table.getTable("WFRequestSLA"), new String[]{"REQUEST_ID"} , new String[]{"REQUEST_ID"} , Join.LEFT_JOIN));
			
			Column requestIdColumn = Column.getColumn("ADSMRequests", "REQUEST_ID");
			Column ruleIdColumn = Column.getColumn("ADSMRequests", "RULE_ID");
			Column workFlowStatusColumn = Column.getColumn("ADSMRequests", "WORKFLOW_STATUS");
			Column requestStatusColumn = Column.getColumn("ADSMRequests", "STATUS");
			
			// Because the left joins can return one row per technician or workflow-detail row, the
			// request id is selected as DISTINCT, so a request shows once when the other selected
			// values match.
			Column distictRequestIdColumn = requestIdColumn.distinct();
			distictRequestIdColumn.setColumnAlias("DISTINCT_REQUEST_ID");
			query.addSelectColumn(distictRequestIdColumn);
			
			// Action columns are added when action ids are given or joinRequests is set. The
			// derived table is inner-joined, so only requests with a matching action row remain.
			if(requestActionIds != null || joinRequests) {
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "DESCRIPTION"));
				DerivedTable requestActionTable = null;
				Criteria requestActionCriteria = null;
				// The IN filter goes into the inner subquery before grouping, so the maximum
				// action per request is taken only over the requested actions.
				if(requestActionIds != null){
					requestActionCriteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"),requestActionIds, QueryConstants.IN);
				}
				requestActionTable=getRequestActionTable(requestActionCriteria);	
				if(requestActionTable != null) {
					query.addSelectColumn(Column.getColumn(requestActionTable.getTableName(), "WF_ACTION_NAME"));
					query.addSelectColumn(Column.getColumn(requestActionTable.getTableName(), "WF_ACTION_ID"));
					query.addJoin(new Join(Table.getTable(WFRuleConstants.ADSMRequests), requestActionTable, new String[]{"REQUEST_ID"} , new String[]{"REQUEST_ID"} , Join.INNER_JOIN));
				}
			}
			
			// May return null, for example for the admin login with filter 0 and no search text.
			// In that case the request-mode filter, if any, becomes the whole criteria.
			Criteria criteria = getListRequestCriteria(searchString, selectFilter, loginId, exactMatch);
			if(requestMode != null){
				Criteria requestModeCriteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_MODE"), requestMode, QueryConstants.EQUAL);
				criteria = criteria == null ? requestModeCriteria : criteria.and(requestModeCriteria);
			}
			query.setCriteria(criteria);
						
			ArrayList selectColumnList = new ArrayList();
			Boolean sortColumnAdded = Boolean.FALSE;
			// First pass: decides, for each visible column, whether it is selected directly,
			// deferred to the enrichment step, or skipped, and whether it becomes the sort column.
			for(HashMap column : visibleColumnList)
			{
				Integer mapid = (Integer)column.get("WF_ATTRIB_ID");
				String columnName = (String)column.get("ATTRIB_COLUMN_NAME");
				String tableName = (String)column.get("TABLE_NAME");
				
				// Assignee columns are not selected here; they are built later from the
				// technician-mapping rows and the status table.
				if(tableName.equalsIgnoreCase("WFRequestVsTechnicianMapping")){
					modifierColumns.add(column);
					continue;
				}
				// Columns from these lookup tables are never selected. The row loop below only
				// reads columns of ADSMRequests, ADSMRequestDetails and WFRequestSLA, so these
				// columns produce no entry.
				if(tableName.equalsIgnoreCase("ADSMRequestStatus") || tableName.equalsIgnoreCase("ADSMWorkFlowStatus") || tableName.equalsIgnoreCase("ADSMRequestPriority") || tableName.equalsIgnoreCase("ADSMRequestLevel")){
					continue;
				}
				// Workflow-detail columns are filled later, but they can still be sorted on
				// through the modifier-name derived table. That path leaves sortColumnAdded false,
				// so the REQUEST_ID sort is also appended as a secondary key.
				if(tableName.equalsIgnoreCase(WFRuleConstants.ADSMRequestWorkflowDetails)){
					modifierColumns.add(column);
					if(mapid.equals(attributeId)) {
						setSortingForSq(query, columnName, ascending);
					}
					continue;
				}
				if(mapid.equals(attributeId)){
					SortColumn sortcolumn = new SortColumn(Column.getColumn(tableName,columnName),ascending);
					query.addSortColumn(sortcolumn);
					sortColumnAdded = Boolean.TRUE;
				}
				Column selectCol = Column.getColumn(tableName, columnName);
				// A column listed twice in the visible list is selected once, while both
				// descriptors still get a value in the row loop.
				if(!selectColumnList.contains(selectCol)) {
					selectColumnList.add(selectCol);
				}
			}
			query.addSelectColumns(selectColumnList);
			// These two columns always go into the status table, so they are selected whether or
			// not they are visible.
			query.addSelectColumn(Column.getColumn("ADSMRequests", "NEXT_WORKFLOW_STATUS"));
			query.addSelectColumn(Column.getColumn("ADSMRequests", "WORKFLOW_PROCESS_COUNT"));
			// The four core columns are added only if they are missing, so a visible column that
			// is also needed for the status table is not selected twice.
			List selectedColumns= query.getSelectColumns();
			if(!selectedColumns.contains(requestIdColumn)) {
				query.addSelectColumn(requestIdColumn);
			}
			if(!selectedColumns.contains(workFlowStatusColumn)) {
				query.addSelectColumn(workFlowStatusColumn);
			}
			if(!selectedColumns.contains(requestStatusColumn)) {
				query.addSelectColumn(requestStatusColumn);
			}
			if(!selectedColumns.contains(ruleIdColumn)) {
				query.addSelectColumn(ruleIdColumn);
			}
			if(startIndex!=-1){
				// Range takes a start and a row count. For example, startIndex 0 and toIndex 24
				// give Range(0, 25), which is 25 rows, because toIndex is inclusive.
				query.setRange(new Range(startIndex, toIndex-startIndex+1));
			}
			// Without a visible sort column the list is ordered by request id in the requested
			// direction, which keeps paging repeatable.
			if(!sortColumnAdded)
			{
				SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMRequests","REQUEST_ID"),ascending);
				query.addSortColumn(sortcolumn);
			}
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query,connection);
			while(dataSet.next())
			{
				// The request id is stored under three keys so that the row identity, the unique
				// key and the checkbox id all resolve to the same value.
				Hashtable resultMap = new Hashtable();
				
				Long requestId = (Long) dataSet.getValue("REQUEST_ID"); 
				resultMap.put("REQUEST_ID",requestId);
				resultMap.put("uniqueId",requestId);
				resultMap.put("chkBoxId",requestId);
				
				Integer status = (Integer) dataSet.getValue("STATUS"); 
				Integer wf_status = (Integer)dataSet.getValue("WORKFLOW_STATUS");
				Integer nextStatus = (Integer)dataSet.getValue("NEXT_WORKFLOW_STATUS");
				Long processedCount =(Long) dataSet.getValue("WORKFLOW_PROCESS_COUNT");
				Long ruleId = (Long) dataSet.getValue("RULE_ID");
				// Hashtable rejects null values, which is why RULE_ID and NEXT_WORKFLOW_STATUS are
				// put only when present; the enrichment step then reads them back as null.
				Hashtable statusHash = new Hashtable();
				statusHash.put("STATUS", status);
				statusHash.put("WORKFLOW_STATUS", wf_status);
				statusHash.put("WORKFLOW_PROCESS_COUNT", processedCount);
				if(ruleId !=null) {
					statusHash.put("RULE_ID", ruleId);
				}
				if(nextStatus !=null) {
					statusHash.put("NEXT_WORKFLOW_STATUS", nextStatus);
				}
				requestIdVsStatusHash.put(requestId,statusHash);
			
				
				// The action name is stored as a resource-bundle key and translated here; the
				// action id is passed through unchanged.
				if(requestActionIds != null || joinRequests) {
					resultMap.put("REQUEST_ACTION",rb.getString((String) dataSet.getValue("WF_ACTION_NAME")));
					resultMap.put("REQUEST_ACTION_ID",dataSet.getValue("WF_ACTION_ID"));
				}
				// Second pass over the same descriptors. It reads values by column name, so two
				// visible columns from different tables that share a name read the same value.
				for( int i=0; visibleColumnList != null && i < visibleColumnList.size(); i++){
					
					HashMap attibuteMap = visibleColumnList.get(i);
					String columnName = (String) attibuteMap.get("ATTRIB_COLUMN_NAME");
					String tableName = (String) attibuteMap.get("TABLE_NAME");
					Integer wfAttribId = (Integer) attibuteMap.get("WF_ATTRIB_ID");
					
					// The same key choice is used in updateReqModifierAndAssignee, so the deferred
					// columns land under keys that match this pass.
					Object resultKey = useColumnNames ? columnName : wfAttribId;
					if(Arrays.asList("ADSMRequests","ADSMRequestDetails","WFRequestSLA").contains(tableName))
					{
						Object obj = (Object) dataSet.getValue(columnName);
						if(columnName.equalsIgnoreCase("REQUEST_ID"))
						{
							resultMap.put(resultKey, rb.getString(obj.toString()));
						}
						else if(columnName.equalsIgnoreCase("SUBJECT"))
						{
							// The subject is wrapped as a small JSON object with an action name,
							// so the client can render it as an action rather than plain text.
							JSONObject subject = new JSONObject();
							subject.put("ACTION_NAME", "viewRequest");
							subject.put("VALUE", obj.toString());
							resultMap.put(resultKey, subject);
						}
						else if(columnName.equalsIgnoreCase("REQUEST_MODE"))
						{
							// A null mode and any unrecognised mode both end with the
							// automation-request key. Each known constant selects its own bundle
							// key, which is then translated.
							String mode = "admp.workflow.listrequest.request_mode.automation_request";
							if(obj != null){
								if (obj.equals(AutomationConstants.REQUEST_MANUAL_MODE)) {
									mode = "admp.workflow.listrequest.request_mode.manual_request";
								} else if (obj.equals(AutomationConstants.REQUEST_SSP_API_MODE)) {
									mode = "admp.workflow.listrequest.request_mode.ssp_api_request";
								} else if (obj.equals(AutomationConstants.SELF_REQUEST_MODE)) {
									mode = "admp.workflow.listrequest.request_mode.self_request";
								} else if(obj.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
									mode = "admp.auto.acc.certification_requests";
								} else {
									mode = "admp.workflow.listrequest.request_mode.automation_request";
								}
							}
							resultMap.put(resultKey, rb.getString(mode));
						}
						else if(columnName.equalsIgnoreCase("RULE_ID"))
						{
							// The rule name comes from the preloaded map. A null rule id, or a
							// rule missing from that map (for example one without a business-rule
							// mapping row), shows "-".
							if(obj != null) {
								if(ruleIdvsDetails.get(obj) != null) {
									resultMap.put(resultKey, ((Hashtable) ruleIdvsDetails.get(obj)).get("RULE_NAME"));
								}
								else {
									resultMap.put(resultKey, "-");
								}
							}
							else {
								resultMap.put(resultKey, "-");
							}
						}
						else if(columnName.equalsIgnoreCase("REQUESTER"))
						{
							// The requester login id is resolved through the preloaded login map;
							// a login not in the map shows "-".
							Hashtable hash = (Hashtable) loginIdvsName.get(obj);
							if(hash!= null) {
								String fullName = (String) hash.get("fullName");
								resultMap.put(resultKey, fullName);
							}
							else {
								resultMap.put(resultKey, "-");
							}
						}
						else if(columnName.equalsIgnoreCase("STATUS") || columnName.equalsIgnoreCase("WORKFLOW_STATUS") )
						{
							// The display text is looked up by column name and stored value, then
							// translated. The raw value is also kept under the column name plus
							// "_ID", for example STATUS_ID.
							resultMap.put(resultKey, rb.getString((String)((Hashtable) configTableHash.get(columnName)).get(obj)));
							Object statusKey = columnName+"_ID";
							resultMap.put(statusKey, obj.toString());
						}
						else if(columnName.equalsIgnoreCase("CREATION_TIME") || columnName.equalsIgnoreCase("MODIFIED_TIME") || columnName.equalsIgnoreCase("COMPLETED_TIME") || columnName.equalsIgnoreCase("DUE_DATE"))
						{
							// A null or "0" time shows "-" under both keys. Otherwise the value is
							// parsed as a long and formatted for this login, and the raw number is
							// kept under the column name plus "_STAMP", for example
							// CREATION_TIME_STAMP.
							String val = "-";
							String timeStamp = "-";
							Object timeStampKey = columnName+"_STAMP";
							if( obj!= null && !obj.toString().equals("0"))
							{
								Long fileTime = Long.parseLong(obj.toString());
								val = DateTimeUtil.formatDate(fileTime,loginId);
								timeStamp = obj.toString();
							}
							resultMap.put(resultKey, val);
							resultMap.put(timeStampKey, timeStamp);
						}
						else if("DESCRIPTION".equalsIgnoreCase(columnName))
						{
							// An empty or null description shows "-", which counts as length 1
							// toward the maximum.
							String content = obj != null ? obj.toString() : null;
							if(content == null || content.equals("")) {
								content = "-";
							}
							
							resultMap.put(resultKey, content);
							int currentDescriptionLength = content.length();
							
							if(currentDescriptionLength > maxDescriptionLength) {
								maxDescriptionLength = currentDescriptionLength;
							}
							
						}
						else if(columnName.equals("SLA_ID") && obj != null){
							Criteria crit = new Criteria(Column.getColumn("ADSMWorkflowSLA","SLA_ID"), obj, QueryConstants.EQUAL);
							String slaName = (String) CommonUtil.getPersistence().get("ADSMWorkflowSLA", crit).getFirstValue("ADSMWorkflowSLA", "SLA_NAME");
							resultMap.put(resultKey, rb.getString(slaName));	
						}
						else if(obj != null) {
							resultMap.put(resultKey, obj.toString());
						}	
					}
				}
				requestList.add(resultMap);
			}
			// Reached only when every row was read without an exception; on failure props does not
			// receive the length.
			props.put("maxDescriptionLength",maxDescriptionLength);

		} catch(Exception e) {
			e.printStackTrace();
		}finally{
			// The connection is released before the enrichment step, which does its own read
			// through the persistence layer.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		// Called even when the query failed; with an empty status table or no deferred columns it
		// adds nothing.
		updateReqModifierAndAssignee(requestIdVsStatusHash,requestList,modifierColumns, loginIdvsName, ruleIdvsDetails, useColumnNames, loginId);
		return requestList;
	
	}
	
	/**
	 * Same arguments as listRequests; requestID is passed on as the search text. Each Hashtable
	 * becomes a JSONObject whose keys are the stringified map keys, so attribute-id keys become
	 * decimal strings. A conversion failure is printed, and the array built so far is returned.
	 */
	public static JSONArray getAllRequests(String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb, boolean exactMatch, Long[] requestActionIds, boolean useColumnNames, boolean joinRequests, Long requestMode, int startIndex, int toIndex, Properties prop) {
		
		ArrayList<Hashtable> result = listRequests(selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, exactMatch, requestActionIds, useColumnNames, joinRequests, requestMode, startIndex, toIndex,prop);
		
        JSONArray jsonArray =  new JSONArray();
        try {
        	for(Hashtable hash: result){
        		JSONObject jsonObject = new JSONObject();
	        	for(Object key : hash.keySet()){
	        		jsonObject.put(key.toString(), hash.get(key));
	        	}
	        	jsonArray.put(jsonObject);
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return jsonArray;
	
	}
	
	/**
	 * Sorts by the name of the user who last changed the request at a given stage. A subquery over
	 * workflow details joins the modifier login to its user and is added as the derived table
	 * MODIFIERS. The main query left-joins it, so requests without such a row keep a null name. A
	 * column name other than the three handled here leaves the subquery without criteria.
	 */
	private static void setSortingForSq(SelectQuery query,String columnName, Boolean ascending){
		try {
			
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequestWorkflowDetails));
			subQuery.addJoin(new Join(WFRuleConstants.ADSMRequestWorkflowDetails, "AaaLogin", new String[]{"MODIFIER"},
					new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
			subQuery.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" },
					Join.LEFT_JOIN));
			subQuery.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID").distinct());
			// Selected under the alias MODIFIER_NAME so that the outer query can refer to the
			// derived table's column by that name.
			subQuery.addSelectColumn(Column.getColumn("AaaUser", "FULL_NAME","MODIFIER_NAME"));
			
			Criteria modifierCriteria = null;
			if(columnName.equals("REVIEWED_BY")) {
				modifierCriteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"),WFRuleConstants.WORKFLOW_STATUS_REVIEWED,QueryConstants.EQUAL);
			} else if(columnName.equals("APPROVED_BY")) {
				modifierCriteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"),WFRuleConstants.WORKFLOW_STATUS_APPROVED,QueryConstants.EQUAL);
			} else if(columnName.equals("EXECUTED_BY")) {
				modifierCriteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"),WFRuleConstants.WORKFLOW_STATUS_COMMITED,QueryConstants.EQUAL);
			}
			subQuery.setCriteria(modifierCriteria);
			
			DerivedTable modifierTable = new DerivedTable("MODIFIERS", subQuery);
			
			query.addJoin(new Join(Table.getTable("ADSMRequests"), modifierTable, new String[]{"REQUEST_ID"} , new String[]{"REQUEST_ID"} , Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(modifierTable.getTableName(), "MODIFIER_NAME"));
			SortColumn sortcolumn = new SortColumn(Column.getColumn(modifierTable.getTableName(),"MODIFIER_NAME"),ascending);
			query.addSortColumn(sortcolumn);
		 }
		catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * Returns rule id mapped to a Hashtable holding RULE_NAME (translated) and PROCESS_ORDER, a
	 * map from workflow element id to process count. The inner join keeps only rules that have a
	 * business-rule mapping. On any exception it returns the rules collected so far.
	 */
	public static Hashtable<Long,Hashtable> getAssigningRuleDetails(AdventNetResourceBundle rb){
		
		Hashtable ruleIdvsDetails = new Hashtable();
		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowRule"));
			
			query.addSelectColumn(Column.getColumn("ADSMWorkflowRule","RULE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWorkflowRule","RULE_NAME"));
			query.addSelectColumn(Column.getColumn("WfAssigningRuleToBusinessRuleMapping","RULE_ID"));
			query.addSelectColumn(Column.getColumn("WfAssigningRuleToBusinessRuleMapping","BUSINESS_RULE_ID"));
			query.addSelectColumn(Column.getColumn("WFRuleOrderDetails","BUSINESS_RULE_ID"));
			query.addSelectColumn(Column.getColumn("WFRuleOrderDetails","WF_ELEMENT_ID"));
			
			query.addJoin(new Join(Table.getTable("ADSMWorkflowRule"), Table.getTable("WfAssigningRuleToBusinessRuleMapping"), new String[]{"RULE_ID"} , new String[]{"RULE_ID"} , Join.INNER_JOIN));
			query.addJoin(new Join("WfAssigningRuleToBusinessRuleMapping", "WFRuleOrderDetails", new String[]{"BUSINESS_RULE_ID"} , new String[]{"BUSINESS_RULE_ID"} , Join.LEFT_JOIN));
			
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows("ADSMWorkflowRule");
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				Long ruleId = (Long) row.get("RULE_ID");
				String ruleName = (String) row.get("RULE_NAME");
				
				Hashtable hash= new Hashtable();
				hash.put("RULE_NAME", rb.getString(ruleName));
				// Takes the first mapping row for the rule, so if a rule maps to several business
				// rules only one process order is kept.
				Long businessRuleId = (Long) dataObj.getRow("WfAssigningRuleToBusinessRuleMapping",new Criteria(Column.getColumn("WfAssigningRuleToBusinessRuleMapping", "RULE_ID"),ruleId,QueryConstants.EQUAL)).get("BUSINESS_RULE_ID");
				
				Iterator itertaor = dataObj.getRows("WFRuleOrderDetails",new Criteria(Column.getColumn("WFRuleOrderDetails", "BUSINESS_RULE_ID"),businessRuleId,QueryConstants.EQUAL));
				
				Hashtable orderHash = new Hashtable();
				while(itertaor.hasNext()) {
					Row r =  (Row) itertaor.next();
					Integer elementId = (Integer)r.get("WF_ELEMENT_ID");
					Integer processCount =(Integer) r.get("PROCESS_COUNT");
					// A missing process count is stored as 0. The assignee logic treats 0 as an
					// element to skip when it walks the order.
					if(processCount == null)
					{
						processCount=0;
					}
					orderHash.put(elementId, processCount);
				}
				hash.put("PROCESS_ORDER", orderHash);
				ruleIdvsDetails.put(ruleId, hash);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ruleIdvsDetails;
	}
	
	
	/**
	 * Fills the deferred columns of each result row in place. Workflow-detail columns become
	 * comma-joined modifier names. The assignee column becomes a JSON object of logins, chosen
	 * from the request's current stage. One persistence read fetches every needed row for all
	 * listed requests, and each request then filters that result in memory.
	 */
	private static void updateReqModifierAndAssignee(Hashtable requestIdVsStatusHash, ArrayList<Hashtable> result, ArrayList<HashMap> modifierColumns, Hashtable loginIdvsName, Hashtable ruleIdvsDetails, boolean useColumnNames, Long loginId){
		try {
			// Returns without any read when no deferred column is visible.
			if(modifierColumns.size() == 0){
				return;
			}
			boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			SelectQuery query =null; 
			Boolean isRequestDetailsNeeded = Boolean.FALSE;
			Boolean isAssigneeDetailsNeeded = Boolean.FALSE;
			Object assigneeColumnResultKey = null;
			Hashtable statusVsResultKey = new Hashtable();
			// Each workflow-detail column is mapped from the status it reports to its result key.
			// A column name other than the three handled here falls back to the reviewed status.
			for(HashMap column : modifierColumns){
				
				String columnName = (String)column.get("ATTRIB_COLUMN_NAME");
				String tableName = (String)column.get("TABLE_NAME");
				Integer wfAttribId = (Integer)column.get("WF_ATTRIB_ID");
				Object resultKey = useColumnNames ? columnName : wfAttribId;
				
				if(tableName.equalsIgnoreCase(WFRuleConstants.ADSMRequestWorkflowDetails)){
					Integer workflow_status = WFRuleConstants.WORKFLOW_STATUS_REVIEWED;
					if("REVIEWED_BY".equalsIgnoreCase(columnName)) {
						workflow_status = WFRuleConstants.WORKFLOW_STATUS_REVIEWED;
					} else if("APPROVED_BY".equalsIgnoreCase(columnName)) {
						workflow_status = WFRuleConstants.WORKFLOW_STATUS_APPROVED;
					} else if("EXECUTED_BY".equalsIgnoreCase(columnName)) {
						workflow_status = WFRuleConstants.WORKFLOW_STATUS_COMMITED;
					}
					statusVsResultKey.put(workflow_status,resultKey);
					isRequestDetailsNeeded =Boolean.TRUE;
				}
				else if(tableName.equalsIgnoreCase("WFRequestVsTechnicianMapping")){
					isAssigneeDetailsNeeded = Boolean.TRUE;
					assigneeColumnResultKey = resultKey;
				}
			}
			Criteria crit = null;
			// When both kinds of column are needed, the query starts from ADSMRequests and
			// left-joins both tables, so one read serves both. Otherwise it starts from the single
			// table that is needed.
			if(isRequestDetailsNeeded && isAssigneeDetailsNeeded){
				query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
				crit = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestIdVsStatusHash.keySet().toArray(), QueryConstants.IN);
			}
					
			if(isRequestDetailsNeeded) {
				if(!isAssigneeDetailsNeeded){
					query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequestWorkflowDetails));
					crit = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), requestIdVsStatusHash.keySet().toArray(), QueryConstants.IN);
				}
				else{
					query.addJoin(new Join(Table.getTable("ADSMRequests"), Table.getTable(WFRuleConstants.ADSMRequestWorkflowDetails), new String[]{"REQUEST_ID"} , new String[]{"REQUEST_ID"} , Join.LEFT_JOIN));
				}
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQ_WORKFLOW_DETAILS_ID"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "MODIFIED_STATUS"));
				query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "MODIFIER"));
			}
			
			if(isAssigneeDetailsNeeded){
				if(!isRequestDetailsNeeded){
					query = new SelectQueryImpl(Table.getTable("WFRequestVsTechnicianMapping"));
					crit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "REQUEST_ID"), requestIdVsStatusHash.keySet().toArray(), QueryConstants.IN);
				}
				else{
					query.addJoin(new Join(Table.getTable("ADSMRequests"), Table.getTable("WFRequestVsTechnicianMapping"), new String[]{"REQUEST_ID"} , new String[]{"REQUEST_ID"} , Join.LEFT_JOIN));
				}
				query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "REQUEST_ID"));
				query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "UNIQUE_ID"));
				query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "WORKFLOW_STATUS"));
				query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"));
				query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "EXCLUDE_TYPE"));
			}
			
			query.setCriteria(crit);
			
			// The criteria restricts rows to the request ids collected from the main query, so its
			// size follows the page size.
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			for(Hashtable resultHash : result){
				// The id is read back from the row map through its string form, which works
				// whether it was stored as a Long or as text.
				Long requestID = Long.valueOf(String.valueOf(resultHash.get("REQUEST_ID")));
				if(isRequestDetailsNeeded){
					Hashtable statusVsModifier = new Hashtable();
					// Modifier names are grouped per result key, and each login is added once per
					// key. For example, approve rows from logins 7 and 9 give "D1\Name7,D2\Name9"
					// under the approve key.
					Iterator it =  dataObject.getRows(WFRuleConstants.ADSMRequestWorkflowDetails,new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails,"REQUEST_ID"),requestID,QueryConstants.EQUAL));
					while(it.hasNext()) {
						Row row = (Row) it.next();
						Object resultKey = statusVsResultKey.get(row.get("WORKFLOW_STATUS"));
						// Rows whose status has no visible column are skipped.
						if(resultKey == null) {
							continue;
						}
						ArrayList modifierIds = (ArrayList)statusVsModifier.get(resultKey);
						if( modifierIds == null) {
							modifierIds = new ArrayList();
							statusVsModifier.put(resultKey,modifierIds);
						}
						String modifier = (String) resultHash.get(resultKey);
						Long modifierLoginid = (Long)row.get("MODIFIER");
						if(!modifierIds.contains(modifierLoginid)) {
							// The existing text is extended with a comma, or started empty when
							// the key has no value yet.
							if(modifier == null){
								modifier = "";
							}
							else {
								modifier = modifier+",";
							}
							String domainName = HDTDomainHandler.getUserDomainFlatName(modifierLoginid);
							// When the isZMONITEnabled flag is set and the domain matches the
							// fixed name compared here, the domain part is replaced by a
							// translated display name.
							if("ADManager Plus Authentication".equalsIgnoreCase(domainName) && isZMONITEnabled){
								domainName = rb.getString("admp.common.zmonit_admp_disp_name");
							}
							Hashtable hash = (Hashtable)loginIdvsName.get(modifierLoginid);
							// A login missing from the name map, or one without a domain, is
							// skipped and is not added to modifierIds.
							if(hash==null || domainName==null){
								continue;
							}
							String fullName = domainName+"\\"+(String)hash.get("fullName");
							modifier = modifier+fullName;
							modifierIds.add(modifierLoginid);
						}
						resultHash.put(resultKey, modifier);
					}
				}
				// Chooses which stage's assignment rows to show as assignees, using the status
				// fields saved during the main query and the rule's process order.
				if(isAssigneeDetailsNeeded){
					Hashtable statusHash = (Hashtable) requestIdVsStatusHash.get(requestID);
					Long ruleId = (Long) statusHash.get("RULE_ID");
					Integer nextWfElementId = (Integer) statusHash.get("NEXT_WORKFLOW_STATUS");
					Integer status =(Integer) statusHash.get("WORKFLOW_STATUS");
					Integer requestStatus = (Integer) statusHash.get("STATUS");
					Long wfProcessedCount = (Long)(statusHash.get("WORKFLOW_PROCESS_COUNT"));
					Criteria statusCrit = null;
					ArrayList list = new ArrayList();
					// A request without a rule keeps statusCrit null, so every assignment row that
					// is not excluded is listed.
					if(ruleId != null){
						Hashtable orderHash =(Hashtable)((Hashtable)ruleIdvsDetails.get(ruleId)).get("PROCESS_ORDER");

						// With no stored next status, the next element starts as the current
						// status. Only when the current stage's count is 1 does it move forward,
						// skipping elements whose count is 0; running off the map gives 0. For
						// example, status 2 with the order {2:1, 3:0, 4:2} steps past 3 and ends
						// at 4.
						if(nextWfElementId == null) {
							nextWfElementId = status;
							Integer actualProcessCount = (Integer)(orderHash.get(status));
							if(actualProcessCount.equals(1)) {
								do {
									nextWfElementId = nextWfElementId+1;
									Integer count = (Integer)(orderHash.get(nextWfElementId));
									if( count == null) {
										nextWfElementId=0;
										// Worked example: when the current status has a process
										// count of 1 the stage is treated as finished. Starting at
										// the status, the loop steps forward and, after each step,
										// checks the count stored under the element it reached.
										// If status is 2 and orderHash maps 3 to 1, the first step
										// gives 3 and reads the count under 3, which is 1, so the
										// next element becomes 3.
										break;
									}
									if(!count.equals(0)) {
										break;
									}
								} while(true);
							}
						}
						// The workflow elements already recorded for the request form a set, which
						// the approve-stage branch below checks for a completed review.
						ArrayList<HashMap> wfProcessList = WorkFlowUtil.getRequestWorkFlowDetails(requestID,loginId);
						Iterator wfItr = wfProcessList.iterator();
						HashSet completedStageIds = new HashSet();
						while(wfItr.hasNext()){
							HashMap wfMap = (HashMap)wfItr.next();
							int wf_id = (int)wfMap.get("workflow_element_id");
							completedStageIds.add(wf_id);
						}
						// For committed, cancelled, rejected and closed requests statusCrit stays
						// null, so every assignment row that is not excluded is listed.
						if(status.compareTo(WorkFlowUtil.WORKFLOW_STATUS_COMMITED) == 0 || status.compareTo(WFRuleConstants.WORKFLOW_STATUS_CANCELED)==0 || status.compareTo(WFRuleConstants.WORKFLOW_STATUS_REJECTED)==0 || status.compareTo(WFRuleConstants.WORKFLOW_STATUS_CLOSED)==0) {
							
						}
						else if(status.compareTo(WFRuleConstants.WORKFLOW_STATUS_CREATED)!=0 && wfProcessedCount.compareTo(0l)!=0 && ((Integer)orderHash.get(status)).compareTo(wfProcessedCount.intValue())>0 || nextWfElementId.compareTo(0)==0){
							// The first step reads the count under the current status, which is
							// greater than the processed count and so at least 2. The loop
							// therefore stops after one step, and the criteria selects the element
							// just below the status.
							if(wfProcessedCount.compareTo(0l)>0 && ((Integer)orderHash.get(status)).compareTo(wfProcessedCount.intValue())>0){
								Integer count, previousWFElementId = status;
								do{
									previousWFElementId = previousWFElementId-1;
									count = ((Integer)(orderHash.get(previousWFElementId+1)));
								} while(count!=null && count.equals(0)); 
								statusCrit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "WORKFLOW_STATUS"), previousWFElementId, QueryConstants.EQUAL);
							}
						}
						else if(status.compareTo(nextWfElementId)==0 && nextWfElementId.equals(WorkFlowUtil.WORKFLOW_STATUS_APPROVED) && !completedStageIds.contains(WorkFlowUtil.WORKFLOW_STATUS_REVIEWED)) {
							statusCrit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "WORKFLOW_STATUS"), (status-2), QueryConstants.EQUAL);
						}
						else if(status.compareTo(nextWfElementId)==0){
							statusCrit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "WORKFLOW_STATUS"), (status-1), QueryConstants.EQUAL);
						}
						else{
							statusCrit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "WORKFLOW_STATUS"), status, QueryConstants.EQUAL);
						}
					}
				
					Criteria criteria = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "REQUEST_ID"), requestID, QueryConstants.EQUAL);
					// Rows with either of the two exclude types are left out before the optional
					// stage filter is added.
					criteria = criteria.and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "EXCLUDE_TYPE"), new Long[]{WFRuleConstants.EXCLUDED_NOT_ASSIGNED,WFRuleConstants.EXCLUDED_ASSIGNED}, QueryConstants.NOT_IN));
					
					if(statusCrit !=null) {
						criteria = criteria.and(statusCrit);
					}
					Iterator iterator = dataObject.getRows("WFRequestVsTechnicianMapping", criteria);
					ArrayList<Long> uniqueIds = new ArrayList();
					// Each login is listed once. Its full name gets a domain prefix unless the
					// domain equals the fixed name compared below. The lookup assumes every
					// assigned login is in the name map.
					while(iterator.hasNext()) {
						Row r = (Row) iterator.next();
						Long id = (Long)r.get("LOGIN_ID");
						if(!uniqueIds.contains(id)) {
							Properties prop = new Properties();
							Hashtable hash = (Hashtable)loginIdvsName.get(id);
							String fullName = (String)hash.get("fullName");
							String domainName = (String)hash.get("domainName");
							if(!domainName.equalsIgnoreCase("ADManager Plus Authentication")){
								fullName = domainName+"\\"+fullName;
							}
							prop.put("loginId",id);
							prop.put("fullName", fullName);
							list.add(prop);
							uniqueIds.add(id);
						}
					}
					
					org.json.JSONObject json = new org.json.JSONObject();
					// All branches give LABEL "-". With no assignees and a request that is
					// finished or has next element 0, VALUES is empty and selection is off.
					if(list.size() == 0 && (status.equals(WorkFlowUtil.WORKFLOW_STATUS_CANCELED) ||  status.equals(WorkFlowUtil.WORKFLOW_STATUS_REJECTED) || status.equals(WorkFlowUtil.WORKFLOW_STATUS_CLOSED) || requestStatus.equals(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED) || nextWfElementId.equals(0))){
						json.put("LABEL", "-");
						json.put("VALUES", new JSONArray());
						json.put("NOT_SELECTION", true);
					}
					
					else if(list.size() == 0 && loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && (status.equals(WorkFlowUtil.WORKFLOW_STATUS_CREATED) || status.equals(WorkFlowUtil.WORKFLOW_STATUS_REVIEWED) || status.equals(WorkFlowUtil.WORKFLOW_STATUS_APPROVED))){
						json.put("LABEL", "-");
						json.put("VALUES", nextWfElementId);
						json.put("NOT_SELECTION", false);
					}
					else {
						json.put("LABEL", "-");
						json.put("VALUES", FcJSONUtility.listToJSONArray(list));
						json.put("NOT_SELECTION", true);
					}
					resultHash.put(assigneeColumnResultKey, json);
					// NEXT_STATUS is added only while the request is at the created, reviewed or
					// approved stage.
					if(status.equals(WorkFlowUtil.WORKFLOW_STATUS_CREATED)||status.equals(WorkFlowUtil.WORKFLOW_STATUS_REVIEWED) ||status.equals(WorkFlowUtil.WORKFLOW_STATUS_APPROVED)){
						resultHash.put("NEXT_STATUS",nextWfElementId);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Builds the derived table WFACTIONS, which has one action name and action id per request. The
	 * inner table groups monitor tasks by request id and keeps the maximum REQUEST_ACTION. The
	 * outer query joins the workflow actions whose id equals that maximum. It returns null if
	 * building fails.
	 */
	private static DerivedTable getRequestActionTable(Criteria requestActionCriteria ){
		DerivedTable reqActionTable=null;
	
	try {
   	 SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequests));
     subQuery1.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"));                         
     subQuery1.addJoin(new Join(WFRuleConstants.ADSMRequests,"ADSMRequestsToReqMonitorMap",new String[]{"REQUEST_ID"},new String[]{"REQUEST_ID"},Join.INNER_JOIN));
     subQuery1.addJoin(new Join("ADSMRequestsToReqMonitorMap","ADSMReqMonitor",new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},Join.INNER_JOIN));
     subQuery1.addJoin(new Join("ADSMRequestsToReqMonitorMap","ADSMReqMonitorTaskSet",new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},Join.INNER_JOIN));
     subQuery1.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask" , new String[] {"REQ_MONITOR_TASKSET_ID"} , new String[] {"REQ_MONITOR_TASKSET_ID"}, Join.INNER_JOIN));
     // The maximum is given the alias REQUEST_ACTION so that the outer join can match WF_ACTION_ID
     // against the derived column by that name.
     Column col = Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION").maximum();
     col.setColumnAlias("REQUEST_ACTION");
     subQuery1.addSelectColumn(col);    
     List groupList = new ArrayList();
     groupList.add(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"));
     GroupByClause gr = new GroupByClause(groupList);
     subQuery1.setGroupByClause(gr);
     // Passed in as the WHERE clause, so filtering happens before grouping and the maximum only
     // considers the requested actions.
     if(requestActionCriteria != null) {
    	 subQuery1.setCriteria(requestActionCriteria);
     }
     DerivedTable derivedTable1 = new DerivedTable("REQUESTACTIONTABLE",subQuery1);
    
     
     SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMWorkFlowActions));
     subQuery2.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"WF_ACTION_NAME"));
     subQuery2.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions,"WF_ACTION_ID"));
     subQuery2.addSelectColumn(Column.getColumn(derivedTable1.getTableName(),"REQUEST_ID"));
     subQuery2.addJoin(new Join(Table.getTable(WFRuleConstants.ADSMWorkFlowActions),derivedTable1,new String[]{"WF_ACTION_ID"},new String[]{"REQUEST_ACTION"},Join.INNER_JOIN));
   
     reqActionTable = new DerivedTable("WFACTIONS",subQuery2);
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		return reqActionTable;
	}
	
	/**
	 * Same as the four-argument form with a contains match.
	 */
	public static Criteria getListRequestCriteria(Object searchTxt, String selectFilter, Long loginId) {
		return getListRequestCriteria(searchTxt, selectFilter, loginId, Boolean.FALSE);
	}
	
	/**
	 * The filter code is parsed with Integer.parseInt, so a non-numeric selectFilter throws to the
	 * caller. Search text that is null or empty adds nothing. Any other text matches SUBJECT, and
	 * digits-only text also matches REQUEST_ID; for example "123" gives SUBJECT contains 123 OR
	 * REQUEST_ID contains 123. The search is ANDed with the filter criteria.
	 */
	public static Criteria getListRequestCriteria(Object searchTxt, String selectFilter, Long loginId, Boolean exactMatch) {
		
		Criteria criteria = getSearchFilterCriteria(Integer.parseInt(selectFilter), loginId);
			
		Criteria crit = null;
		
		// exactMatch switches both the subject match and the id match from contains to equals.
		int matchCondition = exactMatch ? QueryConstants.EQUAL : QueryConstants.CONTAINS;
		if(searchTxt != null && !searchTxt.equals("") )
		{
			crit =  new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestDetails, "SUBJECT"), searchTxt, matchCondition);
			if(searchTxt.toString().matches("^[0-9]+$")){
				crit = crit.or( new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"), (String)searchTxt, matchCondition));
			}
			if(criteria != null){
				criteria = criteria.and(crit);
			}
			else{
				criteria = crit;
			}
		}
		
		return criteria;
	}
	
	/**
	 * Turns a numeric filter code into criteria; codes without a case leave the switch result
	 * null. Non-admin logins then get the board-or-own-request restriction at the end. If an
	 * exception is raised, it is printed and the criteria built up to that point is returned.
	 */
	public static Criteria getSearchFilterCriteria(Integer searchFilter, Long loginId) {
		Criteria criteria = null;
		Criteria tempCriteria = null;
		Criteria reqModeCriteria = null;
		try {

			Criteria boardLevelCriteria = null;
			// The admin login gets no board restriction, and every later check on
			// boardLevelCriteria then sees null.
			if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
				boardLevelCriteria = getAuthorizedBoardLevelCriteria(loginId);
			}
			// Read on every call; it widens filter 11 and the final restriction for filters 0, 11,
			// 18, 19 and 20.
			Boolean showFailedExecutedRequest = WorkFlowUserHandler.isHDTEditResendEnabled();
			switch (searchFilter) {
			case 0:
				criteria = getAllRequestCriteria(loginId); 
				break;
			
			case 1: 	// My Requests
				criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"),loginId, QueryConstants.EQUAL);
				break;
			
			case 2: 	// Open Requests
				criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "STATUS"),WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"),loginId,QueryConstants.EQUAL));
				break;
		
			case 3: 	//Closed Requests
				criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"),loginId, QueryConstants.EQUAL);
				tempCriteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "STATUS"),WFRuleConstants.WORKFLOW_REQUEST_STAUS_CLOSED, QueryConstants.EQUAL);
				// This yields requester ANDed with closed OR error status.
				tempCriteria = tempCriteria.or(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "STATUS"),WFRuleConstants.WORKFLOW_REQUEST_STAUS_ERROR, QueryConstants.EQUAL));
				criteria = criteria.and(tempCriteria);
				break;
			
			case 4: 	//Review
			case 5: 	//Approve
			case 6: 	//Execute
				// Codes 4 to 6 match on the next workflow status and are limited to the user's own
				// requests.
				criteria = getAdvancedFilterCriteria(searchFilter);
				criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"),loginId, QueryConstants.EQUAL));
				break;
			
			case 7: 	//Rejected
				criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "WORKFLOW_STATUS"),WFRuleConstants.WORKFLOW_STATUS_REJECTED, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"),loginId,QueryConstants.EQUAL));
				break;
			
			case 8: 	//Cancelled
				criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "STATUS"),WFRuleConstants.WORKFLOW_REQUEST_STAUS_CANCELED, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"),loginId, QueryConstants.EQUAL));
				break;
			
			case 10:	//Assigned/Picked
				// Assigned requests, narrowed to the user's board stages for non-admin logins.
				criteria = getAssignedCriteria(loginId);
				if(boardLevelCriteria != null){
					criteria = criteria.and(boardLevelCriteria);
				}
				break;
			
			case 11: 	//Open assigned requests
				criteria = getAssignedCriteria(loginId);
				// For non-admin logins the board stages may also admit committed requests when the
				// flag is on. The result is then limited to open requests.
				Criteria crit = boardLevelCriteria;
				if(boardLevelCriteria != null){
					if(showFailedExecutedRequest){
						crit = crit.or(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "WORKFLOW_STATUS"),WFRuleConstants.WORKFLOW_STATUS_COMMITED, QueryConstants.EQUAL));
					}
					criteria = criteria.and(crit);
				}
				criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "STATUS"),WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN, QueryConstants.EQUAL));
				break;
			
			case 12: 	//Closed Requests
				criteria = getAssignedCriteria(loginId);
				tempCriteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "STATUS"),WFRuleConstants.WORKFLOW_REQUEST_STAUS_CLOSED, QueryConstants.EQUAL);
				tempCriteria = tempCriteria.or(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "STATUS"),WFRuleConstants.WORKFLOW_REQUEST_STAUS_ERROR, QueryConstants.EQUAL));
				criteria = criteria.and(tempCriteria);
				if(boardLevelCriteria != null){
					criteria = criteria.and(boardLevelCriteria);
				}
				break;
			
			case 13: 	//Pending Review
			case 14: 	//Pending Approval
			case 15:	//Pending Execution
				// Codes 13 to 15 take assigned requests at the matching next stage, without the
				// board restriction added here.
				criteria = getAssignedCriteria(loginId);
				tempCriteria = getAdvancedFilterCriteria(searchFilter);
				criteria = criteria.and(tempCriteria);
				break;
			
			case 16: 	//Rejected
				criteria = getAssignedCriteria(loginId);
				tempCriteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "WORKFLOW_STATUS"),WFRuleConstants.WORKFLOW_STATUS_REJECTED, QueryConstants.EQUAL);
				criteria = criteria.and(tempCriteria);
				if(boardLevelCriteria != null){
					criteria = criteria.and(boardLevelCriteria);
				}
				break;
			
			case 17: //Executed (Pending Closure)
				criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "WORKFLOW_STATUS"),WFRuleConstants.WORKFLOW_STATUS_COMMITED, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "STATUS"),WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN, QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"),loginId, QueryConstants.EQUAL));
				break;
			
			case 18:	//Executed Assigned 
				criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "WORKFLOW_STATUS"),WFRuleConstants.WORKFLOW_STATUS_COMMITED, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "STATUS"),WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN, QueryConstants.EQUAL));
				criteria = criteria.and(getAssignedCriteria(loginId));
				break;
				
			case 19:  //Manual Requests
				// For codes 19 to 21 the admin login gets null all-request criteria, so the
				// request-mode filter is used on its own.
				criteria = getAllRequestCriteria(loginId);  
				reqModeCriteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_MODE"), AutomationConstants.REQUEST_MANUAL_MODE, QueryConstants.EQUAL);
				criteria = criteria != null ? criteria.and(reqModeCriteria)  : reqModeCriteria;
				break; 
				
			case 20:  //Robo Requests
				criteria = getAllRequestCriteria(loginId);  
				reqModeCriteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_MODE"), AutomationConstants.REQUEST_ROBO_MODE, QueryConstants.EQUAL);
				criteria = criteria != null ? criteria.and(reqModeCriteria) : reqModeCriteria;
				break;
			
			case 21:
				criteria =getAllRequestCriteria(loginId);
				reqModeCriteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_MODE"), AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE, QueryConstants.EQUAL);
				criteria = criteria != null ? criteria.and(reqModeCriteria) : reqModeCriteria;
				break;
			case 22:
				criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "WORKFLOW_STATUS"),WFRuleConstants.WORKFLOW_STATUS_EXPIRED, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "STATUS"),WFRuleConstants.WORKFLOW_REQUEST_STAUS_EXPIRED, QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"),loginId, QueryConstants.EQUAL));
				break;
			case 23:
				criteria = getAssignedCriteria(loginId);
				tempCriteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "WORKFLOW_STATUS"),WFRuleConstants.WORKFLOW_STATUS_EXPIRED, QueryConstants.EQUAL);
				criteria = criteria.and(tempCriteria);
				if(boardLevelCriteria != null){
					criteria = criteria.and(boardLevelCriteria);
				}
				break;
			case 24: //Self Request
				// Self requests are combined with the all-request visibility of this login.
				criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_MODE"), AutomationConstants.SELF_REQUEST_MODE, QueryConstants.EQUAL);
				criteria = criteria.and(getAllRequestCriteria(loginId));
				break;
			}
			// For non-admins the result is always ANDed with board stages OR own requests. Filter
			// cases that yield null criteria get that restriction alone.
			if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
				tempCriteria = getMyRequestCriteria(loginId);
				boardLevelCriteria = boardLevelCriteria.or(tempCriteria);
				// For these filter codes, open committed requests that this login modified are
				// also admitted. That column comes from the workflow-details table, which
				// listRequests left-joins.
				if(searchFilter.equals(11) || searchFilter.equals(18) || searchFilter.equals(0) || searchFilter.equals(19) || searchFilter.equals(20)){
					if(showFailedExecutedRequest){
						Criteria failedRequestCriteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "WORKFLOW_STATUS"),WFRuleConstants.WORKFLOW_STATUS_COMMITED, QueryConstants.EQUAL);
						failedRequestCriteria = failedRequestCriteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "STATUS"),WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN, QueryConstants.EQUAL));
						failedRequestCriteria = failedRequestCriteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "MODIFIER"),loginId, QueryConstants.EQUAL));
						boardLevelCriteria = boardLevelCriteria.or(failedRequestCriteria);
					}
				}
				criteria = criteria == null ? boardLevelCriteria : criteria.and(boardLevelCriteria);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return criteria;
	}
	
	
	/**
	 * Matches requests whose requester is this login.
	 */
	public static Criteria getMyRequestCriteria(Long loginId) {
		return new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"),loginId, QueryConstants.EQUAL);
	}
	
	/**
	 * Null for the admin login, which means no restriction. Otherwise a request is visible if it
	 * has no technician-mapping row, if another login is mapped with the not-assigned exclude
	 * type, if this login is mapped and not excluded, or if this login is the requester. It
	 * depends on the left join to the mapping table.
	 */
	public static Criteria getAllRequestCriteria(Long loginId) {
		if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
			return null;
		}
		
		Criteria allReqCriteria = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"),null, QueryConstants.EQUAL);
		
		Criteria assignedToEveryOneCrit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"),loginId, QueryConstants.NOT_EQUAL);
		assignedToEveryOneCrit = assignedToEveryOneCrit.and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "EXCLUDE_TYPE"),WFRuleConstants.EXCLUDED_NOT_ASSIGNED, QueryConstants.EQUAL));
		allReqCriteria = allReqCriteria.or(assignedToEveryOneCrit);
		
		Criteria assignToCriteria =  new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"),loginId, QueryConstants.EQUAL);
		assignToCriteria =  assignToCriteria.and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "EXCLUDE_TYPE"),WFRuleConstants.NOT_EXCLUDED, QueryConstants.EQUAL));
		if(allReqCriteria != null){
			allReqCriteria = allReqCriteria.or(assignToCriteria);
		}
		else{
			allReqCriteria = assignToCriteria;
		}
		allReqCriteria = allReqCriteria.or(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"),loginId, QueryConstants.EQUAL));
		return allReqCriteria;		
	} 
	/**
	 * Like the all-request criteria without the requester condition. For the admin login it is
	 * LOGIN_ID null OR not null, which accepts every row of the left-joined mapping table.
	 */
	public static Criteria getAssignedCriteria(Long loginId) {
		
		Criteria criteria = null;
		
		if(loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID)!= 0)
		{
			criteria =  new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"),null, QueryConstants.EQUAL);
			
			Criteria assignedToEveryOneCrit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"),loginId, QueryConstants.NOT_EQUAL);
			assignedToEveryOneCrit = assignedToEveryOneCrit.and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "EXCLUDE_TYPE"),WFRuleConstants.EXCLUDED_NOT_ASSIGNED, QueryConstants.EQUAL));
			criteria = criteria.or(assignedToEveryOneCrit);
			
			Criteria crit =  new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"),loginId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "EXCLUDE_TYPE"),WFRuleConstants.NOT_EXCLUDED, QueryConstants.EQUAL));
			if(criteria != null){
				criteria = criteria.or(crit);
			}
			else{
				criteria = crit;
			}
		}
		else
		{
			criteria = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"),null, QueryConstants.EQUAL);
			criteria = criteria.or(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"),null, QueryConstants.NOT_EQUAL));
		}
		
		return criteria;
	}
	
	//---------------Checks for board level criteria
	
	public static Criteria getAuthorizedBoardLevelCriteria(Long loginId)
	{
		// Null for the admin login. Otherwise each enabled board adds a filter code and a negative
		// final-stage value. For example, boards {2, 4} give the advanced filter for codes 13 and
		// 15, ORed with NEXT_WORKFLOW_STATUS IN (-2, -4). With no boards, both IN lists are empty.
		Criteria criteria = null;
		
		if( !loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
		{
			ArrayList<Long> boardIds = WorkFlowUserHandler.getEnabledBoardsForUser(loginId);
			ArrayList searchFilterList = new ArrayList();
			ArrayList finalStageFilterList = new ArrayList();
			if (boardIds.contains(2L)) {
				searchFilterList.add(13);
				finalStageFilterList.add(-2);
			}
			if (boardIds.contains(3L)) {
				searchFilterList.add(14);
				finalStageFilterList.add(-3);
			}
			if (boardIds.contains(4L)) {
				searchFilterList.add(15);
				finalStageFilterList.add(-4);
			}
			
			criteria = getAdvancedFilterCriteria(searchFilterList);
			criteria = criteria.or(new Criteria(Column.getColumn("ADSMRequests", "NEXT_WORKFLOW_STATUS"), finalStageFilterList.toArray(), QueryConstants.IN));
		}
		return criteria;	
	}
	
	/**
	 * Wraps a single code in a list for the list form.
	 */
	public static Criteria getAdvancedFilterCriteria(Integer searchFilter){
		ArrayList list = new ArrayList();
		list.add(searchFilter);
		return getAdvancedFilterCriteria(list);
	}
	
	/**
	 * Codes 4 or 13 add the reviewed status, 5 or 14 add approved, and 6 or 15 add committed.
	 * Other codes add nothing. The result is NEXT_WORKFLOW_STATUS IN the collected statuses; for
	 * example [4, 14] gives IN (reviewed, approved).
	 */
	public static Criteria getAdvancedFilterCriteria(ArrayList<Integer> searchFilterList)
	{
		Criteria filterCriteria = null;
		
		try
		{
			ArrayList searchIdList =new ArrayList();
			if(searchFilterList.contains(4) || searchFilterList.contains(13)){
				searchIdList.add(WFRuleConstants.WORKFLOW_STATUS_REVIEWED);
			}
			if(searchFilterList.contains(5) || searchFilterList.contains(14)){
				searchIdList.add(WFRuleConstants.WORKFLOW_STATUS_APPROVED);
			}
			if(searchFilterList.contains(6) || searchFilterList.contains(15)){
				searchIdList.add(WFRuleConstants.WORKFLOW_STATUS_COMMITED);
			}
			filterCriteria = new Criteria(Column.getColumn("ADSMRequests", "NEXT_WORKFLOW_STATUS"),searchIdList.toArray(), QueryConstants.IN);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return filterCriteria;
	}
	
	/**
	 * Reads the assignee audit rows of one request and puts a formatted action and time into
	 * timeVsDetails, keyed by assigned time. Two rows with the same time keep only the later one.
	 * Any exception is printed and ends the loop.
	 */
	public static void fillAssignmentAuditDetails(Long requestId, Long ruleId,Long processedCount, Long loginId, AdventNetResourceBundle rb, HashMap<Long,JSONObject> timeVsDetails) {
		try{
			String table = "WFRequestAssigneeAudit";
			Criteria crit = new Criteria(Column.getColumn(table, "REQUEST_ID"),requestId,QueryConstants.EQUAL);
			Iterator<?> it = CommonUtil.getPersistence().get(table,crit).getRows(table);
			while(it.hasNext()){
				Row row= (Row)it.next();
				JSONObject actionMap = new JSONObject();
				String auditText = "";
				Long assigneeId = (Long)row.get("LOGIN_ID");
				Properties props = HelpdeskUtil.getLoginUserDetails(assigneeId);
				String domainName = props.getProperty("LOGIN_DOMAIN_NAME");
				// For the fixed domain compared here, the display name is the user name passed
				// through the bundle. Any other domain gives the domain, a backslash and the login
				// name.
				String assignedTo = domainName.equalsIgnoreCase("ADManager Plus Authentication") ? rb.getString(HelpdeskUtil.getLoginUserName(assigneeId)) : (domainName + "\\" + props.getProperty("LOGIN_NAME"));
				
				Integer status = (Integer)row.get("WORKFLOW_STATUS");
				Long time = (Long)row.get("ASSIGNED_TIME");
				boolean isChangedBySla =(Boolean)row.get("IS_CHANGED_BY_SLA");
				// The stage the assignee was chosen for is the rule's next element after the
				// audited status. It uses the request's current processed count for every row.
				Integer nextWorkflowStatus = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement(status,processedCount);
				
				if(nextWorkflowStatus.intValue() == WorkFlowUtil.WORKFLOW_STATUS_REVIEWED){
					auditText=isChangedBySla ? "admp.workflow.view_request.wf_status.request_assigned_to_whom_for_review_by_sla" : "admp.workflow.view_request.wf_status.request_assigned_to_whom_for_review";
				} else if(nextWorkflowStatus.intValue() == WorkFlowUtil.WORKFLOW_STATUS_APPROVED){
					auditText=isChangedBySla ? "admp.workflow.view_request.wf_status.request_assigned_to_whom_for_approve_by_sla" : "admp.workflow.view_request.wf_status.request_assigned_to_whom_for_approve";
				} else if(nextWorkflowStatus.intValue() == WorkFlowUtil.WORKFLOW_STATUS_COMMITED){
					auditText=isChangedBySla ?"admp.workflow.view_request.wf_status.request_assigned_to_whom_for_execution_by_sla" : "admp.workflow.view_request.wf_status.request_assigned_to_whom_for_execution";
				}
				// The message takes two arguments, the assignee and the formatted assignment time.
				auditText =MessageFormat.format(rb.getString(auditText),assignedTo,DateTimeUtil.formatDate(time, loginId));
				actionMap.put("ACTION",auditText);
				actionMap.put("TIME", DateTimeUtil.formatDate(time, loginId));
				timeVsDetails.put(time, actionMap);
			
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same audit rows as the map form, appended to auditDetails in read order. The message names
	 * only the assignee, the time goes through the caller's formatter, and the raw milliseconds
	 * are stored under timestamp.
	 */
	public static void fillAssignmentAuditDetails(JSONArray auditDetails, Long requestId, Long ruleId,Long processedCount, Long loginId, AdventNetResourceBundle rb, Format timeFormatter) {
		try{
			String table = "WFRequestAssigneeAudit";
			Criteria crit = new Criteria(Column.getColumn(table, "REQUEST_ID"),requestId,QueryConstants.EQUAL);
			Iterator<?> it = CommonUtil.getPersistence().get(table,crit).getRows(table);
			while(it.hasNext()){
				Row row= (Row)it.next();
				JSONObject actionMap = new JSONObject();
				String auditText = "";
				Long assigneeId = (Long) row.get("LOGIN_ID");
				Properties props = HelpdeskUtil.getLoginUserDetails(assigneeId);
				String domainName = props.getProperty("LOGIN_DOMAIN_NAME");
				String assignedTo = domainName.equalsIgnoreCase("ADManager Plus Authentication") ? rb.getString(HelpdeskUtil.getLoginUserName(assigneeId)) : (domainName + "\\" + props.getProperty("LOGIN_NAME"));
				
				Integer status = (Integer) row.get("WORKFLOW_STATUS");
				Long time = (Long) row.get("ASSIGNED_TIME");
				boolean isChangedBySla =(Boolean) row.get("IS_CHANGED_BY_SLA");
				Integer nextWorkflowStatus = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement(status,processedCount);
				
				
				if(nextWorkflowStatus.equals(WorkFlowUtil.WORKFLOW_STATUS_REVIEWED)){
					auditText=isChangedBySla ? "admp.workflow.view_request.wf_status.request_assigned_for_review_by_sla" : "admp.workflow.view_request.wf_status.request_assigned_for_review";
				} else if(nextWorkflowStatus.equals(WorkFlowUtil.WORKFLOW_STATUS_APPROVED)){
					auditText=isChangedBySla ? "admp.workflow.view_request.wf_status.request_assigned_for_approve_by_sla" : "admp.workflow.view_request.wf_status.request_assigned_for_approve";
				} else if(nextWorkflowStatus.equals(WorkFlowUtil.WORKFLOW_STATUS_COMMITED)){
					auditText=isChangedBySla ? "admp.workflow.view_request.wf_status.request_assigned_for_execution_by_sla" : "admp.workflow.view_request.wf_status.request_assigned_for_execution";
				}
				auditText =MessageFormat.format(rb.getString(auditText),assignedTo);
				actionMap.put("action", rb.getString("admp.workflow.attrib_disp_name.assigned_to"));
				actionMap.put("time", timeFormatter.format(new Date(time)));
				actionMap.put("requestorName", auditText);
				actionMap.put("imgPath", "emberapp/assets/images/avatar.png");
				actionMap.put("timestamp", time);
				auditDetails.put(actionMap);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * One entry per priority-change row. The new priority number is mapped to its text and
	 * translated, and both the formatted and raw audit times are stored.
	 */
	public static void fillPriorityAuditDetails(JSONArray auditDetails, long requestId, AdventNetResourceBundle rb, Format timeFormatter) {
		try{
			String table = "WFRequestPriorityAudit";
			Criteria crit = new Criteria(Column.getColumn(table, "REQUEST_ID"),requestId,QueryConstants.EQUAL);
			Iterator<?> it = CommonUtil.getPersistence().get(table,crit).getRows(table);
			while(it.hasNext()){
				Row priorityAuditRow = (Row)it.next();
				JSONObject actionMap = new JSONObject();
				
				Long auditTime = (Long)priorityAuditRow.get("AUDIT_TIME");
				String newPriority = rb.getString(WorkFlow.getPriorityText((Integer)priorityAuditRow.get("NEW_PRIORITY")));
				String auditText = MessageFormat.format(rb.getString("admp.workflow.view_request.wf_status.priority_changed_by_sla"), newPriority);
				actionMap.put("action", rb.getString("admp.workflow.viewrequest.history.priority"));
				actionMap.put("time", timeFormatter.format(new Date(auditTime)));
				actionMap.put("requestorName", auditText);
				actionMap.put("imgPath", "emberapp/assets/images/avatar.png");
				actionMap.put("timestamp", auditTime);
				auditDetails.put(actionMap);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Lists only SLA audit rows whose EXECUTION_STATUS is 0. The casts to primitive types unbox,
	 * so a null AUDIT_TIME or LEVEL throws, and the catch prints it and ends the loop.
	 */
	public static void fillSlaAuditDetails(JSONArray auditDetails, long requestId, AdventNetResourceBundle rb, Format timeFormatter) {
		try{
			Criteria crit =new Criteria(Column.getColumn("WFRequestSLAAudit","REQUEST_ID"),requestId,QueryConstants.EQUAL);
			crit= crit.and(Column.getColumn("WFRequestSLAAudit", "EXECUTION_STATUS"),0,QueryConstants.EQUAL);
			
			Iterator<?> it = CommonUtil.getPersistence().get("WFRequestSLAAudit",crit).getRows("WFRequestSLAAudit");
			while(it.hasNext()){
				
				Row slaAuditRow = (Row)it.next();
				JSONObject actionMap = new JSONObject();
				
				long auditTime = (long)slaAuditRow.get("AUDIT_TIME");
				String slaName =  (String)slaAuditRow.get("SLA_NAME");
				int level = (int)slaAuditRow.get("LEVEL");
				// The SLA name is stored as a bundle key and translated before it fills the
				// violated message. The level number fills the triggered-level message.
				actionMap.put("action",MessageFormat.format(rb.getString("admp.workflow.viewrequest.history.sla_violated"),rb.getString(slaName)));
				actionMap.put("time", timeFormatter.format(new Date(auditTime)));
				actionMap.put("requestorName", MessageFormat.format(rb.getString("admp.workflow.view_request.wf_status.sla_level_n_triggered"), level));
				actionMap.put("imgPath", "emberapp/assets/images/avatar.png");
				actionMap.put("timestamp", auditTime);
				auditDetails.put(actionMap);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
