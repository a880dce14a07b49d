// Stand-in for the host's persistence layer: one column of an index, with its order and the
// length of its prefix (-1 for the whole value).
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class IndexColumnDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private ColumnDefinition columnDefinition;
    private boolean ascending = true;
    private int size = -1;

    public IndexColumnDefinition() {
    }

    public IndexColumnDefinition(ColumnDefinition columnDefinition) {
        this.columnDefinition = columnDefinition;
    }

    public ColumnDefinition getColumnDefinition() {
        return columnDefinition;
    }

    public boolean isAscending() {
        return ascending;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
