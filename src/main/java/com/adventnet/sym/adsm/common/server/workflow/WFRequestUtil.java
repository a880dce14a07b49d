/*
 * Static helpers that read workflow request details from persistence and count certification
 * results for a monitoring task by status. getWFRequestDomainName reads the request's mode and
 * uses it to choose the manual or auto-raised mapping tables before reading DOMAIN_NAME. The
 * four-argument getCertificationDetailsCount builds an optional search criteria and then sends the
 * count to the ACC-result query, to the assignee-macro handler, or to the generic query over
 * ADSMACCRequestStatus. Both count queries filter by task id, optional search text and an optional
 * self-certification exclusion from getPreventSelfCertifyCriteria. Apart from that routing method,
 * each method catches exceptions, prints them and returns its default value.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Optional;
import java.util.Properties;

public class WFRequestUtil  {

	public static String TASK_ACTIVITY_TYPE = "TASK_ACTIVITY";
	
	public static String TASK_OBJECT_ACTIVITY_TYPE = "TASK_OBJECT_ACTIVITY";
	
	public static String TASK_OBJECT_MODIFIED = "TASK_OBJECT_MODIFIED";
	
	public static String TASK_OBJECT_REMOVED = "TASK_OBJECT_REMOVED";
	
	public static String LAYOUT_TASK_OBJECT_MODIFIED = "LAYOUT_TASK_OBJECT_MODIFIED";
	
	public static String LAYOUT_TASK_OBJECT_DELETED = "LAYOUT_TASK_OBJECT_DELETED";
	
	public static String REQ_ROW_EDIT_ACTION_MODIFIED = "REQ_ROW_EDIT_ACTION_MODIFIED";
	
	public static String REQ_ADDITIONAL_EXE_ACTION_MODIFIED = "REQ_ADDITIONAL_EXE_ACTION_MODIFIED";
	
	public static String CVC_ROW_REMOVED = "CVC_ROW_REMOVED";
	
	/**
	 * Returns an empty string when no request matches, when no mapping row joins, or when any
	 * lookup throws.
	 */
	public static String getWFRequestDomainName(final Long requestId) {
		
		String domainName = ""; 
		try {
			final DataObject dataObject =  CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
			
			if (!dataObject.isEmpty()) {
			
					final Row wfRequestRow = dataObject.getFirstRow("ADSMRequests");
					
					final Long wfReqMode = (Long) wfRequestRow.get("REQUEST_MODE");
					
					String tableName ="AutoRaisedToRequestMap";
					
					String joinTableName = "ADSMAutoRequests";
					
					String joinColumnName = "AUTO_RAISED_ID";
					
					// The three names change together because the mapping table, the request table
					// and the shared join column must match. Any mode that isManualRequest rejects
					// keeps the auto-raised defaults.
					if(WorkFlowUtil.isManualRequest(wfReqMode)) {
						tableName ="ManualRaisedToRequestMap";
						joinTableName = "ADSMManualRequests";
						joinColumnName = "MANUAL_REQ_ID";
					}
					
					final SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable(tableName));
					
					// The join pairs the same-named column on both sides, for example
					// AUTO_RAISED_ID to AUTO_RAISED_ID.
					final Join join = new Join(tableName, joinTableName, new String[] { joinColumnName }, new String[] { joinColumnName }, Join.INNER_JOIN);
					query.addJoin(join);
					query.setCriteria(new Criteria(Column.getColumn(tableName, "REQUEST_ID"), requestId, QueryConstants.EQUAL));
					// Selecting every column loads the joined request rows into the result, which
					// the read of joinTableName below depends on.
					query.addSelectColumn(Column.getColumn(null, "*"));
					
					final DataObject reqDetailsDO = CommonUtil.getPersistence().get(query);
					
					if(!reqDetailsDO.isEmpty()) {

						// DOMAIN_NAME is read from the joined request table's row, not from the
						// mapping table. If several rows match, only the first is used.
						final Row reqDetailsRow = reqDetailsDO.getFirstRow(joinTableName);
						
						domainName = (String) reqDetailsRow.get("DOMAIN_NAME");
					}
				}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return domainName;
	}
	
	/**
	 * Looks up the first CSV-import result row for the task and returns its USER_CREATION_ID.
	 * Returns null when there is no row or the lookup throws.
	 */
	public static Long getUserCreationId(final Long reqMonitorTaskId) {
		
		Long userCreationId = null;
		
		try{
			
			final DataObject dataObject =  CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
			
			if (!dataObject.isEmpty()) {
			
					final Row row = dataObject.getFirstRow("ReqMonitorTaskCSVImportResult");
					userCreationId = (Long) row.get("USER_CREATION_ID");
				}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return userCreationId;
	}
	
	/**
	 * Despite its name, the argument is matched against REQ_MONITOR_TASK_ID. The method returns
	 * that task's REQUEST_ACTION, or null when the task is missing or on error.
	 */
	public static Long getRequestActionId(Long taskDetailsId) {
		
		Long wfRequestActionid = null;
		
		try{
			
			final Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), taskDetailsId, QueryConstants.EQUAL);
			
			final DataObject dataObject =  CommonUtil.getPersistence().get("ADSMReqMonitorTask", criteria);
			
			if (!dataObject.isEmpty()) {
			
					final Row row = dataObject.getFirstRow("ADSMReqMonitorTask");
					
					wfRequestActionid = (Long) row.get("REQUEST_ACTION");
				}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return  wfRequestActionid;
	}
	
