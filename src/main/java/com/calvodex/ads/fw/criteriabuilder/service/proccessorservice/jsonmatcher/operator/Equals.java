/*
 * Compares both values by their string form, ignoring case, so 5 and "5" match; null or JSON null
 * never does.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.jsonmatcher.operator;

import com.calvodex.criteriamatcher.common.operation.Operation;

import org.json.JSONObject;

public class Equals implements Operation {
    
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
         return actualValue != null && actualValue != JSONObject.NULL && expectedValue.toString().equalsIgnoreCase(actualValue.toString());
    }
}
