package com.calvodex.rmp.azure.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.backup.BackupWorker;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tenants.TenantConfigUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Azure AD backup settings of the tenants (AzureBackupSettings, one row per tenant once its
 * backup is set up) and the backups started from them.
 */
public class BackupSettingsServer {

    /**
     * Package-private so BackupSettingsUtil reads and writes the same table.
     */
    static final String SETTINGS_TABLE = "AzureBackupSettings";

    /** Request keys of the schedule and the AzureBackupSettings columns they are saved in. */
    private static final String[][] SCHEDULE_PARAMS = { { "repositoryId", "BACKUP_REPOSITORY_ID" }, { "archiveRepositoryId", "ARCHIVE_REPOSITORY_ID" },
            { "schedule", "BACKUP_FREQUENCY" }, { "times", "TIMES" }, { "weeklyMask", "WEEKLY_MASK" }, { "scheduleId", "SCHEDULE_ID" },
            { "excludeDynamicGroupMembers", "EXCLUDE_DYNAMIC_GROUP_MEMBERS" } };

    /** The tenant's AzureBackupSettings row; null when its backup is not set up. */
    static Row getSettingsRow(long tenantId) throws Exception {
        // Only the first row is used; one row per tenant is expected.
        DataObject dataObject = CommonUtil.getPersistence().get(SETTINGS_TABLE, new Criteria(Column.getColumn(SETTINGS_TABLE, "TENANT_ID"), tenantId, QueryConstants.EQUAL));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(SETTINGS_TABLE);
    }

    /**
     * The Azure tenants (the Office 365 accounts, not deleted, that head their Azure tenant) as
     * DOMAIN_DETAILS, each with DOMAIN_ID, DOMAIN_NAME, IS_ENABLED, IS_BACKUP_CONFIGURED and the
     * columns of its backup settings; only the given tenant unless domainId is -1.
     */
    public static JSONObject getBackupSettings(Long domainId) {
        JSONArray domainDetails = new JSONArray();
        try {
            Criteria criteria = new Criteria(Column.getColumn("RMPO365AccountConfiguration", "IS_DELETED"), false, QueryConstants.EQUAL);
            // A null domainId, like -1, lists all tenants.
            if (domainId != null && domainId != -1L) {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPO365AccountConfiguration", "O365_ACCOUNT_ID"), domainId, QueryConstants.EQUAL));
            }
            DataObject accounts = CommonUtil.getPersistence().get("RMPO365AccountConfiguration", criteria);
            for (Iterator<?> rows = accounts.getRows("RMPO365AccountConfiguration"); rows.hasNext();) {
                long tenantId = (Long) ((Row) rows.next()).get("O365_ACCOUNT_ID");
                // Accounts whose tenant id is another account are skipped, so each Azure tenant is
                // listed once.
                if (TenantConfigUtil.getTenantId(tenantId) != tenantId) {
                    continue;
                }
                JSONObject tenant = new JSONObject();
                Row settings = getSettingsRow(tenantId);
                if (settings != null) {
                    // Null columns are left out rather than sent as JSON null.
                    for (Object column : settings.getColumns()) {
                        Object value = settings.get((String) column);
                        if (value != null) {
                            tenant.put((String) column, value);
                        }
                    }
                }
                // These keys are put after the columns, so they replace same-named ones:
                // IS_ENABLED here is isTenantEnabled, which also looks at the account, not the
                // stored column.
                tenant.put("DOMAIN_ID", tenantId);
                tenant.put("DOMAIN_NAME", TenantConfigUtil.getAllO365TenantName(tenantId));
                tenant.put("IS_ENABLED", BackupSettingsUtil.isTenantEnabled(tenantId));
                tenant.put("IS_BACKUP_CONFIGURED", settings != null);
                domainDetails.put(tenant);
            }
        } catch (Exception e) {
            // On failure DOMAIN_DETAILS holds the tenants read before it.
            LogWriter.azure.severe("BackupSettingsServer.getBackupSettings() " + LogWriter.getStackTrace(e));
        }
        return new JSONObject().put("DOMAIN_DETAILS", domainDetails);
    }

