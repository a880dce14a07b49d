/*
 * Resolves workflow assignee macros such as %manager% to per-request handler objects and forwards
 * operations like populate, approve, reject and clear to them. A static map built from the
 * WFActionMacroConfiguration table, joined to WFAssigneeMacro, gives the handler class name for
 * each macro and workflow action id; getAssigneeMacro creates that class by reflection with the
 * request id and task id, then calls its init() and setMacro(). Most public methods take one of
 * two paths: a single handler for the request's lowest-numbered pending task, or, in task-based
 * mode, one handler for each task id of the request, with the results combined.
 * updateRequestVsTechnicianMapping turns a handler's technician lists into
 * WFRequestVsTechnicianMapping rows. The technician and manager sync methods edit rows in each
 * table of MACRO_DETAILS_TABLES and then rebuild the mapping for every affected request. Macros
 * containing %requesterManager% bypass the handlers and are served only by
 * populateAssignedToMacros.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigneemacro;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All members are static; the only shared state is the lazily built configuration map, so every
 * handler lookup, from any caller, goes through the same map.
 */
public class WFAssigneeMacroHandler {
    /**
     * Outer key is the macro text from the MACRO column, inner key is the workflow action id, and
     * the value is a handler class name; null means not yet loaded, or the last load failed.
     */
    private static Hashtable<String, Hashtable<Long, String>> wfActionMacroConfHash;

    private static Logger logger = Logger.getLogger(WFAssigneeMacroHandler.class.getName());

    /**
     * Tokens used by getAssigneeMacro to reduce a longer macro string to a single lookup key; the
     * manager token is checked first, then object manager, then resource owner.
     */
    private static String MANAGER_MACRO = "%manager%";
    public static String OBJECT_MANAGER_MACRO = "%ObjectManager%";
    public static String RESOURCE_OWNER_MACRO = "%ResourceOwner%";

