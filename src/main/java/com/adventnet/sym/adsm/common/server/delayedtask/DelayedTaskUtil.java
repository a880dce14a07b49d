/*
 * Serves the delayed-task screens and workers by reading and changing rows in three stores: the
 * background queue (ADSMBackgroundTaskQueue with its input tables), mailbox export status rows and
 * DelayedTasks. Listing, reports, detail popups and column filters build one query or DataObject
 * per store and merge the results. Rows are tagged by id prefix or TASK_TYPE so that later actions
 * can route an id back to its own table. The union branch builders must emit the same eleven
 * aliased columns in the same order, and each adds its row count to a shared counter before its
 * columns are added. Login-id to account-name lookups are cached in a static table that all report
 * calls share.
 */
package com.adventnet.sym.adsm.common.server.delayedtask;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.datasource.DelayedTaskDetailsDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.O365TeamsMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the class acts as a shared helper. The only mutable shared state is
 * the loginIdAccName cache below, which nothing here ever clears.
 */
public class DelayedTaskUtil {
    /**
     * Resource keys indexed by ADSMBackgroundTaskQueue.STATUS: 0 completed, 1 running, 2 queued, 3
     * suspended, 4 failed. The status filter value sent with a list request uses this same
     * numbering, which is why getCriteria passes it through unchanged for the queue and renumbers
     * it for the other two tables. A stored status outside 0 to 4 makes the array lookup throw.
     */
    public static String[] statusValues = {"admp.admin.export_mailbox.status.completed", "admp.delayedtask.common.status.running", "admp.admin.export_mailbox.status.queued", "admp.admin.export_mailbox.status.suspended", "admp.delayedtask.common.status.failed"};
    /**
     * Resource keys indexed by DelayedTaskStatusDetails.STATUS, in a different order: 0 queued, 1
     * completed, 2 suspended, 3 running, 4 failed. getCriteria and getO365DelayedTasksDO convert a
     * filter value in statusValues numbering into this one. For example, filter 1 (running above)
     * becomes 3, which also reads as running here.
     */
    public static String[] o365StatusValues = {"admp.admin.export_mailbox.status.queued", "admp.admin.export_mailbox.status.completed", "admp.admin.export_mailbox.status.suspended", "admp.delayedtask.common.status.running", "admp.delayedtask.common.status.failed"};
    /**
     * Resource keys for export rows, shifted by one: slot 0 is empty, then 1 completed, 2 running,
     * 3 queued, 4 suspended. getCriteria adds one to the filter value for this table, so filter 2
     * (queued in statusValues) selects stored status 3, which this array also reads as queued.
     */
    public static String[] exchangeExportvalues = {"", "admp.admin.export_mailbox.status.completed", "admp.delayedtask.common.status.running", "admp.admin.export_mailbox.status.queued", "admp.admin.export_mailbox.status.suspended"};
    /**
     * Static cache from a Long login id to an account name. The three report fill methods fill it
     * lazily on their first lookup of an id, and every later row and call reuses the entry.
     * Entries are never removed here, so a cached name stays until the class is reloaded.
     * Hashtable rejects null values, which is why fillResultHashForDelayedTaskReport stores an
     * empty string when no name is found.
     */
    public static Hashtable loginIdAccName = new Hashtable();
    /**
     * Input attribute names that updateErrorCode (ERROR_CODE_LIST) and updateRetryTime
     * (RETRY_TIME) write as bookkeeping rows. fillO365TaskProperties passes this array in its
     * ATTRIB_NAME criterion when it collects the task inputs for the details view.
     */
    public static final String[] ATTRIB_TO_SKIP_AUDIT = new String[]{"ERROR_CODE_LIST", "RETRY_TIME"};
    
    /**
     * Loads one queue row together with its BackgroundTaskDetails row and turns it into a
     * DelayedTask through getTaskComponentFromDataObj. Returns null when the id has no row, when
     * the class cannot be built, or when the query fails. Failures are only printed, so callers
     * must check for null.
     */
    public static DelayedTask getTaskObject(Long delayedTaskId) {
        DelayedTask task = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMBackgroundTaskQueue"));
            Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), delayedTaskId, 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            // The join brings in the BackgroundTaskDetails row that holds CLASS_NAME; without it
            // getTaskComponentFromDataObj finds no row and the task comes back null. This same
            // DataObject, holding both tables, is what the task constructor receives.
            sq.addJoin(new Join("ADSMBackgroundTaskQueue", "BackgroundTaskDetails", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, 1));
            DataObject dObj = CommonUtil.getPersistence().get(sq);
            if (dObj != null && !dObj.isEmpty()) {
                task = getTaskComponentFromDataObj(dObj);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return task;
    }
    
    /**
     * Instantiates, by reflection, the class named in the BackgroundTaskDetails row of the given
     * DataObject and passes the whole DataObject to its one-argument constructor. The class must
     * implement DelayedTask and declare an accessible constructor taking DataObject. A missing
     * row, an unknown class, a wrong constructor or a failing constructor is printed and yields
     * null.
     */
    public static DelayedTask getTaskComponentFromDataObj(DataObject dObj) {
        DelayedTask task = null;
        try {
            Row r = dObj.getRow("BackgroundTaskDetails");
            String className = (String) r.get("CLASS_NAME");
            Class klass = Class.forName(className);
            task = (DelayedTask) klass.getDeclaredConstructor(DataObject.class).newInstance(dObj);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return task;
    }
    
    /**
     * Works like getTaskComponentFromDataObj, but the class name comes from a separate
     * BackgroundTaskDetails lookup by taskId. dObj therefore need not contain that table, and it
     * is handed to the constructor unchanged. An unknown taskId leaves no row; the resulting
     * exception is printed and null is returned.
     */
    public static DelayedTask getTaskComponent(DataObject dObj, int taskId) {
        DelayedTask task = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("BackgroundTaskDetails", "TASK_ID"), Integer.valueOf(taskId), 0);
            DataObject componentDO = CommonUtil.getPersistence().get("BackgroundTaskDetails", crit);
            Row r = componentDO.getRow("BackgroundTaskDetails");
            String className = (String) r.get("CLASS_NAME");
            Class klass = Class.forName(className);
            task = (DelayedTask) klass.getDeclaredConstructor(DataObject.class).newInstance(dObj);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return task;
    }
    
