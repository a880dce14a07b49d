// Stand-in for the host's persistence layer: the select query the callers build; the store runs it
// on its rows (see com.adventnet.persistence.RowStore).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl extends FilteredQuery implements SelectQuery {

    private static final long serialVersionUID = 1L;

    private Table baseTable;
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private GroupByClause groupByClause;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumn(Column column, int index) {
        selectColumns.add(Math.max(0, Math.min(index, selectColumns.size())), column);
    }

    @Override
    public void addSelectColumns(List columns) {
        for (Object c : columns) {
            selectColumns.add((Column) c);
        }
    }

    @Override
    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    @Override
    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    @Override
    public void removeSelectColumn(int index) {
        selectColumns.remove(index);
    }

    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join j : joins) {
            tables.add(j.getReferencedTable());
        }
        return tables;
    }

    @Override
    public String getTableNameForTableAlias(String tableAlias) {
        for (Table t : getTableList()) {
            String alias = t.getTableAlias() != null ? t.getTableAlias() : t.getTableName();
            if (alias != null && alias.equalsIgnoreCase(tableAlias)) {
                return t.getTableName();
            }
        }
        return null;
    }

    @Override
    public void addSortColumns(List sortColumns) {
        for (Object s : sortColumns) {
            this.sortColumns.add((SortColumn) s);
        }
    }

    @Override
    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public void addGroupByColumn(Column column) {
        addGroupByColumns(java.util.Collections.singletonList(column));
    }

    @Override
    public void addGroupByColumns(List columns) {
        if (groupByClause == null) {
            groupByClause = new GroupByClause(columns);
        } else {
            groupByClause.addGroupByColumns(columns);
        }
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.selectColumns = (ArrayList<Column>) selectColumns.clone();
            q.joins = (ArrayList<Join>) joins.clone();
            q.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return SqlText.select(this);
    }
}
