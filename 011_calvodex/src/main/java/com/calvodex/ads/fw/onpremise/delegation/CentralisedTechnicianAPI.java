/*
 * Serves the servlet endpoints that create, update, delete, enable or disable and read centralised
 * technicians, covering both single users and directory groups, and writes each result as a JSON
 * response. Each endpoint reads the "params" request parameter as JSON. It sends user IDs to
 * CentralisedTechnicianHandler and group IDs to CentralisedTechnicianGroupHandler, then maps the
 * handler's STATUS_CODE, RESPONSE and ROWS fields onto a ResponseBuilder. When per-row failures
 * come back under RESPONSE.ROWS, the status becomes 7425 and the rows are reformatted through
 * TechnicianUtil and attached as STATUS_MSG_DETAILED. Delete and enable/disable save the caller's
 * Credential before the group handler runs, restore it before the user handler runs, and
 * afterwards re-add group-derived users as standalone AD-authenticated technicians.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton with no instance fields, so each endpoint works only on its arguments
 * and on static state.
 */
public class CentralisedTechnicianAPI {

    /**
     * Set once in the static initializer; it stays null if the factory lookup throws, because the
     * finally block assigns whatever value was obtained.
     */
    private static final CentralisedTechnicianInterface CENTRALISED_TECHNICIAN_INTERFACE;
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Volatile so that the double-checked locking in getInstance lets other threads see a fully
     * constructed instance.
     */
    private static volatile CentralisedTechnicianAPI instance = null;

    private   CentralisedTechnicianAPI() {}

