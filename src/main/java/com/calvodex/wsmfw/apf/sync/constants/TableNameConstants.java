/*
 * Holds database table and column name strings for the sync layer, grouped into nested classes so
 * callers write names such as TableNameConstants.AAAUSER.EMAIL. Every value equals its constant's
 * name except the AaaUser table name, and nothing here checks the strings against a schema.
 */
package com.calvodex.wsmfw.apf.sync.constants;

public class TableNameConstants {

    /**
     * Column names shared by the sync buffer tables; the created, deleted-after-last-sync and
     * duplicate flags appear only in this group, not in the base-table group below.
     */
    public final class SYNC_ENTITY_BUFFER_TABLE_COMMON_COLUMN {

        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String OBJECT_ID = "OBJECT_ID";
        public static final String APP_CONFIG_ID = "APP_CONFIG_ID";
        public static final String IS_DELETED_AFTER_LAST_SYNC = "IS_DELETED_AFTER_LAST_SYNC";
        public static final String IS_CREATED = "IS_CREATED";
        public static final String IS_DELETED = "IS_DELETED";
        public static final String IS_DUPLICATE = "IS_DUPLICATE";
    }

    /**
     * Columns common to the sync base tables, a subset of the buffer columns with identical string
     * values, so either group can name a shared column.
     */
    public final class SYNC_ENTITY_BASE_TABLE_COMMON_COLUMN {

        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String APP_CONFIG_ID = "APP_CONFIG_ID";
        public static final String IS_DELETED = "IS_DELETED";
    }

    /**
     * Names for the AaaUser table and its columns, declared static unlike the two groups above.
     */
    public static final class AAAUSER {

        public static final String USER_ID = "USER_ID";


        /**
         * The only constant whose value differs from its name, so queries must use this value
         * rather than spelling the name as AAAUSER.
         */
        public static final String TABLE = "AaaUser";

        public static final String USER_NAME = "USER_NAME";
        public static final String FIRST_NAME = "FIRST_NAME";
        public static final String LAST_NAME = "LAST_NAME";
        public static final String MOBILE = "MOBILE";
        public static final String DISPLAY_NAME = "DISPLAY_NAME";
        public static final String COUNTRY = "COUNTRY";
        public static final String EMAIL = "EMAIL";
        public static final String PRIMARY_EMAIL = "PRIMARY_EMAIL";
        public static final String CREATED_TIME = "CREATED_TIME";
        public static final String STATUS = "STATUS";
        public static final String USER_STATUS = "USER_STATUS";
        public static final String LOGIN_NAME = "LOGIN_NAME";
        public static final String DEPARTMENT = "DEPARTMENT";
        public static final String ADDRESS = "ADDRESS";
        public static final String EMPLOYEE_ID = "EMPLOYEE_ID";
        public static final String TITLE = "TITLE";
        public static final String IS_DELETED = "IS_DELETED";
        public static final String LAST_UPDATED_TIME = "LAST_UPDATED_TIME";
        public static final String IS_USER_LICENSED = "IS_USER_LICENSED";
        public static final String ROLE = "ROLE";
        public static final String ZUID = "ZUID";
        public static final String CREATED_BY = "CREATED_BY";
        public static final String PRIMARY_APP_CONFIG_ID = "PRIMARY_APP_CONFIG_ID";
        public static final String IS_DOMAIN_VERIFIED = "IS_DOMAIN_VERIFIED";
        public static final String IS_PRIMARY_CHANGED_MANUALLY = "IS_PRIMARY_CHANGED_MANUALLY";
        public static final String IS_USER_FROM_ZOHO_SYNC = "IS_USER_FROM_ZOHO_SYNC";
    }
}
