/*
 * Creates on-premise temporary tables by cloning an existing table's metadata under a new unique
 * name, and records each created table in APFDynamicTempTables so it can be found and dropped
 * later. Both get methods take a lock named after the source table, then in a new transaction
 * build the name, insert the tracking row and create the table. dropTempTableInstance deletes the
 * tracking row and drops the table in one new transaction. handleTempTablesCleanup selects tracked
 * tables by comparing their creation time with the current time and drops each in its own
 * transaction, so one failure does not stop the rest.
 */
package com.calvodex.wsmfw.apf.temptable.onpremise;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.lock.APFLock;
import com.calvodex.wsmfw.apf.temptable.APFTempTableInterface;
import com.calvodex.wsmfw.apf.transaction.APFDBTransactionManager;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class APFOnPremTempTable implements APFTempTableInterface {
    private static final Logger LOGGER = Logger.getLogger(APFOnPremTempTable.class.getName());


    @Override
    public String getActiveTempTableInstance(String tableName) throws Exception {
        // The lock name is built from the source table name alone, so every request for the same
        // source table uses the same lock name.
        String lockName = getTempTableLockName(tableName);
        return APFLock.synchronizeAndReturn(
                lockName,
                () -> APFDBTransactionManager.executeTransactionAndReturn(
                        APFDBTransactionManager.Propagation.REQUIRES_NEW,
                        () -> {
                            // The tracking row is inserted in the same REQUIRES_NEW transaction as
                            // the table creation, so an exception from createGetTempTable makes
                            // the transaction manager attempt a rollback.
                            String tempTable = getTempTable(tableName);
                            addDynamicTempTableRecord(tempTable);
                            // A null column list makes createGetTempTable copy every column of the
                            // source table.
                            return createGetTempTable(tempTable, tableName, null);
                        }));
    }

    /**
     * Same flow as the single-argument overload, but only the listed columns are copied; a null or
     * empty list behaves exactly like that overload.
     */
    @Override
    public String getActiveTempTableInstance(String tableName, List<String> columnNames) throws Exception {
        String lockName = getTempTableLockName(tableName);
        return APFLock.synchronizeAndReturn(
                lockName,
                () -> APFDBTransactionManager.executeTransactionAndReturn(
                        APFDBTransactionManager.Propagation.REQUIRES_NEW,
                        () -> {
                            String tempTable = getTempTable(tableName);
                            addDynamicTempTableRecord(tempTable);
                            return createGetTempTable(tempTable, tableName, columnNames);
                        }));
    }

    @Override
    public void dropTempTableInstance(String tempTableName) throws Exception {
        // Row deletion and table drop run in one new transaction; if dropTable throws, a rollback
        // is attempted and the exception reaches the caller.
        APFDBTransactionManager.executeTransaction(
                APFDBTransactionManager.Propagation.REQUIRES_NEW,
                () -> {
                    dropDynamicTempTableRecord(tempTableName);
                    DataAccess.dropTable(tempTableName);
                }
        );
    }

    /**
     * Reads the source definition and builds a new one holding the selected columns, a primary key
     * made of the selected source key columns plus UD_PROVISIONING_ID, and every source index
     * whose columns were all selected. It then creates the table and returns the name it was
     * given. A requested column missing from the source throws MetaDataException before anything
     * is created.
     */
    private String createGetTempTable(String tempTable, String originalTableName, List<String> columnNames) throws MetaDataException, SQLException, DataAccessException {
        TableDefinition originalTableDef = MetaDataUtil.getTableDefinitionByName(originalTableName);
        // A random suffix from 0 to 99999 appended to the primary key, generator and index names,
        // so they differ from the source's names.
        String tempID = Integer.toString(Math.abs(new SecureRandom().nextInt(100000)));
        TableDefinition newTableDef = new TableDefinition();
        newTableDef.setTableName(tempTable);
        List<String> originalColumns = originalTableDef.getColumnNames();
        PrimaryKeyDefinition originalPkDef = originalTableDef.getPrimaryKey();
        List<String> originalPkColumns = originalPkDef.getColumnList();
        PrimaryKeyDefinition newPkDef = new PrimaryKeyDefinition();
        newPkDef.setName(tempTable+tempID);


        // With no columns requested, every source column is copied and every source index
        // qualifies in the index step below.
        if (columnNames == null || columnNames.isEmpty()) {
            columnNames = originalColumns;
        }

        // Each column is checked before it is added, so the first unknown name aborts the whole
        // creation. Duplicate names in columnNames are not filtered here.
        for (String column : columnNames) {
            if(!originalColumns.contains(column)){
                throw new MetaDataException("Column: "+column+" does not exist in original table: "+originalTableName);
            }
            ColumnDefinition originalColDef = originalTableDef.getColumnDefinitionByName(column);
            ColumnDefinition newColDef = new ColumnDefinition();
            newColDef.setColumnName(originalColDef.getColumnName());
            newColDef.setDescription(originalColDef.getDescription());
            newColDef.setDataType(originalColDef.getDataType());
            newColDef.setMaxLength(originalColDef.getMaxLength());
            newColDef.setNullable(originalColDef.isNullable());
            newColDef.setDefaultValue(originalColDef.getDefaultValue());
            // The generator name gets the random suffix, so the temp table uses its own generator
            // name instead of the source column's.
            if(originalColDef.getUniqueValueGeneration() != null) {
                UniqueValueGeneration uvg = new UniqueValueGeneration();
                uvg.setGeneratorName(originalColDef.getUniqueValueGeneration().getGeneratorName()+tempID);
                uvg.setNameColumn(originalColDef.getColumnName());
                newColDef.setUniqueValueGeneration(uvg);
            }
            newTableDef.addColumnDefinition(newColDef);
            String columnName = originalColDef.getColumnName();
            // Key columns survive only if selected. For example, a source keyed on ID copied with
            // columns [NAME] ends up keyed on UD_PROVISIONING_ID alone.
            if(originalPkColumns.contains(columnName)){
                newPkDef.addColumnName(columnName);
            }
        }
        //add primaryKey
        ColumnDefinition udProvisioningColumnDefinition = new ColumnDefinition();
        // Every temp table gets this extra non-nullable BIGINT column, whatever columns were
        // selected.
        udProvisioningColumnDefinition.setTableName(tempTable);
        udProvisioningColumnDefinition.setColumnName("UD_PROVISIONING_ID");
        udProvisioningColumnDefinition.setDataType("BIGINT");
        udProvisioningColumnDefinition.setMaxLength(19);
        udProvisioningColumnDefinition.setNullable(false);
        newTableDef.addColumnDefinition(udProvisioningColumnDefinition);
        // Added after the loop, so it is always the last key column, following the selected source
        // key columns in the order of columnNames.
        newPkDef.addColumnName(udProvisioningColumnDefinition.getColumnName());
        newPkDef.setTableName(tempTable);
        newTableDef.setPrimaryKey(newPkDef);


        // Indexes are copied whole, and only when every index column is among the copied columns.
        if (originalTableDef.getIndexes() != null) {
            for (IndexDefinition indexDef : originalTableDef.getIndexes()) {
                if (!columnNames.containsAll(indexDef.getColumns())) {
                    continue;
                }
                IndexDefinition newIndexDef = new IndexDefinition();
                // Only the name, with the random suffix, and the column list are carried over to
                // the new index.
                newIndexDef.setName(indexDef.getName()+tempID);
                for(String colName : indexDef.getColumns()){
                    newIndexDef.addColumn(colName);
                }
                newTableDef.addIndex(newIndexDef);
            }
        }
        // The module name set here matches the module passed to createTable.
        newTableDef.setModuleName("adsf");
        DataAccess.createTable("adsf", newTableDef);
        return tempTable;
    }

    private static String getTempTable(String tableName) {
        // Keeps at most 25 characters of the source name and appends an underscore and
        // System.nanoTime(). For example, "EmployeeAttendanceRecordsHistory" becomes
        // "EmployeeAttendanceRecords_" followed by the nanoTime digits, while shorter names are
        // kept whole.
        return tableName.substring(0, Math.min(tableName.length(), 25)) + "_" + System.nanoTime();
    }

    private static String getTempTableLockName(String tableName) {
        return tableName + "_TEMP_TABLE_LOCK";
    }

    /**
     * Any exception from the sweep is logged and swallowed, so the caller never sees a cleanup
     * failure.
     */
    public static void handleTempTablesCleanup() {
        try {
            dropDynamicTempTables();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while cleaning up temp tables", e);
        }
    }

    /**
     * Inserts one row holding the name and the current time in milliseconds. It opens no
     * transaction itself; the callers shown run it inside a REQUIRES_NEW transaction.
     */
    private static void addDynamicTempTableRecord(String tempTableName) throws DataAccessException, MetaDataException {
        Row row = new Row("APFDynamicTempTables");
        row.set("TABLE_NAME", tempTableName);
        row.set("CREATION_TIME", System.currentTimeMillis());
        InsertQueryImpl insertQuery = new InsertQueryImpl("APFDynamicTempTables", 1);
        insertQuery.addRow(row);
        CommonUtil.getPersistence().add(insertQuery);
    }

    /**
     * Deletes the tracking rows selected by TABLE_NAME through the persistence layer, within
     * whatever transaction the caller has open.
     */
    private static void dropDynamicTempTableRecord(String tempTableName) throws DataAccessException {
        DeleteQuery deleteQuery = new DeleteQueryImpl("APFDynamicTempTables");
        Criteria criteria = new Criteria(Column.getColumn("APFDynamicTempTables", "TABLE_NAME"), tempTableName, 0);
        deleteQuery.setCriteria(criteria);
        CommonUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * Loads the selected tracking rows in one query. Each table is then dropped together with its
     * row in a separate REQUIRES_NEW transaction, and a failure is logged before the loop moves to
     * the next row.
     */
    private static void dropDynamicTempTables() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFDynamicTempTables"));
        selectQuery.addSelectColumn(Column.getColumn("APFDynamicTempTables", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("APFDynamicTempTables", "TABLE_NAME"));
        Criteria criteria =
                new Criteria(Column.getColumn("APFDynamicTempTables", "CREATION_TIME"),
                             System.currentTimeMillis(), 6);
        selectQuery.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
        for (Iterator<Row> iterator = dataObject.getRows("APFDynamicTempTables"); iterator.hasNext(); ) {
            Row row = iterator.next();
            String tempTableName = (String) row.get("TABLE_NAME");
            try {
                APFDBTransactionManager.executeTransaction(
                        APFDBTransactionManager.Propagation.REQUIRES_NEW,
                        () -> {
                            dropDynamicTempTableRecord(tempTableName);
                            DataAccess.dropTable(tempTableName);
                        }
                );
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while dropping temp table: " + tempTableName, e);
            }
        }
    }

}
