/*
 * Loads one workflow request by its id and then answers questions about its tasks, results,
 * user-creation counts and action lists, and records a rejection. init must be called first: it
 * stores the id and fills the policy flag, mode, monitor-flow flag, sub-category, subject and
 * raised-request id, which later methods read. Most query methods branch on the monitor-flow flag:
 * when it is true they read per-task monitor tables keyed by a task details id, and otherwise they
 * use request-wide tables or helpers keyed by the request id. updateTaskAndInputDetails fills the
 * cached action list that getRequestActionDetails later searches.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class ViewRequest {

    /**
     * Stays 0 until init sets it, and every query in this class filters on it.
     */
    private Long requestId                             = 0L;
    /**
     * Read from the manual or the auto raised-to-request map, chosen by request mode, and stays 0
     * when no map row is found.
     */
    private Long raisedRequestId                      = 0L;
    private boolean isPolicyBasedRequest               = false;
    /**
     * Defaults to true, so if init fails or finds no request row, every branching method takes its
     * monitor-flow path.
     */
    private boolean isReqMonitorFlow                   = true;
    private Long requestMode                          = 0L;
    /**
     * Created empty in the constructor so getRequestActionDetails can iterate safely before
     * updateTaskAndInputDetails has run.
     */
    private ArrayList<HashMap> multipleActionDetails    = null;
    private Integer reportSubCategory;
    private String subject = null;

    public ViewRequest() {
        multipleActionDetails = new ArrayList<HashMap>();
    }

    /**
     * Must run before the other methods, since the flags and the mode that drive their branches
     * are only loaded here.
     */
    public void init(Long requestId) {
        this.requestId = requestId;
        setRequestDetails();
    }

    /**
     * Joins the request table to its details table on REQUEST_ID and selects every column, so one
     * fetch gives both the request row and its details row.
     */
    private void setRequestDetails(){
        SelectQuery requestQuery = new SelectQueryImpl(Table.getTable("ADSMRequests"));
        requestQuery.addJoin(new Join("ADSMRequests","ADSMRequestDetails",new String[]{"REQUEST_ID"},new String[]{"REQUEST_ID"},2));
        requestQuery.addSelectColumn(Column.getColumn(null,"*"));
        Criteria crit = new Criteria(Column.getColumn("ADSMRequests","REQUEST_ID"),requestId,0);
        requestQuery.setCriteria(crit);
        DataObject datObj = null;
        try{
        	datObj = CommonUtil.getPersistence().get(requestQuery);
            // An empty result leaves every field at its default, for example isReqMonitorFlow true
            // and raisedRequestId 0.
            if(!datObj.isEmpty()){
                Row row = datObj.getRow("ADSMRequests");
                // These casts unbox, so a null IS_POLICYBASED_REQUEST or IS_REQ_MONITOR_FOLLOWED
                // value throws, and the catch below leaves the fields after it unset.
                isPolicyBasedRequest =(Boolean) row.get("IS_POLICYBASED_REQUEST");
                requestMode = (Long) row.get("REQUEST_MODE");
                isReqMonitorFlow = (Boolean)row.get("IS_REQ_MONITOR_FOLLOWED");
                requestMode = (Long) row.get("REQUEST_MODE");
                Row detailsRow = datObj.getRow("ADSMRequestDetails");
                reportSubCategory = (Integer)detailsRow.get("SUB_CATEGORY");
                subject = (String)detailsRow.get("SUBJECT");
                // Manual requests look the raised id up in the manual map; every other mode uses
                // the auto map.
                if(WorkFlowUtil.isManualRequest(requestMode)){
                	datObj = CommonUtil.getPersistence().get("ManualRaisedToRequestMap", new Criteria(Column.getColumn("ManualRaisedToRequestMap", "REQUEST_ID"), requestId, 0));
                	if(!datObj.isEmpty()){
                		Row manualReqRow = datObj.getRow("ManualRaisedToRequestMap");
                		raisedRequestId =  (Long) manualReqRow.get("MANUAL_REQ_ID");
                	}
                }else{
                	datObj = CommonUtil.getPersistence().get("AutoRaisedToRequestMap",new Criteria(Column.getColumn("AutoRaisedToRequestMap","REQUEST_ID"), requestId, 0));
                	if(!datObj.isEmpty()){
                		Row autoReqRow = datObj.getRow("AutoRaisedToRequestMap");
                		raisedRequestId = (Long) autoReqRow.get("AUTO_RAISED_ID");
                	}
                    
                }
            }
        }
        catch(Exception exp){
        	// Failures are printed and swallowed, so callers see defaults for any field not yet
        	// filled.
        	exp.printStackTrace();
        }
    }

    public String getSubject(){
        return subject;
    }

    /**
     * Replaces the cached list that getRequestActionDetails searches: monitor flow gets task and
     * input details from WorkFlow, otherwise the request's action details.
     */
    public void updateTaskAndInputDetails() {
        if (isReqMonitorFlow) {
            multipleActionDetails = WorkFlow.getTaskAndInputDetails(requestId);
        }
        else {
            multipleActionDetails = TaskInputsUtil.getRequestActionDetails(requestId);
        }
    }

    /**
     * In monitor flow the count is for the given task; otherwise taskDetailsId is ignored and the
     * count covers the whole request. Going through intValue keeps the result within int range.
     */
    public Long getTaskResultDetailsCount(Long taskDetailsId) {
        Long count = 0L;
        if (isReqMonitorFlow) {
            count = (long)WorkFlow.getViewReqMonitorTaskCount(taskDetailsId).intValue();
        }
        else {
            count = (long)WorkFlow.getViewReqResultCount(requestId).intValue();
        }
        return count;
    }

    /**
     * Finds a user-creation id first, from the monitor task's CSV import result or, outside
     * monitor flow, from the request's workflow user-creation row. It then counts the distinct
     * user indexes recorded for that id, and returns 0 when no id is found or a query fails.
     */
    public Long getCreateUserTaskObjectCount(Long taskDetailsId) {
        Long count = 0l;
        Long userCreationId = null;
        if (isReqMonitorFlow) {
            try {
                Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult", "REQ_MONITOR_TASK_ID"), taskDetailsId, 0);
                DataObject dataObj = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit);
                if (!dataObj.isEmpty()) {
                    Row r = dataObj.getRow("ReqMonitorTaskCSVImportResult");
                    userCreationId = (Long)r.get("USER_CREATION_ID");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            try {
                Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowUserCreation", "REQUEST_ID"), requestId, 0);
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkFlowUserCreation", crit);
                if (!dataObj.isEmpty()) {
                    Row r = dataObj.getRow("ADSMWorkFlowUserCreation");
                    userCreationId = (Long)r.get("USER_CREATION_ID");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (userCreationId != null) {
            try {
                // count of distinct user indexes for this user creation
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
                Column col = Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX");
                Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), userCreationId, 0);
                Column countColumn = col.distinct();
                query.addSelectColumn(countColumn.count());
                query.setCriteria(crit);
                // For example, naming rows with user indexes 1, 1 and 2 give a count of 2.
                count = (long)DBUtil.getCount(query).intValue();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Monitor flow returns only executed tasks; otherwise it returns the same request action
     * details that updateTaskAndInputDetails loads, so executed and pending tasks are not split.
     */
    public ArrayList<HashMap> getInstantTaskDetails() {
        ArrayList<HashMap> taskDetailsList = new ArrayList<HashMap>();
        HashMap taskDetailsMap = null;
        if (isReqMonitorFlow) {
            taskDetailsList = WorkFlow.getExecutedTaskDetails(requestId);
        }
        else {
           taskDetailsList = TaskInputsUtil.getRequestActionDetails(requestId);
        }
        return taskDetailsList;
    }

    /**
     * Outside monitor flow this returns the empty list created on entry.
     */
    public ArrayList<HashMap> getYetToExecutedTaskDetails() {
        ArrayList<HashMap> taskDetailsList = new ArrayList<HashMap>();
        HashMap taskDetailsMap = null;
        if (isReqMonitorFlow) {
            taskDetailsList = WorkFlow.getYetExecutedTaskDetails(requestId);
        }
        return taskDetailsList;
    }

    /**
     * taskDetailsId is matched against REQ_MONITOR_TASK_ID in monitor flow and against
     * RADetails_ID otherwise; the result is null when no row matches or the query fails.
     */
    public Long getRequestAction(Long taskDetailsId) {
        Long requestAction =  null;
        if (isReqMonitorFlow) {
            try {
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), taskDetailsId, 0));
                if (dataObj != null && !dataObj.isEmpty() ) {
                    Row row = dataObj.getRow("ADSMReqMonitorTask");
                    requestAction = (Long) row.get("REQUEST_ACTION");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            try {
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMRequestActionDetails", new Criteria(Column.getColumn("ADSMRequestActionDetails", "RADetails_ID"), taskDetailsId, 0));
                if (dataObj != null && !dataObj.isEmpty() ) {
                    Row row = dataObj.getRow("ADSMRequestActionDetails");
                    requestAction = (Long) row.get("REQUEST_ACTION");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    return requestAction;
    }

    /**
     * Does anything only when the mode equals REQUEST_ROBO_MODE. In the non-manual branch it first
     * commits every linked task set, then stamps the auto-raised request with the current time as
     * END_TIME and a rejected status message, and saves it.
     */
    public void updateRejectRequestTaskStatus(){
        if(requestMode.compareTo(AutomationConstants.REQUEST_ROBO_MODE) == 0){
            try {
            	DataObject dataObject = null;
            	if(WorkFlowUtil.isManualRequest(requestMode)){
            		dataObject = CommonUtil.getPersistence().get("ManualRaisedToRequestMap", new Criteria(Column.getColumn("ManualRaisedToRequestMap", "REQUEST_ID"), requestId, 0));
            		if(!dataObject.isEmpty()){
            			Row manualReqRow = dataObject.getRow("ManualRaisedToRequestMap");
            			raisedRequestId =  (Long) manualReqRow.get("MANUAL_REQ_ID");
            		}
            	}else{
            		this.updateTaskSetSchedulerAndExecutionStatus();
            		dataObject = CommonUtil.getPersistence().get("AutoRaisedToRequestMap",new Criteria(Column.getColumn("AutoRaisedToRequestMap","REQUEST_ID"), requestId, 0));
            		Row autoReqRow = dataObject.getRow("AutoRaisedToRequestMap");
            		raisedRequestId = (Long) autoReqRow.get("AUTO_RAISED_ID");
            		dataObject = CommonUtil.getPersistence().get("ADSMAutoRequests",new Criteria(Column.getColumn("ADSMAutoRequests","AUTO_RAISED_ID"), raisedRequestId, 0));
            		Row autoRequestRow = dataObject.getFirstRow("ADSMAutoRequests");
            		// System.currentTimeMillis gives epoch milliseconds.
            		autoRequestRow.set("END_TIME", System.currentTimeMillis());
            		autoRequestRow.set("STATUS_MESSAGE","Request rejected");
            		dataObject.updateRow(autoRequestRow);
            	     CommonUtil.getPersistence().update(dataObject);
            	}
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads every task set linked to this request through the request-to-monitor map, then makes
     * two passes over it. The first disables the schedule of each task set whose status is
     * scheduler-started; the second marks every loaded set committed and executed and saves them
     * in one update.
     */
    public void updateTaskSetSchedulerAndExecutionStatus(){
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap","REQUEST_ID"),requestId,0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADSMReqMonitorTaskSet","ADSMRequestsToReqMonitorMap",
                    new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},2));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // disable the schedulers of task sets that have already started
            Iterator iterator = dataObject.getRows("ADSMReqMonitorTaskSet", new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), WorkFlowUtil.TASKSET_SCHEDULER_STARTED, 0));
            Row row = null;
            while(iterator.hasNext()){
                row = (Row) iterator.next();
                Long scheduleId = (Long)row.get("SCHEDULE_ID");
                Long taskId = SchedulerUtil.getTaskID("WorkFlow");
                SchedulerHandler.enableDisableScheduler(scheduleId, taskId, 4);
            }
            iterator = dataObject.getRows("ADSMReqMonitorTaskSet");
            while (iterator.hasNext()) {
                Row updateTaskSetRow = (Row) iterator.next();
                updateTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_COMMITED);
                updateTaskSetRow.set("IS_EXECUTED",true);
                dataObject.updateRow(updateTaskSetRow);
            }
            CommonUtil.getPersistence().update(dataObject);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Monitor flow uses the overload without a resource bundle; otherwise rb is passed through.
     */
    public ArrayList getActionDetailsForMacro(AdventNetResourceBundle rb){
        ArrayList multipleActions = new ArrayList<HashMap>();
        if(isReqMonitorFlow){
            multipleActions = WFNotificationMacro.getRequestActionDetails(requestId);
        }else{
            multipleActions = WFNotificationMacro.getRequestActionDetails(requestId, rb);
        }
        return multipleActions;
    }

    /**
     * Monitor flow reads user-creation details for the given task; otherwise it reads them for the
     * whole request and ignores taskDetailsId.
     */
    public  HashMap getRequestUserCreationDetails(Long taskDetailsId){
        HashMap resultMap = new HashMap<>();
        if(isReqMonitorFlow){
            resultMap = WorkFlowCommit.getReqTaskUserCreationDetails(taskDetailsId);
        }
        else{
            resultMap = WorkFlowCommit.getRequestUserCreationDetails(requestId);
        }
        return resultMap;
    }

    public Long getRequestId() {
        return requestId;
    }

    public Long getRaisedRequestId() {
        return raisedRequestId;
    }

    public boolean isPolicyBasedRequest() {
        return isPolicyBasedRequest;
    }

    public boolean isReqMonitorFlow() {
        return isReqMonitorFlow;
    }

    public Long getRequestMode() {
        return requestMode;
    }

    public ArrayList<HashMap> getMultipleActionDetails(){
        return multipleActionDetails;
    }

    public Integer getReportSubCategory() {
        return reportSubCategory;
    }

    /**
     * Searches the cached list linearly and returns the first entry whose taskDetailsId equals the
     * argument, or null if there is none. Each entry needs a non-null taskDetailsId, because
     * compareTo throws on null.
     */
    public HashMap getRequestActionDetails(Long reqTaskDetailsId){
        HashMap resultMap = null;
        for(HashMap singleAction : multipleActionDetails){
            Long taskDetailsId = (Long)singleAction.get("taskDetailsId");
            if(reqTaskDetailsId.compareTo(taskDetailsId) == 0){
                resultMap = singleAction;
                break;
            }
        }
       return resultMap;
    }

    /**
     * Paged, sorted result: RANGE and FROM_INDEX must be present, since their unboxing throws
     * otherwise. For example FROM_INDEX 20 and RANGE 10 pass start 20 and size 10. Monitor flow
     * queries the given task with the admin login id; otherwise the whole request is queried.
     */
    public ArrayList getRequestResult(Long taskDetailsId, Hashtable requestProperties, ArrayList<HashMap> columnList){
        ArrayList resultList = null;
        Integer range = (Integer) requestProperties.get("RANGE");
        Long startIndex = (Long) requestProperties.get("FROM_INDEX");
        String ascending = (String) requestProperties.get("ascending");
        Integer sortAttributeId = (Integer) requestProperties.get("attributeId");
        String detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
        if(isReqMonitorFlow){
            resultList = WorkFlow.getReqMonitorTaskIdResult(taskDetailsId, requestId, startIndex.intValue(), range.intValue(), sortAttributeId, columnList, ascending, detailsTableName,new Hashtable(), CommonUtil.ADMIN_LOGIN_ID);
        }
        else{
            resultList = WorkFlow.getRequestResult(requestId, startIndex.intValue(), range, null, columnList, sortAttributeId, ascending, detailsTableName,new Hashtable());
        }
        return resultList;
    }

    /**
     * Unpaged overload over Properties columns; outside monitor flow it uses WorkFlow's
     * request-wide export query and ignores taskDetailsId.
     */
    public ArrayList getRequestResult(Long taskDetailsId, ArrayList<Properties> columnList){
        ArrayList resultList = null;
        String detailsTableName = WorkFlowUtil.getDetailsTableName(requestId);
        if(isReqMonitorFlow){
            resultList = WorkFlow.getReqMonitorTaskIdResult(taskDetailsId, requestId, columnList, detailsTableName,new Hashtable());
        }
        else{
            resultList = WorkFlow.getRequestResultToExport(requestId, columnList,new Hashtable());
        }
        return resultList;
    }
}
