/*
 * Post-processing hook that receives an already generated string-format Criteria with its
 * ElegantCriteriaRow and returns the Criteria to use in its place.
 */
package com.calvodex.ads.fw.criteriabuilder.modal.hook.post;

import com.calvodex.ads.fw.criteriabuilder.modal.ElegantCriteriaRow;
import com.calvodex.ads.fw.criteriabuilder.modal.stringformat.Criteria;

import org.json.JSONObject;

public interface StringPostProcessHook {
    Criteria getCriteria(ElegantCriteriaRow criteriaGroup, Criteria generatedCriteria, JSONObject filterableObject) throws Exception;
}
