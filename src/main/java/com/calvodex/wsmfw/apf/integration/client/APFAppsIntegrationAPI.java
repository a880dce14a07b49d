/*
 * Serves the application-integration REST operations as JSON:API payloads: catalogs of categories,
 * modules and capabilities, dynamic UI fields, connections and their OAuth state, application
 * configurations with their modules, entity assignment, and SAML/OAuth attribute mapping. Each
 * instance method reads the request through getJSONAPIRequestPayload, hands the JSON to a handler
 * (APFAppHandler, APFCredentialModuleHandler, APFAppConfigurationHandler, SAML/OAuth handlers, or
 * module classes loaded by name from APFModules rows), then turns the plain JSON result into
 * resources or errors with the static converters near the top. A result carrying an "errors" array
 * is usually returned as an error payload. Product-specific choices come from the object that
 * ObjectFactory returns for "APF_APPLICATIONS". Most methods log an exception and return null.
 */
package com.calvodex.wsmfw.apf.integration.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIError;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIPayload;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIRelationship;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIResource;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIResourceHandler;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIResourceIdentifier;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.Oath2CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.model.APFResources;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppConfigurationHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFApplicationValidationHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFEntityAssignmentHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFModuleInterface;
import com.calvodex.wsmfw.apf.module.oauth.handler.APFOAuthHandler;
import com.calvodex.wsmfw.apf.module.saml.handler.APFSAMLHandler;
import com.calvodex.wsmfw.apf.module.saml.util.APFSSOSAMLMetaDataUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four handle methods return null, so requests are served through the named methods below,
 * each of which reads the payload and servlet request given to the base class at construction.
 */
public class APFAppsIntegrationAPI extends JSONAPIResourceHandler {

    private static final Logger LOGGER = Logger.getLogger(APFAppsIntegrationAPI.class.getName());
    private static APFAppsIntegrationAPI instance = null;

    /**
     * Everything is passed to the base class; the instance methods later read the request back
     * through getJSONAPIRequestPayload and getHttpServletRequest, so an instance serves one
     * request.
     */
    public APFAppsIntegrationAPI(String resourceIdentifier, JSONObject queryParams, JSONAPIPayload jsonApiRequestPayload, HttpServletRequest httpServletRequest) {
        super(resourceIdentifier, queryParams, jsonApiRequestPayload, httpServletRequest);
    }

    /**
     * Returns null, as do handlePOST, handlePATCH and handleDELETE.
     */
    public JSONAPIPayload handleGET() {
        return null;
    }

    public JSONAPIPayload handlePOST() {
        return null;
    }

    public JSONAPIPayload handlePATCH() {
        return null;
    }

    public JSONAPIPayload handleDELETE() {
        return null;
    }

    /**
     * Builds one JSONAPIResource per array element, so every element must be a JSONObject or the
     * cast throws ClassCastException. A missing id or type becomes null and missing attributes
     * become an empty object. For example {"id":"5","type":"apps","attributes":{"NAME":"x"}} gives
     * a resource with id "5", type "apps" and those attributes; a "relationships" member is
     * converted as well. An empty array gives an empty list.
     */
    public static List<JSONAPIResource> convertJSONArrayToJSONAPIResource(JSONArray response) {
        List<JSONAPIResource> convertedResponse = new ArrayList<JSONAPIResource>();
        for (Object obj : response) {
            JSONObject jsonObj = (JSONObject) obj;
            JSONAPIResource jsonapiResource = new JSONAPIResource(jsonObj.optString("id", null),
                    jsonObj.optString("type", null),
                    jsonObj.optJSONObject("attributes", new JSONObject()));

            if (jsonObj.has("relationships")) {
                jsonapiResource.setRelationships(convertToJSONAPIRelationship(jsonObj.getJSONObject("relationships")));
            }

            convertedResponse.add(jsonapiResource);
        }
        return convertedResponse;
    }

