// Stand-in for the host's persistence layer: the union of two queries.
package com.adventnet.ds.query;

public interface UnionQuery extends Query {

    Query getLeftQuery();

    Query getRightQuery();

    /** True for UNION ALL (duplicates kept). */
    boolean isRetainDuplicateRows();

    /** The union of this union and one more query. */
    UnionQuery union(Query query, boolean retainDuplicateRows);
}
