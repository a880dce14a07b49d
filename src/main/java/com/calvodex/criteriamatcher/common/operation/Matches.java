/*
 * Regular-expression Operation: the expected value's text is the pattern.
 */
package com.calvodex.criteriamatcher.common.operation;

/**
 * Class representing "Matches with" operation
 *
 *
 */
public class Matches implements Operation {
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        // The whole actual text must match the pattern; a null actual value gives false.
        return actualValue != null && actualValue.toString().matches(expectedValue.toString());
    }
}
