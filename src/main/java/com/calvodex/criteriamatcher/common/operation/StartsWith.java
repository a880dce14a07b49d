/*
 * Operation testing whether the actual value's text begins with the expected value's text.
 */
package com.calvodex.criteriamatcher.common.operation;

/**
 * Class representing "Starts With" Operation
 *
 *
 */
public class StartsWith implements Operation {
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        // A null actual value gives false before expectedValue is read.
        return actualValue != null && actualValue.toString().startsWith(expectedValue.toString());
    }
}
