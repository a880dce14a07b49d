/*
 * Declares the permission checks for incidents and incident rules, keyed by the acting user and,
 * where relevant, by incident or rule ids. IncidentDetailsAPI.saveNewIncident reaches it through
 * IncidentAdapterFactory.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

public interface IncidentUtilAdapter {
    boolean isAccessGrantedForViewingAllIncidents(Long userId) throws Exception;
    boolean isAccessGrantedToCreateIncident(Long userId) throws Exception;
    boolean isAccessGrantedForAssigningTechnicians(Long userId) throws BaseStatusCode;
    boolean isAccessGrantedForViewIncident(Long userId, Long incidentId) throws Exception;
    boolean isAccessGrantedForEditIncident(Long userId, Long incidentId) throws Exception;
    boolean isAccessGrantedToDeleteIncidents(Long userId, Long[] incidentIds) throws Exception;
    /**
     * The varargs rule id lets a call pass no id at all.
     */
    boolean isAccessGrantedToCreateOrEditRule(Long userId, Long... incidentRuleId);
    boolean isAccessGrantedToDeleteRules(Long userId, Long[] ruleIds);
}
