// Stand-in for the host's persistence layer: DELETE of one table's rows that match a criteria.
package com.adventnet.ds.query;

public interface DeleteQuery extends Query {

    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    java.util.List<Join> getJoins();

    void addSortColumn(SortColumn sortColumn);

    /** At most this many rows are deleted (in sort order); -1 for no limit. */
    void setLimit(int limit);
}
