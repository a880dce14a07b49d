// Stand-in for the host's persistence layer: DELETE of one table's rows that match a criteria,
// possibly over joined tables, in sort order up to a limit.
package com.adventnet.ds.query;

public class DeleteQueryImpl extends FilteredQuery implements DeleteQuery {

    private static final long serialVersionUID = 1L;

    private final Table table;
    private int limit = -1;

    public DeleteQueryImpl(String tableName) {
        this(Table.getTable(tableName));
    }

    public DeleteQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public String getTableName() {
        return table.getTableName();
    }

    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "DELETE FROM " + table + (getCriteria() != null ? " WHERE " + getCriteria() : "");
    }
}
