package com.calvodex.criteriamatcher.common.operation;

/**
 * Class representing "Ends with" operation
 * <br>expectedValue should not be null to avoid {@link NullPointerException} </br>
 *
 */
public class EndsWith implements Operation {
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        // Compares toString forms, so a number value such as 1.50 matches the suffix "50".
        return actualValue != null && actualValue.toString().endsWith(expectedValue.toString());
    }
}
