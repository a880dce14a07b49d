/*
 * Operation that matches whenever the actual value is non-null; the expected value is ignored.
 */
package com.calvodex.criteriamatcher.common.operation;

/**
 * Class representing "exists" operation
 *
 */
public class Exists implements Operation {
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        return actualValue != null;
    }
}
