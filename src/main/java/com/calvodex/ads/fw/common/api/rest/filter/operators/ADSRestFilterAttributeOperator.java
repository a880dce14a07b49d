package com.calvodex.ads.fw.common.api.rest.filter.operators;

/**
 * An operator that compares an attribute in a REST filter ("name eq 'x'"): its code as written
 * in the filter, and whether it takes a value (binary) or stands alone (unary, e.g. "pr").
 */
public interface ADSRestFilterAttributeOperator {

    enum Arity {
        UNARY_OPERATOR, BINARY_OPERATOR
    }

    /**
     * The operator as written in filter text, e.g. "eq".
     */
    String getOperatorCode();

    /**
     * A UNARY_OPERATOR is written with no value after it.
     */
    Arity getOperatorArity();
}
