/*
 * Builds JSON status reports and error messages for a management task from its persisted execution
 * rows and a serialized result map cached under the task id. constructTaskResponse nests process,
 * sub-process and action results by name and attaches per-action object statuses.
 * constructConciseTaskResponse runs one paged join query and flattens it into per-entity status
 * entries plus success and failure counts. Both add entries only when the cache holds an entry for
 * the task, and both log any exception and still return a JSON object. The private helpers turn
 * cached action results into JSON and count rows per table.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwResponseConstants;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.MgmtFwProcess;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwObjectResponse;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwObjectResponseCollection;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.subprocess.MgmtFwSubProcess;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helper: every method is static and reads the database and the cache afresh on each
 * call.
 */
public class MgmtFwTaskResponseGenerator {

    private static Logger logger = Logger.getLogger(MgmtFwTaskResponseGenerator.class.getName());

    /**
     * Reads the ERROR_MESSAGE entry from the task's cached result map, falling back to a localized
     * generic message when the cache has no entry for the task or the entry is null or empty.
     */
    public static String getErrorResponse(Long taskId) {

        String errorMesage = "";
        try {
            ADSResourceBundle i18nResourceBundle = I18N.getInstance().getBundle();
            // The cache key is the task id as a string, the same key the two response builders
            // check before building anything.
            if (CacheHandler.containsKey(taskId.toString(), Boolean.TRUE)) {
                HashMap resultMap = (HashMap) CacheUtil.deSerializeObject((String) CacheHandler.get(taskId.toString(), Boolean.TRUE));

                errorMesage = (String) resultMap.get(MgmtFwEnums.MgmtFwConstants.ERROR_MESSAGE.name());
            }
            // Runs whether or not the cache held an entry, so a task with no cached result still
            // gets the generic message.
            if (StringUtil.isNullOrEmpty(errorMesage)) {
                errorMesage = i18nResourceBundle.getString("appfw.mgmtfw.constants.something_went_wrong_please_contact");
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "An unknown exception occurred: " + e.getMessage(), e);
        }
        // If the bundle lookup or deserialization throws, the exception is logged and whatever was
        // set so far is returned, which may be the empty string.
        return errorMesage;

    }

