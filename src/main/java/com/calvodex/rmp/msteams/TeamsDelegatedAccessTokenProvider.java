/*
 * Runs the browser side of an OAuth authorization-code sign-in that obtains delegated Microsoft
 * Graph tokens for Teams, and reports its progress. A request carrying environment builds an
 * authorize URL from the account's tenant and client IDs, stores a progress object in the HTTP
 * session under the given uuid, and redirects. The identity provider's return carries code and
 * state; state finds that session object, the code is exchanged for tokens, the refresh token is
 * traded for Graph tokens, and these go to DelegatedAccessTokenManager. A request with uuid and
 * action=-1 reads the stored status for polling, and settings come from a JSON file cached in
 * configProps.
 */
package com.calvodex.rmp.msteams;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.msteams.teams.DelegatedAccessTokenManager;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.rmp.office365.configuration.modernauth.http.RequestHandler;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamsDelegatedAccessTokenProvider extends HttpServlet {
    /**
     * Static, so all servlet instances share it; null until the first initConfigProps call loads
     * the file.
     */
    public static JSONObject configProps = null;
    private Long o365AccountId;
    /**
     * The JSON from processRequest is always written back; the redirect and forward branches leave
     * it empty, and a failure while writing is only logged.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        JSONObject details = processRequest(request, response);
        try {
            CommonUtil.setResponseText(response, details.toString());
        } catch (Exception ex) {
            LogWriter.msTeams.info("TenantConfiguration:doGet " + ex);
        }
    }

    /**
     * The file is read only once: after configProps is set, later calls ignore propertiesPath and
     * return the cached object. A null path means conf/TeamsConfiguration.json under the
     * server.home system property.
     */
    public static JSONObject initConfigProps(String propertiesPath) throws Exception {
        if (configProps == null) {
            if (propertiesPath == null) {
                propertiesPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "TeamsConfiguration.json";
            }
            configProps = JSONObjectUtil.loadJSONObjectFromFile(propertiesPath);
        }
        return configProps;
    }

    /**
     * The request argument is not used; the first entry of the configured redirect_uri array is
     * returned, or null when that array is empty.
     */
    public static String getPreferredReplyURL(HttpServletRequest request) throws Exception {
        JSONObject configProps = getConfigProps();
        return configProps.getJSONArray("redirect_uri").optString(0, null); // No I18N
    }

    public static JSONObject getConfigProps() throws Exception {
        return initConfigProps(null);
    }

    /**
     * The state text is RSA-encrypted with the embedded X.509 public key, using the provider's
     * default mode and padding for "RSA" and the platform default charset for the input bytes. The
     * ciphertext is encoded as URL-safe Base64 without padding, so it can be appended to the login
     * URL as it is.
     */
    public static String getEncryptedState(String state) throws Exception {
        String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDIGqgdYXU/XmgYgTNEP/kW7yl9v/ZkdaKlunXWWmzhIL7MdAN0S25a2nBtHunZMuv/BkoWaUYulvQobOMPSloKnvLSlW6rug/7NDzEtpOrh9F+WCMb5rlU8a07hpeCqNCRh2rzCjQJXyawYsE0AWjSWm/ARSiexh92+4tu7iOYuQIDAQAB"; // No I18N
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        Cipher cipher = Cipher.getInstance("RSA"); // No I18N
        cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(keySpec));
        byte[] cipherTextArray = cipher.doFinal(state.getBytes());
        String cipherText = Base64.encodeBase64URLSafeString(cipherTextArray);
        return cipherText;
    }
    
    public JSONObject processRequest(HttpServletRequest request, HttpServletResponse response) {
        String code, loginUrl, serverName = "", uuid, env, replyUrl = "";
        String currentUri = "";
        LogWriter.msTeams.info("Inside  processRequest: ");
        JSONObject responseDetails = new JSONObject();
        LogWriter.msTeams.info("request.getParameter(\"spAccountId\"): " + request.getParameter("spAccountId"));
        // spAccountId is optional; without it the id stays null here and the code branch takes it
        // from the session object. A non-numeric value throws before the try block, so the error
        // forwarding below does not apply to it.
        Long o365AccountId = request.getParameter("spAccountId") != null ? SPBackupUtil.getO365AccountIdBySpAccountId(Long.parseLong(request.getParameter("spAccountId"))) : null;
        try {
                // Branches are tried in order: environment, then code, then uuid with action; a
                // request with none of these returns an empty JSON object.
                if (request.getParameter("environment") != null) { // No I18N
                JSONObject accDetails = TenantConfigurationServer.getAccountDetails(o365AccountId, true);

                env = request.getParameter("environment"); // No I18N
                Environment environment = Environment.getEnvironmentName(env); // No I18N
                
                // The URL has the form <environment login URL><tenant
                // id>/oauth2/authorize?response_type=code... with the account's client id and the
                // environment's Graph address as scope; redirect_uri and state are added below.
                loginUrl = environment.loginUrl() + accDetails.getString("AZURE_TENANT_ID") + "/"  // No I18N
                        + "oauth2/authorize?response_type=code&&client_id=" // No I18N
                        + accDetails.getString("CLIENT_ID") // No I18N
                        + "&scope=" + environment.msGraph(); // No I18N
                LogWriter.msTeams.info("Login URL = "+loginUrl);

                uuid = request.getParameter("uuid"); // No I18N
                // Progress object for this sign-in, kept in the session under uuid; the callback
                // reads it back by its state value, and the action=-1 poll reads its STATUS.
                JSONObject tokenMap = new JSONObject(); // No I18N
                tokenMap.put("ENVIRONMENT", env); // No I18N
                tokenMap.put("ERRORS", new JSONArray()); // No I18N
                tokenMap.put("STATUS", new JSONObject()); // No I18N
                tokenMap.put("CURRENT_STAGE_IDX", 0); // No I18N
                tokenMap.put("O365_ACCOUNT_ID", o365AccountId); // No I18N
                String setRedirectMode = request.getParameter("setRedirectMode"); //No I18N
                // Boolean.valueOf gives true only for "true" in any case, so any other value
                // leaves REDIRECT_MODE and INITIATOR_URL unset.
                if (setRedirectMode != null && Boolean.valueOf(setRedirectMode)) { // No I18N
                    tokenMap.put("REDIRECT_MODE", true); // No I18N
                    tokenMap.put("INITIATOR_URL", request.getParameter("referer")); // No I18N
                }
                request.getSession().setAttribute(uuid, tokenMap);

                serverName = request.getServerName();
                currentUri = request.getScheme() + "://" + serverName + ":"
                        + request.getServerPort() + "/AADTeamsAuthCode.do"; // No I18N

                // Create 'state' parameter value for OAuth authentication request
                String state2;
                if (!(serverName.equalsIgnoreCase("localhost"))) { // No I18N
                    state2 = currentUri + " " + uuid;
                    loginUrl += "&redirect_uri=" + getPreferredReplyURL(request);
                    state2 = getEncryptedState(state2);
                } else {
                    state2 = uuid;
                    loginUrl += "&redirect_uri=" + currentUri;
                }
                loginUrl += "&state=" + state2; // No I18N

                LogWriter.msTeams.info("Login URL 2 = "+loginUrl);

                response.sendRedirect(loginUrl);
            } else if (request.getParameter("code") != null) {
                code = request.getParameter("code");
                String state = request.getParameter("state");

                // The state value is used directly as the session key; with no matching entry
                // instDetails is null, and the NullPointerException that follows is handled by the
                // catch block.
                JSONObject instDetails = (JSONObject) request.getSession().getAttribute(state);
                if (o365AccountId == null) {
                    o365AccountId = instDetails.getLong("O365_ACCOUNT_ID"); // No I18N
                }
                
                serverName = request.getServerName();
                // The token request must send the same redirect_uri as the authorize request, so
                // the same localhost rule is applied again here.
                if (!(serverName.equalsIgnoreCase("localhost"))) { // No I18N
                    replyUrl = TeamsDelegatedAccessTokenProvider.getPreferredReplyURL(request);
                } else {
                    replyUrl = request.getScheme() + "://" + serverName + ":"
                            + request.getServerPort() + "/AADTeamsAuthCode.do"; // No I18N
                }

                Environment environment = Environment.getEnvironmentName(instDetails.optString("ENVIRONMENT", null));  // No I18N
                LogWriter.msTeams.info("Environment.getEnvironmentName() : "+environment.getEnvironmentName());
                LogWriter.msTeams.info("Environment.tokenProvider() : "+environment.tokenProvider());
                JSONObject accDetails = TenantConfigurationServer.getAccountDetails(o365AccountId, true);


                // Returns null on any non-200 reply, in which case the tokens.optString call below
                // throws and the catch block forwards to the error page.
                JSONObject tokens = TeamsDelegatedAccessTokenProvider.getAccessTokenByAuthGrant(code,
                        environment.tokenProvider(), replyUrl, environment,accDetails);

                // Second step: the refresh token from the first exchange is redeemed for Graph
                // tokens; a null result counts as failure.
                JSONObject graphTokens = TeamsDelegatedAccessTokenProvider.getGraphTokenByRefreshToken(tokens.optString("refresh_token", null),  // No I18N
                        environment, replyUrl,accDetails);
                if (graphTokens == null) {
                    throw new Exception("Unable to obtain graph tokens"); // No I18N
                }
                DelegatedAccessTokenManager.setTenantIdVsTokensMap(o365AccountId, graphTokens);
                // Writing STATUS into the session object is what the action=-1 poll later reports
                // as the current status.
                instDetails.getJSONObject("STATUS").put("STATUS", "Restore Initiated"); // No I18N

                request.getRequestDispatcher("/TeamsRestoreConfig.do?state=" + state + "&stage=-1") // No I18N
                        .forward(request, response);
            } else if (request.getParameter("uuid") != null && request.getParameter("action") != null) {
                uuid = request.getParameter("uuid"); // No I18N
                String action = request.getParameter("action"); // No I18N

                // Only action -1 is handled; any other action value returns the empty object.
                if (action.equalsIgnoreCase("-1")) { // No I18N
                    JSONObject instDetails = (JSONObject) request.getSession().getAttribute(uuid);

                    // ERROR false with the stored STATUS text is returned only when the status
                    // object has at least one key; a missing session entry or empty status gives
                    // ERROR true with a message key.
                    if ((instDetails != null) && (instDetails.has("STATUS")) && (instDetails.getJSONObject("STATUS").length() >= 1)) { // No I18N
                        JSONObject status = instDetails.getJSONObject("STATUS"); // No I18N

                        if ((status != null) && (!status.isEmpty())) {
                            responseDetails.put("ERROR", false); // No I18N
                            responseDetails.put("STATUS", status.optString("STATUS", null)); // No I18N
                        }
                    } else {
                        responseDetails.put("ERROR", true); // No I18N
                        responseDetails.put("STATUS", "aad.config.error.no_actions_performed"); // No I18N
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure in the branches above is logged and forwarded to /AADConfigSuccess.do
            // with stage -1, identified by state or, failing that, by uuid.
            LogWriter.msTeams.info("Exception while processing request " + ex);
            try {
                String state = request.getParameter("state");
                if (state == null) {
                    state = request.getParameter("uuid");
                }
                request.getRequestDispatcher("/AADConfigSuccess.do?state=" + state + "&stage=-1")
                        .forward(request, response);
            } catch (IOException | ServletException excep) {
                LogWriter.msTeams.info("Exception while processing request " + excep);
            }
        }
        return responseDetails;
    }
    
    
    /**
     * Authorization-code form: no resource, so the request uses a scope, and the code is sent as
     * the grant.
     */
    public static JSONObject getAccessTokenByAuthGrant(String authCode, String providerURL,
            String replyUrl, Environment environment, JSONObject accDetails) throws Exception {
        return TeamsDelegatedAccessTokenProvider.getAccessTokenByAuthGrant(authCode, providerURL, replyUrl, environment, false, null,accDetails);
    }
    public static JSONObject getAccessTokenByAuthGrant(String authToken, String providerURL,
            String replyURL, Environment environment, boolean isRefreshToken, String resource, JSONObject accDetails)
            throws IOException, JSONException, URISyntaxException {
        
        // Form body: resource, when given, selects the older resource parameter, otherwise the
        // scope is the Graph address plus ".default". For a refresh without resource it reads
        // client_id=..&client_secret=..&scope=<graph>.default&grant_type=refresh_token&refresh_token=..&redirect_uri=...
        // Only the client id, secret and token are URL-encoded.
        String urlParameters = "client_id=" + URLEncoder.encode(accDetails.getString("CLIENT_ID"), "UTF-8") // No I18N
                + "&client_secret=" + URLEncoder.encode(accDetails.getString("CLIENT_SECRET"), "UTF-8") // No I18N
                + (resource != null ? ("&resource=" + resource) : ("&scope=" + environment.msGraph() + ".default")) // No I18N
                + "&grant_type=" + (isRefreshToken ? ("refresh_token" + "&refresh_token=" + URLEncoder.encode(authToken, "UTF-8")) : ("authorization_code" + "&code=" + URLEncoder.encode(authToken, "UTF-8"))) // No I18N
                + (replyURL != null ? ("&redirect_uri=" + replyURL) : ""); // No I18N
        HashMap headers = new HashMap();
        headers.put("Content-Type", "application/x-www-form-urlencoded"); // No I18N
        headers.put("charset", "utf-8"); // No I18N
        HttpResponse tokenResp = RequestHandler.makeRequest(providerURL, null, "POST", urlParameters, null, headers); // No I18N
        LogWriter.office365.info("TokenVendor.getAccessTokenByAuthGrant() -> providerURL : " + providerURL);

        // The body is read before the status check so that a failing reply's text can be logged;
        // any status other than 200 returns null.
        String str = EntityUtils.toString(tokenResp.getEntity());
        JSONObject token = null;
		if (tokenResp.getStatusLine().getStatusCode() != 200) {
			LogWriter.office365.info(tokenResp.getStatusLine().getReasonPhrase());
			LogWriter.office365.info(String.valueOf(tokenResp.getStatusLine().getStatusCode()));
			LogWriter.office365.info(str);
		}
		else {
			token = new JSONObject(str);
		}
        
        return token;
    }

    public static JSONObject getGraphTokenByRefreshToken(String refreshToken, Environment environment, String replyURL, JSONObject accDetails)
            throws Exception {
        // Azure Germany goes to the common/oauth2/token endpoint with the Graph address as
        // resource; every other environment uses common/oauth2/v2.0/token with a scope.
        if (Environment.azureGermany.equals(environment)) {
            return getAccessTokenByAuthGrant(refreshToken, environment.loginUrl() + "common/oauth2/token", replyURL,
                    environment, true, environment.msGraph(),accDetails);
        }
        return getAccessTokenByAuthGrant(refreshToken, environment.loginUrl() + "common/oauth2/v2.0/token", replyURL,
                environment, true, null,accDetails);
    }
}
