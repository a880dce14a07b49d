/*
 * Operation that matches only when the actual value is null; the expected value is ignored.
 */
package com.calvodex.criteriamatcher.common.operation;

/**
 * Class representing not exists operation
 *
 */
public class NotExists implements Operation {
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        return actualValue == null;
    }
}
