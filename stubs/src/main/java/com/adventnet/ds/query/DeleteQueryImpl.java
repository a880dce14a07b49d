// Stand-in for the host's persistence layer: DELETE of one table's rows that match a criteria,
// possibly over joined tables, in sort order up to a limit.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

    private static final long serialVersionUID = 1L;

    private final Table table;
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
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

    public Table getTable() {
        return table;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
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
        return "DELETE FROM " + table + (criteria != null ? " WHERE " + criteria : "");
    }
}
