/*
 * Obtains OAuth2 access tokens from the login endpoints of the cloud chosen through Environment,
 * using client secrets, signed client assertions, authorization codes, refresh tokens or user
 * passwords, and turns failures into numeric codes and message keys. Many entry points resolve an
 * Environment from its name and delegate to a worker overload. The worker builds the form fields
 * and headers, posts them through RequestHandler.makeRequest and reads the body as JSON. Bodies
 * that pass through parseTokenResponse come back unchanged when they hold access_token; otherwise
 * ERROR_CODE and ERROR_MSG are added to them. The getCustomErrorMsg and getCustomErrorCode
 * overloads translate between numeric codes, symbolic names and message keys. The class keeps no
 * fields; apart from arguments, its only shared inputs are the Environment values and the tenant
 * configuration read through AzureADTenantConfiguration.
 */
package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.common.CertificateUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.Logger;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.restapi.RestAPIException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenVendor {

	/**
	 * Gets an app-only token with a client secret. When environment is given, it makes one request
	 * there and returns the parsed body as is, whether or not it is an error. When environment is
	 * null, it tries the cloud names in list order and returns the first response without an
	 * "error" key, tagged with that name under ENDPOINT. Each failing response is logged, and if
	 * all four fail the method returns null, so callers must check for null as well as for error
	 * fields.
	 */
	public static JSONObject getAppToken(String tenant, String appId, String appSecret, String resource, String environment) throws IOException, JSONException, URISyntaxException, com.calvodex.o365.server.restapi.RestAPIException {
		JSONObject response;
		if (environment != null) {
			return TokenVendor.getAzureADAppToken(tenant, appId, appSecret, environment, resource);
		}else {
			// Order matters because the loop stops at the first name whose response has no "error"
			// key, and each earlier name costs one request. For example, a tenant that only the
			// last name accepts costs four token requests.
			ArrayList<String> endpointOrder = new ArrayList<String>();
			endpointOrder.add("AzureCloud");
			endpointOrder.add("AzureGermanyCloud");
			endpointOrder.add("AzureChinaCloud");//NO I18N
			endpointOrder.add("AzureUSGovernment");
			for (String endpoint : endpointOrder) {
				response = getAzureADAppToken(tenant, appId, appSecret, endpoint, resource);
				if (!response.has("error")) {
					// put returns the same JSONObject, so the caller gets the server's response
					// with the successful cloud name recorded under ENDPOINT.
					return  response.put("ENDPOINT", endpoint);
				}
				Logger.info(response.toString());
			}
		}
		return null;			
	}
	
	/**
	 * Builds a signed client assertion from the certificate and its password, then requests the
	 * token with it. The URL handed to CertificateUtil is formed the same way as the URL the
	 * seven-argument worker posts to: login URL, then tenant, then /oauth2/v2.0/token. Keep the
	 * two in step.
	 */
	public static JSONObject getAzureADAppCertToken(String tenant, String appId, String certificate, String certPassword, String cloudEnv, String resource, String grant_type) throws Exception {
		String authURL = Environment.getEnvironmentName(cloudEnv).loginUrl() + tenant + "/oauth2/v2.0/token";
		String clientAssertion = CertificateUtil.getClientAssertion(authURL, appId, certPassword, certificate);
		return getAzureADAppCertToken(tenant, appId, clientAssertion, cloudEnv, resource, grant_type);
	}

	public static JSONObject getAzureADAppCertToken(String tenant, String appId, String clientAssertion, String cloudEnv, String resource, String grant_type) throws IOException, JSONException, URISyntaxException, com.calvodex.o365.server.restapi.RestAPIException {
		Environment endpoint = Environment.getEnvironmentName(cloudEnv);
		// The worker sends resource as the scope field, so ".default" is appended here; for
		// example, a resource of X/ becomes the scope X/.default. A fresh list is passed because
		// the worker adds its own fields to whatever list it receives.
		return getAzureADAppCertToken(tenant, appId, clientAssertion, endpoint, resource + ".default", grant_type, new ArrayList());
	}
	
	/**
	 * Authorization-code variant of the certificate flow. code and redirect_uri go into the list
	 * first, and the worker appends the client fields after them. Unlike the client-credentials
	 * overload, resource is sent as the scope unchanged, so the caller supplies the full scope
	 * string.
	 */
	public static JSONObject getAzureADAppCertTokenByAuthCode(String tenant, String appId, String clientAssertion, String cloudEnv, String resource, String code, String redirect_uri, String grant_type) throws IOException, JSONException, URISyntaxException, RestAPIException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("redirect_uri", redirect_uri));
		Environment endpoint = Environment.getEnvironmentName(cloudEnv);
		return getAzureADAppCertToken(tenant, appId, clientAssertion, endpoint, resource, grant_type, params);
	}
	
	/**
	 * Worker for the certificate flows. It posts a form to the tenant's v2.0 token endpoint
	 * carrying the client id, the signed assertion, the grant type, the scope and the JWT-bearer
	 * assertion type, then hands the response to parseTokenResponse. params must be a mutable list
	 * because the fields are added to it, and entries the caller already placed there stay ahead
	 * of them.
	 */
	public static JSONObject getAzureADAppCertToken(String tenant, String appId, String clientAssertion, Environment endpoint, String resource, String grant_type, List<NameValuePair> params) throws IOException, JSONException, URISyntaxException, com.calvodex.o365.server.restapi.RestAPIException {
		String authURL = endpoint.loginUrl() + tenant + "/oauth2/v2.0/token";
		params.add(new BasicNameValuePair("client_id", appId)); //NO I18N
		params.add(new BasicNameValuePair("client_assertion", clientAssertion)); //NO I18N
		// A null grant_type means client_credentials. The auth-code overloads pass their caller's
		// grant_type straight through, so a caller that leaves it null sends client_credentials
		// together with the code.
		params.add(new BasicNameValuePair("grant_type", grant_type != null ? grant_type : "client_credentials")); //NO I18N
		params.add(new BasicNameValuePair("scope", resource)); //NO I18N
		params.add(new BasicNameValuePair("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer")); //NO I18N
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded"); //NO I18N
		HttpResponse tokenResp = RequestHandler.makeRequest(authURL, null, "POST", params, null, headers);  //NO I18N
		return parseTokenResponse(tokenResp);
	}
	
	/**
	 * Returns the token needed to access graph API for the specified service principal.
	 * @param tenant
	 * @param appId
	 * @param appSecret
	 * @param cloudEnv
	 * @param resource
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws URISyntaxException
	 * @throws RestAPIException 
	 */
	public static JSONObject getAzureADAppToken(String tenant, String appId, String appSecret, String cloudEnv, String resource) throws IOException, JSONException, URISyntaxException, RestAPIException {
		// Client-secret flow for the named cloud. It passes a null grant type and a null parameter
		// list, so the worker creates the list itself and uses client_credentials.
		Environment endpoint = Environment.getEnvironmentName(cloudEnv);
		return getAzureADAppToken(tenant, appId, appSecret, endpoint, resource, null, null);
	}
	
	/**
	 * Authorization-code flow with a client secret. The resource argument is sent as the scope
	 * field. The resource field the worker sends is always the value of endpoint.msGraph(),
	 * whatever the caller passed.
	 */
	public static JSONObject getAzureADAppTokenByAuthCode(String tenant, String appId, String appSecret, String cloudEnv, String resource, String code, String redirect_uri, String grant_type) throws IOException, JSONException, URISyntaxException, RestAPIException{
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		urlParameters.add(new BasicNameValuePair("code", code));
		urlParameters.add(new BasicNameValuePair("redirect_uri", redirect_uri));
		urlParameters.add(new BasicNameValuePair("scope", resource));
		Environment endpoint = Environment.getEnvironmentName(cloudEnv);
		return getAzureADAppToken(tenant, appId, appSecret, endpoint, endpoint.msGraph(), grant_type, urlParameters);
	}
	
	/**
	 * Worker for the client-secret flows. It posts client id, secret, grant type and a resource
	 * field to the tenant's /oauth2/token endpoint, which has no v2.0 segment, unlike the
	 * certificate worker's scope field. It then normalises the reply with parseTokenResponse.
	 */
	public static JSONObject getAzureADAppToken(String tenant, String appId, String appSecret, Environment endpoint, String resource, String grant_type, List<NameValuePair> urlParameters) throws IOException, JSONException, URISyntaxException, RestAPIException {
		String authURL = endpoint.loginUrl() + tenant + "/oauth2/token"; //NO I18N
		// A null list is replaced by a new one, while a caller's list is extended in place.
		// Passing the same list to two calls would therefore send the client fields twice.
		if(urlParameters == null){
			urlParameters = new ArrayList<NameValuePair>();
		}
		urlParameters.add(new BasicNameValuePair("client_id", appId)); //NO I18N
		urlParameters.add(new BasicNameValuePair("client_secret", appSecret)); //NO I18N
		urlParameters.add(new BasicNameValuePair("grant_type", grant_type != null ? grant_type : "client_credentials")); //NO I18N
		urlParameters.add(new BasicNameValuePair("resource", resource));
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded"); //NO I18N
		headers.put("charset", "utf-8"); //NO I18N
		HttpResponse tokenResp = RequestHandler.makeRequest(authURL, null, "POST", urlParameters, null, headers);  //NO I18N
		return parseTokenResponse(tokenResp);
	}
	
	/**
	 * Returns the user token obtained with the password grant.
	 * @param clientId
	 * @param clientSecret
	 * @param tenant
	 * @param userName
	 * @param password
	 * @param resource
	 * @param env
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws URISyntaxException
	 * @throws RestAPIException 
	 */
	public static JSONObject getUserToken(String clientId,String clientSecret,String tenant,String userName,String password, String resource, String env) throws IOException, JSONException, URISyntaxException, RestAPIException {
		
		Environment environment;
		// A null env falls back to Environment.azure; a non-null name is resolved through
		// Environment.getEnvironmentName like the other entry points.
		if(env != null){
			environment = Environment.getEnvironmentName(env);
		}else{
			environment = Environment.azure;
		}
		return getUserToken(clientId, clientSecret, tenant, userName, password, resource, environment);
	}
	
	/**
	 * Resource-owner password grant against the tenant's /oauth2/token endpoint. The body is
	 * parsed directly rather than through parseTokenResponse, so an error reply comes back without
	 * ERROR_CODE or ERROR_MSG. A body that is not JSON raises JSONException to the caller.
	 */
	public static JSONObject getUserToken(String clientId, String clientSecret, String tenant, String userName, String password, String resource, Environment environment) throws IOException, JSONException, URISyntaxException, RestAPIException {

		List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
		urlParams.add(new BasicNameValuePair("client_id", clientId)); //NO I18N
		// With a null client secret, the client_secret field is left out entirely rather than sent
		// empty.
		if(clientSecret!=null){
			urlParams.add(new BasicNameValuePair("client_secret", clientSecret)); //NO I18N
		}
		urlParams.add(new BasicNameValuePair("grant_type", "password")); //NO I18N
		urlParams.add(new BasicNameValuePair("password", password)); //NO I18N
		urlParams.add(new BasicNameValuePair("username", userName)); //NO I18N
		urlParams.add(new BasicNameValuePair("resource", resource)); //NO I18N
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded"); //NO I18N
		headers.put("charset", "utf-8"); //NO I18N
		String authURL = environment.loginUrl() + tenant + "/oauth2/token"; //NO I18N
		HttpResponse tokenResp = RequestHandler.makeRequest(authURL, null, "POST", urlParams, null, headers); //NO I18N
		String s = EntityUtils.toString(tokenResp.getEntity());
		JSONObject tokens = new JSONObject(s);
		return tokens;
	}
	
	/**
	 * Returns access token with the passed auth grant.
	 * @param authCode
	 * @param providerURL
	 * @param replyUrl
	 * @param environment
	 * @return
	 * @throws Exception
	 */
	
	public static JSONObject getAccessTokenByAuthGrant(String authCode, String providerURL, String replyUrl, Environment environment) throws Exception {
		// Exchanges an authorization code using the tenant configuration currently returned by
		// AzureADTenantConfiguration. Because resource is null, the configured scope is sent, and
		// the grant type is authorization_code.
		return getAccessTokenByAuthGrant(authCode, providerURL, replyUrl, environment, AzureADTenantConfiguration.getConfigProps(), false, null);
	}
	
	public static JSONObject getGraphTokenByRefreshToken(String refreshToken,Environment environment, String replyURL) throws Exception{
		
		// The Germany cloud gets the common /oauth2/token endpoint with a resource field set to
		// its msGraph value. Every other cloud gets the common v2.0 endpoint and, because resource
		// is null, the scope from configuration. Both use the refresh_token grant.
		if(Environment.azureGermany.equals(environment)){
			return getAccessTokenByAuthGrant(refreshToken, environment.loginUrl() + "common/oauth2/token",replyURL, environment, AzureADTenantConfiguration.getConfigProps(), true, environment.msGraph());
		}else{
			return getAccessTokenByAuthGrant(refreshToken, environment.loginUrl() + "common/oauth2/v2.0/token",replyURL, environment, AzureADTenantConfiguration.getConfigProps(), true, null);
		}
	}
	
	/**
	 * Builds the form body as one string rather than a parameter list. The client id is looked up
	 * per environment name in configProps, and resource, when present, replaces the configured
	 * scope. isRefreshToken chooses between the refresh_token and authorization_code fields, and
	 * only the token or code is URL-encoded. A non-200 status yields null after the reason, status
	 * and body are logged, so callers get no error detail from this method.
	 */
	public static JSONObject getAccessTokenByAuthGrant(String authToken, String providerURL, String replyURL, Environment environment, JSONObject configProps, boolean isRefreshToken, String resource) throws IOException, JSONException, URISyntaxException, RestAPIException {
		String urlParameters = "client_id=" + AzureADTenantConfiguration.getEnvClientId(environment.getEnvironmentName(), configProps) //NO I18N
			 			+ (resource != null ? "&resource=" + resource : "&scope=" + configProps.optString("scope", null)) +"&grant_type=" + //NO I18N
			 			(isRefreshToken ? "refresh_token&refresh_token=" + URLEncoder.encode(authToken, "UTF-8") : "authorization_code&code=" + URLEncoder.encode(authToken, "UTF-8"))+ //NO I18N
			 			"&redirect_uri="+replyURL; //NO I18N
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("Content-Type","application/x-www-form-urlencoded"); //NO I18N
		headers.put("charset", "utf-8"); //NO I18N
		HttpResponse tokenResp = RequestHandler.makeRequest(providerURL, null, "POST", urlParameters, null, headers);  //NO I18N
		Logger.info(providerURL);
		// The body is read before the status check so that both branches use the same text: it is
		// logged on failure and parsed on 200.
		String s = EntityUtils.toString(tokenResp.getEntity());
		JSONObject token = null;
		if (tokenResp.getStatusLine().getStatusCode() != 200) {
			Logger.info(tokenResp.getStatusLine().getReasonPhrase());
			Logger.info(String.valueOf(tokenResp.getStatusLine().getStatusCode()));
			Logger.info(s);
		} else {
			token = new JSONObject(s);
		}
		return token;
	}
	
	/**
	 * Returns the access token using the username and password.
	 * @param userName
	 * @param passwordOrToken
	 * @param providerURL
	 * @param configProps
	 * @param isRefreshToken
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws URISyntaxException
	 * @throws RestAPIException 
	 */
	public static JSONObject getAccessTokenByPasswordGrant(String userName, String passwordOrToken, String providerURL, JSONObject configProps, boolean isRefreshToken) throws IOException, JSONException, URISyntaxException, RestAPIException {

		// Password grant posted to providerURL with a fixed client id and the scope ".default".
		// The password or token is URL-encoded before it is joined into the body. The reply goes
		// through parseTokenResponse, so failures carry ERROR_CODE and ERROR_MSG.
		String urlParameters = "client_id=1950a258-227b-4e31-a9cf-717495945fc2&grant_type=password&password=" + (passwordOrToken != null ? URLEncoder.encode(passwordOrToken, "UTF-8") : null) + "&username=" + userName + "&scope=.default"; //NO I18N
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded"); //NO I18N
		headers.put("charset", "utf-8"); //NO I18N
		HttpResponse tokenResp = RequestHandler.makeRequest(providerURL, null, "POST", urlParameters, null, headers); //NO I18N
		Logger.info(providerURL);
		return parseTokenResponse(tokenResp);
	}
	
	/**
	 * Retrieves an exchange service authentication token.
	 * @param userName
	 * @param password
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws URISyntaxException
	 * @throws RestAPIException 
	 */
	public static JSONObject getExoAuthToken(String userName, String password) throws IOException, JSONException, URISyntaxException, RestAPIException {

		// Password grant against the common tenant of the global login host, with a fixed client
		// id and a fixed resource; failures are normalised by parseTokenResponse. A null password
		// makes URLEncoder.encode throw NullPointerException before any request is sent.
		String urlParameters = "client_id=fb78d390-0c51-40cd-8e17-fdbfab77341b&grant_type=password&password=" + URLEncoder.encode(password, "UTF-8") + "&username=" + userName + "&resource=https://outlook.office365.com/"; //NO I18N   //NO I18N   //NO I18N   //NO I18N
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		headers.put("charset", "utf-8"); 
		HttpResponse tokenResp = RequestHandler.makeRequest("https://login.microsoftonline.com/common/oauth2/token/", null, "POST", urlParameters, null, headers);   //NO I18N
		return parseTokenResponse(tokenResp);
	}
	
	/**
	 * Environment-aware form of the method above: the resource is the cloud's exoRPSEndpoint and
	 * the URL is derived from tokenProvider. Unlike the two-argument form, the parsed body is
	 * returned without parseTokenResponse, so error replies have no ERROR_CODE. A body that is not
	 * JSON is logged with its text, and the JSONException is rethrown.
	 */
	public static JSONObject getExoAuthToken(String userName, String password, String env) throws IOException, JSONException, URISyntaxException, RestAPIException {
		Environment environment;
		if(env != null){
			environment = Environment.getEnvironmentName(env);
		}else{
			environment = Environment.azure;
		}
		String urlParameters = "client_id=fb78d390-0c51-40cd-8e17-fdbfab77341b&grant_type=password&password=" + URLEncoder.encode(password, "UTF-8") + "&username=" + userName + "&resource="+environment.exoRPSEndpoint(); //NO I18N  //NO I18N
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded"); //NO I18N
		headers.put("charset", "utf-8"); //NO I18N
		// Removing "/v2.0" turns a v2.0 provider URL into the older form. For example, a provider
		// ending in /oauth2/v2.0/token becomes /oauth2/token, which is used here together with the
		// resource field.
		HttpResponse tokenResp = RequestHandler.makeRequest(environment.tokenProvider().replace("/v2.0", ""), null, "POST", urlParameters, null, headers);   //NO I18N
		String s = EntityUtils.toString(tokenResp.getEntity());
		JSONObject tokens = null;
		try {
			tokens = new JSONObject(s);
		} catch (JSONException e) {
			CommonConstants.logger.log(Level.INFO, "Exception occurred in getExoAuthToken. Response - " + s, e);
			throw e;
		}
		return tokens;
	}
	
	/**
	 * Parses the JSONObject from the HttpResponse 
	 * @param response
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static JSONObject parseTokenResponse(HttpResponse response) throws IOException, JSONException {
		// Reads the entity as text. A body that is not valid JSON is logged and replaced by an
		// object holding ERROR_CODE -90008 and its message key, so bad JSON does not throw from
		// here. Parsed or fallback, the object always goes on to the JSON overload.
		String s = EntityUtils.toString(response.getEntity());
		JSONObject tokens;
		try {
			tokens = new JSONObject(s);
		}catch(Exception e) {
			Logger.info("Error while parsing token : ", e);
			Logger.info(s);
			tokens = new JSONObject();
			tokens.put("ERROR_CODE", -90008);
			tokens.put("ERROR_MSG", "o365.rest_api.exception.unable_to_parse_token");
		}
		return parseTokenResponse(tokens);
	}
	
	/**
	 * Leaves a body that has access_token untouched. Otherwise it adds ERROR_CODE and ERROR_MSG,
	 * taken from the first entry of error_codes when that array exists, or -99 when it does not.
	 * Any exception inside, such as an empty error_codes array or a non-numeric entry, is logged,
	 * and the object is returned with whatever fields were added before the failure. The same
	 * object is returned in every case, so the input is changed in place.
	 */
	public static JSONObject parseTokenResponse(JSONObject token) {
		try {
			if (token.has("access_token")) {
				return token;
			}

			if (token.has("error_codes")) {
				JSONArray errorCodes = token.getJSONArray("error_codes");
				String errorDescription = token.optString("error_description");
				int errorCode = errorCodes.getInt(0);
				// Certificate problems are recognised by the description text, not the code. A
				// description containing the expired sentence becomes -90005, and one containing
				// the not-registered sentence becomes -90006, overriding the server's first code.
				// The expired check runs first, so a description holding both sentences maps to
				// -90005.
				if (errorDescription.contains("The certificate with identifier used to sign the client assertion is expired on application.")) {
					errorCode = -90005;
				} else if (errorDescription.contains("The certificate with identifier used to sign the client assertion is not registered on application")) {
					errorCode = -90006;
				}
				token.put("ERROR_CODE", errorCode);
				token.put("ERROR_MSG", getCustomErrorMsg(errorCode));
			} else {
				// -99 has no case in getCustomErrorMsg(int), so its default path runs and
				// ERROR_MSG becomes aad.token.error.unexpected_error.
				token.put("ERROR_CODE", -99);
				token.put("ERROR_MSG", getCustomErrorMsg(-99));
			}
			Logger.info(token.toString());
		} catch (Exception e) {
			Logger.exception(e);
		}
		return token;
	}

	/**
	 * Maps a numeric code, either a server error code or one of this program's negative codes, to
	 * a message key. Several server codes share a key, such as 50076 and 50079, or 90002 and
	 * 900023. An unmapped code throws inside the switch only to reach the catch, which logs it at
	 * SEVERE and returns aad.token.error.unexpected_error. Every path assigns errorMsg, so the
	 * result is never null.
	 */
	public static String getCustomErrorMsg(int errorCode) {
		String errorMsg;
		try {
			switch (errorCode) {
				case -90008:
					errorMsg = "o365.rest_api.exception.unable_to_parse_token"; //NO I18N
					break;
				case -90007:
					errorMsg = "o365.rest_api.exception.unsupported_app_only_token"; //NO I18N
					break;
				case -90006:
					errorMsg = "aad.config.error.certificate_not_found"; //NO I18N
					break;
				case -90005:
					errorMsg = "aad.config.error.certificate_expired"; //NO I18N
					break;
				case -90004:
					errorMsg = "aad.config.error.invalid_object_id"; //NO I18N
					break;
				case -90003:
					errorMsg = "aad.config.error.no_reply_url"; //NO I18N
					break;
				case -90002:
					errorMsg = "aad.config.error.account_not_configured"; //NO I18N
					break;
				case -90001:
					errorMsg = "aad.config.error.app_not_configured"; //NO I18N
					break;
				case 50034:
					errorMsg = "aad.token.error.account_not_found"; //NO I18N
					break;
				case 50055:
					errorMsg = "aad.token.error.account_password_expired"; //NO I18N
					break;
				case 50057:
					errorMsg = "aad.token.error.user_disabled"; //NO I18N
					break;
				case 50059:
					errorMsg = "aad.token.error.domain_not_found"; //NO I18N
					break;
				case 50076:
				case 50079:
					errorMsg = "aad.token.error.account_bypass_mfa"; //NO I18N
					break;
				case 50081:
					errorMsg = "aad.token.error.need_gps"; //NO I18N
					break;
				case 50126:
					errorMsg = "aad.token.error.account_invalid_password"; //NO I18N
					break;
				case 53003:
					errorMsg = "aad.token.error.access_blocked_policy"; //NO I18N
					break;
				case 90002:
				case 900023:
					errorMsg = "aad.token.error.invalid_tenant"; //NO I18N
					break;
				case 90019:
					errorMsg = "aad.config.error.invalid_account_details"; //NO I18N
					break;
				case 500014:
				case 7000112:
					errorMsg = "aad.token.error.application_disabled"; //NO I18N
					break;
				case 700016:
					errorMsg = "aad.token.error.app_not_found"; //NO I18N
					break;
				case 700024:
					errorMsg = "o365.native.exception.server_time_is_not_synced_to_live"; //NO I18N
					break;
				case 7000215:
					errorMsg = "aad.token.error.app_invalid_secret"; //NO I18N
					break;
				case 7000222:
					errorMsg = "aad.token.error.app_secret_expired"; //NO I18N
					break;
				default:
					throw new Exception("Unexpected Error: " + errorCode);
			}
		} catch (Exception e) {
			Logger.O365_LOGGER.log(Level.SEVERE, "TokenVendor::getCustomErrorMsg() -> ", e);
			errorMsg = "aad.token.error.unexpected_error";
		}

		return errorMsg;
	}
	
	/**
	 * String counterpart of the method above for symbolic names. Any other name falls to
	 * aad.token.error.unexpected_error, including names that getCustomErrorCode(int) produces such
	 * as CERTIFICATE_EXPIRED. A null argument throws NullPointerException, as any switch on a
	 * String does.
	 */
	public static String getCustomErrorMsg(String errorCode) {
		String errorMsg;

		switch (errorCode) {
			case "APP_NOT_FOUND":
				errorMsg = "aad.token.error.app_not_found"; //NO I18N
				break;
			case "APP_INVALID_SECRET":
				errorMsg = "aad.token.error.app_invalid_secret"; //NO I18N
				break;
			case "ACCOUNT_NOT_FOUND":
				errorMsg = "aad.token.error.account_not_found"; //NO I18N
				break;
			case "DOMAIN_NOT_FOUND":
				errorMsg = "aad.token.error.domain_not_found"; //NO I18N
				break;
			case "ACCOUNT_BYPASS_MFA":
				errorMsg = "aad.token.error.account_bypass_mfa"; //NO I18N
				break;
			case "ACCOUNT_PASSWORD_EXPIRED":
				errorMsg = "aad.token.error.account_password_expired"; //NO I18N
				break;
			case "ACCOUNT_INVALID_PASSWORD":
				errorMsg = "aad.token.error.account_invalid_password"; //NO I18N
				break;
			case "INVALID_TENANT":
				errorMsg = "aad.token.error.invalid_tenant"; //NO I18N
				break;
			case "APP_NOT_CONFIGURED":
				errorMsg = "aad.config.error.app_not_configured"; //NO I18N
				break;
			case "APP_SIGN_IN_DISABLED":
				errorMsg = "aad.token.error.application_disabled"; //NO I18N
				break;
			case "UNABLE_TO_PARSE_TOKEN":
				errorMsg = "o365.rest_api.exception.unable_to_parse_token"; //NO I18N
				break;
			default:
				errorMsg = "aad.token.error.unexpected_error"; //NO I18N
		}

		return errorMsg;
	}

	/**
	 * Maps a numeric code to a symbolic name and returns UNKNOWN for anything unlisted. The list
	 * is narrower than the one in getCustomErrorMsg(int): codes such as 50057, 53003, 900023 or
	 * 7000112 have a message key there but become UNKNOWN here.
	 */
	public static String getCustomErrorCode(int code) {
		String customCode;
		switch (code) {
			case -90008:
				customCode = "UNABLE_TO_PARSE_ACCESS_TOKEN";
				break;
			case -90007:
				customCode = "CERTIFICATE_NOT_UPLOADED_IN_PRODUCT";
				break;
			case -90006:
				customCode = "CERTIFICATE_NOT_FOUND";
				break;
			case -90005:
				customCode = "CERTIFICATE_EXPIRED";
				break;
			case -90004:
				customCode = "INVALID_OBJECT_ID";
				break;
			case -90003:
				customCode = "APP_REPLY_URL_ISSUE";
				break;
			case -90002:
				customCode = "ACCOUNT_NOT_CONFIGURED";
				break;
			case -90001:
				customCode = "APP_NOT_CONFIGURED";
				break;
			case 50034:
				customCode = "ACCOUNT_NOT_FOUND";
				break;
			case 50055:
				customCode = "ACCOUNT_PASSWORD_EXPIRED";
				break;
			case 50059:
				customCode = "DOMAIN_NOT_FOUND";
				break;
			case 50076:
			case 50079:
				customCode = "ACCOUNT_BYPASS_MFA";
				break;
			case 50126:
				customCode = "ACCOUNT_INVALID_PASSWORD";
				break;
			case 90002:
				customCode = "INVALID_TENANT";
				break;
			case 500014:
				customCode = "APP_SIGN_IN_DISABLED";
				break;
			case 700016:
				customCode = "APP_NOT_FOUND";
				break;
			case 700024:
				customCode = "TIME_NOT_SYNCED_TO_LIVE";
				break;
			case 7000215:
				customCode = "APP_INVALID_SECRET";
				break;
			case 7000222:
				customCode = "APP_SECRET_EXPIRED";
				break;
			default:
				customCode = "UNKNOWN";
		}

		return customCode;
	}
	
	/**
	 * Reverse of getCustomErrorCode(int); unknown names give -1 and null gives
	 * NullPointerException. The round trip is not exact. 50079 maps to ACCOUNT_BYPASS_MFA and
	 * comes back as 50076, and UNABLE_TO_PARSE_ACCESS_TOKEN and UNKNOWN both come back as -1.
	 * APPLICATION_DISABLED maps to 7000112, although the int version never produces that name.
	 */
	public static int getCustomErrorCode(String customCode) {
		int code;
		switch (customCode) {
			case "CERTIFICATE_NOT_UPLOADED_IN_PRODUCT":
				code = -90007;
				break;
			case "CERTIFICATE_NOT_FOUND":
				code = -90006;
				break;
			case "CERTIFICATE_EXPIRED":
				code = -90005;
				break;
			case "INVALID_OBJECT_ID":
				code = -90004;
				break;
			case "APP_REPLY_URL_ISSUE":
				code = -90003;
				break;
			case "ACCOUNT_NOT_CONFIGURED":
				code = -90002;
				break;
			case "APP_NOT_CONFIGURED":
				code = -90001;
				break;
			case "APPLICATION_DISABLED":
				code = 7000112;
				break;
			case "INVALID_TENANT":
				code = 90002;
				break;
			case "APP_SIGN_IN_DISABLED":
				code = 500014;
				break;
			case "ACCOUNT_INVALID_PASSWORD":
				code = 50126;
				break;
			case "ACCOUNT_PASSWORD_EXPIRED":
				code = 50055;
				break;
			case "ACCOUNT_BYPASS_MFA":
				code = 50076;
				break;
			case "DOMAIN_NOT_FOUND":
				code = 50059;
				break;
			case "ACCOUNT_NOT_FOUND":
				code = 50034;
				break;
			case "TIME_NOT_SYNCED_TO_LIVE":
				code = 700024;
				break;
			case "APP_SECRET_EXPIRED":
				code = 7000222;
				break;
			case "APP_INVALID_SECRET":
				code = 7000215;
				break;
			case "APP_NOT_FOUND":
				code = 700016;
				break;
			default:
				code = -1;
		}

		return code;
	}

	/**
	 * Uses the authorization-code flow when appCredential.code is set and the client-credentials
	 * flow otherwise; both use the client secret and the credential's cloud name. A Token is built
	 * only when the reply has access_token. An error reply is logged, and any exception is logged
	 * and not rethrown, so the caller gets null in both cases and must check for it.
	 */
	public static Token getAppToken(AppCredential appCredential, String resource){
		Token token = null;
		try {
			JSONObject azureADAppToken = null;
			Logger.info("Getting app token using client secret");
			azureADAppToken = appCredential.code!=null ? getAzureADAppTokenByAuthCode(appCredential.getTenant(), appCredential.getClientId(), appCredential.getClientSecret(), appCredential.getEnvironment().getEnvironmentName(),resource,appCredential.code,appCredential.redirect_uri,appCredential.grantType) : getAzureADAppToken(appCredential.getTenant(), appCredential.getClientId(), appCredential.getClientSecret(), appCredential.getEnvironment().getEnvironmentName(),resource);	
			if(azureADAppToken.has("access_token")){
				token = new Token(azureADAppToken);
			}else{
				Logger.info(azureADAppToken.toString());
			}
		} catch(Exception e){
			Logger.exception("Exception while getting certificate", e);
		}
		return token;
	}

	/**
	 * Password-grant Token for a user. An access_token reply becomes a Token, and a reply with
	 * error_description raises RestAPIException with code -1 and that text. A reply with neither
	 * returns null. Exceptions from the request or from parsing propagate, unlike in the app-token
	 * method above.
	 */
	public static Token getUserToken(UserCredential userCredential, String resource) throws Exception {
		Token token = null;
		JSONObject azureADAppToken = getUserToken(userCredential.getClientId(), userCredential.getClientSecret(), userCredential.getTenant(), userCredential.getUserName(), userCredential.getPassword(), resource, userCredential.getEnvironment());
		if (azureADAppToken.has("access_token")) {
			token = new Token(azureADAppToken);
		} else if (azureADAppToken.has("error_description")) {
			throw new com.calvodex.o365.server.restapi.RestAPIException(-1, azureADAppToken.optString("error_description"), new Exception());

		}
		return token;
	}

}
