// Stand-in for the host's persistence layer: the one persistence service (Persistence,
// PersistenceLite, cached and DBSync persistence are all this), over the in-memory RowStore.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.MetaDataChangeEvent;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

public final class StorePersistence implements Persistence {

    private static final StorePersistence INSTANCE = new StorePersistence();

    public static StorePersistence getInstance() {
        return INSTANCE;
    }

    /** Every instance works on the one store (the bean lookup makes its own). */
    public StorePersistence() {
    }

    private static RowStore store() {
        return RowStore.getInstance();
    }

    /** Rows of the table matching the criteria; when it names other tables, they are joined in. */
    @Override
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        java.util.Set<String> tables = new java.util.LinkedHashSet<>();
        tables.add(tableName);
        for (String t : RowStore.tablesOf(criteria)) {
            if (tables.stream().noneMatch(t::equalsIgnoreCase)) {
                tables.add(t);
            }
        }
        if (tables.size() > 1) {
            return get(QueryConstructor.get(new java.util.ArrayList<>(tables), criteria));
        }
        WritableDataObject d = new WritableDataObject();
        for (Row r : store().rows(tableName, criteria)) {
            d.addStoredRow(r);
        }
        return d;
    }

    @Override
    public DataObject get(String tableName, Row conditionRow) throws DataAccessException {
        Criteria c = null;
        if (conditionRow != null) {
            for (String col : conditionRow.getColumns()) {
                Criteria one = new Criteria(com.adventnet.ds.query.Column.getColumn(tableName, col),
                        conditionRow.get(col), com.adventnet.ds.query.QueryConstants.EQUAL);
                c = c == null ? one : c.and(one);
            }
        }
        return get(tableName, c);
    }

    @Override
    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(tableNames, criteria));
    }

    @Override
    public DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(tableNames, optionalTableNames, criteria));
    }

    @Override
    public DataObject get(SelectQuery query) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        try {
            for (Row r : store().selectRows(query)) {
                d.addStoredRow(r);
            }
        } catch (RuntimeException e) {
            throw new DataAccessException("Query failed: " + query, e);
        }
        return d;
    }

    @Override
    public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.getForPersonality(personalityName, criteria));
    }

    @Override
    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Tells the listeners of the persistence topic what a DataObject write did. */
    private static void publish(List<ActionInfo> actions) {
        if (actions.isEmpty()) {
            return;
        }
        WritableDataObject done = new WritableDataObject();
        List<ActionInfo> copies = new java.util.ArrayList<>();
        java.util.Set<String> tables = new java.util.LinkedHashSet<>();
        for (ActionInfo a : actions) {
            Row copy = (Row) a.getValue().clone();
            copies.add(new ActionInfo(a.getOperation(), copy));
            if (a.getOperation() != WritableDataObject.DELETE) {
                done.addStoredRow(copy);
            }
            tables.add(copy.getTableName());
        }
        done.setWrittenOperations(copies);
        com.adventnet.mfw.message.Messenger.publish(OperationInfo.TOPIC,
                new OperationInfo(actions.get(0).getOperation(), done, new java.util.ArrayList<>(tables)));
    }

    /** Tells the listeners of the persistence topic of a write by query, with a select of its rows. */
    private static void publishBulk(int operation, String tableName, Criteria criteria, List<com.adventnet.ds.query.Join> joins) {
        com.adventnet.ds.query.SelectQueryImpl select =
                new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable(tableName));
        select.addSelectColumn(com.adventnet.ds.query.Column.getColumn(tableName, "*"));
        for (com.adventnet.ds.query.Join j : joins) {
            select.addJoin(j);
        }
        select.setCriteria(criteria);
        List<Object> queries = new java.util.ArrayList<>();
        queries.add(select);
        List<String> tables = new java.util.ArrayList<>();
        tables.add(tableName);
        com.adventnet.mfw.message.Messenger.publish(OperationInfo.TOPIC, new OperationInfo(operation, tables, queries));
    }

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        WritableDataObject d = (WritableDataObject) dataObject;
        List<ActionInfo> actions = d.getOperations();
        try {
            for (Row r : d.rowsToInsert()) {
                store().insert(r);
            }
        } catch (RuntimeException e) {
            throw new DataAccessException("Add failed: " + e.getMessage(), e);
        }
        d.clearOperations();
        publish(actions);
        return d;
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        WritableDataObject d = (WritableDataObject) dataObject;
        List<ActionInfo> actions = d.getOperations();
        try {
            for (Row r : d.rowsToDelete()) {
                store().delete(r);
            }
            for (Row r : d.rowsToInsert()) {
                store().insert(r);
            }
            for (Row r : d.rowsToUpdate()) {
                if (!store().update(r)) {
                    throw new DataAccessException("Row to update is not in the store: " + r);
                }
            }
        } catch (RuntimeException e) {
            throw new DataAccessException("Update failed: " + e.getMessage(), e);
        }
        d.clearOperations();
        publish(actions);
        return d;
    }

    @Override
    public int add(com.adventnet.ds.query.InsertQuery query) throws DataAccessException {
        try {
            return store().insert(query);
        } catch (RuntimeException e) {
            throw new DataAccessException("Insert failed: " + query, e);
        }
    }

    @Override
    public int update(UpdateQuery query) throws DataAccessException {
        int count;
        try {
            count = store().update(query);
        } catch (RuntimeException e) {
            throw new DataAccessException("Update failed: " + query, e);
        }
        publishBulk(WritableDataObject.UPDATE, query.getTableName(), query.getCriteria(), query.getJoins());
        return count;
    }

    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        if (criteria == null) {
            throw new DataAccessException("Delete needs a criteria naming the table");
        }
        for (String t : RowStore.tablesOf(criteria)) {
            publishBulk(WritableDataObject.DELETE, t, criteria, new java.util.ArrayList<>());
        }
        return store().delete(criteria);
    }

    @Override
    public int delete(DeleteQuery query) throws DataAccessException {
        // published before the rows go, so the listeners can still read them
        publishBulk(WritableDataObject.DELETE, query.getTableName(), query.getCriteria(), query.getJoins());
        try {
            return store().delete(query);
        } catch (RuntimeException e) {
            throw new DataAccessException("Delete failed: " + query, e);
        }
    }

    @Override
    public void delete(Row row) throws DataAccessException {
        if (!store().delete(row)) {
            throw new DataAccessException("Row to delete is not in the store: " + row);
        }
        List<ActionInfo> actions = new java.util.ArrayList<>();
        actions.add(new ActionInfo(WritableDataObject.DELETE, row));
        publish(actions);
    }

    @Override
    public void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException {
        DataAccess.firePre(tableDefinition.getTableName(), MetaDataChangeEvent.CREATE_TABLE);
        try {
            MetaDataUtil.addTableDefinition(moduleName, tableDefinition);
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        store().createTable(tableDefinition.getTableName());
        DataAccess.fire(tableDefinition.getTableName(), MetaDataChangeEvent.CREATE_TABLE);
    }

    /** The options are for the database's CREATE TABLE; the store has none. */
    @Override
    public void createTable(String moduleName, TableDefinition tableDefinition, String createTableOptions)
            throws DataAccessException {
        createTable(moduleName, tableDefinition);
    }

    @Override
    public void alterTable(AlterTableQuery query) throws DataAccessException {
        DataAccess.firePre(query, MetaDataChangeEvent.ALTER_TABLE);
        try {
            MetaDataUtil.alterTableDefinition(query);
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        if (query.isExecutable()) {
            store().alter(query);
        }
        DataAccess.fire(query, MetaDataChangeEvent.ALTER_TABLE);
    }

    @Override
    public void dropTable(String tableName) throws DataAccessException {
        TableDefinition td;
        try {
            td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (td != null) {
                DataAccess.firePre(td, MetaDataChangeEvent.DROP_TABLE);
            }
            store().dropTable(tableName);
            MetaDataUtil.removeTableDefinition(tableName);
        } catch (MetaDataException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        if (td != null) {
            DataAccess.fire(td, MetaDataChangeEvent.DROP_TABLE);
        }
    }

    /** Deletes the rows of one table that match the criteria (all rows for a null criteria). */
    int delete(String tableName, Criteria criteria) {
        com.adventnet.ds.query.DeleteQueryImpl q = new com.adventnet.ds.query.DeleteQueryImpl(tableName);
        q.setCriteria(criteria);
        return store().delete(q);
    }
}
