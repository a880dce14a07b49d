/*
 * Holds one process-wide pooled Apache HTTP client, built on first request, plus string constants
 * for protocols and data center codes.
 */
package com.calvodex.ads.fw.common.util;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpClientUtil {

    public static final String HTTP = "HTTP";
    public static final String HTTPS = "HTTPS";
    private static CloseableHttpClient httpClient = null;
    private static PoolingHttpClientConnectionManager cm;

    public static void init() {
        // Connect and socket timeouts are 5000 ms each; with stale checks off, pooled connections
        // are reused without a pre-check.
        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(5*1000)
                .setSocketTimeout(5*1000)
                .setStaleConnectionCheckEnabled(false)
                .build();
        cm = new PoolingHttpClientConnectionManager();
        // At most 100 connections overall and 20 to any single route.
        cm.setMaxTotal(100);
        cm.setDefaultMaxPerRoute(20);
        // useSystemProperties lets JVM settings such as proxy configuration apply to this client.
        httpClient = HttpClientBuilder.create().setConnectionManager(cm).setDefaultRequestConfig(rc).useSystemProperties().build();
    }
    
    public static CloseableHttpClient getConcurrentHttpClient() {
        // init runs only while the field is null, so later calls return the same shared client and
        // pool.
        if (httpClient == null) {
            init();
        }
        return httpClient;
    }
    
    public class DataCenter
    {
        public static final String US = "US";
        public static final String EU = "EU";
        public static final String IN = "IN";
        public static final String CN = "CN";
        public static final String AU = "AU";
    }
    
}
