package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter that fetches stored participant values and formats them for the UI.
 */
public interface IncidentParticipantAdapter {

    /**
     * Gets the configured values available for the data stored in the data store
     * @param annotationId The annotation identifier
     * @param projections The keys of the stored document
     * @param collectionName The collection name
     * @return Value of the projections in the DB
     */
    Object getValuesFromDataStore(Long annotationId, JSONArray projections, String collectionName);

    /**
     * Responsible to format the data that can be displayed on the UI
     * @param annotationId The annotation identifier
     * @param locale The locale details of connected user
     * @param fieldKey Resolved Key to display on the UI
     * @param value Value of corresponding resolved key
     * @param formData The formData is the original request data send from UI, the formData is available to fetch additional values,
     *                 which are required to process the data
     * @param formatData Incident data to format
     * @param dbData Previously fetched data
     * @return The formatted data, can be string or json object
     */
    Object formatParticipantData(Long annotationId, Locale locale, String fieldKey, Object value, JSONObject formData, JSONObject formatData, Object dbData) throws BaseStatusCode;

}