    /**
     * Fetches a queue row, its single-valued inputs and their multi-value rows in one DataObject,
     * so callers can walk the inputs by TASK_INPUT_ID without further queries. Returns null only
     * when the query throws.
     */
    public static DataObject getInputDetails(Long delayedTaskId) {
        DataObject inputDO = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMBackgroundTaskQueue"));
            sq.addJoin(new Join("ADSMBackgroundTaskQueue", "BackgroundTaskInputDetails", new String[] {"TASK_QUEUE_ID"}, new String[] {"TASK_QUEUE_ID"}, 1));
            sq.addJoin(new Join("BackgroundTaskInputDetails", "BackgroundTaskMultiInputDetails", new String[] {"TASK_INPUT_ID"}, new String[] {"TASK_INPUT_ID"}, 1));
            Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), delayedTaskId, 0);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            inputDO = CommonUtil.getPersistence().get(sq);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return inputDO;
    }
    
    /**
     * Writes the progress percent that the list shows as STATUS_PERCENTAGE (getBGTaskSQ reads
     * COMPLETED_PERCENT under the alias STATUS_PERCENT). The value is stored as given, with no
     * clamping to 0..100. An unknown id is ignored without notice.
     */
    public static void updateCompletionStatus(Long delayedTaskId, int percent) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), delayedTaskId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);
            if (dObj != null && !dObj.isEmpty()) {
                Row r = dObj.getFirstRow("ADSMBackgroundTaskQueue");
                r.set("COMPLETED_PERCENT", Integer.valueOf(percent));
                dObj.updateRow(r);
                CommonUtil.getPersistence().update(dObj);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the stored STATUS of a queue row. A missing row or any failure also returns 0, the
     * same number a completed task stores (statusValues index 0), so a result of 0 does not prove
     * that the row exists.
     */
    public static int getTaskStatus(Long delayedTaskId) {
        int status = 0;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), delayedTaskId, 0);
            DataObject dObj = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);
            if (dObj != null && !dObj.isEmpty()) {
                Row r = dObj.getFirstRow("ADSMBackgroundTaskQueue");
                status = Integer.parseInt(r.get("STATUS").toString());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }
    
    /**
     * Returns true unless some found dependency has a non-zero STATUS, that is, unless a row is at
     * anything other than completed in statusValues terms. An empty list, ids that no longer have
     * rows, and a failure before any row is checked all count as completed. Example: dependencies
     * 5 and 6 with statuses 0 and 2 give false as soon as the row with 2 is seen.
     */
    public static boolean hasDependentTaskCompleted(final ArrayList<Long> dependentIds) {
        boolean isCompleted = true;
        try {
            if (!dependentIds.isEmpty()) {
                Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), dependentIds.toArray(), 8);
                DataObject dObj = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);
                if (dObj != null && !dObj.isEmpty()) {
                    final Iterator rowItr = dObj.getRows("ADSMBackgroundTaskQueue");
                    while (rowItr.hasNext()) {
                        final Row r = (Row) rowItr.next();
                        final int status = Integer.parseInt(r.get("STATUS").toString());
                        // Any status other than 0 ends the scan, because one unfinished dependency
                        // is enough to answer false.
                        if (status != 0) {
                            isCompleted = false;
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isCompleted;
    }
    
    /**
     * Compares the request's WORKFLOW_STATUS with 4; only a row holding a different value gives
     * false. No row, a null WORKFLOW_STATUS or a failing query all give true.
     */
    public static boolean isRequestExecuted(final Long requestId) {
        boolean isExecuted = true;
        try {
            final Criteria crit = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0);
            final DataObject dObj = CommonUtil.getPersistence().get("ADSMRequests", crit);
            if (dObj != null && !dObj.isEmpty()) {
                final Row r = dObj.getFirstRow("ADSMRequests");
                final Integer wfStatus = (Integer) r.get("WORKFLOW_STATUS");
                // Java unboxes wfStatus to compare it with the int literal, so a null value throws
                // here before the flag is cleared, and the catch below then returns true.
                if (wfStatus != 4) {
                    isExecuted = false;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return isExecuted;
    }
    
    /**
     * Adds an unsaved input row to the caller's DataObject and leaves persisting it to the caller.
     * Exceptions from Row or addRow propagate instead of being printed.
     */
    public static void addInputrow(final DataObject dObj, final Long delayedTaskId, final String name, final String value) throws Exception {
        final Row row = new Row("BackgroundTaskInputDetails");
        row.set("TASK_QUEUE_ID", delayedTaskId);
        row.set("ATTRIB_NAME", name);
        row.set("VALUE", value);
        dObj.addRow(row);
    }
    
    /**
     * Builds the background-queue branch of the task-list union. Filters come from getCriteria
     * plus an ACTION_NAME match on the queue's own column, and the object name is taken from a
     * derived table of OBJECT_NAME input rows. The matching row count is added to count before any
     * select column exists. The eleven columns then follow in the order and with the aliases that
     * the other two branch builders use.
     */
    public static SelectQuery getBGTaskSQ(final JSONObject reqParams, final Long loginId, final AtomicInteger count, final AdventNetResourceBundle rb) {
        final Table inputTable = Table.getTable("BackgroundTaskInputDetails");
        final SelectQuery subQuery = new SelectQueryImpl(inputTable);
        subQuery.addSelectColumn(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"));
        subQuery.addSelectColumn(Column.getColumn("BackgroundTaskInputDetails", "VALUE"));
        // Keeps only OBJECT_NAME input rows, so the derived table yields one VALUE per queue id
        // when a task stores one such row; a task with two of them appears twice.
        subQuery.setCriteria(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), "OBJECT_NAME", 0));
        final DerivedTable objNameTable = new DerivedTable("ObjectNameTable", subQuery);
        final Table delayTable = Table.getTable("ADSMBackgroundTaskQueue");
        final SelectQuery sq = new SelectQueryImpl(delayTable);
        // getCriteria supplies the login, domain, login-id search, object-name, queue-id and
        // status filters. ACTION_NAME is matched separately because each branch keeps it in a
        // different column.
        Criteria crit = getCriteria("ADSMBackgroundTaskQueue", reqParams, loginId);
        if (reqParams.has("searchProp")) {
            final JSONObject searchObj = reqParams.getJSONObject("searchProp");
            if (searchObj.has("ACTION_NAME")) {
                final String searchActionName = searchObj.getString("ACTION_NAME");
                if (searchActionName != null && !searchActionName.isEmpty()) {
                    final Criteria actionNameCrit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "ACTION_NAME"), searchActionName, 0);
                    // The action-name match either stands alone or is ANDed to the getCriteria
                    // result, since getCriteria returns null when no filter applies.
                    if (crit != null) {
                        crit = crit.and(actionNameCrit);
                    }
                    else {
                        crit = actionNameCrit;
                    }
                }
            }
        }
        if (crit != null) {
            sq.setCriteria(crit);
        }
        // The derived table is joined before counting because getCriteria's OBJECT_NAME search
        // names ObjectNameTable.VALUE, a column that exists only through this join.
        sq.addJoin(new Join(delayTable, objNameTable, new String[] { "TASK_QUEUE_ID" }, new String[] { "TASK_QUEUE_ID" }, 1));
        // getSQCount clones the query and adds a COUNT column, so counting must happen before the
        // select columns below are added. Each branch adds its own total into the shared counter,
        // so getDelayedTaskList receives the sum of all three.
        count.addAndGet(getSQCount(sq, "ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"));
        // The column order and aliases here must match getExportTableSQ and getDelayTaskSQ
        // position for position: TASK_ID, LOGIN_ID, ACTION_NAME, DOMAIN_NAME, STATUS_PERCENT,
        // STATUS, SOURCE_ACTION, QUEUED_TIME, CREATION_TIME, OBJECT_NAME, TASK_TYPE. The union
        // lines columns up by position, and the MSSQL path orders by column 1.
        sq.addSelectColumn(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID", "TASK_ID"));
        sq.addSelectColumn(Column.getColumn("ADSMBackgroundTaskQueue", "LOGIN_ID", "LOGIN_ID"));
        sq.addSelectColumn(Column.getColumn("ADSMBackgroundTaskQueue", "ACTION_NAME", "ACTION_NAME"));
        sq.addSelectColumn(Column.getColumn("ADSMBackgroundTaskQueue", "DOMAIN_NAME", "DOMAIN_NAME"));
        sq.addSelectColumn(Column.getColumn("ADSMBackgroundTaskQueue", "COMPLETED_PERCENT", "STATUS_PERCENT"));
        sq.addSelectColumn(Column.getColumn("ADSMBackgroundTaskQueue", "STATUS", "STATUS"));
        sq.addSelectColumn(Column.getColumn("ADSMBackgroundTaskQueue", "SOURCE_ACTION", "SOURCE_ACTION"));
        sq.addSelectColumn(Column.getColumn("ADSMBackgroundTaskQueue", "QUEUED_TIME", "QUEUED_TIME"));
        // The queue has no creation-time column, so a constant DATETIME fills the CREATION_TIME
        // slot. getDelayedTaskList reads that slot only for rows whose QUEUED_TIME is 0.
        Column createdTimeCol = Column.createFunction("DUMMY_COL", new Object[] { "1970-01-01 00:00:00.0" });
        createdTimeCol.setDataType("DATETIME");
        createdTimeCol.setColumnAlias("CREATION_TIME");
        sq.addSelectColumn(createdTimeCol);
        sq.addSelectColumn(Column.getColumn(objNameTable.getTableName(), "VALUE", "OBJECT_NAME"));
        // Constant TASK_TYPE tag. getDelayedTaskList branches on BGTASK, EXPORTMBXTASK and
        // O365TASK to choose the status array, the id prefix and the allowed actions.
        Column bgTaskCol = Column.createFunction("DUMMY_COL", new Object[] { "BGTASK" });
        bgTaskCol.setDataType("CHAR");
        bgTaskCol.setColumnAlias("TASK_TYPE");
        sq.addSelectColumn(bgTaskCol);
        return sq;
    }
    
    /**
     * Builds the mailbox-export branch of the union, with the same eleven aliased columns as
     * getBGTaskSQ. Some slots are constants because the export table lacks those columns:
     * TASK_TYPE, SOURCE_ACTION and a zero QUEUED_TIME, which makes getDelayedTaskList show
     * CREATION_TIME instead.
     */
    public static SelectQuery getExportTableSQ(final JSONObject reqParams, final Long loginId, final AtomicInteger count, final AdventNetResourceBundle rb) {
        final Table exportTable = Table.getTable("ADSMExchangeExportStatus");
        final SelectQuery sq = new SelectQueryImpl(exportTable);
        // ACTION_NAME is computed from IS_DISABLE_POLICY as one of two resource keys.
        // fillResultHashForExchangeExportReport and getExchangeExportActionNames use the same
        // pairing, where a true flag gives the dis_policy key.
        final Column exportActionCol = Column.createFunction("IF_ELSE", new Object[] { Column.getColumn("ADSMExchangeExportStatus", "IS_DISABLE_POLICY"), "admp.admin.custom_settgs.dis_policy.sub_heading", "admp.admin.custom_settgs.del_policy.sub_heading" });
        exportActionCol.setDataType("CHAR");
        exportActionCol.setColumnAlias("ACTION_NAME");
        Criteria crit = getCriteria("ADSMExchangeExportStatus", reqParams, loginId);
        if (reqParams.has("searchProp")) {
            final JSONObject searchObj = reqParams.getJSONObject("searchProp");
            if (searchObj.has("ACTION_NAME")) {
                final String searchActionName = searchObj.getString("ACTION_NAME");
                if (searchActionName != null && !searchActionName.isEmpty()) {
                    // The search compares against the computed key, so an export row comes back
                    // only when the search text equals that key.
                    final Criteria actionNameCrit = new Criteria(exportActionCol, searchActionName, 0);
                    if (crit != null) {
                        crit = crit.and(actionNameCrit);
                    }
                    else {
                        crit = actionNameCrit;
                    }
                }
            }
        }
        if (crit != null) {
            sq.setCriteria(crit);
        }
        // Counted by REQUEST_ID before the select columns are added, for the same reason as in
        // getBGTaskSQ.
        count.addAndGet(getSQCount(sq, "ADSMExchangeExportStatus", "REQUEST_ID"));
        final Column exportTaskCol = Column.createFunction("DUMMY_COL", new Object[] { "EXPORTMBXTASK" });
        exportTaskCol.setDataType("CHAR");
        exportTaskCol.setColumnAlias("TASK_TYPE");
        final Column sourceActionCol = Column.createFunction("DUMMY_COL", new Object[] { "admp.delayedtask.exchange_exports" });
        sourceActionCol.setDataType("CHAR");
        sourceActionCol.setColumnAlias("SOURCE_ACTION");
        // A zero QUEUED_TIME tells getDelayedTaskList to fall back to CREATION_TIME for these
        // rows.
        final Column queuedTimeCol = Column.createFunction("DUMMY_COL", new Object[] { 0 });
        queuedTimeCol.setDataType("BIGINT");
        queuedTimeCol.setColumnAlias("QUEUED_TIME");
        sq.addSelectColumn(Column.getColumn("ADSMExchangeExportStatus", "REQUEST_ID", "TASK_ID"));
        sq.addSelectColumn(Column.getColumn("ADSMExchangeExportStatus", "LOGIN_ID", "LOGIN_ID"));
        sq.addSelectColumn(exportActionCol);
        sq.addSelectColumn(Column.getColumn("ADSMExchangeExportStatus", "DOMAIN_NAME", "DOMAIN_NAME"));
        sq.addSelectColumn(Column.getColumn("ADSMExchangeExportStatus", "COMPLETION_STATUS", "STATUS_PERCENT"));
        sq.addSelectColumn(Column.getColumn("ADSMExchangeExportStatus", "STATUS", "STATUS"));
        sq.addSelectColumn(sourceActionCol);
        sq.addSelectColumn(queuedTimeCol);
        sq.addSelectColumn(Column.getColumn("ADSMExchangeExportStatus", "CREATION_TIME", "CREATION_TIME"));
        sq.addSelectColumn(Column.getColumn("ADSMExchangeExportStatus", "DISTINGUISHED_NAME", "OBJECT_NAME"));
        sq.addSelectColumn(exportTaskCol);
        return sq;
    }
    
    /**
     * Builds the DelayedTasks branch. It joins DelayedTaskType for the task name shown as
     * ACTION_NAME and DelayedTaskStatusDetails for STATUS, then emits the same eleven aliased
     * columns as the other branches. STATUS here uses o365StatusValues numbering, which
     * getCriteria converts the filter value into before filtering.
     */
    public static SelectQuery getDelayTaskSQ(final JSONObject reqParams, final Long loginId, final AtomicInteger count, final AdventNetResourceBundle rb) {
        final Table delayTable = Table.getTable("DelayedTasks");
        final SelectQuery sq = new SelectQueryImpl(delayTable);
        sq.addJoin(new Join(delayTable, Table.getTable("DelayedTaskType"), new String[] { "TASK_TYPE_ID" }, new String[] { "TASK_TYPE_ID" }, 2));
        sq.addJoin(new Join(delayTable, Table.getTable("DelayedTaskStatusDetails"), new String[] { "DELAYED_TASK_ID" }, new String[] { "DELAYED_TASK_ID" }, 2));
        Criteria crit = getCriteria("DelayedTasks", reqParams, loginId);
        if (reqParams.has("searchProp")) {
            final JSONObject searchObj = reqParams.getJSONObject("searchProp");
            if (searchObj.has("ACTION_NAME")) {
                final String searchActionName = searchObj.getString("ACTION_NAME");
                if (searchActionName != null && !searchActionName.isEmpty()) {
                    // Matches DelayedTaskType.TASK_NAME, the column this branch shows as
                    // ACTION_NAME.
                    final Criteria actionNameCrit = new Criteria(Column.getColumn("DelayedTaskType", "TASK_NAME", "ACTION_NAME"), searchActionName, 0);
                    if (crit != null) {
                        crit = crit.and(actionNameCrit);
                    }
                    else {
                        crit = actionNameCrit;
                    }
                }
            }
        }
        if (crit != null) {
            sq.setCriteria(crit);
        }
        // Counted on DELAYED_TASK_ID before the select columns are added. The joins are already in
        // place, so the count covers the same rows the list returns.
        count.addAndGet(getSQCount(sq, "DelayedTasks", "DELAYED_TASK_ID"));
        final Column delayTaskCol = Column.createFunction("DUMMY_COL", new Object[] { "O365TASK" });
        delayTaskCol.setDataType("CHAR");
        delayTaskCol.setColumnAlias("TASK_TYPE");
        final Column createdTimeCol = Column.createFunction("DUMMY_COL", new Object[] { "1970-01-01 00:00:00.0" });
        createdTimeCol.setDataType("DATETIME");
        createdTimeCol.setColumnAlias("CREATION_TIME");
        // These tasks have no progress column, so STATUS_PERCENT is a constant 0.
        final Column delayTaskStatusCol = Column.createFunction("DUMMY_COL", new Object[] { 0 });
        delayTaskStatusCol.setDataType("INTEGER");
        delayTaskStatusCol.setColumnAlias("STATUS_PERCENT");
        sq.addSelectColumn(Column.getColumn("DelayedTasks", "DELAYED_TASK_ID", "TASK_ID"));
        sq.addSelectColumn(Column.getColumn("DelayedTasks", "LOGIN_ID", "LOGIN_ID"));
        sq.addSelectColumn(Column.getColumn("DelayedTaskType", "TASK_NAME", "ACTION_NAME"));
        sq.addSelectColumn(Column.getColumn("DelayedTasks", "DOMAIN_NAME", "DOMAIN_NAME"));
        sq.addSelectColumn(delayTaskStatusCol);
        sq.addSelectColumn(Column.getColumn("DelayedTaskStatusDetails", "STATUS", "STATUS"));
        sq.addSelectColumn(Column.getColumn("DelayedTasks", "SOURCE_ACTION", "SOURCE_ACTION"));
        // DelayedTasks.CREATION_TIME fills the QUEUED_TIME slot. getDelayedTaskList parses that
        // slot with Long.parseLong and formats it with DateTimeUtil.formatDate, so it must hold a
        // number; a value of 0 makes the list fall back to the constant CREATION_TIME.
        sq.addSelectColumn(Column.getColumn("DelayedTasks", "CREATION_TIME", "QUEUED_TIME"));
        sq.addSelectColumn(createdTimeCol);
        sq.addSelectColumn(Column.getColumn("DelayedTasks", "OBJECT_NAME", "OBJECT_NAME"));
        sq.addSelectColumn(delayTaskCol);
        return sq;
    }
    
    /**
     * Combines the filters a list request asks for on one of the three list tables. Non-admin
     * callers are limited to their own LOGIN_ID, and search properties add domain, login-id and
     * object-name matches. delayedTaskQueueId and filterValue add queue-id and status matches,
     * with the status renumbered per table. Returns null when nothing applies. reqParams must
     * contain filterValue; without it getString throws, and only what was built before that point,
     * never the search part, is returned.
     */
    public static Criteria getCriteria(final String tableName, final JSONObject reqParams, final Long loginId) {
        Criteria criteria = null;
        try {
            Criteria searchCrit = null;
            // compareTo is used, so equal Long values held in different objects still count as
            // admin. Admin requests get no LOGIN_ID restriction and see every user's tasks.
            if (loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
                searchCrit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, 0);
            }
            if (reqParams.has("searchProp")) {
                final JSONObject searchObj = reqParams.getJSONObject("searchProp");
                if (searchObj.has("DOMAIN_NAME")) {
                    final String value = searchObj.getString("DOMAIN_NAME");
                    if (!value.equals("")) {
                        if (searchCrit == null) {
                            searchCrit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), value, 0);
                        }
                        else {
                            searchCrit = searchCrit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), value, 0));
                        }
                    }
                }
                if (searchObj.has("LOGIN_ID")) {
                    final String loginid = searchObj.getString("LOGIN_ID");
                    if (loginid != null && !loginid.equals("")) {
                        // The LOGIN_ID search value must be numeric; any other text throws and is
                        // caught below.
                        final Long value2 = Long.parseLong(loginid);
                        final Long[] LoginIDArray = new Long[1];
                        LoginIDArray[0] = value2;
                        if (searchCrit == null) {
                            searchCrit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), LoginIDArray, 8);
                        }
                        else {
                            searchCrit = searchCrit.and(new Criteria(Column.getColumn(tableName, "LOGIN_ID"), LoginIDArray, 8));
                        }
                    }
                }
                if (searchObj.has("OBJECT_NAME")) {
                    final String value = searchObj.getString("OBJECT_NAME");
                    if (!value.equals("") && value != null) {
                        Criteria objCrit = null;
                        // The object name lives in a different column per table:
                        // DelayedTasks.OBJECT_NAME, the export row's DISTINGUISHED_NAME, or, for
                        // the queue, the ObjectNameTable derived table that only getBGTaskSQ joins
                        // in. The search text is wrapped in asterisks on both sides.
                        if (tableName.equalsIgnoreCase("DelayedTasks")) {
                            objCrit = new Criteria(Column.getColumn(tableName, "OBJECT_NAME"), "*" + value + "*", 2);
                        }
                        else if (tableName.equals("ADSMExchangeExportStatus")) {
                            objCrit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), "*" + value + "*", 2);
                        }
                        else {
                            objCrit = new Criteria(Column.getColumn("ObjectNameTable", "VALUE"), "*" + value + "*", 2);
                        }
                        if (searchCrit == null) {
                            searchCrit = objCrit;
                        }
                        else if (objCrit != null) {
                            searchCrit = searchCrit.and(objCrit);
                        }
                    }
                }
            }
            if (reqParams.has("delayedTaskQueueId")) {
                Criteria taskIdCrit = null;
                // -1 stands for no specific task; any other id narrows the queue branch to that
                // one id.
                final Long taskId = reqParams.getLong("delayedTaskQueueId");
                if (taskId != null && taskId != -1L) {
                    // a specific queue id only matches background tasks; the other tables get a criteria that matches nothing
                    if (tableName.equalsIgnoreCase("DelayedTasks")) {
                        taskIdCrit = new Criteria(Column.getColumn("DelayedTasks", "DELAYED_TASK_ID"), Integer.valueOf(0), 0);
                    }
                    else if (tableName.equalsIgnoreCase("ADSMExchangeExportStatus")) {
                        taskIdCrit = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "REQUEST_ID"), Integer.valueOf(0), 0);
                    }
                    else {
                        taskIdCrit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), taskId, 0);
                    }
                    if (criteria != null) {
                        criteria = criteria.and(taskIdCrit);
                    }
                    else {
                        criteria = taskIdCrit;
                    }
                }
            }
            // -1 means no status filter. An empty filterValue keeps it; otherwise the text is
            // parsed as a statusValues index, and non-numeric text throws.
            Integer statusValue = -1;
            final String filterVal = reqParams.getString("filterValue");
            if (!filterVal.equals("") && filterVal != null) {
                statusValue = Integer.valueOf(filterVal);
            }
            if (statusValue != -1) {
                Criteria statusFilter = null;
                // Example of the renumbering for DelayedTasks: 0 becomes 1 (completed), 1 becomes
                // 3 (running), 3 becomes 2 (suspended) and 2 becomes 0 (queued). 4 (failed) means
                // the same in both arrays and passes through unchanged.
                if (tableName.equalsIgnoreCase("DelayedTasks")) {
                    if (!statusValue.equals(-1)) {
                        // map the filter's status value to the DelayedTaskStatusDetails status
                        if (statusValue.equals(0)) {
                            statusValue = 1;
                        }
                        else if (statusValue.equals(1)) {
                            statusValue = 3;
                        }
                        else if (statusValue.equals(3)) {
                            statusValue = 2;
                        }
                        else if (statusValue.equals(2)) {
                            statusValue = 0;
                        }
                        statusFilter = new Criteria(Column.getColumn("DelayedTaskStatusDetails", "STATUS"), statusValue, 0);
                    }
                }
                else if (tableName.equals("ADSMBackgroundTaskQueue")) {
                    statusFilter = new Criteria(Column.getColumn(tableName, "STATUS"), statusValue, 0);
                }
                else {
                    // Export rows are offset by one (see exchangeExportvalues), so filter 0
                    // (completed) matches stored 1 and filter 3 (suspended) matches stored 4.
                    statusFilter = new Criteria(Column.getColumn(tableName, "STATUS"), Integer.valueOf(statusValue + 1), 0);
                }
                if (criteria != null) {
                    criteria = criteria.and(statusFilter);
                }
                else {
                    criteria = statusFilter;
                }
            }
            // The search part is ANDed in last, giving queue id AND status AND search, with any
            // missing part left out. When only search filters apply, they are returned alone.
            if (criteria == null) {
                criteria = searchCrit;
            }
            else if (searchCrit != null) {
                criteria = criteria.and(searchCrit);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }
    
    /**
     * Returns one page of the combined task list as JSON with resultList, cols and count. The
     * database unions, pages and sorts the three branch queries. Each row is then post-filtered on
     * ACTION_NAME and SOURCE_ACTION, translated, and given the flags that enable stop, resume and
     * retry in the view. count starts as the sum of the three branch counts and drops by one for
     * each row the post-filter removes from this page.
     */
    public static JSONObject getDelayedTaskList(final JSONObject reqParams, final ArrayList viewColumnList, final Long loginId, final AdventNetResourceBundle rb) {
        final JSONObject responseObj = new JSONObject();
        DataSet ds = null;
        Connection conn = null;
        try {
            final AtomicInteger totalCount = new AtomicInteger(0);
            // The MSSQL path subtracts one from startIndex for OFFSET, so startIndex counts from
            // 1.
            final Integer startIndex = reqParams.getInt("startIndex");
            final Integer range = reqParams.getInt("range");
            String searchSourceAction = "";
            String searchActionName = "";
            if (reqParams.has("searchProp")) {
                final JSONObject searchObj = reqParams.getJSONObject("searchProp");
                if (searchObj.has("SOURCE_ACTION")) {
                    searchSourceAction = searchObj.getString("SOURCE_ACTION");
                }
                if (searchObj.has("ACTION_NAME")) {
                    searchActionName = searchObj.getString("ACTION_NAME");
                }
            }
            // isNavigate must be present as a Boolean; otherwise the cast throws and an empty
            // response is returned. When it is true, the page size is stored as this login's
            // default range under the ScheduleReports key.
            final boolean isNavigate = (Boolean) reqParams.get("isNavigate");
            if (isNavigate) {
                NavigateRangeUtil.setDefaultRange("ScheduleReports", reqParams.getInt("range"), loginId);
            }
            final String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            conn = RelationalAPI.getInstance().getConnection();
            // MSSQL gets hand-built SQL: the three branch SELECTs are joined by UNION ALL inside a
            // derived table T1, ordered by column 1 (the TASK_ID alias), and paged with
            // OFFSET/FETCH. Example: startIndex 26 and range 25 give OFFSET 25 ROWS FETCH NEXT 25
            // ROWS ONLY, which is the second page.
            if (dbServerName.equalsIgnoreCase("mssql")) {
                final StringBuilder sql = new StringBuilder();
                sql.append("SELECT * FROM ( ");
                // On either path each branch builder is called exactly once per request, because
                // every call also adds its row count to totalCount; a second call would double
                // that branch's share of the total.
                sql.append("( " + RelationalAPI.getInstance().getSelectSQL(getBGTaskSQ(reqParams, loginId, totalCount, rb)) + " ) ");
                sql.append("UNION ALL ( " + RelationalAPI.getInstance().getSelectSQL(getExportTableSQ(reqParams, loginId, totalCount, rb)) + " ) ");
                sql.append("UNION ALL ( " + RelationalAPI.getInstance().getSelectSQL(getDelayTaskSQ(reqParams, loginId, totalCount, rb)) + " ) ) ");
                sql.append("AS T1 ORDER BY 1 ASC ");
                sql.append("OFFSET " + (startIndex - 1) + " ROWS ");
                sql.append("FETCH NEXT " + range + " ROWS ONLY");
                ds = RelationalAPI.getInstance().executeQuery(sql.toString(), conn);
            }
            else {
                // Other databases get the union through UnionQuery objects. The sort names
                // ADSMBackgroundTaskQueue.TASK_QUEUE_ID, the first branch's column aliased
                // TASK_ID, which is the same column the MSSQL path sorts by position.
                final UnionQuery uq1 = new UnionQueryImpl(getBGTaskSQ(reqParams, loginId, totalCount, rb), getExportTableSQ(reqParams, loginId, totalCount, rb), true);
                final UnionQuery uq2 = new UnionQueryImpl(uq1, getDelayTaskSQ(reqParams, loginId, totalCount, rb), true);
                uq2.setRange(new Range(startIndex, range));
                uq2.addSortColumn(new SortColumn(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), true));
                ds = RelationalAPI.getInstance().executeQuery(uq2, conn);
            }
            final JSONArray resultList = new JSONArray();
            if (ds != null) {
                while (ds.next()) {
                    final JSONObject rowObject = new JSONObject();
                    // The LOGIN_ID shown is the account name from HelpdeskUtil, and the raw id
                    // goes out as CREATED_BY.
                    final Long taskLoginId = ds.getAsLong("LOGIN_ID");
                    rowObject.put("LOGIN_ID", HelpdeskUtil.getSamAccName(taskLoginId));
                    rowObject.put("CREATED_BY", taskLoginId);
                    // Post-filter for ACTION_NAME: a row survives when the search text equals,
                    // ignoring case, either the translated label or the raw stored value. A
                    // dropped row is left out of resultList and lowers the total by one. Only rows
                    // on the fetched page are checked, so a page can come back shorter than range.
                    if (!searchActionName.isEmpty() && !searchActionName.equalsIgnoreCase(rb.getString(ds.getAsString("ACTION_NAME"))) && !searchActionName.equalsIgnoreCase(ds.getAsString("ACTION_NAME"))) {
                        totalCount.decrementAndGet();
                    }
                    else {
                        rowObject.put("ACTION_NAME", rb.getString(ds.getAsString("ACTION_NAME")));
                        rowObject.put("DOMAIN_NAME", ds.getAsString("DOMAIN_NAME"));
                        rowObject.put("STATUS_PERCENTAGE", Integer.valueOf(ds.getAsString("STATUS_PERCENT")));
                        // Same post-filter for SOURCE_ACTION. The list queries do not filter this
                        // field in SQL, so this is the only SOURCE_ACTION match the list applies.
                        if (!searchSourceAction.isEmpty() && !searchSourceAction.equalsIgnoreCase(rb.getString(ds.getAsString("SOURCE_ACTION"))) && !searchSourceAction.equalsIgnoreCase(ds.getAsString("SOURCE_ACTION"))) {
                            totalCount.decrementAndGet();
                        }
                        else {
                            rowObject.put("SOURCE_ACTION", ds.getAsString("SOURCE_ACTION"));
                            // QUEUED_TIME is parsed as a long, and a non-zero value is formatted
                            // for this login with DateTimeUtil.formatDate. A value of 0, as on
                            // export rows, makes the row use CREATION_TIME with the login's
                            // SimpleDateFormat instead.
                            final long systemTime = Long.parseLong(ds.getAsString("QUEUED_TIME"));
                            String queuedDate = "-";
                            if (systemTime != 0L) {
                                queuedDate = DateTimeUtil.formatDate(systemTime, loginId);
                            }
                            else {
                                final Date creationTime = ds.getAsTimestamp("CREATION_TIME");
                                final SimpleDateFormat simpleDateFormat = DateTimeUtil.getDateFormat(loginId);
                                queuedDate = simpleDateFormat.format(creationTime);
                            }
                            rowObject.put("QUEUED_TIME", queuedDate);
                            final String taskType = ds.getAsString("TASK_TYPE");
                            // STATUS indexes a different array for each TASK_TYPE, so the same
                            // number reads differently: 1 is completed for O365 rows and running
                            // for queue rows.
                            Integer status = Integer.valueOf(ds.getAsString("STATUS"));
                            String objectName = ds.getAsString("OBJECT_NAME");
                            final String taskId = ds.getAsString("TASK_ID");
                            // O365 rows get ids prefixed DelayedTasks_, which
                            // updateDelayedTaskAction strips to route deletes to DelayedTasks.
                            // These rows get no chkBoxId.
                            if (taskType.equalsIgnoreCase("O365TASK")) {
                                rowObject.put("STATUS", rb.getString(o365StatusValues[status]));
                                rowObject.put("OBJECT_NAME", objectName);
                                rowObject.put("UNIQUE_ID", "DelayedTasks_" + taskId);
                                rowObject.put("uniqueId", "DelayedTasks_" + taskId);
                            }
                            else if (taskType.equalsIgnoreCase("EXPORTMBXTASK")) {
                                objectName = StrUtil.getNameFromDN(objectName);
                                if (!status.equals(4)) {
                                    ++status;
                                }
                                rowObject.put("OBJECT_NAME", objectName);
                                rowObject.put("STATUS", rb.getString(DelayedTaskUtil.exchangeExportvalues[status]));
                                rowObject.put("UNIQUE_ID", "ADSMExchangeExportStatus_" + taskId);
                                rowObject.put("uniqueId", "ADSMExchangeExportStatus_" + taskId);
                                rowObject.put("chkBoxId", taskId);
                            }
                            else {
                                rowObject.put("STATUS", rb.getString(DelayedTaskUtil.statusValues[status]));
                                rowObject.put("OBJECT_NAME", objectName);
                                rowObject.put("UNIQUE_ID", "ADSMBackgroundTaskQueue_" + taskId);
                                rowObject.put("uniqueId", taskId);
                                rowObject.put("chkBoxId", taskId);
                                if (!ds.getAsString("ACTION_NAME").equalsIgnoreCase("admp.reports.replication.time_sync_task")) {
                                    rowObject.put("hasLink", true);
                                }
                                else {
                                    rowObject.put("hasLink", false);
                                }
                            }
                            // Stop, resume and retry apply only to queue rows, so O365 and export
                            // rows are always marked retryNotAllowed. For queue rows, status 1 or
                            // 2 (running, queued) allows stop, 3 (suspended) allows resume, and
                            // anything except 4 (failed) disables retry. A failed task therefore
                            // gets only retry.
                            if (taskType.equalsIgnoreCase("O365TASK") || taskType.equalsIgnoreCase("EXPORTMBXTASK")) {
                                rowObject.put("retryNotAllowed", true);
                            }
                            else {
                                if (status.equals(1) || status.equals(2)) {
                                    rowObject.put("stopAllowed", true);
                                }
                                else if (status.equals(3)) {
                                    rowObject.put("resumeAllowed", true);
                                }
                                if (!status.equals(4)) {
                                    rowObject.put("retryNotAllowed", true);
                                }
                            }
                            resultList.put(rowObject);
                        }
                    }
                }
            }
            // cols is rebuilt on every call by getDelayedTaskColumns, which runs its own filter
            // queries.
            responseObj.put("resultList", resultList);
            responseObj.put("cols", getDelayedTaskColumns(rb, loginId));
            responseObj.put("count", totalCount.intValue());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closes the data set and the connection in every outcome, including when the list
            // query failed.
            DBUtil.closeDataSetAndConnection(ds, conn);
        }
        return responseObj;
    }
    
    /**
     * Collects the distinct values of attrName from the rows of baseTable, in first-seen order; a
     * null or empty DataObject gives an empty list. It supplies the action, source-action and
     * domain filter options.
     */
    public static ArrayList getActionNames(final DataObject dataObj, final String attrName, final AdventNetResourceBundle rb, final String baseTable) {
        final ArrayList actionNames = new ArrayList();
        try {
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator it = dataObj.getRows(baseTable);
                while (it.hasNext()) {
                    final Row r = (Row) it.next();
                    final String actionName = (String) r.get(attrName);
                    if (!actionNames.contains(actionName)) {
                        actionNames.add(actionName);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return actionNames;
    }
    
    /**
     * Loads every row of tableName joined to its AaaLogin row, limited to the caller's own rows
     * unless the caller is admin. Returns null when nothing matches or on failure, and
     * getActionNames and getCreatedList treat null as no options.
     */
    public static DataObject getColumnFilterDO(final String tableName, final Long loginId, final AdventNetResourceBundle rb) {
        try {
            final Table baseTable = Table.getTable(tableName);
            final Table joinTable = Table.getTable("AaaLogin");
            final Join innerJoin = new Join(baseTable, joinTable, new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2);
            final SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(innerJoin);
            Criteria crit = null;
            if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                crit = new Criteria(new Column(tableName, "LOGIN_ID"), loginId, 0);
            }
            query.setCriteria(crit);
            query.addSelectColumn(new Column(tableName, "*"));
            query.addSelectColumn(new Column("AaaLogin", "*"));
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj == null || dataObj.isEmpty()) {
                return null;
            }
            return dataObj;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Adds one entry per AaaLogin row of dataObj to createdNames, keyed by the login id as a
     * string and valued DOMAINNAME\NAME, for example CORP\tech1. Existing keys are kept, so when
     * several DataObjects are merged the first one seen wins. A null DataObject adds nothing.
     */
    public static void getCreatedList(final DataObject dataObj, final AdventNetResourceBundle rb, final Hashtable createdNames) {
        try {
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator it = dataObj.getRows("AaaLogin");
                String technicianName = null;
                String domainName = null;
                while (it.hasNext()) {
                    final Row r = (Row) it.next();
                    final String Loginid = Long.toString((Long) r.get("LOGIN_ID"));
                    technicianName = (String) r.get("NAME");
                    domainName = (String) r.get("DOMAINNAME");
                    if (!createdNames.containsKey(Loginid)) {
                        createdNames.put(Loginid, domainName + "\\" + technicianName);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Maps each task's queue id to the VALUE of its BackgroundTaskInputDetails rows; when a task
     * has several input rows, the last one read wins. Keys are Long, so entries must be read with
     * get, since getProperty only accepts String keys.
     */
    public static Properties toGetObjectNames(final DataObject dataObj) {
        final Properties prop = new Properties();
        try {
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator it = dataObj.getRows("BackgroundTaskInputDetails");
                while (it.hasNext()) {
                    final Row r = (Row) it.next();
                    prop.put((Long) r.get("TASK_QUEUE_ID"), (String) r.get("VALUE"));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }
    
    /**
     * Builds the full, unpaged task report as a list of hashtables keyed by attribute id, in three
     * blocks: queue tasks, then export rows, then O365 tasks. sortColumn orders only the first
     * block. params must supply searchProp, delayedTaskQueueId as a numeric string, and
     * filterValue. A failure anywhere returns an empty table without resultList.
     */
    public static Hashtable getRowsForDelayedTaskReport(final ArrayList allAttributeList, final Boolean ascending, final String sortColumn, final Criteria criteria, final Long loginId, final AdventNetResourceBundle rb, final JSONObject params) {
        Hashtable result = new Hashtable();
        final ArrayList resultList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final Table baseTable = Table.getTable("BackgroundTaskDetails");
            final Table joinTable = Table.getTable("ADSMBackgroundTaskQueue");
            final Table joinTable2 = Table.getTable("BackgroundTaskInputDetails");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join innerJoin = new Join(baseTable, joinTable, new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2);
            query.addJoin(innerJoin);
            innerJoin = new Join(joinTable, joinTable2, new String[]{"TASK_QUEUE_ID"}, new String[]{"TASK_QUEUE_ID"}, 2);
            query.addJoin(innerJoin);
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMBackgroundTaskQueue", sortColumn), ascending.booleanValue()));
            query.addSelectColumn(new Column("ADSMBackgroundTaskQueue", "*"));
            query.addSelectColumn(new Column("BackgroundTaskInputDetails", "*"));
            // Only OBJECT_NAME input rows are joined, so each queue task yields one report row per
            // such input. The caller's criteria are ANDed on top; getCriteriaForReport builds
            // criteria that fit this join.
            Criteria crit = new Criteria(new Column("BackgroundTaskInputDetails", "ATTRIB_NAME"), "OBJECT_NAME", 0);
            query.setCriteria(crit.and(criteria));
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                final Hashtable resultHash = new Hashtable();
                fillResultHashForDelayedTaskReport(dataSet, resultHash, allAttributeList, loginId, rb);
                resultList.add(resultHash);
            }
            final JSONObject searchObj = params.getJSONObject("searchProp");
            // The queue id is read as a string and parsed; -1 means all tasks.
            final Long delayedTaskQueueId = Long.parseLong(params.getString("delayedTaskQueueId"));
            final String filterVal = params.getString("filterValue");
            Integer statusValue = -1;
            if (!filterVal.equals("") && filterVal != null) {
                statusValue = Integer.valueOf(filterVal);
            }
            // The export and O365 loaders reuse the same status filter and queue id. The start and
            // range arguments are passed as -1, and a throwaway counter absorbs their counts.
            // isForColumnFilter true joins AaaLogin into the export rows.
            final DataObject dataObj = getExchangeMailBoxDO(Integer.valueOf(-1), Integer.valueOf(-1), delayedTaskQueueId, false, null, statusValue, loginId, rb, searchObj, true, new AtomicInteger());
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator it = dataObj.getRows("ADSMExchangeExportStatus");
                while (it.hasNext()) {
                    final Row r = (Row) it.next();
                    final Hashtable resultHash2 = new Hashtable();
                    fillResultHashForExchangeExportReport(r, resultHash2, allAttributeList, loginId, rb);
                    resultList.add(resultHash2);
                }
            }
            final DataObject o365DelayedTaskDO = getO365DelayedTasksDO(Integer.valueOf(-1), Integer.valueOf(-1), delayedTaskQueueId, false, null, statusValue, loginId, rb, searchObj, true, new AtomicInteger());
            if (o365DelayedTaskDO != null && !o365DelayedTaskDO.isEmpty()) {
                // Maps TASK_TYPE_ID to an action name once, so each O365 row's ACTION_NAME becomes
                // a table lookup.
                final Hashtable actionNames = getO365ActionNames(loginId);
                final Iterator it2 = o365DelayedTaskDO.getRows("DelayedTasks");
                // The two iterators advance together, pairing the n-th DelayedTasks row with the
                // n-th DelayedTaskStatusDetails row. This relies on the DataObject returning both
                // tables in matching order and count.
                final Iterator it3 = o365DelayedTaskDO.getRows("DelayedTaskStatusDetails");
                while (it2.hasNext()) {
                    final Row r2 = (Row) it2.next();
                    final Row r3 = (Row) it3.next();
                    final Hashtable resultHash3 = new Hashtable();
                    fillResulthashForO365DelayedTaskReport(r2, r3, resultHash3, allAttributeList, loginId, rb, actionNames);
                    resultList.add(resultHash3);
                }
            }
            // resultList is set only on success, so callers see an empty table after a failure.
            result.put("resultList", resultList);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }
    
    /**
     * Fills one report row for an O365 task, one attribute at a time. Report column names are
     * mapped to DelayedTasks columns (ACTION_NAME to TASK_TYPE_ID, OBJECT_PROPERTIES to
     * DELAYED_TASK_ID), and STATUS is read from the status row r1. Ids and codes are turned into
     * display text before rb.getString translates them. Each attribute has its own try, so a
     * failing attribute is left out of the row while the rest are still filled.
     */
    public static void fillResulthashForO365DelayedTaskReport(final Row r, final Row r1, final Hashtable resultHash, final ArrayList allAttributeList, final Long loginId, final AdventNetResourceBundle rb, final Hashtable actionNames) {
        for (int i = 0; allAttributeList != null && i < allAttributeList.size(); ++i) {
            try {
                final Properties attributeProperties = (Properties) allAttributeList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                final Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                Object obj = null;
                // QUEUED_ON is formatted from QUEUED_TIME, with "-" when the value is 0.
                if (columnName.equals("QUEUED_ON")) {
                    final long systemTime = Long.parseLong((String) r.get("QUEUED_TIME"));
                    obj = "-";
                    if (systemTime != 0L) {
                        obj = DateTimeUtil.formatDate(systemTime, loginId);
                    }
                    resultHash.put(attributeId, obj.toString());
                }
                if (columnName.equals("ACTION_NAME")) {
                    columnName = "TASK_TYPE_ID";
                }
                if (columnName.equals("OBJECT_PROPERTIES")) {
                    columnName = "DELAYED_TASK_ID";
                }
                if (!columnName.equals("STATUS")) {
                    obj = r.get(columnName);
                }
                else {
                    obj = r1.get(columnName);
                }
                // Account names come from the shared loginIdAccName cache, and HelpdeskUtil is
                // asked only on a miss. The answer is then cached for every later row and call.
                if (columnName.equals("LOGIN_ID") && !obj.toString().equals("")) {
                    final Long loginID = Long.parseLong(obj.toString());
                    if (DelayedTaskUtil.loginIdAccName.containsKey(loginID)) {
                        obj = DelayedTaskUtil.loginIdAccName.get(loginID);
                    }
                    else {
                        obj = HelpdeskUtil.getSamAccName(loginID);
                        DelayedTaskUtil.loginIdAccName.put(loginID, obj);
                    }
                }
                if (columnName.equals("STATUS") && !obj.toString().equals("")) {
                    final Integer status = Integer.parseInt(obj.toString());
                    // The stored status indexes o365StatusValues, giving a resource key that rb
                    // translates below.
                    obj = DelayedTaskUtil.o365StatusValues[status];
                }
                if (columnName.equals("TASK_TYPE_ID") && !obj.toString().equals("")) {
                    // actionNames comes from getO365ActionNames and is keyed by TASK_TYPE_ID.
                    obj = actionNames.get(obj);
                }
                if (columnName.equals("DELAYED_TASK_ID") && !obj.toString().equals("")) {
                    // The DelayedTasks_ prefix matches the keys getProperties writes for O365 task
                    // details.
                    obj = "DelayedTasks_" + obj.toString();
                }
                resultHash.put(attributeId, rb.getString(obj.toString()));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Fills one report row for a mailbox export. Report columns map to export columns:
     * OBJECT_PROPERTIES to REQUEST_ID, OBJECT_NAME to DISTINGUISHED_NAME and ACTION_NAME to
     * IS_DISABLE_POLICY. SOURCE_ACTION is not a column and gets a fixed key. Each attribute has
     * its own try, so one failure drops only that attribute.
     */
    public static void fillResultHashForExchangeExportReport(final Row r, final Hashtable resultHash, final ArrayList allAttributeList, final Long loginId, final AdventNetResourceBundle rb) {
        for (int i = 0; allAttributeList != null && i < allAttributeList.size(); ++i) {
            try {
                final Properties attributeProperties = (Properties) allAttributeList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                final Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                Object obj = null;
                // Exports have no queued time, so QUEUED_ON shows CREATION_TIME in the login's
                // date format and skips the rest of the loop body.
                if (columnName.equals("QUEUED_ON")) {
                    final Date creationTime = (Date) r.get("CREATION_TIME");
                    final SimpleDateFormat simpleDateFormat = DateTimeUtil.getDateFormat(loginId);
                    resultHash.put(attributeId, simpleDateFormat.format(creationTime));
                    continue;
                }
                if (columnName.equals("OBJECT_PROPERTIES")) {
                    columnName = "REQUEST_ID";
                }
                if (columnName.equals("OBJECT_NAME")) {
                    columnName = "DISTINGUISHED_NAME";
                }
                if (columnName.equals("ACTION_NAME")) {
                    columnName = "IS_DISABLE_POLICY";
                }
                // SOURCE_ACTION is not read from the row because the export table has no such
                // column; it gets a fixed key further down.
                if (!columnName.equals("SOURCE_ACTION")) {
                    obj = r.get(columnName);
                }
                if (columnName.equals("LOGIN_ID") && !obj.toString().equals("")) {
                    final Long loginID = Long.parseLong(obj.toString());
                    if (DelayedTaskUtil.loginIdAccName.containsKey(loginID)) {
                        obj = DelayedTaskUtil.loginIdAccName.get(loginID);
                    }
                    else {
                        obj = HelpdeskUtil.getSamAccName(loginID);
                        DelayedTaskUtil.loginIdAccName.put(loginID, obj);
                    }
                }
                if (columnName.equals("DISTINGUISHED_NAME") && !obj.toString().equals("")) {
                    obj = StrUtil.getNameFromDN(obj.toString());
                }
                // Status 1 to 4 map to completed, running, queued and suspended keys; the running
                // and suspended keys here differ from those in exchangeExportvalues. Any other
                // number reaches rb.getString as its plain text.
                if (columnName.equals("STATUS") && !obj.toString().equals("")) {
                    final Integer statusval = Integer.parseInt(obj.toString());
                    if (statusval == 1) {
                        obj = "admp.admin.export_mailbox.status.completed";
                    }
                    else if (statusval == 2) {
                        obj = "admp.delayed.status.running";
                    }
                    else if (statusval == 3) {
                        obj = "admp.admin.export_mailbox.status.queued";
                    }
                    else if (statusval == 4) {
                        obj = "admp.reports.gapps.text.user_status_suspended";
                    }
                }
                // The prefix matches the ids getDelayedTaskList gives export rows and that
                // updateDelayedTaskAction strips.
                if (columnName.equals("REQUEST_ID") && !obj.toString().equals("")) {
                    obj = "ADSMExchangeExportStatus_" + obj.toString();
                }
                if (columnName.equals("SOURCE_ACTION")) {
                    obj = "admp.delayedtask.exchange_exports";
                }
                // IS_DISABLE_POLICY is cast to Boolean: true gives the dis_policy key and false
                // the del_policy key, matching the ACTION_NAME that getExportTableSQ computes.
                if (columnName.equals("IS_DISABLE_POLICY") && !obj.toString().equals("")) {
                    if ((Boolean) obj) {
                        obj = "admp.admin.custom_settgs.dis_policy.sub_heading";
                    }
                    else {
                        obj = "admp.admin.custom_settgs.del_policy.sub_heading";
                    }
                }
                resultHash.put(attributeId, rb.getString(obj.toString()));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Fills one report row for a queue task from the current DataSet row. OBJECT_NAME reads the
     * joined input VALUE, OBJECT_PROPERTIES reads the queue id, and QUEUED_ON is formatted from
     * QUEUED_TIME. Any other column is copied only when it is non-null, so a null column leaves
     * that attribute out of the row.
     */
    public static void fillResultHashForDelayedTaskReport(final DataSet dataSet, final Hashtable resultHash, final ArrayList allAttributeList, final Long loginId, final AdventNetResourceBundle rb) {
        for (int i = 0; allAttributeList != null && i < allAttributeList.size(); ++i) {
            try {
                final Properties attributeProperties = (Properties) allAttributeList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                final Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                Object obj = null;
                if (columnName.equals("OBJECT_NAME")) {
                    columnName = "VALUE";
                }
                if (columnName.equals("OBJECT_PROPERTIES")) {
                    columnName = "TASK_QUEUE_ID";
                }
                if (columnName.equals("QUEUED_ON")) {
                    final long systemTime = Long.parseLong(dataSet.getAsString("QUEUED_TIME"));
                    obj = "-";
                    if (systemTime != 0L) {
                        obj = DateTimeUtil.formatDate(systemTime, loginId);
                    }
                    resultHash.put(attributeId, obj.toString());
                }
                else if (dataSet.getValue(columnName) != null) {
                    obj = dataSet.getValue(columnName);
                    if (columnName.equals("LOGIN_ID") && !obj.toString().equals("")) {
                        final Long loginID = Long.parseLong(obj.toString());
                        if (DelayedTaskUtil.loginIdAccName.containsKey(loginID)) {
                            obj = DelayedTaskUtil.loginIdAccName.get(loginID);
                        }
                        else {
                            obj = HelpdeskUtil.getSamAccName(loginID);
                            // A missing account name is cached as an empty string, because
                            // Hashtable rejects null values and the put would throw.
                            if (obj == null) {
                                obj = "";
                            }
                            DelayedTaskUtil.loginIdAccName.put(loginID, obj);
                        }
                    }
                    if (columnName.equals("TASK_QUEUE_ID") && !obj.toString().equals("")) {
                        // The ADSMBackGroundTaskQueue_ spelling matches the keys that
                        // getProperties and the fill*Properties methods write.
                        obj = "ADSMBackGroundTaskQueue_" + obj.toString();
                    }
                    if (columnName.equals("STATUS") && !obj.toString().equals("")) {
                        // The stored status indexes statusValues directly, the numbering the queue
                        // uses.
                        obj = DelayedTaskUtil.statusValues[Integer.parseInt(obj.toString())];
                    }
                    resultHash.put(attributeId, rb.getString(obj.toString()));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Builds the details shown for each task, keyed by the same prefixed ids the reports use, with
     * each value a list of Properties holding AttrName and AttrValue. Group add/remove results are
     * filled first. The O365, export, replication and folder-permission fillers then each replace
     * the list for the queue ids they handle, so their order decides which list wins. DelayedTasks
     * details are added last under DelayedTasks_ keys, and failures leave the partial map.
     */
    public static Hashtable getProperties(final Long loginId, final AdventNetResourceBundle rb, final Hashtable resultList, final ArrayList viewColumnList) {
        final Hashtable result = new Hashtable();
        try {
            final Table baseTable = Table.getTable("ADSMBackgroundTaskQueue");
            final Table joinTable = Table.getTable("BackgroundTaskInputDetails");
            final Table joinTable2 = Table.getTable("BackgroundTaskMultiInputDetails");
            SelectQuery query = new SelectQueryImpl(joinTable);
            Join innerJoin = new Join(joinTable, baseTable, new String[]{"TASK_QUEUE_ID"}, new String[]{"TASK_QUEUE_ID"}, 2);
            query.addJoin(innerJoin);
            innerJoin = new Join(joinTable, joinTable2, new String[]{"TASK_INPUT_ID"}, new String[]{"TASK_INPUT_ID"}, 2);
            query.addJoin(innerJoin);
            query.addSelectColumn(new Column("ADSMBackgroundTaskQueue", "*"));
            query.addSelectColumn(new Column("BackgroundTaskInputDetails", "*"));
            query.addSelectColumn(new Column("BackgroundTaskMultiInputDetails", "*"));
            String[] valueToDisplay = {"ADD_GROUPS", "REMOVE_GROUPS"};
            // Only ADD_GROUPS and REMOVE_GROUPS inputs are read. Each of their multi-value rows
            // becomes one entry whose AttrName is the stored VALUE and whose AttrValue is the
            // translated ERROR_MESSAGE, or "-" when there is none.
            Criteria c = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), valueToDisplay, 8);
            query.setCriteria(c);
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator it = dataObj.getRows("ADSMBackgroundTaskQueue");
                String attrName = "";
                String attrValue = "";
                while (it.hasNext()) {
                    final ArrayList detailsList = new ArrayList();
                    final Row r = (Row) it.next();
                    final Long taskQueueId = (Long) r.get("TASK_QUEUE_ID");
                    c = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), taskQueueId, 0);
                    // The DataObject holds the matching rows of every task, so one task's rows are
                    // picked out in memory, first by TASK_QUEUE_ID and then by TASK_INPUT_ID,
                    // rather than by new queries.
                    final Iterator it2 = dataObj.getRows("BackgroundTaskInputDetails", c);
                    while (it2.hasNext()) {
                        final Row r2 = (Row) it2.next();
                        final Long taskInputId = (Long) r2.get("TASK_INPUT_ID");
                        c = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), taskInputId, 0);
                        final Iterator it3 = dataObj.getRows("BackgroundTaskMultiInputDetails", c);
                        while (it3.hasNext()) {
                            final Row r3 = (Row) it3.next();
                            final Properties prop = new Properties();
                            attrName = (String) r3.get("VALUE");
                            attrValue = (String) r3.get("ERROR_MESSAGE");
                            if (attrValue == null || attrValue.isEmpty()) {
                                attrValue = "-";
                            }
                            prop.put("AttrName", attrName);
                            prop.put("AttrValue", rb.getString(attrValue));
                            detailsList.add(prop);
                        }
                    }
                    // The key uses the ADSMBackGroundTaskQueue_ prefix shared with the queue
                    // report rows.
                    result.put("ADSMBackGroundTaskQueue_" + taskQueueId, detailsList);
                }
            }
            // These run after the group block, so their lists replace it for the task types they
            // cover. A later filler in this sequence overwrites an earlier one for the same key.
            fillO365TaskProperties(result);
            fillExportMbxTaskProperties(result, loginId, rb);
            fillReplTaskProperties(result, loginId, rb);
            fillFolderPermissionProperties(result, rb);
            // Loads O365 task inputs through DelayedTaskDetailsDataSource; each task becomes a
            // DelayedTasks_ entry with one Properties per input row.
            DataObject dataObj2 = DelayedTaskDetailsDataSource.getO365PropertiesDO(false, -1L);
            if (dataObj2 != null && !dataObj2.isEmpty()) {
                final Iterator taskIterator = dataObj2.getRows("DelayedTasks");
                while (taskIterator.hasNext()) {
                    final ArrayList detailsList2 = new ArrayList();
                    final Row taskRow = (Row) taskIterator.next();
                    final Long delayedTaskId = (Long) taskRow.get("DELAYED_TASK_ID");
                    c = new Criteria(Column.getColumn("DelayedTaskInputDetails", "DELAYED_TASK_ID"), delayedTaskId, 0);
                    final Iterator singleInputIterator = dataObj2.getRows("DelayedTaskInputDetails", c);
                    while (singleInputIterator.hasNext()) {
                        final Row inputRow = (Row) singleInputIterator.next();
                        String value = "-";
                        final Long taskInputId2 = (Long) inputRow.get("TASK_INPUT_ID");
                        final String curAttrib = (String) inputRow.get("ATTRIB_NAME");
                        final Boolean isMulti = (Boolean) inputRow.get("IS_MULTIPLE_VALUE");
                        final Properties prop2 = new Properties();
                        prop2.put("AttrName", curAttrib);
                        // Single values are HTML-escaped. A value starting with S: or B: first
                        // loses those two characters, and for ForwardingAddress the remainder is
                        // turned into a display name; for example S:abc becomes abc. Multi values
                        // are appended to the starting "-" with a comma after each, so a and b
                        // give "-a,b,".
                        if (!isMulti) {
                            value = (String) inputRow.get("VALUE");
                            if (!value.startsWith("S:") && !value.startsWith("B:")) {
                                value = EscapeUtil.htmlEscape(value);
                            }
                            else if (curAttrib.equalsIgnoreCase("ForwardingAddress")) {
                                value = EscapeUtil.htmlEscape(O365MgmtHandler.getDisplayNameForAudit(value.substring(2)));
                            }
                            else {
                                value = EscapeUtil.htmlEscape(value.substring(2));
                            }
                        }
                        else {
                            final Iterator multiInputIterator = dataObj2.getRows("DelayedTaskMultiInputDetails", new Criteria(Column.getColumn("DelayedTaskMultiInputDetails", "TASK_INPUT_ID"), taskInputId2, 0));
                            while (multiInputIterator.hasNext()) {
                                final Row multiRow = (Row) multiInputIterator.next();
                                value = value + (String) multiRow.get("VALUE") + ",";
                            }
                        }
                        prop2.put("AttrValue", value);
                        detailsList2.add(prop2);
                    }
                    result.put("DelayedTasks_" + delayedTaskId, detailsList2);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Builds details for queue tasks whose TASK_ID is 8. Each task's SOURCE_DC inputs become one
     * entry labelled with a translated caption, and its AttrValue is the list of multi-value
     * strings, with "-" standing in for empty ones. Other inputs are skipped, and the list
     * replaces any earlier entry under the same key.
     */
    private static void fillReplTaskProperties(final Hashtable result, final Long loginId, final AdventNetResourceBundle rb) {
        try {
            final ArrayList filledTaskIdList = new ArrayList();
            final Table baseTable = Table.getTable("ADSMBackgroundTaskQueue");
            final Table joinTable = Table.getTable("BackgroundTaskInputDetails");
            final Table joinTable2 = Table.getTable("BackgroundTaskMultiInputDetails");
            SelectQuery query = new SelectQueryImpl(joinTable);
            Join innerJoin = new Join(joinTable, baseTable, new String[]{"TASK_QUEUE_ID"}, new String[]{"TASK_QUEUE_ID"}, 2);
            query.addJoin(innerJoin);
            innerJoin = new Join(joinTable, joinTable2, new String[]{"TASK_INPUT_ID"}, new String[]{"TASK_INPUT_ID"}, 1);
            query.addJoin(innerJoin);
            query.addSelectColumn(new Column("ADSMBackgroundTaskQueue", "*"));
            query.addSelectColumn(new Column("BackgroundTaskInputDetails", "*"));
            query.addSelectColumn(new Column("BackgroundTaskMultiInputDetails", "*"));
            Criteria c = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_ID"), Integer.valueOf(8), 0);
            query.setCriteria(c);
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator itr = dataObj.getRows("ADSMBackgroundTaskQueue");
                while (itr.hasNext()) {
                    final Row queueRow = (Row) itr.next();
                    final Long delayedTaskId = (Long) queueRow.get("TASK_QUEUE_ID");
                    // Each queue id is filled once; this list prevents handling the same id twice.
                    if (filledTaskIdList.contains(delayedTaskId)) {
                        continue;
                    }
                    filledTaskIdList.add(delayedTaskId);
                    final ArrayList detailsList = new ArrayList();
                    c = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), delayedTaskId, 0);
                    final Iterator it2 = dataObj.getRows("BackgroundTaskInputDetails", c);
                    while (it2.hasNext()) {
                        final Row r2 = (Row) it2.next();
                        final Long taskInputId = (Long) r2.get("TASK_INPUT_ID");
                        final String attrName = (String) r2.get("ATTRIB_NAME");
                        if (!attrName.equalsIgnoreCase("SOURCE_DC")) {
                            continue;
                        }
                        c = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), taskInputId, 0);
                        final Iterator it3 = dataObj.getRows("BackgroundTaskMultiInputDetails", c);
                        final Properties prop = new Properties();
                        final ArrayList<String> attrValueList = new ArrayList<String>();
                        while (it3.hasNext()) {
                            final Row r3 = (Row) it3.next();
                            String attrValue = (String) r3.get("VALUE");
                            if (attrValue == null || attrValue.isEmpty()) {
                                attrValue = "-";
                            }
                            attrValueList.add(attrValue);
                        }
                        prop.put("AttrName", rb.getString("admp.reports.replication.mgmt.audit.mgmt_time_sync_partitions"));
                        // AttrValue here is a list, not a String, so readers of the details must
                        // handle both types.
                        prop.put("AttrValue", attrValueList);
                        detailsList.add(prop);
                    }
                    result.put("ADSMBackGroundTaskQueue_" + delayedTaskId, detailsList);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds details for queue tasks whose TASK_ID is 4, 5, 6 or 7, with one Properties per input
     * row that passes the ATTRIB_TO_SKIP_AUDIT criterion. AttrValue is a String for single inputs
     * and an ArrayList for multi inputs. Each list replaces any earlier entry under the same key.
     */
    public static void fillO365TaskProperties(final Hashtable result) {
        try {
            final ArrayList filledTaskList = new ArrayList();
            final Table baseTable = Table.getTable("ADSMBackgroundTaskQueue");
            final Table joinTable = Table.getTable("BackgroundTaskInputDetails");
            final Table joinTable2 = Table.getTable("BackgroundTaskMultiInputDetails");
            SelectQuery query = new SelectQueryImpl(joinTable);
            Join innerJoin = new Join(joinTable, baseTable, new String[]{"TASK_QUEUE_ID"}, new String[]{"TASK_QUEUE_ID"}, 2);
            query.addJoin(innerJoin);
            innerJoin = new Join(joinTable, joinTable2, new String[]{"TASK_INPUT_ID"}, new String[]{"TASK_INPUT_ID"}, 1);
            query.addJoin(innerJoin);
            query.addSelectColumn(new Column("ADSMBackgroundTaskQueue", "*"));
            query.addSelectColumn(new Column("BackgroundTaskInputDetails", "*"));
            query.addSelectColumn(new Column("BackgroundTaskMultiInputDetails", "*"));
            Criteria c = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_ID"), new int[]{4, 5, 6, 7}, 8);
            c = c.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), DelayedTaskUtil.ATTRIB_TO_SKIP_AUDIT, 9));
            query.setCriteria(c);
            RelationalAPI.getInstance().getSelectSQL(query);
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator itr = dataObj.getRows("ADSMBackgroundTaskQueue");
                while (itr.hasNext()) {
                    final Row queueRow = (Row) itr.next();
                    final Long delayedTaskId = (Long) queueRow.get("TASK_QUEUE_ID");
                    if (filledTaskList.contains(delayedTaskId)) {
                        continue;
                    }
                    filledTaskList.add(delayedTaskId);
                    final int taskType = (Integer) queueRow.get("TASK_ID");
                    Criteria inputCrit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), delayedTaskId, 0);
                    final Iterator inputItr = dataObj.getRows("BackgroundTaskInputDetails", inputCrit);
                    final ArrayList detailsList = new ArrayList();
                    while (inputItr.hasNext()) {
                        final Properties attribVal = new Properties();
                        final Row inputRow = (Row) inputItr.next();
                        final String curAttrib = (String) inputRow.get("ATTRIB_NAME");
                        final Boolean isMulti = (Boolean) inputRow.get("IS_MULTIPLE_VALUE");
                        if (!isMulti) {
                            String val = "";
                            final String value = (String) inputRow.get("VALUE");
                            // Only TASK_ID 5 strips an S: or B: prefix, escapes the rest, and
                            // resolves ForwardingAddress to a display name. Other task types and
                            // unprefixed values are stored raw, without escaping.
                            if (taskType == 5 && (value.startsWith("S:") || value.startsWith("B:"))) {
                                if (curAttrib.equalsIgnoreCase("ForwardingAddress")) {
                                    val = EscapeUtil.htmlEscape(O365MgmtHandler.getDisplayNameForAudit(value.substring(2)));
                                }
                                else {
                                    val = EscapeUtil.htmlEscape(value.substring(2));
                                }
                            }
                            else {
                                val = value;
                            }
                            attribVal.setProperty("AttrName", curAttrib);
                            attribVal.put("AttrValue", val);
                        }
                        else {
                            final Long taskInputId = (Long) inputRow.get("TASK_INPUT_ID");
                            final Iterator multiInputIterator = dataObj.getRows("BackgroundTaskMultiInputDetails", new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), taskInputId, 0));
                            final ArrayList ids = new ArrayList();
                            ArrayList<String> val2 = new ArrayList<String>();
                            while (multiInputIterator.hasNext()) {
                                final Row multiRow = (Row) multiInputIterator.next();
                                ids.add((String) multiRow.get("VALUE"));
                            }
                            // Multi values are kept as they are for EmailAddresses, resolved
                            // through O365TeamsMgmtUtil for teamsAndChannel, and resolved through
                            // O365MgmtHandler otherwise.
                            if (curAttrib.equalsIgnoreCase("EmailAddresses")) {
                                val2 = ids;
                            }
                            else if (curAttrib.equalsIgnoreCase("teamsAndChannel")) {
                                val2 = O365TeamsMgmtUtil.getDisplayNameForAudit(ids);
                            }
                            else {
                                val2 = O365MgmtHandler.getDisplayNameForAudit(ids);
                            }
                            attribVal.setProperty("AttrName", curAttrib);
                            attribVal.put("AttrValue", val2);
                        }
                        detailsList.add(attribVal);
                    }
                    result.put("ADSMBackGroundTaskQueue_" + delayedTaskId, detailsList);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same as the three-argument form with no bundle, so labels stay as resource keys.
     */
    public static void fillExportMbxTaskProperties(final Hashtable result, final Long loginId) {
        fillExportMbxTaskProperties(result, loginId, null);
    }
    
    /**
     * Builds details for queue tasks whose TASK_ID is 3. Only HOME_MDB and filePath inputs are
     * kept, relabelled through the parallel arrays exportColkeys and exportColVal, and a
     * created-on entry from the queue's QUEUED_TIME follows them. Labels are translated only when
     * rb is given, and each list replaces any earlier entry under the same key.
     */
    public static void fillExportMbxTaskProperties(final Hashtable result, final Long loginId, final AdventNetResourceBundle rb) {
        try {
            final ArrayList filledTaskIdList = new ArrayList();
            final String[] exportColkeys = { "HOME_MDB", "filePath" };
            // exportColVal has one more entry than exportColkeys. Indexes 0 and 1 pair with the
            // two input names (filePath at index 1 takes the file_path key), and index 2 is the
            // created-on label added after the inputs.
            final String[] exportColVal = { "admp.mgmt.user_mgmt.cre_single_user.text.home_mdb", "admp.admin.export_mailbox.file_path", "admp.admin.export_mailbox.created_on" };
            final List colKeysList = Arrays.asList(exportColkeys);
            final Table baseTable = Table.getTable("ADSMBackgroundTaskQueue");
            final Table joinTable = Table.getTable("BackgroundTaskInputDetails");
            final Table joinTable2 = Table.getTable("BackgroundTaskMultiInputDetails");
            SelectQuery query = new SelectQueryImpl(joinTable);
            Join innerJoin = new Join(joinTable, baseTable, new String[] { "TASK_QUEUE_ID" }, new String[] { "TASK_QUEUE_ID" }, 2);
            query.addJoin(innerJoin);
            innerJoin = new Join(joinTable, joinTable2, new String[] { "TASK_INPUT_ID" }, new String[] { "TASK_INPUT_ID" }, 1);
            query.addJoin(innerJoin);
            query.addSelectColumn(new Column("ADSMBackgroundTaskQueue", "*"));
            query.addSelectColumn(new Column("BackgroundTaskInputDetails", "*"));
            query.addSelectColumn(new Column("BackgroundTaskMultiInputDetails", "*"));
            Criteria c = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_ID"), Integer.valueOf(3), 0);
            query.setCriteria(c);
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator itr = dataObj.getRows("ADSMBackgroundTaskQueue");
                while (itr.hasNext()) {
                    final Row queueRow = (Row) itr.next();
                    final Long delayedTaskId = (Long) queueRow.get("TASK_QUEUE_ID");
                    if (filledTaskIdList.contains(delayedTaskId)) {
                        continue;
                    }
                    filledTaskIdList.add(delayedTaskId);
                    final Long queuedTime = (Long) queueRow.get("QUEUED_TIME");
                    Criteria inputCrit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), delayedTaskId, 0);
                    final Iterator inputItr = dataObj.getRows("BackgroundTaskInputDetails", inputCrit);
                    final ArrayList detailsList = new ArrayList();
                    while (inputItr.hasNext()) {
                        final Properties attribVal = new Properties();
                        final Row inputRow = (Row) inputItr.next();
                        String curAttrib = (String) inputRow.get("ATTRIB_NAME");
                        final String value = (String) inputRow.get("VALUE");
                        if (colKeysList.contains(curAttrib)) {
                            curAttrib = exportColVal[colKeysList.indexOf(curAttrib)];
                            if (rb != null) {
                                curAttrib = rb.getString(curAttrib);
                            }
                            attribVal.setProperty("AttrName", curAttrib);
                            attribVal.put("AttrValue", value);
                            detailsList.add(attribVal);
                        }
                    }
                    final Properties attribVal = new Properties();
                    if (rb != null) {
                        attribVal.setProperty("AttrName", rb.getString(exportColVal[2]));
                    }
                    else {
                        attribVal.setProperty("AttrName", exportColVal[2]);
                    }
                    // The display format is the login's date format and time format joined by a
                    // space; QUEUED_TIME is converted with it and then formatted back into text.
                    final Hashtable props = DateTimeUtil.getDateTimeFormats(loginId);
                    final String format = props.get("dateFormat") + " " + props.get("timeFormat");
                    final Date dateToformat = DateTimeUtil.getDateFromLong(format, queuedTime, loginId);
                    final String queuedDate = String.valueOf(new SimpleDateFormat(format).format(dateToformat));
                    attribVal.put("AttrValue", queuedDate);
                    detailsList.add(attribVal);
                    result.put("ADSMBackGroundTaskQueue_" + delayedTaskId, detailsList);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds criteria for the queue part of the report, to be ANDed with the OBJECT_NAME join in
     * getRowsForDelayedTaskReport. Status, queue id and the non-admin LOGIN_ID come first, then
     * search matches on domain, action, source action, login id and the input VALUE. Unlike
     * getCriteria, the status value is used unchanged. Example: filter "4", queue id -1, an admin
     * caller and an empty search give STATUS 4 alone; with nothing set the result is null.
     */
    public static Criteria getCriteriaForReport(final JSONObject searchObj, final String filterVal, final Long delayedTaskQueueId, final Long loginId) {
        Criteria criteria = null;
        try {
            Integer statusValue = -1;
            if (!filterVal.equals("") && filterVal != null) {
                statusValue = Integer.valueOf(filterVal);
            }
            if (statusValue != -1) {
                criteria = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "STATUS"), statusValue, 0);
            }
            if (delayedTaskQueueId != -1L) {
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), delayedTaskQueueId, 0));
                }
                else {
                    criteria = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), delayedTaskQueueId, 0);
                }
            }
            if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "LOGIN_ID"), loginId, 0));
                }
                else {
                    criteria = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "LOGIN_ID"), loginId, 0);
                }
            }
            Criteria searchcrit = null;
            if (searchObj.has("DOMAIN_NAME")) {
                final String value = searchObj.getString("DOMAIN_NAME");
                if (!value.equals("")) {
                    searchcrit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "DOMAIN_NAME"), value, 0);
                }
            }
            if (searchObj.has("ACTION_NAME")) {
                final String value = searchObj.getString("ACTION_NAME");
                if (value != null && !value.equals("")) {
                    if (searchcrit == null) {
                        searchcrit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "ACTION_NAME"), value, 0);
                    }
                    else {
                        searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "ACTION_NAME"), value, 0));
                    }
                }
            }
            if (searchObj.has("SOURCE_ACTION")) {
                final String value = searchObj.getString("SOURCE_ACTION");
                if (value != null && !value.equals("")) {
                    if (searchcrit == null) {
                        searchcrit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "SOURCE_ACTION"), value, 0);
                    }
                    else {
                        searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "SOURCE_ACTION"), value, 0));
                    }
                }
            }
            if (searchObj.has("LOGIN_ID")) {
                final String loginid = searchObj.getString("LOGIN_ID");
                if (loginid != null && !loginid.equals("")) {
                    final Long value2 = Long.parseLong(loginid);
                    final Long[] LoginIDArray = new Long[1];
                    LoginIDArray[0] = value2;
                    if (searchcrit == null) {
                        searchcrit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "LOGIN_ID"), LoginIDArray, 8);
                    }
                    else {
                        searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "LOGIN_ID"), LoginIDArray, 8));
                    }
                }
            }
            if (searchObj.has("OBJECT_NAME")) {
                final String value = searchObj.getString("OBJECT_NAME");
                if (!value.equals("") && value != null) {
                    if (searchcrit == null) {
                        searchcrit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "VALUE"), "*" + value + "*", 2);
                    }
                    else {
                        searchcrit = searchcrit.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "VALUE"), "*" + value + "*", 2));
                    }
                }
            }
            if (searchcrit != null) {
                if (criteria == null) {
                    criteria = searchcrit;
                }
                else {
                    criteria = criteria.and(searchcrit);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }
    
    /**
     * Loads mailbox export rows for reports and column filters, optionally joined to AaaLogin. The
     * filters are the caller's own LOGIN_ID for non-admins, a status shifted by one, a REQUEST_ID
     * of -1 for any specific queue id, and search properties read from reqParams' searchProp. The
     * row count is added to totalCount before columns are added. Returns null when nothing matches
     * or on failure.
     */
    public static DataObject getExchangeMailBoxDO(final Integer startIndex, final Integer range, final Long delayedTaskQueueId, final Boolean ascending, final String sortColumn, final Integer statusValue, final Long loginId, final AdventNetResourceBundle rb, final JSONObject reqParams, final Boolean isForColumnFilter, final AtomicInteger totalCount) {
        try {
            final Integer statusVal = 1;
            final Table baseTable = Table.getTable("ADSMExchangeExportStatus");
            SelectQuery query = new SelectQueryImpl(baseTable);
            if (isForColumnFilter) {
                final Table joinTable = Table.getTable("AaaLogin");
                final Join innerJoin = new Join(baseTable, joinTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
                query.addJoin(innerJoin);
            }
            Criteria criteria = null;
            if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                criteria = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "LOGIN_ID"), loginId, 0);
            }
            // -1 and 4 add no status filter. Other values are shifted by statusVal, so filter 0
            // (completed) matches stored 1 and filter 3 matches stored 4.
            if (statusValue != -1 && statusValue != 4) {
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMExchangeExportStatus", "STATUS"), Integer.valueOf(statusValue + statusVal), 0));
                }
                else {
                    criteria = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "STATUS"), Integer.valueOf(statusValue + statusVal), 0);
                }
            }
            if (delayedTaskQueueId != -1L) {
                // a specific queue id only matches background tasks, so no export row may match
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("ADSMExchangeExportStatus", "REQUEST_ID"), Long.valueOf(-1L), 0));
                }
                else {
                    criteria = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "REQUEST_ID"), Long.valueOf(-1L), 0);
                }
            }
            Criteria searchcrit = null;
            if (reqParams.has("searchProp")) {
                final JSONObject searchObj = reqParams.getJSONObject("searchProp");
                if (searchObj.has("DOMAIN_NAME")) {
                    final String value = searchObj.getString("DOMAIN_NAME");
                    if (!value.equals("")) {
                        searchcrit = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "DOMAIN_NAME"), value, 0);
                    }
                }
                if (searchObj.has("LOGIN_ID")) {
                    final String loginid = searchObj.getString("LOGIN_ID");
                    if (loginid != null && !loginid.equals("")) {
                        final Long value2 = Long.parseLong(loginid);
                        final Long[] LoginIDArray = new Long[1];
                        LoginIDArray[0] = value2;
                        if (searchcrit == null) {
                            searchcrit = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "LOGIN_ID"), LoginIDArray, 8);
                        }
                        else {
                            searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMExchangeExportStatus", "LOGIN_ID"), LoginIDArray, 8));
                        }
                    }
                }
                if (searchObj.has("OBJECT_NAME")) {
                    final String value = searchObj.getString("OBJECT_NAME");
                    if (!value.equals("") && value != null) {
                        if (searchcrit == null) {
                            searchcrit = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "DISTINGUISHED_NAME"), "*" + value + "*", 2);
                        }
                        else {
                            searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMExchangeExportStatus", "DISTINGUISHED_NAME"), "*" + value + "*", 2));
                        }
                    }
                }
                if (searchObj.has("ACTION_NAME")) {
                    final String value = searchObj.getString("ACTION_NAME");
                    if (!value.equals("") && value != null) {
                        if (searchcrit == null) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case,
                            // so that text matches disable-policy rows and any other text matches
                            // the remaining rows.
                            searchcrit = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "IS_DISABLE_POLICY"), Boolean.valueOf(Boolean.parseBoolean(value)), 0);
                        }
                        else {
                            searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMExchangeExportStatus", "IS_DISABLE_POLICY"), Boolean.valueOf(Boolean.parseBoolean(value)), 0));
                        }
                    }
                }
            }
            // Search matches are ANDed after the login, status and queue-id parts.
            if (criteria != null) {
                criteria = criteria.and(searchcrit);
            }
            else {
                criteria = searchcrit;
            }
            query.setCriteria(criteria);
            // Counted before the select columns are added, because getSQCount adds its own COUNT
            // column to a clone.
            final int count = getSQCount(query, "ADSMExchangeExportStatus", "REQUEST_ID");
            totalCount.addAndGet(count);
            query.addSelectColumn(Column.getColumn("ADSMExchangeExportStatus", "*"));
            if (isForColumnFilter) {
                query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            }
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj == null || dataObj.isEmpty()) {
                return null;
            }
            return dataObj;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Loads DelayedTasks rows with their type and status rows for reports and column filters. The
     * filters are a renumbered status, a specific DELAYED_TASK_ID, the caller's LOGIN_ID for
     * non-admins, and the search properties. The count is added to totalCount before columns are
     * added. Returns null when nothing matches or on failure.
     */
    public static DataObject getO365DelayedTasksDO(final Integer startIndex, final Integer range, final Long delayedTaskQueueId, final Boolean ascending, final String sortColumn, Integer statusValue, final Long loginId, final AdventNetResourceBundle rb, final JSONObject reqParams, final Boolean isForColumnFilter, final AtomicInteger totalCount) {
        try {
            final Table baseTable = Table.getTable("DelayedTasks");
            final Table joinTable = Table.getTable("DelayedTaskType");
            final Table joinTable2 = Table.getTable("DelayedTaskStatusDetails");
            Join innerJoin = new Join(baseTable, joinTable, new String[]{"TASK_TYPE_ID"}, new String[]{"TASK_TYPE_ID"}, 2);
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(innerJoin);
            innerJoin = new Join(baseTable, joinTable2, new String[]{"DELAYED_TASK_ID"}, new String[]{"DELAYED_TASK_ID"}, 2);
            query.addJoin(innerJoin);
            Criteria criteria = null;
            if (!statusValue.equals(new Integer(-1))) {
                // map the filter's status value to the DelayedTaskStatusDetails status
                if (statusValue.equals(new Integer(0))) {
                    statusValue = 1;
                }
                else if (statusValue.equals(new Integer(1))) {
                    statusValue = 3;
                }
                else if (statusValue.equals(new Integer(3))) {
                    statusValue = 2;
                }
                else if (statusValue.equals(new Integer(2))) {
                    statusValue = 0;
                }
                // Example: filter 3 (suspended) matches stored status 2, which o365StatusValues
                // also reads as suspended.
                criteria = new Criteria(Column.getColumn("DelayedTaskStatusDetails", "STATUS"), statusValue, 0);
            }
            if (delayedTaskQueueId != -1L) {
                if (criteria != null) {
                    criteria = criteria.and(new Criteria(Column.getColumn("DelayedTasks", "DELAYED_TASK_ID"), delayedTaskQueueId, 0));
                }
                else {
                    criteria = new Criteria(Column.getColumn("DelayedTasks", "DELAYED_TASK_ID"), delayedTaskQueueId, 0);
                }
            }
            Criteria loginIdCriteria = null;
            if (loginId != CommonUtil.ADMIN_LOGIN_ID) {
                loginIdCriteria = new Criteria(Column.getColumn("DelayedTasks", "LOGIN_ID"), loginId, 0);
            }
            if (criteria != null) {
                criteria = criteria.and(loginIdCriteria);
            }
            else {
                criteria = loginIdCriteria;
            }
            Criteria searchcrit = null;
            if (reqParams.has("searchProp")) {
                final JSONObject searchObj = reqParams.getJSONObject("searchProp");
                if (searchObj.has("DOMAIN_NAME")) {
                    final String value = searchObj.getString("DOMAIN_NAME");
                    if (!value.equals("")) {
                        searchcrit = new Criteria(Column.getColumn("DelayedTasks", "DOMAIN_NAME"), value, 0);
                    }
                }
                if (searchObj.has("ACTION_NAME")) {
                    final String value = searchObj.getString("ACTION_NAME");
                    if (value != null && !value.equals("")) {
                        // An ACTION_NAME search applies only when the text contains a digit, and
                        // the text is then parsed as an ACTION_ID. Text such as "a1" throws while
                        // parsing and the method returns null; text with no digit adds no filter.
                        if (value.matches(".*\\d.*")) {
                            if (searchcrit == null) {
                                searchcrit = new Criteria(Column.getColumn("DelayedTaskType", "ACTION_ID"), Integer.valueOf(Integer.parseInt(value)), 0);
                            }
                            else {
                                searchcrit = searchcrit.and(new Criteria(Column.getColumn("DelayedTaskType", "ACTION_ID"), Integer.valueOf(Integer.parseInt(value)), 0));
                            }
                        }
                    }
                }
                if (searchObj.has("SOURCE_ACTION")) {
                    final String value = searchObj.getString("SOURCE_ACTION");
                    if (value != null && !value.equals("")) {
                        if (searchcrit == null) {
                            searchcrit = new Criteria(Column.getColumn("DelayedTasks", "SOURCE_ACTION"), value, 0);
                        }
                        else {
                            searchcrit = searchcrit.and(new Criteria(Column.getColumn("DelayedTasks", "SOURCE_ACTION"), value, 0));
                        }
                    }
                }
                if (searchObj.has("LOGIN_ID")) {
                    final String loginid = searchObj.getString("LOGIN_ID");
                    if (loginid != null && !loginid.equals("")) {
                        final Long value2 = Long.parseLong(loginid);
                        final Long[] LoginIDArray = new Long[1];
                        LoginIDArray[0] = value2;
                        if (searchcrit == null) {
                            searchcrit = new Criteria(Column.getColumn("DelayedTasks", "LOGIN_ID"), LoginIDArray, 8);
                        }
                        else {
                            searchcrit = searchcrit.and(new Criteria(Column.getColumn("DelayedTasks", "LOGIN_ID"), LoginIDArray, 8));
                        }
                    }
                }
                if (searchObj.has("OBJECT_NAME")) {
                    final String value = searchObj.getString("OBJECT_NAME");
                    if (!value.equals("") && value != null) {
                        if (searchcrit == null) {
                            searchcrit = new Criteria(Column.getColumn("DelayedTasks", "OBJECT_NAME"), "*" + value + "*", 2);
                        }
                        else {
                            searchcrit = searchcrit.and(new Criteria(Column.getColumn("DelayedTasks", "OBJECT_NAME"), "*" + value + "*", 2));
                        }
                    }
                }
            }
            if (criteria != null) {
                criteria = criteria.and(searchcrit);
            }
            else {
                criteria = searchcrit;
            }
            query.setCriteria(criteria);
            final int count = getSQCount(query, "DelayedTasks", "TASK_TYPE_ID");
            totalCount.addAndGet(count);
            query.addSelectColumn(Column.getColumn("DelayedTasks", "*"));
            query.addSelectColumn(Column.getColumn("DelayedTaskType", "*"));
            query.addSelectColumn(Column.getColumn("DelayedTaskStatusDetails", "*"));
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj == null || dataObj.isEmpty()) {
                return null;
            }
            return dataObj;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Counts the rows a query would return: a clone gets a COUNT over tableName.columnName, so the
     * caller's query is left unchanged. Callers must call it before adding their own select
     * columns so that the clone selects only the count. The value is read from column 1 of the
     * result; 0 comes back when the query fails, and the connection is closed either way.
     */
    public static int getSQCount(final SelectQuery sq, final String tableName, final String columnName) {
        int count = 0;
        DataSet ds = null;
        Connection connection = null;
        try {
            final SelectQuery countQuery = (SelectQuery) sq.clone();
            countQuery.addSelectColumn(Column.getColumn(tableName, columnName).count());
            connection = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(countQuery, connection);
            while (ds.next()) {
                count = (Integer) ds.getValue(1);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(ds, connection);
        }
        return count;
    }
    
    /**
     * Loads DelayedTaskType rows joined to their ADMPActionDetails rows and to DelayedTasks,
     * limited to the caller's tasks for non-admins. Returns null when empty or on failure.
     */
    public static DataObject getO365ActionNamesDO(final Long loginId) {
        try {
            final Table baseTable = Table.getTable("DelayedTaskType");
            final Table joinTable = Table.getTable("ADMPActionDetails");
            final Table joinTable2 = Table.getTable("DelayedTasks");
            Join innerJoin = new Join(baseTable, joinTable, new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2);
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(innerJoin);
            innerJoin = new Join(baseTable, joinTable2, new String[]{"TASK_TYPE_ID"}, new String[]{"TASK_TYPE_ID"}, 2);
            query.addJoin(innerJoin);
            query.addSelectColumn(new Column("ADMPActionDetails", "*"));
            query.addSelectColumn(new Column("DelayedTaskType", "*"));
            if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                query.setCriteria(new Criteria(Column.getColumn("DelayedTasks", "LOGIN_ID"), loginId, 0));
            }
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj == null || dataObj.isEmpty()) {
                return null;
            }
            return dataObj;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Maps each TASK_TYPE_ID to the ACTION_NAME of its action through getO365ActionNamesDO. Each
     * type needs a matching ADMPActionDetails row; otherwise next() throws, the loop ends, and the
     * map holds only the types read before that point.
     */
    public static Hashtable getO365ActionNames(final Long loginId) {
        final Hashtable actionNames = new Hashtable();
        try {
            final DataObject dataObj = getO365ActionNamesDO(loginId);
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator it = dataObj.getRows("DelayedTaskType");
                while (it.hasNext()) {
                    final Row r = (Row) it.next();
                    final Long actionId = (Long) r.get("ACTION_ID");
                    final Long taskTypeId = (Long) r.get("TASK_TYPE_ID");
                    final Iterator it2 = dataObj.getRows("ADMPActionDetails", new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), actionId, 0));
                    final Row r2 = (Row) it2.next();
                    final String actionName = (String) r2.get("ACTION_NAME");
                    actionNames.put(taskTypeId, actionName);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return actionNames;
    }
    
    /**
     * Counts export rows by walking the iterator; null or empty input gives 0, as does a failure.
     */
    public static Integer getCountOfExchangeExports(final DataObject dataObj) {
        try {
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator it = dataObj.getRows("ADSMExchangeExportStatus");
                Integer count = 0;
                while (it.hasNext()) {
                    ++count;
                    it.next();
                }
                return count;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Collects the distinct action keys of export rows from IS_DISABLE_POLICY and stops once both
     * keys have been found, since only two keys can occur.
     */
    public static ArrayList getExchangeExportActionNames(final DataObject dataObj) {
        final ArrayList actionNames = new ArrayList();
        try {
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator it = dataObj.getRows("ADSMExchangeExportStatus");
                while (it.hasNext()) {
                    final Row r = (Row) it.next();
                    String actionName = "admp.admin.custom_settgs.del_policy.sub_heading";
                    if ((Boolean) r.get("IS_DISABLE_POLICY")) {
                        actionName = "admp.admin.custom_settgs.dis_policy.sub_heading";
                    }
                    if (!actionNames.contains(actionName)) {
                        actionNames.add(actionName);
                    }
                    if (actionNames.size() == 2) {
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return actionNames;
    }
    
    /**
     * Maps ACTION_ID to ACTION_NAME for every ADMPActionDetails row; null or empty input gives an
     * empty map.
     */
    public static Hashtable getO365ActionNamesForTasks(final DataObject dataObj) {
        final Hashtable actionNames = new Hashtable();
        try {
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator it = dataObj.getRows("ADMPActionDetails");
                while (it.hasNext()) {
                    final Row r = (Row) it.next();
                    final Long actionId = (Long) r.get("ACTION_ID");
                    final String actionName = (String) r.get("ACTION_NAME");
                    actionNames.put(actionId, actionName);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return actionNames;
    }
    
    /**
     * Loads the AaaLogin rows of logins that own DelayedTasks, limited to the caller for
     * non-admins, for use by getCreatedList. Returns null when empty or on failure.
     */
    public static DataObject getO365CreatedDO(final Long loginId) {
        try {
            final Table baseTable = Table.getTable("DelayedTasks");
            final Table joinTable = Table.getTable("AaaLogin");
            final Join innerJoin = new Join(baseTable, joinTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
            final SelectQuery query = new SelectQueryImpl(baseTable);
            query.addJoin(innerJoin);
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                query.setCriteria(new Criteria(Column.getColumn("DelayedTasks", "LOGIN_ID"), loginId, 0));
            }
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj == null || dataObj.isEmpty()) {
                return null;
            }
            return dataObj;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns true when the login owns at least one queue row. There is no admin case here, so the
     * admin is checked only against its own rows.
     */
    public static boolean hasBGTask(final Long loginId) {
        boolean returnValue = false;
        try {
            final Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "LOGIN_ID"), loginId, 0);
            final DataObject dObj = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);
            if (dObj != null && !dObj.isEmpty()) {
                returnValue = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }
    
    /**
     * Appends an error code to the task's ERROR_CODE_LIST input, a JSON array stored as text, and
     * creates the row with the first code when none exists. If the stored text already contains
     * the code, nothing is written. Stored text that is not valid JSON is printed and replaced by
     * an array holding only the new code. The query result must not be null.
     */
    public static void updateErrorCode(final Long delayedTaskId, final int errorCode) {
        try {
            final Table inputTable = Table.getTable("BackgroundTaskInputDetails");
            final SelectQuery sq = new SelectQueryImpl(inputTable);
            Criteria crit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), delayedTaskId, 0);
            crit = crit.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), "ERROR_CODE_LIST", 0));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("BackgroundTaskInputDetails", "*"));
            DataObject dObj = CommonUtil.getPersistence().get(sq);
            JSONArray errorArray = new JSONArray();
            if (dObj.isEmpty()) {
                errorArray.put(errorCode);
                dObj = CommonUtil.getPersistence().constructDataObject();
                final Row r = new Row("BackgroundTaskInputDetails");
                r.set("TASK_QUEUE_ID", delayedTaskId);
                r.set("ATTRIB_NAME", "ERROR_CODE_LIST");
                r.set("VALUE", errorArray.toString());
                r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
                dObj.addRow(r);
            }
            else {
                final Row r = dObj.getFirstRow("BackgroundTaskInputDetails");
                final String errorStr = (String) r.get("VALUE");
                if (errorStr.indexOf(String.valueOf(errorCode)) != -1) {
                    return;
                }
                try {
                    errorArray = new JSONArray(errorStr);
                }
                catch (JSONException jex) {
                    jex.printStackTrace();
                }
                errorArray.put(errorCode);
                r.set("VALUE", errorArray.toString());
                dObj.updateRow(r);
            }
            CommonUtil.getPersistence().update(dObj);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the task's retry time in its RETRY_TIME input, creating the row when it is missing
     * and overwriting it otherwise; getLastRetryTime reads it back.
     */
    public static void updateRetryTime(final Long delayedTaskId, final long retryTime) {
        try {
            final Table inputTable = Table.getTable("BackgroundTaskInputDetails");
            final SelectQuery sq = new SelectQueryImpl(inputTable);
            Criteria crit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), delayedTaskId, 0);
            crit = crit.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), "RETRY_TIME", 0));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("BackgroundTaskInputDetails", "*"));
            DataObject dObj = CommonUtil.getPersistence().get(sq);
            if (dObj.isEmpty()) {
                dObj = CommonUtil.getPersistence().constructDataObject();
                final Row r = new Row("BackgroundTaskInputDetails");
                r.set("TASK_QUEUE_ID", delayedTaskId);
                r.set("ATTRIB_NAME", "RETRY_TIME");
                r.set("VALUE", String.valueOf(retryTime));
                r.set("IS_MULTIPLE_VALUE", Boolean.FALSE);
                dObj.addRow(r);
            }
            else {
                final Row r = dObj.getFirstRow("BackgroundTaskInputDetails");
                r.set("VALUE", Long.valueOf(retryTime));
                dObj.updateRow(r);
            }
            CommonUtil.getPersistence().update(dObj);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the stored RETRY_TIME as a long, or 0 when there is no row or reading fails.
     */
    public static long getLastRetryTime(final Long delayedTaskId) {
        long retryTime = 0L;
        try {
            final Table inputTable = Table.getTable("BackgroundTaskInputDetails");
            final SelectQuery sq = new SelectQueryImpl(inputTable);
            Criteria crit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), delayedTaskId, 0);
            crit = crit.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), "RETRY_TIME", 0));
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("BackgroundTaskInputDetails", "*"));
            final DataObject dObj = CommonUtil.getPersistence().get(sq);
            if (!dObj.isEmpty()) {
                final Row r = dObj.getFirstRow("BackgroundTaskInputDetails");
                retryTime = Long.parseLong((String) r.get("VALUE"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return retryTime;
    }
    
    /**
     * Builds the list view's column metadata: an unsortable actions column at 10% comes first,
     * then the login's configured view columns, which share the remaining 90% equally by integer
     * division. Example: 7 columns give 90/7 = 12, so each is "12%". Filter columns get
     * SHOW_SEARCH and SEARCH_VALUES drawn from all three stores. An empty view list divides by
     * zero and returns an empty array.
     */
    public static JSONArray getDelayedTaskColumns(final AdventNetResourceBundle rb, final Long loginId) {
        final JSONArray delayedTaskCols = new JSONArray();
        try {
            // The login's custom view is used when one exists; otherwise the default view for
            // BackgroundTaskDetails is used.
            Long cvId = ColumnConfiguration.getCVId("BackgroundTaskDetails", loginId);
            if (cvId == null) {
                cvId = ColumnConfiguration.getDefaultCvId("BackgroundTaskDetails");
            }
            final ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId.longValue());
            final int colWidth = 90 / viewColumnList.size();
            final String ColWidth = "" + colWidth + "%";
            final DataObject dataObj = getColumnFilterDO("ADSMBackgroundTaskQueue", loginId, rb);
            // Export and O365 rows are loaded once, with no search and no status filter, to build
            // the filter options below.
            final DataObject exchangeExportDO = getExchangeMailBoxDO(0, 0, -1L, false, null, -1, loginId, rb, new JSONObject(), true, new AtomicInteger());
            final DataObject o365DelayedTaskDO = getO365DelayedTasksDO(0, 0, -1L, false, null, -1, loginId, rb, new JSONObject(), true, new AtomicInteger());
            final JSONObject col = new JSONObject();
            col.put("columnName", "actions");
            col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_actions"));
            col.put("IS_SORT", false);
            col.put("colWidth", "10%");
            delayedTaskCols.put(col);
            for (int i = 0; i < viewColumnList.size(); ++i) {
                final HashMap columnProp = (HashMap) viewColumnList.get(i);
                final JSONObject col2 = new JSONObject();
                final String columnName = (String) columnProp.get("COLUMN_NAME");
                col2.put("columnName", columnName);
                col2.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
                if (columnName.equals("STATUS")) {
                    col2.put("statusPercentageCol", true);
                }
                if (columnName.equals("OBJECT_PROPERTIES")) {
                    col2.put("isLinkCol", true);
                    col2.put("linkText", rb.getString("admp.mgmt.common.text.details"));
                }
                if (columnName.equals("OBJECT_NAME")) {
                    col2.put("SHOW_SEARCH", true);
                }
                // ACTION_NAME options are the queue action keys after a blank entry, then one
                // entry per export action key, then the O365 action names this login can see, each
                // labelled through rb.
                if (columnName.equals("ACTION_NAME")) {
                    col2.put("SHOW_SEARCH", true);
                    final ArrayList actionNames = getActionNames(dataObj, "ACTION_NAME", rb, "ADSMBackgroundTaskQueue");
                    final JSONArray showSearch = showSearchJsonArray(actionNames, rb);
                    final ArrayList actionNamesOfExchangeExports = getExchangeExportActionNames(exchangeExportDO);
                    for (int i2 = 0; i2 < actionNamesOfExchangeExports.size(); ++i2) {
                        final JSONObject searchObj = new JSONObject();
                        // Value becomes the del_policy key when the entry is that key and the
                        // dis_policy key otherwise, so it always equals the entry itself.
                        String Value = "admp.admin.custom_settgs.dis_policy.sub_heading";
                        if (((String) actionNamesOfExchangeExports.get(i2)).equals("admp.admin.custom_settgs.del_policy.sub_heading")) {
                            Value = "admp.admin.custom_settgs.del_policy.sub_heading";
                        }
                        searchObj.put("value", Value);
                        searchObj.put("label", rb.getString((String) actionNamesOfExchangeExports.get(i2)));
                        showSearch.put(searchObj);
                    }
                    final Hashtable actionNamesOfO365DelayedTasks = getO365ActionNamesForTasks(getO365ActionNamesDO(loginId));
                    final Enumeration e = actionNamesOfO365DelayedTasks.keys();
                    while (e.hasMoreElements()) {
                        final JSONObject searchObj2 = new JSONObject();
                        final Long actionId = (Long) e.nextElement();
                        searchObj2.put("value", (String) actionNamesOfO365DelayedTasks.get(actionId));
                        searchObj2.put("label", rb.getString((String) actionNamesOfO365DelayedTasks.get(actionId)));
                        showSearch.put(searchObj2);
                    }
                    col2.put("SEARCH_VALUES", showSearch);
                }
                if (columnName.equals("SOURCE_ACTION")) {
                    col2.put("SHOW_SEARCH", true);
                    final ArrayList sourceActionNames = getActionNames(dataObj, "SOURCE_ACTION", rb, "ADSMBackgroundTaskQueue");
                    JSONObject showSearchObj = new JSONObject();
                    final JSONArray showSearch2 = showSearchJsonArray(sourceActionNames, rb);
                    final Integer count = getCountOfExchangeExports(exchangeExportDO);
                    // The export source option is added only when export rows exist. Its value is
                    // the translated text, which getDelayedTaskList's post-filter accepts because
                    // it compares search text with both the raw and the translated value.
                    if (count != 0) {
                        showSearchObj.put("value", rb.getString("admp.delayedtask.exchange_exports"));
                        showSearchObj.put("label", rb.getString("admp.delayedtask.exchange_exports"));
                        showSearch2.put(showSearchObj);
                    }
                    final ArrayList o365SourceActions = getActionNames(o365DelayedTaskDO, "SOURCE_ACTION", rb, "DelayedTasks");
                    for (int index = 0; index < o365SourceActions.size(); ++index) {
                        showSearchObj = new JSONObject();
                        showSearchObj.put("value", o365SourceActions.get(index));
                        showSearchObj.put("label", rb.getString((String) o365SourceActions.get(index)));
                        showSearch2.put(showSearchObj);
                    }
                    col2.put("SEARCH_VALUES", showSearch2);
                }
                if (columnName.equals("DOMAIN_NAME")) {
                    col2.put("SHOW_SEARCH", true);
                    final ArrayList DomainList = getActionNames(dataObj, "DOMAIN_NAME", rb, "ADSMBackgroundTaskQueue");
                    col2.put("SEARCH_VALUES", showSearchJsonArray(DomainList, rb));
                }
                // Creator options merge logins from the queue, the exports and the O365 tasks,
                // keyed by id string. The first source wins for an id, and labels are
                // DOMAINNAME\NAME passed through rb.
                if (columnName.equals("LOGIN_ID")) {
                    final Hashtable createdList = new Hashtable();
                    col2.put("SHOW_SEARCH", true);
                    JSONArray showSearch3 = new JSONArray();
                    JSONObject searchObj2 = new JSONObject();
                    searchObj2.put("value", "");
                    searchObj2.put("label", rb.getString("admp.mgmt.user_mgmt.common.input.select_attribute"));
                    showSearch3.put(searchObj2);
                    getCreatedList(dataObj, rb, createdList);
                    getCreatedList(exchangeExportDO, rb, createdList);
                    getCreatedList(getO365CreatedDO(loginId), rb, createdList);
                    final Enumeration e2 = createdList.keys();
                    while (e2.hasMoreElements()) {
                        searchObj2 = new JSONObject();
                        final String loginIdVal = (String) e2.nextElement();
                        searchObj2.put("value", loginIdVal);
                        searchObj2.put("label", rb.getString((String) createdList.get(loginIdVal)));
                        showSearch3.put(searchObj2);
                    }
                    col2.put("SEARCH_VALUES", showSearch3);
                }
                // IS_SORT comes from the view configuration, and the width is the share computed
                // above.
                col2.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
                col2.put("colWidth", ColWidth);
                delayedTaskCols.put(col2);
            }
        }
        catch (Exception e3) {
            e3.printStackTrace();
        }
        return delayedTaskCols;
    }
    
    /**
     * Returns filter options: first a blank value labelled with the select prompt, then each list
     * entry as a value with its translated label.
     */
    public static JSONArray showSearchJsonArray(final ArrayList ListDetails, final AdventNetResourceBundle rb) {
        final JSONArray showSearch = new JSONArray();
        try {
            JSONObject searchObj = new JSONObject();
            searchObj.put("value", "");
            searchObj.put("label", rb.getString("admp.mgmt.user_mgmt.common.input.select_attribute"));
            showSearch.put(searchObj);
            for (int index = 0; index < ListDetails.size(); ++index) {
                searchObj = new JSONObject();
                searchObj.put("value", ListDetails.get(index));
                searchObj.put("label", rb.getString((String) ListDetails.get(index)));
                showSearch.put(searchObj);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return showSearch;
    }
    
    /**
     * Applies delete, retry, resume or stop to the selected list rows and reports a status of
     * success, warning or error with a translated statusMessage. Ids prefixed DelayedTasks_ or
     * ADSMExchangeExportStatus_ are routed to those tables and can only be deleted; every other id
     * must be a numeric String and is treated as a queue id. Non-admins touch only their own rows.
     * taskListSize counts only queue ids, so warnings and errors refer to queue tasks.
     */
    public static JSONObject updateDelayedTaskAction(final ArrayList selectedAllTaskIds, final String operation, final AdventNetResourceBundle rb, final Long loginId) {
        final JSONObject responseObj = new JSONObject();
        try {
            String status = "success";
            responseObj.put("statusMessage", rb.getString("admp.delayedtask.common.status_msg_success"));
            String message = "";
            final ArrayList selectedTaskIds = new ArrayList();
            final ArrayList selectedDelayedTasksID = new ArrayList();
            final ArrayList selectedADSMExchangeExportStatus = new ArrayList();
            for (final Object selectedTaskId : selectedAllTaskIds) {
                if (selectedTaskId.toString().startsWith("DelayedTasks_")) {
                    selectedDelayedTasksID.add(selectedTaskId.toString().replace("DelayedTasks_", ""));
                }
                else if (selectedTaskId.toString().startsWith("ADSMExchangeExportStatus_")) {
                    selectedADSMExchangeExportStatus.add(selectedTaskId.toString().replace("ADSMExchangeExportStatus_", ""));
                }
                else {
                    // The cast requires the id to be a String. Long.valueOf throws on non-numeric
                    // text, and the catch then reports a generic error.
                    selectedTaskIds.add(Long.valueOf((String) selectedTaskId));
                }
            }
            final Integer taskListSize = selectedTaskIds.size();
            // Running queue tasks (STATUS 1) are taken out of the delete set. Example: three queue
            // ids with one running leave two to delete and give a warning, while a single running
            // id gives an error. Export and O365 rows are deleted whatever their status.
            if (operation.equalsIgnoreCase("delete")) {
                final ArrayList runningTask = new ArrayList();
                Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), selectedTaskIds.toArray(), 8);
                crit = crit.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "STATUS"), Integer.valueOf(1), 0));
                final DataObject dataObject = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);
                if (!dataObject.isEmpty()) {
                    final Iterator iter = dataObject.getRows("ADSMBackgroundTaskQueue");
                    while (iter.hasNext()) {
                        final Row r = (Row) iter.next();
                        final Long taskId = (Long) r.get("TASK_QUEUE_ID");
                        selectedTaskIds.remove(taskId);
                        runningTask.add(taskId);
                    }
                }
                if (runningTask.size() == 1 && taskListSize == 1) {
                    status = "error";
                    message = "admp.delayedtask.common.status_msg_warning_running";
                    responseObj.put("statusMessage", rb.getString("admp.delayedtask.common.status_msg_error") + " " + rb.getString(message));
                }
                else if (selectedTaskIds.size() != taskListSize) {
                    status = "warning";
                    message = "admp.delayedtask.common.status_msg_warning_some_running";
                    responseObj.put("statusMessage", rb.getString("admp.delayedtask.common.status_msg_error") + " " + rb.getString(message));
                }
                crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), selectedTaskIds.toArray(), 8);
                if (loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
                    crit = crit.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "LOGIN_ID"), loginId, 0));
                }
                // Deletes are done one table at a time, and each criterion carries the LOGIN_ID
                // restriction for non-admins.
                CommonUtil.getPersistence().delete(crit);
                crit = new Criteria(Column.getColumn("DelayedTasks", "DELAYED_TASK_ID"), selectedDelayedTasksID.toArray(), 8);
                if (loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
                    crit = crit.and(new Criteria(Column.getColumn("DelayedTasks", "LOGIN_ID"), loginId, 0));
                }
                CommonUtil.getPersistence().delete(crit);
                crit = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "REQUEST_ID"), selectedADSMExchangeExportStatus.toArray(), 8);
                if (loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
                    crit = crit.and(new Criteria(Column.getColumn("ADSMExchangeExportStatus", "LOGIN_ID"), loginId, 0));
                }
                CommonUtil.getPersistence().delete(crit);
            }
            // Only failed (STATUS 4) selected tasks are retried: RETRY_COUNT is lowered by one
            // while it is above 0, the status is set to 2 (queued), and a retry time is stored.
            // All row changes are saved in one update at the end.
            if (operation.equalsIgnoreCase("retry")) {
                Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), selectedTaskIds.toArray(), 8);
                crit = crit.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "STATUS"), Integer.valueOf(4), 0));
                if (loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
                    crit = crit.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "LOGIN_ID"), loginId, 0));
                }
                final DataObject dataObject = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);
                final Iterator it = dataObject.getRows("ADSMBackgroundTaskQueue");
                Integer retryTaskCount = 0;
                while (it.hasNext()) {
                    final Row row = (Row) it.next();
                    Integer retryCount = (Integer) row.get("RETRY_COUNT");
                    // TASK_ID is widened to Long before the membership test, because Integer and
                    // Long values are never equal under equals.
                    final Long taskId2 = (long) ((Integer) row.get("TASK_ID")).intValue();
                    final Long taskQueueId = (Long) row.get("TASK_QUEUE_ID");
                    if (retryCount > 0) {
                        --retryCount;
                    }
                    row.set("RETRY_COUNT", retryCount);
                    row.set("STATUS", Integer.valueOf(2));
                    if (BGTaskConstants.O365_TASK_LIST.contains(taskId2)) {
                        // O365 task types get a retry time one configured interval, counted in
                        // minutes, before now. For example, an interval of 5 stores now minus
                        // 300000 ms; other types store now.
                        final Long delayTime = O365InfoCache.getDelayedTaskInterval();
                        updateRetryTime(taskQueueId, System.currentTimeMillis() - delayTime * 60L * 1000L);
                    }
                    else {
                        updateRetryTime(taskQueueId, System.currentTimeMillis());
                    }
                    ++retryTaskCount;
                    dataObject.updateRow(row);
                }
                // An error is reported when the only selected task could not be retried, and a
                // warning when fewer than the selected queue tasks were retried.
                if (retryTaskCount == 0 && taskListSize == 1) {
                    status = "error";
                    message = "admp.delayedtask.common.status_msg_warning_retry";
                    responseObj.put("statusMessage", rb.getString("admp.delayedtask.common.status_msg_error") + " " + rb.getString(message));
                }
                else if (retryTaskCount < taskListSize) {
                    status = "warning";
                    message = "admp.delayedtask.common.status_msg_warning_some_retry";
                    responseObj.put("statusMessage", rb.getString("admp.delayedtask.common.status_msg_error") + " " + rb.getString(message));
                }
                CommonUtil.getPersistence().update(dataObject);
            }
            // Resume sets STATUS 3 (suspended) back to 2 (queued) in a single update query, with
            // no count and no warning.
            if (operation.equalsIgnoreCase("resume")) {
                final UpdateQuery query = new UpdateQueryImpl("ADSMBackgroundTaskQueue");
                Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), selectedTaskIds.toArray(), 8);
                crit = crit.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "STATUS"), Integer.valueOf(3), 0));
                if (loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
                    crit = crit.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "LOGIN_ID"), loginId, 0));
                }
                query.setCriteria(crit);
                query.setUpdateColumn("STATUS", 2);
                CommonUtil.getPersistence().update(query);
            }
            // Stop suspends selected tasks in STATUS 1 or 2 by setting them to 3. O365 task types
            // that are running (1) are left alone and dropped from the selection. Example: with
            // two tasks selected, one of them a running O365 task, one task is stopped and a
            // warning is reported.
            if (operation.equalsIgnoreCase("stop")) {
                Integer stopTaskCount = 0;
                Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), selectedTaskIds.toArray(), 8);
                if (loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
                    crit = crit.and(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "LOGIN_ID"), loginId, 0));
                }
                Criteria statusCrit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "STATUS"), Integer.valueOf(1), 0);
                statusCrit = statusCrit.or(new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "STATUS"), Integer.valueOf(2), 0));
                crit = crit.and(statusCrit);
                final DataObject dataObject = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);
                if (!dataObject.isEmpty()) {
                    final Iterator iter2 = dataObject.getRows("ADSMBackgroundTaskQueue");
                    while (iter2.hasNext()) {
                        final Row row = (Row) iter2.next();
                        final Long taskId2 = (Long) row.get("TASK_QUEUE_ID");
                        final Integer taskStatus = (Integer) row.get("STATUS");
                        final Long taskTypeId = (long) ((Integer) row.get("TASK_ID")).intValue();
                        if (BGTaskConstants.O365_TASK_LIST.contains(taskTypeId) && taskStatus.equals(1)) {
                            selectedTaskIds.remove(taskId2);
                        }
                        else {
                            row.set("STATUS", Integer.valueOf(3));
                            ++stopTaskCount;
                            dataObject.updateRow(row);
                        }
                    }
                }
                if (stopTaskCount == 0 && taskListSize == 1) {
                    status = "error";
                    message = "admp.delayedtask.common.status_msg_warning_pause";
                    responseObj.put("statusMessage", rb.getString("admp.delayedtask.common.status_msg_error") + " " + rb.getString(message));
                }
                else if (stopTaskCount < taskListSize) {
                    status = "warning";
                    message = "admp.delayedtask.common.status_msg_warning_some_pause";
                    responseObj.put("statusMessage", rb.getString("admp.delayedtask.common.status_msg_error") + " " + rb.getString(message));
                }
                CommonUtil.getPersistence().update(dataObject);
            }
            // status is set only after the chosen operation finishes; the catch below overrides it
            // with error.
            responseObj.put("status", status);
        }
        catch (Exception e) {
            e.printStackTrace();
            responseObj.put("status", "error");
            responseObj.put("statusMessage", rb.getString("admp.delayedtask.common.status_msg_error"));
        }
        return responseObj;
    }
    
    /**
     * Deletes finished records older than the start of yesterday from all three stores. It reads
     * every row through a union of the three all-data queries, taking QUEUED_TIME as the time, or
     * CREATION_TIME when that is 0. It collects the ids of queue rows with STATUS 0, export rows
     * with STATUS 1 and O365 rows with STATUS 1, then deletes each table by its id list. A failure
     * anywhere stops the remaining deletes.
     */
    public static void weeklyCleanupForDelayedManagementRecords() {
        DataSet ds = null;
        Connection conn = null;
        try {
            System.out.println("Weekly cleanup of delayed management task starts");
            // The cutoff is the start of yesterday in the server's default zone, so rows from
            // yesterday or today are kept; for example, a task queued yesterday afternoon is not
            // deleted.
            final LocalDate yesterday = LocalDate.now().minusDays(1L);
            final LocalDateTime yesterdayMidnight = yesterday.atStartOfDay();
            final long yesterdayMidnightMilliSecond = yesterdayMidnight.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            final String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
            conn = RelationalAPI.getInstance().getConnection();
            if (dbServerName.equalsIgnoreCase("mssql")) {
                final StringBuilder sql = new StringBuilder();
                sql.append("SELECT * FROM ( ");
                sql.append("( " + RelationalAPI.getInstance().getSelectSQL(getSQForAllDataFromBgTaskTable()) + " ) ");
                sql.append("UNION ALL ( " + RelationalAPI.getInstance().getSelectSQL(getSQForAllDataFromExchExportTable()) + " ) ");
                sql.append("UNION ALL ( " + RelationalAPI.getInstance().getSelectSQL(getSQForAllDataFromDelayedTasksTable()) + " ) ) ");
                // ORDER BY 3 is the QUEUED_TIME position in the all-data queries; the order does
                // not affect which rows are deleted.
                sql.append("AS T1 ORDER BY 3 DESC ");
                ds = RelationalAPI.getInstance().executeQuery(sql.toString(), conn);
            }
            else {
                final UnionQuery uq1 = new UnionQueryImpl(getSQForAllDataFromBgTaskTable(), getSQForAllDataFromExchExportTable(), true);
                final UnionQuery uq2 = new UnionQueryImpl(uq1, getSQForAllDataFromDelayedTasksTable(), true);
                ds = RelationalAPI.getInstance().executeQuery(uq2, conn);
            }
            final ArrayList selectedBackgroundTaskIds = new ArrayList();
            final ArrayList selectedDelayedTasksID = new ArrayList();
            final ArrayList selectedADSMExchangeExportStatus = new ArrayList();
            if (ds != null) {
                while (ds.next()) {
                    final long taskId = ds.getAsLong("TASK_ID");
                    final String taskType = ds.getAsString("TASK_TYPE");
                    final long status = ds.getAsLong("STATUS");
                    // QUEUED_TIME is parsed as a long, and a value of 0, as on export rows, falls
                    // back to CREATION_TIME.
                    long executionTime = Long.parseLong(ds.getAsString("QUEUED_TIME"));
                    if (executionTime == 0L) {
                        final Date creationTime = ds.getAsTimestamp("CREATION_TIME");
                        executionTime = creationTime.getTime();
                    }
                    // Status numbers differ per store: completed is 0 in statusValues, 1 in
                    // o365StatusValues, and 1 for export rows as the export report reads them.
                    if (executionTime < yesterdayMidnightMilliSecond) {
                        if (status == 0L && taskType.equalsIgnoreCase("BGTASK")) {
                            selectedBackgroundTaskIds.add(Long.valueOf(taskId));
                        }
                        else if (status == 1L && taskType.equalsIgnoreCase("EXPORTMBXTASK")) {
                            selectedADSMExchangeExportStatus.add(Long.valueOf(taskId));
                        }
                        else {
                            if (status != 1L || !taskType.equalsIgnoreCase("O365TASK")) {
                                continue;
                            }
                            selectedDelayedTasksID.add(Long.valueOf(taskId));
                        }
                    }
                }
            }
            Criteria crit = null;
            // Deletes run only for non-empty lists, so no criterion with an empty id array is
            // built.
            if (selectedBackgroundTaskIds.size() > 0) {
                crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), selectedBackgroundTaskIds.toArray(), 8);
                CommonUtil.getPersistence().delete(crit);
            }
            if (selectedDelayedTasksID.size() > 0) {
                crit = new Criteria(Column.getColumn("DelayedTasks", "DELAYED_TASK_ID"), selectedDelayedTasksID.toArray(), 8);
                CommonUtil.getPersistence().delete(crit);
            }
            if (selectedADSMExchangeExportStatus.size() > 0) {
                crit = new Criteria(Column.getColumn("ADSMExchangeExportStatus", "REQUEST_ID"), selectedADSMExchangeExportStatus.toArray(), 8);
                CommonUtil.getPersistence().delete(crit);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(ds, conn);
            System.out.println("Weekly cleanup of delayed management task ends");
        }
    }
    
    /**
     * All-data query for the queue with five columns: TASK_ID, STATUS, QUEUED_TIME, CREATION_TIME
     * and TASK_TYPE. The other two all-data queries use the same order, since the union matches
     * columns by position.
     */
    public static SelectQuery getSQForAllDataFromBgTaskTable() throws Exception {
        final Table backgroundTaskTable = Table.getTable("ADSMBackgroundTaskQueue");
        final SelectQuery sq = new SelectQueryImpl(backgroundTaskTable);
        sq.addSelectColumn(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID", "TASK_ID"));
        sq.addSelectColumn(Column.getColumn("ADSMBackgroundTaskQueue", "STATUS", "STATUS"));
        sq.addSelectColumn(Column.getColumn("ADSMBackgroundTaskQueue", "QUEUED_TIME", "QUEUED_TIME"));
        final Column createdTimeCol = Column.createFunction("DUMMY_COL", new Object[] { "1970-01-01 00:00:00.0" });
        createdTimeCol.setDataType("DATETIME");
        createdTimeCol.setColumnAlias("CREATION_TIME");
        sq.addSelectColumn(createdTimeCol);
        final Column taskType = Column.createFunction("DUMMY_COL", new Object[] { "BGTASK" });
        taskType.setDataType("CHAR");
        taskType.setColumnAlias("TASK_TYPE");
        sq.addSelectColumn(taskType);
        return sq;
    }
    
    /**
     * Export rows have no QUEUED_TIME, so a constant 0 makes the cleanup use CREATION_TIME
     * instead.
     */
    public static SelectQuery getSQForAllDataFromExchExportTable() throws Exception {
        final Table exchangeExportTable = Table.getTable("ADSMExchangeExportStatus");
        final SelectQuery sq = new SelectQueryImpl(exchangeExportTable);
        sq.addSelectColumn(Column.getColumn("ADSMExchangeExportStatus", "REQUEST_ID", "TASK_ID"));
        sq.addSelectColumn(Column.getColumn("ADSMExchangeExportStatus", "STATUS", "STATUS"));
        final Column queuedTimeCol = Column.createFunction("DUMMY_COL", new Object[] { 0 });
        queuedTimeCol.setDataType("BIGINT");
        queuedTimeCol.setColumnAlias("QUEUED_TIME");
        sq.addSelectColumn(queuedTimeCol);
        sq.addSelectColumn(Column.getColumn("ADSMExchangeExportStatus", "CREATION_TIME", "CREATION_TIME"));
        final Column taskType = Column.createFunction("DUMMY_COL", new Object[] { "EXPORTMBXTASK" });
        taskType.setDataType("CHAR");
        taskType.setColumnAlias("TASK_TYPE");
        sq.addSelectColumn(taskType);
        return sq;
    }
    
    /**
     * O365 rows use DelayedTaskStatusDetails.EXECUTED_ON as their time and take their STATUS from
     * that table, joined by DELAYED_TASK_ID.
     */
    public static SelectQuery getSQForAllDataFromDelayedTasksTable() throws Exception {
        final Table delayTaskTable = Table.getTable("DelayedTasks");
        final SelectQuery sq = new SelectQueryImpl(delayTaskTable);
        sq.addJoin(new Join(delayTaskTable, Table.getTable("DelayedTaskStatusDetails"), new String[] { "DELAYED_TASK_ID" }, new String[] { "DELAYED_TASK_ID" }, 2));
        sq.addSelectColumn(Column.getColumn("DelayedTasks", "DELAYED_TASK_ID", "TASK_ID"));
        sq.addSelectColumn(Column.getColumn("DelayedTaskStatusDetails", "STATUS", "STATUS"));
        sq.addSelectColumn(Column.getColumn("DelayedTaskStatusDetails", "EXECUTED_ON", "QUEUED_TIME"));
        final Column createdTimeCol = Column.createFunction("DUMMY_COL", new Object[] { "1970-01-01 00:00:00.0" });
        createdTimeCol.setDataType("DATETIME");
        createdTimeCol.setColumnAlias("CREATION_TIME");
        sq.addSelectColumn(createdTimeCol);
        final Column taskType = Column.createFunction("DUMMY_COL", new Object[] { "O365TASK" });
        taskType.setDataType("CHAR");
        taskType.setColumnAlias("TASK_TYPE");
        sq.addSelectColumn(taskType);
        return sq;
    }
    
    /**
     * Builds details for queue tasks whose TASK_ID is 10 from their inputs and their
     * BackgroundTaskResult row. There is one entry per input, with FOLDER_NAME, FOLDER_PATH and
     * FOLDER_TYPE relabelled to resource keys and empty values shown as "-", followed by an entry
     * holding the result message. Each list replaces any earlier entry under the same key.
     */
    private static void fillFolderPermissionProperties(final Hashtable result, final AdventNetResourceBundle rb) {
        try {
            final ArrayList filledTaskIdList = new ArrayList();
            final Table baseTable = Table.getTable("ADSMBackgroundTaskQueue");
            final Table joinTable = Table.getTable("BackgroundTaskInputDetails");
            final Table joinTable2 = Table.getTable("BackgroundTaskResult");
            SelectQuery query = new SelectQueryImpl(joinTable);
            Join innerJoin = new Join(joinTable, baseTable, new String[] { "TASK_QUEUE_ID" }, new String[] { "TASK_QUEUE_ID" }, 2);
            query.addJoin(innerJoin);
            innerJoin = new Join(joinTable, joinTable2, new String[] { "TASK_QUEUE_ID" }, new String[] { "TASK_QUEUE_ID" }, 2);
            query.addJoin(innerJoin);
            query.addSelectColumn(new Column("ADSMBackgroundTaskQueue", "*"));
            query.addSelectColumn(new Column("BackgroundTaskInputDetails", "*"));
            query.addSelectColumn(new Column("BackgroundTaskResult", "RESULT_ID"));
            query.addSelectColumn(new Column("BackgroundTaskResult", "RESULT_MESSAGE"));
            query.addSelectColumn(new Column("BackgroundTaskResult", "TASK_QUEUE_ID"));
            final String[] attrArray = { "REMOVE_FROM_SIDS", "LOCAL_PATH", "DOMAIN_NAME", "OBJECT_NAME" };
            Criteria c = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_ID"), Integer.valueOf(10), 0);
            c = c.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "ATTRIB_NAME"), attrArray, 9));
            query.setCriteria(c);
            final DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj != null && !dataObj.isEmpty()) {
                final Iterator itr = dataObj.getRows("ADSMBackgroundTaskQueue");
                while (itr.hasNext()) {
                    Properties prop = null;
                    final Row queueRow = (Row) itr.next();
                    final Long delayedTaskId = (Long) queueRow.get("TASK_QUEUE_ID");
                    if (filledTaskIdList.contains(delayedTaskId)) {
                        continue;
                    }
                    filledTaskIdList.add(delayedTaskId);
                    final ArrayList detailsList = new ArrayList();
                    c = new Criteria(Column.getColumn("BackgroundTaskResult", "TASK_QUEUE_ID"), delayedTaskId, 0);
                    // One result row is read per task, and its RESULT_MESSAGE becomes the last
                    // entry in that task's list.
                    final Row row = dataObj.getRow("BackgroundTaskResult", c);
                    final String message = (String) row.get("RESULT_MESSAGE");
                    c = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), delayedTaskId, 0);
                    final Iterator it2 = dataObj.getRows("BackgroundTaskInputDetails", c);
                    while (it2.hasNext()) {
                        final Row r = (Row) it2.next();
                        prop = new Properties();
                        String attrName = (String) r.get("ATTRIB_NAME");
                        String attrValue = (String) r.get("VALUE");
                        if (attrValue == null || attrValue.isEmpty()) {
                            attrValue = "-";
                        }
                        if ("FOLDER_NAME".equals(attrName)) {
                            attrName = "admp.delayedtask.common.folder_name";
                        }
                        if ("FOLDER_PATH".equals(attrName)) {
                            attrName = "admp.auto.mgmt_profile.orchestration_template.folder_path";
                        }
                        if ("FOLDER_TYPE".equals(attrName)) {
                            attrName = "admp.delayedtask.common.folder_type";
                        }
                        prop.put("AttrName", rb.getString(attrName));
                        prop.put("AttrValue", attrValue);
                        detailsList.add(prop);
                    }
                    prop = new Properties();
                    prop.put("AttrName", rb.getString("jsp.send_support_info.message"));
                    prop.put("AttrValue", message);
                    detailsList.add(prop);
                    result.put("ADSMBackGroundTaskQueue_" + delayedTaskId, detailsList);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
