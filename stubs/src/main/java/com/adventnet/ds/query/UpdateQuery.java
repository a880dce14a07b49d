// Stand-in for the host's persistence layer: UPDATE of one table's rows that match a criteria.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {

    String getTableName();

    /** The value may be a plain value, a Column or an operation over columns (Column.createOperation). */
    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    java.util.List<Join> getJoins();
}
