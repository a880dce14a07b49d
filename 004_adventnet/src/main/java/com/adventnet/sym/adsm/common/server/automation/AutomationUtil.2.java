package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HistoryRetentionUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutomationUtil {

private static Logger out = Logger.getLogger("WFLogger");

/**
	 * Deletes the automation request details, the successive task scheduler details
	 * and the automations of the given domain.
	 * @param domainName
	 * @param isAllAutomation when false, only requests whose task sets are yet to commit or started are considered
	 */
public static void deleteAutomationAndRequestDetails(String domainName,boolean isAllAutomation){
    ArrayList<Long> autoRaisedIdList = new ArrayList<Long>();
    out.log(Level.INFO, "Going to delete the deleteAutomationAndRequestDetails which created by the domainName " + domainName);
    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
    // Join type 1 keeps requests that have no monitor mapping, so their ids are still collected
    // for deletion.
    query.addJoin(new Join("ADSMAutoRequests","AutoRaisedToReqMonitorMap", new String[]{"AUTO_RAISED_ID"},new String[]{"AUTO_RAISED_ID"},1));
    query.addJoin(new Join("AutoRaisedToReqMonitorMap","ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},1));
    Criteria criteria = new Criteria(Column.getColumn("ADSMAutoRequests", "DOMAIN_NAME"), domainName, 0);
    // When not all automations are wanted, only requests whose task sets are yet to commit or
    // already started are collected, so finished history is left for the retention clean up.
    if(!isAllAutomation) {
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"),
                new Integer[]{WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT,WorkFlowUtil.TASKSET_SCHEDULER_STARTED}, 8));
    }
    query.setCriteria(criteria);
    query.addSelectColumn(Column.getColumn(null, "*"));
    ArrayList<Long> schedulerIdList = new ArrayList<Long>();
    try{
        DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);
        Iterator iterator = dataObj.getRows("ADSMAutoRequests");
        while(iterator.hasNext()){
            Row row = (Row) iterator.next();
            autoRaisedIdList.add((Long) row.get("AUTO_RAISED_ID"));
        }
        iterator = dataObj.getRows("ADSMReqMonitorTaskSet");
        while(iterator.hasNext()){
            Row row = (Row) iterator.next();
            schedulerIdList.add((Long) row.get("SCHEDULE_ID"));
        }
        out.log(Level.INFO, "Going to delete the automation and its associated request details " + autoRaisedIdList);
        // Deletion goes through AutoRaisedToRequestMap keyed by AUTO_RAISED_ID, while the
        // scheduler rows below use the non transactional persistence handle.
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AutoRaisedToRequestMap", "AUTO_RAISED_ID"), autoRaisedIdList.toArray(), 8));
        out.log(Level.INFO, "Going to delete successive task scheduler details " + schedulerIdList);
        CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("ADSMTimeBasedAutomation", "SCHEDULE_ID"), schedulerIdList.toArray(), 8));
    }catch (Exception ex){
        ex.printStackTrace();
    }
    // Runs in its own try block so the automations of the domain are removed even if deleting the
    // request or scheduler details failed.
    try {
        out.log(Level.INFO,"Delete the Automations which are created by the given loginds ");
        Criteria crit = new Criteria(Column.getColumn("ADSMAutomation", "DOMAIN_NAME"), domainName, 0);
        CommonUtil.getPersistence().delete(crit);
    }catch (Exception ex){
        ex.printStackTrace();
    }
}

/**
 * Removes automation request records older than the history retention time; errors are printed and
 * swallowed, so a failed run deletes nothing further.
 */
