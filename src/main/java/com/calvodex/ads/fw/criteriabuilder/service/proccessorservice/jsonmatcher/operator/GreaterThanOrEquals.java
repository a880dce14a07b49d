package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.jsonmatcher.operator;

import org.json.JSONObject;

/**
 * Matches when the inherited greater-than test passes or both values have equal string forms
 * ignoring case.
 */
public class GreaterThanOrEquals extends com.calvodex.criteriamatcher.common.operation.GreaterThan {
    
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        return actualValue != null && actualValue != JSONObject.NULL && (super.match(expectedValue, actualValue) || expectedValue.toString().equalsIgnoreCase(actualValue.toString()));
    }
}
