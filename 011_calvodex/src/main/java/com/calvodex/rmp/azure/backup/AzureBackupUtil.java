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
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.restore.AzureRestoreUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.tables.AZURE_OBJ_CURRENT_DATA;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.sql.Timestamp;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Azure AD backup operations of a tenant (AzureOperations), its backup settings
 * (AzureBackupSettings) and the objects it backs up.
 */
public class AzureBackupUtil {

    private static final String OPERATIONS_TABLE = "AzureOperations";
    private static final String SETTINGS_TABLE = "AzureBackupSettings";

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
            query.addSortColumn(new SortColumn(OPERATIONS_TABLE, "OPERATION_ID", params.optBoolean("IS_ASCENDING", false)));
            int pageLimit = params.optInt("PAGE_LIMIT", 10);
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
            query.setRange(DBUtil.FULL_RANGE);
            return DBUtil.getCVTableModel(query).getRowCount();
        } catch (Exception e) {
            LogWriter.azure.severe("AzureBackupUtil.getOperationsCount() " + LogWriter.getStackTrace(e));
        }
        return -1;
    }

    private static Criteria getOperationsCriteria(JSONObject params) {
        Criteria criteria = new Criteria(Column.getColumn(OPERATIONS_TABLE, "TENANT_ID"), params.getLong("ACCOUNT_ID"), QueryConstants.EQUAL);
        int operationType = params.optInt("OPERATION_TYPE", -1);
        if (operationType != -1) {
            criteria = criteria.and(new Criteria(Column.getColumn(OPERATIONS_TABLE, "OPERATION_TYPE"), operationType, QueryConstants.EQUAL));
        }
        if (params.optBoolean("ONLY_SUCCESS", false)) {
            criteria = criteria.and(new Criteria(Column.getColumn(OPERATIONS_TABLE, "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED.ordinal(), QueryConstants.EQUAL));
        }
        if (params.optBoolean("SHOULD_CONTAIN_OBJECTS", false)) {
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
                    operation.put(((String) column).toLowerCase(), value instanceof Timestamp ? ((Timestamp) value).getTime() : value);
                }
            }
        }
        return operation;
    }

    public static void updateOperationStatus(long operationId, AzureConstants.AzureOperationStatus status) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(OPERATIONS_TABLE);
        updateQuery.setCriteria(new Criteria(Column.getColumn(OPERATIONS_TABLE, "OPERATION_ID"), operationId, QueryConstants.EQUAL));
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
                    repositories.put((String) column, value);
                }
            }
        }
        return repositories;
    }

    /** The repository the tenant's backups are archived to; -1 when the tenant has none. */
    public static long getArchiveRepositoryId(long tenantId) throws Exception {
        return getTenantRepositories(tenantId).optLong("ARCHIVE_REPOSITORY_ID", -1L);
    }

    /** Objects of the tenant that count against the Azure license: those it tracks in its AzureObjCurrentData table. */
    public static long getTenantObjectsUsage(long tenantId) {
        try {
            String tableName = AZURE_OBJ_CURRENT_DATA.getTableName(tenantId);
            if (DBUtil.isTableExists(tableName)) {
                return Math.max(0, CommonUtil.getPersistence().get(tableName, (Criteria) null).size(tableName));
            }
        } catch (Exception e) {
            LogWriter.azure.severe("AzureBackupUtil.getTenantObjectsUsage() " + LogWriter.getStackTrace(e));
        }
        return 0L;
    }
}
