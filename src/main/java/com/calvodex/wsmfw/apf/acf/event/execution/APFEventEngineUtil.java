/*
 * Helpers for running the actions bound to an event. getActionTree finds a node in an action tree,
 * and isEventCompleted checks whether any action of an event group is still open. Queued actions
 * get their input maps stored in cache storage. constructEventActionInput and setValues copy
 * values from the event properties or the previous action's result into the four input maps of an
 * action, driven by APFEventsVsActionInputParams rows. The last helpers clear cached action data
 * and give a cache-based lock per event group, to be taken by eventCallbackLock and released by
 * eventCallbackUnlock.
 */
package com.calvodex.wsmfw.apf.acf.event.execution;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.APFActionsTree;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.action.queue.APFActionQueueBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;

import org.json.JSONObject;

public class APFEventEngineUtil {

    /**
     * Prefix of the lock key; the event group id is appended, so each group gets its own lock.
     */
    public static final String EVENT_CALLBACK_LOCK_KEY = "EVENT_CALLBACK_LOCK_KEY";

    public static final String SKIPPED_UNIQUE_IDS = "SKIPPED_UNIQUE_IDS";

    public static final String SCHEDULED_UNIQUE_IDS = "SCHEDULED_UNIQUE_IDS";

    /**
     * Codes matched against the SOURCE_LOCATION column of APFEventsVsActionInputParams rows, in
     * constructEventActionInput and in the condition validator.
     */
    public static class SOURCE_LOCATION {

        public static final int EVENT_PROPERTIES = 1;

        public static final int PREV_ACTION_RESULT = 2;

        /**
         * With this code the value is written into the event properties map itself, not into the
         * action input, and only when the destination is ACTION_PROPERTIES.
         */
        public static final int PREV_ACTION_RESULT_TO_EVENT_PROPERTIES = 3;
    }

    /**
     * Codes in the DESTINATION_LOCATION column that pick which APFActionInput map setValues writes
     * to.
     */
    public static class DESTINATION_LOCATION {

        public static final int ACTION_PROPERTIES = 1;

        public static final int URL_VALUES = 2;

        public static final int PARAM_VALUES = 3;

        public static final int HEADER_VALUES = 4;
    }

    /**
     * Breadth-first search over success and failure children, matching on eventVsActionId with
     * Objects.equals, so two null ids also match. Returns null when no node matches.
     */
    public static APFActionsTree getActionTree(APFActionsTree actionTree, APFActionBean action) {

        Queue<APFActionsTree> queue = new LinkedList<>();
        queue.add(actionTree);
        while (!queue.isEmpty()) {

            APFActionsTree currentNode = queue.poll();
            ArrayList<APFActionsTree> successActionsTrees = currentNode.getSuccessActionNodes();
            ArrayList<APFActionsTree> failureActionsTrees = currentNode.getFailureActionNodes();

            // The root is only tested here; other nodes are tested as children before being
            // queued, so a match returns one level before it would be polled.
            if (Objects.equals(currentNode.getActionBean().getEventVsActionId(), action.getEventVsActionId())) {
                return currentNode;
            }

            if (successActionsTrees != null) {
                for (APFActionsTree successActionsTree : successActionsTrees) {
                    if (Objects.equals(successActionsTree.getActionBean().getEventVsActionId(), action.getEventVsActionId())) {
                        return successActionsTree;
                    }
                    queue.add(successActionsTree);
                }
            }

            if (failureActionsTrees != null) {
                for (APFActionsTree failureActionsTree : failureActionsTrees) {
                    if (Objects.equals(failureActionsTree.getActionBean().getEventVsActionId(), action.getEventVsActionId())) {
                        return failureActionsTree;
                    }
                    queue.add(failureActionsTree);
                }
            }
        }

        return null;
    }

