/*
 * Builds HTTP Authorization header values for several schemes. Basic values are encoded locally,
 * while the OAuth, OAuthV2, revoke and AR-JWT methods POST to a server through the shared proxied
 * client from HttpClientUtil and turn the reply into a header value, a flag or a JSON result.
 * OAuthV2 requests are described by JSON arrays of KEY/VALUE entries made by the get...AuthBody
 * builders, and getOAuthV2 sends them as URL query parameters; getOAuth instead sends a JSON body,
 * and revokeRefreshToken sends a form body. The overloads only assemble a URL from protocol, host,
 * optional port and path, then delegate to the URL form.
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

/**
 * Implements AuthenticationConstants so the constant names can be used without qualification; the
 * class holds no state apart from its logger.
 */
public class AuthenticationUtil implements AuthenticationConstants {
    
    private static final Logger LOGGER = Logger.getLogger(AuthenticationUtil.class.getName());

	/**
	 * Joins email and password with a colon before encoding; for example, "user:pw" becomes "Basic
	 * dXNlcjpwdw==".
	 */
	public static String getBasicAuth(String email, String password) throws Exception{
		return getBasicAuth(email+":"+password);
	}

	/**
	 * Uses the "<email>/token:<token>" login form, for example "user/token:abc", then encodes it
	 * the same way as the password form.
	 */
	public static String getBasicAuthUsingToken(String email, String token) throws Exception
	{
		return getBasicAuth(email+"/token:"+token);
	}

	/**
	 * java.util.Base64 is located and called through reflection, so any lookup or invocation
	 * failure propagates as a checked exception. The effect is a standard Base64 encoding of
	 * login's bytes in the platform default charset, prefixed with "Basic ".
	 */
	public static String getBasicAuth(String login) throws Exception{
		Object encodedValue = null;
    	Class<?> base64 = Class.forName("java.util.Base64");
    	Method method = base64.getMethod("getEncoder");
    	Object encoderObject = method.invoke(null);
    	Method encodeMethod = encoderObject.getClass().getDeclaredMethod("encodeToString", byte[].class);
    	encodedValue = encodeMethod.invoke(encoderObject, new Object[]{login.getBytes()});
		return "Basic "+encodedValue.toString();
	}

	/**
	 * Builds the JSON body that getOAuth sends. username and password are added only when
	 * non-null. For the other keys, org.json's put removes a key whose value is null, so a null
	 * scope is simply absent from the body.
	 */
	public static JSONObject getOAuthAccessTokenAuthBody(String grantType, String scope, String userName, String password, String clientId, String clientSecretId)
	{
		JSONObject auth = new JSONObject();

		auth.put(AUTH_GRANT_TYPE, grantType);
		
		auth.put(AUTH_SCOPE, scope);
		
		if(userName != null)
		{
			auth.put(AUTH_USERNAME, userName);
		}

		if(password != null)
		{
			auth.put(AUTH_PASSWORD, password);
		}

		auth.put(AUTH_CLIENT_ID, clientId);
		
		auth.put(AUTH_CLIENT_SECRET_ID, clientSecretId);

		return auth;
	}

	public static String getOAuth(String protocol, String host, String apiUrl, String grantType, String scope, String userName, String password, String clientId, String clientSecretId) throws Exception
	{
		URL serverUrl = new URL(protocol, host, apiUrl);
		return getOAuth(serverUrl, getOAuthAccessTokenAuthBody(grantType, scope, userName, password, clientId, clientSecretId));
	}

