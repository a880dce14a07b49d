package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationPolicy;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class WorkFlow {

    private static Logger out = Logger.getLogger("WFLogger");

    /**
     * Builds one map per result row of a request, keyed by attribute id, plus OBJECT_GUID and
     * MESSAGE when present.
     */
    public static ArrayList getRequestResultToExport(Long requestId, ArrayList<Properties> attributeList, Hashtable multipleValuesSids, Integer attributeId, String ascending) {
        String baseTableName = "ADSMWorkFlowResult";
        Connection connection = null;
        ArrayList resultList = null;
        DataSet dataSet = null;

        try {
            ArrayList selectColumnList = new ArrayList();
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery query = new SelectQueryImpl(baseTable);

            ArrayList tableNames = new ArrayList();
            Properties attributeProperties = null;
            boolean relationalTypePresent = false;
            for (int i = 0; i < attributeList.size(); i++) {
                attributeProperties = (Properties) attributeList.get(i);
                Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                Integer mapid = (Integer) attributeProperties.get("ATTRIB_ID");
                // Attributes with RELATIONAL_TYPE 1 are not selected or joined here and get no
                // entry in the row maps; only the flag is set, and nothing later reads it.
                if (relationalType.equals(1)) {
                    relationalTypePresent = true;
                } else {
                    String table = attributeProperties.getProperty("TABLE_NAME");
                    Column column = Column.getColumn(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
                    selectColumnList.add(column);

                    // Sorting is added only when the requested attribute id matches a
                    // non-relational attribute; otherwise the result keeps database order.
                    if (attributeId != null && (mapid != null && mapid.equals(attributeId))) {
                        SortColumn sortcolumn = new SortColumn(Column.getColumn(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME")), Boolean.valueOf(ascending).booleanValue());
                        query.addSortColumn(sortcolumn);
                    }
                    // Each extra table is joined once, and the base table is never joined to
                    // itself; the check ignores case for the base table only.
                    if (!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) {
                        tableNames.add(table);
                    }
                }
            }
            for (int i = 0; i < tableNames.size(); i++) {
                String table = (String) tableNames.get(i);
                // Every attribute table is joined on OBJECT_GUID, so each must carry that column.
                Join join = new Join(baseTable, Table.getTable(table), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
                query.addJoin(join);
            }
            query.addSelectColumns(selectColumnList);
            query.addSelectColumn(Column.getColumn(baseTableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(baseTableName, "MESSAGE"));
            // Comparator 0 is equality, so only rows of this one request are returned.
            Criteria generationCriteria = new Criteria(Column.getColumn(baseTableName, "REQUEST_ID"), requestId, 0);
            query.setCriteria(generationCriteria);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            resultList = new ArrayList();
            while (dataSet.next()) {
                Hashtable resultTable = new Hashtable();
                for (int i = 0; i < attributeList.size(); i++) {
                    attributeProperties = (Properties) attributeList.get(i);
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    if (relationalType.equals(1)) {
                        relationalTypePresent = true;
                    } else {
                        String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                        Integer attributeIdd = (Integer) attributeProperties.get("ATTRIB_ID");
                        // A null column value is shown as "-", so the export never has empty cells
                        // for missing data.
                        if (dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            resultTable.put(attributeIdd, obj != null ? obj.toString() : "");
                        } else {
                            resultTable.put(attributeIdd, "-");
                        }
                    }
                }
                // GUID and message follow the attribute columns in the select list
                String guid = (String) dataSet.getValue(selectColumnList.size() + 1);
                // Reading by position relies on the select order set above: attribute columns
                // first, then OBJECT_GUID, then MESSAGE. Example: with 3 attribute columns, GUID
                // is index 4 and MESSAGE index 5, so positions are 1-based here. Adding a select
                // column before these two shifts both indexes.
                String message = (String) dataSet.getValue(selectColumnList.size() + 2);
                if (guid != null) {
                    resultTable.put("OBJECT_GUID", guid);
                }
                if (message != null) {
                    resultTable.put("MESSAGE", message);
                }
                resultList.add(resultTable);
            }
            out.log(Level.INFO, "LIST : " + resultList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The data set and connection are closed on every path, including failure.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultList;
    }

    /**
     * Returns one map per monitor task of the request, naming the automation policy as the action
     * and listing the task inputs.
     */
    public static ArrayList<HashMap> getPolicyDetailsFromRequest(Long requestId, AdventNetResourceBundle rb) {
        ArrayList<HashMap> requestInputActions = new ArrayList();
        try {
            AutomationPolicy policy = null;

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // Join type 2 keeps only automated requests that have a mapping to this request id.
            query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToRequestMap", new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("AutoRaisedToRequestMap", "REQUEST_ID"), requestId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("ADSMAutoRequests");
                Long automationId = (Long) row.get("AUTOMATION_ID");
                DataObject policyDO = CommonUtil.getPersistence().get("ADSMAutomationPolicyMapping", new Criteria(Column.getColumn("ADSMAutomationPolicyMapping", "AUTOMATION_ID"), automationId, 0));
                if (!policyDO.isEmpty()) {
                    Row policyRow = policyDO.getRow("ADSMAutomationPolicyMapping");
                    Long autoPolicyId = (Long) policyRow.get("AUTO_POLICY_ID");
                    policy = new AutomationPolicy(autoPolicyId, rb);
                }
            }
            // If the request did not come from an automation policy, policy stays null and the
            // first task row below throws; the error is printed and the list holds only the
            // actions added before it.
            HashMap singleAction = null;
            List<HashMap> multipleInputs = new ArrayList<HashMap>();
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
            DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
            // Only the first task set is read here, unlike the methods below that walk all task
            // sets.
            Row taskSetRow = dataObject.getRow("ADSMReqMonitorTaskSet");
            Long reqMonitorTaskSetId = (Long) taskSetRow.get("REQ_MONITOR_TASKSET_ID");
            Iterator it = dataObject.getRows("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), reqMonitorTaskSetId, 0));
            while (it.hasNext()) {
                singleAction = new HashMap<String, Object>();
                Row reqMonitorTaskRow = (Row) it.next();
                singleAction.put("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
                singleAction.put("WF_ACTION_NAME", policy.toString(rb));
                singleAction.put("WF_ACTION_TITLE", rb.getString(policy.getPolicyName()));
                multipleInputs = TaskInputsUtil.getMultipleInputs(((Long) reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID")), dataObject);
                singleAction.put("MultipleInputs", multipleInputs);
                requestInputActions.add(singleAction);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestInputActions;
    }

    /**
     * Collects actions of every task set of the request whatever its execution status.
     */
    public static ArrayList<HashMap> getTaskAndInputDetails(Long requestId) {
        ArrayList<HashMap> requestInputActions = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
            DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
            Iterator taskSetRowIterator = dataObject.getRows("ADSMReqMonitorTaskSet");
            while (taskSetRowIterator.hasNext()) {
                Row taskSetRow = (Row) taskSetRowIterator.next();
                Long reqMonitorTaskSetId = (Long) taskSetRow.get("REQ_MONITOR_TASKSET_ID");
                Long reqMonitorId = (Long) taskSetRow.get("REQ_MONITOR_ID");
                TaskInputsUtil.getRequestActionDetails(reqMonitorTaskSetId, dataObject, requestInputActions, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestInputActions;
    }

    /**
     * Collects actions only for task sets already handed to the scheduler.
     */
    public static ArrayList<HashMap> getExecutedTaskDetails(Long requestId) {
        ArrayList<HashMap> requestInputActions = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
            // Comparator 8 is an IN test, so task sets either yet to commit or committed to the
            // scheduler are kept.
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), new Integer[]{WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT, WorkFlowUtil.TASKSET_SCHEDULER_COMMITED}, 8));
            DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
            Iterator taskSetRowIterator = dataObject.getRows("ADSMReqMonitorTaskSet");
            while (taskSetRowIterator.hasNext()) {
                Row taskSetRow = (Row) taskSetRowIterator.next();
                Long reqMonitorTaskSetId = (Long) taskSetRow.get("REQ_MONITOR_TASKSET_ID");
                Long reqMonitorId = (Long) taskSetRow.get("REQ_MONITOR_ID");
                TaskInputsUtil.getRequestActionDetails(reqMonitorTaskSetId, dataObject, requestInputActions, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestInputActions;
    }

    /**
     * Collects actions of task sets whose schedule has started but not committed, each tagged with
     * its schedule time summary.
     */
    public static ArrayList<HashMap> getYetExecutedTaskDetails(Long requestId) {
        ArrayList<HashMap> requestInputActions = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), WorkFlowUtil.TASKSET_SCHEDULER_STARTED, 0));
            DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
            Iterator taskSetRowIterator = dataObject.getRows("ADSMReqMonitorTaskSet");
            String timeSummary = null;
            while (taskSetRowIterator.hasNext()) {
                Row taskSetRow = (Row) taskSetRowIterator.next();
                Long reqMonitorTaskSetId = (Long) taskSetRow.get("REQ_MONITOR_TASKSET_ID");
                Long reqMonitorId = (Long) taskSetRow.get("REQ_MONITOR_ID");
                // The time summary is looked up per task set, since each task set can carry its
                // own schedule.
                Long scheduleId = (Long) taskSetRow.get("SCHEDULE_ID");
                timeSummary = AutomationUtil.getTimeSummaryForTimeBasedTask(scheduleId);
                TaskInputsUtil.getRequestActionDetails(reqMonitorTaskSetId, dataObject, requestInputActions, timeSummary);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestInputActions;
    }

    /**
     * Same query and result as getYetExecutedTaskDetails.
     */
    public static ArrayList<HashMap> getYetExecutedTaskDetailsForCVC(Long requestId) {
        ArrayList<HashMap> requestInputActions = new ArrayList();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), WorkFlowUtil.TASKSET_SCHEDULER_STARTED, 0));
            DataObject dataObject = AutomationUtil.getWFRequestDO(requestId, criteria);
            Iterator taskSetRowIterator = dataObject.getRows("ADSMReqMonitorTaskSet");
            String timeSummary = null;
            while (taskSetRowIterator.hasNext()) {
                Row taskSetRow = (Row) taskSetRowIterator.next();
                Long reqMonitorTaskSetId = (Long) taskSetRow.get("REQ_MONITOR_TASKSET_ID");
                Long reqMonitorId = (Long) taskSetRow.get("REQ_MONITOR_ID");
                Long scheduleId = (Long) taskSetRow.get("SCHEDULE_ID");
                timeSummary = AutomationUtil.getTimeSummaryForTimeBasedTask(scheduleId);
                TaskInputsUtil.getRequestActionDetails(reqMonitorTaskSetId, dataObject, requestInputActions, timeSummary);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return requestInputActions;
    }

    /**
     * Returns the GUIDs from guidList that lie in an OU the login may manage in any of the given
     * domains.
     */
    public static ArrayList getAuthorizedGUIDsList(Long loginId, ArrayList guidList, String tableName, Object[] domainList) {
        ArrayList authorizedGUIDsList = new ArrayList();
        try {
            Object[] guidListArray = guidList.toArray();
            String objectGuid = "OBJECT_GUID";

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
            // That table has no UNIQUE_ID column, so it is only selected for the others.
            if (!tableName.equalsIgnoreCase("ADSMAUNamingAttributes")) {
                query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
            }
            Criteria finalCriteria = null;
            Criteria ouCrit = null;
            // Per domain the test is domain name AND OU rule; domains are then joined with OR. An
            // empty domain list leaves only the GUID test, so every listed GUID found is returned.
            for (int indx = 0; indx < domainList.length; indx++) {
                ArrayList authorizedOUList = new ArrayList();
                Criteria criteria1 = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), (String) domainList[indx], 0);
                authorizedOUList.addAll(WFRequesterUtil.getOUListDN((String) domainList[indx], loginId));
                Boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu((String) domainList[indx], loginId);
                // Excluding child OUs needs an exact OU match; otherwise any object whose DN ends
                // with an allowed OU counts, so sub-OUs are included.
                if (isExcludeChildOu) {
                    ouCrit = OUUtil.getOUCriteriaWithEquals(tableName, authorizedOUList, false);
                } else {
                    ouCrit = OUUtil.getOUCriteriaWithEndsWITH(tableName, authorizedOUList, true);
                }
                // A null OU criteria means no OU limit is applied for that domain.
                if (ouCrit != null) {
                    criteria1 = criteria1.and(ouCrit);
                }
                if (finalCriteria != null) {
                    finalCriteria = (finalCriteria.or(criteria1));
                } else {
                    finalCriteria = criteria1;
                }
            }

            // Comparator 8 is an IN test over the given GUIDs.
            Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guidListArray, 8);
            if (finalCriteria != null) {
                criteria = criteria.and(finalCriteria);
            }
            query.setCriteria(criteria);

            DataObject dataObject = DataAccess.get(query);
            Iterator itr = dataObject.getRows(tableName);
            while (itr.hasNext()) {
                Row guidRow = (Row) itr.next();
                authorizedGUIDsList.add((String) guidRow.get("OBJECT_GUID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return authorizedGUIDsList;
    }

    /**
     * Pages the full request list; REQUEST_COUNT is always the total before paging.
     */
    public static JSONObject getAllRequests(int startIndex, int toIndex, String selectFilter, ArrayList<HashMap> columnList, Integer attributeId, Boolean ascending, Long loginId, Object requestID, AdventNetResourceBundle rb, boolean exactMatch, Long[] requestActionIds, boolean useColumnNames, boolean joinRequests, Long requestMode) {
        JSONObject result = new JSONObject();
        try {
            List requestsList = null;
            ArrayList totalRequestList = listRequests(selectFilter, columnList, attributeId, ascending, loginId, requestID, rb, exactMatch, requestActionIds, useColumnNames, joinRequests, requestMode);
            result.put("REQUEST_COUNT", totalRequestList.size());
            // A start index of -1 or a page end past the total returns everything, so the last
            // short page is returned whole, from the first row.
            if (startIndex == -1 || (totalRequestList.size() < toIndex)) {
                requestsList = totalRequestList;
            } else {
                // startIndex is 1-based and toIndex inclusive: start 11, to 20 gives list indexes
                // 10 to 19.
                requestsList = totalRequestList.subList(startIndex - 1, toIndex);
            }
            result.put("REQUEST_LIST", JSONUtil.convertToJSONArray(requestsList));
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return result;
    }

    /**
     * Makes the audit rows for this request and status match the given assignees: adds missing
     * ones with the current time and deletes the rest.
     */
    public static void updateAssigneeAudit(ArrayList<Properties> assignTolist, Long requestId, Integer statusId) {
        try {
            Long loginId = null;
            Long[] assignToIds = new Long[assignTolist.size()];
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFRequestAssigneeAudit"));
            query.addSelectColumn(Column.getColumn(null, "*"));

            for (int i = 0; i < assignTolist.size(); i++) {
                Properties props = assignTolist.get(i);
                // LOGIN_ID must be a numeric string; a bad value throws NumberFormatException,
                // which is not caught here.
                loginId = Long.parseLong((String) props.get("LOGIN_ID"));
                assignToIds[i] = loginId;
                Criteria crit = new Criteria(Column.getColumn("WFRequestAssigneeAudit", "REQUEST_ID"), requestId, 0);
                crit = crit.and(new Criteria(Column.getColumn("WFRequestAssigneeAudit", "WORKFLOW_STATUS"), statusId, 0));
                crit = crit.and(new Criteria(Column.getColumn("WFRequestAssigneeAudit", "LOGIN_ID"), loginId, 0));
                query.setCriteria(crit);

                DataObject dataObj = CommonUtil.getPersistence().get(query);
                Row row = null;
                HashMap<String, Object> sidList = new HashMap<>();
                // An existing row is left untouched, so the first assigned time is kept when an
                // assignee stays assigned.
                if (dataObj.isEmpty()) {
                    row = new Row("WFRequestAssigneeAudit");
                    row.set("REQUEST_ID", requestId);
                    row.set("WORKFLOW_STATUS", statusId);
                    row.set("LOGIN_ID", loginId);
                    row.set("ASSIGNED_TIME", System.currentTimeMillis());
                    dataObj.addRow(row);
                }
                CommonUtil.getPersistence().update(dataObj);

            }
            // Remove audit rows of assignees that are no longer in the list
            Criteria deleteCrit = new Criteria(Column.getColumn("WFRequestAssigneeAudit", "REQUEST_ID"), requestId, 0);
            deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("WFRequestAssigneeAudit", "WORKFLOW_STATUS"), statusId, 0));
            // Comparator 9 is NOT IN, so this runs after all listed assignees are stored and
            // removes only the others. With an empty list, the array is empty.
            deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("WFRequestAssigneeAudit", "LOGIN_ID"), assignToIds, 9));
            DataAccess.delete(deleteCrit);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
}
