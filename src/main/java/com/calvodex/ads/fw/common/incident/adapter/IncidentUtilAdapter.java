package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

/**
 * Permission and feature checks for incidents and rules. Implementations may signal a denial by
 * throwing instead of returning false, so callers must handle both.
 */
public interface IncidentUtilAdapter {

    /**
     * Checks whether the user has access to view all incidents
     * @param userID The userId of the connected userId
     * @return Value of permission
     * @throws Exception Throws user exception if permission is not granted
     */
    boolean isAccessGrantedForViewingAllIncidents(Long userID) throws Exception;

    /**
     * Check whether the user has access to my incidents
     * @param userID The userID of the connected user
     * @return Value of permission
     */
     boolean isAccessGrantedForViewingMyIncidents(Long userID) throws Exception;

    /**
     * Checks whether the user has the permission to create incident
     * @param userID The userId of the user
     * @return Value of Permission
     * @throws Exception Throws user exception if permission is not granted
     */
    boolean isAccessGrantedToCreateIncident(Long userID) throws Exception;

    /**
     * Responsible to check the permission for assigning technicians
     * @param userId The userId of the connected user
     * @return Value of permission
     * @throws BaseStatusCode Throws user exception if permission is not granted
     */
    boolean isAccessGrantedForAssigningTechnicians(Long userId) throws BaseStatusCode;

    /**
     * Checks whether the user has permission to view the incident
     * @param userID The userId of the connected user
     * @param annotationId - the annotation identifier
     * @return Value of Permission
     * @throws Exception Throws user exception if permission is not granted
     */
    boolean isAccessGrantedForViewIncident(Long userID, Long annotationId) throws Exception;

    /**
     * Checks the permission for user to edit the incident corresponding to incidentId
     * @param userId The connected userId
     * @param incidentId The incidentId
     * @return Value of permission
     * @throws Exception Throws user exception if permission is not granted
     */
    boolean isAccessGrantedForEditIncident(Long userId, Long incidentId) throws Exception;

    /**
     * Checks whether the the user has permission to delete the incidents
     * @param userId The userId of the connected user
     * @param incidentId The incidentId to delete
     * @return Value of permission
     * @throws Exception Throws user exception if the permission is not granted
     */
    boolean isAccessGrantedToDeleteIncidents(Long userId, Long[] incidentId) throws Exception;

    /**
     * Checks whether the user has the permission to create or edit rules
     * @param userId The userId of the connected user
     * @param ruleId The RuleIds to edit
     * @return Value of permission
     */
    boolean isAccessGrantedToCreateOrEditRule(Long userId, Long... ruleId);

    /**
     * Checks whether the user has permission to delete the rules
     * @param userId The userId of the connected user
     * @param ruleID The ruleIds to delete
     * @return Value of permission
     */
    boolean isAccessGrantedToDeleteRules(Long userId, Long[] ruleID);

    /**
     * Check whether the feature is allowed
     * @param userId The userId of the connected user
     * @return the feature allowed value
     */
    boolean isIncidentFeatureAllowed(Long userId) throws Exception;

    /**
     * Checks whether the action item 'Export Selected' (for incident)  is available in the UI
     * @return whether the export is available
     */
    default boolean isIncidentWorkbenchExportAvailable() {
        return Boolean.TRUE;
    };

}
