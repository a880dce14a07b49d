// Stand-in for the host's persistence layer: the values of a sub-query used as a column, e.g. as
// the value of an IN criteria.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

    private static final long serialVersionUID = 1L;

    private final Query subQuery;

    public DerivedColumn(String columnName, Query subQuery) {
        super(null, columnName);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return "(" + subQuery + ")";
    }
}
