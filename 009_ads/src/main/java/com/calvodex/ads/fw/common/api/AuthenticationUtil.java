/*
 * Builds HTTP Authorization header values: Basic credentials, Bearer tokens from OAuth token
 * endpoints, an OAuth v2 token with its own scheme prefix, and a token fetched from a form-login
 * endpoint, plus a refresh-token revocation call. Most public overloads only assemble a URL from
 * protocol, host, optional port and path, or build a request body, then delegate to one worker per
 * flow. Those workers send a POST through the client from HttpClientUtil.getConcurrentHttpClient
 * and parse the reply as JSON. On any exception they log the raw reply and rethrow it unchanged.
 * The static logger is the only shared state.
 */
package com.calvodex.ads.fw.common.api;

import com.calvodex.ads.fw.common.util.HttpClientUtil;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AuthenticationUtil implements AuthenticationContants{

    /**
     * Shared by every method; failures are logged at INFO just before the exception is rethrown.
     */
    private static Logger LOGGER = Logger.getLogger("COMMON_AUTHENTICATION_LOGGER");

    /* ************* Basic AuthService Encode ************* */
    public static String getBasicAuth(String email, String password) throws Exception {
        // Joins the two parts with a colon, so ("user", "pass") becomes "user:pass" and the result
        // is "Basic dXNlcjpwYXNz".
        return getBasicAuth(email + ":" + password);
    }

    public static String getBasicAuthUsingToken(String email, String token) throws Exception {
        // Inserts "/token" after the login name, so ("user", "abc") encodes "user/token:abc"
        // instead of a login and password pair.
        return getBasicAuth(email + "/token:" + token);
    }

    public static String getBasicAuth(String login) throws Exception
    {
        Object encodedValue = null;

        // Resolves java.util.Base64 by name and calls its static getEncoder through reflection; a
        // ClassNotFoundException or NoSuchMethodException reaches the caller, since the method
        // declares throws Exception.
        Class<?> base64 = Class.forName("java.util.Base64");
        Method method   = base64.getMethod("getEncoder");
        Object encoderObject = method.invoke(null);

        // encodeToString is looked up on the runtime class of the encoder object; login.getBytes()
        // uses the JVM default charset, so non-ASCII logins encode according to that charset.
        Method encodeMethod = encoderObject.getClass().getDeclaredMethod("encodeToString", byte[].class);
        encodedValue = encodeMethod.invoke(encoderObject, login.getBytes());
        // Adds the scheme name and one space, so the result can be used directly as an
        // Authorization header value.
        return "Basic "+encodedValue.toString();
    }

    /* ************* Authorization End ************* */





    /* ************* OAuthService ************* */

    public static JSONObject getOAuthAccessTokenAuthBody(String grantType, String scope,String userName,String password,String clientId,String clientSecretId)
    {
        // Flat JSON body posted by getOAuth; grant_type, scope, client_id and client_secret are
        // always put, while username and password are added only when non-null, so a call without
        // user credentials can pass null for both.
        JSONObject auth = new JSONObject();
        auth.put("grant_type", grantType);
        auth.put("scope", scope);
        if(userName!=null)
        {
            auth.put("username", userName);
        }
        if(password!=null)
        {
            auth.put("password", password);
        }
        auth.put("client_id", clientId);
        auth.put("client_secret", clientSecretId);
        return auth;
    }

    // For Default Port
    public static String getOAuth(String protocol,String host,String apiUrl, String grantType, String scope, String userName, String password,String  clientId,String clientSecretId) throws Exception
    {
        // No port is given, so the protocol's default port is used; apiUrl becomes the URL's file
        // part, meaning the path plus any query.
        URL serverUrl = new URL(protocol,host,apiUrl);
        return getOAuth(serverUrl, getOAuthAccessTokenAuthBody(grantType, scope, userName, password, clientId, clientSecretId));
        
    }

    /**
     * Same as the default-port overload, except that the explicit port goes to the URL
     * constructor.
     */
    public static String getOAuth(String protocol, String host, int port, String apiUrl, String grantType, String scope, String userName, String password, String clientId, String clientSecretId) throws Exception
    {
        URL serverUrl = new URL(protocol, host, port, apiUrl);
        return getOAuth(serverUrl, getOAuthAccessTokenAuthBody(grantType, scope, userName, password, clientId, clientSecretId));
    }

    public static String getOAuth(URL serverUrl, String grantType, String scope, String userName, String password, String clientId, String clientSecretId) throws Exception
    {
        return getOAuth(serverUrl, getOAuthAccessTokenAuthBody(grantType, scope, userName, password, clientId, clientSecretId));
    }

    public static String getOAuth(String protocol,String host,String apiUrl,JSONObject auth) throws Exception
    {
        // Takes a prebuilt body, for callers that need fields which getOAuthAccessTokenAuthBody
        // does not set.
        URL serverUrl = new URL(protocol,host,apiUrl);
        return getOAuth(serverUrl,auth);
    }

    public static String getOAuth(String protocol,String host,int port,String apiUrl, JSONObject auth) throws Exception{
        URL serverUrl = new URL(protocol,host,port,apiUrl);
        return getOAuth(serverUrl, auth);
    }

    public static String getOAuth(URL serverUrl,JSONObject auth) throws Exception
    {
        String response = null;
        String token = null;
        try
        {
            // Worker behind every getOAuth overload; the body is the serialized JSON, sent as
            // UTF-8 with a JSON content type.
            HttpPost method = new HttpPost(serverUrl.toString());
            // Only the socket timeout is set: 10000 ms, so the call fails after 10 seconds without
            // data.
            method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
            method.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
            StringEntity authen =  new StringEntity(auth.toString(),StandardCharsets.UTF_8);
            method.setEntity(authen);
            CloseableHttpResponse resp = HttpClientUtil.getConcurrentHttpClient().execute(method);
            // The body is read as text before it is parsed, so the catch block can still log it
            // when the JSON parse fails.
            response = EntityUtils.toString(resp.getEntity());
            JSONObject jsonstring = new JSONObject(response);
            // Only access_token is read from the reply; other fields are discarded and the caller
            // receives a ready header value.
            token = "Bearer "+jsonstring.optString("access_token",null);
            return token;
        }
        catch(Exception e)
        {
            // response is still null here if the failure came before the body was read, for
            // example on a connection error.
            LOGGER.log(Level.INFO, "Response in AuthenticationUtil.getOAuth method : {0}",response);
            LOGGER.log(Level.INFO, "Exception occured in AuthenticationUtil.getOAuth method : ", e);
            // The original exception is rethrown, so callers see the real cause rather than a
            // wrapper.
            throw e;
        }
    }

    /**
     * Ordered KEY/VALUE array for a refresh_token grant; getOAuthV2 turns it into query parameters
     * in this order, and any VALUE may contain $PASSWORD, which is replaced at send time.
     */
    public static JSONArray getOAuthV2AccessTokenAuthBody(String refreshToken, String scope, String clientId, String clientSecretId, String redirectURI){
        JSONArray auth = new JSONArray();
        JSONObject temp = new JSONObject();
        temp.put("KEY", "refresh_token");
        temp.put("VALUE", refreshToken);
        auth.put(temp);
        temp = new JSONObject();
        temp.put("KEY", "grant_type");
        temp.put("VALUE", "refresh_token");
        auth.put(temp);
        temp = new JSONObject();
        temp.put("KEY", "scope");
        temp.put("VALUE", scope);
        auth.put(temp);
        temp = new JSONObject();
        temp.put("KEY", "client_id");
        temp.put("VALUE", clientId);
        auth.put(temp);
        temp = new JSONObject();
        temp.put("KEY", "client_secret");
        temp.put("VALUE", clientSecretId);
        auth.put(temp);
        temp = new JSONObject();
        temp.put("KEY", "redirect_uri");
        temp.put("VALUE", redirectURI);
        auth.put(temp);
        return auth;
    }

    /**
     * KEY/VALUE array for an authorization_code grant, with generateToken sent as the code
     * parameter; unlike the array above it has no scope entry.
     */
    public static JSONArray getOAuthV2RefreshTokenAuthBody( String generateToken, String clientId, String clientSecretId, String redirectURI){
        JSONArray auth = new JSONArray();
        JSONObject temp = new JSONObject();
        temp.put("KEY", "code");
        temp.put("VALUE", generateToken);
        auth.put(temp);
        temp = new JSONObject();
        temp.put("KEY", "grant_type");
        temp.put("VALUE", "authorization_code");
        auth.put(temp);
        temp = new JSONObject();
        temp.put("KEY", "client_id");
        temp.put("VALUE", clientId);
        auth.put(temp);
        temp = new JSONObject();
        temp.put("KEY", "client_secret");
        temp.put("VALUE", clientSecretId);
        auth.put(temp);
        temp = new JSONObject();
        temp.put("KEY", "redirect_uri");
        temp.put("VALUE", redirectURI);
        auth.put(temp);
        return auth;
    }


    public static String getZOAuthV2AccessToken(URL serverUrl, JSONArray auth,String password) throws Exception{
        // Sends the same request as getOAuthV2AccessToken; only the scheme prefix in front of the
        // access_token value differs.
        return "Zoho-oauthtoken "+getOAuthV2(serverUrl, auth, password).optString("access_token");
    }

    public static String getZOAuthV2AccessToken(String protocol, String host, String apiUrl, JSONArray auth,String password) throws Exception{
        return "Zoho-oauthtoken "+getOAuthV2(protocol, host, apiUrl, auth, password).optString("access_token");
    }

    public static String getOAuthV2AccessToken(URL serverUrl, JSONArray auth,String password) throws Exception
    {
        // Returns only the access_token field of the JSON reply, prefixed with "Bearer ".
        return "Bearer "+getOAuthV2(serverUrl, auth, password).optString("access_token");
    }

    public static String getOAuthV2AccessToken(String protocol, String host, String apiUrl, JSONArray auth,String password) throws Exception
    {
        return "Bearer "+getOAuthV2(protocol, host, apiUrl, auth, password).optString("access_token");
    }

    public static JSONObject getOAuthV2(String protocol,String host,String apiUrl,JSONArray auth) throws Exception
    {
        URL serverUrl = new URL(protocol,host,apiUrl);
        // A null password means any $PASSWORD placeholder is replaced by an empty string.
        return getOAuthV2(serverUrl,auth,null);
    }

    public static JSONObject getOAuthV2(String protocol,String host,String apiUrl,JSONArray auth,String password) throws Exception
    {
        URL serverUrl = new URL(protocol,host,apiUrl);
        return getOAuthV2(serverUrl,auth,password);
    }

    public static JSONObject getOAuthV2(String protocol,String host,int port,String apiUrl,JSONArray auth) throws Exception{
        URL serverUrl = new URL(protocol,host,port,apiUrl);
        return getOAuthV2(serverUrl, auth,null);
    }

    public static JSONObject getOAuthV2(URL serverUrl,JSONArray auth,String password) throws Exception
    {
        String response = null;
        JSONObject responseJSON = null;
        try
        {
            // Worker behind every getOAuthV2 overload; unlike getOAuth it attaches no request
            // entity, so all grant data travels in the URL query string.
            HttpPost method = new HttpPost(serverUrl.toString());
            method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
            method.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
            URI uri = null;
            // Starts from the URI already on the request, so any query present in serverUrl is
            // kept and the grant parameters are appended after it.
            URIBuilder uriBuilder = new URIBuilder(method.getURI());
            JSONObject temp = null;
            // Each KEY/VALUE pair becomes a query parameter; $PASSWORD is substituted with the given password
            for(int i=0;i<auth.length();i++){
                temp = auth.getJSONObject(i);
                // A missing KEY or VALUE becomes an empty string through optString. Example: VALUE
                // "$PASSWORD" with password "pw" is sent as "pw", and URIBuilder encodes it when
                // the URI is built.
                uriBuilder.addParameter(temp.optString("KEY") , temp.optString("VALUE").replace("$PASSWORD",password!= null? password:"") );
            }
            uri = uriBuilder.build();
            // The request must receive the rebuilt URI; otherwise it would be sent without the
            // grant parameters.
            method.setURI(uri);
            CloseableHttpResponse resp = HttpClientUtil.getConcurrentHttpClient().execute(method);
            response = EntityUtils.toString(resp.getEntity());
            // The whole reply is returned so callers can read access_token or any other field; a
            // non-JSON reply throws here and its text is logged.
            responseJSON = new JSONObject(response);
            return responseJSON;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO, "Response in AuthenticationUtil.getOAuthV2 method : {0}",response);
            LOGGER.log(Level.INFO, "Exception occured in AuthenticationUtil.getOAuthV2 method : ", e);
            throw e;
        }
    }

    /* ************* OAuthService End ************* */

    
    

    /* ************* Revoke Refresh Token And Access Token Start ************* */

    public static boolean revokeRefreshToken(String protocol,
     String host, String apiUrl, String refreshToken) throws Exception{

        // Wraps the single refresh token as {"token": refreshToken} before posting.
        URL serverUrl = new URL(protocol, host, apiUrl);
        JSONObject auth = new JSONObject();
        auth.put("token", refreshToken);
        return revokeRefreshToken(serverUrl, auth);
     }

    public static boolean revokeRefreshToken(String protocol,
    String host, String apiUrl, JSONObject auth) throws Exception{

        URL serverUrl = new URL(protocol, host, apiUrl);
        return revokeRefreshToken(serverUrl, auth);
    }


    public static boolean revokeRefreshToken(String protocol,
     String host, int port, String apiUrl, String refreshToken) throws Exception{

        URL serverUrl = new URL(protocol, host,port, apiUrl);
        JSONObject auth = new JSONObject();
        auth.put("token", refreshToken);
        return revokeRefreshToken(serverUrl, auth);
     }


     public static boolean revokeRefreshToken(String protocol,
     String host, int port, String apiUrl, JSONObject auth) throws Exception{
        URL serverUrl = new URL(protocol, host,port, apiUrl);
        return revokeRefreshToken(serverUrl, auth);
     }

     public static boolean revokeRefreshToken(URL serverUrl, JSONObject auth) throws Exception
    {
        String response = null;
        boolean status = false;
        try
        {
            // Worker behind every revokeRefreshToken overload; it posts the JSON body as getOAuth
            // does, with the same 10-second socket timeout.
            HttpPost method = new HttpPost(serverUrl.toString());
            method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
            method.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
            StringEntity authen =  new StringEntity(auth.toString(),StandardCharsets.UTF_8);
            method.setEntity(authen);
            CloseableHttpResponse resp = HttpClientUtil.getConcurrentHttpClient().execute(method);
            response = EntityUtils.toString(resp.getEntity());
            // The reply is logged at INFO on every call, not only on failure.
            LOGGER.log(Level.INFO, "Response in AuthenticationUtil.getOAuth revokeRefreshToken : {0}",response);
            JSONObject responseJSON = new JSONObject(response);
            // True only when the reply's status field equals SUCCESS in any letter case; a missing
            // status yields "" and so false, while a non-JSON reply throws.
            status = responseJSON.optString("status").equalsIgnoreCase("SUCCESS");
            return status;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO, "Exception occured in AuthenticationUtil.revokeRefreshToken method : ", e);
            throw e;
        }
    }

    /* ************* Revoke Refresh Token And Access Token End ************* */


     public static String getARJWTAuth(String protocol,String host,int port,String apiUrl,String userName,String password) throws Exception{
        String token =null;
        try{
               // This flow always needs an explicit port.
               URL serverUrl = new URL(protocol, host,port, apiUrl);
               HttpPost method = new HttpPost(serverUrl.toString());
               // Credentials are sent as a URL-encoded form, username first and then password,
               // encoded as UTF-8.
               method.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
               List<NameValuePair> nvps = new ArrayList<NameValuePair>();
               nvps.add(new BasicNameValuePair("username", userName));
               nvps.add(new BasicNameValuePair("password", password));
               method.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
               CloseableHttpResponse resp = HttpClientUtil.getConcurrentHttpClient().execute(method);
               // The whole response body is taken as the token text, without any JSON parsing.
               token = EntityUtils.toString(resp.getEntity());
        }catch(Exception e){
			LOGGER.log(Level.INFO, "Response in AuthenticationUtil.getARJWTAuth method : {0}",token);
			LOGGER.log(Level.INFO, "Exception occured in AuthenticationUtil.getARJWTAuth method : ", e);
			throw e;
        }
        // Reached only on success, because the catch always rethrows; the body gets the scheme
        // name and a space in front.
        return "AR-JWT "+token;
     }


}
