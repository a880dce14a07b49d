/*
 * Reads ticketing-tool HTTP responses as text, builds the JSON objects that carry ticket info and
 * ticket errors, and localizes ticket fields for display. Error objects are nested as JSON
 * strings: the error object is serialized into "integration_data", which is serialized into the
 * outer object. getResolvedTicketErrorData must parse both layers before it can swap display_key
 * for localized text. Display keys are resolved through the resource bundle from
 * TicketingToolsHandlerUtils, and its helpers convert time values.
 */
package com.calvodex.ads.fw.common.incident;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TicketingToolsResponseHandlerUtils implements IncidentManagementConstants
{
    /**
     * The Logger is used for logging some behaviour of the ticketing tool response handling.
     */
    private static final Logger LOGGER = Logger.getLogger(TicketingToolsResponseHandlerUtils.class.getName());

    /**
     * Chooses how to read the body by content type. Null, JSON or plain text is read through
     * EntityUtils as UTF-8, HTML is read line by line, and any other type is logged and throws.
     */
    public static String parseResponseBody(String contentType, CloseableHttpResponse response, String toolName) throws Exception
    {
        String ticketResult = "";
        // The null test comes first, so the contains calls in the else-if branch never see a null
        // content type.
        if (contentType == null || contentType.contains("application/json") || contentType.contains("text/plain"))
        {
            // Without a content type only ALARMS_ONE_CLOUD responses are read; others yield an empty JSON object
            ticketResult = contentType != null || "ALARMS_ONE_CLOUD".equals(toolName) ? EntityUtils.toString(response.getEntity(), "UTF-8") : new JSONObject().toString();
        }
        else if (contentType.contains("text/html"))
        {
            // Try-with-resources closes the reader, and with it the entity's content stream, even
            // if reading fails.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8")))
                {
                    StringBuilder sb = new StringBuilder();
                    // readLine strips line terminators and nothing is put back, so a body of
                    // "a\nb" becomes "ab".
                    for (String line = br.readLine(); line != null; line = br.readLine())
                    {
                        sb.append(line);
                    }
                    ticketResult = sb.toString();
                }
        }
        else
        {
            LOGGER.log(Level.SEVERE, "Couldn't parse ticket response body.");
            throw new Exception("Couldn't parse ticket response body.");
        }
        return ticketResult;
    }
    /**
     * Same as the four-argument form, but with no date_format key.
     */
    public static JSONObject getTicketBody(String ticketID, String resourceURL, Long toolID){
        return getTicketBody(ticketID,resourceURL,toolID,null);
    }
    /**
     * Creates the Ticket info JSONObject with ticket ID and ticket resource URL for frontEnd view
     * @param ticketID ticket ID of the ticket created in external ticketing tools
     * @param resourceURL ticket resource URL of the ticket created in external ticketing tools
     * @param toolID identifier of the ticketing tool
     * @param dateFormat date format of the ticket, added only when not null
     * @return ticketInfoDetails JSONObject
     */
    public static JSONObject getTicketBody(String ticketID, String resourceURL, Long toolID, String dateFormat){
        // org.json drops a key whose value is null, so a null ID, URL or tool ID leaves that key
        // out of the result.
        JSONObject ticketInfoDetails = new JSONObject();
        ticketInfoDetails.put("id", ticketID);
        ticketInfoDetails.put("url", resourceURL);
        ticketInfoDetails.put("tool_id", toolID);
        if(dateFormat != null) {
            ticketInfoDetails.put("date_format",dateFormat);
        }
        return ticketInfoDetails;
    }

    /**
     * Passing -1 as the status code means no status_code or type is added to the error.
     */
    public static JSONObject getExceptionMessageForTicket(String displayValue, String helpDocLink){
        return getExceptionMessageForTicket(-1,displayValue,helpDocLink);
    }

    /**
     * Builds {"integration_data": "{\"error\": \"{...}\"}", "STATUS": ...}, where each inner level
     * is a serialized string rather than a nested object.
     */
    public static JSONObject getExceptionMessageForTicket(int statusCode, String displayValue, String helpDocLink)
    {
        JSONObject fullTicketDetails = new JSONObject();
        JSONObject ticketInfoDetails = new JSONObject();
        JSONObject ticketErrorDetails = new JSONObject();
        // -1 is the sentinel for no HTTP status. Any other value also gets a readable type from
        // setStatusType.
        if(statusCode != -1){
            ticketErrorDetails.put("status_code",statusCode);
            setStatusType(statusCode,ticketErrorDetails);
        }
        if(helpDocLink != null){
            ticketErrorDetails.put("LINK", helpDocLink);
        }
        ticketErrorDetails.put("display_key", displayValue);
        ticketInfoDetails.put("error", ticketErrorDetails.toString());
        fullTicketDetails.put("integration_data",ticketInfoDetails.toString());
        // Every result built here is marked as unable to update, whatever the status code.
        fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_UNABLE_TO_UPDATE);
        return fullTicketDetails;
    }
    /**
     * Normalizes each field in place and appends it to ticketDetailsArray. When resolved keys are
     * wanted and a bundle was loaded, it also appends a copy with a localized display_key to
     * ticketDetailsResolvedArray. A userId of -1 loads no bundle, so nothing goes to the resolved
     * array.
     */
    public static void addTicketResponseData(JSONArray ticketDetailsArray,JSONArray ticketDetailsResolvedArray,List<JSONObject> ticketDetails,Boolean isResolvedKeysNeeded,Long userId){
        ADSResourceBundle rb = null;
        if(userId != -1) {
            rb = TicketingToolsHandlerUtils.getResourceBundle(userId);
        }
        for(JSONObject ticketField : ticketDetails){
            String displayKey = ticketField.getString("display_key");
            // optString returns "" for a missing key, so a missing or empty value becomes "-"
            // below.
            String value = ticketField.optString("value");
            String utcTime = ticketField.optString("utc_time", null);
            value = value != null && value.length() > 0 ? value : "-";
            ticketField.put("value", value);
            // utc_time is rewritten only when it is present but empty; a missing utc_time stays
            // missing.
            if(utcTime != null && utcTime.length() == 0) {
                utcTime = "-";
                ticketField.put("utc_time", utcTime);
            }
            ticketDetailsArray.put(ticketField);
            if(isResolvedKeysNeeded && rb!=null) {
                // The copy is made by a string round trip, so localizing its display_key leaves
                // the object already added to ticketDetailsArray unchanged.
                ticketField = new JSONObject(ticketField.toString());
                ticketField.put("display_key", rb.handleGetObject(displayKey).toString());
                ticketDetailsResolvedArray.put(ticketField);
            }
        }
    }
    /**
     * Maps an HTTP status to English type text on the given object and returns that same object.
     * For example, 401 gives "AUTHENTICATION FAILED", while 502 falls through to the default text.
     */
    public static JSONObject setStatusType(int statusCode,JSONObject obj)
    {
        switch (statusCode)
        {
            case 400:
                obj.put("type","PLEASE CHECK THE DETAILS ENTERED ARE VALID");
                break;
            case 401:
                obj.put("type","AUTHENTICATION FAILED");
                break;
            case 403:
                obj.put("type","LICENSE EXPIRED");
                break;
            case 404:
                obj.put("type","RESOURCE/DETAILS NOT FOUND.CHECK THE DETAILS ENTERED");
                break;
            case 500:
                obj.put("type", "INTERNAL SERVER ERROR");
                break;
            default:
                obj.put("type","FAILED TO FETCH/UPDATE TICKET");
                break;
        }
        return obj;
    }
    /**
     * Changes each input field object in place (localized display_key, formatted time value). It
     * returns a new array in which the subject field and then the description field come last,
     * after all other fields in their input order.
     */
    public static JSONArray resolveTicketDoc(JSONArray ticketDetailsArr, String dateFormat, Long userId, TimeZone timeZone, Locale locale)
    {
        JSONArray resolvedTicketDetailsArr = new JSONArray();
        ADSResourceBundle rb = TicketingToolsHandlerUtils.getResourceBundle(userId);
        // Uses the user's TIME_FORMAT, falling back to the pattern given here when the
        // personalized settings lack one.
        String userDateFormat = PersonalizeUtil.getDateTimeFormat(userId,locale,timeZone.toString()).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
        JSONObject ticketSubField=null,ticketMessageField=null;
        for(int field=0; field<ticketDetailsArr.length(); field++)
        {
            JSONObject ticketField = ticketDetailsArr.getJSONObject(field);
            String displayKey = ticketField.getString("display_key");
            ticketField.put("display_key", rb.handleGetObject(displayKey).toString());
            String unixTime = ticketField.optString("unix_time", null);
            String utcTime = ticketField.optString("utc_time", "-");
            // unix_time takes priority over utc_time. A utc_time of "-" (as set by
            // addTicketResponseData) or a missing one leaves value unchanged.
            if(unixTime != null)
            {
                ticketField.put("value", TicketingToolsHandlerUtils.getReadableTimeFromUnixTime(unixTime, timeZone, userDateFormat));
            }
            else if(!utcTime.equals("-"))
            {
                ticketField.put("value", TicketingToolsHandlerUtils.convertUTCTimeZoneToLocal(utcTime, dateFormat, timeZone, userDateFormat));
            }
            // Every field must have a "key"; getString throws if it is missing.
            if(ticketField.getString("key").equals("subject"))
            {
                ticketSubField=ticketField;
            } else if(ticketField.getString("key").equals("description")){
                ticketMessageField=ticketField;
            } else {
                resolvedTicketDetailsArr.put(ticketField);
            }
        }
        resolvedTicketDetailsArr.put(ticketSubField);
        resolvedTicketDetailsArr.put(ticketMessageField);
        return resolvedTicketDetailsArr;
    }

    /**
     * True only for a 401 status whose message exactly matches expiredStatus. expiredStatus must
     * not be null, and a null errorMsg gives false.
     */
    public static boolean checkAccessTokenExpired(int statusCode, String errorMsg, String expiredStatus)
    {
        return statusCode == 401 && expiredStatus.equals(errorMsg);
    }
    /**
     * invalidValueMessage must not be null; a null errorMsg gives false.
     */
    public static boolean checkInvalidDefaultProperty(String errorMsg, String invalidValueMessage){
        return invalidValueMessage.equals(errorMsg);
    }

    /**
     * Undoes the nesting built by getExceptionMessageForTicket: it parses integration_data, then
     * its error string, localizes display_key, and serializes both levels back into ticketStatus.
     * The bundle comes from the current user, not from a parameter. With no error entry,
     * ticketStatus is left unchanged.
     */
    public static void getResolvedTicketErrorData(JSONObject ticketStatus) {
        JSONObject integrationData = new JSONObject(ticketStatus.get("integration_data").toString());
        String error = integrationData.optString("error", null);
        if(error != null){
            JSONObject errorDetails = new JSONObject(error);
            ADSResourceBundle rb = TicketingToolsHandlerUtils.getResourceBundle(UserHandler.getUserId());
            String displayKey = errorDetails.getString("display_key");
            // display_key may hold a message key followed by argument keys, joined by the escaped
            // delimiter. For example, "msg^&*@#arg" localizes msg as the pattern and puts the
            // localized arg into {0}.
            String[] messageParts = displayKey.split("\\^&\\*@#");
            String errorValue = rb.getString(messageParts[0]);
            if(messageParts.length > 1) {
                List<String> arguments = new ArrayList<>();
                for(int i=1;i<messageParts.length;i++) {
                    arguments.add(rb.getString(messageParts[i]));
                }
                // MessageFormat fills {0}, {1} and so on in order. Single quotes in the bundle
                // text are treated as quoting by MessageFormat.
                errorValue = MessageFormat.format(errorValue, arguments.toArray());
            }
            errorDetails.put("display_key", errorValue);
            integrationData.put("error", errorDetails.toString());
            ticketStatus.put("integration_data",integrationData.toString());
        }
    }
}