    /**
     * Returns an object shaped management name → process name → sub-process name → array of action
     * objects, each keyed by action name with its cached result and an optional OBJECTS_STATUS
     * list. The top-level key is added only after every loop finishes, so any exception part-way
     * leaves the returned object empty.
     */
    public static JSONObject constructTaskResponse(Long taskId) {

        JSONObject responseObject = new JSONObject();
        try{
            // All four tables are fetched in one call, so the nested loops below filter rows in
            // memory instead of querying again.
            List<String> tables = new ArrayList<String>();
            tables.add("MgmtFwTask");
            tables.add("MgmtFwProcessExecution");
            tables.add("MgmtFwSubProcessExecution");
            tables.add("MgmtFwActionExecution");

            List<String> optionals = new ArrayList<String>();
            Criteria criteria = new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, 0);



            // An empty data object means no task with this id exists, and the empty response
            // object is returned.
            DataObject dataObject = CommonUtil.getPersistence().get(tables, optionals, criteria);
            if (!dataObject.isEmpty()) {

                // The cache entry only gates the build here; its contents supply each action's
                // result object, looked up by action execution id.
                if (CacheHandler.containsKey(taskId.toString(), Boolean.TRUE)) {

                    HashMap resultCache = (HashMap) CacheUtil.deSerializeObject((String) CacheHandler.get(taskId.toString(), Boolean.TRUE));

                    Row taskRow = dataObject.getFirstRow("MgmtFwTask");
                    String managementId = (String) taskRow.get("MANAGEMENT_ID");

                    JSONObject taskResponse = new JSONObject();

                    // Each process execution row becomes one named entry in the task response;
                    // processes with no sub-process rows still appear, as empty objects.
                    Iterator<Row> processRows = dataObject.getRows("MgmtFwProcessExecution");
                    while (processRows.hasNext()) {
                        Row processRow = processRows.next();
                        String processId = (String) processRow.get("PROCESS_ID");
                        JSONObject processResponse = new JSONObject();

                        // Only sub-process rows whose EXEC_ID matches this process execution are
                        // taken, which keeps each sub-process under its own process.
                        Iterator<Row> subProcessRows = dataObject.getRows("MgmtFwSubProcessExecution", new Criteria(Column.getColumn("MgmtFwSubProcessExecution", "EXEC_ID"), (Long) processRow.get("EXEC_ID"), 0));
                        while (subProcessRows.hasNext()) {
                            Row subProcessRow = subProcessRows.next();
                            String subProcessId = (String) subProcessRow.get("SUB_PROCESS_ID");
                            JSONArray subProcessResponse = new JSONArray();

                            // Actions are matched to their sub-process execution by
                            // SUB_PROCESS_EXEC_ID, in the same in-memory way.
                            Iterator<Row> actionRows = dataObject.getRows("MgmtFwActionExecution", new Criteria(Column.getColumn("MgmtFwActionExecution", "SUB_PROCESS_EXEC_ID"), (Long) subProcessRow.get("SUB_PROCESS_EXEC_ID"), 0));
                            while (actionRows.hasNext()) {

                                Row actionRow = actionRows.next();
                                Long actionExecId = (Long) actionRow.get("ACTION_EXEC_ID");
                                String actionId = (String) actionRow.get("ACTION_ID");
                                JSONObject actionResponse = new JSONObject();

                                // An action with no cached result maps to the empty string, which
                                // getActionResponseObject passes through as an empty string.
                                Object actionResponseObject = resultCache.getOrDefault(actionExecId, "");

                                actionResponse.put(MgmtFwProcessAction.getActionObject(actionId).getName(), getActionResponseObject(actionResponseObject));
                                MgmtFwProcessAction action = MgmtFwProcessAction.getActionObject(actionId);
                                // The object table comes from the first element of the array
                                // returned for the action's object type, and its rows are filtered
                                // by this action's execution id.
                                String objectTable = MgmtFwUtil.getTableNameByObjectType(action.getObjectType(), true)[0];
                                Iterator<Row> objects = dataObject.getRows(objectTable, new Criteria(Column.getColumn(objectTable, "ACTION_EXEC_ID"), actionExecId, 0));
                                JSONArray objectsStatus = new JSONArray();

                                while (objects.hasNext()) {
                                    JSONObject objectStatus = new JSONObject();
                                    Row objectRow = objects.next();
                                    // Each status entry is a one-key object mapping the object's
                                    // identifier value to its STATUS string.
                                    objectStatus.put((String) objectRow.get(MgmtFwUtil.getObjectTypeIdentifier(action.getObjectType())), (String) objectRow.get("STATUS"));
                                    objectsStatus.put(objectStatus);
                                }
                                // OBJECTS_STATUS is left out entirely when the action has no
                                // object rows, rather than sent as an empty array.
                                if (objectsStatus.length() != 0) {
                                    actionResponse.put(MgmtFwEnums.MgmtFwConstants.OBJECTS_STATUS.name(), objectsStatus);
                                }
                                subProcessResponse.put(actionResponse);
                            }

                            // The sub-process name and process name lookups below must resolve,
                            // otherwise the exception aborts the whole build and the method
                            // returns an empty object.
                            processResponse.put(MgmtFwSubProcess.getSubProcessObject(subProcessId).getSubProcessName(), subProcessResponse);
                        }
                        taskResponse.put(MgmtFwProcess.getProcess(managementId, processId).getProcessName(), processResponse);
                    }
                    responseObject.put(Management.getManagementObject(managementId).getName(), taskResponse);
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"An unknown exception occurred: " + e.getMessage(),e);
        }

        // Never null: callers get either the full nested report or an empty object.
        return responseObject;
    }

