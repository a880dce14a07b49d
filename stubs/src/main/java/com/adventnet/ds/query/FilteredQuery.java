// Stand-in for the host's persistence layer: the criteria and joins that the select, update and
// delete queries hold.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

abstract class FilteredQuery extends OrderedQuery {

    private static final long serialVersionUID = 1L;

    ArrayList<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }
}
