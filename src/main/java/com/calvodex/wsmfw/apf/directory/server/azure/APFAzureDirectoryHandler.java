/*
 * Connects an Azure AD application as a directory by turning a client id and secret into OAuth2
 * client-credential credentials, storing the app and tenant details as an app configuration, and
 * mapping one credential to the Graph and Outlook endpoints. addDirectory runs preAdd, the
 * directory add and the credential mapping in that order. It calls postAdd only when consent
 * already reports SUCCESS; otherwise updateAppAdminConsentStatus runs postAdd once consent
 * arrives. initObjectSync polls for an access token that carries role claims before it starts the
 * Azure object sync and saves its full-sync scheduler.
 */
package com.calvodex.wsmfw.apf.directory.server.azure;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialConstants;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialConsumerInterface;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialExecutionInterface;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import com.calvodex.wsmfw.apf.discovery.sync.APFObjectSyncHandler;
import com.calvodex.wsmfw.apf.discovery.sync.scheduler.APFDiscoverySchedulerHandler;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppConfigurationHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * This class contains the connection specific functionality regarding Azure Directory.
 * This class is responsible to create connection for AAD.
 */
public class APFAzureDirectoryHandler
{
    private static final Logger LOGGER = Logger.getLogger(APFAzureDirectoryHandler.class.getName());

    /**
     * Endpoint keys
     */
    private static final String GRAPH_API = "GRAPH_API";
    private static final String OUTLOOK_API = "OUTLOOK_API";

    /**
     * This function returns a temporary credential for Azure Directory Connection
     * @param appId Application Id of the application
     * @param environmentId Azure environment id
     * @param clientId Client ID / Application ID of the app credentials
     * @param appSecret secret key (client secret) of the app credentials
     * @param tenantName Tenant name of the app credentials
     * @return the credential if it is validated, otherwise null
     * @throws Exception if error occurs during credential creation
     */
    public static BaseCredential getTempCredential(Long appId, Long environmentId, String clientId, String appSecret, String tenantName) throws Exception
    {
        // The credential is marked IS_TEMP and given the client-credentials subtype;
        // getCustomCredential builds it in memory, and it is then checked by renewing it against
        // the Graph endpoint of the given environment.
        JSONObject credentialDetails = new JSONObject();
        credentialDetails.put("CLIENT_KEY", clientId);
        credentialDetails.put("SECRET_KEY", appSecret);
        credentialDetails.put("IS_TEMP", true);
        credentialDetails.put("TYPE", "OAUTH2");
        credentialDetails.put("SUBTYPE", CredentialConstants.ADSOAuthType.CLIENT_CREDENTIALS.getOauthTypeName());

        JSONObject additionalProps = new JSONObject();
        additionalProps.put("APP_ID", appId);
        additionalProps.put("TENANT_NAME", tenantName);
        additionalProps.put("ENDPOINT", APFCredentialModuleHandler.getEndpointIdForEnvironment(environmentId, GRAPH_API));

        BaseCredential baseCredential = CredentialHandler.getCustomCredential(credentialDetails);
        // renewCredential reports whether the renewal succeeded, so a failed renewal yields null
        // rather than an exception and callers must null-check; exceptions from these calls still
        // propagate through the throws clause.
        boolean isValidCredential = CredentialHandler.renewCredential(baseCredential, "APPLICATION" , additionalProps);
        return isValidCredential ? baseCredential : null;
    }

