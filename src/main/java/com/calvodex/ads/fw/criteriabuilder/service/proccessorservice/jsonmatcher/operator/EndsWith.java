/*
 * Matches when the actual text ends with the expected text, ignoring case; null or JSON null never
 * matches.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.jsonmatcher.operator;

import com.calvodex.criteriamatcher.common.operation.Operation;

import org.json.JSONObject;

public class EndsWith implements Operation {
    
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        return actualValue != null && actualValue != JSONObject.NULL && actualValue.toString().toLowerCase().endsWith(expectedValue.toString().toLowerCase());
    }
}
