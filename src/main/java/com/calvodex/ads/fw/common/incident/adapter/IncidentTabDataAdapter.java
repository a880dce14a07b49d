package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Tab-level read and write operations for an incident, selected by tabName.
 */
public interface IncidentTabDataAdapter {

    /**
     * Gets the incident tab data
     *
     * @param tabName    The name of tab
     * @param userId     The connected userId
     * @param incidentId The incidentId
     * @param locale     Locale of the connected user
     * @param timeZone   Time zone of the connected user
     * @param tabData    Form data which is used to fetch additional details
     * @return the tab data and PFR details
     * @throws BaseStatusCode Throws user exception
     */
    Object getData(String tabName, Long userId, Long incidentId, Locale locale, TimeZone timeZone, JSONObject tabData) throws BaseStatusCode;

    /**
     * Responsible to save the incident tab data
     *
     * @param tabName    The name of tab
     * @param userId     The connected userId
     * @param incidentId The corresponding incidentId
     * @param timeZone   Time zone of the connected user
     * @param locale     Locale of the connected user
     * @param accountId  Used for audit
     * @param extraData  Extra Data object
     * @param data       The tab data
     * @return success status and message to display
     * @throws BaseStatusCode User exception code
     */
    Object saveData(String tabName, Long userId, Long incidentId, TimeZone timeZone, Locale locale, Long accountId, JSONObject extraData, Object data) throws BaseStatusCode;


    /**
     * Adds additional details to the incident tab data which can be used by UI for displaying different types of additional tabs
     * @param tabName The name of tab
     * @param incidentTabData The incident tab data
     */
    default void getAdditionalDetails(String tabName, JSONObject incidentTabData) {}

}
