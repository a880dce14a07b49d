/*
 * Lists 24 comparison operators, each with a distinct numeric id from 1 to 24 and an upper-case
 * name string, such as GREATER_EQUAL carrying 3 and GREATER_THAN_OR_EQUALS_TO. Operator entries
 * point to these constants to supply their JSON operator string.
 */
package com.calvodex.ads.fw.criteriabuilder.constants;

import java.util.HashMap;

public enum JSONOperator {
    EQUAL(1, "EQUALS"),
    NOT_EQUAL(2, "NOT_EQUALS"),
    GREATER_EQUAL(3, "GREATER_THAN_OR_EQUALS_TO"),
    GREATER_THAN(4, "GREATER_THAN"),
    LESS_EQUAL(5, "LESS_THAN_OR_EQUALS_TO"),
    LESS_THAN(6, "LESS_THAN"),
    NOT_GREATER(7, "NOT_GREATER_THAN"),
    NOT_LESSER(8, "NOT_LESS_THAN"),
    NOT_LESSER_EQUAL(9, "NOT_LESS_THAN_OR_EQUALS_TO"),
    NOT_GREATER_EQUAL(10, "NOT_GREATER_THAN_OR_EQUALS_TO"),
    LIKE(11, "MATCHES"),
    NOT_LIKE(12, "NOT_MATCHES"),
    STARTS_WITH(13, "STARTS_WITH"),
    ENDS_WITH(14, "ENDS_WITH"),
    NOT_STARTS_WITH(15, "NOT_STARTS_WITH"),
    NOT_ENDS_WITH(16, "NOT_ENDS_WITH"),
    CONTAINS(17, "CONTAINS"),
    NOT_CONTAINS(18, "NOT_CONTAINS"),
    IS_EXIST(19, "IS_EXISTS"),
    IS_NOT_EXIST(20, "NOT_IS_EXISTS"),
    IN(21, "IN"),
    NOT_IN(22, "NOT_IN"),
    BETWEEN(23, "BETWEEN"),
    NOT_BETWEEN(24, "NOT_BETWEEN");
    private final int jsonOperatorId;
    private final String jsonOperatorString;
    /**
     * Filled by the static block, which runs after all enum constants exist, so values() yields
     * every entry; the ids are distinct, so no put replaces another.
     */
    private static final HashMap<Integer, JSONOperator> LOOKUP = new HashMap<>();

    static {
        for (JSONOperator jsonOperator : JSONOperator.values()) {
            LOOKUP.put(jsonOperator.getJSONOperatorId(), jsonOperator);
        }
    }

    private JSONOperator(int jsonOperatorId, String jsonOperatorString) {
        this.jsonOperatorId = jsonOperatorId;
        this.jsonOperatorString = jsonOperatorString;
    }

    public int getJSONOperatorId() {
        return jsonOperatorId;
    }

    public String getJSONOperatorString() {
        return jsonOperatorString;
    }
}
