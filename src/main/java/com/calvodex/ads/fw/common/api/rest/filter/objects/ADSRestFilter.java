package com.calvodex.ads.fw.common.api.rest.filter.objects;

import com.calvodex.ads.fw.common.api.rest.filter.operators.ADSRestFilterOperator;

/**
 * A parsed REST filter expression: an attribute comparison (ATOMIC), two filters joined by a
 * logical operator or a negated filter (GROUP), or a filter on the sub-resource of an attribute
 * (COMPLEX). Its parts are Nodes that remember where in the filter text they were written, for
 * error messages.
 */
public abstract class ADSRestFilter {

    /**
     * GROUP covers AND, OR and NOT alike; see ADSRestFilterGroup.
     */
    public enum Type {
        ATOMIC, GROUP, COMPLEX
    }

    /** A part of the filter with its position (character index) in the filter text. */
    public static class Node<T> {
        private final T data;
        private final int position;

        public Node(T data, int position) {
            this.data = data;
            this.position = position;
        }

        public T getData() {
            return data;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * ATOMIC for ADSRestFilterAtomic, GROUP for ADSRestFilterGroup and COMPLEX for
     * ADSRestFilterComplex.
     */
    public abstract Type getType();

    /** This filter negated. */
    public ADSRestFilter not() {
        // A NOT group has a null left filter, and the negated filter is its right one.
        return new ADSRestFilterGroup(ADSRestFilterOperator.NOT, null, this);
    }
}
