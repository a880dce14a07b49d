/*
 * Shared static helpers for ticketing-tool integration: reading and saving the tool configuration,
 * creating and reading tickets, and formatting ticket fields for display. Configuration lives in
 * three joined tables. Tool rows in ADSIncidentManagementCenter link through
 * ADSIncidentToolVsConfig to ADSIncidentToolConfiguration, and saveConfigurationInDb deletes the
 * other configuration rows and clears two cached entries whenever it saves. Ticket creation and
 * lookup load an IncidentManagementInterface implementation named by IMPL_CLASS through
 * whitelisted reflection, delegate to it, and then add status and request data to its JSON.
 * sendRequest runs an HTTP request and retries with jittered waits. Class-wide state is the macro
 * delimiters used by replaceMacros and a lazily read encryption flag.
 */
package com.calvodex.ads.fw.common.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpClientUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member that does work is static, so the macro delimiters and the encryption flag are
 * class-wide state seen by every caller.
 */
public class IncidentManagementUtil implements IncidentManagementConstants{
    /**
     * Every log overload below writes through this one logger, named after the class.
     */
    private static Logger logger = Logger.getLogger(IncidentManagementUtil.class.getName());
    private String toolName="";
    /**
     * Delimiters used by replaceMacros; with these defaults a token looks like $NAME with no
     * closing mark. They are static, so a setter call changes matching for every later caller.
     */
    private static String startDelimiter = "$";
    private static String endDelimiter = "";
    /**
     * Null until isRequestEncrypted first reads the service property; afterwards it holds that
     * first answer.
     */
    private static Boolean isReqEncrypted = null;

    //Get the configured ticket handler
    public static IncidentManagementTicketDetailsAdapter getTicketHandlerObj(){
        IncidentManagementTicketDetailsAdapter  incidentManagementTicketDetailsAdapter = null;
        try {
            // Looked up under the TICKET_HANDLER_CLASS key; any failure is logged and null is
            // returned, which checkAPIAccess treats as a reason to fall back to the admin check.
            incidentManagementTicketDetailsAdapter = (IncidentManagementTicketDetailsAdapter) ObjectFactory.getInstance().getImpl("TICKET_HANDLER_CLASS", true);
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.getTicketHandlerObj method : ", e);
        }
        return incidentManagementTicketDetailsAdapter;
    }

    //Access Check
    public static boolean checkAPIAccess(final Long userId) throws Exception {
        // Uses CONFIGURE_TICKETING_TOOLS as the default action.
        return checkAPIAccess(userId, "CONFIGURE_TICKETING_TOOLS");
    }

    public static boolean checkAPIAccess(final Long userId, final String action) throws Exception {
        boolean hasAccess;

        IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = getTicketHandlerObj();
        // With no ticket handler available, only admins get access; otherwise the handler decides
        // for this user and action.
        if(incidentManagementTicketDetailsAdapter==null){
            hasAccess = UserHandler.isAdmin();
        }else{
            hasAccess = incidentManagementTicketDetailsAdapter.hasAccess(userId,action);
        }

        return hasAccess;
    }


    //I18N
    public static ADSResourceBundle getResourceBundle(final Long userId){
        ADSResourceBundle rb = null;
        try{
            // Returns null when the lookup throws, while the getTest* helpers below call the
            // bundle directly and need it non-null.
            rb = I18N.getInstance().getBundle(userId);
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.getResourceBundle :", e);
        }

        return rb;
    }

    public static ADSResourceBundle getResourceBundle(final Locale locale){
        ADSResourceBundle rb = null;
        try{
            rb = I18N.getInstance().getBundle(locale);
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.getResourceBundle :", e);
        }

        return rb;
    }

    public static String getTestMessage(ADSResourceBundle rb) {
        // Builds "<prefix> <product name>. <suffix>" from three bundle keys; the product-name key
        // is shared with getTestSubject and getProductName.
        return rb.getString("ads.incident.testconnection.message_prefix") + " " + rb.getString("ads.incident.testconnection.product_name") + ". " + rb.getString("ads.incident.testconnection.message_suffix");
    }

    public static String getTestSubject(ADSResourceBundle rb) {
        return rb.getString("ads.incident.testconnection.subject_prefix") + " " + rb.getString("ads.incident.testconnection.product_name") + ".";
    }

    public static String getProductName(ADSResourceBundle rb) {
        return rb.getString("ads.incident.testconnection.product_name");
    }

    //Logging
    public static void log(String message, String arg) {
        // Overloads without a Level log at INFO; the ones that take a Level pass it through
        // unchanged.
        logger.log(Level.INFO, message, arg);
    }

    public static void log(String message, Object[] arg) {
        logger.log(Level.INFO, message, arg);
    }

    public static void log(String message, Exception e) {
        logger.log(Level.INFO, message, e);
    }

    public static void log(String message) {
        logger.log(Level.INFO, message);
    }


