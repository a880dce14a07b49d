/*
 * Resolves management-framework table and key-column names for users and groups, looks up task and
 * execution records through joined persistence queries, and turns stored task input into
 * display-ready attribute values. Task input is a stored stream of serialized MgmtFwEntityDetails
 * objects named "TASK_INPUT_DATA_<appInstanceId>_<taskId>". getUpdatedAttributes finds the app
 * instance through the task's execution chain and hands that name to getAttributesFromFile, which
 * rewrites each attribute through display helpers such as getDisplayValueForManager and
 * getAADLicenseDisplayValue. Besides the logger, the only static state is TABLE_MAP, filled once
 * at class load and only read afterwards. Most lookups log failures and return a default such as
 * an empty value, "-" or null, while the table-name resolvers throw MgmtFwException.DataError for
 * an unknown object type.
 */
package com.calvodex.wsmfw.apf.mgmtfw.utils;

import com.adventnet.db.persistence.metadata.MetaDataException;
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
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwEntityObject;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwSelectedObjects;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwDataTable;
import com.calvodex.wsmfw.apf.templates.uicomponents.LicenseComponent;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtFwUtil {
    private static Logger logger = Logger.getLogger(MgmtFwUtil.class.getName());
    /**
     * Each entry is a pair of table names: index 0 is the standard table and index 1 the AAA-user
     * or APF-group variant. The "_RETRY" keys hold the action map tables, which are chosen instead
     * when a caller asks for the retry tables.
     */
    private static final Map<String, String[]> TABLE_MAP = new HashMap<>();

    static {
        TABLE_MAP.put("USER", new String[]{"MgmtFwTaskUsers", "MgmtFwTaskAAAUsers"});
        TABLE_MAP.put("GROUP", new String[]{"MgmtFwTaskGroups", "MgmtFwTaskAPFGroups"});
        TABLE_MAP.put("USER_RETRY", new String[]{"MgmtFwActionUsersMap", "MgmtFwActionAAAUsersMap"});
        TABLE_MAP.put("GROUP_RETRY", new String[]{"MgmtFwActionGroupsMap", "MgmtFwActionAPFGroupsMap"});
    }

    /**
     * Picks the slot of a TABLE_MAP pair for an application: only "ZOHO_DIRECTORY" selects index
     * 1, and every other name selects 0. A null appName throws NullPointerException, because a
     * switch on a null String does.
     */
    private static int getAppTableIndex(String appName) {
        return switch (appName) {
            case "ZOHO_DIRECTORY" -> 1;
            default -> 0;
        };
    }

    /**
     * Always takes the non-retry, standard slot. For example, "USER" gives "MgmtFwTaskUsers".
     */
    public static String getTableNameByObjectType(String objectType) {
        return getTableNameByObjectType(objectType, false)[0];
    }

    /**
     * isAAAUser selects the slot. For example, (true, "GROUP") gives "MgmtFwTaskAPFGroups" and
     * (false, "GROUP") gives "MgmtFwTaskGroups".
     */
    public static String getTableNameByObjectType(Boolean isAAAUser, String objectType) {
        return getTableNameByObjectType(objectType, false)[isAAAUser ? 1 : 0];
    }

    /**
     * The application name decides the slot. For example, ("USER", "ZOHO_DIRECTORY") gives
     * "MgmtFwTaskAAAUsers", and the same type with any other app name gives "MgmtFwTaskUsers".
     */
    public static String getTableNameByObjectType(String objectType, String appName) {
        return getTableNameByObjectType(objectType, false)[getAppTableIndex(appName)];
    }

    /**
     * Combines both choices. For example, (true, "USER", true) reads the "USER_RETRY" pair and
     * returns "MgmtFwActionAAAUsersMap".
     */
    public static String getTableNameByObjectType(Boolean isAAAUser, String objectType, Boolean isRetry) {
        return getTableNameByObjectType(objectType, isRetry)[isAAAUser ? 1 : 0];
    }

    /**
     * Returns the pair stored in TABLE_MAP itself rather than a copy, so callers must not modify
     * the array or later lookups see the change. On the non-retry path any key of TABLE_MAP is
     * accepted, including "USER_RETRY" and "GROUP_RETRY", because the lookup is direct.
     */
    public static String[] getTableNameByObjectType(String objectType, Boolean isRetry) {
        String[] tableNames;
        if (isRetry) {
            // The retry path accepts only "USER" and "GROUP" and maps each to its retry key. Any
            // other value throws DataError with ILLEGAL_ARGUMENT_ERROR.
            tableNames = switch (objectType) {
                case "USER" -> TABLE_MAP.get("USER_RETRY");
                case "GROUP" -> TABLE_MAP.get("GROUP_RETRY");
                default -> throw new MgmtFwException.DataError("Unknown objectType: " + objectType, MgmtFwException.DataError.ErrorType.ILLEGAL_ARGUMENT_ERROR);
            };
        } else {
            tableNames = TABLE_MAP.get(objectType);
            // HashMap.get returns null for a type that is not a key, and that case is turned into
            // the same DataError the retry path throws.
            if (tableNames == null) {
                throw new MgmtFwException.DataError("Unknown objectType: " + objectType, MgmtFwException.DataError.ErrorType.ILLEGAL_ARGUMENT_ERROR);
            }
        }
        return tableNames;
    }

    /**
     * Gives the key column that identifies one object of the type. Only "USER" and "GROUP" are
     * known, and any other value throws DataError.
     */
    public static String getObjectTypeIdentifier(String objectType) {
        return switch (objectType) {
            case "USER" -> "USER_ID";
            case "GROUP" -> "GROUP_ID";
            default -> throw new MgmtFwException.DataError("Unknown objectType: " + objectType, MgmtFwException.DataError.ErrorType.ILLEGAL_ARGUMENT_ERROR);
        };
    }

    /**
     * Walks tableNames recursively from index and returns the first name that has at least one row
     * in dataObject, or null once the index passes the end. For example, with the pair for "USER"
     * retry tables and index 0, a DataObject holding only MgmtFwActionAAAUsersMap rows gives that
     * second name. An index already at or beyond the array length returns null at once.
     */
    public static String getActionObjectMapTable(String[] tableNames, DataObject dataObject, int index) throws DataAccessException {
        if (index >= tableNames.length) {
            return null;
        }

        String currentTableName = tableNames[index];
        if (dataObject.getRow(currentTableName) != null) {
            return currentTableName;
        } else {
            return getActionObjectMapTable(tableNames, dataObject, index + 1);
        }
    }

    /**
     * For getting the file name of the task input data from DB
     *
     * @param actionExecId actionExecId
     *
     * @return fileName
     */
    public static String getTaskInputDataFileName(Long actionExecId) {
        // Builds one query over the chain task, process execution, sub-process execution and
        // action execution, in that order, and narrows it to a single action execution. TASK_ID
        // and APP_INSTANCE_ID, read below, are named in the column lists of their tables.
        try {
            List<MgmtFwDataTable> dataTables = new ArrayList<>();
            dataTables.add(new MgmtFwDataTable("MgmtFwTask", new ArrayList<>() {{
                add("TASK_ID");
            }}));
            dataTables.add(new MgmtFwDataTable("MgmtFwProcessExecution"));
            dataTables.add(new MgmtFwDataTable("MgmtFwSubProcessExecution", new ArrayList<>() {{
                add("SUB_PROCESS_EXEC_ID");
                add("APP_INSTANCE_ID");
            }}));
            dataTables.add(new MgmtFwDataTable("MgmtFwActionExecution"));

            Criteria criteria = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecId, QueryConstants.EQUAL);
            SelectQuery query = MgmtFwQueryGenerator.get(dataTables, new ArrayList<>(), criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            // A missing action execution is reported as DATABASE_QUERY_ERROR. Persistence or
            // metadata failures are turned into DATABASE_ERROR by the catch below.
            if (dataObject.isEmpty()) {
                throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_QUERY_ERROR);
            }
            Row row = dataObject.getFirstRow("MgmtFwTask");
            Long taskId = (Long) row.get("TASK_ID");
            // When several sub-process rows join to the chain, only the first row's app instance
            // is used.
            Long appInstanceId = (Long) dataObject.getFirstRow("MgmtFwSubProcessExecution").get("APP_INSTANCE_ID");
            // For example, appInstanceId 12 and taskId 345 give "TASK_INPUT_DATA_12_345".
            // getUpdatedAttributes builds the same pattern, so the two must stay in step.
            return "TASK_INPUT_DATA_" + appInstanceId + "_" + taskId;
        } catch (DataAccessException | MetaDataException e) {
            // Both checked persistence exceptions leave this method as the unchecked DBError.
            throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }

    /**
     * Removes a directory's users through a DELETE_DOMAIN_USERS management task. Every AaaUser
     * whose PRIMARY_APP_CONFIG_ID equals appConfigId becomes one entity, tagged with the app
     * config of the "ZOHO_DIRECTORY" application as its app instance. When no users match, or when
     * building or starting the task fails, the directory is deleted directly with
     * DELETE_ALL_OBJECT instead.
     */
    public static void deleteDomainUsersByAppConfigId(Long appConfigId) throws Exception {
        // Set just before the direct deleteDirectory call, so the catch can tell a failure of that
        // call, which it rethrows, from an earlier failure, which it handles by deleting directly.
        // Without the flag a failing deleteDirectory would be attempted a second time.
        boolean isDeletionInvoked = false;
        try {
            MgmtFwTaskRequest<String> deleteMgmtRequest = new MgmtFwTaskRequest<>();
            MgmtFwSelectedObjects mgmtFwSelectedObjects = new MgmtFwSelectedObjects();
            List<MgmtFwEntityObject> userObjects = new ArrayList<>();
            deleteMgmtRequest.setManagementId("DELETE_DOMAIN_USERS");
            deleteMgmtRequest.setCallBackType("TASK_STATUS_CALLBACK");
            deleteMgmtRequest.setCallBackClass("com.calvodex.wsmfw.apf.mgmtfw.callback.MgmtFwDeleteCallback");
            deleteMgmtRequest.setAAAUsers(true);
            // Finds the APFAppConfig row of the application named "ZOHO_DIRECTORY" by an inner
            // join on APP_ID. If several configs match, getFirstValue keeps the first one.
            SelectQueryImpl appConfigQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            appConfigQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
            appConfigQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            appConfigQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            appConfigQuery.setCriteria(new Criteria(Column.getColumn("APFApplications", "APP_NAME"), "ZOHO_DIRECTORY", QueryConstants.EQUAL));
            DataObject appConfigDataObject = CommonUtil.getCachedPersistence().get(appConfigQuery);
            Long zohoAppConfigId = (Long) appConfigDataObject.getFirstValue("APFAppConfig", "APP_CONFIG_ID");
            SelectQuery aaaUserQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
            aaaUserQuery.addSelectColumn(new Column("AaaUser", "USER_ID"));
            aaaUserQuery.addSelectColumn(new Column("AaaUser", "ZUID"));
            aaaUserQuery.addSelectColumn(new Column("AaaUser", "PRIMARY_APP_CONFIG_ID"));
            // Selects only the users whose primary app config is the directory being deleted.
            aaaUserQuery.setCriteria(new Criteria(new Column("AaaUser", "PRIMARY_APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
            DataObject aaaUsersDataObject = CommonUtil.getCachedPersistence().get(aaaUserQuery);
            // With no users there is nothing for the task to do, so the directory is deleted right
            // away and the method returns.
            if (aaaUsersDataObject.isEmpty()) {
                isDeletionInvoked = true;
                APFDirectoryHandler.deleteDirectory(appConfigId, ApplicationConstants.DomainDeletionObjectChangeBehavior.DELETE_ALL_OBJECT, null);
                return;
            }
            Iterator aaaUserTableIterator = aaaUsersDataObject.getRows("AaaUser");
            while (aaaUserTableIterator.hasNext()) {
                Row aaaUserRow = (Row) aaaUserTableIterator.next();
                MgmtFwEntityObject mgmtObj = new MgmtFwEntityObject();
                // Each entity carries only the AAA user id and the app instance found above.
                mgmtObj.setUserId((Long) aaaUserRow.get("USER_ID"));
                mgmtObj.setAppInstanceId(zohoAppConfigId);
                userObjects.add(mgmtObj);
            }
            mgmtFwSelectedObjects.setUserObjects(userObjects);
            deleteMgmtRequest.setSelectedObjects(mgmtFwSelectedObjects);
            Long deleteTaskId = MgmtFwProcessManagement.createManagementTask(deleteMgmtRequest);
            // The appConfigId is cached under "DELETE_DOMAIN_USER_<taskId>" before the task is
            // initiated, so the entry exists as soon as the task starts running, and code holding
            // only the task id can find the directory. For example, task 77 gives the key
            // "DELETE_DOMAIN_USER_77".
            CacheHandler.put("DELETE_DOMAIN_USER_" + deleteTaskId.toString(), appConfigId, MgmtFwEnums.DEFAULT_TIMEOUT, true);
            MgmtFwProcessManagement.initiateManagementTask(deleteTaskId, deleteMgmtRequest);
        } catch (Exception exception) {
            // Any failure before the direct deletion, including task creation or initiation, is
            // logged and falls back to deleting the directory with all its objects.
            if (isDeletionInvoked) {
                throw exception;
            }
            logger.log(Level.SEVERE, "Error while deleting domain users", exception);
            APFDirectoryHandler.deleteDirectory(appConfigId, ApplicationConstants.DomainDeletionObjectChangeBehavior.DELETE_ALL_OBJECT, null);
        }
    }

    /**
     * For getting actionExecId from taskId
     *
     * @param taskId taskId
     *
     * @return actionExecId
     */
    public static Long getActionExecIdFromTaskId(Long taskId) {
        // Follows the chain with inner joins: task to process execution on TASK_ID, to sub-process
        // execution on EXEC_ID, then to action execution on SUB_PROCESS_EXEC_ID. A task with no
        // action execution therefore yields no row, and when several exist the first returned row
        // wins. Any failure is logged and leaves the result null, so callers must handle null.
        Long actionExecId = null;

        try {
            Criteria taskCrit = new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtFwTask"));
            query.setCriteria(taskCrit);
            query.addJoin(new Join("MgmtFwTask", "MgmtFwProcessExecution", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("MgmtFwProcessExecution", "MgmtFwSubProcessExecution", new String[]{"EXEC_ID"}, new String[]{"EXEC_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("MgmtFwSubProcessExecution", "MgmtFwActionExecution", new String[]{"SUB_PROCESS_EXEC_ID"}, new String[]{"SUB_PROCESS_EXEC_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"));
            DataObject actionExecDO = CommonUtil.getPersistence().get(query);
            Row actionExecRow = actionExecDO.getFirstRow("MgmtFwActionExecution");
            actionExecId = (Long) actionExecRow.get("ACTION_EXEC_ID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting actionExexId from task Id :: " + e.getMessage(), e);
        }

        return actionExecId;
    }

    /**
     * For getting task details from actionExecId
     *
     *
     * @param actionExectionId actionExecId
     *
     * @return taskDetails
     */
    public static JSONObject getTaskDetails(Long actionExectionId) {
        // Reads the four execution tables with persistence's table-list form, filtered on one
        // action execution, and converts the first MgmtFwTask row to JSON with
        // DBUtil.getRowAsJSON. When nothing matches, or a DataAccessException is thrown, an empty
        // JSONObject is returned rather than null.
        JSONObject taskDetails = new JSONObject();
        try {
            List<String> tables = new ArrayList<>();
            tables.add("MgmtFwTask");
            tables.add("MgmtFwProcessExecution");
            tables.add("MgmtFwSubProcessExecution");
            tables.add("MgmtFwActionExecution");

            Criteria criteria = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExectionId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(tables, criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("MgmtFwTask");
                taskDetails = DBUtil.getRowAsJSON(row);
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception occurred while getting task details :: " + e.getMessage(), e);
        }
        return taskDetails;
    }

    /**
     * For getting the updated attributes from the input data file
     *
     * @param taskId taskId
     *
     * @return updatedAttributes
     */
    public static List<Object> getUpdatedAttributes(Long taskId) {
        // Uses the same four-table query as getTaskInputDataFileName but filters on TASK_ID. It
        // then rebuilds the input file name and hands it to getAttributesFromFile, passing the
        // sub-process app instance id as that method's appConfigId. A task with no execution rows,
        // or any failure, gives an empty list.
        List<Object> updatedAttributes = new ArrayList<>();
        Map<String, Object> attributes = new HashMap<>();
        try {
            List<MgmtFwDataTable> dataTables = new ArrayList<>();
            dataTables.add(new MgmtFwDataTable("MgmtFwTask", new ArrayList<>() {{
                add("TASK_ID");
            }}));
            dataTables.add(new MgmtFwDataTable("MgmtFwProcessExecution"));
            dataTables.add(new MgmtFwDataTable("MgmtFwSubProcessExecution", new ArrayList<>() {{
                add("SUB_PROCESS_EXEC_ID");
                add("APP_INSTANCE_ID");
            }}));
            dataTables.add(new MgmtFwDataTable("MgmtFwActionExecution"));

            Criteria criteria = new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, QueryConstants.EQUAL);
            SelectQuery query = MgmtFwQueryGenerator.get(dataTables, new ArrayList<>(), criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                // When a task has several sub-processes, only the first row's app instance decides
                // which input file is read.
                Long appInstanceId = (Long) dataObject.getFirstRow("MgmtFwSubProcessExecution").get("APP_INSTANCE_ID");
                String inputDataFile = "TASK_INPUT_DATA_" + appInstanceId + "_" + taskId;
                updatedAttributes = getAttributesFromFile(appInstanceId, inputDataFile);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting updated attributes", e);
        }
        return updatedAttributes;
    }

    /**
     * For getting the display values corresponding to the Org Attribute in management fw.
     *
     * @param appConfigId    appConfigId
     * @param attributeName  attributeName
     * @param attributeValue attributeValue
     *
     * @return attribute
     */
    public static String getDisplayValueForAttributes(Long appConfigId, String attributeName, String attributeValue) {
        // Turns an organization, position or team id into its display name. It joins the app's
        // user base table to the entity's base table and reads the name column of the entity whose
        // id equals attributeValue. It returns "" when appConfigId is null, the value is empty or
        // the text "null", nothing matches, or any step fails. A null attributeValue throws inside
        // the outer try and also ends as "".
        String attribute = "";
        try {
            if (appConfigId == null || attributeValue.isEmpty() || attributeValue.equals("null")) {
                return attribute;
            }
            String entityTypeName = "";
            String entityIdColumn = "";
            String entityNameColumn = "";
            String baseTableColumnName = "";
            // Only "ORGANIZATION_ID", "POSITION" and "TEAM" fill in the table and column names;
            // for any other name they stay empty. For example, "TEAM" with value "T7" joins the
            // user table's TEAM column to the team table's TEAM_ID, filters TEAM_ID = "T7", and
            // returns that row's TEAM_NAME.
            switch (attributeName) {
                case "ORGANIZATION_ID" -> {
                    entityTypeName = ApplicationConstants.APFEntityType.ORGANIZATION.getEntityTypeName();
                    baseTableColumnName = "ORGANIZATION_ID";
                    entityIdColumn = "ORG_ID";
                    entityNameColumn = "ORG_NAME";
                }
                case "POSITION" -> {
                    entityTypeName = ApplicationConstants.APFEntityType.POSITION.getEntityTypeName();
                    baseTableColumnName = "POSITION";
                    entityIdColumn = "POSITION_ID";
                    entityNameColumn = "POSITION_TITLE";
                }
                case "TEAM" -> {
                    entityTypeName = ApplicationConstants.APFEntityType.TEAM.getEntityTypeName();
                    baseTableColumnName = "TEAM";
                    entityIdColumn = "TEAM_ID";
                    entityNameColumn = "TEAM_NAME";
                }
            }
            JSONObject entityBaseTableNames = APFCommonUtil.getBaseTableNames(appConfigId, Collections.singletonList(entityTypeName));
            // JSONObject.getString throws when the app has no base table for this entity type, and
            // the outer catch turns that into "".
            String entityTableName = entityBaseTableNames.getString(entityTypeName);

            JSONObject userBaseTableNames = APFCommonUtil.getBaseTableNames(appConfigId, Collections.singletonList(ApplicationConstants.APFEntityType.USER.getEntityTypeName()));
            String userBaseTableName = userBaseTableNames.getString(ApplicationConstants.APFEntityType.USER.getEntityTypeName());

            // Query failures are caught here separately, so they are logged and still leave
            // attribute as "".
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable(userBaseTableName));
                // Because of the inner join, a name is found only if at least one user row in this
                // app points at that entity.
                query.addJoin(new Join(userBaseTableName, entityTableName, new String[]{baseTableColumnName}, new String[]{entityIdColumn}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn(userBaseTableName, "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn(userBaseTableName, baseTableColumnName));
                query.addSelectColumn(Column.getColumn(entityTableName, "UNIQUE_ID"));
                query.addSelectColumn(Column.getColumn(entityTableName, entityIdColumn));
                query.addSelectColumn(Column.getColumn(entityTableName, entityNameColumn));
                query.setCriteria(new Criteria(Column.getColumn(entityTableName, entityIdColumn), attributeValue, QueryConstants.EQUAL));
                DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow(entityTableName);
                    attribute = (String) row.get(entityNameColumn);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while getting " + attributeName + " :: ", e);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting " + attributeName + " :: ", e);
        }
        return attribute;
    }


    /**
     * For getting the display values corresponding to the Manager Attribute in management fw.
     *
     * @param managerId managerId
     *
     * @return manager
     */
    public static String getDisplayValueForManager(Long appConfigId, String managerId) {
        // Chooses the manager key column, email column and display column from the app's user base
        // table name, then formats the matching user. A table not listed in the switch gives "-",
        // and any failure is logged and also gives "-".
        String managerName = "-";
        String emailColumn = "";
        try {
            List<Long> appConfigIds = new ArrayList<>();
            appConfigIds.add(appConfigId);

            JSONObject baseTableNames = APFCommonUtil.getBaseTableNames(appConfigId, Arrays.asList(ApplicationConstants.APFEntityType.USER.getEntityTypeName()));
            String userBaseTableName = baseTableNames.getString(ApplicationConstants.APFEntityType.USER.getEntityTypeName());

            String managerColumn = "";
            String displayColumn = "DISPLAY_NAME";
            switch (userBaseTableName) {
                case "APFDiscZohoUserDetails" -> {
                    managerColumn = "ZUID";
                    emailColumn = "PRIMARY_EMAIL";
                }
                case "APFDiscAADUserDetails" -> {
                    managerColumn = "OBJECT_ID";
                    emailColumn = "USER_PRINCIPAL_NAME";
                }
                case "APFDiscSalesforceUserDetails" -> {
                    managerColumn = "USER_ID";
                    emailColumn = "EMAIL";
                }
                // This table shows USER_NAME instead of DISPLAY_NAME.
                case "APFDiscServiceNowUserDetails" -> {
                    managerColumn = "USER_ID";
                    emailColumn = "PRIMARY_EMAIL";
                    displayColumn = "USER_NAME";
                }
                // These three tables show only an email: getEmailValueForManager's result is
                // returned directly, skipping the display-name formatting below.
                case "APFDiscSageHrUserDetails", "APFDiscJumpCloudUserDetails", "APFDiscSlackUserDetails" -> {
                    managerColumn = "USER_ID";
                    emailColumn = "PRIMARY_EMAIL";
                    return getEmailValueForManager(userBaseTableName, managerColumn, emailColumn, managerId);
                }
            }

            // An empty managerColumn means the switch matched no table name.
            if (managerColumn.isEmpty()) {
                return managerName;
            }

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable(userBaseTableName));
            query.addSelectColumn(new Column(userBaseTableName, "UNIQUE_ID"));
            query.addSelectColumn(new Column(userBaseTableName, managerColumn));
            query.addSelectColumn(new Column(userBaseTableName, displayColumn));
            query.addSelectColumn(new Column(userBaseTableName, emailColumn));
            query.setCriteria(new Criteria(Column.getColumn(userBaseTableName, managerColumn), managerId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(userBaseTableName);
                String displayName = (String) row.get(displayColumn);
                String email = (String) row.get(emailColumn);
                if (displayName == null && email == null) {
                    managerName = "-";
                } else if (email != null && !email.isEmpty()) {
                    if (displayName == null) {
                        managerName = email;
                    } else {
                        managerName = displayName + " (" + email + ")";
                    }
                } else {
                    managerName = displayName;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting manager name", e);
        }
        return managerName;
    }

    /**
     * For getting the email values corresponding to the Manager Attribute in management fw.
     *
     * @param managerId managerId
     *
     * @return manager
     */
    public static String getEmailValueForManager(String userBaseTableName, String managerColumn, String emailColumn, String managerId) {
        // Returns "-" for an empty id or the text "null". An id that already has the shape of an
        // email address is returned unchanged; otherwise the email of the matching user is read
        // from the table. A null managerId throws inside the try and is logged, so it also gives
        // "-".
        String managerEmail = "-";
        try {
            if (managerId.equals("null") || managerId.isEmpty()) {
                return managerEmail;
            }
            if (Pattern.matches("^(([^<>()\\[\\]\\\\.,;:\\s@\\\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\\\"]+)*)|(\\\".+\\\"))@(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,})$", managerId)) {
                return managerId;
            }
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable(userBaseTableName));
            query.addSelectColumn(new Column(userBaseTableName, "UNIQUE_ID"));
            query.addSelectColumn(new Column(userBaseTableName, managerColumn));
            query.addSelectColumn(new Column(userBaseTableName, emailColumn));
            // Only users not marked as deleted are considered, so a manager who has been removed
            // resolves to "-".
            query.setCriteria(
                    new Criteria(Column.getColumn(userBaseTableName, managerColumn), managerId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn(userBaseTableName, "IS_DELETED"), false, QueryConstants.EQUAL))
            );
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(userBaseTableName);
                managerEmail = (String) row.get(emailColumn);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting App specific manager details :: ", e);
        }
        // A matching user whose email column is null also gives "-".
        return managerEmail == null ? "-" : managerEmail;
    }

    /**
     * Gathers the "skuId" of each license map, loads all matching license rows with one IN query,
     * and joins the display names of their SKU_PART_NUMBER values with ", " in the input order.
     * For example, two licenses give "NameA, NameB". An empty list makes skuIds.get(0) throw, and
     * that, like any other failure, gives "-".
     */
    public static String getAADLicenseDisplayValue(ArrayList<Map> assignedLicenses) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            ArrayList<String> skuIds = new ArrayList<>();
            for (Map assignedLicense : assignedLicenses) {
                skuIds.add((String) assignedLicense.get("skuId"));
            }
            DataObject dataObject = DBUtil.getDataObject("APFDiscAADLicenseDetails", "SKU_ID", skuIds.toArray(), QueryConstants.IN);
            String skuPartName = (String) com.calvodex.wsmfw.apf.util.APFCommonUtil.getColumnValue(dataObject, "APFDiscAADLicenseDetails", "SKU_ID", "SKU_PART_NUMBER", skuIds.get(0));
            // The first name seeds the builder, so separators are added only between entries.
            StringBuilder sb = new StringBuilder(LicenseComponent.M365LicenseNameHandler.getLicenseDisplayName(skuPartName, rb));
            for (int i = 1; i < skuIds.size(); i++) {
                skuPartName = (String) com.calvodex.wsmfw.apf.util.APFCommonUtil.getColumnValue(dataObject, "APFDiscAADLicenseDetails", "SKU_ID", "SKU_PART_NUMBER", skuIds.get(i));
                sb.append(", ").append(LicenseComponent.M365LicenseNameHandler.getLicenseDisplayName(skuPartName, rb));
            }
            return sb.toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting AAD License display value", e);
        }
        return "-";
    }

    /**
     * Loads every row of tableName whose uniqueIdCol is in ids, then joins their displayNameCol
     * values with ", ". Any failure, for example a null ids list, is logged and gives "-".
     */
    public static String getAADGroupRoleDisplayValue(List<String> ids, String tableName, String uniqueIdCol, String displayNameCol) {
        try {
            DataObject dataObject = DBUtil.getDataObject(tableName, uniqueIdCol, ids.toArray(), QueryConstants.IN);
            ArrayList<String> roleDisplayNames = (ArrayList) DBUtil.getValuesFromDO(dataObject, tableName, displayNameCol, null);
            return String.join(", ", roleDisplayNames);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting AAD Group/Role display value", e);
        }
        return "-";
    }

    /**
     * For getting the updated attributes from the input data file
     *
     * @param inputDataFile inputDataFile
     *
     * @return updatedAttributes
     */
    public static List<Object> getAttributesFromFile(Long appConfigId, String inputDataFile) throws IOException, ClassNotFoundException {
        // Reads serialized objects until readObject returns null or the stream ends. Each
        // MgmtFwEntityDetails becomes one map of display-ready values, and objects of any other
        // type are skipped. The end of the stream shows up as EOFException, which is the normal
        // way the loop stops; any other exception is logged and the maps read so far are returned.
        List<Object> updatedAttributes = new ArrayList<>();
        try (InputStream inputStream = new BufferedInputStream(APFDataStorageUtil.readInputStream(inputDataFile));
             ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {

            if (inputStream == null) {
                throw new MgmtFwException.DataError("Cannot read details from DFS", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
            }
            // Looked up once per file, for the GENDER branch.
            String appName = APFApplicationUtil.getAppNameByConfigId(appConfigId);
            Object object;
            while ((object = objectInputStream.readObject()) != null) {
                if (object instanceof MgmtFwEntityDetails) {
                    Map<String, Object> attributes = new HashMap<>();
                    MgmtFwEntityDetails entityDetails = (MgmtFwEntityDetails) object;
                    Map<String, Object> userDataAttributes = entityDetails.getAttributeMap();
                    for (String key : userDataAttributes.keySet()) {
                        // "1" gives "Enable". Any other value, including a null turned into
                        // "null", gives "Disable".
                        if (key.equals("STATUS")) {
                            String value = String.valueOf(userDataAttributes.get(key));
                            attributes.put(key, value.equals("1") ? "Enable" : "Disable");
                        } else if (key.equalsIgnoreCase("GENDER")) {
                            String value = String.valueOf(userDataAttributes.get(key));
                            if (value.startsWith("M")) {
                                value = "Male";
                            } else if (value.startsWith("F")) {
                                value = "Female";
                            } else if (value.startsWith("Non")) {
                                value = "Non-binary";
                            } else if (value.startsWith("N")) {
                                value = appName.equalsIgnoreCase("ZOHO_DIRECTORY") ? "-" : "Not Specified";
                            } else if (value.equalsIgnoreCase("other")) {
                                value = "Other";
                            } else {
                                value = "-";
                            }
                            attributes.put(key, value);
                        } else if (key.equalsIgnoreCase("MANAGER")) {
                            String value = String.valueOf(userDataAttributes.get(key));
                            attributes.put(key, MgmtFwUtil.getDisplayValueForManager(appConfigId, value));
                        } else if (key.equals("usageLocation")) {
                            String value = String.valueOf(userDataAttributes.get(key));
                            // Stores the CO column of the ADSCountries row whose C column equals
                            // the value.
                            Criteria criteria = new Criteria(Column.getColumn("ADSCountries", "C"), value, QueryConstants.EQUAL);
                            String country = (String) DBUtil.getColumnValue("ADSCountries", "CO", criteria);
                            attributes.put(key, country);
                        } else if (key.equals("EmailAddresses")) {
                            // The value is expected to be JSON array text. Its entries are joined
                            // with ", ", and text that does not parse throws, which ends the whole
                            // file read through the catch below.
                            JSONArray addresses = new JSONArray(String.valueOf(userDataAttributes.get(key)));
                            attributes.put(key, JSONUtil.joinWithSeparator(addresses, ", "));
                        } else if (key.equals("addLicenses")) {
                            ArrayList<Map> assignedLicenses = (ArrayList<Map>) userDataAttributes.get(key);
                            attributes.put(key, getAADLicenseDisplayValue(assignedLicenses));
                        } else if (key.equals("DISTRIBUTION_GROUP_ID") || key.equals("UNIFIED_GROUP_ID") || key.equals("SECURITY_GROUP_ID") || key.equals("MAIL_ENABLED_SECURITY_GROUP_ID")) {
                            ArrayList<String> groupIds = (ArrayList<String>) userDataAttributes.get(key);
                            attributes.put(key, getAADGroupRoleDisplayValue(groupIds, "APFDiscAADGroupDetails", "GROUP_ID", "DISPLAY_NAME"));
                        } else if (key.equals("DIRECTORY_ROLE_ID")) {
                            ArrayList<String> roleIds = (ArrayList<String>) userDataAttributes.get(key);
                            attributes.put(key, getAADGroupRoleDisplayValue(roleIds, "APFDiscAADDirectoryRoleDetails", "OBJECT_GUID", "DISPLAY_NAME"));
                        } else {
                            // The app name is looked up again here for each such key. For
                            // SERVICE_NOW an empty COUNTRY, TIME_ZONE, DATE_FORMAT or TIME_FORMAT
                            // is shown as its system default label, and "password" passes through
                            // unchanged. A null value becomes "null", not "", so it is stored as
                            // null.
                            if (APFApplicationUtil.getAppNameByConfigId(appConfigId).equalsIgnoreCase("SERVICE_NOW")) {
                                Object value = entityDetails.getAttributeMap().get(key);
                                if (!key.equals("password")) {
                                    String valueStr = String.valueOf(value);
                                    if (valueStr.isEmpty()) {
                                        if (key.equalsIgnoreCase("COUNTRY")) {
                                            value = "System (US)";
                                        }
                                        if (key.equalsIgnoreCase("TIME_ZONE")) {
                                            value = "System (America/Los_Angeles)";
                                        }
                                        if (key.equalsIgnoreCase("DATE_FORMAT")) {
                                            value = "System (yyyy-MM-dd)";
                                        }
                                        if (key.equalsIgnoreCase("TIME_FORMAT")) {
                                            value = "System (HH:mm:ss)";
                                        }
                                    }
                                }
                                attributes.put(key, value);
                            } else {
                                // For other apps the remaining attributes are copied as they are.
                                attributes.put(key, userDataAttributes.get(key));
                            }
                        }
                    }
                    updatedAttributes.add(attributes);
                }
            }
        } catch (EOFException e) {
            // Do Nothing
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while fetching client value for Salesforce Profile / Role", e);
        }
        return updatedAttributes;
    }

    /**
     * Gives null for a null or "null" id. Otherwise it reads displayNameCol from the row of
     * entityTableName with this APP_CONFIG_ID and object id, and falls back to the id itself when
     * no name is found. An empty id is still queried, unlike getDisplayValueForAttributeID.
     */
    public static String getDisplayValueForSFProfileAndRole(Long appConfigId, String entityTableName, String objectIdCol, String displayNameCol, String objectId) {
        if (objectId == null || "null".equals(objectId)) {
            return null;
        }
        Criteria criteria = new Criteria(Column.getColumn(entityTableName, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)
                .and(Column.getColumn(entityTableName, objectIdCol), objectId, QueryConstants.EQUAL);
        String displayValue = (String) DBUtil.getColumnValue(entityTableName, displayNameCol, criteria, false);
        return displayValue != null ? displayValue : objectId;
    }

    /**
     * Same lookup as getDisplayValueForSFProfileAndRole, except that a null, "null" or empty id
     * gives "-". For example, an id with no stored name comes back unchanged.
     */
    public static String getDisplayValueForAttributeID(Long appConfigId, String entityTableName, String objectIdCol, String displayNameCol, String objectId) {
        if (objectId == null || "null".equals(objectId) || objectId.isEmpty()) {
            return "-";
        }
        Criteria criteria = new Criteria(Column.getColumn(entityTableName, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)
                .and(Column.getColumn(entityTableName, objectIdCol), objectId, QueryConstants.EQUAL);
        String displayValue = (String) DBUtil.getColumnValue(entityTableName, displayNameCol, criteria, false);
        return displayValue != null ? displayValue : objectId;
    }

    /**
     * For getting the updated attributes from the input data file
     *
     * @param inputDataFile inputDataFile
     *
     * @return updatedAttributes
     */
    public static List<Object> getRawAttributesFromFile(String inputDataFile) throws IOException, ClassNotFoundException {
        // Reads the same serialized stream as getAttributesFromFile but copies each attribute map
        // into a new map without converting any values. Only EOFException is caught, as the normal
        // end of the stream, so read and class-loading errors reach the caller.
        List<Object> updatedAttributes = new ArrayList<>();
        try (InputStream inputStream = new BufferedInputStream(APFDataStorageUtil.readInputStream(inputDataFile));
             ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {

            if (inputStream == null) {
                throw new MgmtFwException.DataError("Cannot read details from DFS", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
            }
            Object object;
            while ((object = objectInputStream.readObject()) != null) {
                if (object instanceof MgmtFwEntityDetails) {
                    Map<String, Object> attributes = new HashMap<>();
                    MgmtFwEntityDetails entityDetails = (MgmtFwEntityDetails) object;
                    Map<String, Object> userDataAttributes = entityDetails.getAttributeMap();
                    for (String key : userDataAttributes.keySet()) {
                        attributes.put(key, userDataAttributes.get(key));
                    }
                    updatedAttributes.add(attributes);
                }
            }
        } catch (EOFException e) {
            // Do Nothing
        }
        return updatedAttributes;
    }

    /**
     * For getting the state of the task
     *
     * @param taskId taskId
     *
     * @return state
     */
    public static MgmtFwEnums.TaskState getTaskState(Long taskId) {
        // Returns null when no task row exists or STATUS is null. It also returns null on any
        // failure, including a STATUS text that names no TaskState constant, since valueOf throws
        // for that and the catch swallows it.
        MgmtFwEnums.TaskState state = null;
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("MgmtFwTask", new Criteria(Column.getColumn("MgmtFwTask", "TASK_ID"), taskId, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                return state;
            }
            Row row = dataObject.getFirstRow("MgmtFwTask");
            Object statusObj = row.get("STATUS");
            if (statusObj != null) {
                state = MgmtFwEnums.TaskState.valueOf((String) statusObj);
            }
            return state;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting task state", e);
        }
        return state;
    }

    /**
     * Keeps the subset of userIDs that appear in the managed-users query of the license handler,
     * which is loaded and called reflectively. The class is resolved by name at run time, and
     * failures to find or invoke it leave as the declared checked exceptions. The result follows
     * the row order of the query, not the input order.
     */
    public static List<Long> filterLicensedUserIDs(List<Long> userIDs) throws DataAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        logger.log(Level.INFO, "Entered filterLicensedUserIDs :: User IDs Count :: " + userIDs.size());
        Class<?> idmpodLicenseHandlerClass = Class.forName("com.calvodex.idmpod.server.license.IdmpodLicenseHandler");
        Method getAllUsersManagedQuery = idmpodLicenseHandlerClass.getMethod("getAllUsersManagedQuery", Boolean.class);
        // invoke with a null target works only because getAllUsersManagedQuery is static. Its
        // argument is passed as false.
        SelectQuery allUsersManagedQuery = (SelectQuery) getAllUsersManagedQuery.invoke(null, false);
        // Removes the license-component columns from the query, so that only the AaaUser rows read
        // below are needed.
        allUsersManagedQuery.removeSelectColumn(Column.getColumn("IdmpodLicenseComponentVsAaaUser", "*"));
        Long[] tempUserIDs = new Long[userIDs.size()];
        userIDs.toArray(tempUserIDs);
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), tempUserIDs, QueryConstants.IN);
        // The ids are ANDed onto the query's own criteria, so the returned query must already
        // carry a criteria for and() to be called on it.
        allUsersManagedQuery.setCriteria(allUsersManagedQuery.getCriteria().and(criteria));
        DataObject dataObject = CommonUtil.getCachedPersistence().get(allUsersManagedQuery);
        List<Long> filteredUserIDs = new ArrayList<>();
        if (!dataObject.isEmpty()) {
            Iterator<Row> rows = dataObject.getRows("AaaUser");
            while (rows.hasNext()) {
                Row r = rows.next();
                Long userId = (Long) r.get("USER_ID");
                filteredUserIDs.add(userId);
            }
        }
        logger.log(Level.INFO, "Exiting filterLicensedUserIDs");
        return filteredUserIDs;
    }
}
