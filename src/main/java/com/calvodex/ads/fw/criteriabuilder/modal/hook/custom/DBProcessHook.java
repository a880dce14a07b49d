/*
 * Custom hook that builds an adventnet query Criteria from one ADSCriteriaRow and the filterable
 * JSON object.
 */
package com.calvodex.ads.fw.criteriabuilder.modal.hook.custom;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteriaRow;

import org.json.JSONObject;

public interface DBProcessHook {
    Criteria getCriteria(ADSCriteriaRow adsCriteria, JSONObject filterableObject) throws Exception;
}
