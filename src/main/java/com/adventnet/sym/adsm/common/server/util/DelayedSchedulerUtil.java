/*
 * Creates delayed background tasks and tracks their status, inputs and results in persistence
 * tables. addDelayedTask builds a queue row, has its TASK_QUEUE_ID generated, adds input rows that
 * point to that id into the same DataObject, and passes the DataObject to DelayedTaskUtil and
 * BGTaskUtil for queueing. The read methods fetch task, status and input rows by schedule id or
 * delayed task id. updateTaskStatus records each run's outcome and attempt count and copies the
 * message into a result row that addDelayedTaskResultRow created earlier. The class holds no
 * mutable state, so every shared value lives in the tables.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class DelayedSchedulerUtil {

    /**
     * Base table for the queries keyed by SCHEDULE_ID.
     */
    public static final String DelayedTasksTable = "DelayedTasks";

    /**
     * Numeric codes written to the STATUS column by updateTaskStatus and enableDisableDelayedTask.
     */
    public static final int DELAYED_TASK_SCHEDULED = 0;
    public static final int DELAYED_TASK_SUCCESS = 1;
    public static final int DELAYED_TASK_CANCELLED = 2;
    public static final int DELAYED_TASK_FAILED_RETRY = 3;
    public static final int DELAYED_TASK_FAILED = 4;

    /**
     * Resource keys written to STATUS_DISPLAY; each one pairs with the status code of the same
     * name above.
     */
    public static final String DELAYED_TASK_SCHEDULED_TEXT = "admp.delayedtask.common.status.scheduled";
    public static final String DELAYED_TASK_SUCCESS_TEXT = "admp.delayedtask.common.status.success";
    public static final String DELAYED_TASK_CANCELLED_TEXT = "admp.delayedtask.common.status.cancelled";
    public static final String DELAYED_TASK_FAILED_RETRY_TEXT = "admp.delayedtask.common.status.failed_will_be_retried";
    public static final String DELAYED_TASK_FAILED_TEXT = "admp.delayedtask.common.status.failed";

    public static final int ALL_DELAYED_TASK_RVC_ID = 245;
    public static final int FAILED_DELAYED_TASK_RVC_ID = 246;
    public static final int DELAYED_TASK_RVC_ID = 247;

    public static final int O365_MGMT_CATEGORY_ID = 59;

    /**
     * Wraps addDelayedTask and returns an empty string on success. On any exception, the exception
     * message is used as a key into rb, and the text found there is returned.
     */
    public static String createNewDelayedTaskSchedule(String domainName, String objectId, String objectName,
            ArrayList<Properties> singleValList, ArrayList<Properties> multiValList, AdventNetResourceBundle rb, Long loginId, String sourceAction, Long taskTypeId) {
        String returnMessage = "";
        try {
            addDelayedTask(domainName, objectId, objectName, singleValList, multiValList, loginId, sourceAction, taskTypeId);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            returnMessage = rb.getString(ex.getMessage());
        }
        return returnMessage;
    }

    /**
     * Steps must run in order: create the queue row, obtain its generated id, add input rows that
     * reference that id, then build the task and queue it. This method does not itself call the
     * persistence add on the DataObject.
     */
    public static void addDelayedTask(String domainName, String objectId, String objectName, ArrayList<Properties> singleValList,
            ArrayList<Properties> multiValList, Long loginId, String sourceAction, Long taskTypeId) throws Exception {
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

        // Two-step mapping, traced: taskTypeId 3 gives background task id 6, which gives the Teams
        // action key. Any unlisted type gives 4 and the default Exchange key.
        int taskId = getBGTaskID(taskTypeId);
        String actionName = getActionName(taskId);

        Row row = new Row("ADSMBackgroundTaskQueue");
        row.set("LOGIN_ID", loginId);
        // SOURCE_ACTION is always this fixed key, whatever the sourceAction argument holds.
        row.set("SOURCE_ACTION", "admp.mgmt.delayed_task.mgmt_task");
        row.set("ACTION_NAME", actionName);
        row.set("QUEUED_TIME", System.currentTimeMillis());
        row.set("DOMAIN_NAME", domainName);
        // The queue row stores 0 as its object id. The real objectId and objectName are stored as
        // input rows by updateTaskInputDetails.
        row.set("OBJECT_ID", 0L);
        row.set("TASK_ID", taskId);
        dataObj.addRow(row);

        // TASK_QUEUE_ID must be generated here, before the input rows are built, because each
        // input row copies it. Without this step delayedTaskId would be missing.
        DataAccess.fillGeneratedValues(dataObj);

        Row taskRow = dataObj.getFirstRow("ADSMBackgroundTaskQueue");
        Long delayedTaskId = (Long) taskRow.get("TASK_QUEUE_ID");

        updateTaskInputDetails(dataObj, delayedTaskId, objectId, objectName, singleValList, multiValList);

        // The whole DataObject, holding the queue row and all input rows, becomes the task
        // component that is added to the background queue.
        DelayedTask task = DelayedTaskUtil.getTaskComponent(dataObj, taskId);
        BGTaskUtil.addToQueue(task);
    }

    // Maps a delayed task type id to its background task id
    private static int getBGTaskID(Long taskTypeId) {
        int taskType = 4; //default
        if (taskTypeId.equals(2L)) {
            taskType = 5;
        }
        else if (taskTypeId.equals(3L)) {
            taskType = 6;
        }
        else if (taskTypeId.equals(4L)) {
            taskType = 7;
        }
        return taskType;
    }

    /**
     * Takes the background task id from getBGTaskID, not a delayed task type. Ids 4 and 5 both
     * fall through to the Exchange key.
     */
    private static String getActionName(int taskTypeId) {
        String actionName = "admp.deleg.hdt_deleg.cre_role.action_name.office_365_exchange";
        if (taskTypeId == 6) {
            actionName = "admp.mgmt.fc_layout.common.text_ms_team";
        }
        else if (taskTypeId == 7) {
            actionName = "admp.delayed_task.category.o365_general_attributes";
        }
        return actionName;
    }

    /**
     * Only adds a scheduled status row to the given DataObject, and the caller must persist it.
     * The first run is set 5 * 60 * 1000 = 300000 ms, five minutes, from now.
     */
    public static void updateTaskStatusDetails(DataObject dataObj, UniqueValueHolder delayedTaskId) throws Exception {
        Row row = new Row("DelayedTaskStatusDetails");
        row.set("DELAYED_TASK_ID", delayedTaskId);
        row.set("STATUS_DISPLAY", DELAYED_TASK_SCHEDULED_TEXT);
        row.set("NEXT_EXECUTION_TIME", System.currentTimeMillis() + 5 * 60 * 1000);
        dataObj.addRow(row);
    }

    /**
     * Builds a properties view of the task with the given schedule id. The query joins
     * DelayedTasks.TASK_TYPE_ID to DelayedSubTaskType.SUB_TASK_TYPE_ID, then the sub type to
     * DelayedTaskType by TASK_TYPE_ID. Only the first row of each table is read. If nothing
     * matches, or on any exception, the result is empty or partly filled.
     */
    public static Properties getDelayedTaskDetails(Long scheduleId) {
        Properties taskProp = new Properties();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(DelayedTasksTable));
            Criteria crit = new Criteria(Column.getColumn(DelayedTasksTable, "SCHEDULE_ID"), scheduleId, 0);
            query.addJoin(new Join(DelayedTasksTable, "DelayedSubTaskType", new String[] {"TASK_TYPE_ID"}, new String[] {"SUB_TASK_TYPE_ID"},
                    2));
            query.addJoin(new Join("DelayedSubTaskType", "DelayedTaskType", new String[] {"TASK_TYPE_ID"}, new String[] {"TASK_TYPE_ID"},
                    2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow(DelayedTasksTable);
                // Properties extends Hashtable, so putting a null column value throws
                // NullPointerException. The catch below then returns only the keys added before
                // the null.
                taskProp.put("DELAYED_TASK_ID", row.get("DELAYED_TASK_ID"));
                taskProp.put("LOGIN_ID", row.get("LOGIN_ID"));
                taskProp.put("OBJECT_ID", row.get("OBJECT_ID"));
                taskProp.put("OBJECT_NAME", row.get("OBJECT_NAME"));
                taskProp.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
                taskProp.put("TASK_TYPE_ID", row.get("TASK_TYPE_ID"));
                taskProp.put("SOURCE_ACTION", row.get("SOURCE_ACTION"));

                row = dataObj.getFirstRow("DelayedTaskType");
                taskProp.put("TASK_NAME", row.get("TASK_NAME"));

                row = dataObj.getFirstRow("DelayedSubTaskType");
                taskProp.put("CLASS_NAME", row.get("CLASS_NAME"));
                taskProp.put("SUB_TASK_NAME", row.get("SUB_TASK_NAME"));
                taskProp.put("ACTION_ID", row.get("ACTION_ID"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return taskProp;
    }

    /**
     * Returns the status row of one delayed task as properties, or an empty set when no row
     * exists. As above, a null column value stops filling at that key.
     */
    public static Properties getDelayedTaskStatusDetails(Long delayedTaskId) {
        Properties taskProp = new Properties();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DelayedTaskStatusDetails"));
            Criteria crit = new Criteria(Column.getColumn("DelayedTaskStatusDetails", "DELAYED_TASK_ID"), delayedTaskId, 0);
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("DelayedTaskStatusDetails");
                taskProp.put("DELAYED_TASK_ID", row.get("DELAYED_TASK_ID"));
                taskProp.put("NO_OF_ATTEMPTS", row.get("NO_OF_ATTEMPTS"));
                taskProp.put("STATUS", row.get("STATUS"));
                taskProp.put("STATUS_DISPLAY", row.get("STATUS_DISPLAY"));
                taskProp.put("NEXT_EXECUTION_TIME", row.get("NEXT_EXECUTION_TIME"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return taskProp;
    }

    /**
     * Writes one row each for OBJECT_NAME and OBJECT_ID, then one row per single-valued entry
     * using its PARAMETER and VALUE keys. Each multi-valued entry gets a parent row flagged
     * IS_MULTIPLE_VALUE plus one child row per value. For example, one multi entry whose VALUE
     * holds two strings adds 1 parent and 2 child rows. Null lists throw NullPointerException.
     */
    public static void updateTaskInputDetails(DataObject dataObj, Long delayedTaskId, String objectId, String objectName,
            ArrayList singleValList, ArrayList multiValList) throws Exception {
        Row row = new Row("BackgroundTaskInputDetails");
        row.set("TASK_QUEUE_ID", delayedTaskId);
        row.set("ATTRIB_NAME", "OBJECT_NAME");
        row.set("VALUE", objectName);
        row.set("IS_MULTIPLE_VALUE", false);
        dataObj.addRow(row);

        row = new Row("BackgroundTaskInputDetails");
        row.set("TASK_QUEUE_ID", delayedTaskId);
        row.set("ATTRIB_NAME", "OBJECT_ID");
        row.set("VALUE", objectId);
        row.set("IS_MULTIPLE_VALUE", false);
        dataObj.addRow(row);

        for (int i = 0; i < singleValList.size(); i++) {
            row = new Row("BackgroundTaskInputDetails");
            row.set("TASK_QUEUE_ID", delayedTaskId);
            Properties prop = (Properties) singleValList.get(i);
            row.set("ATTRIB_NAME", (String) prop.get("PARAMETER"));
            row.set("VALUE", (String) prop.get("VALUE"));
            row.set("IS_MULTIPLE_VALUE", false);
            dataObj.addRow(row);
        }

        for (int i = 0; i < multiValList.size(); i++) {
            row = new Row("BackgroundTaskInputDetails");
            row.set("TASK_QUEUE_ID", delayedTaskId);
            Properties prop = (Properties) multiValList.get(i);
            String paramName = (String) prop.get("PARAMETER");
            row.set("ATTRIB_NAME", paramName);
            row.set("IS_MULTIPLE_VALUE", true);
            dataObj.addRow(row);
            // The parent's TASK_INPUT_ID is generated right after the row is added so its child
            // rows can reference it. Child rows built before this call would lack the key.
            DataAccess.generateValues(row);
            Long taskInputId = (Long) row.get("TASK_INPUT_ID");

            // For multi-valued entries VALUE must be an ArrayList of Strings, not a String, or the
            // casts fail.
            ArrayList multiValues = (ArrayList) prop.get("VALUE");
            for (int ind = 0; ind < multiValues.size(); ind++) {
                row = new Row("BackgroundTaskMultiInputDetails");
                row.set("TASK_INPUT_ID", taskInputId);
                row.set("VALUE", (String) multiValues.get(ind));
                dataObj.addRow(row);
            }
        }
    }

    /**
     * Records one execution and returns true when the scheduler should stop: on success, or on a
     * failure after the retry limit. If the status row is missing, NO_OF_ATTEMPTS unboxes from
     * null and throws. The catch then returns false and writes nothing.
     */
    public static boolean updateTaskStatus(Long scheduleId, Long delayedTaskId, String message, boolean isSuccess, Long resultId) {
        Properties statusProps = getDelayedTaskStatusDetails(delayedTaskId);
        boolean disableScheduler = false;
        try {
            int status = DelayedSchedulerUtil.DELAYED_TASK_FAILED_RETRY;
            String statusDisp = DelayedSchedulerUtil.DELAYED_TASK_FAILED_RETRY_TEXT;
            // The count is read before this run is added. Traced: a failure with stored count 2
            // stays in retry and stores 3. The next failure sees 3 > 2, marks FAILED and stores 4.
            // So a task fails finally on its fourth failed attempt.
            int noOfAttempts = (Integer) statusProps.get("NO_OF_ATTEMPTS");

            DataObject updateDO = CommonUtil.getPersistence().get("DelayedTaskStatusDetails",
                    new Criteria(Column.getColumn("DelayedTaskStatusDetails", "DELAYED_TASK_ID"), delayedTaskId, 0));
            Row statusRow = updateDO.getFirstRow("DelayedTaskStatusDetails");
            if (isSuccess) {
                status = DelayedSchedulerUtil.DELAYED_TASK_SUCCESS;
                statusDisp = DelayedSchedulerUtil.DELAYED_TASK_SUCCESS_TEXT;
                disableScheduler = true;
            }
            else if (2 < noOfAttempts) {
                status = DelayedSchedulerUtil.DELAYED_TASK_FAILED;
                statusDisp = DelayedSchedulerUtil.DELAYED_TASK_FAILED_TEXT;
                disableScheduler = true;
            }
            statusRow.set("STATUS", status);
            statusRow.set("STATUS_DISPLAY", statusDisp);
            noOfAttempts = noOfAttempts + 1;
            statusRow.set("NO_OF_ATTEMPTS", noOfAttempts);
            statusRow.set("EXECUTED_ON", System.currentTimeMillis());
            // The next run time is pushed five minutes ahead even for final states, so callers
            // must use the returned flag to stop.
            statusRow.set("NEXT_EXECUTION_TIME", System.currentTimeMillis() + 5 * 60 * 1000);
            statusRow.set("RESULT_MESSAGE", message);

            updateDO.updateRow(statusRow);
            CommonUtil.getPersistence().update(updateDO);

            // Copies the message into the result row whose id came from addDelayedTaskResultRow.
            // Any failure there is logged, not thrown.
            updateTaskResult(resultId, message);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return disableScheduler;
    }

    /**
     * Overwrites the message of the result row with the given UNIQUE_ID. A missing row or a null
     * resultId surfaces as a logged exception.
     */
    public static void updateTaskResult(Long resultId, String message) {
        try {
            DataObject updateDO = CommonUtil.getPersistence().get("DelayedTaskResultDetails",
                    new Criteria(Column.getColumn("DelayedTaskResultDetails", "UNIQUE_ID"), resultId, 0));
            Row statusRow = updateDO.getFirstRow("DelayedTaskResultDetails");
            statusRow.set("RESULT_MESSAGE", message);
            updateDO.updateRow(statusRow);
            CommonUtil.getPersistence().update(updateDO);

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enabling resets the task to scheduled, sets the attempt count to 0 and sets the next run
     * five minutes out. This gives updateTaskStatus a fresh retry budget. Disabling only sets the
     * cancelled status and leaves the counts and times as they are. A null isEnable throws on
     * unboxing and is logged.
     */
    public static void enableDisableDelayedTask(Long scheduleId, Boolean isEnable) {
        try {
            Long delayedTaskId = getDelayedTaskId(scheduleId);
            if (delayedTaskId != null) {
                DataObject updateDO = CommonUtil.getPersistence().get("DelayedTaskStatusDetails",
                        new Criteria(Column.getColumn("DelayedTaskStatusDetails", "DELAYED_TASK_ID"), delayedTaskId, 0));
                Row statusRow = updateDO.getFirstRow("DelayedTaskStatusDetails");
                if (isEnable) {
                    statusRow.set("STATUS", DELAYED_TASK_SCHEDULED);
                    statusRow.set("STATUS_DISPLAY", DELAYED_TASK_SCHEDULED_TEXT);
                    statusRow.set("NO_OF_ATTEMPTS", 0);
                    statusRow.set("NEXT_EXECUTION_TIME", System.currentTimeMillis() + 5 * 60 * 1000);
                }
                else {
                    statusRow.set("STATUS", DELAYED_TASK_CANCELLED);
                    statusRow.set("STATUS_DISPLAY", DelayedSchedulerUtil.DELAYED_TASK_CANCELLED_TEXT);
                }

                updateDO.updateRow(statusRow);
                CommonUtil.getPersistence().update(updateDO);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the DELAYED_TASK_ID of the first DelayedTasks row with this schedule id. It returns
     * null if the lookup fails for any reason, and enableDisableDelayedTask then does nothing.
     */
    public static Long getDelayedTaskId(Long scheduleId) {
        Long delayedTaskId = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("DelayedTasks",
                    new Criteria(Column.getColumn("DelayedTasks", "SCHEDULE_ID"), scheduleId, 0));
            Row row = dataObj.getFirstRow("DelayedTasks");
            delayedTaskId = (Long) row.get("DELAYED_TASK_ID");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return delayedTaskId;
    }

    /**
     * Inserts a result row with the placeholder message "-" and returns its generated UNIQUE_ID,
     * read back after the add. updateTaskStatus later fills in the real message. Returns null if
     * the insert fails.
     */
    public static Long addDelayedTaskResultRow(Long delayedTaskId) {
        Long resultId = null;
        try {
            Long currentTime = System.currentTimeMillis();
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("DelayedTaskResultDetails");
            row.set("DELAYED_TASK_ID", delayedTaskId);
            row.set("EXECUTION_TIME", currentTime);
            row.set("RESULT_MESSAGE", "-");
            dataObj.addRow(row);

            CommonUtil.getPersistence().add(dataObj);
            Row resultRow = dataObj.getFirstRow("DelayedTaskResultDetails");
            resultId = (Long) resultRow.get("UNIQUE_ID");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultId;
    }

    /**
     * Builds a map from attribute name to either a String, for single inputs, or an ArrayList of
     * Strings, for multi inputs. Each multi row costs one extra query on
     * DelayedTaskMultiInputDetails by its TASK_INPUT_ID. A multi row with no child rows maps to an
     * empty list.
     */
    public static HashMap getInputDetails(Long delayedTaskId) {
        HashMap inputMap = new HashMap();
        try {
            Criteria crit = new Criteria(Column.getColumn("DelayedTaskInputDetails", "DELAYED_TASK_ID"), delayedTaskId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("DelayedTaskInputDetails", crit);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("DelayedTaskInputDetails");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Boolean isMultiInput = (Boolean) r.get("IS_MULTIPLE_VALUE");
                    if (isMultiInput) {
                        Long taskInputId = (Long) r.get("TASK_INPUT_ID");
                        crit = new Criteria(Column.getColumn("DelayedTaskMultiInputDetails", "TASK_INPUT_ID"), taskInputId, 0);
                        DataObject dataObject = CommonUtil.getPersistence().get("DelayedTaskMultiInputDetails", crit);
                        ArrayList<String> valueList = new ArrayList<String>();
                        if (!dataObject.isEmpty()) {
                            Iterator iterator = dataObject.getRows("DelayedTaskMultiInputDetails");
                            while (iterator.hasNext()) {
                                Row row = (Row) iterator.next();
                                valueList.add((String) row.get("VALUE"));
                            }
                        }
                        // Attribute names are map keys, so a repeated ATTRIB_NAME keeps only the
                        // row read last.
                        inputMap.put((String) r.get("ATTRIB_NAME"), valueList);
                    }
                    else {
                        inputMap.put((String) r.get("ATTRIB_NAME"), (String) r.get("VALUE"));
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return inputMap;
    }

    /**
     * Returns scheduler-style maps for a schedule id, or an empty list when schedule_id is null,
     * nothing matches or an exception occurs.
     */
    public static ArrayList getDelayedTask(Long schedule_id) {
        ArrayList ScedulerDetails = new ArrayList();
        try {
            // One Hashtable is reused for every row. With several matching rows, each list entry
            // is the same map holding the last row's values.
            Hashtable Schedulers = new Hashtable();
            if (schedule_id != null) {
                Column col = Column.getColumn("DelayedTasks", "SCHEDULE_ID");
                Criteria crit = new Criteria(col, schedule_id, 0);
                DataObject dataObj = CommonUtil.getPersistence().get(DelayedTasksTable, crit);
                if (!dataObj.isEmpty()) {
                    Iterator it = dataObj.getRows(DelayedTasksTable);
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        Schedulers.put("SCHEDULE_ID", r.get("SCHEDULE_ID").toString());
                        // A null DOMAIN_NAME makes Hashtable.put throw. The catch then returns the
                        // list as it stands, without this row's map.
                        Schedulers.put("DOMAIN_NAME", r.get("DOMAIN_NAME"));
                        Schedulers.put("DESCRIPTION", "");
                        Schedulers.put("SCHEDULER_NAME", "");
                        ScedulerDetails.add(Schedulers);
                    }
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ScedulerDetails;
    }
}
