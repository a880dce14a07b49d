/*
 * Builds the Azure AD sign-in URL for a user, recognises the redirect that comes back, and turns
 * an authorization code into the signed-in user's Graph profile. getAADLoginURL keeps a fresh
 * nonce and state in the HTTP session. For configuration versions below 3 it also keeps an AES key
 * under STATEKEY and uses it to encrypt the state placed in the URL. decryptState reverses that
 * encryption with the same key and passes the text through unchanged when the key is null.
 * authenticateUser and getLoginUserData obtain their tokens through the credential classes of the
 * token package.
 */
package com.calvodex.o365.server.msrestapi;

import com.calvodex.o365.client.admin.AADConfigurationHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.msrestapi.token.UserCredential;
import com.calvodex.o365.server.restapi.RestAPIException;
import com.nimbusds.openid.connect.sdk.AuthenticationResponse;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;

import java.net.URLEncoder;
import java.security.Key;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MSRestAPIAuthentication {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Returns true only when the cached user credential for this configuration yields a non-null
     * token for the environment's Graph resource. Any failure, including a missing USER_NAME, is
     * logged and rethrown as MSRestAPIException with code 0, so false comes back only for a null
     * token.
     */
    public static boolean authenticateUser(JSONObject credential) throws MSRestAPIException {
        boolean isAuthenticated = false;
        try {
            UserCredential userCredential = CredentialManager.getUserCredentialFor(credential);
            String token = userCredential.getToken(Environment.getEnvironmentName(Office365Handler.getOptAzureEnvironment(credential)).msGraph());
            isAuthenticated = token != null;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new MSRestAPIException(0, e.getMessage(), e);
        }
        return isAuthenticated;
    }

    /**
     * True when the request carries any of the error, id_token or code parameters, that is, when
     * it looks like a redirect back from the login page rather than a first visit.
     */
    public static boolean containsAuthenticationData(HttpServletRequest httpRequest){
        httpRequest.getParameterMap();
        return (httpRequest.getParameterMap().containsKey("error") || httpRequest.getParameterMap().containsKey("id_token")) || httpRequest.getParameterMap().containsKey("code");
    }

    public static boolean isAuthenticationSuccessful(AuthenticationResponse authResponse) {
        return authResponse instanceof AuthenticationSuccessResponse;
    }

    /**
     * Returns null when anything fails, for example when VERSION is missing from restDetails,
     * because the exception is only logged. Version 1 builds a v1 authorize URL that posts code
     * and id_token back as a form; every other version builds a v2 URL that returns only a code in
     * the query string.
     */
    public static String getAADLoginURL(HttpServletRequest httpServletRequest, String userName, JSONObject restDetails, String currentURL) {
        String loginURL = null;
        try {
            Environment environment;
            KeyGenerator keyGen;
            Key key;
            // The session keeps the plain nonce and state; only the copy sent in the URL may be
            // encrypted below.
            String nonce = UUID.randomUUID().toString();
            httpServletRequest.getSession().setAttribute("NONCE", nonce);
            String state = UUID.randomUUID().toString();
            httpServletRequest.getSession().setAttribute("STATE", state);
            String azureEnvironment = Office365Handler.getOptAzureEnvironment(restDetails);
            int version = restDetails.getInt("VERSION");
            environment = Environment.getEnvironmentName(azureEnvironment);
            // Every version below 3 gets a new 128-bit AES key per login, kept in the session so
            // the returned state can be decrypted. From version 3 on, any old key is removed, so
            // decryptState then leaves the state as it is.
            if (version < 3) {
                keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(128);
                key = keyGen.generateKey();
                httpServletRequest.getSession().setAttribute("STATEKEY", key);
                state = MSRestAPIAuthentication.encryptState(state, key);
            } else {
                httpServletRequest.getSession().removeAttribute("STATEKEY");
            }
            if (version == 1) {

                loginURL = environment.loginUrl() + restDetails.optString("O365_ACCOUNT", null) + "/oauth2/authorize?response_type=code%20id_token&scope=openid&response_mode=form_post&redirect_uri=" + URLEncoder.encode(currentURL, "UTF-8") + "&client_id=" + restDetails.optString("APPLICATION_ID", null) + "&nonce=" + nonce + "&state=" + state + "&site_id=omp&login_hint=" + userName;
                // The v1 endpoint needs the target resource named explicitly; here it is the Graph
                // base of the chosen environment.
                loginURL = loginURL + "&resource=" + URLEncoder.encode(environment.msGraph());
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(environment.loginUrl());
                sb.append(restDetails.optString("O365_ACCOUNT", null));
                sb.append("/oauth2/v2.0/authorize?client_id=");
                sb.append(restDetails.optString("APPLICATION_ID", null));
                sb.append("&response_type=code&response_mode=query&scope=offline_access%20user.read");                
                sb.append("&state=");
                JSONObject requestObj = AADConfigurationHandler.checkAndGetReverseProxyRequestDetails(httpServletRequest);
                requestObj.optString("SCHEME");
                String server = requestObj.optString("HOST");
                if(!"localhost".equalsIgnoreCase(server) && httpServletRequest.getScheme().equalsIgnoreCase("http")) {
                    state = currentURL + " " + state;
                    if(version != 2) {
                        state = AADConfigurationHandler.getEncryptedState(state);
                    }
                    currentURL = AADConfigurationHandler.getPreferredReplyURL(httpServletRequest, version);
                }
                sb.append(URLEncoder.encode(state, "UTF-8"));
                sb.append("&redirect_uri=");
                sb.append(URLEncoder.encode(currentURL, "UTF-8"));
                sb.append("&login_hint=");
                sb.append(URLEncoder.encode(userName, "UTF-8"));
                loginURL = sb.toString();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return loginURL;
    }
    
    /**
     * Encrypts with the provider's default AES transformation and emits URL-safe Base64 without
     * padding, so the result fits in a query parameter; failures are logged and rewrapped.
     */
    public static String encryptState(String strClearText, Key key) throws Exception {
        String strData = "";
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte [] cipherText  = cipher.doFinal(strClearText.getBytes ("UTF8"));
            strData = Base64.encodeBase64URLSafeString(cipherText);
        } catch (Exception e){
            logger.log(Level.INFO, e.getMessage(), e);
            throw new Exception (e);
        }
        return strData;
    }

    /**
     * Reverses encryptState. A null key returns the input unchanged, which is the case when no
     * STATEKEY was kept for version 3 and up. A wrong key or altered text makes doFinal throw, and
     * that is rewrapped as a plain Exception.
     */
    public static String decryptState(String strEncrypted, Key key) throws Exception {
        try {
            if(key != null){
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte [] newPlainText = cipher.doFinal(Base64.decodeBase64(strEncrypted));
                strEncrypted = new String(newPlainText, "UTF8");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            throw new Exception(e);
        }
        return strEncrypted;
    }

    /**
     * Uses a new AppCredential rather than the shared one from CredentialManager. Setting the
     * authorization code puts it in code flow, so the token obtained is neither read from nor
     * stored in a cache. The environment comes straight from AZURE_ENVIRONMENT, or null when that
     * key is absent. A RestAPIException becomes MSRestAPIException; any other failure is rethrown
     * keeping only its message.
     */
    public static JSONObject getLoginUserData(String authCode, String currentUri, JSONObject restDetails) throws Exception {
        JSONObject user = null;
        AppCredential credential = null;
        try {
            Environment environment = Environment.getEnvironmentName(restDetails.optString("AZURE_ENVIRONMENT", null));
            credential = new AppCredential(restDetails);
            credential.SetAuthorizationCode(authCode, currentUri, "null");

            String accessToken = credential.getToken("openid");
        

            // The body of the Graph /v1.0/me response is parsed as the user's profile JSON.
            HttpResponse get = RequestHandler.makeRequest(environment.msGraph() + "/v1.0/me", accessToken, "GET");
            String response = EntityUtils.toString(get.getEntity());

            user = new JSONObject(response);
        } catch (RestAPIException restAPIException) {
            throw new MSRestAPIException(restAPIException);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return user;
    }
}
