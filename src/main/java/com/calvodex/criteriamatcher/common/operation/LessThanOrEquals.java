package com.calvodex.criteriamatcher.common.operation;

/**
 * Class representing "<=" operation
 * <br>expectedValue should not be null to avoid {@link NullPointerException} </br>
 *
 */
public class LessThanOrEquals extends LessThan {
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        // Two numbers are compared by value, so a Double 5.0 and an Integer 5 count as equal.
        Integer numberComparison = compareNumbers(expectedValue, actualValue);
        if (numberComparison != null) {
            return numberComparison <= 0;
        }
        // Adds textual equality to LessThan, which excludes equal values.
        return actualValue != null && (super.match(expectedValue, actualValue) || expectedValue.toString().equals(actualValue.toString()));
    }
}
