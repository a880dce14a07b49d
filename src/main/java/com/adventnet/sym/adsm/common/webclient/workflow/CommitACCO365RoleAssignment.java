/*
 * Revokes M365 role assignments that an access-certification task marked as revoked, and audits
 * each removal. commitReqMonitorFollowRequestTask opens one audit record and passes its id and
 * audit DataObject to SetM365RoleAssignment. For each role option, that method loads the revoked
 * result rows for this task and role and removes every assignment through the REST executor. It
 * then writes the returned message back to that result row and adds an audit object entry for the
 * principal. All audit rows collect in the shared DataObject and are persisted in a single update
 * once every role has been processed.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class CommitACCO365RoleAssignment extends WorkFlowCommitListener {

    private HashMap<String, ArrayList> inputVsObject = new HashMap<String, ArrayList>();
    
    protected static Logger out = Logger.getLogger("WFLogger");

    Integer subcategoryId = null;
    Integer categoryId = null;


    @Override
    public void commitReqMonitorFollowRequestTask(Long reqId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
        try {
            // The fields set here (loginId, rb, requestId) are read later by setAuditObjectDetails
            // and the other helpers, so they must be assigned before SetM365RoleAssignment runs.
            this.loginId = loginId;
            this.rb = rb;
            isPostSyncNeeded = false;
            requestId = reqId;
            String moduleName = "admp.auto.acc.heading";
            inputDetails.put("MODULE_NAME", moduleName);
            // REPORT_ID is defaulted to Integer 0 because the fillAuditDetails call below casts it
            // to Integer and unboxes it, which would fail on a missing value.
            if(inputDetails.get("REPORT_ID")==null) {
                inputDetails.put("REPORT_ID",0);
            }
            setO365OprerationValues((String)inputDetails.get("MODULE_NAME"));
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
            String hostId = System.getProperty("user.name");
            String subCategoryName = "admp.deleg.hdt_deleg.cre_role.action_name.waad_bulk_mgmt_modification";


            if(authTokenUsed != null) {
                // Masks the token before it is stored in the audit record. It keeps characters 0–3
                // and 31–35 and puts 18 asterisks between them, so any token yields 4 + 18 + 5 =
                // 27 characters.
                authTokenUsed = authTokenUsed.substring(0,4)+"******************"+authTokenUsed.substring(31,36);
            }



            // Creates the parent audit entry in auditDataObj and returns its id. Every
            // per-principal audit object added during the removals is attached under this id.
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, new Long(((Integer) inputDetails.get("REPORT_ID")).intValue()), (String) inputDetails.get("WF_ACTION_NAME"), subCategoryName,  null, auditDataObj, rb, (String) inputDetails.get("MODULE_NAME"), requestId, authTokenUsed);
            SetM365RoleAssignment(inputDetails, reqMonitorTaskId, audit_id, auditDataObj, this.generationId, rb);
            // A single persist for the whole batch. SetM365RoleAssignment catches its own
            // exceptions, so this update still runs after a partial failure and saves the audit
            // rows built up to that point.
            CommonUtil.getPersistence().update(auditDataObj);
        }
        catch (final Exception e){
            logger.log(Level.SEVERE, "Error in Removing M365 Role Assignment : "+e.getMessage());
        }
        // Set outside the try, so the task is reported complete even when the block above logged
        // an error.
        isCompleted = true;
    }

    /**
     * Only the first AdmpInput in MultipleInputs is read. Each of its options carries a role name
     * as the label and a role id as the value. An exception anywhere stops the remaining roles and
     * also skips updateMsgForApproveAndPendingObjects, because both sit inside the same try.
     */
    public void SetM365RoleAssignment (HashMap inputDetails, Long reqMonitorTaskId, Long audit_id, DataObject auditDataObj, Long generationId, AdventNetResourceBundle rb) {
        try {
            ArrayList multipleInputs = (ArrayList)inputDetails.get("MultipleInputs");
            AdmpInput admpInput = (AdmpInput)multipleInputs.get(0);
            ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
            String message ="";
            for (FcOption fcOption : multipleInput) {
                String roleName = fcOption.getLabel();
                // Options whose label contains this marker are not roles and are skipped.
                if(roleName.contains("roleAssignmentTypeObj")){
                    continue;
                }
                String roleId = fcOption.getValue();
                 ArrayList <HashMap> assignmentDetails = getRevokedObjectIdsFromResults(reqMonitorTaskId, roleId);
                 // Roles with no revoked rows for this task are skipped before any configuration
                 // lookup.
                 if(assignmentDetails.isEmpty()) {
                     continue;
                 }
                 // The domain of the first row is used for every row of this role, so the tenant
                 // configuration is looked up only once per role.
                 String domainName = (String) assignmentDetails.get(0).get("DOMAIN_NAME");
                 Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName, this.loginId);
               // The tenant id passed to the removal call and written to the audit is the
               // configuration's "username" property.
               String o365TenantId = o365ConfigProp.getProperty("username");
                 HashMap<String, String> revokedObjectMap = new HashMap<>();
                 for (HashMap assignmentDetail : assignmentDetails) {
                     Long uniqueId = (Long) assignmentDetail.get("UNIQUE_ID");
                     String principalId = (String) assignmentDetail.get("PRINCIPAL_ID");
                     String assignmentId = (String) assignmentDetail.get("ASSIGNMENT_ID");
                     String directoryScopeId = (String) assignmentDetail.get("DIRECTORY_SCOPE_ID");
                     String roleAssignmentType = (String) assignmentDetail.get("ASSIGNMENT_TYPE");
                     String objectName = (String) assignmentDetail.get("OBJECT_NAME");
                     // message is overwritten on each call; each result row and its audit entry
                     // get the status of their own removal.
                     message = O365RestAPIExecutor.removeO365RoleAssignment(o365TenantId, assignmentId, roleId, principalId, roleAssignmentType, directoryScopeId, rb);
                     setStatusMessageForO365RoleAssignment(uniqueId, message);
                     // Keyed by principal id: the object name of this principal is read back when
                     // its audit entry is written just below.
                     revokedObjectMap.put(principalId, objectName);
                     // A one-element list makes setAuditObjectDetails write exactly one audit
                     // object, carrying the message of this removal only.
                     ArrayList<String> principalList = new ArrayList<>();
                     principalList.add(principalId);
                     setAuditObjectDetails(audit_id, principalList, revokedObjectMap, auditDataObj, message, roleId, roleName, o365TenantId);
                 }
            }
            // Runs once after all roles, using the task id to refresh the messages of the approved
            // and pending objects.
            WFAccessCertificationHandler.updateMsgForApproveAndPendingObjects(reqMonitorTaskId, rb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the result rows matching three conditions: the given resource id, the revoked
     * certification status and the given task id. Each row becomes a map that holds assignment
     * fields from its ENTITLEMENT_DETAILS JSON plus the row's OBJECT_ID (as PRINCIPAL_ID) and
     * UNIQUE_ID.
     */
    public static ArrayList <HashMap> getRevokedObjectIdsFromResults(Long reqMonitorTaskId, String resourceId){
        ArrayList <HashMap> assignmentDetails = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE));
            Criteria criteria = new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.RESOURCE_ID), resourceId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.CERTIFICATION_STATUS), ACCConstants.REVOKED_STATUS, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator<Row> iterator = dataObject.getRows(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
            while(iterator.hasNext()){
                Row row = iterator.next();
                // optString returns "" for a key the JSON lacks, so a missing field reaches the
                // removal call as an empty string rather than null.
                JSONObject entitlementDetails = new JSONObject((String) row.get(ACCConstants.ENTITLEMENT_DETAILS));
                HashMap assignmentDetail = new HashMap();
                assignmentDetail.put("ASSIGNMENT_ID", entitlementDetails.optString("ASSIGNMENT_ID"));
                assignmentDetail.put("DOMAIN_NAME", entitlementDetails.optString("DOMAIN_NAME"));
                assignmentDetail.put("DIRECTORY_SCOPE_ID", entitlementDetails.optString("DIRECTORY_SCOPE_ID"));
                assignmentDetail.put("ASSIGNMENT_TYPE", entitlementDetails.optString("ASSIGNMENT_TYPE"));
                assignmentDetail.put("OBJECT_NAME", entitlementDetails.optString("OBJECT_NAME"));
                assignmentDetail.put("PRINCIPAL_ID", (String) row.get(ACCConstants.OBJECT_ID));
                assignmentDetail.put("UNIQUE_ID", (Long) row.get("UNIQUE_ID"));
                assignmentDetails.add(assignmentDetail);
            }
        } catch (Exception e) {
            // A failure is only logged. The rows collected before it are still returned, and the
            // list may be empty.
            out.log(Level.SEVERE, e.getMessage());
        }
        return assignmentDetails;
    }

    /**
     * Adds one audit object per id in revokedObjectList and looks up its display name in
     * revokedObjectMap.
     */
    private void setAuditObjectDetails(Long audit_id, ArrayList<String> revokedObjectList, HashMap<String, String> revokedObjectMap, DataObject auditDataObj, String message, String roleId, String roleName, String tenantId){
        for (String revokedObjectId : revokedObjectList) {
            String objectName = revokedObjectMap.get(revokedObjectId);
            ArrayList auditPropList = new ArrayList();
            // Must run first, because the object_id it returns keys all later updates in this
            // loop. The id is passed for both name fields here, and OBJECT_NAME is overwritten
            // with the real name just below.
            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, null, null, revokedObjectId, revokedObjectId, tenantId,"", auditDataObj, null, Boolean.valueOf(false), Boolean.valueOf(false));
            Hashtable audit_info = new Hashtable();
            audit_info.put("object_id", object_id);
            Properties auditProp = new Properties();
            // The role name is passed through rb.getString, so it serves as the resource key for
            // the displayed value.
            auditProp.put("ATTRIB_LDAP_NAME", this.rb.getString("M365 Role"));
            auditProp.put("ATTRIB_VALUE", this.rb.getString(roleName));
            auditPropList.add(auditProp);
            HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), objectName, "OBJECT_NAME", auditDataObj);
            HDTAuditUtil.updateAuditData((Long)audit_info.get("object_id"), tenantId, "OBJECT_DOMAIN", auditDataObj);
            TechAuditAPI.getInstance().auditO365Modification(this.loginId, "admp.auto.acc.m365_role_revoke_task_name", objectName, tenantId, auditPropList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, this.rb);
            audit_info.put("error_msg", message);
            // The per-object status is derived from error_msg, the message of this removal.
            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, this.rb);
        }
    }

    /**
     * Writes statusMessage into STATUS_MESSAGE of the result rows with this UNIQUE_ID and persists
     * them. When no row matches, nothing is written. Exceptions are printed and not rethrown, so
     * the caller's removal loop continues.
     */
    public void setStatusMessageForO365RoleAssignment(Long uniqueId, String statusMessage) {
        try {
            Criteria criteria = new Criteria( Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
            DataObject statusDO = CommonUtil.getPersistence().get(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, criteria);
            if(!statusDO.isEmpty()) {
                for(Iterator rows = statusDO.getRows(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE); rows.hasNext();){
                    Row r = (Row) rows.next();
                    r.set("STATUS_MESSAGE", statusMessage);
                    statusDO.updateRow(r);
                }
                CommonUtil.getPersistence().update(statusDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
