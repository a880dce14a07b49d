/*
 * Removes from a caller's list of object GUIDs or ids the objects that earlier requests of the
 * same automation already handled successfully. The ScheduledRequest constructor loads the earlier
 * request ids. filterAutomationObjects or filterAutomationPolicyObjects then loads their workflow
 * rows into wFStatusTaskIdListDO, which getReqIdVsReqMonitorTaskIdMap and isReqCancelledOrRejected
 * read, so those two must run after an entry method. Each filter edits the list in place and
 * records in oldReqIds the requests that matched. updateErrorCode turns the sizes before and after
 * filtering into errorCode.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutomationObjectsFilter
{
    private Logger workflowLogger = Logger.getLogger("WFLogger");
    private Long automationId = 0L;
    /**
     * Workflow rows for requestIdList. The two entry filter methods set it, and
     * getReqIdVsReqMonitorTaskIdMap and isReqCancelledOrRejected read it. It stays null until an
     * entry method loads it.
     */
    private DataObject wFStatusTaskIdListDO = null;
    /**
     * Per-task result rows for the tasks matched by getReqIdVsReqMonitorTaskIdMap, reloaded on
     * each filterObjectsListForAutomation call.
     */
    private DataObject taskIdVsGuidListDO = null;
    /**
     * Holds 0, 71 or 87 as returned by updateErrorCode. It stays at its previous value when no
     * earlier workflow rows are found.
     */
    private Integer errorCode = 0;
    /**
     * Ids of earlier requests that matched objects, stored without duplicates. Only the
     * ScheduledRequest constructor creates this list.
     */
    private ArrayList oldReqIds = null;
    /**
     * The robo's request action, compared for equality with a task's REQUEST_ACTION in
     * filterAutomationObjects.
     */
    private Long reqActionFromRobo = 0L;
    private Integer automationRunCount = 0;
    /**
     * Earlier request ids of this automation, loaded for automationRunCount. With the default
     * constructor it is null, and both entry filter methods then leave their lists untouched.
     */
    private ArrayList<Long> requestIdList = null;

    public AutomationObjectsFilter()
    {
        // Default Constructor
    }

    /**
     * Captures the automation id, the action id and the run count, then loads the earlier request
     * ids once. Every later filter call works from this list.
     */
    public AutomationObjectsFilter(ScheduledRequest robo)
    {
        this.automationId = robo.getAutomationId();
        this.reqActionFromRobo = robo.getRequestAction();
        this.automationRunCount = robo.getExcludeObjectsAutomationCount();
        this.requestIdList = AutomationUtil.getRequestIdList(this.automationId, this.automationRunCount);
        this.oldReqIds = new ArrayList();
        this.workflowLogger.log(Level.FINE, "Automation Execution with AutomationId : " + this.automationId + " , requestIdList : " + this.requestIdList);
    }

    /**
     * With an objectCreationId only the template-action filter runs; otherwise only the action
     * filter runs, matched on the robo's request action. errorCode changes only when earlier
     * workflow rows exist, so an automation with no earlier requests keeps its list intact.
     */
    public void filterAutomationObjects(ArrayList newGuidList, Long objectCreationId)
    {
        try
        {
            // Size before filtering, compared with the size afterwards to derive the error code.
            Integer actualSize = newGuidList.size();
            this.workflowLogger.log(Level.FINE, "Automation Execution with AutomationId : " + this.automationId + " , Initial GuidList : " + newGuidList);
            if (this.requestIdList != null && !this.requestIdList.isEmpty())
            {
                // Loaded up front because the filters and isReqCancelledOrRejected look up these
                // rows in memory instead of querying per request.
                this.wFStatusTaskIdListDO = AutomationUtil.getWFStatusWithTaskIdListDO(this.requestIdList);
                if (!this.wFStatusTaskIdListDO.isEmpty())
                {
                    Criteria actionIdCriteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"), this.reqActionFromRobo, 0);
                    if (objectCreationId != null)
                    {
                        // for filteration for task raised by ActionTemplate
                        filterObjectsListForTemplateAction(newGuidList, objectCreationId);
                    }
                    else                         // for filteration for task raised by Action
                    {
                        filterObjectsListForAutomation(newGuidList, actionIdCriteria);
                    }
                    this.errorCode = updateErrorCode(actualSize, newGuidList);
                }
                this.workflowLogger.log(Level.FINE, "After applying Object Filter GuidList : " + newGuidList + " , oldRequestIds : " + this.oldReqIds.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Policy variant: the map may hold an ObjectIds list, an ObjectGuids list or both. Each list
     * that is present is filtered in place and given its own error code.
     */
    public void filterAutomationPolicyObjects(HashMap guidListMap)
    {
        try
        {

            if (this.requestIdList != null && !this.requestIdList.isEmpty())
            {
                this.wFStatusTaskIdListDO = AutomationUtil.getWFStatusWithTaskIdListDO(this.requestIdList);
                this.workflowLogger.log(Level.FINE, "Automation Execution with policy & AutomationId : " + this.automationId + " , Initial guidListMap : " + guidListMap);
                if (!this.wFStatusTaskIdListDO.isEmpty())
                {
                    if (guidListMap.get("ObjectIds") != null)
                    {
                        ArrayList objectIds = (ArrayList) guidListMap.get("ObjectIds");
                        Integer actualSize = objectIds.size();
                        // Matches tasks by comparing REQUEST_ACTION with
                        // WorkFlowUtil.O365_MGMT_ACTION_IDS using comparator 8. The GUID branch
                        // below uses the same array with comparator 9.
                        Criteria actionIdCriteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"), WorkFlowUtil.O365_MGMT_ACTION_IDS, 8);
                        // for filteration for task raised by Action
                        filterObjectsListForAutomation(objectIds, actionIdCriteria);
                        this.errorCode = updateErrorCode(actualSize, objectIds);
                    }
                    if (guidListMap.get("ObjectGuids") != null)
                    {
                        ArrayList newGuidList = (ArrayList) guidListMap.get("ObjectGuids");
                        Integer actualSize = newGuidList.size();
                        Criteria actionIdCriteria = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"), WorkFlowUtil.O365_MGMT_ACTION_IDS, 9);
                        // for filteration for task raised by Action
                        filterObjectsListForAutomation(newGuidList, actionIdCriteria);
                        // for filteration for task raised by ActionTemplate
                        filterObjectsListForTemplateAction(newGuidList, null);
                        // The GUID result replaces errorCode only when it is nonzero and the ids
                        // result was 0 or 87. For example, ids 71 with GUIDs 87 keeps 71, ids 87
                        // with GUIDs 71 gives 71, and ids 0 with GUIDs 87 gives 87.
                        Integer errCode = updateErrorCode(actualSize, newGuidList);
                        if (errCode != 0)
                        {
                            if (this.errorCode == 0 || this.errorCode == 87)
                            {
                                this.errorCode = errCode;
                            }
                        }
                    }
                }
                this.workflowLogger.log(Level.FINE, "After applying Object Filter guidListMap : " + guidListMap + " , oldRequestIds : " + this.oldReqIds.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Matches each earlier request to its task through actionIdCriteria, then removes from
     * newGuidList every GUID that the task recorded as successful. Requests are visited in
     * requestIdList order. A request that isReqCancelledOrRejected reports, or that has no
     * matching task, is skipped.
     */
    public void filterObjectsListForAutomation(ArrayList newGuidList, Criteria actionIdCriteria)
    {
        // Size at entry. The check below compares against this, not against the size before each
        // request, so once any request removes a GUID, every later request reached is also added
        // to oldReqIds. For example, with three GUIDs, if R1 removes one (size 2) and R2 removes
        // none, both R1 and R2 are recorded.
        Integer listActualSize = newGuidList.size();
        HashMap reqIdVsTaskIdMap = getReqIdVsReqMonitorTaskIdMap(actionIdCriteria, this.requestIdList);
        try
        {
            ArrayList<Long> reqMonitorIdList = (ArrayList<Long>) reqIdVsTaskIdMap.get("reqMonitorIdList");
            HashMap reqIdVsReqMonitorTaskIdMap = (HashMap) reqIdVsTaskIdMap.get("reqIdVsReqMonitorTaskIdMap");
            // Loads the result rows for all matched tasks in one query, and the loop below filters
            // them in memory by task id.
            this.taskIdVsGuidListDO = AutomationUtil.getReqMonitorTaskIdVsGuidListDO(reqMonitorIdList);
            if (!this.taskIdVsGuidListDO.isEmpty())
            {
                Long recentReqId, reqMonitorTaskId;
                for (Iterator<Long> it = this.requestIdList.iterator(); it.hasNext();)
                {
                    recentReqId = it.next();
                    // whether any task in the request is cancelled or rejected
                    if (isReqCancelledOrRejected(recentReqId))
                    {
                        continue;
                    }
                    reqMonitorTaskId = (Long) reqIdVsReqMonitorTaskIdMap.get(recentReqId);
                    if (reqMonitorTaskId != null)
                    {
                        Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
                        // Only successful results remove a GUID. ArrayList.remove drops only the
                        // first equal entry, so a GUID listed twice needs two result rows to
                        // disappear completely.
                        criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "IS_SUCCESS"), Boolean.TRUE, 0));
                        Iterator iterator = this.taskIdVsGuidListDO.getRows("ReqMonitorTaskResultDetails", criteria);
                        Row row;
                        while (iterator.hasNext())
                        {
                            row = (Row) iterator.next();
                            newGuidList.remove((String) row.get("OBJECT_GUID"));
                        }
                        //checking newGuidList size has changed without filteration(Only for marking that the request was applied on some ad objects)
                        if (listActualSize != newGuidList.size())
                        {
                            if (!this.oldReqIds.contains(recentReqId))
                            {
                                this.oldReqIds.add(recentReqId);
                            }
                        }
                        // Once every GUID is removed, the remaining requests are not examined.
                        if (newGuidList.isEmpty())
                        {
                            break;
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Handles tasks raised by a template. It finds MODIFY_USER_ACTION_ID tasks of the earlier
     * requests and follows each to its CSV import result and bulk creation id. It then removes
     * every GUID that this creation processed with a status other than SEVERE. When
     * objectCreationId is given, the same GUIDs are also deleted from that creation's
     * FcBulkObjectIndexDetails rows.
     */
    public void filterObjectsListForTemplateAction(ArrayList newGuidList, Long objectCreationId)
    {
        Integer listActualSize = newGuidList.size();
        try
        {
            SelectQuery taskFromRequest = new SelectQueryImpl(new Table(
                    "ADSMReqMonitorTask"));
            taskFromRequest.addSelectColumn(Column.getColumn(null, "*"));
            taskFromRequest.addJoin(new Join("ADSMReqMonitorTask",
                    "ADSMReqMonitorTaskSet",
                    new String[]
                    {"REQ_MONITOR_TASKSET_ID"}, new String[]
                    {"REQ_MONITOR_TASKSET_ID"},
                    2));
            // Task sets are selected by comparing REQ_MONITOR_ID with requestIdList using
            // comparator 8, and the task's action must equal the modify-user action.
            Criteria requesIDCrit = new Criteria(
                    Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"),
                    this.requestIdList.toArray(),
                    8);

            Criteria actionCrit = new Criteria(
                    Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"),
                    WorkFlowUtil.MODIFY_USER_ACTION_ID,
                    0);

            requesIDCrit = requesIDCrit.and(actionCrit);

            taskFromRequest.setCriteria(requesIDCrit);
            HashMap reqTaskIdVsRequestIdMap = new HashMap();
            DataObject MUTtaskForRequstIds = CommonUtil.getPersistence().get(
                    taskFromRequest);

            // Builds a map from task id to REQ_MONITOR_ID, keeping the one task row that getRow
            // returns for each task set. That REQ_MONITOR_ID is what later reaches
            // isReqCancelledOrRejected as the request id.
            Iterator TaskSet = MUTtaskForRequstIds.getRows("ADSMReqMonitorTaskSet");
            while (TaskSet.hasNext())
            {
                Row taskSetRow = (Row) TaskSet.next();
                Row taskRow = MUTtaskForRequstIds.getRow("ADSMReqMonitorTask",
                        new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), taskSetRow.get("REQ_MONITOR_TASKSET_ID"), 0));

                if (taskRow != null)
                {
                    reqTaskIdVsRequestIdMap.put(taskRow.get("REQ_MONITOR_TASK_ID"), taskSetRow.get("REQ_MONITOR_ID"));
                }
            }
            // With no matching tasks, nothing is removed and no log line is written.
            if (!reqTaskIdVsRequestIdMap.isEmpty())
            {
                Set reqMonitorTask = reqTaskIdVsRequestIdMap.keySet();
                SelectQuery reqMonitorTaskWithMUT = new SelectQueryImpl(new Table(
                        "ReqMonitorTaskCSVImportResult"));
                reqMonitorTaskWithMUT.addSelectColumn(Column.getColumn(null, "*"));
                reqMonitorTaskWithMUT.setCriteria(new Criteria(
                        Column.getColumn("ReqMonitorTaskCSVImportResult",
                        "REQ_MONITOR_TASK_ID"),
                        reqMonitorTask.toArray(), 8));

                DataObject reqIdVsCreationIdDO = CommonUtil.getPersistence().get(reqMonitorTaskWithMUT);
                DataObject eligibleRowDO = null;

                // The loop runs when import results exist or a creation id was given. If results
                // are empty and a creation id is set, every task is skipped at the missing import
                // row, but the index rows are still loaded and passed to DataAccess.update.
                if (!reqIdVsCreationIdDO.isEmpty()
                        || objectCreationId != null)
                {
                    if (objectCreationId != null)
                    {
                        // Get the collection Of Objects of that indexer 
                        eligibleRowDO = CommonUtil.getPersistence().get("FcBulkObjectIndexDetails",
                                new Criteria(
                                Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"),
                                objectCreationId, 0));

                    }

                    // Tasks come from a HashMap key set, so their order, and which tasks are
                    // visited before the list empties, is not defined.
                    for (Iterator<Long> it = reqMonitorTask.iterator(); it.hasNext();)
                    {
                        Long reqMonitorTaskId = it.next();
                        Long recentReqId = (Long) reqTaskIdVsRequestIdMap.get(reqMonitorTaskId);
                        // whether any task in the request is cancelled or rejected
                        if (isReqCancelledOrRejected(recentReqId))
                        {
                            continue;
                        }
                        Row requestVsCreationID = reqIdVsCreationIdDO.getRow("ReqMonitorTaskCSVImportResult", new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", //No I18N
                                "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0)); //No I18N
                        if (requestVsCreationID == null)
                        {
                            continue;
                        }
                        // A task without a creation id has no bulk run to compare against, so it
                        // is skipped.
                        Long creationID = (Long) requestVsCreationID.get("USER_CREATION_ID");
                        if (creationID == null)
                        {
                            continue;
                        }
                        DataObject processedObjectsDO = CommonUtil.getPersistence().get(AddUserHandler.FC_BULK_OBJECT_TABLE, new Criteria(Column.getColumn(AddUserHandler.FC_BULK_OBJECT_TABLE, //No I18N
                                "OBJECT_CREATION_ID"), creationID, 0)); //No I18N

                        Iterator processedObjects = processedObjectsDO.getRows(AddUserHandler.FC_BULK_OBJECT_TABLE); //No I18N
                        Row processedObject;
                        while (processedObjects.hasNext())
                        {
                            processedObject = (Row) processedObjects.next();
                            Object status = processedObject.get("CREATION_STATUS"); //No I18N
                            // A null status counts as processed, and only SEVERE keeps the GUID in
                            // the list.
                            if (status == null || (status != null && !((String) status).equals("SEVERE"))) //No I18N
                            {
                                newGuidList.remove((String) processedObject.get("OBJECT_GUID")); //No I18N
                                if (eligibleRowDO != null && !eligibleRowDO.isEmpty())
                                {
                                    // Rows are removed from eligibleRowDO here, and the whole
                                    // DataObject is passed to DataAccess.update once after the
                                    // loop.
                                    eligibleRowDO.deleteRows("FcBulkObjectIndexDetails", new Criteria(
                                            Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_GUID"), //No I18N
                                            ((String) processedObject.get("OBJECT_GUID")), 0)); //No I18N
                                }
                            }
                        }
                        //checking newGuidList size has changed without filteration(Only for marking that the request was applied on some ad objects)
                        if (listActualSize != newGuidList.size())
                        {
                            // This uses the same entry-size comparison as
                            // filterObjectsListForAutomation, so once any earlier task removed a
                            // GUID, later tasks are recorded too.
                            if (!this.oldReqIds.contains(recentReqId))
                            {
                                this.oldReqIds.add(recentReqId);
                            }
                        }
                        if (newGuidList.isEmpty())
                        {
                            break;
                        }
                    }
                    if (eligibleRowDO != null)
                    {
                        DataAccess.update(eligibleRowDO);
                    }
                }
                this.workflowLogger.log(Level.FINE, "After applying Object Filter guidList : " + newGuidList + " , oldRequestIds : " + this.oldReqIds.toString());
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Walks request, then req monitor, then task set, then task inside wFStatusTaskIdListDO,
     * keeping only the first row at each step; the task must also match actionIdCriteria. The
     * result maps key reqMonitorIdList to task ids in request order, and key
     * reqIdVsReqMonitorTaskIdMap to a map from request id to task id. Requests with no match at
     * any step are left out, and an exception midway leaves the result without either key.
     */
    public HashMap getReqIdVsReqMonitorTaskIdMap(Criteria actionIdCriteria, ArrayList<Long> requestIdList)
    {
        HashMap reqIdVsTaskIdMap = new HashMap();
        HashMap reqIdVsReqMonitorTaskIdMap = new HashMap();
        ArrayList<Long> reqMonitorIdList = new ArrayList<Long>();
        try
        {
            for (Iterator<Long> recentReqId = requestIdList.iterator(); recentReqId.hasNext();)
            {
                Long reqMonitorTaskId = 0L;
                Long requestId = recentReqId.next();
                Criteria reqToReqMonitorCrit = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
                Iterator reqToReqMonitorItr = this.wFStatusTaskIdListDO.getRows("ADSMRequestsToReqMonitorMap", reqToReqMonitorCrit);
                if (reqToReqMonitorItr.hasNext())
                {
                    Row reqToReqMonitorRow = (Row) reqToReqMonitorItr.next();
                    Long reqMonitorId = (Long) reqToReqMonitorRow.get("REQ_MONITOR_ID");
                    Criteria reqMonitorToTaskSetIdCrit = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"), reqMonitorId, 0);
                    Iterator reqMonitorToTaskSetItr = this.wFStatusTaskIdListDO.getRows("ADSMReqMonitorTaskSet", reqMonitorToTaskSetIdCrit);

                    if (reqMonitorToTaskSetItr.hasNext())
                    {
                        Row reqMonitorToTaskSetRow = (Row) reqMonitorToTaskSetItr.next();
                        Long reqMonitorTaskSetId = (Long) reqMonitorToTaskSetRow.get("REQ_MONITOR_TASKSET_ID");
                        Criteria taskSetIdToTaskIdCrit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), reqMonitorTaskSetId, 0);
                        taskSetIdToTaskIdCrit = taskSetIdToTaskIdCrit.and(actionIdCriteria);
                        Iterator reqMonitorToTaskItr = this.wFStatusTaskIdListDO.getRows("ADSMReqMonitorTask", taskSetIdToTaskIdCrit);

                        if (reqMonitorToTaskItr.hasNext())
                        {
                            Row reqMonitorToTaskRow = (Row) reqMonitorToTaskItr.next();
                            reqMonitorTaskId = (Long) reqMonitorToTaskRow.get("REQ_MONITOR_TASK_ID");
                            reqMonitorIdList.add(reqMonitorTaskId);
                            reqIdVsReqMonitorTaskIdMap.put(requestId, reqMonitorTaskId);
                        }
                    }
                }
            }
            reqIdVsTaskIdMap.put("reqMonitorIdList", reqMonitorIdList);
            reqIdVsTaskIdMap.put("reqIdVsReqMonitorTaskIdMap", reqIdVsReqMonitorTaskIdMap);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return reqIdVsTaskIdMap;
    }

    /**
     * An empty list gives 87, a list shorter than actualSize gives 71, and otherwise the result is
     * 0. For example, 5 GUIDs filtered to 3 give 71, 5 filtered to 0 give 87, and a list that was
     * already empty on entry also gives 87.
     */
    public Integer updateErrorCode(Integer actualSize, ArrayList newGuidList)
    {
        Integer errorCode = 0;
        // if filtered guidlist is empty
        if (newGuidList.isEmpty())
        {
            errorCode = 87;
        }
        // if filtered guidlist changed
        else if (newGuidList.size() < actualSize)
        {
            errorCode = 71;
        }
        return errorCode;
    }

    /**
     * Returns FALSE only when the request row exists, its status is open or closed, its workflow
     * status is not rejected, and it is not closed with a workflow status of cancelled or
     * scheduled. A missing row, any other status, or an exception such as a null status leaves the
     * default TRUE, so callers skip that request.
     */
    public Boolean isReqCancelledOrRejected(Long recentReqId)
    {
        Boolean isRejected = Boolean.TRUE;
        try
        {
            Criteria reqCriteria = new Criteria(
                    Column.getColumn("ADSMRequests", "REQUEST_ID"),
                    recentReqId,
                    0);
            Iterator reqIterator = this.wFStatusTaskIdListDO.getRows(
                    "ADSMRequests", reqCriteria);
            Integer status;
            Integer wfStatus;
            if (reqIterator.hasNext())
            {
                Row row = (Row) reqIterator.next();
                status = (Integer) row.get("STATUS");
                wfStatus = (Integer) row.get("WORKFLOW_STATUS");

                if (status.intValue() == WFRuleConstants.WORKFLOW_REQUEST_STAUS_OPEN
                        || status.intValue() == WFRuleConstants.WORKFLOW_REQUEST_STAUS_CLOSED)
                {
                    if (wfStatus.intValue() != WFRuleConstants.WORKFLOW_STATUS_REJECTED)
                    {
                        isRejected = Boolean.FALSE;
                    }
                }

                // Checked after the first test, so a closed request that was cancelled or
                // scheduled is excluded even though its workflow status is not rejected.
                if (status.intValue() == WFRuleConstants.WORKFLOW_REQUEST_STAUS_CLOSED
                        && (wfStatus.intValue() == WFRuleConstants.WORKFLOW_STATUS_CANCELED
                        || wfStatus.intValue() == WFRuleConstants.WORKFLOW_STATUS_SCHEDULED))
                {
                    isRejected = Boolean.TRUE;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return isRejected;
    }

    public Integer getErrorCode()
    {
        return this.errorCode;
    }

    /**
     * Returns the list's text form, such as [12, 15].
     */
    public String getOldReqIds()
    {
        return this.oldReqIds.toString();
    }
}
