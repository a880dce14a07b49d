package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.jsonmatcher.operator;

import org.json.JSONObject;

/**
 * Matches when the values differ ignoring case and the inherited greater-than test fails; null or
 * JSON null never matches.
 */
public class LessThan extends com.calvodex.criteriamatcher.common.operation.GreaterThan {
    
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        return actualValue != null && actualValue != JSONObject.NULL && !expectedValue.toString().equalsIgnoreCase(actualValue.toString()) && !super.match(expectedValue, actualValue);
    }
}
