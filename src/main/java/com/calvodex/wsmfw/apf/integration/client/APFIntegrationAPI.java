/*
 * Exposes static JSON entry points for application integration. Each method reads fields from a
 * request JSONObject and passes them to a handler (APFAppHandler, APFCredentialModuleHandler,
 * APFAppConfigurationHandler, APFSAMLHandler or APFOAuthHandler) or to the APFIntegrationInterface
 * implementation that ObjectFactory returns for "APF_APPLICATIONS". The outcome is then wrapped
 * with JSONAPIUtil as a resource or error object. Most methods catch exceptions, log them and
 * return null, an empty object or a partly filled object, so callers must treat those results as
 * failure. Per-module behaviour comes from APFModules rows, whose IMPL_CLASS is instantiated by
 * reflection. Apart from the logger and the lazily built singleton, the methods share no state.
 */
package com.calvodex.wsmfw.apf.integration.client;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every API method here is static, so the instance returned by getInstance holds no data and is
 * only a handle for callers that expect an object.
 */
public class APFIntegrationAPI {

    private static final Logger LOGGER = Logger.getLogger(APFIntegrationAPI.class.getName());
    /**
     * Stays null until the first getInstance call creates the single instance.
     */
    private static APFIntegrationAPI instance = null;

    /**
     * The synchronized modifier makes concurrent first calls create only one instance; each later
     * call still takes the class lock before returning it.
     */
    public static synchronized APFIntegrationAPI getInstance() {
        if (instance == null) {
            instance = new APFIntegrationAPI();
        }
        return instance;
    }

    /**
     * To get the application categories.
     *
     * @param request
     */
    public static JSONObject getAppCategories(JSONObject request) {
        try {
            // The request argument is not read; the handler's categories are wrapped as a JSON:API
            // resource object, and any exception yields null.
            return JSONAPIUtil.getResourceObject(APFAppHandler.getAppCategories());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application categories :: ", e);
        }
        return null;
    }

    /**
     * To get the application modules.
     *
     * @param request
     */
    public static JSONObject getApplicationModules(JSONObject request) {
        try {
            // Same pattern as getAppCategories: the request is ignored, the handler result is
            // wrapped, and failure gives null.
            return JSONAPIUtil.getResourceObject(APFAppHandler.getApplicationModules());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting application modules :: ", e);
        }
        return null;
    }

    /**
     * To get the application capabilities.
     *
     * @param request
     */
    public static JSONObject getApplicationCapabilities(JSONObject request) {
        try {
            // The request is ignored; capabilities come from APFAppHandler and are wrapped as a
            // resource object, with null returned when the handler throws.
            return JSONAPIUtil.getResourceObject(APFAppHandler.getApplicationCapabilities());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting application modules :: ", e);
        }
        return null;
    }

    /**
     * To get the application LHS.
     *
     * @param request
     */
    public static JSONObject getApplicationLHS(JSONObject request) {
        try {
            // The request is ignored; the LHS data from the handler is wrapped as a resource
            // object, and null marks failure.
            return JSONAPIUtil.getResourceObject(APFAppHandler.getApplicationLHS());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting application LHS :: ", e);
        }
        return null;
    }

