/*
 * Matches a value against an inclusive range of whole numbers.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.jsonmatcher.operator;

import com.calvodex.criteriamatcher.common.operation.Operation;

import org.json.JSONObject;

public class Between implements Operation {
    
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        if (actualValue == null || actualValue == JSONObject.NULL) {
            return false;
        }
        // expectedValue must be an Object array of exactly two bounds. With [10, 20], the value 20
        // matches, while "15.5" fails to parse and gives false.
        Object[] array = (Object[]) expectedValue;
        if (array.length != 2) {
            return false;
        }
        try {
            long value1 = Long.parseLong(array[0].toString());
            long value2 = Long.parseLong(array[1].toString());
            long value = Long.parseLong(actualValue.toString());
            return value >= value1 && value <= value2;
        } catch(Exception e) {
            return Boolean.FALSE;
        }
    }
}