public static HashMap<String,Integer> getCertificationDetailsCount(Long loginId, boolean preventSelfCertify, String searchText, WFTask wfTask) {
		
		// The macro hash supplies both IS_ASSIGNED_BY_MACRO, which picks the filtering path, and
		// the MACRO text passed on to the handlers.
		Hashtable macroHash = com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil.getMacroBasedTechnicianHash(wfTask.getRequestId(),loginId);	
		Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");
		
		ArrayList<String> tablesToJoin = new ArrayList<>();
		Criteria columnSearchCriteria = null;
		// Null or empty search text leaves columnSearchCriteria null, so no search filter is
		// applied anywhere downstream.
		if(searchText != null && !searchText.isEmpty()){
			
			// searchCriteria also fills tablesToJoin with the tables its columns need. Only the
			// ACC-result path reads that list.
			columnSearchCriteria = WorkFlowUtil.searchCriteria(wfTask.getColumnList(), tablesToJoin, searchText);
		}
		
		if(wfTask.isACCTaskResultFlow()) {
			// The ACC path takes the macro text directly, which may be null, and applies it as a
			// criteria itself instead of checking IS_ASSIGNED_BY_MACRO.
			return  getACCResultCertificationDetailsCount(loginId, preventSelfCertify, columnSearchCriteria,(String) macroHash.get("MACRO"),wfTask,tablesToJoin);
		}
		else{
				
			if(isMacroBasedTechnician ){
				
				// A macro-assigned technician first gets the handler's own counts. A null or empty
				// map falls through to the generic query, still with the macro flag set.
				HashMap<String,Integer>  individualStaus = WFAssigneeMacroHandler.getCertificationDetailsCount((String) macroHash.get("MACRO"), wfTask.getRequestId(), wfTask.getReqMonitorTaskId() , loginId, preventSelfCertify);
				if(individualStaus != null && !individualStaus.isEmpty()){
					return individualStaus;
				}
			}
			
			return getCertificationDetailsCount(loginId,isMacroBasedTechnician, preventSelfCertify, columnSearchCriteria, wfTask);
		}
	}
	
	/**
	 * Builds a subquery of result-detail UNIQUE_IDs for the task and counts the status rows whose
	 * TASK_RESULT_DETAILS_ID is in that set. If the query throws before the final puts, the map
	 * comes back empty.
	 */
	public static HashMap<String,Integer> getCertificationDetailsCount(Long loginId,boolean isMacroBasedTechnician, boolean preventSelfCertify, Criteria columnSearchCriteria, WFTask wfTask) {
		HashMap<String,Integer> statusDetails = new HashMap<>();
		int pendingCount = 0,approvedCount = 0,revokedCount = 0;
		
		try {
			
			final SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMACCRequestStatus"));
			final SelectQuery subQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), wfTask.getReqMonitorTaskId(), QueryConstants.EQUAL);
			String detailsTable = null;
			// For macro-assigned technicians, only result rows mapped to this login through the
			// manager mapping table are counted.
			if(isMacroBasedTechnician) {
				subQuery.addJoin(new Join("ReqMonitorTaskResultDetails", "ReqMonitorTaskResultManagerMapping", new String[]{"UNIQUE_ID"}, new String[] {"REQ_MONITOR_TASK_RESULT_ID"},Join.INNER_JOIN));
				criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultManagerMapping", "LOGIN_ID"),loginId,QueryConstants.EQUAL));
			}
			// The object details table is joined only when a search or the self-certification
			// filter needs its columns. Otherwise detailsTable stays null.
			if((columnSearchCriteria != null) || preventSelfCertify )  {
				if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(wfTask.getRequestActionId()) || com.adventnet.sym.adsm.common.server.acc.ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(wfTask.getRequestActionId()))
				{
					if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(wfTask.getRequestActionId())|| com.adventnet.sym.adsm.common.server.acc.ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(wfTask.getRequestActionId())) {
						detailsTable = "O365Groups";
					}
					else{
						detailsTable = "O365Users";
					}
				}
				else {
					// Actions outside the O365 id sets take their details table from the request
					// itself.
					detailsTable = WorkFlowUtil.getDetailsTableName(wfTask.getRequestId());
				}
				
				// The join key depends on the table. For example, an O365 user action joins
				// OBJECT_GUID to O365Users.OBJECT_ID, and a details table named by the request
				// keeps OBJECT_GUID on both sides.
				String key = "OBJECT_GUID";
				if(detailsTable.equalsIgnoreCase("O365Users"))
				{
					key = "OBJECT_ID";
				}
				else if(detailsTable.equalsIgnoreCase("O365Groups"))
				{
					key ="GROUP_ID";
				}
				
				subQuery.addJoin(new Join("ReqMonitorTaskResultDetails",detailsTable,new String[] { "OBJECT_GUID" }, new String[] { key }, Join.INNER_JOIN));
				criteria = criteria.and(columnSearchCriteria);
			}
			
			if(preventSelfCertify) {
				// detailsTable is set here, because the block above always runs when
				// preventSelfCertify is true. The false flag selects the non-ACC table and column.
				Criteria preventSelfCrit = getPreventSelfCertifyCriteria(detailsTable, loginId, false);
				if(preventSelfCrit != null) {
					criteria = criteria.and(preventSelfCrit);
				}
			}
			
			subQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "UNIQUE_ID"));
			subQuery.setCriteria(criteria);
			// The outer query holds only the IN test against the derived column. All task, search,
			// macro and self filters sit inside the subquery.
			query.setCriteria(new Criteria(Column.getColumn("ADSMACCRequestStatus", "TASK_RESULT_DETAILS_ID"), new DerivedColumn("UNIQUE_ID",subQuery), QueryConstants.IN));
			query.addSelectColumn(Column.getColumn("ADSMACCRequestStatus", "CERT_STATUS_ID"));
			query.addSelectColumn(Column.getColumn("ADSMACCRequestStatus", "CERTIFICATION_STATUS"));
			
			final DataObject dataObject = CommonUtil.getPersistence().get(query);
			
			final Iterator iterator = dataObject.getRows("ADSMACCRequestStatus");
			while (iterator.hasNext()) {
				final Row row = (Row) iterator.next();
				final Integer status = (Integer) row.get("CERTIFICATION_STATUS");
				// Status 0 counts as pending, 1 as approved and 2 as revoked. Any other value is
				// ignored.
				if (status.equals(0))
				{
					pendingCount += 1;
				}
				else if (status.equals(1))
				{
					approvedCount += 1;
				}
				else if (status.equals(2))
				{
					revokedCount += 1;
				}
			}
			
			// On success all three keys are present, with zeros when no rows matched.
			statusDetails.put("Approved",approvedCount);
			statusDetails.put("Revoked", revokedCount);
			statusDetails.put("Pending", pendingCount);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		return statusDetails;
	}
	
	
	/**
	 * Counts rows in the ACC task-result table directly, joined to the object details table, with
	 * search, self-certification and macro criteria applied to the same query.
	 */
	public static HashMap<String, Integer> getACCResultCertificationDetailsCount(Long loginId, boolean preventSelfCertify, Criteria columnSearchCriteria, String macro, WFTask wfTask,
			ArrayList<String> tablesToJoin) {
		
		HashMap<String, Integer> statusDetails = new HashMap<String,Integer>();
		
		try {
			String detailsTableName = null;
			String key = "OBJECT_GUID";
			// For O365 actions both the table and the key change. Any other action keeps the
			// default OBJECT_GUID key against the table named by the request.
			if (Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(wfTask.getRequestActionId()) || com.adventnet.sym.adsm.common.server.acc.ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(wfTask.getRequestActionId())) {
				if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(wfTask.getRequestActionId()) || com.adventnet.sym.adsm.common.server.acc.ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(wfTask.getRequestActionId())) {
					detailsTableName = "O365Groups";
					key = "GROUP_ID";
				} 
				else {
					detailsTableName = "O365Users";
					key = "OBJECT_ID";
				}
			}
			else {
				detailsTableName = WorkFlowUtil.getDetailsTableName(wfTask.getRequestId());
				
			}
			
			int pendingCount = 0, approvedCount = 0, revokedCount = 0;
			
			final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable(com.adventnet.sym.adsm.common.server.acc.ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE));
			final Join join = new Join(com.adventnet.sym.adsm.common.server.acc.ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, detailsTableName,
					new String[] { com.adventnet.sym.adsm.common.server.acc.ACCConstants.OBJECT_ID },
					new String[] { key }, Join.INNER_JOIN);
			
			selectQuery.addJoin(join);
			
			selectQuery.addSelectColumn(Column.getColumn(com.adventnet.sym.adsm.common.server.acc.ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(com.adventnet.sym.adsm.common.server.acc.ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, com.adventnet.sym.adsm.common.server.acc.ACCConstants.CERTIFICATION_STATUS));
			
			// Extra search tables are joined on RESOURCE_ID to OBJECT_ID. The result table and the
			// details table are skipped because they are already part of the query.
			for(final String tableName : tablesToJoin){
				if(!(tableName.equalsIgnoreCase(com.adventnet.sym.adsm.common.server.acc.ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE)) && !(tableName.equalsIgnoreCase(detailsTableName))){
					selectQuery.addJoin(
				 			new Join(Table.getTable(com.adventnet.sym.adsm.common.server.acc.ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE), 
				 					Table.getTable(tableName), 
				 					new String[]{com.adventnet.sym.adsm.common.server.acc.ACCConstants.RESOURCE_ID}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN)
				 	);
				}
			}
			
			Criteria criteria = new Criteria(Column.getColumn(com.adventnet.sym.adsm.common.server.acc.ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), wfTask.getReqMonitorTaskId(), QueryConstants.EQUAL);
			if(columnSearchCriteria != null){
				criteria = criteria.and(columnSearchCriteria);
			}

			if(preventSelfCertify) {
				Criteria preventSelfCrit = getPreventSelfCertifyCriteria(detailsTableName, loginId, true);
				if(preventSelfCrit != null) {
					criteria = criteria.and(preventSelfCrit);
				}
			}
			
			// A non-null macro adds the handler's technician criteria, restricting the count to
			// objects assigned to this login.
			if(macro!=null) {
				criteria = criteria.and(WFAssigneeMacroHandler.getCriteriaForTechnician(macro, wfTask.getRequestId(), wfTask.getReqMonitorTaskId() , loginId,true));
			}
			
			selectQuery.setCriteria(criteria);
			
			final DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// Unlike the generic count, no matching rows returns a map with no keys rather than
			// zero counts.
			if(dataObject.isEmpty()){
				return statusDetails;
			}
			
			final Iterator iterator = dataObject.getRows(com.adventnet.sym.adsm.common.server.acc.ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
			while (iterator.hasNext()) {
				final Row row = (Row) iterator.next();
				final Integer status = (Integer) row.get("CERTIFICATION_STATUS");
				// Pending is the literal 0, while approved and revoked compare against the ACC
				// status constants.
				if (status.equals(0))
				{
					pendingCount += 1;
				}
				else if (status.equals(com.adventnet.sym.adsm.common.server.acc.ACCConstants.APPROVED_STATUS))
				{
					approvedCount += 1;
				}
				else if (status.equals(com.adventnet.sym.adsm.common.server.acc.ACCConstants.REVOKED_STATUS))
				{
					revokedCount += 1;
				}
			}
			
			statusDetails.put("Approved",approvedCount);
			statusDetails.put("Revoked", revokedCount);
			statusDetails.put("Pending", pendingCount);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return statusDetails;
	}
	
	/**
	 * Returns a NOT_EQUAL criteria that excludes the technician's own object from certification.
	 * It returns null for the admin login, for any other details table, or when an O365 id cannot
	 * be resolved, and both callers skip a null result.
	 */
	public static Criteria getPreventSelfCertifyCriteria(String detailsTable, Long loginId, boolean isACCResultFlow) {
		Criteria criteria = null;
		try {
			if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
				return criteria;
			}
			// The ACC flow filters the ACC result table's object column, and the generic flow
			// filters ReqMonitorTaskResultDetails.OBJECT_GUID.
			String wfTableName = isACCResultFlow ? com.adventnet.sym.adsm.common.server.acc.ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE : "ReqMonitorTaskResultDetails";
			String wfColumnName = isACCResultFlow ? com.adventnet.sym.adsm.common.server.acc.ACCConstants.OBJECT_ID : "OBJECT_GUID";
			
			if(detailsTable.equalsIgnoreCase("ADSMUserGeneralDetails")) {
				// For directory users, the technician's own GUID is compared directly with the
				// stored object column.
				String objectGUID = HelpdeskUtil.getGuidForTechnician(loginId);
				criteria = new Criteria(Column.getColumn(wfTableName, wfColumnName), objectGUID, QueryConstants.NOT_EQUAL);
			}
			else if(detailsTable.equalsIgnoreCase("O365Users")) {
				// For O365 users, the technician's GUID is resolved to an O365 object id in
				// several steps: domain, then tenant configuration, then source anchor, then
				// object id. Any missing step leaves the criteria null.
				String objectGUID = HelpdeskUtil.getGUIDFromLoginId(loginId);
				String domainName = HDTDomainHandler.getUserDomainDetails(loginId).getProperty("DOMAIN_NAME");
				Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName, loginId);
				if(o365ConfigProp != null) {
					String tenantId = o365ConfigProp.getProperty("username");
					// A null anchor map becomes an empty map, so both reads below yield null and
					// no criteria is built.
					HashMap sourceAnchorValueMap = Optional.ofNullable(O365Util.getSourceAnchorValue(objectGUID, tenantId)).orElse(new HashMap<>());
					String sourceAnchorValue = (String) sourceAnchorValueMap.get("sourceAnchorValue");
					Boolean isGUIDValue = (Boolean) sourceAnchorValueMap.get("isGUIDValue");
					if(sourceAnchorValue != null && !sourceAnchorValue.isEmpty()) {
						// The anchor value and its GUID flag are exchanged for the tenant's O365
						// object id, which is the value the O365Users join key holds.
						String o365UserObjectId = O365RestAPIExecutor.getO365IDFromImmutableId(tenantId, sourceAnchorValue, isGUIDValue);
						if(o365UserObjectId != null && !o365UserObjectId.isEmpty()) {
							criteria = new Criteria(Column.getColumn(wfTableName, wfColumnName), o365UserObjectId, QueryConstants.NOT_EQUAL);
						}
					}
				}	
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return criteria;
	}
}
