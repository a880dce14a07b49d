/*
 * Declares how to fetch an incident's stored column values from a named table and format them, by
 * participant type and locale, into a tab JSON object.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IncidentParticipantAdapter {

    Object getValuesFromDataStore(Long incidentId, JSONArray columnValuesArray, String tableName);

    void formatParticipantData(Long userId, Locale locale, String participantType, Object data, JSONObject requestJSON, JSONObject tabJSON, Object customizeData) throws BaseStatusCode;
}