    /**
     * Uses the request's pending task, found by getRequestInstantTaskDetails, to pick both the
     * action id and the task id; any exception along the way is printed and turned into null, so
     * callers see a failure the same way as "no handler configured".
     */
    public static WFAssigneeMacro getWFAssigneeMacro(String macro, Long requestId) {
        try {
            // Holds two entries, WF_ACTION_ID and REQ_MONITOR_TASK_ID, both taken from the same
            // task row.
            Hashtable<String, Long> instantTaskHash = getRequestInstantTaskDetails(requestId);
            Long actionId = instantTaskHash.get("WF_ACTION_ID");
            Long reqMonitorTaskId = instantTaskHash.get("REQ_MONITOR_TASK_ID");

            return getAssigneeMacro(macro, actionId, requestId, reqMonitorTaskId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Task-specific variant: the action id comes from the given task through WorkFlowUtil instead
     * of from the request's lowest pending task, so each task of a request can resolve to a
     * different handler class.
     */
    public static WFAssigneeMacro getWFTaskAssigneeMacro(String macro, Long requestId, Long reqMonitorTaskId) {
        try {
            Long reqActionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
            return getAssigneeMacro(macro, reqActionId, requestId, reqMonitorTaskId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shared by both public lookups; the macro must be non-null, otherwise a warning is logged and
     * null is returned without touching the map.
     */
    private static WFAssigneeMacro getAssigneeMacro(String macro, Long actionId, Long requestId,
            Long reqMonitorTaskId) throws Exception {
        // The first call loads the map from the database; after that nothing in this class
        // refreshes it except another call to init().
        if (wfActionMacroConfHash == null) {
            init();
        }

        // A string holding several tokens resolves to the first one in this check order:
        // "%manager% %ResourceOwner%" becomes "%manager%". A string holding none of the tokens is
        // looked up exactly as given.
        if (macro != null) {
            if (macro.contains(MANAGER_MACRO)) {
                macro = MANAGER_MACRO;
            } else if (macro.contains(OBJECT_MANAGER_MACRO)) {
                macro = OBJECT_MANAGER_MACRO;
            } else if (macro.contains(RESOURCE_OWNER_MACRO)) {
                macro = RESOURCE_OWNER_MACRO;
            }
            String className = wfActionMacroConfHash.get(macro).get(actionId);

            // Null when this workflow action has no handler class configured for the macro;
            // callers then treat the macro as not applicable.
            if (className == null) {
                return null;
            }

            // The configured class must offer a public constructor taking (Long requestId, Long
            // reqMonitorTaskId) and must be a WFAssigneeMacro; if either fails, the exception goes
            // up to the public wrappers, which return null.
            WFAssigneeMacro wfAssigneeMacro = (WFAssigneeMacro) Class.forName(className)
                    .getConstructor(new Class[] { Long.class, Long.class })
                    .newInstance(new Object[] { requestId, reqMonitorTaskId });

            // The handler's init() runs first, then setMacro() stores the reduced token; that
            // token is what updateRequestVsTechnicianMapping later writes into the MACRO column.
            wfAssigneeMacro.init();
            wfAssigneeMacro.setMacro(macro);

            return wfAssigneeMacro;
        } else {
            logger.warning("Macro cannot be null");
        }
        return null;
    }

    /**
     * Rebuilds the whole configuration map in one query; any previous contents are discarded, not
     * merged.
     */
    public static void init() {
        Connection connection = null;
        DataSet dataSet = null;

        // The field is replaced before the query runs and reset to null if the query fails, so a
        // later call retries.
        wfActionMacroConfHash = new Hashtable<String, Hashtable<Long, String>>();

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WFActionMacroConfiguration"));

            // The join pulls in the macro text for each configuration row through MACRO_ID, so the
            // map can be keyed by the macro string instead of its id.
            Join join = new Join(Table.getTable("WFActionMacroConfiguration"), Table.getTable("WFAssigneeMacro"),
                    new String[] { "MACRO_ID" }, new String[] { "MACRO_ID" }, 1);

            query.addJoin(join);

            query.addSelectColumn(Column.getColumn("WFActionMacroConfiguration", "WF_ACTION_ID"));
            query.addSelectColumn(Column.getColumn("WFActionMacroConfiguration", "CLASS_NAME"));
            query.addSelectColumn(Column.getColumn("WFAssigneeMacro", "MACRO"));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();

            connection = relationalAPI.getConnection();

            dataSet = relationalAPI.executeQuery(query, connection);

            while (dataSet.next()) {
                String macro = (String) dataSet.getValue("MACRO");
                Long actionId = (Long) dataSet.getValue("WF_ACTION_ID");
                String className = (String) dataSet.getValue("CLASS_NAME");

                // Rows are grouped by macro; if two rows share the same macro and action id, the
                // later row's class name overwrites the earlier one.
                Hashtable confHash = (Hashtable) wfActionMacroConfHash.get(macro);

                if (confHash == null) {
                    confHash = new Hashtable<Long, String>();
                    wfActionMacroConfHash.put(macro, confHash);
                }
                confHash.put(actionId, className);
            }
        } catch (Exception e) {
            e.printStackTrace();
            wfActionMacroConfHash = null;
        } finally {
            // Runs on success and on failure, so the connection is released even when the map was
            // reset to null.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Finds the task rows of the request's monitor whose task set is either yet to commit or
     * committed, and returns the action id and task id of one of them. When no row matches, both
     * values are null and Hashtable.put throws NullPointerException, which the caller
     * getWFAssigneeMacro turns into null.
     */
    public static Hashtable<String, Long> getRequestInstantTaskDetails(Long requestId) throws Exception {
        Hashtable<String, Long> hash = new Hashtable<String, Long>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));

        Join join = new Join(Table.getTable("ADSMReqMonitorTaskSet"), Table.getTable("ADSMReqMonitorTask"),
                new String[] { "REQ_MONITOR_TASKSET_ID" }, new String[] { "REQ_MONITOR_TASKSET_ID" }, 1);

        query.addJoin(join);

        // The second join links the task set to the request through ADSMRequestsToReqMonitorMap,
        // so the REQUEST_ID criteria below can limit the rows to this request.
        join = new Join(Table.getTable("ADSMReqMonitorTaskSet"), Table.getTable("ADSMRequestsToReqMonitorMap"),
                new String[] { "REQ_MONITOR_ID" }, new String[] { "REQ_MONITOR_ID" }, 2);

        query.addJoin(join);

        query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"));
        query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
        query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"));

        Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"),
                new Integer[] { WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT, WorkFlowUtil.TASKSET_SCHEDULER_COMMITED },
                QueryConstants.IN);

        criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"),
                requestId, QueryConstants.EQUAL));

        query.setCriteria(criteria);

        DataObject dataObject = CommonUtil.getPersistence().get(query);

        // Any count other than exactly one, including zero, takes this branch.
        if (dataObject.size("ADSMReqMonitorTask") != 1) {
            Iterator it = dataObject.getRows("ADSMReqMonitorTask");

            Long reqMonitortaskId = null;
            Long actionId = null;
            while (it.hasNext()) {
                Row row = (Row) it.next();

                Long id = (Long) row.get("REQ_MONITOR_TASK_ID");
                // Keeps the smallest task id together with its action: for task ids 42, 17 and 30
                // the result is task 17 and the REQUEST_ACTION of that row.
                if (reqMonitortaskId == null || reqMonitortaskId.compareTo(id) > 0) {
                    reqMonitortaskId = id;
                    actionId = (Long) row.get("REQUEST_ACTION");
                }
            }
            hash.put("WF_ACTION_ID", actionId);
            hash.put("REQ_MONITOR_TASK_ID", reqMonitortaskId);

            logger.log(Level.INFO,
                    "This request (requestid:{0}) contains more than one instance task, the first task will take higher priority and we will proceed with the first task. ReqMonitortaskId:{1} ActionId:{2}",
                    new Object[] { requestId, reqMonitortaskId, actionId });
        } else {
            Row row = dataObject.getRow("ADSMReqMonitorTask");

            hash.put("WF_ACTION_ID", (Long) row.get("REQUEST_ACTION"));
            hash.put("REQ_MONITOR_TASK_ID", (Long) row.get("REQ_MONITOR_TASK_ID"));
        }
        return hash;
    }

    /**
     * Returns the ids collected by the handlers' populate() calls. In task-based mode the lists of
     * all tasks are joined into one, which is empty when no task resolves; null is returned when
     * the macro is null or skipped, or when single mode finds no handler.
     */
    public static ArrayList populateMacroConf(String macro, Long requestId, boolean isTaskBasedMgmt) {
        if (macro != null && !skipMacros(macro)) {
            if (isTaskBasedMgmt) {
                ArrayList populatedIds = new ArrayList();
                ArrayList<Long> reqMonitorTaskIds = WFAssigneeMacroUtil.getTaskdetailsIdList(requestId);
                for (Long reqMonitorTaskId : reqMonitorTaskIds) {
                    WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
                    if (wfAssigneeMacro != null) {
                        populatedIds.addAll(wfAssigneeMacro.populate());
                    }
                }
                return populatedIds;
            } else {
                WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);

                if (wfAssigneeMacro != null) {
                    return wfAssigneeMacro.populate();
                }
            }
        }
        return null;
    }

    /**
     * Task-based mode runs approve only on tasks whose handler reports that the login was assigned
     * by the macro, but every resolved handler's validated count goes into the product. Single
     * mode approves and then rewrites the technician mapping.
     */
    public static Integer approve(Long requestId, String macro, Long loginId, boolean isTaskBasedMgmt) {
        if (macro != null && !skipMacros(macro)) {
            if (isTaskBasedMgmt) {
                Integer approve = 1;
                ArrayList<Long> reqMonitorTaskIds = WFAssigneeMacroUtil.getTaskdetailsIdList(requestId);
                for (Long reqMonitorTaskId : reqMonitorTaskIds) {
                    WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
                    if (wfAssigneeMacro != null) {
                        if (wfAssigneeMacro.hasTaskAssignedByMacro(loginId)) {
                            wfAssigneeMacro.approve(loginId);
                        }
                        // Absolute values are multiplied starting from 1: counts 2, -1 and 3 give
                        // 1*2*1*3 = 6, a zero count makes the result 0, and no resolved handler
                        // leaves it at 1. Task-based mode does not rewrite the technician mapping
                        // here.
                        approve *= Math.abs(wfAssigneeMacro.getMacroValidatedCount());
                    }
                }
                return approve;
            } else {
                WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);

                if (wfAssigneeMacro != null) {
                    Integer validatedCount = wfAssigneeMacro.approve(loginId);
                    updateRequestVsTechnicianMapping(wfAssigneeMacro);
                    return validatedCount;
                }
            }
        }
        return null;
    }

