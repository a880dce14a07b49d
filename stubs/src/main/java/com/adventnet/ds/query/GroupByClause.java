// Stand-in for the host's persistence layer: GROUP BY columns of a query, with an optional HAVING
// criteria.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<GroupByColumn> columns = new ArrayList<>();
    private Criteria havingCriteria;

    /** The list holds Column or GroupByColumn items. */
    public GroupByClause(List<?> groupByColumns) {
        this(groupByColumns, null);
    }

    public GroupByClause(List<?> groupByColumns, Criteria havingCriteria) {
        addGroupByColumns(groupByColumns);
        this.havingCriteria = havingCriteria;
    }

    void addGroupByColumns(List<?> groupByColumns) {
        for (Object o : groupByColumns) {
            columns.add(o instanceof GroupByColumn ? (GroupByColumn) o : new GroupByColumn((Column) o, true));
        }
    }

    public List<GroupByColumn> getGroupByColumns() {
        return columns;
    }

    public Criteria getCriteriaForHavingClause() {
        return havingCriteria;
    }
}
