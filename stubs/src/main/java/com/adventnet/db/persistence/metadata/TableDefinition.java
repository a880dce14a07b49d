// Stand-in for the host's persistence layer: definition of a table: its columns, primary key, unique keys, indexes and foreign keys.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private String moduleName;
    private boolean template;
    private static final java.util.concurrent.atomic.AtomicLong IDS = new java.util.concurrent.atomic.AtomicLong();

    /** Id of the definition, unique in this server. */
    private long tableID = IDS.incrementAndGet();
    private ArrayList<ColumnDefinition> columns = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private ArrayList<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
    private ArrayList<IndexDefinition> indexes = new ArrayList<>();
    private ArrayList<ForeignKeyDefinition> foreignKeys = new ArrayList<>();

    public TableDefinition() {
    }

    public TableDefinition(boolean template) {
        this.template = template;
    }

    /** The table's name (as getTableName). */
    public String name() {
        return tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
        for (ColumnDefinition c : columns) {
            c.setTableName(tableName);
        }
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public boolean isTemplate() {
        return template;
    }

    /** Whether the table is made in the database (a template table is not). */
    public boolean creatable() {
        return !template;
    }

    public long getTableID() {
        return tableID;
    }

    void setTableID(long tableID) {
        this.tableID = tableID;
    }

    public void addColumnDefinition(ColumnDefinition column) {
        if (column.getTableName() == null) {
            column.setTableName(tableName);
        }
        columns.add(column);
    }

    public void removeColumnDefinition(String columnName) {
        columns.removeIf(c -> c.getColumnName().equalsIgnoreCase(columnName));
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition c : columns) {
            if (c.getColumnName().equalsIgnoreCase(columnName)) {
                return c;
            }
        }
        return null;
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition c : columns) {
            names.add(c.getColumnName());
        }
        return names;
    }

    /** 1-based position of the column (any case), or -1. */
    public int getColumnIndex(String columnName) {
        return getColumnIndex(columnName, true);
    }

    /** 1-based position of the column, or -1; with ignoreCase the name matches in any case. */
    public int getColumnIndex(String columnName, boolean ignoreCase) {
        for (int i = 0; i < columns.size(); i++) {
            String n = columns.get(i).getColumnName();
            if (ignoreCase ? n.equalsIgnoreCase(columnName) : n.equals(columnName)) {
                return i + 1;
            }
        }
        return -1;
    }

    public boolean hasColumn(String columnName) {
        return getColumnDefinitionByName(columnName) != null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    public void addUniqueKey(UniqueKeyDefinition uniqueKey) {
        uniqueKeys.add(uniqueKey);
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }

    public void addIndex(IndexDefinition index) {
        indexes.add(index);
    }

    /** The foreign keys of the table as the table metadata gives them (referred table and columns). */
    public java.util.Collection<com.adventnet.mickey3.np.meta.db.FKDefn> FKDefs() {
        List<com.adventnet.mickey3.np.meta.db.FKDefn> out = new ArrayList<>();
        for (ForeignKeyDefinition fk : foreignKeys) {
            out.add(new com.adventnet.mickey3.np.meta.db.FKDefn(fk.parentTableName(), fk.childColumnNames(),
                    fk.parentColumnNames()));
        }
        return out;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        foreignKeys.add(foreignKey);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            TableDefinition t = (TableDefinition) super.clone();
            t.columns = new ArrayList<>();
            for (ColumnDefinition c : columns) {
                t.columns.add((ColumnDefinition) c.clone());
            }
            t.uniqueKeys = (ArrayList<UniqueKeyDefinition>) uniqueKeys.clone();
            t.indexes = (ArrayList<IndexDefinition>) indexes.clone();
            t.foreignKeys = (ArrayList<ForeignKeyDefinition>) foreignKeys.clone();
            return t;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "TableDefinition " + tableName + " " + columns;
    }
}
