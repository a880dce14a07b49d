package com.calvodex.criteriamatcher.common.operation;

/**
 * Class representing ">" operation
 * <br>expectedValue should not be null to avoid {@link NullPointerException} </br>
 *
 */
public class GreaterThan implements Operation {
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        // Two numbers are compared by value.
        Integer numberComparison = compareNumbers(expectedValue, actualValue);
        if (numberComparison != null) {
            return numberComparison > 0;
        }
        Boolean isMatched = Boolean.FALSE;
        if (actualValue != null) {
            // The type of expectedValue selects the comparison. For example, a Long 10 against "9"
            // parses both sides and gives 9 > 10, which is false.
            if (expectedValue instanceof Long || expectedValue instanceof Integer) {
                // A non-numeric actual value throws NumberFormatException rather than returning
                // false.
                isMatched = Long.parseLong(actualValue.toString()) > Long.parseLong(expectedValue.toString());
            } else if (expectedValue instanceof Double) {
                isMatched = Double.parseDouble(actualValue.toString()) > Double.parseDouble(expectedValue.toString());
            } else if (expectedValue instanceof String) {
                // Ordering here is lexicographic and ignores case, so "b" is greater than "A".
                isMatched = actualValue.toString().compareToIgnoreCase(expectedValue.toString()) > 0;
            }
        }
        return isMatched;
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
