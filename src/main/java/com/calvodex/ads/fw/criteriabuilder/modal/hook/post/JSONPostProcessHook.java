/*
 * Post-processing hook that receives an already generated criteriamatcher Criteria with its row
 * and returns the Criteria to use in its place.
 */
package com.calvodex.ads.fw.criteriabuilder.modal.hook.post;

import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteriaRow;
import com.calvodex.criteriamatcher.core.data.Criteria;

import org.json.JSONObject;

public interface JSONPostProcessHook {
    Criteria getCriteria(ADSCriteriaRow adsCriteria, Criteria generatedCriteria, JSONObject filterableObject) throws Exception;
}
