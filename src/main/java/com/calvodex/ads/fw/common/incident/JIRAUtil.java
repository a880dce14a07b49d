/*
 * Helpers for a ticketing tool where a status change goes through workflow transitions. A status
 * update first fetches the available transitions, picks the one whose target status name matches,
 * and posts its ID. A severity update posts a priority body directly, and after either update
 * succeeds the ticket is fetched again and returned. Endpoints, body templates, authentication and
 * timeouts all come from the IncidentManagementInterface implementation. Other helpers trim the
 * tool's timestamps and build the default-property list, and errors are logged and turned into
 * null or error results rather than thrown.
 */
package com.calvodex.ads.fw.common.incident;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class JIRAUtil implements IncidentManagementConstants{

    private static final Logger LOGGER = Logger.getLogger(JIRAUtil.class.getName());


    /**
     * Returns the id of the first transition whose to.name equals updateValue, ignoring case, or
     * null when none matches. Example: [{id:"11",to:{name:"Done"}}] with updateValue "done" gives
     * "11". A transition without a to object throws, and so does a null updateValue.
     */
    public static String getTransitionIDFromObjForJIRA(JSONObject responseJson, String updateValue) {

        JSONArray transitionsArr = responseJson.getJSONArray("transitions");
        String transitionID = null;

        for (int transitionObj = 0; transitionObj < transitionsArr.length(); transitionObj++) {
            JSONObject tempObj = transitionsArr.getJSONObject(transitionObj);
            JSONObject tempObj2 = tempObj.getJSONObject("to");

            if (updateValue.equalsIgnoreCase(tempObj2.optString("name", ""))) {
                transitionID = tempObj.getString("id");
                break;
            }
        }
        return transitionID;
    }
    /**
     * Every T becomes a space. Everything from the first dot is cut only when the string also
     * contains a plus sign, so a value with a minus offset keeps its fraction and offset. A null
     * input throws.
     */
    public static String convertJIRATimeToNormalTime(String jiraTime){

        if(jiraTime.contains("T")){
            jiraTime = jiraTime.replace("T"," ");
        }

        if(jiraTime.contains(".") && jiraTime.contains("+")){
            jiraTime = jiraTime.substring(0,jiraTime.indexOf("."));
        }

        return jiraTime;
    }

    /**
     * Returns the parsed response body on success. It returns null when the call reports failure,
     * the body is not a JSON object, or any exception occurs.
     */
    public static JSONObject getPropertyData(IncidentManagementInterface managerImpl, String endPoint){

        JSONObject responseJson= null;
        try {
            IncidentTicketResponse response = TicketingToolsAPIHandlingUtil.getData(managerImpl, endPoint);
            String data = response.getResponse();
            if (response.getStatus()) {
                responseJson = new JSONObject(data);
            }
            else{
                LOGGER.log(Level.SEVERE, "JIRA Transition Details Fetch failed... Response : {0}", data);
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in JIRAUtil.getPropertyData method: ", e);
        }

        return responseJson;
    }

    /**
     * core util to handle post API to update ticket properties
     * @param transitionAPI : will be used only to update jira status which required to get transition ID
     */

    public static JSONObject updateTicket(IncidentManagementInterface managerImpl, String ticketID, String updateProperty, String valueToBeUpdated, String transitionAPI){
        JSONObject ticketResponse= null;
        IncidentTicketResponse response=null;
        try {
            // Only STATUS and SEVERITY are handled; any other key leaves response null and is
            // logged as a failed update. A null key throws inside the try, so the method returns
            // null.
            switch (updateProperty) {
                case "STATUS":
                    response = updateTicketStatus(managerImpl,ticketID,valueToBeUpdated,transitionAPI);
                    break;
                case "SEVERITY":
                    // The $PRIORITY placeholder in the implementation's template is replaced by
                    // the tool value and sent as a UTF-8 body.
                    StringEntity updateBodyEntity = new StringEntity(managerImpl.getPriorityUpdateBody().replace("$PRIORITY", valueToBeUpdated), "UTF-8");
                    response = TicketingToolsAPIHandlingUtil.updateData(managerImpl, updateBodyEntity,managerImpl.getUpdatePriorityAPI(ticketID));
                    break;
                default:
                    break;
            }
            if (response != null && response.getStatus()) {
                LOGGER.log(Level.FINE, "Ticket property has been updated successfully");
                // On success the ticket is read back, so callers get its current state rather than
                // the raw update response.
                ticketResponse =  managerImpl.getTicket(managerImpl,ticketID,0);
            }
            else{
                LOGGER.log(Level.SEVERE, "Ticket property update failed... Response : {0}", response != null ? response.getResponse() : null);
            }

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred in JIRAUtil.updateTicket method: ", e);
        }

        return ticketResponse;
    }

    /**
     * core util to handle status update
     * @param transitionAPI : used to find the transition ID for the new status
     */

    public static IncidentTicketResponse updateTicketStatus(IncidentManagementInterface managerImpl, String ticketID, String valueToBeUpdated, String transitionAPI) {
        IncidentTicketResponse response=null;
        try {
            // A null transitions fetch or no matching transition leaves response null, which
            // updateTicket then logs as a failure.
            JSONObject transitionObj = getPropertyData(managerImpl, transitionAPI);
            String transitionID = transitionObj != null ? getTransitionIDFromObjForJIRA(transitionObj, valueToBeUpdated) : null;

            if (transitionID != null) {
                URL url = TicketingToolsAPIHandlingUtil.buildURL(managerImpl, managerImpl.getUpdateStatusAPI(ticketID));
                // $STATUS takes the transition ID, not the status name, because the status change
                // is requested as a transition.
                StringEntity bodyEntity = new StringEntity(managerImpl.getStatusUpdateBody().replace("$STATUS", transitionID), "UTF-8");
                response = TicketingToolsAPIHandlingUtil.executePostMethod(url,managerImpl.getRequestTimeOut(), bodyEntity, managerImpl.getContentType(),managerImpl.getAuthHeader(),managerImpl.getAuthentication(),0, "TOOL_NAME");
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in JIRAUtil.updateTicketStatus : ", e);
        }
        return response;
    }

    /**
     * Builds one entry per property, in the map's iteration order, holding its parsed values, a
     * localized field label and the saved selections. The selections are read from the keys
     * name_selected_server_value and name_selected_client_value. The first failed property stops
     * processing and returns only an error. After an exception, the result may lack
     * DEFAULT_PROPERTIES.
     */
    public static JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String,IncidentTicketResponse> properties, JSONObject selectedDefaultProperties) {
        JSONObject responseObj = new JSONObject();
        JSONArray defaultProperties = new JSONArray();
        ADSResourceBundle rb = TicketingToolsHandlerUtils.getResourceBundle();

        try {
            for (Map.Entry<String, IncidentTicketResponse> property : properties.entrySet()) {
                String propertyName = property.getKey();
                IncidentTicketResponse response = property.getValue();
                String data = response.getResponse();

                if (response.getStatus()) {
                    JSONArray parsedPropertyList = TicketingToolsHandlerUtils.parseDefaultPropertyList(new JSONArray(data));
                    JSONObject obj = new JSONObject().put("values", parsedPropertyList);
                    obj.put("key",propertyName);
                    obj.put("selected_server_value",selectedDefaultProperties.optString(propertyName+"_selected_server_value",null));
                    obj.put("selected_client_value",selectedDefaultProperties.optString(propertyName+"_selected_client_value",null));
                    // FIELDS maps the property name to a resource key; an unknown name makes this
                    // throw, which the catch below logs.
                    obj.put("field", rb.getString(IncidentManagementUtil.FIELDS.getString(propertyName)));
                    defaultProperties.put(obj);
                } else {
                    LOGGER.log(Level.SEVERE, "JIRA {0} List Fetch failed....{1} Call Response : {2}", new Object[]{propertyName, propertyName, data});
                    responseObj.put("error", managerImpl.getErrorMessage(data, response.getStatusCode(), response.getContentType()));
                    return responseObj;
                }
            }
            responseObj.put("DEFAULT_PROPERTIES", defaultProperties);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred in JIRAUtil.processDefaultPropertiesResponse : ", ex);
        }
        return responseObj;
    }
}
