/*
 * Drives the setup of an Azure AD directory connection: it builds the admin consent URL with a
 * state and redirect URI, registers or validates a tenant application through the action engine,
 * and then adds or updates the directory record. Each directory action in this class runs through
 * executeAction, which wraps an APFActionInput in an action bean, records and runs it, and returns
 * an APFActionResult whose status and result the callers inspect. Redirect URIs, scope and role
 * lists and setup stages come from a JSON file loaded once into the static configProps and reused
 * until resetConfigProps clears it. Per-flow details are kept in a shared cache keyed by the state
 * value. Credentials are turned into JSON before they are stored and back into credential objects
 * when read. Failures are mostly logged and turned into null, an error object or an error message
 * key rather than thrown.
 */
package com.calvodex.wsmfw.apf.directory.server.azure;

import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.sso.oauth.OAuthState;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.action.APFActionBean;
import com.calvodex.wsmfw.apf.acf.action.execution.APFActionEngineUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppConfigurationHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.util.JSONUtil;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAzureConfigurationHandler
{

    private static final Logger LOGGER = Logger.getLogger(APFAzureConfigurationHandler.class.getName());
    /**
     * Equals 86400 (24 * 60 * 60) and is passed as the cache timeout for every instance-details
     * entry written by putInstanceDetails.
     */
    private static final Long CACHE_DEFAULT_TIMEOUT = 24 * 60 * 60L;
    /**
     * The flow's state value is appended to this prefix, so each configuration flow gets its own
     * cache entry.
     */
    private static final String AAD_CONFIG_CACHE_KEY_PREFIX = "APF_AAD_CONFIG_";
    /**
     * Path of the page that getTargetUri points to, with state and an optional stage as query
     * parameters.
     */
    private static final String APF_AAD_CONFIG_JSP_PATH = "/azure-config-process";
    /**
     * Appended to a base URL to form this flow's redirect URI, both in getRedirectUri and in
     * processStateAndRedirectUri.
     */
    private static final String APF_AAD_CONFIG_SERVLET_PATH = "/configure-azure-ad";

    /**
     * Parsed configuration, loaded lazily by getConfigProps. Null means it is not loaded yet, so
     * the next read parses the file again.
     */
    private static JSONObject configProps = null;

    private static void initConfigProps() throws Exception
    {
        // The file is resolved under the server.home system property, in
        // conf/adsf/appfw/directory/azure. If that property is unset, the path starts with the
        // text "null".
        String filePath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "adsf" + File.separator + "appfw" + File.separator + "directory" + File.separator + "azure" + File.separator + "AADConfiguration.json";
        configProps = JSONUtil.parseJSON(filePath);
    }

    public static void resetConfigProps()
    {
        // Clears the cached configuration so that the next getConfigProps call rereads the file.
        configProps = null;
    }

    public static JSONObject getConfigProps() throws Exception
    {
        // Loads on first use and then returns the same object to every caller, so a change one
        // caller makes to it is seen by all others until a reset.
        if (configProps == null)
        {
            initConfigProps();
        }

        return configProps;
    }

    public static int getConfigurationActionIndex(String action) throws Exception
    {
        // The configuration must hold a "stages" array, otherwise getJSONArray throws.
        JSONArray stages = getConfigProps().getJSONArray("stages");
        for (int i = 0; i < stages.length(); i++)
        {
            JSONObject stage = stages.getJSONObject(i);
            // Matching ignores case on each stage's STAGE value. A stage without STAGE gives null
            // here and never matches, and the action itself must not be null. Example: action
            // "consent" matches STAGE "CONSENT" at index 1 and returns 1; when nothing matches, -1
            // is returned.
            if (action.equalsIgnoreCase(stage.optString("STAGE", null)))
            {
                return i;
            }
        }

        return -1;
    }

    public static String getRedirectUri() throws Exception
    {
        String productAccessUrl = APFCredentialUtil.getProductAccessUrl();
        // Without a product access URL there is no fixed redirect URI, so null is returned and
        // callers must handle it.
        if (productAccessUrl != null)
        {
            return APFCredentialUtil.getProductAccessUrl() + APF_AAD_CONFIG_SERVLET_PATH;
        }

        return null;
    }

    public static String getCurrentUri(HttpServletRequest request)
    {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }

    public static String getTargetUri(Integer stage, String state)
    {
        // Example: stage 2 and state "abc" give "/azure-config-process?state=abc&stage=2"; a null
        // stage leaves out the stage parameter.
        String targetUrl = APF_AAD_CONFIG_JSP_PATH + "?state=" + state;
        if (stage != null)
        {
            targetUrl += "&stage=" + stage;
        }
        return targetUrl;
    }

    public static JSONObject getInstanceDetails(String state)
    {
        try {
            // Entries are stored as JSON text, so the value is parsed back into a JSONObject here.
            Object instanceValue = CacheHandler.get(AAD_CONFIG_CACHE_KEY_PREFIX + state, true, true);
            if (instanceValue != null)
            {
                JSONObject instanceDetails = new JSONObject(instanceValue.toString());
                // Reverses putInstanceDetails: the stored credential JSON is taken out and rebuilt
                // into a BaseCredential under CREDENTIAL_OBJECT, so callers get a credential
                // object rather than its JSON.
                if (instanceDetails.has("CREDENTIAL_JSON"))
                {
                    BaseCredential credential = CredentialHandler.getCustomCredential((JSONObject) instanceDetails.remove("CREDENTIAL_JSON"));
                    instanceDetails.put("CREDENTIAL_OBJECT", credential);
                }

                return instanceDetails;
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while getting instance details", e);
        }

        // A missing entry or any read or parse error gives an empty object instead of null, so
        // callers can query the result without a null check.
        return new JSONObject();
    }

    public static void putInstanceDetails(String state, JSONObject instanceDetails)
    {
        // The credential object cannot be stored as text, so it is swapped for its JSON form
        // before serializing. This changes the caller's object: CREDENTIAL_OBJECT is removed from
        // it and CREDENTIAL_JSON is added.
        if (instanceDetails.has("CREDENTIAL_OBJECT"))
        {
            BaseCredential credential = (BaseCredential) instanceDetails.remove("CREDENTIAL_OBJECT");
            instanceDetails.put("CREDENTIAL_JSON", credential.credentialObject(false));
        }

        // Written with CACHE_DEFAULT_TIMEOUT under the same prefixed key that getInstanceDetails
        // reads.
        CacheHandler.put(AAD_CONFIG_CACHE_KEY_PREFIX + state, instanceDetails.toString(), CACHE_DEFAULT_TIMEOUT, true, true);
    }

    public static void removeInstanceDetails(String state)
    {
        // Uses the same prefixed key as the get and put methods.
        CacheHandler.removeCache(AAD_CONFIG_CACHE_KEY_PREFIX + state, true, true);
    }

    public static void processStateAndRedirectUri(HttpServletRequest request, String uuid, JSONObject details) throws Exception
    {
        String currentURI = getCurrentUri(request);
        String productAccessUrl = APFCredentialUtil.getProductAccessUrl();

        String redirectURI = currentURI + APF_AAD_CONFIG_SERVLET_PATH;
        String state;

        // When no access URL is set, or the request arrived on another base URL, the uuid and the
        // local redirect URI are packed into an encrypted OAuthState. The first configured
        // redirect_uri entry then replaces the local redirect URI.
        if (productAccessUrl == null || !productAccessUrl.equalsIgnoreCase(currentURI))
        {
            LOGGER.log(Level.FINE, "The current url [{0}] is not as same as access url", currentURI);
            OAuthState oauthState = new OAuthState(uuid, redirectURI);
            state = oauthState.toEncryptedState();
            redirectURI = getConfigProps().getJSONArray("redirect_uri").getString(0);
        }
        else
        {
            // When the request base equals the access URL, ignoring case, the plain uuid is the
            // state and REDIRECT_URI stays as that base plus the servlet path.
            state = uuid;
        }

        // Results go into the caller's details object under REDIRECT_URI and STATE;
        // getAdminConsentUrl reads them from there.
        details.put("REDIRECT_URI", redirectURI);
        details.put("STATE", state);
    }

    public static APFActionResult executeAction(APFActionInput actionInput) throws Exception
    {
        // The result is created first and handed to the action bean, which fills it while
        // executeProcess runs; this same object is returned.
        APFActionResult actionResult = new APFActionResult(null, actionInput.getAppEntityActionId());
        APFActionBean action = new APFActionBean(actionInput.getAppActionExecutionId(), actionInput, actionResult).build();

        try
        {
            // Recording the execution entry is best effort; the action still runs if recording
            // fails.
            APFActionEngineUtil.addActionExecutionEntryWithoutQueue(action);
        }
        catch (Exception ignored)
        {
            // Failure to record the execution entry is ignored
        }

        try
        {
            action.executeProcess();
            // Status 3 is recorded when the result reports success and status 4 when it reports
            // failure.
            updateActionExecutionStatus(action.getExecutableActionId(), actionResult.getResultStatus() ? 3 : 4);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred in executeProcess", e);
            // An exception from executeProcess is logged, recorded as status 6 and not rethrown.
            // Callers then get the result object in whatever state executeProcess left it.
            updateActionExecutionStatus(action.getExecutableActionId(), 6);
        }

        return actionResult;
    }

    public static JSONObject handleActionResultFailure(String message, Object result)
    {
        // Logs at SEVERE by default.
        return handleActionResultFailure(message, Level.SEVERE, result);
    }

    public static JSONObject handleActionResultFailure(String message, Level logLevel, Object result)
    {
        // An Exception result is always logged at SEVERE, whatever logLevel says, and yields null.
        if (result instanceof Exception)
        {
            LOGGER.log(Level.SEVERE, message, (Exception) result);
            return null;
        }

        // Any other result must be a JSONObject with string "code" and "message" entries,
        // otherwise the cast or getString throws. The same object is returned so that callers can
        // pass the error on, as createApplication does.
        JSONObject error = (JSONObject) result;
        LOGGER.log(logLevel, "{0} :: Error Code - {1}, Error Message - {2}", new Object[]{message, error.getString("code"), error.getString("message")});
        return error;
    }

    public static void updateActionExecutionStatus(Long executableActionId, int executionStatus)
    {
        try
        {
            // Failures are logged and swallowed, so status bookkeeping never interrupts the action
            // that was run.
            APFActionEngineUtil.updateActionExecutionStatus(executableActionId, executionStatus);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while updating action execution status", e);
        }
    }

    public static String getAdminConsentUrl(HttpServletRequest request, Long appId, Long environmentId, String tenantName, String clientId, String uuid) throws Exception
    {
        // Resolves the app's CONSENT_URL template for the environment, with TENANT_NAME filled
        // into the base URL.
        APFAPIURLBean urlBuilder = new APFAPIURLBean(appId, "CONSENT_URL", null, environmentId).build();

        JSONObject urlValues = new JSONObject();
        urlValues.put("TENANT_NAME", tenantName);
        urlBuilder.processBaseURL(urlValues);

        JSONObject details = new JSONObject();
        // The state and redirect URI depend on whether the request came through the configured
        // access URL, as decided in processStateAndRedirectUri.
        processStateAndRedirectUri(request, uuid, details);

        HashMap<Object, Object> paramValues = new HashMap<>();
        paramValues.put("CLIENT_ID", clientId);
        paramValues.put("REDIRECT_URI", details.getString("REDIRECT_URI"));
        paramValues.put("STATE", details.getString("STATE"));

        APFAPIBean apiBuilder = new APFAPIBean(urlBuilder, paramValues);

        // The API bean maps CLIENT_ID, REDIRECT_URI and STATE into query parameters, which are
        // appended to the absolute consent URL.
        return HttpUtil.constructUrl(urlBuilder.getAbsoluteURL(), apiBuilder.getQueryParams());
    }

    public static JSONObject getOrganizationDetails(Long appId, Long environmentId, BaseCredential credential) throws Exception
    {
        JSONObject orgDetails = new JSONObject();
        APFActionInput actionInput = new APFActionInput(appId, environmentId, ApplicationConstants.APFEntityType.ORGANIZATION.getEntityTypeName(), "FETCH_OBJECTS", credential).build();
        // On success the result is an array whose first element is the organization object.
        APFActionResult actionResult = executeAction(actionInput);

        if (actionResult.getResultStatus())
        {
            orgDetails = (JSONObject) ((JSONArray) actionResult.getResult()).get(0);
            JSONArray domains = orgDetails.getJSONArray("verifiedDomains");
            // TENANT_ID is copied from the organization's "id" so that later steps can read it
            // under a fixed key.
            orgDetails.put("TENANT_ID", orgDetails.optString("id"));

            for (int i = 0; i < domains.length(); i++)
            {
                JSONObject domain = domains.getJSONObject(i);

                // The first verified domain marked isInitial gives TENANT_NAME and ends the
                // search; a domain without isInitial makes getBoolean throw. If no domain is
                // initial, the object is returned without TENANT_NAME, which
                // checkAndAddOrUpdateDirectory reports as a tenant details error.
                if (domain.getBoolean("isInitial"))
                {
                    orgDetails.put("TENANT_NAME", domain.optString("name", null));
                    return orgDetails;
                }
            }
        }
        else
        {
            // On failure the error is only logged, and an empty object is returned.
            handleActionResultFailure("Error while fetching organization details", actionResult.getResult());
        }

        return orgDetails;
    }

    public static boolean isGlobalAdmin(Long appId, Long environmentId, BaseCredential credential) throws Exception
    {
        APFActionInput actionInput = new APFActionInput(appId, environmentId, ApplicationConstants.APFEntityType.USER.getEntityTypeName(), "FETCH_OBJECT", credential).build();
        APFActionResult actionResult = executeAction(actionInput);

        if (actionResult.getResultStatus())
        {
            // Each entry of the fetched user data is checked, and only directory role entries
            // count.
            JSONArray groupRole = (JSONArray) actionResult.getResult();
            for (int i = 0; i < groupRole.length(); i++)
            {
                JSONObject value = groupRole.getJSONObject(i);
                if (value.optString("odata.type").equalsIgnoreCase("#microsoft.graph.directoryRole"))
                {
                    // A role matches by either of two display names or by the fixed role template
                    // id. The first match returns true; otherwise the result is false, also when
                    // the fetch fails.
                    if (value.optString("displayName").equalsIgnoreCase("Company Administrator") || value.optString("displayName").equalsIgnoreCase("Global Administrator") || value.optString("roleTemplateId").equalsIgnoreCase("62e90394-69f5-4237-9190-012177145e10"))
                    {
                        return true;
                    }
                }
            }
        }
        else
        {
            handleActionResultFailure("Error while fetching logged in user details", actionResult.getResult());
        }

        return false;
    }

    public static JSONObject registerApp(Long appId, String environment, Long environmentId, BaseCredential credential) throws Exception
    {
        // A returned object with a "code" entry is the error object from
        // handleActionResultFailure, and null means the failure was an exception. In both cases
        // nothing else is created.
        JSONObject newApp = createApplication(appId, environment, environmentId, credential);

        if (newApp != null && !newApp.has("code"))
        {
            // Steps run in order: first the service principal from the new app's appId, then a
            // client secret. The secret step throws if no secret comes back, and that exception
            // leaves this method after the application has been created.
            JSONObject servicePrincipal = createServicePrincipal(appId, environmentId, credential, newApp.optString("appId", null));
            updatePasswordCredentials(appId, environmentId, credential, newApp);

            // A failed service principal creation leaves servicePrincipal null here, in which case
            // no role is assigned.
            if (servicePrincipal != null)
            {
                String odataId = "https://graph.microsoft.com/beta/servicePrincipals/" + servicePrincipal.optString("id", null);
                // Roles listed under app_role_templates are activated and assigned to the service
                // principal through its Graph reference. The assigned role names are stored under
                // directoryRoles; a null result leaves that key absent, because org.json put
                // removes a key given null.
                newApp.put("directoryRoles", updateRolesByTemplates(appId, environmentId, credential, odataId, getConfigProps().optJSONArray("app_role_templates")));
            }
        }

        return newApp;
    }

    public static JSONObject getApplicationDetails(Long appId, Long environmentId, BaseCredential credential, String clientId) throws Exception
    {
        JSONObject appDetails = null;

        HashMap<Object, Object> paramValues = new HashMap<>();
        paramValues.put("APPLICATION_ID", clientId);

        // The client id is passed as the APPLICATION_ID parameter of a FETCH_OBJECT request.
        APFActionInput actionInput = new APFActionInput(appId, environmentId, ApplicationConstants.APFEntityType.APPLICATION.getEntityTypeName(), "FETCH_OBJECT", credential);
        actionInput.setParamValues(paramValues);
        actionInput.build();

        APFActionResult actionResult = executeAction(actionInput);

        if (actionResult.getResultStatus())
        {
            JSONObject appDetailsResult = ((JSONArray) actionResult.getResult()).getJSONObject(0);
            // The first result element is expected to wrap matches in a "value" array, and its
            // first entry is taken. A missing "value" throws, and an empty one makes
            // getJSONObject(0) throw.
            if (appDetailsResult.has("value"))
            {
                appDetails = appDetailsResult.getJSONArray("value").getJSONObject(0);
            }
            else
            {
                throw new Exception("Application details not found");
            }
        }
        else
        {
            // On failure the error is logged and null is returned, which validateAzureApp turns
            // into the app_details error key.
            handleActionResultFailure("Error while fetching Azure AD application details", actionResult.getResult());
        }

        return appDetails;
    }

    public static JSONObject createApplication(Long appId, String environment, Long environmentId, BaseCredential credential) throws Exception
    {
        JSONObject appDetails = null;
        // The suffix is nextInt(Integer.MAX_VALUE - 1000) + 1000, so it lies between 1000 and
        // Integer.MAX_VALUE - 1. A draw of 0 gives the product name followed by "-1000".
        String appName = CommonUtil.getProductName() + "-" + ((new SecureRandom()).nextInt(Integer.MAX_VALUE - 1000) + 1000);

        // The environment must exist under app_scope_and_roles with an ms_graph array, or
        // getJSONObject throws.
        JSONArray requiredResources = new JSONArray(getConfigProps().getJSONObject("app_scope_and_roles").getJSONObject(environment).getJSONArray("ms_graph"));
        boolean isExoSupported = false;
        // Exchange Online resources are requested only if the environment lists them and the
        // tenant's licenses show Exchange support.
        if (getConfigProps().getJSONObject("app_scope_and_roles").getJSONObject(environment).has("exchange_online"))
        {
            isExoSupported = hasExoSupport(appId, environmentId, credential);
            if (isExoSupported) {
                requiredResources.putAll(getConfigProps().getJSONObject("app_scope_and_roles").getJSONObject(environment).getJSONArray("exchange_online"));
            }
        }

        HashMap<Object, Object> properties = new HashMap<>();
        properties.put("DISPLAY_NAME", appName);
        // The reply URLs registered here are the same list that checkAppReplyURIs later expects.
        properties.put("WEB", getReplyURLs());
        properties.put("REQUIRED_RESOURCE_ACCESS", requiredResources);

        APFActionInput actionInput = new APFActionInput(appId, environmentId, ApplicationConstants.APFEntityType.APPLICATION.getEntityTypeName(), "CREATE_OBJECT", credential);
        actionInput.setProperties(properties);
        actionInput.build();

        APFActionResult actionResult = executeAction(actionInput);
        if (actionResult.getResultStatus())
        {
            appDetails = ((JSONArray) actionResult.getResult()).getJSONObject(0);
            // IS_EXO_SUPPORTED records whether Exchange resources were added, for later steps.
            appDetails.put("IS_EXO_SUPPORTED", isExoSupported);
        }
        else
        {
            // A JSON error is returned in place of the app details; an exception result gives
            // null.
            JSONObject error = handleActionResultFailure("Error while creating Azure AD application", actionResult.getResult());
            if (error != null)
            {
                return error;
            }
        }

        return appDetails;
    }

    private static JSONArray getReplyURLs() throws Exception
    {
        // Starts from the configured redirect_uri entries.
        JSONArray replyUrls = new JSONArray(getConfigProps().optJSONArray("redirect_uri"));

        // With an access URL set, this flow's redirect URI and the credential module's redirect
        // URI are added as further reply URLs.
        if (APFCredentialUtil.getProductAccessUrl() != null)
        {
            replyUrls.put(getRedirectUri());
            replyUrls.put(APFCredentialModuleHandler.getRedirectUri());
        }

        return replyUrls;
    }

    private static void updatePasswordCredentials(Long appId, Long environmentId, BaseCredential credential, JSONObject appDetails) throws Exception
    {
        JSONObject passwordCredentials = new JSONObject();

        HashMap<Object, Object> urlValues = new HashMap<>();
        // The update is addressed by the application's object "id", not by its appId.
        urlValues.put("OBJECT_ID", appDetails.get("id"));

        HashMap<Object, Object> properties = new HashMap<>();
        // The fixed timestamp is sent as the PASSWORD_CREDENTIAL property of the request.
        properties.put("PASSWORD_CREDENTIAL", "2099-12-30T18:30:00.000Z");

        APFActionInput actionInput = new APFActionInput(appId, environmentId, ApplicationConstants.APFEntityType.APPLICATION.getEntityTypeName(), "UPDATE_OBJECT_ADDITIONAL_INFO", credential);
        actionInput.setURLValues(urlValues);
        actionInput.setProperties(properties);
        actionInput.build();

        APFActionResult actionResult = executeAction(actionInput);

        if (actionResult.getResultStatus())
        {
            passwordCredentials = ((JSONArray) actionResult.getResult()).getJSONObject(0);
        }
        else
        {
            handleActionResultFailure("Error while updating password credentials", actionResult.getResult());
        }

        // A generated secret is copied into appDetails as APPLICATION_SECRET. A failed request
        // leaves passwordCredentials empty, so it also ends in the exception here.
        if (passwordCredentials.has("secretText"))
        {
            appDetails.put("APPLICATION_SECRET", passwordCredentials.getString("secretText"));
        }
        else
        {
            throw new Exception("Password could not be generated");
        }
    }

    public static boolean hasExoSupport(Long appId, Long environmentId, BaseCredential credential) throws Exception
    {
        APFActionInput actionInput = new APFActionInput(appId, environmentId, ApplicationConstants.APFEntityType.LICENSE.getEntityTypeName(), "FETCH_OBJECT", credential).build();
        APFActionResult actionResult = executeAction(actionInput);

        if (actionResult.getResultStatus())
        {
            String licenseData = actionResult.getResult().toString();
            // The whole result is turned into text and searched for "EXCHANGE_", so any license
            // entry containing that text counts.
            return licenseData.contains("EXCHANGE_");
        }
        else
        {
            // Failures are logged and treated as no Exchange support.
            Object result = actionResult.getResult();
            if (result instanceof Exception)
            {
                LOGGER.log(Level.SEVERE, "Error while fetching license details", (Exception) result);
            }
            else
            {
                LOGGER.log(Level.SEVERE, "Error while fetching license details :: Error Message - {0}", result);
            }
        }

        return false;
    }

    private static JSONObject createServicePrincipal(Long appId, Long environmentId, BaseCredential credential, String applicationId) throws Exception
    {
        JSONObject principal = null;

        HashMap<Object, Object> properties = new HashMap<>();
        // The new application's appId ties the service principal to that application.
        properties.put("APP_ID", applicationId);

        APFActionInput actionInput = new APFActionInput(appId, environmentId, ApplicationConstants.APFEntityType.SERVICE_PRINCIPAL.getEntityTypeName(), "CREATE_OBJECT", credential);
        actionInput.setProperties(properties);
        actionInput.build();

        APFActionResult actionResult = executeAction(actionInput);
        if (actionResult.getResultStatus())
        {
            principal = ((JSONArray) actionResult.getResult()).getJSONObject(0);
        }
        else
        {
            handleActionResultFailure("Error while creating service principal", actionResult.getResult());
        }

        // Null when creation failed; registerApp then skips role assignment.
        return principal;
    }

    public static JSONArray getDirectoryRoles(Long appId, Long environmentId, BaseCredential credential) throws Exception
    {
        APFActionInput actionInput = new APFActionInput(appId, environmentId, ApplicationConstants.APFEntityType.DIRECTORY_ROLE.getEntityTypeName(), "FETCH_OBJECT", credential).build();
        APFActionResult actionResult = executeAction(actionInput);

        if (actionResult.getResultStatus())
        {
            // On failure null is returned after logging, and updateRolesByTemplates stops on null.
            return (JSONArray) actionResult.getResult();
        }
        else
        {
            Object result = actionResult.getResult();
            if (result instanceof Exception)
            {
                LOGGER.log(Level.SEVERE, "Error while fetching directory roles", (Exception) result);
            }
            else
            {
                LOGGER.log(Level.SEVERE, "Error while fetching directory roles :: Error Message - {0}", result);
            }
        }

        return null;
    }

    private static void activateDirectoryRoles(Long appId, Long environmentId, BaseCredential credential, JSONArray roleTemplates) throws Exception
    {
        // Each template is activated in turn, and the failure of one does not stop the others.
        for (int i = 0; i < roleTemplates.length(); i++)
        {
            activateDirectoryRole(appId, environmentId, credential, roleTemplates.optString(i, null));
        }
    }

    private static void activateDirectoryRole(Long appId, Long environmentId, BaseCredential credential, String roleTemplateId) throws Exception
    {
        HashMap<Object, Object> properties = new HashMap<>();
        properties.put("ROLE_TEMPLATE_ID", roleTemplateId);

        APFActionInput actionInput = new APFActionInput(appId, environmentId, ApplicationConstants.APFEntityType.DIRECTORY_ROLE.getEntityTypeName(), "CREATE_OBJECT", credential);
        actionInput.setProperties(properties);
        actionInput.build();

        APFActionResult actionResult = executeAction(actionInput);
        if (!actionResult.getResultStatus())
        {
            // A failed activation is logged, at INFO for error objects, and does not throw, so the
            // loop continues.
            handleActionResultFailure("Error while activating directory role", Level.INFO, actionResult.getResult());
        }
    }

    public static JSONArray addObjectToDirectoryRoles(Long appId, Long environmentId, BaseCredential credential, ArrayList<JSONObject> roles, String odataId) throws Exception
    {
        JSONArray assignedRoles = null;

        // The URL and property maps are shared by all iterations. Only ROLE_ID is overwritten for
        // each role, while ODATA_ID stays fixed.
        HashMap<Object, Object> urlValues = new HashMap<>();

        HashMap<Object, Object> properties = new HashMap<>();
        properties.put("ODATA_ID", odataId);

        for (JSONObject role : roles)
        {
            urlValues.put("ROLE_ID", role.optString("id", null));

            APFActionInput actionInput = new APFActionInput(appId, environmentId, ApplicationConstants.APFEntityType.DIRECTORY_ROLE.getEntityTypeName(), "UPDATE_OBJECT", credential);
            actionInput.setURLValues(urlValues);
            actionInput.setProperties(properties);
            actionInput.build();

            APFActionResult actionResult = executeAction(actionInput);
            if (actionResult.getResultStatus())
            {
                // The array is created on the first success, so null means that no role was
                // assigned.
                if (assignedRoles == null)
                {
                    assignedRoles = new JSONArray();
                }

                // The display names of the assigned roles are collected, not their ids.
                assignedRoles.put(role.optString("displayName", null));
                LOGGER.log(Level.INFO, "Role Id {0} added", role.opt("displayName"));
            }
            else
            {
                LOGGER.log(Level.INFO, "Role Id {0} not added", role.opt("displayName"));
                // A failed assignment is logged, and the loop moves on to the next role.
                handleActionResultFailure("Error while updating directory role", actionResult.getResult());
            }
        }

        return assignedRoles;
    }

    /**
     * Templates are activated before the roles are listed, so a role activated by this call is
     * included in that list and can be assigned here. Any exception is logged and gives null.
     */
    public static JSONArray updateRolesByTemplates(Long appId, Long environmentId, BaseCredential credential, String odataId, JSONArray roleTemplates)
    {
        try
        {
            if (roleTemplates == null)
            {
                return null;
            }

            activateDirectoryRoles(appId, environmentId, credential, roleTemplates);
            JSONArray roles = getDirectoryRoles(appId, environmentId, credential);

            if (roles == null)
            {
                return null;
            }

            // Template ids go into a set for lookup, so duplicates in the configuration collapse.
            HashSet<String> accRoleTemplates = new HashSet<>();
            for (int i = 0; i < roleTemplates.length(); i++)
            {
                accRoleTemplates.add(roleTemplates.optString(i, null));
            }

            ArrayList<JSONObject> appRoles = new ArrayList<>();

            for (int i = 0; i < roles.length(); i++)
            {
                JSONObject role = roles.getJSONObject(i);
                String templateId = role.optString("roleTemplateId", null);
                // Only active roles whose roleTemplateId is one of the requested templates are
                // kept. Example: templates [T1, T2] with active roles of templates T1 and T3 keep
                // only the T1 role.
                if (accRoleTemplates.contains(templateId))
                {
                    appRoles.add(role);
                }
            }

            // No matching active role means nothing to assign, so null is returned without any
            // update call.
            if (appRoles.isEmpty())
            {
                return null;
            }

            return addObjectToDirectoryRoles(appId, environmentId, credential, appRoles, odataId);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while updating Roles By Templates :: " + e.getMessage(), e);
        }

        return null;
    }

    public static JSONObject checkAndAddOrUpdateDirectory(JSONObject directoryDetails, boolean isUpdate)
    {
        JSONObject status = new JSONObject();
        APFDirectoryHandler.onInit(directoryDetails);

        Long appId = directoryDetails.optLong("APP_ID");
        String tenantName = directoryDetails.optString("TENANT_NAME");
        // APPLICATION_ID and APPLICATION_SECRET are required, as is APP_CONFIG_ID on update. They
        // are read outside the try block, so a missing key throws out of this method instead of
        // giving a status. ENVIRONMENT defaults to "azureCloud".
        String clientId = directoryDetails.getString("APPLICATION_ID");
        String appSecret = directoryDetails.getString("APPLICATION_SECRET");
        String environment = directoryDetails.optString("ENVIRONMENT", "azureCloud");
        boolean skipPermissionCheck = directoryDetails.optBoolean("SKIP_PERMISSION_CHECK", false);

        Long appConfigId = null;
        Long environmentId = null;
        if (isUpdate)
        {
            appConfigId = directoryDetails.getLong("APP_CONFIG_ID");
            // On update the environment id comes from the stored app config's ENVIRONMENT_ID,
            // which must be present because toString is called on it.
            environmentId = Long.parseLong(APFAppConfigurationHandler.getAppConfigParam(appConfigId, "ENVIRONMENT_ID").toString());

            // Tenant name is taken from the existing app config
            tenantName = APFDirectoryHandler.getAppConfigNameUsingAppConfigId(appConfigId);
        }
        else
        {
            // Environment id is resolved from the environment name
            environmentId = APFAppHandler.getAppEnvironmentId(environment);
        }

        try
        {
            // A temporary credential is built from the given client id and secret and the tenant
            // name; null gives the invalid_credential message.
            BaseCredential credential = APFAzureDirectoryHandler.getTempCredential(appId, environmentId, clientId, appSecret, tenantName);
            if (credential != null)
            {

                JSONObject appDetails = validateAzureApp(appId, environmentId, credential, clientId, skipPermissionCheck);

                if (!appDetails.has("ERROR"))
                {
                    JSONObject tenantDetails = getOrganizationDetails(appId, environmentId, credential);
                    // The tenant name is read again from the organization data and replaces the
                    // earlier value used for the credential.
                    tenantName = tenantDetails.optString("TENANT_NAME", null);
                    if (tenantName == null)
                    {
                        constructStatusMessage(false, "apf.universal_directory.azure.configuration.error.tenant_details", status);
                    }
                    else if (APFAppHandler.isAppConfigNameExists(tenantName, null) && !isUpdate)
                    {
                        // A new directory is refused when an app config with this tenant name
                        // already exists; on update the check is skipped.
                        constructStatusMessage(false, "apf.universal_directory.azure.configuration.error.duplicate_tenant", status);
                    }
                    else
                    {
                        // The secret given in the input is kept with the app details, together
                        // with a SUCCESS consent status.
                        appDetails.put("APPLICATION_SECRET", appSecret);
                        appDetails.put("CONSENT_STATUS", "SUCCESS");

                        JSONObject configDetails = new JSONObject();
                        configDetails.put("APP_DETAILS", appDetails);
                        configDetails.put("ENVIRONMENT", environment);
                        configDetails.put("TENANT_DETAILS", tenantDetails);
                        configDetails.put("DISPLAY_NAME", directoryDetails.optString("DISPLAY_NAME", null));
                        // From here the status object is the config details itself, so isSuccess
                        // and message are added next to APP_DETAILS, ENVIRONMENT, TENANT_DETAILS
                        // and DISPLAY_NAME.
                        status = configDetails;

                        if (isUpdate)
                        {
                            boolean isSuccess = APFAzureDirectoryHandler.updateDirectory(appConfigId, appDetails);
                            constructStatusMessage(isSuccess, isSuccess ? "apf.universal_directory.azure.update.success_status" : "apf.universal_directory.azure.update.failed_status", status);
                        }
                        else
                        {
                            // The pre-add and post-add hooks run around addDirectory, and
                            // onPostAdd runs whether or not addDirectory reported success.
                            APFDirectoryHandler.onPreAdd(configDetails);
                            boolean isSuccess = APFAzureDirectoryHandler.addDirectory(appId, configDetails);
                            APFDirectoryHandler.onPostAdd(configDetails);
                            constructStatusMessage(isSuccess, isSuccess ? "apf.universal_directory.azure.configuration.success_status" : "apf.universal_directory.azure.configuration.error.manual_failed", status);
                        }
                    }
                }
                else
                {
                    // The ERROR value from validation is a message key, passed on as the status
                    // message.
                    constructStatusMessage(false, appDetails.getString("ERROR"), status);
                }
            }
            else
            {
                constructStatusMessage(false, "apf.universal_directory.azure.update.invalid_credential", status);
            }
        }
        catch (APFAuthException e)
        {
            // Authentication errors carry their own message, which becomes the status message.
            constructStatusMessage(false, e.getErrorMessage(), status);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while check and adding Azure Directory", e);
            // Other exceptions give a generic failure key that matches the mode.
            constructStatusMessage(false, isUpdate ? "apf.universal_directory.azure.update.failed_status" : "apf.universal_directory.azure.configuration.error.manual_failed", status);
        }

        return status;
    }

    private static void constructStatusMessage(boolean isSuccess, String message, JSONObject status)
    {
        // isSuccess and message are put into the given object and replace any earlier values.
        status.put("isSuccess", isSuccess);
        status.put("message", message);
    }

    public static JSONObject validateAzureApp(Long appId, Long environmentId, BaseCredential credential, String clientId, boolean skipPermissionCheck) throws Exception
    {
        // Null means the fetch failed, and it becomes the app_details error key below.
        JSONObject appDetails = getApplicationDetails(appId, environmentId, credential, clientId);

        if (appDetails != null)
        {
            // Reply URLs are checked first. Each check records an error as an ERROR key on
            // appDetails, and the first error is returned at once.
            checkAppReplyURIs(appDetails);
            if (appDetails.has("ERROR"))
            {
                return appDetails;
            }

            // The permission check is skipped when the caller passes skipPermissionCheck as true.
            if (!skipPermissionCheck)
            {
                checkAppPermission(appDetails);
                if (appDetails.has("ERROR"))
                {
                    return appDetails;
                }
            }
        }
        else
        {
            appDetails = new JSONObject();
            appDetails.put("ERROR", "apf.universal_directory.azure.configuration.error.app_details");
        }

        return appDetails;
    }

    public static void checkAppReplyURIs(JSONObject appDetails) throws Exception
    {
        // The app details must hold web.redirectUris, or getJSONObject or getJSONArray throws.
        JSONArray redirectUris = appDetails.getJSONObject("web").getJSONArray("redirectUris");

        if (redirectUris.isEmpty())
        {
            appDetails.put("ERROR", "apf.universal_directory.azure.configuration.error.no_reply_url");
        }
        else
        {
            HashSet<Object> redirectUri = new HashSet<>(redirectUris.toList());

            // One shared URI is enough: the check fails only if none of the app's redirect URIs is
            // among getReplyURLs. Example: app URIs [A, B] against expected [B, C] pass, while [A]
            // alone against [B, C] fails.
            if (redirectUri.stream().noneMatch(getReplyURLs().toList()::contains))
            {
                appDetails.put("ERROR", "apf.universal_directory.azure.configuration.error.reply_url_not_found");
            }
        }
    }

    public static void checkAppPermission(JSONObject appDetails) throws Exception
    {
        ArrayList<String> availableResources = new ArrayList<>();
        boolean isExoSupported = true;
        JSONArray appPermissions = appDetails.getJSONArray("requiredResourceAccess");

        for (int resourceItr = 0; resourceItr < appPermissions.length(); resourceItr++)
        {
            JSONObject resource = appPermissions.getJSONObject(resourceItr);
            // Only resource app ids are compared, not the individual permissions listed under each
            // resource.
            availableResources.add(resource.optString("resourceAppId"));
        }

        // Reads the AzureCloud entry of the configuration. Every ms_graph resource app id must be
        // present; otherwise resource_not_found is set and the method returns without setting
        // IS_EXO_SUPPORTED.
        JSONArray msGraphPermissions = getConfigProps().getJSONObject("app_scope_and_roles").getJSONObject("AzureCloud").getJSONArray("ms_graph");
        for (int resourceItr = 0; resourceItr < msGraphPermissions.length(); resourceItr++)
        {
            JSONObject resource = msGraphPermissions.getJSONObject(resourceItr);
            if (!availableResources.contains(resource.optString("resourceAppId")))
            {
                appDetails.put("ERROR", "apf.universal_directory.azure.configuration.error.resource_not_found");
                return;
            }
        }

        JSONArray exoPermissions = getConfigProps().getJSONObject("app_scope_and_roles").getJSONObject("AzureCloud").getJSONArray("exchange_online");
        for (int resourceItr = 0; resourceItr < exoPermissions.length(); resourceItr++)
        {
            JSONObject resource = exoPermissions.getJSONObject(resourceItr);
            // A missing Exchange resource is not an error; it only sets IS_EXO_SUPPORTED to false.
            if (!availableResources.contains(resource.optString("resourceAppId")))
            {
                isExoSupported = false;
            }
        }

        appDetails.put("IS_EXO_SUPPORTED", isExoSupported);
    }

    public static JSONArray getMissingAppPermissions(Long appConfigId) throws Exception
    {
        try
        {
            JSONArray missingPermissions = new JSONArray();

            // The stored AZURE_ENVIRONMENT selects the required ms_graph permissions, with
            // AzureCloud used when it is absent.
            Object environment = APFAppConfigurationHandler.getAppConfigParam(appConfigId, "AZURE_ENVIRONMENT");
            JSONObject appScopeNames = getConfigProps().getJSONObject("app_scope_names");
            JSONArray requiredPermissions = getConfigProps().getJSONObject("app_scope_and_roles").getJSONObject(environment != null ? environment.toString() : "AzureCloud").getJSONArray("ms_graph");

            Long appId = APFDirectoryHandler.getApplicationIdUsingAppConfigId(appConfigId);
            APFActionResult actionResult;
            JSONArray appPermissions;
            HashMap<Object, Object> properties = new HashMap<>();
            // The app config's APPLICATION_ID filters the service principal fetch; this action
            // input is built without a credential argument.
            properties.put("APPLICATION_ID", APFAppConfigurationHandler.getAppConfigParam(appConfigId, "APPLICATION_ID"));

            APFActionInput actionInput = new APFActionInput(appId, appConfigId, ApplicationConstants.APFEntityType.SERVICE_PRINCIPAL.getEntityTypeName(), "FETCH_OBJECTS");
            actionInput.setParamValues(properties);
            actionInput.build();

            actionResult = executeAction(actionInput);

            if (actionResult.getResultStatus())
            {
                JSONArray appDetailResult = (JSONArray) actionResult.getResult();
                if (!appDetailResult.isEmpty())
                {
                    JSONObject appDetails = appDetailResult.getJSONObject(0);
                    // The principal id is added to the same map, so the role fetch gets both
                    // APPLICATION_ID and SERVICE_PRINCIPAL_ID as URL values.
                    properties.put("SERVICE_PRINCIPAL_ID", appDetails.getString("id"));

                    actionInput = new APFActionInput(appId, appConfigId, ApplicationConstants.APFEntityType.APPLICATION_ROLE.getEntityTypeName(), "FETCH_OBJECT");
                    actionInput.setURLValues(properties);
                    actionInput.build();
                    actionResult = executeAction(actionInput);
                    if (actionResult.getResultStatus())
                    {
                        appPermissions = (JSONArray) actionResult.getResult();
                    }
                    else
                    {
                        throw new Exception("Error while executing Application Role details...");
                    }
                }
                else
                {
                    throw new Exception("Application details not found");
                }
            }
            else
            {
                // A 401 from the first fetch is treated as having no assigned roles, so every
                // required permission is then reported missing. Other failures throw and end in
                // null.
                if(actionResult.getResultCode().intValue() == 401) {
                    appPermissions = new JSONArray();
                }
                else
                {
                    throw new Exception("Error while executing Application details...");
                }
            }


            // Each permission id in each required resource's resourceAccess is looked up among the
            // assigned entries by appRoleId, and an unmatched id adds its display name from
            // app_scope_names. Example: required ids [A, B] with only A assigned give the name
            // mapped to B.
            for (int i = 0; i < requiredPermissions.length(); i++)
            {
                JSONObject object = requiredPermissions.getJSONObject(i);
                JSONArray newResources = object.getJSONArray("resourceAccess");

                for (int j = 0; j < newResources.length(); j++)
                {
                    JSONObject o1 = newResources.getJSONObject(j);
                    String id = o1.getString("id");
                    JSONObject currRes = com.calvodex.ads.fw.common.util.JSONUtil.getJSONObject(appPermissions, "appRoleId", id);
                    if (currRes == null)
                    {
                        // An id with no entry in app_scope_names makes getString throw, and the
                        // whole call then returns null.
                        missingPermissions.put(appScopeNames.getString(id));
                    }
                }
            }

            return missingPermissions;
        }
        catch (Exception e)
        {
            // Any failure is logged and gives null, so null means the check could not run, while
            // an empty array means no permission is missing.
            LOGGER.log(Level.SEVERE, "Exception .... ", e);
        }

        return null;
    }
}
