/*
 * Revokes application assignments that an access certification marked as revoked, and audits each
 * revocation. commitReqMonitorFollowRequestTask sets the inherited listener fields, masks the
 * token and creates one audit header before it calls SetM365ApplicationAssignment. For each
 * selected application, that method reads the revoked result rows through
 * getRevokedObjectIdsFromResults and removes each assignment through the REST executor. It then
 * writes each returned message back to its result row and adds per-principal audit objects through
 * setAuditObjectDetails. The shared audit DataObject is persisted only once, after all
 * applications have been processed.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CommitACCO365Application extends WorkFlowCommitListener{
	
    /**
     * Only the static query method logs through this logger; the instance methods use the
     * inherited logger or print stack traces.
     */
    protected static java.util.logging.Logger out = java.util.logging.Logger.getLogger("WFLogger");

	@Override
	public void commitReqMonitorFollowRequestTask(Long reqId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails,AdventNetResourceBundle rb){
		try{ 
			
			// These inherited fields must be set before the revoke starts, because
			// setAuditObjectDetails reads this.loginId and this.rb rather than taking them as
			// parameters.
			this.loginId=loginId;
			this.rb=rb;
			isPostSyncNeeded=false;
			requestId=reqId;
			String helptopic = "admp.auto.acc.heading";
			inputDetails.put("MODULE_NAME", helptopic);
			// The default is an Integer because the audit call below casts REPORT_ID to Integer; a
			// Long stored here would throw ClassCastException there.
			if(inputDetails.get("REPORT_ID")==null){
				inputDetails.put("REPORT_ID",0);
			}
			setO365OprerationValues((String)inputDetails.get("MODULE_NAME"));
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			String hostId = System.getProperty("user.name");
			String catName = "admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_mgmt_modification" ;
			
			// The masking keeps characters 0 to 3 and 31 to 35 with eighteen asterisks between
			// them, so a 40-character token becomes 4 + 18 + 5 = 27 characters. A token shorter
			// than 36 characters throws here, and the catch below then skips both the revoke and
			// the audit.
			if(authTokenUsed!=null){
				authTokenUsed=authTokenUsed.substring(0, 4) + "******************" + authTokenUsed.substring(31, 36);
			}
			
			// The returned audit id links every audit object row added later for this request.
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, new Long(((Integer) inputDetails.get("REPORT_ID")).intValue()), (String) inputDetails.get("WF_ACTION_NAME"), catName, null, auditDataObj, rb, (String) inputDetails.get("MODULE_NAME"),requestId,authTokenUsed);

			SetM365ApplicationAssignment(inputDetails, reqMonitorTaskId,audit_id,auditDataObj,this.generationId,rb );
			// The audit rows are persisted only if every earlier step returned normally; an
			// exception before this line leaves them unsaved.
			CommonUtil.getPersistence().update(auditDataObj);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Error in Removing M365 Application Assignment : " + e.getMessage());
		}
		// This line sits outside the try, so the task is flagged complete even when the revoke
		// failed.
		isCompleted = true;
		
	}
	
	/**
	 * Only the first AdmpInput is read; each FcOption label is taken as the application name and
	 * each value as its id. Any exception is printed and ends the loop, so the remaining
	 * applications and the final message update are skipped.
	 */
	public void SetM365ApplicationAssignment(HashMap inputDetails,Long reqMonitorTaskId,Long audit_id, DataObject auditDataObj,Long generationId, AdventNetResourceBundle rb){
		
		try{
		ArrayList multipleInputs = (ArrayList)inputDetails.get("MultipleInputs");
		AdmpInput admpInput = (AdmpInput)multipleInputs.get(0);
		ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
		String message="";
		
		for( FcOption fcOption : multipleInput)
		{
			String applicationName = fcOption.getLabel();
			String applicationId = fcOption.getValue();
			ArrayList<HashMap> assignmentDetails = getRevokedObjectIdsFromResults(reqMonitorTaskId,applicationId);
			// An application with no revoked rows gets no REST call and no audit entry.
			if(assignmentDetails.isEmpty()){
				continue;
			}
			// The first row's domain selects the config for all rows of this application, and the
			// config's "username" property is used as the tenant id.
			String domainName = (String) assignmentDetails.get(0).get("DOMAIN_NAME");
			
			Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName, loginId);
			String o365TenantId = o365ConfigProp.getProperty("username");
			ArrayList<String> revokedObjectList = new ArrayList<String>();
			HashMap<String,String> revokedObjectMap = new HashMap<String,String>();
			for(HashMap assignmentDetail :assignmentDetails ){
				Long uniqueId = (Long) assignmentDetail.get("UNIQUE_ID");
				String principalId = (String )assignmentDetail.get("PRINCIPAL_ID");
				String assignmentId =(String ) assignmentDetail.get("ASSIGNMENT_ID");
				String objectName =(String ) assignmentDetail.get("OBJECT_NAME");
				// message is overwritten on each call, so every principal of this application is
				// audited with the message from the last removal.
				message = O365RestAPIExecutor.removeO365ApplicationAssignment(o365TenantId, assignmentId, applicationId,principalId,rb);
				setStatusMessageForO365ApplicationAssignment(uniqueId,message);
				revokedObjectList.add(principalId);
				// If a principal id repeats, the map keeps its last object name while the list
				// keeps both entries, so that principal is audited twice.
				revokedObjectMap.put(principalId, objectName);
			}
			setAuditObjectDetails(audit_id,revokedObjectList, revokedObjectMap,auditDataObj,message,applicationId,applicationName,o365TenantId);
		}
		  // This runs once, after all applications, and receives the task id only.
		  WFAccessCertificationHandler.updateMsgForApproveAndPendingObjects(reqMonitorTaskId, rb);
				}
				catch(Exception e){
				e.printStackTrace();
				}

	}
	
	/**
	 * Returns one map per revoked result row of the task that matches the resource id.
	 * ASSIGNMENT_ID, DOMAIN_NAME and OBJECT_NAME come from the row's ENTITLEMENT_DETAILS JSON,
	 * where optString gives "" for a missing key. PRINCIPAL_ID comes from the OBJECT_ID column.
	 * Any error is logged and the list is returned empty or partly filled.
	 */
	public static ArrayList<HashMap> getRevokedObjectIdsFromResults(Long reqMonitorTaskId ,String resourceId){
		ArrayList<HashMap> assignmentDetails = new ArrayList<HashMap>();
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE));
			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.RESOURCE_ID),resourceId,0);
			criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.CERTIFICATION_STATUS),ACCConstants.REVOKED_STATUS,0));
			criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"),reqMonitorTaskId,0));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
			while(iterator.hasNext()){
				Row row = iterator.next();
				// A row whose details are not valid JSON throws here, which ends the loop and
				// returns only the rows collected before it.
				JSONObject entitlementDetails = new JSONObject((String) row.get(ACCConstants.ENTITLEMENT_DETAILS));
				HashMap assignmentDetail = new HashMap();
				assignmentDetail.put("ASSIGNMENT_ID", entitlementDetails.optString("ASSIGNMENT_ID"));
				assignmentDetail.put("DOMAIN_NAME", entitlementDetails.optString("DOMAIN_NAME"));
				assignmentDetail.put("OBJECT_NAME", entitlementDetails.optString("OBJECT_NAME"));
				assignmentDetail.put("PRINCIPAL_ID", (String) row.get(ACCConstants.OBJECT_ID));
				assignmentDetail.put("UNIQUE_ID", (Long) row.get("UNIQUE_ID"));
				assignmentDetails.add(assignmentDetail);
			}
		}
		catch(Exception e){
			out.log(Level.SEVERE,e.getMessage() );
		}
		return assignmentDetails;
	}
	
	/**
	 * Adds one audit object per revoked principal. The principal id is used both as the object's
	 * id and as its name, and the tenant id as its domain. Each object is then given the
	 * application property, the object name and the shared message.
	 */
	private void setAuditObjectDetails(Long audit_id,ArrayList<String> revokedObjectList,HashMap<String,String> revokedObjectMap
			,DataObject auditDataObj, String message,String applicationId,String applicationName,String tenantId){
		ArrayList auditPropList = null;
		for(String revokedObjectId : revokedObjectList){
			String objectName = revokedObjectMap.get(revokedObjectId);
			// A fresh list per principal keeps each audit entry to a single application property.
			auditPropList = new ArrayList();
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, revokedObjectId, revokedObjectId, tenantId, "" , auditDataObj, null,false,false);
			
			Hashtable audit_info = new Hashtable();
			audit_info.put("object_id", object_id);
			Properties auditProp = new Properties();
			auditProp.put("ATTRIB_LDAP_NAME", rb.getString("M365 Application"));
			auditProp.put("ATTRIB_VALUE", rb.getString(applicationName));
			auditPropList.add(auditProp);
			HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), objectName, "OBJECT_NAME", auditDataObj);
			HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
			TechAuditAPI.getInstance().auditO365Modification(this.loginId,"admp.auto.acc.m365_app_revoke_task_name", objectName,tenantId,auditPropList,new ArrayList(),new ArrayList(),message.toString(),(Long) audit_info.get("object_id"), auditDataObj,this.rb);;
			// error_msg is added after the modification audit and before fillAuditObjectStatus,
			// which receives audit_info holding both object_id and error_msg.
			audit_info.put("error_msg", message);
			HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj, rb);
		}
	}
	/**
	 * Writes the message to every result row with this UNIQUE_ID and persists them in one update;
	 * when no row matches, nothing is written, and errors are only printed.
	 */
	public void setStatusMessageForO365ApplicationAssignment(Long uniqueId ,String statusMessage){
		try{
			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"), uniqueId, 0);
			DataObject statusDO = CommonUtil.getPersistence().get(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, criteria);
			if(!statusDO.isEmpty()){
				Iterator rows = statusDO.getRows(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
				while (rows.hasNext()) {
					Row r = (Row) rows.next();
					r.set("STATUS_MESSAGE", statusMessage);
					statusDO.updateRow(r);
				}
				CommonUtil.getPersistence().update(statusDO);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
