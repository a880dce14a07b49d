// Stand-in for the host's persistence layer: the union of two queries, with or without duplicates,
// ordered and ranged as a whole.
package com.adventnet.ds.query;

import java.util.List;

public class UnionQueryImpl extends OrderedQuery implements UnionQuery {

    private static final long serialVersionUID = 1L;

    private final Query leftQuery;
    private final Query rightQuery;
    private final boolean retainDuplicateRows;

    public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicateRows) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicateRows = retainDuplicateRows;
    }

    @Override
    public Query getLeftQuery() {
        return leftQuery;
    }

    @Override
    public Query getRightQuery() {
        return rightQuery;
    }

    @Override
    public boolean isRetainDuplicateRows() {
        return retainDuplicateRows;
    }

    @Override
    public UnionQuery union(Query query, boolean retainDuplicateRows) {
        return new UnionQueryImpl(this, query, retainDuplicateRows);
    }

    @Override
    public List<Column> getSelectColumns() {
        return leftQuery.getSelectColumns();
    }

    @Override
    public String toString() {
        return SqlText.select(this);
    }
}