    /**
     * Returns true when the query finds no action of the group whose audit EXECUTED_STATUS lies
     * outside 3, 4, 5 and 6; any other status keeps the event open.
     */
    public static boolean isEventCompleted(Long executableEventGroupId) throws Exception {

        Criteria executableActionManagerCriteria = new Criteria(
            Column.getColumn("APFExecutableActionGroup", "EXECUTABLE_EVENT_GROUP_ID"), executableEventGroupId,
            QueryConstants.EQUAL);
        executableActionManagerCriteria = executableActionManagerCriteria.and(
            new Criteria(Column.getColumn("APFActionExecutionAudit", "EXECUTED_STATUS"),
                new int[] { 3, 4, 5, 6 },
                QueryConstants.NOT_IN));

        SelectQuery executableEventQuery =
            DBUtil.getJoinQuery("APFExecutableActionGroup", "APFExecutableActionManager", "EXECUTABLE_ACTION_GROUP_ID",
                "EXECUTABLE_ACTION_GROUP_ID", 2, executableActionManagerCriteria);
        executableEventQuery.addJoin(
            new Join("APFExecutableActionManager", "APFActionExecutionAudit", new String[] { "EXECUTABLE_ACTION_ID" },
                new String[] { "EXECUTABLE_ACTION_ID" }, 2));
        executableEventQuery.addSelectColumn(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"));

        DataObject executableActionsDO = CommonUtil.getPersistence().get(executableEventQuery);
        // When no row matches, the result holds no APFExecutableActionManager table, which counts
        // as completed.
        return !executableActionsDO.containsTable("APFExecutableActionManager");
    }

    /**
     * Add the executable actions into the APFQueue
     *
     * @param queue                  <APFActionQueueBean> created  before calling this method
     * @param executableActionsDO    Persisted executable actions
     * @param executableActionGrpRow Row instance of parent executable action group
     * @param propertiesGroup        List of input properties
     * @param subActionGroup         List APFActionBeans indicating the one group of sequential actions
     * @param moduleName             Module name passed on when queuing the actions
     * @throws Exception If an error occurs while accessing the queue or executing the action.
     */
    protected static void addEventActionExecutionInQueue(APFActionQueueBean queue, DataObject executableActionsDO,
        Row executableActionGrpRow, ArrayList<HashMap<Object, Object>> propertiesGroup,
        ArrayList<APFActionBean> subActionGroup, String moduleName) throws Exception {

        // actionIndex pairs the n-th properties map with the n-th executable action id returned by
        // the queue call.
        int actionIndex = 0;
        ArrayList<Long> executableActionIds =
            APFActionEngineUtil.addActionExecutionInQueue(executableActionGrpRow, subActionGroup, executableActionsDO,
                queue, 1, moduleName);

        if (!propertiesGroup.isEmpty()) {
            // Each map is serialized and stored under "<actionId>_INPUT", e.g. "42_INPUT".
            // propertiesGroup must not be longer than the id list, or get throws
            // IndexOutOfBoundsException.
            for (HashMap<Object, Object> property : propertiesGroup) {
                APFCacheStorageUtil.put(executableActionIds.get(actionIndex) + "_INPUT",
                    CacheUtil.serializeObject(property));
                actionIndex++;
            }
        }
    }

    /**
     * The action's existing maps are reused, or fresh ones made when null. Every mapping row is
     * applied in iteration order, so a later row with the same destination name overwrites an
     * earlier one.
     */
    protected static void constructEventActionInput(DataObject inputParamsDO, APFActionInput actionInput,
        HashMap<Object, Object> properties, HashMap<Object, Object> previousActionResult) throws Exception {

        HashMap<Object, Object> urlValues = actionInput.getURLValues() == null ? new HashMap<>() :
            actionInput.getURLValues();
        HashMap<Object, Object> paramValues = actionInput.getParamValues() == null ? new HashMap<>() :
            actionInput.getParamValues();
        HashMap<Object, Object> headerValues = actionInput.getHeaderValues() == null ? new HashMap<>() :
            actionInput.getHeaderValues();
        HashMap<Object, Object> actionProperties = actionInput.getProperties() == null ? new HashMap<>() :
            actionInput.getProperties();

        Iterator<Row> inputParamsDOItr = inputParamsDO.getRows("APFEventsVsActionInputParams");
        while (inputParamsDOItr.hasNext()) {
            Row inputParamRow = inputParamsDOItr.next();
            int sourceLocation = ((int) inputParamRow.get("SOURCE_LOCATION"));
            if (sourceLocation == SOURCE_LOCATION.EVENT_PROPERTIES) {
                setValues(properties, urlValues, paramValues, headerValues, actionProperties, inputParamRow, false);
            } else if (sourceLocation == SOURCE_LOCATION.PREV_ACTION_RESULT) {
                setValues(previousActionResult, urlValues, paramValues, headerValues, actionProperties, inputParamRow,
                    true);
            } else if (sourceLocation == SOURCE_LOCATION.PREV_ACTION_RESULT_TO_EVENT_PROPERTIES) {
                // Example: SOURCE_PARAM_NAME "id" and DESTINATION_PARAM_NAME "userId" puts
                // previousActionResult.get("id") under "userId" in properties. The value is null
                // when the key is absent.
                if ((int) inputParamRow.get("DESTINATION_LOCATION") == DESTINATION_LOCATION.ACTION_PROPERTIES) {
                    properties.put(inputParamRow.get("DESTINATION_PARAM_NAME"),
                        previousActionResult.get(inputParamRow.get("SOURCE_PARAM_NAME")));
                }
            }
        }

        // Empty maps are set back as null, so the action sees null rather than an empty map.
        actionInput.setProperties(actionProperties.isEmpty() ? null : actionProperties);
        actionInput.setURLValues(urlValues.isEmpty() ? null : urlValues);
        actionInput.setParamValues(paramValues.isEmpty() ? null : paramValues);
        actionInput.setHeaderValues(headerValues.isEmpty() ? null : headerValues);
    }

    /**
     * Event properties are read by exact key, and a missing key leaves every destination
     * unchanged. Previous results go through JSONTransformerUtil.transform on a JSONObject built
     * from the map. A null source map writes nothing.
     */
    private static void setValues(HashMap<Object, Object> properties, HashMap<Object, Object> urlValues,
        HashMap<Object, Object> paramValues, HashMap<Object, Object> headerValues,
        HashMap<Object, Object> actionProperties, Row inputParamRow, boolean isJSONTransformerNeeded) {

        Object sourceParamName = inputParamRow.get("SOURCE_PARAM_NAME");
        if (properties != null) {
            Object value = null;
            if (isJSONTransformerNeeded) {
                value = JSONTransformerUtil.transform((String) sourceParamName, new JSONObject(properties));
            } else {
                // A key that is present with a null value gives value null, which the check below
                // then skips.
                if (properties.containsKey(sourceParamName)) {
                    value = properties.get(sourceParamName);
                } else {
                    return;
                }
            }
            // value will be JSONObject.NULL or JSONTransformerUtil.NOT_FOUND, if transformation got failed.
            if (value != null && !value.equals(JSONObject.NULL) && !value.equals(JSONTransformerUtil.NOT_FOUND)) {
                // The marker "REPLACE_NULL", in any case, stores an explicit null: e.g.
                // "replace_null" mapped to URL_VALUES "q" gives urlValues.put("q", null).
                if (value instanceof String && ((String) value).equalsIgnoreCase("REPLACE_NULL")) {
                    value = null;
                }
                // A destination code other than 1 to 4 drops the value.
                int destLocation = (int) inputParamRow.get("DESTINATION_LOCATION");
                if (destLocation == DESTINATION_LOCATION.ACTION_PROPERTIES) {
                    actionProperties.put(inputParamRow.get("DESTINATION_PARAM_NAME"), value);
                } else if (destLocation == DESTINATION_LOCATION.URL_VALUES) {
                    urlValues.put(inputParamRow.get("DESTINATION_PARAM_NAME"), value);
                } else if (destLocation == DESTINATION_LOCATION.PARAM_VALUES) {
                    paramValues.put(inputParamRow.get("DESTINATION_PARAM_NAME"), value);
                } else if (destLocation == DESTINATION_LOCATION.HEADER_VALUES) {
                    headerValues.put(inputParamRow.get("DESTINATION_PARAM_NAME"), value);
                }
            }
        }
    }

    /**
     * Joins the event group to its action groups and their actions, and deletes from cache storage
     * every entry named by a non-null ACTION_DATA_REFERENCE.
     */
    public static void removeActionReference(Long executableEventGroupId) throws Exception {

        SelectQuery sq = DBUtil.getJoinQuery("APFExecutableEventGroup", "APFExecutableActionGroup",
            "EXECUTABLE_EVENT_GROUP_ID", "EXECUTABLE_EVENT_GROUP_ID", 2,
            new Criteria(Column.getColumn("APFExecutableEventGroup", "EXECUTABLE_EVENT_GROUP_ID"),
                executableEventGroupId, 0));
        sq.addJoin(new Join("APFExecutableActionGroup", "APFExecutableActionManager",
            new String[] { "EXECUTABLE_ACTION_GROUP_ID" }, new String[] { "EXECUTABLE_ACTION_GROUP_ID" },
            2));
        sq.addSelectColumn(Column.getColumn("APFExecutableEventGroup", "EXECUTABLE_EVENT_GROUP_ID"));
        sq.addSelectColumn(Column.getColumn("APFExecutableActionGroup", "EXECUTABLE_ACTION_GROUP_ID"));
        sq.addSelectColumn(Column.getColumn("APFExecutableActionManager", "EXECUTABLE_ACTION_ID"));
        sq.addSelectColumn(Column.getColumn("APFExecutableActionManager", "ACTION_DATA_REFERENCE"));
        // Only the four id and reference columns are selected, which is all the loop below reads.
        DataObject refDo = CommonUtil.getPersistence().get(sq);
        Iterator<Row> rows = refDo.getRows("APFExecutableActionManager");
        while (rows.hasNext()) {
            Row actionrefRow = rows.next();
            String refName = (String) actionrefRow.get("ACTION_DATA_REFERENCE");
            if (refName != null) {
                APFCacheStorageUtil.remove(refName);

            }
        }

    }

    /**
     * putNx sets the key only when it is absent; a response of 1 means this caller set it and
     * holds the lock. For group 42 the key is "EVENT_CALLBACK_LOCK_KEY42".
     */
    public static boolean eventCallbackLock(Long executableEventGroupId) {
        Long putNxResponse = CacheHandler.putNx(
            APFEventEngineUtil.EVENT_CALLBACK_LOCK_KEY + executableEventGroupId.toString(),
            Boolean.TRUE.toString(), true);
        return putNxResponse == 1;
    }

    /**
     * Removes the same key as eventCallbackLock, so the next lock call for the group can succeed.
     */
    public static void eventCallbackUnlock(Long executableEventGroupId) {
        CacheHandler.removeCache(
            APFEventEngineUtil.EVENT_CALLBACK_LOCK_KEY + executableEventGroupId.toString(), true);
    }
}
