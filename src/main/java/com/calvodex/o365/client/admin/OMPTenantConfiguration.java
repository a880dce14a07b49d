package com.calvodex.o365.client.admin;

import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds a Microsoft 365 tenant: the administrator signs in to Azure AD, the stages of the Azure AD
 * configuration (the "stages" of AzureADTenantConfiguration's configuration, each a STAGE with
 * BREAK_ON_FAILURE) are run with that sign-in, and the tenant is added with what they made. The
 * details of one configuration are kept in the session under its uuid (ENVIRONMENT, STATUS: stage
 * to SUCCESS or the message key of its failure, ERRORS, MSGRAPH token, TENANT_INFO, APP_DETAILS,
 * SERVICE_ACCOUNT). The servlets of the products extend it and answer with what processRequest returns.
 */
public class OMPTenantConfiguration extends HttpServlet {

    protected static Logger logger = Logger.getLogger("O365Logger");

    private static final String SUCCESS = "SUCCESS";
    private static final String AUTH_CODE_PATH = "/AADAuthCode.do";
    private static final String APP_GRANT_PATH = "/AADAppGrantSuccess.do";
    private static final String CONFIG_PAGE = "/AADConfigSuccess.do";

    /**
     * Handles one step of the configuration, by the request's parameters:
     * environment (with uuid): starts it and sends the browser to the Azure AD sign-in;
     * code (with state): the sign-in's reply, whose tokens and tenant are kept;
     * getConsentURL (with uuid, APP_ID): gives the admin consent URL of the application as CONSENT_URL;
     * admin_consent or error (with state): the consent's reply;
     * uuid with stage: runs that stage, giving its STATUS and the NEXT_STAGE (END after the last one
     * or a failed breaking stage);
     * uuid with action -1: ends it, adding the tenant when every stage succeeded (ERROR, STATUS).
     */
    public JSONObject processRequest(HttpServletRequest request, HttpServletResponse response) {
        // This is the answer. The branches that redirect or forward leave it empty, and any
        // exception sets ERROR and STATUS failed.
        JSONObject details = new JSONObject();
        try {
            if (request.getParameter("environment") != null && request.getParameter("uuid") != null) {
                String uuid = request.getParameter("uuid");
                String env = request.getParameter("environment");
                Environment environment = Environment.getEnvironmentName(env);
                JSONObject instDetails = new JSONObject();
                instDetails.put("ENVIRONMENT", env);
                instDetails.put("ERRORS", new JSONArray());
                instDetails.put("STATUS", new JSONObject());
                // runStage sets this to one past the stage it was asked to run.
                instDetails.put("CURRENT_STAGE_IDX", 0);
                // The entry is keyed by the uuid the browser sent, so starting again with the same
                // uuid replaces the earlier details.
                request.getSession().setAttribute(uuid, instDetails);
                String clientId = AzureADTenantConfiguration.getEnvClientId(env, AzureADTenantConfiguration.getConfigProps());
                String loginUrl = environment.loginUrl() + "common/oauth2/authorize?response_type=code&client_id=" + clientId
                        + "&resource=" + URLEncoder.encode(environment.msGraph(), "UTF-8") + "&prompt=select_account";
                loginUrl += getReplyAndState(request, AUTH_CODE_PATH, uuid);
                response.sendRedirect(loginUrl);
            } else if (request.getParameter("code") != null && request.getParameter("state") != null) {
                String uuid = request.getParameter("state");
                JSONObject instDetails = getInstanceDetails(request, uuid);
                Environment environment = Environment.getEnvironmentName(instDetails.optString("ENVIRONMENT", null));
                // The token request must name the same redirect_uri as the sign-in. getReplyUrl
                // gives the same value that getReplyAndState sent for this path.
                String replyUrl = getReplyUrl(request, AUTH_CODE_PATH);
                JSONObject tokens = TokenVendor.getAccessTokenByAuthGrant(request.getParameter("code"), environment.tokenProvider(), replyUrl, environment);
                // When a refresh token is present it is used to get the Graph token; otherwise the
                // first tokens are kept as they are.
                JSONObject graphTokens = tokens.has("refresh_token") ? TokenVendor.getGraphTokenByRefreshToken(tokens.getString("refresh_token"), environment, replyUrl) : tokens;
                // Stage -1 is forwarded on any failure. Stage 0 is forwarded only when the sign-in
                // succeeded and the tenant is new.
                String stage = "-1";
                if (!graphTokens.has("access_token")) {
                    logger.log(Level.INFO, "Azure AD sign-in for the tenant configuration failed: {0}", graphTokens.optString("ERROR_MSG", graphTokens.optString("error", null)));
                    instDetails.getJSONObject("STATUS").put("USER_LOGIN", graphTokens.optString("ERROR_MSG", "aad.config.error.user_login_failed"));
                } else {
                    instDetails.put("MSGRAPH", graphTokens);
                    JSONObject tenantInfo = AzureADTenantConfiguration.getTenantInfo(graphTokens.getString("access_token"), environment.getEnvironmentName());
                    if (tenantInfo.optString("TENANT", null) == null) {
                        instDetails.getJSONObject("STATUS").put("USER_LOGIN", "aad.config.error.tenant_details");
                    } else if (Office365Handler.getAccountId(tenantInfo.getString("TENANT")) != null) {
                        instDetails.getJSONObject("STATUS").put("USER_LOGIN", "aad.tenant.config.status.tenant_exists");
                    } else {
                        instDetails.put("TENANT_INFO", tenantInfo);
                        instDetails.getJSONObject("STATUS").put("USER_LOGIN", SUCCESS);
                        stage = "0";
                    }
                }
                request.getSession().setAttribute(uuid, instDetails);
                request.getRequestDispatcher(CONFIG_PAGE + "?state=" + uuid + "&stage=" + stage).forward(request, response);
            } else if (request.getParameter("getConsentURL") != null) {
                String uuid = request.getParameter("uuid");
                // This also works without a session entry: the environment and tenant then come
                // from the ENVIRONMENT and TENANT parameters, and without a tenant "common" is
                // used.
                JSONObject instDetails = uuid != null ? (JSONObject) request.getSession().getAttribute(uuid) : null;
                String env = instDetails != null ? instDetails.optString("ENVIRONMENT", null) : request.getParameter("ENVIRONMENT");
                String tenant = instDetails != null && instDetails.has("TENANT_INFO") ? instDetails.getJSONObject("TENANT_INFO").optString("TENANT", null) : request.getParameter("TENANT");
                Environment environment = Environment.getEnvironmentName(env);
                // the redirect_uri is kept last: callers may replace it
                details.put("CONSENT_URL", environment.loginUrl() + (tenant != null ? tenant : "common") + "/v2.0/adminconsent?client_id=" + request.getParameter("APP_ID")
                        + "&scope=" + URLEncoder.encode(environment.msGraph() + ".default", "UTF-8") + getStateThenReply(getReplyAndState(request, APP_GRANT_PATH, uuid)));
            } else if ((request.getParameter("admin_consent") != null || request.getParameter("error") != null) && request.getParameter("state") != null) {
                String uuid = request.getParameter("state");
                JSONObject instDetails = getInstanceDetails(request, uuid);
                // Consent counts only when there is no error and admin_consent parses as true, in
                // any case.
                boolean granted = request.getParameter("error") == null && Boolean.parseBoolean(request.getParameter("admin_consent"));
                if (!granted) {
                    logger.log(Level.INFO, "Admin consent not granted: {0} {1}", new Object[]{request.getParameter("error"), request.getParameter("error_description")});
                }
                // The GRANT_ACCESS status is set here, from the consent reply, and not by
                // runStage.
                instDetails.getJSONObject("STATUS").put("GRANT_ACCESS", granted ? SUCCESS : "aad.config.error.consent_not_granted");
                if (instDetails.has("APP_DETAILS")) {
                    instDetails.getJSONObject("APP_DETAILS").put("CONSENT_STATUS", granted ? SUCCESS : AzureADTenantConfiguration.REQUIRE_CONSENT);
                }
                request.getSession().setAttribute(uuid, instDetails);
                request.getRequestDispatcher(CONFIG_PAGE + "?state=" + uuid + "&stage=-1").forward(request, response);
            } else if (request.getParameter("uuid") != null && request.getParameter("stage") != null) {
                String uuid = request.getParameter("uuid");
                JSONObject instDetails = getInstanceDetails(request, uuid);
                // A stage that is not an integer throws, and the answer is failed.
                runStage(request, instDetails, Integer.parseInt(request.getParameter("stage")), details);
                request.getSession().setAttribute(uuid, instDetails);
            } else if (request.getParameter("uuid") != null && request.getParameter("action") != null) {
                // Any action other than -1 answers an empty object.
                if ("-1".equals(request.getParameter("action"))) {
                    // A missing session entry reaches finish as null and is answered with
                    // no_actions_performed rather than an exception.
                    JSONObject instDetails = (JSONObject) request.getSession().getAttribute(request.getParameter("uuid"));
                    finish(instDetails, details);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "OMPTenantConfiguration:processRequest", e);
            details.put("ERROR", true);
            details.put("STATUS", "aad.tenant.config.status.failed");
        }
        return details;
    }

    /**
     * Adds the tenant the configuration made (see Office365Handler.addTenantAndApp); SUCCESS, or
     * the message key of the failure.
     */
    protected String addTenant(JSONObject processDetails) {
        return Office365Handler.addTenantAndApp(processDetails);
    }

    private void finish(JSONObject instDetails, JSONObject details) throws Exception {
        if (instDetails == null || !instDetails.has("STATUS") || instDetails.getJSONObject("STATUS").length() == 0) {
            details.put("ERROR", true);
            details.put("STATUS", "aad.config.error.no_actions_performed");
            return;
        }
        JSONObject status = instDetails.getJSONObject("STATUS");
        // Every recorded status must be SUCCESS, USER_LOGIN and GRANT_ACCESS included. Key order
        // is not fixed, so when several stages failed, which of them is reported can vary.
        for (String stage : status.keySet()) {
            if (!SUCCESS.equalsIgnoreCase(status.optString(stage))) {
                details.put("ERROR", true);
                details.put("STATUS", status.optString(stage));
                return;
            }
        }
        String result = addTenant(instDetails);
        details.put("ERROR", !SUCCESS.equals(result));
        details.put("STATUS", result);
        // putOpt adds nothing for null, so the account id appears only when addTenant stored it in
        // the details.
        details.putOpt("O365_ACCOUNT_ID", instDetails.opt("O365_ACCOUNT_ID"));
    }

    private void runStage(HttpServletRequest request, JSONObject instDetails, int stageIdx, JSONObject details) throws Exception {
        JSONArray stages = AzureADTenantConfiguration.getConfigProps().getJSONArray("stages");
        // NEXT_STAGE is taken from the index before the stage runs, and is END past the last
        // stage.
        JSONObject nextStage = stages.optJSONObject(stageIdx + 1);
        details.put("NEXT_STAGE", nextStage != null ? nextStage.get("STAGE") : "END");
        // The index advances even when the stage fails or the index is out of range.
        instDetails.put("CURRENT_STAGE_IDX", stageIdx + 1);
        JSONObject stageDetails = stages.optJSONObject(stageIdx);
        // For an index out of range, only NEXT_STAGE is answered and no status is recorded.
        if (stageDetails == null) {
            return;
        }
        String stage = stageDetails.optString("STAGE", null);
        String env = instDetails.optString("ENVIRONMENT", null);
        Environment environment = Environment.getEnvironmentName(env);
        // getJSONObject throws when the sign-in or tenant lookup has not stored MSGRAPH or
        // TENANT_INFO, which ends in a failed answer.
        String token = instDetails.getJSONObject("MSGRAPH").optString("access_token", null);
        String tenant = instDetails.getJSONObject("TENANT_INFO").optString("TENANT", null);
        String status = SUCCESS;
        switch (stage) {
            case "VALIDATE_USER":
                if (!AzureADTenantConfiguration.isGlobalAdmin(token, environment)) {
                    status = "aad.config.error.user_not_global_admin";
                }
                break;
            case "REGISTER_APP":
                JSONObject app = AzureADTenantConfiguration.registerApp(instDetails, env, tenant);
                // Registration counts only when it returned APPLICATION_SECRET and no ERROR_MSG.
                if (app != null && !app.has("ERROR_MSG") && app.has("APPLICATION_SECRET")) {
                    // The app still needs consent; the consent reply sets CONSENT_STATUS.
                    app.put("CONSENT_STATUS", AzureADTenantConfiguration.REQUIRE_CONSENT);
                    instDetails.put("APP_DETAILS", app);
                    AzureADTenantConfiguration.patchReplyURLS(environment, token, app.optString("id", null), AzureADTenantConfiguration.getReplyURLs(env));
                } else {
                    status = app != null ? app.optString("ERROR_MSG", "aad.config.error.app_create_error") : "aad.config.error.app_create_error";
                }
                break;
            case "CREATE_SERVICE_ACCOUNT":
                JSONObject serviceAccount = AzureADTenantConfiguration.createServiceAccount(token, environment.msGraph(), tenant);
                if (serviceAccount != null && serviceAccount.has("PASSWORD")) {
                    instDetails.put("SERVICE_ACCOUNT", serviceAccount);
                } else {
                    status = "aad.config.error.service_account_error";
                }
                break;
            case "GRANT_ACCESS":
                JSONObject appDetails = instDetails.optJSONObject("APP_DETAILS");
                if (appDetails == null) {
                    status = "aad.config.error.app_create_error";
                    break;
                }
                // Unlike getConsentURL, this always uses the signed-in tenant and never falls back
                // to "common".
                String consentUrl = environment.loginUrl() + tenant + "/v2.0/adminconsent?client_id=" + appDetails.optString("appId", null)
                        + "&scope=" + URLEncoder.encode(environment.msGraph() + ".default", "UTF-8")
                        + getStateThenReply(getReplyAndState(request, APP_GRANT_PATH, request.getParameter("uuid")));
                details.put("GRANT_ACCESS", true);
                details.put("GRANT_REDIRECT_URL", consentUrl);
                // the consent's reply sets the stage's status
                return;
            default:
                status = "aad.config.error.stage_not_supported";
                break;
        }
        details.put("STAGE_COMPLETED", stage);
        details.put(stage, status);
        if (!SUCCESS.equals(status)) {
            // Each failure is appended, so a stage that is run again adds its failure again.
            instDetails.getJSONArray("ERRORS").put(status);
            // Only breaking stages end the run; a failed stage without BREAK_ON_FAILURE lets the
            // next stage run.
            if (stageDetails.optBoolean("BREAK_ON_FAILURE")) {
                details.put("NEXT_STAGE", "END");
            }
        }
        // Status is keyed by stage name, so running a stage again overwrites its earlier result.
        instDetails.getJSONObject("STATUS").put(stage, status);
    }

    private static JSONObject getInstanceDetails(HttpServletRequest request, String uuid) {
        JSONObject instDetails = (JSONObject) request.getSession().getAttribute(uuid);
        if (instDetails == null) {
            // An unknown uuid or an expired session throws, and the answer is failed.
            throw new IllegalStateException("No tenant configuration in progress for " + uuid);
        }
        return instDetails;
    }

    /** The reply URL of the path for the URL the browser used. */
    private static String getReplyUrl(HttpServletRequest request, String path) throws Exception {
        // Away from localhost, the preferred reply URL is used and the path is ignored.
        if (!"localhost".equalsIgnoreCase(request.getServerName())) {
            return AADConfigurationHandler.getPreferredReplyURL(request, 0);
        }
        return AADConfigurationHandler.checkAndGetReverseProxyURL(request) + path;
    }

    /**
     * "&redirect_uri=...&state=..." for the path: away from localhost the preferred reply page is
     * used, with the path's URL carried in the encrypted state.
     */
    private static String getReplyAndState(HttpServletRequest request, String path, String uuid) throws Exception {
        String currentUri = AADConfigurationHandler.checkAndGetReverseProxyURL(request) + path;
        String replyUrl = getReplyUrl(request, path);
        String state = "localhost".equalsIgnoreCase(request.getServerName()) ? uuid : AADConfigurationHandler.getEncryptedState(currentUri + " " + uuid);
        return "&redirect_uri=" + URLEncoder.encode(replyUrl, "UTF-8") + "&state=" + URLEncoder.encode(state, "UTF-8");
    }

    /** The same parameters with the redirect_uri last. */
    private static String getStateThenReply(String replyAndState) {
        // This needs "&state=", which getReplyAndState always gives: "&redirect_uri=R&state=S"
        // becomes "&state=S&redirect_uri=R".
        int state = replyAndState.indexOf("&state=");
        return replyAndState.substring(state) + replyAndState.substring(0, state);
    }
}
