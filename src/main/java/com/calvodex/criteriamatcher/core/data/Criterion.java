/*
 * Holds one matching rule: the data key, the rule value and the operator text, plus the operator's
 * String hash code, which MethodBasedMatcher passes to OperationHandler to find the comparison.
 */
package com.calvodex.criteriamatcher.core.data;

public class Criterion
{
    private String key;
    private Object value;
    private String comparisonString;
    private int comparison;

    public Criterion(String key, Object value, String comparison)
    {
        this.key    = key;
        this.value = value;
        this.comparisonString = comparison;
        // Equal operator strings give equal codes, so the lookup depends on the exact text.
        this.comparison = comparison.hashCode();
    }

    public String getKey()
    {
        return key;
    }

    public Object getValue()
    {
        return value;
    }


    public String getComparisonString()
    {
        return comparisonString;
    }

    public int getComparison()
    {
        return comparison;
    }
}
