/*
 * Holds a tree of conditions for rendering as text. Each node is either a leaf with one Criterion
 * (app name, field, value, operator) or a connector node joining a left and a right subtree with
 * AND or OR. The isConnector flag, not the child fields, decides which kind a node is. and/or put
 * a new connector node above the current tree, so calls chain left to right, and toString walks
 * the tree recursively.
 */
package com.calvodex.ads.fw.criteriabuilder.modal.stringformat;

public class Criteria {
    /**
     * Only connector nodes set these two fields; leaves leave them null.
     */
    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private Criterion criterion;
    /**
     * Defaults to FALSE, so each public constructor yields a leaf; getConditionString reads this
     * flag to choose a branch.
     */
    private Boolean isConnector =  Boolean.FALSE;
    private Connector connector;

    /**
     * Uses an empty app name, which getConditionString renders as no bracketed suffix.
     */
    public Criteria(String fieldName, Object value, String operatorName) {
        this.setCriterion(new Criterion("", fieldName, value, operatorName));
    }

    public Criteria(String appName, String fieldName, Object value, String operatorName) {
        this.setCriterion(new Criterion(appName, fieldName, value, operatorName));
    }

    /**
     * Private, so only and/or can create a node without a Criterion, and they always mark it as a
     * connector.
     */
    private Criteria() {

    }

    /**
     * Neither operand is copied: the new node keeps references to this and to the argument, so
     * later setter calls on either show up in the combined tree. Both the Boolean flag and the
     * enum are set, because the flag alone drives rendering.
     */
    public Criteria and(Criteria criteria) {
        Criteria newCriteria = new Criteria();
        newCriteria.setLeftCriteria(this);
        newCriteria.setRightCriteria(criteria);
        newCriteria.setConnector(Boolean.TRUE);
        newCriteria.setConnector(Connector.AND);
        return newCriteria;
    }

    /**
     * Same as and, except that the node carries the OR connector.
     */
    public Criteria or(Criteria criteria) {
        Criteria newCriteria = new Criteria();
        newCriteria.setLeftCriteria(this);
        newCriteria.setRightCriteria(criteria);
        newCriteria.setConnector(Boolean.TRUE);
        newCriteria.setConnector(Connector.OR);
        return newCriteria;
    }

    @Override
    public String toString() {
        return getConditionString(this);
    }

    /**
     * For example, new Criteria("age", 30, "GT").or(new Criteria("hr", "dept", null, "EMPTY"))
     * renders as "(age GT 30  OR  dept EMPTY [hr])". A null value drops the value part, a
     * non-empty app name adds the bracket, and connector nodes wrap in parentheses with two spaces
     * on each side of the enum name.
     */
    private String getConditionString(Criteria criteria) {
        if (criteria == null) {
            return "";
        }
        if (!criteria.isConnector) {
            Criterion criterion = criteria.criterion;
            String str = criterion.getFieldName() + " " + criterion.getOperatorName();
            if (criterion.getValue() != null) {
                str += " " + criterion.getValue();
            }
            if (!criterion.getAppName().isEmpty()) {
                str += " [" + criterion.getAppName() + "]";
            }
            return str;
        }
        return "(" + getConditionString(criteria.leftCriteria) + "  " + criteria.connector + "  " + getConditionString(criteria.rightCriteria) + ")";
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public void setLeftCriteria(Criteria leftCriteria) {
        this.leftCriteria = leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    public void setRightCriteria(Criteria rightCriteria) {
        this.rightCriteria = rightCriteria;
    }

    public Criterion getCriterion() {
        return criterion;
    }

    public void setCriterion(Criterion criterion) {
        this.criterion = criterion;
    }

    public Boolean isConnector() {
        return isConnector;
    }

    public Connector getConnector() {
        return connector;
    }

    /**
     * Overloaded on argument type: the Boolean form sets the leaf/connector flag, while the
     * Connector form sets the enum printed between the subtrees.
     */
    public void setConnector(Boolean connector) {
        isConnector = connector;
    }

    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    public static enum Connector {
        AND,
        OR;
    }



}
