// Stand-in for the host's persistence layer: comparator and query constants, with the numbers
// that the callers pass as literals (0 equal, 1 not equal, 2 like, 8 in, ...).
package com.adventnet.ds.query;

public interface QueryConstants {

    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int STARTS_WITH = 10;
    int ENDS_WITH = 11;
    int CONTAINS = 12;
    int NOT_CONTAINS = 13;
    int BETWEEN = 14;
    int NOT_BETWEEN = 15;

    int IS_NULL = 16;
    int IS_NOT_NULL = 17;

    /** Comparators that test for a missing value; the criteria value is not used. */
    enum NullComparators {
        IS_NULL(QueryConstants.IS_NULL), IS_NOT_NULL(QueryConstants.IS_NOT_NULL);

        private final int comparator;

        NullComparators(int comparator) {
            this.comparator = comparator;
        }

        public int getComparator() {
            return comparator;
        }
    }

    /** Placeholder a caller puts in a criteria value to bind it later in a prepared statement. */
    String PREPARED_STMT_CONST = "?";
}
