/*
 * Converts an ADSCriteria, resolved through a field registry, into a database Criteria, a string,
 * or a criteria-matcher Criteria. The two applyCriteria overloads use the matcher form to filter
 * an array of JSON objects or to test a single object.
 */
package com.calvodex.ads.fw.criteriabuilder.service.proccessorservice;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.criteriabuilder.modal.ADSCriteria;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CriteriaProcessorService {
    Criteria getDBCriteria(ADSCriteria adsCriteria, JSONObject fieldRegistry) throws Exception;

    JSONArray applyCriteria(ADSCriteria criteria, JSONArray objects, JSONObject fieldRegistry) throws Exception;

    Boolean applyCriteria(ADSCriteria criteria, JSONObject object, JSONObject fieldRegistry) throws Exception;

    /**
     * Returns the matcher library's Criteria type, which is distinct from the database Criteria
     * imported above, hence the full name.
     */
    com.calvodex.criteriamatcher.core.data.Criteria getJSONCriteria(ADSCriteria adsCriteria, final JSONObject fieldRegistry) throws Exception;

    String getCriteriaString(ADSCriteria adsCriteria, JSONObject fieldRegistry) throws Exception;
}
