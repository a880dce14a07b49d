/*
 * Helpers for the service desk ticketing integration. They turn the tool's error JSON into
 * messages that are either localized or kept as delimited key strings. They derive a data-center
 * code from a server name and map that code to the service host and the authentication host. They
 * also wrap a request body as a URL-encoded form and merge a batch of fetched default-property
 * lists into one JSON reply. All methods are static and share only the logger and the delimiter.
 */
package com.calvodex.ads.fw.common.incident;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceDeskPlusUtil implements IncidentManagementConstants {

    private static final Logger LOGGER = Logger.getLogger(ServiceDeskPlusUtil.class.getName());
    /**
     * Separates the message key and its arguments when a message is returned unresolved, so the
     * parts can be split apart later.
     */
    public static String delimiter = "^&*@#";
    /**
     * Reads the "fields" array from the error and joins it with commas. The JSONArray join quotes
     * each string, so the quotes are then stripped: ["subject","group"] becomes subject,group. The
     * Boolean flag is unboxed, so it must not be null.
     */
    public static String getSDPMandatoryErrorMessage(JSONObject messageObj,String templateName,String toolName,Boolean isMessageNeedsToBeResolved) {
        JSONArray missingFields = messageObj.optJSONArray("fields");
        if(missingFields != null){
            String fields = missingFields.join(",");
            fields = fields.replaceAll("\"","");
            if(isMessageNeedsToBeResolved)
            {
                ADSResourceBundle rb = TicketingToolsHandlerUtils.getResourceBundle(UserHandler.getUserId());
                // The tool name is also used as a bundle key, so it too is shown in the user's
                // language.
                return MessageFormat.format(rb.getString(IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.SDP_MANDATORYFIELD_MESSAGE.getMessage()),fields,templateName,rb.getString(toolName));
            }
            // The parts follow the same order as the format arguments above: key, fields, template
            // name, tool name.
            return IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.SDP_MANDATORYFIELD_MESSAGE.getMessage()+delimiter+fields+delimiter+templateName+delimiter+toolName;
        }
        // An error with no "fields" array yields an empty string, not null.
        return "";
    }
    /**
     * Gives the template error message only when the error's "field" is "template". optString
     * returns "" for a missing key, so any other error yields an empty string.
     */
    public static String getRequestTemplateErrorMessage(JSONObject messageObj,Boolean isMessageNeedsToBeResolved) {
        String fieldName = messageObj.optString("field");
        if(fieldName != null && fieldName.equals("template")){
            if(isMessageNeedsToBeResolved)
            {
                ADSResourceBundle rb =  TicketingToolsHandlerUtils.getResourceBundle(UserHandler.getUserId());
                return rb.getString(IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.SDP_TEMPLATE_ERROR_MESSAGE.getMessage());
            }
            return IncidentManagementStatus.IncidentManagementClientStatus.ToolRelatedStatus.SDP_TEMPLATE_ERROR_MESSAGE.getMessage();

        }
        return "";
    }

    /**
     * Takes the text after the last dot as the data center, with "com" meaning "US":
     * "x.calvodex.eu" gives "EU". With no dot the whole name is upper-cased.
     */
    public static String getSDPODDataCenter(String serverName) {
        String domain = serverName.substring(serverName.lastIndexOf(".")+1);
        if(domain.equalsIgnoreCase("com")){
            return "US";
        }
        return domain.toUpperCase();
    }

    /**
     * The codes are case-sensitive and upper-case, as getSDPODDataCenter returns them. An unknown
     * code yields null, and a null code throws from the switch.
     */
    public static String getSDPODURL(String dataCenter) {
        switch (dataCenter) {
            case "US":
                return "sdpondemand.calvodex.com";
            case "EU":
                return "sdpondemand.calvodex.eu";
            case "IN":
                return "sdpondemand.calvodex.in";
            case "CN":
                return "servicedeskplus.cn";
            case "AU":
                return "servicedeskplus.net.au";
            case "JP":
                return "servicedeskplus.jp";
            case "CA":
                return "servicedeskplus.ca";
            case "UK":
                return "servicedeskplus.uk";
            case "SA":
                return "servicedeskplus.sa";
            default:
                return null;
        }
    }

    /**
     * Uses the same code set as getSDPODURL. Both tables must be kept in step so that a code
     * resolves to both hosts.
     */
    public static String getSDPODAuthenticationURL(String dataCenter) {
        switch (dataCenter) {
            case "US":
                return "accounts.zoho.com";
            case "EU":
                return "accounts.zoho.eu";
            case "IN":
                return "accounts.zoho.in";
            case "CN":
                return "accounts.zoho.com.cn";
            case "AU":
                return "accounts.zoho.com.au";
            case "JP":
                return "accounts.zoho.jp";
            case "CA":
                return "accounts.zohocloud.ca";
            case "UK":
                return "accounts.zoho.uk";
            case "SA":
                return "accounts.zoho.sa";
            default:
                return null;
        }
    }

    /**
     * Sends the body as the single form field input_data in UTF-8, so {"a":1} becomes
     * input_data=%7B%22a%22%3A1%7D. Returns null if the entity cannot be built.
     */
    public static StringEntity getBodyEntityForSDP(String body) {
        StringEntity bodyEntity;
        try {
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("input_data", body));
            bodyEntity = new UrlEncodedFormEntity(params, "UTF-8");
            return bodyEntity;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.getBodyEntityForSDP Method : ", e);
            return null;
        }
    }

    /**
     * Processes the responses in the map's iteration order. The first failed response makes the
     * method return an object holding only "error", and entries built so far are dropped. An
     * exception is logged, and the object is returned without DEFAULT_PROPERTIES.
     */
    public static JSONObject processDefaultPropertiesResponse(IncidentManagementInterface managerImpl, Map<String, IncidentTicketResponse> properties, JSONObject selectedDefaultProperties){
        JSONObject defaultPropsResponse = new JSONObject();
        JSONArray defaultProperties = new JSONArray();
        ADSResourceBundle rb = TicketingToolsHandlerUtils.getResourceBundle();
        try {
            for (Map.Entry<String, IncidentTicketResponse> property : properties.entrySet()) {
                String propertyName = property.getKey();
                IncidentTicketResponse response = property.getValue();
                String data = response.getResponse();
                if (response.getStatus()) {
                    JSONObject responseObj = new JSONObject(data);
                    // Prefers the array named after the property, then tries the fixed names in
                    // the order listed. For example, property "mode" whose reply holds only
                    // "impacts" takes that array. If none is present, the result is null.
                    JSONArray result = responseObj.optJSONArray(propertyName) == null
                            ? responseObj.optJSONArray("priority") == null
                            ? responseObj.optJSONArray("impact") == null
                            ? responseObj.optJSONArray("urgency") == null
                            ? responseObj.optJSONArray("technician") == null
                            ? responseObj.optJSONArray("priorities") == null
                            ? responseObj.optJSONArray("impacts") == null
                            ? responseObj.optJSONArray("urgencies") == null
                            ? null : responseObj.optJSONArray("urgencies")
                            : responseObj.optJSONArray("impacts") : responseObj.optJSONArray("priorities")
                            : responseObj.optJSONArray("technician") : responseObj.optJSONArray("urgency")
                            : responseObj.optJSONArray("impact") : responseObj.optJSONArray("priority")
                            : responseObj.optJSONArray(propertyName);
                    JSONObject obj = new JSONObject().put("values", TicketingToolsHandlerUtils.parseDefaultPropertyList(result));
                    obj.put("key",propertyName);
                    // A missing selection gives null here, and org.json's put with a null value
                    // leaves the key out.
                    obj.put("selected_server_value",selectedDefaultProperties.optString(propertyName+"_selected_server_value",null));
                    obj.put("selected_client_value",selectedDefaultProperties.optString(propertyName+"_selected_client_value",null));
                    obj.put("field", rb.getString(IncidentManagementUtil.FIELDS.getString(propertyName)));
                    defaultProperties.put(obj);
                }else {
                    LOGGER.log(Level.SEVERE, "ServiceDeskPlus {0} List Fetch failed....{1} Call Response : {2}", new Object[]{propertyName, propertyName,data});
                    // The tool implementation builds the message from the raw body, status code
                    // and content type.
                    defaultPropsResponse.put("error", managerImpl.getErrorMessage(data, response.getStatusCode(), response.getContentType()));
                    return defaultPropsResponse;
                }

            }
            // This is reached only when every response succeeded.
            defaultPropsResponse.put("DEFAULT_PROPERTIES", defaultProperties);
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception occurred in ServiceDeskPlusUtil.processDefaultPropertiesResponse : ", ex);
        }
        return defaultPropsResponse;
    }
}
