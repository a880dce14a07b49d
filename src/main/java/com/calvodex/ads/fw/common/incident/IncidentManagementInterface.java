/*
 * Defines what each ticketing-tool class named in an IMPL_CLASS column must provide. That covers
 * reading and storing its configuration, creating, fetching and updating tickets, and turning tool
 * responses and errors into JSON. It also covers the endpoint, authentication and body details
 * used to build HTTP requests. The handler creates implementations with Class.newInstance, so each
 * needs an accessible no-argument constructor. It also reaches testAuthentication and
 * testConnection by reflection, though this interface does not declare them.
 */
package com.calvodex.ads.fw.common.incident;

import com.adventnet.persistence.DataObject;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public interface IncidentManagementInterface {
    public void extractFields(JSONObject requestJson);

    public JSONObject getConfigDetails() throws Exception;

    public void setConfigDetails(DataObject obj);

    public void handlePostSuccessfulConfiguration(JSONObject requestJson);

    /**
     * Ticket operations take an IncidentManagementInterface argument besides the receiver;
     * createTicket returns an IncidentTicketResponse while the others return JSON.
     */
    public IncidentTicketResponse createTicket(IncidentManagementInterface incidentO, int subEntity, boolean isCorePlatForm) throws Exception;

    public JSONObject getTicket(IncidentManagementInterface incidentO, String ticketId, int type) throws Exception;

    public JSONObject updateTicket(IncidentManagementInterface incidentO, String dcToken, String ticketId, String resolvedKeyTitle) ;

    public JSONObject processDefaultPropertiesResponse(IncidentManagementInterface incidentO, Map<String, IncidentTicketResponse> responseObj, JSONObject respObject);

    public JSONObject processResponse(IncidentManagementInterface incidentO, String response, Boolean isCreateOp) throws Exception;

    public JSONObject processErrorResponse(String source, int statusCode, String errorResponse) throws Exception;

    public String getErrorMessage(String source, int statusCode, String errorResponse);

    public String getProtocol();
    public String getHost();
    public String getDomain();
    public int getPort();
    public String getTicketCreationMethod();
    public String getTicketFetchingMethod();
    public String getCreateTicketAPI();
    public String getFetchTicketAPI(String ticketId);
    public String getCommentAPI(String ticketId);
    public Map<String, String> getDefaultPropertiesAPI();
    public String getUpdateStatusAPI(String ticketId);
    public String getUpdatePriorityAPI(String ticketId);
    public String getAuthHeader();
    public String getContentType();
    /**
     * Request bodies are returned as Apache HttpClient StringEntity objects that can be attached
     * directly to a request.
     */
    public StringEntity getURLEncodedBody(String ticketId);
    public int  getRequestTimeOut();
    public boolean getIsDBValuesSet();
    public boolean getIsBasicAuth();
    public String getMacrosSubject();
    public String getMacrosMessage();
    StringEntity getBodyEntityToCreateTicket();

    String getAuthentication() throws Exception;


    String getToolName();


     String getCommentBody();

    public String getAddCommentRequestMethod();

    public String getPriorityUpdateBody();

    public String getStatusUpdateBody();

    public Map<String, Object> getRowMap();

    public void setUserPreferenceProperties(Long userId, TimeZone timeZone, Locale locale);

    public void setAndCheckPreviousOAuthConfig() throws Exception;

    public void setTicketSubjectAndMessage(String subject, String message,String resolvedKeyTitle, JSONObject additionalTicketData);

    public void setAdapterClassObj(IncidentManagementTicketDetailsAdapter adapter);

    public void setIsResolvedKeysNeeded(boolean resolvedKeysNeed);

    public void setIsMessageNeedsToBeResolved(Boolean isMsgNeedResolved);

    /**
     * This flag is a nullable Boolean, unlike the plain boolean getters, so implementations may
     * return null and callers must handle it before unboxing.
     */
    public Boolean getIsMessageNeedsToBeResolved();

}
