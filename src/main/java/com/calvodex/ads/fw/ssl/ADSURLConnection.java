package com.calvodex.ads.fw.ssl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;

public class ADSURLConnection {
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public static final int DEFAULT = 0;
	/**
	 * Values of type for getURLConnection. OVERRIDE installs the product's SSL socket factory.
	 */
	public static final int OVERRIDE = 1;
	
	/**
	 * Return ADS trust manager.
	 *
	 * @return TrustManager
	 */
	public static TrustManager[] getADSTrustManager() {
		return com.calvodex.ads.fw.common.ssl.ADSURLConnection.getADSTrustManager();
	}
	
	/**
	 * Installs the default socket factory, which validates certificate chains.
	 */
	public static void trustAllCertificates() {
		com.calvodex.ads.fw.common.ssl.ADSURLConnection.trustAllCertificates();
	}
	
	/**
	 * This method is used to get URLConnection
	 *
	 * @param url {@link String}
	 * @return URLConnection
	 * @throws Exception
	 */
    public static URLConnection openURLConnection(String url) throws Exception {
    	URL connectionURL = new URL(url);
    	// 0 is DEFAULT, so the connection keeps its default socket factory, while the HostVerifier
    	// is still set.
    	return getURLConnection(connectionURL, 0);
    }
	
	/**
	 * This method is used to get HttpURLConnection.
	 *
	 * @param connectionURL {@link URL}
	 * @return HttpURLConnection
	 */
	public static HttpURLConnection openURLConnectionWithProxy(URL connectionURL) {
		return com.calvodex.ads.fw.common.ssl.ADSURLConnection.openURLConnectionWithProxy(connectionURL);
	}
	
	/**
	 * Return URL connection.
	 *
	 * @param url {@link String}
	 * @return HttpURLConnection
	 * @throws Exception
	 */
	public static HttpURLConnection openADSURLConnection(String url) throws Exception {
		return com.calvodex.ads.fw.common.ssl.ADSURLConnection.openADSURLConnection(url);
	}
	
	/**
	 * Return URL connection.
	 *
	 * @param url {@link String}
	 * @param readTimeOutToSet {@link Integer}
	 * @return HttpURLConnection
	 * @throws Exception
	 */
	public static HttpURLConnection openADSURLConnection(String url, Integer readTimeOutToSet)  throws Exception  {
		return com.calvodex.ads.fw.common.ssl.ADSURLConnection.openADSURLConnection(url, readTimeOutToSet);
	}

	/**
	 * Return GET URL connection.
	 *
	 * @param connectionURL {@link URL}
	 * @return HttpURLConnection
	 * @throws Exception
	 */
	public static HttpURLConnection openADSURLGetConnection(URL connectionURL)  throws Exception {
		return com.calvodex.ads.fw.common.ssl.ADSURLConnection.openADSURLGetConnection(connectionURL);
	}
	
	private static URLConnection getURLConnection(URL url,int type) throws Exception {
		URLConnection urlConnection = url.openConnection();
		
		// For HTTP, writing to the output stream turns the request into a POST.
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches(false);
		// 75-second read limit and 10-second connect limit.
		urlConnection.setReadTimeout(75000);
		urlConnection.setConnectTimeout(10000);
		// Asks the server to close the connection after this request instead of keeping it for
		// reuse.
		urlConnection.setRequestProperty("Connection", "close");
		
		if(url.getProtocol().equalsIgnoreCase("HTTPS")) {
			((HttpsURLConnection)urlConnection).setHostnameVerifier(new HostVerifier());
			if(type == OVERRIDE)
				((HttpsURLConnection)urlConnection).setSSLSocketFactory(TrustStoreUtil.getADSSSLSocketFactory());
		}
		return urlConnection;
	}
}