    /**
     * Turns each key of a JSON:API relationships object into its own JSONAPIRelationship. For
     * example {"owner":{"data":{"id":"3","type":"users"}}} gives one to-one relationship named
     * owner pointing at users/3. An array of identifiers gives a to-many relationship; id and type
     * are read with getString, so an identifier without them throws JSONException.
     */
    public static List<JSONAPIRelationship> convertToJSONAPIRelationship(JSONObject relationships) {
        List<JSONAPIRelationship> convertedRelationship = new ArrayList<JSONAPIRelationship>();
        Iterator<String> keys = relationships.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONAPIRelationship.Builder jsonApiRelationship = new JSONAPIRelationship.Builder();

            JSONObject relationship = relationships.getJSONObject(key);
            // get throws JSONException when "data" is absent. A data value that is neither an
            // object nor an array, such as JSON null, adds nothing.
            if (relationship.get("data") instanceof JSONObject) {
                JSONObject relationshipData = relationship.getJSONObject("data");
                jsonApiRelationship.setToOneRelationship(key, new JSONAPIResourceIdentifier(relationshipData.getString("id"), relationshipData.getString("type")));
                convertedRelationship.add(jsonApiRelationship.build());

            } else if (relationship.get("data") instanceof JSONArray) {
                JSONArray relationshipData = relationship.getJSONArray("data");
                // An empty identifier array is skipped, so an empty to-many relationship is left
                // out of the result rather than kept as an empty list.
                if(!relationshipData.isEmpty()){
                    List<JSONAPIResourceIdentifier> data = new ArrayList<JSONAPIResourceIdentifier>();
                    for (Object obj : relationshipData) {
                        JSONObject jsonObject = (JSONObject) obj;
                        data.add(new JSONAPIResourceIdentifier(jsonObject.getString("id"), jsonObject.getString("type")));
                    }
                    jsonApiRelationship.setToManyRelationship(key, data);
                    convertedRelationship.add(jsonApiRelationship.build());
                }

            }
        }
        return convertedRelationship;
    }

    /**
     * Copies only "detail" and "source" from each error object; optString gives an empty string
     * for a missing key, and any other members such as a title or code are dropped. Every element
     * must be a JSONObject.
     */
    public static List<JSONAPIError> convertErrorArrToJSONAPIError(JSONArray errorArr) {
        List<JSONAPIError> convertedErrorArr = new ArrayList<JSONAPIError>();
        for (Object obj : errorArr) {
            JSONObject errorObj = (JSONObject) obj;
            JSONAPIError jsonapiError = new JSONAPIError.Builder()
                    .setDetail(errorObj.optString("detail"))
                    .setSource(errorObj.optString("source"))
                    .build();

            convertedErrorArr.add(jsonapiError);
        }
        return convertedErrorArr;
    }

    /**
     * Wraps the handler's category array as the data of a payload. On any exception it logs and
     * returns null, so callers must treat null as failure. The three catalog methods that follow
     * work the same way.
     */
    public static JSONAPIPayload getAppCategories(){
        try {
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(APFAppHandler.getAppCategories())).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application categories :: ", e);
            return null;
        }
    }

    public static JSONAPIPayload getApplicationModules(){
        try{
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(APFAppHandler.getApplicationModules())).build();
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error occurred while getting application modules :: ",e);
            return null;
        }
    }

    /**
     * The log text names modules, so a failure here logs the same message as
     * getApplicationModules.
     */
    public static JSONAPIPayload getApplicationCapabilities(){
            try{
                return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(APFAppHandler.getApplicationCapabilities())).build();
            }catch (Exception e){
                LOGGER.log(Level.SEVERE,"Error occurred while getting application modules :: ",e);
                return null;
            }
    }

    public static JSONAPIPayload getApplicationLHS(){
        try{
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(APFAppHandler.getApplicationLHS())).build();
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error occurred while getting application LHS :: ",e);
            return null;
        }
    }


    /**
     * Hands the whole request document to the handler. When the response's "data" is a single
     * object, the entire response object, not just that member, is set as the data; when it is an
     * array it is converted to a resource list. A "meta" member is copied across when present.
     */
    public JSONAPIPayload getApplicationDetails(){
        try {
            JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
            JSONObject resp = APFAppHandler.getApplications(request);
            JSONAPIPayload.Builder respPayload = new JSONAPIPayload.Builder();

            respPayload = resp.get("data") instanceof JSONObject ? respPayload.setData(resp) : respPayload.setData(convertJSONArrayToJSONAPIResource(resp.getJSONArray("data")));

            if(resp.has("meta"))
                respPayload = respPayload.setMeta(resp.getJSONObject("meta"));

            return respPayload.build();

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting applications :: ",e);
            return null;
        }
    }

    /**
     * Works in two modes chosen by FIELD_ID. Without FIELD_ID (read as -1) it fetches the fields
     * for an app and TYPE, optionally narrowed by MODULE_ID, connection and
     * APP_AUTH_CREDENTIAL_TYPE_ID. With FIELD_ID it fetches the data for that one field, using
     * FIELD_TYPE and the FIELDS values already filled in. APP_ID is required in both modes, and
     * TYPE in the first, because getLong and getString throw when they are missing.
     */
    public JSONAPIPayload getApplicationUIFields(){
        try {
            JSONObject attributes = getJSONAPIRequestPayload().getData()
                    .getAttributes();

            JSONObject response = new JSONObject();
            // -1 marks that no connection was chosen; it is passed to the handler as is in both
            // modes.
            Long credentialId = attributes.optLong("SELECTED_CONNECTION_ID", -1L);
            Long fieldId = attributes.optLong("FIELD_ID", -1L);
            if(fieldId == -1L){
                response = APFAppHandler.getApplicationUIFields(
                        attributes.getLong("APP_ID"),
                        attributes.getString("TYPE"),
                        attributes.optLong("MODULE_ID", -1L),
                        credentialId,
                        attributes.optLong("APP_AUTH_CREDENTIAL_TYPE_ID", -1L),
                        attributes.optJSONArray("NEXT_PAGE_DETAILS", new JSONArray())
                );
            }else {
                // optLong without a default yields 0 when FIELD_TYPE is missing.
                Long fieldType = attributes.optLong("FIELD_TYPE");
                JSONObject fields = attributes.optJSONObject("FIELDS", new JSONObject());

                // Here a missing NEXT_PAGE_DETAILS is passed as null, while the other mode passes
                // an empty array.
                response = APFAppHandler.getApplicationUIFieldData(
                        attributes.getLong("APP_ID"),
                        credentialId,
                        fieldId,
                        fieldType,
                        fields,
                        attributes.optJSONArray("NEXT_PAGE_DETAILS", null)
                );
            }

            JSONAPIPayload.Builder respPayload = new JSONAPIPayload.Builder();
            // An "errors" array wins: only the errors are returned, even if data is also present.
            // Otherwise "data" is required, and its absence throws, which ends in the catch and a
            // null payload.
            if (response.has("errors")){
            respPayload.setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors")));
            return respPayload.build();}
            respPayload = new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(response.getJSONArray("data")));
            // Optional side-loaded resources are converted the same way as data.
            if(response.has("included"))
                respPayload = respPayload.setIncluded(convertJSONArrayToJSONAPIResource(response.getJSONArray("included")));

            return respPayload.build();

        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting application UI fields :: ",e);
            return null;
        }
    }

    /**
     * The handler result is wrapped by JSONAPIUtil.getResourceObject and the "data" array of that
     * wrapper is converted. MODULE_ID defaults to -1 when absent; APP_ID and TYPE are required.
     */
    public JSONAPIPayload getApplicationSectionUIFields(){
        try {

            JSONObject reqAttrs = getJSONAPIRequestPayload().getData().getAttributes();
            JSONObject response = JSONAPIUtil.getResourceObject(APFAppHandler.getApplicationSectionUIFields(reqAttrs.getLong("APP_ID"), reqAttrs.getString("TYPE"), reqAttrs.optLong("MODULE_ID", -1L)));
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(response.getJSONArray("data")))
                    .build();

        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting application section UI fields :: ",e);
            return null;
        }
    }




    /**
     * APP_ID is read with optLong, so a missing value sends 0 to the handler. The servlet request
     * is passed along with it, and the handler's "data" array becomes the payload data.
     */
    public JSONAPIPayload getAppConnectionTypes(){
        try {
            JSONObject reqAttrs = getJSONAPIRequestPayload().getData().getAttributes();
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(APFCredentialModuleHandler.getSupportedConnectionTypes(reqAttrs.optLong("APP_ID"), getHttpServletRequest()).getJSONArray("data"))).build();

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting application connection Types :: ",e);
            return null;
        }
    }

    /**
     * The handler's response must carry both "data" and "meta"; if either is missing, getJSONArray
     * or getJSONObject throws and the method returns null.
     */
    public JSONAPIPayload getConfiguredConnections(){
        try {
            JSONObject attributes = getJSONAPIRequestPayload().getData().getAttributes();
            JSONObject response = APFCredentialModuleHandler.getConfiguredConnections(attributes);
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(response.getJSONArray("data"))).setMeta(response.getJSONObject("meta")).build();

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting Configured Connections :: ",e);
            return null;
        }
    }

    /**
     * The whole request document goes to the handler, and the returned object is set as the data
     * unchanged.
     */
    public JSONAPIPayload getConnection(){
        try {
            JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
            JSONObject response = APFCredentialModuleHandler.getConnectionData(request);
            return new JSONAPIPayload.Builder().setData(response).build();

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting Configured Connections :: ",e);
            return null;
        }
    }

    /**
     * Unlike most methods here, a failure does not return null: the catch builds an error payload
     * with a fixed message key, so the client always gets a payload. Only data.attributes and the
     * servlet request reach the handler; handler errors are mapped to JSON:API errors.
     */
    public JSONAPIPayload createNewCredentialEntry(){
        JSONAPIPayload respPayload = null;
        try {
            JSONObject data = getJSONAPIRequestPayload().getAsJsonObject().getJSONObject("data");

            JSONObject response = APFCredentialModuleHandler.createNewCredentialEntry(data.getJSONObject("attributes"),getHttpServletRequest());
            if(response.has("errors")) {
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors"))).build();
            }
            else{
                respPayload = new JSONAPIPayload.Builder().setData(response).build();
            }

        }catch (Exception e){
            respPayload = new JSONAPIPayload.Builder().setError(new JSONAPIError.Builder()
                    .setDetail("appfw.applications.connection.status.invalid_connection_config")
                    .build()).build();
            LOGGER.log(Level.SEVERE,"Error occurred while Creating New Connection Entry :: ",e);
        }
        return respPayload;
    }

    /**
     * Follows the same pattern as createNewCredentialEntry, except that the whole request
     * document, not just its attributes, goes to the handler.
     */
    public JSONAPIPayload modifyCredentialEntry(){
        JSONAPIPayload respPayload = null;
        try {
            JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();

            JSONObject response = APFCredentialModuleHandler.modifyCredentialEntry(request,getHttpServletRequest());
            if(response.has("errors")) {
                respPayload = new JSONAPIPayload.Builder()
                        .setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors"))).build();
            }
            else{
                respPayload = new JSONAPIPayload.Builder().setData(response).build();
            }

        }catch (Exception e){
            respPayload = new JSONAPIPayload.Builder().setError(new JSONAPIError.Builder()
                    .setDetail("appfw.applications.connection.status.invalid_connection_config")
                    .build()).build();
            LOGGER.log(Level.SEVERE,"Error occurred while Modifying New Connection Entry :: ",e);
        }
        return respPayload;
    }

    /**
     * Reports the state of an OAuth authorization identified by STATE_ID. With CLEAR_STATE present
     * the state is deleted and only IS_STATE_CLEARED is returned. Otherwise the stored state is
     * read, errors recorded in its AUTH_DETAILS are returned as an error payload, and
     * IS_AUTHORIZED is reported, together with the connection data once authorized. The resource
     * is built with the request's type and no id.
     */
    public JSONAPIPayload getCredentialStatus(){
        try {
            JSONObject reqData = getJSONAPIRequestPayload().getAsJsonObject().getJSONObject("data");
            JSONObject attributes = reqData.getJSONObject("attributes");
            JSONObject response = new JSONObject();
            // Only the key's presence is tested, so "CLEAR_STATE": false also deletes the state.
            if(attributes.has("CLEAR_STATE")){
                JSONObject resp = new JSONObject();
                Boolean isCleared = Oath2CredentialHandler.deleteOAuthState(attributes.getLong("STATE_ID"));
                resp.put("IS_STATE_CLEARED",isCleared);
                return new JSONAPIPayload.Builder().setData(new JSONAPIResource(reqData.getString("type"), resp)).build();
            }
            
            JSONObject stateObject = CredentialHandler.getOauthCredentialStatus(attributes.getLong("STATE_ID"));

            JSONObject authDetails = new JSONObject();
            // AUTH_DETAILS is parsed only when it is valid JSON. Otherwise authDetails stays
            // empty, no errors are reported and AUTH_CREDENTIAL_NAME later reads as an empty
            // string.
            if(JSONUtil.isJSONValid(stateObject.getString("AUTH_DETAILS"))) {
                authDetails = new JSONObject(stateObject.getString("AUTH_DETAILS"));
            }

            if(authDetails.has("errors")){
                return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(authDetails.getJSONArray("errors"))).build();
            }

            boolean isAuthorized = stateObject.getBoolean("IS_AUTHORIZED");
            if(isAuthorized) {
                // The state is deleted only on the authorized branch, so an unauthorized state
                // stays stored and the same STATE_ID can be polled again. Here it is removed
                // before the credential is looked up by the name recorded in AUTH_DETAILS.
                Oath2CredentialHandler.deleteOAuthState(attributes.getLong("STATE_ID"));
                Long credentialId = APFCredentialUtil.getAuthCredentialId(authDetails.optString("AUTH_CREDENTIAL_NAME"));
                response.put("CONNECTION", APFCredentialModuleHandler.getConnectionData(credentialId));
            }
            response.put("IS_AUTHORIZED", isAuthorized);
            JSONAPIResource respData = new JSONAPIResource(reqData.getString("type"), response);
            return new JSONAPIPayload.Builder().setData(respData).build();

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error occurred while getting Authorization Status for the Credential :: ",e);
            return null;
        }
    }

    /**
     * Passes data.attributes to the TFA validation and, when no errors come back, echoes the
     * request's id and type around the validation result. Both id and type are required; a missing
     * one throws and returns null.
     */
    public JSONAPIPayload createTFACredentialEntry(){

        try {
            JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
            JSONObject response = APFCredentialModuleHandler.validateTFAResponse(request.getJSONObject("data").getJSONObject("attributes"));
            JSONAPIPayload respPayload = null;
            if(response.has("errors")) {
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors"))).build();
            }
            else{
                JSONAPIResource data = new JSONAPIResource(request.getJSONObject("data").getString("id"), request.getJSONObject("data").getString("type"), response);
                respPayload = new JSONAPIPayload.Builder().setData(data).build();
            }

            return respPayload;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error occurred while getting Authorization Status for the Credential :: ",e);
            return null;
        }
    }

    /**
     * The handler writes its result, or an "errors" array, into the response object passed to it,
     * so that object's contents decide the outcome. The request is read before the try, so a
     * request without data or attributes throws to the caller instead of being logged. A failure
     * inside the try returns null, since respPayload has not been assigned by then.
     */
    public JSONAPIPayload credentialAction(){
        JSONObject reqData = getJSONAPIRequestPayload().getAsJsonObject().getJSONObject("data");
        JSONObject response = new JSONObject();
        JSONAPIPayload respPayload = null;
        try {
        APFCredentialModuleHandler.credentialAction( reqData.getJSONObject("attributes"), response );
        if(response.has("errors")) {
            respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors"))).build();
        }
        else{
            JSONAPIResource data = new JSONAPIResource(reqData.getString("id"), reqData.getString("type"), response);
            respPayload = new JSONAPIPayload.Builder().setData(data).build();
        }
        return respPayload;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error occurred while checking connection status for the Credential :: ",e);
            return respPayload;
        }
    }

    /**
     * The whole request goes to the handler. On success the resource keeps the request's id but is
     * always typed as APF_CONNECTIONS, whatever type the request carried.
     */
    public JSONAPIPayload deleteCredential(){
        try {
            JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
            JSONObject reqData = request.getJSONObject("data");
            JSONObject response = APFCredentialModuleHandler.destroyCredential(request);
            JSONAPIPayload respPayload = null;
            if(response.has("errors")) {
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors"))).build();
            }
            else{
                JSONAPIResource data = new JSONAPIResource(reqData.getString("id"), APFResources.ResourceType.APF_CONNECTIONS.getResType(), response);
                respPayload = new JSONAPIPayload.Builder().setData(data).build();
            }

            return respPayload;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while deleting Credential :: ",e);
            return null;
        }
    }

    /**
     * Only validates general settings and collects every problem found; on success the data is an
     * empty object. The name checks are skipped when IS_UPDATE_CONFIG is true. For example, an
     * APP_CONFIG_NAME of "   " on a new config trims to "" and yields "Please enter the valid
     * application name.". Because the checks are an if/else-if chain, a blank name is never looked
     * up for duplicates. An exception leaves respPayload null.
     */
    public JSONAPIPayload saveApplicationGeneralSettings(){
        JSONObject request = getJSONAPIRequestPayload().getData().getAttributes();
        JSONObject resp = new JSONObject();
        JSONArray errorsArray = new JSONArray();
        JSONAPIPayload respPayload= null;
        try {
            String appName = request.optString("APP_CONFIG_NAME", "").trim();
            boolean isUpdateConfig = request.optBoolean("IS_UPDATE_CONFIG", false);
            if(appName.equalsIgnoreCase("") && !isUpdateConfig){
                errorsArray.put(JSONAPIUtil.getErrorObject("Please enter the valid application name."));
            }else if(APFAppHandler.isAppConfigNameExists(appName,null) && !isUpdateConfig){
                errorsArray.put(JSONAPIUtil.getErrorObject("Application Name already Exists."));
            }
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface)ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // The domain check runs only when the product implementation turns it on and
            // DOMAIN_NAME is present; a missing DOMAIN_NAME is not an error.
            if(applicationsImpl.checkDomainNameValidation() && request.has("DOMAIN_NAME") && !CommonUtil.isValidDomainName(request.optString("DOMAIN_NAME",null))){
                errorsArray.put(JSONAPIUtil.getErrorObject("appfw.applications.edit_view.enter_valid_domain"));
            }
            if(!errorsArray.isEmpty()){
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            }else{
                respPayload = new JSONAPIPayload.Builder().setData(resp).build();
            }

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while saving application general settings :: ",e);

        }
        return respPayload;
    }
    /**
     * Reads data.attributes from the request, saves through the handler and wraps the result with
     * JSONAPIUtil.getResourceObject; a missing data or attributes member ends in null.
     */
    public static JSONObject saveApplicationConfiguration(JSONObject request) {
        try {
            JSONObject data = request.getJSONObject("data");
            return JSONAPIUtil.getResourceObject(APFAppHandler.saveApplicationConfiguration(data.getJSONObject("attributes")));
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while saving application configuration :: ",e);
            return null;
        }
    }

    /**
     * Passes the request straight to the handler and returns its JSON; the log message is the same
     * one used by getApplicationDetails.
     */
    public static  JSONObject getApplicationConfigurations(JSONObject request){
        try{
        return APFAppHandler.getApplicationConfigurations(request);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting applications :: ",e);
            return null;
        }
    }

    /**
     * The handler fills data and meta in place, with paging defaults of 25 rows and page 1. STATUS
     * defaults to "", IS_SSO to false, and SEARCH and SORT_DETAILS to null. The meta is then
     * extended with the HTTPS flag and the supported entity list from the product implementation.
     * The catch covers every exception, so the method returns null instead of throwing.
     */
    public JSONAPIPayload getAPFAppConfigDetails() throws Exception{

        try{
            JSONObject attributes = getJSONAPIRequestPayload().getData().getAttributes();
            JSONArray data = new JSONArray();
            JSONObject meta = new JSONObject();

            APFAppConfigurationHandler.getAllAppConfigDetails(data, meta, attributes.optInt("PAGE_SIZE", 25), attributes.optInt("PAGE_NUMBER", 1), attributes.optJSONObject("SEARCH"), attributes.optJSONObject("SORT_DETAILS"), attributes.optString("STATUS"), attributes.optBoolean("IS_SSO"));
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            meta.put("IS_HTTPS_ENABLED", applicationsImpl.isHttpsEnabledInAccessUrl());

            meta.put("SUPPORTED_ENTITIES", applicationsImpl.getSupportedEntitiesList());

            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(data)).setMeta(meta).build();

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting application configuration details :: ",e);
            return null;
        }

    }

    public JSONAPIPayload getAPFAppConfiguration() throws Exception{
        try{
            JSONObject data = getJSONAPIRequestPayload().getAsJsonObject().getJSONObject("data");
            // getLong accepts a numeric string, so an id sent as "42" is parsed to 42 and turned
            // back into "42" for the resource id. Only the "attributes" member of the handler's
            // object becomes the resource attributes.
            JSONObject response = APFAppConfigurationHandler.getAppConfigDataAsJSONObject(data.getLong("id"));
            JSONAPIResource respData = new JSONAPIResource(Long.toString(data.getLong("id")),APFResources.ResourceType.APPLICATION_CONFIGURATION.getResType(),response.getJSONObject("attributes"));
            return new JSONAPIPayload.Builder().setData(respData).build();
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting application configuration :: ",e);
            return null;
        }
    }

    /**
     * APP_CONFIG_ID is required and becomes the resource id; APP_NAME may be absent and is then
     * passed as null. The renewal result is returned as the attributes of an
     * APPLICATION_CONFIGURATION resource.
     */
    public JSONAPIPayload renewCertDetails() {

        JSONObject request = getJSONAPIRequestPayload().getData().getAttributes();

        JSONObject renewCertificateResponse = new JSONObject();
        try {
            String appName = request.optString("APP_NAME", null);

            String appConfigId = String.valueOf(request.getLong("APP_CONFIG_ID"));
            renewCertificateResponse = APFSAMLHandler.renewCertificate(appName, appConfigId);

            return new JSONAPIPayload.Builder().setData(new JSONAPIResource(appConfigId, APFResources.ResourceType.APPLICATION_CONFIGURATION.getResType(), renewCertificateResponse)).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while renewing certificate details :: ", e);
            return null;
        }
    }

    /**
     * Builds the IDP details by letting each module implementation add its entries to the one
     * shared idpDetails object, in the order the rows come back. App names starting with
     * "custom_saml" take the custom-app module rows; other apps need MODULES and APP_ID in the
     * request. A missing APP_NAME reads as null and startsWith then throws, which ends in the
     * catch and a null payload.
     */
    public JSONAPIPayload getIDPConfigDetails(){
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject().getJSONObject("data");

        JSONObject attributes = request.getJSONObject("attributes");
        JSONObject idpDetails = new JSONObject();
        JSONAPIPayload respPayload = null;
        try{
            String appName = attributes.optString("APP_NAME", null);
            JSONArray enabledModules = new JSONArray();
            Iterator<Row> modulesItr = null;
            if(appName.startsWith("custom_saml")){

                DataObject modulesDO = APFAppHandler.getCustomAppModules();
                modulesItr = modulesDO.getRows("APFModules");

            }else{

                enabledModules = attributes.getJSONArray("MODULES");
                Long appId = attributes.getLong("APP_ID");
                DataObject modulesDO = APFAppHandler.getAppModulesDO(appId,enabledModules);
                modulesItr = modulesDO.getRows("APFModules");
            }
            while(modulesItr.hasNext()) {
                Row moduleRow = modulesItr.next();
                // A new instance is created for each row on every call. IMPL_CLASS must name a
                // class with a public no-argument constructor that implements APFModuleInterface,
                // or the exception ends the whole method with null.
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String)moduleRow.get("IMPL_CLASS")).newInstance();
                appModuleInterface.getIDPConfigDetails(attributes,idpDetails);
            }
            JSONAPIResource data = null;
            // The request's id is kept when present; otherwise the resource is created from the
            // type alone.
            if(request.has("id"))
                data = new JSONAPIResource(request.getString("id"),request.getString("type"),idpDetails);
                else
                data = new JSONAPIResource(request.getString("type"),idpDetails);
    
            respPayload = new JSONAPIPayload.Builder().setData(data).build();
        
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting IDP configuration details :: ",e);
        }
        return respPayload;
    }

    /**
     * A missing SP_METADATA is passed to the parser as null. A null or empty parse result is
     * returned as an error carrying the metafile message key; a non-empty result becomes the
     * attributes of an APPLICATION_CONFIGURATION resource without an id.
     */
    public JSONAPIPayload parseSPMetadata() {
        JSONObject reqAttrs = getJSONAPIRequestPayload().getData().getAttributes();
        JSONArray errorsArray = new JSONArray();
        try {
            String sp_metadata = reqAttrs.optString("SP_METADATA", null);
            JSONObject parsedSPmetadata = APFSSOSAMLMetaDataUtil.parseSPMetadataFile(sp_metadata);
            if (parsedSPmetadata == null || parsedSPmetadata.length() == 0) {
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("idm.iamapps.app_config.status_msg.invalid_metafile"));
                return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            }
            return new JSONAPIPayload.Builder().setData(new JSONAPIResource(APFResources.ResourceType.APPLICATION_CONFIGURATION.getResType(), parsedSPmetadata)).build();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing SP Metadata", e);
            return null;
        }
    }

    /**
     * Creates a configuration, or updates one when data carries an id. The name is trimmed,
     * mandatory fields and capabilities are checked, an update merges in the stored properties,
     * and then the name and domain are checked. Next the app id is resolved, every module's preAdd
     * or disable hook runs, the enabled modules validate, and the config is saved and
     * post-checked. Each rule breach is thrown as an Exception whose message is a key, and the
     * catch turns that message into the error detail.
     */
    public JSONAPIPayload updateAPFAppConfigDetails() throws Exception{
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONArray errorsArray = new JSONArray();
        try{

            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");

            if(attributes.has("APP_CONFIG_NAME")) {
                // Trimming here means the length check, the uniqueness check and the stored
                // APPLICATION_NAME all see the trimmed name.
                attributes.put("APP_CONFIG_NAME",attributes.getString("APP_CONFIG_NAME").trim());
            }
            //copying the app_config_name to application_name
            attributes.put("APPLICATION_NAME", attributes.optString("APP_CONFIG_NAME", null));

            // The presence of data.id alone decides between create and update for everything that
            // follows.
            boolean isUpdateConfig = data.has("id");
            JSONObject appData = new JSONObject();
            // The string round trip gives an independent copy, so params added to configParams
            // later never show up in attributes.
            JSONObject configParams = new JSONObject(attributes.toString());
            // In org.json, put with a null value removes the key, so on create configParams has no
            // APP_CONFIG_ID at all.
            configParams.put("APP_CONFIG_ID", isUpdateConfig ? data.getLong("id") : null);

            boolean hasModuleEdited = false;
            //backend validation for the field validations present in any of the enabled modules
            APFApplicationValidationHandler handler = new APFApplicationValidationHandler(configParams, isUpdateConfig);
            // The mandatory-field check runs before the capability check, so a request failing
            // both reports only the mandatory-fields key.
            if(!handler.isMandatoryFieldsPresent()){
                throw new Exception("appfw.applications.form_fill.mandatory_fields");
            }else if(!handler.isCapabilityValid()){
                throw new Exception("appfw.applications.form_fill.capabilities");
            }

                if (isUpdateConfig) {
                    appData.put("APP_CONFIG_ID", data.getLong("id"));
                    configParams.put("APP_CONFIG_ID", data.getLong("id"));
                    configParams.put("IS_UPDATE_CONFIG", Boolean.TRUE);
                    // Records whether the update sent a module list; only then are modules left
                    // out of that list told to disable below.
                    hasModuleEdited = configParams.has("MODULES");

                    //Getting old config properties for not overriding the existing details about the module
                    JSONObject oldConfigProps = APFAppHandler.getConfigProps(data.getLong("id"));

                    //In update config, if modules wont be sent, the old config's modules are used
                    JSONArray enabledModules = configParams.has("MODULES") ? configParams.getJSONArray("MODULES") : oldConfigProps.getJSONArray("MODULES");

                    //looping through all the module implementations to retrieve the default config param names(DEFAULT_CONFIG_PARAMS) which will be sent from UI
                    // to know whether these params are replacable or not
                    List<String> moduleReplaceableParams = new ArrayList<>();
                    // The app id is looked up from the stored config, so module rows come from the
                    // app the config already belongs to, not from any app named in the request.
                    DataObject modulesDO = APFAppHandler.getAppModulesDO(APFAppHandler.getAppIdFromAppConfigId(data.getLong("id")), enabledModules);
                    Iterator<Row> modulesItr = modulesDO.getRows("APFModules");
                    while (modulesItr.hasNext()) {
                        Row moduleRow = modulesItr.next();
                        APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                        appModuleInterface.getDefaultConfigParams(moduleReplaceableParams);
                    }

                    // For example, with stored {"A":1,"B":2,"C":3}, a request holding A and a
                    // module listing B as replaceable, only C is copied; A keeps the request value
                    // and B is dropped.
                    Iterator it = oldConfigProps.keys();

                    //loops through the old config params until it reaches the end
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        //copies old params that are neither sent from UI nor replaceable by a module
                        if (!configParams.has(key) && !moduleReplaceableParams.contains(key)) {
                            configParams.put(key, oldConfigProps.get(key));
                        }
                    }
                }

                //checks the length and uniqueness of the app_config_name
                if(attributes.has("APP_CONFIG_NAME")){

                    // Names longer than 250 characters after trimming are rejected. The uniqueness
                    // check passes the APP_CONFIG_ID held in appData; on create appData has none,
                    // so optLong passes 0.
                    if(attributes.getString("APP_CONFIG_NAME").length()>250)
                    throw new Exception("appfw.applications.edit_view.app_name_exceeds_max_length");
                    
                    else if(APFAppHandler.isAppConfigNameExists(configParams.optString("APP_CONFIG_NAME",null),appData.optLong("APP_CONFIG_ID"))){
                    throw new Exception("appfw.applications.edit_view.app_name_alredy_exsits");
                }
                        
                }
                APFIntegrationInterface applicationsImpl = (APFIntegrationInterface)ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // The domain rule applies only when the product implementation enables it and
            // DOMAIN_NAME is sent; the thrown message is used as the error detail unchanged.
            if(applicationsImpl.checkDomainNameValidation()){    
                if(attributes.has("DOMAIN_NAME") && !CommonUtil.isValidDomainName(attributes.optString("DOMAIN_NAME",null)))
                throw new Exception("<APPEND_TO_ERROR>{DOMAIN_NAME},appfw.applications.edit_view.enter_valid_domain");
            }
            boolean isCustomApp = configParams.optBoolean("IS_CUSTOM_APP", Boolean.FALSE);
            Long appId = -1L;
            // The app id is chosen in this order: relationships.app.data.id from the request; for
            // an update of a custom app, the stored APP_ID; otherwise -1.
            JSONObject appProps = data.has("relationships") ? data.getJSONObject("relationships").optJSONObject("app") : null;
            if (appProps != null) {
                appId = appProps.getJSONObject("data").getLong("id");
            } else if (isCustomApp && isUpdateConfig) {
                appId = (Long) APFAppHandler.getAppConfigProperty(data.getLong("id"), "APP_ID");
            }

            // putOpt skips null values. If the stored APP_ID read above is null, APP_ID is not set
            // and the getLong just below throws, ending in an error payload.
            appData.putOpt("APP_ID", appId);
            appData.putOpt("APP_CONFIG_NAME", attributes.optString("APP_CONFIG_NAME",null));
            appData.putOpt("DESCRIPTION", attributes.optString("DESCRIPTION",null));
            // optString without a default returns "" for a missing icon, so empty strings are
            // stored rather than skipped.
            appData.putOpt("APP_SMALL_ICON", attributes.optString("APP_SMALL_ICON"));
            appData.putOpt("APP_BIG_ICON", attributes.optString("APP_BIG_ICON"));

            configParams.putOpt("APP_ID", appData.getLong("APP_ID"));

            // A custom app with a negative id, such as the -1 default for a new one, has its app
            // data created or updated first. appId is then read back from configParams, so the
            // config is saved under whatever APP_ID that call left there.
            if (isCustomApp) {
                if (configParams.optLong("APP_ID", -1L) < 0) {
                    APFAppHandler.addOrUpdateCustomAppData(configParams, isUpdateConfig);
                }
                appId = configParams.optLong("APP_ID");

            }
            appData.put("APP_ID", appId);
            // MODULES must exist by now: a create has to send it, and on update it was either sent
            // or copied from the stored properties, unless a module lists it as replaceable.
            JSONArray enabledModules = configParams.getJSONArray("MODULES");
            List enabledModulesList = JSONUtil.convertJSONArrayToList(enabledModules);

            SelectQuery modulesQuery = new SelectQueryImpl(Table.getTable("APFModules"));
            modulesQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
            modulesQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_NAME"));
            modulesQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_DISPLAY_NAME"));
            modulesQuery.addSelectColumn(Column.getColumn("APFModules", "IMPL_CLASS"));
            modulesQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_COMPONENT_PATH"));
            modulesQuery.addSelectColumn(Column.getColumn("APFModules", "SUPPORTED_CAPABILITY_BIT"));
            modulesQuery.addSelectColumn(Column.getColumn("APFModules", "ENFORCE_AUTO_LINKING"));

            APFCommonUtil.appendServiceEndpoint(modulesQuery);

            //Fetch all modules data (enabled and disabled modules)
            DataObject modulesDO = CommonUtil.getPersistence().get("APFModules", (Criteria) null);
            Iterator<Row> modulesItr = modulesDO.getRows("APFModules");
            while (modulesItr.hasNext()) {
                Row moduleRow = modulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                
                // List.contains matches only list elements that are Strings equal to the module
                // id's string form. Enabled modules get preAdd; the rest get disable only when the
                // update sent MODULES, so a create never calls disable.
                if(enabledModulesList.contains(moduleRow.get("MODULE_ID").toString())){
                    appModuleInterface.preAdd(configParams, isUpdateConfig, isCustomApp);

                }else{
                    if(hasModuleEdited)
                    appModuleInterface.disable(configParams, isUpdateConfig);

            }
                }

                //fetch only enabled modules data
            DataObject enabledModulesDO = APFAppHandler.getAppModulesDO(configParams.getLong("APP_ID"), enabledModules);
                // Validation runs in a second pass, after every preAdd has run, so each module
                // validates configParams with the changes all preAdd calls made. Only the enabled
                // modules of the resolved app are checked.
                Iterator<Row> enabledModulesItr = enabledModulesDO.getRows("APFModules");
                while (enabledModulesItr.hasNext()) {
                    Row enbaledModuleRow = enabledModulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) enbaledModuleRow.get("IMPL_CLASS")).newInstance();
                appModuleInterface.validateFormDetails(configParams);
                }

                // A returned id of -1 makes the method return null instead of a payload.
                Long configId = APFAppHandler.addOrUpdateConfigDetails(appData, configParams, isUpdateConfig);

            if(configId == -1)
                return null;
            
            //post update or add steps for modules goes here
            APFIntegrationInterface apfAppImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // The product post-update hook runs after the save; the response then reloads the
            // stored config so the client sees what was saved, not what it sent.
            apfAppImpl.postUpdateCheck(configId,configParams);
            JSONObject respData = JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configId));

            return new JSONAPIPayload.Builder().setData(respData).build();

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while updating application configuration details :: ",e);
            String eMsg = e.getCause()!=null?e.getCause().getLocalizedMessage():e.getMessage();
            // The exception message, which for the checks above is a message key, becomes the
            // error detail.
            errorsArray.put(JSONAPIUtil.getErrorObject(e.getMessage()));
            return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            
        }

    }

    /**
     * Returns an error payload only when the handler reports errors; a successful delete returns
     * null, as does an exception.
     */
    public JSONAPIPayload deleteAPFAppConfigDetails() throws Exception{
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();

        JSONAPIPayload respPayload = null;
        try{
            Long configID = request.getJSONObject("data").getLong("id");

            JSONObject response = APFAppConfigurationHandler.deleteAppConfigData(configID);
            if(response.has("errors")) {
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(response.getJSONArray("errors"))).build();
            }
            return respPayload;

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while deleting app configuration details :: ",e);
            return respPayload;
        }

    }

    /**
     * When enabling an app that has SAML or OAuth SSO configured, the access URL must use HTTPS,
     * otherwise an error is returned before any other step. Errors from the product pre-status
     * check block only a request with IS_ENABLED false. If the status update returns false, an
     * error payload is sent; if it returns true, the reloaded config is sent. Only JSONException
     * is caught, so other exceptions reach the caller.
     */
    public JSONAPIPayload setAPFAppConfigStatus() throws Exception{

        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONObject reqAttributes = request.getJSONObject("data").getJSONObject("attributes");
        JSONAPIPayload respPayload = null;
        try {
            Long configID = request.getJSONObject("data").getLong("id");

            if(reqAttributes.optBoolean("IS_ENABLED", true) && (APFSAMLHandler.isSSOConfiguredForApp(configID, false) || APFOAuthHandler.isOAuthSSOConfiguredForApp(configID, false)) && !((APFIntegrationInterface)ObjectFactory.getInstance().getImpl("APF_APPLICATIONS")).isHttpsEnabledInAccessUrl()){
                JSONArray errors = new JSONArray();
                errors.put(JSONAPIUtil.getBaseErrorObject("idm.configuration.application.sso.https_enabled"));
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errors)).build();
                return respPayload;
            }
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface)ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            JSONObject preStatusUpdateResponse = applicationsImpl.preStatusUpdateCheck(configID);
            if((!reqAttributes.optBoolean("IS_ENABLED", false)) && preStatusUpdateResponse.has("errors")){
                respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(preStatusUpdateResponse.getJSONArray("errors"))).build();
            }else{
                boolean isUpdated = APFAppConfigurationHandler.setConfigStatus(configID, reqAttributes.optBoolean("IS_ENABLED", true));
                if(isUpdated) {
                    respPayload = new JSONAPIPayload.Builder().setData(JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configID))).build();
    
                } else { 
                    JSONArray errors = new JSONArray();
                    errors.put(JSONAPIUtil.getBaseErrorObject("Unable to update the application status"));
                    respPayload = new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errors)).build();
                }
            }
        } catch(JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting application configuration status :: ", e);
        }

        return respPayload;
    }

    /**
     * With APP_CONFIG_ID, DATA_FOR selects assigned or unassigned entities of SELECTED_ENTITY for
     * that config; any other DATA_FOR value leaves the response empty and returns null. A missing
     * DATA_FOR reads as null and throws on equalsIgnoreCase, which also ends in null. Without
     * APP_CONFIG_ID, all entities of the selected type are listed. A non-empty response must hold
     * both "data" and "meta".
     */
    public JSONAPIPayload getEntityConfigDetails() throws Exception{
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONObject reqAttrs = request.getJSONObject("data").getJSONObject("attributes");
        JSONObject responseData = new JSONObject();
        try{
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface)ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            if (reqAttrs.has("APP_CONFIG_ID")) {
                Long configID = reqAttrs.getLong("APP_CONFIG_ID");
                String dataFor = reqAttrs.optString("DATA_FOR", null);
                String entitySelected = reqAttrs.optString("SELECTED_ENTITY", null);
                if (dataFor.equalsIgnoreCase("ASSIGNED_ENTITY")) {
                    responseData = applicationsImpl.getInstanceForEntity(entitySelected).getAssignedEntityDetails(configID, reqAttrs);

                } else if (dataFor.equalsIgnoreCase("UNASSIGNED_ENTITY")) {
                    responseData = applicationsImpl.getInstanceForEntity(entitySelected).getUnassignedEntityDetails(configID, reqAttrs);
                }
                
            } else if (true) {
                responseData = applicationsImpl.getInstanceForEntity(reqAttrs.optString("SELECTED_ENTITY", null)).getAllEntityDetails(reqAttrs);
            }


            if (responseData instanceof JSONObject && !responseData.isEmpty()) {   
                return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(responseData.getJSONArray("data"))).setMeta(responseData.getJSONObject("meta")).build();
            }

            return null;

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while getting entity configuration details :: ",e);
            return null;
        }
    }

    /**
     * The handler appends any problems to errorsArray, which it receives as an argument. A generic
     * base error is added only when none of the collected errors is already a base error, so the
     * client gets one summary. On success the reloaded config is returned. SELECTED_ENTITY_IDS is
     * required; ADDITIONAL_ATTRIBUTES may be absent.
     */
    public JSONAPIPayload assignEntitiesToApp() throws Exception{

        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONObject reqAttributes = request.getJSONObject("data").getJSONObject("attributes");

        try {
            JSONArray errorsArray = new JSONArray();
            Long configID = request.getJSONObject("data").getLong("id");
            APFAppHandler.assignEntitiesToApp(configID,reqAttributes.optString("SELECTED_ENTITY", null),reqAttributes.getJSONArray("SELECTED_ENTITY_IDS"),reqAttributes.optJSONObject("ADDITIONAL_ATTRIBUTES"), errorsArray);

            if(errorsArray.length() > 0){
                if(!APFCommonUtil.isBaseErrorObjectSet(errorsArray))
                    errorsArray.put(JSONAPIUtil.getBaseErrorObject("Error occurred while assigning user(s) to application."));
                return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            }

            return new JSONAPIPayload.Builder().setData(JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configID))).build();

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while assigning :: ",e);
            return null;
        }

    }

    /**
     * Mirrors assignEntitiesToApp for removal, without additional attributes.
     */
    public JSONAPIPayload unassignEntitiesToApp() throws Exception{

        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONObject reqAttributes = request.getJSONObject("data").getJSONObject("attributes");

        try {
            JSONArray errorsArray = new JSONArray();
            Long configID = request.getJSONObject("data").getLong("id");
            APFAppHandler.unassignEntitiesToApp(configID,reqAttributes.optString("SELECTED_ENTITY", null),reqAttributes.getJSONArray("SELECTED_ENTITY_IDS"), errorsArray);

            if(errorsArray.length() > 0){
                if(!APFCommonUtil.isBaseErrorObjectSet(errorsArray))
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("Error occurred while unassigning user(s) to application."));
                return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            }

            return new JSONAPIPayload.Builder().setData(JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configID))).build();

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while unassigning entities to application :: ",e);
            return null;
        }

    }

    /**
     * Bulk-assigns every entity list in SELECTED_ENTITIES to every config id in SELECTED_APPS, one
     * app at a time. A failure records the app's config name as a named error. If any error was
     * recorded, only errors and a closing base error are returned, even though the other apps were
     * processed. Otherwise the reloaded config of each app is returned in request order.
     */
    public JSONAPIPayload assignAppsToEntities(){

        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONObject reqAttributes = request.getJSONObject("data").getJSONObject("attributes");
        JSONArray appDetailsArr = new JSONArray();
        try{
            long totalAssignedCount = 0l;
            JSONArray errorsArray = new JSONArray();
            JSONObject entityMapping = reqAttributes.getJSONObject("SELECTED_ENTITIES");
            JSONArray applications = reqAttributes.getJSONArray("SELECTED_APPS");
            APFIntegrationInterface applicationsImpl  = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
               
            for ( int i = 0; i<applications.length();i++){
                // A fresh errors array is made per application, so a failure in one app does not
                // mark the next one.
                JSONArray errors = new JSONArray();
                long appConfigID = applications.getLong(i);
                Iterator<String> itr = entityMapping.keys();
                while(itr.hasNext()){
                    String entityName = itr.next();
                    JSONArray entityIds = entityMapping.getJSONArray(entityName);
                    // Each call gets its own copy of the id array, so changes the handler makes to
                    // its argument cannot carry over to the next application.
                    APFAppHandler.assignEntitiesToApp(appConfigID,entityName,new JSONArray(entityIds.toString()),null, errors);
                    if(errors.length() > 0){
                        // The config row is read only to give the error a readable application
                        // name.
                        Row appRow = (Row) DBUtil.getRowFromTable("APFAppConfig","APP_CONFIG_ID", appConfigID);
                        errorsArray.put(JSONAPIUtil.getErrorObject((String)appRow.get("APP_CONFIG_NAME"),"Error occurred while assigning user(s) to application."));
                    }
                    totalAssignedCount  += applicationsImpl.getInstanceForEntity(entityName).getAssignedEntityCount(appConfigID);
                }
                appDetailsArr.put(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(appConfigID));
            }
            if(errorsArray.length() > 0){
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("Assignment operation failed for Application(s).")) ;
                return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            }
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(appDetailsArr)).build();

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while assigning apps to users :: ",e);
            return null;
        }
    }

    /**
     * Mirrors assignAppsToEntities for removal: the same per-app loop, named errors and closing
     * base error, with unassignment and its own messages.
     */
    public JSONAPIPayload unassignAppsToEntities(){

        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();
        JSONObject reqAttributes = request.getJSONObject("data").getJSONObject("attributes");
        JSONArray appDetailsArr = new JSONArray();
        try{
            long totalAssignedCount = 0l;
            JSONArray errorsArray = new JSONArray();
            JSONObject entityMapping = reqAttributes.getJSONObject("SELECTED_ENTITIES");
            JSONArray applications = reqAttributes.getJSONArray("SELECTED_APPS");
            APFIntegrationInterface applicationsImpl  = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
               
            for ( int i = 0; i<applications.length();i++){
                JSONArray errors = new JSONArray();
                long appConfigID = applications.getLong(i);

                Iterator<String> itr = entityMapping.keys();
                while(itr.hasNext()){
                    String entityName = itr.next();
                    JSONArray entityIds = entityMapping.getJSONArray(entityName);
                    APFAppHandler.unassignEntitiesToApp(appConfigID,entityName,new JSONArray(entityIds.toString()), errors);

                    if(errors.length() > 0){
                        Row appRow = (Row) DBUtil.getRowFromTable("APFAppConfig","APP_CONFIG_ID", appConfigID);
                        errorsArray.put(JSONAPIUtil.getErrorObject((String)appRow.get("APP_CONFIG_NAME"),"Error occurred while unassigning user(s) to application."));
                    }
                    totalAssignedCount  += applicationsImpl.getInstanceForEntity(entityName).getAssignedEntityCount(appConfigID);
                }
                appDetailsArr.put(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(appConfigID));
            }
            if(errorsArray.length() > 0){
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("Unassignment operation failed for Application(s).")) ;
                return new JSONAPIPayload.Builder().setErrors(convertErrorArrToJSONAPIError(errorsArray)).build();
            }
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(appDetailsArr)).build();

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while assigning apps to users :: ",e);
            return null;
        }
    }


    /**
     * Accepts text that parses as a JSON object or as a JSON array. For example "[1,2]" fails as
     * an object, parses as an array and returns true, while "abc" fails both and returns false.
     * Any other exception is logged and returns false.
     */
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (org.json.JSONException ex) {
            try {
                new JSONArray(test);
            } catch (org.json.JSONException ex1) {
                return false;
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while verifying the JSON string :: ",e);
            return false;
        }
        return true;
    }

    /**
     * Each module name from the product implementation that is an EntityMapping constant turns on
     * that constant's default boolean attribute; other names are skipped. Two product flags are
     * added, and the attributes become a resource with the fixed id "current".
     */
    public static JSONAPIPayload getAvailableAssignmentModules(){
        JSONObject resp = new JSONObject();
        try {
            JSONObject attributes = new JSONObject();
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            JSONArray moduleList = applicationsImpl.getAvailableAssignmentModules();
            for (int i = 0; i < moduleList.length(); i++) {
                String entityName = moduleList.getString(i);
                if (EnumUtils.isValidEnum(APFAppHandler.EntityMapping.class, entityName)) {
                    APFAppHandler.EntityMapping enumVal = APFAppHandler.EntityMapping.valueOf(entityName);
                    attributes.put(enumVal.getDefaultBooleanAttribute(), true);
                }
            }
            attributes.put("ASSIGN_POLICY_WHILE_APP_ADDITION", applicationsImpl.assignPolicyWhileAppAddition());
            attributes.put("IS_BULK_ASSIGNMENT_SUPPORTED", applicationsImpl.isBulkAssignmentSupported());
            resp = JSONAPIUtil.getResourceObject(JSONAPIUtil.getResourceObject(APFResources.ResourceType.APF_APP_ASSIGMENT_MODULE.getResType(), "current",attributes, null));
            return new JSONAPIPayload.Builder().setData(resp).build();

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Error while fetching assignment modules :: ",e);
            return null;
        }
    }


    /**
     * CONFIG_ID and APP_ID default to -1. The APP_ID string is also the resource id, so a request
     * without it yields "-1". The single resource is built as a one-element array so the usual
     * converter produces the payload.
     */
    public JSONAPIPayload getSAMLResponseAttributes() throws Exception{
        JSONObject reqAttributes = getJSONAPIRequestPayload().getData().getAttributes();

        try{
            String resourceType = APFResources.ResourceType.APF_APP_SSO_CONFIGURATION.getResType();
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface)ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            Long configId = reqAttributes.optLong("CONFIG_ID", -1l);
            Long appId = reqAttributes.optLong("APP_ID", -1l);
            JSONArray data = new JSONArray();
            JSONObject samlRespData = new JSONObject();
            JSONObject samlRespAttrObj = new JSONObject();
            samlRespAttrObj.put("SELECTED_RESPONSE_ATTRIBUTES", APFSAMLHandler.getSAMLResponseAttributes(configId,appId));
            samlRespAttrObj.put("DIRECTORY_SAML_RESPONSE_ATTRIBUTES_LIST", APFEntityAssignmentHandler.getUserAvailableAttributes());
            samlRespAttrObj.put("SSO_DEFAULT_ATTRIBUTE_ID",apfApplicationImpl.getDefaultAttributeIDForSSO());
            samlRespAttrObj.put("APP_ID", appId);
            samlRespData.put("type", resourceType);
            samlRespData.put("id", appId.toString());
            samlRespData.put("attributes", samlRespAttrObj);

            data.put(samlRespData);
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(data)).build();
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception :: ",e);
            return null;
        }
    }

    /**
     * Built the same way as getSAMLResponseAttributes, but lists the config's OAuth claim
     * attributes instead of the SAML response attributes.
     */
    public JSONAPIPayload getOAuthAdvSettings() throws Exception{
        JSONObject reqAttributes = getJSONAPIRequestPayload().getData().getAttributes();

        try{
            String resourceType = APFResources.ResourceType.APF_APP_OAUTH_CONFIGURATION.getResType();
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface)ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            Long configId = reqAttributes.optLong("CONFIG_ID", -1l);
            Long appId = reqAttributes.optLong("APP_ID", -1l);
            JSONArray data = new JSONArray();
            JSONObject oauthModelData = new JSONObject();
            oauthModelData.put("type", resourceType);
            oauthModelData.put("id", appId.toString());
            JSONObject eachDirOAuthConf = new JSONObject();
            eachDirOAuthConf.put("CLAIM_ATTRIBUTES", APFOAuthHandler.getOAuthClaimAttributes(configId));
            eachDirOAuthConf.put("DIRECTORY_ATTRIBUTES_LIST", APFEntityAssignmentHandler.getUserAvailableAttributes());
            eachDirOAuthConf.put("SSO_DEFAULT_ATTRIBUTE_ID", apfApplicationImpl.getDefaultAttributeIDForSSO());
            eachDirOAuthConf.put("APP_ID", appId);
            oauthModelData.put("attributes", eachDirOAuthConf);
            data.put(oauthModelData);
            return new JSONAPIPayload.Builder().setData(convertJSONArrayToJSONAPIResource(data)).build();
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception :: ",e);
            return null;
        }
    }
    
    /**
     * CONFIG_ID is required. Without SELECTED_RESPONSE_ATTRIBUTES the request changes nothing and
     * the method still returns null.
     */
    public JSONAPIPayload updateSAMLResponseAttributes(){
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();

        try{
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            Long appConfigId =  attributes.getLong("CONFIG_ID");
            if (attributes.has("SELECTED_RESPONSE_ATTRIBUTES")){
                // Existing mappings are flushed before the new list is stored, so the request
                // replaces the mapping rather than adding to it. The method returns null on
                // success and an error payload on failure.
                JSONArray selAttributeList =  attributes.getJSONArray("SELECTED_RESPONSE_ATTRIBUTES");
                APFSAMLHandler.flushMappedSamlResponseAttribDetails(appConfigId);
                APFSAMLHandler.setSAMLResponseAttribute(appConfigId, selAttributeList);

            }

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception :: ",e);
            return new JSONAPIPayload.Builder().setError(new JSONAPIError.Builder()
                    .setDetail("Error occurred while updating SAML response attributes.")
                    .build()).build();
        }
        return null;

    }

    /**
     * Unlike the SAML variant, the mappings are flushed before CLAIM_ATTRIBUTES is read as an
     * array, so a non-array value throws after the flush has run. Only JSONException is caught;
     * the method returns null either way.
     */
    public JSONAPIPayload updateOAuthAdvSettings() throws Exception{
        JSONObject request = getJSONAPIRequestPayload().getAsJsonObject();

        try{
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            Long configId =  attributes.getLong("CONFIG_ID");
            if (attributes.has("CLAIM_ATTRIBUTES")){

                APFOAuthHandler.flushMappedClaimAttribDetails(configId);
                JSONArray selAttributeList =  attributes.getJSONArray("CLAIM_ATTRIBUTES");
                APFOAuthHandler.setOAuthClaimAttribute(configId,selAttributeList);
            }

        }catch (JSONException e){
            LOGGER.log(Level.SEVERE,"Exception :: ",e);
        }
        return null;

    }
    
    /**
     * Returns null in every case, whether or not the product call succeeds.
     */
    public static JSONObject getAMApplicationsTemplates(JSONObject request){
    
        try{
            APFIntegrationInterface apfApplicationImpl  = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            apfApplicationImpl.getApplicationsTemplates(request);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error occurred while getting selected application templates :: ",e);
        }
        return null;
    }

    /**
     * The product's provisioned-app array is wrapped with JSONAPIUtil.getResourceObject; any
     * exception gives null.
     */
    public static JSONObject getAMConfiguredApplications(JSONObject request){
        JSONArray response = new JSONArray();
        try{
            APFIntegrationInterface apfApplicationImpl  = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            response = apfApplicationImpl.getAMProvisionedApps();
        return JSONAPIUtil.getResourceObject(response);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while getting configured application for provisioning: ", e);
            return null;
        }
    
    }
    
    /**
     * Passes the request to the product implementation and returns its result, or null on an
     * exception.
     */
    public static JSONObject initiateAccessMgmtTask(JSONObject request){
        try{
            APFIntegrationInterface apfApplicationImpl  = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            return apfApplicationImpl.initiateAccessMgmtTask(request);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error while getting configured application for provisioning: ", e);
            return null;
        }
    
    }
}
