// Stand-in for the host's persistence layer: the primary key of a table.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String tableName;
    private final List<String> columns = new ArrayList<>();

    public PrimaryKeyDefinition() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void addColumnName(String columnName) {
        columns.add(columnName);
    }

    public List<String> getColumnList() {
        return columns;
    }
}
