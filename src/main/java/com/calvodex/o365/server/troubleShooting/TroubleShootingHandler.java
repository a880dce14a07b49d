/*
 * Runs troubleshooting checks for an Office 365 / Azure AD account and turns what they find into
 * localized messages. execute reads the request's DETAILS JSON, records activity details, starts a
 * TroubleShootingExecutor for a new TroubleShootingJob and returns the job id. The endpoint,
 * permissions and Exchange session checks each record problems as flag keys in a JSONObject and
 * hand it to getErrorMessages. getErrorMessages uses the module name to pick which keys it reads
 * and which resource-bundle strings it emits. In the permissions check, checkAzureADApp writes its
 * findings into a shared tsResults object and returns the app status. checkServiceAccount then
 * reads HAS_APP_TOKEN and GRAPH_TOKEN from that status and writes its own findings into the same
 * tsResults.
 */
package com.calvodex.o365.server.troubleShooting;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.msrestapi.token.UserCredential;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods; the logger is the only shared state, so the checks can be called in
 * any order and keep no results between calls.
 */
public class TroubleShootingHandler {


    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * DETAILS must hold PREV_JOB_STATUS, TS_TYPE, TS_MODULE and ENVIRONMENT, and activityDetails
     * must hold USER_ID. The getJSONArray, getInt, getString and getLong calls throw JSONException
     * if any of these is missing. The job id is returned as soon as start() is called, without
     * waiting on the executor here.
     */
    public static Long execute(HttpServletRequest request, JSONObject activityDetails) throws Exception {
        JSONObject details = new JSONObject(request.getParameter("DETAILS"));

        // The account id is optional: it is null when DETAILS lacks the key, and -1 is treated the
        // same as no account below.
        Long accountId = details.has("O365_ACCOUNT_ID") ? details.getLong("O365_ACCOUNT_ID") : null;

        activityDetails.put("PRODUCT_NAME", request.getParameter("PRODUCT_NAME"));
        // The account name is looked up in the accounts cache only for a real id, so a null or -1
        // id leaves O365_ACCOUNT_NAME unset.
        if (accountId != null && accountId != -1L) {
            activityDetails.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache(accountId).get("O365_ACCOUNT"));
        }

        // The earlier job results are carried over as a JSONArray; checkServiceAccount can later
        // scan an array of this kind for an EXCHANGE_SESSION entry.
        activityDetails.put("PREV_JOB_STATUS", details.getJSONArray("PREV_JOB_STATUS"));

        // The job gets the fixed name "TroubleShooting". A null accountId is passed through
        // unchanged, so the job has to accept the no-account case.
        TroubleShootingJob tsJob = new TroubleShootingJob("TroubleShooting", Long.valueOf(activityDetails.getLong("USER_ID")), accountId,
                details.getInt("TS_TYPE"), details.getString("TS_MODULE"), details.getString("ENVIRONMENT"));

        new TroubleShootingExecutor(tsJob, activityDetails).start();

