// Stand-in for the host's persistence layer: a column of a GROUP BY, case-sensitive or not.
package com.adventnet.ds.query;

import java.io.Serializable;

public class GroupByColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Column column;
    private final boolean caseSensitive;

    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
        this.caseSensitive = caseSensitive;
    }

    public Column getGroupByColumn() {
        return column;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
