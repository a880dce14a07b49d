/*
 * Declares the contract a ticket-system integration fulfils: adding, updating and fetching ticket
 * details as JSON, and loading a customer's ticket configuration as a DataObject. It also holds an
 * encoded authentication string and answers per-user access checks for operations.
 */
package com.calvodex.ads.fw.common.incident;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

public interface IncidentManagementTicketDetailsAdapter {

    boolean addTicketDetails(final JSONObject ticketDetails, final JSONObject json);

    boolean updateTicketDetails(final JSONObject ticketDetails, final JSONObject json);

    JSONObject getTicketDetails(final String ticketId);

    DataObject getUserTicketConfigData(final Long customerId) throws Exception;

    String getAuthentication();

    void setAuthentication(final String encodedAuthentication);

    boolean getIsAccessTokenNeededToBeInCache();

    boolean hasAccessforDefaultAction(final Long userId);

    boolean hasAccess(final Long userId, final String operation);
}
