/*
 * Describes one condition of an incident rule, made of a field, a numeric condition code and one
 * or several values, and leaves matching to subclasses.
 */
package com.calvodex.ads.fw.common.incident.rule;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class IncidentRuleCriteria<T> implements Serializable {

    private String criteriaField = null;
    /**
     * The condition defaults to 1, and the single value and the value list start as null; nothing
     * here decides which of them a subclass reads.
     */
    private Integer criteriaCondition = 1;
    private ArrayList<String> criteriaValues = null;
    private String criteriaValue = null;

    public void setCriteriaField(String field) {
        this.criteriaField = field;
    }

    public void setCriteriaCondition(Integer condition) {
        this.criteriaCondition = condition;
    }

    public void setCriteriaValues(ArrayList<String> values) {
        this.criteriaValues = values;
    }

    public void setCriteriaValue(String value) {
        this.criteriaValue = value;
    }

    public String getCriteriaField() {
        return criteriaField;
    }

    public Integer getCriteriaCondition() {
        return criteriaCondition;
    }

    public ArrayList<String> getCriteriaValues() {
        return criteriaValues;
    }

    public String getCriteriaValue() {
        return criteriaValue;
    }

    public abstract boolean check(T objectToBeMatchedWithCriteria);
}
