// Stand-in for the host's persistence layer: the union of two queries, with or without duplicates.
package com.adventnet.ds.query;

public class UnionQueryImpl implements UnionQuery {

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
    public String toString() {
        return leftQuery + (retainDuplicateRows ? " UNION ALL " : " UNION ") + rightQuery;
    }
}
