package com.calvodex.rmp.tables;

/**
 * The Elasticsearch index of the Azure AD backup that holds the object versions (one document per backed-up version of an Azure AD object).
 * One index is kept per tenant and full backup, so the incremental backups that follow a full
 * backup write to the index of that full backup.
 *
 * Elasticsearch index names must be lowercase. The prefix is not read anywhere else in the
 * repository; a reader must use getIndexName or getIndexPattern.
 */
public final class AZURE_OBJ_BACKUP_DATA {

    /** The prefix of the index names. */
    public static final String INDEX_PREFIX = "azureobjbackupdata";

    private AZURE_OBJ_BACKUP_DATA() {
    }

    /** The index of the tenant's full backup, for example "azureobjbackupdata_5_12". */
    public static String getIndexName(long tenantId, long fullBackupId) {
        // The ids are appended as decimal digits, so the name stays lowercase.
        return INDEX_PREFIX + "_" + tenantId + "_" + fullBackupId;
    }

    /** A pattern that matches the indexes of all full backups of the tenant. */
    public static String getIndexPattern(long tenantId) {
        // The underscore after the tenant id keeps tenant 5 from matching the indexes of tenant
        // 51, such as azureobjbackupdata_51_3.
        return INDEX_PREFIX + "_" + tenantId + "_*";
    }
}
