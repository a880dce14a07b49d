package com.calvodex.criteriamatcher.common.operation;

/**
 * Class representing "<" operation
 * <br>expectedValue should not be null to avoid {@link NullPointerException} </br>
 *
 */
public class LessThan extends GreaterThan {

    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        // Two numbers are compared by value. Otherwise this is "neither equal nor greater". For an
        // expectedValue type other than Long, Integer, Double or String, the parent returns false,
        // so every unequal value counts as less.
        Integer numberComparison = compareNumbers(expectedValue, actualValue);
        if (numberComparison != null) {
            return numberComparison < 0;
        }
        return actualValue != null && (!expectedValue.toString().equals(actualValue.toString()) && !super.match(expectedValue, actualValue));
    }
}
