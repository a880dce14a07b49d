package com.calvodex.ads.fw.common.incident;

import com.adventnet.persistence.DataObject;

import org.json.JSONObject;

/**
 * Bridges the shared ticketing flow to the hosting module, which owns ticket storage, per-user
 * access rules and the auth token.
 */
public interface IncidentManagementTicketDetailsAdapter {

    /**
     * To store the ticket sentback from the ticketing tool
     *
     * @param incidentTicketDetailsJSON the ticket details
     * @param requestBody the integration details
     * @return whether the details are stored in db or occurred errror
     */
    boolean addTicketDetails(JSONObject incidentTicketDetailsJSON, JSONObject requestBody);

    /**
     * update existing ticket details.If the ticket is not alive anywhere else then the whole data must be deleted.
     * @param incidentTicketDetailsJSON the ticket details
     * @return whether the details are updated in db or occurred error
     */
    boolean updateTicketDetails(JSONObject incidentTicketDetailsJSON, JSONObject requestBody);

    /**
     * Method to fetch ticket details.
     * @param entityIdString TICKET_REQUEST_ID
     * @return Ticket Details.
     */
    JSONObject getTicketDetails(String entityIdString);

    /**
     * To fetch the ticket config data object
     */
    DataObject getUserTicketConfigData(Long loggedInUserId) throws Exception;

    /**
     * Returns the value set through setAuthentication, which replaces the credential JSON for
     * OAuth-based tools.
     */
    String getAuthentication();

    /**
     * OAuth2 authentication requires only access token apart from api url, admin for every tool based on OAuth.
     * So in case of OAuth token needs to be inserted in place of credentialJSON since it is used in many places almost
     * everywhere in context of ticketing tools end. This method is used to set the Authentication variable which will be
     * used as authToken.
     * @param authentication
     */
    void setAuthentication(String authentication);

    /**
     * Tells the shared flow whether the access token should be kept in cache between calls.
     */
    boolean getIsAccessTokenNeededToBeInCache();

    /**
     * To check whether user has access to configure ticketing tool. This check is needed because this must be controlled
     * at user level and not only at global level where enable check is done.
     * @param userId
     */
    boolean isAccessGrantedToConfigureTicketingTool(Long userId);

    /**
     * To check whether user has access to view tickets. This check is needed because this must be controlled
     * at user level and not only at global level where enable check is done.
     * @param userId
     */
    boolean isAccessGrantedToViewTickets(Long userId);

    /**
     * To check whether user has access to view tickets. This check is needed because this must be controlled
     * at user level and not only at global level where enable check is done.
     * @param userId
     */
    boolean isAccessGrantedToViewTickets(Long userId, JSONObject additionalFields);

    /**
     * Controls whether default ticket properties are added when a ticket is built.
     */
    boolean getIsDefaultPropertiesNeedsToBeAdded();

    /**
     * Name of the module component using this adapter, kept as mutable state on the
     * implementation.
     */
    String getComponentName();

    void setComponentName(String componentName);

    /**
     * To check whether configured ticketing tool connection is enabled or not
     */
    public Boolean isTicketingToolConnectionEnabled() throws Exception;

    /**
     * To check whether ticketing tool is configured or not
     * @throws Exception
     */
    public Boolean isTicketingToolConfigured() throws Exception;

    /**
     * Whether the user may perform the action: VIEW_TICKETS needs the right to view tickets, any
     * other action (CONFIGURE_TICKETING_TOOLS) the right to configure the ticketing tool.
     */
    default boolean hasAccess(Long userId, String action) {
        if ("VIEW_TICKETS".equals(action)) {
            return isAccessGrantedToViewTickets(userId);
        }
        return isAccessGrantedToConfigureTicketingTool(userId);
    }
}
