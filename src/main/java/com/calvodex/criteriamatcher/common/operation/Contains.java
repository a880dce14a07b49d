package com.calvodex.criteriamatcher.common.operation;

/**
 * Class used for matching if actualValue of type {@link Object} Contains given expectedValue of type {@link Object}
 * <br>expectedValue should not be null to avoid {@link NullPointerException} </br>
 *
 */
public class Contains implements Operation {
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        // Compares toString forms. For example, 12345 contains "23", and an empty expected string
        // matches any non-null value.
        return actualValue != null && actualValue.toString().contains(expectedValue.toString());
    }
}
