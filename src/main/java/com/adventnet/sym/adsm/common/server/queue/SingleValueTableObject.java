package com.adventnet.sym.adsm.common.server.queue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler of a table holding one row per object (a base or child table). Queued rows are
 * delimited strings keyed by the object key, in the order of the registered columns with the key
 * column first. A dump writes them to a file, loads the file into the registration's working
 * table (QueueUtil.getTempTableName) and from there updates the rows already in the table and
 * inserts the new ones; a NULL field leaves the stored value as it is.
 */
public class SingleValueTableObject implements DBTableObject {

    private static Logger logger = Logger.getLogger(SingleValueTableObject.class.getName());

    protected String tableName = null;

    protected String baseTableName = null;

    /** registration id vs the columns registered for this table */
    protected Hashtable regIDVsColumns = new Hashtable();

    /** registration id vs key vs queued row(s), filled by process and emptied by dumpTables */
    protected Hashtable regIDVsRows = new Hashtable();

    public SingleValueTableObject(String tableName) {
        this.tableName = tableName;
        this.baseTableName = tableName;
    }

    @Override
    public void setBaseTableName(String tableName) {
        this.baseTableName = tableName;
    }

    @Override
    public String getTableName() {
        return this.tableName;
    }

    /**
     * Columns whose values the queued rows of this registration carry, in row order.
     */
    protected List<String> getRowColumns(Long registrationId) {
        // Null when the registration did not name this table; the callers treat that as nothing to
        // do.
        return (List<String>) this.regIDVsColumns.get(registrationId);
    }

    @Override
    public void registerForUpdate(Long registrationId, Hashtable tableNameVsColumns) {
        // A registration that does not name this table is not recorded, so process skips its rows.
        List columns = (List) tableNameVsColumns.get(this.tableName);
        if (columns == null) {
            return;
        }
        // Copied so that later changes to the caller's list cannot change the row order of queued
        // rows.
        this.regIDVsColumns.put(registrationId, new ArrayList<String>(columns));
        try {
            // A failed create is only logged; the registration is kept even then.
            QueueUtil.createTempTable(this.tableName, registrationId, getRowColumns(registrationId));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot create the working table of " + this.tableName + " for Reg. ID : " + registrationId, e);
        }
    }

    @Override
    public void process(Hashtable toBeProcessingList) {
        // process and dumpTables both lock regIDVsRows, so a batch goes wholly into one dump or
        // the next.
        synchronized (this.regIDVsRows) {
            for (Iterator it = toBeProcessingList.keySet().iterator(); it.hasNext();) {
                Long registrationId = (Long) it.next();
                // Rows of registrations that did not register this table are dropped.
                if (!this.regIDVsColumns.containsKey(registrationId)) {
                    continue;
                }
                ArrayList tableVsDataList = (ArrayList) toBeProcessingList.get(registrationId);
                Hashtable keyVsRows = (Hashtable) this.regIDVsRows.get(registrationId);
                if (keyVsRows == null) {
                    keyVsRows = new Hashtable();
                    this.regIDVsRows.put(registrationId, keyVsRows);
                }
                for (int i = 0; i < tableVsDataList.size(); i++) {
                    Hashtable tableVsData = (Hashtable) tableVsDataList.get(i);
                    Object data = tableVsData.get(this.tableName);
                    // This table's entry is key vs row. A missing entry, or one that is not a
                    // Hashtable, is ignored.
                    if (data instanceof Hashtable) {
                        // a later row of the same key replaces the earlier one
                        keyVsRows.putAll((Hashtable) data);
                    }
                }
            }
        }
    }

    @Override
    public void dumpTables() {
        ArrayList registrationIds;
        synchronized (this.regIDVsRows) {
            // Only the ids are copied under the lock; each dump then takes out its own rows.
            registrationIds = new ArrayList(this.regIDVsRows.keySet());
        }
        for (int i = 0; i < registrationIds.size(); i++) {
            dumpTables((Long) registrationIds.get(i));
        }
    }

