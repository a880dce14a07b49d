package com.calvodex.ads.fw.common.incident.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Stores and reads the external ticket linked to an incident.
 */
public interface IncidentTicketTabAdapter {

    /**
     * Responsible to save the ticket data in the DB
     *
     * @param incidentData The parameter contains incidentId, ticketId, incidentString, timestamp, doc_id
     */
    String indexTicketDataForIncident(JSONObject incidentData);

    /**
     * Updates the ticket data in the DB
     *
     * @param userId            The connected userId
     * @param ticketData        The ticket data which needs to update in the DB
     * @param ticketDetailsJson The string contains incidentId, ticketId, incidentString, timestamp, resolvedIncidentString
     */
    void updateTicketDataForIncident(Long userId, JSONObject ticketData, String ticketDetailsJson) throws IOException, BaseStatusCode;

    /**
     * Responsible to get the ticket data from the DB
     *
     * @param userID     The connected userId
     * @param incidentId The incident identifier
     * @param docId      The ticket doc identifier
     * @param timeZone   The timeZone of the connected user
     * @param locale     The locale of the connected user
     */
    JSONObject getCreatedTicketDetailsForIncident(Long userID, Long incidentId,  String docId, TimeZone timeZone, Locale locale) throws BaseStatusCode;

    /**
     * Responsible to get the ticket DocId from the DB
     *
     * @param incidentId The incidentId
     */
    String getTicketDocIdForIncident(Long incidentId) throws BaseStatusCode;
}