    /**
     * Returns RESPONSE_OBJECT, a paged array of entity entries with ENTITY_ID, STATUS, MESSAGE
     * and, for some actions, UNIQUE_ID, together with META_DATA holding TOTAL_COUNT,
     * SUCCEEDED_COUNT and FAILED_COUNT. START and LIMIT are read from the request as strings and
     * default to 1 and 25.
     */
    public static JSONObject constructConciseTaskResponse(Long taskId, HashMap requestObject){

        JSONObject responseObject = new JSONObject();
        JSONArray responseArray = new JSONArray();
        // Parsing happens before the try block, so a non-numeric START or LIMIT throws
        // NumberFormatException to the caller instead of being logged.
        Integer startFrom = Integer.parseInt((String) requestObject.getOrDefault("START","1"));
        Integer limit=Integer.parseInt((String) requestObject.getOrDefault("LIMIT","25"));
        Long entityCount = 0L;
        Long processedEntityCount = 0L;

        try{

            // One query walks task → process execution → sub-process execution → action execution,
            // then joins the user, group, AAA user and APF group tables and their action maps.
            SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtFwTask"));
            query.addSelectColumn(Column.getColumn("MgmtFwTask","TASK_ID"));
            query.addSelectColumn(Column.getColumn("MgmtFwTask",  MgmtFwEnums.MgmtFwConstants.MANAGEMENT_ID.name()));

            query.addJoin(new Join("MgmtFwTask", "MgmtFwProcessExecution", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2));
            query.addSelectColumn(Column.getColumn("MgmtFwProcessExecution", "EXEC_ID"));

            query.addJoin(new Join("MgmtFwProcessExecution", "MgmtFwSubProcessExecution", new String[]{"EXEC_ID"}, new String[]{"EXEC_ID"}, 2));
            query.addSelectColumn(Column.getColumn("MgmtFwSubProcessExecution", "SUB_PROCESS_EXEC_ID"));
            query.addSelectColumn(Column.getColumn("MgmtFwSubProcessExecution", "APP_INSTANCE_ID"));

            query.addJoin(new Join("MgmtFwSubProcessExecution", "MgmtFwActionExecution", new String[]{"SUB_PROCESS_EXEC_ID"}, new String[]{"SUB_PROCESS_EXEC_ID"}, 2));
            query.addSelectColumn(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionExecution", "ACTION_ID"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionExecution", "SUB_PROCESS_EXEC_ID"));

            query.addJoin(new Join("MgmtFwTask", "MgmtFwTaskUsers", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 1));
            query.addSelectColumn(Column.getColumn("MgmtFwTaskUsers", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("MgmtFwTaskUsers", "USER_ID"));

            // The extra criteria require the map row to belong to both this action execution and
            // the same task user UNIQUE_ID, so a user's status attaches only to that user's task
            // row.
            Join actionUsersJoin = new Join("MgmtFwActionExecution", "MgmtFwActionUsersMap", new String[]{"ACTION_EXEC_ID"}, new String[]{"ACTION_EXEC_ID"}, 1);
            actionUsersJoin.setCriteria(new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), Column.getColumn("MgmtFwActionUsersMap", "ACTION_EXEC_ID"), 0).and(new Criteria(Column.getColumn("MgmtFwTaskUsers", "UNIQUE_ID"), Column.getColumn("MgmtFwActionUsersMap", "UNIQUE_ID"), 0)));
            query.addJoin(actionUsersJoin);
            query.addSelectColumn(Column.getColumn("MgmtFwActionUsersMap", "STATUS"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionUsersMap", "MESSAGE"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionUsersMap", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionUsersMap", "USER_ID"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionUsersMap", "ACTION_EXEC_ID"));


