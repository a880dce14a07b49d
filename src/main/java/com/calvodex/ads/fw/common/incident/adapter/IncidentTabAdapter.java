/*
 * Declares the incident tab operations: deleting tab data for a set of incidents, building unsaved
 * tab data and remediation data, saving an activity entry, and creating an incident from a rule.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public interface IncidentTabAdapter {

    public void deleteIncidents(final Long[] incidentIds) throws BaseStatusCode;

    public JSONObject getUnsavedIncidentTabData(final Long userId, final JSONObject selectedData, final TimeZone userTimeZone, final Locale locale) throws DataAccessException, BaseStatusCode;

    public JSONObject getRemediationData(final JSONObject requestJSON, final Locale locale) throws BaseStatusCode;

    public JSONObject saveActivityData(Long userId, Long incidentId, String activitySource, Long incidentInternalId, String isSiteConnected, String activityText) throws BaseStatusCode;

    /**
     * This method is generic in the alarm data type T, so each implementation decides what alarm
     * object it accepts. It returns nothing and declares no checked exception.
     */
    public <T> void createIncidentFromRule(Long propertyId, Long ruleId, long userId, T alarmData, Locale locale);
}
