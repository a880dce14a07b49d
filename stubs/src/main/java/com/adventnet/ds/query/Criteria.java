// Stand-in for the host's persistence layer: a condition on a column (or on another column), and
// conditions joined with AND / OR, or negated. The store evaluates it on rows.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Criteria implements Serializable, Cloneable, QueryConstants {

    private static final long serialVersionUID = 1L;

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    /** For a composite criteria: "AND" or "OR" with its two sides. */
    private String operator;
    private Criteria left;
    private Criteria right;
    private boolean negated;

    /** An empty criteria: no condition yet. It matches every row; joined with another it gives the other. */
    public Criteria() {
    }

    /**
     * A criteria read from its SQL condition text (the form toString writes); with caseSensitive
     * false, every comparison ignores case.
     */
    public Criteria(String criteriaText, boolean caseSensitive) {
        Criteria c = CriteriaParser.parse(criteriaText, caseSensitive);
        this.column = c.column;
        this.value = c.value;
        this.comparator = c.comparator;
        this.caseSensitive = c.caseSensitive;
        this.operator = c.operator;
        this.left = c.left;
        this.right = c.right;
        this.negated = c.negated;
    }

    /** The column equals the value. */
    public Criteria(Column column, Object value) {
        this(column, value, EQUAL);
    }

    /** As Criteria(Column, Object, int); the left side must be a Column. */
    public Criteria(Object column, Object value, int comparator) {
        this(asColumn(column), value, comparator);
    }

    private static Column asColumn(Object column) {
        if (!(column instanceof Column)) {
            throw new IllegalArgumentException("The left side of a criteria must be a Column, not " + column);
        }
        return (Column) column;
    }

    /** True for a criteria made with no condition. */
    public boolean isEmpty() {
        return operator == null && column == null;
    }

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(String operator, Criteria left, Criteria right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        if (other == null || other.isEmpty()) {
            return this;
        }
        return isEmpty() ? other : new Criteria("AND", this, other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Criteria other) {
        if (other == null || other.isEmpty()) {
            return this;
        }
        return isEmpty() ? other : new Criteria("OR", this, other);
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator, boolean caseSensitive) {
        return or(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria negate() {
        Criteria c = (Criteria) clone();
        c.negated = !negated;
        return c;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isNegate() {
        return negated;
    }

    /** "AND" or "OR" for a composite criteria, null for a single condition. */
    public String getOperator() {
        return operator;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Criteria && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return SqlText.criteria(this, null);
    }
}
