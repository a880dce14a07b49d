package com.calvodex.rmp.azure.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.DateTimeUtil;

import java.sql.Timestamp;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Azure AD backup settings helpers: the license for Azure AD objects and the tenant's operations
 * in progress.
 */
public class BackupSettingsUtil {

    /**
     * Whether the license has the Azure AD component with objects left: unlimited, or more
     * objects purchased than all tenants back up now.
     */
    public static boolean isLicenseAvailable() {
        try {
            JSONObject componentDetails = LicenseManager.getLicenseDetails().optJSONObject("COMPONENT_DETAILS");
            // No COMPONENT_DETAILS or no AZURE component means nothing is available.
            if (componentDetails == null || !componentDetails.has("AZURE")) {
                return false;
            }
            // AZURE holds JSON text, and NumberOfObjects may be a number or text, so it is read as
            // a string.
            String purchased = String.valueOf(new JSONObject(componentDetails.getString("AZURE")).get("NumberOfObjects"));
            if (purchased.equalsIgnoreCase("unlimited")) {
                return true;
            }
            // Usage equal to the purchase leaves none: 500 purchased and 500 used gives false. A
            // NumberOfObjects that is neither a number nor "unlimited" throws and gives false.
            return LicenseUtil.getAzureObjectsUsage() < Long.parseLong(purchased);
        } catch (Exception e) {
            LogWriter.azure.severe("BackupSettingsUtil.isLicenseAvailable() " + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /** Number of the tenant's operations queued or running, as count. */
    public static JSONObject getActiveOperationsCount(long tenantId) {
        JSONObject result = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
            query.addSelectColumn(Column.getColumn("AzureOperations", "OPERATION_ID"));
            query.addSelectColumn(Column.getColumn("AzureOperations", "STATUS"));
            Criteria criteria = new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), tenantId, QueryConstants.EQUAL);
            // STATUS holds enum ordinals, so reordering AzureOperationStatus changes which stored
            // rows count as active.
            criteria = criteria.and(new Criteria(Column.getColumn("AzureOperations", "STATUS"), new int[] { AzureConstants.AzureOperationStatus.QUEUED.ordinal(),
                    AzureConstants.AzureOperationStatus.RUNNING.ordinal(), AzureConstants.AzureOperationStatus.BACKING_UP_CURRENT_STATE.ordinal() }, QueryConstants.IN));
            query.setCriteria(criteria);
            int count = CommonUtil.getPersistence().get(query).size("AzureOperations");
            // A negative size is reported as 0.
            result.put("count", count < 0 ? 0 : count);
        } catch (Exception e) {
            // On failure the result has no count, and optInt("count", 0) reads that as 0.
            LogWriter.azure.severe("BackupSettingsUtil.getActiveOperationsCount() " + LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * Whether backups of the tenant may run: its Office 365 account is not deleted nor disabled
     * and its Azure AD backup is not disabled (AzureBackupSettings.IS_ENABLED).
     */
    public static boolean isTenantEnabled(Long tenantId) {
        try {
            JSONObject account = TenantConfigurationServer.getAccountDetails(tenantId, false);
            // Without O365_ACCOUNT_ID the account is taken as missing. A missing IS_ENABLED counts
            // as enabled.
            if (!account.has("O365_ACCOUNT_ID") || account.optBoolean("IS_DELETED", false) || !account.optBoolean("IS_ENABLED", true)) {
                return false;
            }
            Row settings = BackupSettingsServer.getSettingsRow(tenantId);
            // No settings row counts as enabled; only a stored false disables.
            return settings == null || !Boolean.FALSE.equals(settings.get("IS_ENABLED"));
        } catch (Exception e) {
            LogWriter.azure.severe("BackupSettingsUtil.isTenantEnabled() " + LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * When the tenant's scheduled backup runs next (Task_Input.SCHEDULE_TIME of its SCHEDULE_ID),
     * in milliseconds; -1 when it has no schedule or the tenant is disabled.
     */
    public static long nextBackupSchedule(Long tenantId) {
        try {
            Row settings = BackupSettingsServer.getSettingsRow(tenantId);
            // A row without SCHEDULE_ID means no scheduled backup.
            if (settings == null || settings.get("SCHEDULE_ID") == null || !isTenantEnabled(tenantId)) {
                return -1L;
            }
            DataObject taskInput = CommonUtil.getPersistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), settings.get("SCHEDULE_ID"), QueryConstants.EQUAL));
            // No Task_Input row or no SCHEDULE_TIME gives -1 too.
            if (!taskInput.isEmpty() && taskInput.getFirstRow("Task_Input").get("SCHEDULE_TIME") != null) {
                return ((Timestamp) taskInput.getFirstRow("Task_Input").get("SCHEDULE_TIME")).getTime();
            }
        } catch (Exception e) {
            LogWriter.azure.severe("BackupSettingsUtil.nextBackupSchedule() " + LogWriter.getStackTrace(e));
        }
        return -1L;
    }

    /**
     * A page of the operations of the tenant given as ACCOUNT_ID (see AzureBackupUtil.getOperations)
     * as BACKUP_OPERATIONS, with the number of all of them as TOTAL_COUNT.
     */
    public static JSONObject prepareOperationList(JSONObject params) {
        JSONObject result = AzureBackupUtil.getOperations(params);
        result.put("TOTAL_COUNT", AzureBackupUtil.getOperationsCount(params));
        return result;
    }

    /**
     * The operations of the tenant given as ACCOUNT_ID for a chart, oldest first, as BACKUP_LIST:
     * OPERATION_TYPE 0 gives the backups, 1 the restores and rollbacks. Each has OPERATION_ID,
     * OPERATION_TYPE (its name: "Full backup", "Incremental backup", "Restore", ...), OBJECT_COUNT,
     * STATUS and BACKUP_TIME. STARTING_ROW_NUMBER and ENDING_ROW_NUMBER (from 1; -1 for the last)
     * limit the rows.
     */
    public static JSONObject prepareOperationChartData(JSONObject params) {
        JSONArray operations = new JSONArray();
        try {
            // OPERATION_TYPE 0 or absent gives the backups; any other value the restores and
            // rollbacks.
            AzureConstants.AzureOperationType[] types = params.optInt("OPERATION_TYPE", 0) == 0
                    ? new AzureConstants.AzureOperationType[] { AzureConstants.AzureOperationType.INIT_BACKUP, AzureConstants.AzureOperationType.FULL_BACKUP, AzureConstants.AzureOperationType.INCREMENTAL_BACKUP }
                    : new AzureConstants.AzureOperationType[] { AzureConstants.AzureOperationType.RESTORE, AzureConstants.AzureOperationType.ROLLBACK };
            Integer[] typeIds = new Integer[types.length];
            for (int i = 0; i < types.length; i++) {
                typeIds[i] = types[i].ordinal();
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("AzureOperations"));
            query.addSelectColumn(Column.getColumn("AzureOperations", "*"));
            query.setCriteria(new Criteria(Column.getColumn("AzureOperations", "TENANT_ID"), params.getLong("ACCOUNT_ID"), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("AzureOperations", "OPERATION_TYPE"), typeIds, QueryConstants.IN)));
            // Ascending OPERATION_ID gives oldest first.
            query.addSortColumn(new SortColumn("AzureOperations", "OPERATION_ID", true));
            // Range rows start at 1: rows 11 to 20 give Range(11, 10). An end before start still
            // asks for one row, and a start below 1 is raised to 1.
            int start = Math.max(1, params.optInt("STARTING_ROW_NUMBER", 1));
            int end = params.optInt("ENDING_ROW_NUMBER", -1);
            if (end != -1) {
                query.setRange(new Range(start, Math.max(1, end - start + 1)));
            } else if (start > 1) {
                query.setRange(new Range(start, 0));
            }
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            for (Iterator<?> rows = dataObject.getRows("AzureOperations"); rows.hasNext();) {
                Row row = (Row) rows.next();
                // OPERATION_TYPE is an enum ordinal; one outside AzureOperationType throws and
                // ends the list at that row.
                String typeName = AzureConstants.AzureOperationType.values()[(Integer) row.get("OPERATION_TYPE")].getDisplayName();
                JSONObject operation = new JSONObject();
                operation.put("OPERATION_ID", row.get("OPERATION_ID"));
                // The first letter is kept and the rest lower-cased, so a name in capitals like
                // FULL BACKUP reads Full backup.
                operation.put("OPERATION_TYPE", typeName.charAt(0) + typeName.substring(1).toLowerCase());
                // A null OBJECT_COUNT is shown as 0.
                operation.put("OBJECT_COUNT", row.get("OBJECT_COUNT") == null ? 0L : row.get("OBJECT_COUNT"));
                operation.put("STATUS", row.get("STATUS"));
                operation.put("BACKUP_TIME", DateTimeUtil.formatDate((Timestamp) row.get("START_TIME")));
                operations.put(operation);
            }
        } catch (Exception e) {
            // On failure BACKUP_LIST holds the operations read before it.
            LogWriter.azure.severe("BackupSettingsUtil.prepareOperationChartData() " + LogWriter.getStackTrace(e));
        }
        return new JSONObject().put("BACKUP_LIST", operations);
    }

    /** Enables (toSet) or disables the Azure AD backup of the tenant (AzureBackupSettings.IS_ENABLED); IS_SUCCESS tells whether it was saved. */
    public static JSONObject modifyTenantSettings(boolean toSet, long tenantId) {
        JSONObject result = new JSONObject().put("IS_SUCCESS", false);
        try {
            // A new row gets only TENANT_ID and IS_ENABLED; from then on getSettingsRow finds it,
            // so getBackupSettings shows the tenant as configured and backupNow does not stop at
            // the not-set-up check.
            DataObject dataObject = CommonUtil.getPersistence().get(BackupSettingsServer.SETTINGS_TABLE, new Criteria(Column.getColumn(BackupSettingsServer.SETTINGS_TABLE, "TENANT_ID"), tenantId, QueryConstants.EQUAL));
            if (dataObject.isEmpty()) {
                Row row = new Row(BackupSettingsServer.SETTINGS_TABLE);
                row.set("TENANT_ID", tenantId);
                row.set("IS_ENABLED", toSet);
                dataObject = new WritableDataObject();
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
            } else {
                Row row = dataObject.getFirstRow(BackupSettingsServer.SETTINGS_TABLE);
                row.set("IS_ENABLED", toSet);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
            LogWriter.azure.info("Azure AD backup of tenant " + tenantId + (toSet ? " enabled" : " disabled"));
            result.put("IS_SUCCESS", true);
        } catch (Exception e) {
            LogWriter.azure.severe("BackupSettingsUtil.modifyTenantSettings() " + LogWriter.getStackTrace(e));
        }
        return result;
    }
}
