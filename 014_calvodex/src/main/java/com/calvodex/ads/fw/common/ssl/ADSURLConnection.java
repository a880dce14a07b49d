/*
 * Opens HttpURLConnection objects to a given URL, going through an HTTP proxy when the stored
 * proxy settings enable it, and then applies a common set of options. Each open method first gets
 * a raw connection, either from openURLConnectionWithProxy or directly for the WithoutProxy
 * variants. It then passes that connection to getADSURLConnection, which sets I/O flags and
 * timeouts and, when asked, the GET method. The proxy path also replaces the JVM-wide default SSL
 * socket factory for HttpsURLConnection on every call, which affects HTTPS connections created
 * afterwards anywhere in the process.
 */
package com.calvodex.ads.fw.common.ssl;

import com.calvodex.ads.fw.common.proxy.ProxyHandler;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class ADSURLConnection {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public static HttpURLConnection openADSURLConnection(String url) throws Exception {
        return openADSURLConnection(url, null);
    }

    /**
     * The request method is left at its default, which HttpURLConnection turns into POST once the
     * caller writes a body.
     */
    public static HttpURLConnection openADSURLConnection(String url, Integer readTimeOutToSet) throws Exception {
        HttpURLConnection urlConnection = openURLConnectionWithProxy(new URL(url));
        return getADSURLConnection(urlConnection, readTimeOutToSet, false);
    }

    public static HttpURLConnection getADSURLConnection(HttpURLConnection urlConnection, Integer readTimeOutToSet, boolean isGet) throws Exception {
        if (isGet) {
            urlConnection.setRequestMethod("GET");
        }
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        // Only values from 1 to 3600000 ms are accepted; for example 30000 is kept, while null, 0
        // or 5000000 all fall back to 75000.
        int readTimeOut = (readTimeOutToSet != null && readTimeOutToSet > 0 && readTimeOutToSet <= 3600000) ? readTimeOutToSet.intValue() : 75000;
        urlConnection.setReadTimeout(readTimeOut);
        // The connect timeout is fixed at 10 seconds whatever read timeout is chosen.
        urlConnection.setConnectTimeout(10000);
        urlConnection.setRequestProperty("Connection", "close");
        return urlConnection;
    }

    public static HttpURLConnection openURLConnectionWithProxy(URL connectionURL) {
        HttpURLConnection urlConnection = null;
        try {
            // The SSL factory is installed before the connection is created, so an HTTPS
            // connection opened below picks it up.
            trustAllCertificates();
            JSONObject proxySettings = ProxyHandler.getProxySettings();
            // The proxy is used only when USE_IN_RESTAPI is present and reads as true; otherwise
            // the connection is direct.
            if (proxySettings.has(ProxyHandler.KEY_USE_IN_RESTAPI) && proxySettings.getBoolean(ProxyHandler.KEY_USE_IN_RESTAPI)) {
                // SERVER_NAME and PORT must be stored as strings; a failed cast or port parse
                // throws into the catch below, which falls back to a direct connection.
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String) proxySettings.get(ProxyHandler.KEY_SERVER_NAME), Integer.parseInt((String) proxySettings.get(ProxyHandler.KEY_PORT))));
                urlConnection = (HttpURLConnection) connectionURL.openConnection(proxy);
                // Basic credentials are added only when USER_NAME is non-null; the header carries
                // the Base64 of user:password encoded in UTF-8.
                if (proxySettings.has(ProxyHandler.KEY_USER_NAME)) {
                    String encodedUserPwd = Base64.getEncoder().encodeToString(((String) proxySettings.get(ProxyHandler.KEY_USER_NAME) + ":" + (String) proxySettings.get(ProxyHandler.KEY_PASSWORD)).getBytes(StandardCharsets.UTF_8));
                    urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
                }
            } else {
                urlConnection = (HttpURLConnection) connectionURL.openConnection();
            }
        } catch (Exception e) {
            // Any failure while applying proxy settings ends in a direct connection; if that also
            // fails, null is returned.
            try {
                urlConnection = (HttpURLConnection) connectionURL.openConnection();
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in Creating URL Connections " + e.getMessage());
            }
        }
        return urlConnection;
    }

    public static void trustAllCertificates() {
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // The trust managers come from getADSTrustManager; if it returned null,
            // SSLContext.init falls back to the installed default trust managers.
            sc.init(null, getADSTrustManager(), new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in trustAllCertificates " + e.getMessage());
        }
    }

    public static TrustManager[] getADSTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store.
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            logger.log(Level.INFO, "Exception in getADSTrustManager " + e.getMessage());
            return null;
        }
    }

    /**
     * Performs a GET with the default 75000 ms read timeout, honouring the proxy settings.
     */
    public static HttpURLConnection openADSURLGetConnection(URL connectionURL) throws Exception {
        HttpURLConnection urlConnection = openURLConnectionWithProxy(connectionURL);
        return getADSURLConnection(urlConnection, null, true);
    }

    /**
     * Ignores the proxy settings and leaves the default SSL socket factory untouched.
     */
    public static HttpURLConnection openADSURLGetConnectionWithoutProxy(URL connectionURL) throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection) connectionURL.openConnection();
        return getADSURLConnection(urlConnection, null, true);
    }

    public static HttpURLConnection openADSURLConnectionWithoutProxy(URL connectionURL) throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection) connectionURL.openConnection();
        return getADSURLConnection(urlConnection, null, false);
    }
}