            query.addJoin(new Join("MgmtFwTask", "MgmtFwTaskGroups", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 1));
            query.addSelectColumn(Column.getColumn("MgmtFwTaskGroups", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("MgmtFwTaskGroups", "GROUP_ID"));

            Join actionGroupsJoin = new Join("MgmtFwActionExecution", "MgmtFwActionGroupsMap", new String[]{"ACTION_EXEC_ID"}, new String[]{"ACTION_EXEC_ID"}, 1);
            actionGroupsJoin.setCriteria(new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), Column.getColumn("MgmtFwActionGroupsMap", "ACTION_EXEC_ID"), 0).and(new Criteria(Column.getColumn("MgmtFwTaskGroups", "UNIQUE_ID"), Column.getColumn("MgmtFwActionGroupsMap", "UNIQUE_ID"), 0)));
            query.addJoin(actionGroupsJoin);
            query.addSelectColumn(Column.getColumn("MgmtFwActionGroupsMap", "STATUS"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionGroupsMap", "MESSAGE"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionGroupsMap", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionGroupsMap", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionGroupsMap", "ACTION_EXEC_ID"));

            // AAA users are matched on the sub-process's APP_INSTANCE_ID as well as the task, so
            // only users of that application instance are joined; APF groups below follow the same
            // rule.
            Join taskAAAUserJoin = new Join("MgmtFwTask", "MgmtFwTaskAAAUsers",new String[]{"TASK_ID"},new String[]{"TASK_ID"},1);
            taskAAAUserJoin.setCriteria(new Criteria(Column.getColumn("MgmtFwTask","TASK_ID"),Column.getColumn("MgmtFwTaskAAAUsers","TASK_ID"),0).and(new Criteria(Column.getColumn("MgmtFwSubProcessExecution","APP_INSTANCE_ID"),Column.getColumn("MgmtFwTaskAAAUsers","APP_INSTANCE_ID"),0)));
            query.addJoin(taskAAAUserJoin);
            query.addSelectColumn(Column.getColumn("MgmtFwTaskAAAUsers","USER_ID"));

            Join actionAAAUsersJoin = new Join("MgmtFwActionExecution", "MgmtFwActionAAAUsersMap", new String[]{"ACTION_EXEC_ID"}, new String[]{"ACTION_EXEC_ID"}, 1);
            actionAAAUsersJoin.setCriteria(new Criteria(Column.getColumn("MgmtFwActionExecution","ACTION_EXEC_ID"),Column.getColumn("MgmtFwActionAAAUsersMap","ACTION_EXEC_ID"),0).and(new Criteria(Column.getColumn("MgmtFwTaskAAAUsers","USER_ID"),Column.getColumn("MgmtFwActionAAAUsersMap","USER_ID"),0)));
            query.addJoin(actionAAAUsersJoin);
            query.addSelectColumn(Column.getColumn("MgmtFwActionAAAUsersMap", "STATUS"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionAAAUsersMap", "MESSAGE"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionAAAUsersMap", "USER_ID"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionAAAUsersMap", "ACTION_EXEC_ID"));

            Join taskAPFGroupsJoin = new Join("MgmtFwTask", "MgmtFwTaskAPFGroups",new String[]{"TASK_ID"},new String[]{"TASK_ID"},1);
            taskAPFGroupsJoin.setCriteria(new Criteria(Column.getColumn("MgmtFwTask","TASK_ID"),Column.getColumn("MgmtFwTaskAPFGroups","TASK_ID"),0).and(new Criteria(Column.getColumn("MgmtFwSubProcessExecution","APP_INSTANCE_ID"),Column.getColumn("MgmtFwTaskAPFGroups","APP_INSTANCE_ID"),0)));
            query.addJoin(taskAPFGroupsJoin);
            query.addSelectColumn(Column.getColumn("MgmtFwTaskAPFGroups","GROUP_ID"));

            Join actionAPFGroupsJoin = new Join("MgmtFwActionExecution", "MgmtFwActionAPFGroupsMap", new String[]{"ACTION_EXEC_ID"}, new String[]{"ACTION_EXEC_ID"}, 1);
            actionAPFGroupsJoin.setCriteria(new Criteria(Column.getColumn("MgmtFwActionExecution","ACTION_EXEC_ID"),Column.getColumn("MgmtFwActionAPFGroupsMap","ACTION_EXEC_ID"),0).and(new Criteria(Column.getColumn("MgmtFwTaskAPFGroups","GROUP_ID"),Column.getColumn("MgmtFwActionAPFGroupsMap","GROUP_ID"),0)));
            query.addJoin(actionAPFGroupsJoin);
            query.addSelectColumn(Column.getColumn("MgmtFwActionAPFGroupsMap", "STATUS"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionAPFGroupsMap", "MESSAGE"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionAPFGroupsMap", "GROUP_ID"));
            query.addSelectColumn(Column.getColumn("MgmtFwActionAPFGroupsMap", "ACTION_EXEC_ID"));

            // Links each sub-process execution's APP_INSTANCE_ID to the APFAppConfig row whose
            // APP_CONFIG_ID equals it.
            query.addJoin(new Join("MgmtFwSubProcessExecution", "APFAppConfig", new String[]{"APP_INSTANCE_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
            query.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));

            Criteria criteria = new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, 0);
            // Only sub-process executions flagged IS_PRIMARY are kept, which narrows the result to
            // rows under the primary sub-process.
            criteria = criteria.and(new Criteria(Column.getColumn("MgmtFwSubProcessExecution", "IS_PRIMARY"), true, 0));
            query.setCriteria(criteria);

            // The range applies to the joined rows, so counts and entries below come only from the
            // fetched page.
            Range range = new Range(startFrom,limit);
            query.setRange(range);

            DataObject dataObject = CommonUtil.getPersistence().get(query);

            if(!dataObject.isEmpty()) {

                // As in constructTaskResponse, the cached map is not read here; its presence only
                // decides whether entries are produced.
                if (CacheHandler.containsKey(taskId.toString(), Boolean.TRUE)) {

                    // TOTAL_COUNT adds the user, group, AAA user and APF group map rows.
                    entityCount += getRecordsCount(dataObject, "MgmtFwActionUsersMap") + getRecordsCount(dataObject, "MgmtFwActionAAAUsersMap")
                            + getRecordsCount(dataObject, "MgmtFwActionGroupsMap") + getRecordsCount(dataObject, "MgmtFwActionAPFGroupsMap");

                    Management mgmtObj = Management.getManagementObject((String) dataObject.getFirstRow("MgmtFwTask").get("MANAGEMENT_ID"));
                    // Picks which action-object map table in the fetched data holds the rows to
                    // report, based on the table names for the management's object type.
                    String actionEntityMapTable = MgmtFwUtil.getActionObjectMapTable(MgmtFwUtil.getTableNameByObjectType(mgmtObj.getObjectType(), true), dataObject, 0);
                    Iterator<Row> objectRows = dataObject.getRows(actionEntityMapTable);
                    while (objectRows.hasNext()) {
                        JSONObject entityResponse=new JSONObject();

                        Row objectRow = objectRows.next();
                        Object objectId = objectRow.get(mgmtObj.getObjectTypeIdentifier());
                        // The action id comes from the first action execution row, and that one
                        // action decides the AAA check for every entity in the loop.
                        String actionId =(String) dataObject.getFirstRow("MgmtFwActionExecution").get("ACTION_ID");
                        MgmtFwProcessAction action=MgmtFwProcessAction.getActionObject(actionId);
                        // For non-AAA actions the task object row with the same UNIQUE_ID supplies
                        // a UNIQUE_ID field; AAA actions skip this lookup and report only
                        // ENTITY_ID.
                        if(!action.isAAAEntities()) {

                            Row taskObjectRow = dataObject.getRow(mgmtObj.getTableNameByObjectType(), new Criteria(Column.getColumn(mgmtObj.getTableNameByObjectType(), "UNIQUE_ID"), objectRow.get("UNIQUE_ID"), 0));
                            if(taskObjectRow!=null) {
                                // Prefers the object's identifier column and falls back to its
                                // UNIQUE_ID when that column is null.
                                Object uniqueId = taskObjectRow.get(mgmtObj.getObjectTypeIdentifier()) == null ? taskObjectRow.get("UNIQUE_ID") : taskObjectRow.get(mgmtObj.getObjectTypeIdentifier());

                                entityResponse.put("UNIQUE_ID", uniqueId);
                                // When the map row has no identifier value, ENTITY_ID reuses the
                                // value found above, so the entity is still identifiable.
                                if (objectId == null) {
                                    objectId = uniqueId;
                                }
                            }
                        }
                        entityResponse.put("ENTITY_ID",objectId);
                        // valueOf throws for a status name not in ResponseStatus; the catch then
                        // ends the loop, keeping only entries already added.
                        MgmtFwResponseConstants.ResponseStatus status= MgmtFwResponseConstants.ResponseStatus.valueOf((String) objectRow.get("STATUS"));
                        if (status.equals(MgmtFwResponseConstants.ResponseStatus.SUCCESS)) {
                            processedEntityCount++;
                        }
                        entityResponse.put("STATUS",status.name());
                        entityResponse.put("MESSAGE",objectRow.get("MESSAGE"));
                        responseArray.put(entityResponse);
                    }
                }
            }

        }catch (Exception e){
            logger.log(Level.SEVERE, "An unknown exception occurred: " + e.getMessage(), e);
        }
        // Runs after the catch, so the array and META_DATA are always present, with zero counts
        // when nothing was found or the query failed.
        responseObject.put("RESPONSE_OBJECT",responseArray);
        JSONObject metaData=new JSONObject();
        metaData.put("TOTAL_COUNT",entityCount);
        metaData.put("SUCCEEDED_COUNT",processedEntityCount);
        // FAILED_COUNT is whatever is not SUCCESS; for example 4 map rows with 3 SUCCESS entries
        // give TOTAL_COUNT 4, SUCCEEDED_COUNT 3 and FAILED_COUNT 1.
        metaData.put("FAILED_COUNT",entityCount-processedEntityCount);
        responseObject.put("META_DATA",metaData);
        return responseObject;
    }

    /**
     * Row count for one table in the fetched data object, used to sum the four action map tables.
     */
    private static Long getRecordsCount(DataObject dataObject, String tableName) {
        Long count = (long) dataObject.size(tableName);
        // A negative size, such as -1, is reported as 0 so it cannot lower the summed total.
        return count > 0 ? count : 0L;
    }

    /**
     * Turns a cached action result into JSON when it is a single object response or a collection
     * of them.
     */
    private static Object getActionResponseObject(Object actionResponseObject){

        if(actionResponseObject instanceof MgmtFwObjectResponse){
            return ((MgmtFwObjectResponse) actionResponseObject).toJson();
        }
        else if(actionResponseObject instanceof MgmtFwObjectResponseCollection){
            return ((MgmtFwObjectResponseCollection) actionResponseObject).toJson();
        }
        else{
            // Any other value, including the empty-string default for actions with no cached
            // result, becomes an empty string in the report.
            return "";
        }
    }

}