    @Override
    public void dumpTables(Long registrationId) {
        Hashtable keyVsRows;
        synchronized (this.regIDVsRows) {
            // The rows are taken out under the lock, so rows queued during the dump wait for the
            // next one. A failed dump does not put them back.
            keyVsRows = (Hashtable) this.regIDVsRows.remove(registrationId);
        }
        List<String> columns = getRowColumns(registrationId);
        if (keyVsRows == null || keyVsRows.isEmpty() || columns == null) {
            return;
        }
        String tempTableName = QueueUtil.getTempTableName(this.tableName, registrationId);
        try {
            // The working table is emptied first, so rows of the previous dump are not merged
            // again.
            DBUtil.executeQuery("DELETE FROM " + tempTableName);
            loadRows(tempTableName, columns, keyVsRows);
            mergeRows(registrationId, tempTableName, columns, keyVsRows);
        } catch (Exception e) {
            // thrown on, so that DBTableObjectOperation reports the failed dump
            throw new IllegalStateException("Dump of " + keyVsRows.size() + " rows into " + this.tableName + " failed for Reg. ID : " + registrationId, e);
        }
    }

    /**
     * Merges the registered columns that tempTableName also has from that table into this one; the
     * rows are matched on the first registered column.
     */
    @Override
    public void dumpTables(Long registrationId, String tempTableName, String objectClass) {
        List<String> columns = getRowColumns(registrationId);
        if (columns == null) {
            return;
        }
        try {
            TableDefinition tempTableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);
            ArrayList<String> commonColumns = new ArrayList<String>();
            for (int i = 0; i < columns.size(); i++) {
                // Column order is kept. The merge key is the first common column, and that is the
                // first registered column only when tempTableName has it.
                if (tempTableDef.getColumnDefinitionByName(columns.get(i)) != null) {
                    commonColumns.add(columns.get(i));
                }
            }
            if (commonColumns.isEmpty()) {
                return;
            }
            updateAndInsert(tempTableName, commonColumns, objectClass);
        } catch (Exception e) {
            throw new IllegalStateException("Update of " + this.tableName + " from " + tempTableName + " failed", e);
        }
    }

    /**
     * Writes the rows to a file in the temp folder and loads it into tempTableName.
     */
    protected void loadRows(String tempTableName, List<String> columns, Hashtable keyVsRows) throws Exception {
        QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
        String dirName = System.getProperty("server.home") + File.separator + "temp" + File.separator;
        File file = new File(dirName + tempTableName + ".txt");
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, false), QueueUtil.getFileEncoding()), false);
        try {
            for (Iterator it = keyVsRows.values().iterator(); it.hasNext();) {
                Object rows = it.next();
                // A key may hold a Collection of rows, each written on its own line; otherwise the
                // value's toString is the line.
                if (rows instanceof Collection) {
                    for (Iterator rowIt = ((Collection) rows).iterator(); rowIt.hasNext();) {
                        // This line end must match the one passed to loadDataQuery.
                        writer.print(rowIt.next() + "\r\n");
                    }
                } else {
                    writer.print(rows + "\r\n");
                }
            }
        } finally {
            writer.close();
        }
        StringBuilder columnOrder = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                columnOrder.append(",");
            }
            columnOrder.append(columns.get(i));
        }
        // A Windows path is given to the load statement with forward slashes.
        String filePath = file.getCanonicalPath().replace('\\', '/');
        // The column list follows the field order of each row, e.g. columns [UNIQUE_ID, NAME] give
        // "UNIQUE_ID,NAME". Fields use the generator's delimiter and are quoted with ".
        queryGen.loadDataQuery(tempTableName, columnOrder.toString(), filePath, queryGen.getFieldDelimiter(), "\r\n", "\"", null);
        file.delete();
    }

    /**
     * Takes the loaded rows from the working table into this table.
     */
    protected void mergeRows(Long registrationId, String tempTableName, List<String> columns, Hashtable keyVsRows) throws Exception {
        // Matched rows are updated and the rest inserted; SyncTableObject replaces this step.
        updateAndInsert(tempTableName, columns, null);
    }

    protected void updateAndInsert(String tempTableName, List<String> columns, String objectClass) {
        QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
        String keyColumn = columns.get(0);
        // With table USERS, working table TMP and key UNIQUE_ID this is
        // "USERS.UNIQUE_ID=TMP.UNIQUE_ID".
        String criteria = this.tableName + "." + keyColumn + "=" + tempTableName + "." + keyColumn;
        ArrayList<String> keyColumns = new ArrayList<String>();
        keyColumns.add(keyColumn);
        String updateQuery = queryGen.getUpdateQuery(this.tableName, tempTableName, columns, criteria, objectClass, keyColumns);
        // The generator may return no update query; the insert runs in every case, with the same
        // key criteria.
        if (updateQuery != null) {
            DBUtil.executeQuery(updateQuery);
        }
        DBUtil.executeQuery(queryGen.getInsertQuery(this.tableName, tempTableName, columns, criteria));
    }

    /**
     * Unique value of the generator named value for the table td.
     */
    @Override
    public String generateValue(String value, TableDefinition td) throws DataAccessException {
        return DBStringTransformerUtil.generateUVHValue(value, td);
    }

    /**
     * Drops the rows still queued and the working tables of every registration.
     */
    @Override
    public void cleanUp(Integer objectId) {
        synchronized (this.regIDVsRows) {
            // Queued rows are dropped unwritten. The registrations stay in regIDVsColumns; only
            // their working tables are dropped.
            this.regIDVsRows.clear();
        }
        for (Iterator it = new ArrayList(this.regIDVsColumns.keySet()).iterator(); it.hasNext();) {
            QueueUtil.checkAndDropTempTable(QueueUtil.getTempTableName(this.tableName, (Long) it.next()));
        }
    }

    @Override
    public void deRegister(Long registrationId) {
        // Rows not yet dumped are dropped. The working table is dropped only when this
        // registration named this table.
        synchronized (this.regIDVsRows) {
            this.regIDVsRows.remove(registrationId);
        }
        if (this.regIDVsColumns.remove(registrationId) != null) {
            QueueUtil.checkAndDropTempTable(QueueUtil.getTempTableName(this.tableName, registrationId));
        }
    }

    /**
     * Queue properties are used by sync tables only.
     */
    @Override
    public void setQueueObject(Hashtable inQueueprop) {
    }

    /**
     * Sets columnName of the rows matching c to value, converted to the column's type.
     */
    @Override
    public void updateBaseTableColumn(String tableName, Criteria c, String columnName, String value) throws Exception {
        ColumnDefinition colDef = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName);
        // The text is converted to the column's data type; a column the table does not define
        // leaves colDef null and throws.
        updateColumn(tableName, c, columnName, MetaDataUtil.convert(value, colDef.getDataType()));
    }

    @Override
    public void updateBaseTableColumnString(String tableName, Criteria c, String columnName, String value) throws Exception {
        updateColumn(tableName, c, columnName, value);
    }

    private void updateColumn(String tableName, Criteria c, String columnName, Object value) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        updateQuery.setUpdateColumn(columnName, value);
        // With no criteria every row of the table is updated.
        if (c != null) {
            updateQuery.setCriteria(c);
        }
        int count = CommonUtil.getPersistence().update(updateQuery);
        logger.log(Level.INFO, "Updated " + columnName + " of " + count + " rows in " + tableName);
    }

    /**
     * Sync tables only.
     */
    @Override
    public void deleteTableData(String tableName, String columnName) {
    }

    /**
     * Deletes the rows marked deleted (IS_DELETED 0).
     */
    @Override
    public void removeDeletedObjects(String tableName) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        deleteQuery.setCriteria(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 0, 0));
        int count = CommonUtil.getPersistence().delete(deleteQuery);
        logger.log(Level.INFO, "Removed " + count + " deleted objects from " + tableName);
    }
}
