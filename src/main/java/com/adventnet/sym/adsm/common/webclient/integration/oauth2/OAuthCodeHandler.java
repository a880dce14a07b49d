/*
 * Runs a browser-based OAuth 2.0 setup for HR integrations through processRequest, which picks one
 * of three paths by the request parameters present. With "environment" it builds the provider's
 * authorization URL and redirects the browser, or, for the client-credentials grant, requests a
 * token at once. With "code" it handles the provider's callback, exchanges the code for tokens and
 * saves them. With "uuid" and "action" it reports the stored outcome as JSON. Each attempt is
 * tracked as a JSONObject in the HTTP session under a caller-chosen uuid, so all three steps must
 * share one session, and the encrypted OAuth state carries that uuid across the provider round
 * trip.
 */
package com.adventnet.sym.adsm.common.webclient.integration.oauth2;

import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.HTTPUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ZPeopleUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class OAuthCodeHandler extends HttpServlet
{
    private static Logger logger = Logger.getLogger("APILogger");
    /**
     * Path appended to the people host that checkIfUserHasAdminRole derives from the accounts URL.
     */
    private static final String ORGANISATION_LIST_ZPEOPLE_API_URL = "/api/getOrganisations";

    /**
     * Values of the creds field "clientAuthentication" that choose where the token exchange sends
     * the client id and secret: 0 puts them in the form body, 1 puts them in a Basic Authorization
     * header.
     */
    public static final long IN_BODY = 0L;
    public static final long IN_HEADER = 1L;

    public String getRedirectURI(HttpServletRequest request)
    {
        String redirect_uri;
        if (ClusterUtil.isRequestFromLoadBalancer(request))
        {
            redirect_uri = ClusterUtil.getLoadBalancerUrl() + "/OAuthCode.do";
        }
        else
        {
            // The port is always written out, even a default one such as 443.
            redirect_uri = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + "/OAuthCode.do";
        }
        return redirect_uri;
    }

    /**
     * Decides whether the referer may become the post-setup redirect target. It accepts only an
     * absolute http or https URL whose host equals this request's server name or, behind the load
     * balancer, the balancer URL's host. Port and path are not compared. A null, relative or
     * unparsable URL, or any other scheme, gives false.
     */
    private boolean isInitiatorURLOfThisServer(HttpServletRequest request, String url)
    {
        if (url == null)
        {
            return false;
        }
        try
        {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // A relative referer such as "/admin" parses with a null scheme and a null host, so it
            // is rejected here.
            if (scheme == null || host == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
            {
                return false;
            }
            if (host.equalsIgnoreCase(request.getServerName()))
            {
                return true;
            }
            if (ClusterUtil.isRequestFromLoadBalancer(request))
            {
                String loadBalancerUrl = ClusterUtil.getLoadBalancerUrl();
                // A load balancer URL that cannot be parsed throws URISyntaxException, which the
                // catch below turns into false.
                return loadBalancerUrl != null && host.equalsIgnoreCase(new URI(loadBalancerUrl).getHost());
            }
            return false;
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }

    /**
     * Branch order matters: "environment" is checked first, then "code", then "uuid" with
     * "action". The first two branches write a redirect or an HTML page to the response and return
     * an empty JSONObject. The third fills in status, statusMessage and sometimes headerData. An
     * exception that escapes any branch is reported as status "error", with the translated generic
     * message under the key "response". A request that matches no branch gets an empty object.
     */
    @SuppressWarnings("deprecation")
    public JSONObject processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        Locale locale = request.getLocale();
        // The bundle for the caller's locale translates the i18n keys kept in STATUS_MESSAGE when
        // the status query answers.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject responseDetails = new JSONObject();
        try
        {
            if (request.getParameter("environment") != null)
            {
                String env = request.getParameter("environment");
                // The client picks the uuid. The same value must come back later with "action" to
                // read the result from the session.
                String uuid = request.getParameter("uuid");
                String loginUrl = "";
                JSONObject oAuthRequestDetails = new JSONObject();
                if (env.equals("ZPeople"))
                {
                    String creds = request.getParameter("creds");
                    // getString throws when a creds key is missing, and the outer catch then
                    // reports a generic error.
                    JSONObject credsJSON = new JSONObject(creds);
                    String accountURL = credsJSON.getString("ZOHO_ACCOUNT_URL");
                    String clientId = credsJSON.getString("CLIENT_ID");
                    String clientSecret = credsJSON.getString("CLIENT_SECRET");

                    // An empty account URL falls back to the default accounts host.
                    if (accountURL == null || accountURL.equals(""))
                    {
                        accountURL = "https://accounts.zoho.com";
                    }

                    accountURL = accountURL.replaceFirst("/*$", "");
                    // Fields are joined by single spaces. The callback splits on spaces and reads
                    // index 0 as the uuid, then the environment, account URL, client id and secret
                    // at indexes 1 to 4. Any field that contains a space shifts these indexes.
                    String state = uuid + " " + env + " " + accountURL + " " + clientId + " " + clientSecret;

                    // Encrypted so the values can pass through the provider and be decrypted by
                    // the "code" branch of this same servlet.
                    state = new EnDecryptAES256Impl().encrypt(state);
                    String redirect_uri = getRedirectURI(request);
                    // Requests the forms and employee-read scopes with offline access and a forced
                    // consent prompt. The encrypted state is appended as the state parameter, and
                    // the provider returns it with the code.
                    loginUrl = accountURL + "/oauth/v2/auth?scope=ZOHOPEOPLE.forms.ALL,ZOHOPEOPLE.employee.READ&client_id=" + clientId + "&response_type=code&prompt=consent&access_type=offline&redirect_uri=" + redirect_uri + "&state=" + state;
                    oAuthRequestDetails.put("ENVIRONMENT", env);
                    oAuthRequestDetails.put("STATUS", "REQUEST_INITIATED");
                    String setRedirectMode = request.getParameter("setRedirectMode");
                    String initiatorURL = request.getParameter("referer");
                    // Redirect mode is recorded only when setRedirectMode parses as true and the
                    // referer passes the host check. Without it the callback ends by closing the
                    // popup window.
                    if (setRedirectMode != null && Boolean.valueOf(setRedirectMode) && isInitiatorURLOfThisServer(request, initiatorURL))
                    {
                        oAuthRequestDetails.put("REDIRECT_MODE", true);
                        oAuthRequestDetails.put("INITIATOR_URL", initiatorURL);
                    }
                    // The callback finds its attempt through this session entry, so it must be
                    // stored before the browser leaves for the provider.
                    request.getSession().setAttribute(uuid, oAuthRequestDetails);
                    response.sendRedirect(loginUrl);
                }
                else
                {
                    // Other environments take every endpoint from creds. grantType picks between
                    // the browser redirect ("authorizationCode") and a direct token request
                    // ("clientCredentials"). Any other value does nothing and returns an empty
                    // response.
                    String creds = request.getParameter("creds");
                    JSONObject credsJSON = new JSONObject(creds);
                    String grantType = credsJSON.getString("grantType");
                    String authURL = credsJSON.getString("authURL");
                    String clientId = credsJSON.getString("clientId");
                    String scope = credsJSON.getString("scope");
                    // Here the state holds only the uuid. The rest of the creds are kept in the
                    // session under CREDS and read back at the callback.
                    String state = uuid;
                    String callBackURL = credsJSON.getString("callBackURL");
                    String encState = new EnDecryptAES256Impl().encrypt(state);

                    if (grantType.equals("authorizationCode"))
                    {
                        String redirect_uri = request.getScheme() + "://" + callBackURL + "/OAuthCode.do";

                        // Uses "&" when the configured auth URL already has a query string,
                        // otherwise starts one with "?".
                        if (authURL.indexOf("?") != -1)
                        {
                            loginUrl = authURL + "&" + "client_id=" + clientId;
                        }
                        else
                        {
                            loginUrl = authURL + "?" + "client_id=" + clientId;
                        }

                        loginUrl = loginUrl + "&response_type=code";
                        loginUrl = loginUrl + "&redirect_uri=" + redirect_uri;
                        loginUrl = loginUrl + "&state=" + encState;

                        // The scope parameter is left out entirely when creds gives an empty
                        // scope.
                        if (!scope.isEmpty())
                        {
                            loginUrl = loginUrl + "&scope=" + scope;
                        }

                        oAuthRequestDetails.put("CREDS", credsJSON);
                        oAuthRequestDetails.put("ENVIRONMENT", env);
                        oAuthRequestDetails.put("STATUS", "REQUEST_INITIATED");
                        String setRedirectMode = request.getParameter("setRedirectMode");
                        String initiatorURL = request.getParameter("referer");
                        if (setRedirectMode != null && Boolean.valueOf(setRedirectMode) && isInitiatorURLOfThisServer(request, initiatorURL))
                        {
                            oAuthRequestDetails.put("REDIRECT_MODE", true);
                            oAuthRequestDetails.put("INITIATOR_URL", initiatorURL);
                        }
                        // state equals uuid here, so this is the same key that the callback and
                        // the status query use.
                        request.getSession().setAttribute(state, oAuthRequestDetails);
                        response.sendRedirect(loginUrl);
                    }
                    else if (grantType.equals("clientCredentials"))
                    {
                        // The client-credentials grant has no browser round trip. The token is
                        // fetched, saved and recorded under the uuid within this request.
                        String clientSecret = credsJSON.getString("clientSecret");
                        String accessURL = credsJSON.getString("accessTokenURL");
                        // appId is read as an int but kept as a String, because the session stores
                        // it that way and saveTokenDetails parses it back into a Long.
                        String appId = String.valueOf(credsJSON.getInt("appId"));
                        oAuthRequestDetails.put("ENVIRONMENT", env);
                        // Form fields are URL-encoded as UTF-8, so reserved characters in the id,
                        // secret or scope are escaped in the body.
                        String messageBody = "grant_type=client_credentials&client_id=" + URLEncoder.encode(clientId, "UTF-8");
                        messageBody += "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8");

                        if (!scope.isEmpty())
                        {
                            messageBody += "&scope=" + URLEncoder.encode(scope, "UTF-8");
                        }
                        // Per-app certificate details are looked up by appId and handed to
                        // HTTPUtil along with the token request.
                        JSONObject certDetailsObj = ADMPExternalHCMUtil.getCertDetails(Long.valueOf(appId));
                        JSONObject headers = new JSONObject();
                        headers.put("content-type", "application/x-www-form-urlencoded");
                        JSONObject responseJSON = HTTPUtil.makeRequest(HTTPUtil.POST, accessURL, headers, new JSONObject(), "", messageBody, certDetailsObj);
                        // MESSAGE "SUCCESS" means the HTTP call succeeded. The provider's own
                        // body, parsed by saveTokenDetails, sits under RESPONSE_MSG and may still
                        // report an error.
                        if (responseJSON.getString("MESSAGE").equals("SUCCESS"))
                        {
                            // saveTokenDetails returns STATUS and, on failure, usually
                            // STATUS_MESSAGE. The three outcomes below record success, the
                            // reported message, or a fixed fallback text.
                            JSONObject statusObj = saveTokenDetails(responseJSON, appId, credsJSON, grantType);
                            String status = (String) statusObj.get("STATUS");
                            if (status.equalsIgnoreCase("SUCCESS"))
                            {
                                oAuthRequestDetails.put("STATUS", "SUCCESS");
                                oAuthRequestDetails.put("STATUS_MESSAGE", "admp.admin.integrations.customHR.account_successful");
                                oAuthRequestDetails.put("APP_ID", appId);
                                request.getSession().setAttribute(uuid, oAuthRequestDetails);
                            }
                            else if (statusObj.has("STATUS_MESSAGE"))
                            {
                                oAuthRequestDetails.put("STATUS", "ERROR");
                                oAuthRequestDetails.put("STATUS_MESSAGE", (String) statusObj.get("STATUS_MESSAGE"));
                                oAuthRequestDetails.put("APP_ID", appId);
                                request.getSession().setAttribute(uuid, oAuthRequestDetails);
                            }
                            else
                            {
                                oAuthRequestDetails.put("STATUS", "ERROR");
                                oAuthRequestDetails.put("STATUS_MESSAGE", "Error in configuring");
                                oAuthRequestDetails.put("APP_ID", appId);
                                request.getSession().setAttribute(uuid, oAuthRequestDetails);
                            }
                        }
                        else
                        {
                            // A failed HTTP call is recorded with HTTPUtil's STATUS_MESSAGE when
                            // there is one, otherwise with the fixed fallback text.
                            if (responseJSON.has("STATUS_MESSAGE"))
                            {
                                oAuthRequestDetails.put("STATUS", "ERROR");
                                oAuthRequestDetails.put("STATUS_MESSAGE", (String) responseJSON.get("STATUS_MESSAGE"));
                                oAuthRequestDetails.put("APP_ID", appId);
                                request.getSession().setAttribute(uuid, oAuthRequestDetails);
                            }
                            else
                            {
                                oAuthRequestDetails.put("STATUS", "ERROR");
                                oAuthRequestDetails.put("STATUS_MESSAGE", "Error in configuring");
                                oAuthRequestDetails.put("APP_ID", appId);
                                request.getSession().setAttribute(uuid, oAuthRequestDetails);
                            }
                        }
                        if (oAuthRequestDetails.optBoolean("REDIRECT_MODE"))
                        {
                            String redirectUrl = oAuthRequestDetails.optString("INITIATOR_URL", null);
                            redirectUrl += getRedirectURLAfterConfig(env);
                            redirectUrl += (redirectUrl.indexOf("?") != -1 ? "&success=" : "?success=");
                            String status = (String) oAuthRequestDetails.get("STATUS");
                            redirectUrl += (status.equals("SUCCESS") ? "true" : "false");
                            response.sendRedirect(redirectUrl);
                        }
                        else
                        {
                            // Without redirect mode the reply is a page that closes its own
                            // window. The outcome is then read through the uuid and action
                            // request.
                            PrintWriter out = response.getWriter();
                            response.setContentType("text/html");
                            out.println("<html><script>window.close();</script></html>");
                            out.close();
                        }
                    }
                }
            }
            else if (request.getParameter("code") != null)
            {
                String code = request.getParameter("code");
                // The provider returns the encrypted state unchanged, along with the one-time
                // authorization code.
                String state = request.getParameter("state");
                JSONObject oAuthRequestDetails = new JSONObject();
                String uuid = null;
                String env = null;
                try
                {
                    // Decrypts the state and splits it on spaces. Index 0 is the uuid in both
                    // environments. If decryption fails before uuid is set, the catch leaves the
                    // session untouched.
                    state = new EnDecryptAES256Impl().decrypt(state);
                    String[] stateArray = state.split(" ");
                    uuid = stateArray[0];
                    oAuthRequestDetails = (JSONObject) request.getSession().getAttribute(uuid);
                    // The branch is chosen by the ENVIRONMENT stored in the session, not by the
                    // state text.
                    env = (String) oAuthRequestDetails.get("ENVIRONMENT");
                    if (env.equals("ZPeople"))
                    {
                        env = stateArray[1];
                        String accountURL = stateArray[2];
                        String clientId = stateArray[3];
                        String clientSecret = stateArray[4];
                        String redirect_uri = getRedirectURI(request);
                        // Exchanges the code with every parameter in the query string and an empty
                        // body. redirect_uri is recomputed with getRedirectURI so that it matches
                        // the value sent in the authorization request.
                        String refreshTokenURL = accountURL + "/oauth/v2/token?" + "grant_type=authorization_code&client_id=" + clientId + "&client_secret=" + clientSecret + "&redirect_uri=" + redirect_uri + "&code=" + code;
                        JSONObject responseJSON = HTTPUtil.makeRequest(HTTPUtil.POST, refreshTokenURL, new JSONObject(), new JSONObject(), "", "", new JSONObject());
                        if (responseJSON.getString("MESSAGE").equals("SUCCESS"))
                        {
                            // Unwraps the provider's JSON. An "error" field is thrown so that the
                            // catch records it as STATUS_MESSAGE.
                            responseJSON = new JSONObject(responseJSON.getString("RESPONSE_MSG"));
                            if (responseJSON.has("error"))
                            {
                                String error = (String) responseJSON.get("error");
                                throw new Exception(error);
                            }
                            // When a refresh token is returned, the whole account is saved.
                            // Without one, only an account already configured for the same client
                            // id, secret and URL is accepted, and only its access token is
                            // updated.
                            if (responseJSON.has("refresh_token"))
                            {
                                String refreshToken = (String) responseJSON.get("refresh_token");
                                String accessToken = (String) responseJSON.get("access_token");
                                // The cast requires expires_in to arrive as a JSON integer.
                                Integer accessTokenExpiresIn = (Integer) responseJSON.get("expires_in");
                                // The role check runs before anything is saved, so a non-admin
                                // sign-in throws an i18n key and stores nothing.
                                checkIfUserHasAdminRole(accessToken, accountURL);
                                ZPeopleUtil.saveZohoAccount(accountURL, clientId, clientSecret, refreshToken, accessToken, accessTokenExpiresIn);
                            }
                            else
                            {
                                if (!ZPeopleUtil.isAccountConfigured(clientId, clientSecret, accountURL))
                                {
                                    throw new Exception("error_occurred");
                                }
                                else
                                {
                                    String accessToken = (String) responseJSON.get("access_token");
                                    Integer accessTokenExpiresIn = (Integer) responseJSON.get("expires_in");
                                    // The current time is saved with the new access token and its
                                    // lifetime in seconds.
                                    Long time = System.currentTimeMillis();
                                    checkIfUserHasAdminRole(accessToken, accountURL);
                                    ZPeopleUtil.updateAccessTokenDetails(accessToken, accessTokenExpiresIn, time);
                                }
                            }
                            oAuthRequestDetails.put("STATUS", "SUCCESS");
                            oAuthRequestDetails.put("STATUS_MESSAGE", "admp.admin.integrations.zpeople.account_successful");
                            request.getSession().setAttribute(uuid, oAuthRequestDetails);
                        }
                        else
                        {
                            throw new Exception("error_occurred");
                        }
                    }
                    else
                    {
                        // Custom providers rebuild every setting from the CREDS saved at
                        // initiation, since their state carried only the uuid.
                        JSONObject credsJSON = (JSONObject) oAuthRequestDetails.get("CREDS");
                        String appId = String.valueOf(credsJSON.getInt("appId"));
                        String grantType = credsJSON.getString("grantType");
                        String clientId = credsJSON.getString("clientId");
                        String clientSecret = credsJSON.getString("clientSecret");
                        String accessURL = credsJSON.getString("accessTokenURL");
                        String callBackURL = credsJSON.getString("callBackURL");
                        String redirect_uri = request.getScheme() + "://" + callBackURL + "/OAuthCode.do";
                        // Only 0 (IN_BODY) and 1 (IN_HEADER) build a body. Any other value sends
                        // an empty body.
                        Long clientAuthentication = credsJSON.getLong("clientAuthentication");

                        JSONObject certDetailsObj = ADMPExternalHCMUtil.getCertDetails(Long.valueOf(appId));
                        JSONObject headers = new JSONObject();
                        headers.put("content-type", "application/x-www-form-urlencoded");
                        String messageBody = "";
                        if (clientAuthentication == IN_BODY)
                        {
                            messageBody = "grant_type=authorization_code&client_id=" + clientId + "&client_secret=" + clientSecret + "&redirect_uri=" + redirect_uri + "&code=" + code;
                        }
                        else if (clientAuthentication == IN_HEADER)
                        {
                            String basicAuthKey = clientId + ":" + clientSecret;
                            // The header is "Basic " plus Base64 of "clientId:clientSecret", e.g.
                            // "id:sec" gives "Basic aWQ6c2Vj". getBytes uses the platform default
                            // charset.
                            String encodedString = "Basic " + Base64.getEncoder().encodeToString(basicAuthKey.getBytes());
                            headers.put("Authorization", encodedString);
                            messageBody = "grant_type=authorization_code&redirect_uri=" + redirect_uri + "&code=" + code;
                        }
                        JSONObject responseJSON = HTTPUtil.makeRequest(HTTPUtil.POST, accessURL, headers, new JSONObject(), "", messageBody, certDetailsObj);
                        if (responseJSON.getString("MESSAGE").equals("SUCCESS"))
                        {
                            JSONObject statusObj = saveTokenDetails(responseJSON, appId, credsJSON, grantType);
                            String status = (String) statusObj.get("STATUS");
                            if (status.equalsIgnoreCase("SUCCESS"))
                            {
                                oAuthRequestDetails.put("STATUS", "SUCCESS");
                                oAuthRequestDetails.put("STATUS_MESSAGE", "admp.admin.integrations.customHR.account_successful");
                                oAuthRequestDetails.put("APP_ID", appId);
                                request.getSession().setAttribute(uuid, oAuthRequestDetails);
                            }
                            else if (statusObj.has("STATUS_MESSAGE"))
                            {
                                oAuthRequestDetails.put("STATUS", "ERROR");
                                oAuthRequestDetails.put("STATUS_MESSAGE", (String) statusObj.get("STATUS_MESSAGE"));
                                oAuthRequestDetails.put("APP_ID", appId);
                                request.getSession().setAttribute(uuid, oAuthRequestDetails);
                            }
                            else
                            {
                                // Unlike the client-credentials path, failures here are thrown,
                                // and the catch below stores the message under the uuid.
                                throw new Exception("error_occurred");
                            }
                        }
                        else
                        {
                            if (responseJSON.has("STATUS_MESSAGE"))
                            {
                                throw new Exception((String) responseJSON.get("STATUS_MESSAGE"));
                            }
                            else
                            {
                                throw new Exception("error_occurred");
                            }
                        }

                    }
                }
                catch (Exception ex)
                {
                    // When the uuid is known, the session entry is re-read and marked ERROR with
                    // the exception's message, which is either an i18n key or the provider's error
                    // text. If the uuid is unknown, the local object is still empty, so the page
                    // simply closes.
                    ex.printStackTrace();
                    if (uuid != null)
                    {
                        oAuthRequestDetails = (JSONObject) request.getSession().getAttribute(uuid);
                        oAuthRequestDetails.put("STATUS", "ERROR");
                        oAuthRequestDetails.put("STATUS_MESSAGE", ex.getMessage());
                        request.getSession().setAttribute(uuid, oAuthRequestDetails);
                    }
                }
                if (oAuthRequestDetails.optBoolean("REDIRECT_MODE"))
                {
                    String redirectUrl = oAuthRequestDetails.optString("INITIATOR_URL", null);
                    redirectUrl += getRedirectURLAfterConfig(env);
                    redirectUrl += (redirectUrl.indexOf("?") != -1 ? "&success=" : "?success=");
                    String status = (String) oAuthRequestDetails.get("STATUS");
                    redirectUrl += (status.equals("SUCCESS") ? "true" : "false");
                    response.sendRedirect(redirectUrl);
                }
                else
                {
                    PrintWriter out = response.getWriter();
                    response.setContentType("text/html");
                    out.println("<html><script>window.close();</script></html>");
                    out.close();
                }
            }
            else if (request.getParameter("uuid") != null && request.getParameter("action") != null)
            {
                String uuid = request.getParameter("uuid");
                String action = request.getParameter("action");

                // Only action "-1" is handled. Any other value returns an empty object.
                if (action.equalsIgnoreCase("-1"))
                {
                    // These defaults apply when the session holds no entry for the uuid.
                    String status = "error";
                    String statusMessage = "admp.admin.integrations.oauth.error_occurred";
                    JSONObject oAuthRequestDetails = (JSONObject) request.getSession().getAttribute(uuid);
                    if (oAuthRequestDetails != null)
                    {
                        String env = (String) oAuthRequestDetails.get("ENVIRONMENT");
                        if ("SUCCESS".equals(oAuthRequestDetails.get("STATUS")))
                        {
                            status = "success";
                            // STATUS_MESSAGE is translated by rb.getString below, so on success it
                            // must be a resource key.
                            statusMessage = oAuthRequestDetails.has("STATUS_MESSAGE") ? (String) oAuthRequestDetails.get("STATUS_MESSAGE") : "admp.admin.integrations.customHR.account_unsucessful";
                            if (!env.equals("ZPeople"))
                            {
                                // APP_ID was stored as a String and is parsed back to find the app
                                // instance whose header data goes to the client.
                                Long appid = Long.parseLong((String) oAuthRequestDetails.get("APP_ID"));
                                Long appInstanceId = ADMPExternalHCMUtil.getAppInstanceIdForAppId(appid);
                                responseDetails.put("headerData", ADMPExternalHCMUtil.getHeaderData(appInstanceId, false));
                            }
                        }
                        else
                        {
                            statusMessage = oAuthRequestDetails.has("STATUS_MESSAGE") ? (String) oAuthRequestDetails.get("STATUS_MESSAGE") : "admp.admin.integrations.customHR.account_unsucessful";
                            // ZPeople error codes are turned into resource keys by ZPeopleUtil.
                            // Other environments' messages pass through unchanged.
                            statusMessage = getErrorMessage(env, statusMessage);
                        }
                    }
                    responseDetails.put("status", status);
                    responseDetails.put("statusMessage", rb.getString(statusMessage));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                // This error shape puts the message under "response", not "statusMessage" as the
                // status query does.
                responseDetails.put("status", "error");
                responseDetails.put("response", rb.getString("admp.admin.integrations.oauth.error_occurred"));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return responseDetails;
    }

    /**
     * This method will check if permission is there. If it raises no exception, then signin was
     * successful otherwise some error or message will be thrown.
     * @param accessToken, accessToken obtained on signing in through zoho accounts
     * @param accountURL, accounts URL - https://accounts.zoho.com / https://accounts.zoho.eu
     * @throws Exception, i18N key to pass to parse error on front-end {@link ZPeopleUtil#getErrorMessage(String)}
     */
    private void checkIfUserHasAdminRole(String accessToken, String accountURL) throws Exception
    {
        // Starts with the generic key and switches to "not_enough_permission" only when a
        // non-admin role is seen, so the rethrow in the catch keeps the more specific key.
        String errorMessage = "could_not_check_user_role";
        try
        {
            // Headers are built as a key/value array and then flattened into the object form that
            // HTTPUtil.makeRequest accepts.
            JSONArray headers = new JSONArray();
            JSONObject header = new JSONObject();
            header.put("key", "Authorization");
            header.put("value", "Zoho-oauthtoken " + accessToken);

            JSONObject contentType = new JSONObject();
            contentType.put("key", "content-type");
            contentType.put("value", "application/json");
            headers.put(header);
            headers.put(contentType);

            String zohoTLD = accountURL.replaceFirst("https://accounts.zoho", "");
            String getOrganisationURL = "https://people.zoho" + zohoTLD + ORGANISATION_LIST_ZPEOPLE_API_URL;

            JSONObject headerObject = FcJSONUtility.convertJsonArrayToJsonObject(headers, "key", "value");
            JSONObject getOrgResponse = HTTPUtil.makeRequest(HTTPUtil.POST, getOrganisationURL, headerObject, new JSONObject(), "", "", new JSONObject());

            if (getOrgResponse.getString("MESSAGE").equals("SUCCESS"))
            {
                getOrgResponse = new JSONObject(getOrgResponse.getString("RESPONSE_MSG"));
                getOrgResponse = getOrgResponse.getJSONObject("response");
                // A status of 0 plus a result array is the only response shape accepted as a
                // successful listing.
                if (getOrgResponse.has("status") && getOrgResponse.getInt("status") == 0 && getOrgResponse.has("result"))
                {
                    JSONArray orgList = getOrgResponse.getJSONArray("result");
                    // Every organisation returned must carry the role "Admin", compared
                    // case-insensitively. An empty list passes.
                    for (int i = 0; i < orgList.length(); i++)
                    {
                        JSONObject eachOrg = orgList.getJSONObject(i);
                        if (!eachOrg.getString("roleName").equalsIgnoreCase("Admin"))
                        {
                            errorMessage = "not_enough_permission";
                            throw new Exception(errorMessage);
                        }
                    }
                }
                else
                {
                    // Unexpected response content: no status, non-zero status or no result
                    throw new Exception(errorMessage);
                }
            }
            else
            {
                throw new Exception(errorMessage);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Every failure, including JSON parsing errors and the permission exception above,
            // becomes a plain Exception carrying only the current key.
            throw new Exception(errorMessage);
        }
    }

    /**
     * Renews an access token from a stored refresh token and returns HTTPUtil's raw result,
     * leaving callers to check MESSAGE and parse RESPONSE_MSG. For ZPeople the parameters go in
     * the query string of the accounts token endpoint. For "custom" the accountURL argument is the
     * token endpoint itself, and the parameters go in a form body. Any other environment gets an
     * empty JSONObject.
     */
    public static JSONObject refreshAccessToken(String env, String accountURL, String refreshToken, String clientId, String clientSecret) throws Exception
    {
        if (env.equals("ZPeople"))
        {
            String refreshAccessTokenURL = accountURL + "/oauth/v2/token?" + "refresh_token=" + refreshToken + "&client_id=" + clientId + "&client_secret=" + clientSecret + "&grant_type=refresh_token";
            JSONObject responseJSON = HTTPUtil.makeRequest(HTTPUtil.POST, refreshAccessTokenURL, new JSONObject(), new JSONObject(), "", "", new JSONObject());
            return responseJSON;
        }
        else if (env.equals("custom"))
        {
            JSONObject headers = new JSONObject();
            headers.put("content-type", "application/x-www-form-urlencoded");
            String messageBody = "refresh_token=" + refreshToken + "&client_id=" + clientId + "&client_secret=" + clientSecret + "&grant_type=refresh_token";

            JSONObject responseJSON = HTTPUtil.makeRequest(HTTPUtil.POST, accountURL, headers, new JSONObject(), "", messageBody, new JSONObject());
            return responseJSON;
        }
        return new JSONObject();
    }

    /**
     * Fragment appended to the initiator URL so the browser returns to the environment's settings
     * view. Other environments get an empty string and return to the URL unchanged.
     */
    public static String getRedirectURLAfterConfig(String env)
    {
        if (env.equals("ZPeople"))
        {
            return "#/automation/hrms/zpeople";
        }
        return "";
    }

    public static String getErrorMessage(String env, String error)
    {
        if (env.equals("ZPeople"))
        {
            return ZPeopleUtil.getErrorMessage(error);
        }
        return error;
    }

    /**
     * Parses the provider's token body and stores it for the app instance. An "error" field is
     * reported as it stands. A refresh token saves a full record. Without a refresh token, an
     * unconfigured instance is rejected unless the grant is client credentials; otherwise only the
     * access token is updated. STATUS starts as SUCCESS and is overwritten on any failure, and
     * exceptions such as a missing access_token yield the generic unsuccessful key.
     */
    public static JSONObject saveTokenDetails(JSONObject responseJSON, String appId, JSONObject credsJSON, String grantType)
    {
        JSONObject resultantObj = new JSONObject();
        try
        {
            resultantObj.put("STATUS", "SUCCESS");
            Long appID = Long.parseLong(appId);
            // The instance is looked up before the body is parsed, so a failed lookup also lands
            // in the catch.
            Long appInstanceId = ADMPExternalHCMUtil.getAppInstanceIdForAppId(appID);
            responseJSON = new JSONObject(responseJSON.getString("RESPONSE_MSG"));
            if (responseJSON.has("error"))
            {
                String error = (String) responseJSON.get("error");
                resultantObj.put("STATUS", "ERROR");
                resultantObj.put("STATUS_MESSAGE", error);
            }
            else if (responseJSON.has("refresh_token"))
            {
                Long time = System.currentTimeMillis();
                JSONObject obj = new JSONObject();
                obj.put("refreshToken", (String) responseJSON.get("refresh_token"));
                obj.put("accessToken", (String) responseJSON.get("access_token"));
                // expires_in is optional and is stored as it arrives, without a type cast.
                if (responseJSON.has("expires_in"))
                {
                    obj.put("accessTokenExpiresIn", responseJSON.get("expires_in"));
                }
                // The creds are saved with the tokens so that later refreshes can reuse the
                // endpoint and client settings.
                obj.put("authConfs", credsJSON);
                obj.put("time", time);
                ADMPExternalHCMUtil.saveOAuthAuthDetails(obj, appInstanceId);
            }
            else if (!ADMPExternalHCMUtil.isAuthConfigured(appInstanceId) && !grantType.equals("clientCredentials"))
            {
                resultantObj.put("STATUS", "ERROR");
                resultantObj.put("STATUS_MESSAGE", "admp.admin.integrations.customHR.refresh_tokn_not_found");
            }
            else
            {
                Long time = System.currentTimeMillis();
                JSONObject obj = new JSONObject();
                obj.put("accessToken", (String) responseJSON.get("access_token"));
                if (responseJSON.has("expires_in"))
                {
                    obj.put("accessTokenExpiresIn", responseJSON.get("expires_in"));
                }
                obj.put("time", time);
                obj.put("authConfs", credsJSON);
                // The update path stores the new access token, lifetime and time for an instance
                // that may already hold a refresh token.
                ADMPExternalHCMUtil.updateOAuthAuthDetails(obj, appInstanceId);
            }
        }
        catch (Exception e)
        {
            resultantObj.put("STATUS", "ERROR");
            resultantObj.put("STATUS_MESSAGE", "admp.admin.integrations.customHR.account_unsucessful");
            e.printStackTrace();
        }
        return resultantObj;
    }
}