    public static void log(Level level, String message, String arg) {
        logger.log(level, message, arg);
    }
    public static void log(Level level, String message, Object[] arg) {
        logger.log(level, message, arg);
    }

    /**
     * Takes one parameter of any type; a String argument picks the String overload above instead.
     */
    public static void log(Level level, String message, Object arg) {
        logger.log(level, message, arg);
    }

    public static void log(Level level, String message, Exception e) {
        logger.log(level, message, e);
    }
    public static void log(Level level, String message) {
        logger.log(level, message);
    }


    public static String unescapeHTML(String key) {
        // Turns HTML4 entities back into characters, e.g. "&lt;b&gt;" becomes "<b>".
        return StringEscapeUtils.unescapeHtml4(key);
    }

    //Cache
    public static void removeFromCache(String key){
        // Checks first, so removing an absent key does nothing.
        if(CacheHandler.containsKey(key)){
            CacheHandler.removeCache(key);
        }
    }

    public static Object getFromCache(String key){
        // Returns null for a key that is not cached.
        if(CacheHandler.containsKey(key)){
            return CacheHandler.get(key);
        }

        return null;
    }

    public static void saveInCache(String key, Object value){
        CacheHandler.put(key, value);
    }

    /**
     * timeOutInSec is handed straight to the cache as the entry's expiry.
     */
    public static void saveInCache(String key, Object value, long timeOutInSec){
        CacheHandler.put(key, value, timeOutInSec);
    }

    //Insert/Update Ticketing Tool Configuration
    public static JSONObject saveConfigurationInDb(JSONObject testConnectionResponse, Map<String, Object> rowMap, String toolName) throws Exception {
        JSONObject response = new JSONObject();
        // A failed connection test stops here with CONNECTION_FAILED and the test's MESSAGE (null
        // when absent), and nothing is written.
        if (!testConnectionResponse.getBoolean("STATUS")) {
            response.put("STATUS", "CONNECTION_FAILED");
            response.put("MESSAGE", testConnectionResponse.optString("MESSAGE", null));
            return response;
        }

        // Loads the tool row and any linked configuration; the branch below depends on which
        // tables the result contains.
        DataObject dobj = getConfigDO(toolName);

        // Without a tool row for this name, there is nothing to link a configuration to.
        if(!dobj.containsTable("ADSIncidentManagementCenter")){
            return response.put("STATUS", "UNABLE_TO_UPDATE");
        }

        // An existing configuration is updated in place, keeping its CONFIG_ID and its link row.
        if (dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
            // Returns the stored PASSWORD, read before rowMap may overwrite it.
            response.put("PASSWORD", detailsRow.get("PASSWORD"));
            //Delete Old Configuration
            deletePreviousIncidentConfiguration((Long) detailsRow.get("CONFIG_ID"));
            // Every rowMap key is written as a column of the configuration row, so the keys must
            // be ADSIncidentToolConfiguration column names.
            for (Map.Entry<String, Object> row : rowMap.entrySet()) {
                detailsRow.set(row.getKey(), row.getValue());
            }
            // Marks the connection as working; this point is only reached after a passing test.
            detailsRow.set("CONNECTION_STATUS", true);
            dobj.updateRow(detailsRow);
            updateConfigDO(dobj);
        } else {
            //Delete Old Configuration
            deletePreviousIncidentConfiguration(null);
            // The null argument above clears the whole configuration table, so the new row becomes
            // the only one.
            Row detailsRow = new Row("ADSIncidentToolConfiguration");
            Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
            for (Map.Entry<String, Object> row : rowMap.entrySet()) {
                detailsRow.set(row.getKey(), row.getValue());
            }
            dobj.addRow(detailsRow);
            // The first update persists the new row, and CONFIG_ID is read only after it. The link
            // row tying TOOL_ID to that CONFIG_ID is then saved by a second update.
            updateConfigDO(dobj);
            Long configID = (Long) detailsRow.get("CONFIG_ID");
            Row r = new Row("ADSIncidentToolVsConfig");
            r.set("TOOL_ID", toolRow.get("TOOL_ID"));
            r.set("CONFIG_ID", configID);
            dobj.addRow(r);
            updateConfigDO(dobj);
        }

        // Returns the same object with STATUS set to SUCCESS; it also carries PASSWORD when an
        // existing row was updated.
        return response.put("STATUS", "SUCCESS");
    }

