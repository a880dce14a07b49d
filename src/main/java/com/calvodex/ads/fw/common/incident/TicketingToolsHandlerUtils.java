/*
 * Static helpers for the incident ticketing integration. They build localized test-connection text
 * from a resource bundle and run access and configuration checks. Those checks go to a pluggable
 * adapter that ObjectFactory supplies, and most fall back to an admin check when no adapter is
 * available. Other helpers format times, pick values out of JSON arrays, substitute macros into
 * ticket templates and drive a full test-connection round trip. The macro delimiters and the
 * cached encryption flag are static, so the delimiter setters change how every later replaceMacros
 * call parses its content.
 */
package com.calvodex.ads.fw.common.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class TicketingToolsHandlerUtils implements IncidentManagementConstants {
    
    /**
     * Default delimiters give the pattern \$(\w+), so a macro is "$" followed by word characters.
     * An empty end delimiter means a macro ends at the first non-word character.
     */
    private static String startDelimiter = "$";
    private static String endDelimiter = "";
    /**
     * Null means the service property has not been read yet; isRequestEncrypted fills it on first
     * use and keeps it for the life of the class.
     */
    private static Boolean isReqEncrypted = null;
    
    private static final Logger LOGGER = Logger.getLogger(TicketingToolsHandlerUtils.class.getName());
    
    static public String getTestMessage(ADSResourceBundle rb){
        // The bundle pattern receives the product name as {0} and the message suffix as {1}.
        return MessageFormat.format(rb.getString("ads.incident.testconnection.message"), getProductName(rb), rb.getString("ads.incident.testconnection.message_suffix"));
    }
    
    public static String getTestSubject(ADSResourceBundle rb){
        return MessageFormat.format(rb.getString("ads.incident.testconnection.subject"), getProductName(rb));
    }
    
    static public String getProductName(ADSResourceBundle rb){
        return rb.getString("ads.incident.testconnection.product_name");
    }
    
    static public String getStatusClosedMessage (ADSResourceBundle rb){
        return MessageFormat.format(rb.getString("ads.incident.ticket.status_closed_message"), getProductName(rb));
    }

    /**
     * Returns null when the bundle lookup throws, after logging it; callers must handle a null
     * bundle.
     */
    public static ADSResourceBundle getResourceBundle() {
        ADSResourceBundle rb = null;
        try {
            rb = I18N.getInstance().getBundle();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in TicketingToolsHandlerUtils.getResourceBundle :", e);
        }
        return rb;
    }
    
    public static ADSResourceBundle getResourceBundle(Long userId) {
        ADSResourceBundle rb = null;
        try {
            rb = I18N.getInstance().getBundle(userId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in TicketingToolsHandlerUtils.getResourceBundle :", e);
        }
        return rb;
    }
    
    public static ADSResourceBundle getResourceBundle(Locale locale) {
        ADSResourceBundle rb = null;
        try {
            rb = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in TicketingToolsHandlerUtils.getResourceBundle :", e);
        }
        return rb;
    }
    
    public static String getResolvedMessage(String message){
        // The bundle follows the current user's preferences; if the lookup failed, rb is null and
        // the getString call throws NullPointerException.
        ADSResourceBundle rb = TicketingToolsHandlerUtils.getResourceBundle(UserHandler.getUserId());
        return rb.getString(message);
    }
    
    /**
     * Returns null when ObjectFactory throws for the key "TICKET_HANDLER_CLASS"; the access checks
     * below treat null as "no adapter" and fall back to the admin check.
     */
    public static IncidentManagementTicketDetailsAdapter getTicketHandlerObj() {
        IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = null;
        try {
            incidentManagementTicketDetailsAdapter = (IncidentManagementTicketDetailsAdapter) ObjectFactory.getInstance().getImpl("TICKET_HANDLER_CLASS", true);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in TicketingToolsHandlerUtils.getTicketHandlerObj method : ", e);
        }
        return incidentManagementTicketDetailsAdapter;
    }
    
    /**
     * With no adapter, userId is not consulted and access depends only on whether the current user
     * is an admin.
     */
    public static boolean isAccessGrantedToConfigureTicketingTool(Long userId) throws Exception {
        IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = getTicketHandlerObj();
        boolean hasAccess;
        if (incidentManagementTicketDetailsAdapter == null) {
            hasAccess = UserHandler.isAdmin();
        }
        else {
            hasAccess = incidentManagementTicketDetailsAdapter.isAccessGrantedToConfigureTicketingTool(userId);
        }
        return hasAccess;
    }
    
    public static boolean isAccessGrantedToViewTickets(Long userId) throws Exception {
        IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = getTicketHandlerObj();
        boolean hasAccess;
        if (incidentManagementTicketDetailsAdapter == null) {
            hasAccess = UserHandler.isAdmin();
        }
        else {
            hasAccess = incidentManagementTicketDetailsAdapter.isAccessGrantedToViewTickets(userId);
        }
        return hasAccess;
    }
    
    public static boolean isAccessGrantedToViewTickets(Long userId, JSONObject requestBody) throws Exception {
        IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = getTicketHandlerObj();
        boolean hasAccess;
        if (incidentManagementTicketDetailsAdapter == null) {
            hasAccess = UserHandler.isAdmin();
        }
        else {
            hasAccess = incidentManagementTicketDetailsAdapter.isAccessGrantedToViewTickets(userId, requestBody);
        }
        return hasAccess;
    }
    
    /**
     * Names are compared case-sensitively and the first matching header wins; returns null when
     * none match or the array is empty.
     */
    public static String getResponseHeaderValue(Header[] responseHeaders, String headerName) {
        for (Header header : responseHeaders) {
            if (header.getName().equals(headerName)) {
                return header.getValue();
            }
        }
        return null;
    }
    
    public static String getLocalTime(String time, String dateFormat, Long userId, TimeZone timeZone, String userDateFormat) {
        // Conversion runs only when every input is usable; otherwise time is returned unchanged.
        // userId is unboxed for the comparison with -1, so a null userId throws
        // NullPointerException.
        if (time.length() > 0 && (userId != -1) && dateFormat != null && timeZone != null && userDateFormat != null) {
            time = convertUTCTimeZoneToLocal(time, dateFormat, timeZone, userDateFormat);
        }
        return time;
    }
    
    /**
     * unixTime holds milliseconds since the epoch; for example "0" with zone UTC and format
     * "HH:mm" becomes "00:00". A non-numeric value throws NumberFormatException, which is not
     * caught here.
     */
    public static String getReadableTimeFromUnixTime(String unixTime, TimeZone timeZone, String userDateFormat) {
        if (unixTime.length() > 0 && userDateFormat != null && timeZone != null){
            Long milliseconds = Long.valueOf(unixTime);
            Date date = new Date(milliseconds);
            DateFormat formatter = new SimpleDateFormat(userDateFormat);
            formatter.setTimeZone(timeZone);
            unixTime = formatter.format(date);
        }        
        return unixTime;
    }
    
    /**
     * Parses the text as UTC and reformats it in the target zone; for example "10:00" with format
     * "HH:mm" and a zone at UTC+5:30 gives "15:30". On any parse or format failure the input is
     * returned unchanged.
     */
    public static String convertUTCTimeZoneToLocal(String utcTime, String dateFormat, TimeZone timeZone, String userDateFormat) {
        String localTime = "";
        try {
            DateFormat utcFormat = new SimpleDateFormat(dateFormat);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = utcFormat.parse(utcTime);

            DateFormat personalizedDateFormat = new SimpleDateFormat(userDateFormat);
            personalizedDateFormat.setTimeZone(timeZone);
            localTime = personalizedDateFormat.format(date);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.convertUTCTimeZoneToLocal method. Passed UTC Time: {0} Date Format: {1} TimeZone : {2}", new Object[]{utcTime, dateFormat, timeZone});
            LOGGER.log(Level.SEVERE, "Exception :", e);
            localTime = utcTime;
        }
        return localTime;
    }

    /**
     * Returns resultParam from the chosen element, or null when nothing matches. Example: for
     * [{"name":"High Priority","id":"1"},{"name":"high","id":"2"}], matcher "name" and value
     * "high", the first element is not a partial match because contains is case-sensitive, and the
     * second is equal, giving "2". With value "Priority" the result is "1". An empty value equals
     * any element whose matcher is missing or empty; otherwise it partially matches element 0.
     */
    public static String getPropertyValueFromArray(JSONArray array, String matcher, String resultParam, String value) {
        String result = null;
        int partialIndex = -1;
        for (int index = 0; index < array.length(); index++) {
            JSONObject obj = array.getJSONObject(index);
            // An equal (case-insensitive) element wins over any element that only contains the
            // value; the contains test is case-sensitive and used only when no element is equal.
            // Among partial matches, the first one in the array is picked.
            if (value.equalsIgnoreCase(obj.optString(matcher))) {
                // Returns null when resultParam is missing from the chosen element. Later
                // elements are not tried.
                return obj.optString(resultParam, null);
            }
            if (partialIndex < 0 && obj.optString(matcher).contains(value)) {
                partialIndex = index;
            }
        }
        if (partialIndex >= 0) {
            result = array.getJSONObject(partialIndex).optString(resultParam, null);
        }
        return result;
    }

    public static JSONArray parseDefaultPropertyList(JSONArray propertyList) {
        JSONArray parsedPropertyList = new JSONArray();
        for (int propertyIndex = 0; propertyIndex < propertyList.length(); propertyIndex++) {
            JSONObject property = propertyList.getJSONObject(propertyIndex);
            // Display text is the first present key among name, displayName, full_name, value and
            // label. The server value prefers id, then accountId, then the display text. Example:
            // {"accountId":"a1","displayName":"Team"} yields CLIENT_VALUE "Team" and SERVER_VALUE
            // "a1".
            String displayValue = property.optString("name", property.optString("displayName", property.optString("full_name", property.optString("value", property.optString("label", null)))));
            String propertyValue = property.optString("id", property.optString("accountId", displayValue));
            // org.json drops a key whose value is put as null, so an element with none of these
            // keys becomes an empty object.
            parsedPropertyList.put(new JSONObject().put("CLIENT_VALUE", displayValue).put("SERVER_VALUE", propertyValue));
        }
        return parsedPropertyList;
    }
    
    public static IncidentManagementInterface getConfiguredTicketingToolClassFromDO(DataObject configDataObject) throws Exception {
        // The first ADSIncidentToolVsConfig row is the condition for finding the
        // ADSIncidentManagementCenter row that decides which tool implementation is returned.
        Row r = configDataObject.getRow("ADSIncidentManagementCenter", configDataObject.getFirstRow("ADSIncidentToolVsConfig"));
        return TicketingToolsDBUtil.getIncidentManagementInterfaceObj(r);
    }
    
    public static boolean isRequestEncrypted() {
        if (isReqEncrypted == null) {
            // The default is "true"; Boolean.valueOf gives true only for a case-insensitive
            // "true", so any other configured value means false.
            isReqEncrypted = Boolean.valueOf(ObjectFactory.getServiceProperty("product.request.isEncrypted", "true"));
        }
        return isReqEncrypted;
    }
    
    /**
     * A null createdTicketToolId counts as a mismatch; a null configuredToolId throws
     * NullPointerException.
     */
    public static boolean toolMismatch(Long createdTicketToolId, Long configuredToolId) {
        return !configuredToolId.equals(createdTicketToolId);
    }
    
    public static String unescapeHTML(String key){
        return StringEscapeUtils.unescapeHtml4(key);
    }
    
    public static void setMacroStartDelimiter(String delimiter) {
        // Delimiters are shared static state, so a change here affects every later replaceMacros
        // call in the process.
        startDelimiter = delimiter;
    } 
    
    public static void setMacroEndDelimiter(String delimiter) {
        endDelimiter = delimiter;
    }
    
    public static void setMacroStartAndEndDelimiter(String delimiter) {
        // Setting both to the same character makes macros look like $NAME$ when the delimiter is
        // "$".
        endDelimiter = delimiter;
        startDelimiter = delimiter;
    }
    
    /**
     * This method is used to replace the Macros key with it's values in content using mapper.
     * @param content - String will have macros key.
     * @param mapper -Map object containing Macros key with it's value as map and it's value is dynamic.
     * @return String content with values.
     */
    public static String replaceMacros(String content, JSONObject mapper) {
        // Macros with no usable value are replaced by an en dash.
        return replaceMacros(content, mapper, "\u2013");
    }
    
    /**
     * This method is used to replace the Macros key with it's values in content using mapper.
     * @param content - String will have macros key.
     * @param mapper -Map object containing Macros key with it's value as map and it's value is dynamic.
     * @param defaultReplacement - Value used for a macro that has no non-empty value in mapper.
     * @return String content with values with defaultReplacement.
     */
    public static String replaceMacros(String content, JSONObject mapper, String defaultReplacement) {
        // Each non-empty delimiter is prefixed with a single backslash so that a regex
        // metacharacter such as "$" is matched literally. Example: with "$" and an empty end
        // delimiter, "Alert $NAME on $HOST." with mapper {"NAME":"disk"} becomes "Alert disk on
        // –.".
        String startDelimiterEscaped = "";
        String endDelimiterEscaped = "";
        StringBuffer buffer = new StringBuffer();
        if (!startDelimiter.isEmpty()) {
            startDelimiterEscaped = "\\" + startDelimiter;
        }
        if (!endDelimiter.isEmpty()) {
            endDelimiterEscaped = "\\" + endDelimiter;
        }
        String patternString = startDelimiterEscaped + "(\\w+)" + endDelimiterEscaped;
        Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(content);
        
        while (matcher.find()) {
            String match = matcher.group(1);
            String replacement = defaultReplacement;
            // Mapper keys are looked up exactly as written in the content. A value whose string
            // form is empty is treated the same as a missing key, and non-string values are
            // inserted through toString.
            if (mapper.has(match) && !mapper.get(match).toString().isEmpty()) {
                replacement = mapper.get(match).toString();
            }
            // quoteReplacement makes any "$" or "\" in the value appear literally instead of being
            // read as a group reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        
        // Copies the text after the last macro; without it the content would be cut off there.
        matcher.appendTail(buffer);
        return buffer.toString();
    }
    
    public static void setTestMessage(IncidentManagementInterface managerImpl, ADSResourceBundle rb) {
        // The test ticket carries the product name and no macros map.
        managerImpl.setTicketSubjectAndMessage(TicketingToolsHandlerUtils.getTestSubject(rb), TicketingToolsHandlerUtils.getTestMessage(rb), TicketingToolsHandlerUtils.getProductName(rb), null);
    }
    
    public static JSONObject testConnection(IncidentManagementInterface managerImpl, JSONObject request, ADSResourceBundle rb) throws Exception{
        // With no request, the tool's existing state is used as-is. For tools not on basic auth,
        // the OAuth step runs after the new fields are extracted.
        if(request != null){
            managerImpl.extractFields(request);
            if(!managerImpl.getIsBasicAuth()){
                managerImpl.setAndCheckPreviousOAuthConfig();
            }
        }
        // The test message must be set after the fields are extracted and before createTicket,
        // which sends it.
        managerImpl.setIsMessageNeedsToBeResolved(Boolean.TRUE);
        setTestMessage(managerImpl, rb);
        IncidentTicketResponse response = managerImpl.createTicket(managerImpl, 0, false);
        if (response.getError() != null) {
            // The error value is used as a bundle key and replaced by its text in the current
            // user's language.
            response.setError(TicketingToolsHandlerUtils.getResolvedMessage(response.getError()));
        }
        LOGGER.log(Level.INFO, "TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", new Object[]{managerImpl.getToolName(), response.getStatus(), response.getResponse(), response.getError()});
        JSONObject testConnectionResponse = new JSONObject();
        if (response.getStatus()) {
            // When no separate fetching method is set, or it equals the creation method, a
            // successful creation is enough. Otherwise the created ticket must also be fetched
            // back with STATUS_SUCCESS for the test to pass.
            if(managerImpl.getTicketFetchingMethod() != null && !managerImpl.getTicketCreationMethod().equals(managerImpl.getTicketFetchingMethod())){
                JSONObject getTicketResponse = managerImpl.getTicket(managerImpl, response.getTicketID(), 2);
                if (getTicketResponse.opt("STATUS") == IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS) {
                    testConnectionResponse.put("STATUS", response.getStatus()).put("MESSAGE", response.getError());
                } else {
                    LOGGER.log(Level.SEVERE, "TestConnection Response for {0}. Status: {1}", new Object[]{managerImpl.getToolName(), getTicketResponse.opt("STATUS")});
                    // The creation error is reported as MESSAGE even here, so it may be null
                    // although STATUS is false.
                    testConnectionResponse.put("STATUS", false).put("MESSAGE", response.getError());
                }
            }
            else{
                testConnectionResponse.put("STATUS", response.getStatus()).put("MESSAGE", response.getError());
            }
        } else {
            LOGGER.log(Level.SEVERE, "TestConnection Response for {0}. Status: {1}. Response: {2}. Error message: {3}", new Object[]{managerImpl.getToolName(), response.getStatus(), response.getResponse(), response.getError()});
            testConnectionResponse.put("STATUS", response.getStatus()).put("MESSAGE", response.getError());
        }
        return testConnectionResponse;
    }
    
    public static void populateAndSetNecessaryFields(IncidentManagementInterface managerImpl, DataObject configDataObject, IncidentManagementTicketDetailsAdapter adapterClass, JSONObject additionalFields, JSONObject macrosMap) {
        // Configuration is loaded from the DataObject only when the tool has not already taken its
        // values from the database. The adapter is set on every call.
        if (!managerImpl.getIsDBValuesSet()) {
            managerImpl.setConfigDetails(configDataObject);
        }
        managerImpl.setAdapterClassObj(adapterClass);
        // A null macrosMap leaves the current subject and message as they are, and a null
        // additionalFields leaves the user preferences as they are.
        if (macrosMap != null) {
            setTicketBody(managerImpl, macrosMap);
        }
        if (additionalFields != null) {
            setAdditionalFields(managerImpl, additionalFields);
        }
    }
    
    public static void setTicketBody(IncidentManagementInterface managerImpl, JSONObject macrosMap) {
        String ticketSubject;
        String ticketMessage;
        // When macros are already resolved, SUBJECT is required and getString throws JSONException
        // without it; MESSAGE falls back to the subject.
        if (macrosMap.optBoolean("NO_NEED_TO_RESOLVE_MACROS")) {
            ticketSubject = macrosMap.getString("SUBJECT");
            ticketMessage = macrosMap.optString("MESSAGE", ticketSubject);
        } else {
            // Otherwise the tool's stored templates are filled from macrosMap, and unknown macros
            // become an en dash.
            ticketSubject = replaceMacros(managerImpl.getMacrosSubject(), macrosMap);
            ticketMessage = replaceMacros(managerImpl.getMacrosMessage(), macrosMap);
        }
        managerImpl.setTicketSubjectAndMessage(ticketSubject, ticketMessage, null, macrosMap);
    }
    
    public static void setAdditionalFields(IncidentManagementInterface managerImpl, JSONObject additionalFields) {
        // user_id defaults to -1, the value getLocalTime treats as "no user". A timezone or locale
        // of the wrong type throws ClassCastException, and a missing one is passed as null.
        managerImpl.setUserPreferenceProperties(additionalFields.optLong("user_id", -1L), (TimeZone) additionalFields.opt("timezone"), (Locale) additionalFields.opt("locale"));
        managerImpl.setIsResolvedKeysNeeded(additionalFields.optBoolean("RESOLVED_KEYS_NEEDED"));
    }

    public static void removeFromCache(String key) {
        // Checking containsKey first means a missing key is a no-op rather than a call into
        // removeCache.
        if (CacheHandler.containsKey(key)) {
            CacheHandler.removeCache(key);
        }
    }
    
    /**
     * Returns null when the key is absent.
     */
    public static Object getFromCache(String key) {
        if (CacheHandler.containsKey(key)) {
            return CacheHandler.get(key);
        }
        return null;
    }
    
    public static void saveInCache(String key, Object value) {
        CacheHandler.put(key, value);
    }
    
    public static void saveInCache(String key, Object value, long timeOutInSec) {
        // The timeout is in seconds and is passed to the cache unchanged.
        CacheHandler.put(key, value, timeOutInSec);
    }
    
    public static Boolean isNotConfiguredOrIsConfiguredAndEnabled() throws Exception {
        Boolean isNotConfiguredOrIsConfiguredAndEnabled;
        IncidentManagementTicketDetailsAdapter IMHandler = getTicketHandlerObj();
        // Without an adapter, the answer comes straight from the ADSIncidentToolConfiguration
        // table. No rows means "not configured" and returns TRUE; otherwise the first row's
        // IS_ENABLED is returned.
        if(IMHandler == null){
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ADSIncidentToolConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
            DataObject dataObject = DBHandler.getPersistence().get(selectQuery);
            if (dataObject == null || dataObject.isEmpty() || !dataObject.containsTable("ADSIncidentToolConfiguration")) {
                isNotConfiguredOrIsConfiguredAndEnabled = Boolean.TRUE;
            } else {
                isNotConfiguredOrIsConfiguredAndEnabled = (Boolean) dataObject.getFirstRow("ADSIncidentToolConfiguration").get("IS_ENABLED");
            }
        }
        else{
            // With an adapter, the result is true when no tool is configured or when its
            // connection is enabled.
            isNotConfiguredOrIsConfiguredAndEnabled = !isTicketingToolConfigured(IMHandler) || isConnectionEnabled(IMHandler);
        }
        return isNotConfiguredOrIsConfiguredAndEnabled;
    }
    
    public static Boolean isConnectionEnabled() throws Exception{
        // Unlike the access checks there is no admin fallback here; a null adapter makes the call
        // throw NullPointerException.
        return isConnectionEnabled(getTicketHandlerObj());
    }
    
    public static Boolean isConnectionEnabled(IncidentManagementTicketDetailsAdapter imHandler) throws Exception{
        return imHandler.isTicketingToolConnectionEnabled();
    }
    
    public static Boolean isTicketingToolConfigured() throws Exception{
        // As with isConnectionEnabled, a null adapter from getTicketHandlerObj makes this call
        // throw NullPointerException.
        return isTicketingToolConfigured(getTicketHandlerObj());
    }
    
    public static Boolean isTicketingToolConfigured(IncidentManagementTicketDetailsAdapter imHandler) throws Exception{
        return imHandler.isTicketingToolConfigured();
    }
    
}
