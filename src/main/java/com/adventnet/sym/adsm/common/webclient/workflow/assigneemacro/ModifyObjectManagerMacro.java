/*
 * Assigns the objects of one monitor task to technicians by each object's manager DN, and serves
 * each technician's share of those objects during workflow validation. The first populate copies
 * every parent-table row for the task into the mapping table and fills manager details from the
 * request's details table; later calls only clear the status column. The copy leaves
 * macroConfDataObj holding the mapping rows, which getRejectedObjects, getCriteriaForTechnician
 * and getObjectsForTechnician then filter. removeRejectedObjects turns the rows marked invalid
 * into audit entries per technician and task-details id. For the ACC result table it also deletes
 * those objects from the parent table.
 */
package com.adventnet.sym.adsm.common.webclient.workflow.assigneemacro;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manager macro for modify objects: the objects of a task are mapped to
 * technicians using the managerDN of each object.
 */

public class ModifyObjectManagerMacro extends WFAbstractMacro {
	
	/**
	 * constructor to be used where the table name is not passed
	 * 
	 * @param requestId
	 * @param reqMonitorTaskId
	 */
	public ModifyObjectManagerMacro (Long requestId, Long reqMonitorTaskId) {
		// Fixes the macro to "%manager%" and uses the default mapping and parent result tables.
		super(requestId, reqMonitorTaskId, "%manager%", "ReqMonitorTaskResultManagerMapping", "ReqMonitorTaskResultDetails");
	}
	
	/**
	 * constructor to be used when table name is to be passed
	 * 
	 * @param requestId
	 * @param reqMonitorTaskId
	 * @param macro
	 * @param tableName
	 * @param parentTableName
	 */
	public ModifyObjectManagerMacro (Long requestId, Long reqMonitorTaskId, String macro, String tableName, String parentTableName) {
		
		super(requestId, reqMonitorTaskId, macro, tableName, parentTableName);
	}

	/**
	 * method to populate the validation details along with the step
	 * @return ArrayList - the list of users to whom this step has to be shown
	 */
	
	@Override
	public ArrayList populate() {
		
		// The flag makes the copy and manager lookup run once; a repeat call keeps the mapping
		// rows and only resets their status.
		if(isDataPopulated()) {
			
			this.clearStatusColumn();
			
		} else {
			
			ArrayList objectGuidList = copyObjectDetails();
					
			fillManagerDetails(objectGuidList);
					
			setIsDataPopulated(Boolean.TRUE);
		}
		
		ArrayList yetToValidateTechnicians = getYetToValidateTechnicians();
		
		// An empty technician list is replaced by the admin login id, so the step always has
		// someone to show it to.
		if(yetToValidateTechnicians.size() == 0) {

			yetToValidateTechnicians.add(CommonUtil.ADMIN_LOGIN_ID);
		}
		
		return yetToValidateTechnicians;
	}
	
	@Override
	public String getObjectColumn() {
		
		return "OBJECT_GUID";
	}
	
	/**
	 * Writes one mapping row per parent row of this task, holding the task id, the parent
	 * UNIQUE_ID and the GUID, and returns the GUIDs in the order the rows were read, duplicates
	 * included. On any exception the trace is printed and the GUIDs gathered so far are returned,
	 * whether or not the update ran.
	 */
	public ArrayList<String> copyObjectDetails() {
		
		ArrayList objectGuidList = new ArrayList();
		
		try {
			
			// The shared data object is replaced before anything is read, so after a failure later
			// lookups see only the rows added before it.
			macroConfDataObj = CommonUtil.getPersistence().constructDataObject();
			
			DataObject dataObj = CommonUtil.getPersistence().get(getParentTableName(), new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0));
			
			Iterator it = dataObj.getRows(getParentTableName());
			
			while(it.hasNext()) {
				
				Row parenTableRow = (Row)it.next();
				
				Long uniqueId = (Long)parenTableRow.get("UNIQUE_ID");
				
				String objectGuid = (String)parenTableRow.get("OBJECT_GUID");
				
				Row row = new Row(getTableName());
				
				row.set("REQ_MONITOR_TASK_ID", getReqMonitorTaskId());
				
				// The parent's UNIQUE_ID becomes REQ_MONITOR_TASK_RESULT_ID, the key
				// getCriteriaForTechnician uses to count each result row once.
				row.set("REQ_MONITOR_TASK_RESULT_ID", uniqueId);
				
				row.set("OBJECT_GUID", objectGuid);
				
				macroConfDataObj.addRow(row);
				
				objectGuidList.add(objectGuid);
			}
			
			CommonUtil.getPersistence().update(macroConfDataObj);
				
		} catch(Exception e) {
			
			e.printStackTrace();
		}
		
