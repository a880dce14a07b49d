/*
 * Declares per-user permission checks for incidents and rules. Each check answers whether the
 * given user may view, create, edit, assign or delete, and one answers whether the incident
 * feature is allowed for that user.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

public interface IncidentUtilAdapter {

    public boolean isAccessGrantedForViewingAllIncidents(Long userId) throws Exception;

    public boolean isAccessGrantedForViewingMyIncidents(Long userId) throws Exception;

    public boolean isAccessGrantedToCreateIncident(Long userId) throws Exception;

    /**
     * This check declares only BaseStatusCode, a throwable status type, where the other incident
     * checks declare Exception. The two rule checks below declare no checked exception.
     */
    public boolean isAccessGrantedForAssigningTechnicians(Long userId) throws BaseStatusCode;

    public boolean isAccessGrantedForViewIncident(Long userId, Long incidentId) throws Exception;

    public boolean isAccessGrantedForEditIncident(Long userId, Long incidentId) throws Exception;

    public boolean isAccessGrantedToDeleteIncidents(Long userId, Long[] incidentIds) throws Exception;

    public boolean isAccessGrantedToCreateOrEditRule(Long userId, Long... ruleId);

    public boolean isAccessGrantedToDeleteRules(Long userId, Long[] ruleIds);

    public boolean isIncidentFeatureAllowed(Long userId) throws Exception;
}
