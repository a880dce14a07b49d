package com.calvodex.rmp.azure.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;
import com.calvodex.rmp.azure.restore.AzureRestoreUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.util.GeneralUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Azure AD backup operations of a tenant (AzureOperations), its backup settings
 * (AzureBackupSettings) and the objects it backs up.
 */
public class AzureBackupUtil {

    private static final String OPERATIONS_TABLE = "AzureOperations";
    private static final String SETTINGS_TABLE = "AzureBackupSettings";
    private static final String FULLBACKUP_INFO_TABLE = "AzureFullbackupInfo";
    private static final String OBJECT_WISE_COUNTS_TABLE = "AzureObjectWiseCounts";
    private static final String DELTA_LINKS_TABLE = "AzureDeltaLinks";

    /**
     * A page of the operations of the tenant given as ACCOUNT_ID, as BACKUP_OPERATIONS: PAGE_NO
     * (from 0) of PAGE_LIMIT operations, by OPERATION_ID ascending or not as IS_ASCENDING says.
     * OPERATION_TYPE (-1 for every type), ONLY_SUCCESS and SHOULD_CONTAIN_OBJECTS narrow it as
     * getOperationsCount does.
     */
    public static JSONObject getOperations(JSONObject params) {
        JSONObject result = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(OPERATIONS_TABLE));
            query.addSelectColumn(Column.getColumn(OPERATIONS_TABLE, "*"));
            query.setCriteria(getOperationsCriteria(params));
            // Newest first unless IS_ASCENDING is true.
            query.addSortColumn(new SortColumn(OPERATIONS_TABLE, "OPERATION_ID", params.optBoolean("IS_ASCENDING", false)));
            int pageLimit = params.optInt("PAGE_LIMIT", 10);
            // Range starts at row 1: PAGE_NO 2 with PAGE_LIMIT 10 gives rows 21 to 30; the
            // defaults give the first 10.
            query.setRange(new Range(params.optInt("PAGE_NO", 0) * pageLimit + 1, pageLimit));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            JSONArray operations = new JSONArray();
            for (Iterator<?> rows = dataObject.getRows(OPERATIONS_TABLE); rows.hasNext();) {
                Row row = (Row) rows.next();
                JSONObject operation = new JSONObject();
                operation.put("TENANT_ID", row.get("TENANT_ID"));
                operation.put("OPERATION_ID", row.get("OPERATION_ID"));
                operation.put("OPERATION_TYPE", row.get("OPERATION_TYPE"));
                operation.put("OBJECT_COUNT", row.get("OBJECT_COUNT"));
                operation.put("START_TIME", DateTimeUtil.formatDate((Timestamp) row.get("START_TIME")));
                // A duration of zero is shown as 1 second, as in the backup list.
                Long duration = (Long) row.get("DURATION");
                operation.put("DURATION", GeneralUtil.formatTimeUnit(duration == null || duration == 0 ? 1L : duration));
                operation.put("STATUS", row.get("STATUS"));
                operation.put("STATUS_MSG", row.get("STATUS_MSG"));
                operation.put("INITIATOR", row.get("INITIATOR"));
                operations.put(operation);
            }
            result.put("BACKUP_OPERATIONS", operations);
        } catch (Exception e) {
            // On failure, including a missing ACCOUNT_ID, the result has no BACKUP_OPERATIONS key.
            LogWriter.azure.severe("AzureBackupUtil.getOperations() " + LogWriter.getStackTrace(e));
        }
        return result;
    }

    /** Number of the operations getOperations pages through; -1 when it cannot be counted. */
    public static int getOperationsCount(JSONObject params) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable(OPERATIONS_TABLE));
            query.addSelectColumn(Column.getColumn(OPERATIONS_TABLE, "OPERATION_ID"));
            query.setCriteria(getOperationsCriteria(params));
            query.addSortColumn(new SortColumn(OPERATIONS_TABLE, "OPERATION_ID", false));
            // The full range, so the count is not cut to a page; every matching row is read to be
            // counted.
            query.setRange(DBUtil.FULL_RANGE);
            return DBUtil.getCVTableModel(query).getRowCount();
        } catch (Exception e) {
            LogWriter.azure.severe("AzureBackupUtil.getOperationsCount() " + LogWriter.getStackTrace(e));
        }
        return -1;
    }

    private static Criteria getOperationsCriteria(JSONObject params) {
        // ACCOUNT_ID holds the tenant id; getLong throws when it is missing.
        Criteria criteria = new Criteria(Column.getColumn(OPERATIONS_TABLE, "TENANT_ID"), params.getLong("ACCOUNT_ID"), QueryConstants.EQUAL);
        int operationType = params.optInt("OPERATION_TYPE", -1);
        // -1, the default, means every operation type.
        if (operationType != -1) {
            criteria = criteria.and(new Criteria(Column.getColumn(OPERATIONS_TABLE, "OPERATION_TYPE"), operationType, QueryConstants.EQUAL));
        }
        if (params.optBoolean("ONLY_SUCCESS", false)) {
            // STATUS holds the enum ordinal, so reordering AzureOperationStatus changes what
            // stored rows mean.
            criteria = criteria.and(new Criteria(Column.getColumn(OPERATIONS_TABLE, "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED.ordinal(), QueryConstants.EQUAL));
        }
        if (params.optBoolean("SHOULD_CONTAIN_OBJECTS", false)) {
            // Only operations that handled at least one object.
            criteria = criteria.and(new Criteria(Column.getColumn(OPERATIONS_TABLE, "OBJECT_COUNT"), 0, QueryConstants.GREATER_THAN));
        }
        return criteria;
    }

    /**
     * Every column of the operation, keyed by the column name in lower case (operation_id, status,
     * duration, ...); empty when there is no such operation.
     */
    public static JSONObject getOperationRow(long operationId) throws Exception {
        JSONObject operation = new JSONObject();
        DataObject dataObject = CommonUtil.getPersistence().get(OPERATIONS_TABLE, new Criteria(Column.getColumn(OPERATIONS_TABLE, "OPERATION_ID"), operationId, QueryConstants.EQUAL));
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow(OPERATIONS_TABLE);
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                if (value != null) {
                    // Timestamps are given as epoch milliseconds; null columns are left out.
                    operation.put(((String) column).toLowerCase(), value instanceof Timestamp ? ((Timestamp) value).getTime() : value);
                }
            }
        }
        return operation;
    }

    public static void updateOperationStatus(long operationId, AzureConstants.AzureOperationStatus status) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(OPERATIONS_TABLE);
        updateQuery.setCriteria(new Criteria(Column.getColumn(OPERATIONS_TABLE, "OPERATION_ID"), operationId, QueryConstants.EQUAL));
        // Stored as the ordinal, as getOperationsCriteria expects.
        updateQuery.setUpdateColumn("STATUS", status.ordinal());
        CommonUtil.getPersistence().update(updateQuery);
    }

    /** The newest completed full backup of the tenant (see AzureRestoreUtil.getLatestFullBackupId). */
    public static Long getLatestFullBackupId(long tenantId) {
        return AzureRestoreUtil.getLatestFullBackupId(tenantId);
    }

    /** The tenant's backup settings row as BACKUP_REPOSITORY_ID and ARCHIVE_REPOSITORY_ID (and its other columns). */
    public static JSONObject getTenantRepositories(long tenantId) throws Exception {
        JSONObject repositories = new JSONObject();
        DataObject dataObject = CommonUtil.getPersistence().get(SETTINGS_TABLE, new Criteria(Column.getColumn(SETTINGS_TABLE, "TENANT_ID"), tenantId, QueryConstants.EQUAL));
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow(SETTINGS_TABLE);
            for (Object column : row.getColumns()) {
                Object value = row.get((String) column);
                if (value != null) {
                    // Keys are the column names as the table has them; null columns are left out,
                    // and a tenant with no row gives an empty object.
                    repositories.put((String) column, value);
                }
            }
        }
        return repositories;
    }

    /** The repository the tenant's backups are archived to; -1 when the tenant has none. */
    public static long getArchiveRepositoryId(long tenantId) throws Exception {
        // -1 also when the row has no archive repository set.
        return getTenantRepositories(tenantId).optLong("ARCHIVE_REPOSITORY_ID", -1L);
    }

    /** Objects of the tenant that count against the Azure license: those it tracks in its AzureObjCurrentData table. */
    public static long getTenantObjectsUsage(long tenantId) {
        try {
            String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
            if (DBUtil.isTableExists(tableName)) {
                // Reads every row only to count them; Math.max turns a negative size into 0.
                return Math.max(0, CommonUtil.getPersistence().get(tableName, (Criteria) null).size(tableName));
            }
        } catch (Exception e) {
            LogWriter.azure.severe("AzureBackupUtil.getTenantObjectsUsage() " + LogWriter.getStackTrace(e));
        }
        return 0L;
    }

    /** Adds the operation, queued, and returns its OPERATION_ID. */
    public static long populateOperation(long tenantId, Date startTime, AzureConstants.AzureOperationType operationType, String initiator) throws Exception {
        Row row = new Row(OPERATIONS_TABLE);
        row.set("TENANT_ID", tenantId);
        row.set("OPERATION_TYPE", operationType.ordinal());
        row.set("START_TIME", new Timestamp(startTime.getTime()));
        // Queued, with count and duration 0 until updateOperationInfo records progress.
        row.set("STATUS", AzureConstants.AzureOperationStatus.QUEUED.ordinal());
        row.set("INITIATOR", initiator);
        row.set("OBJECT_COUNT", 0L);
        row.set("DURATION", 0L);
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        dataObject.addRow(row);
        dataObject = CommonUtil.getPersistence().add(dataObject);
        // OPERATION_ID is generated by the add, so it is read from the DataObject the add
        // returned.
        return (Long) dataObject.getFirstRow(OPERATIONS_TABLE).get("OPERATION_ID");
    }

    /**
     * Adds the backup's row of AzureFullbackupInfo, live: the full backup its data belongs to is
     * the backup itself for a full or initial backup, otherwise the given one.
     */
    public static void populateFullBackupInfo(long tenantId, long backupId, long fullBackupId, AzureConstants.AzureOperationType operationType) throws Exception {
        Row row = new Row(FULLBACKUP_INFO_TABLE);
        row.set("OPERATION_ID", backupId);
        row.set("DOMAIN_ID", tenantId);
        row.set("BACKUP_TYPE", operationType.ordinal());
        // An incremental backup points at its full backup; a full or initial backup points at
        // itself.
        row.set("FULLBACKUP_ID", operationType == AzureConstants.AzureOperationType.INCREMENTAL_BACKUP ? fullBackupId : backupId);
        row.set("STATUS", ArchiveConstants.FullbackupStatus.Live.getId());
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        dataObject.addRow(row);
        CommonUtil.getPersistence().add(dataObject);
    }

    /**
     * Records the progress or the end of the operation: objects backed up, seconds since it
     * started, status, the failure message (null when none) and the counts per object and change
     * type (JSON) as OPERATION_DETAILS.
     */
    public static void updateOperationInfo(long operationId, Date startTime, long objectCount, String countsByObjectType, AzureConstants.AzureOperationStatus status, String errorMessage) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(OPERATIONS_TABLE);
        updateQuery.setCriteria(new Criteria(Column.getColumn(OPERATIONS_TABLE, "OPERATION_ID"), operationId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("OBJECT_COUNT", objectCount);
        // Whole seconds, truncated: 1999 ms since the start is stored as 1.
        updateQuery.setUpdateColumn("DURATION", (System.currentTimeMillis() - startTime.getTime()) / 1000);
        updateQuery.setUpdateColumn("STATUS", status.ordinal());
        // A null message clears any earlier STATUS_MSG.
        updateQuery.setUpdateColumn("STATUS_MSG", errorMessage);
        updateQuery.setUpdateColumn("OPERATION_DETAILS", countsByObjectType);
        CommonUtil.getPersistence().update(updateQuery);
    }

    /**
     * Adds the tracked and enabled counts (TRACKED_COUNT, ENABLED_COUNT) per object type to the
     * tenant's AzureObjectWiseCounts. At the start of a full or initial backup, which counts every
     * object again, the stored counts are first set to zero.
     */
    public static void updateObjectWiseCounts(long tenantId, Map<AzureConstants.AzureObjectType, Map<String, Integer>> countsByObjectType, AzureConstants.AzureOperationType operationType, boolean isStart) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(OBJECT_WISE_COUNTS_TABLE, new Criteria(Column.getColumn(OBJECT_WISE_COUNTS_TABLE, "TENANT_ID"), tenantId, QueryConstants.EQUAL));
        // Only the start of a full or initial backup resets. Example: stored 40 tracked plus a
        // delta of 5 gives 45 on an incremental backup, and 5 at the start of a full one.
        boolean recount = isStart && operationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP;
        for (Map.Entry<AzureConstants.AzureObjectType, Map<String, Integer>> entry : countsByObjectType.entrySet()) {
            Criteria typeCriteria = new Criteria(Column.getColumn(OBJECT_WISE_COUNTS_TABLE, "OBJECT_TYPE"), entry.getKey().ordinal(), QueryConstants.EQUAL);
            Row row = dataObject.getRow(OBJECT_WISE_COUNTS_TABLE, typeCriteria);
            int trackedDelta = entry.getValue().getOrDefault("TRACKED_COUNT", 0);
            int enabledDelta = entry.getValue().getOrDefault("ENABLED_COUNT", 0);
            // A type with no row yet starts from its delta, reset or not.
            if (row == null) {
                row = new Row(OBJECT_WISE_COUNTS_TABLE);
                row.set("TENANT_ID", tenantId);
                row.set("OBJECT_TYPE", entry.getKey().ordinal());
                row.set("TRACKED_COUNT", (long) trackedDelta);
                row.set("ENABLED_COUNT", (long) enabledDelta);
                dataObject.addRow(row);
            } else {
                long tracked = recount ? 0L : ((Number) row.get("TRACKED_COUNT")).longValue();
                long enabled = recount ? 0L : ((Number) row.get("ENABLED_COUNT")).longValue();
                row.set("TRACKED_COUNT", tracked + trackedDelta);
                row.set("ENABLED_COUNT", enabled + enabledDelta);
                dataObject.updateRow(row);
            }
        }
        // One write for all types: new rows are added and changed rows updated.
        CommonUtil.getPersistence().update(dataObject);
    }

    /**
     * The tenant's objects as its AzureObjCurrentData table holds them, by GUID; with
     * excludeDeleted only those not marked deleted, of the types listed in full on every backup
     * (the ones a backup marks deleted when it does not see them; users, groups, devices and
     * service principals are read as deltas, which report their deletions themselves). Empty
     * before the tenant's first backup.
     */
    public static Map<String, ObjCurrentInfoRecord> getCurrentInfoDataCache(long tenantId, boolean excludeDeleted) throws Exception {
        Map<String, ObjCurrentInfoRecord> objectGuidVsRecord = new HashMap<>();
        String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
        // The table is created by the tenant's first backup; before that there is nothing to read.
        if (!DBUtil.isTableExists(tableName)) {
            return objectGuidVsRecord;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        // BACKUP_DATA is not selected, so these records carry no values, only identity, type and
        // change type.
        for (String column : new String[] { "OBJECT_ID", "OBJECT_GUID", "OBJECT_NAME", "OBJECT_TYPE", "CHANGE_TYPE" }) {
            query.addSelectColumn(Column.getColumn(tableName, column));
        }
        if (excludeDeleted) {
            // Delta-read types are left out whatever their change type.
            Integer[] deltaReadTypes = { AzureConstants.AzureObjectType.USER.ordinal(), AzureConstants.AzureObjectType.HYBRID_USER.ordinal(), AzureConstants.AzureObjectType.GUEST_USER.ordinal(),
                    AzureConstants.AzureObjectType.GROUP.ordinal(), AzureConstants.AzureObjectType.DEVICE.ordinal(), AzureConstants.AzureObjectType.SERVICE_PRINCIPAL.ordinal() };
            query.setCriteria(new Criteria(Column.getColumn(tableName, "CHANGE_TYPE"), AzureConstants.ChangeType.DELETED.getId(), QueryConstants.NOT_EQUAL)
                    .and(new Criteria(Column.getColumn(tableName, "OBJECT_TYPE"), deltaReadTypes, QueryConstants.NOT_IN)));
        }
        query.setRange(DBUtil.FULL_RANGE);
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        for (Iterator<?> rows = dataObject.getRows(tableName); rows.hasNext();) {
            ObjCurrentInfoRecord record = new ObjCurrentInfoRecord((Row) rows.next());
            // Keyed by GUID: a second row with the same GUID replaces the first.
            objectGuidVsRecord.put(record.getObjectGuid(), record);
        }
        return objectGuidVsRecord;
    }

    /** The object as last backed up, with all its values (CHANGE_DATA); null when the tenant has no such object. */
    public static ObjCurrentInfoRecord getBackedUpObjectCurrentInfo(long tenantId, long objectId) throws Exception {
        String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
        DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectId, QueryConstants.EQUAL));
        if (dataObject.isEmpty()) {
            return null;
        }
        Row row = dataObject.getFirstRow(tableName);
        ObjCurrentInfoRecord record = new ObjCurrentInfoRecord(row);
        // CHANGE_DATA, when not blank, takes the place of any values the constructor read from
        // BACKUP_DATA.
        Object changeData = row.get("CHANGE_DATA");
        if (changeData != null && !changeData.toString().trim().isEmpty()) {
            record.setAggregatedChangeData(new JSONObject(changeData.toString()));
        }
        return record;
    }

    /** The tenant's stored delta links (AzureDeltaLinks), to be updated in place and written back at the end of the backup. */
    public static DataObject getDeltaLinksCache(long tenantId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().get(DELTA_LINKS_TABLE, new Criteria(Column.getColumn(DELTA_LINKS_TABLE, "TENANT_ID"), tenantId, QueryConstants.EQUAL));
        // A tenant with no links gets an empty writable object, so the backup can add rows to it.
        return dataObject.isEmpty() ? new WritableDataObject() : dataObject;
    }
}
