package com.calvodex.ads.fw.common.api.rest.filter.operators;

/**
 * The logical operators of a REST filter expression: "and" and "or" join two filters, "not"
 * negates the filter on its right.
 */
public enum ADSRestFilterOperator {
    /**
     * AND and OR join two filters. NOT is unary and uses only the right filter of its group.
     */
    AND, OR, NOT
}
