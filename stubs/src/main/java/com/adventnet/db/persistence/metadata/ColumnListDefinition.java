// Stand-in for the host's persistence layer: a named list of columns of a table, as an index and a
// unique key hold.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

abstract class ColumnListDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private final List<String> columns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addColumn(String columnName) {
        columns.add(columnName);
    }

    public List<String> getColumns() {
        return columns;
    }
}
