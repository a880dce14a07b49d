/*
 * Collects the string names shared across role delegation: database table names, column names,
 * keys of the JSON requests read by RolesAPI, and the operation codes it switches on.
 * UserDelegationObject and UserRolesTableModel build their queries and read their rows by these
 * names, so each value here must match the schema and the client payloads exactly.
 */
package com.calvodex.ads.fw.common.delegation.role;

public class RoleConstants {
    /**
     * Table names; ADS_ROLES, ADS_ROLE_VS_ACTIONS, ADS_ACTIONS, ADS_ACTION_VS_API and
     * ADS_ACTION_VS_UI_TABLE are the tables UserDelegationObject joins to load a user's
     * permissions.
     */
    public static final String ADS_ROLES = "ADSRoles";
    public static final String ADS_ACTIONS = "ADSActions";
    public static final String ADS_IMPLIED_ACTION = "ADSImpliedAction";
    public static final String ADS_ROLE_VS_ACTIONS = "ADSRoleVsActions";
    public static final String ADS_ACTION_VS_ENDPOINTS = "ADSActionVsEndpoints";
    public static final String ADS_ACTION_VS_API="ADSActionVsAPI";
    public static final String ADS_ROLE_VS_APIS="ADSRoleVsAPIs";
    public static final String ADS_PRODUCT_APIS="ADSProductAPIs";
    public static final String ADS_ACTION_VS_EMBER_RESOURCE="ADSActionVsEmberResource";
    public static final String ADS_ACTION_VS_UI_TABLE="ADSActionVsUITable";
    public static final String ADS_EMBER_RESOURCE="ADSEmberResource";
    public static final String RESOURCE_ID="RESOURCE_ID";

    public static final String ACTION_ID = "ACTION_ID";
    public static final String IMPLIED_ACTION_ID = "IMPLIED_ACTION_ID";
    public static final String IMPLIED_ACTIONS = "IMPLIED_ACTIONS";
    public static final String DEPENDANT_ACTIONS = "DEPENDANT_ACTIONS";
    /**
     * API_ID and, below, TABLEID are the columns UserDelegationObject reads from the API link rows
     * and the UI table link rows.
     */
    public static final String API_ID = "API_ID";
    public static final String API_NAME = "API_NAME";

    public static final String TABLEID = "TABLEID";
    public static final String PARENT_ACTION_ID = "PARENT_ACTION_ID";
    public static final String ACTION_TYPE_ID = "ACTION_TYPE_ID";

    /**
     * ROLE_ID serves both as a column name and as the request key RolesAPI reads for role lookups
     * and deletion.
     */
    public static final String ROLE_ID = "ROLE_ID";
    public static final String ROLE_NAME = "ROLE_NAME";
    public static final String ACTIONS = "ACTIONS";
    public static final String OPERATION = "OPERATION";
    public static final String OLD_ROLE_NAME = "OLD_ROLE_NAME";
    public static final String ROLE_DESCRIPTION = "ROLE_DESCRIPTION";
    public static final String CREATION_TIME = "CREATION_TIME";
    public static final String MODIFIED_TIME = "MODIFIED_TIME";
    public static final String IS_DEFAULT = "IS_DEFAULT";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String ACTION_NAME = "ACTION_NAME";
    public static final String ARE_ACTIONS_UPDATED = "ARE_ACTIONS_UPDATED";
    public static final String COPIED_ROLE_ID = "COPIED_ROLE_ID";
    public static final String COPIED_ROLE_NAME = "COPIED_ROLE_NAME";
    /**
     * Passed as the module name to getTranslatedText when role names and descriptions are
     * translated for display.
     */
    public static final String DELEGATION_MODULE_NAME = "DELEGATION";

    public static final String IS_READ_ONLY = "IS_READ_ONLY";

    public static final String[] SUPER_ADMIN_ROLES = {"Admin", "Administrator"};
    public static final String DELE_STATIC_ROLE_ACTION_TYPES = "ADSActionTypes";

    /**
     * Used as case labels in RolesAPI.userRoleActions, so they must stay compile-time constant
     * strings that match the OPERATION value clients send.
     */
    public static final String CREATE_NEW_ROLE = "CREATE_NEW_ROLE";
    public static final String UPDATE_ROLE = "UPDATE_ROLE";
    public static final String COPY_ROLE = "COPY_ROLE";
    public static final String DELETE_ROLE = "DELETE_ROLE";

}
