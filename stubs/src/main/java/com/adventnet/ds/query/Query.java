// Stand-in for the host's persistence layer: common type of the queries. Select and union queries
// have result columns, ordering and a row range; the other queries have none.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.List;

public interface Query extends Serializable, Cloneable {

    /** Columns of the result (of a union: those of its first query). */
    default List<Column> getSelectColumns() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no result columns");
    }

    default void addSortColumn(SortColumn sortColumn) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be ordered");
    }

    default List<SortColumn> getSortColumns() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be ordered");
    }

    default void setRange(Range range) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no row range");
    }

    default Range getRange() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no row range");
    }
}
