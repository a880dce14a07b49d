/*
 * Turns REST API definitions stored in database tables into RestAPIRequest objects, sends them and
 * folds each reply into a caller's result JSON. getRestAPIRequest reads an API's base URL, path,
 * HTTP method, headers, query parameters and payload, and picks a credential class from the URL
 * type. makeRequest sends it through RequestHandler, and the Retrofit-based makeRestCall sends it
 * through a service built by getNewRestAPIService. Both may retry and then call updateResult,
 * which merges the data and sets IS_ERROR and MESSAGE. All Retrofit services are built from one
 * static OkHttpClient. The other helpers send plain HttpURLConnection calls, read JWT claims and
 * poll until app permissions or user roles appear in fresh tokens.
 */
package com.calvodex.o365.server.restapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.gson.JsonObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CertificateUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.http.RequestHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CBAAppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.msrestapi.token.TokenVendor;
import com.calvodex.o365.server.msrestapi.token.UserCredential;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.reports.handler.CommandHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestAPIUtil {
	static Logger LOGGER = Logger.getLogger("O365Logger");

	/**
	 * Codes matched against the REST_API_URL_TYPE column in getRestAPIRequest to choose a
	 * credential, and in updateResult to choose how an error message is localized.
	 */
	public static final int APPLICATION_TOKEN_URL = 1;
	public static final int APPLICATION_CERT_TOKEN_URL = 4;
	public static final int USER_TOKEN_URL        = 3;
	public static final int USER_TOKEN_DEFAULT_URL = 2;
	
	
	/**
	 * Has the same value as USER_TOKEN_URL, so any check against one also matches the other.
	 */
	public static final int USER_TOKEN_EXO_APP        = 3;
	/**
	 * Base client, built on first use or when newClient is true. Every service adds its own
	 * interceptor and proxy to a copy of it through newBuilder.
	 */
	private static OkHttpClient client = null;
	
	/**
	 * Looks up the definition by id only. No credential is attached because accountId is null.
	 */
	public static RestAPIRequest getRestAPIRequest(Long apiId) throws Exception {
		return getRestAPIRequest(apiId, null, null);
	}
	
	/**
	 * Looks up the definition by path name. No credential is attached.
	 */
	public static RestAPIRequest getRestAPIRequest(String apiName) throws Exception {
		return getRestAPIRequest(null, apiName, null);
	}
	
	public static RestAPIRequest getRestAPIRequest(Long apiId, Long accountId) throws Exception {
		return getRestAPIRequest(apiId, null, accountId);
	}
	
	public static RestAPIRequest getRestAPIRequest(String apiName, Long accountId) throws Exception {
		return getRestAPIRequest(null, apiName, accountId);
	}
	
	/**
	 * A non-null apiId wins and apiName is then ignored. Returns null when no path row matches.
	 * Without an accountId the request gets no token class, so callers must supply a token
	 * themselves.
	 */
	public static RestAPIRequest getRestAPIRequest(Long apiId, String apiName, Long accountId) throws Exception
	{
		// One query pulls the path row together with its base URL, the URL's common params, the
		// path's own params and its payload, so the rows below all come from a single DataObject.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365RestAPIURLPaths"));
		sq.addJoin(new Join("O365RestAPIURLPaths", "O365RestAPIURLs", new String[] {"REST_API_URL_ID"}, new String[] {"REST_API_URL_ID"}, 1));
		sq.addJoin(new Join("O365RestAPIURLs", "O365RestAPIURLCommonParams", new String[] {"REST_API_URL_ID"}, new String[] {"REST_API_URL_ID"}, 1));
		sq.addJoin(new Join("O365RestAPIURLPaths", "O365RestAPIURLPathParams", new String[] {"REST_API_URL_PATH_ID"}, new String[] {"REST_API_URL_PATH_ID"}, 1));
		sq.addJoin(new Join("O365RestAPIURLPaths", "O365RestAPIPathPayload", new String[] {"REST_API_URL_PATH_ID"}, new String[] {"REST_API_URL_PATH_ID"}, 1));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria c = null;
		if(apiId != null)
		{
			c = new Criteria(Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_ID"), apiId, 0);
		}
		else
		{
			c = new Criteria(Column.getColumn("O365RestAPIURLPaths", "REST_API_URL_PATH_NAME"), apiName, 0);
		}
		sq.setCriteria(c);
		DataObject dO = (DataObject) CommonUtil.getPersistenceLite().get(sq);
		
		RestAPIRequest request = null;
		if(!dO.isEmpty()){
			Row baseRow = dO.getFirstRow("O365RestAPIURLs");
			Row pathRow = dO.getFirstRow("O365RestAPIURLPaths");
			
			final String baseUrl 	= (String) baseRow.get("REST_API_URL_ENDPOINT");
			String 		 path 		= (String) pathRow.get("REST_API_URL_PATH");
			final String tokenName  = (String) baseRow.get("REST_API_URL");
			final Long   urlType    = (Long)baseRow.get("REST_API_URL_TYPE");
			final String httpMethod = (String) pathRow.get("REST_API_URL_PATH_METHOD");
			
			// Inline query text is split off the stored path. For example,
			// "users?$top=5&$select=id" leaves path "users" with queries $top=5 and $select=id. A
			// piece without "=" makes substring(0, -1) throw StringIndexOutOfBoundsException.
			if(path.contains("?")) {
				String paramString = path.substring(path.indexOf("?")+1);
				path = path.substring(0, path.indexOf("?"));
				
				request = new RestAPIRequest(baseUrl, tokenName, path);
				
				String[] params = paramString.split("&");
				for(String param : params) {
					request.setQuery(param.substring(0, param.indexOf("=")), param.substring(param.indexOf("=")+1));
				}
			} else {
				request = new RestAPIRequest(baseUrl, tokenName, path);
			}
			
			if(accountId != null) {				
				Long aLong = (Long) baseRow.get("REST_API_URL_TYPE");
				
				// Type 1 uses an application credential. Type 2 uses a user credential with a
				// fixed identifier. Type 3 picks between certificate and user credentials. Type 4
				// uses a certificate credential. Any other type uses the default user credential.
				if(aLong == APPLICATION_TOKEN_URL) {
					AppCredential appCredential = CredentialManager.getAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
					request.setTokenClass(appCredential);
				} 
				else if (aLong == USER_TOKEN_DEFAULT_URL) {
					UserCredential userCredential = CredentialManager.getUserCredentialFor(MSRestAPIHandler.getRestApiCache(accountId), "1b730954-1685-4b74-9bfd-dac224a7b894");
					request.setTokenClass(userCredential);
				}
				else if (aLong == USER_TOKEN_URL) {	 
					JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
					// The certificate route is chosen when the app holds the listed role
					// permissions or when no service user name is cached.
					boolean useCertificate = MSRestAPIHandler.checkAppAccountPermissions(String.valueOf(restApiDetails.get("APPLICATION_PROPERTIES")), new String[] {"Exchange Administrator"}, new String[] {"dc50a0fb-09a3-484d-be87-e023b12c6440"}) || !restApiDetails.has("USER_NAME");

					// The certificate route is also chosen when a service user exists but its
					// stored ACCOUNT_STATUS lists account errors. A malformed status string is
					// only logged and leaves the choice unchanged.
					if (!useCertificate && restApiDetails.has("USER_NAME") && restApiDetails.has("ACCOUNT_STATUS")) {
						try {
							JSONObject accountStatus = new JSONObject(restApiDetails.getString("ACCOUNT_STATUS"));
							if (accountStatus.has("ERRORS") && accountStatus.getJSONObject("ERRORS").has("ACCOUNT_ERRORS") && !accountStatus.getJSONObject("ERRORS").getJSONArray("ACCOUNT_ERRORS").isEmpty()) {
								useCertificate = true;
							}
						} catch (JSONException je) {
							CommonConstants.logger.log(Level.FINE, "O365CredentialProvider:: JSONException!", je);
						}
					}
					// Even when useCertificate is true, only URLs whose name starts with "EXO_API"
					// switch to the certificate credential. All others keep the user credential.
					if (String.valueOf(baseRow.get("REST_API_URL_NAME")).startsWith("EXO_API") && useCertificate) {
						CBAAppCredential appCredential = CredentialManager.getCBAAppCredentialFor( restApiDetails);
						request.setTokenClass(appCredential);
					} else {
						UserCredential userCredential = CredentialManager.getUserCredentialFor(MSRestAPIHandler.getRestApiCache(accountId), "fb78d390-0c51-40cd-8e17-fdbfab77341b");
						request.setTokenClass(userCredential);
					}
				}
				else if (aLong == APPLICATION_CERT_TOKEN_URL) {
					CBAAppCredential cbaAppCredential = CredentialManager.getCBAAppCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
					request.setTokenClass(cbaAppCredential);
				}
				else {
					UserCredential userCredential = CredentialManager.getUserCredentialFor(MSRestAPIHandler.getRestApiCache(accountId));
					request.setTokenClass(userCredential);
				}
			}
			request.setUrlType(urlType);
			request.setType(RestMethod.valueOf(httpMethod));
			request.setName((String) baseRow.get("REST_API_URL_NAME"));
			request.setPathName((String) pathRow.get("REST_API_URL_PATH_NAME"));
			
			// PARAM_TYPE 1 becomes a header and 2 becomes a query parameter. Other values are
			// skipped. Common params of the base URL are applied before the path's own params.
			Iterator<Row> baseParams = dO.getRows("O365RestAPIURLCommonParams");
			while(baseParams.hasNext()) {
				Row q = baseParams.next();
				if(((Long) q.get("PARAM_TYPE")).longValue() == 1L) {
					request.setHeader((String) q.get("PARAM_NAME"), (String) q.get("PARAM_VALUE"));
				}else if(((Long)q.get("PARAM_TYPE")).longValue() == 2L) {
					request.setQuery((String) q.get("PARAM_NAME"), (String) q.get("PARAM_VALUE"));
				}
			}
			
			Iterator<Row> query = dO.getRows("O365RestAPIURLPathParams");
			while(query.hasNext()) {
				Row q = query.next();
				if(((Long) q.get("PATH_PARAM_TYPE")).longValue() == 1L) {
					request.setHeader((String) q.get("PATH_PARAM_NAME"), (String) q.get("PATH_PARAM_VALUE"));
				}else if(((Long)  q.get("PATH_PARAM_TYPE")).longValue() == 2L) {
					request.setQuery((String) q.get("PATH_PARAM_NAME"), (String) q.get("PATH_PARAM_VALUE"));
				}
			}
			
			// The stored payload text is turned into a JSON body by
			// CommandHandler.getCmdletAsPayload.
			if(dO.containsTable("O365RestAPIPathPayload")) {
				Row payload = dO.getRow("O365RestAPIPathPayload");
				final String payloadString = (String)payload.get("PAYLOAD");
				JsonObject jsonObject = CommandHandler.getCmdletAsPayload(payloadString);
				request.setPayload(jsonObject);
			}
			
			if(ProductHandler.isProxyConfigured()) {
				request.setProxy(ProductHandler.getProxySettingsCache());
			}
			
			request.setResponseType(((Long) pathRow.get("RESPONSE_TYPE")).intValue());
			JSONObject accountCache = Office365Handler.getAccountsCache(accountId);
			// The endpoint is rewritten to the equivalent endpoint for the account's
			// AZURE_ENVIRONMENT, so one stored definition serves every environment.
			String env 		= accountCache.optString("AZURE_ENVIRONMENT", null);
			String endpoint = Environment.getEquivalentEndpointFor(env, request.getEndpoint());
			request.setEndpoint(endpoint);
		}
		return request;
	}
	
	
	@Deprecated
	private static String getTokenClassName(int urlType){
		String tokenClassName;
		switch(urlType){
			case 1:
				tokenClassName="com.calvodex.o365.server.msrestapi.WrappedApplicationTokenCredential";
				break;
			case 2:
				tokenClassName="com.calvodex.o365.server.msrestapi.WrappedUserTokenCredentials";
				break;
			default:
				tokenClassName="com.calvodex.o365.server.msrestapi.WrappedApplicationTokenCredential";
				break;
		}
		return tokenClassName;
	}
	
	public static String makeRestCall(String urlString, String authToken, String reqMethod, String reqContent, JSONObject proxySettings) throws RestAPIException{
		// Starts the call with a retry count of 0.
		return makeRestCall(urlString, authToken, reqMethod, reqContent, proxySettings, 0);
	}
	
	/**
	 * Sends one request with a bearer token and JSON headers and returns the body with a newline
	 * after every line. A 4xx body is read from the error stream and returned as normal text. A
	 * 5xx makes getInputStream throw an IOException, which becomes a RestAPIException carrying
	 * that status code.
	 */
	public static String makeRestCall(String urlString, String authToken, String reqMethod, String reqContent, JSONObject proxySettings, int retryCount) throws RestAPIException{

		HttpURLConnection con = null;
		int statusCode = 0; 
		try{
			URL url = new URL(urlString);
			con = createConnection(url, proxySettings);
			con.setRequestMethod(reqMethod);
			con.setRequestProperty("authorization", "Bearer " + authToken);
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("Content-Type", "application/json");
			if(reqContent != null){
				con.setDoOutput(true);
				// Opening the output stream sends the body, so the request method must be set
				// before this point.
				OutputStream out = con.getOutputStream();
				out.write(reqContent.getBytes());
				out.close();
			}
			
			statusCode = con.getResponseCode(); 
			InputStream is = null;
			if(statusCode >= 400 && statusCode < 500){
				is = con.getErrorStream();
			}
			else{
				is = con.getInputStream();
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			
			StringBuilder response = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
			  response.append(line);
			  response.append('\n');
			}
			return response.toString();
			
		}
		catch (SSLHandshakeException ex) {
			try {
				// A handshake failure is retried only when CertificateUtil allows it and fewer
				// than 3 retries have run. Counts 0, 1 and 2 retry, so there are at most four
				// attempts. If that check throws another handshake exception, a 500
				// RestAPIException is thrown instead.
				if (CertificateUtil.retrySSLHandshakeException(ex) && retryCount < 3) {
					return makeRestCall(urlString, authToken, reqMethod, reqContent, proxySettings, retryCount + 1);
				} else {
					throw new RestAPIException(500, ex.getMessage(), ex);
				}
			} catch (SSLHandshakeException e) {
				throw new RestAPIException(500, ex.getMessage(), ex);
			}
		} 
		catch(Exception ex){
			LOGGER.log(Level.INFO,"RestAPIUtil -> makeRestCall() : ",ex);
			// statusCode is still 0 when the failure happens before any response code is read.
			throw new RestAPIException(statusCode, ex.getMessage(), ex, urlString);
		}
		finally{
			if(con != null){
				// Runs on every exit path, including after a recursive retry has already returned.
				con.disconnect();
			}
		}
	}
	
	/** A connection to the wrapped URL as createConnection(URL, proxySettings) makes it, with the wrapper's connect timeout when one is set. */
	public static HttpURLConnection createConnection(com.zoho.security.api.wrapper.URLWrapper url, JSONObject proxySettings) throws Exception {
		HttpURLConnection con = createConnection(url.getURL(), proxySettings);
		if (url.getConnectTimeout() > 0) {
			con.setConnectTimeout(url.getConnectTimeout());
		}
		return con;
	}

	/**
	 * With proxy settings, the connection goes through an HTTP proxy at SERVER_NAME and PORT. A
	 * missing PORT makes getInt throw JSONException. A Basic Proxy-Authorization header is added
	 * only when USER_NAME is present.
	 */
	public static HttpURLConnection createConnection( URL url, JSONObject proxySettings ) throws Exception{
		HttpURLConnection con = null;
		if(proxySettings != null){
			con = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.optString("SERVER_NAME", null), proxySettings.getInt("PORT"))));
			if(proxySettings.optString("USER_NAME", null) != null){
				String encodedUserPwd = Base64.getEncoder().encodeToString(((String) proxySettings.get("USER_NAME")+":"+(String) proxySettings.get("PASSWORD")).getBytes());
				con.setRequestProperty("Proxy-Authorization", "Basic "+encodedUserPwd);
			}
		}
		else{
			con = (HttpURLConnection) url.openConnection();
		}
		// Policy values are in seconds and are converted to milliseconds. The default 600 gives
		// 600000 ms for both the connect and the read timeout.
		con.setConnectTimeout((ProductHandler.getExecutionPolicy().optInt("REST_API_CONNECTION_TIMEOUT", 600) * 1000));
		con.setReadTimeout((ProductHandler.getExecutionPolicy().optInt("REST_API_READ_TIMEOUT", 600) * 1000));
		return con;
	}
	
	public static RestAPIService getNewRestAPIService(RestAPIRequest restAPIRequest){
		return getNewRestAPIService(restAPIRequest,false);
	}

	/**
	 * The connect timeout here defaults to 10 seconds, while createConnection defaults to 600.
	 */
	public static RestAPIService getNewRestAPIService(RestAPIRequest restAPIRequest , boolean newClient){
		Retrofit retrofit;

		if(client==null || newClient){
			client = new OkHttpClient().newBuilder()
					.writeTimeout(ProductHandler.getExecutionPolicy().optLong("REST_API_WRITE_TIMEOUT", 600L), TimeUnit.SECONDS)
					.readTimeout(ProductHandler.getExecutionPolicy().optLong("REST_API_READ_TIMEOUT", 600L), TimeUnit.SECONDS)
					.connectTimeout(ProductHandler.getExecutionPolicy().optLong("REST_API_CONNECTION_TIMEOUT", 10L), TimeUnit.SECONDS).build();
		}
		
		// The interceptor reads BEARER_TOKEN from the request's header map each time a call runs,
		// not when it is built. A token set later on the same RestAPIRequest therefore reaches a
		// reused service.
		Interceptor interceptor = new Interceptor(){
			public Response intercept(Chain chain) throws IOException {

				if(restAPIRequest.getHeadersMap().get("BEARER_TOKEN")!=null){
					Request newRequest = chain.request().newBuilder().
							header("Authorization","Bearer " +restAPIRequest.getHeadersMap().get("BEARER_TOKEN")).
							header("Accept", "application/json").
                		    header("Content-Type", "application/json").build();
					return chain.proceed(newRequest);
				}else{
					Request newRequest = chain.request().newBuilder().
							header("Accept", "application/json").
                		    header("Content-Type", "application/json").build();
					return chain.proceed(newRequest);
				}
			}
		};

		JSONObject proxySettings = restAPIRequest.getProxy();
		// The request's own proxy comes first, then the product-wide proxy when one is configured.
		if(proxySettings == null && ProductHandler.isProxyConfigured()) {
			proxySettings = ProductHandler.getProxySettingsCache();
		}
		
		OkHttpClient okHttpClient;
		if(proxySettings != null) {
			final String username = proxySettings.optString("USER_NAME", null);
			final String password = proxySettings.optString("PASSWORD", null);
			
			Authenticator proxyAuthenticator = null;
			if(username != null) {
				// OkHttp calls the authenticator when the proxy asks for credentials. It repeats
				// the request with a Basic Proxy-Authorization header made from the cached user
				// name and password.
				proxyAuthenticator = new Authenticator() {
                    @Override public Request authenticate(Route route, Response response) throws IOException {
                        String credential = Credentials.basic(username, password);
                        return response.request().newBuilder()
                            .header("Proxy-Authorization", credential)
                            .build();
                    }
                };
			}
			OkHttpClient.Builder builder = client.newBuilder()
					.addInterceptor(interceptor)
					.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.optString("SERVER_NAME", null), proxySettings.getInt("PORT"))));
			okHttpClient = proxyAuthenticator!=null?builder.proxyAuthenticator(proxyAuthenticator).build():builder.build();
		}
		else {
			okHttpClient =  client.newBuilder().addInterceptor(interceptor).build();
		}
		
		// The base URL is the request's endpoint after the environment mapping in
		// getRestAPIRequest. Gson converts bodies and RxJava call adapters are also available.
		retrofit = new Retrofit.Builder()
						.baseUrl(restAPIRequest.getEndpoint())
						.client(okHttpClient)
						.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
						.addConverterFactory(GsonConverterFactory.create())
						.build();
		return retrofit.create(RestAPIService.class);
	}
	
	public static void makeRequest(String token,JSONObject result,RestAPIRequest restApi, Long accountId)throws Exception {
		// Starts with a retry count of 0.
		makeRequest(token, result, restApi, accountId, 0);
	}
	
	/**
	 * Sends the request through RequestHandler and decides between data, an error or a retry, then
	 * writes the outcome into result through updateResult. Retries call this method recursively
	 * and return straight away, so updateResult runs only once, in the last call. The payload must
	 * be non-null because toString is called on it.
	 */
	public static void makeRequest(String token,JSONObject result,RestAPIRequest restApi, Long accountId, int retryCount)throws Exception{
		 
		JSONObject partial = null;
		final HttpResponse response = RequestHandler.makeRequest(restApi.getUrl(), token, restApi.getType().getReqMethod(), restApi.getPayload().toString(), restApi.getQueryMap(), restApi.getHeadersMap());	
		JSONObject res = null;
		JSONObject errorObj = null;
		int statusCode = response.getStatusLine().getStatusCode();
		// 202 and 204 bodies are not read. For example, a 204 leaves res null, skips both error
		// branches because it is a 2xx, and ends as a success with nothing merged.
		if(statusCode != 204 && statusCode != 202)
		{
			String s = EntityUtils.toString(response.getEntity());
			try {
				res = new JSONObject(s);
			}catch(JSONException jsonException) {
				LOGGER.log(Level.INFO,"Unable to parse http response as JSON");
			}
		}
		if (res != null && res.has("error")) {
			errorObj = res;
			final JSONObject error = res.getJSONObject("error");
			String errorMessage = "";
			// A message given as an object with a "value" field is flattened to that string inside
			// the error itself, so updateResult later reads it as plain text.
			if(error.get("message") instanceof JSONObject && error.getJSONObject("message").has("value")) {
				errorMessage = error.getJSONObject("message").getString("value");
				error.put("message", errorMessage);
			}else if(error.get("message") instanceof String && !error.getString("message").isEmpty()){
				errorMessage = error.optString("message");
			}
			LOGGER.info("execute.errorBody() -> "+error);
			// This license-update message is treated as success: the whole response body is merged
			// and no error is reported.
			if(restApi.getPathName().equals("UPDATE_USER_LICENSE") && errorMessage.contains("No license changes provided. At least one license to add or remove must be specified")) {
				partial = res;
				errorObj = null;
			}
			else if(statusCode == 404 && restApi.getPathName().equals("SET_TAP_METHOD") && "resourceNotFound".equalsIgnoreCase(res.getJSONObject("error").optString("code", "")) && retryCount < 2) {
				Thread.sleep(3000);
				makeRequest(token, result, restApi, accountId, ++retryCount);
				return;
			}
			else if ("InvalidAuthenticationToken".equalsIgnoreCase(error.optString("code", null)) && retryCount == 0) {
				LOGGER.info("retrying with new token");
				JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
				AppCredential appCredential = CredentialManager.getAppCredentialFor( restApiDetails);
				makeRequest(restApi.getTokenClass() != null ? restApi.getTokenClass().getNewToken(restApi.getEndpoint()) : appCredential.getNewToken(restApi.getEndpoint()), result, restApi, accountId, retryCount + 1);
				return;
			}
			else {
				errorObj.put("STATUS_CODE", statusCode);
			}
		}
		else if(statusCode != 200 && statusCode != 201) {
			// Any non-2xx status without an "error" body becomes an error built from the status
			// line.
			if(statusCode < 200 || statusCode >= 300) {
				StatusLine statusLine = response.getStatusLine();
			    LOGGER.log(Level.INFO,"Success status not present. Considering as error status. Status Info :: "+statusLine.toString());
			    errorObj = new JSONObject();
			    errorObj.put("error", new JSONObject().put("message", statusLine.getReasonPhrase()));
			    errorObj.put("STATUS_CODE", statusCode);
			}
		}
		else {
			// A body wrapped in "d" is unwrapped before its fields are merged.
			if(res != null && res.has("d")){
				res = res.getJSONObject("d");
				//SITE CREATION STATUS ERROR
					if(restApi.getPathName().equals("SHAREPOINT_SITE_CREATION") && res != null && res.has("Create") && (res.getJSONObject("Create").getInt("SiteStatus") == 4 || res.getJSONObject("Create").getInt("SiteStatus") == 3)) {
						errorObj = new JSONObject();
					    errorObj.put("error", new JSONObject().put("message", "Site Creation status "+res.getJSONObject("Create").getInt("SiteStatus")));
					    errorObj.put("STATUS_CODE", statusCode);
					}
					// A SiteStatus of 0 or 1 re-issues the same request after a short wait, for at
					// most the configured read timeout. Only the last call merges the result.
					if(restApi.getPathName().equals("SHAREPOINT_SITE_CREATION") && res != null && res.has("Create") && (res.getJSONObject("Create").getInt("SiteStatus") == 0 || res.getJSONObject("Create").getInt("SiteStatus") == 1) && retryCount * 3 < ProductHandler.getExecutionPolicy().optInt("REST_API_READ_TIMEOUT", 600)) {
						// With the default read timeout of 600, retries continue while retryCount
						// * 3 < 600, so up to 200 re-issues with 3 seconds between them.
						Thread.sleep(3000);
						makeRequest(token,result,restApi ,accountId, retryCount + 1);
						return;
					}
			}
			partial = res;
		}
		updateResult(partial, errorObj, result, restApi);
	}
	
		public static void makeRestCall(String token,JSONObject result,RestAPIRequest restApi, Long accountId) throws Exception {
			// Starts with a retry count of 0.
			makeRestCall(token, result, restApi, accountId, 0);
		}

		/**
		 * Retrofit version of makeRequest. The token is stored as BEARER_TOKEN for the
		 * interceptor, and the service is created once and cached on the request. An error body
		 * that is not JSON, or has no "error" object, throws JSONException to the caller.
		 */
		public static void makeRestCall(String token,JSONObject result,RestAPIRequest restApi, Long accountId, int retryCount) throws Exception {
			JSONObject partial = null;
			JSONObject error = null;

			restApi.setHeader("BEARER_TOKEN",token);
			if(restApi.getRestApiService()==null){
				RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(restApi);
				restApi.setRestApiService(restApiService);
			}
			final Call<ResponseBody> call = restApi.callRequest();
			final retrofit2.Response<ResponseBody> execute = call.execute();
			if (execute.errorBody() != null) {
				final String errorString=execute.errorBody().string();
				LOGGER.info("execute.errorBody() -> "+errorString);
				error = new JSONObject(errorString);
				// Retries once with a new token, chosen the same way as in makeRequest. The
				// recursive call returns before this call reaches updateResult.
				if ("InvalidAuthenticationToken".equalsIgnoreCase(error.getJSONObject("error").optString("code", null)) && retryCount == 0) {
					LOGGER.info("retrying with new token");
					JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
					AppCredential appCredential = CredentialManager.getAppCredentialFor( restApiDetails);
					makeRestCall(restApi.getTokenClass() != null ? restApi.getTokenClass().getNewToken(restApi.getEndpoint()) : appCredential.getNewToken(restApi.getEndpoint()), result, restApi, accountId, retryCount + 1);
					return;
				}
				error.put("STATUS_CODE", execute.code());
			}
			// Only 200 and 201 are read as data, and an empty body becomes an empty object. Any
			// other status with no error body ends as a success with nothing merged.
			if (execute.code() == 200 || execute.code() == 201) {
				String responseBodyString = execute.body().string();
				partial = responseBodyString.isEmpty() ? new JSONObject() : new JSONObject(responseBodyString);
			}

			updateResult(partial, error, result, restApi);
		}
	
	/**
	 * Merges partial into result through JSONUtil.mergeJSON, then always sets IS_ERROR and
	 * MESSAGE. On success MESSAGE is the resource key itself, not looked up. errorObj must carry
	 * an "error" object and an integer STATUS_CODE, otherwise getJSONObject or getInt throws.
	 */
	public static void updateResult(JSONObject partial, JSONObject errorObj, JSONObject result, RestAPIRequest request) throws Exception{
		boolean error = false;
		String msg = "o365.mgmt.common.success";
		if(partial != null) {
			JSONUtil.mergeJSON(partial, result, false);
		}
		if (errorObj != null) {
			error = true;
			final JSONObject errObj = errorObj.getJSONObject("error");
			int statusCode = errorObj.getInt("STATUS_CODE");
			String message = errObj.optString("message");
			// For user-token URLs the first detail that has a message replaces the top-level
			// message. That text is mapped through NativeException to a resource key with optional
			// parameters.
			if(request.getUrlType() ==  USER_TOKEN_URL){
				if(errObj.has("details")){
					JSONArray details = errObj.getJSONArray("details");
					for(int i=0; i < details.length(); i++){
						JSONObject detail = details.getJSONObject(i);
						if(detail.has("message")){
							message = detail.getString("message");
							break;
						}
					}
				}
				NativeException ne = new NativeException();
				JSONObject customizedErrObj = ne.getCustomErrorMsg(message, "notspecified", "");
				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
				if(customizedErrObj.has("NATIVE_ERROR_MESSAGE_PARAMS")) {
					msg = rb.handleGetObject(customizedErrObj.optString("NATIVE_ERROR_MESSAGE",null), (String[]) customizedErrObj.get("NATIVE_ERROR_MESSAGE_PARAMS"));
				}else {
					msg = rb.getString(customizedErrObj.optString("NATIVE_ERROR_MESSAGE",null));
				}

			}
			else{
				// Other URL types map the status, message and details through MSRestAPIException.
				// The chosen key is also stored as ORIGINAL_MESSAGE.
				JSONObject customizedErrObj = new MSRestAPIException(statusCode, message, new Exception(message), null, result.optString("API_NAME"), errObj.optJSONArray("details")).getCustomizedErrorObj();
				ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
				if(customizedErrObj.has("RB_PARAMS")) {
					msg = rb.handleGetObject(customizedErrObj.optString("MESSAGE",null), (String[]) customizedErrObj.get("RB_PARAMS"));
				}else {
					msg = rb.getString(customizedErrObj.optString("MESSAGE",null));
				}
				result.put("ORIGINAL_MESSAGE", customizedErrObj.optString("MESSAGE",null));
			}
		}
		result.put("IS_ERROR", error);
		result.put("MESSAGE", msg);
	}
	
	/**
	 * Only these five characters are percent-encoded; "%" is left as it is. For example, "a#b&c"
	 * becomes "a%23b%26c".
	 */
	public static String encodeURL(String url) {
		return url.replace("#", "%23")
				.replace("^", "%5E")
				.replace("&", "%26")
				.replace("}", "%7D")
				.replace("{", "%7B");
	}
	
	/**
	 * @param token JWT token string that needs to be parsed
	 * @return JSONObject of the parsed token
	 */
	public static JSONObject parseJWTToken(String token) {
		// Splits the token on "." and Base64url-decodes each part. Part 0 is stored as "header",
		// part 1 as "payload", both parsed as JSON, and part 2 as the raw decoded "signature"
		// string. A null token gives an empty object. Bad Base64 throws IllegalArgumentException
		// and non-JSON text throws JSONException.
		JSONObject parsedToken = new JSONObject();

		if(token != null) {
			String[] tokenParts = token.split("\\.");
			for(int itr=0;itr < tokenParts.length;itr++) {
				String decodedPart = new String(Base64.getUrlDecoder().decode(tokenParts[itr]));

				if(itr == 0) {
					parsedToken.put("header", new JSONObject(decodedPart));
				}
				else if(itr == 1) {
					parsedToken.put("payload", new JSONObject(decodedPart));
				}
				else if(itr == 2) {
					parsedToken.put("signature", decodedPart);
				}
			}
		}
		return parsedToken;
	}

	/**
	 * @param token JWT token string that contains the roles in "wids" claim
	 * @param requiredRoles roles that the token should contain
	 * @param requireAllRolesToBePresent only returns `true` if all the required roles are within the JWT token
	 * @return `true` if the roles are present, else `false`
	 */
	public static boolean hasTokenContainRoles(String token, List<Object> requiredRoles, boolean requireAllRolesToBePresent) {
		// Removes each matched "wids" entry from the caller's requiredRoles list, so the list
		// shrinks in place. For example, with required [A, B] and wids [A, C], the list becomes
		// [B]: all-mode returns false and any-mode returns true because 1 < 2. An empty required
		// list, no payload or no "wids" claim returns false.
		int initialRequiredRolesSize = requiredRoles.size();
		JSONObject parsedToken = parseJWTToken(token);
		if(parsedToken.has("payload") && initialRequiredRolesSize > 0) {
			JSONArray roleArray = parsedToken.getJSONObject("payload").optJSONArray("wids",null);
			if(roleArray != null) {
				for(int itr=0; itr< roleArray.length();itr++) {
					if(requiredRoles.contains(roleArray.getString(itr))) {
						requiredRoles.remove(roleArray.getString(itr));
					}
				}

				return requireAllRolesToBePresent ? (requiredRoles.size()==0) : requiredRoles.size()<initialRequiredRolesSize;
			}
		}

		return false;
	}

	/**
	 * @param accountId current cached O365Account ID
	 */
	public static void waitForPermissionReplication(long accountId) {
		try {
			// The loop sleeps after every failed attempt, including the tenth, before --retry
			// reaches 0.
			int retry = 10; //equivalent to timeout of 2.5 minutes [10 x 15]

			JSONObject accountCache = Office365Handler.getAccountsCache(accountId);
			JSONObject restAPICache = MSRestAPIHandler.getRestApiCache(accountId);

			do {
				// Each pass gets a new app token. The wait ends when the token's payload has a
				// "roles" claim, or early on a certificate error or when the app still requires
				// consent. Exceptions are only logged, and the caller gets no signal of success or
				// failure.
				JSONObject token = AzureADTenantConfiguration.validateAzureApp(
						accountCache.optString("O365_ACCOUNT", null),
						restAPICache.optString("APPLICATION_ID", null),
						restAPICache.optString("APPLICATION_OBJECT_ID", null),
						restAPICache.optString("APPLICATION_SECRET"),
						accountCache.optString("AZURE_ENVIRONMENT"),
						restAPICache.optString("APPLICATION_CERTIFICATE"),
						restAPICache.optString("APPLICATION_CERTIFICATE_PWD", null),
						false);

				if (token.has("HAS_CERT_ERROR") && token.getBoolean("HAS_CERT_ERROR")) {
					LOGGER.log(Level.INFO, "Permission wait cancelled due to Certificate error thrown...");
					return;
				}

				if (token.has("GRAPH_TOKEN") && token.getJSONObject("GRAPH_TOKEN").has("access_token")) {
					String accessToken = token.getJSONObject("GRAPH_TOKEN").getString("access_token");
					JSONObject parsedToken = parseJWTToken(accessToken);
					if(parsedToken.has("payload") && parsedToken.getJSONObject("payload").has("roles")) {

						LOGGER.log(Level.INFO, "Permission updated in App.");
						return;
					} else if ("REQUIRE_CONSENT".equals(restAPICache.optString("AZURE_AD_APP_STATUS"))) {
						LOGGER.log(Level.INFO, "Permission wait cancelled due to Consent Not Given in App");
						return;
					}
				}
				LOGGER.log(Level.INFO, "Permission not updated in App. Retrying in 15 seconds...");
				Thread.sleep(15 * 1000L); //15 seconds in millis
			} while ((--retry) > 0);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error while waiting for permission replication", e);
		}
	}


	/**
	 * @param accountId current cached O365Account ID
	 */
	public static void waitForRoleReplicationInUserToken(long accountId) {
		try {
			int retry = 5; //equivalent to timeout of 75 seconds [5 x 15]

			// Roles come from the config's account_role_templates. Matching any one of them in the
			// user token is enough, because the all-roles flag is false.
			List<Object> requiredRoles = AzureADTenantConfiguration.getConfigProps().getJSONArray("account_role_templates").toList();
			JSONObject restAPICache = MSRestAPIHandler.getRestApiCache(accountId);
			JSONArray serviceAccErrors = new JSONArray();
			Criteria c = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), accountId, 0);
			DataObject dataObject = (DataObject) CommonUtil.getPersistenceLite().get("O365AccountConfiguration", c);
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getRow("O365AccountConfiguration");
				JSONObject object = new JSONObject((String)row.get("ACCOUNT_STATUS"));
				serviceAccErrors = object.optJSONArray("ACCOUNT_ERRORS", new JSONArray());
			}
			// Polling runs only when a service user name is cached and the stored account status
			// lists no errors. It makes at most 5 token requests, 15 seconds apart.
			if(restAPICache.has("USER_NAME") && serviceAccErrors.isEmpty()) {
				do {
					JSONObject token = TokenVendor.getUserToken(
							"fb78d390-0c51-40cd-8e17-fdbfab77341b",
							null,
							restAPICache.optString("O365_ACCOUNT", null),
							restAPICache.optString("USER_NAME", null),
							restAPICache.optString("PASSWORD", null),
							Environment.azure.exoRPSEndpoint(),
							Environment.getEnvironmentName(restAPICache.optString("AZURE_ENVIRONMENT","DEFAULT_AZURE_ENVIRONMENT"))
					);

					if(token.has("access_token") && hasTokenContainRoles(token.getString("access_token"), requiredRoles,false)) {
						LOGGER.log(Level.INFO, "Roles updated in User.");
						return;
					}
					LOGGER.log(Level.INFO, "Roles were not updated in User. Retrying in 15 seconds...");
					Thread.sleep(15000L);
				} while((--retry)>0);
			}else {
				LOGGER.log(Level.INFO, "Service account not configured / Service account errors found. Hence skipping role checks: accountId: "+accountId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Error while waiting for Roles replication in User", e);
		}
	}

	/**
	 * Returns null when the call fails or the service returns an error body. Otherwise it returns
	 * one true/false entry per requested cmdlet, taken from the entry whose fileName is
	 * ExchangeOnline.psm1. The object stays empty if no such entry exists.
	 */
	public static JSONObject isEXOCmdletSupported(long accountId,String... cmdlets){
		JSONObject result = null;
		try {
			RestAPIRequest request = RestAPIUtil.getRestAPIRequest("EXO_CMDLET_LIST", accountId);
			RestAPIService restApiService = RestAPIUtil.getNewRestAPIService(request);

			String tenantId = Office365Handler.getTenantGuid(accountId);
			// The stored path holds a "{tenant}" placeholder that must be filled with the tenant
			// id before the URL is read.
			request.updateURLPathByValue("{tenant}",tenantId);
			request.setHeader("BEARER_TOKEN" , request.getTokenClass().getNewToken(request.getEndpoint()));
			final Call<ResponseBody> call = restApiService.getRawjson(request.getUrl(),request.getQueryMap(),request.getHeadersMap());
			final retrofit2.Response<ResponseBody> execute = call.execute();
			ResponseBody errBody = execute.errorBody();
			if(errBody == null){
				JSONObject jobj = new JSONObject(execute.body().string());
				JSONArray data = jobj.getJSONArray("value");
				result = new JSONObject();
				if(!data.isEmpty()){
					for(int i=0;i<data.length();i++){
						JSONObject value = data.getJSONObject(i);
						if(value.getString("fileName").equals("ExchangeOnline.psm1")){
							// Names are compared exactly as split on commas, so a space after a
							// comma stays part of the name. For example, exportedCmdlets
							// "Get-A,Set-B" with cmdlets ("Get-A", "New-C") gives {Get-A: true,
							// New-C: false}.
							String[] exportedCmdlets = value.getString("exportedCmdlets").split(",");
							List<String> cmdletList = Arrays.asList(exportedCmdlets);
							for(String cmdletName : cmdlets){
								result.put(cmdletName,cmdletList.contains(cmdletName));
							}
						}
					}
				}
			}else {
				CommonConstants.logger.log(Level.SEVERE,"Check Cmdlet Availability for cmdlet failed for "+Arrays.toString(cmdlets)," Error Body : "+errBody);
			}
		}catch(Exception e){
			CommonConstants.logger.log(Level.SEVERE,"Unexpected error in checkEXOCmdletAvailability",e);
		}
		return result;
	}
}
