package com.calvodex.criteriamatcher.core.data;

/**
 * A Criteria is a logical representative of matching rules for certain data provided the matching rules
 * The rules when processed against the data returns a result
 *
 * A single rule called a Criterion is a tuple <Key, Value, Comparsion with data value corresponding to key>
 * These criterion are joined to form a criteria using logical and/or
 *
 * To start using Criteria, start with new Criteria(<key>, <value>, <comparsion-operator>)
 * Other criterion can be added using and / or on a Criteria
 * */
public class Criteria
{
    private Criteria    leftCriteria;
    private Criteria    rightCriteria;
    private Criterion   criterion;
    /**
     * Leaf nodes keep this false and carry only a criterion; nodes built by and/or set it true and
     * carry two children plus a connector.
     */
    private Boolean     isConnector = false;
    private Connector   connector;

    public enum Connector {AND, OR};

    public Criteria(String key, Object value, String operator)
    {
        // The operator is trimmed so that padded text such as " = " gives the same comparison hash
        // as "=". A null operator throws NullPointerException here.
        setCriterion(new Criterion(key, value, operator.trim()));
    }

    private Criteria()
    {

    }

    /**
     * Returns a new parent node and leaves this node unchanged, so a.and(b).or(c) builds ((a AND
     * b) OR c), grouped strictly left to right.
     */
    public Criteria and(Criteria criteria)
    {
        Criteria left = new Criteria();
        left.setLeftCriteria(this);
        left.setRightCriteria(criteria);
        // Both setters are needed: without the boolean flag, matching and toString would treat the
        // node as a leaf and read its null criterion.
        left.setConnector(Boolean.TRUE);
        left.setConnector(Connector.AND);
        return left;
    }

    public Criteria or(Criteria criteria)
    {
        Criteria left = new Criteria();
        left.setLeftCriteria(this);
        left.setRightCriteria(criteria);
        left.setConnector(Boolean.TRUE);
        left.setConnector(Connector.OR);
        return left;
    }

    @Override
    public String toString()
    {
        return getConditionString(this);
    }

    /**
     * A null child prints as an empty string, so a node built with a null argument renders as "((k
     * = v)  AND  )" rather than failing.
     */
    private String getConditionString(Criteria criteria)
    {
        if(criteria == null)
            return "";
        else if(!criteria.isConnector)
        {
            Criterion criterion = criteria.criterion;
            return ("(" + criterion.getKey() + " " + criterion.getComparisonString() + " " + criterion.getValue() + ")");
        }
        else
        {
            return ( "(" +  getConditionString(criteria.leftCriteria) + "  " + criteria.connector + "  " + getConditionString(criteria.rightCriteria) + ")" );
        }
    }

    public Criteria getLeftCriteria()
    {
        return leftCriteria;
    }

    public void setLeftCriteria(Criteria leftCriteria)
    {
        this.leftCriteria = leftCriteria;
    }

    public Criteria getRightCriteria()
    {
        return rightCriteria;
    }

    public void setRightCriteria(Criteria rightCriteria)
    {
        this.rightCriteria = rightCriteria;
    }

    public Criterion getCriterion()
    {
        return criterion;
    }

    public void setCriterion(Criterion criterion)
    {
        this.criterion = criterion;
    }

    public Boolean isConnector()
    {
        return isConnector;
    }

    public Connector getConnector()
    {
        return connector;
    }

    public void setConnector(Boolean connector)
    {
        this.isConnector = connector;
    }

    public void setConnector(Connector connector)
    {
        this.connector = connector;
    }
}
