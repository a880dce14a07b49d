package com.calvodex.ads.fw.common.api.rest.filter.objects;

import com.calvodex.ads.fw.common.api.rest.filter.operators.ADSRestFilterOperator;

/**
 * "left and right", "left or right", or "not right" (no left filter).
 */
public class ADSRestFilterGroup extends ADSRestFilter {

    private final ADSRestFilterOperator operator;
    /**
     * Null when the operator is NOT, as ADSRestFilter.not builds it. AND and OR set both sides.
     */
    private final ADSRestFilter leftRestFilter;
    private final ADSRestFilter rightRestFilter;

    public ADSRestFilterGroup(ADSRestFilterOperator operator, ADSRestFilter leftRestFilter, ADSRestFilter rightRestFilter) {
        this.operator = operator;
        this.leftRestFilter = leftRestFilter;
        this.rightRestFilter = rightRestFilter;
    }

    @Override
    public Type getType() {
        return Type.GROUP;
    }

    /**
     * Decides whether one side or both sides are read.
     */
    public ADSRestFilterOperator getOperator() {
        return operator;
    }

    public ADSRestFilter getLeftRestFilter() {
        return leftRestFilter;
    }

    public ADSRestFilter getRightRestFilter() {
        return rightRestFilter;
    }
}
