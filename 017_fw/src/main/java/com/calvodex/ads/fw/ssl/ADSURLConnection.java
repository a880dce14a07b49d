/*
 * Builds URLConnection objects that share the same settings: output and input enabled, caching
 * off, a 60-second read timeout, a 10-second connect timeout and a Connection: close header.
 * openURLConnection goes through getURLConnection, which for HTTPS also attaches a HostVerifier
 * and, for the OVERRIDE type, a socket factory from TrustStoreUtil. openADSURLConnection reads the
 * proxy settings from ProxyHandler instead, and when they are flagged for REST use it routes the
 * connection through an HTTP proxy with optional Basic credentials. trustAllCertificates replaces
 * the process-wide default SSL socket factory and hostname verifier of HttpsURLConnection, so it
 * applies to later HTTPS connections that set neither themselves.
 */
package com.calvodex.ads.fw.ssl;

import com.calvodex.ads.fw.proxy.ProxyHandler;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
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

public class ADSURLConnection
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Connection types for getURLConnection. Only OVERRIDE changes behaviour, by installing the
	 * TrustStoreUtil socket factory; DEFAULT, which openURLConnection uses, keeps the connection's
	 * own default factory.
	 */
	public static final int DEFAULT = 0;	// No I18N
	public static final int OVERRIDE = 1;	// No I18N
	public ADSURLConnection()
	{
		
	}
	
	/**
	 * Returns trust managers that accept any certificate chain.
	 */
	public static  TrustManager[] getADSTrustManager()
	{
		TrustManager[] trustAllCerts = new TrustManager[] { 
				new X509TrustManager() 
				{
					public X509Certificate[] getAcceptedIssuers() { 
								return null; 
							} 
					public void checkClientTrusted(X509Certificate[] certs, String authType) {
					}
					public void checkServerTrusted(X509Certificate[] certs, String authType) {
					} 
				} 
		};
		
		return trustAllCerts;
	}
	
	public static void trustAllCertificates() 
	{
		try
		{
			// Create a trust manager that does not validate certificate chains
			SSLContext sc = SSLContext.getInstance("SSL");			
			// The context must be initialised before its socket factory is taken. If getInstance
			// or init throws, the catch below only logs, and the previous defaults stay in place.
			sc.init(null, getADSTrustManager(), new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HostnameVerifier hostVerifier = new HostnameVerifier() 
			{
			    public boolean verify(String urlHostName, SSLSession session) 
			    {
			        return true;
			    }
			};
			HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in trustAllCertificates " + e.getMessage());
		}
	}
	
	/**
	 * Creates URL Connection Object for given URL.
	 *
	 * @param url- URL to connect in String.
	 *
	 * @return URLConnection Object
	 *
	 * @exception MalformedURLException If the provided String is not a valid URI URL.
	 *
	 * @exception IOException On I/O Exception.
	 */
	public static URLConnection openURLConnection(String url) throws Exception
	{
		// new URL throws MalformedURLException for a bad string, and nothing here catches it, so
		// it reaches the caller.
		URL connectionURL = new URL(url);
		return getURLConnection(connectionURL, DEFAULT);
	}
	
	public static URLConnection openADSURLConnection(String url) throws Exception
	{
		URL connectionURL = new URL(url);
		URLConnection urlConnection=null;
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		
		// The proxy is used only when USE_IN_RESTAPI is present and true; otherwise the outer else
		// opens a direct connection.
		if(proxySettings.has("USE_IN_RESTAPI") && proxySettings.getBoolean("USE_IN_RESTAPI"))//No I18N
		{
			if(proxySettings!=null && proxySettings.length()>0)
			{
				// SERVER_NAME and PORT are read as Strings, so PORT must be stored as a numeric
				// string such as "8080". A non-numeric value makes parseInt throw
				// NumberFormatException out of this method.
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String)proxySettings.get("SERVER_NAME"), Integer.parseInt((String)proxySettings.get("PORT"))));		// No I18N
				urlConnection = connectionURL.openConnection(proxy);
				
				if(proxySettings.has("USER_NAME"))	// No I18N
				{
					// The credentials are USER_NAME and PASSWORD joined by a colon, then UTF-8
					// encoded and Base64 encoded. For example, user "a" and password "b" give
					// "a:b" and the header value "Basic YTpi".
					String encodedUserPwd = Base64.getEncoder().encodeToString(((String)proxySettings.get("USER_NAME")+":"+(String)proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));		// No I18N
					urlConnection.setRequestProperty("Proxy-Authorization", "Basic "+encodedUserPwd);	// No I18N
				}
			}
			else
			{
				urlConnection = connectionURL.openConnection();
			}
		}
		else
		{
			urlConnection = connectionURL.openConnection();
		}
		
		// These are the same settings that getURLConnection applies, set after the proxy choice,
		// so both paths give connections with the same timeouts and headers.
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setReadTimeout(60000);
		urlConnection.setConnectTimeout(10000);
		urlConnection.setRequestProperty("Connection", "close");	// No I18N
		return urlConnection; 
	}

	private static URLConnection getURLConnection(URL url, int type) throws Exception
	{
		URLConnection urlConnection = url.openConnection();
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setReadTimeout(60000);
		urlConnection.setConnectTimeout(10000);
		urlConnection.setRequestProperty("Connection", "close");	// No I18N
		// The cast to HttpsURLConnection depends on this protocol check. The HostVerifier replaces
		// the default verifier for this connection only.
		if(url.getProtocol().equalsIgnoreCase("HTTPS"))
		{
			((HttpsURLConnection)urlConnection).setHostnameVerifier(new HostVerifier());
			if(type == OVERRIDE)
			{
				((HttpsURLConnection)urlConnection).setSSLSocketFactory(TrustStoreUtil.getADSSSLSocketFactory());
			}
		}
		return urlConnection; 
	}
}
