package com.calvodex.rmp.backupexplorer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.DateTimeUtil;

import java.sql.Connection;
import java.sql.Timestamp;

import org.json.JSONArray;

/**
 * The backups or the recoveries (restore, rollback, recycle, revert) run on an Active Directory
 * domain, from RMPOperationInfo.
 */
public class GetBackupListByCount
{
    /**
     * Up to count operations (every one when count is -1) from row startIndex (0-based), newest
     * first when latestFirst. Each entry is an array: START_TIME (formatted), COUNTS, STATUS,
     * TIME_TAKEN (formatted), INITIATOR, OPERATION_ID, DOMAIN_ID and the type: BACKUP_TYPE of
     * RMPFullBackupInfo for backups, OPERATION_TYPE for recoveries.
     */
    public static JSONArray prepareBackupList(String domainId, int count, int startIndex, boolean latestFirst, boolean isBackup)
    {
        JSONArray operations = new JSONArray();
        DataSet dataSet = null;
        Connection connection = null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPOperationInfo"));
            for (String column : new String[] { "OPERATION_ID", "DOMAIN_ID", "OPERATION_TYPE", "COUNTS", "STATUS", "START_TIME", "TIME_TAKEN", "INITIATOR" })
            {
                query.addSelectColumn(Column.getColumn("RMPOperationInfo", column));
            }
            // A domainId that is not a number throws, and the list comes back empty.
            Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"), Long.parseLong(domainId), QueryConstants.EQUAL);
            if (isBackup)
            {
                // The inner join leaves out backups without an RMPFullBackupInfo row.
                query.addJoin(new Join("RMPOperationInfo", "RMPFullBackupInfo", new String[] { "OPERATION_ID" }, new String[] { "OPERATION_ID" }, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"));
                criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), OperationType.Backup.ordinal(), QueryConstants.EQUAL));
            }
            else
            {
                // OPERATION_TYPE holds OperationType ordinals; these four are the recoveries.
                Integer[] recoveryTypes = { OperationType.Restore.ordinal(), OperationType.Rollback.ordinal(), OperationType.Recycle.ordinal(), OperationType.Revert.ordinal() };
                criteria = criteria.and(new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"), recoveryTypes, QueryConstants.IN));
            }
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn("RMPOperationInfo", "OPERATION_ID", !latestFirst));
            if (count != -1)
            {
                // Range rows start at 1: startIndex 0 and count 10 take rows 1 to 10. With count
                // -1 startIndex is ignored.
                query.setRange(new Range(startIndex + 1, count));
            }
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet.next())
            {
                Timestamp startTime = dataSet.getAsTimestamp("START_TIME");
                Long timeTaken = dataSet.getAsLong("TIME_TAKEN");
                Long counts = dataSet.getAsLong("COUNTS");
                JSONArray operation = new JSONArray();
                // A null START_TIME or TIME_TAKEN gives "", a null COUNTS 0.
                operation.put(startTime == null ? "" : DateTimeUtil.formatDate(startTime));
                operation.put(counts == null ? 0 : counts);
                operation.put(dataSet.getAsLong("STATUS"));
                operation.put(timeTaken == null ? "" : DateUtil.millisecondsToTime(timeTaken));
                // A null INITIATOR becomes the text "null".
                operation.put(String.valueOf(dataSet.getAsString("INITIATOR")));
                operation.put(dataSet.getAsLong("OPERATION_ID"));
                operation.put(dataSet.getAsLong("DOMAIN_ID"));
                // The last element is BACKUP_TYPE for backups and OPERATION_TYPE for recoveries,
                // so its meaning depends on isBackup.
                operation.put(isBackup ? dataSet.getAsLong("BACKUP_TYPE") : dataSet.getAsLong("OPERATION_TYPE"));
                operations.put(operation);
            }
        }
        catch (Exception e)
        {
            // On failure the list holds the operations read before it.
            LogWriter.dashboard.severe("Exception in GetBackupListByCount.prepareBackupList : " + LogWriter.getStackTrace(e));
        }
        finally
        {
            // Closes both even when the query fails.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return operations;
    }
}
