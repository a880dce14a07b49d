/*
 * Serves the technician and technician-group screens: creating, updating, deleting, enabling or
 * disabling, and reading technicians and groups. Each public method parses the JSON "params"
 * request parameter and passes it, with a resource bundle for the request locale, to
 * CentralisedTechnicianHandler. It then maps the handler's STATUS_CODE and optional RESPONSE,
 * COMPONENT_RESPONSE and RESPONSE_KEY_PAIR objects into a ResponseBuilder, writes the result as
 * JSON through ClientRequestHandler and returns null. Delete and enable/disable can act on
 * technicians and groups in one request and combine both handler results with mergeResponses. All
 * calls share one lazily created instance and one implementation object loaded at class
 * initialisation, which the update and delete methods use for their after-action hooks.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.onpremise.delegation.constants.TechnicianConstants;
import com.calvodex.ads.fw.onpremise.delegation.util.CentralizedTechnicianGroupUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless singleton reached through getInstance. Every method builds its own handlers and
 * builder per request, so one instance can serve concurrent calls.
 */
public class CentralisedTechnicianAPI {

    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to threads that skip the lock.
     */
    private static volatile CentralisedTechnicianAPI instance = null;
    /**
     * Implementation looked up once under the key "CENTRALISED_TECHNICIAN_IMPL". It stays null if
     * the lookup throws.
     */
    private static final CentralisedTechnicianInterface CENTRALISED_TECHNICIAN_INTERFACE;


    static {
        // A temporary is needed because a static final field must be assigned exactly once.
        // Assigning it in both try and catch would not compile, so the finally block does the
        // single assignment on both paths.
        CentralisedTechnicianInterface tempObject = null;

        try {
            tempObject = (CentralisedTechnicianInterface) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL");
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting Centralized Technician Impl", e);
        }
        finally {
            CENTRALISED_TECHNICIAN_INTERFACE = tempObject;
        }
    }


