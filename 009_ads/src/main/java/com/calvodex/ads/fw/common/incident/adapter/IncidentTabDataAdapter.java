/*
 * Declares a keyed read and write contract for incident tab data. dataName selects what to handle,
 * values travel as untyped Object, and failures are BaseStatusCode.
 */
package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public interface IncidentTabDataAdapter {
    Object getData(String dataName, Long incidentId, Long userId, Locale locale, TimeZone timeZone, JSONObject requestJSON) throws BaseStatusCode;

    Object saveData(String dataName, Long userId, Long createdBy, TimeZone timeZone, Locale locale, Long triggerTime, JSONObject requestJSON, Object data) throws BaseStatusCode;
}
