// Stand-in for the host's persistence layer: a select over a base table with joins, criteria,
// ordering, grouping and a row range.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    /** Puts the column at a position (0-based) of the select list. */
    void addSelectColumn(Column column, int index);

    List<Column> getSelectColumns();

    void removeSelectColumn(Column column);

    /** Removes the select column at the position (0-based). */
    void removeSelectColumn(int index);

    void addJoin(Join join);

    List<Join> getJoins();

    List<Table> getTableList();

    /** Name of the table the query knows under the alias, or null. */
    String getTableNameForTableAlias(String tableAlias);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List sortColumns);

    List<SortColumn> getSortColumns();

    void removeSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    /** Adds a column (case-sensitive) to the query's GROUP BY. */
    void addGroupByColumn(Column column);

    /** Adds Column or GroupByColumn items to the query's GROUP BY. */
    void addGroupByColumns(List columns);

    void setDistinct(boolean distinct);

    boolean isDistinct();

    Object clone();
}
