/*
 * Serves the servlet endpoints for centralised technicians. Each public method parses the JSON
 * "params" request parameter, validates it, and routes it to CentralisedTechnicianHandler for
 * individual users or CentralisedTechnicianGroupHandler for groups, then turns the handler's JSON
 * reply into ResponseBuilder status and key pairs. Handler replies share one shape: STATUS_CODE
 * becomes the base status, and a RESPONSE object holding ROWS marks per-product client errors,
 * which override the status with 7425 and a localized message. The four write endpoints call
 * DBSyncModulesContainer.synchronizeNow when CommonUtil.isMSSP is true. The class is a lazily
 * created singleton, and a CentralisedTechnicianInterface implementation is looked up from
 * ObjectFactory once, when the class loads.
 */
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.onpremise.delegation.group.TechnicianGroup;
import com.calvodex.ads.fw.onpremise.delegation.util.CentralizedTechnicianGroupUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class CentralisedTechnicianAPI {

    /**
     * Private so that callers can only obtain the shared instance through getInstance.
     */
    private CentralisedTechnicianAPI() {
    }
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    private static volatile CentralisedTechnicianAPI instance = null;
    /**
     * Holds the implementation resolved in the static block below, and stays null if that lookup
     * threw.
     */
    private static final CentralisedTechnicianInterface CENTRALISED_TECHNICIAN_INTERFACE;

    static {
        CentralisedTechnicianInterface centralisedTechnicianInterface = null;
        try {
            // Any exception from the factory lookup is caught and logged, so a missing
            // implementation does not stop the class from loading.
            centralisedTechnicianInterface = (CentralisedTechnicianInterface) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting Centralized Technician Impl", e);
        } finally {
            // The assignment sits in finally so the final field is set exactly once on both paths:
            // to the implementation on success, or to null after a logged failure.
            CENTRALISED_TECHNICIAN_INTERFACE = centralisedTechnicianInterface;
        }
    }

    /**
     * Uses double-checked locking. The field is volatile, so a thread that sees a non-null value
     * also sees a fully constructed object, and only the first caller to get past the null check
     * inside the lock creates it.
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
     * Creates individual or group technicians from the request params and writes the JSON result
     * itself, returning null. A status is set in layers, and each later step overrides the one
     * before: the handler's STATUS_CODE (0 when absent), then 9002 if any product failed, then
     * 7425 if client errors came back as ROWS.
     */
    public String addTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            // OLD_PASSWORD is passed to resolveDefaultEncytdFields alongside its default encrypted
            // fields before the params reach the handlers.
            requestHandler.resolveDefaultEncytdFields(params, new String[]{"OLD_PASSWORD"});
            JSONObject handlerResponse = addTechnicians(params, resourceBundle);
            // A missing failedProductList or RESPONSE is replaced by an empty value, so the checks
            // below read "nothing failed" rather than throwing.
            JSONArray failedProductsList = handlerResponse.has("failedProductList") ? handlerResponse.getJSONArray("failedProductList") : new JSONArray();
            JSONObject responseJSON = handlerResponse.has("RESPONSE") ? handlerResponse.getJSONObject("RESPONSE") : new JSONObject();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));

            if (failedProductsList.length() > 0) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002));
                responseBuilder.addKeyPair("FAILED_PRODUCTS", failedProductsList);
            }
            if (responseJSON.has("ROWS")) {
                // The same set is handed to formatClientErrorResponse and then to
                // handleRetryError, so anything the first records is visible to the second.
                Set<String> failedProducts = new HashSet<>();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
                TechnicianUtil.formatClientErrorResponse(responseJSON, failedProducts);
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.create_error"));
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON);
                // A true HDT013 flag in the error rows sends the request on to
                // TechnicianUtil.handleRetryError with the original params.
                if (responseJSON.optBoolean("HDT013")) {
                    TechnicianUtil.handleRetryError(responseBuilder, params, failedProducts, resourceBundle);
                }
            } 

            // optJSONObject yields null when the handler sent no COMPONENT_RESPONSE, and that null
            // is what gets added.
            responseBuilder.addKeyPair("COMPONENT_RESPONSE", handlerResponse.optJSONObject("COMPONENT_RESPONSE"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in create technician", e);
            // Any failure while parsing or handling is reported as 9002, the same code used for
            // failed products.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002));
        }
        // This sync runs outside the try block, so it also happens after an exception. In the
        // other write endpoints the sync is inside the try and is skipped when they fail.
        if(CommonUtil.isMSSP()){
            DBSyncModulesContainer.synchronizeNow();
        }
            
        
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Updates groups, individual users, or both. The logged-in user's id is read first so that the
     * code can later tell whether someone is changing their own password.
     */
    public String updateTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long loggedInUserId = UserHandler.getUserId();
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
        try {

            JSONObject params = new JSONObject(request.getParameter("params"));
            requestHandler.resolveDefaultEncytdFields(params, new String[]{"OLD_PASSWORD"});
            JSONObject handlerResponse = new JSONObject();
            JSONObject technicianIds = params.getJSONObject("TECHNICIAN_IDS");
            // Both arrays are read with getJSONArray, so each of groupIds and userIds must be
            // present, even when empty, or the request ends in the catch with status 7432.
            if(technicianIds.getJSONArray("groupIds").length() > 0){
                handlerResponse = CentralisedTechnicianGroupHandler.getInstance().updateTechnicianGroup(params, resourceBundle);
            }
            // When both groups and users are selected, the user update runs second and its reply
            // replaces the group reply. Only the user result then drives the status: a group
            // failure followed by a user success (STATUS_CODE 0) reports 0.
            if(technicianIds.getJSONArray("userIds").length() > 0){
                TechnicianProperties technicianProperties = new TechnicianProperties(params);
                for (TechnicianProperties.IndividualTechnicianProperties individualTechnicianProperties : technicianProperties.getTechnicianDetails()) {
                    // Users who are also group technicians are flagged so the handler updates them
                    // together with the delegations of their groups.
                    if (CentralizedTechnicianGroupUtil.isGroupTechnician(individualTechnicianProperties.getUserID())) {
                        individualTechnicianProperties.setUpdateWithGroupDelegations(true);
                    }
                }
                handlerResponse = CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, resourceBundle);
            }
            JSONObject responseJSON = handlerResponse.has("RESPONSE") ? handlerResponse.getJSONObject("RESPONSE") : new JSONObject();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            // A STATUS_MESSAGE from the handler replaces the status text, but a ROWS error below
            // overrides it again with the update_error message.
            if (handlerResponse.has("STATUS_MESSAGE")) {
                responseBuilder.setCustomStatusMsg(handlerResponse.getString("STATUS_MESSAGE"));
            }
            if (responseJSON.has("ROWS")) {
                Set<String> failedProducts = new HashSet<>();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
                TechnicianUtil.formatClientErrorResponse(responseJSON, failedProducts);
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.update_error"));
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON);
                if (responseJSON.optBoolean("HDT013")) {
                    TechnicianUtil.handleRetryError(responseBuilder, params, failedProducts, resourceBundle);
                    responseBuilder.setCustomStatusMsg(resourceBundle.getString("User Creation Partially Failed."));
                }
            } 

            // Sets logoutAll only when all of these hold: a new PASSWORD was sent, the first
            // selected user is the caller, and the handler reported status 0. An empty userIds
            // array yields -1 as the compared id. A missing STATUS_CODE defaults to 7432 here and
            // so never counts as success.
            if (params.has("PASSWORD") && Objects.equals(loggedInUserId, technicianIds.optJSONArray("userIds", new JSONArray()).optLong(0, -1))
                    && handlerResponse.optLong("STATUS_CODE", 7432L) == 0L) {
                responseBuilder.addKeyPair("logoutAll", true);
            }
            if(CommonUtil.isMSSP()){
                DBSyncModulesContainer.synchronizeNow();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in modify technician", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
        }
        
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Deletes the selected groups and users. All checks run before anything is removed, so a
     * rejected request deletes nothing.
     */
    public String deleteTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONObject handlerResponse = new JSONObject();
            JSONObject requestParam = new JSONObject();
            JSONObject technicianIds = params.getJSONObject("TECHNICIAN_IDS");
            
            // PRODUCT_ID is copied into requestParam once and is carried into both the group and
            // the user delete calls.
            if(params.has("PRODUCT_ID")){
                requestParam.put("PRODUCT_ID", params.get("PRODUCT_ID"));
            }
            
            //validate whether default technicians are getting deleted
            JSONArray userIds = technicianIds.getJSONArray("userIds");
            // The whole request is refused with 7433 if any selected id is a default user or is
            // the caller's own id. For example, userIds [12, 1] from caller 1 fails on the second
            // entry.
            for (int i = 0; i < userIds.length(); i++) {
                if (TechnicianUtil.isDefaultUser(userIds.getLong(i)) || userIds.getLong(i) == UserHandler.getUserId()) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7433));
                    responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.cannot_delete.default_user"));
                    // Throwing jumps to the catch, which only logs. The 7433 status and message
                    // set just above are therefore what the client receives.
                    throw new Exception(String.valueOf(7433));
                }
            }
            
            JSONArray groupIds = technicianIds.getJSONArray("groupIds"); 
            
            // isLoggedInGroup gets every selected group id as a long array. If it reports true,
            // the request is refused with the same 7433 status and message used for default users.
            boolean isDefaultGroup = CentralizedTechnicianGroupUtil.isLoggedInGroup(JSONUtil.toLongArray(groupIds));
            if ( isDefaultGroup  ) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7433));
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.cannot_delete.default_user"));
                throw new Exception(String.valueOf(7433));
            }
            if(technicianIds.has("groupIds") && technicianIds.getJSONArray("groupIds").length() > 0){
                // requestParam.put returns the same object, so this call sends the group ids as
                // TECHNICIAN_IDS along with the full userIds array. The user call below then
                // overwrites TECHNICIAN_IDS on that same object.
                CentralisedTechnicianGroupHandler.getInstance().deleteTechnicianGroup(requestParam.put("TECHNICIAN_IDS", technicianIds.getJSONArray("groupIds")), technicianIds.getJSONArray("userIds") , resourceBundle);
            }
            if(technicianIds.has("userIds")){
                // Only this user-deletion reply is kept, so the status and ROWS errors below
                // reflect the user deletion and not the group deletion.
                handlerResponse = CentralisedTechnicianHandler.getInstance().deleteTechnicians(requestParam.put("TECHNICIAN_IDS", userIds), resourceBundle);
            }
            JSONObject responseJSON = handlerResponse.has("RESPONSE") ? handlerResponse.getJSONObject("RESPONSE") : new JSONObject();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            if (responseJSON.has("ROWS")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
                TechnicianUtil.formatClientErrorResponse(responseJSON, new HashSet<>());
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.deletion_error"));
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON);
            } 
            if(CommonUtil.isMSSP()){
                DBSyncModulesContainer.synchronizeNow();
            }
        }  catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in delete technician", e);
           
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Enables or disables groups and users according to IS_ENABLED, handling groups first, then
     * users. Unlike the other write endpoints, this one does not set the content type before
     * writing.
     */
    public String enableDisableTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONArray groupIds = params.getJSONObject("TECHNICIAN_IDS").getJSONArray("groupIds");
            JSONArray technicianIds = params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds");
            JSONObject handlerResponse = null;
            JSONObject requestParam = new JSONObject();
            // IS_ENABLED is required, since params.get throws if it is absent. It is forwarded
            // unchanged to both handlers.
            requestParam.put("IS_ENABLED", params.get("IS_ENABLED"));
            if (params.has("PRODUCT_ID")) {
                requestParam.put("PRODUCT_ID", params.get("PRODUCT_ID"));
            }
            if (groupIds.length() > 0) {
                requestParam.put("TECHNICIAN_IDS", groupIds);
                handlerResponse = CentralisedTechnicianGroupHandler.getInstance().enableDisableTechnicians(requestParam, resourceBundle);
                 // A handler STATUS_CODE of 9004 is reported as 7432 with the current-user
                 // message. Throwing skips the user step entirely, and the catch keeps the status
                 // already set.
                 if (handlerResponse.has("STATUS_CODE") && handlerResponse.getLong("STATUS_CODE") == 9004L) {
                     responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
                    responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.cannot_enable_disable.current_user"));
                    throw new Exception(String.valueOf(7432));
                }
            }
            // group technicians are re-added to the parent product as individual technicians
            Credential credential = AuthUtil.getUserCredential();
            List<TechnicianProperties> groupTechnicianProperties = new ArrayList<>();
            for(Object technicianId: technicianIds) {
                // Each user id is cast to Integer before being widened to Long for the
                // group-technician lookup.
                if (CentralizedTechnicianGroupUtil.isGroupTechnician( Long.valueOf(  ((Integer) technicianId) )) ) {
                    // The user's login NAME and DOMAINNAME are looked up to find their groups and
                    // to rebuild their technician properties from those groups.
                    Properties prop = CommonUtil.getLoginProperties(Long.valueOf(((Integer) technicianId)) , "USER_ID");
                    String loginName = prop.getProperty("NAME");
                    String domainName = prop.getProperty("DOMAINNAME");
                    ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(loginName, domainName);
                    TechnicianProperties technicianProperties = CentralisedTechnicianGroupHandler.getTechnicianProperties(loginName, domainName, userAssociatedGroups );
                    groupTechnicianProperties.add(technicianProperties);
                }
            }
            for (TechnicianProperties technicianProperties : groupTechnicianProperties) {
                // Each rebuilt entry is switched to OTHER_AUTHENTICATION and has its group flag
                // cleared, so it is added to the parent product as an individual technician.
                technicianProperties.setAuthType("OTHER_AUTHENTICATION");
                for (TechnicianProperties.IndividualTechnicianProperties tech : technicianProperties.getTechnicianDetails()) {
                    tech.setGroupTechnician(false);
                }
                CentralisedTechnicianHandler.addCentralisedTechnicianToParentProduct(technicianProperties, new HashSet<>(), new JSONObject(), resourceBundle, true);
            }
            AuthUtil.setUserCredential(credential);
            // Runs even when userIds is empty. In that case its reply replaces the group reply,
            // and that reply is what decides the final status.
            handlerResponse = CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(requestParam.put("TECHNICIAN_IDS", technicianIds), resourceBundle);
            if (handlerResponse.has("STATUS_CODE") && handlerResponse.getLong("STATUS_CODE") == 9004L) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.cannot_enable_disable.current_user"));
                throw new Exception(String.valueOf(7432));
            }
            
            JSONObject responseJSON = handlerResponse.has("RESPONSE") ? handlerResponse.getJSONObject("RESPONSE") : new JSONObject();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            if (responseJSON.has("ROWS")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
                TechnicianUtil.formatClientErrorResponse(responseJSON, new HashSet<>());
                // The error message key depends on the action: enable_error when IS_ENABLED is
                // true, disable_error otherwise.
                responseBuilder.setCustomStatusMsg(resourceBundle.getString(params.getBoolean("IS_ENABLED") ? "ads.centralised_technician.enable_error" : "ads.centralised_technician.disable_error"));
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON);
            } 
            responseBuilder.addKeyPair("COMPONENT_RESPONSE", handlerResponse.getJSONObject("COMPONENT_RESPONSE"));
            if(CommonUtil.isMSSP()){
                DBSyncModulesContainer.synchronizeNow();
            }
        } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Exception occured while enable/disable technician", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns the details needed to edit technicians. It handles one technician, one group, a bulk
     * selection, or no selection at all, since params may be absent.
     */
    public String getTechnicianDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());

            JSONObject params = request.getParameter("params") != null ? new JSONObject(request.getParameter("params")) : new JSONObject();
            JSONObject handlerResponse = null;
            boolean isGroupTechnician = false;
            // Only the first user id is checked for group membership. This flag matters only when
            // exactly one item is selected.
            if(params.has("TECHNICIAN_IDS") && params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").length() > 0){
                Long userId = params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").getLong(0);
                isGroupTechnician = CentralizedTechnicianGroupUtil.isGroupTechnician(userId);
            }
            Long userCount = 0L;
            if(params.has("TECHNICIAN_IDS")){
                // Counts selections across every array under TECHNICIAN_IDS. For example, userIds
                // [5, 7] plus groupIds [3] gives 3, while userIds [5] plus groupIds [] gives 1.
                for (String key : params.getJSONObject("TECHNICIAN_IDS").keySet()) {
                    userCount += params.getJSONObject("TECHNICIAN_IDS").getJSONArray(key).length();
                }
            }
            
            // A bulk edit (more than one selection) is refused with 9003 if it includes a default
            // user or the caller. A single selection skips this check.
            if(userCount > 1){
                JSONArray userIds = params.getJSONObject("TECHNICIAN_IDS").optJSONArray("userIds", new JSONArray());
                for(int i = 0 ; i < userIds.length() ; i++) {
                    if(TechnicianUtil.isDefaultUser(userIds.getLong(i)) || userIds.getLong(i) == UserHandler.getUserId()) {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9003));
                        responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.bulk_edit.restricted.default_current_user"));
                        throw new Exception(String.valueOf(9003));
                    }
                }
            }
            // Exactly one selection goes to the group handler with the full params when it is a
            // group or a group technician. A single group here needs userIds to be present, since
            // the check above reads it with getJSONArray.
            if (userCount == 1 && params.has("TECHNICIAN_IDS") && (params.getJSONObject("TECHNICIAN_IDS").getJSONArray("groupIds").length() > 0 || isGroupTechnician)) {
                handlerResponse = CentralisedTechnicianGroupHandler.getInstance().getTechnicianDetails(params, resourceBundle);
            } else {
                // Exactly one plain user becomes a TECHNICIAN_ID request. Zero selections, or a
                // bulk selection, send empty params to the individual handler.
                JSONObject requestParams = userCount == 1 && params.has("TECHNICIAN_IDS") ? new JSONObject().put("TECHNICIAN_ID",params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").get(0)) : new JSONObject();
                handlerResponse = CentralisedTechnicianHandler.getInstance().getTechnicianDetails(requestParams, resourceBundle);
            
            } 
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            // The content type is set only on this success path. After an exception the response
            // is written without it.
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            // Every entry of the handler's RESPONSE_KEY_PAIR is copied as-is into the response. A
            // reply without that object throws, and the exception is only logged.
            JSONObject responseKeyPair =handlerResponse.getJSONObject("RESPONSE_KEY_PAIR");
            Iterator <String> keys= responseKeyPair.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                  responseBuilder.addKeyPair(key, responseKeyPair.get(key));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting technician details", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    // group objects become group technicians, any other object makes an individual technician request
    private JSONObject addTechnicians(JSONObject params, ADSResourceBundle resourceBundle) throws DataAccessException {
        // If objectDetails is empty, or its lists contain no ids, this empty object is returned.
        // The caller then reads STATUS_CODE as 0 and finds no failures.
        JSONObject handlerResponse = new JSONObject();
        String description = params.optString("DESCRIPTION", "");
        JSONArray objectDetails = params.getJSONArray("objectDetails");
        Set<Long> roleIds = JSONUtil.jsonArrayToSetLong(params.getJSONArray("SELECTED_ROLES"));
        Set<Long> delegationIds = new HashSet<>();
        JSONObject delegation = params.getJSONObject("SELECTED_DELEGATIONS");

        // Merges the delegation ids under every key into one set, which removes duplicates. For
        // example, {"a":[10,11],"b":[11,12]} becomes {10,11,12}.
        for (String key : delegation.keySet()) {
            delegationIds.addAll(JSONUtil.jsonArrayToSetLong(delegation.getJSONArray(key)));
        }
        TechnicianProperties technicianProperties = null;
        List<GroupTechnicianProperties> groupTechnicianList = null;
        for (int i = 0; i < objectDetails.length(); i++) {
            JSONObject objectDetail = objectDetails.getJSONObject(i);
            String domainName = objectDetail.getString("domainName");

            JSONArray objectLists = objectDetail.getJSONArray("objectList");

            for (int obList = 0; obList < objectLists.length(); obList++) {

                JSONObject objectList = objectLists.getJSONObject(obList);
                String objectType = objectList.getString("OBJECT_TYPE");
                boolean isGroupObject = TechnicianGroup.isGroupObject(objectType);
                JSONArray selectedIds = objectList.getJSONArray("selectedIds");
                // Each selected group id in a group list becomes its own GroupTechnicianProperties
                // with AD_AUTHENTICATION. All of them share the same description, roles, merged
                // delegations and productDelegations.
                if (isGroupObject) {
                    for (int id = 0; id < selectedIds.length(); id++) {
                        if (groupTechnicianList == null) {
                            groupTechnicianList = new ArrayList<>();

                        }
                        GroupTechnicianProperties groupTechnicianProperties = new GroupTechnicianProperties(selectedIds.getString(id), objectType, domainName, "AD_AUTHENTICATION");
                        groupTechnicianProperties.setGroupDescription(description);
                        groupTechnicianProperties.setDelegationDetails(delegationIds);
                        groupTechnicianProperties.setRoles(roleIds);
                        groupTechnicianProperties.setComponentDelegationDetails(params.getJSONArray("productDelegations"));
                        groupTechnicianList.add(groupTechnicianProperties);
                    }
                } else {
                    // A non-group list builds its properties from the whole params rather than
                    // from this list's own ids, so repeated non-group lists produce the same
                    // input.
                    technicianProperties = new TechnicianProperties(params);
                }
            }
        }
        // When both kinds of object are present, only the individual-technician call runs and the
        // group list is not passed on. For example, one user list plus one group list results in a
        // single addTechnician call.
        if (technicianProperties != null) {
            handlerResponse = CentralisedTechnicianHandler.getInstance().addTechnician(technicianProperties, resourceBundle);
        } else if (groupTechnicianList != null) {
            handlerResponse = CentralisedTechnicianGroupHandler.getInstance().addTechnicianGroup(groupTechnicianList, resourceBundle);
        }
        return handlerResponse;
    }

    /**
     * Returns the full delegation list for the selected technicians in a given product, written as
     * a custom response.
     */
    public String getDelegationDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));

            // The implementation is resolved again through getImplClassObj on every call instead
            // of using the instance cached at class load.
            CentralisedTechnicianInterface centralisedTechnicianInterface = (CentralisedTechnicianInterface) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_IMPL");
        
            // optLong makes PRODUCT_ID default to 0 when it is missing, while TECHNICIAN_IDS is
            // required.
            JSONObject jsonObject = centralisedTechnicianInterface.getCompleteDelegationList( params.getJSONObject("TECHNICIAN_IDS"), params.optLong("PRODUCT_ID"));

            responseBuilder.setCustomResponse(jsonObject);
        } catch (Exception e) {
            // Any failure, including missing params, is reported as status 65535.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception in getting delegation Details", e);
        }
        // The builder is written through toString, without the locale-based resolveStatusMsg step
        // used by the other endpoints.
        requestHandler.writeResponse(responseBuilder.toString());
        return null;
    }
}