    /**
     * The unsynchronized null check skips the lock once the instance exists. The second check
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static CentralisedTechnicianAPI getInstance(){
        if(instance == null){
            synchronized(CentralisedTechnicianAPI.class){
                if(instance == null){
                    instance = new CentralisedTechnicianAPI();
                }
            }
        }
        return instance;
    }

    static {
        CentralisedTechnicianInterface centralisedTechnicianInterface = null;
        try {
            centralisedTechnicianInterface = (CentralisedTechnicianInterface) ObjectFactory.getInstance().getImpl("CENTRALISED_TECHNICIAN_IMPL");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting Centralized Technician Impl", e);
        } finally {
            // Assigning in finally gives the static final field exactly one value whether or not
            // the lookup threw; a failed lookup is only logged at SEVERE.
            CENTRALISED_TECHNICIAN_INTERFACE = centralisedTechnicianInterface;
        }
    }

    /**
     * Status starts as the handler's STATUS_CODE (0 when absent). A non-empty failedProductList
     * replaces it with 9002, and RESPONSE.ROWS then replaces it with 7425, so the last override
     * that applies wins. Any exception is logged and turned into 9002 rather than rethrown. The
     * method always writes the response itself and returns null.
     */
    public String addTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        Locale locale = requestHandler.getLocale();
        ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
        try {
            // A missing or non-JSON "params" parameter throws here and ends in the catch with
            // status 9002.
            JSONObject params = new JSONObject(request.getParameter("params"));
            requestHandler.resolveDefaultEncytdFields(params, "OLD_PASSWORD");
            JSONObject handlerResponse = addTechnicians(params, resourceBundle);
            JSONArray failedProductsList = handlerResponse.has("failedProductList") ? handlerResponse.getJSONArray("failedProductList") : new JSONArray();
            JSONObject responseJSON = handlerResponse.has("RESPONSE") ? handlerResponse.getJSONObject("RESPONSE") : new JSONObject();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            if (failedProductsList.length() > 0) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002));
                responseBuilder.addKeyPair("FAILED_PRODUCTS", failedProductsList);
            }
            // The failedProducts set starts empty and is given first to formatClientErrorResponse
            // and then to handleRetryError, so the retry step receives the set as the formatter
            // left it.
            if (responseJSON.has("ROWS")) {
                Set<String> failedProducts = new HashSet<>();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
                TechnicianUtil.formatClientErrorResponse(responseJSON, failedProducts);
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.create_error"));
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON);
                // When RESPONSE carries HDT014 as true, the partial-creation message replaces the
                // create_error message set just above. handleRetryError also receives the original
                // params.
                if (responseJSON.optBoolean("HDT014")) {
                    responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.user_creation_partial"));
                    TechnicianUtil.handleRetryError(responseBuilder, params, failedProducts, resourceBundle);
                }
            }
            // optJSONObject yields null when COMPONENT_RESPONSE is missing or not an object, so
            // the key may be added with a null value.
            responseBuilder.addKeyPair("COMPONENT_RESPONSE", handlerResponse.optJSONObject("COMPONENT_RESPONSE"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in create technician", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9002));
        }
        // This sits outside the try, so in MSSP mode the sync runs even when creation threw.
        if(CommonUtil.isMSSP()) {
            DBSyncModulesContainer.synchronizeNow();
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Updates groups when groupIds is non-empty and users when userIds is non-empty. If both run,
     * the user result replaces handlerResponse, so only the user update drives the final status.
     * The logged-in ID is read up front for the self-password check at the end. Exceptions produce
     * 7432.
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
            requestHandler.resolveDefaultEncytdFields(params, "OLD_PASSWORD");
            JSONObject handlerResponse = new JSONObject();
            JSONObject technicianIds = params.getJSONObject("TECHNICIAN_IDS");
            // getJSONArray throws when TECHNICIAN_IDS lacks either groupIds or userIds, so both
            // keys must be present even when empty; otherwise the catch reports 7432.
            if(!(technicianIds.getJSONArray("groupIds")).isEmpty()){
                handlerResponse = CentralisedTechnicianGroupHandler.getInstance().updateTechnicianGroup(params, resourceBundle);
                // The 7432 status set here is replaced further down when the status is reset from
                // handlerResponse's STATUS_CODE. The custom message stays unless STATUS_MESSAGE or
                // ROWS replaces it.
                if(handlerResponse.optInt("STATUS_CODE") == 9008){
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
                    responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.update_error.group_deleted_in_ad"));
                }
            }
            if(technicianIds.getJSONArray("userIds").length() > 0) {
                TechnicianProperties technicianProperties = new TechnicianProperties(params);
                for(TechnicianProperties.IndividualTechnicianProperties individualTechnicianProperties: technicianProperties.getTechnicianDetails()){
                    // Users that isGroupTechnician reports as group-derived are flagged on the
                    // shared TechnicianProperties before it reaches the handler; every other user
                    // keeps the default flag value.
                    if(CentralizedTechnicianGroupUtil.isGroupTechnician(individualTechnicianProperties.getUserID())){
                        individualTechnicianProperties.setUpdateWithGroupDelegations(true);
                    }
                }
                handlerResponse = CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, resourceBundle);
            }

            JSONObject responseJSON = handlerResponse.has("RESPONSE") ? handlerResponse.getJSONObject("RESPONSE") : new JSONObject();
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            // A handler-supplied STATUS_MESSAGE overrides the message resolved from the code, but
            // is itself replaced when ROWS is present.
            if (handlerResponse.has("STATUS_MESSAGE")) {
                responseBuilder.setCustomStatusMsg(handlerResponse.getString("STATUS_MESSAGE"));
            }
            if (responseJSON.has("ROWS")) {
                Set<String> failedProducts = new HashSet<>();
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
                TechnicianUtil.formatClientErrorResponse(responseJSON, failedProducts);
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.update_error"));
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON);
                if (responseJSON.optBoolean("HDT014")) {
                    responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.user_creation_partial"));
                    TechnicianUtil.handleRetryError(responseBuilder, params, failedProducts, resourceBundle);
                }
            }

            // Only the first userIds entry is compared with the logged-in ID, and an empty list
            // yields -1, which cannot match. Example: userIds [42], caller 42, PASSWORD present
            // and STATUS_CODE absent (read as 0) adds logoutAll. A null logged-in ID never
            // matches.
            if(params.has("PASSWORD") && Objects.equals(loggedInUserId, technicianIds.optJSONArray("userIds", new JSONArray()).optLong(0, -1)) && handlerResponse.optLong("STATUS_CODE", 0) == 0) {
                //The logged-in technician changed their own password, so all sessions are logged out
                responseBuilder.addKeyPair("logoutAll", true);
            }
            // Unlike addTechnician, the sync is inside the try, so an update that throws skips it.
            if(CommonUtil.isMSSP()) {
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
     * Rejects the whole request with 7433, before anything is deleted, if any userId is a default
     * user or the caller, or if isLoggedInGroup reports the requested groups. Otherwise groups are
     * deleted first, then the saved Credential is restored and users are deleted. After a user
     * deletion with STATUS_CODE 0, group-derived users are re-added without the requested
     * product's delegations.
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
            JSONObject groupHandlerResponse = new JSONObject();
            // requestParam is reused for both handler calls. put returns the same object, so
            // PRODUCT_ID reaches both calls, while TECHNICIAN_IDS holds groupIds for the group
            // call and is then overwritten with userIds for the user call.
            JSONObject requestParam = new JSONObject();
            JSONObject technicianIds = params.getJSONObject("TECHNICIAN_IDS");
            if(params.has("PRODUCT_ID")){
                requestParam.put("PRODUCT_ID", params.get("PRODUCT_ID"));
            }
            JSONArray userIds = technicianIds.getJSONArray("userIds");
            //Default technicians and the logged-in technician cannot be deleted.
            for (int i = 0; i < userIds.length(); i++) {
                // Throwing with the message "7433" skips all deletion and tells the catch to keep
                // the 7433 status and message set here instead of replacing them with 65535.
                if(TechnicianUtil.isDefaultUser(userIds.getLong(i)) || userIds.getLong(i) == UserHandler.getUserId()){
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7433));
                    responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.cannot_delete.default_user"));
                    throw new Exception(String.valueOf(7433));
                }
            }
            JSONArray groupIds = technicianIds.getJSONArray("groupIds");
            // Applies the same refusal and message when isLoggedInGroup reports the requested
            // group IDs.
            if(CentralizedTechnicianGroupUtil.isLoggedInGroup(JSONUtil.toLongArray(groupIds))){
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7433));
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.cannot_delete.default_user"));
                throw new Exception(String.valueOf(7433));
            }

            // Captured before the group deletion and restored right after it, so the user deletion
            // runs under this credential even if the group call changed the thread's credential.
            Credential credential = AuthUtil.getUserCredential();

            List<TechnicianProperties> groupTechnicianProperties = new ArrayList<>();
            // Properties for each group-derived user are built now, before any deletion, and are
            // used only if the user deletion later succeeds. The (Integer) cast expects each
            // userIds element to have been parsed as an int-sized number. A larger value parses as
            // a Long, makes the cast throw and ends with 65535.
            if(params.has("PRODUCT_ID")){
                for(Object technicianId : userIds){
                    if(CentralizedTechnicianGroupUtil.isGroupTechnician(((Integer) technicianId).longValue())){
                        Properties prop = CommonUtil.getLoginProperties(((Integer) technicianId).longValue(),"USER_ID");
                        String loginName = prop.getProperty("NAME");
                        String domainName = prop.getProperty("DOMAINNAME");
                        ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroupsIncludingDisabled(loginName, domainName);
                        TechnicianProperties technicianProperties = CentralizedTechnicianGroupUtil.getTechnicianProperties(loginName, domainName, userAssociatedGroups, false, false, true);
                        groupTechnicianProperties.add(technicianProperties);
                    }
                }
            }

            // Runs only for a non-empty groupIds. The group handler also receives the user IDs.
            if(technicianIds.has("groupIds") && technicianIds.getJSONArray("groupIds").length() > 0) {
                groupHandlerResponse = CentralisedTechnicianGroupHandler.getInstance().deleteTechnicianGroup(requestParam.put("TECHNICIAN_IDS", technicianIds.getJSONArray("groupIds")), technicianIds.getJSONArray("userIds"), resourceBundle);
            }
            AuthUtil.setUserCredential(credential);
            if(technicianIds.has("userIds")){
                // userIds was already required by the earlier getJSONArray call, so whenever
                // execution reaches this point the check is true and the user deletion runs.
                handlerResponse = CentralisedTechnicianHandler.getInstance().deleteTechnicians(requestParam.put("TECHNICIAN_IDS",userIds), resourceBundle);
            }
            // Folds the group handler's ROWS into the user handler's RESPONSE; see
            // combineHandlerResponse for which side wins on duplicate keys.
            JSONObject responseJSON = combineHandlerResponse(groupHandlerResponse,handlerResponse);

            // Only the user handler's result is checked, and a missing STATUS_CODE counts as 0.
            // The list is non-empty only when PRODUCT_ID was sent, so the params.get("PRODUCT_ID")
            // below cannot throw.
            if(0 == handlerResponse.optInt("STATUS_CODE", 0)){
                for(TechnicianProperties technicianProperties: groupTechnicianProperties){
                    technicianProperties.setAuthType("AD_AUTHENTICATION");
                    for(TechnicianProperties.IndividualTechnicianProperties tech: technicianProperties.getTechnicianDetails()){
                        tech.setGroupTechnician(false);
                    }
                    JSONArray componentDetails = technicianProperties.getComponentDelegationDetails();
                    // Keeps only delegation entries whose PRODUCT_ID, compared as a string,
                    // differs from the request's. Example: request PRODUCT_ID 3 and entries for
                    // products 3 and 5 leave only product 5. Elements that are not JSONObjects are
                    // dropped by the nonNull filter, and the empty combiner is never used because
                    // the stream is sequential.
                    componentDetails = IntStream.range(0, componentDetails.length()).mapToObj(componentDetails::optJSONObject).filter(Objects::nonNull)
                            .filter(o->!String.valueOf(params.get("PRODUCT_ID")).equals(String.valueOf(o.opt("PRODUCT_ID"))))
                            .collect(JSONArray::new, JSONArray::put, (a,b) -> {} );
                    technicianProperties.setComponentDelegationDetails(componentDetails);
                    // Re-adds the user as a standalone AD technician, with group membership
                    // cleared and the filtered delegations, passing an empty set, an empty
                    // JSONObject and true.
                    CentralisedTechnicianHandler.addCentralisedTechnicianToParentProduct(technicianProperties, new HashSet<>(), new JSONObject(), resourceBundle, true);
                }
            }

            // The status comes only from the user handler; a non-zero group status is visible only
            // through merged ROWS, which switch it to 7425.
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            if (responseJSON.has("ROWS")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
                TechnicianUtil.formatClientErrorResponse(responseJSON, new HashSet<>());
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.deletion_error"));
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON);
            }

            if(CommonUtil.isMSSP()) {
                DBSyncModulesContainer.synchronizeNow();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in delete technician",e);
            // Refusals thrown with "7433" keep their status and message; every other failure
            // becomes 65535.
            if (!String.valueOf(7433).equals(e.getMessage())) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }


    /**
     * IS_ENABLED must be present. Enabling any group-derived user is refused with 7432 before a
     * handler runs. The group handler runs first, and a 9004 or 9008 result aborts with 7432. The
     * credential is then restored and the user handler runs, where 9004 also aborts. Group-derived
     * users are re-added afterwards as standalone technicians.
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
            JSONObject groupHandlerResponse = null;
            JSONObject requestParam = new JSONObject();
            // params.get throws when IS_ENABLED is missing, which the catch reports as 7432.
            requestParam.put("IS_ENABLED",params.get("IS_ENABLED"));
            if(params.has("PRODUCT_ID")){
                requestParam.put("PRODUCT_ID",params.get("PRODUCT_ID"));
            }
            Credential credential =  AuthUtil.getUserCredential();

            List<TechnicianProperties> groupTechnicianProperties = new ArrayList<>();
            for(Object technicianId : technicianIds){
                if(CentralizedTechnicianGroupUtil.isGroupTechnician(((Integer) technicianId).longValue())){
                    // The check sits inside the loop, so one group-derived user in the list blocks
                    // the whole request when enabling; disabling such users is allowed and
                    // collects their properties for re-adding.
                    if(params.getBoolean("IS_ENABLED")){
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
                        responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.cant_enable_grp_usr"));
                        throw new Exception(String.valueOf(7432));
                    }
                    Properties prop = CommonUtil.getLoginProperties(((Integer) technicianId).longValue(),"USER_ID");
                    String loginName = prop.getProperty("NAME");
                    String domainName = prop.getProperty("DOMAINNAME");
                    ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroupsIncludingDisabled(loginName, domainName);
                    TechnicianProperties technicianProperties = CentralizedTechnicianGroupUtil.getTechnicianProperties(loginName, domainName, userAssociatedGroups, false, false, true);
                    groupTechnicianProperties.add(technicianProperties);
                }
            }

            if(!groupIds.isEmpty()){
                requestParam.put("TECHNICIAN_IDS",groupIds);
                groupHandlerResponse = CentralisedTechnicianGroupHandler.getInstance().enableDisableTechnicians(requestParam, resourceBundle);
                // 9008 selects the deleted_in_ad message and 9004 selects the current_user
                // message; either throws "7432" so the catch keeps this message.
                if(groupHandlerResponse.has("STATUS_CODE") && (groupHandlerResponse.getLong("STATUS_CODE") == 9004L || groupHandlerResponse.getLong("STATUS_CODE") == 9008L) ){
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
                    responseBuilder.setCustomStatusMsg(groupHandlerResponse.getLong("STATUS_CODE") == 9008L ? resourceBundle.getString("ads.centralised_technician.cannot_enable.deleted_in_ad"):
                            resourceBundle.getString("ads.centralised_technician.cannot_enable_disable.current_user"));
                    throw new Exception(String.valueOf(7432));
                }
            }
            AuthUtil.setUserCredential(credential);
            // put replaces groupIds with userIds in the shared requestParam. The user handler is
            // called even when userIds is empty.
            handlerResponse = CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(requestParam.put("TECHNICIAN_IDS",technicianIds), resourceBundle);
            if (handlerResponse.has("STATUS_CODE") && handlerResponse.getLong("STATUS_CODE") == 9004L) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
                responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.cannot_enable_disable.current_user"));
                throw new Exception(String.valueOf(7432));
            }

            // Re-adding runs when no PRODUCT_ID was sent, or when the user handler returned 0
            // (absent counts as 0). Unlike delete, the component delegations are kept unfiltered.
            if(!params.has("PRODUCT_ID") || 0 == handlerResponse.optInt("STATUS_CODE", 0)){
                for(TechnicianProperties technicianProperties: groupTechnicianProperties){
                    technicianProperties.setAuthType("AD_AUTHENTICATION");
                    for(TechnicianProperties.IndividualTechnicianProperties tech: technicianProperties.getTechnicianDetails()){
                        tech.setGroupTechnician(false);
                    }
                    CentralisedTechnicianHandler.addCentralisedTechnicianToParentProduct(technicianProperties, new HashSet<>(), new JSONObject(), resourceBundle, true);
                }
            }

            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            // groupHandlerResponse stays null when groupIds was empty; combineHandlerResponse
            // checks for that null.
            JSONObject responseJSON = combineHandlerResponse(groupHandlerResponse,handlerResponse);
            if (responseJSON.has("ROWS")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7425));
                TechnicianUtil.formatClientErrorResponse(responseJSON, new HashSet<>());
                // The detailed error message depends on the requested direction, so the same ROWS
                // produce enable_error or disable_error.
                responseBuilder.setCustomStatusMsg(resourceBundle.getString(params.getBoolean("IS_ENABLED") ? "ads.centralised_technician.enable_error" : "ads.centralised_technician.disable_error"));
                responseBuilder.addKeyPair("STATUS_MSG_DETAILED", responseJSON);
            }
            // getJSONObject throws when the handler omits COMPONENT_RESPONSE. That sends control
            // to the catch, which replaces the status with 7432.
            responseBuilder.addKeyPair("COMPONENT_RESPONSE",handlerResponse.getJSONObject("COMPONENT_RESPONSE"));
            if (CommonUtil.isMSSP()){
                DBSyncModulesContainer.synchronizeNow();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while enable/disable technician", e);
            // Aborts thrown with "7432" keep the message chosen at the throw; any other exception
            // sets 7432 with its default message. The sync below runs on this failure path too.
            if (!String.valueOf(7432).equals(e.getMessage())) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
            }
            if (CommonUtil.isMSSP()){
                DBSyncModulesContainer.synchronizeNow();
            }
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * "params" is optional here. The IDs across every array in TECHNICIAN_IDS are counted. A
     * single group, or a single group-derived user, goes to the group handler. One plain user goes
     * to the user handler as TECHNICIAN_ID, and zero or several IDs go to the user handler with
     * empty params. The catch only logs, so the response carries whatever status was set before
     * the failure.
     */
    public String getTechnicianDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request,response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try{
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
            JSONObject params = request.getParameter("params")!= null ? new JSONObject(request.getParameter("params")):new JSONObject();
            JSONObject handlerResponse = null;
            boolean isGroupTechnician = false;
            // Only the first userIds entry is checked for group membership, because the group path
            // is taken only for a single ID.
            if(params.has("TECHNICIAN_IDS") && params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").length() >0){
                Long userId = params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").getLong(0);
                isGroupTechnician = CentralizedTechnicianGroupUtil.isGroupTechnician(userId);
            }
            // Example: {"userIds":[5,6],"groupIds":[9]} gives 3. Every key must map to an array,
            // or getJSONArray throws.
            Long userCount = 0L;
            if(params.has("TECHNICIAN_IDS")){
                for(String key : params.getJSONObject("TECHNICIAN_IDS").keySet()){
                    userCount += params.getJSONObject("TECHNICIAN_IDS").getJSONArray(key).length();
                }
            }
            // Bulk requests of two or more IDs may not include a default user or the caller; the
            // 9003 throw keeps the restricted message set here.
            if(userCount > 1){
                JSONArray userIds = params.getJSONObject("TECHNICIAN_IDS").optJSONArray("userIds",new JSONArray());
                for(int i = 0; i < userIds.length(); i++){
                    if(TechnicianUtil.isDefaultUser(userIds.getLong(i)) || userIds.getLong(i) == UserHandler.getUserId()){
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(9003));
                        responseBuilder.setCustomStatusMsg(resourceBundle.getString("ads.centralised_technician.bulk_edit.restricted.default_current_user"));
                        throw new Exception(String.valueOf(9003));
                    }
                }
            }
            // groupIds is read before isGroupTechnician, so a single-ID request must carry a
            // groupIds key. Example: {"userIds":[],"groupIds":[9]} counts 1 and takes the group
            // path.
            if(userCount == 1 && params.has("TECHNICIAN_IDS") && (params.getJSONObject("TECHNICIAN_IDS").getJSONArray("groupIds").length()>0 || isGroupTechnician)){
                handlerResponse = CentralisedTechnicianGroupHandler.getInstance().getTechnicianDetails(params, resourceBundle);
            }else {
                // When the count is 1 and the ID is not a group, it is taken from userIds; zero or
                // several IDs send an empty object.
                JSONObject requestParams = (userCount == 1 && params.has("TECHNICIAN_IDS")) ? new JSONObject().put("TECHNICIAN_ID",params.getJSONObject("TECHNICIAN_IDS").getJSONArray("userIds").get(0)) :  new JSONObject();
                handlerResponse = CentralisedTechnicianHandler.getInstance().getTechnicianDetails(requestParams, resourceBundle);
            }
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(handlerResponse.optInt("STATUS_CODE", 0)));
            requestHandler.setContentType(ResponseType.APPLICATIONJSON);
            // getJSONObject throws when RESPONSE_KEY_PAIR is missing. Otherwise every key in it is
            // copied unchanged into the response.
            JSONObject responseKeyPair = handlerResponse.getJSONObject("RESPONSE_KEY_PAIR");
            Iterator<String> keys = responseKeyPair.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                responseBuilder.addKeyPair(key,responseKeyPair.get(key));
            }

        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception in getting technician details", e);
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
    /**
     * Builds either one TechnicianProperties or a list of GroupTechnicianProperties from
     * objectDetails. Any non-group object list makes technicianProperties non-null, and that path
     * takes precedence, so groups collected in the same request are not sent. With neither, the
     * empty handlerResponse is returned.
     */
    private JSONObject addTechnicians(JSONObject params, ADSResourceBundle resourceBundle) throws DataAccessException {
        JSONObject handlerResponse = new JSONObject();
        String description = params.optString("DESCRIPTION", "");
        JSONArray objectDetails = params.getJSONArray("objectDetails");
        Set<Long> roleIds = JSONUtil.jsonArrayToSetLong(params.getJSONArray("SELECTED_ROLES"));
        Set<Long> delegationIds = new HashSet<>();
        JSONObject delegation = params.getJSONObject("SELECTED_DELEGATIONS");
        // Unions every array under SELECTED_DELEGATIONS into one set. Example:
        // {"a":[1,2],"b":[2,3]} gives {1,2,3}.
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
                if(isGroupObject) {
                    for (int id = 0; id < selectedIds.length(); id++) {
                        if (groupTechnicianList == null) {
                            groupTechnicianList = new ArrayList<>();
                        }
                        // One entry per selected group ID, each under the domain of its
                        // objectDetails item and with AD_AUTHENTICATION. All entries share the
                        // same description, roles, delegation IDs, productDelegations and
                        // ADDITIONAL_PROPERTIES.
                        GroupTechnicianProperties groupTechnicianProperties = new GroupTechnicianProperties(selectedIds.getString(id), objectType, domainName, "AD_AUTHENTICATION");
                        groupTechnicianProperties.setGroupDescription(description);
                        groupTechnicianProperties.setDelegationDetails(delegationIds);
                        groupTechnicianProperties.setRoles(roleIds);
                        groupTechnicianProperties.setComponentDelegationDetails(params.getJSONArray("productDelegations"));
                        groupTechnicianProperties.setAdditionalProperties(params.optJSONObject("ADDITIONAL_PROPERTIES"));
                        groupTechnicianList.add(groupTechnicianProperties);
                    }
                }else{
                    // Built from the whole params, so several non-group object lists each rebuild
                    // it from the same input and the last one is kept.
                    technicianProperties = new TechnicianProperties(params);
                }
            }
        }
        if(technicianProperties != null){
            handlerResponse = CentralisedTechnicianHandler.getInstance().addTechnician(technicianProperties, resourceBundle);
        }else if(groupTechnicianList != null){
            handlerResponse = CentralisedTechnicianGroupHandler.getInstance().addTechnicianGroup(groupTechnicianList, resourceBundle);
        }
        return handlerResponse;
    }

    /**
     * Resolves the implementation on every call through getImplClassObj rather than using the
     * static field. PRODUCT_ID defaults to 0 through optLong. The response is written with
     * toString(), without the localized status resolution used by the other endpoints.
     */
    public String getDelegationDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request,response);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try{
            JSONObject params = new JSONObject(request.getParameter("params"));
            CentralisedTechnicianInterface centralisedTechnicianInterface = (CentralisedTechnicianInterface) ObjectFactory.getImplClassObj("CENTRALISED_TECHNICIAN_IMPL");
            JSONObject jsonObject = centralisedTechnicianInterface.getCompleteDelegationList(params.getJSONObject("TECHNICIAN_IDS"), params.optLong("PRODUCT_ID"));
            responseBuilder.setCustomResponse(jsonObject);
        }catch (Exception e){
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE,"Exception in getting delegation Details",e);
        }
        requestHandler.writeResponse(responseBuilder.toString());
        return null;
    }


    /**
     * Merges the group handler's ROWS into the user handler's RESPONSE and the group
     * COMPONENT_RESPONSE into the user one. It returns the user handler's RESPONSE, which is
     * changed in place, or a new empty object when that RESPONSE is absent. Either argument may be
     * null for the checks below.
     */
    public JSONObject combineHandlerResponse(JSONObject groupHandlerResponse,JSONObject handlerResponse){
        JSONObject groupResponse = new JSONObject();
        JSONObject techResponse = new JSONObject();
        HashMap<String,HashMap<String,String>> errorStatusMap = new HashMap<>();
        HashMap<String,HashMap<String,String>> errorMessageTwo = new HashMap<>();
        if(handlerResponse != null && handlerResponse.has("RESPONSE")){
            techResponse = handlerResponse.getJSONObject("RESPONSE");
            if(techResponse.has("ROWS")){
                errorStatusMap = (HashMap<String, HashMap<String, String>>) techResponse.get("ROWS");
            }
        }
        if(groupHandlerResponse != null && groupHandlerResponse.has("RESPONSE")){
            groupResponse = groupHandlerResponse.getJSONObject("RESPONSE");
            if(groupResponse.has("ROWS")){
                errorMessageTwo = (HashMap<String, HashMap<String, String>>) groupResponse.get("ROWS");
            }
        }
        // putAll runs after the user rows were loaded, so when both maps hold the same key the
        // group's row replaces the user's.
        errorStatusMap.putAll(errorMessageTwo);
        if(errorStatusMap.size() > 0) {
            // Written back into handlerResponse's own RESPONSE, so the caller's object changes and
            // the value returned below is that same RESPONSE holding the merged rows.
            handlerResponse.getJSONObject("RESPONSE").put("ROWS",errorStatusMap);
        }

        if(groupHandlerResponse != null && groupHandlerResponse.has("COMPONENT_RESPONSE")  && handlerResponse != null){
            // Merges the group's component response into the user handler's COMPONENT_RESPONSE,
            // which must exist when a group COMPONENT_RESPONSE is present.
            JSONUtil.mergeJSON(groupHandlerResponse.getJSONObject("COMPONENT_RESPONSE") , handlerResponse.getJSONObject("COMPONENT_RESPONSE"), false);
        }
        JSONObject responseJSON = handlerResponse.has("RESPONSE") ? handlerResponse.getJSONObject("RESPONSE") : new JSONObject();
        return responseJSON;

    }
}
