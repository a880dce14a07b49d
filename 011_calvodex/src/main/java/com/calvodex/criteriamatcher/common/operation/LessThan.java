package com.calvodex.criteriamatcher.common.operation;

/**
 * Class representing "<" operation
 * <br>expectedValue should not be null to avoid {@link NullPointerException} </br>
 *
 */
public class LessThan extends GreaterThan {

    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        // This is "neither equal nor greater". For an expectedValue type other than Long, Double
        // or String, the parent returns false, so every unequal value counts as less.
        return actualValue != null && (!expectedValue.toString().equals(actualValue.toString()) && !super.match(expectedValue, actualValue));
    }
}