    public static void deletePreviousIncidentConfiguration(final Long configID) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSIncidentToolConfiguration");
            if(configID != null){
                // Remove every configuration except the given one
                deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentToolConfiguration", "CONFIG_ID"), configID, 1));
            } else {
                // Without criteria, the delete removes every configuration row.
                deleteQuery.setCriteria(null);
            }
            ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence().delete(deleteQuery);
            // Both cached entries are dropped after any delete. Failures are logged and swallowed,
            // so saveConfigurationInDb goes on to write regardless.
            removeFromCache("TICKETING_TOOL_CONFIGURATION_DATA");
            removeFromCache("TICKETING_TOOL_CUSTOM_HEADER_DATA");
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occured in IncidentManagementUtil.deletePreviousConfiguration Method : ", e);
        }
    }

    public static DataObject getConfigDO(String toolName) throws Exception {
        // Starts from the tool row matched by TOOL_NAME and joins through ADSIncidentToolVsConfig
        // to ADSIncidentToolConfiguration, selecting all columns of the three tables.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
        query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));
        query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[] {"TOOL_ID"}, new String[] {"TOOL_ID"}, 1));
        query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 1));
        return ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence().get(query);
    }

    /**
     * Writes every pending row change in the DataObject and returns what the persistence layer
     * gives back.
     */
    public static DataObject updateConfigDO(DataObject dobj) throws Exception {
        return ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence().update(dobj);
    }

    //Service Desk Plus On Demand Utility
    public static String getSDPODDataCenter(String serverName) {
        // The data center is the part after the last dot, with "com" mapped to US. For example
        // "x.calvodex.eu" gives "EU". A name with no dot gives the whole name in upper case.
        String domain = serverName.substring(serverName.lastIndexOf(".") + 1);
        if (domain.equalsIgnoreCase("com")) {
            return "US";
        } else {
            return domain.toUpperCase();
        }
    }

    /**
     * Maps a code from getSDPODDataCenter to its service host; any other code gives null.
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
            default:
                return null;
        }
    }

    /**
     * Returns the authentication host for the same five codes; any other code gives null.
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
            default:
                return null;
        }
    }

    /**
     * HTTP only when the given code equals CommonUtil.getDataCenter() ignoring case; every other
     * code gets HTTPS.
     */
    public static String getSDPODProtocol(String dataCenter) {
        if (dataCenter.equalsIgnoreCase(CommonUtil.getDataCenter())) {
            return "HTTP";
        }
        return "HTTPS";
    }

    public static String getAlarmsOneProtocol() {
        // HTTP only when CommonUtil.getDataCenter() is US in any case; otherwise HTTPS.
        if ("US".equalsIgnoreCase(CommonUtil.getDataCenter())) {
            return "HTTP";
        }
        return "HTTPS";
    }



    public static void setMacroStartDelimiter(String delimiter) {
        startDelimiter = delimiter;
    }

    public static void setMacroEndDelimiter(String delimiter) {
        endDelimiter = delimiter;
    }

    /**
     * One delimiter on both sides, e.g. "%" makes tokens of the form %NAME%.
     */
    public static void setMacroStartAndEndDelimiter(String delimiter) {
        endDelimiter = delimiter;
        startDelimiter = delimiter;
    }

    //API Utility
    public static String replaceMacros(String template, JSONObject macroMap) {
        // Macros that are missing or have an empty value become "-".
        return replaceMacros(template, macroMap, "-");
    }

    public static String replaceMacros(String template, JSONObject macroMap, String placeholder) {
        String startDelimiterEscaped = "";  
        String endDelimiterEscaped = "";  
        StringBuffer buffer = new StringBuffer();  
        
        // The backslash makes a one-character regex meta character such as "$" match literally; an
        // empty delimiter adds nothing to the pattern.
        if(!startDelimiter.isEmpty()) {
            startDelimiterEscaped = "\\"+startDelimiter; 
        }  
       
        if(!endDelimiter.isEmpty()) {  
            endDelimiterEscaped = "\\"+endDelimiter;  
        }  
        // With the defaults the pattern is \$(\w+), so a name runs over letters, digits and
        // underscores and stops at the first other character.
        String patternString = startDelimiterEscaped+"(\\w+)"+endDelimiterEscaped;  
        Pattern pattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(template);
        
        // For example, "Disk $NAME on $HOST" with macroMap {NAME: "C:"} gives "Disk C: on -".
        // Lookup through has() is case-sensitive even though the pattern is not.
        while (matcher.find()){
            String match = matcher.group(1);
            String replacement = placeholder;
            if(macroMap.has(match) && !macroMap.get(match).toString().isEmpty()) {
                replacement = macroMap.get(match).toString();
            }
            // quoteReplacement keeps "$" and "\" in values literal instead of reading them as
            // group references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    public static boolean toolMismatch(Long createdTicketToolId, Long configuredToolId){
        // True when the ids differ. configuredToolId must not be null, while a null
        // createdTicketToolId simply counts as a mismatch.
        return !configuredToolId.equals(createdTicketToolId);
    }

    public static HttpRequestBase setMethodParams(HttpRequestBase method, String contentType, String authorization) {
        // Uses a socket timeout of 10000 ms (10 s).
        return setMethodParams(10000, method, contentType, authorization);
    }

    public static HttpRequestBase setMethodParams(int timeOut, HttpRequestBase method, String contentType, String authorization) {
        // Only the socket timeout goes into this RequestConfig; each header is set only when
        // non-null and replaces any earlier header of that name.
        method.setConfig(RequestConfig.custom().setSocketTimeout(timeOut).build());
        if (contentType != null) {
            method.setHeader("Content-Type", contentType);
        }
        if (authorization != null) {
            method.setHeader("Authorization", authorization);
        }
        return method;
    }



    /**
     * Loads every stored configuration with its link and tool rows, then delegates with an empty
     * alert id, no adapter and processResponse false. Any failure leaves an empty
     * IncidentTicketResponse.
     */
    public static IncidentTicketResponse createTicket(JSONObject macroMap, int numRetries) {
        IncidentTicketResponse response = new IncidentTicketResponse();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ADSIncidentToolConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
            query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
            query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
            query.addJoin(new Join("ADSIncidentToolConfiguration", "ADSIncidentToolVsConfig", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 1));
            query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentManagementCenter", new String[] {"TOOL_ID"}, new String[] {"TOOL_ID"}, 1));
            DataObject configDataObject = CommonUtil.getCachedPersistence().get(query);
            response = createTicket(numRetries, configDataObject, macroMap, "", null, false);
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Error Occurred in IncidentManagementUtil.createTicket method : ", e);
        }
        return response;
    }

    public static JSONObject createTicket(final JSONObject macroMap, String alertID, IncidentManagementTicketDetailsAdapter adapterClass, DataObject configuredToolDO, final Boolean processResponse) {
        // Delegates with zero retries and returns just the response JSON.
        IncidentTicketResponse response = createTicket(0, configuredToolDO, macroMap, alertID, adapterClass, processResponse);
        return response.getResponseJSON();
    }

    public static JSONObject createTicket(IncidentManagementInterface managerImpl, String toolName, final JSONObject macroMap, String alertID, IncidentManagementTicketDetailsAdapter adapterClass, DataObject configuredToolDO, final Boolean processResponse) {
        IncidentTicketResponse response = createTicket(managerImpl, toolName, 0, configuredToolDO, macroMap, alertID, adapterClass, processResponse);
        return response.getResponseJSON();
    }

    public static IncidentTicketResponse createTicket(int numRetries, DataObject configDataObject, final JSONObject macroMap, String alertID, IncidentManagementTicketDetailsAdapter adapterClass, Boolean processResponse){
        // Passing null managerImpl and toolName makes the main overload resolve both from the
        // configuration's tool row.
        return createTicket(null, null, numRetries, configDataObject, macroMap, alertID, adapterClass, processResponse);
    }



    public static IncidentTicketResponse createTicket(IncidentManagementInterface managerImpl, String toolName, int numRetries, DataObject configDataObject, final JSONObject macroMap, String alertID, IncidentManagementTicketDetailsAdapter adapterClass, Boolean processResponse){
        IncidentTicketResponse response = new IncidentTicketResponse();
        try {
            // A null or empty configuration skips everything and returns an empty response.
            if (configDataObject != null && !configDataObject.isEmpty()) {
                // Falls back to the configured ticket handler, which may itself be null.
                adapterClass = adapterClass == null ? getTicketHandlerObj() : adapterClass;

                if (managerImpl == null && toolName == null) {
                    Row r = configDataObject.getFirstRow("ADSIncidentManagementCenter");
                    WhitelistedReflectionHandler whitelist = new WhitelistedReflectionHandler();
                    // The class named in IMPL_CLASS is loaded through WhitelistedReflectionHandler
                    // with IncidentManagementInterface as the required type, then created through
                    // its no-argument constructor.
                    Class<?> implClass = whitelist.forName((String)r.get("IMPL_CLASS"), "", IncidentManagementInterface.class.getName());
                    toolName = (String)r.get("TOOL_NAME");
                    managerImpl = (IncidentManagementInterface) implClass.newInstance();
                }

                response = managerImpl.createTicket(configDataObject, macroMap, numRetries, processResponse, adapterClass);

                JSONObject responseJson = response.getResponseJSON();
                // STATUS is set from the implementation's boolean status, replacing any STATUS
                // already in its JSON.
                responseJson.put("STATUS", response.getStatus() ? IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS : IncidentManagementStatus.IncidentManagementServerStatus.TICKET_CREATION_FAILED);

                // Records which alert and tool the ticket belongs to, stored as a JSON string
                // under TICKET_REQUEST_BODY.
                JSONObject requestBody = new JSONObject();
                requestBody.put("alert_id", alertID);
                requestBody.put("integration_tool", toolName);
                requestBody.put("integration_type", "TICKETING_TOOL");
                responseJson.put("TICKET_REQUEST_BODY", requestBody.toString());
                response.setResponseJSON(responseJson);
            }
        } catch (DataAccessException e) {
            IncidentManagementUtil.log(Level.SEVERE, "DataAccessException occurred in IncidentManagementUtil.createTicket method : ", e);
        } catch (ClassNotFoundException e) {
            IncidentManagementUtil.log(Level.SEVERE, "ClassNotFoundException occurred in IncidentManagementUtil.createTicket method : ", e);
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.createTicket method : ", e);
        }
        // Every exception above is only logged; the caller gets whatever response existed when it
        // happened, possibly an empty one.
        return response;
    }

    public static IncidentTicketResponse sendRequest(HttpRequestBase method, final int numRetries, String toolName) throws JSONException, IOException {
        IncidentTicketResponse ticketResponse = new IncidentTicketResponse();
        String ticketResult = "";
        // The try-with-resources closes this response when the block exits, including after a
        // retry made inside it returns.
        try (CloseableHttpResponse response = HttpClientUtil.getConcurrentHttpClient().execute(method)) {
            int statusCode = response.getStatusLine().getStatusCode();
            String httpEntity = response.getEntity() == null ? null : response.getEntity().toString();
            // contentType is null when there is no entity or the entity has no Content-Type
            // header; otherwise it is the header's string form, which the contains checks below
            // search.
            String contentType = httpEntity == null || (httpEntity != null && response.getEntity().getContentType() == null) ? null : response.getEntity().getContentType().toString();
            ticketResponse.setStatusCode(statusCode);
            // Success needs status 200, 201, 202 or 204 together with either no content type or a
            // JSON one; a 201 with text/html, for example, counts as failed.
            ticketResponse.setStatus((contentType == null || contentType.contains("application/json")) && (statusCode == 200 || statusCode == 202 || statusCode == 201 || statusCode == 204));
            ticketResponse.setContentType(contentType == null ? "NO_CONTENT" : contentType);

            // An unsupported content type throws here; the generic catch below logs it, so headers
            // and body stay unset.
            ticketResult = parseResponseBody(contentType, response);

            ticketResponse.setResponseHeaders(response.getAllHeaders());
            ticketResponse.setResponse(ticketResult);
            IncidentManagementUtil.log(Level.FINE, "{0} Ticket Creation Response: {1}", new Object[]{toolName, ticketResponse.getResponse()});

            // With no retries left, this response is final whatever its status.
            if (numRetries <= 0) {
                return ticketResponse;
            }
            // A Retry-After header wins over the status code and is read as whole seconds, e.g.
            // "3" gives a 3000 ms base wait before jitter.
            if (response.containsHeader("Retry-After")) {
                long retryAfterDuration = Integer.parseInt(response.getHeaders("Retry-After")[0].getValue()) * 1000L;
                return retryCreateTicket(method, numRetries, retryAfterDuration, toolName);
            } else if (statusCode == 429 || statusCode == 503 || statusCode == 500) {
                return retryCreateTicket(method, numRetries, 5000L, toolName);
            }
        } catch (SocketException | SocketTimeoutException | NoHttpResponseException e) {
            IncidentManagementUtil.log(Level.SEVERE, "IOException occurred in {0} IncidentManagementUtil.sendRequest method : ", toolName);
            IncidentManagementUtil.log(Level.SEVERE, "Exception:", e);
            HttpClientUtil.closeExpiredConnections();
            if (numRetries > 0) {
                return retryCreateTicket(method, numRetries, 1000L, toolName);
            }
        } catch (IOException e) {
            HttpClientUtil.closeExpiredConnections();
            throw new IOException(e);
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in " + toolName +" IncidentManagementUtil.sendRequest method : ", e);
        }
        return ticketResponse;
    }

    public static String parseResponseBody(String contentType, CloseableHttpResponse response) throws Exception {
        String ticketResult = "";
        // A missing content type yields "{}" without reading the entity; JSON and plain text are
        // read whole as UTF-8.
        if (contentType == null || contentType.contains("application/json") || contentType.contains("text/plain")) {
            ticketResult = contentType == null ? new JSONObject().toString() : EntityUtils.toString(response.getEntity(), "UTF-8");
        } else if (contentType.contains("text/html")) {
            // HTML is read line by line and joined without line breaks.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
                StringBuilder sb = new StringBuilder();
                String x = br.readLine();
                while (x != null) {
                    sb.append(x);
                    x = br.readLine();
                }
                ticketResult = sb.toString();
            }
        } else {
            // Every other content type is treated as unreadable.
            IncidentManagementUtil.log(Level.SEVERE, "Couldn't parse ticket response body.");
            throw new Exception("Couldn't parse ticket response body.");
        }
        return ticketResult;
    }

    private static IncidentTicketResponse retryCreateTicket(HttpRequestBase method, int retryCount, long retryAfterDuration, String toolName) throws IOException {
        // Each retry waits, then calls sendRequest with one retry fewer, so numRetries 3 allows at
        // most three repeats after the first attempt, all using the same request object.
        waitForRetry(retryCount, retryAfterDuration, 0.2, toolName);
        return sendRequest(method, retryCount -1, toolName);
    }

    public static void waitForRetry(int retryCount, long retryAfterDuration, double jitterMultiplier, String toolName) {
        // Jitter is up to jitterMultiplier times the base wait, rounded up. For example, a base of
        // 5000 ms with 0.2 waits between 5000 and 6000 ms.
        int jitter = (int) Math.ceil(Math.random() * retryAfterDuration * jitterMultiplier);
        long waitDuration = retryAfterDuration + jitter;
        IncidentManagementUtil.log(Level.SEVERE, "Retrying {0} Ticket Creation. Retry Count: {1}. Wait Duration (ms): {2}", new Object[]{toolName, retryCount, waitDuration});
        sleep(waitDuration);
    }

    public static void sleep(long duration){
        try {
            // An interrupt ends the wait early and is only logged, and the retry goes ahead.
            Thread.sleep(duration);
        } catch (InterruptedException e) {
            IncidentManagementUtil.log(Level.SEVERE, "InterruptedException occurred while retrying Ticket Creation: ", e);
        }
    }

    /**
     * Returns null when there is no configuration or when any step throws.
     */
    public static JSONObject getTicketDetails(final JSONObject requestBody) {
        JSONObject responseJson = null;
        try {
            boolean needToUpdateTicket = false;
            Long toolID = requestBody.getLong("TOOL_ID");
            IncidentManagementTicketDetailsAdapter incidentManagementTicketDetailsAdapter = getTicketHandlerObj();
            // Takes the configuration from the ticket handler, called with a null argument, rather
            // than from its own query.
            DataObject dataObject = incidentManagementTicketDetailsAdapter.getUserTicketConfigData(null);
            if (dataObject == null || dataObject.isEmpty()) {
                return responseJson;
            }
            Row r = dataObject.getFirstRow("ADSIncidentManagementCenter");
            String className = (String) r.get("IMPL_CLASS");
            Long configuredToolId = (Long) r.get("TOOL_ID");
            String ticketDetailsResolved = null;

            // Only a ticket created with the currently configured tool can be read; otherwise a
            // TOOL_MISMATCH error JSON comes back.
            if (!toolMismatch(toolID, configuredToolId)) {
                WhitelistedReflectionHandler whitelist = new WhitelistedReflectionHandler();
                Class ticketingToolClass = whitelist.forName(className, "", IncidentManagementInterface.class.getName());
                IncidentManagementInterface imInterface = (IncidentManagementInterface) ticketingToolClass.newInstance();
                responseJson = imInterface.getTicket(requestBody, dataObject);
                // The implementation returns integration_data as a JSON string, which is parsed
                // here so it can be edited.
                JSONObject ticketIntegrationData = new JSONObject(responseJson.getString("integration_data"));
                if (IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS == responseJson.opt("STATUS")) {
                    // On success, the resolved details are removed before the update, so
                    // updateTicketDetails receives integration_data without them.
                    ticketDetailsResolved = (String) ticketIntegrationData.remove("details_resolved_arr");
                    responseJson.put("integration_data", ticketIntegrationData.toString());
                    needToUpdateTicket = true;
                } else {
                    // On failure, the error is itself a JSON string; a 404 status still triggers
                    // updateTicketDetails, and any other failure does not.
                    int statusCode = new JSONObject(ticketIntegrationData.getString("error")).optInt("status_code");
                    if (statusCode == 404) {
                        needToUpdateTicket = true;
                    }
                }
                if (needToUpdateTicket) {
                    incidentManagementTicketDetailsAdapter.updateTicketDetails(responseJson, requestBody);
                }

                // The resolved details return under "details" only in the JSON given back to the
                // caller, after the update call.
                if (ticketDetailsResolved != null) {
                    ticketIntegrationData.put("details", ticketDetailsResolved);
                    responseJson.put("integration_data", ticketIntegrationData.toString());
                }
            } else {
                // 7425 matches none of the codes setStatusType knows, so the error gets its
                // default type text.
                return getExceptionMessageForTicket(7425, IncidentManagementStatus.IncidentManagementClientStatus.TOOL_MISMATCH_MESSAGE.getMessage(), null);
            }

        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.getTicketDetails method : ", e);
        }

        return responseJson;
    }

    /**
     * Adds a fixed "type" text for 400, 401, 403, 404 and 500 and a default text for every other
     * code; it changes and returns the same object.
     */
    public static JSONObject setStatusType(int statusCode, JSONObject obj){
        switch(statusCode){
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
                obj.put("type","INTERNAL SERVER ERROR");
                break;
            default:
                obj.put("type","FAILED TO FETCH/UPDATE TICKET");
                break;
        }
        return obj;
    }

    public static JSONObject getExceptionMessageForTicket(String displayValue, String helpDocLink) {
        // A status code of -1 means none is known, so neither status_code nor type is added.
        return getExceptionMessageForTicket(-1, displayValue, helpDocLink);
    }

    public static JSONObject getExceptionMessageForTicket(int statusCode, String displayValue, String helpDocLink) {
        JSONObject fullTicketDetails = new JSONObject();
        JSONObject ticketInfoDetails = new JSONObject();
        JSONObject ticketErrorDetails = new JSONObject();

        if(statusCode != -1) {
            ticketErrorDetails.put("status_code",statusCode);
            setStatusType(statusCode, ticketErrorDetails);
        }
        if (helpDocLink != null) {
            ticketErrorDetails.put("LINK", helpDocLink);
        }
        ticketErrorDetails.put("display_key", displayValue);
        // Nests JSON as strings: integration_data holds a string whose "error" is another string.
        // getTicketDetails parses the same shape.
        ticketInfoDetails.put("error", ticketErrorDetails.toString());
        fullTicketDetails.put("integration_data", ticketInfoDetails.toString());
        // STATUS is always STATUS_UNABLE_TO_UPDATE, whatever the status code.
        fullTicketDetails.put("STATUS", IncidentManagementStatus.IncidentManagementServerStatus.STATUS_UNABLE_TO_UPDATE);
        return fullTicketDetails;
    }

    public static JSONObject getTicketBody(final String ticketID, final String resourceURL, final Long toolID) {
        return getTicketBody(ticketID, resourceURL, toolID, null);
    }

    /**
     * date_format is added only when it is given.
     */
    public static JSONObject getTicketBody(final String ticketID, final String resourceURL, final Long toolID, final String dateFormat) {
        JSONObject ticketInfoDetails = new JSONObject();
        ticketInfoDetails.put("id", ticketID);
        ticketInfoDetails.put("url", resourceURL);
        ticketInfoDetails.put("tool_id",toolID);
        if (dateFormat != null) {
            ticketInfoDetails.put("date_format", dateFormat);
        }
        return ticketInfoDetails;
    }

    public static boolean checkAccessTokenExpired(final int statusCode, final String errorMsg, final String expiredStatus) {
        // Only a 401 whose message equals expiredStatus counts. A null errorMsg gives false, but
        // expiredStatus must not be null.
        return statusCode == 401 && expiredStatus.equals(errorMsg);
    }


    /**
     * Fills ticketDetailsArray with every field. When isResolvedKeysNeeded is true and userId is
     * set, it also fills ticketDetailsResolvedArray with copies whose display_key is translated.
     */
    public static void addTicketResponseData(JSONArray ticketDetailsArray, JSONArray ticketDetailsResolvedArray, List<JSONObject>ticketDetails, Boolean isResolvedKeysNeeded, Long userId) {
        ADSResourceBundle rb = getResourceBundle(userId);
        for(int ticketFieldNo = 0; ticketFieldNo < ticketDetails.size(); ticketFieldNo++) {
            JSONObject ticketField = ticketDetails.get(ticketFieldNo);
            String displayKey = ticketField.getString("display_key");
            String value = ticketField.optString("value");
            String utcTime = ticketField.optString("utc_time", null);

            // optString gives "" for a missing value, so a missing value and an empty one both
            // become "-".
            value = value != null && value.length() > 0 ? value : "-";
            ticketField.put("value", value);

            // An absent utc_time stays absent; only one that is present but empty becomes "-".
            if (utcTime != null && utcTime.length() == 0) {
                utcTime = "-";
                ticketField.put("utc_time", utcTime);
            }

            ticketDetailsArray.put(ticketField);
            if (isResolvedKeysNeeded && userId != null) {
                // Copied through its string form, so translating display_key leaves the object
                // already added to ticketDetailsArray untouched.
                ticketField = new JSONObject(ticketField.toString());
                //Resolve the I18N display key of the ticket field
                ticketField.put("display_key", rb.handleGetObject(displayKey).toString());
                ticketDetailsResolvedArray.put(ticketField);
            }
        }
    }

    public static String getReadableTimeFromUnixTime(String unixTime, Long userId, TimeZone timeZone, String userDateFormat) {
        // Empty input or a null userId returns the string unchanged. Otherwise it is read as
        // milliseconds since the epoch, so "1500" is 1.5 seconds in, and a non-numeric value
        // throws NumberFormatException.
        if(unixTime.length() > 0 && userId != null) {
            Long milliseconds = Long.valueOf(unixTime);
            Date date = new Date(milliseconds);

            //Get User Personalized DateFormat
            DateFormat formatter = new SimpleDateFormat(userDateFormat);

            //Get User Personalized Time Zone
            formatter.setTimeZone(timeZone);

            unixTime = formatter.format(date);
        }
        return unixTime;
    }

    /**
     * Edits each field object of the input array in place and also collects them into the returned
     * array.
     */
    public static JSONArray resolveTicketDoc(JSONArray ticketDetailsArr, String dateFormat, Long userId, TimeZone timeZone, Locale locale){
        JSONArray resolvedTicketDetailsArr = new JSONArray();
        ADSResourceBundle rb = getResourceBundle(userId);
        // Falls back to yyyy-MM-dd HH:mm:ss when the personalized format has no TIME_FORMAT.
        String userDateFormat = PersonalizeUtil.getDateTimeFormat(userId, locale, timeZone.toString()).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
        for(int field = 0; field < ticketDetailsArr.length(); field++) {
            JSONObject ticketField  = ticketDetailsArr.getJSONObject(field);
            String displayKey = ticketField.getString("display_key");
            ticketField.put("display_key", rb.handleGetObject(displayKey).toString());
            String unixTime = ticketField.optString("unix_time",null);
            String utcTime = ticketField.optString("utc_time", "-");
            // unix_time takes priority. utc_time is used only when present and not "-", parsed
            // with dateFormat, and a field with neither keeps its value.
            if (unixTime != null) {
                ticketField.put("value", getReadableTimeFromUnixTime(unixTime, userId, timeZone, userDateFormat));
            } else if (!utcTime.equals("-")) {
                ticketField.put("value",  convertUTCTimeZoneToLocal(utcTime, dateFormat, timeZone, userDateFormat));
            }
            resolvedTicketDetailsArr.put(ticketField);
        }
        return resolvedTicketDetailsArr;
    }

    public static String convertJIRATimeToNormalTime(String jiraTime) {
        // Replaces every "T" with a space, then cuts from the first "." only when a "+" is also
        // present, e.g. "T10:20:30.000+0000" becomes " 10:20:30". A "Z" or "-" offset keeps the
        // fraction.
        jiraTime = jiraTime.contains("T") ? jiraTime.replace("T", " ") : jiraTime;
        jiraTime = jiraTime.contains(".") && jiraTime.contains("+") ? jiraTime.substring(0, jiraTime.indexOf(".")) : jiraTime;
        return jiraTime;
    }

    public static String convertUTCTimeZoneToLocal(String utcTime, String dateFormat, TimeZone timeZone, String userDateFormat) {
        String localTime = "";
        try {
            // Parses the text with dateFormat as UTC, then formats it in the user's format and
            // time zone; e.g. "10:00" with "HH:mm" and a UTC+05:30 zone gives "15:30".
            DateFormat utcFormat = new SimpleDateFormat(dateFormat);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = utcFormat.parse(utcTime);

            DateFormat personalizedDateFormat = new SimpleDateFormat(userDateFormat);
            personalizedDateFormat.setTimeZone(timeZone);
            localTime = personalizedDateFormat.format(date);
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.convertUTCTimeZoneToLocal method. Passed UTC Time: {0} Date Format: {1} TimeZone : {2}", new Object[] {utcTime, dateFormat, timeZone});
            IncidentManagementUtil.log(Level.SEVERE, "Exception :", e);
            // On any parse or format failure, the input string is returned unchanged.
            localTime = utcTime;
        }
        return localTime;
    }

    public static String getLocalTime(String time, String dateFormat, Long userId, TimeZone timeZone, String userDateFormat) {
        // Same guards as getReadableTimeFromUnixTime: an empty time or a null userId returns it as
        // is.
        if(time.length() > 0 && userId != null) {
            time = convertUTCTimeZoneToLocal(time, dateFormat, timeZone, userDateFormat);
        }
        return time;
    }

    public static String getResponseHeaderValue(Header[] responseHeaders, String headerName) {
        // Names are compared case-sensitively and the first match wins; the result is null when no
        // header matches.
        for(int i = 0; i < responseHeaders.length; i++) {
            Header header = responseHeaders[i];
            if(header.getName().equals(headerName)) {
                return header.getValue();
            }
        }

        return null;
    }


    public static IncidentManagementOperationInterface getIncidentManagementOperationObj(){
        IncidentManagementOperationInterface handler = null;
        try {
            // Returns null when the INCIDENT_MANAGEMENT_OPERATIONS_HANDLER lookup fails.
            handler = (IncidentManagementOperationInterface)ObjectFactory.getInstance().getImpl("INCIDENT_MANAGEMENT_OPERATIONS_HANDLER", true);
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Exception occurred in IncidentManagementUtil.getIncidentManagementOperationsObj method : ", e);
        }
        return handler;
    }

    public static boolean isRequestEncrypted() {
        if(isReqEncrypted == null) {
            // Read once and then kept. The default is "true", and only a value equal to "true"
            // ignoring case gives true.
            isReqEncrypted = Boolean.valueOf(ObjectFactory.getServiceProperty("product.request.isEncrypted", "true"));
        }
        return isReqEncrypted;
    }

}
