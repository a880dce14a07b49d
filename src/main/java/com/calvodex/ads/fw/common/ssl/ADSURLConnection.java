/*
 * Opens HttpURLConnections with shared settings: an optional HTTP proxy, optional relaxed TLS
 * checks, fixed timeouts and a Connection header. The openADS methods first get a raw connection,
 * either through openURLConnectionWithProxy or directly, and then hand it to a getADSURLConnection
 * overload. That overload turns on input and output, disables caches, applies the read and connect
 * timeouts and the header, and can set the request method. Only openURLConnectionWithProxy and the
 * proxy branch of openADSURLConnectionWithProxy call setSSLValidationConfig; the WithoutProxy
 * methods skip it. trustAllCertificates instead replaces the JVM-wide default socket factory.
 */
package com.calvodex.ads.fw.common.ssl;

import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class ADSURLConnection 
{
    private static final Logger LOGGER = Logger.getLogger(ADSURLConnection.class.getName());
    /**
     * Uses the 75-second default read timeout and leaves the request method unset.
     */
    public static HttpURLConnection openADSURLConnection(String url) throws Exception 
    {
        return ADSURLConnection.openADSURLConnection(url, null);
    }
    public static HttpURLConnection openADSURLConnection(String url, Integer readTimeOutToSet) throws Exception 
    {
        HttpURLConnection urlConnection = ADSURLConnection.openURLConnectionWithProxy(new URL(url));
        return ADSURLConnection.getADSURLConnection(urlConnection, readTimeOutToSet);
    }
    /**
     * setRequestMethod throws ProtocolException for a method name HttpURLConnection does not
     * accept.
     */
    public static HttpURLConnection openADSURLConnection(String url, Integer readTimeOutToSet, String method) throws Exception 
    {
        HttpURLConnection urlConnection = ADSURLConnection.openURLConnectionWithProxy(new URL(url));
        return ADSURLConnection.getADSURLConnection(urlConnection, readTimeOutToSet, method);
    }
    public static HttpURLConnection getADSURLConnection(final HttpURLConnection urlConnection, final Integer readTimeOutToSet) throws Exception 
    {
        // These setters must run before connecting; once the connection is made, they throw
        // IllegalStateException.
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);
        // Keeps values from 1 to 3,600,000 ms (one hour). Null, zero, negative or larger values
        // fall back to 75,000; for example, 5000 is kept and 4,000,000 becomes 75,000.
        final int readTimeOut = (readTimeOutToSet != null && readTimeOutToSet > 0 && readTimeOutToSet <= 3600000) ? readTimeOutToSet : 75000;
        urlConnection.setReadTimeout(readTimeOut);
        // The connect timeout is a fixed 10 seconds, whatever read timeout the caller asked for.
        urlConnection.setConnectTimeout(10000);
        // Asks the server to close the connection after this exchange rather than keep it alive.
        urlConnection.setRequestProperty("Connection", "close");
        return urlConnection;
    }
    public static HttpURLConnection getADSURLConnection(final HttpURLConnection urlConnection, final Integer readTimeOutToSet, final boolean isGet) throws Exception 
    {
        final HttpURLConnection c = getADSURLConnection(urlConnection, readTimeOutToSet);
        // When isGet is false, the method is left as HttpURLConnection's default.
        if (isGet) {
            c.setRequestMethod("GET");
        }
        return c;
    }
    public static HttpURLConnection getADSURLConnection(final HttpURLConnection urlConnection, final Integer readTimeOutToSet, final String method) throws Exception 
    {
        final HttpURLConnection c = getADSURLConnection(urlConnection, readTimeOutToSet);
        c.setRequestMethod(method);
        return c;
    }

    /**
     * Returns null when both the proxy attempt and the direct fallback fail.
     */
    public static HttpURLConnection openURLConnectionWithProxy(URL connectionURL)
    {
        HttpURLConnection urlConnection = null;
        try {
            JSONObject proxySettings = ProxyHandler.getProxySettings();
            // The proxy is used only when USE_IN_RESTAPI is present and true. SERVER_NAME and PORT
            // must be strings, and a non-numeric PORT throws, so control falls to the direct
            // attempt in the catch.
            if(proxySettings.has("USE_IN_RESTAPI") && proxySettings.getBoolean("USE_IN_RESTAPI")){
                Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress((String) proxySettings.get("SERVER_NAME"),Integer.parseInt((String) proxySettings.get("PORT"))));
                urlConnection = (HttpURLConnection) connectionURL.openConnection(proxy);
                // Basic proxy auth: Base64 of "user:password" in UTF-8; for example, user u and
                // password p give "u:p", which becomes "dTpw".
                if(proxySettings.has("USER_NAME"))
                {
                    String encodedUserPwd = java.util.Base64.getEncoder().encodeToString(((String) proxySettings.get("USER_NAME") + ":" + (String) proxySettings.get("PASSWORD")).getBytes("UTF-8"));
                    urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
                }                    
            }
            else{
                urlConnection = (HttpURLConnection) connectionURL.openConnection();
            }
            setSSLValidationConfig(urlConnection);
        }
        catch (Exception e) {
            // Any failure above falls back to a direct connection without a proxy. The first
            // exception's message is logged only if this fallback also fails.
            try{
                urlConnection = (HttpURLConnection) connectionURL.openConnection();
                setSSLValidationConfig(urlConnection);
            }   catch (Exception ex){
                LOGGER.log(Level.SEVERE,"Exception in Creating URL Connections : {0}", e.getMessage());
            }
        }
        return urlConnection;
    }
    
    /**
     * Used by setSSLValidationConfig when validation is switched off; each call builds a new
     * one-element array.
     */
    public static TrustManager[] getADSTrustManager()
    {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }
            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {}
            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType){}
        }
            };
        return trustAllCerts;
    }
    
    public static HttpURLConnection openADSURLGetConnection(URL connectionURL) throws Exception 
    {
        HttpURLConnection urlConnection = openURLConnectionWithProxy(connectionURL);
        return getADSURLConnection(urlConnection, null, true);
    }
    
    /**
     * Neither a proxy nor the SSL validation setting is applied on this path.
     */
    public static HttpURLConnection openADSURLGetConnectionWithoutProxy(URL connectionURL) throws Exception 
    {
        HttpURLConnection urlConnection = (HttpURLConnection) connectionURL.openConnection();
        return getADSURLConnection(urlConnection, null, true);
    }
    public static HttpURLConnection openADSURLConnectionWithoutProxy(URL connectionURL) throws Exception 
    {
        HttpURLConnection urlConnection =(HttpURLConnection)connectionURL.openConnection();
        return getADSURLConnection(urlConnection, null);
    }

    public static HttpURLConnection openADSURLConnectionWithProxy(URL connectionURL, boolean ignoreRestAPICheck) throws Exception
    {
        HttpURLConnection urlConnection = null;
        // With ignoreRestAPICheck false, this behaves like openURLConnectionWithProxy.
        if(!ignoreRestAPICheck)
        {
            urlConnection = openURLConnectionWithProxy(connectionURL);
        }
        else
        {
            try
            {
                JSONObject proxySettings = ProxyHandler.getProxySettings();
                // On this path, any non-empty proxy settings turn on the proxy, without regard to
                // USE_IN_RESTAPI; null or empty settings connect directly.
                if(proxySettings != null && proxySettings.length() > 0)
                {
                    Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress((String) proxySettings.get("SERVER_NAME"),Integer.parseInt((String) proxySettings.get("PORT"))));
                    urlConnection = (HttpURLConnection) connectionURL.openConnection(proxy);
                    if(proxySettings.has("USER_NAME"))
                    {
                        String encodedUserPwd = java.util.Base64.getEncoder().encodeToString(((String) proxySettings.get("USER_NAME") + ":" + (String) proxySettings.get("PASSWORD")).getBytes("UTF-8"));
                        urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
                    }                    
                }
                else
                {
                    urlConnection = (HttpURLConnection) connectionURL.openConnection();
                }
                setSSLValidationConfig(urlConnection);
            }
            catch (Exception e)
            {
                try{
                    urlConnection = (HttpURLConnection) connectionURL.openConnection();
                    setSSLValidationConfig(urlConnection);
                }
                catch (Exception ex)
                {
                    LOGGER.log(Level.SEVERE,"Exception in Creating URL Connections : {0}", e.getMessage());
                }
            }
        }
        // Applies the default read timeout and leaves the method unset, whichever branch opened
        // the connection.
        return getADSURLConnection(urlConnection, null);
    }
    
    public static void setSSLValidationConfig(HttpURLConnection urlConnection) throws NoSuchAlgorithmException, KeyManagementException
    {
        // Certificate validation is skipped only when explicitly configured
        String isSSLValidationDisabled = ObjectFactory.getServiceProperty("restapi.disable_ssl_validation", "false");
        // Only HTTPS connections are changed. The property is read on every call and defaults to
        // "false", so without configuration nothing is replaced.
        if(urlConnection instanceof HttpsURLConnection && isSSLValidationDisabled != null && Boolean.parseBoolean(isSSLValidationDisabled))
        {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection)urlConnection;
            SSLContext sc = SSLContext.getInstance("SSL");
            HostnameVerifier hostVerifier = new HostnameVerifier () {
                @Override
                public boolean verify(final String urlHostName, final SSLSession session) {
                    return true;
                }
            };
                sc.init(null, ADSURLConnection.getADSTrustManager(), new SecureRandom());
            // Set on this connection only; the JVM-wide default factory is untouched.
            httpsURLConnection.setSSLSocketFactory(sc.getSocketFactory());
            httpsURLConnection.setHostnameVerifier(hostVerifier);
        }
    }

	/**
	 * Replaces the default factory for every HttpsURLConnection created afterward that does not
	 * set its own; setSSLValidationConfig can still override it per connection. A failure is
	 * logged at INFO and leaves the previous default in place.
	 */
	public static void trustAllCertificates()
	{
		try
		{
			// install a socket factory that validates certificate chains against the platform trust store
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception in trustAllCertificates " +  e.getMessage());
		}
	}
}
