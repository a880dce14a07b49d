/*
 * Builds the sync request for a finished management task by reading its execution records and
 * writing per-action result files to data storage. getDataForSync runs one large joined query for
 * the task, then walks each sub-process execution. For each one it writes a file of succeeded
 * objects, a file of failed objects and, for delete and status-change tasks, a file of attribute
 * updates, and records their file ids in a MgmtFwSyncRequestDataObject. getEntityType runs first
 * because its lowercased object type filters the entity rows the main query returns. The private
 * writers share the main query's DataObject to resolve member rows, and each serializes objects
 * one after another with no count or end marker.
 */
package com.calvodex.wsmfw.apf.mgmtfw.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.applications.attributes.enums.AttributeType;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.service.APFAttributeHandler;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwEntityIdVsAppUniqueId;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwSyncFileMeta;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwSyncRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwSyncRequestDataObject;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwResponseConstants;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwDataTable;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; getDataForSync is the only public entry point, and the other
 * methods serve it.
 */
public class MgmtFwResponseUtil {
    /**
     * This method retrieves the data required for the sync process.
     *
     * @param taskId The ID of the task.
     * @return A MgmtFwSyncRequest object containing the sync request details.
     */
    public static MgmtFwSyncRequest getDataForSync(Long taskId) {
        // One entry is added per sub-process execution row found by the main query, in the order
        // the DataObject returns them.
        List<MgmtFwSyncRequestDataObject> syncRequestDataObjects = new ArrayList<>();
        // Sticky flag: once any sub-process app has the specific directory app name checked below,
        // or for user creation any app in its process execution does, it stays true for the rest
        // of the loop.
        boolean isZohoDirPresent = false;
        // Runs outside the try below, so its exceptions reach the caller as thrown there rather
        // than being rewrapped by this method's catch blocks.
        String entityTypeString = getEntityType(taskId);
        try {
            // The task row is the query root; the chain below reaches each action execution
            // through the process and sub-process executions.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MgmtFwTask"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwTask", "TASK_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwTask", MgmtFwEnums.MgmtFwConstants.MANAGEMENT_ID.name()));

            selectQuery.addJoin(new Join("MgmtFwTask", "MgmtFwProcessExecution", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwProcessExecution", "EXEC_ID"));

            selectQuery.addJoin(new Join("MgmtFwProcessExecution", "MgmtFwSubProcessExecution", new String[]{"EXEC_ID"}, new String[]{"EXEC_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwSubProcessExecution", "SUB_PROCESS_EXEC_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwSubProcessExecution", "EXEC_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwSubProcessExecution", "APP_INSTANCE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwSubProcessExecution", "IS_PRIMARY"));

            selectQuery.addJoin(new Join("MgmtFwSubProcessExecution", "MgmtFwActionExecution", new String[]{"SUB_PROCESS_EXEC_ID"}, new String[]{"SUB_PROCESS_EXEC_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionExecution", "ACTION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionExecution", "SUB_PROCESS_EXEC_ID"));

            // Task users, task groups, task AAA users and task APF groups are joined alongside
            // their action-level map tables. Each map join requires both ACTION_EXEC_ID and the
            // member id to match, so a map row is kept only when it belongs to this action and to
            // a member listed on this task.
            selectQuery.addJoin(new Join("MgmtFwTask", "MgmtFwTaskUsers", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwTaskUsers", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwTaskUsers", "USER_ID"));

            Join actionUsersMapJoin = new Join("MgmtFwActionExecution", "MgmtFwActionUsersMap", new String[]{"ACTION_EXEC_ID"}, new String[]{"ACTION_EXEC_ID"}, 1);
            // For example, a MgmtFwActionUsersMap row with ACTION_EXEC_ID 15 and UNIQUE_ID 3 joins
            // only when action 15 is in the result and the task's user list holds UNIQUE_ID 3.
            Criteria usersActionJoinCriteria = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), Column.getColumn("MgmtFwActionUsersMap", "ACTION_EXEC_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MgmtFwTaskUsers", "UNIQUE_ID"), Column.getColumn("MgmtFwActionUsersMap", "UNIQUE_ID"), QueryConstants.EQUAL));
            actionUsersMapJoin.setCriteria(usersActionJoinCriteria);
            selectQuery.addJoin(actionUsersMapJoin);

            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionUsersMap", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionUsersMap", "MESSAGE"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionUsersMap", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionUsersMap", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionUsersMap", "ACTION_EXEC_ID"));
            selectQuery.addJoin(new Join("MgmtFwTask", "MgmtFwTaskGroups", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwTaskGroups", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwTaskGroups", "GROUP_ID"));
            Join actionGroupsMapJoin = new Join("MgmtFwActionExecution", "MgmtFwActionGroupsMap", new String[]{"ACTION_EXEC_ID"}, new String[]{"ACTION_EXEC_ID"}, 1);
            Criteria groupsActionJoinCriteria = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), Column.getColumn("MgmtFwActionGroupsMap", "ACTION_EXEC_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MgmtFwTaskGroups", "UNIQUE_ID"), Column.getColumn("MgmtFwActionGroupsMap", "UNIQUE_ID"), QueryConstants.EQUAL));
            actionGroupsMapJoin.setCriteria(groupsActionJoinCriteria);
            selectQuery.addJoin(actionGroupsMapJoin);

            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionGroupsMap", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionGroupsMap", "MESSAGE"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionGroupsMap", "UNIQUE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionGroupsMap", "GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionGroupsMap", "ACTION_EXEC_ID"));
            Join aaaUsersJoin = new Join("MgmtFwTask", "MgmtFwTaskAAAUsers", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 1);
            aaaUsersJoin.setCriteria(new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), Column.getColumn("MgmtFwTaskAAAUsers", "TASK_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(aaaUsersJoin);
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwTaskAAAUsers", "USER_ID"));

            Join actionAAAUsersMapJoin = new Join("MgmtFwActionExecution", "MgmtFwActionAAAUsersMap", new String[]{"ACTION_EXEC_ID"}, new String[]{"ACTION_EXEC_ID"}, 1);
            Criteria aaaUsersActionJoinCriteria = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), Column.getColumn("MgmtFwActionAAAUsersMap", "ACTION_EXEC_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MgmtFwTaskAAAUsers", "USER_ID"), Column.getColumn("MgmtFwActionAAAUsersMap", "USER_ID"), QueryConstants.EQUAL));
            actionAAAUsersMapJoin.setCriteria(aaaUsersActionJoinCriteria);
            selectQuery.addJoin(actionAAAUsersMapJoin);
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionAAAUsersMap", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionAAAUsersMap", "MESSAGE"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionAAAUsersMap", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionAAAUsersMap", "ACTION_EXEC_ID"));

            Join apfGroupsJoin = new Join("MgmtFwTask", "MgmtFwTaskAPFGroups", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, 1);
            apfGroupsJoin.setCriteria(new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), Column.getColumn("MgmtFwTaskAPFGroups", "TASK_ID"), QueryConstants.EQUAL));
            selectQuery.addJoin(apfGroupsJoin);
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwTaskAPFGroups", "GROUP_ID"));

            Join actionAPFGroupsMapJoin = new Join("MgmtFwActionExecution", "MgmtFwActionAPFGroupsMap", new String[]{"ACTION_EXEC_ID"}, new String[]{"ACTION_EXEC_ID"}, 1);
            Criteria apfGroupsActionJoinCriteria = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), Column.getColumn("MgmtFwActionAPFGroupsMap", "ACTION_EXEC_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("MgmtFwTaskAPFGroups", "GROUP_ID"), Column.getColumn("MgmtFwActionAPFGroupsMap", "GROUP_ID"), QueryConstants.EQUAL));
            actionAPFGroupsMapJoin.setCriteria(apfGroupsActionJoinCriteria);
            selectQuery.addJoin(actionAPFGroupsMapJoin);
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionAPFGroupsMap", "STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionAPFGroupsMap", "MESSAGE"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionAPFGroupsMap", "GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("MgmtFwActionAPFGroupsMap", "ACTION_EXEC_ID"));

            // The sub-process APP_INSTANCE_ID is matched to APP_CONFIG_ID and then followed
            // through the application to its entity mappings. This lets the loop look up app names
            // and APP_ENTITY_ID values without another query.
            selectQuery.addJoin(new Join("MgmtFwSubProcessExecution", "APFAppConfig", new String[]{"APP_INSTANCE_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));

            selectQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));

            selectQuery.addJoin(new Join("APFApplications", "APFAppVsEntity", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("APFAppVsEntity", "ENTITY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"));

            selectQuery.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_NAME"));

            // Only actions flagged IS_DATA_SYNC_REQUIRED are kept, and only entity rows whose name
            // equals the task's lowercased object type, e.g. "user" for an object type of "USER".
            Criteria criteria = new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("MgmtFwActionExecution", "IS_DATA_SYNC_REQUIRED"), true, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityTypeString, QueryConstants.EQUAL)));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // These are set from the task's Management once the result is known to be non-empty;
            // an empty result throws before they are used.
            String operationType = "";
            Boolean isAppSpecific = false;
            // Taken from the first sub-process marked IS_PRIMARY; stays null when none is.
            Long primaryAppConfigId = null;
            if (!dataObject.isEmpty()) {

                Iterator<Row> subProcessExecutionIterator = dataObject.getRows("MgmtFwSubProcessExecution");
                // All rows share one task because the query is filtered by a single TASK_ID, so
                // the first task row gives the management definition.
                Management management = Management.getManagementObject((String) dataObject.getFirstRow("MgmtFwTask").get("MANAGEMENT_ID"));
                String managementId = management.getManagementId();
                operationType = management.getOperationType();
                isAppSpecific = management.isAppSpecific();
                while (subProcessExecutionIterator.hasNext()) {
                    Row subProcessExecutionRow = subProcessExecutionIterator.next();

                    Long appInstanceId = (Long) subProcessExecutionRow.get("APP_INSTANCE_ID");
                    // The application row is found through the config join, by matching
                    // APP_CONFIG_ID to this sub-process's app instance.
                    Row appRow = dataObject.getRow("APFApplications", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appInstanceId, QueryConstants.EQUAL));
                    if(!isZohoDirPresent) {
                        isZohoDirPresent = appRow.get("APP_NAME").equals("ZOHO_DIRECTORY");
                    }
                    // Only user-creation tasks fall back to a separate query over the whole
                    // process execution, and only when the app on this sub-process did not match.
                    if(!isZohoDirPresent && managementId.equals("USER_CREATION")) {
                        isZohoDirPresent = isZohoPresentInMultiDirTemplate((Long) subProcessExecutionRow.get("EXEC_ID"));
                    }
                    if(primaryAppConfigId == null && (boolean)subProcessExecutionRow.get("IS_PRIMARY")) {
                        primaryAppConfigId = appInstanceId;
                    }
                    // Example: app instance 7 and task 42 give "TASK_INPUT_DATA_7_42". This id is
                    // passed to populateDeleteEntitiesData, and it is placed in the file metadata
                    // even when nothing was written to it.
                    String taskInputDataFileId = "TASK_INPUT_DATA_" + appInstanceId + "_" +taskId;
                    Row taskRow = dataObject.getFirstRow("MgmtFwTask");
                    Row actionRow = dataObject.getRow("MgmtFwActionExecution", new Criteria(Column.getColumn("MgmtFwActionExecution", "SUB_PROCESS_EXEC_ID"), subProcessExecutionRow.get("SUB_PROCESS_EXEC_ID"), QueryConstants.EQUAL));
                    String actionObjectType = MgmtFwProcessAction.getActionObject((String) actionRow.get("ACTION_ID")).getObjectType();
                    // The succeeded, failed and identifier-bearing lookups below all read this one
                    // action map table, chosen through MgmtFwUtil from the management's object
                    // type.
                    String actionTableName = MgmtFwUtil.getActionObjectMapTable(MgmtFwUtil.getTableNameByObjectType(management.getObjectType(), true), dataObject, 0);
                    // The action's object type is lowercased to match the ENTITY_NAME values,
                    // which the query has already restricted to the task's object type.
                    Long entityId = (Long) dataObject.getRow("APFEntity", new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), actionObjectType.toLowerCase(), QueryConstants.EQUAL)).get("ENTITY_ID");

                    Criteria entityIdCriteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appRow.get("APP_ID"), QueryConstants.EQUAL);
                    entityIdCriteria = entityIdCriteria.and(new Criteria(Column.getColumn("APFAppVsEntity", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
                    // APP_ENTITY_ID identifies this app's mapping to that entity;
                    // populateDeleteEntitiesData uses it to find the attribute to update.
                    Long appEntityId = (Long) dataObject.getRow("APFAppVsEntity", entityIdCriteria).get("APP_ENTITY_ID");

                    // The action object supplies the name of its identifier column, used both by
                    // the file writers and by the non-null check at the end of the loop.
                    MgmtFwProcessAction processAction = MgmtFwProcessAction.getActionObject((String) actionRow.get("ACTION_ID"));
                    String objectTypeIdentifier = processAction.getObjectTypeIdentifier();

                    // Reuses criteria after the main query has already run, so overwriting it does
                    // not change the fetched data.
                    criteria = new Criteria(Column.getColumn(actionTableName, "ACTION_EXEC_ID"), actionRow.get("ACTION_EXEC_ID"), QueryConstants.EQUAL);
                    Iterator<Row> actionDetailsIterator = dataObject.getRows(actionTableName, criteria.and(new Criteria(Column.getColumn(actionTableName, "STATUS"), MgmtFwResponseConstants.ResponseStatus.SUCCESS.toString(), QueryConstants.EQUAL)));
                    String successObjectsFile = null;
                    if (actionDetailsIterator.hasNext()) {
                        // Example: ACTION_EXEC_ID 15 gives "ACTION_SUCCEEDED_OBJECTS_15". The name
                        // stays null, and no file is written, when the action has no successful
                        // rows.
                        successObjectsFile = "ACTION_SUCCEEDED_OBJECTS_" + ((Long) actionRow.get("ACTION_EXEC_ID")).toString();
                        addEntityDetailsToFile(dataObject, actionDetailsIterator, successObjectsFile, processAction, managementId);
                        // Store details for deleted entities
                        actionDetailsIterator = dataObject.getRows(actionTableName, new Criteria(Column.getColumn(actionTableName, "ACTION_EXEC_ID"), actionRow.get("ACTION_EXEC_ID"), QueryConstants.EQUAL)
                                .and(new Criteria(Column.getColumn(actionTableName, "STATUS"), MgmtFwResponseConstants.ResponseStatus.SUCCESS.toString(), QueryConstants.EQUAL)));
                        // A fresh iterator over the same successful rows is needed because
                        // addEntityDetailsToFile has already consumed the first one.
                        populateDeleteEntitiesData(dataObject, actionDetailsIterator, taskInputDataFileId, appEntityId,appInstanceId, taskRow);
                    }

                    // Failed rows are those with the ERROR status; rows with any other status go
                    // into neither file.
                    actionDetailsIterator = dataObject.getRows(actionTableName, new Criteria(Column.getColumn(actionTableName, "ACTION_EXEC_ID"), actionRow.get("ACTION_EXEC_ID"), QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn(actionTableName, "STATUS"), MgmtFwResponseConstants.ResponseStatus.ERROR.toString(), QueryConstants.EQUAL)));
                    String failedObjectsFile = null;
                    if (actionDetailsIterator.hasNext()) {
                        // Follows the same naming pattern as the success file, e.g.
                        // "ACTION_FAILED_OBJECTS_15".
                        failedObjectsFile = "ACTION_FAILED_OBJECTS_" + ((Long) actionRow.get("ACTION_EXEC_ID")).toString();
                        addEntityDetailsToFile(dataObject, actionDetailsIterator, failedObjectsFile, processAction, managementId);
                    }

                    MgmtFwSyncFileMeta syncFileMeta = new MgmtFwSyncFileMeta(taskInputDataFileId, successObjectsFile, failedObjectsFile);

                    // The final flag records whether any row for this action has a non-null value
                    // in the identifier column, whatever its status.
                    actionDetailsIterator = dataObject.getRows(actionTableName, new Criteria(Column.getColumn(actionTableName, "ACTION_EXEC_ID"), actionRow.get("ACTION_EXEC_ID"), QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn(actionTableName, objectTypeIdentifier), null, QueryConstants.NOT_EQUAL)));
                    // Each sub-process gets exactly one file metadata entry, holding its input,
                    // success and failure file ids.
                    syncRequestDataObjects.add(new MgmtFwSyncRequestDataObject(appInstanceId, appEntityId, Collections.singletonList(syncFileMeta), actionDetailsIterator.hasNext()));
                }
            } else {
                // An empty result means no action for this task matched the sync flag and entity
                // type.
                throw new MgmtFwException.DBError("Error while retrieving the Data for Action.", MgmtFwException.DBError.ErrorType.DATABASE_QUERY_ERROR);
            }
            return new MgmtFwSyncRequest(isZohoDirPresent, syncRequestDataObjects, operationType, isAppSpecific, primaryAppConfigId);
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while retrieving the Data for Action.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        } catch (Exception e) {
            throw new MgmtFwException.DataError("Error while retrieving the Data for Sync.", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
        }
    }

    /**
     * Reports whether any sub-process of the given process execution runs on an application with
     * the specific directory app name; a non-empty result means yes.
     */
    private static boolean isZohoPresentInMultiDirTemplate(Long execId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MgmtFwProcessExecution"));
            // The criteria refers to APFApplications, which the query reaches only through the
            // joins added on the following lines.
            selectQuery.setCriteria(new Criteria(Column.getColumn("MgmtFwProcessExecution", "EXEC_ID"), execId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("APFApplications", "APP_NAME"), "ZOHO_DIRECTORY", QueryConstants.EQUAL)));
            selectQuery.addJoin(new Join("MgmtFwProcessExecution", "MgmtFwSubProcessExecution", new String[]{"EXEC_ID"}, new String[]{"EXEC_ID"}, 2));
            selectQuery.addJoin(new Join("MgmtFwSubProcessExecution", "APFAppConfig", new String[]{"APP_INSTANCE_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
            selectQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            return !dataObject.isEmpty();
        } catch (Exception e) {
            throw new MgmtFwException.DataError("Error while retrieving the Data for Sync.", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
        }
    }

    /**
     * Returns the task's management object type in lower case, e.g. "USER" becomes "user", for
     * matching APFEntity.ENTITY_NAME. Throws DataError when no task row has the given id.
     */
    private static String getEntityType(Long taskId) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("MgmtFwTask"));
            sq.addSelectColumn(Column.getColumn("MgmtFwTask", "TASK_ID"));
            sq.addSelectColumn(Column.getColumn("MgmtFwTask", "MANAGEMENT_ID"));
            sq.setCriteria(new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            if (dataObject.isEmpty()) {
                throw new MgmtFwException.DataError("Error while retrieving the Data for Sync.", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
            }
            String management_id = (String) dataObject.getFirstRow("MgmtFwTask").get("MANAGEMENT_ID");

            Management management = Management.getManagementObject(management_id);
            return management.getObjectType().toLowerCase();
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while retrieving the Data for Sync.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }
    /**
     * Reads the task's stored input JSON and maps its OPERATION to a status value: ENABLE gives
     * true and DISABLE gives false, compared without regard to case.
     */
    private static boolean getEntityStatusAttributeValue(Long taskId){
        try {
            List<MgmtFwDataTable> tables = new ArrayList<>();
            tables.add(new MgmtFwDataTable("MgmtFwTask", new ArrayList<String>() {{
                add("TASK_ID");
            }}));
            tables.add(new MgmtFwDataTable("MgmtFwInputData", new ArrayList<String>() {{
                add("INPUT_VALUE");
            }}));
            Criteria criteria = new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, QueryConstants.EQUAL);

            // MgmtFwQueryGenerator builds the query over both tables from their column lists; only
            // the first MgmtFwInputData row is read below.
            SelectQuery query = MgmtFwQueryGenerator.get(tables, new ArrayList<>(), criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject.isEmpty()) {
                throw new MgmtFwException.DataError("Error while retrieving the Data for Sync.", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
            }
            String value = (String) dataObject.getFirstRow("MgmtFwInputData").get("INPUT_VALUE");
            // INPUT_VALUE must be a JSON array whose first element holds OPERATION, e.g.
            // [{"OPERATION":"Disable"}] yields false; parse errors end in the DataError below.
            JSONArray inputValue = new JSONArray(value);
            JSONObject inputData = inputValue.getJSONObject(0);
            return (inputData.getString("OPERATION").equalsIgnoreCase("ENABLE")) ? true : inputData.getString("OPERATION").equalsIgnoreCase("DISABLE") ? false : null;
        } catch (Exception e) {
            throw new MgmtFwException.DataError("Error while retrieving the Data for Sync.", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
        }
    }

    /**
     * Writes the attribute updates that delete and status-change tasks imply into the task input
     * file named by sourceFileId, one MgmtFwEntityDetails per successful row. For any other
     * management id it returns without creating the file.
     */
    private static void populateDeleteEntitiesData(DataObject dataObject, Iterator<Row> actionDetailsIterator, String sourceFileId, Long appEntityId,Long appInstanceId, Row taskRow) throws Exception{
        AttributeType attributeType = null;
        Object attributeValue = null;
        String methodId = (String) taskRow.get("MANAGEMENT_ID");
        Management management = Management.getManagementObject(methodId);
        Long taskId = (Long)taskRow.get("TASK_ID");
        // Delete tasks set the entity's delete attribute to true; status-change tasks set the
        // entity status attribute from the task's input operation.
        switch (methodId) {
            case "DELETE_USER":
            case "DIR_DELETE_USER":
            case "ORCH_DELETE_USER":
            case "DELETE_GROUP":
                attributeType = AttributeType.DELETE_COLUMN;
                attributeValue = true;
                break;
            case "CHANGE_USER_STATUS":
            case "DIR_CHANGE_USER_STATUS":
            case "ORCH_CHANGE_USER_STATUS":
                attributeType = AttributeType.ENTITY_STATUS;
                attributeValue = getEntityStatusAttributeValue(taskId);
                break;
            default:
                return;
        }
        // The attribute of the chosen type for this app entity is looked up; having none is
        // treated as an error.
        Map<Long, APFAttribute> attributesMap = APFAttributeHandler.getAttributesByType(appEntityId, attributeType);
        Collection<APFAttribute> attributesList = attributesMap.values();
        if (attributesList.isEmpty()) {
            throw new RuntimeException("No attributes found for entity id: " + appEntityId);
        }
        // When more than one attribute of the type exists, the map's iteration order decides which
        // one is used.
        APFAttribute attribute = attributesList.iterator().next();

        JSONObject fileInfo = new JSONObject();
        // These storage settings are passed with the file; both writers in this class use the same
        // ttl value of 3600.
        fileInfo.put("ttl", 3600);
        OutputStream fileOutputStream = APFDataStorageUtil.getOutputStream(sourceFileId, fileInfo);
        // A null stream from storage is turned into a DataError before any writing starts.
        if (fileOutputStream == null) {
           throw new MgmtFwException.DataError("Cannot write details to DFS", MgmtFwException.DataError.ErrorType.FILE_READ_ERROR);
        }

        // Closing the object stream through try-with-resources also closes the storage stream
        // beneath it.
        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            while (actionDetailsIterator.hasNext()) {
                Long requestId = null;
                Row row = actionDetailsIterator.next();
                // Rows from the users and groups action maps carry UNIQUE_ID, because the main
                // query selects it for them. Rows from the other map tables are identified
                // directly by the management's identifier column.
                if (!row.getColumns().contains("UNIQUE_ID")) {
                    requestId = (Long) row.get(management.getObjectTypeIdentifier());
                }else {
                    requestId = (Long) row.get("UNIQUE_ID");
                    // UNIQUE_ID refers to the task's member list: users for a USER object type,
                    // groups for any other.
                    String tableName = management.getObjectType().equalsIgnoreCase("USER") ? "MgmtFwTaskUsers" : "MgmtFwTaskGroups";
                    Criteria c = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), requestId, QueryConstants.EQUAL);
                    Row r = dataObject.getRow(tableName, c);
                    // Falls back to the UNIQUE_ID itself when the member row has no value in the
                    // identifier column.
                    requestId = getUserId(r, management.getObjectTypeIdentifier(), requestId);
                }

                // An effectively final copy is needed because the anonymous HashMap initializer
                // below captures it, while attributeValue is assigned inside the switch.
                Object finalAttributeValue = attributeValue;
                HashMap<String, Object> attributeMap = new HashMap<String, Object>() {{
                    put(attribute.getAttributeName(), finalAttributeValue);
                }};
                // Each record carries the resolved id, a null second field, the app instance and a
                // single-entry attribute map.
                MgmtFwEntityDetails objectDetails = new MgmtFwEntityDetails(requestId, null, appInstanceId, attributeMap);

                objectOutputStream.writeObject(objectDetails);
            }
        }
    }

    /**
     * Serializes one MgmtFwEntityIdVsAppUniqueId per row of the iterator into the storage file
     * named by sourceFileId. Each one pairs an internal id with the value in the action's
     * identifier column.
     */
    private static void addEntityDetailsToFile(DataObject dataObject,Iterator<Row> actionDetailsIterator, String sourceFileId, MgmtFwProcessAction processAction, String managementId) throws Exception {
        String objectTypeIdentifier = processAction.getObjectTypeIdentifier();
        JSONObject fileInfo = new JSONObject();
        fileInfo.put("ttl", 3600);
        OutputStream fileOutputStream = APFDataStorageUtil.getOutputStream(sourceFileId, fileInfo);
        if (fileOutputStream == null) {
            throw new MgmtFwException.DataError("Cannot write details to DFS", MgmtFwException.DataError.ErrorType.FILE_READ_ERROR);
        }
        try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream)) {
            while (actionDetailsIterator.hasNext()) {
                Long requestId = null;
                Row row = actionDetailsIterator.next();
                // Without UNIQUE_ID, the identifier value serves as both parts of the pair, e.g.
                // 501 is written as 501 and "501".
                if (!row.getColumns().contains("UNIQUE_ID")) {
                    MgmtFwEntityIdVsAppUniqueId entityIdVsAppUniqueIdMessage = new MgmtFwEntityIdVsAppUniqueId((Long) row.get(objectTypeIdentifier), row.get(objectTypeIdentifier).toString());
                    objectOutputStream.writeObject(entityIdVsAppUniqueIdMessage);
                } else {
                    requestId = (Long) row.get("UNIQUE_ID");
                    // The member table comes from the action here, whereas
                    // populateDeleteEntitiesData picks it from the management's object type.
                    String tableName = processAction.getTableNameByObjectType(false, false);
                    Criteria c = new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), requestId, QueryConstants.EQUAL);
                    Row r = dataObject.getRow(tableName, c);
                    // For bulk user creation the UNIQUE_ID itself is kept as the id; other tasks
                    // swap in the member's identifier value when it has one.
                    if(!Objects.equals(managementId, "BULK_USER_CREATION")) requestId = getUserId(r, objectTypeIdentifier, requestId);
                    // The app-side id is the identifier column of the action map row, cast to
                    // String.
                    MgmtFwEntityIdVsAppUniqueId entityIdVsAppUniqueIdMessage = new MgmtFwEntityIdVsAppUniqueId(requestId, (String) row.get(objectTypeIdentifier));
                    objectOutputStream.writeObject(entityIdVsAppUniqueIdMessage);
                }
            }
        }

    }

    /**
     * Returns the row's identifier value parsed as a Long, going through String.valueOf so both
     * numeric and text values are accepted, e.g. "1234" gives 1234. Returns requestId unchanged
     * when the value is null; non-numeric text makes parseLong throw.
     */
    private static Long getUserId(Row row, String objectTypeIdentifier, Long requestId) {
        if (!Objects.isNull(row.get(objectTypeIdentifier))) {
            requestId = Long.parseLong(String.valueOf(row.get(objectTypeIdentifier)));
        }
        return requestId;
    }

}
