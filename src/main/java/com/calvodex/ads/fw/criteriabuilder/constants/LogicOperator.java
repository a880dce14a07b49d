/*
 * Defines the two logic operators, AND with id 111 and OR with id 100, and resolves an id back to
 * its constant through a map filled once when the enum class initializes.
 */
package com.calvodex.ads.fw.criteriabuilder.constants;

import java.util.HashMap;
import java.util.Map;

public enum LogicOperator {

    AND(111, "AND"),
    OR(100, "OR");
    private final int logicOperatorId;
    private final String logicOperatorString;
    private static final Map<Integer, LogicOperator> LOOKUP = new HashMap<Integer, LogicOperator>();

    static {
        for (LogicOperator lop : LogicOperator.values()) {
            LOOKUP.put(lop.getLogicOperatorId(), lop);
        }
    }

    private LogicOperator(int logicOperatorId, String logicOperatorString) {
        this.logicOperatorId = logicOperatorId;
        this.logicOperatorString = logicOperatorString;
    }

    public int getLogicOperatorId() {
        return logicOperatorId;
    }

    public String getLogicOperatorString() {
        return logicOperatorString;
    }

    /**
     * Throws a checked Exception naming the id for any value other than 111 or 100, for example
     * 101.
     */
    public static LogicOperator getLogicOperator(int logicOperatorId) throws Exception {
        LogicOperator logicOperator = LOOKUP.get(logicOperatorId);
        if (logicOperator == null) {
            throw new Exception("Invalid Criteria logicOperatorId " + logicOperatorId);
        }
        return logicOperator;
    }

    /**
     * Overloads rather than overrides equals(Object), so it is chosen only when the argument's
     * static type is LogicOperator; null gives false, otherwise the ids are compared.
     */
    public boolean equals(LogicOperator lop) {
        return (lop != null) && (this.getLogicOperatorId() == lop.getLogicOperatorId());
    }
}
