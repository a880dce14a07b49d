/*
 * Builds URLConnection objects for outbound HTTP(S) calls, either directly or through an HTTP
 * proxy described by the ProxyHandler settings. openADSURLConnection and openADSURLGetConnection
 * both go through openURLConnectionWithProxy and then adjust the connection it returns.
 * openURLConnection instead goes through the private getURLConnection, which opens without a proxy
 * and installs a HostVerifier on HTTPS connections. The POST-style helpers set the same options:
 * input and output on, caches off, a 60-second read timeout, a 10-second connect timeout and a
 * Connection: close header.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.proxy.ProxyHandler;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class ADSURLConnection {

    private static Logger logger = Logger.getLogger("ADSLogger");
    
    /**
     * Type values for getURLConnection: OVERRIDE also installs the socket factory from
     * TrustStoreUtil on HTTPS connections, while DEFAULT keeps the connection's own factory.
     */
    public static final int DEFAULT = 0;
    public static final int OVERRIDE = 1;
        
    public static TrustManager[] getADSTrustManager() {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }
        };
        return trustAllCerts;
    }

    public static void trustAllCertificates() {
        try {
            SSLContext sc = SSLContext.getDefault();
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch(Exception e) {
            logger.log(Level.INFO, "Exception in trustAllCertificates "+e.getMessage());
        }
    }
    
    /**
     * The string is parsed here, so a malformed URL throws MalformedURLException to the caller
     * before any connection is opened; DEFAULT means no custom socket factory.
     */
    public static URLConnection openURLConnection(String url) throws Exception {
        URL connectionURL = new URL(url);
        return getURLConnection(connectionURL,DEFAULT);
    }

    /**
     * Returns null if both the proxy attempt and the direct fallback fail.
     */
    public static HttpURLConnection openURLConnectionWithProxy(URL connectionURL) {
        HttpURLConnection urlConnection = null;
        try {
            Proxy proxy = null;
            JSONObject proxySettings = ProxyHandler.getProxySettings();
            // The proxy is used only when USE_IN_RESTAPI exists and is true. PORT is stored as a
            // string and parsed, so a non-numeric value throws NumberFormatException, and the
            // catch then falls back to a direct connection.
            if (proxySettings.has("USE_IN_RESTAPI") && proxySettings.getBoolean("USE_IN_RESTAPI")) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String)proxySettings.get("SERVER_NAME"), Integer.parseInt((String)proxySettings.get("PORT"))));
                urlConnection = (HttpURLConnection) connectionURL.openConnection(proxy);
                if (proxySettings.has("USER_NAME")) {
                    // Credentials are joined as USER_NAME:PASSWORD, UTF-8 encoded and Base64
                    // encoded for HTTP Basic; for example, user u and password p give dTpw. A
                    // missing PASSWORD key throws and leads to the direct fallback.
                    String encodedUserPwd = Base64.getEncoder().encodeToString(((String) proxySettings.get("USER_NAME") + ":" + (String) proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
                    urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
                }
            } else {
                urlConnection = (HttpURLConnection) connectionURL.openConnection();
            }
        } catch (Exception e) {
            // Any failure in the proxy path retries as a plain direct connection, including
            // missing SERVER_NAME or PORT keys or a value that is not a String.
            try {
                urlConnection = (HttpURLConnection) connectionURL.openConnection();
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in Creating URL Connections " + e.getMessage());
            }
        }
        return urlConnection;
    }
    
    /**
     * Applies the same options as getURLConnection, but the connection may go through the
     * configured proxy and gets no HostVerifier or custom socket factory.
     */
    public static HttpURLConnection openADSURLConnection(String url) throws Exception {
        HttpURLConnection urlConnection = openURLConnectionWithProxy(new URL(url));
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setReadTimeout(60000);
        urlConnection.setConnectTimeout(10000);
        urlConnection.setRequestProperty("Connection","close");
        return urlConnection;
    }

    /**
     * Sets only the request method; timeouts and the other options keep the URLConnection
     * defaults.
     */
    public static HttpURLConnection openADSURLGetConnection(URL connectionURL) throws Exception {
        HttpURLConnection urlConnection = openURLConnectionWithProxy(connectionURL);
        urlConnection.setRequestMethod("GET");
        return urlConnection;
    }

    private static URLConnection getURLConnection(URL url,int type) throws Exception {
        URLConnection urlConnection = url.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setReadTimeout(60000);
        urlConnection.setConnectTimeout(10000);
        urlConnection.setRequestProperty("Connection","close");
        // The cast relies on the https protocol handler returning an HttpsURLConnection. The
        // HostVerifier is set on every HTTPS connection opened here, whatever the type.
        if(url.getProtocol().equalsIgnoreCase("HTTPS")) {
            ((HttpsURLConnection)urlConnection).setHostnameVerifier(new HostVerifier());
            if(type==OVERRIDE)
                ((HttpsURLConnection)urlConnection).setSSLSocketFactory(TrustStoreUtil.getADSSSLSocketFactory());
        }
        return urlConnection;
    }

}