        return tsJob.getJobId();

    }

    /**
     * @return JSONObject with format
     *  {"HAS_ERRORS":boolean, "ERRORS": JSONArray}
     */
    public static JSONObject getEndpointsStatus(int tsType, Long accountID, String environment, Long userId) {

        // "ENDPOINT" selects the matching branch in getErrorMessages; the catch block below uses
        // the same key.
        String module = "ENDPOINT";
        JSONObject tsResult = null;
        JSONObject moduleErrors = null;

        try {
            logger.log(Level.INFO, "Troubleshooting Endpoint check. account ID " + accountID);
            // With a real account, the Azure environment comes from the cached account. With a
            // null or -1 id, the caller's environment string is used instead.
            String env = accountID != null && accountID != -1L ?
                    Office365Handler.getAccountsCache(accountID).getString("AZURE_ENVIRONMENT") : environment;

            Environment envObj = Environment.getEnvironmentName(env);
            JSONArray endpoints = null;

            // Login and Graph URLs are always probed. TS_TYPE 1 adds the portal, Exchange RPS and
            // token-provider URLs, so 2 or 5 URLs are tried over HTTP. The management endpoint is
            // then checked separately.
            endpoints = new JSONArray().put(envObj.loginUrl())
                    .put(envObj.msGraph());

            if (tsType == 1) {
                endpoints.put(envObj.portalEndpoint()).put(envObj.exoRPSEndpoint())
                        .put(envObj.tokenProvider());
            }

            JSONArray failureEndpoints = new JSONArray();
            // Collects distinct messages from RestAPIExceptions with status 500; the contains
            // check skips duplicates, so the same message seen on two URLs is listed once.
            ArrayList missingCerts = new ArrayList();

            moduleErrors = new JSONObject();

            // The timeout setting is in seconds and defaults to 10. It is multiplied by 1000 for
            // each of the three HttpClient timeouts, so the default gives 10000 ms for connect,
            // connection request and socket read.
            int cnxTimeout = (int) ProductHandler.getExecutionPolicy().optLong("REST_API_CONNECTION_TIMEOUT", 10);
            RequestConfig config = RequestConfig.custom().setConnectTimeout(cnxTimeout * 1000)
                    .setConnectionRequestTimeout(cnxTimeout * 1000).setSocketTimeout(cnxTimeout * 1000)
                    .build();

            // Each URL gets at most two attempts: the counter starts at 1 and the loop runs while
            // it is below 3.
            for (int i = 0; i < endpoints.length(); i++) {
                String url = endpoints.getString(i);
                byte endpointAttempt = 1;
                HttpResponse response = null;

                // Trace for one URL: attempt 1 throws a plain exception, so the counter becomes 2
                // and the loop repeats. If attempt 2 also fails, the counter reaches 3, the URL is
                // added to failureEndpoints and the loop ends. A 200–399 response breaks out
                // without recording any failure.
                do {

                    Long responseTime = 0L;

                    try {
                        Long startTime = System.currentTimeMillis();
                        response = RequestHandler.makeRequest(url, null, "GET", null, null, null, config, true);
                        responseTime = System.currentTimeMillis() - startTime;

                    } catch (RestAPIException e) {
                        failureEndpoints.put(url);
                        if (e.getStatusCode() == 500 && !missingCerts.contains(e.getMessage())) {
                            missingCerts.add(e.getMessage());
                        }
                        logger.log(Level.INFO, e.getMessage(), e);
                        break;

                    } catch (SSLException e) {
                        failureEndpoints.put(url);
                        moduleErrors.put("SSL_EXCEPTION", true);
                        logger.log(Level.INFO, e.getMessage(), e);
                        break;

                    } catch (Exception e) {
                        if (url.equals(envObj.msGraph())) {
                            url = url + "v1.0/";
                        }
                        logger.log(Level.INFO, e.getMessage(), e);
                    }

                    // A response outside 200–399, for example 404 or 503, counts as a failed
                    // attempt and leads to the retry or failure step below.
                    if (response != null) {
                        StatusLine statusLine = response.getStatusLine();
                        logger.log(Level.INFO, "Troubleshooting endpoint accID {0}, URL= {1}, responseTime= {2} ms, status = {3}", new Object[]{accountID, url, responseTime, statusLine.toString()});
                        if (statusLine.getStatusCode() >= 200 && statusLine.getStatusCode() < 400) {
                            break;
                        }
                    }

                    endpointAttempt++;
                    if (endpointAttempt == 3) {
                        failureEndpoints.put(url);
                    }

                } while (endpointAttempt < 3);
            }

            // The management endpoint is not requested over HTTP. CommonUtil.testConnection checks
            // it on port 443 and reports it as failed when that returns false.
            if (!CommonUtil.testConnection(envObj.managementEndpoint(), 443)) {
                failureEndpoints.put(envObj.managementEndpoint());
            }

            // HAS_ERRORS is true only when at least one URL failed. An SSL or status-500 problem
            // always adds its URL too, so those flags never appear without an ENDPOINTS list.
            tsResult = new JSONObject();
            if (failureEndpoints.length() > 0) {
                tsResult.put("HAS_ERRORS", true);
                moduleErrors.put("ENDPOINTS", failureEndpoints);
                if (missingCerts.size() > 0) {
                    moduleErrors.put("MISSING_CERTIFICATES", missingCerts);
                }
                tsResult.put("ERRORS", getErrorMessages(moduleErrors, module, userId));
            } else {
                tsResult.put("HAS_ERRORS", false);
            }

        } catch (Exception e) {
            // Any exception outside the per-request handling, such as an unknown environment or a
            // failed cache lookup, gives the generic "unable to check" message through a null
            // moduleErrors.
            logger.log(Level.INFO, "Exception occurred during endpoint troubleshooting");
            logger.log(Level.INFO, e.getMessage(), e);

            tsResult = new JSONObject();
            tsResult.put("ERRORS", getErrorMessages(null, module, userId));
            tsResult.put("HAS_ERRORS", true);
        }
        logger.log(Level.INFO, "Troubleshooting Endpoint check Ends for account ID " + accountID);
        // Only the two result keys are returned. When there are no errors, optJSONArray gives
        // null, and putting null removes the key in org.json, so ERRORS is left out.
        return new JSONObject().put("HAS_ERRORS", tsResult.getBoolean("HAS_ERRORS"))
                .put("ERRORS", tsResult.optJSONArray("ERRORS"));
    }

    /**
     * Loads the account's configuration and REST API rows. The app is checked through
     * checkAzureADApp only when a REST API row exists. The service account is checked through
     * checkServiceAccount only when ACCOUNT_NAME is set. Every finding is a key in tsResults, so
     * an empty tsResults means no errors.
     */
    public static JSONObject checkAppAccountPermissions(Long accountID, JSONArray prevJobStatus, Long userId) {
        logger.log(Level.INFO, "Troubleshooting Permissions check starts... account = " + accountID);
        String module = "PERMISSIONS";
        JSONObject tsResults = null;

        try {
            List<String> tables = new ArrayList<>();
            tables.add("O365AccountConfiguration");
            tables.add("O365RestAPIDetails");

            // Reads rows from both tables that match the account id in a single persistence call.
            DataObject dObj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountID, 0));

            tsResults = new JSONObject();
            Row app = dObj.getRow("O365RestAPIDetails");
            Boolean hasAppToken = false;
            JSONObject appStatus = null;

            JSONObject applicationDetails = null;
            JSONObject accountDetails = null;

            // The flag's value is false, but getErrorMessages only checks that the key is present.
            // The account row is then re-read from the account table alone, and the service
            // account check below runs on that result.
            if (app == null) {
                tsResults.put("IS_APP_AVAILABLE", false);
                dObj = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("O365AccountConfiguration", new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountID, 0));
            }

            if (!dObj.isEmpty()) {

                Row account = dObj.getRow("O365AccountConfiguration");
                accountDetails = account == null ? null : DBUtil.rowToJson(account);

                if (app != null) {
                    applicationDetails = DBUtil.rowToJson(app);

                    // The returned status carries HAS_APP_TOKEN and GRAPH_TOKEN, and
                    // checkServiceAccount reads both. A null or empty status means no app token
                    // here.
                    appStatus = checkAzureADApp(accountDetails, applicationDetails, tsResults);
                    hasAppToken = appStatus == null || appStatus.length() < 1 ? false : appStatus.getBoolean("HAS_APP_TOKEN");
                }

                // The service account check runs only when the account row exists and its
                // ACCOUNT_NAME column is not null. An empty DataObject skips both checks.
                Boolean isServiceAccountAvailable = accountDetails == null ? false : account.get("ACCOUNT_NAME") != null;

                if (isServiceAccountAvailable) {
                    checkServiceAccount(accountDetails, appStatus, prevJobStatus, tsResults);
                }
            }

            // Any key at all counts as an error, including IS_APP_AVAILABLE or a flag whose value
            // is false. The keys are then mapped to messages.
            if (tsResults.isEmpty()) {
                tsResults.put("HAS_ERRORS", false);
            } else {
                tsResults.put("HAS_ERRORS", true);
                tsResults.put("ERRORS", getErrorMessages(tsResults, module, userId));
            }

        } catch (Exception e) {
            // A failure while loading rows or in either sub-check discards partial findings and
            // gives only the generic "unable to check" message.
            logger.log(Level.INFO, "Exception occurred during Application,service account troubleshooting for accountID:" + accountID);
            logger.log(Level.INFO, e.getMessage(), e);

            tsResults = new JSONObject();
            tsResults.put("ERRORS", getErrorMessages(null, module, userId));
            tsResults.put("HAS_ERRORS", true);
        }

        logger.log(Level.INFO, "Troubleshooting Permissions check Ends. account ID=" + accountID + " Result = " + tsResults.optJSONArray("ERRORS"));
        return new JSONObject().put("HAS_ERRORS", tsResults.getBoolean("HAS_ERRORS"))
                .put("ERRORS", tsResults.optJSONArray("ERRORS"));
    }

    /**
     * First validates the Azure AD app through AzureADTenantConfiguration.validateAzureApp, then
     * separately requests a client-secret app token through TokenVendor. From the validation
     * status it checks reply URLs, scopes, admin consent and the app's directory roles, putting
     * error keys into tsResults. It returns the status with HAS_APP_TOKEN and GRAPH_TOKEN set, or
     * null when validation never returned.
     */
    public static JSONObject checkAzureADApp(JSONObject accountDetails, JSONObject applicationDetails, JSONObject tsResults) throws Exception {
        JSONObject appStatus = null;
        Boolean hasAppToken = false;
        Boolean hasCliSecretToken = false;
        JSONObject clientSecretToken = null;

        // A missing AZURE_ENVIRONMENT column falls back to AzureCloud. The same string picks the
        // Graph endpoint, the reply URLs and the scope configuration below.
        String environment = accountDetails.optString("AZURE_ENVIRONMENT", "AzureCloud");
        try {

            appStatus = AzureADTenantConfiguration.validateAzureApp(accountDetails.optString("O365_ACCOUNT", null),
                    applicationDetails.optString("APPLICATION_ID", null), applicationDetails.optString("APPLICATION_OBJECT_ID", null),
                    applicationDetails.optString("APPLICATION_SECRET", null), environment,
                    applicationDetails.optString("APPLICATION_CERTIFICATE", null),
                    applicationDetails.optString("APPLICATION_CERTIFICATE_PWD", null), false);

            // The app token counts only when GRAPH_TOKEN is present and contains an access_token;
            // an error-only token object does not count.
            hasAppToken = appStatus == null ? false
                    : appStatus.has("GRAPH_TOKEN") && appStatus.getJSONObject("GRAPH_TOKEN").has("access_token") ? true
                    : false;

            String msGraph = Environment.getEnvironmentName(environment).msGraph();
            clientSecretToken = TokenVendor.getAppToken(accountDetails.optString("O365_ACCOUNT", null),
                    applicationDetails.optString("APPLICATION_ID", null),
                    applicationDetails.optString("APPLICATION_SECRET", null), msGraph, environment);

            // The client-secret token counts as obtained whenever its response has no ERROR_MSG
            // key.
            hasCliSecretToken = !clientSecretToken.has("ERROR_MSG");

            // The client-secret error is reported only when validation did not already flag
            // HAS_CLIENT_SECRET_ERROR and its ERROR_CODE differs. For example, validation code 5
            // with token code 5 adds nothing, while token code 7 adds APP_CLIENT_SECRET_ERROR_MSG.
            // With no validation code, the token error is always added.
            if (!appStatus.optBoolean("HAS_CLIENT_SECRET_ERROR", false)
                    && !hasCliSecretToken && (!appStatus.has("ERROR_CODE") || (appStatus.has("ERROR_CODE")
                    && appStatus.optInt("ERROR_CODE") != clientSecretToken.getInt("ERROR_CODE")))) {
                tsResults.put("APP_CLIENT_SECRET_ERROR_MSG", clientSecretToken.getString("ERROR_MSG"));
            }

        } catch (Exception e) {
            // Exceptions here are only logged. If validation itself threw, appStatus stays null
            // and the check ends with IS_APP_CHECK_FAILED below.
            logger.log(Level.INFO, e.getMessage(), e);
        }

        if (appStatus != null && appStatus.length() >= 1) {
            if (appStatus.has("ERROR_MSG")) {
                // Code -90004 sets IS_INVALID_APP, and code -90003 adds no app message. Any other
                // code stores ERROR_MSG, which getErrorMessages later uses as a resource-bundle
                // key.
                if (((Integer) appStatus.get("ERROR_CODE")).intValue() == -90004) {
                    tsResults.put("IS_INVALID_APP", true);
                } else {
                    if (((int) appStatus.get("ERROR_CODE")) != -90003) {
                        tsResults.put("APP_ERROR_MSG", appStatus.getString("ERROR_MSG"));
                    }
                }
            }

            // If the first validation gave no APP_DETAILS but the client-secret token worked,
            // validation is repeated with the last flag set to true. The new status replaces the
            // old one before the token flags are set on it.
            if (!appStatus.has("APP_DETAILS") && hasCliSecretToken) {
                appStatus = AzureADTenantConfiguration.validateAzureApp(accountDetails.optString("O365_ACCOUNT", null),
                        applicationDetails.optString("APPLICATION_ID", null), applicationDetails.optString("APPLICATION_OBJECT_ID", null),
                        applicationDetails.optString("APPLICATION_SECRET", null), environment,
                        applicationDetails.optString("APPLICATION_CERTIFICATE", null),
                        applicationDetails.optString("APPLICATION_CERTIFICATE_PWD", null), true);
            }

            // checkServiceAccount reads this combined flag to decide whether it can query roles
            // with the app's Graph token.
            appStatus.put("HAS_APP_TOKEN", hasAppToken || hasCliSecretToken);
            // When only the client-secret token was obtained, it is stored as GRAPH_TOKEN for the
            // checks that read that key.
            if (!hasAppToken && hasCliSecretToken) {
                appStatus.put("GRAPH_TOKEN", clientSecretToken);
            }

            // The reply URL, scope, consent and role checks all need the app's own details, so a
            // status without APP_DETAILS skips them all.
            if (appStatus.has("APP_DETAILS")) {
                try {
                    JSONObject appResp = appStatus.getJSONObject("APP_DETAILS");
                    // Details without appId cannot be checked. APP_REPLYURL_CHECK_ERROR is
                    // recorded, and only the key's presence matters to getErrorMessages.
                    if (appResp.has("appId")) {

                        JSONArray missingReplyURLs = new JSONArray();
                        JSONArray replyURLS = AzureADTenantConfiguration.getReplyURLs(environment);
                        // The redirect URIs are turned into one JSON string, and each required URL
                        // is matched against it as a case-insensitive substring. A missing web or
                        // redirectUris entry throws and is recorded as a reply URL check error.
                        String appURLString = appResp.getJSONObject("web").getJSONArray("redirectUris").toString();
                        JSONObject connectionDetails = ProductHandler.getConnectionSettings();
                        Boolean isSSLEnabled = connectionDetails.optBoolean("SSL");
                        String port = isSSLEnabled ? connectionDetails.optString("HTTPS", null) : connectionDetails.optString("HTTP", null);

                        for (int i = 0; i < replyURLS.length(); i++) {
                            String requiredURL = replyURLS.optString(i, null);
                            if (requiredURL != null && !StringUtils.containsIgnoreCase(appURLString, requiredURL)) {
                                if (requiredURL.startsWith("http://localhost")) {
                                    if (!isSSLEnabled) {
                                        String path = requiredURL.split("localhost/")[1];
                                        Pattern pattern = Pattern.compile("http://localhost:?\\d{0,5}/" +
                                                path, Pattern.CASE_INSENSITIVE);
                                        Matcher matcher = pattern.matcher(appURLString);
                                        if (!matcher.find()) {
                                            missingReplyURLs.put(replyURLS.getString(i));
                                        }
                                    }
                                } else if (requiredURL.startsWith("https://localhost")) {
                                    if (isSSLEnabled) {
                                        String path = requiredURL.split("localhost/")[1];
                                        if (!StringUtils.containsIgnoreCase(appURLString, "https://localhost:" + port + "/" + path)) {
                                            missingReplyURLs.put(replyURLS.getString(i));
                                        }
                                    }
                                } else {
                                    missingReplyURLs.put(replyURLS.getString(i));
                                }
                            }
                        }

                        if (missingReplyURLs.length() > 0) {
                            logger.log(Level.INFO, "MISSING REPLY URLS " + missingReplyURLs);
                            tsResults.put("MISSING_REPLY_URLS", missingReplyURLs);
                        }

                    } else {
                        logger.log(Level.INFO, "Application reply URI Check Failed");
                        tsResults.put("APP_REPLYURL_CHECK_ERROR", false);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Application reply URI Check Exception : ", e);
                    tsResults.put("APP_REPLYURL_CHECK_ERROR", false);
                }

                // checkAppScopes adds MISSING_SCOPES, ESSENTIAL_SCOPES, ALL_SCOPES and
                // SERVICE_SCOPES to appStatus, and the blocks below read them.
                checkAppScopes(appStatus, environment);
                if (appStatus.has("MISSING_SCOPES") && appStatus.getJSONArray("MISSING_SCOPES").length() > 0) {
                    JSONArray missingScopes = appStatus.getJSONArray("MISSING_SCOPES");
                    String allScopes = appStatus.getString("ALL_SCOPES");

                    // scope_vs_min_scope maps a scope to lists of equivalent scopes, keyed by
                    // "all" or by an environment name. A missing scope is excused when every scope
                    // in an applicable list is present in ALL_SCOPES.
                    JSONObject minScopes = AzureADTenantConfiguration.getConfigProps().getJSONObject("scope_vs_min_scope");
                    JSONArray essentialScopes = appStatus.has("ESSENTIAL_SCOPES") ? appStatus.getJSONArray("ESSENTIAL_SCOPES") : new JSONArray();
                    List<String> essentialScopeList =  CollectionUtil.jsonArrayToList(essentialScopes);
                    // The US Government environment looks up its equivalents under the public
                    // Azure key.
                    String envScopeKey = environment.equals(Environment.azureUsGovernment.getEnvironmentName()) ? Environment.azure.getEnvironmentName() : environment;

                    for (int i = 0; i < missingScopes.length(); i++) {
                        String missingScope = missingScopes.getString(i);

                        if (minScopes.has(missingScope)) {
                            JSONObject equivalentScopes = minScopes.getJSONObject(missingScope);
                            Boolean hasEquivalentScopes = false;

                            // Trace: for missing scope X with {"all":[A,B]}, if both A and B
                            // appear in ALL_SCOPES then X is excused. A and B are appended to the
                            // essential list, so the consent check covers them. If B is absent,
                            // the inner loop stops, and the check after it ends the key loop with
                            // X still missing.
                            for (String key : equivalentScopes.keySet()) {
                                if (key.equals("all") || key.equals(envScopeKey)) {
                                    JSONArray arr = equivalentScopes.getJSONArray(key);

                                    for (int j = 0; j < arr.length(); j++) {
                                        if (!allScopes.contains(arr.getString(j))) {
                                            hasEquivalentScopes = false;
                                            break;
                                        }
                                        //adding min scopes if not exists on essential scopes
                                        if(!essentialScopeList.contains(arr.getString(j))){
                                            essentialScopes.put(arr.getString(j));
                                        }
                                        hasEquivalentScopes = true;
                                    }
                                }

                                if ((key.equals("all") || key.equals(envScopeKey)) && !hasEquivalentScopes) {
                                    break;
                                }
                            }

                            // Removing entry i shifts the next scope into position i. The
                            // decrement makes the loop examine it instead of skipping it.
                            if (hasEquivalentScopes) {
                                missingScopes.remove(i);
                                i--;
                            }
                        }
                    }
                    // Once every missing scope is excused, no MISSING_SCOPES entry is left in
                    // tsResults.
                    if (missingScopes.length() > 0) {
                        tsResults.put("MISSING_SCOPES", missingScopes);
                    } else {
                        tsResults.remove("MISSING_SCOPES");
                    }
                }

                // Admin consent is checked only with a usable Graph token, using the token stored
                // under GRAPH_TOKEN above.
                if (hasAppToken || hasCliSecretToken) {
                    try {
                        JSONArray scopesWithoutConsent = new JSONArray();
                        if (appStatus.has("ESSENTIAL_SCOPES")) {
                            JSONArray essentialScopes = appStatus.optJSONArray("ESSENTIAL_SCOPES");
                            // APP_ID and ENVIRONMENT are added to the status object before it is
                            // passed to getAdminConsentStatus.
                            appStatus.put("APP_ID", applicationDetails.optString("APPLICATION_ID", null)).put("ENVIRONMENT", environment);
                            JSONArray appRoleAssignments = AzureADTenantConfiguration.getAdminConsentStatus(appStatus,
                                    appStatus.getJSONObject("GRAPH_TOKEN").getString("access_token"));

                            if (appRoleAssignments != null) {
                                JSONArray serviceVsScopes = appStatus.getJSONArray("SERVICE_SCOPES");
                                JSONObject defaultAppScopeIDvsName = AzureADTenantConfiguration.getConfigProps().getJSONObject("app_scope_names");

                                // For each essential scope id, the first service whose serialized
                                // scope list contains the id supplies the resourceAppId. A
                                // single-role request is then checked against the role
                                // assignments. Names of unconsented scopes come from
                                // app_scope_names, and an id missing there throws, which is
                                // recorded as a consent check error.
                                for (int i = 0; i < essentialScopes.length(); i++) {
                                    String id = essentialScopes.getString(i);
                                    String resourceAppID = null;

                                    for (int j = 0; j < serviceVsScopes.length(); j++) {
                                        JSONObject service = serviceVsScopes.getJSONObject(j);
                                        String scopes = service.getJSONArray("scopes").toString();
                                        if (scopes.contains(id)) {
                                            resourceAppID = service.getString("resourceAppId");
                                            break;
                                        }
                                    }

                                    // The request entry is built as JSON text. An id that no
                                    // service lists leaves resourceAppID null, which appears as
                                    // the text null in the JSON.
                                    JSONObject scope = new JSONObject("{ \"resourceAppId\": \"" + resourceAppID + "\", \"resourceAccess\": [ { \"id\":\"" + id + "\", \"type\": \"Role\" } ] }");

                                    if (!AzureADTenantConfiguration.checkAppRoleAssignments(appRoleAssignments, new JSONArray().put(scope))) {
                                        scopesWithoutConsent.put(defaultAppScopeIDvsName.get(id));
                                    }
                                }

                            } else {
                                // A null assignment list means consent could not be read, so the
                                // check is recorded as failed rather than reporting missing
                                // consent.
                                tsResults.put("SCOPES_CONSENT_CHECK_ERROR", false);
                            }

                            if (scopesWithoutConsent.length() > 0) {
                                tsResults.put("MISSING_CONSENT_SCOPES", scopesWithoutConsent);
                            }
                        } else {
                            tsResults.put("SCOPES_CONSENT_CHECK_ERROR", false);
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "AppConsentCheck Exception : ", e);
                        tsResults.put("SCOPES_CONSENT_CHECK_ERROR", false);
                    }
                }

                // Finds the app's service principal, lists the directory role templates it is a
                // member of, and reports configured app_role_templates it lacks. The template
                // names come from account_role_templates_names.
                if (hasAppToken || hasCliSecretToken) {
                    try {
                        String token = appStatus.getJSONObject("GRAPH_TOKEN").getString("access_token");
                        String appId = appStatus.getJSONObject("APP_DETAILS").getString("appId");
                        String servicePrincipalID = AzureADTenantConfiguration.getServicePrincipalID(appId, token,
                                Environment.getEnvironmentName(environment).msGraph());

                        if (servicePrincipalID == null) {
                            // A null service principal id is turned into an exception so the catch
                            // below records APP_ROLE_CHECK_ERROR.
                            throw new Exception("ServicePrincipalID is empty");
                        }

                        String servicePrincipalEndpoint = Environment.getEnvironmentName(environment).msGraph()
                                + "v1.0/servicePrincipals/" + servicePrincipalID + "/memberOf/microsoft.graph.directoryRole?$select=roleTemplateId";

                        Set<String> roles = CollectionUtil.jsonArrayToHashSet(getPermissions(servicePrincipalEndpoint, token, "roleTemplateId"));

                        JSONArray requiredAppRoles = AzureADTenantConfiguration.getConfigProps().getJSONArray("app_role_templates");
                        JSONObject rolesVsName = AzureADTenantConfiguration.getConfigProps().getJSONObject("account_role_templates_names");
                        JSONArray missingAppRoles = new JSONArray();

                        for (int i = 0; i < requiredAppRoles.length(); i++) {
                            String roleTemplateID = requiredAppRoles.getString(i);
                            if (!roles.contains(roleTemplateID)) {
                                missingAppRoles.put(rolesVsName.getString(roleTemplateID));
                            }
                        }

                        if (missingAppRoles.length() > 0) {
                            tsResults.put("MISSING_APP_ROLES", missingAppRoles);
                        }

                    } catch (Exception e) {
                        logger.log(Level.INFO, "Troubleshooting App Role check Exception : ", e);
                        tsResults.put("APP_ROLE_CHECK_ERROR", false);
                    }
                }
            }
        } else {
            // A null or empty status means the app could not be validated at all.
            tsResults.put("IS_APP_CHECK_FAILED", true);
        }
        return appStatus;
    }

    /**
     * Picks the scope configuration: "default" for public Azure, "AzureChinaCloud" for China, and
     * "AzureGermanyCloud" for every other environment name. From it builds, per resource, the list
     * of required scope ids. Each id counts as present when it appears as a substring of the app's
     * serialized requiredResourceAccess.
     */
    public static void checkAppScopes(JSONObject appDetails, String environment) throws Exception {

        String key = environment.equals(Environment.azure.getEnvironmentName()) ? "default" :
                environment.equals(Environment.azureChina.getEnvironmentName()) ? "AzureChinaCloud" : "AzureGermanyCloud";

        JSONArray defaultAppScopes = AzureADTenantConfiguration.getConfigProps().getJSONObject("app_scope_and_roles").getJSONArray(key);

        JSONArray serviceVSScopes = new JSONArray();

        for (int i = 0; i < defaultAppScopes.length(); i++) {
            JSONArray temp = defaultAppScopes.getJSONObject(i).getJSONArray("resourceAccess");
            String resourceAppId = defaultAppScopes.getJSONObject(i).getString("resourceAppId");

            JSONArray serviceScopes = new JSONArray();
            for (int j = 0; j < temp.length(); j++) {
                serviceScopes.put(temp.getJSONObject(j).get("id"));
            }
            // Each entry pairs a resourceAppId with its required scope ids. checkAzureADApp later
            // searches these entries to find which resource owns a scope.
            serviceVSScopes.put(new JSONObject().put("resourceAppId", resourceAppId).put("scopes", serviceScopes));
        }

        String appScopes = appDetails.getJSONObject("APP_DETAILS").getJSONArray("requiredResourceAccess").toString();

        JSONArray missingScopes = new JSONArray();
        JSONArray availableScopeIDs = new JSONArray();

        for (int i = 0; i < serviceVSScopes.length(); i++) {
            JSONArray requiredScopes = serviceVSScopes.getJSONObject(i).getJSONArray("scopes");

            for (int j = 0; j < requiredScopes.length(); j++) {
                String scope = requiredScopes.getString(j);

                // Each required id lands in exactly one of the two lists: missing or available.
                if (!appScopes.contains(scope)) {
                    missingScopes.put(scope);
                } else {
                    availableScopeIDs.put(scope);
                }
            }
        }

        // When the running product's name matches this fixed name, ignoring case, three fixed
        // scope ids are dropped from the missing and available lists below.
        Boolean isMSP = ProductHandler.productName.equalsIgnoreCase("CalvoDex M365 Security Plus");

        if (missingScopes.length() > 0) {
            appDetails.put("MISSING_SCOPES", missingScopes);

            if(isMSP) {
                JSONUtil.removeElementFromArray(missingScopes, "3b55498e-47ec-484f-8136-9013221c06a9", false);
                JSONUtil.removeElementFromArray(missingScopes, "62a82d76-70ea-41e2-9197-370581804d09", false);
                JSONUtil.removeElementFromArray(missingScopes, "504f21d6-04a7-4fcb-b167-3a299b792828", false);
            }
        }

        if(isMSP) {
            JSONUtil.removeElementFromArray(availableScopeIDs, "3b55498e-47ec-484f-8136-9013221c06a9", false);
            JSONUtil.removeElementFromArray(availableScopeIDs, "62a82d76-70ea-41e2-9197-370581804d09", false);
            JSONUtil.removeElementFromArray(availableScopeIDs, "504f21d6-04a7-4fcb-b167-3a299b792828", false);
        }

        // Scopes listed under delegated_scopes are dropped from the essential list, so the
        // admin-consent check in checkAzureADApp does not test them.
        if (AzureADTenantConfiguration.getConfigProps().has("delegated_scopes")) {
            JSONArray delegatedScopes = AzureADTenantConfiguration.getConfigProps().getJSONArray("delegated_scopes");
            for (int i = 0; i < delegatedScopes.length(); i++) {
                JSONUtil.removeElementFromArray(availableScopeIDs,delegatedScopes.get(i), false);
            }
        }

        // ESSENTIAL_SCOPES drives the consent check, ALL_SCOPES the equivalent-scope test, and
        // SERVICE_SCOPES the resourceAppId lookup in checkAzureADApp.
        appDetails.put("ESSENTIAL_SCOPES", availableScopeIDs);
        appDetails.put("ALL_SCOPES", appScopes);
        appDetails.put("SERVICE_SCOPES", serviceVSScopes);
    }

    /**
     * Authenticates the service account with its stored name and password and records MFA or
     * sign-in failures. It then tries three sources for the account's directory roles in turn: the
     * app's Graph token, a user token, then PowerShell. Required roles the account lacks are
     * reported unless it holds Global Administrator.
     */
    public static JSONObject checkServiceAccount(JSONObject accountDetails, JSONObject appStatus, JSONArray prevJobStatus, JSONObject tsResults) throws Exception {
        String environment = accountDetails.optString("AZURE_ENVIRONMENT", "AzureCloud");
        String tenant = accountDetails.getString("O365_ACCOUNT");
        // HAS_APP_TOKEN comes from checkAzureADApp. A null or empty status means only user-token
        // or PowerShell lookups are possible.
        Boolean hasAppToken = appStatus != null && appStatus.length() > 0 ? appStatus.getBoolean("HAS_APP_TOKEN") : false;
        Boolean isAccountAuthenticated = false;

        JSONObject accountInfo = null;
        JSONObject defaultRoleIDvsName = null;

        Long accountID = accountDetails.getLong("O365_ACCOUNT_ID");

        List<String> accountRoles = null;
        String token = null;
        JSONArray roles = null;
        Boolean APIPermissionCheck = false;
        Environment env = Environment.getEnvironmentName(environment);
        // The Graph URL lists the user's directory role memberships and returns only their
        // roleTemplateId values.
        String accRolesUrl = env.msGraph() + "v1.0/users/" + accountDetails.optString("ACCOUNT_NAME", null) + "/memberOf/microsoft.graph.directoryRole?$select=roleTemplateId";

        try {
            accountInfo = AzureADTenantConfiguration.authenticateUser(accountDetails.optString("ACCOUNT_NAME", null),
                    accountDetails.optString("PASSWORD", null), environment, tenant);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        // Codes 50076 and 50079 always set IS_MFA_ACCOUNT, while 50126 does so only when the
        // account is flagged IS_MFA_ENABLED. In all these cases isAccountAuthenticated stays
        // false.
        if (accountInfo != null && accountInfo.has("ERROR_CODE") && ((accountInfo.getInt("ERROR_CODE") == 50126 && accountDetails.optBoolean("IS_MFA_ENABLED", false)) || accountInfo.getInt("ERROR_CODE") == 50076 || accountInfo.getInt("ERROR_CODE") == 50079)) {
            tsResults.put("IS_MFA_ACCOUNT", true);
        } else if (accountInfo == null) {

            // fall back to the latest Exchange session check result
            for (int i = prevJobStatus.length() - 1; i >= 0; i--) {
                JSONObject moduleStatus = prevJobStatus.getJSONObject(i);

                // The list is scanned from the end, so the most recent EXCHANGE_SESSION entry
                // decides. Each entry needs a MODULE key, since getString throws otherwise and the
                // exception propagates to the caller.
                if (moduleStatus.getString("MODULE").equals("EXCHANGE_SESSION")) {
                    isAccountAuthenticated = moduleStatus.optBoolean("IS_SUCCESS", false);
                    break;
                }
            }

        } else if (!isAccountAuthenticated && accountInfo.has("ERROR_CODE") && accountInfo.getInt("ERROR_CODE") != -99) {
            // Any error code other than -99 stores ERROR_MSG under IS_ACC_ALL_AUTH_FAILED, and
            // getErrorMessages uses that value as a resource key. Code -99, or no code at all,
            // falls to the else branch and counts as authenticated.
            tsResults.put("IS_ACC_ALL_AUTH_FAILED", accountInfo.optString("ERROR_MSG"));
        } else {
            isAccountAuthenticated = true;
        }

        if (!isAccountAuthenticated) {//if exchange session is not established, service account credentials are assumed to be wrong
            // This is also reached after the MFA and sign-in-failure branches, since both leave
            // the flag false.
            tsResults.put("ACCOUNT_AUTHENTICATED", false);
        }

        // Roles from Graph are template ids, so APIPermissionCheck marks them for mapping to names
        // below. getPermissions returns null on a non-200 response, which lets the next source
        // run.
        if (hasAppToken) {
            token = appStatus.getJSONObject("GRAPH_TOKEN").getString("access_token");
            if (token != null) {
                try {
                    roles = getPermissions(accRolesUrl, token, "roleTemplateId");
                    APIPermissionCheck = true;
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception occurred while checking service account permissions using App Token : ", e);
                }
            }
        }

        // A user token is tried only for an authenticated account. It is obtained from the
        // account's cached REST API details through CredentialManager.
        if (roles == null && isAccountAuthenticated) {
            try {
                logger.log(Level.FINE, "checking service account permissions with user token");
                UserCredential userCredential = CredentialManager.getUserCredentialFor(MSRestAPIHandler.getRestApiCache(accountID));
                token = userCredential.getNewToken(env.msGraph());

                if (token != null) {
                    roles = getPermissions(accRolesUrl, token, "roleTemplateId");
                    APIPermissionCheck = true;
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception occurred while checking service account permissions using User Token : ", e);
            }
        }

        // The PowerShell lookup may add NO_PS_MODULES to tsResults when neither module is present.
        // It returns role names, not ids.
        if (roles == null && isAccountAuthenticated) {
            try {
                logger.log(Level.FINE, "checking service account permissions with powershell");
                roles = getAccountPermissionsbyPS(accountID, tsResults);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception occurred while checking service account permissions using powershell: ", e);
            }
        }

        if (roles != null) {
            defaultRoleIDvsName = AzureADTenantConfiguration.getConfigProps().getJSONObject("account_role_templates_names");

            accountRoles = new ArrayList<String>();
            // PowerShell roles are used as-is. Graph template ids are mapped to names through
            // account_role_templates_names, and ids not in that map are dropped.
            if (!APIPermissionCheck) {
                accountRoles = CollectionUtil.jsonArrayToList(roles);
            } else {
                for (int i = 0; i < roles.length(); i++) {
                    String role = roles.getString(i);
                    if (defaultRoleIDvsName.has(roles.getString(i))) {
                        role = defaultRoleIDvsName.getString(roles.getString(i));
                        accountRoles.add(role);
                    }
                }
            }

            JSONArray missingRoles = new JSONArray();
            // Global Administrator skips the comparison. For example, if the account holds only
            // Exchange Administrator and the required templates map to Exchange Administrator and
            // one other role, only that other role is reported.
            if (!accountRoles.contains("Global Administrator")) {
                JSONArray roleIDs = AzureADTenantConfiguration.getConfigProps().getJSONArray("account_role_templates");

                for (int i = 0; i < roleIDs.length(); i++) {
                    String roleName = defaultRoleIDvsName.getString((String) roleIDs.get(i));
                    if (!accountRoles.contains(roleName)) {
                        missingRoles.put(roleName);
                    }
                }
            }

            if (missingRoles.length() > 0) {
                tsResults.put("ACCOUNT_MISSING_ROLES", missingRoles);
            }

        } else {
            // No source returned roles, either because all failed or because the account was not
            // authenticated. getErrorMessages then decides which "unable to check" message to
            // show.
            tsResults.put("ACCOUNT_PERMISSION_CHECK_FAILED", true);
        }
        return tsResults;
    }

    /**
     * Sends a GET to a Graph-style URL with the given token. Returns null for any status other
     * than 200. Otherwise it collects the string under permissionKey from each object in the
     * response's "value" array, and an object without that key throws.
     */
    public static JSONArray getPermissions(String url, String token, String permissionKey) throws Exception {
        JSONArray roles = null;
        HttpResponse response = RequestHandler.makeRequest(url, token, "GET");

        if (response.getStatusLine().getStatusCode() == 200) {
            JSONArray rolesArray = new JSONObject(EntityUtils.toString(response.getEntity())).getJSONArray("value");

            roles = new JSONArray();
            for (int i = 0; i < rolesArray.length(); i++) {
                roles.put(rolesArray.getJSONObject(i).getString(permissionKey));
            }
        }
        return roles;
    }

    /**
     * Reads the account's role names through PowerShell, using the MSOnline module when the
     * environment has it and the Azure AD module otherwise. Returns null when neither module
     * exists, in which case NO_PS_MODULES is set, or when the command yields no data.
     */
    public static JSONArray getAccountPermissionsbyPS(Long accountID, JSONObject tsResults) throws Exception {
        JSONArray roles = null;
        O365CredentialProvider.O365Credential credentials = Office365Handler.getCredential(accountID);
        NativeException nativeException = new NativeException();
        List data = null;
        Boolean hasRequiredModule = false;

        if (Office365Handler.getEnvironmentDetails().optBoolean("HAS_MSOL_MODULE")) {
            hasRequiredModule = true;
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL});

            // The script lists every role and its members and keeps the names of roles whose
            // members include the user's ObjectId. %UPN% is replaced below.
            String command = "$userID = Get-MsolUser -UserPrincipalName %UPN%|select ObjectID; $Allroles = Get-MsolRole; $roles=@(); " +
                    "Foreach($role in $Allroles) { $members =@(); $members = Get-MsolRoleMember -All -RoleObjectId $role.ObjectId|select ObjectId;" +
                    " if($members.ObjectId -contains $userID.ObjectId) { $roles += New-Object -TypeName psobject -Property @{Role=$role.Name}; } } $roles;";

            // quoted as a PowerShell literal so the user name can't inject commands
            command = command.replace("%UPN%", "'" + credentials.getUsername().replace("'", "''") + "'");

            try {
                // The session is released in finally, so it is returned even when the command
                // throws.
                data = PSNativeHandler.execMSOnlineCommandSyncList(command, new String[]{"role"}, sessionInfo, nativeException);
            } finally {
                if (sessionInfo != null) {
                    sessionInfo.releaseSession();
                }
            }
        } else if (Office365Handler.getEnvironmentDetails().optBoolean("HAS_AZUREAD_MODULE")) {
            hasRequiredModule = true;
            // Same flow as the MSOnline branch, but using an Azure AD session and the Azure AD
            // directory role cmdlets.
            O365SessionHandler.SessionInfo sessionInfo = PSNativeHandler.acquireSessions(credentials, true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.AZURE});


            String command = "$userID = Get-AzureADUser -ObjectId  %UPN%|select ObjectId; $Allroles = Get-AzureADDirectoryRole; " +
                    "$roles=@(); Foreach($role in $Allroles) { $members =@(); $members = Get-AzureADDirectoryRoleMember -ObjectId" +
                    " $role.ObjectId; if($members.ObjectId -contains $userID.ObjectId) { $roles += New-Object -TypeName psobject" +
                    " -Property @{Role=$role.DisplayName} } } $roles;";

            // quoted as a PowerShell literal so the user name can't inject commands
            command = command.replace("%UPN%", "'" + credentials.getUsername().replace("'", "''") + "'");

            try {
                data = PSNativeHandler.execAzureADCommandSyncList(command, new String[]{"role"}, sessionInfo, nativeException);
            } finally {
                if (sessionInfo != null) {
                    sessionInfo.releaseSession();
                }
            }
        }


        if (data != null) {
            // Each row is a Hashtable holding the role name under "role", the column requested in
            // the command call.
            Iterator<Hashtable> itr = data.iterator();
            roles = new JSONArray();

            while (itr.hasNext()) {
                roles.put((String) itr.next().get("role"));
            }
        } else if (!hasRequiredModule) {
            tsResults.put("NO_PS_MODULES", true);
        }
        return roles;
    }

    /**
     * @param accountID
     * @return JSONObject
     * {"HAS_ERRORS":boolean, "ERRORS": JSONArray}
     */
    public static JSONObject checkExchangeSession(Long accountID, Long userId) {
        logger.log(Level.INFO, "Troubleshooting Exchange session check starts... account ID =" + accountID);
        // "EXCHANGE_SESSION" selects the getErrorMessages branch and is also the MODULE name that
        // checkServiceAccount looks for in earlier job results.
        String module = "EXCHANGE_SESSION";
        JSONObject tsResult = null;
        Boolean isSuccess = false;
        O365SessionHandler.SessionInfo sessionInfo = null;

        Object exoModuleStatus = null;
        try {
            // With a null temporary credential, no session is attempted and isSuccess stays false.
            // The result then has HAS_ERRORS true but no message, since the EXCHANGE_SESSION
            // branch reads only NATIVE_ERROR_MESSAGE_EXO.
            O365CredentialProvider.O365Credential credential = Office365Handler.getTempCredential(accountID);
            tsResult = new JSONObject();
            if (credential != null) {

                try {
                    credential.getCreds().put("USER_NAME", "");

                    exoModuleStatus = credential.getProperty("V2_MODULE_SUCCESS");

                    logger.log(Level.INFO, "TroubleShooting Current Exo module status=" + exoModuleStatus + " accID=" + accountID);
                    // V2_MODULE_SUCCESS is forced to true on this credential before the session is
                    // acquired whenever it is unset or false.
                    if (exoModuleStatus == null || !((Boolean) exoModuleStatus)) {
                        credential.setProperty("V2_MODULE_SUCCESS", true);
                    }

                    sessionInfo = PSNativeHandler.acquireSessions(credential, true, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE});
                    // Success means a session was acquired, or, failing that, getFreeSession for
                    // Exchange returned -1.
                    isSuccess = sessionInfo != null ? true :
                            (credential.getFreeSession(O365SessionHandler.SessionType.EXCHANGE, true) == -1 ? true : false);

                } catch (NativeException ne) {
                    // The Exchange error text is kept only when CommonUtil.getEXOErrorMessage maps
                    // it. isSuccess stays false either way.
                    JSONObject nativeErrorMessage = ne.getErrorMessage();
                    if (nativeErrorMessage != null && nativeErrorMessage.has("NATIVE_ERROR_MESSAGE")) {
                        String exoError = CommonUtil.getEXOErrorMessage(ne);
                        if (exoError != null) {
                            tsResult.put("NATIVE_ERROR_MESSAGE_EXO", exoError);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
            }

            // HAS_ERRORS is written into tsResult before the call, so the same object serves as
            // the moduleErrors input to getErrorMessages.
            tsResult.put("HAS_ERRORS", !isSuccess);
            tsResult.put("ERRORS", getErrorMessages(tsResult, module, userId));

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred during Exchange session troubleshooting for accountID:" + accountID);
            logger.log(Level.INFO, e.getMessage(), e);
            tsResult = new JSONObject();
            tsResult.put("ERRORS", getErrorMessages(null, module, userId));
            tsResult.put("HAS_ERRORS", true);
        } finally {
            if (sessionInfo != null) {
                // The session is released here on every path, including after the catch blocks.
                sessionInfo.releaseSession();
            }
        }
        logger.log(Level.INFO, "Troubleshooting Exchange session check Ends. account ID =" + accountID);
        return new JSONObject().put("HAS_ERRORS", tsResult.getBoolean("HAS_ERRORS"))
                .put("ERRORS", tsResult.optJSONArray("ERRORS"));
    }

    /**
     * Turns flag keys into localized messages for one module. A null moduleErrors gives the
     * generic "unable to check" message, except for CONNECTION, where the null access throws and
     * the catch returns an empty list. Messages are plain strings, or objects holding ERROR_MSG
     * and LIST_ITEMS when there are several items. An exception ends the work and returns the
     * messages gathered so far.
     */
    public static JSONArray getErrorMessages(JSONObject moduleErrors, String module, Long userId) {
        JSONArray allErrors = new JSONArray();
        StringBuilder values = null;
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);

        try {

            if (moduleErrors == null && !module.equals("CONNECTION")) {
                allErrors.put(rb.getString("o365.common.text.unable_to_check"));
            } else {
                switch (module) {
                    case "CONNECTION": {
                        // IS_MENU_ALLOWED false gives the plain proxy hint. Otherwise a TS_TYPE
                        // equal to Integer 2 picks the popup wording and anything else the
                        // redirection wording, and a Long 2 would not match.
                        String errorMsg = !moduleErrors.getBoolean("IS_MENU_ALLOWED") ? "o365.ts.cnx_error.configure_proxy" :
                                moduleErrors.get("TS_TYPE").equals(2) ? "o365.ts.cnx_error.configure_proxy_popup" : "o365.ts.cnx_error.configure_proxy_redirection";

                        allErrors.put(rb.getString(errorMsg));
                        allErrors.put(rb.getString("o365.ts.cnx_error.check_firewall_proxy"));

                        break;
                    }
                    case "ENDPOINT":
                        if (moduleErrors.has("ENDPOINTS")) {
                            JSONArray endpoints = moduleErrors.getJSONArray("ENDPOINTS");
                            JSONObject obj = new JSONObject();
                            obj.put("ERROR_MSG", rb.getString("o365.ts.endpoint_check.unable_to_connect"));
                            obj.put("LIST_ITEMS", endpoints);
                            allErrors.put(obj);
                        }
                        if (moduleErrors.has("MISSING_CERTIFICATES")) {
                            JSONArray certificates = moduleErrors.getJSONArray("MISSING_CERTIFICATES");
                            values = new StringBuilder();

                            for (int i = 0; i < certificates.length(); i++) {
                                // Every certificate message is followed by "<br/>", and the joined
                                // text fills the single parameter of the certificate-issue
                                // message.
                                values.append(certificates.getString(i)).append("<br/>");
                            }
                            allErrors.put((rb.handleGetObject("o365.ts.endpoint.network_cert_issue", new String[]{values.toString()})));

                        }
                        if (moduleErrors.has("SSL_EXCEPTION")) {
                            allErrors.put(rb.getString("o365.ts.endpoints.ssl_exception"));
                        }
                        break;

                    case "PERMISSIONS":
                        // For these flags only the presence of the key matters, not its value.
                        if (moduleErrors.has("IS_APP_AVAILABLE")) {
                            allErrors.put(rb.getString("o365.ts.permissions.app_not_configured"));
                        }

                        if (moduleErrors.has("IS_APP_CHECK_FAILED")) {
                            allErrors.put(rb.getString("o365.ts.permissions.unable_to_check_app"));
                        }

                        if (moduleErrors.has("INVALID_OBJECT_ID")) {
                            allErrors.put(rb.getString("o365.ts.permissions.invalid_app_object_id"));
                        }

                        if (moduleErrors.has("MISSING_REPLY_URLS")) {
                            JSONArray arr = moduleErrors.getJSONArray("MISSING_REPLY_URLS");
                            JSONObject obj = new JSONObject();
                            obj.put("ERROR_MSG", rb.getString("o365.ts.permissions.redirect_uri_missing"));
                            obj.put("LIST_ITEMS", arr);
                            allErrors.put(obj);
                        }

                        if (moduleErrors.has("APP_ERROR_MSG")) {
                            // The stored value is the resource key itself, as set from the
                            // validation ERROR_MSG in checkAzureADApp.
                            allErrors.put(rb.getString(moduleErrors.getString("APP_ERROR_MSG")));
                        }

                        if(moduleErrors.has("APP_CLIENT_SECRET_ERROR_MSG")) {
                            allErrors.put(rb.getString(moduleErrors.getString("APP_CLIENT_SECRET_ERROR_MSG")));
                        }

                        if (moduleErrors.has("MISSING_SCOPES")) {
                            JSONArray arr = moduleErrors.getJSONArray("MISSING_SCOPES");
                            JSONObject defaultAppScopeIDvsName = AzureADTenantConfiguration.getConfigProps().getJSONObject("app_scope_names");

                            // Several scopes become one list entry of display names from
                            // app_scope_names, and a single scope is inserted into the message
                            // text. A scope id without a display name throws and ends message
                            // building.
                            if (arr.length() > 1) {
                                JSONObject obj = new JSONObject();
                                obj.put("ERROR_MSG", rb.getString("o365.ts.permissions.app_scopes_multiple"));
                                JSONArray scopes = new JSONArray();

                                for (int i = 0; i < arr.length(); i++) {
                                    scopes.put(defaultAppScopeIDvsName.getString(arr.getString(i)));
                                }
                                obj.put("LIST_ITEMS", scopes);
                                allErrors.put(obj);

                            } else {
                                String scope = defaultAppScopeIDvsName.getString(arr.getString(0));
                                allErrors.put(rb.handleGetObject("o365.ts.permissions.app_scopes", new String[]{scope}));
                            }
                        }

                        if (moduleErrors.has("APP_REPLYURL_CHECK_ERROR")) {
                            allErrors.put(rb.getString("o365.ts.permissions.redirect_uri_check_failed"));
                        }

                        // A failed consent check takes priority, so a MISSING_CONSENT_SCOPES list
                        // is shown only when the check itself completed.
                        if (moduleErrors.has("SCOPES_CONSENT_CHECK_ERROR")) {
                            allErrors.put(rb.getString("o365.ts.permissions.scope_consent_check_failed"));

                        } else if (moduleErrors.has("MISSING_CONSENT_SCOPES")) {
                            JSONArray arr = moduleErrors.getJSONArray("MISSING_CONSENT_SCOPES");

                            if (arr.length() > 1) {
                                JSONObject obj = new JSONObject();
                                obj.put("ERROR_MSG", rb.getString("o365.ts.permissions.missing_scope_consent_multiple"));
                                obj.put("LIST_ITEMS", arr);
                                allErrors.put(obj);
                            } else {
                                allErrors.put(rb.handleGetObject("o365.ts.permissions.missing_scope_consent", new String[]{arr.getString(0)}));
                            }
                        }

                        // A failed role check takes priority over missing app roles. Role names go
                        // through account_rolename_vs_keys to resource keys before being
                        // localized.
                        if (moduleErrors.has("APP_ROLE_CHECK_ERROR")) {
                            allErrors.put(rb.getString("o365.ts.permissions.unable_to_check_appRoles"));

                        } else if (moduleErrors.has("MISSING_APP_ROLES")) {

                            JSONObject roleNamevsKeys = AzureADTenantConfiguration.getConfigProps().getJSONObject("account_rolename_vs_keys");

                            JSONArray arr = moduleErrors.getJSONArray("MISSING_APP_ROLES");

                            if (arr.length() > 1) {
                                JSONObject obj = new JSONObject();
                                obj.put("ERROR_MSG", rb.getString("o365.ts.permissions.app_role_missing_multiple"));
                                JSONArray roles = new JSONArray();

                                for (int i = 0; i < arr.length(); i++) {
                                    roles.put(rb.getString(roleNamevsKeys.getString(arr.getString(i))));
                                }

                                obj.put("LIST_ITEMS", roles);
                                allErrors.put(obj);

                            } else {
                                allErrors.put(rb.handleGetObject("o365.ts.permissions.app_role_missing", new String[]{rb.getString(roleNamevsKeys.getString(arr.getString(0)))}));
                            }
                        }

                        if (moduleErrors.has("IS_ACC_ALL_AUTH_FAILED")) {
                            allErrors.put(rb.getString(rb.getString("o365.ts.permissions.acc_auth_failed")
                                    + " " + rb.getString(moduleErrors.optString("IS_ACC_ALL_AUTH_FAILED"))));
                        }

                        if (moduleErrors.has("IS_MFA_ACCOUNT")) {
                            allErrors.put(rb.getString("o365.ts.permissions.acc_mfa_bypass"));
                        }

                        if (moduleErrors.has("ACCOUNT_PERMISSION_CHECK_FAILED")) {
                            // The "no modules" wording is used only when NO_PS_MODULES is set and
                            // ACCOUNT_AUTHENTICATED is absent. That key is put only as false, so
                            // its absence counts as authenticated.
                            String errMsg = moduleErrors.has("NO_PS_MODULES") && moduleErrors.optBoolean("ACCOUNT_AUTHENTICATED", true) ?
                                    "o365.ts.permissions.unable_to_check_account_permissions_no_modules" : "o365.ts.permissions.unable_to_check_account_permissions";

                            allErrors.put(rb.getString(errMsg));
                        }
                        if (moduleErrors.has("ACCOUNT_MISSING_ROLES")) {

                            // Uses the same role-name-to-key mapping as the app role branch:
                            // several roles become a list entry, and one role is inserted into the
                            // message text.
                            JSONObject roleNamevsKeys = AzureADTenantConfiguration.getConfigProps().getJSONObject("account_rolename_vs_keys");
                            JSONArray acntMissingRoles = moduleErrors.getJSONArray("ACCOUNT_MISSING_ROLES");

                            if (acntMissingRoles.length() > 1) {
                                JSONObject obj = new JSONObject();
                                obj.put("ERROR_MSG", rb.getString("o365.ts.permissions.account_permission_multiple"));
                                JSONArray roles = new JSONArray();

                                for (int i = 0; i < acntMissingRoles.length(); i++) {
                                    roles.put(rb.getString(roleNamevsKeys.getString(acntMissingRoles.getString(i))));
                                }
                                obj.put("LIST_ITEMS", roles);
                                allErrors.put(obj);

                            } else {
                                allErrors.put(rb.handleGetObject("o365.ts.permission.account_permission", new String[]{rb.getString(roleNamevsKeys.getString(acntMissingRoles.getString(0)))}));
                            }
                        }
                        break;

                    case "EXCHANGE_SESSION":
                        // The Exchange module failure text is followed by the localized mapped
                        // error, whose key was stored by checkExchangeSession.
                        if (moduleErrors.has("NATIVE_ERROR_MESSAGE_EXO")) {
                            String message = rb.getString("o365.ts.exo_ps.exo_module_failed");
                            message = message + " " + rb.getString(moduleErrors.getString("NATIVE_ERROR_MESSAGE_EXO"));
                            allErrors.put(message);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return allErrors;
    }

    /**
     * Returns four fixed resource keys as a fixed-size list, so callers cannot add to or remove
     * from it.
     */
    public static List getTaskErrorKeys() {
        return Arrays.asList("o365.native.exception.invalid_argument", "o365.native.exception.cmdlet_not_found",
                "o365.native.exception.access_denied", "o365.rest_api.exception.unexpected");
    }
}
