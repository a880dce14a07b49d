// Stand-in for the host's persistence layer: static access to the persistence service, and the
// generated values of new rows.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.SQLException;
import java.util.List;

public final class DataAccess {

    private DataAccess() {
    }

    private static StorePersistence p() {
        return StorePersistence.getInstance();
    }

    /** The manager of the transactions of the store (javax and jakarta forms in one). */
    public static StoreTransactionManager getTransactionManager() {
        return StoreTransactionManager.INSTANCE;
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return p().get(tableName, criteria);
    }

    public static DataObject get(String tableName, Row conditionRow) throws DataAccessException {
        return p().get(tableName, conditionRow);
    }

    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        return p().get(tableNames, criteria);
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return p().get(query);
    }

    public static DataObject constructDataObject() {
        return p().constructDataObject();
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return p().add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return p().update(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return p().update(query);
    }

    /** Runs the update queries in order; the number of rows they changed in all. */
    public static int update(List<UpdateQuery> queries) throws DataAccessException {
        int count = 0;
        for (UpdateQuery q : queries) {
            count += p().update(q);
        }
        return count;
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        return p().delete(criteria);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        return p().delete(tableName, criteria);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return p().delete(query);
    }

    public static void delete(Row row) throws DataAccessException {
        p().delete(row);
    }

    private static final java.util.List<com.adventnet.db.persistence.metadata.MetaDataChangeListener> LISTENERS =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The listener is told of every table created, altered or dropped through persistence. */
    public static void registerForMetaDataChanges(com.adventnet.db.persistence.metadata.MetaDataChangeListener listener) {
        LISTENERS.add(listener);
    }

    static void firePre(Object object, int type) {
        for (com.adventnet.db.persistence.metadata.MetaDataChangeListener l : LISTENERS) {
            l.preMetaDataChange(new com.adventnet.db.persistence.metadata.MetaDataPreChangeEvent(object, type));
        }
    }

    static void fire(Object object, int type) {
        for (com.adventnet.db.persistence.metadata.MetaDataChangeListener l : LISTENERS) {
            l.metaDataChanged(new com.adventnet.db.persistence.metadata.MetaDataChangeEvent(object, type));
        }
    }

    /** Gives the row's generated columns their values now, before it is added. */
    public static void generateValues(Row row) throws DataAccessException {
        RowStore.getInstance().generateValues(row);
    }

    /** Gives every new row of the DataObject its generated values now, before it is added. */
    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        WritableDataObject d = (WritableDataObject) dataObject;
        for (Row r : d.rowsToInsert()) {
            RowStore.getInstance().generateValues(r);
        }
    }

    public static void dropTable(String tableName) throws DataAccessException, SQLException {
        p().dropTable(tableName);
    }

    public static void createTable(String moduleName, TableDefinition tableDefinition)
            throws DataAccessException, SQLException {
        p().createTable(moduleName, tableDefinition);
    }

    public static void createTable(String moduleName, TableDefinition tableDefinition, String createTableOptions)
            throws DataAccessException, SQLException {
        p().createTable(moduleName, tableDefinition, createTableOptions);
    }

    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        p().alterTable(query);
    }
}
