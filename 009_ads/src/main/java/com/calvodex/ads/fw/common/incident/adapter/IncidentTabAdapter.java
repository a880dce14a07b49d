/*
 * Declares the incident-tab operations an implementation supplies: recording an activity entry,
 * removing tab data for a set of incidents, creating an incident from a rule, and building tab
 * data for an incident not yet saved.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public interface IncidentTabAdapter {

    JSONObject saveActivityData(Long incidentId, Long createdTime, String comments, Long createdBy, String incidentNotes, String type) throws BaseStatusCode;

    void deleteIncidents(Long[] incidentIds) throws BaseStatusCode;

    <T> void createIncidentFromRule(final Long createdBy, final Long ruleId, final long createdKey, T t, final Locale locale);

    /**
     * Database read failures surface as DataAccessException, and other failures as BaseStatusCode.
     */
    JSONObject getUnsavedIncidentTabData(Long incidentId, JSONObject requestJSON, TimeZone timeZone, Locale locale) throws DataAccessException, BaseStatusCode ;
}