public static void cleanUpAutomationHistory(){
    try{
        Long targetTime = HistoryRetentionUtil.getRetentionTimestamp("AUTOMATION");
        /*
         A policy based automation record is deleted only if all its task sets are executed.
         A policy based automation request is executed by the scheduler with list of task set.
         Other automation records older than the retention time are deleted directly.
         */
        if (targetTime != null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
            query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToReqMonitorMap", new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 1));
            query.addJoin(new Join("AutoRaisedToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, 1));
            // Operator 6 compares END_TIME to the retention timestamp, so requests still running,
            // with a null END_TIME, never match and are kept.
            query.setCriteria(new Criteria(Column.getColumn("ADSMAutoRequests", "END_TIME"), targetTime, 6));
            query.addSelectColumn(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAutoRequests", "IS_POLICYBASED_AUTOMATION"));
            query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "AUTO_RAISED_ID"));
            query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "REQ_MONITOR_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"));

            ArrayList<Long> autoRaisedIdList = new ArrayList<Long>();
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator<?> iterator = dataObj.getRows("ADSMAutoRequests");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                long autoRaisedId = (Long) row.get("AUTO_RAISED_ID");
                boolean isPolicyBasedAutomation = (Boolean) row.get("IS_POLICYBASED_AUTOMATION");
                if (isPolicyBasedAutomation) {
                    // Rows are filtered within the already fetched DataObject, so no further
                    // database query is made per automation.
                    Iterator<?> raiseToReqMapItr = dataObj.getRows("AutoRaisedToReqMonitorMap", new Criteria(Column.getColumn("AutoRaisedToReqMonitorMap", "AUTO_RAISED_ID"), autoRaisedId, 0));
                    List<Long> reqMonitorId = new ArrayList<Long>();
                    while (raiseToReqMapItr.hasNext()) {
                        reqMonitorId.add((Long)(((Row) raiseToReqMapItr.next()).get("REQ_MONITOR_ID")));
                    }
                    // A policy based record with no monitor mapping has nothing left to wait for,
                    // so it is removed like a non policy record.
                    if (reqMonitorId.isEmpty()) { //automation record without request/task set details
                        autoRaisedIdList.add(autoRaisedId);
                        continue;
                    }
                    Iterator<?> taskSetItr = dataObj.getRows("ADSMReqMonitorTaskSet", new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"), reqMonitorId.toArray(), 8));
                    boolean isAllTaskSetExecuted = Boolean.TRUE;
                    while (taskSetItr.hasNext()) {
                        // Any status other than TASKSET_SCHEDULER_COMMITED keeps the record; one
                        // pending task set is enough to stop the scan.
                        if (!((Row) taskSetItr.next()).get("EXECUTION_STATUS").equals(WorkFlowUtil.TASKSET_SCHEDULER_COMMITED)) {
                            isAllTaskSetExecuted = Boolean.FALSE;
                            break;
                        }
                    }
                    if (isAllTaskSetExecuted) {
                        autoRaisedIdList.add(autoRaisedId);
                    }
                    continue;
                }
                autoRaisedIdList.add(autoRaisedId);
            }
            out.log(Level.INFO, "Deleting the automation request details: " + autoRaisedIdList);
            // Deleting by AUTO_RAISED_ID on ADSMAutoRequests; with an empty list the criteria
            // carries an empty value array.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedIdList.toArray(), 8));
        }
    }catch (Exception e){
        e.printStackTrace();
    }
}

/**
 * Returns the ids of automations created by any of the given login ids, or null when none match or
 * the query fails, never an empty array.
 */
private static Long[] getAutomationIds(String[] loginIds){
    Long[] automationIds = null;
    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
    Criteria criteria = new Criteria(Column.getColumn("ADSMAutomation", "CREATED_BY"), loginIds, 8);
    query.setCriteria(criteria);
    query.addSelectColumn(Column.getColumn(null, "*"));
    try{
        DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);
        if(dataObj != null && !dataObj.isEmpty()){
            out.log(Level.INFO,"LoginIds for getting AutomatinIds API " +Arrays.asList(loginIds));
            // The array is sized from the ADSMAutomation row count so every fetched row gets a
            // slot.
            automationIds = new Long[dataObj.size("ADSMAutomation")];
            Iterator iterator = dataObj.getRows("ADSMAutomation");
            int index = 0;
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                automationIds[index] = (Long) row.get("AUTOMATION_ID");
                out.log(Level.FINE,"Get Automation Id which created by the loginId " + automationIds[index]);
                index++;
            }
        }
    }catch (Exception ex){
        ex.printStackTrace();
    }
    return automationIds;
}

/**
 * Returns null when the action id is unknown; the whole action table is read on each call.
 */
public static String getActionName(Long actionId) {
    Hashtable actionVsActionName = getAutoActionMap();
    return (String)actionVsActionName.get(actionId);
}

