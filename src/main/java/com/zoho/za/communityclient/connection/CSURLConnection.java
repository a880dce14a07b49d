/*
 * HTTP plumbing for calls to the community server. Connections go through an HTTP proxy when
 * ProxyHandler returns settings, otherwise direct. openCSURLConnection adds fixed timeouts and
 * "Connection: close", and setCommunityRequestHeader adds client version headers only for URLs
 * under the community API base. The getConnectionResult overloads send a plain request, a
 * multipart upload with at most one file, or a JSON call, and return the response text. In each of
 * them a ConnectException becomes a fixed JSON error string, while other failures propagate to the
 * caller.
 */
package com.zoho.za.communityclient.connection;

import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeUtility;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSURLConnection
{

	private static Logger logger = Logger.getLogger("CSSLogger");
	/**
	 * Values for the verifySSLSocket argument of getURLConnection. Only OVERRIDE swaps in the
	 * socket factory from CSTrustStoreUtil.
	 */
	public static final int DEFAULT = 0;
	public static final int OVERRIDE = 1;
	
	   /**
	    * This method is used to create TrustManager array to trust all the certificates.
	    */
	   public static TrustManager[] getADSTrustManager()
	   {
		   TrustManager[] trustAllCerts = new TrustManager[]{
		         new CSURLConnectionClosure()
		      };
	      return trustAllCerts;
	   }

	   /**
	    * Replaces the default socket factory and hostname verifier for every HttpsURLConnection
	    * created afterwards in this JVM. A failure is only logged.
	    */
	   public static void trustAllCertificates()
	   {
		   try
		   {
			   SSLContext sc = SSLContext.getInstance("SSL");
			   sc.init(null, getADSTrustManager(), new SecureRandom());
			   HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			   HostnameVerifier hostVerifier = new CSURLConnectionClosure2();
			   HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier);		
		   }
		   catch(Exception e)
		   {
			   logger.log(Level.INFO,"Exception in trustAllCertificates "+e.getMessage());
		   }
	   }
		/**
		 * Opens a direct connection with no proxy lookup. Its read timeout is 60 s, against 90 s
		 * in openCSURLConnection.
		 */
		public static URLConnection openURLConnection(String url) throws Exception 
		{
	        URL connectionURL;
			connectionURL = new URL(url);
	        return getURLConnection(connectionURL,DEFAULT);
		}

		/**
		 * Empty proxy settings mean a direct connection. Any exception while building the proxy
		 * connection, such as a non-numeric PORT or a missing key, triggers one direct retry. If
		 * that retry also fails, the method logs the first exception's message and returns null.
		 */
		public static HttpURLConnection openURLConnectionWithProxy(URL connectionURL)	{
			HttpURLConnection urlConnection = null;
	        try 
	        {
				JSONObject proxySettings = ProxyHandler.getProxySettings();
				if(proxySettings.length() !=0)
				{
					Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress((String)proxySettings.get("SERVER_NAME"),Integer.parseInt ((String)proxySettings.get("PORT"))));
					urlConnection = (HttpURLConnection) connectionURL.openConnection(proxy);
					if(proxySettings.has("USER_NAME")){
						String encodedUserPwd = MimeUtility.encodeText((String)proxySettings.get("USER_NAME")+":"+(String)proxySettings.get("PASSWORD"));
					   urlConnection.setRequestProperty("Proxy-Authorization", "Basic " +encodedUserPwd);
					}
					
				}
				else
				{
					urlConnection = (HttpURLConnection) connectionURL.openConnection();
				}
			}
	        catch (Exception e) 
	        {
	        	try
	        	{
	        		urlConnection = (HttpURLConnection) connectionURL.openConnection();
	        	}
	        	catch(Exception ex)
	        	{
		        	logger.log(Level.INFO,    "Exception in Creating URL Connections "+e.getMessage());
	        	}
			} 
	        return urlConnection;
		}

		/**
		 * Allows the connection at most 10 s to connect and 90 s between reads. Output and input
		 * are enabled and caches are off, so each caller must still set the method and any headers
		 * before connecting.
		 */
		public static HttpURLConnection openCSURLConnection(String url) throws Exception 
		{
	        URL connectionURL;
			connectionURL = new URL(url);
	        HttpURLConnection urlConnection = openURLConnectionWithProxy(connectionURL);
	           
	        urlConnection.setDoOutput(true);
	        urlConnection.setDoInput(true);
	        urlConnection.setUseCaches(false);
	        urlConnection.setReadTimeout(90000);
	        urlConnection.setConnectTimeout(10000);
	        urlConnection.setRequestProperty("Connection", "close");
	        return urlConnection;
		}
		   	
		/**
		 * Adds no timeouts or community headers, so the JDK defaults apply.
		 */
		public static HttpURLConnection openCSURLGetConnection(URL connectionURL) throws Exception 
		{
	        HttpURLConnection urlConnection = openURLConnectionWithProxy(connectionURL);
	        urlConnection.setRequestMethod("GET");
	        return urlConnection;
		}
		   	
	       
	   private static URLConnection getURLConnection(URL url,int verifySSLSocket) throws Exception{

	        URLConnection urlConnection = url.openConnection();

	        urlConnection.setDoOutput(true);
	        urlConnection.setDoInput(true);
	        urlConnection.setUseCaches(false);
	        urlConnection.setReadTimeout(60000);
	        urlConnection.setConnectTimeout(10000);
	        urlConnection.setRequestProperty("Connection", "close");
	        
	        // Every HTTPS connection gets CSHostVerifier. The custom socket factory is applied
	        // only when OVERRIDE is passed.
	        if(url.getProtocol().equalsIgnoreCase("HTTPS"))
	        {
	        	((HttpsURLConnection) urlConnection).setHostnameVerifier(new CSHostVerifier());
	        	if(verifySSLSocket == OVERRIDE)
	        	{
	        		((HttpsURLConnection) urlConnection).setSSLSocketFactory(CSTrustStoreUtil.getADSSSLSocketFactory());
	        	}
	        }
	        
	        return urlConnection;
	   }
	public static String getConnectionResult(String url) throws Exception 
		{
			return getConnectionResult(url, "GET",false);
		}
		public static String getConnectionResult(String url, String requestType) throws Exception 
		{
			return getConnectionResult(url, requestType, false);
		}

		public static String getConnectionResult(String url,Boolean addNewLine) throws Exception 
		{
			return getConnectionResult(url, "GET", addNewLine);
		}
		
		/**
		 * The input stream is opened before the status is read. HttpURLConnection therefore throws
		 * an IOException there for 4xx or 5xx, and only other non-200 codes such as 204 reach the
		 * explicit throw below.
		 */
		public static String getConnectionResult(String url, String requestType,Boolean addNewLine) throws Exception 
		{
			String result = "";
			BufferedReader reader = null;
			try 
			{
				HttpURLConnection conn=CSURLConnection.openCSURLConnection(url);
				CSURLConnection.setCommunityRequestHeader(conn);
				conn.setRequestMethod(requestType);
				reader= new BufferedReader(new InputStreamReader(conn.getInputStream(),StandardCharsets.UTF_8));
				int code=conn.getResponseCode();
				if(code==HttpURLConnection.HTTP_OK) {
					String line;
					while ((line=reader.readLine()) != null) 
					{
						result=result+line;
						// With addNewLine the line breaks are kept. For example, a body "a\nb"
						// yields "a\nb\n", and "ab" without it.
						if(addNewLine){
							result=result+"\n";
						}
					}
				}
				else {
					throw new Exception();
				}
			} 
			catch (ConnectException ex) 
			{
				result = "{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}";
			}
			catch (Exception ex) 
			{
				throw ex;
			}
			finally 
			{
				if (reader != null) 
				{
					try {
						reader.close();
					} catch (Exception ex) {
							logger.log(Level.INFO,    "Exception in getConnectionResult: close reader");
					}
				}
			}
			return result;
		}
		
		/**
		 * Sends one multipart/form-data POST. The "params" part is always written. A
		 * "ticket-attachment" part follows only when the first element of filesObject has a
		 * non-empty FILE_NAME and a non-null FILE; any further elements are ignored.
		 */
		public static String getConnectionResult(String url,String params,JSONArray filesObject) throws Exception 
		{
			String result = "";
			BufferedReader reader = null;String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from the current time.
			String CRLF = "\r\n"; // Line separator required by multipart/form-data.
			String charset = StandardCharsets.UTF_8.name();
			try 
			{
				JSONObject fileObject = filesObject.optJSONObject(0);
				File attachment = null;
				String filename = null;
				if(fileObject!=null){
					attachment = (File) fileObject.opt("FILE");
					filename = fileObject.optString("FILE_NAME");
				}
				HttpURLConnection conn = openCSURLConnection(url);
				CSURLConnection.setCommunityRequestHeader(conn);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				OutputStream output = conn.getOutputStream();
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
				writer.append("--" + boundary).append(CRLF);
				writer.append("Content-Disposition: form-data; name=\"" + "params" + "\"").append(CRLF);
				writer.append("Content-Type: text/plain; charset=" + charset).append(CRLF);
				// Each part is a boundary line, its headers, a blank line, then the content and
				// CRLF. Flushing here pushes the text out before the raw file bytes.
				writer.append(CRLF).append(params).append(CRLF).flush();
				if(!StringUtil.isNullorEmpty(filename) && attachment != null)
				{
					writer.append("--" + boundary).append(CRLF);
					writer.append("Content-Disposition: form-data; name=\"" + "ticket-attachment" + "\"; filename=\"" + filename + "\"").append(CRLF);
					writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(filename)).append(CRLF);
					writer.append(CRLF).flush();
					// File bytes are copied straight to the underlying stream and bypass the
					// writer. The flushes before and after keep the bytes in order with the
					// surrounding text.
					Files.copy(attachment.toPath(), output);
					output.flush();
					writer.append(CRLF).flush();
				}
				
				// The closing delimiter is the boundary with a trailing "--", which ends the
				// multipart body.
				writer.append("--" + boundary + "--").append(CRLF).flush();
          		reader= new BufferedReader(new InputStreamReader(conn.getInputStream(),charset));
				int code=conn.getResponseCode();
				if(code==HttpURLConnection.HTTP_OK)
				{
					String line;
					while ((line=reader.readLine()) != null) {
						result=result+line;
					}
				}
				else
				{
					throw new Exception();
				}
			} 
			catch (ConnectException ex) 
			{
				result = "{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}";
			}
			finally 
			{
				if (reader != null) 
				{
					reader.close();
				}
			}
			return result;
		}
		
		/**
		 * Sends params twice, encrypted in the "?params=" query and as the plain JSON body. The
		 * reply is decoded with the platform default charset.
		 */
		public static String getConnectionResult(String baseUrl, String method, JSONObject params) throws Exception {
			StringBuilder result = new StringBuilder();
			BufferedReader reader = null;
			try {
				String url = baseUrl+"?params="+EncryptionUtil.getEncryptedString(params.toString());
				HttpURLConnection connection = openCSURLConnection(url);
				connection.setRequestMethod(method);
				connection.setRequestProperty("Content-Type", "application/json; utf-8");
				connection.setRequestProperty("Accept", "application/json");
				CSURLConnection.setCommunityRequestHeader(connection);
				
				try(OutputStream os = connection.getOutputStream()) {
				    byte[] input = params.toString().getBytes(StandardCharsets.UTF_8);
				    os.write(input, 0, input.length);			
				}
				
				int responseCode = connection.getResponseCode();
				// A status other than 200 or 204 is read from the error stream. A 404, for
				// example, returns its error body as text instead of throwing.
				InputStream conStream = (responseCode==HttpURLConnection.HTTP_OK || responseCode==HttpURLConnection.HTTP_NO_CONTENT) ? connection.getInputStream() : connection.getErrorStream();
				reader = new BufferedReader(new InputStreamReader(conStream));
				
				String output;
				while ((output = reader.readLine()) != null) {
					result.append(output);
				}
				logger.log(Level.INFO, "Response received for url :: " + baseUrl);

			}
			catch (ConnectException ex) {
				result = new StringBuilder("{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}");
			}catch (Exception ex) {
				throw ex;
			}
			finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
							logger.log(Level.INFO,    "Exception in getConnectionResult: close reader");
					}
				}
			}
			return result.toString();
		}
		
		/**
		 * Posts an empty JSON object, so the encrypted query and the body both carry "{}".
		 */
		public static String postConnectionResult(String url) throws Exception
		{
			return postConnectionResult(url,new JSONObject());
		}
		
		public static String postConnectionResult(String baseUrl,JSONObject params) throws Exception
		{
			return getConnectionResult(baseUrl, "POST" , params);
		}
		
		/**
		 * A plain prefix match on the full URL string, query included.
		 */
		private static boolean isCommunityAPIURL(String url)
		{
			return url.startsWith(CommunityUtil.getCommunityAPIUrl());
		}
		
		/**
		 * Must run before the connection is opened, because request properties cannot be set
		 * afterwards. Every getConnectionResult overload calls it before writing or reading.
		 */
		public static void setCommunityRequestHeader(HttpURLConnection connection)
		{
			if(isCommunityAPIURL(connection.getURL().toString())) 
			{
				connection.setRequestProperty("community-version-number", "4.1.02");
				connection.setRequestProperty("community-build-number", "4102");
				connection.setRequestProperty("client-product-name", ProductClientUtil.getProductName());
			}
		}
		
		/**
		 * Returns a proxied GET connection with the community headers that has not been connected
		 * yet. The caller reads it and closes its streams.
		 */
		public static HttpURLConnection getURLConnection(String url) throws Exception
		{
			HttpURLConnection conn = openCSURLConnection(url);
			CSURLConnection.setCommunityRequestHeader(conn);
			conn.setRequestMethod("GET");
			return conn;
		}

}
