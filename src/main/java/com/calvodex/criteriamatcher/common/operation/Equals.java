package com.calvodex.criteriamatcher.common.operation;

/**
 * Class representing "Equal" operation
 * <br>expectedValue should not be null to avoid {@link NullPointerException} </br>
 *
 */
public class Equals implements Operation {

    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        // Compares toString forms, so the Long 5 equals the String "5" but not the Double 5.0.
        return actualValue != null && expectedValue.toString().equals(actualValue.toString());

    }
}
