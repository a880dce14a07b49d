/*
 * Matches when the whole actual text fits the expected regular expression, ignoring case.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.jsonmatcher.operator;

import com.calvodex.criteriamatcher.common.operation.Operation;

import org.json.JSONObject;

import java.util.regex.Pattern;

public class Matches implements Operation {
    
    @Override
    public boolean match(Object expectedValue, Object actualValue) {
        // The regex must cover the entire text, so "a.*" matches "Apple" but "pp" does not; the
        // pattern is compiled on each call.
        return actualValue != null && actualValue != JSONObject.NULL && Pattern.compile(expectedValue.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(actualValue.toString().toLowerCase()).matches();
    }
}
