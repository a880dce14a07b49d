/*
 * Holds the database table and column names used by the management task framework, as string
 * constants in one static nested class per table. Each nested class gives the table name in TABLE
 * and its columns in the other fields. Several column names, such as TASK_ID, EXEC_ID, ACTION_ID
 * and APP_INSTANCE_ID, appear in more than one table. The same field name can map to different
 * column strings in different tables, so code should take each constant from the class of the
 * table it queries.
 */
package com.calvodex.wsmfw.apf.mgmtfw.constants;

public class MgmtFwTableName
{
    /**
     * Task table; its ID constant is the TASK_ID column, the same column name declared by
     * MgmtFwProcessExecution, MgmtFwResetPasswordData and MgmtFwInputData.
     */
    public final static class MgmtFwTask
    {
        public static final String TABLE = "MgmtFwTask";
        public static final String ID = "TASK_ID";
        public static final String LOGIN_ID = "LOGIN_ID";
        public static final String STATUS = "STATUS";
        public static final String TEMPLATE_ID = "TEMPLATE_ID";
        public static final String ASSOCIATED_OBJECTS_COUNT = "ASSOCIATED_OBJECTS_COUNT";


    }

    /**
     * Here ID names the UNIQUE_ID column, not TASK_ID.
     */
    public final static class MgmtFwTaskUsers
    {
        public static final String TABLE = "MgmtFwTaskUsers";
        public static final String ID = "UNIQUE_ID";
        public static final String USER_ID = "USER_ID";
        public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
    }

    public final static class MgmtFwProcessExecution
    {
        public static final String TABLE = "MgmtFwProcessExecution";
        /**
         * EXEC_ID is also the column that MgmtFwSubProcessExecution declares as EXEC_ID.
         */
        public static final String ID = "EXEC_ID";
        public static final String START_TIME = "START_TIME";
        public static final String END_TIME = "END_TIME";
        public static final String STATUS = "STATUS";
        public static final String TASK_ID = "TASK_ID";
        public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
        /**
         * Both the field and its column string are LAST_UPDATED_TIME_STAMP here, while in the
         * sub-process and action tables the same field name maps to the column
         * LAST_UPDATED_TIMESTAMP.
         */
        public static final String LAST_UPDATED_TIME_STAMP  = "LAST_UPDATED_TIME_STAMP";
        public static final String ASSOCIATED_OBJECTS_COUNT  = "ASSOCIATED_OBJECTS_COUNT";

    }

    /**
     * Sub-process table; unlike the process table, it has IS_PRIMARY and EXECUTION_ORDER columns.
     */
    public final static class MgmtFwSubProcessExecution
    {
        public static final String TABLE = "MgmtFwSubProcessExecution";
        public static final String ID = "SUB_PROCESS_EXEC_ID";
        public static final String START_TIME = "START_TIME";
        public static final String END_TIME = "END_TIME";
        public static final String STATUS = "STATUS";
        public static final String EXEC_ID = "EXEC_ID";
        public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
        public static final String IS_PRIMARY = "IS_PRIMARY";
        public static final String EXECUTION_ORDER = "EXECUTION_ORDER";
        public static final String LAST_UPDATED_TIME_STAMP = "LAST_UPDATED_TIMESTAMP";
        public static final String ASSOCIATED_OBJECTS_COUNT = "ASSOCIATED_OBJECTS_COUNT";


    }

    /**
     * Action execution table; it tracks both associated and processed object counts and a retry
     * count per execution.
     */
    public final static class MgmtFwActionExecution
    {
        public static final String TABLE = "MgmtFwActionExecution";
        public static final String ID = "ACTION_EXEC_ID";
        public static final String START_TIME = "START_TIME";
        public static final String END_TIME = "END_TIME";
        public static final String STATUS = "STATUS";
        public static final String RETRY_COUNT = "RETRY_COUNT";
        public static final String EXECUTION_ORDER = "EXECUTION_ORDER";
        public static final String LAST_UPDATED_TIME_STAMP = "LAST_UPDATED_TIMESTAMP";
        public static final String ASSOCIATED_OBJECTS_COUNT = "ASSOCIATED_OBJECTS_COUNT";
        public static final String PROCESSED_OBJECTS_COUNT = "PROCESSED_OBJECTS_COUNT";
        public static final String ACTION_ID = "ACTION_ID";

    }

    /**
     * Declares no ID constant; only the user, status and app-instance columns are named.
     */
    public final static class MgmtFwActionUsersMap
    {
        public static final String TABLE = "MgmtFwActionUsersMap";
        public static final String USER_ID = "USER_ID";
        public static final String STATUS = "STATUS";
        public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
    }

    /**
     * Declares only GROUP_ID and STATUS, with no APP_INSTANCE_ID constant, unlike the users map.
     */
    public final static class MgmtFwActionGroupsMap
    {
        public static final String TABLE = "MgmtFwActionGroupsMap";
        public static final String GROUP_ID = "GROUP_ID";
        public static final String STATUS = "STATUS";
    }

    public final static class MgmtFwResetPasswordData
    {
        public static final String TABLE = "MgmtFwResetPasswordData";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String TASK_ID = "TASK_ID";
        public static final String PASSWORD = "PASSWORD";
        public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";

    }

    /**
     * Its ID constant holds the column name TASK_ID rather than a separate id column.
     */
    public final static class MgmtFwInputData
    {
        public static final String TABLE = "MgmtFwInputData";
        public static final String ID = "TASK_ID";
        public static final String INPUT_VALUE = "INPUT_VALUE";
        public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
    }

    public final static class MgmtFwTaskGroups
    {
        public static final String TABLE = "MgmtFwTaskGroups";
        public static final String ID = "UNIQUE_ID";
        public static final String GROUP_ID = "GROUP_ID";
        public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
    }

    /**
     * Links an ACTION_ID to an EVENT_ID, together with a RESPONSE_HANDLER column.
     */
    public final static class MgmtFwActionVsAPFEvents
    {
        public static final String TABLE = "MgmtFwActionVsAPFEvents";
        public static final String ID = "UNIQUE_ID";
        public static final String ACTION_ID = "ACTION_ID";
        public static final String EVENT_ID = "EVENT_ID";
        public static final String RESPONSE_HANDLER = "RESPONSE_HANDLER";


    }
    /**
     * Uses APP_CONFIG_ID where many other tables here use APP_INSTANCE_ID, and keeps both
     * MGMT_UNIQUE_ID and OBJECT_ID columns.
     */
    public final static class MgmtAADUserObjectMap
    {
        public static final String TABLE = "MgmtAADUserObjectMap";
        public static final String ID = "UNIQUE_ID";
        public static final String MGMT_UNIQUE_ID = "MGMT_UNIQUE_ID";
        public static final String USER_PRINCIPAL_NAME = "USER_PRINCIPAL_NAME";
        public static final String OBJECT_ID = "OBJECT_ID";
        public static final String APP_CONFIG_ID = "APP_CONFIG_ID";


    }
}
