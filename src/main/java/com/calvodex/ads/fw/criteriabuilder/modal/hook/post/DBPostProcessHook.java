/*
 * Post-processing hook that receives an already generated query Criteria with its row and returns
 * the Criteria to use in its place.
 */
package com.calvodex.ads.fw.criteriabuilder.modal.hook.post;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteriaRow;

import org.json.JSONObject;

public interface DBPostProcessHook {
    Criteria getCriteria(ADSCriteriaRow adsCriteria, Criteria generatedCriteria, JSONObject filterableObject) throws Exception;
}
