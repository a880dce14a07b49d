/*
 * Matches any present value; only null and JSON null fail, and expectedValue is ignored.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.jsonmatcher.operator;

import com.calvodex.criteriamatcher.common.operation.Operation;

import org.json.JSONObject;

public class Exists implements Operation {
    
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        return actualValue != null && actualValue != JSONObject.NULL;
    }
}
