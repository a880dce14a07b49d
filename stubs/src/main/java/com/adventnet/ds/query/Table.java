// Stand-in for the host's persistence layer: a table named in a query, with an optional alias.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Objects;

public class Table implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias != null ? tableAlias : tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public Object clone() {
        return new Table(tableName, tableAlias);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Table)) {
            return false;
        }
        Table t = (Table) o;
        return Objects.equals(tableName, t.tableName) && Objects.equals(tableAlias, t.tableAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName, tableAlias);
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