    /**
     * Task-based mode rejects on each task that the login was assigned by the macro, then combines
     * every resolved handler's validated count; single mode rejects and then rewrites the
     * technician mapping.
     */
    public static Integer reject(Long requestId, String macro, Long loginId, boolean isTaskBasedMgmt) {
        if (macro != null && !skipMacros(macro)) {
            if (isTaskBasedMgmt) {
                Integer reject = 1;
                boolean isAllTaskRejected = true;
                ArrayList<Long> reqMonitorTaskIds = WFAssigneeMacroUtil.getTaskdetailsIdList(requestId);
                for (Long reqMonitorTaskId : reqMonitorTaskIds) {
                    WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
                    if (wfAssigneeMacro != null) {
                        if (wfAssigneeMacro.hasTaskAssignedByMacro(loginId)) {
                            wfAssigneeMacro.reject(loginId);
                        }
                        Integer count = wfAssigneeMacro.getMacroValidatedCount();
                        reject *= count;
                        // The result is -1 only if every resolved handler reported -1: counts -1
                        // and -1 give -1, while counts -1 and 2 give |-2| = 2. With no resolved
                        // handler the flag stays true, so the result is -1.
                        isAllTaskRejected &= count.equals(-1);
                    }
                }
                return isAllTaskRejected ? -1 : Math.abs(reject);
            } else {
                WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);
                if (wfAssigneeMacro != null) {
                    Integer validatedCount = wfAssigneeMacro.reject(loginId);
                    updateRequestVsTechnicianMapping(wfAssigneeMacro);
                    return validatedCount;
                }
            }
        }
        return null;
    }

    /**
     * Task-based result is true if any task's clearStatusColumn() returned true; the
     * non-short-circuit |= still calls it on every handler. FALSE is returned when the macro is
     * null or skipped, or no handler resolves.
     */
    public static Boolean clearStatus(String macro, Long requestId, boolean isTaskBasedMgmt) {
        if (macro != null && !skipMacros(macro)) {
            if (isTaskBasedMgmt) {
                Boolean clearStatus = false;
                ArrayList<Long> reqMonitorTaskIds = WFAssigneeMacroUtil.getTaskdetailsIdList(requestId);
                for (Long reqMonitorTaskId : reqMonitorTaskIds) {
                    WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
                    if (wfAssigneeMacro != null) {
                        clearStatus |= wfAssigneeMacro.clearStatusColumn();
                    }
                }
                return clearStatus;
            } else {
                WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);

                if (wfAssigneeMacro != null) {
                    return wfAssigneeMacro.clearStatusColumn();
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Single mode returns the handler's own result; FALSE when the macro is null or skipped or no
     * handler resolves. In task-based mode, a request whose tasks resolve no handler returns true.
     */
    public static Boolean clearTask(String macro, Long requestId, boolean isTaskBasedMgmt) {
        if (macro != null && !skipMacros(macro)) {
            if (isTaskBasedMgmt) {
                // Starts true and is combined with AND, so the task-based result is true only when
                // every clearTask() call succeeds; each clearTask() call still runs.
                Boolean clearTask = true;
                ArrayList<Long> reqMonitorTaskIds = WFAssigneeMacroUtil.getTaskdetailsIdList(requestId);
                for (Long reqMonitorTaskId : reqMonitorTaskIds) {
                    WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
                    if (wfAssigneeMacro != null) {
                        clearTask &= wfAssigneeMacro.clearTask();
                    }
                }
                return clearTask;
            } else {
                WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);
                if (wfAssigneeMacro != null) {
                    return wfAssigneeMacro.clearTask();
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Always returns FALSE. For an applicable macro, each handler is populated if it has not been
     * already, and the request's macro-assigned technician rows are rebuilt. Otherwise, every
     * known macro is tried for the request and any handler that already holds data has its task
     * cleared.
     */
    public static Boolean reConfigureMacroConf(String macro, Long requestId, Boolean isExcludeRequester,
            boolean isTaskBasedMgmt) {
        if (macro != null && !skipMacros(macro)) {
            if (isTaskBasedMgmt) {
                ArrayList<Long> reqMonitorTaskIds = WFAssigneeMacroUtil.getTaskdetailsIdList(requestId);
                boolean deleteExistingMacroMapping = true;
                for (Long reqMonitorTaskId : reqMonitorTaskIds) {
                    WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
                    if (wfAssigneeMacro != null) {
                        if (!wfAssigneeMacro.isDataPopulated()) {
                            wfAssigneeMacro.populate();
                        }
                        // Only the first resolved handler deletes the request's existing
                        // macro-assigned rows; later tasks add their rows next to them, so the
                        // final mapping is the union over all tasks.
                        updateRequestVsTechnicianMapping(wfAssigneeMacro, isExcludeRequester,
                                deleteExistingMacroMapping);
                        deleteExistingMacroMapping = false;
                    }
                }
            } else {
                WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);

                if (wfAssigneeMacro != null) {
                    if (!wfAssigneeMacro.isDataPopulated()) {
                        wfAssigneeMacro.populate();
                    }
                    updateRequestVsTechnicianMapping(wfAssigneeMacro, isExcludeRequester, true);
                }
            }
        } else {
            // Runs when the macro is null or contains %requesterManager%; the full macro list is
            // resolved through the non-task lookup, so only the request's lowest pending task is
            // cleared for each macro.
            ArrayList<String> macroList = WFAssigneeMacroUtil.getAllMacro();
            for (String macroStr : macroList) {
                WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macroStr, requestId);
                if (wfAssigneeMacro != null && wfAssigneeMacro.isDataPopulated()) {
                    wfAssigneeMacro.clearTask();
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Non-task-based shortcut, used by the sync methods that only know a request id and its macro.
     */
    public static void updateRequestVsTechnicianMapping(String macro, Long requestId) {
        updateRequestVsTechnicianMapping(macro, requestId, false);
    }

    /**
     * Same delete-once-then-append order as reConfigureMacroConf, but the requester exclusion flag
     * always starts false, so the workflow rule alone decides it.
     */
    public static void updateRequestVsTechnicianMapping(String macro, Long requestId, boolean isTaskBasedMgmt) {
        if (macro != null && !skipMacros(macro)) {
            if (isTaskBasedMgmt) {
                ArrayList<Long> reqMonitorTaskIds = WFAssigneeMacroUtil.getTaskdetailsIdList(requestId);
                boolean deleteExistingMacroMapping = true;
                for (Long reqMonitorTaskId : reqMonitorTaskIds) {
                    WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
                    if (wfAssigneeMacro != null) {
                        updateRequestVsTechnicianMapping(wfAssigneeMacro, Boolean.FALSE, deleteExistingMacroMapping);
                        deleteExistingMacroMapping = false;
                    }
                }
            } else {
                WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);
                if (wfAssigneeMacro != null) {
                    updateRequestVsTechnicianMapping(wfAssigneeMacro);
                }
            }
        }
    }

    /**
     * Defaults: requester exclusion is left to the workflow rule, and the request's existing
     * macro-assigned rows are replaced.
     */
    public static void updateRequestVsTechnicianMapping(WFAssigneeMacro wfAssigneeMacro) {
        updateRequestVsTechnicianMapping(wfAssigneeMacro, Boolean.FALSE, Boolean.TRUE);
    }
    
    /**
     * Builds one WFRequestVsTechnicianMapping row for each distinct technician the handler lists,
     * stamped with the request's rule, workflow status and the handler's macro. All deletions and
     * new rows are gathered in one DataObject and written by the final update(), so an exception
     * before that call leaves the table unchanged; exceptions are printed and not rethrown.
     */
    public static void updateRequestVsTechnicianMapping(WFAssigneeMacro wfAssigneeMacro, Boolean isExcludeRequester,
            boolean deleteExistingMacroMapping) {
        try {
            Long requestId = wfAssigneeMacro.getRequestId();
            ArrayList<Long> loginIdList = wfAssigneeMacro.getYetToValidateTechnicians();
            // The list returned for yet-to-validate technicians is extended in place with the
            // validated ones and then reused as the result list.
            loginIdList.addAll(wfAssigneeMacro.getValidatedTechncians());

            // Removes duplicates through a HashSet, so the order is lost: [5, 7, 5] becomes the
            // two ids 5 and 7 in any order.
            Set<Long> set = new HashSet<Long>(loginIdList);
            loginIdList.clear();
            loginIdList.addAll(set);

            // A handler with no technicians still yields exactly one row, for the admin login, so
            // the request is not left without an assignee.
            if (loginIdList.size() == 0) {
                loginIdList.add(CommonUtil.ADMIN_LOGIN_ID);
                logger.log(Level.INFO,
                        "This request's (requestid={0}) macro configuration has no technician. So the request will be assigned to default admin",
                        requestId);
            }

            DataObject dataObject = null;
            // Only rows with IS_ASSIGNED_BY_MACRO true are removed, so technicians assigned by
            // other means stay mapped; the rows are read first and then deleted inside the same
            // DataObject that receives the new rows.
            if (deleteExistingMacroMapping) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("WFRequestVsTechnicianMapping"));
                query.addSelectColumn(Column.getColumn(null, "*"));

                Criteria deleteCrit = new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "REQUEST_ID"),
                        requestId, QueryConstants.EQUAL);
                deleteCrit = deleteCrit.and(new Criteria(
                        Column.getColumn("WFRequestVsTechnicianMapping", "IS_ASSIGNED_BY_MACRO"), true,
                        QueryConstants.EQUAL));
                query.setCriteria(deleteCrit);
                dataObject = CommonUtil.getPersistence().get(query);
                dataObject.deleteRows("WFRequestVsTechnicianMapping", deleteCrit);
            } else {
                dataObject = CommonUtil.getPersistence().constructDataObject();
            }

            DataObject adsmRequestDataObj = CommonUtil.getPersistence().get("ADSMRequests",
                    new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, QueryConstants.EQUAL));
            Row adsmRequestRow = adsmRequestDataObj.getRow("ADSMRequests");
            Long ruleId = (Long) adsmRequestRow.get("RULE_ID");
            Long requester = (Long) adsmRequestRow.get("REQUESTER");
            Integer currentStatus = (Integer) adsmRequestRow.get("WORKFLOW_STATUS");
            Long processCount = (Long) adsmRequestRow.get("WORKFLOW_PROCESS_COUNT");
            BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
            // With a process count of 0 the request's own WORKFLOW_STATUS is used; any other count
            // replaces it with the rule's previous element, and that value is both stored on the
            // rows and used for the next-element lookup.
            if (!processCount.equals(0L)) {
                currentStatus = businessWorkflowRule.getPrevWFElementId(currentStatus);
            }
            // The assign-to rule is consulted only when the caller has not already asked for
            // exclusion; a next element id of 0 skips the lookup and keeps the flag false.
            if (!isExcludeRequester) {
                Integer nextId = businessWorkflowRule.getNextElement(currentStatus, processCount);
                if (nextId.compareTo( 0 ) != 0) {
	                WFAssignToRule ruledetails = new WFAssignToRule( ruleId, ResourceBundleMgr.getInstance().getBundle() );
	                ruledetails.initRuleResultData(true);
	                isExcludeRequester = ruledetails.isExcludeRequester( (long) nextId.intValue() );
	            }
            }

            for (int i = 0; i < loginIdList.size(); i++) {
                Long loginId = loginIdList.get(i);
                Row row = new Row("WFRequestVsTechnicianMapping");
                row.set("REQUEST_ID", requestId);
                row.set("RULE_ID", ruleId);
                row.set("WORKFLOW_STATUS", currentStatus);
                row.set("LOGIN_ID", loginId);
                row.set("IS_ASSIGNED_BY_MACRO", true);
                // Only the requester's own row can be marked excluded, and never when the
                // requester is the admin login, so the admin fallback row is not excluded.
                if (requester != null && loginId.equals(requester)) {
					if (isExcludeRequester && !(loginId.equals(CommonUtil.ADMIN_LOGIN_ID))) {
						row.set("EXCLUDE_TYPE", WFRuleConstants.EXCLUDED_ASSIGNED);
					}
                }
                row.set("MACRO", wfAssigneeMacro.getMacro());

                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);

            logger.log(Level.INFO,
                    "The request (requestid:{0}) was assigned to following techncians based on macro configuration. Techncians List:{1}",
                    new Object[] { requestId, loginIdList });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Task-based mode flags each handler as task based before asking it to remove rejected objects
     * and returns true if any handler removed something; single mode calls the handler without
     * setting that flag.
     */
    public static Boolean removeRejectedObjects(String macro, Long requestId, boolean isTaskBasedMgmt) {
        if (macro != null && !skipMacros(macro)) {
            if (isTaskBasedMgmt) {
                Boolean isRemovedRejectedObj = false;
                ArrayList<Long> reqMonitorTaskIds = WFAssigneeMacroUtil.getTaskdetailsIdList(requestId);
                for (Long reqMonitorTaskId : reqMonitorTaskIds) {
                    WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
                    if (wfAssigneeMacro != null) {
                        wfAssigneeMacro.setIsTaskBasedMgmt(isTaskBasedMgmt);
                        isRemovedRejectedObj |= wfAssigneeMacro.removeRejectedObjects();
                    }
                }
                return isRemovedRejectedObj;
            } else {
                WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);
                if (wfAssigneeMacro != null) {
                    return wfAssigneeMacro.removeRejectedObjects();
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Always resolves through the request's lowest pending task, never per task; null when the
     * macro is null or skipped or no handler resolves.
     */
    public static Hashtable getObjectsForTechnician(String macro, Long requestId, Long loginId) {
        if (macro != null && !skipMacros(macro)) {
            WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);

            if (wfAssigneeMacro != null) {
                return wfAssigneeMacro.getObjectsForTechnician(loginId);
            }
        }
        return null;
    }

    /**
     * reqMonitorTaskId is used only in task-based mode; single mode ignores it and picks the
     * request's lowest pending task.
     */
    public static Criteria getCriteriaForTechnician(String macro, Long requestId, Long reqMonitorTaskId, Long loginId,
            boolean isTaskBasedMgmt) {
        if (macro != null && !skipMacros(macro)) {
            WFAssigneeMacro wfAssigneeMacro = isTaskBasedMgmt
                    ? getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId)
                    : getWFAssigneeMacro(macro, requestId);
            if (wfAssigneeMacro != null) {
                return wfAssigneeMacro.getCriteriaForTechnician(loginId);
            }
        }
        return null;
    }

    /**
     * Always task-specific, so reqMonitorTaskId must identify a task of this request whose action
     * has a handler, otherwise null is returned.
     */
    public static Criteria getRevokeObjCriteria(String macro, Long requestId, Long reqMonitorTaskId, Long loginId) {
        if (macro != null && !skipMacros(macro)) {
            WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
            if (wfAssigneeMacro != null) {
                return wfAssigneeMacro.getRevokeObjCriteria(loginId);
            }
        }
        return null;
    }

    /**
     * The count comes from the handler of the request's lowest pending task; null when the macro
     * is null or skipped or no handler resolves.
     */
    public static Integer getMacroValidatedCount(String macro, Long requestId) {
        if (macro != null && !skipMacros(macro)) {
            WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);
            if (wfAssigneeMacro != null) {
                return wfAssigneeMacro.getMacroValidatedCount();
            }
        }
        return null;
    }

    /**
     * Like the two checks below, resolves through the non-task lookup and falls back to FALSE
     * rather than null.
     */
    public static Boolean isObjectStatusAvailable(String macro, Long requestId) {
        if (macro != null && !skipMacros(macro)) {
            WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);
            if (wfAssigneeMacro != null) {
                return wfAssigneeMacro.isObjectStatusAvailable();
            }
        }
        return Boolean.FALSE;
    }

    public static Boolean isInputStatusAvailable(String macro, Long requestId) {
        if (macro != null && !skipMacros(macro)) {
            WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);
            if (wfAssigneeMacro != null) {
                return wfAssigneeMacro.isInputStatusAvailable();
            }
        }
        return Boolean.FALSE;
    }

    public static Boolean isObjectHistoryAvailable(String macro, Long requestId) {
        if (macro != null && !skipMacros(macro)) {
            WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);
            if (wfAssigneeMacro != null) {
                return wfAssigneeMacro.isObjectHistoryAvailable();
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Does nothing when the macro is null or skipped or no handler resolves; the handler decides
     * how to treat uniqueObjectId.
     */
    public static void updateValue(String macro, Long requestId, Object uniqueObjectId) {
        if (macro != null && !skipMacros(macro)) {
            WFAssigneeMacro wfAssigneeMacro = getWFAssigneeMacro(macro, requestId);
            if (wfAssigneeMacro != null) {
                wfAssigneeMacro.updateValue(uniqueObjectId);
            }
        }
    }

    /**
     * Returns an empty table, never null, when the macro is null or skipped or the task has no
     * handler.
     */
    public static Hashtable<String, Integer> getInduvidualACCStatus(String macro, Long requestId,
            Long reqMonitorTaskId, Long loginId) {
        Hashtable<String, Integer> macroACCStatus = new Hashtable<String, Integer>();
        if (macro != null && !skipMacros(macro)) {
            WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
            if (wfAssigneeMacro != null) {
                macroACCStatus = wfAssigneeMacro.getInduvidualACCStatus(loginId);
            }
        }
        return macroACCStatus;
    }

    /**
     * Note the argument order passed to the handler: loginId first, then the status and the GUID
     * list.
     */
    public static void updateCertificationStatus(String macro, Long requestId, Integer certificationStatus,
            ArrayList<String> guid, Long loginId, Long reqMonitorTaskId) {
        if (macro != null && !skipMacros(macro)) {
            WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
            if (wfAssigneeMacro != null) {
                wfAssigneeMacro.updateCertificationStatus(loginId, certificationStatus, guid);
            }
        }
    }

    /**
     * Returns an empty map, never null, when the macro is null or skipped or the task has no
     * handler.
     */
    public static HashMap<String, Integer> getCertificationDetailsCount(String macro, Long requestId,
            Long reqMonitorTaskId, Long loginId, boolean preventSelfCertify) {
        HashMap<String, Integer> statusDetails = new HashMap<String, Integer>();
        if (macro != null && !skipMacros(macro)) {
            WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
            if (wfAssigneeMacro != null) {
                statusDetails = wfAssigneeMacro.getCertificationDetailsCount(loginId, preventSelfCertify);
            }
        }
        return statusDetails;
    }

    /**
     * False unless the task's handler reports that the login was assigned to it by the macro.
     */
    public static boolean hasTaskControl( String macro, Long requestId, Long reqMonitorTaskId, Long loginId ) {
        boolean hasTaskControl = false;
        if (macro != null && !skipMacros(macro)) {
            WFAssigneeMacro wfAssigneeMacro = getWFTaskAssigneeMacro(macro, requestId, reqMonitorTaskId);
            if (wfAssigneeMacro != null) {
                hasTaskControl = wfAssigneeMacro.hasTaskAssignedByMacro(loginId);
            }
        }
        return hasTaskControl;
    }

    /**
     * For each macro details table, first deletes this login's unvalidated rows that carry a
     * manager group GUID, then reassigns its remaining rows: rows that already have a validation
     * status move to the admin login, and the rest get a null LOGIN_ID. Exceptions are printed and
     * stop the remaining tables.
     */
    public static void removeTechnician(Long loginId) {
        try {
            for (String tableName : WFAssigneeMacroConstants.MACRO_DETAILS_TABLES) {
                Criteria criteria = new Criteria(Column.getColumn(tableName, "MANAGER_GROUP_GUID"), null,
                        QueryConstants.NOT_EQUAL);
                criteria = criteria
                        .and(new Criteria(Column.getColumn(tableName, "VALIDATION_STATUS"), null, QueryConstants.EQUAL));
                criteria = criteria
                        .and(new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL));

                CommonUtil.getPersistence().delete(criteria);

                // Runs after the delete, so the group rows removed above are not among those
                // reassigned here.
                criteria = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);

                Iterator it = dataObject.getRows(tableName);
                Boolean isUpdate = Boolean.FALSE;
                while (it.hasNext()) {
                    Row row = (Row) it.next();

                    Boolean validationStatus = (Boolean) row.get("VALIDATION_STATUS");

                    if (validationStatus != null) {
                        row.set("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
                    } else {
                        row.set("LOGIN_ID", null);
                    }

                    dataObject.updateRow(row);
                    isUpdate = true;
                }
                if (isUpdate) {
                    CommonUtil.getPersistence().update(dataObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches a technician, by the GUID of their account, to unvalidated rows that name them as
     * the direct manager and have no login yet, then adds member rows for the manager groups the
     * technician belongs to. Nothing happens when no GUID is found.
     */
    public static void AddTechnician(Long loginId) {
        try {
            String guid = HelpdeskUtil.getGuidForTechnician(loginId);
            if (guid != null) {
                for (String tableName : WFAssigneeMacroConstants.MACRO_DETAILS_TABLES) {
                    Criteria criteria = new Criteria(Column.getColumn(tableName, "MANAGER_GUID"), guid,
                            QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, "VALIDATION_STATUS"), null,
                            QueryConstants.EQUAL));
                    criteria = criteria
                            .and(new Criteria(Column.getColumn(tableName, "LOGIN_ID"), null, QueryConstants.EQUAL));

                    DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
                    Iterator it = dataObject.getRows(tableName);

                    Boolean isUpdate = Boolean.FALSE;

                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        row.set("LOGIN_ID", loginId);
                        dataObject.updateRow(row);
                        isUpdate = Boolean.TRUE;
                    }

                    ArrayList groupIdList = new ArrayList();
                    ArrayList<Row> memberRowList = new ArrayList<Row>();

                    // Fills groupIdList with the GUIDs of the groups the technician is a member
                    // of.
                    WFAssigneeMacroUtil.getMemberOfListFromDataBase(guid, groupIdList);
                    if (groupIdList.size() > 0) {
                        criteria = new Criteria(Column.getColumn(tableName, "MANAGER_GROUP_GUID"),
                                groupIdList.toArray(), QueryConstants.IN);

                        // Direct-manager row edits are saved before the group lookup replaces
                        // dataObject with the group query result.
                        if (isUpdate) {
                            CommonUtil.getPersistence().update(dataObject);
                            isUpdate = Boolean.FALSE;
                        }
                        dataObject = CommonUtil.getPersistence().get(tableName, criteria);
                        Row row = dataObject.getRow(tableName,
                                new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL));

                        // Member rows are added only if none of this table's group rows already
                        // has this login; otherwise all groups are skipped for this table.
                        if (row == null) {
                            it = dataObject.getRows(tableName,
                                    new Criteria(Column.getColumn(tableName, "LOGIN_ID"), null, QueryConstants.EQUAL));
                            while (it.hasNext()) {
                                Row groupRow = (Row) it.next();
                                String groupGuid = (String) groupRow.get("MANAGER_GROUP_GUID");

                                // remove() both tests the group and consumes it, so each group
                                // GUID yields at most one member row per table, even when several
                                // task rows share that group.
                                if (groupIdList.remove(groupGuid)) {
                                    Row memberRow = new Row(tableName);
                                    List<String> columnList = groupRow.getColumns();
                                    for (String column : columnList) {
                                        // UNIQUE_ID is left unset so the copy does not carry the
                                        // source row's id; every other column, including the group
                                        // GUID, is copied before LOGIN_ID is replaced.
                                        if (!column.equalsIgnoreCase("UNIQUE_ID")) {
                                            memberRow.set(column, groupRow.get(column));
                                        }
                                    }

                                    memberRow.set("LOGIN_ID", loginId);

                                    memberRowList.add(memberRow);
                                    isUpdate = true;
                                }
                            }
                        }
                    }

                    if (isUpdate) {
                        if (memberRowList.size() > 0) {
                            for (Row row : memberRowList) {
                                dataObject.addRow(row);
                            }
                        }
                        CommonUtil.getPersistence().update(dataObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the distinct task ids of rows in any macro details table whose LOGIN_ID is in the
     * list, maps them to their requests and macros, and rebuilds each request's technician mapping
     * in non-task-based mode.
     */
    public static void updateTechnicianMapping(ArrayList loginIdList) {
        try {
            ArrayList requestMonitorTaskIdList = new ArrayList();
            for (String tableName : WFAssigneeMacroConstants.MACRO_DETAILS_TABLES) {

                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

                query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn(tableName, "REQ_MONITOR_TASK_ID"));

                Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginIdList.toArray(),
                        QueryConstants.IN);

                query.setCriteria(criteria);

                DataObject dataObject = CommonUtil.getPersistence().get(query);
                Iterator it = dataObject.getRows(tableName);

                while (it.hasNext()) {
                    Row row = (Row) it.next();

                    Long requestMonitorTaskId = (Long) row.get("REQ_MONITOR_TASK_ID");

                    if (!requestMonitorTaskIdList.contains(requestMonitorTaskId)) {
                        requestMonitorTaskIdList.add(requestMonitorTaskId);
                    }
                }
            }
            if (requestMonitorTaskIdList.size() > 0) {
                Hashtable<Long, String> requestIdVsMacro = WFAssigneeMacroUtil
                        .getRequestIdVsMacro(requestMonitorTaskIdList);
                Set<Long> keys = requestIdVsMacro.keySet();
                for (Long requestId : keys) {
                    String macro = requestIdVsMacro.get(requestId);
                    updateRequestVsTechnicianMapping(macro, requestId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects UPDATE_MANAGER as an object GUID to manager DN table and REMOVE_MANAGER as a list of
     * object GUIDs; both may be absent. Manager details are fetched once for the distinct DNs, and
     * then each macro details table is synced against the combined GUID list.
     */
    public static void updateManager(Hashtable managerHash) {
        try {
            logger.log(Level.INFO, "Manager sync opertaions begins");
            Hashtable updateHash = (Hashtable) managerHash.get("UPDATE_MANAGER");
            ArrayList removeManagerList = (ArrayList) managerHash.get("REMOVE_MANAGER");

            if ((updateHash != null && updateHash.size() > 0)
                    || ((removeManagerList != null) && (removeManagerList.size() > 0))) {

                ArrayList guidList = new ArrayList();
                Hashtable managerDetailsHash = new Hashtable();
                if (updateHash != null) {
                    Set keys = updateHash.keySet();
                    guidList.addAll(keys);

                    // Several users can share one manager, so the DNs are deduplicated before the
                    // lookup: values A, B, A lead to a lookup of A and B only.
                    ArrayList<String> managerDNList = new ArrayList(updateHash.values());

                    Set<String> set = new HashSet<String>(managerDNList);
                    managerDNList.clear();
                    managerDNList.addAll(set);

                    managerDetailsHash = WFAssigneeMacroUtil.getManagerDetails(managerDNList);
                }
                if (removeManagerList != null) {
                    guidList.addAll(removeManagerList);
                }

                if (guidList.size() > 0) {
                    for (String tableName : WFAssigneeMacroConstants.MACRO_DETAILS_TABLES) {
                        updateManagerTable(updateHash, guidList, managerDetailsHash, removeManagerList, tableName);
                    }
                }
            }
            logger.log(Level.INFO, "Manager sync opertaions completed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs the unvalidated rows of one table whose OBJECT_GUID is in guidList: removed objects
     * lose their manager, and changed or empty manager DNs are replaced from managerHash. Saves,
     * fills group member rows and rebuilds request mappings only when at least one row changed.
     */
    public static void updateManagerTable(Hashtable managerHash, ArrayList guidList, Hashtable managerDetailHash,
            ArrayList removeManagerList, String tableName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "VALIDATION_STATUS"), null,
                    QueryConstants.EQUAL);
            // In the CSV result table only rows with IS_TEMPLATE_VALUE false are synced; other
            // tables have no such filter.
            if (tableName.equals("ReqMonitorTaskCSVResultManagerMapping")) {
                criteria = criteria.and(
                        new Criteria(Column.getColumn(tableName, "IS_TEMPLATE_VALUE"), false, QueryConstants.EQUAL));
            }
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

            final int chunk = 1000;

            String[] idArray = new String[guidList.size()];
            idArray = (String[]) guidList.toArray(idArray);
            // The GUID list is queried in slices of 1000 and the results merged: 2500 GUIDs give
            // the ranges [0,1000), [1000,2000) and [2000,2500), so three queries.
            for (int i = 0; i < idArray.length; i += chunk) {
                final String[] chunkArray = Arrays.copyOfRange(idArray, i, Math.min(idArray.length, i + chunk));
                Criteria finalCrit = criteria.and(Column.getColumn(tableName, "OBJECT_GUID"), chunkArray,
                        QueryConstants.IN);
                dataObject.merge(CommonUtil.getPersistence().get(tableName, finalCrit));
            }

            Iterator it = dataObject.getRows(tableName);

            ArrayList<Long> requestMonitorTaskIdList = new ArrayList<Long>();
            ArrayList<Row> deleteRowList = new ArrayList<Row>();

            ArrayList groupGuidList = new ArrayList();

            while (it.hasNext()) {
                Row row = (Row) it.next();

                String guid = (String) row.get("OBJECT_GUID");
                String managerDn = (String) row.get("MANAGER_DISTINGUISHED_NAME");
                if ((removeManagerList != null) && (removeManagerList.contains(guid))) {
                    String managerGroupGuid = (String) row.get("MANAGER_GROUP_GUID");
                    Long loginid = (Long) row.get("LOGIN_ID");
                    Long requestMonitorTaskId = (Long) row.get("REQ_MONITOR_TASK_ID");

                    // A row that has both a group GUID and a login is treated as a group member
                    // copy and deleted; any other row keeps its place but loses all manager fields
                    // and its login.
                    if ((managerGroupGuid != null) && (loginid != null)) {
                        deleteRowList.add(row);
                    } else {
                        row.set("MANAGER_DISTINGUISHED_NAME", null);
                        row.set("MANAGER_GUID", null);
                        row.set("MANAGER_GROUP_GUID", null);
                        row.set("LOGIN_ID", null);
                        dataObject.updateRow(row);
                    }

                    if (!requestMonitorTaskIdList.contains(requestMonitorTaskId)) {
                        requestMonitorTaskIdList.add(requestMonitorTaskId);
                    }
                } else {
                    // A row is changed when its stored DN is empty or differs, ignoring case, from
                    // the new DN for its object; rows whose DN already matches are left untouched
                    // and add no task id.
                    if (((managerDn == null) || (managerDn.equals("")))
                            || ((managerHash != null)
                                    && (!(((String) managerHash.get(guid)).equalsIgnoreCase(managerDn))))) {
                        String dn = (String) managerHash.get(guid);

                        Hashtable managerDetails = (Hashtable) managerDetailHash.get(dn);

                        row.set("MANAGER_DISTINGUISHED_NAME", dn);
                        if (managerDetails != null) {
                            // A user manager sets the manager GUID and login; a group manager sets
                            // the group GUID, clears the manager GUID and login, and is queued for
                            // member expansion. If no details were found for the DN, only the DN
                            // itself is stored.
                            if (((String) managerDetails.get("OBJECT_CLASS")).equalsIgnoreCase("USER")) {
                                row.set("MANAGER_GUID", (String) managerDetails.get("OBJECT_GUID"));
                                row.set("LOGIN_ID", (Long) managerDetails.get("LOGIN_ID"));
                            }

                            else if (((String) managerDetails.get("OBJECT_CLASS")).equalsIgnoreCase("GROUP")) {
                                row.set("MANAGER_GROUP_GUID", (String) managerDetails.get("OBJECT_GUID"));
                                row.set("MANAGER_GUID", null);
                                row.set("LOGIN_ID", null);

                                String groupGuid = (String) managerDetails.get("OBJECT_GUID");

                                if (!groupGuidList.contains(groupGuid)) {
                                    groupGuidList.add(groupGuid);
                                }
                            }
                        }
                        Long requestMonitorTaskId = (Long) row.get("REQ_MONITOR_TASK_ID");

                        if (!requestMonitorTaskIdList.contains(requestMonitorTaskId)) {
                            requestMonitorTaskIdList.add(requestMonitorTaskId);
                        }

                        dataObject.updateRow(row);
                    }
                }
            }
            if (deleteRowList.size() > 0) {
                for (Row row : deleteRowList) {
                    dataObject.deleteRow(row);
                }
            }

            // Every changed or deleted row records its task id, so a non-empty list means
            // something changed; saving before fillManagerGroupMembers makes the new group GUIDs
            // visible to its query.
            if (requestMonitorTaskIdList.size() > 0) {
                CommonUtil.getPersistence().update(dataObject);

                if (groupGuidList.size() > 0) {
                    fillManagerGroupMembers(groupGuidList, tableName);
                }

                Hashtable<Long, String> requestIdVsMacro = WFAssigneeMacroUtil
                        .getRequestIdVsMacro(requestMonitorTaskIdList);
                Set<Long> keys = requestIdVsMacro.keySet();
                for (Long requestId : keys) {
                    String macro = requestIdVsMacro.get(requestId);
                    updateRequestVsTechnicianMapping(macro, requestId);
                }
                logger.log(Level.INFO, "Manager sync opertaions completed for following requestIds:{0}", keys);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will reconfigure the manager macro table for a manager.
     * 
     * @param managerDn
     */
    public static void reconfigureManagerMacro(String managerDn) {

	// A set, so a task with several rows for this manager is counted and rebuilt once.
	Set<Long> reqMonitorTaskIds = new HashSet<>();

	try {
	    // Only this table is reconfigured, unlike the sync methods that cover every table in
	    // MACRO_DETAILS_TABLES.
	    String tableName = "ReqMonitorTaskResultManagerMapping";

	    DataObject dataObj = CommonUtil.getPersistence().get(tableName,
		    new Criteria(Column.getColumn(tableName, "MANAGER_DISTINGUISHED_NAME"), managerDn,
			    QueryConstants.EQUAL)
			    .and(Column.getColumn(tableName, "VALIDATION_STATUS"), null, QueryConstants.EQUAL));

	    // Nothing to do when no unvalidated row names this DN as manager.
	    if (dataObj.isEmpty()) {
		return;
	    }

	    Iterator<?> itr = dataObj.getRows(tableName);
	    Hashtable<?, ?> managerDetails = WFAssigneeMacroUtil.getManagerDetails(managerDn);

	    while (itr.hasNext()) {
		Row row = (Row) itr.next();
		reqMonitorTaskIds.add((Long) row.get("REQ_MONITOR_TASK_ID"));

		// Only a manager whose OBJECT_CLASS is exactly "user" has its LOGIN_ID copied onto the
		// rows; for other results the rows stay unchanged but their tasks are still collected and
		// rebuilt.
		if ((managerDetails != null) && managerDetails.get("OBJECT_CLASS").equals("user")) {
		    row.set("LOGIN_ID", managerDetails.get("LOGIN_ID"));
		    dataObj.updateRow(row);
		}
	    }

	    // Update request mapping details for the request if it is assigned to this
	    // manager.
	    if (!reqMonitorTaskIds.isEmpty()) {
		CommonUtil.getPersistence().update(dataObj);
		Hashtable<Long, String> requestIdVsMacro = WFAssigneeMacroUtil
			.getRequestIdVsMacro(new ArrayList<Long>(reqMonitorTaskIds));
		Set<Long> keys = requestIdVsMacro.keySet();
		for (Long requestId : keys) {
		    String macro = requestIdVsMacro.get(requestId);
		    updateRequestVsTechnicianMapping(macro, requestId);
		}
		logger.log(Level.INFO, "Manager assigned for the requestIds: {0}", keys);
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Expands unvalidated rows that point at the given manager groups into one copied row per
     * group member, with LOGIN_ID set to that member; in the CSV result table only non-template
     * rows are expanded. Saves only when at least one copy was made.
     */
    public static void fillManagerGroupMembers(ArrayList groupGuidList, String tableName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "VALIDATION_STATUS"), null,
                    QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MANAGER_GROUP_GUID"),
                    groupGuidList.toArray(), QueryConstants.IN));
            if (tableName.equals("ReqMonitorTaskCSVResultManagerMapping")) {
                criteria = criteria.and(
                        new Criteria(Column.getColumn(tableName, "IS_TEMPLATE_VALUE"), false, QueryConstants.EQUAL));
            }

            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);

            // Maps each group GUID to the login ids of its member technicians; a group without an
            // entry adds no rows.
            Hashtable<String, ArrayList<Long>> guidvsLoginIdArray = WFAssigneeMacroUtil
                    .getManagerGroupMemberTech(groupGuidList);

            ArrayList<Row> memberRowList = new ArrayList<Row>();

            Criteria crit = new Criteria(Column.getColumn(tableName, "MANAGER_GROUP_GUID"), groupGuidList.toArray(),
                    QueryConstants.IN);

            Iterator it = dataObject.getRows(tableName, crit);
            while (it.hasNext()) {
                Row row = (Row) it.next();

                String groupGuid = (String) row.get("MANAGER_GROUP_GUID");

                ArrayList<Long> loginIdArray = guidvsLoginIdArray.get(groupGuid);

                if (loginIdArray != null) {
                    // One copy per member: a group row for task 9 with members 11 and 12 gives two
                    // new rows that are identical except for LOGIN_ID 11 and 12, and have no
                    // UNIQUE_ID.
                    for (Long loginId : loginIdArray) {
                        Row memberRow = new Row(tableName);
                        List<String> columnList = row.getColumns();
                        for (String column : columnList) {
                            if (!column.equalsIgnoreCase("UNIQUE_ID")) {
                                memberRow.set(column, row.get(column));
                            }
                        }
                        memberRow.set("LOGIN_ID", loginId);

                        memberRowList.add(memberRow);
                    }
                }
            }

            for (Row row : memberRowList) {
                dataObject.addRow(row);
            }
            if (memberRowList.size() > 0) {
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True as soon as any macro details table holds a row, and also when a read fails; false only
     * when every table reads back empty.
     */
    public static boolean isManagerHashUpdateRequired() {
        try {
            for (String tableName : WFAssigneeMacroConstants.MACRO_DETAILS_TABLES) {
                DataObject dataObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);

                if (!dataObj.isEmpty()) {
                    return Boolean.TRUE;
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Builds the assignee list for %requesterManager% macros: if the request's login is not the
     * admin, the requester's manager is looked up by name and domain and added when they are a
     * board member for the next workflow status. If nobody was added, the admin's details are used
     * instead. Returns an empty list for any macro without that token; requestdetails must contain
     * a non-null loginId.
     */
    public static ArrayList<Properties> populateAssignedToMacros(String managerMacro, Hashtable requestdetails,
            Long nextWorkflowStatus) {
        Long loginId = (Long) requestdetails.get("loginId");
        ArrayList<Properties> assignToList = new ArrayList<Properties>();

        if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && managerMacro != null
                && managerMacro.contains("%requesterManager%")) {
            String managerHDTName = (String) requestdetails.get("manager");
            String domainFlatName = (String) requestdetails.get("domainFlatName");
            Properties managerProps = CommonUtil.getUserDetails(managerHDTName, domainFlatName);
            if (!managerProps.isEmpty()) {
                try {
                    Long managerLoginId = (Long) managerProps.get("LOGIN_ID");
                    // A failed board-member check is printed and leaves the list empty, so the
                    // admin fallback below applies.
                    if (WorkFlowUtil.checkBoardMember(managerLoginId, nextWorkflowStatus)) {
                        assignToList.add(managerProps);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (managerMacro != null && managerMacro.contains("%requesterManager%") && assignToList.isEmpty()) {
            assignToList.add(CommonUtil.getUserDetails("admin", "ADManager Plus Authentication"));
        }

        return assignToList;
    }

    /**
     * Returns true for macros containing %requesterManager%, which the handler-based methods above
     * skip; the macro must be non-null, which every caller here checks first.
     */
    public static boolean skipMacros( String macro ) {
        return macro.contains( "%requesterManager%" );
    }

}
