/*
 * Records workflow audit data for one request monitor task. An instance is built from a request
 * id, task id and login id, then prepared by calling updateBoardId, updateIsCSVImportActionType or
 * setIsCVCRequest and the type, subtype and comment setters. updateAuditActivities then saves a
 * header row in ReqMonitorTaskRemovedGUIDMap and child detail rows, picked by the kind of request,
 * in a single add. When objects are removed from a request that is not rejected, it deletes the
 * matching rows and checks the assignee macro's processed count again, which can move the request
 * forward, reset it or reject it and send notifications. A static method records removals made by
 * a manager, and updateReqMonitorTaskToWFBoradStatus inserts or updates one input value for each
 * task and workflow element.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFTaskAuditActivities {

    /**
     * The placeholder values of 1 are replaced by the constructor. The other fields stay at their
     * defaults until the setup methods or setters run.
     */
    private Long requestId = (long) 1;
    /**
     * Stays null until updateIsCSVImportActionType or setIsCVCRequest loads it. The branches in
     * updateAuditActivities that compare it expect it to be loaded first.
     */
    private Long requestActionId = null;
    private Long reqMonitorTaskId = (long) 1;
    private Long loginId = (long) 1;
    private Boolean isCVCRequest = false;

    /**
     * Empty by default, so every equals check against the activity constants in
     * updateAuditActivities fails until a setter assigns a value.
     */
    private String auditActivityType = "";
    private String auditActivitySubType = "";
    /**
     * Holds the request's workflow status, read by updateBoardId.
     * updateReqMonitorTaskToWFBoradStatus uses it as WF_ELEMENT_ID.
     */
    private Integer currentWFStatus = 0;
    /**
     * The workflow element stored as BOARD_ID on the audit header. It is 0 until updateBoardId
     * runs and can become null if the rule returns no next element.
     */
    private Integer boardId = 0;
    private String comments = "";
    private Long ruleId = null;

    /**
     * Set to true only by updateIsCSVImportActionType. Nothing in this class sets it back to
     * false.
     */
    private boolean isCSVImportActionType = false;

    /**
     * Stores only the three ids. The board, rule, status and action id come from later calls.
     */
    public WFTaskAuditActivities(Long requestId, Long reqMonitorTaskId, Long loginId) {
        this.reqMonitorTaskId = reqMonitorTaskId;
        this.requestId = requestId;
        this.loginId = loginId;
    }

    /**
     * Same as updateBoardId(false), which gives the forward board.
     */
    public void updateBoardId() {
        updateBoardId(Boolean.FALSE);
    }

    /**
     * Reads the request's rule, status and process count, and stores the rule id and status. For a
     * request that is neither committed nor rejected, boardId becomes the rule's next element for
     * that status and count. When isRejected is set, it becomes the element before that one. For
     * committed or rejected requests, boardId keeps its earlier value.
     */
    public void updateBoardId(Boolean isRejected) {
        HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
        Long ruleId = (Long) requestDetails.get("ruleId");
        setRuleId(ruleId);
        Integer wFstatusId = (Integer) requestDetails.get("WFStatus");
        Long wFCount = (Long) requestDetails.get("WFCount");
        setCurrentWFStatus(wFstatusId);
        if (wFstatusId != WorkFlowUtil.WORKFLOW_STATUS_COMMITED && wFstatusId != WorkFlowUtil.WORKFLOW_STATUS_REJECTED) {
            BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
            boardId = businessWorkflowRule.getNextElement(wFstatusId, wFCount);
            if (isRejected) {
                boardId = businessWorkflowRule.getPrevWFElementId(boardId);
            }
            // A next element of 0 is mapped to the committed status. A null element stays null,
            // and updateAuditActivities then skips the assignee macro update.
            if (boardId != null && (boardId == 0 || boardId == WorkFlowUtil.WORKFLOW_STATUS_COMMITED)) {
                boardId = WorkFlowUtil.WORKFLOW_STATUS_COMMITED;
            }
        }
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getRuleId() {
        return this.ruleId;
    }

    /**
     * Loads the task's action id and sets the CSV flag when it equals any of the listed create,
     * modify, bulk, NTFS permission or computer action ids. Calling it on an action that does not
     * match leaves an earlier true value in place.
     */
    public void updateIsCSVImportActionType() {
        requestActionId = WFRequestUtil.getRequestActionId(reqMonitorTaskId);
        if (requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0
                || requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0
                || requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0
                || requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0
                || requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0
                || requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0
                || requestActionId.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0
                || requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0
                || requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0
                || requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
            isCSVImportActionType = true;
        }
    }

    /**
     * Loads the task's action id and stores WorkFlowUtil's answer on whether that action is a CVC
     * request.
     */
    public void setIsCVCRequest() {
        requestActionId = WFRequestUtil.getRequestActionId(reqMonitorTaskId);
        isCVCRequest = WorkFlowUtil.isCVCRequest(requestActionId);

    }

    /**
     * Same as the full overload with isRejected set to false.
     */
    public boolean updateAuditActivities(JSONObject fieldChangesDetails, Long userIndex, JSONArray objectList, JSONArray selectedGuid) {
        return updateAuditActivities(fieldChangesDetails, userIndex, objectList, selectedGuid, Boolean.FALSE);
    }

    /**
     * Builds one DataObject with a header row and detail rows. The first matching case decides the
     * layout: CSV import, CVC request, additional-action changes for add-to-group, enable-user or
     * license actions, task activity, and otherwise plain GUID removal. Each case reads only some
     * of the parameters. Returns true only if every step finishes. Any exception is printed and
     * gives false, and rows that were already saved are not undone here.
     */
    public boolean updateAuditActivities(JSONObject fieldChangesDetails, Long userIndex, JSONArray objectList, JSONArray selectedGuid, Boolean isRejected) {
        boolean isSuccess = false;
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            DataObject modifiedObjectIndexDO = null;
            UpdateQuery uQuery = null;
            boolean isUpdateLatestTime = false;
            boolean isDeleteRow = false;
            Criteria crit = null;
            String technicianName = WorkFlowUtil.getFullName(loginId);
            // Header row shared by all cases. It stamps the current time, the comments field, the
            // board and the technician's full name.
            Row row = new Row("ReqMonitorTaskRemovedGUIDMap");
            row.set("DELETED_TIME", System.currentTimeMillis());
            row.set("REMARKS", comments);
            row.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
            row.set("BOARD_ID", boardId);
            row.set("TECHNICIAN_NAME", technicianName);
            row.set("IS_REJECTED", isRejected);
            row.set("LOGIN_ID", loginId);
            dataObject.addRow(row);
            // Generates REMOVED_GUID_MAP_ID before anything is saved, so every child row below can
            // refer to the header inside the same add.
            DataAccess.generateValues(row);
            Object removedGuidMappingId = row.get("REMOVED_GUID_MAP_ID");
            if (isCSVImportActionType) {

                // The assignee macro value is updated only when moving forward to a real board,
                // that is, when the request is not rejected and boardId is neither null nor 0.
                if (!isRejected && boardId != null && !boardId.equals(0)) {
                    String macro = WFAssigneeMacroUtil.getAssigneeMacro(getRuleId(), (long) boardId);
                    WFAssigneeMacroHandler.updateValue(macro, requestId, userIndex);
                }

                Object modifiedObjectIndexMappingId = null;
                // For NTFS permission CSV requests, one index row is added for each selected
                // entry, and the id from the last row is the one the detail rows below link to.
                // The same entries, parsed as longs, build an IN criteria on
                // ADSMAUNamingAttributes.USER_INDEX that is deleted after the add. For example,
                // two selected entries give two index rows and one IN criteria covering both.
                if (requestActionId.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0) {
                    for (int i = 0; i < selectedGuid.length(); i++) {
                        Row modifiedObjectIndexRow = new Row("ReqMonitorTaskModifiedObjIndex");
                        modifiedObjectIndexRow.set("REMOVED_GUID_MAP_ID", removedGuidMappingId);
                        modifiedObjectIndexRow.set("USER_INDEX", selectedGuid.get(i));
                        modifiedObjectIndexRow.set("MODIFIED_TIME", System.currentTimeMillis());
                        dataObject.addRow(modifiedObjectIndexRow);
                        modifiedObjectIndexMappingId = modifiedObjectIndexRow.get("MODIFIED_OBJECT_INDEX_MAP_ID");
                    }

                    crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), StrUtil.getLongArrayFromString(selectedGuid), QueryConstants.IN);
                    isDeleteRow = true;
                } else {
                    // Every other CSV action gets a single index row keyed by userIndex.
                    Row modifiedObjectIndexRow = new Row("ReqMonitorTaskModifiedObjIndex");
                    modifiedObjectIndexRow.set("REMOVED_GUID_MAP_ID", removedGuidMappingId);
                    modifiedObjectIndexRow.set("USER_INDEX", userIndex);
                    modifiedObjectIndexRow.set("MODIFIED_TIME", System.currentTimeMillis());
                    dataObject.addRow(modifiedObjectIndexRow);
                    modifiedObjectIndexMappingId = modifiedObjectIndexRow.get("MODIFIED_OBJECT_INDEX_MAP_ID");
                }

                // A task activity records one field change. It reads the keys filedName, oldValue
                // and newValue from fieldChangesDetails.
                if (auditActivityType.equals(WFRequestUtil.TASK_ACTIVITY_TYPE)) {
                    Row r = new Row("ReqMonintorTaskTemplateDetails");
                    r.set("MODIFIED_OBJECT_INDEX_MAP_ID", modifiedObjectIndexMappingId);
                    r.set("FIELD_NAME", fieldChangesDetails.getString("filedName"));
                    r.set("OLD_VALUE", fieldChangesDetails.get("oldValue"));
                    r.set("NEW_VALUE", fieldChangesDetails.get("newValue"));
                    dataObject.addRow(r);
                } else if (auditActivitySubType.equals(WFRequestUtil.LAYOUT_TASK_OBJECT_MODIFIED)) {
                    // Layout changes arrive as a Properties object under layoutArray, with Long
                    // keys and Hashtable values. Each entry becomes one detail row that also
                    // carries its objectIndex type.
                    Properties props = (Properties) fieldChangesDetails.get("layoutArray");
                    Set keys = props.keySet();
                    Iterator itr = keys.iterator();
                    while (itr.hasNext()) {
                        Hashtable hash = (Hashtable) props.get((Long) itr.next());
                        Row r = new Row("ReqMonitorTaskModifidObjDetail");
                        r.set("MODIFIED_OBJECT_INDEX_MAP_ID", modifiedObjectIndexMappingId);
                        r.set("ATTRIBUTE_NAME", hash.get("filedName"));
                        r.set("OLD_VALUE", hash.get("oldValue"));
                        r.set("NEW_VALUE", hash.get("newValue"));
                        r.set("OBJECT_INDEX_TYPE", hash.get("objectIndex"));
                        dataObject.addRow(r);
                    }
                } else if (auditActivitySubType.equals(WFRequestUtil.TASK_OBJECT_MODIFIED)) {
                    // A single object change is stored with the object index type fixed to
                    // userDataId.
                    Row r = new Row("ReqMonitorTaskModifidObjDetail");
                    r.set("MODIFIED_OBJECT_INDEX_MAP_ID", modifiedObjectIndexMappingId);
                    r.set("ATTRIBUTE_NAME", fieldChangesDetails.getString("filedName"));
                    r.set("OLD_VALUE", fieldChangesDetails.get("oldValue"));
                    r.set("NEW_VALUE", fieldChangesDetails.get("newValue"));
                    r.set("OBJECT_INDEX_TYPE", FcExecuteActionConstants.userDataId);
                    dataObject.addRow(r);
                } else {
                    // Otherwise, for each object in objectList, every attribute under
                    // objectRowDetails becomes one removed-object detail row. The attribute's
                    // value is stored as its string form.
                    for (int i = 0; i < objectList.length(); i++) {
                        JSONObject singleObjectDetails = objectList.getJSONObject(i);
                        JSONObject singleObjRowDetails = singleObjectDetails.getJSONObject("objectRowDetails");
                        Iterator iterator = singleObjRowDetails.keys();
                        while (iterator.hasNext()) {
                            String ldapName = (String) iterator.next();
                            JSONObject valueDetails = singleObjRowDetails.getJSONObject(ldapName);
                            String attribValue = valueDetails.get("value").toString();
                            Row r = new Row("ReqMonitorTaskRemovedObjDetail");
                            r.set("MODIFIED_OBJECT_INDEX_MAP_ID", modifiedObjectIndexMappingId);
                            r.set("ATTRIBUTE_NAME", ldapName);
                            r.set("ATTRIBUTE_VALUE", attribValue);
                            dataObject.addRow(r);
                        }
                    }
                }
            } else if (isCVCRequest) {
                // CVC requests get an index row without a user index. If auditActivityType matches
                // none of the three cases below, only the header and index rows are saved.
                Object modifiedObjectIndexMappingId = null;
                Row modifiedObjectIndexRow = new Row("CVCReqModifiedObjIndex");
                modifiedObjectIndexRow.set("REMOVED_GUID_MAP_ID", removedGuidMappingId);
                modifiedObjectIndexRow.set("MODIFIED_TIME", System.currentTimeMillis());
                dataObject.addRow(modifiedObjectIndexRow);
                modifiedObjectIndexMappingId = modifiedObjectIndexRow.get("MODIFIED_OBJECT_INDEX_MAP_ID");

                // In this case and the next, the entries of objectList must be Properties objects,
                // and each one becomes a single detail row.
                if (auditActivityType.equals(WFRequestUtil.REQ_ROW_EDIT_ACTION_MODIFIED)) {
                    for (int i = 0; i < objectList.length(); i++) {
                        Properties changesProp = (Properties) objectList.get(i);
                        Row r = new Row("CVCReqEditActionModifiedDetail");
                        r.set("MODIFIED_OBJECT_INDEX_MAP_ID", modifiedObjectIndexMappingId);
                        r.set("CVC_DATA_UNIQUE_ID", changesProp.get("UNIQUE_ID"));
                        r.set("OLD_ACTION", changesProp.get("OLD_ACTION"));
                        r.set("OLD_ACTION_VALUE", changesProp.get("OLD_ACTION_VALUE"));
                        r.set("NEW_ACTION", changesProp.get("NEW_ACTION"));
                        r.set("NEW_ACTION_VALUE", changesProp.get("NEW_ACTION_VALUE"));
                        dataObject.addRow(r);
                    }
                } else if (auditActivityType.equals(WFRequestUtil.REQ_ADDITIONAL_EXE_ACTION_MODIFIED)) {
                    for (int i = 0; i < objectList.length(); i++) {
                        Properties changesProp = (Properties) objectList.get(i);
                        Row r = new Row("ReqAddExeActionModDetails");
                        r.set("MODIFIED_OBJECT_INDEX_MAP_ID", modifiedObjectIndexMappingId);
                        r.set("ADDITIONAL_ACTION_NAME", changesProp.get("ACTION_NAME"));
                        r.set("ACTION_ID", changesProp.get("ACTION_ID"));
                        r.set("OLD_ADDITIONAL_ACTION_VALUE", changesProp.get("OLD_ACTION_VALUE"));
                        r.set("NEW_ADDITIONAL_ACTION_VALUE", changesProp.get("NEW_ACTION_VALUE"));
                        dataObject.addRow(r);
                    }
                } else if (auditActivityType.equals(WFRequestUtil.CVC_ROW_REMOVED)) {
                    // Each removed CVC row is recorded by its unique id. An update query is then
                    // prepared that sets IS_REMOVED on the matching WFCVCDataSummary rows, and it
                    // runs after the add.
                    for (int i = 0; i < selectedGuid.length(); i++) {
                        Row r = new Row("CVCReqRemovedObjDetails");
                        r.set("CVC_DATA_UNIQUE_ID", selectedGuid.get(i));
                        r.set("MODIFIED_OBJECT_INDEX_MAP_ID", modifiedObjectIndexMappingId);
                        dataObject.addRow(r);
                    }

                    Criteria c = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), StrUtil.getLongArrayFromString(selectedGuid), QueryConstants.IN);
                    uQuery = new UpdateQueryImpl("WFCVCDataSummary");
                    uQuery.setCriteria(c);
                    uQuery.setUpdateColumn("IS_REMOVED", true);
                    // Clears the CVC data cache, because the summary rows are about to be marked
                    // as removed.
                    WorkFlowUtil.cvcMgmtDataObjectCache.clear();
                }

            } else if (auditActivityType.equals(WFRequestUtil.REQ_ADDITIONAL_EXE_ACTION_MODIFIED) && (WorkFlowUtil.getAddToGroupActionIdsList().contains(requestActionId)
                    || requestActionId.compareTo(WorkFlowUtil.ENABLE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.ASSIGN_O365_LICENSES_ID) == 0)) {

                // These action types reuse the CVC index table and the additional-action detail
                // layout. The objectList entries must be Properties objects.
                Object modifiedObjectIndexMappingId = null;
                Row modifiedObjectIndexRow = new Row("CVCReqModifiedObjIndex");
                modifiedObjectIndexRow.set("REMOVED_GUID_MAP_ID", removedGuidMappingId);
                modifiedObjectIndexRow.set("MODIFIED_TIME", System.currentTimeMillis());
                dataObject.addRow(modifiedObjectIndexRow);
                modifiedObjectIndexMappingId = modifiedObjectIndexRow.get("MODIFIED_OBJECT_INDEX_MAP_ID");

                for (int i = 0; i < objectList.length(); i++) {
                    Properties changesProp = (Properties) objectList.get(i);
                    Row r = new Row("ReqAddExeActionModDetails");
                    r.set("MODIFIED_OBJECT_INDEX_MAP_ID", modifiedObjectIndexMappingId);
                    r.set("ADDITIONAL_ACTION_NAME", changesProp.get("ACTION_NAME"));
                    r.set("ACTION_ID", changesProp.get("ACTION_ID"));
                    r.set("OLD_ADDITIONAL_ACTION_VALUE", changesProp.get("OLD_ACTION_VALUE"));
                    r.set("NEW_ADDITIONAL_ACTION_VALUE", changesProp.get("NEW_ACTION_VALUE"));
                    dataObject.addRow(r);
                }
            } else if (auditActivityType.equals(WFRequestUtil.TASK_ACTIVITY_TYPE)) {
                // A task activity on a request that is neither CSV nor CVC stores an index row for
                // userIndex and one template-detail row.
                Object modifiedObjectIndexMappingId = null;
                Row modifiedObjectIndexRow = new Row("ReqMonitorTaskModifiedObjIndex");
                modifiedObjectIndexRow.set("REMOVED_GUID_MAP_ID", removedGuidMappingId);
                modifiedObjectIndexRow.set("USER_INDEX", userIndex);
                modifiedObjectIndexRow.set("MODIFIED_TIME", System.currentTimeMillis());
                dataObject.addRow(modifiedObjectIndexRow);
                modifiedObjectIndexMappingId = modifiedObjectIndexRow.get("MODIFIED_OBJECT_INDEX_MAP_ID");

                Row r = new Row("ReqMonintorTaskTemplateDetails");
                r.set("MODIFIED_OBJECT_INDEX_MAP_ID", modifiedObjectIndexMappingId);
                r.set("FIELD_NAME", fieldChangesDetails.getString("filedName"));
                r.set("OLD_VALUE", fieldChangesDetails.get("oldValue"));
                r.set("NEW_VALUE", fieldChangesDetails.get("newValue"));
                dataObject.addRow(r);
            } else {
                // Default case: each selected GUID is recorded as removed. The delete criteria
                // covers only this task's result rows for those GUIDs, and the delete runs after
                // the add.
                for (int i = 0; i < selectedGuid.length(); i++) {
                    Row r = new Row("ReqMonitorTaskRemovedGUID");
                    r.set("OBJECT_GUID", selectedGuid.get(i));
                    r.set("REMOVED_GUID_MAP_ID", removedGuidMappingId);
                    dataObject.addRow(r);
                }
                crit = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), StrUtil.getStringArray(selectedGuid), QueryConstants.IN);
                crit = crit.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
                isDeleteRow = true;
            }

            // Inserts the header and all detail rows together. The optional IS_REMOVED update
            // query runs only after this add.
            CommonUtil.getPersistence().add(dataObject);
            if (isUpdateLatestTime) {
                CommonUtil.getPersistence().update(modifiedObjectIndexDO);
            }
            if (uQuery != null) {
                CommonUtil.getPersistence().update(uQuery);
            }

            // Removals on a request that is not rejected also check the assignee macro again.
            // Rejected removals only delete the rows (see below).
            if (isDeleteRow && !isRejected) {
                Integer macroProcessedCount = null;
                // Reads the request row again from the database, so the rule, status and count are
                // current and do not depend on this instance's fields.
                DataObject requestDataObj = CommonUtil.getPersistence().get("ADSMRequests", new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
                Row requestRow = requestDataObj.getRow("ADSMRequests");
                Long ruleId = (Long) requestRow.get("RULE_ID");
                Integer status = (Integer) requestRow.get("WORKFLOW_STATUS");
                Long processedCount = (Long) requestRow.get("WORKFLOW_PROCESS_COUNT");
                BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);               
                // currentStatus is the element the request is on now. The macro's validated count
                // is taken before the delete so it can be compared afterwards.
                Integer currentStatus = businessWorkflowRule.getNextElement(status, processedCount);
                String macro = WFAssigneeMacroUtil.getAssigneeMacro(ruleId, (long) currentStatus);
                if (macro != null) {
                    macroProcessedCount = WFAssigneeMacroHandler.getMacroValidatedCount(macro, requestId);
                }

                // The delete must come before the second count, so that the count reflects the
                // removed objects.
                CommonUtil.getPersistence().delete(crit);
                if (macro != null) {
                    Integer finalMacroProcessedCount = WFAssigneeMacroHandler.getMacroValidatedCount(macro, requestId);
                    Boolean isUpdateAssignTo = Boolean.TRUE;
                    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
                    boolean isTaskBasedMgmt = WorkFlowUtil.isTaskAssignedByMacro(requestId);
                    // When the count has gone up, the next element is computed again with the
                    // extra count. For example, counts of 3 then 5 with a processed count of 2
                    // call getNextElement(status, 4). If that gives the same element, the process
                    // count is saved as 4.
                    if (macroProcessedCount.compareTo(finalMacroProcessedCount) < 0 ) {
                        Integer increasedCount = finalMacroProcessedCount - macroProcessedCount;
                        Integer finalStatus = businessWorkflowRule.getNextElement(status, processedCount + increasedCount);                        
                        // The request would move past the current element. So its status is pinned
                        // to currentStatus, the count is reset to 0, rejected objects are removed,
                        // and the assignment is cleared.
                        if (!currentStatus.equals(finalStatus)) {
                            isUpdateAssignTo = Boolean.FALSE;
                            requestRow.set("WORKFLOW_STATUS", currentStatus);
                            requestRow.set("WORKFLOW_PROCESS_COUNT", (long) 0);
                            WFAssigneeMacroHandler.removeRejectedObjects(macro, requestId, isTaskBasedMgmt);
                            //Clearing status or task and assinging new techician to request
                            String nextStatusmacro = WFAssigneeMacroUtil.getAssigneeMacro(ruleId, (long) finalStatus);
                            // When the next element uses the same macro, only the status is
                            // cleared. Otherwise the whole task is cleared.
                            if (nextStatusmacro != null && macro.equals(nextStatusmacro)) {
                                WFAssigneeMacroHandler.clearStatus(macro, requestId, isTaskBasedMgmt);
                            } else {
                                WFAssigneeMacroHandler.clearTask(macro, requestId, isTaskBasedMgmt);
                            }
                            // Runs the rule executor again for the current element and polls every
                            // 100 ms until its thread ends, so this method returns only after the
                            // reassignment is done.
                            WFRuleExecutor ruleExecutor = new WFRuleExecutor(currentStatus, requestId, rb, loginId, ruleId, Boolean.TRUE);
                            ruleExecutor.start();
                            while (ruleExecutor.isAlive()) {
                               Thread.sleep(100);
                            }
                        } else {
                            requestRow.set("WORKFLOW_PROCESS_COUNT", processedCount + increasedCount);
                        }
                        // Both branches above change requestRow, so it is saved here once.
                        requestDataObj.updateRow(requestRow);
                        CommonUtil.getPersistence().update(requestDataObj);
                    } else if (finalMacroProcessedCount.equals(-1)) {// Rejected objects
                        requestRow.set("WORKFLOW_STATUS", WorkFlowUtil.WORKFLOW_STATUS_REJECTED);
                        requestRow.set("WORKFLOW_PROCESS_COUNT", (long) 0);
                        requestDataObj.updateRow(requestRow);
                        CommonUtil.getPersistence().update(requestDataObj);
                        WFAssigneeMacroHandler.clearTask(macro, requestId, isTaskBasedMgmt);
                        //Sending notifaction about Rejection of current task
                        WFAssignToRule ruledetails = new WFAssignToRule(ruleId, rb);
                        //Need to check notification template id for each wf element rejected
                        Long[] rejectedNotificationTemplateIds = ruledetails.getRejectedNotificationTemplateIdList((long) currentStatus);
                        //List of notification template
                        ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
                        if (rejectedNotificationTemplateIds != null) {
                            for (Long notificationTemplateId : rejectedNotificationTemplateIds) {
                                JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                                NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                                associatedTemplates.add(notificationTemplate);
                            }
                        }
                        //Need to create NotificationMacro for each trigger
                        NotificationMacro notificationMacro = new WFNotificationMacro();
                        //Required details for macro to get task details and scope details
                        Hashtable macroDetailsMap = new Hashtable();
                        // Context for the macro: the request, the rejected element id as the
                        // trigger id, and the closed request status.
                        macroDetailsMap.put("requestId", requestId);
                        macroDetailsMap.put("triggerId", (long) currentStatus); // ElementId
                        macroDetailsMap.put("adsmWorkFlowStatusID", (long) WFRuleConstants.WORKFLOW_REQUEST_STAUS_CLOSED);
                        notificationMacro.init(macroDetailsMap);
                        //This is for scope details
                        ViewRequest viewRequest = new ViewRequest();
                        // init and updateTaskAndInputDetails load the request's scope and task
                        // comments before the macro is used.
                        viewRequest.init(requestId);
                        //This is needed to get comments for each task details before running macro.
                        viewRequest.updateTaskAndInputDetails();
                        //Domain Name
                        String domainName = (String) WFAssigningRuleUtil.getRequestDetails(requestId).get("domain_name");
                        //ActionName
                        String source = (viewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ROBO_MODE) ? viewRequest.getSubject() : (String) viewRequest.getMultipleActionDetails().get(0).get("WF_ACTION_NAME"));
                        NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId, notificationMacro, "Workflow", source);
                        // The templates must be set before start, because the trigger receives
                        // them only through this call.
                        trigger.setNotificationTemplates(associatedTemplates);
                        trigger.start();
                        //Sending push notification about objects Rejection during update assign to operation
                        new PushNotificationTrigger(loginId, (long) currentStatus, requestId, new JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
                    }
                    // The technician mapping is updated in every macro case except the one where
                    // the request moved to a different element and the rule executor already
                    // reassigned it.
                    if(isUpdateAssignTo){
                        WFAssigneeMacroHandler.updateRequestVsTechnicianMapping(macro, requestId);
                    }
                }
            } else if (isDeleteRow) {
                CommonUtil.getPersistence().delete(crit);
            }
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Records objects removed by a manager: one header with IS_INPUT_GROUP and one
     * ReqMonitorTaskRemovedGUID row for each entry in guidList, where each entry must be a String.
     * Unlike updateAuditActivities, it deletes no result rows. Returns true when the add succeeds,
     * and otherwise prints the exception and returns false.
     */
    public static boolean updateManagerAuditActivities(Long loginId, Long reqMonitorTaskId, Integer boardId, ArrayList guidList, String remarks, boolean isInputGroup) {
        boolean isSuccess = false;
        // The technician name is looked up outside the try block, so an exception from it reaches
        // the caller instead of returning false.
        String technicianName = WorkFlowUtil.getFullName(loginId);
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Criteria crit = null;
            Row row = new Row("ReqMonitorTaskRemovedGUIDMap");
            row.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
            row.set("TECHNICIAN_NAME", technicianName);
            row.set("BOARD_ID", boardId);
            row.set("DELETED_TIME", System.currentTimeMillis());
            row.set("REMARKS", remarks);
            row.set("IS_INPUT_GROUP", isInputGroup);
            row.set("LOGIN_ID", loginId);
            dataObject.addRow(row);
            // The id is generated before the GUID rows are built, because each GUID row needs it
            // to refer to the header.
            DataAccess.generateValues(row);
            Object removedGuidMappingId = row.get("REMOVED_GUID_MAP_ID");

            for (int i = 0; i < guidList.size(); i++) {
                row = new Row("ReqMonitorTaskRemovedGUID");
                row.set("REMOVED_GUID_MAP_ID", removedGuidMappingId);
                row.set("OBJECT_GUID", (String) guidList.get(i));
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObject);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Inserts or updates the single input row for this task and for currentWFStatus, so
     * updateBoardId or setCurrentWFStatus should run first. Otherwise the element id is 0. If no
     * row exists, a new one is added. Otherwise the first match gets the new name and value, and
     * one update call saves either change. Exceptions are printed and not rethrown.
     */
    public void updateReqMonitorTaskToWFBoradStatus(AdmpInput multipleInput) {
        try {

            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskInputToADSMBoard", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskInputToADSMBoard", "WF_ELEMENT_ID"), currentWFStatus, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskInputToADSMBoard", criteria);
            if (dataObject.isEmpty()) {
                Row taskInputToWFBoradRow = new Row("ReqMonitorTaskInputToADSMBoard");
                taskInputToWFBoradRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
                taskInputToWFBoradRow.set("WF_ELEMENT_ID", currentWFStatus);
                taskInputToWFBoradRow.set("VARIABLE_NAME", multipleInput.getName());
                taskInputToWFBoradRow.set("VALUE", multipleInput.getValue());
                dataObject.addRow(taskInputToWFBoradRow);
            } else {
                Row row = dataObject.getFirstRow("ReqMonitorTaskInputToADSMBoard");
                row.set("VARIABLE_NAME", multipleInput.getName());
                row.set("VALUE", multipleInput.getValue());
                dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getAuditActivityType() {
        return auditActivityType;
    }

    public void setAuditActivityType(String auditActivityType) {
        this.auditActivityType = auditActivityType;
    }

    public String getAuditActivitySubType() {
        return auditActivitySubType;
    }

    public void setAuditActivitySubType(String auditActivitySubType) {
        this.auditActivitySubType = auditActivitySubType;
    }

    public Long getRequestId() {
        return requestId;
    }

    /**
     * Null until updateIsCSVImportActionType or setIsCVCRequest has run.
     */
    public Long getRequestActionId() {
        return requestActionId;
    }

    public Long getReqMonitorTaskId() {
        return reqMonitorTaskId;
    }

    public Long getLoginId() {
        return loginId;
    }

    /**
     * Can be null after updateBoardId when the rule gives no next element.
     */
    public Integer getBoardId() {
        return boardId;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public boolean isCSVImportActionType() {
        return isCSVImportActionType;
    }

    public Integer getCurrentWFStatus() {
        return currentWFStatus;
    }

    public void setCurrentWFStatus(Integer currentWFStatus) {
        this.currentWFStatus = currentWFStatus;
    }

    /**
     * Returns false until setIsCVCRequest has run.
     */
    public Boolean isCVCRequest() {
        return isCVCRequest;
    }
}
