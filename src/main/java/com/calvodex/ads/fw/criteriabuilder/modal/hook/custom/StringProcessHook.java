/*
 * Custom hook that builds the string-format Criteria tree from an ElegantCriteriaRow and the
 * filterable JSON object.
 */
package com.calvodex.ads.fw.criteriabuilder.modal.hook.custom;

import com.calvodex.ads.fw.criteriabuilder.modal.ElegantCriteriaRow;
import com.calvodex.ads.fw.criteriabuilder.modal.stringformat.Criteria;

import org.json.JSONObject;

public interface StringProcessHook {
    Criteria getCriteria(ElegantCriteriaRow adsCriteria, JSONObject filterableObject) throws Exception;
}