    /**
     * Stores the application configuration details.
     * Creates an initial credential object of type OAUTH2. Links the same with each endpoint and environment.
     * The consent status of the AAD application is stored along with the configuration.
     * @param appId Application Id of the application
     * @param details consists of new AAD app details, application status, environment id to create connection.
     * @return returns the success / failure status of the operation
     */
    public static boolean addDirectory(Long appId, JSONObject details)
    {
        try
        {
            // getJSONObject throws when APP_DETAILS or TENANT_DETAILS is missing, and the catch
            // below turns that into false before anything is stored.
            JSONObject appDetails = details.getJSONObject("APP_DETAILS");
            JSONObject tenantDetails = details.getJSONObject("TENANT_DETAILS");
            String tenantName = tenantDetails.optString("TENANT_NAME", null);
            String clientId = appDetails.optString("appId", null);
            Long environmentId = APFAppHandler.getAppEnvironmentId(details.optString("ENVIRONMENT" , null));

            JSONObject attributes = new JSONObject();
            attributes.put("APP_ID", appId);
            attributes.put("APP_CONFIG_NAME", tenantName);

            JSONObject appConfigParams = new JSONObject();
            appConfigParams.put("TENANT_ID", tenantDetails.optString("TENANT_ID", null));
            appConfigParams.put("APPLICATION_NAME", appDetails.optString("displayName", null));
            appConfigParams.put("APPLICATION_ID", clientId);
            // Prefers objectId and falls back to id, so app details in either shape give an object
            // id.
            appConfigParams.put("APPLICATION_OBJECT_ID", appDetails.optString("objectId", appDetails.optString("id")));
            appConfigParams.put("APPLICATION_URI", appDetails.optString("identifierUris", null));
            // Consent defaults to REQUIRE_CONSENT when the details carry no CONSENT_STATUS, and
            // getValidEntities later treats that as not consented.
            appConfigParams.put("AZURE_AD_APP_STATUS", appDetails.optString("CONSENT_STATUS", "REQUIRE_CONSENT"));
            appConfigParams.put("ENVIRONMENT_ID", environmentId);
            appConfigParams.put("AZURE_ENVIRONMENT", details.optString("ENVIRONMENT", null));
            // Requires web.redirectUris to be present; a missing key throws here, still before
            // preAdd, so a failed call leaves no configuration behind.
            appConfigParams.put("APPLICATION_REPLY_URLS", appDetails.getJSONObject("web").getJSONArray("redirectUris"));
            appConfigParams.put("IS_EXO_SUPPORTED", appDetails.optBoolean("IS_EXO_SUPPORTED"));
            attributes.put("PARAMETERS", appConfigParams);

            /**
             * Get the app config id
             */
            Long appConfigId = APFDirectoryHandler.preAdd(attributes);
            details.put("APP_CONFIG_ID", appConfigId);

            APFDirectoryHandler.addDirectory(appId, appConfigId);

            // The credential below is created and mapped to both the Graph and Outlook endpoints
            // for this configuration and environment.
            List<String> endpoints = Arrays.asList(GRAPH_API, OUTLOOK_API);
            JSONObject credentialDetails = new JSONObject();
            credentialDetails.put("CLIENT_KEY", clientId);
            credentialDetails.put("SECRET_KEY", appDetails.optString("APPLICATION_SECRET"));
            credentialDetails.put("OAUTH_FLOW", CredentialConstants.ADSOAuthType.CLIENT_CREDENTIALS.getOauthType());
            credentialDetails.put("AUTH_CREDENTIAL_STATUS", CredentialConstants.CREDENTIAL_STATUS.ACTIVE.getStatusType());
            credentialDetails.put("AUTH_CREDENTIAL_NAME", tenantName);
            credentialDetails.put("IS_VISIBLE", Boolean.FALSE);
            credentialDetails.put("IS_VALIDATE", Boolean.FALSE);
            credentialDetails.put("TENANT_NAME", tenantName);
            credentialDetails.put("TENANT_ID", tenantDetails.optString("TENANT_ID", null));
            credentialDetails.put("APP_ID", appId);

            APFCredentialModuleHandler.createCredentialEntryAndMapCredential(appId, APFCredentialUtil.getAppAuthCredentialId(appId) , appConfigId, environmentId, endpoints, credentialDetails);

            // optString returns an empty string for a missing key, so without a SUCCESS status
            // postAdd is skipped and waits for updateAppAdminConsentStatus.
            if (appDetails.optString("CONSENT_STATUS").equalsIgnoreCase("SUCCESS"))
            {
                APFDirectoryHandler.postAdd(appId, appConfigId);
            }
            LOGGER.log(Level.INFO, "AAD Directory added successfully: Auth Id - {0}, App Id - {1}, App Config Id - {2}", new String[]{details.optString("AUTH_CREDENTIAL_NAME"), String.valueOf(appId), String.valueOf(appConfigId)});
            return true;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while creating the directory :: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Replaces the client id and secret on the existing credential for both endpoints, then
     * refreshes the stored app parameters and marks the app status SUCCESS, without calling
     * postAdd. Returns false, after logging, if any step throws.
     */
    public static boolean updateDirectory(Long appConfigId, JSONObject appDetails)
    {
        try
        {
            List<String> endpoints = Arrays.asList(GRAPH_API, OUTLOOK_API);
            String clientId = appDetails.optString("appId", null);
            JSONObject credentialDetails = new JSONObject();
            credentialDetails.put("CLIENT_KEY", clientId);
            credentialDetails.put("SECRET_KEY", appDetails.optString("APPLICATION_SECRET"));
            credentialDetails.put("APP_CONFIG_ID", appConfigId);
            credentialDetails.put("IS_VALIDATE", false);

            // The environment id is stored as a string parameter and parsed back; a non-string or
            // non-numeric value throws, and the method returns false before the credential is
            // touched.
            Long environmentId = Long.parseLong((String) APFAppConfigurationHandler.getAppConfigParam(appConfigId, "ENVIRONMENT_ID"));
            APFCredentialModuleHandler.modifyCredentialEntry(endpoints, environmentId, credentialDetails);

            JSONObject appConfigParams = new JSONObject();

            appConfigParams.put("APPLICATION_ID", appDetails.optString("appId", null));
            // Unlike addDirectory, only id is read here, with no fallback to objectId.
            appConfigParams.put("APPLICATION_OBJECT_ID", appDetails.optString("id", null));
            appConfigParams.put("APPLICATION_URI", appDetails.optString("identifierUris", null));
            appConfigParams.put("AZURE_AD_APP_STATUS", "SUCCESS");
            appConfigParams.put("APPLICATION_REPLY_URLS", appDetails.getJSONObject("web").getJSONArray("redirectUris"));

            // Runs after the credential change, so a failure here leaves the new secret in place
            // alongside the old parameters.
            APFDirectoryHandler.updateAppConfigParams(appConfigId, appConfigParams);

            return true;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception while creating the directory :: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Updates the status of the config parameter -> AZURE_AD_APP_STATUS
     * @param appId Application Id
     * @param appConfigId App Config id
     * @param status status of the AAD app
     */
    public static void updateAppAdminConsentStatus(Long appId, Long appConfigId, String status)
    {
        try
        {
            // The status is stored whatever its value, and only a case-insensitive SUCCESS goes on
            // to postAdd. A null status throws after the update and is logged rather than
            // rethrown.
            APFDirectoryHandler.updateAppConfigParam(appConfigId, "AZURE_AD_APP_STATUS", status);

            /*
              After successful consent of the AAD app, run the post-add steps
            */
            if (status.equalsIgnoreCase("SUCCESS"))
            {
                APFDirectoryHandler.postAdd(appId, appConfigId);
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating consent status", e);
        }
    }

    /**
     * Waits until a freshly issued token shows granted application roles, then starts the object
     * sync for every entity of the configuration and saves the full sync scheduler. Throws if that
     * does not happen within the allowed attempts.
     */
    public static void initObjectSync(Long appConfigId) throws Exception
    {
        List<APFAppEntity> appEntities = APFApplicationCommonUtil.getAppEntities(appConfigId);
        List<Long> appEntityIds = appEntities.stream().map(APFAppEntity::getAppEntityId).collect(Collectors.toList());
        // The credential is found through the configuration's mapping row, so the configuration
        // must already have a credential mapped, as addDirectory does.
        Long credentialId = APFCredentialUtil.getAuthCredentialVsAppConfigMappingRow(appConfigId).getLong("AUTH_CREDENTIAL_ID");

        BaseCredentialHandler baseCredentialHandler = CredentialHandler.getInstanceFromId(credentialId);
        BaseCredential baseCredential = baseCredentialHandler.getCredential(credentialId);

        CredentialConsumerInterface credentialConsumerImpl = CredentialHandler.getConsumerImpl("APPLICATION");
        JSONObject moduleProps= credentialConsumerImpl.getConsumerDetailsForCredential(baseCredential);

        // The token request is built once and resent on every attempt, so each attempt gets a new
        // token from the same credential.
        Object authObject = credentialConsumerImpl.getOAuthTokenRequest(moduleProps, (Oauth2Credentials) baseCredential);
        CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface)ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");

        // Each pass uses up one attempt, whether the token lacks roles or an APFAuthException is
        // thrown, while any other exception leaves the method at once. For example, retry goes 3,
        // 2, 1, 0, then the loop stops and the final throw runs.
        int retry = 3;
        do
        {
            try
            {
                JSONObject httpResult = credentialExecutionInterface.getOAuthToken(authObject, (Oauth2Credentials) baseCredential, moduleProps);
                String accessToken = httpResult.getString("access_token");

                // A token whose parsed result has no payload entry, or whose payload has no roles
                // claim, counts as not yet permitted.
                JSONObject parsedToken = APFCredentialUtil.parseJWTToken(accessToken);
                /*
                  Poll until the token carries the app's roles
                */
                if (parsedToken.has("payload") && parsedToken.getJSONObject("payload").has("roles"))
                {
                    LOGGER.log(Level.INFO, "Permission updated in App.");
                    // The sync is started before the scheduler is saved, and return skips both the
                    // retry bookkeeping and the final throw.
                    APFObjectSyncHandler.initiateAzureSyncObjects(appConfigId, appEntityIds);
                    APFDiscoverySchedulerHandler.saveFullObjectSyncScheduler(appConfigId);
                    return;
                }

                LOGGER.log(Level.INFO, "Permission not updated in App. Retrying in 15 seconds...");
                // The message says 15 seconds but the wait is 10 seconds; with three attempts the
                // loop gives up after about 30 seconds of waiting, and then throws because the
                // sync never started.
                Thread.sleep(10 * 1000);
                retry--;
            }
            catch(APFAuthException ex)
            {
                LOGGER.log(Level.SEVERE, "An error occurred while initializing Object Sync", ex);
                // Waits the same interval as the no-roles path before the next attempt.
                Thread.sleep(10 * 1000);
                retry--;
            }
        }
        while(retry > 0);
        throw new Exception("Object sync was not initialized for app config " + appConfigId);
    }
}
