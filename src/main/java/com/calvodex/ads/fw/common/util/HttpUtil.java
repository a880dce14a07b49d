package com.calvodex.ads.fw.common.util;

import com.calvodex.ads.fw.common.ssl.ADSURLConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtil {
	private static final java.util.logging.Logger LOGGER = Logger.getLogger(HttpUtil.class.getName());
	public static final String UTF8 = "UTF-8";
	private static final int CLIENT_TIMEOUT = 120000;  // 2 minutes 
		
	/**
	 * Constructs a URL with the specified path and key-value pairs, and encodes the key-value pairs in UTF-8 format.
	 *
	 * @param path                  the base URL path
	 * @param paramKeyAndValues     key-value pairs for the URL parameters
	 * @return                      the constructed URL
	 * @throws UnsupportedEncodingException  if UTF-8 encoding is not supported
	 */
	public static String constructUrl(String path, String... paramKeyAndValues) throws UnsupportedEncodingException {
		StringBuilder urlBuilder = new StringBuilder(path);
		// A '?' already in the path means a query exists, so new pairs are joined with '&' instead
		// of starting one; with no pairs the path is returned unchanged.
		if (path.indexOf('?') == -1 && paramKeyAndValues.length > 0) {
			urlBuilder.append('?');
		}
		else if (paramKeyAndValues.length > 0) {
			urlBuilder.append('&');
		}

		// Arguments alternate key, value, key, value; for ("a","1","b","2") the output is
		// "a=1&b=2". The first key gets an empty delimiter because the '?' or '&' was already
		// added. An odd count leaves a trailing key with no '='.
		boolean isKey = true;
		String del = "";
		String sep = "";
		for(String keyOrValue : paramKeyAndValues) {
			urlBuilder
					.append(isKey?del:sep)
					.append(URLEncoder.encode(keyOrValue, UTF8));
			del = "&";
			sep = "=";
			isKey = !isKey;
		}
		return urlBuilder.toString();
	}

	/**
	 * Creates and returns a configured {@link CloseableHttpClient} for making HTTP requests.
	 *
	 * @param timeout Connection timeout in milliseconds. If null, a default timeout is used.
	 * @return A configured {@link CloseableHttpClient} instance.
	 */
	public static CloseableHttpClient getProxyClient(Integer timeout) {
		// A null timeout becomes CLIENT_TIMEOUT; the one value is used for the connect,
		// connection-pool wait and socket read timeouts.
		timeout = (timeout != null) ? timeout : CLIENT_TIMEOUT;
	    RequestConfig config = RequestConfig.custom()
	      .setConnectTimeout(timeout)
	      .setConnectionRequestTimeout(timeout)
	      .setSocketTimeout(timeout).build();

	    CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config)
	    	      .useSystemProperties()
	    	      .build();
	    return httpClient;
	}
	
	/**
	 * Creates and returns a configured {@link CloseableHttpClient} for making HTTP requests with proxy settings.
	 *
	 * @param request        The HTTP request base object.
	 * @param proxySettings  JSON object containing proxy settings including server name, port, username, and password.
	 * @return A configured {@link CloseableHttpClient} instance.
	 * @throws Exception If an error occurs during client creation.
	 */
	public static CloseableHttpClient getHttpClientWithProxy(HttpRequestBase request, JSONObject proxySettings) throws Exception {
		return getHttpClientWithProxy(request, proxySettings, CLIENT_TIMEOUT);
	}

	/**
	 * Creates and returns a configured {@link CloseableHttpClient} for making HTTP requests with proxy settings and a custom timeout.
	 *
	 * @param request        The HTTP request base object.
	 * @param proxySettings  JSON object containing proxy settings, including server name, port, username, and password.
	 * @param timeout        Connection and socket timeout in milliseconds.
	 * @return A configured {@link CloseableHttpClient} instance.
	 * @throws Exception If an error occurs during client creation.
	 */
	public static CloseableHttpClient getHttpClientWithProxy(HttpRequestBase request, JSONObject proxySettings, int timeout) throws Exception {
		CloseableHttpClient httpClient = null;
		RequestConfig requestConfig = null;
		try {
			//Setting SSL Context
			SSLContext sslContext = SSLContexts.createDefault();
			// The context from createDefault is initialised again with the product trust manager,
			// so server certificates are checked by that trust manager rather than the JVM
			// default.
			sslContext.init(null, ADSURLConnection.getADSTrustManager(), new java.security.SecureRandom());
			HostnameVerifier hostVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
			SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext, hostVerifier);
			
			// An empty settings object is treated the same as null, so no proxy is used.
			if (proxySettings != null && proxySettings.length() > 0) {
				String serverName = (String) proxySettings.get("SERVER_NAME");
				// PORT must be stored as a string; a numeric JSON value fails the cast, the
				// exception is logged below, and null is returned.
				int serverPort = Integer.parseInt((String) proxySettings.get("PORT"));
				// Setting Proxy credentials
				if (proxySettings.has("USER_NAME")) {
					String username = (String) proxySettings.get("USER_NAME");
					String password = (String) proxySettings.get("PASSWORD");

					String encodedUserPwd = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
					// Creating Proxy Headers with Credentials.
					request.setHeader("Proxy-Authorization", "Basic " + encodedUserPwd);
				}
				HttpHost proxy = new HttpHost(serverName, serverPort);
				requestConfig = RequestConfig.custom().setProxy(proxy)
						.setSocketTimeout(timeout)
						.setConnectTimeout(timeout)
						.setConnectionRequestTimeout(timeout)
						.build();
			} else {
				requestConfig = RequestConfig.custom().setSocketTimeout(timeout)
						.setConnectTimeout(timeout)
						.setConnectionRequestTimeout(timeout)
						.build();
			}
			
			// Creating HttpClient with Proxy Configuration.
			httpClient = HttpClientBuilder.create()
					.setDefaultRequestConfig(requestConfig)
					.setSSLSocketFactory(socketFactory)
					.build();
			// The config is set on the request as well as the client, so the proxy and timeouts
			// hold even if the request runs on another client.
			request.setConfig(requestConfig);
		} catch (Exception e) {
			// Errors are logged and swallowed, so callers receive null and must check for it
			// before use.
			LOGGER.log(Level.SEVERE,"Exception in HttpUtil.getHttpClientWithProxy()", e);
		}
		return httpClient;
	}
	
	/**
	 * Executes an HTTP request with a default configured HTTP client and returns the result.
	 *
	 * @param request The HTTP request base object.
	 * @return A {@link HttpResult} containing the HTTP response details.
	 * @throws IOException If an I/O error occurs.
	 */
	public static HttpResult getHttpResponse(HttpRequestBase request) throws IOException {
		return getHttpResponse(request, getProxyClient(null));
	}
	
	/**
	 * Executes an HTTP request with a configured HTTP client and returns the result.
	 *
	 * @param request The HTTP request base object.
	 * @param timeout Connection timeout in milliseconds.
	 * @return A {@link HttpResult} containing the HTTP response details.
	 * @throws IOException If an I/O error occurs.
	 */
	public static HttpResult getHttpResponse(HttpRequestBase request, Integer timeout) throws IOException {
		return getHttpResponse(request, getProxyClient(timeout));
	}

	/**
	 * Executes an HTTP request using the provided HTTP client and returns the HTTP result.
	 *
	 * @param request The HTTP request base object.
	 * @param client  Closeable HTTP client to be used for the request.
	 * @return A {@link HttpResult} containing the HTTP response details.
	 * @throws IOException If an I/O error occurs.
	 */
	public static HttpResult getHttpResponse(HttpRequestBase request, CloseableHttpClient client) throws IOException {
		int status = 0;
		HttpEntity entity = null;
		JSONObject headers = new JSONObject();
		String content = null;
		ContentType contentType = null;
		// Closing the response in the try-with-resources happens before the finally block closes
		// the client.
		try (CloseableHttpResponse response = client.execute(request)) {
			status = response.getStatusLine().getStatusCode();
			entity = response.getEntity();
			
			for (Header header:response.getAllHeaders()) {
				headers.put(header.getName(), header.getValue());
			}
			if (entity != null) {
				// The limit is read on every call, so a changed product parameter applies to the
				// next request; when the parameter is absent, no size limit applies and the whole
				// body is buffered.
				String maxEntitySizeStr = CommonUtil.getProductParamValue("MAX_ENTITY_SIZE_LIMIT");
				Integer maxEntitySize = null;
				if (maxEntitySizeStr != null) {
					// A value that is not a valid integer throws NumberFormatException, which
					// escapes this method as an unchecked exception.
					maxEntitySize = Integer.parseInt(maxEntitySizeStr);
					long contentLength = entity.getContentLength();
					// A non-positive length means the size is unknown (chunked or unset), so only
					// a declared oversize body is rejected here; the read loop below enforces the
					// limit on unknown lengths.
					if (contentLength > 0 && contentLength > maxEntitySize) {
						throw new IOException("Response content too large to be processed");
					}
				}
				// ContentType.getOrDefault falls back to a default type when the entity declares
				// none; a type with no charset parameter still yields null, so UTF-8 is used for
				// decoding.
				Charset charset = ContentType.getOrDefault(entity).getCharset();
				if (charset == null) {
					charset = StandardCharsets.UTF_8;
				}
				try (InputStream rawStream = entity.getContent()) {
					ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    int totalBytesRead = 0;

                    while ((bytesRead = rawStream.read(buffer)) != -1) {
                        byteBuffer.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        // The check runs after each write, so the buffer can exceed the limit by
                        // up to one 8192-byte read before the exception is thrown; with a limit of
                        // 10000, reads of 8192 and 8192 fail at 16384 bytes.
                        if (maxEntitySize != null && totalBytesRead > maxEntitySize) {
                            throw new IOException("Response content too large to be processed");
                        }
                    }
					content = byteBuffer.toString(charset.name());
				}
				contentType = ContentType.get(entity);
				// The body stream has already been fully read and closed, so this only releases
				// whatever is left of the entity and ignores any failure.
				EntityUtils.consumeQuietly(response.getEntity());
			}
			// When the response has no entity or no content type, the result reports
			// application/json so that callers which check isContentTypeJSON still see a type.
			return new HttpResult(status, content, contentType != null ? contentType.toString() : ContentType.APPLICATION_JSON.toString(), headers);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// The client is always closed here, even on success, so a client passed to this method
			// cannot be reused after the call.
			client.close();	
		}
	}
	
	/**
	 * Executes an HTTP request and returns the result with an option to control the timeout for streaming content.
	 *
	 * @param request   The HTTP request base object.
	 * @param client    Closeable HTTP client to be used for the request.
	 * @param timeout   Timeout in milliseconds for streaming content.
	 * @return A {@link HttpResult} containing the HTTP response details.
	 * @throws IOException If an I/O error occurs.
	 */
	public static HttpResult getHttpResponseStream(HttpRequestBase request, CloseableHttpClient client, Integer timeout) throws IOException {
		timeout = (timeout != null) ? timeout : CLIENT_TIMEOUT;
		int status = 0;
		HttpEntity entity = null;
		JSONObject headers = new JSONObject();
		InputStream contentStream = null;
		ContentType contentType = null;
		// Unlike getHttpResponse, neither the response nor the client is closed here, because the
		// caller reads the body later through the returned stream and owns closing it.
		HttpResponse response = client.execute(request);
		status = response.getStatusLine().getStatusCode();
		entity = response.getEntity();

		for (Header header:response.getAllHeaders()) {
			headers.put(header.getName(), header.getValue());
		}
		if (entity != null) {
			// The stream is wrapped so that reading it is bounded by the timeout; a null timeout
			// falls back to the two-minute default.
			contentStream = new TimedInputStream(entity.getContent(), timeout);
			contentType = ContentType.get(entity);
		}
		return new HttpResult(status, contentStream, contentType != null ? contentType.toString() : ContentType.APPLICATION_JSON.toString(), headers);
	}
	
	/**
	 * Performs a POST request with the specified parameters and returns the HTTP response.
	 *
	 * @param path              The endpoint path for the POST request.
	 * @param paramKeyAndValues Key-value pairs representing the parameters for the POST request.
	 * @return A {@link HttpResult} containing the HTTP response details.
	 * @throws Exception If an error occurs during the POST request.
	 */
	@Deprecated
	public static HttpResult postHttpResponse(String path, String... paramKeyAndValues) throws Exception {
		return postHttpResponse(path, null, new JSONObject(), UTF8, paramKeyAndValues);
	}
	
	public static HttpResult postHttpResponse(String path, Integer timeout, String... paramKeyAndValues) throws Exception {
		return postHttpResponse(path, timeout, new JSONObject(), UTF8, paramKeyAndValues);
	}
	
	/**
	 * Performs a POST request with the specified parameters, headers, and character set; and returns the HTTP response.
	 *
	 * @param path              The endpoint path for the POST request.
	 * @param headerProperties  JSON object containing header properties.
	 * @param charSet           Character set to be used for encoding.
	 * @param paramKeyAndValues Key-value pairs representing the parameters for the POST request.
	 * @return A {@link HttpResult} containing the HTTP response details.
	 * @throws Exception If an error occurs during the POST request.
	 */
	public static HttpResult postHttpResponse(String path, JSONObject headerProperties, String charSet, String... paramKeyAndValues) throws Exception {
		return postHttpResponse(path, null, headerProperties, charSet,  paramKeyAndValues);
	}
	
	/**
	 * Performs a POST request with the specified parameters, headers, and character set, with an option to control the timeout.
	 */
	public static HttpResult postHttpResponse(String path, Integer timeout, JSONObject headerProperties, String charSet,  String... paramKeyAndValues) throws Exception {
		HttpPost postMethod = new HttpPost(path);
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		// Arguments are read in key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the final key.
		for(int i=0; i<paramKeyAndValues.length; i+=2) {
			postParameters.add(new BasicNameValuePair(paramKeyAndValues[i],  paramKeyAndValues[i+1]));
		}
		
		if (charSet != null) {
			postMethod.setEntity(new UrlEncodedFormEntity(postParameters, charSet));
		} else {
			// With no charset, the form entity uses the HttpClient default encoding instead of
			// UTF-8.
			postMethod.setEntity(new UrlEncodedFormEntity(postParameters));
		}
		// headerProperties must not be null here, unlike in processHttpRequest; every value must
		// be a string for getString to succeed.
		Iterator<String> headerItr = headerProperties.keys();
		while (headerItr.hasNext()) {
			String headerKey = headerItr.next();
			// setHeader replaces any header of the same name, including the Content-Type set by
			// the form entity.
			postMethod.setHeader(headerKey, headerProperties.getString(headerKey));
		}
		return HttpUtil.getHttpResponse(postMethod, timeout);
	}
	
	/**
	 * Creates an HTTP request base object with the specified method and string content.
	 *
	 * @param method        HTTP method (DELETE, POST, PATCH, PUT, GET) to be used for the request.
	 * @param requestEntity String content for the request entity.
	 * @return {@link HttpRequestBase} instance configured with the given method and content.
	 * @throws Exception If an error occurs during the request base creation.
	 */
	public static HttpRequestBase getHttpRequestBase(String method, String requestEntity) throws Exception {
		// A null string gives a request without a body.
		return getHttpRequestBase(method, (requestEntity == null) ? null : new StringEntity(requestEntity, UTF8));
	}
	
	/**
	 * Creates an HTTP request base object with the specified method and entity.
	 *
	 * @param method        HTTP method (DELETE, POST, PATCH, PUT, GET) to be used for the request.
	 * @param requestEntity HTTP entity for the request content.
	 * @return {@link HttpRequestBase} instance configured with the given method and content.
	 * @throws Exception If an error occurs during the request base creation.
	 */
	public static HttpRequestBase getHttpRequestBase(String method, HttpEntity requestEntity) throws Exception {
		// The method match is case-sensitive, and any unrecognised value, such as "get" or "HEAD",
		// yields a GET. DELETE and GET ignore the entity.
		switch (method) {
		case "DELETE":	
			return new HttpDelete();
		case "POST":
			HttpPost httpPost = new HttpPost();
			if(requestEntity != null) {
				httpPost.setEntity(requestEntity);
			}
			return httpPost;
		case "PATCH":
			HttpPatch httpPatch = new HttpPatch();
			if(requestEntity != null) {
				httpPatch.setEntity(requestEntity);
			}
			return httpPatch;
		case "PUT":
			HttpPut httpPut = new HttpPut();
			if(requestEntity != null) {
				httpPut.setEntity(requestEntity);
			}
			return httpPut;
		default:
			return new HttpGet();
		}
	}
	
	/**
	 * Creates an HTTP request base object with the specified method and entity in the form of a JSON object.
	 *
	 * @param method        HTTP method (DELETE, POST, PATCH, PUT, GET) to be used for the request.
	 * @param requestEntity JSON object representing the request entity.
	 * @return {@link HttpRequestBase} instance configured with the given method and JSON entity.
	 * @throws Exception If an error occurs during the request base creation.
	 */
	public static HttpRequestBase getHttpRequestBase(String method, JSONObject requestEntity) throws Exception {
		return getHttpRequestBase(method, (requestEntity == null) ? null : requestEntity.toString());
	}
	
	/**
	 * Processes an HTTP request with the given API URL, method, headers, and JSON request body.
	 *
	 * @param apiUrl            API endpoint URL.
	 * @param method            HTTP method (DELETE, POST, PATCH, PUT, GET) to be used for the request.
	 * @param headerProperties  JSON object containing header properties.
	 * @param requestEntity     JSON object representing the request entity.
	 * @return {@link HttpResult} containing the HTTP response details.
	 * @throws Exception If an error occurs during the request processing.
	 */
	public static HttpResult processHttpRequest(String apiUrl, String method, JSONObject headerProperties, JSONObject requestEntity) throws Exception {
		// requestEntity must not be null, since toString is called on it directly.
		return processHttpRequest(apiUrl, method, headerProperties, new StringEntity(requestEntity.toString(), ContentType.APPLICATION_JSON), null);
	}
	
	/**
	 * Processes an HTTP request with the given API URL, method, headers, and JSON request body.
	 *
	 * @param apiUrl            API endpoint URL.
	 * @param method            HTTP method (DELETE, POST, PATCH, PUT, GET) to be used for the request.
	 * @param headerProperties  JSON object containing header properties.
	 * @param requestEntity     JSONObject representing the request entity.
	 * @return {@link HttpResult} containing the HTTP response details.
	 * @throws Exception If an error occurs during the request processing
	 */
	public static HttpResult processHttpRequest(String apiUrl, String method, JSONObject headerProperties, JSONObject requestEntity, Integer timeout) throws Exception {
		return processHttpRequest(apiUrl, method, headerProperties, new StringEntity(requestEntity.toString(), ContentType.APPLICATION_JSON), timeout);
	}
	
	/**
	 * Processes an HTTP request with the given API URL, method, headers, and HTTP request entity.
	 *
	 * @param apiUrl            API endpoint URL.
	 * @param method            HTTP method (DELETE, POST, PATCH, PUT, GET) to be used for the request.
	 * @param headerProperties  JSON object containing header properties.
	 * @param requestEntity     HTTP entity representing the request body.
	 * @return {@link HttpResult} containing the HTTP response details.
	 * @throws Exception If an error occurs during the request processing.
	 */
	public static HttpResult processHttpRequest(String apiUrl, String method, JSONObject headerProperties, HttpEntity requestEntity) throws Exception {
		return processHttpRequest(apiUrl, method, headerProperties, requestEntity, null);
	}
	
	/**
	 * Processes an HTTP request with the given API URL, method, headers, and HTTP request entity, with an optional timeout.
	 *
	 * @param apiUrl            API endpoint URL.
	 * @param method            HTTP method (DELETE, POST, PATCH, PUT, GET) to be used for the request.
	 * @param headerProperties  JSON object containing header properties.
	 * @param requestEntity     HTTP entity representing the request body.
	 * @param timeout           Optional timeout value for the request.
	 * @return {@link HttpResult} containing the HTTP response details.
	 * @throws Exception If an error occurs during the request processing.
	 */
	public static HttpResult processHttpRequest(String apiUrl, String method, JSONObject headerProperties, HttpEntity requestEntity, Integer timeout) throws Exception {
		HttpRequestBase httpRequestBase = getHttpRequestBase(method, requestEntity);
		// URI.create throws IllegalArgumentException for a URL with characters that are illegal in
		// a URI, such as unencoded spaces.
		httpRequestBase.setURI(URI.create(apiUrl));

		if (headerProperties != null) {
			for (Iterator<?> iterator = headerProperties.keys(); iterator.hasNext();) {
				String key = (String) iterator.next();
				// addHeader keeps any existing header with the same name rather than replacing it,
				// unlike setHeader in postHttpResponse.
				httpRequestBase.addHeader(key, headerProperties.getString(key));
			}
		}

		return HttpUtil.getHttpResponse(httpRequestBase, timeout);
	}
	
	/**
	 * Splits the query parameters of a given URL into a map of key-value pairs.
	 *
	 * @param url The URL from which query parameters are to be split.
	 * @return A map where each key represents a parameter name and the corresponding value is a list
	 *         of parameter values. The order of key-value pairs in the map reflects their order in the URL.
	 * @throws UnsupportedEncodingException If UTF-8 encoding is not supported.
	 */
	public static Map<String, List<String>> splitQuery(URL url) throws UnsupportedEncodingException {
	    Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
	    String query = url.getQuery();
	    // getQuery returns null for a URL with no query, which gives an empty map.
	    if (query == null) {
	        return query_pairs;
	    }
	    String[] pairs = query.split("&");
	    for (String pair : pairs) {
	        int idx = pair.indexOf("=");
	        // A pair with no '=' or with '=' at position 0 keeps its raw, undecoded text as the
	        // key; "=x" becomes the key "=x".
	        String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), UTF8) : pair;
	        if (!query_pairs.containsKey(key)) {
	            query_pairs.put(key, new LinkedList<String>());
	        }
	        // A key with no value, as in "a" or "a=", adds null, so "a&a=1" maps a to [null, "1"].
	        String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), UTF8) : null;
	        query_pairs.get(key).add(value);
	    }
	    return query_pairs;
	}
	
	/**
	 * Retrieves the User-Agent header information from the provided HTTP request.
	 *
	 * @param request The HTTP servlet request from which the User-Agent information is extracted.
	 * @return The User-Agent header information, or null if the header is not present.
	 */
	public static String getUserAgentInfo(HttpServletRequest request) {
	    return request.getHeader("User-Agent");
	}
	
	/**
	 * Represents the result of an HTTP request, encapsulating information such as the HTTP status, 
	 * response content, content type, and headers. This class provides methods to access the details 
	 * of the HTTP response in various formats, including text, JSON, and streaming.
	 */
	public static class HttpResult {
		private String content;
		private final int status;
		private final String contentType;
		private final JSONObject headers;
		private final InputStream contentStream;

		/**
		 * Constructs an {@code HttpResult} instance with the provided HTTP response details.
		 *
		 * @param status      The HTTP status code of the response.
		 * @param content     The content of the HTTP response.
		 * @param contentType The content type of the HTTP response.
		 */
		public HttpResult(int status, String content, String contentType) {
			this.content = content;
			this.status = status;
			this.contentType = contentType;
			this.headers = new JSONObject();
			this.contentStream = null;
		}
		
		
		/**
		 * Constructs an {@code HttpResult} instance with the provided HTTP response details, including headers.
		 *
		 * @param status      The HTTP status code of the response.
		 * @param content     The content of the HTTP response.
		 * @param contentType The content type of the HTTP response.
		 * @param headers     The headers of the HTTP response.
		 */
		public HttpResult(int status, String content, String contentType, JSONObject headers) {
			this.content = content;
			this.status = status;
			this.contentType = contentType;
			this.headers = headers;
			this.contentStream = null;
		}
		
		/**
		 * Constructs an {@code HttpResult} instance with the provided HTTP response details, including headers, 
		 * and a content stream.
		 *
		 * @param status        The HTTP status code of the response.
		 * @param contentStream The content stream of the HTTP response.
		 * @param contentType   The content type of the HTTP response.
		 * @param headers       The headers of the HTTP response.
		 */
		public HttpResult(int status, InputStream contentStream, String contentType, JSONObject headers) {
			// The content stays null here; getContent and the JSON accessors return nothing useful
			// for a streamed result.
			this.contentStream = contentStream;
			this.status = status;
			this.contentType = contentType;
			this.headers = headers;
		}
		
		/**
		 * Returns a string representation of the {@code HttpResult}, including the HTTP status and content.
		 *
		 * @return A string representation of the HTTP result.
		 */
		@Override
		public String toString() {
			 return "status:" + this.status + ",content:" + this.content;
		}
		
		/**
		 * Returns the content of the HTTP response.
		 *
		 * @return The content of the HTTP response.
		 */
		public String getContent() {
			return this.content;
		}
		
		/**
		 * Sets the content of the HTTP response.
		 *
		 * @param content The content to be set for the HTTP response.
		 */
		public void setContent(String content) {
			this.content = content;
		}
		
		/**
		 * Returns the content stream of the HTTP response.
		 *
		 * @return The content stream of the HTTP response.
		 */
		public InputStream getContentStream() {
			return this.contentStream;
		}
		
		/**
		 * Returns the content of the HTTP response as a {@link JSONObject}.
		 *
		 * @return The content of the HTTP response as a {@link JSONObject}, or {@code null} if parsing fails.
		 */
		public JSONObject getContentAsJSONObject() {
			JSONObject ret = null;
			try {
				 // A null or unparsable content gives null instead of an exception.
				 ret = new JSONObject(this.content);
			}
			catch (Exception e) {}
			return ret;
		}
		
		/**
		 * Returns the content of the HTTP response as a {@link JSONArray}.
		 *
		 * @return The content of the HTTP response as a {@link JSONArray}, or {@code null} if parsing fails.
		 */
		public JSONArray getContentAsJSONArray() {
			JSONArray ret = null;
			try {
				 ret = new JSONArray(this.content);
			}
			catch (Exception e) {}
			return ret;
		}
		
		/**
		 * Returns the content type of the HTTP response.
		 *
		 * @return The content type of the HTTP response.
		 */
		public String getContentType() {
			return this.contentType;
		}
		
		/**
		 * Returns the HTTP status code of the response.
		 *
		 * @return The HTTP status code of the response.
		 */
		public int getStatus() {
			return this.status;
		}
		
		/**
		 * Checks if the HTTP response is considered successful (status code 200-299).
		 *
		 * @return {@code true} if the response is successful, {@code false} otherwise.
		 */
		public boolean isSuccess() {
			// Only 2xx counts as success; redirects and a status of 0 do not.
			return this.status >= 200 && this.status < 300;
		}
		
		/**
		 * Checks if the content type of the response is JSON.
		 *
		 * @return {@code true} if the content type is JSON, {@code false} otherwise.
		 */
		public boolean isContentTypeJSON() {
			// Only the MIME type before any parameters is compared, so "application/json;
			// charset=UTF-8" and a bare "application/json" both match. A null contentType throws.
			return this.contentType.split(";")[0].trim().equalsIgnoreCase(ContentType.APPLICATION_JSON.getMimeType());
		}
		
		/**
		 * Checks if the content type of the response is HTML.
		 *
		 * @return {@code true} if the content type is HTML, {@code false} otherwise.
		 */
		public boolean isContentTypeHTML() {
			return this.contentType.split(";")[0].trim().equalsIgnoreCase(ContentType.TEXT_HTML.getMimeType());
		}
		
		/**
		 * Returns the headers of the HTTP response.
		 *
		 * @return The headers of the HTTP response.
		 */
		public JSONObject getHeaders() {
			return this.headers;
		}
	}
}
