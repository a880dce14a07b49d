/*
 * Opens HTTP(S) connections for REST calls and routes them through an HTTP proxy when the
 * ProxyHandler settings enable it. It then applies shared defaults: input and output on, no
 * caching, a bounded read timeout, a 10 second connect timeout and a Connection: close header. The
 * open methods pass the result of openURLConnectionWithProxy to one of the getADSURLConnection
 * overloads, which differ only in how they set the request method. Every call to
 * openURLConnectionWithProxy replaces the JVM-wide default HTTPS socket factory, and the
 * WithoutProxy methods then use that same process-wide factory.
 */
package com.calvodex.ads.fw.common.ssl;

import com.calvodex.ads.fw.common.proxy.ProxyHandler;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

public class ADSURLConnection
{

	private static Logger logger = Logger.getLogger("ADSLogger");

	public static HttpURLConnection openADSURLConnection(String url) throws Exception
	{
		return openADSURLConnection(url, null);
	}

	public static HttpURLConnection openADSURLConnection(String url, Integer readTimeOutToSet) throws Exception
	{
		HttpURLConnection urlConnection = openURLConnectionWithProxy(new URL(url));
		return getADSURLConnection(urlConnection, readTimeOutToSet);
	}
	
	public static HttpURLConnection openADSURLConnection(String url, Integer readTimeOutToSet, String method) throws Exception
	{
		HttpURLConnection urlConnection = openURLConnectionWithProxy(new URL(url));
		return getADSURLConnection(urlConnection, readTimeOutToSet, method);
	}

	/**
	 * Configures the given connection in place and returns it, leaving the request method
	 * unchanged; for example, a timeout of 120000 is kept, while 4000000 or 0 becomes 75000.
	 */
	public static HttpURLConnection getADSURLConnection(HttpURLConnection urlConnection, Integer readTimeOutToSet) throws Exception
	{
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches(false);
		// accept a requested read timeout of up to one hour, otherwise fall back to 75 seconds
		int readTimeOut = (readTimeOutToSet != null && readTimeOutToSet > 0 && readTimeOutToSet <= (60*60*1000)) ?
			readTimeOutToSet : 75000;
		urlConnection.setReadTimeout(readTimeOut);
		urlConnection.setConnectTimeout(10000);
		urlConnection.setRequestProperty("Connection", "close");

		return urlConnection;
	}
	
	/**
	 * With isGet false, the method is left as it was, so this behaves like the two-argument
	 * overload.
	 */
	public static HttpURLConnection getADSURLConnection(HttpURLConnection urlConnection, Integer readTimeOutToSet, boolean isGet) throws Exception
	{
		urlConnection = getADSURLConnection(urlConnection,readTimeOutToSet);
		if(isGet)
		{
			urlConnection.setRequestMethod("GET");
		}
		return urlConnection;
	}

	/**
	 * setRequestMethod throws ProtocolException for a method name HttpURLConnection does not
	 * accept.
	 */
	public static HttpURLConnection getADSURLConnection(HttpURLConnection urlConnection, Integer readTimeOutToSet, String method) throws Exception
	{
		urlConnection = getADSURLConnection(urlConnection,readTimeOutToSet);
		urlConnection.setRequestMethod(method);
		return urlConnection;
	}

	/**
	 * The proxy is used only when USE_IN_RESTAPI exists and is true, and SERVER_NAME and PORT must
	 * be strings. Any exception, such as a missing key, a non-string value or an unparsable port,
	 * falls back to a direct connection. If that also throws, the error is logged and null is
	 * returned.
	 */
	public static HttpURLConnection openURLConnectionWithProxy(URL connectionURL)
	{
		HttpURLConnection urlConnection = null;
		try {
			// This runs before the proxy decision, so the socket factory is reinstalled on every
			// call, whether proxied or not.
			trustAllCertificates();
			JSONObject proxySettings = ProxyHandler.getProxySettings();
			if(proxySettings.has("USE_IN_RESTAPI") && proxySettings.getBoolean("USE_IN_RESTAPI")) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP,
						new InetSocketAddress((String) proxySettings.get("SERVER_NAME"), Integer.parseInt((String) proxySettings.get("PORT"))));
				urlConnection = (HttpURLConnection) connectionURL.openConnection(proxy);
				// The Basic credential is Base64 of "USER_NAME:PASSWORD" in UTF-8, and a missing
				// PASSWORD throws into the direct-connection fallback.
				if(proxySettings.has("USER_NAME")) {
					String encodedUserPwd = Base64.getEncoder().encodeToString(((String) proxySettings.get("USER_NAME") + ":" + (String) proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
					urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
				}
			} else {
				urlConnection = (HttpURLConnection) connectionURL.openConnection();
			}
		} catch (Exception e) {
			try {
				urlConnection = (HttpURLConnection) connectionURL.openConnection();
			} 
			catch(Exception ex)
			{
				logger.log(Level.INFO, "Exception in Creating URL Connections " +  e.getMessage());
			}
		}

		return urlConnection;
	}

	/**
	 * On failure, the error is only logged and the previously installed default factory stays in
	 * effect.
	 */
	public static void trustAllCertificates()
	{
		try
		{
			// install a socket factory that validates certificate chains against the platform trust store
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, getADSTrustManager(), new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception in trustAllCertificates " +  e.getMessage());
		}
	}

	/**
	 * A null KeyStore makes the factory use the JVM default trust store. A null return on failure
	 * is accepted by SSLContext.init, which then uses its default trust managers.
	 */
	public static TrustManager[] getADSTrustManager()
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			return tmf.getTrustManagers();
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception in getADSTrustManager " +  e.getMessage());
		}
		return null;
	}

	public static HttpURLConnection openADSURLGetConnection(URL connectionURL) throws Exception
	{
		HttpURLConnection urlConnection = openURLConnectionWithProxy(connectionURL);
		return getADSURLConnection(urlConnection, null, true);
	}
	
	/**
	 * No proxy is applied and no new socket factory is installed, so HTTPS uses whichever default
	 * factory is already set.
	 */
	public static HttpURLConnection openADSURLGetConnectionWithoutProxy(URL connectionURL) throws Exception
	{
		HttpURLConnection urlConnection = (HttpURLConnection) connectionURL.openConnection();
		return getADSURLConnection(urlConnection, null, true);
	}

	public static HttpURLConnection openADSURLConnectionWithoutProxy(URL connectionURL) throws Exception
	{
		HttpURLConnection urlConnection = (HttpURLConnection) connectionURL.openConnection();
		return getADSURLConnection(urlConnection, null);
	}
}
