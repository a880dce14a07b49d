/*
 * Resolves the owners (managers) of the groups named in a workflow monitor task's inputs, assigns
 * each owner the resources they must certify, and tracks each owner's certification verdicts.
 * populate() builds the owner mapping once and returns the technicians still to validate, or the
 * admin login when none are left. The mapping rows held in the inherited macroConfDataObj are
 * shared state: getObjectManagerMapping replaces and persists them, and the technician-view,
 * revoke and reject methods later filter them in memory. Per-owner verdicts go to
 * ReqMonitorACCIndividualStatus through updateCertificationStatus and are read back by
 * getInduvidualACCStatus and getCertificationDetailsCount. removeRejectedObjects deletes inputs an
 * owner rejected and then prunes the linked result and access-certification rows.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ResourceOwnerMacro extends WFAbstractMacro{
	
	public ResourceOwnerMacro(Long requestId,Long reqMonitorTaskId) {
		
		// Passes the resource-owner macro type and two table names to the superclass; the methods
		// below reach those tables only through getTableName() and getParentTableName().
		super(requestId,reqMonitorTaskId,WFAssigneeMacroHandler.RESOURCE_OWNER_MACRO,"ReqMonitorTaskMultiInputManagerMapping","ReqMonitorTaskMultiInput");
	}

	@Override
	public ArrayList populate() {
		
		// On later calls the mapping already exists, so only the status column is reset and the
		// manager lookup is not repeated.
		if(isDataPopulated()){
			
			clearStatusColumn();
		}else{
			// Picks the multi-owner path when the task's request action is one of the O365
			// multi-resource-owner actions; every other action maps each group to its single
			// managed-by DN.
			if(ACCConstants.O365_ACC_MULTI_RESOURCE_OWNER_WF_ACTION_IDS.contains(WorkFlowUtil.getRequestActionId(getReqMonitorTaskId()))){
				ArrayList objectGuidList = copyObjectDetails();
				Hashtable guidVsManagers = WFAssigneeMacroUtil.getGroupManagersDetails(objectGuidList,getReqMonitorTaskId());
				fillMultiManagersDetails(guidVsManagers,true);
			}else{
				Hashtable objectVsManagerDN = getObjectManagerMapping();
				fillManagerDetails(objectVsManagerDN);		
			}
			// Set only after the mapping is filled, so the next populate() call takes the branch
			// that merely clears the status column.
			setIsDataPopulated(Boolean.TRUE);	
		}
		ArrayList yetToValidateTechnicians = getYetToValidateTechnicians();
		// An empty result would leave the task with no assignee, so the admin login id is returned
		// as the sole validator instead.
		if(yetToValidateTechnicians.size() == 0){
			yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
		}
		return yetToValidateTechnicians;
	}
	
	public ArrayList copyObjectDetails(){
		
		ArrayList objectGuidList = new ArrayList();
		return objectGuidList;
	}

	
	/**
	 * Inverts group-to-manager data into manager DN to list of group GUIDs. Example: group A owned
	 * by M1 and M2 and group B owned by M1 gives {M1=[A,B], M2=[A]}. Any exception is printed and
	 * the map built so far is returned.
	 */
	public Hashtable<String, ArrayList<String>> getManagerVsGuid() {
		
		Hashtable<String, ArrayList<String>> managerDnVsGuid = new Hashtable<String, ArrayList<String>>();
		
		try{
			Connection con = null;
			DataSet dataSet = null;
			ArrayList<String> idList = null;
			try {
				
				// GUIDs of every parent-table row for this task; only the group-manager branch
				// below uses them.
				ArrayList objectGuidList = new ArrayList();
				String tableName          =  getParentTableName();
				Long reqMonitorTaskId     =  getReqMonitorTaskId();
				DataObject dataObj        =  CommonUtil.getPersistence().get(tableName,new Criteria(Column.getColumn(tableName,"REQ_MONITOR_TASK_ID"),reqMonitorTaskId,QueryConstants.EQUAL));
				Iterator tableRows        =  dataObj.getRows(tableName);
				while(tableRows.hasNext()){
					Row tableRow       =  (Row)tableRows.next();
					String objectGuid  =  (String)tableRow.get("OBJECT_GUID");
					objectGuidList.add(objectGuid);
				}
				// O365 group-management and group-revoke actions take owners from the
				// group-managers lookup, which can list several managers per group; other actions
				// read a single MANAGED_BY_DN per row from the SQL query.
				if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(WorkFlowUtil.getRequestActionId(getReqMonitorTaskId())) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(WorkFlowUtil.getRequestActionId(getReqMonitorTaskId()))){
					Hashtable guidVsManagers = WFAssigneeMacroUtil.getGroupManagersDetails(objectGuidList,getReqMonitorTaskId());
					Set<Object> guidSet = guidVsManagers.keySet();
					for(Object guid : guidSet){
						ArrayList<HashMap<String,String>> managerDetails = (ArrayList<HashMap<String, String>>) guidVsManagers.get(guid);
						for(HashMap<String,String> managerDetail : managerDetails){
							String managerDN  = managerDetail.get("DISTINGUISHED_NAME");
							// Null, empty and "-" DNs mean no owner, so those groups are left out
							// of the map entirely.
							if(managerDN != null && !managerDN.equals("") && !managerDN.equals("-")){
								// The fresh list is kept only for a DN not seen before; for a
								// known DN the stored list is reused and put back, so GUIDs
								// accumulate under one key.
								idList = new ArrayList();
								if(managerDnVsGuid.containsKey(managerDN)){
								   idList = managerDnVsGuid.get(managerDN);
								}
								idList.add(guid.toString());
								managerDnVsGuid.put(managerDN, idList);
							}
						}
					}
				}else{
					// Only this branch opens a connection and data set; in the other branch both
					// stay null when the finally block closes them.
					RelationalAPI relAPI = RelationalAPI.getInstance();
					con = relAPI.getConnection();
					com.adventnet.ds.query.SelectQuery selectQuery =  getSelectQueryForMangerDetails();
					dataSet  =  relAPI.executeQuery(selectQuery, con);
					String guid	 = null;	
					while(dataSet.next()){
						guid 		   = (String) dataSet.getValue("OBJECT_GUID");	
						String managerDN = (String)dataSet.getValue("MANAGED_BY_DN");
						if(managerDN != null && !managerDN.equals("") && !managerDN.equals("-")){
							idList		= new ArrayList();
							if(managerDnVsGuid.containsKey(managerDN)){
							   idList = managerDnVsGuid.get(managerDN);
							}
							idList.add(guid);
							managerDnVsGuid.put(managerDN, idList);
						}
					}
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// Runs whether or not the query succeeded so the connection is released.
				DBUtil.closeDataSetAndConnection(dataSet,con); 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return managerDnVsGuid;
	}


	/**
	 * Column that identifies an object in this macro's input and mapping rows.
	 */
	@Override
	public String getObjectColumn() {
		return "OBJECT_GUID";
	}


	/**
	 * Builds an IN criteria on ReqMonitorTaskMultiInput.SERVER_VALUE from the server values of
	 * every cached mapping row owned by loginId. It reads macroConfDataObj, so the mapping must
	 * already be loaded; on an exception it returns null.
	 */
	public Criteria getRevokeObjCriteria(Long loginId) {
		
		Criteria criteria = null;
		try{
			ArrayList<String> serverVals = new ArrayList<String>();
			Criteria crit = new Criteria(Column.getColumn(getTableName(),"LOGIN_ID"),loginId,QueryConstants.EQUAL);
			Iterator it = macroConfDataObj.getRows(getTableName(),crit);
			while(it.hasNext()){
				Row row = (Row)it.next();
				String  serverVal    = (String)row.get("SERVER_VALUE");
				serverVals.add(serverVal);
			}
			criteria = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput","SERVER_VALUE"),serverVals.toArray(),QueryConstants.IN);
		}catch(Exception e){
			e.printStackTrace();
		}
		return criteria;
	}
	
	/**
	 * Maps each resource GUID to the certification status given by the specified manager; resources only certified by other managers are reported as pending.
	 * @param loginId
	 * @return macroACCStatus
	 */
	public Hashtable<String,Integer> getInduvidualACCStatus(Long loginId){
		
		Hashtable<String,Integer> macroACCStatus = new Hashtable<String,Integer>();
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorACCIndividualStatus"));
			// The inner join keeps only status rows that have a mapping row, and the criteria
			// narrows them to this task.
			selectQuery.addJoin(new Join(Table.getTable("ReqMonitorACCIndividualStatus"),Table.getTable(getTableName()),new String[]{"REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"},new String[]{"REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"},Join.INNER_JOIN));
			Criteria criteria =  new Criteria(Column.getColumn(getTableName(),"REQ_MONITOR_TASK_ID"),getReqMonitorTaskId(),QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorACCIndividualStatus", "CERTIFICATION_STATUS"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorACCIndividualStatus", "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorACCIndividualStatus", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorACCIndividualStatus", "REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"));
			selectQuery.addSelectColumn(Column.getColumn(getTableName(), "LOGIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn(getTableName(), "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(getTableName(), "REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"));
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			Iterator it = dataObj.getRows("ReqMonitorACCIndividualStatus");
			while(it.hasNext()){
				Row row = (Row)it.next();
				Long inputId =  (Long)row.get("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID");
				// The joined mapping row for the same multi-input id tells which manager recorded
				// this status.
				Row inputRow =  dataObj.getRow(getTableName(),new Criteria(Column.getColumn(getTableName(),"REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"),inputId,QueryConstants.EQUAL));
				Long managerLoginId  =  (Long)inputRow.get("LOGIN_ID");
				String guid  =  (String)row.get("OBJECT_GUID");
				// The requested manager's own verdict always wins. Another manager's row only
				// fills in PENDING when the GUID has no entry yet, so an own verdict read first is
				// never overwritten and a PENDING read first is replaced when the own row arrives.
				if(managerLoginId.equals(loginId)){
					macroACCStatus.put(guid, Integer.parseInt(row.get("CERTIFICATION_STATUS").toString()));
				}else{
					if(!macroACCStatus.containsKey(guid)){
						macroACCStatus.put(guid, ACCConstants.PENDING_STATUS);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return macroACCStatus;
	}

	/**
	 * Replaces the stored verdict of one manager for the given GUIDs. A loginId of 0 means every
	 * manager of this task: their existing verdicts for those GUIDs are deleted and nothing new is
	 * written. Exceptions are printed and swallowed.
	 */
	public void updateCertificationStatus(Long loginId,Integer certificationStatus,ArrayList<String> guids){
		
		try{
			ArrayList<Long> inputIds = new ArrayList<Long>();
			//first get all the input Ids of the given user
			Criteria criteria =  new Criteria(Column.getColumn(getTableName(), "REQ_MONITOR_TASK_ID"),getReqMonitorTaskId(),QueryConstants.EQUAL);
			// Adding the LOGIN_ID filter only for a real login is what lets 0 select all managers'
			// multi-input ids.
			if(!loginId.equals(0l)){
				criteria =  criteria.and(new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"),loginId,QueryConstants.EQUAL));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(getTableName(),criteria);
			Iterator it = dataObj.getRows(getTableName());
			while(it.hasNext()){
				Row row = (Row)it.next();
				inputIds.add((Long)row.get("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"));
			}
			//first delete the existing status for the user for all the inputIds
			Criteria deleteCrit  =  new Criteria(Column.getColumn("ReqMonitorACCIndividualStatus","REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"),inputIds.toArray(),QueryConstants.IN);
			deleteCrit =  deleteCrit.and(new Criteria(Column.getColumn("ReqMonitorACCIndividualStatus","REQ_MONITOR_TASK_ID"),getReqMonitorTaskId(),QueryConstants.EQUAL));
			deleteCrit =  deleteCrit.and(new Criteria(Column.getColumn("ReqMonitorACCIndividualStatus","OBJECT_GUID"),guids.toArray(),QueryConstants.IN));
			// Deleting before adding keeps at most one status row per multi-input id and GUID
			// pair, even when the same verdict is saved twice.
			CommonUtil.getPersistence().delete(deleteCrit);
			//a specific user was given, so add the new status
			if(!loginId.equals(0l)){
				DataObject addDo =  CommonUtil.getPersistence().constructDataObject();
				// One row is written for every pair: 2 multi-input ids and 3 GUIDs give 6 new
				// status rows.
				for(Long inputId : inputIds){
					for(String guid : guids){
						Row statusRow =  new Row("ReqMonitorACCIndividualStatus");
						statusRow.set("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID", inputId);
						statusRow.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
						statusRow.set("OBJECT_GUID", guid);
						statusRow.set("CERTIFICATION_STATUS", certificationStatus);
						addDo.addRow(statusRow);
					}
				}
				CommonUtil.getPersistence().add(addDo);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the criteria that limits a technician's view to the members of the groups they own;
	 * the admin gets null, meaning no restriction. Groups the technician has already validated are
	 * preferred; only when there are none does it fall back to unvalidated groups still awaiting
	 * validation. It reads the cached mapping rows in macroConfDataObj.
	 */
	@Override
	public Criteria getCriteriaForTechnician(Long loginId){
		Criteria crit = null;
		ArrayList idList = new ArrayList();
		ArrayList<String> guids = new ArrayList<String>();
		if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
			return crit;
		}
		try{
			crit = new Criteria(Column.getColumn(getTableName(),"LOGIN_ID"),loginId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(getTableName(),"VALIDATION_STATUS"),null,QueryConstants.NOT_EQUAL));
			Iterator it = macroConfDataObj.getRows(getTableName(), crit);
			while(it.hasNext()){
				Row row = (Row)it.next();
				String objectGuid = (String)row.get("OBJECT_GUID");
				Long resultId  =  (Long)row.get("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID");
				// Deduplicates by multi-input id; a group GUID is recorded once per distinct
				// mapping row.
				if(!idList.contains(resultId)){
					idList.add(resultId);
					guids.add(objectGuid);
				}
			}
			// Fallback pass: rows with no VALIDATION_STATUS are accepted only if their GUID is
			// still in the yet-to-validate list.
			if(idList.size() == 0){
				ArrayList<Object> yetToValidateObjects = getYetToValidateObjects();
				crit = new Criteria(Column.getColumn(getTableName(),"LOGIN_ID"),loginId,QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn(getTableName(),"VALIDATION_STATUS"),null,QueryConstants.EQUAL));
				it = macroConfDataObj.getRows(getTableName(),crit);
				while(it.hasNext()){
					Row row = (Row)it.next();
					String objectGuid = (String)row.get("OBJECT_GUID");
					Long resultId  =  (Long)row.get("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID");
					if(!idList.contains(resultId) && yetToValidateObjects.contains(objectGuid)){
						guids.add(objectGuid);
						idList.add(resultId);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Group GUIDs are expanded to their member GUIDs, so the criteria filters the task result
		// rows of individual members rather than the groups themselves.
		if(idList.size() > 0){
			String detailsTable = WorkFlowUtil.getDetailsTableName(getRequestId());
			ArrayList<String> memberGuids = WFAssigneeMacroUtil.getMembersGuids(getReqMonitorTaskId(),detailsTable,guids);
			crit = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails","OBJECT_GUID"),memberGuids.toArray(),QueryConstants.IN);
		}else{
			// With no owned groups the criteria compares the parent table's OBJECT_GUID with null
			// instead of filtering by member GUIDs.
			crit =   new Criteria(Column.getColumn(getParentTableName(), "OBJECT_GUID"), null, QueryConstants.EQUAL);
		}
		return crit;
	}

	/**
	 * Same two-pass choice of groups as getCriteriaForTechnician, but returns member GUIDs each
	 * mapped to a count of 0. The admin receives the validated-count table unchanged.
	 */
	@Override
	public Hashtable getObjectsForTechnician(Long loginId) {
		Hashtable guidVsCount = new Hashtable();
		Hashtable validatedCountHash =  getValidatedCountHash();
		String detailsTableName =  WorkFlowUtil.getDetailsTableName(getRequestId());
		if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
			return validatedCountHash;
		}
		try{
			ArrayList<Object> guidList = getYetToValidateObjects();
			ArrayList<String> resourceGuids = new  ArrayList<String>();
			Criteria crit = new Criteria(Column.getColumn(getTableName(),"LOGIN_ID"),loginId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(getTableName(),"VALIDATION_STATUS"),null,QueryConstants.NOT_EQUAL));
			Iterator it = macroConfDataObj.getRows(getTableName(), crit);
			while(it.hasNext()){
				Row row = (Row)it.next();
				String objectGuid = (String)row.get("OBJECT_GUID");
				// Deduplicates by GUID here, unlike getCriteriaForTechnician which deduplicates by
				// multi-input id.
				if(!resourceGuids.contains(objectGuid)){
					resourceGuids.add(objectGuid);
				}
			}
			if(resourceGuids.size() == 0){
				crit = new Criteria(Column.getColumn(getTableName(),"LOGIN_ID"),loginId,QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn(getTableName(),"VALIDATION_STATUS"),null,QueryConstants.EQUAL));
				it = macroConfDataObj.getRows(getTableName(),crit);
				while(it.hasNext()){
					Row row = (Row)it.next();
					String objectGuid = (String)row.get("OBJECT_GUID");
					// In the fallback pass a group counts only while it is still awaiting
					// validation.
					if(guidList.contains(objectGuid) && !resourceGuids.contains(objectGuid)){
						resourceGuids.add(objectGuid);
					}
				}
			}
			ArrayList<String> memberGuids = WFAssigneeMacroUtil.getMembersGuids(getReqMonitorTaskId(),detailsTableName,resourceGuids);
			for(String objectGuid : memberGuids){
				guidVsCount.put(objectGuid, 0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return guidVsCount;
	}
	
	/**
	 * Removes the results/objects those rejected by managers in multi input case.
	 */
	@Override
	public Boolean removeRejectedObjects() {
		
		try{
			// Keyed by manager login, each value holding the multi-input ids that manager
			// rejected.
			Hashtable<Long,ArrayList> rejectedHash  =  getRejectedObjects();
			Set<Long> keys = rejectedHash.keySet();
			ArrayList allUniqIds =  new ArrayList();
			for(Long key : keys){
				allUniqIds.addAll(rejectedHash.get(key));
			}
			// Server values are read before the loop deletes the parent rows they come from;
			// afterwards the lookup would find nothing.
			ArrayList<String> removeSids = getServerValuesFromUniqIds(allUniqIds);
			Iterator<Long> itr = keys.iterator();
			String comments  =  "admp.workflow.assignee_macro.reject_comment";
			BusinessWorkflowRule businessWorkflowRule = getBusinessWorkflowRule();
			// Audit entries are recorded against the previous workflow element of the current
			// status.
			Integer wfStatus  =  businessWorkflowRule.getPrevWFElementId(getWfStatus());
			while(itr.hasNext()){
				Long loginId = itr.next();
				// The reject comment is localized with each manager's own resource bundle.
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
				ArrayList uniqueIdList  =  rejectedHash.get(loginId);
				// The rejected multi-input ids are used as UNIQUE_ID values of the parent table,
				// so these rows are deleted from it.
				Criteria criteria = new Criteria(Column.getColumn(getParentTableName(),"UNIQUE_ID"),uniqueIdList.toArray(),QueryConstants.IN);
				CommonUtil.getPersistence().delete(criteria);
				// Reads GUIDs from the cached macroConfDataObj, so it still resolves them after
				// the database rows are gone.
				WFTaskAuditActivities.updateManagerAuditActivities(loginId,getReqMonitorTaskId(),wfStatus,getGuidsForIdList(uniqueIdList),rb.getString(comments),Boolean.TRUE);
			}
			// Access-certification cleanup runs only when at least one rejected input had a server
			// value.
			if(!removeSids.isEmpty()){
				updateACCRejectRequestStatus(removeSids);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// Any failure returns FALSE; deletions done before the failure stay in place.
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Resolves multi-input ids to OBJECT_GUIDs by filtering the cached mapping rows in memory, not
	 * the database; ids with no cached row add nothing.
	 */
	public ArrayList getGuidsForIdList(ArrayList idList){
		
		ArrayList guidList = new ArrayList();
		try{
			Criteria crit = new Criteria(Column.getColumn(getTableName(),"REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"),idList.toArray(),QueryConstants.IN);
			Iterator it = macroConfDataObj.getRows(getTableName(),crit);
			while(it.hasNext()){
				Row row = (Row)it.next();
				String objectGuid = (String)row.get("OBJECT_GUID");
				guidList.add(objectGuid);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return guidList;
	}
	
	@Override
	public Hashtable<Long,ArrayList> getRejectedObjects(){
		Hashtable<Long,ArrayList> rejectedHash  =  new Hashtable<Long,ArrayList>();
		try{
			Criteria crit = new Criteria(Column.getColumn(getTableName(),"VALIDATION_STATUS"),Boolean.FALSE,QueryConstants.EQUAL);
			Iterator it = macroConfDataObj.getRows(getTableName(),crit);
			while(it.hasNext()){
				Row row =  (Row)it.next();
				Long taskMultipleInputID  = (Long)row.get("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID");
				Long loginId = (Long)row.get("LOGIN_ID");
				ArrayList multiInputIdList = rejectedHash.get(loginId);
				if(multiInputIdList == null){
					multiInputIdList = new ArrayList();
					rejectedHash.put(loginId,multiInputIdList);
				}
				multiInputIdList.add(taskMultipleInputID);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return rejectedHash;
	}
	
    /**
     * Looks up parent rows whose UNIQUE_ID is among uniqIds and returns their SERVER_VALUEs in
     * result order.
     */
    public ArrayList<String> getServerValuesFromUniqIds(ArrayList uniqIds){
    	ArrayList<String> serverVals  =  new ArrayList<String>();
		try{
			DataObject dataObj =  CommonUtil.getPersistence().get(getParentTableName(),new Criteria(Column.getColumn(getParentTableName(),"UNIQUE_ID"),uniqIds.toArray(),QueryConstants.IN));
			Iterator it  = dataObj.getRows(getParentTableName());
			while(it.hasNext()){
				Row row = (Row)it.next();
				serverVals.add((String)row.get("SERVER_VALUE"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return serverVals;
	} 
 
    
    /**
     * Prunes the task's results after rejections. It is called after the rejected parent rows are
     * deleted, so the member list computed first reflects only the groups that remain.
     */
    public void updateACCRejectRequestStatus(ArrayList<String> removeSids){
    	try{
    		//first delete in ReqMonitorTaskResultDetails
    		ArrayList<String> currentResultGuids =  getCurrentMemberDetails();
    		Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails","REQ_MONITOR_TASK_ID"),getReqMonitorTaskId(),QueryConstants.EQUAL);
    		criteria  =  criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails","OBJECT_GUID"),currentResultGuids.toArray(),QueryConstants.NOT_IN));
    		CommonUtil.getPersistence().delete(criteria);
    		//delete the request-to-object entries holding the removed server values
			DeleteQuery deleteQuery = new DeleteQueryImpl(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE);
			// The two joins tie each request-to-object row to a result row so the delete can be
			// limited to this task.
			deleteQuery.addJoin(new Join(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE,ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE,new String[]{"CERT_STATUS_ID"},new String[]{"CERT_STATUS_ID"},Join.INNER_JOIN));
			deleteQuery.addJoin(new Join(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE,"ReqMonitorTaskResultDetails",new String[]{"TASK_RESULT_DETAILS_ID"},new String[]{"UNIQUE_ID"},Join.INNER_JOIN));
			// Removes only the request-to-object entries whose VALUE is one of the removed groups'
			// server values.
			criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE,"VALUE"),removeSids.toArray(),QueryConstants.IN);
			criteria =  criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"),getReqMonitorTaskId(),QueryConstants.EQUAL));
			deleteQuery.setCriteria(criteria);
			CommonUtil.getPersistence().delete(deleteQuery);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Two steps: collect the SERVER_VALUEs of parent rows still linked to this task's input
     * details, then find the details-table objects that are linked as members of groups whose
     * SID_STRING matches one of those values.
     */
    public ArrayList<String> getCurrentMemberDetails(){
    	
    	ArrayList<String> memberGuids =  new ArrayList<String>();
    	try{
    		ArrayList<String> currentGroupSids =  new ArrayList<String>();
    		SelectQuery query = new SelectQueryImpl(Table.getTable(getParentTableName()));
    		query.addSelectColumn(Column.getColumn(getParentTableName(), "UNIQUE_ID"));
    		query.addSelectColumn(Column.getColumn(getParentTableName(), "SERVER_VALUE"));
			query.addJoin(new Join(getParentTableName(),"ReqMonitorTaskInputDetails",new String[]{"TASK_SINGLE_INPUT_ID"},new String[]{"TASK_SINGLE_INPUT_ID"},Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"),getReqMonitorTaskId(),QueryConstants.EQUAL));
			DataObject dataObj  =  CommonUtil.getPersistence().get(query);
			Iterator it = dataObj.getRows(getParentTableName());
			while(it.hasNext()){
				Row row =  (Row)it.next();
				currentGroupSids.add((String)row.get("SERVER_VALUE"));
			}
			String detailsTable  = WorkFlowUtil.getDetailsTableName(getRequestId());
			SelectQuery selectQuery  = new SelectQueryImpl(Table.getTable(detailsTable));
			// The details object is the back-link side of the linked-attribute row, and the group
			// is the front-link side.
			selectQuery.addJoin(new Join(detailsTable,"ADSMLinkedAttrMemberDetails",new String[]{"UNIQUE_ID"},new String[]{"BACKLINK_OBJECT_ID"},Join.INNER_JOIN));
			selectQuery.addJoin(new Join(Table.getTable("ADSMLinkedAttrMemberDetails"),Table.getTable("ADSMGroupGeneralDetails","GROUP_TABLE"),new String[]{"FRONTLINK_OBJECT_ID"},new String[]{"UNIQUE_ID"},Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("GROUP_TABLE", "SID_STRING"),currentGroupSids.toArray(),QueryConstants.IN));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable,"UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(detailsTable,"OBJECT_GUID"));
			dataObj =  CommonUtil.getPersistence().get(selectQuery);
			it = dataObj.getRows(detailsTable);
			while(it.hasNext()){
				Row row = (Row)it.next();
				memberGuids.add((String)row.get("OBJECT_GUID"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return memberGuids;
    }
    

	/**
	 * Per-object status is always supported by this macro.
	 */
	@Override
	public Boolean isObjectStatusAvailable() {

		return Boolean.TRUE;
	}

	/**
	 * Per-input status is always supported by this macro.
	 */
	@Override
	public Boolean isInputStatusAvailable() {

		return Boolean.TRUE;
	}
	
	/**
	 * Rebuilds the shared macroConfDataObj from the manager query: one mapping row per query row
	 * with task id, multi-input id, GUID and server value, then persists it with update. It
	 * returns GUID to managed-by DN for the rows whose DN is present.
	 */
	public Hashtable<Object,String> getObjectManagerMapping(){
		
		Hashtable guidVsManagerDN = new Hashtable();
		Connection con = null;
		DataSet dataSet = null;
		try {
			SelectQuery selectQuery =  getSelectQueryForMangerDetails();
			// Replaces any mapping held before, so every method that reads macroConfDataObj
			// afterwards sees only these rows.
			macroConfDataObj  =  CommonUtil.getPersistence().constructDataObject();
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			con = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, con);
			while (dataSet.next()) {
				
				Long uniqueId 	 = (Long)    dataSet.getValue("UNIQUE_ID");
				String guid	     = (String)  dataSet.getValue("OBJECT_GUID");
				String managerDN = (String)dataSet.getValue("MANAGED_BY_DN");
				String serverValue = (String)dataSet.getValue("SERVER_VALUE");
				Row row  =   new Row(getTableName());
				row.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
				row.set("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID", uniqueId);
				row.set("OBJECT_GUID", guid);
				row.set("SERVER_VALUE", serverValue);
				macroConfDataObj.addRow(row);
				// Hashtable rejects null values, so groups without a DN are left out of the map,
				// though their mapping row is still stored.
				if(managerDN!=null){
					guidVsManagerDN.put(guid,managerDN);
				}
			}
			CommonUtil.getPersistence().update(macroConfDataObj);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, con);
		}
		return guidVsManagerDN;
	}
 
	/**
	 * Selects this task's parent rows with their input details and the group's SID, domain, GUID
	 * and managed-by DN, matching groups by SERVER_VALUE to SID_STRING. The criteria also drops
	 * revert-membership-duration inputs and groups outside the task's domain.
	 */
	public SelectQuery getSelectQueryForMangerDetails(){
		SelectQuery selectQuery = null;
		try {
			selectQuery = new SelectQueryImpl(Table.getTable(getParentTableName()));
			selectQuery.addSelectColumn(Column.getColumn(getParentTableName(), "*"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskInputDetails", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "MANAGED_BY_DN"));
			selectQuery.addJoin(new Join(Table.getTable(getParentTableName()), Table.getTable("ReqMonitorTaskInputDetails"),new String[] { "TASK_SINGLE_INPUT_ID" }, new String[] { "TASK_SINGLE_INPUT_ID" },Join.LEFT_JOIN));
	        selectQuery.addJoin(new Join(Table.getTable(getParentTableName()),Table.getTable("ADSMGroupGeneralDetails"),new String[] { "SERVER_VALUE" }, new String[] { "SID_STRING" },Join.LEFT_JOIN));
			Criteria crit  = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails","REQ_MONITOR_TASK_ID"),getReqMonitorTaskId(),QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(getParentTableName(), "CLIENT_VALUE"),"REVERT_GROUP_MEMBERSHIP_DURATION",QueryConstants.NOT_EQUAL));
			String domainName = getDomainName();
			// Because this condition is on a left-joined column, parent rows with no matching
			// group fail it and are dropped.
			crit  =  crit.and(new  Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
			selectQuery.setCriteria(crit);
			// Renders the query to SQL only to print it to standard output.
			String qry = RelationalAPI.getInstance().getSelectSQL(selectQuery);
			System.out.println("selectQuery :" + qry);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return selectQuery;
	}
	
	/**
	 * Takes the first result row of this task, finds its GUID in the request's details table and
	 * returns that object's DOMAIN_NAME; any failure, such as no result rows, returns the
	 * empty-string default.
	 */
	public String getDomainName(){
		String domainName = "";
		try{
			String detailsTableName = WorkFlowUtil.getDetailsTableName(getRequestId());
			Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskResultDetails", crit);
			Row row = dataObject.getRow("ReqMonitorTaskResultDetails");
			String objectGuid = (String)row.get("OBJECT_GUID");
			crit = new Criteria(Column.getColumn(detailsTableName, "OBJECT_GUID"), objectGuid, QueryConstants.EQUAL);
			dataObject = CommonUtil.getPersistence().get(detailsTableName, crit);
			row = dataObject.getRow(detailsTableName);
			domainName = (String)row.get("DOMAIN_NAME");
		}catch(Exception e){
			e.printStackTrace();
		}
		return domainName;
	}

	@Override
	public HashMap<String, Integer> getCertificationDetailsCount(Long loginId, boolean preventSelfCertify){
		HashMap<String, Integer> statusDetails = new HashMap<String, Integer>();
		try{
			SelectQuery selectQuery =  new SelectQueryImpl(Table.getTable(getTableName()));
			Criteria criteria = new Criteria(Column.getColumn(getTableName(),"REQ_MONITOR_TASK_ID"),getReqMonitorTaskId(),QueryConstants.EQUAL);
			selectQuery.addSelectColumn(Column.getColumn(getTableName(),"OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn(getTableName(),"REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"));
			selectQuery.addSelectColumn(Column.getColumn(getTableName(),"UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(getTableName(),"LOGIN_ID"));
			selectQuery.setCriteria(criteria);
			ArrayList<Long> multiInputIds = new ArrayList<Long>();
			ArrayList<Long> currentUserMultiInputIds = new ArrayList<Long>();
			ArrayList<String> groupGuids = new ArrayList<String>();
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			Iterator it = dataObj.getRows(getTableName());
			while(it.hasNext()){
				Row row  =  (Row)it.next();
				Long managerLoginId  =  (Long)row.get("LOGIN_ID");
				// multiInputIds covers every manager so other managers' verdicts on shared members
				// are also read below.
				multiInputIds.add((Long)row.get("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"));
				if(managerLoginId.equals(loginId)){
					groupGuids.add((String)row.get("OBJECT_GUID"));
					currentUserMultiInputIds.add((Long)row.get("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"));
				}
			}
			String detailsTable = WorkFlowUtil.getDetailsTableName(getRequestId());
			ArrayList<String> membersGuids = WFAssigneeMacroUtil.getMembersGuids(getReqMonitorTaskId(), detailsTable, groupGuids);
			if(preventSelfCertify) {
				// ArrayList.remove(Object) drops a single occurrence of the manager's own member
				// GUID, so they are not counted as certifying themselves.
				membersGuids.remove(WFAssigneeMacroUtil.getMemberGUIDFromLoginId(loginId, getReqMonitorTaskId()));
			}			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ReqMonitorACCIndividualStatus"));
			sq.addJoin(new Join(Table.getTable("ReqMonitorACCIndividualStatus"),Table.getTable(getTableName()),new String[]{"REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"},new String[]{"REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"},Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("ReqMonitorACCIndividualStatus", "*"));
			sq.addSelectColumn(Column.getColumn(getTableName(), "UNIQUE_ID"));
			sq.addSelectColumn(Column.getColumn(getTableName(), "LOGIN_ID"));
			sq.addSelectColumn(Column.getColumn(getTableName(), "REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"));
			criteria = new Criteria(Column.getColumn("ReqMonitorACCIndividualStatus", "REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"), multiInputIds.toArray(), QueryConstants.IN);
			sq.setCriteria(criteria);
			dataObj = CommonUtil.getPersistence().get(sq);
			it = dataObj.getRows("ReqMonitorACCIndividualStatus");
			int approvedCount = 0, revokedCount = 0, pendingCount = 0;
			ArrayList<String> individualPendingStatusIds = new ArrayList<String>();
			while(it.hasNext()){
				Row individualStatusRow  =  (Row)it.next();
				Long multiInputId  =  (Long)individualStatusRow.get("REQ_MONITOR_TASK_MULTIPLE_INPUT_ID");
				// The joined mapping row gives the manager who wrote this verdict.
				Row multiInputMappingRow =  dataObj.getRow(getTableName(),new Criteria(Column.getColumn(getTableName(),"REQ_MONITOR_TASK_MULTIPLE_INPUT_ID"),multiInputId,QueryConstants.EQUAL));
				Long managerLoginId  =  (Long)multiInputMappingRow.get("LOGIN_ID");
				String guid  =  (String)individualStatusRow.get("OBJECT_GUID");
				// A GUID is skipped when it is not an owned member still uncounted and was not
				// earlier counted as pending from another manager's row.
				if(!membersGuids.contains(guid) && !individualPendingStatusIds.contains(guid)){
					continue;
				}else if(individualPendingStatusIds.contains(guid)){
					individualPendingStatusIds.remove(guid);
					pendingCount--;
				}
				// Once a GUID has an individual status row it is taken out of membersGuids, so the
				// request-level query below does not count it again.
				membersGuids.remove(guid);
				Integer status =  (Integer)individualStatusRow.get("CERTIFICATION_STATUS");
				// Status 0, or any verdict from another manager, counts as pending. Example:
				// manager B's row then A's revoke for GUID X gives pending 1, then 0 and revoked
				// 1; in the reverse order A's revoke counts first and B's row is skipped.
				if(status.equals(0) || !loginId.equals(managerLoginId)) {
					pendingCount++;
					if(!loginId.equals(managerLoginId))
					individualPendingStatusIds.add(guid);
					continue;
				}else if(status.equals(1)){
					approvedCount++;
				}else if(status.equals(2)){
					revokedCount++;
				}
			}
			// Members with no individual row fall back to the request-level certification status
			// of their result rows for this task.
			if(!membersGuids.isEmpty()) {
				selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE));
				selectQuery.addJoin(new Join(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, "ReqMonitorTaskResultDetails", new String[] {"TASK_RESULT_DETAILS_ID"}, new String[] {"UNIQUE_ID"}, Join.INNER_JOIN));
				criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), membersGuids.toArray(), QueryConstants.IN);
				criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), QueryConstants.EQUAL));
				selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, "CERTIFICATION_STATUS"));
				selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, "CERT_STATUS_ID"));
				selectQuery.setCriteria(criteria);
				dataObj = CommonUtil.getPersistence().get(selectQuery);
				it = dataObj.getRows(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE);
				while(it.hasNext()) {
					Row row = (Row)it.next();
					Integer status =  (Integer)row.get("CERTIFICATION_STATUS");
					// 0 counts as pending, 1 as approved and 2 as revoked; any other value is not
					// counted.
					if(status.equals(0)) {
						pendingCount++;
						continue;
					}else if(status.equals(1)){
						approvedCount++;
					}else if(status.equals(2)){
						revokedCount++;
					}
				}
			}
			// The map gets all three keys only when no exception occurred; otherwise it is
			// returned empty.
			statusDetails.put("Approved",approvedCount);
			statusDetails.put("Revoked",revokedCount);
			statusDetails.put("Pending",pendingCount);
		}catch(Exception e){
			e.printStackTrace();
		}
		return statusDetails;
	}


}
