/*
 * Checks JSON request bodies for applications, endpoints, actions, retries, credentials, events
 * and input parameters. It throws an ADSException with INVALID_ATTRIBUTE_VALUE at the first rule
 * that fails. Most methods only test that required keys are present. A few also query tables
 * through DBUtil to reject duplicate names, unknown ids or inbuilt applications. Every method is
 * static; isEntityExist and isValidEntityActions return the ids they find, and the rest just
 * return when the input passes. Checks run in source order, so the first failing rule decides the
 * message.
 */
package com.calvodex.wsmfw.apf.acf.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.acf.configuration.APFConfigurationConstants.ConnectionAPIConstants;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.wsmfw.apf.acf.configuration.APFConfigurationConstants.ApplicationAPIConstants.*;
import static com.calvodex.wsmfw.apf.acf.configuration.APFConfigurationConstants.ConnectionAPIConstants.*;
import static com.calvodex.wsmfw.apf.acf.configuration.APFConfigurationConstants.ConnectorAPIConstants.*;
import static com.calvodex.wsmfw.apf.common.exception.APFError.INVALID_ATTRIBUTE_VALUE;

public class APFAPIRequestValidator {

    private static final Logger LOGGER = Logger.getLogger(APFAPIRequestValidator.class.getName());

    /**
     * Requires the app_name, capabilities, category and entities keys but never inspects their
     * values. isAppAddition must be non-null because it is unboxed in the duplicate-name test.
     */
    public static void validateAppData(JSONObject appData, Boolean isAppAddition) throws Exception {

        if (!appData.has(APP_NAME)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "apf.error_msg.app.app_name_not_found");    // No I18N
        }
        // Only an addition looks the name up through APFAppHandler, so an update may keep its
        // stored name. For example, adding an application whose name is already stored throws
        // app_name_already_exist.
        if (appData.has(APP_NAME) && isAppAddition && APFAppHandler.isApplicationNameExists(appData.getString(APP_NAME))) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "apf.error_msg.app.app_name_already_exist");  // No I18N
        }

        if (!appData.has(CAPABILITIES)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "No capabilities found");    // No I18N
        }

        if (!appData.has(CATEGORY)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "No category found");        // No I18N
        }
        if(!appData.has(APF_ENTITIES))            // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "No entities found");        // No I18N

    }

    /**
     * Checks that the map is non-empty and has the five required keys, that the endpoint name is
     * free for this app, and that each parameter entry has a name and a type. appId must be a Long
     * at runtime because of the cast below.
     */
    public static void validateEndpointData(JSONObject endpointDetails, Object appId) throws Exception {
        JSONObject param;
        if (endpointDetails.isEmpty()) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "endpoint details empty");   // no I18N
        }
        if (!endpointDetails.has(URL_PARAMS)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "parameters should be present to configure endpoints");   // No I18N
        }
        if (!endpointDetails.has(URL_NAME)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "endpointName should be present to configure endpoints");   // No I18N

        }
        if (!endpointDetails.has(BASE_URL)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "base_url should be present to configure endpoints");   // No I18N
        }
        if (!endpointDetails.has(METHOD)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "method should be present to configure endpoints");   // No I18N
        }
        if (!endpointDetails.has(IS_PAYLOAD_NEEDED)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "hasPayload should be present to configure endpoints");   // No I18N
        }
        // The duplicate-name query runs before the parameter entries are checked, so a taken name
        // is reported even when the parameters are also malformed.
        validateEndpointName((Long) appId,endpointDetails.getString(URL_NAME));

        // getJSONArray throws a JSONException if parameters is not an array, and getJSONObject
        // does the same for any element that is not an object. An empty array passes.
        JSONArray paramArray=endpointDetails.getJSONArray(URL_PARAMS);
        for (int i=0;i<paramArray.length();i++){
            param=paramArray.getJSONObject(i);
            if (!param.has(PARAM_NAME)) {                     // no I18N
                throw new ADSException(INVALID_ATTRIBUTE_VALUE, "paramName should be present to configure parameters");   // No I18N
            }
            if (!param.has(PARAM_TYPE)) {                     // no I18N
                throw new ADSException(INVALID_ATTRIBUTE_VALUE, "paramType should be present to configure parameters");   // No I18N
            }
        }

    }

    /**
     * The two criteria are joined with and, so a name only conflicts with endpoints of the same
     * application; another application may reuse it.
     */
    public static void validateEndpointName(Long appId, String endpointName) throws Exception {
        Criteria cr = new Criteria(Column.getColumn("APFAPIURLs", "APP_ID"), appId, 0);      // no I18N
        cr = cr.and(new Criteria(Column.getColumn("APFAPIURLs", "URL_NAME"), endpointName, 0));           // no I18N
        Row row = DBUtil.getFirstRow("APFAPIURLs", cr);       // no I18N

        if (row != null) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "already an endpoint is present with the given url name for the app : " + endpointName);  // no I18N
        }
    }

    /**
     * Returns ENTITY_ID from the first APFEntity row found for the name and never returns null,
     * because an unknown name throws instead.
     */
    public static Long isEntityExist(String entityName) throws Exception{
        Row row = DBUtil.getFirstRow("APFEntity", new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), entityName, 0));
        if (row != null) {
        	return (Long)row.get("ENTITY_ID");
        }
        throw new ADSException(INVALID_ATTRIBUTE_VALUE, "Cannot find the given entity : " + entityName + " for the service ");
    }

    /**
     * The rules depend on isEventAction. Only event actions may carry input_params or delay, and
     * priority is required for event actions and forbidden for others. For example, a non-event
     * action with priority fails at the first priority check, while an event action without one
     * fails at the next.
     */
    public static void validateAction(JSONObject action, boolean isEventAction) throws Exception {
        if (action.isEmpty()) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "action details empty");   // no I18N
        }
        if (!action.has("action_type")) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "action_type should be present to configure action");   // No I18N
        }
        // Either an endpoint name or an endpoint id satisfies this check, and both may be given.
        if (!(action.has(URL_NAME) || action.has(URL_ID))) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "enpointName should be present to configure action");   // No I18N
        }
        if (action.has("input_params") && !isEventAction) {            // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "input_params can only be given to eventActions"); // no I18n
        }

        if (action.has(PRIORITY) && !isEventAction) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "priority can only be given to eventActions");   // no I18n
        }
        if (isEventAction && !action.has(PRIORITY)) {            // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "priority should be given for eventActions"); // no I18n
        }
        if (action.has(DELAY_DURATION) && !isEventAction) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "delay can only be given to eventActions");   // no I18n
        }

    }

    /**
     * attempts and frequency are both required. At least one retry condition must also be present:
     * an exception structure or type, or an error structure or code.
     */
    public static void validateRetry(JSONObject retry) throws Exception {
        if (!retry.has(TOTAL_ATTEMPTS)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "attempts should be present to configure retry");   // No I18N
        }
        if (!retry.has(ATTEMPTS_FREQUENCY)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "frequency should be present to configure retry");  // no I18N
        }
        if (!(retry.has(EXCEPTION_STRUCTURE) || retry.has(EXCEPTION_TYPE) || retry.has(ERROR_STRUCTURE) || retry.has(ERROR_CODE) )) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "Either exception or error conditions should be present to configure retry"); // no I18N
        }
    }

    public static void validateCredentialRequest(JSONObject request) throws Exception {
        if (!request.has(AUTH_TYPE_NAME)) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "auth_type should be present to configure credentials");   // no I18N
        }
        // The comparison is exact and case-sensitive, so only the value OAUTH2 makes oauth_flow
        // mandatory.
        if (request.getString(AUTH_TYPE_NAME).equals("OAUTH2") && !request.has(ConnectionAPIConstants.OAUTH_FLOW)) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "for auth type OAUTH need to have oauthFlow");
        }
    }

    public static void validateEventData(JSONObject eventData, Long appId) throws Exception {

        if (eventData.isEmpty()) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "eventData details empty");   // no I18N
        }
        if (!eventData.has(EVENT_NAME)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "eventName should be present to configure events");   // No I18N
        }

        if (eventData.has(EVENT_NAME)) {
            // This first uniqueness check is limited to the given appId.
            Criteria criteria = new Criteria(Column.getColumn("APFEvents", "EVENT_NAME"), eventData.getString(EVENT_NAME), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("APFEvents", "APP_ID"), appId, 0));
            Row row = DBUtil.getFirstRow("APFEvents", criteria);   // no I18N
            if (row != null) {
                throw new ADSException(INVALID_ATTRIBUTE_VALUE,"Event name is already configured for the given application");
            }
        }
        else {
            if (!eventData.has(ACTIONS)) {                     // no I18N
                throw new ADSException(INVALID_ATTRIBUTE_VALUE, "actions should be present to configure events");   // No I18N
            }
        }
        // This second lookup has no APP_ID criterion. An event name already used by any
        // application is therefore rejected, even when the per-application check above passed.
        Row row = DBUtil.getFirstRow("APFEvents", new Criteria(Column.getColumn("APFEvents", "EVENT_NAME"), eventData.getString(EVENT_NAME), 0));
        if (row != null) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "eventName should be unique");
        }
    }

    /**
     * Requires the four keys that place a value: where it comes from, its name there, its position
     * and where it goes. Their values are not checked.
     */
    public static void validateInputParams(JSONObject inputParamDetails) throws Exception {
         if (!inputParamDetails.has(SOURCE_LOCATION)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "sourceLocation should be present to configure input params");   // No I18N
        }
         if (!inputParamDetails.has(SOURCE_PARAM_NAME)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "sourceParamName should be present to configure input params");   // No I18N
        }
         if (!inputParamDetails.has(PARAM_POSITION)) {                     // no I18N
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "position should be present to configure input params");   // No I18N
        }
        if (!inputParamDetails.has(DESTINATION_LOCATION)) {                     // no I18N
           throw new ADSException(INVALID_ATTRIBUTE_VALUE, "destinationLocation should be present to configure input params");   // No I18N
        }
    }

    public static void validateOauthClientDetails(JSONObject request) throws Exception {
        // An empty object is reported on its own before the client_id and client_secret checks.
        if (request.isEmpty()) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, " client details is empty");  // no I18N
        }
        if (!request.has(CLIENT_ID)) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, " client Id should be present to create oauth credential");   // no I18N
        }
        if (!request.has(CLIENT_SECRET)) {
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, " clientSecret should be present to create oauth credential");   // no I18N
        }
    }

    /**
     * Fails in two ways. If no APFAppProps row exists for appId, it reports an invalid appId; if
     * the row's IS_CUSTOM_APP is false, it rejects the operation on an inbuilt application.
     */
    public static void isValidCustomAppId(Long appId) throws Exception{
        Row row = DBUtil.getFirstRow("APFAppProps", new Criteria(Column.getColumn("APFAppProps", "APP_ID"), appId, 0));
        if(row != null){
            if(!(Boolean) row.get("IS_CUSTOM_APP")){
                throw new ADSException(INVALID_ATTRIBUTE_VALUE, "Service does not support operation on inbuilt applications");
            }
        }
        else{
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "Invalid appId provided");
        }
    }

    public static void isValidUrl(String urlId) throws Exception{
        // urlId is passed as a String into the URL_ID criterion. A missing row throws; otherwise
        // the method returns nothing.
        Row urlRow = DBUtil.getFirstRow("APFAPIURLs", new Criteria(Column.getColumn("APFAPIURLs", "URL_ID"), urlId, 0));
        if(urlRow == null){
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "Cannot find endpoint data for the id given : " + urlId);
        }
    }


    /**
     * Returns only the ids found in APFEntityActions, so unknown ids are dropped rather than
     * reported. For input {1, 2, 3} with rows for 1 and 3, the result is {1, 3}. The exception is
     * raised only when getRows returns null.
     */
    public static HashSet<Long> isValidEntityActions(HashSet<Long> actionIds) throws Exception{
        HashSet<Long> validActionIds = new HashSet<>();
        // comparator 8 selects rows whose id is in the given set
        Iterator<Row> actionRows = DBUtil.getRows("APFEntityActions", new Criteria(Column.getColumn("APFEntityActions", "APP_ENTITY_ACTION_ID"), actionIds.toArray(), 8));
        if (actionRows != null ) {
            while(actionRows.hasNext()){
                Row actionRow = actionRows.next();
                validActionIds.add((Long) actionRow.get("APP_ENTITY_ACTION_ID"));
            }
        }
        else{
            throw new ADSException(INVALID_ATTRIBUTE_VALUE, "Cannot find any of the action Ids provided");
        }
        return validActionIds;
    }
}