    /**
     * To get the application details.
     *
     * @param request
     */
    public static JSONObject getApplicationDetails(JSONObject request) {
        try {
            // Unlike the lookups above, the whole request goes to the handler and its result is
            // returned without extra resource wrapping.
            return APFAppHandler.getApplications(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting applications :: ", e);
        }
        return null;
    }

    /**
     * To get the application ui fields.
     *
     * @param request
     */
    public static JSONObject getApplicationUIFields(JSONObject request) {
        try {
            // The optLong defaults of -1 mark a missing connection or field id; optLong also falls
            // back to -1 when the value is present but not numeric.
            Long credentialId = request.optLong("SELECTED_CONNECTION_ID", -1);
            Long fieldId = request.optLong("FIELD_ID", -1);
            // The comparison unboxes the Long, so it tests the number rather than the reference.
            // Without FIELD_ID the whole form is built, and APP_ID and TYPE are then required: if
            // either is missing, getLong or getString throws, the catch logs it and null is
            // returned.
            if (fieldId == -1) {
                return APFAppHandler.getApplicationUIFields(request.getLong("APP_ID"), request.getString("TYPE"), request.optLong("MODULE_ID", -1), credentialId, request.optLong("APP_AUTH_CREDENTIAL_TYPE_ID", -1), request.optJSONArray("NEXT_PAGE_DETAILS", new JSONArray()));
            }
            
            // With no default given, optLong yields 0 when FIELD_TYPE is absent. In this
            // single-field branch NEXT_PAGE_DETAILS defaults to null, whereas the whole-form
            // branch above defaults it to an empty array.
            Long fieldType=request.optLong("FIELD_TYPE");
            JSONObject fields = request.optJSONObject("FIELDS", new JSONObject());
            return JSONAPIUtil.getResourceObject(APFAppHandler.getApplicationUIFieldData(request.getLong("APP_ID"),credentialId,fieldId,fieldType,fields,request.optJSONArray("NEXT_PAGE_DETAILS",null)));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application UI fields :: ", e);
        }
        return null;
    }

    /**
     * To get the application section ui fields.
     *
     * @param request
     */
    public static JSONObject getApplicationSectionUIFields(JSONObject request) {
        try {
            // MODULE_ID falls back to -1 when absent, while APP_ID and TYPE must be present or the
            // method returns null.
            return JSONAPIUtil.getResourceObject(APFAppHandler.getApplicationSectionUIFields(request.getLong("APP_ID"), request.getString("TYPE"), request.optLong("MODULE_ID", -1)));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application section UI fields :: ", e);
        }
        return null;
    }

    /**
     * To get the application connection types.
     *
     * @param request
     */
    public static JSONObject getAppConnectionTypes(JSONObject request) {
        try {
            // optLong with no default gives 0 when APP_ID is missing, so a request without it
            // still reaches the handler with id 0.
            return APFCredentialModuleHandler.getSupportedConnectionTypes(request.optLong("APP_ID"), null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application connection Types :: ", e);
        }
        return null;
    }

    /**
     * To get the established configured connections.
     *
     * @param request
     */
    public static JSONObject getConfiguredConnections(JSONObject request) {
        try {
            return APFCredentialModuleHandler.getConfiguredConnections(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Configured Connections :: ", e);
        }
        return null;
    }

    /**
     * To get the connection data.
     *
     * @param request
     */
    public static JSONObject getConnection(JSONObject request) {
        try {
            return APFCredentialModuleHandler.getConnectionData(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Configured Connections :: ", e);
        }
        return null;
    }

    /**
     * To create new credential entry.
     *
     * @param request
     */
    public static JSONObject createNewCredentialEntry(JSONObject request) {
        try {
            JSONObject data = request.getJSONObject("data");
            // Expects the JSON:API shape {"data":{"attributes":{...}}}; only the attributes object
            // is handed to the handler, and a missing level makes getJSONObject throw, giving
            // null.
            return APFCredentialModuleHandler.createNewCredentialEntry(data.getJSONObject("attributes"), null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while Creating New Connection Entry :: ", e);
        }
        return null;
    }

    /**
     * To modify the credential entry.
     *
     * @param request
     */
    public static JSONObject modifyCredentialEntry(JSONObject request) {
        try {
            // Unlike createNewCredentialEntry, the full request is forwarded without unwrapping
            // data or attributes.
            return APFCredentialModuleHandler.modifyCredentialEntry(request, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while Modifying New Connection Entry :: ", e);
        }
        return null;
    }

    /**
     * To get the credential status.
     *
     * @param request
     */
    public static JSONObject getCredentialStatus(JSONObject request) {
        try {
            // Filled only on the status branch; the clear-state branch builds and returns its own
            // object.
            JSONObject response = new JSONObject();
            // Only the presence of CLEAR_STATE selects this branch; its value is never read. Both
            // branches require STATE_ID, and without it the method returns null.
            if (request.has("CLEAR_STATE")) {
                JSONObject resp = new JSONObject();
                Boolean isCleared = Oath2CredentialHandler.deleteOAuthState(request.getLong("STATE_ID"));
                resp.put("IS_STATE_CLEARED", isCleared);
                return resp;
            } else {
                // AUTH_DETAILS is held as a JSON string inside the state object, so it is parsed
                // before inspection. If it carries an "errors" key, that parsed object itself is
                // returned as the error response.
                JSONObject stateObject = CredentialHandler.getOauthCredentialStatus(request.getLong("STATE_ID"));
                JSONObject authDetails = new JSONObject(stateObject.getString("AUTH_DETAILS"));
                if (authDetails.has("errors")) {
                    return authDetails;
                }
                boolean isAuthorized = stateObject.getBoolean("IS_AUTHORIZED");
                // The stored credential name is mapped back to its id so that the current
                // connection data can be embedded next to the IS_AUTHORIZED flag.
                Long credentialId = APFCredentialUtil.getAuthCredentialId(authDetails.getString("AUTH_CREDENTIAL_NAME"));
                response.put("IS_AUTHORIZED", isAuthorized);
                response.put("CONNECTION", APFCredentialModuleHandler.getConnectionData(credentialId));
                return response;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting Authorization Status for the Credential :: ", e);
        }
        return null;
    }

    /**
     * To create the 2FA Credential entry.
     *
     * @param request
     */
    public static JSONObject createTFACredentialEntry(JSONObject request) {
        try {
            // The request is passed as-is to the two-factor response validation, and its result
            // becomes the reply; an exception gives null.
            return APFCredentialModuleHandler.validateTFAResponse(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting Authorization Status for the Credential :: ", e);
        }
        return null;
    }

    /**
     * To check the connection status for the Credential.
     *
     * @param request
     */
    public static JSONObject credentialAction(JSONObject request) {
        // Created before the try and filled in place by the handler, so this method never returns
        // null; after an exception the caller gets whatever the handler had put in before failing.
        JSONObject response = new JSONObject();
        try {
            APFCredentialModuleHandler.credentialAction(request, response);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while checking connection status for the Credential :: ", e);
        }
        return response;
    }

    /**
     * To delete the credential.
     *
     * @param request
     */
    public static JSONObject deleteCredential(JSONObject request) {
        try {
            // The handler's result is returned as-is; null signals that deletion threw.
            return (APFCredentialModuleHandler.destroyCredential(request));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting Credential :: ", e);
        }
        return null;
    }

    /**
     * To save application general settings.
     *
     * @param request
     */
    public static JSONObject saveApplicationGeneralSettings(JSONObject request) {
        // Only validates the general settings and saves nothing: an empty object means every check
        // passed, otherwise an error object listing each failed check is returned.
        JSONObject resp = new JSONObject();
        JSONArray errorsArray = new JSONArray();
        try {
            String appName = request.optString("APP_CONFIG_NAME", "").trim();
            boolean isUpdateConfig = request.optBoolean("IS_UPDATE_CONFIG", false);
            // For example, an APP_CONFIG_NAME of "  " trims to "" and, on a new configuration,
            // records the invalid-name error. Because of the else-if, the duplicate-name lookup
            // then never runs. Updates skip both name checks.
            if (appName.equalsIgnoreCase("") && !isUpdateConfig) {
                errorsArray.put(JSONAPIUtil.getErrorObject("Please enter the valid application name."));
            } else if (APFAppHandler.isAppConfigNameExists(appName, null) && !isUpdateConfig) {
                errorsArray.put(JSONAPIUtil.getErrorObject("Application Name already Exists."));
            }
            APFIntegrationInterface integrationImpl  = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // The domain check runs only when the implementation enables it and DOMAIN_NAME is
            // present in the request; a request without that key passes this check.
            if (integrationImpl.checkDomainNameValidation() && (request.has("DOMAIN_NAME") && (!CommonUtil.isValidDomainName(request.optString("DOMAIN_NAME", null))))) {
                errorsArray.put(JSONAPIUtil.getErrorObject("appfw.applications.edit_view.enter_valid_domain"));
            }
            // Errors are gathered first and wrapped once here, so all failed checks are reported
            // together. An exception thrown before this line returns the initial empty object.
            resp = errorsArray.length() > 0 ? JSONAPIUtil.getErrorObject(errorsArray) : resp;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while saving application general settings :: ", e);
        }
        return resp;
    }

    /**
     * To save application configuration.
     *
     * @param request
     */
    public static JSONObject saveApplicationConfiguration(JSONObject request) {
        try {
            JSONObject data = request.getJSONObject("data");
            // Same data.attributes unwrapping as credential creation; the saved result is wrapped
            // as a resource object, or null is returned on failure.
            return JSONAPIUtil.getResourceObject(APFAppHandler.saveApplicationConfiguration(data.getJSONObject("attributes")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while saving application configuration :: ", e);
        }
        return null;
    }

    /**
     * To get application configurations.
     *
     * @param request
     */
    public static JSONObject getApplicationConfigurations(JSONObject request) {
        try {
            return APFAppHandler.getApplicationConfigurations(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting applications :: ", e);
        }
        return null;
    }

    /**
     * API to get the IDM App configuration details.
     *
     * @param request
     * @throws Exception
     */
    public static JSONObject getAPFAppConfigDetails(JSONObject request) throws Exception {
        try {
            JSONArray data = new JSONArray();
            JSONObject meta = new JSONObject();
            // The handler fills data and meta in place. Defaults: page size 25, page 1, STATUS ""
            // and IS_SSO false when absent; SEARCH and SORT_DETAILS stay null when absent.
            APFAppConfigurationHandler.getAllAppConfigDetails(data, meta, request.optInt("PAGE_SIZE", 25), request.optInt("PAGE_NUMBER", 1), request.optJSONObject("SEARCH"), request.optJSONObject("SORT_DETAILS"), request.optString("STATUS"), request.optBoolean("IS_SSO"));
            APFIntegrationInterface integrationImpl  = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // Added after the handler runs, so the flag sits alongside the paging metadata the
            // handler wrote. The throws clause is never exercised, because every exception is
            // caught and turned into null.
            meta.put("IS_HTTPS_ENABLED", integrationImpl.isHttpsEnabledInAccessUrl());
            return JSONAPIUtil.getResourceObject(data, meta);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application configuration details :: ", e);
        }
        return null;
    }

    /**
     * API to get the IDM App configuration.
     *
     * @param request
     * @throws Exception
     */
    public static JSONObject getAPFAppConfiguration(JSONObject request) throws Exception {
        try {
            JSONObject data = request.getJSONObject("data");
            // data.id is the configuration id whose stored data is wrapped as a resource object.
            return JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(data.getLong("id")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting application configuration :: ", e);
        }
        return null;
    }

    public static JSONObject renewCertDetails(JSONObject request) {
        // Starts empty so that an exception before the handler returns still yields an empty
        // object rather than null.
        JSONObject renewCertificateResponse = new JSONObject();
        try {
            String appName = request.optString("APP_NAME",null);
            // APP_CONFIG_ID is required and is converted to its decimal string form, because
            // renewCertificate takes the id as text; APP_NAME may be null.
            String appConfigId = String.valueOf(request.getLong("APP_CONFIG_ID"));
            renewCertificateResponse = APFSAMLHandler.renewCertificate(appName,appConfigId);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while renewing certificate details :: ", e);
        }
        return renewCertificateResponse;
    }

    /**
     * API to get the IDP configuration details.
     *
     * @param request
     */
    public static JSONObject getIDPConfigDetails(JSONObject request) {
        // Shared output object: every selected module writes its IDP details into it, so a key
        // written by two modules keeps the later module's value.
        JSONObject idpDetails = new JSONObject();
        try {
            String appName = request.optString("APP_NAME",null);
            JSONArray enabledModules=new JSONArray();

            Iterator<Row> modulesItr=null;

            // Configurations whose APP_NAME begins with "custom_saml" use the custom-app module
            // set, and the request's MODULES and APP_ID are ignored. Any other name requires both
            // MODULES and APP_ID.
            if(appName.startsWith("custom_saml")) {
                DataObject modulesDO = APFAppHandler.getCustomAppModules();
                modulesItr=modulesDO.getRows("APFModules");
            }
            else {
                enabledModules=request.getJSONArray("MODULES");
                Long appId = request.getLong("APP_ID");
                DataObject modulesDO = APFAppHandler.getAppModulesDO(appId,enabledModules);
                modulesItr=modulesDO.getRows("APFModules");

            }
            
            while(modulesItr.hasNext()){
                Row moduleRow = modulesItr.next();
                // IMPL_CLASS names a class with a public no-argument constructor implementing
                // APFModuleInterface. If loading or casting fails, the loop stops, and the details
                // gathered so far are still returned.
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                appModuleInterface.getIDPConfigDetails(request, idpDetails);
            }


        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting IDP configuration details :: ", e);
        }
        return idpDetails;
    }

    /**
     * API to parse the SP metadata.
     *
     * @param request
     */
    public static JSONObject parseSPMetadata(JSONObject request) {
        // Returns the parsed metadata on success, an object holding only an "errors" array when
        // parsing yields null or nothing, and an empty object after an exception.
        JSONObject resp = new JSONObject();
        JSONArray errorsArray = new JSONArray();
        try {
            String sp_metadata = request.optString("SP_METADATA", null);
            JSONObject parsedSPmetadata = APFSSOSAMLMetaDataUtil.parseSPMetadataFile(sp_metadata);
            if (parsedSPmetadata != null && parsedSPmetadata.length() != 0) {
                resp = parsedSPmetadata;
            }
            else {
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("idm.iamapps.app_config.status_msg.invalid_metafile"));
                resp.put("errors", errorsArray);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while paring SP Metadata", e);
        }
        return resp;
    }

    /**
     * API to update the IDM App configuration details.
     *
     * @param request
     * @throws Exception
     */
    public static JSONObject updateAPFAppConfigDetails(JSONObject request) throws Exception {
        // Creates a configuration when data has no id and updates that configuration otherwise.
        // Every failure, including the validation failures thrown below with i18n keys as
        // messages, is turned into a JSON:API error object by the catch at the end.
        JSONArray errorsArray = new JSONArray();
        try {
            JSONObject data = request.getJSONObject("data");

            JSONObject attributes = data.getJSONObject("attributes");
            // Mirrors the name under APPLICATION_NAME for downstream handlers. When
            // APP_CONFIG_NAME is absent the value is null, and org.json's put then removes
            // APPLICATION_NAME instead of storing a null.
            attributes.put("APPLICATION_NAME", attributes.optString("APP_CONFIG_NAME", null));
            boolean isUpdateConfig = data.has("id");
            JSONObject appData = new JSONObject();
            // configParams is a separate copy built from attributes' serialised text, so the
            // merging and module changes below do not alter attributes. The APPLICATION_NAME
            // change above is included because it happens before the copy.
            JSONObject configParams = new JSONObject(attributes.toString());
            // On creation the null value removes the key, so configParams carries no APP_CONFIG_ID
            // at all.
            configParams.put("APP_CONFIG_ID", isUpdateConfig ? (Long) data.getLong("id") : null);

            boolean hasModuleEdited=false;

            // Validation runs on the submitted fields before any stored values are merged in; the
            // isUpdateConfig flag tells the handler which rules apply.
            APFApplicationValidationHandler handler = new APFApplicationValidationHandler(configParams, isUpdateConfig);
            if (!handler.isMandatoryFieldsPresent()) {
                throw new Exception("appfw.applications.form_fill.mandatory_fields");
            }
            if (!handler.isCapabilityValid()) {
                throw new Exception("appfw.applications.form_fill.capabilities");
            } 

            if(isUpdateConfig) {
                appData.put("APP_CONFIG_ID", (Long)data.getLong("id"));
                configParams.put("IS_UPDATE_CONFIG",Boolean.TRUE);

                // Set only on updates that send MODULES; it later decides whether modules left out
                // of the new list are disabled. On creation it stays false.
                hasModuleEdited=configParams.has("MODULES");
                

                JSONObject oldConfigProps= APFAppHandler.getConfigProps(data.getLong("id"));
                // Uses the submitted module list when present and the stored list otherwise, so an
                // update that leaves modules unchanged still consults the right modules.
                JSONArray enabledModules=(configParams.has("MODULES"))?configParams.getJSONArray("MODULES"):oldConfigProps.getJSONArray("MODULES");

                // Each enabled module adds the names of the parameters it owns. Those keys are
                // never copied over from the stored properties, so a module can apply its own
                // defaults.
                List<String> moduleReplaceableParams = new ArrayList<>(); 
                DataObject modulesDO = APFAppHandler.getAppModulesDO(APFAppHandler.getAppIdFromAppConfigId(data.getLong("id")),enabledModules);
                Iterator<Row> modulesItr=modulesDO.getRows("APFModules");
                while(modulesItr.hasNext()){
                    Row moduleRow = modulesItr.next();
                    APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                    appModuleInterface.getDefaultConfigParams(moduleReplaceableParams);
                    
                }

                // Fills in stored keys that the request left out. For example, stored {A:1, B:2,
                // X:3}, submitted {A:5} and module-owned X give {A:5, B:2}: A keeps the new value,
                // B is carried over and X is dropped.
                for(Iterator it=oldConfigProps.keys();it.hasNext();){
                    String key = (String)it.next();
                    if(!configParams.has(key) && (!moduleReplaceableParams.contains(key))){
                        configParams.put(key, oldConfigProps.get(key));
                    }
                }
            }

            // name validation
            if (attributes.has("APP_CONFIG_NAME")) {
                if (attributes.getString("APP_CONFIG_NAME").length() > 250) {
                    throw new Exception("appfw.applications.edit_view.app_name_exceeds_max_length");
                }
                if (APFAppHandler.isAppConfigNameExists(configParams.optString("APP_CONFIG_NAME", null), appData.optLong("APP_CONFIG_ID"))) {
                    throw new Exception("appfw.applications.edit_view.app_name_alredy_exsits");
                }
            }

            boolean isCustomApp = configParams.optBoolean("IS_CUSTOM_APP",false);
            Long appId=-1L;
            // The app id comes from relationships.app.data.id when given; otherwise a custom-app
            // update reuses the stored APP_ID; in every other case it stays -1.
            JSONObject appProps = data.has("relationships") ? (data.getJSONObject("relationships")).optJSONObject("app"):null;
            if(null!=appProps){
                appId = (appProps.getJSONObject("data").getLong("id"));
            }
            else if(isCustomApp && isUpdateConfig) {
               appId=(Long) APFAppHandler.getAppConfigProperty(data.getLong("id"), "APP_ID");
            }
            // putOpt skips null values, so a missing name or description is left out. The icons
            // use optString without a default, which gives "" rather than null, so both icon keys
            // are always written.
            appData.putOpt("APP_ID",appId);
            appData.putOpt("APP_CONFIG_NAME", attributes.optString("APP_CONFIG_NAME", null));
            appData.putOpt("DESCRIPTION", attributes.optString("DESCRIPTION", null));
            appData.putOpt("APP_SMALL_ICON", attributes.optString("APP_SMALL_ICON"));
            appData.putOpt("APP_BIG_ICON", attributes.optString("APP_BIG_ICON"));
            // Copies the resolved id, which may still be -1, into configParams so that the module
            // hooks below see it.
            configParams.putOpt("APP_ID", appData.getLong("APP_ID"));

            if(isCustomApp) {
                // A custom app without a valid id has its app record created or updated first.
                // APP_ID is then read back from configParams, picking up any value that call
                // stored there; if none was stored, the id is still -1.
                if(configParams.optLong("APP_ID",-1L)<0){
                    APFAppHandler.addOrUpdateCustomAppData(configParams,isUpdateConfig);
                }
                appId = configParams.optLong("APP_ID");

            }

            appData.put("APP_ID", appId);
            // MODULES is required at this point: on updates it may come from the stored properties
            // merged above, but a creation request without it throws here.
            JSONArray enabledModules = configParams.getJSONArray("MODULES");
            // Module ids are compared as strings, because the check below calls toString on each
            // row's MODULE_ID.
            List enabledModulesList = JSONUtil.convertJSONArrayToList(enabledModules);

            new SelectQueryImpl(Table.getTable("APFModules"));
            // Loads every APFModules row, not just the app's modules, so modules that were
            // deselected can be disabled as well.
            DataObject modulesDO = CommonUtil.getPersistence(new boolean[0]).get("APFModules",(Criteria) null);
            Iterator<Row> modulesItr=modulesDO.getRows("APFModules");
            while(modulesItr.hasNext()){
                Row moduleRow = modulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                // Selected modules run preAdd. Unselected ones run disable only when this update
                // sent a new module list; on creation, or on updates without MODULES, unselected
                // modules are left alone.
                if (enabledModulesList.contains(moduleRow.get("MODULE_ID").toString())) {                    
                    appModuleInterface.preAdd(configParams, isUpdateConfig, isCustomApp);
                }
                else if(hasModuleEdited){
                    appModuleInterface.disable(configParams, isUpdateConfig);
                }
            }

            // A second pass over only the app's enabled modules runs validateFormDetails after
            // every preAdd has run, so validation sees any changes preAdd made to configParams.
            DataObject enabledModulesDO = APFAppHandler.getAppModulesDO(configParams.getLong("APP_ID"),enabledModules);
            Iterator<Row> enabledModulesItr=enabledModulesDO.getRows("APFModules");
            while(enabledModulesItr.hasNext()){
                Row enbaledModuleRow = enabledModulesItr.next();
                APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) enbaledModuleRow.get("IMPL_CLASS")).newInstance();
                appModuleInterface.validateFormDetails(configParams);
            }

            Long configId = APFAppHandler.addOrUpdateConfigDetails(appData, configParams, isUpdateConfig);
            // A result of -1 from addOrUpdateConfigDetails means nothing was saved, and the method
            // returns null rather than an error object.
            if (configId == -1) {
                return null;
            }

            // The saved configuration is read back, so the response shows the stored state rather
            // than the submitted values.
            return JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configId));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating application configuration details :: ", e);
            String eMsg = e.getCause() != null ? e.getCause().getLocalizedMessage() : e.getMessage();
            // The message of the exception itself goes into the error, so the i18n keys thrown
            // above reach the caller unchanged.
            errorsArray.put(JSONAPIUtil.getErrorObject(e.getMessage()));
            return JSONAPIUtil.getErrorObject(errorsArray);
        }
    }

    /**
     * API to delete the APF app configuration details.
     *
     * @param request
     * @throws Exception
     */
    public static JSONObject deleteAPFAppConfigDetails(JSONObject request) throws Exception {
        // Returned only when an exception occurs; a normal call returns the handler's own result.
        JSONObject responseObj = new JSONObject();
        try {
            Long configID = request.getJSONObject("data").getLong("id");
            return APFAppConfigurationHandler.deleteAppConfigData(configID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting app configuration details :: ", e);
        }
        return responseObj;
    }

    /**
     * API to set the APF app configuration status.
     *
     * @param request
     * @throws Exception
     */
    public static JSONObject setIDMAppConfigStatus(JSONObject request) throws Exception {
        JSONObject resp = new JSONObject();
        try {
            // data.id is required; if it is missing, the JSONException is caught below and the
            // empty object is returned.
            Long configID = request.getJSONObject("data").getLong("id");

            Object isDirectoryDeletionInProgress = APFAppConfigurationHandler.getAppConfigParam(configID, "DELETE_DIRECTORY_DISABLED");
            // The stored flag is read through toString and Boolean.valueOf, so only a value whose
            // text is "true", in any case, blocks the change; a missing flag allows it.
            if (isDirectoryDeletionInProgress!=null && Boolean.valueOf(isDirectoryDeletionInProgress.toString())) {
                JSONArray errorsArray = new JSONArray();
                errorsArray.put(JSONAPIUtil.getErrorObject("apf.universal_directory.deletion.already_in_progress"));
                return JSONAPIUtil.getErrorObject(errorsArray);
            }

            // IS_ENABLED defaults to true. Only enabling an app that has SAML or OAuth SSO
            // configured requires HTTPS in the access URL; disabling skips this check.
            if (request.optBoolean("IS_ENABLED", true) && (APFSAMLHandler.isSSOConfiguredForApp(configID, false) || APFOAuthHandler.isOAuthSSOConfiguredForApp(configID, false)) ) {
                APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
                if (!integrationImpl.isHttpsEnabledInAccessUrl()) {
                    JSONArray errors = new JSONArray();
                    errors.put(JSONAPIUtil.getBaseErrorObject("idm.configuration.application.sso.https_enabled"));
                    resp.put("errors", errors);
                    return resp;
                }
            }
            // A false result from setConfigStatus becomes an error object. On success the
            // refreshed configuration is returned as a resource.
            if (!APFAppConfigurationHandler.setConfigStatus(configID, request.optBoolean("IS_ENABLED", true))) {
                JSONArray errors = new JSONArray();
                errors.put(JSONAPIUtil.getBaseErrorObject("Unable to update the application status"));
                resp.put("errors", errors);
                return resp;
            }
            return JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configID));
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting application configuration status :: ", e);
        }
        return resp;
    }

    /**
     * API to get the assigned Entity details for IDM App configuration
     *
     * @param request
     * @throws Exception
     */
    public static JSONObject getEntityConfigDetails(JSONObject request) throws Exception {
        JSONObject responseData = new JSONObject();
        try {
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // With APP_CONFIG_ID present, DATA_FOR chooses assigned or unassigned entities, and
            // any other value returns the empty object. Without APP_CONFIG_ID, every entity of the
            // selected type is listed.
            if (request.has("APP_CONFIG_ID")) {
                Long configID = request.getLong("APP_CONFIG_ID");
                String dataFor = request.optString("DATA_FOR", null);
                String entitySelected = request.optString("SELECTED_ENTITY", null);
                if (dataFor.equalsIgnoreCase("ASSIGNED_ENTITY")) {
                    responseData = integrationImpl.getInstanceForEntity(entitySelected).getAssignedEntityDetails(configID, request);
                } else if (dataFor.equalsIgnoreCase("UNASSIGNED_ENTITY")) {
                    responseData = integrationImpl.getInstanceForEntity(entitySelected).getUnassignedEntityDetails(configID, request);
                }
            } else {
                responseData = integrationImpl.getInstanceForEntity(request.optString("SELECTED_ENTITY", null)).getAllEntityDetails(request);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting entity configuration details :: ", e);
        }
        return responseData;
    }

    /**
     * API to assign entity for IDM App configuration
     *
     * @param request
     * @throws Exception
     */
    public static JSONObject assignEntitiesToApp(JSONObject request) throws Exception {
        try {
            JSONArray errorsArray = new JSONArray();
            Long configID = request.getJSONObject("data").getLong("id");
            // The handler appends any failures to errorsArray. SELECTED_ENTITY_IDS is required,
            // and ADDITIONAL_ATTRIBUTES may be null.
            APFAppHandler.assignEntitiesToApp(configID, request.optString("SELECTED_ENTITY", null), request.getJSONArray("SELECTED_ENTITY_IDS"), request.optJSONObject("ADDITIONAL_ATTRIBUTES"), errorsArray);
            if (errorsArray.length() > 0) {
                // A generic base error is added only when the handler reported errors without one,
                // so the caller always receives a summary message.
                if (!APFCommonUtil.isBaseErrorObjectSet(errorsArray)) {
                    errorsArray.put(JSONAPIUtil.getBaseErrorObject("Error occurred while assigning user(s) to application."));
                }
                return JSONAPIUtil.getErrorObject(errorsArray);
            } else {
                return JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configID));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while assigning :: ", e);
        }
        return null;
    }

    /**
     * API to unassign entity for IDM App configuration
     *
     * @param request
     * @throws Exception
     */
    public static JSONObject unassignEntitiesToApp(JSONObject request) throws Exception {
        try {
            JSONArray errorsArray = new JSONArray();
            Long configID = request.getJSONObject("data").getLong("id");
            // Mirrors assignEntitiesToApp, minus additional attributes: handler errors get a
            // generic base message when none is set, and success returns the refreshed
            // configuration.
            APFAppHandler.unassignEntitiesToApp(configID, request.optString("SELECTED_ENTITY", null), request.getJSONArray("SELECTED_ENTITY_IDS"), errorsArray);
            if (errorsArray.length() > 0) {
                if (!APFCommonUtil.isBaseErrorObjectSet(errorsArray)) {
                    errorsArray.put(JSONAPIUtil.getBaseErrorObject("Error occurred while unassigning user(s) to application."));
                }
                return JSONAPIUtil.getErrorObject(errorsArray);
            } else {
                return JSONAPIUtil.getResourceObject(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(configID));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while unassigning entities to application :: ", e);
        }
        return null;
    }

    /**
     * API to assign multiple applications for IDM entities
     *
     * @param request
     */
    public static JSONObject assignAppsToEntities(JSONObject request) {
        JSONArray appDetailsArr = new JSONArray();
        try {
            long totalAssignedCount = 0;
            JSONArray errorsArray = new JSONArray();
            // SELECTED_ENTITIES maps each entity type name to an array of ids, and SELECTED_APPS
            // lists configuration ids. Every listed type is assigned to every listed app.
            JSONObject entityMapping = request.getJSONObject("SELECTED_ENTITIES");
            JSONArray applications = request.getJSONArray("SELECTED_APPS");
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            for (int i = 0; i < applications.length(); i++) {
                JSONArray errors = new JSONArray();
                long appConfigID = applications.getLong(i);
                Iterator<String> itr = entityMapping.keys();
                while (itr.hasNext()) {
                    String entityName = itr.next();
                    JSONArray entityIds = entityMapping.getJSONArray(entityName);
                    // Each call gets its own copy of the id array, rebuilt from its text, so
                    // changes the handler might make to it do not carry over to the next app.
                    APFAppHandler.assignEntitiesToApp(appConfigID, entityName, new JSONArray(entityIds.toString()), null, errors);
                    if (errors.length() > 0) {
                        // Failed apps are reported by configuration name, which is looked up from
                        // APFAppConfig only when an error occurred.
                        Row appRow = (Row) DBUtil.getRowFromTable("APFAppConfig", "APP_CONFIG_ID", appConfigID);
                        errorsArray.put(JSONAPIUtil.getErrorObject((String) appRow.get("APP_CONFIG_NAME"), "Error occurred while assigning user(s) to application."));
                    }
                    totalAssignedCount += integrationImpl.getInstanceForEntity(entityName).getAssignedEntityCount(appConfigID);
                }
                // Configuration data is collected for every app, but it is returned only when no
                // app failed; otherwise the per-app errors and a base error are returned.
                appDetailsArr.put(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(appConfigID));
            }
            if (errorsArray.length() > 0) {
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("Assignment operation failed for Application(s)."));
                return JSONAPIUtil.getErrorObject(errorsArray);
            }
            return JSONAPIUtil.getResourceObject(appDetailsArr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while assigning apps to users :: ", e);
        }
        return null;
    }

    /**
     * API to unassign multiple applications for IDM entities
     *
     * @param request
     */
    public static JSONObject unassignAppsToEntities(JSONObject request) {
        JSONArray appDetailsArr = new JSONArray();
        try {
            long totalAssignedCount = 0;
            JSONArray errorsArray = new JSONArray();
            JSONObject entityMapping = request.getJSONObject("SELECTED_ENTITIES");
            JSONArray applications = request.getJSONArray("SELECTED_APPS");
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            for (int i = 0; i < applications.length(); i++) {
                JSONArray errors = new JSONArray();
                long appConfigID = applications.getLong(i);
                Iterator<String> itr = entityMapping.keys();
                while (itr.hasNext()) {
                    String entityName = itr.next();
                    JSONArray entityIds = entityMapping.getJSONArray(entityName);
                    // Mirrors assignAppsToEntities: each entity type's ids are unassigned from
                    // each listed app, with failures reported by configuration name.
                    APFAppHandler.unassignEntitiesToApp(appConfigID, entityName, new JSONArray(entityIds.toString()), errors);
                    if (errors.length() > 0) {
                        Row appRow = (Row) DBUtil.getRowFromTable("APFAppConfig", "APP_CONFIG_ID", appConfigID);
                        errorsArray.put(JSONAPIUtil.getErrorObject((String) appRow.get("APP_CONFIG_NAME"), "Error occurred while unassigning user(s) to application."));
                    }
                    totalAssignedCount += integrationImpl.getInstanceForEntity(entityName).getAssignedEntityCount(appConfigID);
                }
                appDetailsArr.put(APFAppConfigurationHandler.getAppConfigDataAsJSONObject(appConfigID));
            }
            // Any failure replaces the collected configurations with the error list and its base
            // message.
            if (errorsArray.length() > 0) {
                errorsArray.put(JSONAPIUtil.getBaseErrorObject("Unassignment operation failed for Application(s)."));
                return JSONAPIUtil.getErrorObject(errorsArray);
            }
            return JSONAPIUtil.getResourceObject(appDetailsArr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while assigning apps to users :: ", e);
        }
        return null;
    }

    /**
     * To check the entered string is in JSON format or not
     *
     * @param test
     */
    public static boolean isJSONValid(String test) {
        try {
            // Text is valid if it parses as either a JSON object or a JSON array. For example,
            // "[1,2]" fails as an object, parses as an array and gives true, while "abc" fails
            // both and gives false.
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while verifying the JSON string :: ", e);
            return false;
        }
        return true;
    }

    public static JSONObject getAvailableAssignmentModules(JSONObject request) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject attributes = new JSONObject();
            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            JSONArray moduleList = integrationImpl.getAvailableAssignmentModules();
            for (int i = 0; i < moduleList.length(); i++) {
                String entityName = moduleList.getString(i);
                // Module names that do not match an EntityMapping constant are skipped, which
                // avoids the IllegalArgumentException that valueOf would throw. Each match sets
                // its default boolean attribute to true.
                if (EnumUtils.isValidEnum(APFAppHandler.EntityMapping.class, entityName)) {
                    APFAppHandler.EntityMapping enumVal = APFAppHandler.EntityMapping.valueOf(entityName);
                    attributes.put(enumVal.getDefaultBooleanAttribute(), true);
                }
            }
            attributes.put("ASSIGN_POLICY_WHILE_APP_ADDITION", integrationImpl.assignPolicyWhileAppAddition());
            attributes.put("IS_BULK_ASSIGNMENT_SUPPORTED", integrationImpl.isBulkAssignmentSupported());
            // The four-argument call builds the resource with id "current", and the outer call
            // wraps it into the response. On failure an empty object is returned.
            resp = JSONAPIUtil.getResourceObject(JSONAPIUtil.getResourceObject(APFResources.ResourceType.APF_APP_ASSIGMENT_MODULE.getResType(), "current", attributes, null));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while fetching assignment modules :: ", e);
        }
        return resp;
    }

    public static JSONObject getSAMLResponseAttributes(JSONObject request) throws Exception {
        try {
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            String resourceType = APFResources.ResourceType.APF_APP_SSO_CONFIGURATION.getResType();
            // CONFIG_ID and APP_ID default to -1. The reply is a one-element array whose resource
            // id is the app id.
            Long configId = request.optLong("CONFIG_ID", -1);
            Long appId = request.optLong("APP_ID", -1);
            JSONObject data = new JSONObject();
            JSONObject samlRespAttrObj = new JSONObject();
            samlRespAttrObj.put("SELECTED_RESPONSE_ATTRIBUTES", APFSAMLHandler.getSAMLResponseAttributes(configId, appId));
            samlRespAttrObj.put("DIRECTORY_SAML_RESPONSE_ATTRIBUTES_LIST", apfApplicationImpl.getDirectoryUserAttributes());
            samlRespAttrObj.put("APP_ID", appId);
            data.put("type", resourceType);
            data.put("id", appId);
            data.put("attributes", samlRespAttrObj);
            return JSONAPIUtil.getResourceObject(new JSONArray().put(data));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return new JSONObject();
    }

    /**
     * Builds the same single-resource shape as getSAMLResponseAttributes for OAuth claims, but
     * with no try block, so any exception reaches the caller.
     */
    public static JSONObject getOAuthAdvSettings(JSONObject request) throws Exception {
        String resourceType = APFResources.ResourceType.APF_APP_OAUTH_CONFIGURATION.getResType();
        APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
        Long configId = request.optLong("CONFIG_ID", -1);
        Long appId = request.optLong("APP_ID", -1);
        JSONArray data = new JSONArray();
        JSONObject oauthModelData = new JSONObject();
        oauthModelData.put("type", resourceType);
        oauthModelData.put("id", appId);
        JSONObject eachDirOAuthConf = new JSONObject();
        eachDirOAuthConf.put("CLAIM_ATTRIBUTES", APFOAuthHandler.getOAuthClaimAttributes(configId));
        eachDirOAuthConf.put("DIRECTORY_ATTRIBUTES_LIST", apfApplicationImpl.getDirectoryUserAttributes());
        eachDirOAuthConf.put("APP_ID", appId);
        oauthModelData.put("attributes", eachDirOAuthConf);
        data.put(oauthModelData);
        return JSONAPIUtil.getResourceObject(data);
    }

    public static JSONObject updateSAMLResponseAttributes(JSONObject request) throws Exception {
        try {
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            // CONFIG_ID is required; without it, the catch returns an error object. A request
            // without SELECTED_RESPONSE_ATTRIBUTES changes nothing and returns null.
            Long appConfigId = attributes.getLong("CONFIG_ID");
            if (attributes.has("SELECTED_RESPONSE_ATTRIBUTES")) {
                // Existing mappings are flushed before the new list is written; if writing fails
                // after the flush, the config is left without mappings. The result is null on
                // success and an error object on failure.
                JSONArray selAttributeList = attributes.getJSONArray("SELECTED_RESPONSE_ATTRIBUTES");
                APFSAMLHandler.flushMappedSamlResponseAttribDetails(appConfigId);
                APFSAMLHandler.setSAMLResponseAttribute(appConfigId, selAttributeList);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
            JSONArray errorsArray = new JSONArray();
            errorsArray.put(JSONAPIUtil.getErrorObject("Error occurred while updating SAML response attributes."));
            return JSONAPIUtil.getErrorObject(errorsArray);
        }
        return null;
    }

    public static JSONObject updateOAuthAdvSettings(JSONObject request) throws Exception {
        try {
            JSONObject data = request.getJSONObject("data");
            JSONObject attributes = data.getJSONObject("attributes");
            Long configId = attributes.getLong("CONFIG_ID");
            if (attributes.has("CLAIM_ATTRIBUTES")) {
                // Stored claim mappings are cleared and then rewritten with CLAIM_ATTRIBUTES. The
                // method returns null whether or not it succeeds; only JSONException is caught and
                // logged, and other exceptions propagate.
                APFOAuthHandler.flushMappedClaimAttribDetails(configId);
                JSONArray selAttributeList = attributes.getJSONArray("CLAIM_ATTRIBUTES");
                APFOAuthHandler.setOAuthClaimAttribute(configId, selAttributeList);
            }
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return null;
    }

    /**
     * API to get application templates
     *
     * @param request
     */
    public static JSONObject getAMApplicationsTemplates(JSONObject request) {
        try {
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // Template lookup is left entirely to the implementation; its result is returned
            // unwrapped, or null is returned on failure.
            return apfApplicationImpl.getApplicationsTemplates(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting selected application templates :: ", e);
        }
        return null;
    }

    /**
     * API to get the configured applications for Access Management
     *
     * @param request
     */
    public static JSONObject getAMConfiguredApplications(JSONObject request) {
        JSONArray response = new JSONArray();
        try {
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // Unlike the templates call, the implementation's array of provisioned apps is wrapped
            // as a resource object here.
            response = apfApplicationImpl.getAMProvisionedApps();
            return JSONAPIUtil.getResourceObject(response);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting configured application for provisioning: ", e);
        }
        return null;
    }

    public static JSONObject initiateAccessMgmtTask(JSONObject request) {
        try {
            APFIntegrationInterface apfApplicationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // The whole request goes to the implementation, whose result is returned as-is; an
            // exception is logged and yields null.
            return apfApplicationImpl.initiateAccessMgmtTask(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting configured application for provisioning: ", e);
        }
        return null;
    }
}
