package com.calvodex.rmp.tables;

/**
 * The per-tenant copy of the AzureObjCurrentData table, which holds the last backed-up state of
 * each Azure AD object. The Azure backup creates it with
 * DBUtil.createTableCopy("AzureObjCurrentData", "_" + tenantId).
 */
public final class AZURE_OBJ_CURRENT_DATA {

    /** The name of the table that the per-tenant tables are copied from. */
    public static final String TABLE = "AzureObjCurrentData";

    private AZURE_OBJ_CURRENT_DATA() {
    }

    /** The name of the tenant's table, for example "AzureObjCurrentData_5". */
    public static String getTableName(long tenantId) {
        // This must give the same name that createTableCopy builds with the "_" + tenantId suffix,
        // or the tenant's existing table is not found.
        return TABLE + "_" + tenantId;
    }
}
