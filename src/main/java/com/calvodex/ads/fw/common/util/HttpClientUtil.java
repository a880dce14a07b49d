/*
 * Builds two process-wide HTTP clients that share one pooled connection manager and one request
 * config. init must run before either getter or closeExpiredConnections, because it creates the
 * pool and timeouts they use. Each getter builds its client on the first call and returns that
 * same instance afterwards. One client connects directly and the other goes through the proxy
 * settings read when it is built.
 */
package com.calvodex.ads.fw.common.util;

import com.calvodex.ads.fw.common.proxy.ProxyHandler;

import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class HttpClientUtil {
	
	/**
	 * Region code constants; because they are static, they can be read without an instance of this
	 * inner class.
	 */
	public class DataCenter {
		public final static String US = "US";
		public final static String EU = "EU";
		public final static String IN = "IN";
		public final static String CN = "CN";
		public final static String AU = "AU";
	}
	
	public static final String HTTP = "HTTP";
	public static final String HTTPS = "HTTPS";
	private static CloseableHttpClient httpClient = null;
	private static CloseableHttpClient httpClientWithProxy = null;
	private final static Logger LOGGER = Logger.getLogger(HttpClientUtil.class.getName());
	private static PoolingHttpClientConnectionManager cm;
	private static RequestConfig rc; 
	
	public static void init() {
		// Sets a 5000 ms limit on connecting and on waiting for data; idle connections are checked
		// by the pool setting below instead.
		rc = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(5000).setStaleConnectionCheckEnabled(false).build();
        
        // Setting the Connection Manager
		cm = new PoolingHttpClientConnectionManager();
        // To set at most 100 connections in the pool.
		cm.setMaxTotal(100);
        // To set at most 20 connections per HttpRoute.
		cm.setDefaultMaxPerRoute(20);
		// A pooled connection idle for more than 500 ms is validated before it is leased again.
		cm.setValidateAfterInactivity(500);
	}
	
	
	/**
	 * This method caches the http client for the application.
	 * @return CloseableHttpClient
	 */
	public static CloseableHttpClient getConcurrentHttpClient() {
		
		if(httpClient != null) {
			return httpClient;
		}
		
		// useSystemProperties lets the standard JVM networking properties apply to this client
		// too.
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().setConnectionManager(cm).setDefaultRequestConfig(rc).useSystemProperties();
		httpClient = httpClientBuilder.build();
		return httpClient;
	}
			
			
    /**
     * This method caches the http client for the application with Proxy.
     * @return CloseableHttpClient
     */
	public static CloseableHttpClient getConcurrentHttpClientWithProxy() {
		
		if(httpClientWithProxy != null) {
			return httpClientWithProxy;
		}
		
		// Proxy settings are read only when this client is first built; later changes do not reach
		// the cached client.
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		String proxyHost = proxySettings.optString("SERVER_NAME", null);
		int proxyPort = proxySettings.optInt("PORT", -1);
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().setConnectionManager(cm).setDefaultRequestConfig(rc).useSystemProperties();


		// A proxy is set only when both SERVER_NAME and PORT are present; otherwise this client is
		// built like the direct one. Credentials are added only when both user name and password
		// exist, and they are scoped to the proxy host and port.
		if (proxyHost != null && proxyPort != -1) {
			final HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			String proxyUserName = proxySettings.optString("USER_NAME", null);
			String proxyPassword = proxySettings.optString("PASSWORD", null);
			if(proxyUserName != null && proxyPassword != null) {
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(new AuthScope(proxyHost, proxyPort),
				    new UsernamePasswordCredentials(proxyUserName, proxyPassword));
				httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
			}
			httpClientBuilder.setProxy(proxy).setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());	   
		}
		
		httpClientWithProxy =  httpClientBuilder.build();
		return httpClientWithProxy;
	}
	
	/**
	 * cm stays null until init runs, so calling this first throws; both clients share this pool,
	 * so it affects both.
	 */
	public static void closeExpiredConnections() {
		cm.closeExpiredConnections();
	}

}
