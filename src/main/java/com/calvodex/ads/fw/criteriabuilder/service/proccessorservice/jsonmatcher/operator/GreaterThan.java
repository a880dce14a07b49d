/*
 * Tests whether the actual value is strictly greater than the expected one, comparing in a way
 * chosen by the expected value's type.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.jsonmatcher.operator;

import com.calvodex.criteriamatcher.common.operation.Operation;

import org.json.JSONObject;

public class GreaterThan implements Operation {
    
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        boolean isMatched = Boolean.FALSE;
        if (actualValue == null || actualValue == JSONObject.NULL) {
            return isMatched;
        }
        // An expected value of any other type, such as Integer, falls through every branch and
        // gives false.
        if (expectedValue instanceof Long) {
            // An actual value that does not parse as a whole number gives false.
            try {
                isMatched = Long.parseLong(actualValue.toString()) > Long.parseLong(expectedValue.toString());
            } catch (NumberFormatException e) {
                isMatched = Boolean.FALSE;
            }
        } else if (expectedValue instanceof Double) {
            try {
                // Both sides parse as doubles, so expected 2.5 and actual "3" match.
                isMatched = Double.parseDouble(actualValue.toString()) > Double.parseDouble(expectedValue.toString());
            } catch (NumberFormatException e) {
                isMatched = Boolean.FALSE;
            }
        } else if (expectedValue instanceof String) {
            // Strings compare lexically without case, so actual "b" beats expected "a".
            isMatched = actualValue.toString().toLowerCase().compareToIgnoreCase(expectedValue.toString().toLowerCase()) > 0;
        }
        return isMatched;
    }
}