private static Hashtable getAutoActionMap() {
    Hashtable actionVsActionName = new Hashtable();
    try {
        // A null criteria reads every row of ADSMWorkFlowActions from the cached persistence.
        DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMWorkFlowActions",(Criteria)null);
        Iterator it = dataObj.getRows("ADSMWorkFlowActions");
        while(it.hasNext()){
            Row row = (Row)it.next();
            actionVsActionName.put(row.get("WF_ACTION_ID"),row.get("WF_ACTION_NAME"));
        }
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    return actionVsActionName;
}

/**
 * A null subCategory leaves the criteria unset, returning the actions of every sub category
 * ordered by display priority.
 */
private static ArrayList<HashMap> getRequestTypes(Integer subCategory){
    ArrayList<HashMap> subCategoryList = new ArrayList<HashMap>();
    Connection connection = null;
    DataSet dataSet = null;
    try{
        Criteria crit = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
        if(subCategory != null) {
            crit = new Criteria(Column.getColumn(AutomationConstants.AutomationActions, "SUB_CATEGORY"), subCategory, 0);
        }
        // Join type 2 keeps only workflow actions that have an AutomationActions row, which also
        // supplies the sort and filter columns.
        query.addJoin(new Join(Table.getTable(AutomationConstants.ADSMWorkFlowActions),Table.getTable(AutomationConstants.AutomationActions),new String[]{"WF_ACTION_ID"},new String[]{"WF_ACTION_ID"}, 2)) ;
        query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_ID"));
        query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_NAME"));
        query.addSortColumn(new SortColumn(Column.getColumn(AutomationConstants.AutomationActions,"DISPLAY_PRIORITY"), true));
        query.setCriteria(crit);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        connection = relationalAPI.getConnection();
        dataSet = relationalAPI.executeQuery(query, connection);
        while(dataSet.next()){
            HashMap hash = new HashMap();
            hash.put("ACTION_ID",dataSet.getValue("WF_ACTION_ID"));
            hash.put("ACTION_NAME",dataSet.getValue("WF_ACTION_NAME"));
            subCategoryList.add(hash);
        }
    } catch (Exception e) {
        e.printStackTrace() ;
    }finally{
        // The data set and connection are closed here whether the query succeeds or fails.
        DBUtil.closeDataSetAndConnection(dataSet,connection);
    }
    return subCategoryList;
}

/**
 * Returns the request id mapped to the latest run of the automation, or null when none is found or
 * the query fails.
 */
public static Long getRequestId(Long automationId, boolean isCheckForEditableAutomation){
    Long requestId = null;
    DataObject dataObj = null;
    try{
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
        query.addJoin(new Join("ADSMAutoRequests","AutoRaisedToReqMonitorMap", new String[]{"AUTO_RAISED_ID"},new String[]{"AUTO_RAISED_ID"},1));
        query.addJoin(new Join("AutoRaisedToReqMonitorMap","ADSMRequestsToReqMonitorMap", new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},1));
        Criteria crit = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"), automationId,0);
        if (isCheckForEditableAutomation) {
            // A null END_TIME marks a request still running; only those are matched when the
            // caller checks for an editable automation.
            crit = crit.and(new Criteria(Column.getColumn("ADSMAutoRequests","END_TIME"), null, 0));
        }
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Sorted newest START_TIME first so getFirstRow below picks the request id of the most
        // recent run.
        query.addSortColumn(new SortColumn("ADSMAutoRequests","START_TIME", false));
        dataObj = (DataObject) CommonUtil.getPersistence().get(query);
        if(!dataObj.isEmpty() && dataObj.containsTable("ADSMRequestsToReqMonitorMap")){
            Row row = dataObj.getFirstRow("ADSMRequestsToReqMonitorMap");
            if(row != null) {
                requestId = (Long)row.get("REQUEST_ID");
            }
        }
    }catch (Exception e){
        e.printStackTrace();
    }
    out.log(Level.FINE,"RequestId for the give automationId " + automationId + " is : " + requestId);
    return requestId;
}
public static HashMap getRequestId(String[] automationIdList, boolean isCheckForEditableAutomation){
    HashMap<Long,Long> requestIdMap = new HashMap<Long,Long>();
    DataObject dataObj = null;
    try{
        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
        subQuery.addSelectColumn(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID").maximum());
        Criteria subQueryCriteria = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"), automationIdList,8);
        if (isCheckForEditableAutomation) {
            subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn("ADSMAutoRequests","END_TIME"), null, 0));
        }
        subQuery.setCriteria(subQueryCriteria);

        ArrayList groupList = new ArrayList();
        groupList.add(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"));
        GroupByClause group = new GroupByClause(groupList);
        subQuery.setGroupByClause(group);

        DerivedColumn column = new DerivedColumn("AUTO_RAISED_ID_MAX",subQuery);

        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
        // Join type 2 here, unlike the single-id lookup, so automations whose latest request has
        // no mapped request id are dropped rather than returned with a null.
        query.addJoin(new Join("ADSMAutoRequests","AutoRaisedToReqMonitorMap", new String[]{"AUTO_RAISED_ID"},new String[]{"AUTO_RAISED_ID"},2));
        query.addJoin(new Join("AutoRaisedToReqMonitorMap","ADSMRequestsToReqMonitorMap", new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},2));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Restricts each automation to its newest request: the subquery yields the highest
        // AUTO_RAISED_ID per AUTOMATION_ID, so for automation 7 with requests 10, 12 and 15 only
        // 15 is kept.
        Criteria criteria = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), column, 8);
        query.setCriteria(criteria);
        dataObj = (DataObject) CommonUtil.getPersistence().get(query);
        if(!dataObj.isEmpty()){
            Iterator automationIdItr = dataObj.getRows("ADSMAutoRequests");
            Iterator requestIdItr = dataObj.getRows("ADSMRequestsToReqMonitorMap");
            // The two iterators are walked in step, pairing the n-th automation request row with
            // the n-th request mapping row; the map is only right while both tables return rows in
            // matching order and counts, and the loop stops at the shorter of the two.
            while(requestIdItr.hasNext() && automationIdItr.hasNext()){
                Row row = (Row) requestIdItr.next();
                Long requestId = (Long)row.get("REQUEST_ID");
                row = (Row) automationIdItr.next();
                Long automationId = (Long)row.get("AUTOMATION_ID");
                requestIdMap.put(automationId,requestId);
            }
        }
    }catch (Exception e){
        e.printStackTrace();
    }
    out.log(Level.FINE,"RequestId for the give automationId " + automationIdList + " is : " + requestIdMap);
    return requestIdMap;
}

