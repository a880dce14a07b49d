// Stand-in for the host's persistence layer: a sub-query used as a table under an alias.
package com.adventnet.ds.query;

public class DerivedTable extends Table {

    private static final long serialVersionUID = 1L;

    private final Query subQuery;

    public DerivedTable(String tableAlias, Query subQuery) {
        super(tableAlias, tableAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }

    @Override
    public Object clone() {
        return new DerivedTable(getTableAlias(), subQuery);
    }

    @Override
    public String toString() {
        return "(" + subQuery + ") " + getTableAlias();
    }
}
