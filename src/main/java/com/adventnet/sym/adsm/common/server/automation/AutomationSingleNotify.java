/*
 * Records one "single notification" entry per automation action, links the resulting audits and
 * affected objects to those entries, and then turns them into the lists, statuses and report used
 * for one consolidated notification. One of the three add…Automation methods stores the entries
 * with execution time 0. updateExecutionTime then stamps each task's entry, and
 * addAdditionalDetailsForSingleNotify attaches audit ids and success or failure object rows.
 * canSendNotification holds the notification back while any entry of the request is still at 0.
 * getSingleNotifyIds fills parallel lists that updateSingleNotifyLists then reads by index. All
 * shared state lives in the ADSMSingleNotification tables, not in fields.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Every member is static and the class has no fields. Methods talk to the database through the
 * persistence layer or RelationalAPI, and most print and swallow their exceptions, so callers see
 * defaults such as an empty string, false, null or an empty list instead of an error.
 */
public class AutomationSingleNotify {

    /**
     * Reads the monitor tasks of the request, drops those whose action id is in the skip list,
     * resolves a name for each remaining action and stores one entry per remaining task. For
     * example, a request with four tasks, one of whose actions is 89, yields three entries, each
     * carrying its REQ_MONITOR_TASK_ID.
     */
    public static void addSingleNotifyEntryForSuccessAutomation(Long automationId, Long requestId, Long autoRaisedId) {

        try {
            HashMap<Long, String> actionIdVsName = new HashMap<Long, String>();
            // Request actions that get no single-notification entry
            ArrayList<Long> actionIdsNotHandled = new ArrayList<Long>(Arrays.asList(5001l, 5002l, 5003l, 5004l, 5005l, 5006l, 5007l, 5008l, 5009l, 5010l, 5011l,
                    89l,
                    76l,
                    3l,
                    33l,
                    41l,
                    51l,
                    6001l));

            // These three lists grow together, one element per accepted row, so index i in each
            // describes the same monitor task when addSingleSingleNotifyEntries reads them.
            ArrayList<String> actionNames = new ArrayList<String>();
            ArrayList<Long> actionIds = new ArrayList<Long>();
            ArrayList<Long> reqMonitorTaskIds = new ArrayList<Long>();

            // The filter is on a column of the joined map table, so the query only works with both
            // joins below in place.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
            Criteria criteria = new Criteria(new Column("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestId, QueryConstants.EQUAL);

            query.setCriteria(criteria);
            query.addSelectColumn(new Column("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
            query.addSelectColumn(new Column("ADSMReqMonitorTask", "REQUEST_ACTION"));
            // The inner joins go from task to task set and from task set to the request through
            // REQ_MONITOR_ID. A task whose set is not mapped to this request is not returned.
            query.addJoin(new Join("ADSMReqMonitorTask", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, Join.INNER_JOIN));

            ArrayList list = new ArrayList();
            // The sort fixes the insertion order of the entries, which later lists depend on when
            // they are paired by position.
            list.add(new SortColumn(Column.getColumn("ADSMReqMonitorTask","REQ_MONITOR_TASKSET_ID"), true));
            list.add(new SortColumn(Column.getColumn("ADSMReqMonitorTask","REQ_MONITOR_TASK_ID"), true));
            // PRIORITY is the last sort key, so it only orders rows that already tie on task set
            // id and task id.
            list.add(new SortColumn(Column.getColumn("ADSMReqMonitorTask","PRIORITY"), true));
            query.addSortColumns(list);

            // Declared outside the try so the finally block can close whatever was opened, even
            // when getConnection or executeQuery throws.
            Connection connection = null;
            DataSet dataSet = null;
            try {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                dataSet = relAPI.executeQuery(query, connection);
                // A null data set leaves all lists empty, and the later call then stores no
                // entries.
                if (dataSet != null) {
                    while (dataSet.next()) {
                        // The cast expects a Long column value. contains compares boxed Longs with
                        // equals, so the long literals in the skip list match by value.
                        Long reqActionId = (Long) dataSet.getValue("REQUEST_ACTION");
                        // Listed action ids are skipped before anything is recorded, so all three
                        // lists stay aligned.
                        if (actionIdsNotHandled.contains(reqActionId))
                            continue;
                        reqMonitorTaskIds.add((Long) dataSet.getValue("REQ_MONITOR_TASK_ID"));
                        String actionName;
                        if (actionIdVsName.containsKey(reqActionId)) {
                            actionName = actionIdVsName.get(reqActionId);
                        } else {
                            // getActionName gives an empty string for an unknown action, and the
                            // entry is still stored with that empty name.
                            actionName = getActionName(reqActionId);
                        }
                        actionNames.add(actionName);
                        actionIds.add(reqActionId);
                    }
                }
            } catch (Exception Ex) {
                Ex.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }

            // Runs even when the query failed. The lists then hold only what was read, possibly
            // nothing.
            addSingleSingleNotifyEntries(actionNames, requestId, autoRaisedId, reqMonitorTaskIds, actionIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the success path, every task of every policy mapped to the automation gets an entry,
     * with no skip list. The ids come from ADSMTaskSetDetails.ADTASK_ID rather than from the
     * request's monitor tasks.
     */
    public static void addSingleNotifyEntryForFailedAutomation(Long automationId, Long requestId, Long autoRaisedId, boolean policyBasedAutomation) {

        try {
            ArrayList<String> actionNames = new ArrayList<String>();
            ArrayList<Long> actionIds = new ArrayList<Long>();

            HashMap<Long, String> actionIdVsName = new HashMap<Long, String>();

            // The criteria names a column of the last joined table, so the chain TaskSetDetails to
            // TaskSet to AutomationPolicy to PolicyMapping must stay complete.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTaskSetDetails"));
            Criteria criteria = new Criteria(new Column("ADSMAutomationPolicyMapping", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL);

            query.setCriteria(criteria);
            query.addSelectColumn(new Column("ADSMTaskSetDetails", "ADTASK_ID"));
            query.addJoin(new Join("ADSMTaskSetDetails", "ADSMTaskSet", new String[]{"ADTASK_SET_ID"}, new String[]{"ADTASK_SET_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSMTaskSet", "ADSMAutomationPolicy", new String[]{"AUTO_POLICY_ID"}, new String[]{"AUTO_POLICY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSMAutomationPolicy", "ADSMAutomationPolicyMapping", new String[]{"AUTO_POLICY_ID"}, new String[]{"AUTO_POLICY_ID"}, Join.INNER_JOIN));

            ArrayList list = new ArrayList();
            // Entries are inserted in task-set order and, within a set, by PRIORITY.
            // getSingleNotifyIds later re-sorts them only by execution time.
            list.add(new SortColumn(Column.getColumn("ADSMTaskSetDetails","ADTASK_SET_ID"), true));
            list.add(new SortColumn(Column.getColumn("ADSMTaskSetDetails","PRIORITY"), true));
            query.addSortColumns(list);

            Connection connection = null;
            DataSet dataSet = null;
            try {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                dataSet = relAPI.executeQuery(query, connection);
                if (dataSet != null) {
                    while (dataSet.next()) {

                        // The same id is stored as ACTION_ID and used as the WF_ACTION_ID key for
                        // the name lookup.
                        Long adTaskId = (Long) dataSet.getValue("ADTASK_ID");
                        String actionName;
                        if (actionIdVsName.containsKey(adTaskId)) {
                            actionName = actionIdVsName.get(adTaskId);
                        } else {
                            actionName = getActionName(adTaskId);
                        }
                        actionNames.add(actionName);
                        actionIds.add(adTaskId);
                    }
                }
            } catch (Exception Ex) {
                Ex.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }

            // No monitor task ids are passed here, so these entries have no REQ_MONITOR_TASK_ID.
            // updateExecutionTime and task-based getSingleNotifyId cannot find them.
            addSingleSingleNotifyEntries(actionNames, requestId, autoRaisedId, null, actionIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores exactly one entry, with the caller's title as the action name and requestAction as
     * ACTION_ID. When no audit is mapped to this entry, updateSingleNotifyLists passes that stored
     * title to rb.getString as a resource key, so the title must be usable as one.
     */
    public static void addSingleNotifyEntryForFailedAutomationNonPolicy(String actiontitle, Long creationTime, Long autoRaisedId, Long automationId, Long requestAction) {

        try {
            ArrayList<String> actionNames = new ArrayList<String>();
            // A one-element list keeps the call shape of the shared helper, which reads names and
            // ids by index.
            actionNames.add(actiontitle);

            ArrayList<Long> actionIds = new ArrayList<Long>();

            actionIds.add(requestAction);

            // No request id is set, so this entry can only be found through autoRaisedId.
            addSingleSingleNotifyEntries(actionNames, null, autoRaisedId, null, actionIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws to its callers, whose own catch blocks print the error. Entries already added before
     * the failing index stay stored.
     */
    private static void addSingleSingleNotifyEntries(ArrayList<String> actionNames, Long requestId, Long autoRaisedId, ArrayList<Long> reqMonitorTaskIds, ArrayList<Long> actionIds)
            throws Exception {

        // actionNames, actionIds and reqMonitorTaskIds, when not null, are parallel lists read by
        // the same index, so they must have equal length. Each row is stored in its own add call.
        // A failure partway leaves the earlier rows stored and stops at the failing index.
        for (int i = 0; i < actionNames.size(); i++) {
            // A fresh data object per iteration means each add call carries only the current row.
            DataObject dob = CommonUtil.getPersistence().constructDataObject();
            Row singleNotify = new Row("ADSMSingleNotification");
            // All entries from one call share the same request and auto-raised ids, so lookups by
            // either id later return the whole group.
            singleNotify.set("REQUEST_ID", requestId);
            singleNotify.set("AUTO_RAISED_ID", autoRaisedId);
            // The column is spelled REQEST_ACTION and holds the action name text.
            // getSingleNotifyIds reads it back under the same name.
            singleNotify.set("REQEST_ACTION", actionNames.get(i));
            singleNotify.set("ACTION_ID", actionIds.get(i));
            // Both failed-automation paths pass null here, so their entries have no task id.
            if (reqMonitorTaskIds != null)
                singleNotify.set("REQ_MONITOR_TASK_ID", reqMonitorTaskIds.get(i));
            // A zero execution time marks an entry whose action has not run yet.
            // canSendNotification waits on zero, and updateExecutionTime replaces it.
            singleNotify.set("EXECUTION_TIME", 0l);
            dob.addRow(singleNotify);
            CommonUtil.getPersistence().add(dob);
        }
    }

    /**
     * Returns an empty string when the action is unknown or the lookup fails. Because of the inner
     * joins, an action without a matching sub category also yields an empty string.
     */
    public static String getActionName(Long taskId) {

        // Initialised to an empty string so that every failure or no-match path returns it.
        String result = "";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AutomationActions"));
            // All columns of the joined tables are fetched, although only WF_ACTION_NAME is read.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("AutomationActions","ADSMWorkFlowActions", new String[]{"WF_ACTION_ID"}, new String[]{"WF_ACTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("AutomationActions","ADSMRequestSubCategory", new String[]{"SUB_CATEGORY"}, new String[]{"SUB_CATEGORY"}, Join.INNER_JOIN));
            // The id passed in is matched against WF_ACTION_ID, so callers' action and task ids
            // must be workflow action ids.
            query.setCriteria(new Criteria(Column.getColumn("AutomationActions","WF_ACTION_ID"), taskId, QueryConstants.EQUAL));
            DataObject actionDataObject = (DataObject) CommonUtil.getPersistence().get(query);
            if(!actionDataObject.isEmpty()){
                // When several rows match, the first ADSMWorkFlowActions row supplies the name.
                Row actionDetailsRow = actionDataObject.getFirstRow("ADSMWorkFlowActions");
                result = (String) actionDetailsRow.get("WF_ACTION_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * True only when the automation is linked to at least one template flagged for single
     * notification.
     */
    public static boolean isAutomationWithSingleNotify(Long automationId) {
        // Stays false on any exception, so a failed lookup reads as "no single notification".
        boolean result = false;

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AutomationToNotifyTemplate"));
            query.addJoin(new Join("AutomationToNotifyTemplate","MgmtNotifyTemplates", new String[]{"MGMT_NOTIFICATION_TEMPLATE_ID"}, new String[]{"MGMT_NOTIFICATION_TEMPLATE_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("AutomationToNotifyTemplate","AUTOMATION_ID"), automationId, QueryConstants.EQUAL);
            // The inner join plus this flag filter means a mapping to a template that is missing
            // or not flagged counts as nothing.
            criteria=criteria.and( new Criteria(Column.getColumn("MgmtNotifyTemplates","IS_SINGLE_NOTIFICATION"), true, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("AutomationToNotifyTemplate","MGMT_NOTIFICATION_TEMPLATE_ID"));
            query.addSelectColumn(Column.getColumn("MgmtNotifyTemplates","MGMT_NOTIFICATION_TEMPLATE_ID"));
            DataObject dob = CommonUtil.getPersistence().get(query);
            // Only existence matters. One matching template or several give the same true.
            if (dob != null && !dob.isEmpty()) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only the first entry for the task is updated. Nothing happens when there is none.
     */
    public static void updateExecutionTime(Long reqMonitorTaskId, Long executionTime) {

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSingleNotification"));
            // Only entries with a REQ_MONITOR_TASK_ID can match, which in this class means entries
            // from the success path.
            Criteria criteria = new Criteria(Column.getColumn("ADSMSingleNotification","REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);

            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADSMSingleNotification","SINGLE_NOTIFY_ID"));

            DataObject dob = CommonUtil.getPersistence().get(query);
            if (dob != null && !dob.isEmpty()) {

                Row singleNotifyRow = (Row) dob.getRow("ADSMSingleNotification");
                // Any non-zero time takes the entry out of canSendNotification's waiting set.
                // Passing 0 keeps it pending.
                singleNotifyRow.set("EXECUTION_TIME", executionTime);
                dob.updateRow(singleNotifyRow);
                // The change is written back through the persistence layer and not only in the
                // fetched data object.
                CommonUtil.getPersistence().update(dob);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Finds the entry for the task, or for the auto-raised id when reqTaskId is null. It then
     * links the audit ids and stores one object-detail row per resolvable success object and per
     * resolvable failure object. An object id that appears in both lists is stored twice, once
     * with each flag.
     */
    public static boolean addAdditionalDetailsForSingleNotify(Long requestId, Long reqTaskId, Long autoRaisedId, ArrayList<Long> succesObjectIds, ArrayList<Long> failiureObjectIds,
                                                              ArrayList<Long> allObjectIds, String baseTableName, String baseTableColumnName, ArrayList<Long> auditIds, Long automationId) {

        Long singleNotifyId = null;
        try {

            // With both ids null no query runs, the id stays null and the method returns false
            // after the calls below do little or nothing.
            singleNotifyId = getSingleNotifyId(reqTaskId, autoRaisedId);

            // With a null singleNotifyId, the audit rows are still written carrying a null id.
            // addObjectIds, by contrast, refuses a null id.
            addAuditIds(singleNotifyId, auditIds);

            // Read once and shared by the success and failure passes, which both filter directory
            // tables by this domain.
            String domainName = getDomainName(automationId);

            // Success objects are written before failure objects. Each call stores its rows in one
            // add, so the two groups succeed or fail separately.
            addObjectIds(singleNotifyId, succesObjectIds, true, baseTableName, baseTableColumnName, requestId, domainName, reqTaskId);
            addObjectIds(singleNotifyId, failiureObjectIds, false, baseTableName, baseTableColumnName, requestId, domainName, reqTaskId);


        } catch (Exception e) {
            e.printStackTrace();
        }
        // True means an entry id was found. The audit and object steps swallow their own
        // exceptions, so true does not prove those rows were stored.
        return singleNotifyId!=null;
    }

    /**
     * Returns an empty string when the automation is not found.
     */
    private static String getDomainName(Long automationId) {
            // Starts as an empty string so a missing automation or a failed lookup returns it.
            String result="";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMAutomation","AUTOMATION_ID"), automationId, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("ADSMAutomation","AUTOMATION_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAutomation","DOMAIN_NAME"));
            DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                // Takes the first matching row. A stored null DOMAIN_NAME is returned as null, not
                // as an empty string.
                Row row=dataObject.getRow("ADSMAutomation");
                result= (String) row.get("DOMAIN_NAME");

            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resolves each audit object id to either a directory unique id or a Microsoft 365 object id,
     * then stores one ADSMSingleNotificationObjectDetail row per resolved object. For example, ids
     * [10, 11, 12], where 10 has a unique id, 11 only a Microsoft 365 id and 12 neither, give two
     * rows: 10 with its unique id, and 11 with its Microsoft 365 id and -1.
     */
    private static void addObjectIds(Long singleNotifyId, ArrayList<Long> objectIds, boolean isSuccess, String baseTableName, String baseTableColumnName, Long requestId, String domainName, Long reqTaskId) {

        try {
            // A null id, or a null or empty object list, does nothing.
            if (singleNotifyId != null && objectIds != null && !objectIds.isEmpty()) {
                // Both maps are out-parameters that mapObjectIdToObjectGuid fills only for the
                // Microsoft 365 user tables. For directory tables they stay empty.
                HashMap<String,Long> o365IdToObjectId=new HashMap<String, Long>();
                HashMap<Long,String> objectIdToO365Id=new HashMap<>();
                // For the Microsoft 365 user tables the returned map starts empty, and only the
                // follow-up lookup below adds to it.
                HashMap<Long, Long> objectIdToObjectUniqueId = mapObjectIdToObjectGuid(objectIds, baseTableName, baseTableColumnName, requestId,domainName, reqTaskId,o365IdToObjectId,objectIdToO365Id);
                // Only the Microsoft 365 user tables take the second lookup. It fills unique ids
                // for objects known only by their Microsoft 365 id.
                if(baseTableName.equalsIgnoreCase("o365usergeneraldetails") || baseTableName.equalsIgnoreCase("o365users")){
                    mapObjectIdToObjectGuidFromM365Id(objectIdToObjectUniqueId,domainName,o365IdToObjectId);
                }
                // One data object collects every row, so all detail rows of this call are stored
                // by a single add.
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                for (int i=0; i < objectIds.size(); i++) {
                    Long uniqueId=null;
                    String m365ObjectId=null;
                    // A directory unique id wins over a Microsoft 365 object id. An object found
                    // in neither map gets no detail row at all, so the row count can be lower than
                    // objectIds.size().
                    if (!objectIdToObjectUniqueId.isEmpty() && objectIdToObjectUniqueId.containsKey(objectIds.get(i))) {
                        uniqueId = objectIdToObjectUniqueId.get(objectIds.get(i));
                    } else if (!objectIdToO365Id.isEmpty() && objectIdToO365Id.containsKey(objectIds.get(i))) {
                        m365ObjectId = objectIdToO365Id.get(objectIds.get(i));
                    } else {
                        continue;
                    }
                    Row singleNotifyObjectIdsRow = new Row("ADSMSingleNotificationObjectDetail");
                    singleNotifyObjectIdsRow.set("SINGLE_NOTIFY_ID", singleNotifyId);
                    singleNotifyObjectIdsRow.set("OBJECT_ID", objectIds.get(i));
                    if(uniqueId!=null) {
                        singleNotifyObjectIdsRow.set("OBJECT_UNIQUE_ID", uniqueId);
                    }else{
                        singleNotifyObjectIdsRow.set("M365_OBJECT_ID", m365ObjectId);
                        // -1 marks a row that is known only by its Microsoft 365 object id.
                        // Readers must not treat it as a real unique id.
                        singleNotifyObjectIdsRow.set("OBJECT_UNIQUE_ID",-1L);
                    }
                    // The flag is what getActionStatus later uses to split objects into success
                    // and failure lists.
                    singleNotifyObjectIdsRow.set("IS_SUCCESS", isSuccess);
                    dataObject.addRow(singleNotifyObjectIdsRow);
                }
                CommonUtil.getPersistence().add(dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For objects known by a Microsoft 365 id, finds the matching directory user through the
     * domain's source anchor column and records that user's UNIQUE_ID under the audit object id.
     * Because addObjectIds checks the unique-id map first, these objects then get a real unique id
     * instead of the -1 marker.
     */
    private static void mapObjectIdToObjectGuidFromM365Id(HashMap<Long, Long> objectIdToObjectUniqueId,String domainName, HashMap<String, Long> o365IdToObjectId) {

        try {
            String adUserGuid;
            if(!o365IdToObjectId.isEmpty()){
                // The Microsoft 365 ids become the IN list that limits the query to the objects
                // being resolved.
                ArrayList<String> o365IdList=new ArrayList<>(o365IdToObjectId.keySet());

                // The domain's account properties and the source anchor entry for "user" must
                // exist. If either is missing, the lookup throws and no extra mappings are added.
                Properties o356AccountProperties = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
                Long waadDomainId = (Long) o356AccountProperties.get("WAAD_DOMAIN_ID");

                Properties sourceAnchorDetails = O365InfoCache.getInstance().getSourceAnchorDetails(waadDomainId);
                Properties sourceAnchorProps = (Properties) sourceAnchorDetails.get("user");
                // COLUMN_NAME names the directory column that holds the source anchor, so the join
                // key below depends on the domain's configuration.
                String sourceAnchorColumnName = (String) sourceAnchorProps.get("COLUMN_NAME");

                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
                query.addJoin(new Join("ADSMUserGeneralDetails","O365Users", new String[]{sourceAnchorColumnName}, new String[]{"IMMUTABLE_ID"}, 2));
                query.addSelectColumn(Column.getColumn("O365Users","OBJECT_ID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"));
                // Rows are limited to the domain's Microsoft 365 account and to the ids gathered
                // earlier.
                Criteria criteria = new Criteria(Column.getColumn("O365Users","O365_ACCOUNT_ID"), waadDomainId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("O365Users","OBJECT_ID"), o365IdList.toArray(), QueryConstants.IN));
                query.setCriteria(criteria);
                Connection connection = null;
                DataSet dataSet = null;
                try {
                    RelationalAPI relAPI = RelationalAPI.getInstance();
                    connection = relAPI.getConnection();
                    dataSet = relAPI.executeQuery(query, connection);
                    if (dataSet != null) {
                        while (dataSet.next()) {
                            // Every returned OBJECT_ID is one of the keys passed in the IN list,
                            // which is what lets the reverse lookup below find an audit object id.
                            String m365ObjectId = (String) dataSet.getValue("OBJECT_ID");
                            adUserGuid = (String) dataSet.getValue("OBJECT_GUID");
                            Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
                            // Keys are translated back to the audit object id. A later row for the
                            // same object overwrites the earlier unique id.
                            objectIdToObjectUniqueId.put(o365IdToObjectId.get(m365ObjectId), uniqueId);

                        }
                    }
                } catch (Exception Ex) {
                    Ex.printStackTrace();
                } finally {
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches audit objects to rows of the base table by name, through baseTableColumnName =
     * OBJECT_NAME. For directory tables it returns audit object id to UNIQUE_ID. For the Microsoft
     * 365 user tables it returns an empty map and fills the two out-maps with audit object id and
     * Microsoft 365 id pairs. The deleted-object fallback may then add more directory matches.
     */
    private static HashMap<Long, Long> mapObjectIdToObjectGuid(ArrayList<Long> objectIds, String baseTableName, String baseTableColumnName, Long requestId, String domainName, Long reqTaskId,HashMap<String,Long> o365IdToObjectId,HashMap<Long,String> objectIdToO365Id) {

        HashMap<Long, Long> objectIdToObjectUniqueId = new HashMap<>();
        int count=0;
        try {
            // UNIQUE_ID is the value read for directory tables. The Microsoft 365 branch below
            // switches it to OBJECT_ID.
            String objectGuidColumn = "UNIQUE_ID";
            // For Microsoft 365 users, the key column is the string OBJECT_ID, and the table name
            // is normalised so that every later equalsIgnoreCase check takes the Microsoft 365
            // branch.
            if(baseTableName.equalsIgnoreCase("o365usergeneraldetails") || baseTableName.equalsIgnoreCase("o365users")) {
                objectGuidColumn = "OBJECT_ID";
                baseTableName="O365Users";
            }

            // Fetched before the main query but used only afterwards, as the threshold for the
            // fallback.
            ArrayList<String> relatedObjectGuids = getRelatedObjectGuidsFromRequestId(requestId, reqTaskId);

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            // Objects are matched by name, so an audit object whose OBJECT_NAME differs from the
            // base table's value in baseTableColumnName finds no row here.
            query.addJoin(new Join(baseTableName, "ADSMAuditObjs", new String[]{baseTableColumnName}, new String[]{"OBJECT_NAME"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectIds.toArray(), QueryConstants.IN);
            // Only directory tables are limited by domain and by IS_DELETED = 1.
            if(!baseTableName.equalsIgnoreCase("o365usergeneraldetails") && !baseTableName.equalsIgnoreCase("o365users")) {
                criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "IS_DELETED"), (1), QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            // The alias keeps the audit object id distinct from the base table's OBJECT_ID column
            // when both exist, and the loop reads it by that alias.
            query.addSelectColumn(Column.getColumn("ADSMAuditObjs", "OBJECT_ID", "AUDIT_OBJECT_ID"));
            query.addSelectColumn(Column.getColumn(baseTableName, objectGuidColumn));

            Connection connection = null;
            DataSet dataSet = null;
            try {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                dataSet = relAPI.executeQuery(query, connection);
                if (dataSet != null) {
                    while (dataSet.next()) {
                        Long objectId = (Long) dataSet.getValue("AUDIT_OBJECT_ID");
                        // count is the number of rows matched, not the number of distinct objects.
                        // The fallback above compares it with the GUID count.
                        count++;
                        if (baseTableName.equalsIgnoreCase("o365usergeneraldetails") || baseTableName.equalsIgnoreCase("o365users")) {
                            String m365ObjectId = dataSet.getValue(objectGuidColumn).toString();
                            // The two maps are inverses. A Microsoft 365 id seen twice keeps the
                            // last audit object id, and an audit object seen twice keeps its last
                            // Microsoft 365 id.
                            o365IdToObjectId.put(m365ObjectId, objectId);
                            objectIdToO365Id.put(objectId,m365ObjectId);
                        } else {
                            Long uniqueId = (Long) dataSet.getValue(objectGuidColumn);
                            // A later row for the same audit object overwrites the earlier unique
                            // id.
                            objectIdToObjectUniqueId.put(objectId, uniqueId);
                        }
                    }
                }
            } catch (Exception Ex) {
                Ex.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }

            // The deleted-object fallback runs only when the main lookup matched fewer rows than
            // there are distinct result GUIDs for this task. For example, 5 distinct GUIDs but 3
            // matched rows triggers it, while 5 or more matches do not. It never runs for the
            // Microsoft 365 user tables.
            if (relatedObjectGuids != null && !relatedObjectGuids.isEmpty() && count < relatedObjectGuids.size()
                    && !(baseTableName.equalsIgnoreCase("o365usergeneraldetails") || baseTableName.equalsIgnoreCase("o365users")) ) {
                mapDeletedGuidsToObjectId(objectIdToObjectUniqueId, baseTableName, baseTableColumnName, objectIds, reqTaskId, requestId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectIdToObjectUniqueId;
    }

    /**
     * Fallback that resolves objects through the GUIDs recorded for the monitor task rather than
     * through the audit name join. It adds to, and can overwrite, the mappings the main lookup
     * placed in the same map.
     */
    private static void mapDeletedGuidsToObjectId(HashMap<Long, Long> objectIdToObjectUniqueId, String baseTableName, String baseTableColumnName, ArrayList<Long> objectIds, Long reqTaskId, Long requestId) {

        try {
            if (!baseTableName.equalsIgnoreCase("O365UserGeneralDetails") && !baseTableName.equalsIgnoreCase("o365users")) {
                // The name map covers every audit object of the request, not only the ids in
                // objectIds.
                HashMap<String, Long> objectNameToObjectId = getObjectNameToObjectId(objectIds, requestId);
                SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
                // Base rows are tied to the task through OBJECT_GUID, so only objects whose GUID
                // was recorded in the task results are considered.
                query.addJoin(new Join(baseTableName, "ReqMonitorTaskResultDetails", new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2));
                query.addSelectColumn(Column.getColumn(baseTableName, baseTableColumnName));
                query.addSelectColumn(Column.getColumn(baseTableName, "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn(baseTableName, "OBJECT_GUID"));
                Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqTaskId, QueryConstants.EQUAL);
                // This lookup limits base rows to IS_DELETED = 0 and to GUIDs recorded against
                // this task.
                criteria=criteria.and(new Criteria(Column.getColumn(baseTableName,"IS_DELETED"),(0),QueryConstants.EQUAL));
                query.setCriteria(criteria);

                Connection connection = null;
                DataSet dataSet = null;
                try {
                    RelationalAPI relAPI = RelationalAPI.getInstance();
                    connection = relAPI.getConnection();
                    dataSet = relAPI.executeQuery(query, connection);
                    if (dataSet != null) {
                        while (dataSet.next()) {
                            // Names are compared as stored in the audit objects. A name that
                            // appears twice keeps the object id of the last audit row read.
                            String objectName = dataSet.getValue(baseTableColumnName).toString();
                            // A GUID read as an empty string is skipped entirely by the check
                            // below.
                            String objectGuid = dataSet.getValue("OBJECT_GUID").toString();
                            Long uniqueId = (Long) dataSet.getValue("UNIQUE_ID");
                            if (objectGuid != null && !objectGuid.isEmpty()) {
                                // Deleted objects carry a "DEL:<guid>" suffix in their name; strip it to match the audited name
                                String deleteKey = "DEL:" + StrUtil.removeFirstAndLastChar(objectGuid).toLowerCase();
                                if (objectName.contains(deleteKey)) {
                                    // The cut drops the delete key plus one separator character in
                                    // front of it. For example, a 20-character name holding a
                                    // 12-character key gives l = 20 - 12 - 1 = 7, so only the
                                    // first 7 characters are kept. This only works when the key
                                    // sits at the very end of the name. If the key appears
                                    // elsewhere, the trimmed text will match no audited name and
                                    // the row is skipped.
                                    int l = objectName.length() - deleteKey.length() - 1;
                                    objectName = objectName.substring(0, l);
                                    if (objectNameToObjectId.containsKey(objectName)) {
                                        // A match here replaces any unique id the main lookup
                                        // stored for the same audit object id.
                                        objectIdToObjectUniqueId.put(objectNameToObjectId.get(objectName), uniqueId);
                                    }
                                } else {
                                    // Names without the delete key are matched as they are, which
                                    // covers objects that were recorded in the task results but
                                    // are not renamed.
                                    if (objectNameToObjectId.containsKey(objectName))
                                        objectIdToObjectUniqueId.put(objectNameToObjectId.get(objectName), uniqueId);
                                }
                            }
                        }
                    }
                } catch (Exception Ex) {
                    Ex.printStackTrace();
                } finally {
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an OBJECT_NAME to OBJECT_ID map over every audit object of every audit tied to the
     * request, for the name matching in mapDeletedGuidsToObjectId.
     */
    private static HashMap<String, Long> getObjectNameToObjectId(ArrayList<Long> objectIds,Long requestId) {
        HashMap<String,Long> objectNameToObjectId=new HashMap<>();
        try{
            SelectQuery query =new SelectQueryImpl(Table.getTable("ADSMAuditObjs"));
            query.addJoin(new Join("ADSMAuditObjs","ADSMAuditDetails",new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},2));
            // The filter is on ADSMAuditDetails, so only audit objects reachable through the
            // AUDIT_ID join are returned.
            query.setCriteria(new Criteria(Column.getColumn("ADSMAuditDetails","REQUEST_ID"),requestId,QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("ADSMAuditDetails","AUDIT_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAuditObjs","OBJECT_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAuditObjs","OBJECT_NAME"));
            DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                // Only ADSMAuditObjs rows are read. The audit detail rows are in the data object
                // only because of the join.
                Iterator iterator=dataObject.getRows("ADSMAuditObjs");
                while(iterator.hasNext()){
                    Row row=(Row) iterator.next();
                    Long objectId=(Long) row.get("OBJECT_ID");
                    String objectName=(String) row.get("OBJECT_NAME");
                    // When several audit objects share a name, the last one read wins.
                    objectNameToObjectId.put(objectName,objectId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return objectNameToObjectId;
    }

    /**
     * Filters only on the monitor task id and returns its distinct recorded GUIDs. The list length
     * is the threshold mapObjectIdToObjectGuid compares its match count against. An empty list,
     * including after a failure, turns that fallback off.
     */
    private static ArrayList<String> getRelatedObjectGuidsFromRequestId(Long requestId, Long reqTaskId) {
        ArrayList<String> relatedGuids = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
            query.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID").distinct());
            query.setCriteria(new Criteria(new Column("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqTaskId, QueryConstants.EQUAL));
            Connection connection = null;
            DataSet dataSet = null;
            try {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                dataSet = relAPI.executeQuery(query, connection);
                if (dataSet != null) {
                    while (dataSet.next()) {
                        // Values are read by position, since the distinct GUID is the only
                        // selected column.
                        relatedGuids.add((String) dataSet.getValue(1));
                    }
                }
            } catch (Exception Ex) {
                Ex.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return relatedGuids;
    }

    /**
     * Writes one ADSMSingleNotificationAuditMapping row per distinct audit id, all in one add. For
     * example, [7, 3, 7, 5] stores rows for 7, 3 and 5 in that order. A null or empty list stores
     * nothing.
     */
    private static void addAuditIds(Long singleNotifyId, ArrayList<Long> auditIds) {
        try {
            if(auditIds==null || auditIds.isEmpty()){
                return;
            }
            if (auditIds != null && !auditIds.isEmpty()) {
                // Duplicate audit ids are removed while keeping first-seen order, so each audit is
                // mapped only once.
                auditIds= new ArrayList<>(new LinkedHashSet<>(auditIds));
                // All mapping rows go into one data object, so they are stored together by the
                // single add below.
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                for (int i = 0; i < auditIds.size(); i++) {
                    Row singleNotifyAuditIds = new Row("ADSMSingleNotificationAuditMapping");
                    // singleNotifyId may be null here, as addAdditionalDetailsForSingleNotify
                    // calls this before checking it.
                    singleNotifyAuditIds.set("SINGLE_NOTIFY_ID", singleNotifyId);
                    singleNotifyAuditIds.set("AUDIT_ID", auditIds.get(i));
                    dataObject.addRow(singleNotifyAuditIds);
                }
                CommonUtil.getPersistence().add(dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * requestTaskId takes precedence over autoRaisedId. With both null, the result is null without
     * any query. When several rows match, the id of the row returned by getRow is used.
     */
    public static Long getSingleNotifyId(Long requestTaskId, Long autoRaisedId) {
        Long singleNotifyId = null;
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSingleNotification"));
            Criteria criteria = null;
            // When a task id is given, the auto-raised id is ignored even if no entry matches the
            // task.
            if (requestTaskId != null) {
                criteria = new Criteria(Column.getColumn("ADSMSingleNotification", "REQ_MONITOR_TASK_ID"), requestTaskId, QueryConstants.EQUAL);
            } else if(autoRaisedId!=null) {
                criteria = new Criteria(Column.getColumn("ADSMSingleNotification", "AUTO_RAISED_ID"), autoRaisedId, QueryConstants.EQUAL);
            }
            if(criteria!=null) {
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("ADSMSingleNotification", "SINGLE_NOTIFY_ID"));
                DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(query);
                if (dataObject != null && !dataObject.isEmpty()) {
                    // getRow returns one row of the table, so with several matches only that one
                    // id is returned.
                    Row row = dataObject.getRow("ADSMSingleNotification");
                    singleNotifyId = (Long) row.get("SINGLE_NOTIFY_ID");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return singleNotifyId;
    }

    /**
     * Same precedence as getSingleNotifyId, except it keys on the request id rather than the task
     * id.
     */
    public static boolean hasSingleNotifyId(Long requestId, Long autoRaisedId) {
        // Holds a boolean despite its name: true as soon as any entry matches.
        boolean singleNotifyId = false;
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSingleNotification"));
            Criteria criteria = null;
            // A non-null request id decides the lookup even when it matches nothing. autoRaisedId
            // is only consulted when requestId is null.
            if (requestId != null) {
                criteria = new Criteria(Column.getColumn("ADSMSingleNotification", "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            } else if(autoRaisedId!=null) {
                criteria = new Criteria(Column.getColumn("ADSMSingleNotification", "AUTO_RAISED_ID"), autoRaisedId, QueryConstants.EQUAL);
            }
            if(criteria!=null) {
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("ADSMSingleNotification", "SINGLE_NOTIFY_ID"));
                DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(query);
                if (dataObject != null && !dataObject.isEmpty()) {
                    singleNotifyId = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return singleNotifyId;
    }



    /**
     * Returns false while any entry for the request still has execution time 0. It returns true
     * when there are no entries or the lookup throws.
     */
    public static boolean canSendNotification(Long requestId) {
        // Starts true, so no pending entries, no entries at all, or a failed query all allow
        // sending.
        boolean result=true;
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSMSingleNotification"));
            Criteria criteria=new Criteria(Column.getColumn("ADSMSingleNotification","REQUEST_ID"), requestId, QueryConstants.EQUAL);
            // Only entries still at execution time 0 are selected. For example, three entries
            // where two have been stamped by updateExecutionTime leave one row, and the method
            // returns false.
            criteria=criteria.and(Column.getColumn("ADSMSingleNotification","EXECUTION_TIME"), 0l, QueryConstants.EQUAL);
            query.setCriteria(criteria);
            query.addSelectColumn( Column.getColumn("ADSMSingleNotification","SINGLE_NOTIFY_ID"));
            DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the entry ids and appends each entry's action name and execution time to the two
     * caller lists in the same order, so index i of all three describes one entry. The caller's
     * lists should start empty, or at least equally long, for the indexes to line up in
     * updateSingleNotifyLists.
     */
    public static ArrayList<Long> getSingleNotifyIds(Long requestId, Long autoRaisedId, ArrayList<String> actionNames, ArrayList<Long> actionExecutionTime) {
        ArrayList<Long> singleNotifyIds=new ArrayList<>();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSingleNotification"));
            Criteria criteria = null;
            // A non-null requestId always wins. Otherwise the lookup uses autoRaisedId as given.
            if(requestId!=null){
                criteria=new Criteria(Column.getColumn("ADSMSingleNotification","REQUEST_ID"), requestId, QueryConstants.EQUAL);
            }else{
                criteria=new Criteria(Column.getColumn("ADSMSingleNotification","AUTO_RAISED_ID"), autoRaisedId, QueryConstants.EQUAL);
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADSMSingleNotification","SINGLE_NOTIFY_ID"));
            query.addSelectColumn(Column.getColumn("ADSMSingleNotification","REQEST_ACTION"));
            query.addSelectColumn(Column.getColumn("ADSMSingleNotification","EXECUTION_TIME"));
            DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(query);
            // Sorting happens in memory on the fetched rows, not in the query.
            SortColumn sortColumn=new SortColumn(Column.getColumn("ADSMSingleNotification","EXECUTION_TIME"), true);
            // Rows are ordered by ascending execution time, so entries still at 0 come first.
            dataObject.sortRows("ADSMSingleNotification",new SortColumn[]{sortColumn});
            if(dataObject!=null && !dataObject.isEmpty()){
                Iterator iterator=dataObject.getRows("ADSMSingleNotification");
                while(iterator.hasNext()){
                    Row row=(Row) iterator.next();
                    Long singleNotifyId=(Long) row.get("SINGLE_NOTIFY_ID");
                    String actionName="";
                    // A missing action name becomes an empty string, and a missing time becomes 0.
                    if(row.get("REQEST_ACTION")!=null){
                        actionName=row.get("REQEST_ACTION").toString();
                    }
                    Long executionTime=0l;
                    if(row.get("EXECUTION_TIME")!=null){
                        executionTime=(Long)row.get("EXECUTION_TIME");
                    }
                    // The three appends stay together so that every list gains exactly one element
                    // per row.
                    singleNotifyIds.add(singleNotifyId);
                    actionNames.add(actionName);
                    actionExecutionTime.add(executionTime);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return singleNotifyIds;
    }

    /**
     * Builds the display lists for a notification, one element per entry in singleNotifyIds order.
     * Entries with mapped audits get their localised title, name, time and a status from
     * getActionStatus. Entries without audits fall back to their stored name and are marked
     * unsuccessful. A non-null actionTimeLong selects raw times. Otherwise formatted text goes
     * into actionTime.
     */
    public static void updateSingleNotifyLists(Long requestId, Long autoRaisedId, ArrayList<String> actionTitle, ArrayList<String> actionName, ArrayList<String> actionNames,
                                               ArrayList<String> actionTime, ArrayList<Long> actionTimeLong, ArrayList<String> actionStatus, ArrayList<Long> singleNotifyIds,
                                               ArrayList<Long> actionExecutionTime, HashMap<Long, ArrayList<Long>> successObject, HashMap<Long, ArrayList<Long>> failedObject, Long loginId, AdventNetResourceBundle rb, ArrayList<Long> objectIds) {

        try {
            // Keyed by entry id and filled only by updateSingleNotifyAuditData. An entry missing
            // from actionNameMap is one with no mapped audit.
            HashMap<Long, String> actionNameMap = new HashMap<>();
            HashMap<Long, String> actionTimeMap = new HashMap<>();
            HashMap<Long, String> actionTitleMap = new HashMap<>();
            HashMap<Long, Long> actionTimeLongMap = new HashMap<>();

            // Must run before the loop, because the loop's branch choice and values come from
            // these maps.
            updateSingleNotifyAuditData(requestId, autoRaisedId, rb, loginId, actionTimeMap, actionTimeLongMap, actionNameMap, actionTimeLong, actionTitleMap);

            // singleNotifyIds, actionNames and actionExecutionTime must be parallel and equally
            // long. They are normally the lists filled by getSingleNotifyIds.
            for (int i = 0; i < singleNotifyIds.size(); i++) {

                // Empty lists are created first so that getActionStatus can append to them without
                // checking for a missing key.
                if(successObject!=null && failedObject!=null) {
                    if (!successObject.containsKey(singleNotifyIds.get(i))) {
                        successObject.put(singleNotifyIds.get(i), new ArrayList<Long>());
                    }
                    if (!failedObject.containsKey(singleNotifyIds.get(i))) {
                        failedObject.put(singleNotifyIds.get(i), new ArrayList<Long>());
                    }
                }

                // Membership in actionNameMap decides the branch. The title and time maps are
                // filled by the same rows, so they hold the same keys.
                if (actionNameMap.containsKey(singleNotifyIds.get(i))) {
                    actionTitle.add(actionTitleMap.get(singleNotifyIds.get(i)));
                    actionName.add(actionNameMap.get(singleNotifyIds.get(i)));
                    // Also appends the entry's object ids to successObject and failedObject when
                    // both maps are given.
                    String status=getActionStatus(singleNotifyIds.get(i), loginId, rb, successObject, failedObject,objectIds);
                    if (actionTimeLong != null) {
                        // In numeric mode the audit time is added even for unsuccessful entries.
                        // The "-" replacement only applies to formatted times.
                        actionTimeLong.add(actionTimeLongMap.get(singleNotifyIds.get(i)));
                    } else {
                        // The status is compared with the localised unsuccessful text, so actions
                        // with no successful object show "-" in place of a time.
                        if(status.equalsIgnoreCase(rb.getString("admp.workflow.viewrequest.unsuccessfull")))
                            actionTime.add("-");
                        else
                            actionTime.add(actionTimeMap.get(singleNotifyIds.get(i)));
                    }

                    actionStatus.add(status);

                } else {

                    // Entries without audit data fall back to their stored action name as a
                    // resource key. These are always reported as unsuccessful.
                    actionTitle.add(rb.getString(actionNames.get(i)));
                    actionName.add(rb.getString(actionNames.get(i)));

                    // Uses the entry's own stored execution time, which is still 0 if
                    // updateExecutionTime never ran for it.
                    Long actionTimeVar = actionExecutionTime.get(i);

                    if (actionTimeLong != null) {
                        actionTimeLong.add(actionTimeVar);
                    } else {
                        actionTime.add("-");
                    }
                    actionStatus.add(rb.getString("admp.workflow.viewrequest.unsuccessfull"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects, per entry id, the localised action name, the audit time (raw or formatted) and the
     * "category - name" title from every audit mapped to the entries of the request or auto-raised
     * id. It has no outer try, so exceptions while the query is being built reach
     * updateSingleNotifyLists' catch.
     */
    private static void updateSingleNotifyAuditData(Long requestId, Long autoRaisedId, AdventNetResourceBundle rb, Long loginId, HashMap<Long, String> actionTimeMap, HashMap<Long, Long> actionTimeLongMap, HashMap<Long, String> actionNameMap, ArrayList<Long> actionTimeLong, HashMap<Long, String> actionTitleMap) {

        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAuditDetails"));
        Criteria criteria=null;
        if(requestId!=null){
            // The filter uses ADSMSingleNotification columns, which are only reachable through the
            // two inner joins below. Audits with no mapping are therefore never returned.
            criteria=new Criteria(Column.getColumn("ADSMSingleNotification","REQUEST_ID"), requestId, QueryConstants.EQUAL);
        }else{
            criteria=new Criteria(Column.getColumn("ADSMSingleNotification","AUTO_RAISED_ID"), autoRaisedId, QueryConstants.EQUAL);
        }
        query.addJoin(new Join("ADSMAuditDetails", "ADSMSingleNotificationAuditMapping", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADSMSingleNotificationAuditMapping", "ADSMSingleNotification", new String[]{"SINGLE_NOTIFY_ID"}, new String[]{"SINGLE_NOTIFY_ID"}, Join.INNER_JOIN));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("ADSMAuditDetails", "ACTION_NAME"));
        query.addSelectColumn(Column.getColumn("ADSMAuditDetails", "AUDIT_TIME"));
        query.addSelectColumn(Column.getColumn("ADSMAuditDetails", "ACTION_CATEGORY"));
        query.addSelectColumn(Column.getColumn("ADSMSingleNotificationAuditMapping", "AUDIT_ID"));
        query.addSelectColumn(Column.getColumn("ADSMSingleNotification", "SINGLE_NOTIFY_ID"));
        query.addSelectColumn(Column.getColumn("ADSMSingleNotificationAuditMapping", "UNIQUE_ID"));
        query.addSelectColumn(Column.getColumn("ADSMAuditDetails", "AUDIT_ID"));



        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            if (dataSet != null) {
                while (dataSet.next()) {
                    Long singleNotifyId=(Long) dataSet.getValue("SINGLE_NOTIFY_ID");
                    Long auditTime = (Long) dataSet.getValue("AUDIT_TIME");
                    // When an entry maps to several audits, the last row read sets its name, time
                    // and title.
                    actionNameMap.put(singleNotifyId, rb.getString((String) dataSet.getValue("ACTION_NAME")));
                    if (actionTimeLong != null) {
                        actionTimeLongMap.put(singleNotifyId, auditTime);
                    } else {
                        // The time is formatted for loginId by DateTimeUtil.
                        actionTimeMap.put(singleNotifyId, DateTimeUtil.formatDate(auditTime, loginId));
                    }
                    // The title format is the localised category, then " - ", then the localised
                    // action name.
                    actionTitleMap.put(singleNotifyId, rb.getString((String) dataSet.getValue("ACTION_CATEGORY"))+" - "+rb.getString((String) dataSet.getValue("ACTION_NAME")));
                }
            }
        } catch (Exception Ex) {
            Ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Counts the entry's successful object rows, optionally limited to objectIds, and builds
     * "<status> [ n <objects text> ]" from the last successful row's status. With no successful
     * row it returns the unsuccessful text. Each object id is also appended to the success or
     * failure list of the entry when those maps are given.
     */
    private static String getActionStatus(Long singleNotifyId, Long loginId, AdventNetResourceBundle rb, HashMap<Long, ArrayList<Long>> successObject, HashMap<Long, ArrayList<Long>> failedObject, ArrayList<Long> objectIds) {
        String result = "";
        long success_count = 0;
        String status="-1";
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAuditObjs"));
            // The inner join keeps only detail rows whose OBJECT_ID exists in ADSMAuditObjs, so
            // orphaned detail rows are neither counted nor listed.
            query.addJoin(new Join("ADSMAuditObjs","ADSMSingleNotificationObjectDetail", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ADSMAuditObjs","OBJECT_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAuditObjs","STATUS"));
            query.addSelectColumn(Column.getColumn("ADSMSingleNotificationObjectDetail","UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMSingleNotificationObjectDetail","IS_SUCCESS"));
            Criteria criteria=new Criteria(Column.getColumn("ADSMSingleNotificationObjectDetail","SINGLE_NOTIFY_ID"), singleNotifyId, QueryConstants.EQUAL);
            // A null objectIds list counts all objects of the entry. A non-null list restricts the
            // count to those ids.
            if(objectIds!=null) {
                Long[] objectIdArray = new Long[objectIds.size()];
                objectIdArray = objectIds.toArray(objectIdArray);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMSingleNotificationObjectDetail", "OBJECT_ID"), objectIdArray, QueryConstants.IN));
            }
            query.setCriteria(criteria);

            Connection connection = null;
            DataSet dataSet = null;
            try {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                connection = relAPI.getConnection();
                dataSet = relAPI.executeQuery(query, connection);
                if (dataSet != null) {
                    while (dataSet.next()) {
                        Long objectId = (Long) dataSet.getValue("OBJECT_ID");
                        String objectStatus = (String) dataSet.getValue("STATUS");
                        // IS_SUCCESS is unboxed directly, so the column must hold a boolean for
                        // every row.
                        boolean isSuccess =  (boolean)dataSet.getValue("IS_SUCCESS");
                        if (isSuccess) {
                            success_count++;
                            if(successObject!=null) {
                                // The entry's list is expected to exist already.
                                // updateSingleNotifyLists creates it before calling here.
                                successObject.get(singleNotifyId).add(objectId);
                            }
                            // The reported status is that of the last successful object read.
                            status=objectStatus;

                        } else {
                            if(failedObject!=null) {
                                failedObject.get(singleNotifyId).add(objectId);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
            // No successful object at all, including no detail rows, yields the unsuccessful text.
            if (success_count == 0) {
                result = rb.getString("admp.workflow.viewrequest.unsuccessfull");
            } else {
                // A numeric status is first turned into an execution-history key and then
                // localised.
                if(NumberUtils.isNumber(status)){
                    // The converted value is then used as a resource key below, like a non-numeric
                    // status.
                    status= OrchestrationUtil.getExecutionHistoryStatus(status,rb);
                }

                // For example, 3 successful objects give "<status> [ 3 <objects text> ]".
                result=rb.getString(status)+" [ " + Long.toString(Long.valueOf(success_count)) + " "+rb.getString("admp.automation.single_notify.objects") + " ]";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Picks the report type from the template's three flags. For example, success on, failure off
     * and not-started on gives "empty" with a null requestId, but "success" when requestId is 5.
     * Success and failure both on give "all" in every case.
     */
    public static String getSingleNotifyType(NotificationTemplate template, Long requestId) {

        String result="";
        // The map must contain all three keys with Boolean values, since each is cast and then
        // unboxed.
        Hashtable sendNotificationAbout = template.getSendNotificationAbout();
        Boolean isNotifyEnabledForObjectSuccess = (Boolean) sendNotificationAbout.get("IS_NOTIFY_ON_AUTOMATION_SUCCESS");
        Boolean isNotifyEnabledForObjectFailure = (Boolean) sendNotificationAbout.get("IS_NOTIFY_ON_AUTOMATION_FAILURE");
        Boolean isNotifyEnabledForAutomationNotTriggered = (Boolean) sendNotificationAbout.get("IS_NOTIFY_ON_AUTOMATION_NOT_STARTED");
        // All three flags must be present in the template map, since unboxing a missing value
        // throws.
        if(isNotifyEnabledForAutomationNotTriggered && isNotifyEnabledForObjectSuccess && isNotifyEnabledForObjectFailure)
            return "all";

        // Success and failure together always give "all". Otherwise, "empty" wins only when there
        // is no request id.
        if (isNotifyEnabledForObjectSuccess && isNotifyEnabledForObjectFailure) {
            return "all";
        } else if(isNotifyEnabledForAutomationNotTriggered && requestId == null){
            return "empty";
        }
        else if (isNotifyEnabledForObjectSuccess) {
            return "success";
        } else if (isNotifyEnabledForObjectFailure) {
            return "failed";
        }
        // No flag set gives an empty string.
        return result;
    }

    /**
     * Loads the audit report listener by name, creates it with the constructor that takes one
     * Integer, and asks it to write a zip with the consolidated report for the request,
     * auto-raised id, type and objects into storageDir.
     */
    public static void exportConsolidatedReport(Long loginId, String attachmentFormatType, AdventNetResourceBundle rb,String storageDir,Long reqTaskId,Long autoRaisedId,Long requestId,String singleNotifyType,Long[] objectIds) {

        try {
            // The listener is loaded by name at run time. Any load or export failure is printed
            // and ignored.
            Class classToInvoke = Class.forName("com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportListener");
            // The loaded class must have a public constructor taking Integer and must be an
            // AuditTask, or the creation or cast fails and is only printed.
            Constructor<AuditTask> constructor = classToInvoke.getConstructor(new Class[]{Integer.class});
            AuditTask listener = constructor.newInstance(new Object[]{7038});

            // The attachment container is always zip. attachmentFormatType is passed separately as
            // the format of its contents.
            String attachmentType = "zip";
            listener.exportConsolidatedReport(storageDir, attachmentType, attachmentFormatType, loginId, requestId,autoRaisedId,singleNotifyType,objectIds);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * columnName is used directly as the filter column, so it must name a column of
     * ADSMSingleNotification.
     */
    public static void clearSingleNotifyEntries(String columnName,Long id){

        try{

            // Deletes every entry whose given column equals id. For example, ("REQUEST_ID", 42L)
            // removes all entries of request 42 in one call.
            DataAccess.delete("ADSMSingleNotification",new Criteria(Column.getColumn("ADSMSingleNotification",columnName), id, QueryConstants.EQUAL));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the query fails. Otherwise, it holds the audits of the request with their
     * objects and object properties.
     */
    public static DataObject getDataObjectForMacro(Long requestId){
        // Stays null when the query throws. Callers must handle null as well as an empty data
        // object.
        DataObject dataObject=null;
        try{
            SelectQuery query =new SelectQueryImpl(Table.getTable("ADSMAuditDetails"));
            // All columns of the three tables are fetched, so the result holds full audit, object
            // and property rows.
            query.addSelectColumn(Column.getColumn(null,"*"));
            // The joins pull in each audit's objects and each object's properties. The filter on
            // REQUEST_ID limits everything to audits of the request.
            query.addJoin(new Join("ADSMAuditDetails","ADSMAuditObjs",new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},1));
            query.addJoin(new Join("ADSMAuditObjs","ADSMAuditObjProps",new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},1));
            query.setCriteria(new Criteria(Column.getColumn("ADSMAuditDetails","REQUEST_ID"),requestId,QueryConstants.EQUAL));
            dataObject= (DataObject) CommonUtil.getPersistence().get(query);
        }catch(Exception e){
            e.printStackTrace();
        }
        return dataObject;
    }
}
