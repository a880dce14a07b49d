/*
 * Holds one rule parameter as a name, a string value and an integer comparator code, all
 * replaceable by setters.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.data;

public class ComplianceRuleParamData
{
    String paramName;
    String paramValue;
    /**
     * Kept as the raw int read from the mapping row's COMPARATOR column.
     */
    int comparator;

    public ComplianceRuleParamData(String paramName, String paramValue, int comparator)
    {
        this.paramName = paramName;
        this.paramValue = paramValue;
        this.comparator = comparator;
    }

    public String getParamValue()
    {
        return paramValue;
    }

    public void setParamValue(String paramValue)
    {
        this.paramValue = paramValue;
    }

    public int getComparator()
    {
        return comparator;
    }

    public void setComparator(int comparator)
    {
        this.comparator = comparator;
    }

    public String getParamName()
    {
        return paramName;
    }

    public void setParamName(String paramName)
    {
        this.paramName = paramName;
    }
}