    private CentralisedTechnicianAPI() {

    }

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static CentralisedTechnicianAPI getInstance() {
        if (instance == null) {
            synchronized (CentralisedTechnicianAPI.class) {
                if (instance == null) {
                    instance = new CentralisedTechnicianAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Creates a technician. Status precedence follows the order of the checks: the handler's
     * STATUS_CODE is set first, then 9002 if any product failed, then 7425 if RESPONSE carries
     * ROWS. When both failures apply, 7425 is the last status set.
     */
    public String addTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Initialize the request and response handlers
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);

        try {

            // Unlike the group methods, the raw parameter is parsed without HTML unescaping. A
            // missing or malformed value throws here; the error is logged and the response is
            // still written below.
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONObject handlerResponse = CentralisedTechnicianHandler.getInstance().addTechnician(params , resourceBundle);

            // Absent keys become empty containers, so the length() and has() checks below never
            // see null.
            JSONArray failedProductsList = handlerResponse.has("failedProductList") ? handlerResponse.getJSONArray("failedProductList") : new JSONArray();
            JSONObject responseJSON = handlerResponse.has("RESPONSE") ? handlerResponse.getJSONObject("RESPONSE") : new JSONObject();

            // optInt yields 0 when STATUS_CODE is missing or not numeric, so that base code is
            // looked up in that case.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));

            if (failedProductsList.length() > 0) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002));
                responseBuilder.addKeyPair("FAILED_PRODUCTS", failedProductsList);
            }
            if (responseJSON.has("ROWS")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
                // Runs before responseJSON is attached under STATUS_MSG_DETAILED, so that key
                // carries the object as it stands after formatting.
                TechnicianUtil.formatClientErrorResponse(responseJSON, new HashSet<>());
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.create_error"));
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON);
            }
            // getJSONObject throws if the handler returned no COMPONENT_RESPONSE. The statuses and
            // keys already added stay in the builder and are still written.
            responseBuilder.addKeyPair("COMPONENT_RESPONSE", handlerResponse.getJSONObject("COMPONENT_RESPONSE"));
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in create technician", e);
        }
        // The write sits outside the try, so a response goes out even after a logged exception.
        // Only a failure in writeResponse itself leaves the method, through its throws clause.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        // The result has already been written to the servlet response, so callers get null in
        // every case.
        return null;
    }

    /**
     * Creates a group. Only the handler's status is mapped; no row errors or component results are
     * copied into the response.
     */
    public String addTechnicianGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Initialize the request and response handlers
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);

        try {
            // unescapeHtml turns HTML entities such as &quot; back into characters before parsing,
            // so entity-encoded JSON from the client parses as normal JSON.
            JSONObject params = new JSONObject(StringEscapeUtils.unescapeHtml(request.getParameter("params")));
            JSONObject handlerResponse = CentralisedTechnicianHandler.getInstance().addTechnicianGroup(params , resourceBundle);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));

        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in create technician group", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Updates a technician. After the status is mapped, a DB sync runs for integrated products and
     * then the post-update hook, in that order. Both run even when RESPONSE reports row errors.
     */
    public String updateTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Initialize the request and response handlers
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);

        try {

            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONObject handlerResponse = CentralisedTechnicianHandler.getInstance().updateTechnician(params, resourceBundle);
            JSONObject responseJSON = handlerResponse.has("RESPONSE") ? handlerResponse.getJSONObject("RESPONSE") : new JSONObject();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            if (responseJSON.has("ROWS")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
                TechnicianUtil.formatClientErrorResponse(responseJSON, new HashSet<>());
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.update_error"));
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON);
            }
            // The sync does not depend on the status code, so it runs after partial failures too.
            if (CommonUtil.isProductIntegrated(CommonUtil.getProductId())) {
                DBSyncModulesContainer.synchronizeNow();
            }

            // The hook receives the raw handler response, not the formatted builder output.
            CENTRALISED_TECHNICIAN_INTERFACE.postUpdateAction(handlerResponse);

        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in modify technician", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Updates a group, first refusing the request with status 7426 when the session user and the
     * requested group pass TechnicianUtil.isTechnicianFromSameGroup.
     */
    public String updateTechnicianGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Initialize the request and response handlers
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
        try {

            JSONObject params = new JSONObject(StringEscapeUtils.unescapeHtml(request.getParameter("params")));
            // An empty params object skips the group check and goes straight to the handler.
            if (!params.isEmpty()) {
                HttpSession session = request.getSession();
                // request.getSession() creates a session if none exists. If the session has no
                // AUTH_OBJECT, getUserId throws and the error is logged; the response is written
                // without a status set here.
                AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
                Long userID = authObject.getUserId();
                // optLong returns 0 when GROUP_ID is absent. Zero is kept, and any other value has
                // GROUP_ID_OFFSET removed; for example, GROUP_ID_OFFSET + 5 becomes 5.
                long groupID = params.optLong("GROUP_ID");
                if (groupID != 0) {
                    groupID = groupID - TechnicianConstants.GROUP_ID_OFFSET;
                }
                if (TechnicianUtil.isTechnicianFromSameGroup(userID, groupID)) {
                    JSONObject handlerResponse = new JSONObject();
                    handlerResponse.put("STATUS_CODE", -1);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                    requestHandler.setContentType(ResponseType.APPLICATIONJSON);
                    requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
                    // Returning here keeps the handler from running and avoids the second write at
                    // the end of the method.
                    return null;
                }
            }

            JSONObject  handlerResponse = CentralisedTechnicianHandler.getInstance().updateTechnicianGroup(params, resourceBundle);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));

        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in create technician group", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Reads group details with the same group check as updateTechnicianGroup, then copies every
     * key of RESPONSE_KEY_PAIR to the top level of the response.
     */
    public String fetchTechnicianGroupDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Initialize the request and response handlers
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
        try {

            JSONObject params = new JSONObject(StringEscapeUtils.unescapeHtml(request.getParameter("params")));
            if (!params.isEmpty()) {
                HttpSession session = request.getSession();
                AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
                Long userID = authObject.getUserId();
                long groupID = params.optLong("GROUP_ID");
                if (groupID != 0) {
                    groupID = groupID - TechnicianConstants.GROUP_ID_OFFSET;
                }
                if (TechnicianUtil.isTechnicianFromSameGroup(userID, groupID)) {
                    JSONObject handlerResponse = new JSONObject();
                    handlerResponse.put("STATUS_CODE", -1);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                    requestHandler.setContentType(ResponseType.APPLICATIONJSON);
                    requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
                    return null;
                }
            }

            JSONObject  handlerResponse = CentralisedTechnicianHandler.getInstance().fetchTechnicianGroupDetails(params, resourceBundle);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);

            // getJSONObject throws when the handler returns no RESPONSE_KEY_PAIR. The write below
            // is inside the try, so in that case, or on any earlier exception, this method writes
            // nothing to the client.
            JSONObject responseKeyPair = handlerResponse.getJSONObject("RESPONSE_KEY_PAIR");
            Iterator<String> keys = responseKeyPair.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                responseBuilder.addKeyPair(key, responseKeyPair.get(key));
            }
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in create technician group", e);
        }
        return null;
    }

    /**
     * Deletes technicians, groups or both in one request, depending on which of TECHNICIAN_IDS and
     * GROUP_IDS is present. Both results are merged before the status, error rows, sync and
     * post-delete hook are handled once.
     */
    public String deleteTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Initialize the request and response handlers
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);

        try {
            JSONObject params = new JSONObject(StringEscapeUtils.unescapeHtml(request.getParameter("params")));
            // Each result stays null when its key is absent, which mergeResponses treats as "that
            // part did not run".
            JSONObject technicianResponse = null, groupResponse = null;

            // Handle technician deletion if TECHNICIAN_IDS present
            if (params.has("TECHNICIAN_IDS")) {
                technicianResponse = CentralisedTechnicianHandler.getInstance().deleteTechnicians(params, resourceBundle);
            }

            // Handle group deletion if GROUP_IDS present
            if (params.has("GROUP_IDS")) {
                HttpSession session = request.getSession();
                AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
                Long userID = authObject.getUserId();
                // -1 is passed when the user is not a group technician. Otherwise the user's own
                // group id is passed, so the handler can take the caller's group into account.
                long loggedInTechGroupID = -1;
                if (CentralizedTechnicianGroupUtil.isGroupTechnician(userID)) {
                    loggedInTechGroupID = TechnicianUtil.getTechnicianGroupID(userID);
                }
                groupResponse = CentralisedTechnicianHandler.getInstance().deleteTechnicianGroups(params, resourceBundle, loggedInTechGroupID);
            }

            // Combine responses or use whichever exists
            JSONObject handlerResponse = mergeResponses(technicianResponse, groupResponse);

            // If neither key was present, the merged object is empty, so the status lookup uses 0
            // and the hook still runs with an empty object.
            JSONObject responseJSON = handlerResponse.has("RESPONSE") ? handlerResponse.getJSONObject("RESPONSE") : new JSONObject();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));

            if (responseJSON.has("ROWS")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
                TechnicianUtil.formatClientErrorResponse(responseJSON, new HashSet<>());
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.deletion_error"));
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON);
            }
            if (CommonUtil.isProductIntegrated(CommonUtil.getProductId())) {
                DBSyncModulesContainer.synchronizeNow();
            }
            // Runs after the sync, with the merged response rather than the builder output.
            CENTRALISED_TECHNICIAN_INTERFACE.postDeleteAction(handlerResponse);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in delete technician", e);
            // Any exception replaces whatever status was already set with 65535.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Enables or disables technicians and groups. An id list is acted on only when its key exists
     * and the array is non-empty. Failures are reported with 7432, and the DB sync for integrated
     * products runs on both the success and the failure path.
     */
    public String enableDisableTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Initialize the request and response handlers
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);

        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONObject technicianResponse = null, groupResponse = null;

            // Handle technician enable/disable if TECHNICIAN_IDS is not empty
            if (params.has("TECHNICIAN_IDS") && !params.getJSONArray("TECHNICIAN_IDS").isEmpty()) {
                technicianResponse = CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(params, resourceBundle);
            }

            // Handle group enable/disable if GROUP_IDS is not empty
            if (params.has("GROUP_IDS") && !params.getJSONArray("GROUP_IDS").isEmpty()) {
                HttpSession session = request.getSession();
                AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
                Long userID = authObject.getUserId();
                long loggedInTechGroupID = -1;
                if (CentralizedTechnicianGroupUtil.isGroupTechnician(userID)) {
                    loggedInTechGroupID = TechnicianUtil.getTechnicianGroupID(userID);
                }
                groupResponse = CentralisedTechnicianHandler.getInstance().enableDisableTechnicianGroups(params, resourceBundle, loggedInTechGroupID);
            }

            // Combine responses or use whichever exists
            JSONObject handlerResponse = mergeResponses(technicianResponse, groupResponse);

            JSONObject responseJSON = handlerResponse.has("RESPONSE") ? handlerResponse.getJSONObject("RESPONSE") : new JSONObject();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));

            if (responseJSON.has("ROWS")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
                TechnicianUtil.formatClientErrorResponse(responseJSON, new HashSet<>());
                // IS_ENABLED is read only when row errors exist and picks the enable or disable
                // message. If it is missing, getBoolean throws and the catch sets 7432.
                responseBuilder.setCustomStatusMsg(resourceBundle.getString(params.getBoolean("IS_ENABLED") ?
                        "ads.centralised_technician.enable_error" : "ads.centralised_technician.disable_error"));
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON);
            }
            // Throws when neither handler ran, because the merged result is empty. The error is
            // logged and status 7432 is written.
            responseBuilder.addKeyPair("COMPONENT_RESPONSE", handlerResponse.getJSONObject("COMPONENT_RESPONSE"));

            if (CommonUtil.isProductIntegrated(CommonUtil.getProductId())) {
                DBSyncModulesContainer.synchronizeNow();
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while enable/disable technician", e);
            // Syncing here too means an integrated product is synchronised even when the enable or
            // disable step failed partway.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
            if (CommonUtil.isProductIntegrated(CommonUtil.getProductId())) {
                DBSyncModulesContainer.synchronizeNow();
            }
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Reads technician details. This is the only method that treats a missing params parameter as
     * an empty object instead of failing. Everything, including the write, is inside the try, so
     * no exception leaves the method.
     */
    public String getTechnicianDetails(HttpServletRequest request, HttpServletResponse response){
        // Initialize the request and response handlers
        try {
            ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
            ResponseBuilder responseBuilder = new ResponseBuilder();
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
            // The null check avoids parsing a null string, which would throw before the handler is
            // called.
            JSONObject params = request.getParameter("params") != null ? new JSONObject(request.getParameter("params")) : new JSONObject();
            JSONObject handlerResponse = CentralisedTechnicianHandler.getInstance().getTechnicianDetails(params, resourceBundle);

            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            // Every key from RESPONSE_KEY_PAIR is copied into the top level of the response. A
            // missing object is treated as empty, so no keys are added.
            JSONObject responseKeyPair = handlerResponse.optJSONObject("RESPONSE_KEY_PAIR", new JSONObject());
            Iterator<String> keys = responseKeyPair.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                responseBuilder.addKeyPair(key, responseKeyPair.get(key));
            }
            requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting technician details", e);
        }
        return null;
    }

    /**
     * Combines the technician result (response1) and group result (response2). If only one exists
     * it is returned as is, and two nulls give an empty object. Otherwise a new object is built
     * holding only STATUS_CODE, RESPONSE and COMPONENT_RESPONSE; any other top-level keys are
     * dropped.
     */
    private JSONObject mergeResponses(JSONObject response1, JSONObject response2) throws Exception {
        if (response1 == null && response2 == null) {
            return new JSONObject();
        }
        if (response1 == null) {
            return response2;
        }
        if (response2 == null) {
            return response1;
        }

        JSONObject mergedResponse = new JSONObject();
        int statusCode1 = response1.optInt("STATUS_CODE", 0);
        int statusCode2 = response2.optInt("STATUS_CODE", 0);
        // The first non-zero status wins, and response1 wins when both are non-zero. For example,
        // 0 and 7425 give 7425, while 9002 and 7425 give 9002.
        int finalStatusCode = (statusCode1 != 0) ? statusCode1 : statusCode2;
        mergedResponse.put("STATUS_CODE", finalStatusCode);

        JSONObject mergedResponseJSON = new JSONObject();
        // RESPONSE is copied key by key, one level deep. response2 is copied second, so it
        // overwrites response1 on a duplicate key such as ROWS.
        if (response1.has("RESPONSE")) {
            JSONObject resp1 = response1.getJSONObject("RESPONSE");
            Iterator<String> keys = resp1.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mergedResponseJSON.put(key, resp1.get(key));
            }
        }
        if (response2.has("RESPONSE")) {
            JSONObject resp2 = response2.getJSONObject("RESPONSE");
            Iterator<String> keys = resp2.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mergedResponseJSON.put(key, resp2.get(key));
            }
        }
        // RESPONSE is always present in a merged result, possibly empty, so callers'
        // has("RESPONSE") checks are true here.
        mergedResponse.put("RESPONSE", mergedResponseJSON);

        JSONObject mergedComponentResponse = new JSONObject();
        // The same shallow copy rule applies as for RESPONSE: a duplicate key takes response2's
        // value.
        if (response1.has("COMPONENT_RESPONSE")) {
            JSONObject comp1 = response1.getJSONObject("COMPONENT_RESPONSE");
            Iterator<String> keys = comp1.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mergedComponentResponse.put(key, comp1.get(key));
            }
        }
        if (response2.has("COMPONENT_RESPONSE")) {
            JSONObject comp2 = response2.getJSONObject("COMPONENT_RESPONSE");
            Iterator<String> keys = comp2.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mergedComponentResponse.put(key, comp2.get(key));
            }
        }
        // COMPONENT_RESPONSE is always added, so callers' getJSONObject on it succeeds whenever
        // both parts ran.
        mergedResponse.put("COMPONENT_RESPONSE", mergedComponentResponse);
        return mergedResponse;
    }
}
