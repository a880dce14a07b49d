package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacro;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkFlow {

    private static String ADSMRequests = "ADSMRequests";
    private static String ADSMRequestDetails = "ADSMRequestDetails";
    public static String  ADSMRequestActionDetails = "ADSMRequestActionDetails";
    private static String ADSMWorkFlowActions = "ADSMWorkFlowActions";
    private static java.util.logging.Logger out = Logger.getLogger("WFLogger");

    /**
     * To get Input Details of Request.
     *
     * @param requestId
     *
     * @return
     */
    public static ArrayList<HashMap> getRequestActionDetails(Long requestId) {
        // Each map holds REQUEST_ACTION, WF_ACTION_NAME and CLASS_NAME when the action row exists,
        // and MultipleInputs. The list is empty when nothing matches or the query fails.
        ArrayList<HashMap> multipleActions = new ArrayList<HashMap>();
        Connection connection = null;
        RelationalAPI relAPI = null;
        DataSet dataSet = null;
        try {
            // relational Access
            relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();

            // Selecting all Request Details from Request Table
            SelectQuery query = new SelectQueryImpl(Table.getTable(ADSMRequestDetails));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(ADSMRequestDetails, ADSMRequestActionDetails, new String[] { "REQUEST_ID" },
                    new String[] { "REQUEST_ID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn(ADSMRequestDetails, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            dataSet = relAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                HashMap singleAction = new HashMap();
                Long requestActionId = (Long) dataSet.getValue("REQUEST_ACTION");
                singleAction.put("REQUEST_ACTION", requestActionId);
                SelectQuery q = new SelectQueryImpl(Table.getTable(ADSMWorkFlowActions));
                q.addSelectColumn(Column.getColumn(null, "*"));
                Criteria c = new Criteria(Column.getColumn(ADSMWorkFlowActions, "WF_ACTION_ID"), requestActionId, QueryConstants.EQUAL);
                q.setCriteria(c);
                // One extra lookup per joined row; a missing action definition leaves out only the
                // name and class.
                DataObject dObj = DataAccess.get(q);
                if (!dObj.isEmpty()) {
                    singleAction.put("WF_ACTION_NAME", dObj.getFirstValue(ADSMWorkFlowActions, "WF_ACTION_NAME"));
                    singleAction.put("CLASS_NAME", dObj.getFirstValue(ADSMWorkFlowActions, "CLASS_NAME"));
                }

                Long RADetailsId = (Long) dataSet.getValue("RADetails_ID");
                ArrayList<HashMap> multipleInputs = getMultipleInputs(RADetailsId);
                singleAction.put("MultipleInputs", multipleInputs);
                multipleActions.add(singleAction);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the data set and connection on both success and failure; the per-row
            // DataAccess lookups do not use this connection.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        out.log(Level.INFO, " Request Id :"+requestId+" Input details :"+multipleActions);

        return multipleActions;
    }

    /**
     * To modify Request Workflow.
     *
     * @param requestId
     * @param loginId
     * @param comment
     * @param wFStatusId
     * @param statusId, requestStatus of WFViewRequest. pass null, if there is no updation in request status.
     *
     * @return
     */
    public static boolean modifyRequestWorkflow(Long requestId, Long loginId, String comment, Integer wFStatusId, Integer statusId) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        WFViewRequest wfViewRequest = new WFViewRequest(rb);
        wfViewRequest.setRequestId(requestId);
        wfViewRequest.updateWFViewRequestBasicDetails();
        return modifyRequestWorkflow(wfViewRequest, loginId, comment, wFStatusId, statusId);
    }

     /**
     * To modify Request Workflow.
     *
     * @param wfViewRequest
     * @param loginId
     * @param comment
     * @param wFStatusId
     * @param statusId, requestStatus of WFViewRequest. pass null, if there is no updation in request status.
     *
     * @return
     */
    public static boolean modifyRequestWorkflow(WFViewRequest wfViewRequest, Long loginId, String comment, Integer wFStatusId, Integer statusId) {
        Hashtable hash = modifyRequestWorkflowWithCount( wfViewRequest,  loginId, comment,  wFStatusId,  statusId);
        // A missing flag counts as not modified.
        return (hash.get("isModified") != null ? (Boolean)hash.get("isModified"): false);
    }

    /**
     * To modify Request Workflow.
     *
     * @param wfViewRequest
     * @param loginId
     * @param comment
     * @param wFStatusId
     * @param statusId, requestStatus of WFViewRequest. pass null, if there is no updation in request status.
     *
     * @return
     */
    public static Hashtable modifyRequestWorkflowWithCount(WFViewRequest wfViewRequest, Long loginId, String comment, Integer wFStatusId, Integer statusId) {
    	return modifyRequestWorkflowWithCount( wfViewRequest,  loginId, comment,  wFStatusId,  statusId,Boolean.FALSE);
    }

    /**
     * To modify Request Workflow.
     *
     * @param wfViewRequest
     * @param loginId
     * @param comment
     * @param wFStatusId
     * @param statusId, requestStatus of WFViewRequest. pass null, if there is no updation in request status.
     *
     * @return
     */
    public static Hashtable modifyRequestWorkflowWithCount(WFViewRequest wfViewRequest, Long loginId, String comment, Integer wFStatusId, Integer statusId, boolean isResendRequest) {
    	return modifyRequestWorkflowWithCount( wfViewRequest,  loginId, comment,  wFStatusId,  statusId,isResendRequest,Boolean.FALSE);
    }


    /**
     * To modify Request Workflow.
     *
     * @param wfViewRequest
     * @param loginId
     * @param comment
     * @param wFStatusId
     * @param statusId, requestStatus of WFViewRequest. pass null, if there is no updation in request status.
     *
     * @return
     */
    public static Hashtable modifyRequestWorkflowWithCount(WFViewRequest wfViewRequest, Long loginId, String comment, Integer wFStatusId, Integer statusId, boolean isResendRequest, boolean isChangedBySla) {
        Hashtable hash = new Hashtable();
        try {
            Long ruleId = wfViewRequest.getWfRuleId();
            Long wFProcessedCount = wfViewRequest.getwFProcessedCount();
            BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
            Integer status = wfViewRequest.getWorkflowStatus();
            // Access certification requests keep their state per task, so macro handling and the
            // reject cleanup branch on this flag.
            boolean isTaskBasedMgmt = wfViewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE);
            boolean gotAllMacroCount = false;
            Boolean isRejected = Boolean.FALSE;
            Integer initialWFStatus = wFStatusId;

            // this is for create request.
            if(wFStatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_CREATED)){
                status  = WorkFlowUtil.WORKFLOW_STATUS_CREATED;
            }

            Integer currentWorkFlow = businessWorkflowRule.getNextElement(status, wFProcessedCount);

            // A resent request restarts from CREATED instead of the element that follows it in the
            // rule.
            if(isResendRequest && status.equals(WorkFlowUtil.WORKFLOW_STATUS_CREATED)){
                currentWorkFlow = WorkFlowUtil.WORKFLOW_STATUS_CREATED ;
            }

            Long actualWFPrcessCount = businessWorkflowRule.getWFElementCount(currentWorkFlow);

            // A step with no count configured is treated as 0, so the count comparison below
            // resets the counter.
            if(actualWFPrcessCount == null){
                actualWFPrcessCount= 0L;
            }

            // return the hash of macro label and flag for macro based assignment of tech
            Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(wfViewRequest.getRequestId(), loginId);
            Boolean isMacroBasedTechnician = (Boolean)macroHash.get("IS_ASSIGNED_BY_MACRO");
            String macro =null;
            if(!isMacroBasedTechnician){
                // For non-macro assignment each call counts one more processed member of the
                // current step before the comparisons below.
                wFProcessedCount=  wFProcessedCount + 1L;
                macro  = WFAssigneeMacroUtil.getAssigneeMacro(ruleId, (long)currentWorkFlow);
            }
            else{ // this is for macro assignment of Approval Groups
                macro =  (String)macroHash.get("MACRO");
            }

            Long modifiedTime = System.currentTimeMillis();
            Persistence per = CommonUtil.getPersistence();
            UpdateQuery s = new UpdateQueryImpl(ADSMRequests);
            Criteria c = new Criteria(Column.getColumn(ADSMRequests, "REQUEST_ID"), wfViewRequest.getRequestId(), QueryConstants.EQUAL);
            s.setCriteria(c);

            // The && binds only to the REJECTED test: CANCELED, CLOSED and EXPIRED take this
            // branch even for macro-based assignment, while a macro-based REJECTED goes to the
            // else branch so the approver group can vote.
            if(!isMacroBasedTechnician && (wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_REJECTED) ==0 ) ||
                    wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_CANCELED) ==0 ||
                    wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_CLOSED)==0  ||
                            // for expired request, so that it will update the process count to 0
                    wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_EXPIRED)==0 ){
                // CLOSED resets the process count but leaves WORKFLOW_STATUS and the in-memory
                // status untouched; only REJECTED, CANCELED and EXPIRED write the new status.
                if(wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_REJECTED) ==0 || wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_CANCELED) ==0
                        || wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_EXPIRED)==0){
                    s.setUpdateColumn("WORKFLOW_STATUS", wFStatusId);
                    wfViewRequest.setWorkflowStatus(wFStatusId);
                    wfViewRequest.setWfStatusText(getWFStatusText(wFStatusId));
                    if(wfViewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){
                     for (WFTaskSet wfTaskSet : wfViewRequest.instantTaskSetList ) {
                       for(WFTask wfTask:wfTaskSet.admpTaskList){
                     WFAccessCertificationHandler.deleteIndividualStatus(wfTask.reqMonitorTaskId,new ArrayList<Long>());
                       }
                     }
                   }
                }
                // Any terminal outcome restarts the step counter at 0 and flags the status as
                // changed, which later drives the macro task cleanup.
                wFProcessedCount = 0L;
                s.setUpdateColumn("WORKFLOW_PROCESS_COUNT", wFProcessedCount);
                hash.put("isWFStatusChanged",true);
            }
            else{ // This is to update workflow
                Boolean isUpdateStatus = Boolean.TRUE;
                if(isMacroBasedTechnician && (wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_REJECTED)==0) ){
                    // A return of -1 means the group rejection is final: the request is marked
                    // rejected and its count reset. Any other value is the group's completed count
                    // after this vote.
                    Integer completedCount =  WFAssigneeMacroHandler.reject(wfViewRequest.getRequestId(), macro, loginId,isTaskBasedMgmt);
                    // A completed count of exactly 1 is taken as every macro member having acted;
                    // it keeps the next status from falling back to the current step further down.
                    gotAllMacroCount =   completedCount.intValue() ==1;
                    if(!completedCount.equals(-1)){
                        // An unchanged completed count means this vote did not move the group, so
                        // the workflow status is not rewritten.
                        if(wFProcessedCount.equals((long)completedCount)){
                            isUpdateStatus = Boolean.FALSE;
                        }
                        else{
                            wFProcessedCount = (long)completedCount;
                            // The status to store is recomputed from the request's current status
                            // and the new count, replacing the rejected status passed in.
                            wFStatusId= businessWorkflowRule.getNextElement(wfViewRequest.getWorkflowStatus(), wFProcessedCount);
                        }

                    }
                    else{
                        isRejected=Boolean.TRUE;
                        wFProcessedCount = 0L;
                        s.setUpdateColumn("WORKFLOW_PROCESS_COUNT", wFProcessedCount);
                        hash.put("isWFStatusChanged",true);

                    }
                    //It is not rejected
                }
                else if(isMacroBasedTechnician  && !wFStatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_COMMITED)){
                    Integer completedCount =  WFAssigneeMacroHandler.approve(wfViewRequest.getRequestId(), macro, loginId,isTaskBasedMgmt);
                    gotAllMacroCount =   completedCount.intValue() ==1;
                    // to check whether the completed count has changed
                    if(wFProcessedCount.equals((long)completedCount)){
                        isUpdateStatus=Boolean.FALSE;
                    }
                    else{
                        wFProcessedCount= (long)completedCount.intValue();
                    }
                }

                if(isUpdateStatus){
                    s.setUpdateColumn("WORKFLOW_STATUS", wFStatusId);
                    wfViewRequest.setWorkflowStatus(wFStatusId);
                    wfViewRequest.setWfStatusText(getWFStatusText(wFStatusId));
                }

                if(!isRejected){
                    // While the step still has members left (for example, actual 3 and processed
                    // 2), the count is stored and the status is not treated as changed.
                    if(actualWFPrcessCount > wFProcessedCount){
                        s.setUpdateColumn("WORKFLOW_PROCESS_COUNT", wFProcessedCount);
                        hash.put("isWFStatusChanged", false);
                    }
                    // WF_PROCESS COUNT cannot exceed actual Process Count.
                    else if(actualWFPrcessCount.compareTo(wFProcessedCount) != 0 && actualWFPrcessCount >= wFProcessedCount && (wfViewRequest.getWorkflowStatus().compareTo(wFStatusId) ==0 || wfViewRequest.getWorkflowStatus().compareTo((Integer)WFRuleConstants.WORKFLOW_STATUS_CREATED)==0)){
                        s.setUpdateColumn("WORKFLOW_PROCESS_COUNT", wFProcessedCount);
                        hash.put("isWFStatusChanged", false);
                    }
                    else {
                        wFProcessedCount = 0L;
                        s.setUpdateColumn("WORKFLOW_PROCESS_COUNT", 0L);
                        hash.put("isWFStatusChanged", true);
                    }
                }
            }
            wfViewRequest.setwFProcessedCount(wFProcessedCount);

            if(statusId != null){
                s.setUpdateColumn("STATUS", statusId);
                wfViewRequest.setRequestStatus(statusId);
            }
            s.setUpdateColumn("MODIFIED_TIME", modifiedTime);
            Integer nextWFStatusID;
            // A macro group whose count dropped to 0 without all members acting stays on the
            // current element rather than advancing.
            if(isMacroBasedTechnician && wFProcessedCount.equals(0L) && !gotAllMacroCount){
                nextWFStatusID = currentWorkFlow ;
            }
            else{
                nextWFStatusID = BusinessWorkflowRule.getBusinessWorkflowRule(wfViewRequest.getWfRuleId()).getNextElement(wFStatusId, wFProcessedCount);
            }

            // to retain old NEXT_WORKFLOW_STATUS
            if(nextWFStatusID.equals(0) && wfViewRequest.getNextWorkflowStatus() != null){
                if(wfViewRequest.getNextWorkflowStatus() > 0){
                    s.setUpdateColumn("NEXT_WORKFLOW_STATUS", (-1 * wfViewRequest.getNextWorkflowStatus()));
                }
            }
            else{
               s.setUpdateColumn("NEXT_WORKFLOW_STATUS", nextWFStatusID);
            }

            if(wFStatusId.compareTo((Integer)WFRuleConstants.WORKFLOW_STATUS_COMMITED)==0){
                s.setUpdateColumn("COMPLETED_TIME", modifiedTime);
            }

            // The request row is written before the history row and the macro cleanup, so a
            // failure later in the method still leaves the status update stored while the result
            // reports isModified false.
            per.update(s);
            // For SLA-driven changes a resource key is stored in place of a person's name.
            String loginName = isChangedBySla ? "admp.workflow.view_request.wf_status.status_changed_by_sla" : WorkFlowUtil.getFullName(loginId);
            DataObject dataObj = per.constructDataObject();
            Row newRow = new Row("ADSMRequestWorkflowDetails");
            newRow.set("REQUEST_ID", wfViewRequest.getRequestId());
            newRow.set("MODIFIER", loginId);
            newRow.set("MODIFIER_NAME", loginName);
            // History records the status requested by the caller and the element it was evaluated
            // against, not any status recomputed above.
            newRow.set("WORKFLOW_STATUS", initialWFStatus);
            newRow.set("MODIFIED_STATUS", currentWorkFlow);
            newRow.set("MODIFIED_TIME",modifiedTime);
            newRow.set("COMMENTS",comment);
            Integer retryCount = WorkFlowUtil.getRequestRetryCount(wfViewRequest.getRequestId());
            // Each create or resend adds one to the stored retry count.
            if(wFStatusId.compareTo((Integer)WorkFlowUtil.WORKFLOW_STATUS_CREATED)==0){
            	retryCount++;
            }
            newRow.set("RETRY_COUNT", retryCount);
            dataObj.addRow(newRow);
            per.add(dataObj);

            hash.put("ruleId", ruleId);
            // isWFStatusChanged is set on every path that reaches here. It is unboxed directly, so
            // a missing key would throw and the result would be isModified false.
            if((Boolean)hash.get("isWFStatusChanged") && macro != null){
                if(isTaskBasedMgmt && !wFStatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_REJECTED)){
                    ArrayList<Long> reqMonitorTaskIds = WFAssigneeMacroUtil.getTaskdetailsIdList(wfViewRequest.getRequestId());
                    for(Long reqMonitorTaskId : reqMonitorTaskIds){
                        WFAssigneeMacro wfAssigneeMacro = WFAssigneeMacroHandler.getWFTaskAssigneeMacro(macro, wfViewRequest.getRequestId(), reqMonitorTaskId);
                        if(wfAssigneeMacro != null){
                            Integer count = wfAssigneeMacro.getMacroValidatedCount();
                            // A validated count of -1 marks a task whose macro group is finished,
                            // so the task is removed.
                            if(count.equals(-1)){
                                // to delete the task of the request
                                WFAssigneeMacroUtil.deleteWFTask(reqMonitorTaskId, wfViewRequest.getRequestId());
                            }
                        }
                    }
                }
                if(wFStatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_REJECTED)){
                    WFAssigneeMacroHandler.clearTask(macro, wfViewRequest.getRequestId(), isTaskBasedMgmt);
                    wfViewRequest.setIsRejectedByAllTech(true);
                }
                else{
                    WFAssigneeMacroHandler.removeRejectedObjects(macro, wfViewRequest.getRequestId(), isTaskBasedMgmt);
                    Integer nextWorkFlow = businessWorkflowRule.getNextElement(currentWorkFlow);
                    String nextStatusmacro = WFAssigneeMacroUtil.getAssigneeMacro(ruleId, (long)nextWorkFlow);
                    // to update the task to current task Approved tech if task(Workflow)is not changing.
                    if(nextStatusmacro !=null && macro.equals(nextStatusmacro)){
                        WFAssigneeMacroHandler.clearStatus(macro, wfViewRequest.getRequestId(), isTaskBasedMgmt);
                    }
                    // otherwise, if there is a next Workflow, removing all the task for request .
                    else if(!nextWorkFlow.equals(0)){
                        WFAssigneeMacroHandler.clearTask(macro, wfViewRequest.getRequestId(), isTaskBasedMgmt);
                    }
                }
            }
            // to update request mapping in case of workflow change based on approval group.
            else if(macro != null){
                // we need to make older technician as to approve the task.
                WFAssigneeMacroHandler.updateRequestVsTechnicianMapping(macro, wfViewRequest.getRequestId(), isTaskBasedMgmt);
            }
            else if((Boolean)hash.get("isWFStatusChanged") && wFStatusId.equals(WorkFlowUtil.WORKFLOW_STATUS_REJECTED)){
                wfViewRequest.setIsRejectedByAllTech(true);
            }

            // SLA tracking is dropped once the request is rejected or moved to a non-open status.
            if(isRejected || (statusId != null &&  !statusId.equals(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN))){
                WFSlaHandler.removeExistingRequestSlaMapping(wfViewRequest.getRequestId());
            }

            // If wFStatus is changed and initialWFStatus is reject and current Status is not rejected
            if((Boolean)hash.get("isWFStatusChanged") && initialWFStatus.equals(WorkFlowUtil.WORKFLOW_STATUS_REJECTED) && !isRejected){
               WFRuleExecutor ruleExecutor = new WFRuleExecutor(wFStatusId, wfViewRequest.getRequestId(), wfViewRequest.rb, loginId,wfViewRequest.getWfRuleId());
               ruleExecutor.start();
               while(ruleExecutor.isAlive()){
                   Thread.sleep(100);
               }
            }
        } catch (Exception e) {
            e.printStackTrace();
            hash.put("isModified", false);
            return hash;
        }
        hash.put("isModified", true);
        return hash;
    }


    public static void updateWFModifiedTime(Long requestId){
        try {
            UpdateQuery s = new UpdateQueryImpl(ADSMRequests);
            Criteria c = new Criteria(Column.getColumn(ADSMRequests, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            s.setCriteria(c);
            s.setUpdateColumn("MODIFIED_TIME", System.currentTimeMillis());
            CommonUtil.getPersistence().update(s);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the request status and stamps COMPLETED_TIME together; returns false only when the
     * update throws DataAccessException.
     */
    public static boolean updateWFStatus(Long requestId, Integer statusId){
        boolean isSuccess = true;
        try {
            UpdateQuery s = new UpdateQueryImpl(ADSMRequests);
            Criteria c = new Criteria(Column.getColumn(ADSMRequests, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            s.setCriteria(c);
            s.setUpdateColumn("STATUS", statusId);
            s.setUpdateColumn("COMPLETED_TIME", System.currentTimeMillis());
            CommonUtil.getPersistence().update(s);
        } catch (DataAccessException e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    public static ArrayList getRequestResultToExport(Long requestId, ArrayList<Properties> attributeList, Hashtable multipleValuesSids) {
        return getRequestResultToExport(requestId, attributeList, multipleValuesSids, null, null);
    }

}
