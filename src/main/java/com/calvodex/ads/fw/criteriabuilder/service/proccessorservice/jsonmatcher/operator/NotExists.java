/*
 * Matches only when the value is null or JSON null; expectedValue is ignored.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.jsonmatcher.operator;

import com.calvodex.criteriamatcher.common.operation.Operation;

import org.json.JSONObject;

public class NotExists implements Operation {
    
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        return actualValue == null || actualValue == JSONObject.NULL;
    }
}
