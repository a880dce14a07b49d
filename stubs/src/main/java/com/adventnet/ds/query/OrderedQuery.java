// Stand-in for the host's persistence layer: the ordering and row range of a select or union query;
// a delete query has the ordering only (with its limit), an update query neither: they refuse them
// as Query does.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

abstract class OrderedQuery implements Query {

    private static final long serialVersionUID = 1L;

    ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private Range range;

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        if (this instanceof UpdateQuery) {
            Query.super.addSortColumn(sortColumn);
        }
        sortColumns.add(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return this instanceof UpdateQuery ? Query.super.getSortColumns() : sortColumns;
    }

    @Override
    public void setRange(Range range) {
        if (this instanceof UpdateQuery || this instanceof DeleteQuery) {
            Query.super.setRange(range);
        }
        this.range = range;
    }

    @Override
    public Range getRange() {
        return this instanceof UpdateQuery || this instanceof DeleteQuery ? Query.super.getRange() : range;
    }
}
