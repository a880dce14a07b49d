// Stand-in for the host's persistence layer: an index over columns of a table.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IndexDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private final List<String> columns = new ArrayList<>();

    public IndexDefinition() {
    }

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
