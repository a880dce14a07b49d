/*
 * Declares per-field handling of incident rule criteria: filling criteria JSON when editing a
 * rule, saving criteria from a request given a field count, and filling a field's value options.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import org.json.JSONObject;

public interface IncidentRuleCriteriaFieldAdapter {
    void getEditRuleCriteria(Long userId, Long ruleId, String criteriaValue, DataObject dataObject, JSONObject criteriaJSON) throws BaseStatusCode;

    boolean saveRuleCriteria(Long userId, Long ruleId, DataObject dataObject, JSONObject requestJSON, int fieldCount) throws BaseStatusCode;

    void fillFieldValueOptions(Long userId, JSONObject fieldJSON) throws BaseStatusCode;
}
