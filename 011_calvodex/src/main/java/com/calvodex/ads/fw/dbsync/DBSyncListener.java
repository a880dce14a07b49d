/*
 * Receives persistence operation messages, filters each changed row against per-table publication
 * criteria, and hands the rows that qualify to a shared Publisher. onMessage is the entry point:
 * it acts only when the product is integrated and a transaction is active, runs checkCanPublish,
 * then reads the event the publisher assembled. That event goes into a DBSyncManager registered on
 * the transaction, which passes it to DBSyncLogHandler.addEvent only after a commit. Non-bulk
 * operations are walked row by row. Bulk deletes are read back from the database with the
 * transaction suspended and published as rows marked deleted.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import jakarta.transaction.RollbackException;
import jakarta.transaction.Transaction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSyncListener implements MessageListener {

    private Logger out = Logger.getLogger("ADSDBSyncLogger");
    /**
     * Keyed by table name; each entry carries ALLOWED_OPERATION and, for updates, a COLUMNS array.
     * The map is read from DBSyncModulesContainer once, when the listener is constructed.
     */
    private Map<String, JSONObject> publicationCriteriaMap = DBSyncModulesContainer.getPublicationCriteriaMap();
    private Publisher publisher = DBSyncModulesContainer.getPublisher();

    /**
     * The cast sits outside the try, so a message that is not an OperationInfo throws a
     * ClassCastException up to onMessage. Every other failure is logged here, and rows already
     * handed to the publisher stay added.
     */
    public void checkCanPublish(Object msg) {
        OperationInfo oprInfo = (OperationInfo) msg;
        try {
            DataObject oprInfoDataObject = oprInfo.getDataObject();
            if (!oprInfo.isBulk()) {
                List<ActionInfo> actionInfoList = oprInfoDataObject.getOperations();               
                // Rows are published table by table, in the order sortTables returns. Original
                // table names are used when the operation carries them, so each table's rows stay
                // together.
                List<String> sortedTables = PersistenceUtil.sortTables(oprInfo.getOrigTableNames() != null ? oprInfo.getOrigTableNames() : oprInfo.getTableNames());
                if (!sortedTables.isEmpty()) {
                    Row row;
                    for (String tableName : sortedTables) {
                        for (ActionInfo actionInfo : actionInfoList) {
                            row = actionInfo.getValue();
                            // The name match ignores case. Every action is scanned once per table,
                            // so an action whose table is not in the sorted list is never
                            // published in this branch.
                            if (row.getOriginalTableName().equalsIgnoreCase(tableName)) {
                                publish(row, actionInfo.getOperation());
                            }
                        }
                    }
                } else {
                    // With no table names to sort by, the actions are published in their own
                    // order.
                    for (ActionInfo actionInfo : actionInfoList) {
                        publish(actionInfo.getValue(), actionInfo.getOperation());
                    }
                }
            } else {
                // Suspending the transaction makes the DataAccess.get lookup below run outside the
                // caller's transaction. The finally block resumes it even if the lookup throws.
                Transaction t = DataAccess.getTransactionManager().suspend();
                try {
                int operation = oprInfo.getOperation();
                List allFilterTableNames = DBSyncModulesContainer.getPublicationTables();

                // Only bulk deletes (operation 3) are handled; other bulk operations publish
                // nothing.
                if (operation == 3) {
                    List selectQuery = oprInfo.getSelectQueries();
                    Iterator<SelectQuery> iterator = selectQuery.iterator();
                    while (iterator.hasNext()) {
                        SelectQuery element = iterator.next();
                        Column firstColumnName = (Column) element.getSelectColumns().get(0);
                        // The table is found through the alias of the query's first select column.
                        String tableName = element.getTableNameForTableAlias(firstColumnName.getTableAlias());
                        // The table must be in the container's publication table list, and its
                        // criteria must also allow deletes.
                        if (allFilterTableNames.contains(tableName) && canPublishDelete(tableName)) {
                            DataObject db = DataAccess.get(element);
                            if (!db.isEmpty()) {
                                Iterator it = db.getRows(tableName);
                                while (it.hasNext()) {
                                    Row row = (Row) it.next();
                                    // Mark the fetched row as deleted before publishing it
                                    Field field = row.getClass().getDeclaredField("operationIndex");
                                    field.setAccessible(true);
                                    field.set(row, 3);
                                    publisher.addRow(row);
                                    out.log(Level.INFO, "Entering in Deleted Row else Section");
                                }
                            }
                        }
                    }
                }
                } finally {
                DataAccess.getTransactionManager().resume(t);
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged at INFO and not rethrown, so onMessage still registers
            // whatever event the publisher holds.
            out.log(Level.INFO, " ", ex);
        }
    }

    /**
     * Maps the operation code to a check: 1 is an add and 3 a delete, and either publishes the
     * whole row. 2 is an update and publishes only the permitted changed columns. Any other code
     * is ignored, and failures are logged per row.
     */
    private void publish(Row row, int operation) {
        try {
            if (operation == 1 && canPublishAdd(row.getOriginalTableName())) {
                out.log(Level.INFO, "Entering in Added Row Section");
                publisher.addRow(row);
            } else if (operation == 3 && canPublishDelete(row.getOriginalTableName())) {
                out.log(Level.INFO, "Entering in Deleted Row if Section");
                publisher.addRow(row);
            } else if (operation == 2) {
                List<Object> columns = row.getColumns();
                boolean rowCreated = false;
                JSONObject JSONrow = null;
                List<String> changedColumnList = new ArrayList<String>();
                // Changed-column indices are 1-based, so each one is shifted by one into the
                // column list. For example, index 3 with columns [ID, NAME, STATUS] checks
                // "STATUS".
                for (Object columnObject : row.getChangedColumnIndices()) {
                    int columnIndex = (Integer) columnObject;
                    if (canPublishUpdate(row.getOriginalTableName(), (String) columns.get(columnIndex - 1))) {
                        changedColumnList.add((String) columns.get(columnIndex - 1));
                    }
                }
                // When no changed column is listed for publication, the update is dropped
                // entirely.
                if (!changedColumnList.isEmpty()) {
                    out.log(Level.INFO, "Entering in Updated Row if Section");
                    publisher.addRow(row, changedColumnList);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }

    }

    /**
     * Returns true only when the table has criteria and ALLOWED_OPERATION is 1, 4, 5 or -1. A
     * table with no entry yields false, and an entry without a numeric ALLOWED_OPERATION throws to
     * publish.
     */
    private boolean canPublishAdd(String tableName) throws Exception {
        boolean result = false;
        JSONObject publicationCriteria = publicationCriteriaMap.get(tableName);
        int allowedOperation = publicationCriteria == null ? 0 : publicationCriteria.getInt("ALLOWED_OPERATION");
        if (publicationCriteria != null && ((allowedOperation == 1) || (allowedOperation == 5) || (allowedOperation == 4) || (allowedOperation == -1))) {
            return true;
        }
        return result;
    }

    /**
     * Returns true only for ALLOWED_OPERATION 3, 5, 6 or -1, so 5 and -1 also permit adds.
     */
    private boolean canPublishDelete(String tableName) throws Exception {
        boolean result = false;
        JSONObject publicationCriteria = publicationCriteriaMap.get(tableName);
        int allowedOperation = publicationCriteria == null ? 0 : publicationCriteria.getInt("ALLOWED_OPERATION");
        if (publicationCriteria != null && ((allowedOperation == 3) || (allowedOperation == 5) || (allowedOperation == 6) || (allowedOperation == -1))) {
            return true;
        }
        return result;
    }

    /**
     * Returns true when ALLOWED_OPERATION is 2, 4, 6 or -1 and the column name appears exactly
     * (case-sensitive) in COLUMNS. For example, 6 with ["NAME"] accepts "NAME" but not "name".
     */
    private boolean canPublishUpdate(String tableName, String columnName) throws Exception {
        boolean result = false;
        JSONObject publicationCriteria = publicationCriteriaMap.get(tableName);
        int allowedOperation = publicationCriteria == null ? 0 : publicationCriteria.getInt("ALLOWED_OPERATION");
        // getJSONArray runs before the operation check, so a criteria entry without COLUMNS makes
        // every update check on that table throw.
        JSONArray allowedColumns = publicationCriteria == null ? null : publicationCriteria.getJSONArray("COLUMNS");
        if (publicationCriteria != null && ((allowedOperation == 2) || (allowedOperation == 4) || (allowedOperation == 6) || (allowedOperation == -1))) {
            String allowedColumn;
            if (allowedColumns != null) {
                for (int i = 0; i < allowedColumns.length(); i++) {
                    allowedColumn = allowedColumns.optString(i, null);
                    if (allowedColumn.equals(columnName)) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onMessage(Object msg) {
        try {
            if (CommonUtil.isProductIntegrated()) {
                Transaction txn = DataAccess.getTransactionManager().getTransaction();
                if (txn != null) {
                    checkCanPublish(msg);
                    // The event may be null; DBSyncManager skips null events after commit.
                    JSONObject toBePublishedEvent = (publisher != null) ? publisher.getEventToPublish() : null;
                    // The event is written to the log only after the transaction completes
                    DBSyncManager sync = new DBSyncManager("com.calvodex.ads.fw.dbsync.DBSyncLogHandler", "addEvent", toBePublishedEvent);
                    try {
                        // A transaction already marked for rollback refuses registration with
                        // RollbackException, which is logged, and the event is never written.
                        txn.registerSynchronization(sync);
                    } catch (RollbackException e) {
                        out.log(Level.INFO, " ", e);
                    }
                }
            }
        } catch (Exception excp) {
            // Any other failure, such as a bad message cast, is wrapped and rethrown to the
            // messaging caller.
            throw new RuntimeException(excp);
        }

    }

}
