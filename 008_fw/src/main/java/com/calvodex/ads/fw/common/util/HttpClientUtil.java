/*
 * Holds one pooled Apache HttpClient shared across the application, built lazily by
 * getConcurrentHttpClient on first request. init sets up the pool and timeouts, and
 * closeExpiredConnections prunes that same pool, so it needs init to have run first.
 */
package com.calvodex.ads.fw.common.util;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpClientUtil {
	
	public static final String HTTP = "HTTP";
	public static final String HTTPS = "HTTPS";
	
	public class DataCenter{
		public static final String US = "US";
		public static final String EU = "EU";
		public static final String IN = "IN";
		public static final String CN = "CN";
		public static final String AU = "AU";
	}
	
	private static CloseableHttpClient httpClient = null;
	private static PoolingHttpClientConnectionManager cm;
	
	public static void init() {
		// Connect and socket timeouts are 5000 ms each. The stale check on every request is off;
		// instead, the pool revalidates connections idle longer than 500 ms.
		RequestConfig rc = RequestConfig.custom()
				.setConnectTimeout(5000)
				.setSocketTimeout(5000)
				.setStaleConnectionCheckEnabled(false)
				.build();
		
		cm = new PoolingHttpClientConnectionManager();
		// At most 100 open connections overall and 20 per route; proxy and similar settings come
		// from JVM system properties.
		cm.setMaxTotal(100);
		cm.setDefaultMaxPerRoute(20);
		cm.setValidateAfterInactivity(500);
		
		httpClient = HttpClientBuilder.create()
				.setConnectionManager(cm)
				.setDefaultRequestConfig(rc)
				.useSystemProperties()
				.build();
	}
	
	public static CloseableHttpClient getConcurrentHttpClient() {
		if(httpClient == null) {
			init();
		}
		return httpClient;
	}
	
	public static void closeExpiredConnections() {
		cm.closeExpiredConnections();
	}

}
