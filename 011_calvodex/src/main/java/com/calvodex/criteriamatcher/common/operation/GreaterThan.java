package com.calvodex.criteriamatcher.common.operation;

/**
 * Class representing ">" operation
 * <br>expectedValue should not be null to avoid {@link NullPointerException} </br>
 *
 */
public class GreaterThan implements Operation {
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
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

}
