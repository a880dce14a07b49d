/*
 * Custom hook that builds a criteriamatcher Criteria, rather than a query Criteria, from one
 * ADSCriteriaRow and the filterable JSON object.
 */
package com.calvodex.ads.fw.criteriabuilder.modal.hook.custom;

import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteriaRow;
import com.calvodex.criteriamatcher.core.data.Criteria;

import org.json.JSONObject;

public interface JSONProcessHook {
    Criteria getCriteria(ADSCriteriaRow adsCriteria, JSONObject filterableObject) throws Exception;
}