	/**
	 * URL(protocol, host, port, file) uses the given port; the overloads without a port use the
	 * protocol's default port.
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

	public static String getOAuth(String protocol, String host, String apiUrl, JSONObject auth) throws Exception{
		URL serverUrl = new URL(protocol, host, apiUrl);
		return getOAuth(serverUrl, auth);
	}

	public static String getOAuth(String protocol, String host, int port, String apiUrl, JSONObject auth) throws Exception{
		URL serverUrl = new URL(protocol, host, port, apiUrl);
		return getOAuth(serverUrl, auth);
	}
			
	/**
	 * Posts auth as a UTF-8 JSON body with a 10-second socket timeout. A reply containing an
	 * "error" key returns null instead of throwing; otherwise the access_token value is prefixed
	 * with "Bearer ". A reply that is not JSON, or any I/O failure, is logged together with
	 * whatever response text was read, then rethrown.
	 */
	public static String getOAuth(URL serverUrl, JSONObject auth) throws Exception {
		String response = null;
		String token = null;
		try
		{
			HttpPost method = new HttpPost(serverUrl.toString());
			method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
			method.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
			StringEntity authen = new StringEntity(auth.toString(), StandardCharsets.UTF_8);
			method.setEntity(authen);
			CloseableHttpResponse resp = HttpClientUtil.getConcurrentHttpClientWithProxy().execute(method);
			response = EntityUtils.toString(resp.getEntity());
			JSONObject jsonstring = new JSONObject(response);
			// Checked before the token is read, so a server error reply yields null instead of a
			// header built from a token that is not there.
			if (jsonstring.has("error")) {
				return null;
			}
			token = "Bearer " + jsonstring.optString(AUTH_ACCESS_TOKEN, null);
			return token;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Response in AuthenticationUtil.getOAuth method : {0}", response);
			LOGGER.log(Level.SEVERE, "Exception occured in AuthenticationUtil.getOAuth method : ", e);
			throw e;
		}
	}

	/**
	 * Builds a refresh_token grant. Entry order here becomes the query-parameter order in
	 * getOAuthV2. A null argument leaves its entry without a VALUE, so getOAuthV2 sends that key
	 * with an empty value, for example "redirect_uri=".
	 */
	public static JSONArray getOAuthV2AccessTokenAuthBody(String refreshToken, String scope, String clientId, String clientSecretId, String redirectURI) 
	{
		JSONArray auth = new JSONArray();

		JSONObject temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_REFRESH_TOKEN);
		temp.put(AUTH_VALUE, refreshToken);
		auth.put(temp);

		temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_GRANT_TYPE);
		temp.put(AUTH_VALUE, AUTH_REFRESH_TOKEN);
		auth.put(temp);

		temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_SCOPE);
		temp.put(AUTH_VALUE, scope);
		auth.put(temp);

		temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_CLIENT_ID);
		temp.put(AUTH_VALUE, clientId);
		auth.put(temp);

		temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_CLIENT_SECRET_ID);
		temp.put(AUTH_VALUE, clientSecretId);
		auth.put(temp);

		temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_REDIRECT_URI);
		temp.put(AUTH_VALUE, redirectURI);
		auth.put(temp);

		return auth;
	}

	/**
	 * Uses the same entry format for a client_credentials grant; it includes no refresh token and
	 * no redirect URI.
	 */
	public static JSONArray getOAuthV2SelfClientAccessTokenAuthBody(String scope, String clientId, String clientSecretId)
	{
		JSONArray auth = new JSONArray();

		JSONObject temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_GRANT_TYPE);
		temp.put(AUTH_VALUE, GRANT_CLIENT_CREDENTIALS);
		auth.put(temp);

		temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_SCOPE);
		temp.put(AUTH_VALUE, scope);
		auth.put(temp);

		temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_CLIENT_ID);
		temp.put(AUTH_VALUE, clientId);
		auth.put(temp);

		temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_CLIENT_SECRET_ID);
		temp.put(AUTH_VALUE, clientSecretId);
		auth.put(temp);

		return auth;
	}

	/**
	 * Builds an authorization-code exchange: the code goes under the "code" key and grant_type is
	 * authorization_code.
	 */
	public static JSONArray getOAuthV2RefreshTokenAuthBody(String generateToken, String clientId, String clientSecretId, String redirectURI) 
	{
		JSONArray auth = new JSONArray();

		JSONObject temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_CODE);
		temp.put(AUTH_VALUE, generateToken);
		auth.put(temp);

		temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_GRANT_TYPE);
		temp.put(AUTH_VALUE, AUTH_AUTHORIZATION_CODE);
		auth.put(temp);

		temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_CLIENT_ID);
		temp.put(AUTH_VALUE, clientId);
		auth.put(temp);

		temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_CLIENT_SECRET_ID);
		temp.put(AUTH_VALUE, clientSecretId);
		auth.put(temp);

		temp = new JSONObject();
		temp.put(AUTH_KEY, AUTH_REDIRECT_URI);
		temp.put(AUTH_VALUE, redirectURI);
		auth.put(temp);

		return auth;
	}

	/**
	 * Prefixes the server's access_token with the ZOHO_OAUTHTOKEN scheme name. optString yields ""
	 * when the reply has no access_token, so the result is then just the prefix and a space.
	 */
	public static String getZOAuthV2AccessToken(URL serverUrl, JSONArray auth, String password) throws Exception
	{
		return ZOHO_OAUTHTOKEN+" "+getOAuthV2(serverUrl, auth, password).optString(AUTH_ACCESS_TOKEN);
	}

	public static String getZOAuthV2AccessToken(String protocol, String host, String apiUrl, JSONArray auth, String password) throws Exception
	{
		return ZOHO_OAUTHTOKEN+" "+getOAuthV2(protocol, host, apiUrl, auth, password).optString(AUTH_ACCESS_TOKEN);
	}

	/**
	 * Works like the method above but with the Bearer prefix. An error reply is not detected here,
	 * so it produces "Bearer " followed by an empty token.
	 */
	public static String getOAuthV2AccessToken(URL serverUrl, JSONArray auth, String password) throws Exception
	{
		return BEARER+" "+getOAuthV2(serverUrl, auth, password).optString(AUTH_ACCESS_TOKEN);
	}

	public static String getOAuthV2AccessToken(String protocol, String host, String apiUrl, JSONArray auth, String password) throws Exception
	{
		return BEARER+" "+getOAuthV2(protocol, host, apiUrl, auth, password).optString(AUTH_ACCESS_TOKEN);
	}

	/**
	 * Passes a null password, so any "$PASSWORD" placeholder in the entries is replaced with an
	 * empty string.
	 */
	public static JSONObject getOAuthV2(String protocol, String host, String apiUrl, JSONArray auth) throws Exception{
		URL serverUrl = new URL(protocol, host, apiUrl);
		return getOAuthV2(serverUrl, auth, null);
	}

	public static JSONObject getOAuthV2(String protocol, String host, String apiUrl, JSONArray auth, String password) throws Exception{
		URL serverUrl = new URL(protocol, host, apiUrl);
		return getOAuthV2(serverUrl, auth, password);
	}

	public static JSONObject getOAuthV2(String protocol, String host, int port, String apiUrl, JSONArray auth) throws Exception
	{
		URL serverUrl = new URL(protocol, host, port, apiUrl);
		return getOAuthV2(serverUrl, auth, null);
	}
	
	/**
	 * Unlike getOAuth, every entry is appended to the URL as a query parameter and no request body
	 * is set. The whole parsed reply is returned whether or not it reports an error. For example,
	 * the entry {KEY: client_secret, VALUE: $PASSWORD} with password "s3" adds "client_secret=s3"
	 * to the URL query.
	 */
	public static JSONObject getOAuthV2(URL serverUrl, JSONArray auth, String password) throws Exception 
	{
		String response = null;
		JSONObject responseJSON = null;
		try
		{
			HttpPost method = new HttpPost(serverUrl.toString());
			method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
			method.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());

			URI uri = null;

			URIBuilder uriBuilder = new URIBuilder(method.getURI());

			for(int i=0; i < auth.length(); i++)
			{
				JSONObject temp = auth.getJSONObject(i);
				// replace substitutes every occurrence of the literal "$PASSWORD" in the value.
				// The null check is needed because String.replace throws when the replacement is
				// null.
				uriBuilder.addParameter(temp.optString(AUTH_KEY), temp.optString(AUTH_VALUE).replace("$PASSWORD", password !=null ? password:""));
			}

			// URIBuilder keeps any query already present in serverUrl and appends these parameters
			// after it.
			uri = uriBuilder.build();

			method.setURI(uri);
			CloseableHttpResponse resp = HttpClientUtil.getConcurrentHttpClientWithProxy().execute(method);
			response = EntityUtils.toString(resp.getEntity());
			responseJSON = new JSONObject(response);
			return responseJSON;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Response in AuthenticationUtil.getOAuthV2 method : {0}", response);
			LOGGER.log(Level.SEVERE, "Exception occured in AuthenticationUtil.getOAuthV2 method : ", e);
			throw e;
		}
	}

	/**
	 * Wraps the token under the "token" key, which getBodyEntity sends as the form field
	 * token=<refreshToken>.
	 */
	public static boolean revokeRefreshToken(String protocol, String host, String apiUrl, String refreshToken) throws Exception
	{
		URL serverUrl = new URL(protocol, host, apiUrl);
		JSONObject auth = new JSONObject();
		auth.put("token", refreshToken);
		return AuthenticationUtil.revokeRefreshToken(serverUrl, auth);
	}
	
	public static boolean revokeRefreshToken(String protocol, String host, String apiUrl, JSONObject auth) throws Exception
	{
		URL serverUrl = new URL(protocol, host, apiUrl);
		return AuthenticationUtil.revokeRefreshToken(serverUrl, auth);
	}

	public static boolean revokeRefreshToken(String protocol, String host, int port, String apiUrl, String refreshToken) throws Exception
	{
		URL serverUrl = new URL(protocol, host, port, apiUrl);
		JSONObject auth = new JSONObject();
		auth.put("token", refreshToken);
		return AuthenticationUtil.revokeRefreshToken(serverUrl, auth);
	}
	
	public static boolean revokeRefreshToken(String protocol, String host, int port, String apiUrl, JSONObject auth) throws Exception
	{
		URL serverUrl = new URL(protocol, host, port, apiUrl);
		return AuthenticationUtil.revokeRefreshToken(serverUrl, auth);
	}

	/**
	 * Sends auth as a form-encoded body and logs the raw reply at INFO. Returns true only when the
	 * reply's "status" equals SUCCESS, ignoring case. A missing status reads as "" and gives
	 * false, while a reply that is not JSON throws.
	 */
	public static boolean revokeRefreshToken(URL serverUrl, JSONObject auth) throws Exception
	{
		String response = null;
		boolean status = false;
		try
		{
			HttpPost method = new HttpPost(serverUrl.toString());
			method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());
			method.setHeader("Content-Type",  "application/x-www-form-urlencoded; charset=utf-8");
			method.setEntity(AuthenticationUtil.getBodyEntity(auth));
			CloseableHttpResponse resp = HttpClientUtil.getConcurrentHttpClientWithProxy().execute(method);
			response = EntityUtils.toString(resp.getEntity());
			LOGGER.log(Level.INFO, "Response in AuthenticationUtil.getOAuth revokeRefreshToken : {0}", response);
			JSONObject responseJSON = new JSONObject(response);
			status = responseJSON.optString("status").equalsIgnoreCase("SUCCESS");
			return status;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured in AuthenticationUtil.revokeRefreshToken method : ", e);
			throw e;
		}
	}

	/**
	 * Each key becomes one form field whose value is that value's toString, so numbers and nested
	 * objects are sent as text. Field order follows the JSONObject's key set.
	 */
	public static UrlEncodedFormEntity getBodyEntity(JSONObject auth) throws Exception
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for(String key : auth.keySet())
		{
			params.add(new BasicNameValuePair(key, auth.opt(key).toString()));
		}
		return new UrlEncodedFormEntity(params, "UTF-8");
	}

	/**
	 * Posts username and password as a form body, then uses the whole response body, unparsed, as
	 * the token, returning "AR-JWT <body>".
	 */
	public static String getARJWTAuth(String protocol, String host, int port, String apiUrl, String userName, String password) throws Exception
	{
		String token = null;
		try 
		{
			URL serverUrl = new URL(protocol, host, port, apiUrl);
			HttpPost method = new HttpPost(serverUrl.toString());
			method.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair(AUTH_USERNAME, userName));
			nvps.add(new BasicNameValuePair(AUTH_PASSWORD, password));
			method.setEntity(new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));

			CloseableHttpResponse resp = HttpClientUtil.getConcurrentHttpClientWithProxy().execute(method);
			token = EntityUtils.toString(resp.getEntity());
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Response in AuthenticationUtil.getARJWTAuth method : {0}", token);
			LOGGER.log(Level.SEVERE, "Exception occured in AuthenticationUtil.getARJWTAuth method : ", e);
			throw e;
		}	
		return AR_JWT+" "+token;
	}

}
