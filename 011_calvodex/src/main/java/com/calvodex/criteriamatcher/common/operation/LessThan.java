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
        // expectedValue type other than String, the parent returns false, so every unequal value counts as less.
        Integer numberComparison = compareNumbers(expectedValue, actualValue);
        if (numberComparison != null) {
            return numberComparison < 0;
        }
        return actualValue != null && (!expectedValue.toString().equals(actualValue.toString()) && !super.match(expectedValue, actualValue));
    }

    /**
     * Compares the actual number with the expected one by value: negative, 0 or positive; null
     * unless both are numbers.
     */
    static Integer compareNumbers(Object expectedValue, Object actualValue) {
        if (expectedValue instanceof Number && actualValue instanceof Number) {
            Number expected = (Number) expectedValue;
            Number actual = (Number) actualValue;
            if (expected instanceof Double || expected instanceof Float || actual instanceof Double || actual instanceof Float) {
                double a = actual.doubleValue();
                double e = expected.doubleValue();
                return a < e ? -1 : (a == e ? 0 : 1);
            }
            return Long.compare(actual.longValue(), expected.longValue());
        }
        return null;
    }
}