/**
 * Returns an empty string for any RVC id other than the two automation views; a null id throws.
 */
public static String getTableNameForRVC(Integer rvcId){
    String tableName ="";
    if(rvcId.equals(RVCConstants.MGMT_AUTOMATION_RVC_ID)){
        tableName = "ADSMAutomation";
    }else if(rvcId.equals(RVCConstants.AUTOMATION_POLICY_RVC_ID)) {
        tableName = "ADSMAutomationPolicy";
    }
    return tableName;
}

    /**
     * Returns the Automation Category and subcategory details
     */
    public static Hashtable getAutomationCategoryVsSubCategory(){
        Hashtable categoryDetails = new Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequestSubCategory"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = DataAccess.get(query);
            Iterator it = dataObj.getRows("ADSMRequestSubCategory");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Hashtable hash=new Hashtable();
                hash.put("SUB_CATEGORY_NAME", r.get("SUB_CATEGORY_NAME"));
                hash.put("CATEGORY", r.get("CATEGORY"));
                // Keyed by sub category; a repeated sub category id keeps only the last row read.
                categoryDetails.put(r.get("SUB_CATEGORY"), hash);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return categoryDetails;
    }

public static Long getSchedulerId(Long automationId){
    Long schedulerId =null;
    try{
        DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation",new Criteria(Column.getColumn("ADSMAutomation","AUTOMATION_ID"),automationId,0));
        if(dataObj != null && !dataObj.isEmpty()){
            Row row = dataObj.getFirstRow("ADSMAutomation");
            schedulerId = (Long)row.get("SCHEDULE_ID");
        }
    }catch (Exception e){
        e.printStackTrace();
    }
    return schedulerId;
}
public static Long getAutomationIdFromRaisedId(Long raisedRequestId){
    Long automationId =null;
    try{
        DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutoRequests",new Criteria(Column.getColumn("ADSMAutoRequests","AUTO_RAISED_ID"),raisedRequestId,0));
        // No emptiness check here, so an unknown raised id fails inside the try block and null is
        // returned.
        Row row = dataObj.getFirstRow("ADSMAutoRequests");
        automationId = (Long)row.get("AUTOMATION_ID");
    }catch (Exception e){
        e.printStackTrace();
    }
    return automationId;
}

public static Long getAutomationId(Long schedulerId){
    Long automationId = null;
    try {
        DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation",new Criteria(Column.getColumn("ADSMAutomation","SCHEDULE_ID"),schedulerId,0));
        // Returns null when no automation uses the given scheduler id; with several, the first row
        // read wins.
        if(!dataObj.isEmpty()){
            Row row = dataObj.getFirstRow("ADSMAutomation");
            automationId = (Long)row.get("AUTOMATION_ID");
        }
    }catch (Exception e){
        e.printStackTrace();
    }
    return automationId;
}

}
