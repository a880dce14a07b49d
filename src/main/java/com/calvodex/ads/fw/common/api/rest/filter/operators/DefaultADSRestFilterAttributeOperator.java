package com.calvodex.ads.fw.common.api.rest.filter.operators;

/**
 * The attribute operators of REST filters (as in SCIM filtering): equal, not equal, contains,
 * starts with, ends with, present (has a value), greater / less than (or equal).
 */
public enum DefaultADSRestFilterAttributeOperator implements ADSRestFilterAttributeOperator {
    /**
     * Codes are lower case as written in filters. PR is the only unary operator here, so PR
     * filters carry no value.
     */
    EQ("eq", Arity.BINARY_OPERATOR),
    NE("ne", Arity.BINARY_OPERATOR),
    CO("co", Arity.BINARY_OPERATOR),
    SW("sw", Arity.BINARY_OPERATOR),
    EW("ew", Arity.BINARY_OPERATOR),
    PR("pr", Arity.UNARY_OPERATOR),
    GT("gt", Arity.BINARY_OPERATOR),
    GE("ge", Arity.BINARY_OPERATOR),
    LT("lt", Arity.BINARY_OPERATOR),
    LE("le", Arity.BINARY_OPERATOR);

    private final String operatorCode;
    private final Arity operatorArity;

    DefaultADSRestFilterAttributeOperator(String operatorCode, Arity operatorArity) {
        this.operatorCode = operatorCode;
        this.operatorArity = operatorArity;
    }

    @Override
    public String getOperatorCode() {
        return operatorCode;
    }

    @Override
    public Arity getOperatorArity() {
        return operatorArity;
    }
}