    /**
     * Saves the backup settings given in params' schedule for its domainId (see SCHEDULE_PARAMS),
     * adding the tenant's row the first time. The result, as JSON text, has d 2 when saved and 1
     * when not.
     */
    public static String saveBackupSettings(JSONObject params) {
        // d starts at 1 so any exception leaves the not-saved result.
        JSONObject result = new JSONObject().put("d", 1);
        try {
            // schedule may arrive as a JSONObject or as JSON text; both parse the same way here.
            JSONObject schedule = new JSONObject(params.get("schedule").toString());
            long tenantId = schedule.getLong("domainId");
            DataObject dataObject = CommonUtil.getPersistence().get(SETTINGS_TABLE, new Criteria(Column.getColumn(SETTINGS_TABLE, "TENANT_ID"), tenantId, QueryConstants.EQUAL));
            boolean exists = !dataObject.isEmpty();
            Row row;
            if (exists) {
                row = dataObject.getFirstRow(SETTINGS_TABLE);
            } else {
                dataObject = new WritableDataObject();
                row = new Row(SETTINGS_TABLE);
                row.set("TENANT_ID", tenantId);
                // A first save enables the tenant's backup.
                row.set("IS_ENABLED", true);
            }
            for (String[] param : SCHEDULE_PARAMS) {
                // Keys not in schedule keep their stored value; a JSON null clears the column.
                if (schedule.has(param[0])) {
                    Object value = schedule.get(param[0]);
                    // TIMES and WEEKLY_MASK are stored as text whatever their JSON type, e.g.
                    // weeklyMask 62 as "62"; other values go in as given.
                    row.set(param[1], value == JSONObject.NULL ? null : param[1].equals("TIMES") || param[1].equals("WEEKLY_MASK") ? String.valueOf(value) : value);
                }
            }
            if (exists) {
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            } else {
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
            }
            LogWriter.azure.info("Backup settings of tenant " + tenantId + " saved");
            result.put("d", 2);
        } catch (Exception e) {
            LogWriter.azure.severe("BackupSettingsServer.saveBackupSettings() " + LogWriter.getStackTrace(e));
        }
        return result.toString();
    }

    /**
     * Starts a backup of the tenant of the given type in its own thread. An empty result when it
     * started; else ERROR_MSG: the tenant is disabled, its backup is not set up, the licence has no
     * Azure AD objects left, or an operation of the tenant is queued or running.
     */
    public static JSONObject backupNow(Long tenantId, String initiator, AzureConstants.AzureOperationType backupType) {
        JSONObject result = new JSONObject();
        try {
            // The checks run in this order, so only the first that fails is reported.
            if (!BackupSettingsUtil.isTenantEnabled(tenantId)) {
                return result.put("ERROR_MSG", "rmp.rollback.selected_domain_disabled_enable_domain_in_domain_settings");
            }
            if (getSettingsRow(tenantId) == null) {
                return result.put("ERROR_MSG", "rmp.dashboard.backup_not_configured");
            }
            if (!BackupSettingsUtil.isLicenseAvailable()) {
                return result.put("ERROR_MSG", "rmp.azure.license_limit_reached");
            }
            if (BackupSettingsUtil.getActiveOperationsCount(tenantId).optInt("count", 0) > 0) {
                return result.put("ERROR_MSG", "rmp.o365.backup.backup_running");
            }
            BackupWorker backupWorker = new BackupWorker(tenantId, initiator, backupType, false);
            // The backup runs on its own thread, so this returns before it ends and its failures
            // are not reported in the result.
            new Thread(backupWorker).start();
            LogWriter.azure.info(backupType.getDisplayName() + " of tenant " + tenantId + " started by " + initiator);
        } catch (Exception e) {
            LogWriter.azure.severe("BackupSettingsServer.backupNow() " + LogWriter.getStackTrace(e));
            // ERROR_MSG values are resource keys, not display text.
            result.put("ERROR_MSG", "rmp.common.unknown_error");
        }
        return result;
    }

    /** Whether the tenant's backups leave out the members of dynamic groups; false unless set. */
    public static boolean getIsExcludeDynamicGroupMembersBackup(long tenantId) {
        try {
            Row row = getSettingsRow(tenantId);
            // A null or non-Boolean value reads as false.
            return row != null && Boolean.TRUE.equals(row.get("EXCLUDE_DYNAMIC_GROUP_MEMBERS"));
        } catch (Exception e) {
            LogWriter.azure.severe("BackupSettingsServer.getIsExcludeDynamicGroupMembersBackup() " + LogWriter.getStackTrace(e));
        }
        return false;
    }
}
