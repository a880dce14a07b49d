package com.calvodex.criteriamatcher.common.operation;

/**
 * Class representing ">=" operation
 * <br>expectedValue should not be null to avoid {@link NullPointerException} </br>
 *
 */
public class GreaterThanOrEquals extends GreaterThan {
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        // Two numbers are compared by value, so a Double 5.0 and an Integer 5 count as equal.
        Integer numberComparison = compareNumbers(expectedValue, actualValue);
        if (numberComparison != null) {
            return numberComparison >= 0;
        }
        // Otherwise equality is compared on toString forms, so a Double 5.0 against "5" relies on
        // the numeric comparison alone.
        return actualValue != null && (super.match(expectedValue, actualValue) || expectedValue.toString().equals(actualValue.toString()));
    }
}