		return objectGuidList;
	}
	
	/**
	 * Maps each GUID to its manager DN from the request's details table and passes that map to the
	 * Hashtable overload, which does the assignment.
	 */
	public void fillManagerDetails(ArrayList objectGuidList) {
		
		String detailsTableName = WorkFlowUtil.getDetailsTableName(getRequestId());
		
		Hashtable guidVsManagerDN = WFAssigneeMacroUtil.getGuidVsManagerDN(objectGuidList, detailsTableName);
		
		fillManagerDetails(guidVsManagerDN);
	}
	
	/**
	 * collects the objects that failed validation, grouped by technician login id
	 */
	
	@Override
	public Hashtable<Long, ArrayList> getRejectedObjects() {
		
		// Groups the GUIDs of rows whose VALIDATION_STATUS is false by LOGIN_ID, in row order; no
		// such rows gives an empty table. A failure part way returns the groups built so far.
		Hashtable<Long, ArrayList> rejectedHash = new Hashtable<Long, ArrayList>();
		
		try {
			
			Criteria crit = new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), Boolean.FALSE, 0);
			
			Iterator it = macroConfDataObj.getRows(getTableName(), crit);
			
			while(it.hasNext()) {
				
				Row row =(Row)it.next();
				
				String guid = (String)row.get("OBJECT_GUID");
				
				Long loginId =(Long)row.get("LOGIN_ID");
				
				ArrayList guidList = rejectedHash.get(loginId);
				
				if(guidList == null) {
					
					guidList = new ArrayList();
					
					rejectedHash.put(loginId, guidList);
				}
				
				guidList.add(guid);
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return rejectedHash;
	}
	
	@Override
	public Boolean removeRejectedObjects() {
		
		Hashtable rejectedHash = this.getRejectedObjects();
		
		Set<Long> keys = rejectedHash.keySet();
		
		Iterator<Long> itr = keys.iterator();
		
		ArrayList taskDetailsIdList = new ArrayList();
		
		// Task-based management audits only this task; otherwise every task-details id of the
		// request gets the same entries.
		if(getIsTaskBasedMgmt()){
			taskDetailsIdList.add(getReqMonitorTaskId());
		} else {
			taskDetailsIdList = WFAssigneeMacroUtil.getTaskdetailsIdList(getRequestId());
		}
		
		// The key is resolved through each technician's own bundle, so the comment text follows
		// that technician's locale.
		String comments = "admp.workflow.assignee_macro.reject_comment";
		
		Boolean isRejected = Boolean.TRUE;
		
		while(itr.hasNext()) {
			
			Long loginId = itr.next();
			
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			
			ArrayList guidList = (ArrayList) rejectedHash.get(loginId);
			
			JSONArray selectedGuidList = new JSONArray(guidList);
			
			for(int i=0 ; i<taskDetailsIdList.size() ; i++) {
				
				Long taskDetailsId = (Long) taskDetailsIdList.get(i);
				
				WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(getRequestId(),taskDetailsId,loginId); 
				
				auditActivities.updateBoardId(isRejected);
				
				auditActivities.updateIsCSVImportActionType();

				auditActivities.setIsCVCRequest();
				
				auditActivities.setComments(rb.getString(comments));
				
				if(auditActivities.isCVCRequest()) {
					
					auditActivities.setAuditActivityType(WFRequestUtil.CVC_ROW_REMOVED);
					
				}
				
				// The first failed audit update returns FALSE at once; entries already written
				// stay, and the remaining technicians and ids are skipped.
				Boolean isSuccess = auditActivities.updateAuditActivities(new JSONObject(), Long.valueOf(-1L), new JSONArray(), selectedGuidList,isRejected);
				
				if(!isSuccess){
					
					return Boolean.FALSE;
				}
				
				// The delete uses only the task id and the technician's GUIDs, so it is repeated
				// for each task-details id; its failure is printed and the loop goes on.
				if(getParentTableName().equalsIgnoreCase(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE)){
					try {
						Criteria criteria = new Criteria(Column.getColumn(getParentTableName(), "REQ_MONITOR_TASK_ID"),getReqMonitorTaskId(), 0);
						criteria = criteria.and(new Criteria(Column.getColumn(getParentTableName(), ACCConstants.OBJECT_ID), guidList.toArray(), 8));
						CommonUtil.getPersistence().delete(criteria);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return Boolean.TRUE;
	}
	
	@Override
	public Criteria getCriteriaForTechnician(Long loginId) {
		
		Criteria criteria = null;
		
		ArrayList idList = new ArrayList();
		
		ArrayList<String> guids = new ArrayList<String>();
		
		// The admin login gets a null criteria rather than a GUID filter.
		if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
			
			return criteria;
		}
		
		try{
			
			// The first pass takes this technician's rows that already have a validation status,
			// keeping one GUID per result id.
			Criteria crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, 0);
			
			crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, 1));
			
			Iterator it = macroConfDataObj.getRows(getTableName(), crit);
			
			while(it.hasNext()) {
				
				Row row = (Row)it.next();
				
				String objectGuid = (String)row.get("OBJECT_GUID");
				
				Long resultId = (Long)row.get("REQ_MONITOR_TASK_RESULT_ID");
				
				if(!idList.contains(resultId)) {
					
					idList.add(resultId);
					
					guids.add(objectGuid);
				}
			}
			
			// Only when the first pass finds nothing are the rows with a null status used, and
			// only those whose GUID is still in the yet-to-validate list.
			if(idList.size() == 0) {
				
				ArrayList<Object> yetToValidateObjects = getYetToValidateObjects();
				
				crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, 0); 
				
				crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, 0));
				
				it = macroConfDataObj.getRows(getTableName(), crit);
				
				while(it.hasNext()) {
					
					Row row = (Row)it.next();
					
					String objectGuid = (String)row.get("OBJECT_GUID");
					
					Long resultId = (Long)row.get("REQ_MONITOR_TASK_RESULT_ID");
					
					if(!idList.contains(resultId) && yetToValidateObjects.contains(objectGuid)) {
						
						guids.add(objectGuid);
						
						idList.add(resultId);
					}
				}
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		// Example: rows for result 11 (status true, twice) and 12 (status null) give idList [11]
		// and an IN filter on the GUID of 11; no matches fall back to an equality-with-null filter
		// rather than an empty IN list.
		if(idList.size() > 0) {
			
			criteria = new Criteria(Column.getColumn(getParentTableName(), "OBJECT_GUID"), guids.toArray(), 8);
			
		} else {
			
			criteria = new Criteria(Column.getColumn(getParentTableName(), "OBJECT_GUID"), null, 0);
		}
		
		return criteria;
	}
	
	@Override
	public Hashtable getObjectsForTechnician(Long loginId) {
		
		// Follows the same two passes as getCriteriaForTechnician but returns GUID against its
		// validated count; the admin login gets the full count table.
		Hashtable guidVsCount = new Hashtable();
		
		Hashtable validatedCountHash = getValidatedCountHash();
		
		if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
			
			return validatedCountHash;
		}
		
		try {
			Criteria crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, 0); 
			
			crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, 1));
			
			Iterator it = macroConfDataObj.getRows(getTableName(), crit);
			
			while(it.hasNext()) {
				
				Row row = (Row)it.next();
				
				String objectGuid = (String)row.get("OBJECT_GUID");
				
				// Hashtable rejects null values, so a GUID missing from validatedCountHash throws
				// here; the catch prints it and the map built so far is returned.
				guidVsCount.put(objectGuid, (Integer)validatedCountHash.get(objectGuid));
			}
			
			if(guidVsCount.size() == 0) {
				
				ArrayList<Object> guidList = getYetToValidateObjects();
				
				crit = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, 0); 
				
				crit = crit.and(new Criteria(Column.getColumn(getTableName(), "VALIDATION_STATUS"), null, 0));
				
				it = macroConfDataObj.getRows(getTableName(), crit);
				
				while(it.hasNext()) {
					
					Row row = (Row)it.next();
					
					String objectGuid = (String)row.get("OBJECT_GUID");
					
					
					if(guidList.contains(objectGuid)) {
						
						guidVsCount.put(objectGuid, (Integer)validatedCountHash.get(objectGuid));
					}
				}
			}
			
		} catch(Exception e) {
			
			e.printStackTrace();
		}
		
		return guidVsCount;
	}
	
	/**
	 * The two flags report that status is kept per object and not per input.
	 */
	@Override
	public Boolean isObjectStatusAvailable() {
		
		return Boolean.TRUE;
	}
	
	@Override
	public Boolean isInputStatusAvailable() {
		
		return Boolean.FALSE;
	}
	
	/**
	 * This macro gives no revoke criteria, no individual ACC status and ignores certification
	 * updates.
	 */
	public Criteria getRevokeObjCriteria(Long loginId) {
		return null;
	}
	
	public Hashtable<String,Integer> getInduvidualACCStatus(Long loginId) {
		return null;
	}

	public void updateCertificationStatus(Long loginId, Integer certificationStatus, ArrayList<String> guids) {}
	
	/**
	 * Inverts the GUID-to-manager map, reading the parent rows again instead of the mapping table.
	 * Example: g1 and g2 under "cn=A" and g3 under "-" give {"cn=A": [g1, g2]}.
	 */
	public Hashtable<String,ArrayList<String>> getManagerVsGuid() {
		
		Hashtable<Object, String> guidVsManagerDN = new Hashtable<Object, String>();
		
		Hashtable<String,ArrayList<String>> managerDnVsGuid = new Hashtable<String, ArrayList<String>>();
		
		try {
			
			ArrayList objectGuidList = new ArrayList();
			
			String parentTableName = this.getParentTableName();
			
			Long reqMonitorTaskId = this.getReqMonitorTaskId();
			
			DataObject dataObj = CommonUtil.getPersistence().get(parentTableName, new Criteria(Column.getColumn(parentTableName, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
			
			Iterator it = dataObj.getRows(parentTableName);
			
			while(it.hasNext()) {
				
				Row parenTableRow = (Row)it.next();
				
				String objectGuid = (String)parenTableRow.get("OBJECT_GUID");
				
				objectGuidList.add(objectGuid);
			}
			
			String detailsTableName = WorkFlowUtil.getDetailsTableName(getRequestId());
			
			guidVsManagerDN = WFAssigneeMacroUtil.getGuidVsManagerDN(objectGuidList, detailsTableName);
			
			it = guidVsManagerDN.keySet().iterator();
			
			while(it.hasNext()){
				
				Object guid = it.next();
				
				String managerDN = guidVsManagerDN.get(guid);
				
				// GUIDs with a null, empty or "-" manager DN appear under no manager.
				if(managerDN != null && !managerDN.equals("") && !managerDN.equals("-")) {
					
					ArrayList<String> idList = new ArrayList<String>();
					
					if(managerDnVsGuid.containsKey(managerDN)) {
						
						idList = managerDnVsGuid.get(managerDN);					
					}
					
					idList.add(guid.toString());
					
					managerDnVsGuid.put(managerDN, idList);
				}
			}
			
		} catch(Exception e){
			
			e.printStackTrace();
		}
		
		return managerDnVsGuid;
		
	}
	
	/**
	 * Asks the database rather than macroConfDataObj whether any mapping row links this login to
	 * this task.
	 */
	@Override
	public boolean hasTaskAssignedByMacro(Long loginId){

		try{
			Criteria criteria = new Criteria(Column.getColumn(getTableName(), "LOGIN_ID"), loginId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(getTableName(), "REQ_MONITOR_TASK_ID"), getReqMonitorTaskId(), 0));
			
			DataObject dataObject = CommonUtil.getPersistence().get(getTableName(), criteria);
			
			if(!dataObject.isEmpty()){
				return true;
			}

		}catch(Exception e){
			e.printStackTrace();
			// A failed lookup answers true, treating the technician as assigned.
			return true;
		}
		
		return false;
		
	}
	
}
