/*
 * Sends HTTP requests through Apache HttpClient and wraps each reply's status, body and content
 * type in an HttpResult. Callers build a request with getHttpRequestBase or postHttpResponse, and
 * processHttpRequest adds the URI and headers. Both then run through getHttpResponse on one lazily
 * built shared client, or on a client from getHttpClientWithProxy that uses the ADS trust manager
 * and optional proxy settings. splitQuery and constructUrl convert between query strings and
 * key/value lists.
 */
package com.calvodex.ads.fw.common.util;

import com.calvodex.ads.fw.common.ssl.ADSURLConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtil 
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	public static final String UTF8 = "UTF-8";
	/**
	 * Milliseconds, applied to the connect, connection-lease and socket timeouts of every client
	 * built here.
	 */
	private static final int CLIENT_TIMEOUT = 10000;

	/**
	 * Shared by every getHttpResponse call that passes no client; created once, on first use, by
	 * getProxyClient.
	 */
	private static HttpClient httpClient;

	/**
	 * Arguments alternate key, value, key, value, each URL-encoded. For example, ("/a", "x", "1",
	 * "y", "2") gives "/a?x=1&y=2". An odd count leaves a trailing key with no "=", and no
	 * arguments give "/a?".
	 */
	public static String constructUrl(String path, String ...paramKeyAndValues) throws UnsupportedEncodingException {
		StringBuilder urlBuilder = new StringBuilder(path).append("?");
		boolean isKey = true;
		String del = "";
		String sep = "";
		for (String keyOrValue: paramKeyAndValues) 
		{
			// The first key gets no delimiter, because del stays empty until after the first pass.
			// Each later key gets "&" and each value gets "=".
			urlBuilder.append(isKey ? del : sep).append(URLEncoder.encode(keyOrValue, UTF8));
			del = "&";
			sep = "=";
			isKey = !isKey;
		}
		return urlBuilder.toString();
	}

	/**
	 * Synchronized so that concurrent first calls build only one client. useSystemProperties lets
	 * JVM settings such as the proxy properties apply to it.
	 */
	private synchronized static HttpClient getProxyClient()
	{
		if (httpClient == null) {
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(CLIENT_TIMEOUT)
					.setConnectionRequestTimeout(CLIENT_TIMEOUT)
					.setSocketTimeout(CLIENT_TIMEOUT).build();
			httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).useSystemProperties().build();
		}
		return httpClient;
	}

	/**
	 * Builds a fresh client on every call, with TLS checked against ADSURLConnection's trust
	 * managers and the default hostname verifier. It also sets the same timeouts and proxy on the
	 * request itself. If any step throws, the exception is logged and null is returned.
	 */
	public static HttpClient getHttpClientWithProxy(HttpRequestBase request,JSONObject proxySettings)throws Exception {

		RequestConfig requestConfig = null;
		HttpClient httpClient = null;

		try {

			SSLContext sslContext = SSLContexts.createDefault();
			sslContext.init(null,ADSURLConnection.getADSTrustManager(),new SecureRandom());
			HostnameVerifier hostVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

			SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext,hostVerifier);

			if (proxySettings != null && proxySettings.length() > 0) {

				// SERVER_NAME and PORT must both be present as strings. PORT is parsed with
				// Integer.parseInt, so a numeric JSON value fails the cast.
				String serverName = (String) proxySettings.get("SERVER_NAME");
				int serverPort = Integer.parseInt((String)proxySettings.get("PORT"));

				if(proxySettings.has("USER_NAME")){

					String username = (String)proxySettings.get("USER_NAME");
					String password = (String)proxySettings.get("PASSWORD");
					// Proxy Basic auth sends the Base64 of "username:password" in UTF-8. It is
					// added only when USER_NAME is present, and PASSWORD is then required too.
					String encodedUserPwd = Base64.getEncoder().encodeToString((username+":"+password).getBytes(StandardCharsets.UTF_8));
					request.setHeader("Proxy-Authorization", "Basic "+encodedUserPwd);
				}

				HttpHost proxy = new HttpHost(serverName,serverPort);
				requestConfig = RequestConfig.custom().setProxy(proxy).setSocketTimeout(CLIENT_TIMEOUT).
						setConnectTimeout(CLIENT_TIMEOUT).setConnectionRequestTimeout(CLIENT_TIMEOUT).build();
			}
			else{

				requestConfig = RequestConfig.custom().setSocketTimeout(CLIENT_TIMEOUT).
						setConnectTimeout(CLIENT_TIMEOUT).setConnectionRequestTimeout(CLIENT_TIMEOUT).build();
			}

			httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).setSSLSocketFactory(socketFactory).build(); 

			request.setConfig(requestConfig);
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in HttpUtil.getHttpClientWithProxy()",e);
		}

		return httpClient;
	}

	public static HttpResult getHttpResponse(HttpRequestBase request) throws IOException 
	{
		return getHttpResponse(request, getProxyClient());
	}

	public static HttpResult getHttpResponse(HttpRequestBase request, HttpClient client) throws IOException 
	{
		HttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();
		int status = response.getStatusLine().getStatusCode();
		String content = null;
		ContentType contentType = null;
		if (entity != null) 
		{
			// The body is read fully into a string. consumeQuietly then releases the entity so the
			// pooled connection can be reused.
			content = IOUtils.toString(entity.getContent());
			contentType = ContentType.get(entity);
			EntityUtils.consumeQuietly(response.getEntity());
		}
		// If the reply has no entity or no content type, the type falls back to application/json,
		// so HttpResult's type checks never see null from here. content stays null when there is
		// no entity.
		return new HttpResult(status, content, (contentType != null) ? contentType.toString() : ContentType.APPLICATION_JSON.toString());
	}

	/**
	 * Expects an even number of key/value arguments; with an odd count, the last key's missing
	 * value causes an index error. The form body is URL-encoded as UTF-8 and sent on the shared
	 * client.
	 */
	public static HttpResult postHttpResponse(String path, String ...paramKeyAndValues) throws Exception 
	{
		HttpPost postMethod = new HttpPost(path);
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		for (int i = 0; i < paramKeyAndValues.length; i += 2) {
			postParameters.add(new BasicNameValuePair(paramKeyAndValues[i], paramKeyAndValues[i + 1]));
		}
		postMethod.setEntity(new UrlEncodedFormEntity(postParameters, UTF8));
	   return getHttpResponse(postMethod);
	}
    
	public static class HttpResult
	{
		private final String content;
		private final int status;
		private final String contentType;

		public HttpResult(int status, String content, String contentType)
		{
			this.content = content;
			this.status = status;
			this.contentType = contentType;
		}

		@Override
		public String toString()
		{
			return "status:" + this.status + ",content:" + this.content;
		}

		public String getContent()
		{
			return this.content;
		}
		
		/**
		 * Returns null when the content is null or is not a JSON object.
		 */
		public JSONObject getContentAsJSONObject() 
		{
			JSONObject ret = null;
			try
			{
				ret = new JSONObject(this.content);
			}
			catch (Exception e)
			{
			}
			return ret;
		}
		
		/**
		 * Returns null when the content is null or is not a JSON array.
		 */
		public JSONArray getContentAsJSONArray()
		{
			JSONArray ret = null;
			try
			{
				ret = new JSONArray(this.content);
			}
			catch (Exception e)
			{
			}
			return ret;
		}
		
		public String getContentType()
		{
			return this.contentType;
		}

		public int getStatus()
		{
			return this.status;
		}
		
		public boolean isSuccess() 
		{
			// Only 2xx codes count as success: 204 gives true, while 301 and 404 give false.
			return (this.status >= 200 && this.status < 300);
		}
		
		/**
		 * Compares only the MIME type before any parameters, so a value with or without a charset
		 * matches.
		 */
		public boolean isContentTypeJSON()
		{
			return this.contentType.split(";")[0].trim().equalsIgnoreCase(ContentType.APPLICATION_JSON.getMimeType());
		}
		
		public boolean isContentTypeHTML()
		{
			return this.contentType.split(";")[0].trim().equalsIgnoreCase(ContentType.TEXT_HTML.getMimeType());
		}
	}
	public static HttpRequestBase getHttpRequestBase(String method, JSONObject requestEntity) throws Exception 
	{
		return getHttpRequestBase(method, (requestEntity == null) ? null : requestEntity.toString());
	}

	/**
	 * Method names are matched case-sensitively. Any other name, including "get" or "post", yields
	 * a GET. The body is attached only for POST, PATCH and PUT. No URI is set, so the caller must
	 * set one.
	 */
	public static HttpRequestBase getHttpRequestBase(String method, String requestEntity) throws Exception 
	{
		if(method.equals("DELETE"))
		{
			HttpDelete httpDelete = new HttpDelete();
		return httpDelete;
		}
		else if(method.equals("POST"))
		{
			HttpPost httpPost = new HttpPost();
			if(requestEntity != null) {
				// The entity is encoded as UTF-8.
				httpPost.setEntity(new StringEntity(requestEntity, UTF8));
			}
		return httpPost;
		}
		else if(method.equals("PATCH"))
		{
			HttpPatch httpPatch = new HttpPatch();
			if(requestEntity != null) {
				httpPatch.setEntity(new StringEntity(requestEntity, UTF8));
			}
		return httpPatch;
		}
		else if(method.equals("PUT"))
		{
			HttpPut httpPut = new HttpPut();
			if(requestEntity != null) {
				httpPut.setEntity(new StringEntity(requestEntity, UTF8));
			}
		return httpPut;
		}
		return new HttpGet();
	}
	
	/**
	 * headerProperties must contain Content-Type and Accept, or getString throws; Authorization is
	 * optional. The request runs on the shared client.
	 */
	public static HttpResult processHttpRequest(String apiUrl,String method, JSONObject headerProperties, JSONObject requestEntity)throws Exception{

		HttpRequestBase httpRequestBase = getHttpRequestBase(method,requestEntity);

		httpRequestBase.setURI(URI.create(apiUrl));
		httpRequestBase.setHeader("Content-Type", headerProperties.getString("Content-Type"));
		httpRequestBase.setHeader("Accept", headerProperties.getString("Accept"));
		if(headerProperties.has("Authorization")) {
			httpRequestBase.setHeader("Authorization",headerProperties.getString("Authorization"));
		}
		return getHttpResponse(httpRequestBase);
	}
	
	/**
	 * Values for a repeated key are kept in order, and the map keeps first-seen key order. For
	 * example, "a=1&a=2&b&c=" gives {a:[1,2], b:[null], c:[null]}.
	 */
	public static Map<String, List<String>> splitQuery(URL url) throws UnsupportedEncodingException 
	{
		Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
		String query = url.getQuery();
		// A URL with no query gives an empty map.
		if (query == null)
		{
			return query_pairs;
		}
		String[] pairs = query.split("&");
		for (String pair : pairs) 
		{
			int idx = pair.indexOf("=");
			// Keys are decoded only when an "=" follows them. A pair with no "=" or starting with
			// "=" is used raw as the key, with a null value.
			String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), UTF8) : pair;
			if (!query_pairs.containsKey(key)) 
			{
				query_pairs.put(key, new LinkedList<String>());
			}
			String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), UTF8) : null;
			query_pairs.get(key).add(value);
		}
		return query_pairs;
	}
	
	public static String getUserAgentInfo(HttpServletRequest request)
	{
		return request.getHeader("User-Agent");
	}
}
