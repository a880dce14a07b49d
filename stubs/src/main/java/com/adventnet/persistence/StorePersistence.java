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
        List<Object> all = new java.util.ArrayList<>(tableNames);
        boolean[] left = new boolean[tableNames.size() + (optionalTableNames == null ? 0 : optionalTableNames.size())];
        if (optionalTableNames != null) {
            for (Object t : optionalTableNames) {
                left[all.size()] = true;
                all.add(t);
            }
        }
        return get(QueryConstructor.get(all, left, criteria));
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

    @Override
    public DataObject add(DataObject dataObject) throws DataAccessException {
        WritableDataObject d = (WritableDataObject) dataObject;
        try {
            for (Row r : d.rowsToInsert()) {
                store().insert(r);
            }
        } catch (RuntimeException e) {
            throw new DataAccessException("Add failed: " + e.getMessage(), e);
        }
        d.clearOperations();
        return d;
    }

    @Override
    public DataObject update(DataObject dataObject) throws DataAccessException {
        WritableDataObject d = (WritableDataObject) dataObject;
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
        try {
            return store().update(query);
        } catch (RuntimeException e) {
            throw new DataAccessException("Update failed: " + query, e);
        }
    }

    @Override
    public int delete(Criteria criteria) throws DataAccessException {
        if (criteria == null) {
            throw new DataAccessException("Delete needs a criteria naming the table");
        }
        return store().delete(criteria);
    }

    @Override
    public int delete(DeleteQuery query) throws DataAccessException {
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
