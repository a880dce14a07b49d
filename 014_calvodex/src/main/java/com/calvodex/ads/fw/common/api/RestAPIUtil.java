/*
 * Sends one HTTP GET or POST request built from a Properties bag and returns the response body as
 * a single string. The method is chosen from the "method" key, and request headers come from a
 * nested Properties stored under "header". The body comes from "rawPayLoad", and every other key
 * becomes a key=value parameter. Failures to connect, time out or complete the SSL handshake are
 * rethrown as plain Exceptions whose message is an error code from RestAPIErrorHandlerImpl.
 */
package com.calvodex.ads.fw.common.api;

import com.calvodex.ads.fw.common.ssl.ADSURLConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

public class RestAPIUtil {
	private static Logger out = Logger.getLogger("ADSLogger");

	/*<Parameters>*/
	public static final String PARAM_METHOD = "method";
	public static final String PARAM_HEADER = "header";
	public static final String PARAM_RAW_PAY_LOAD = "rawPayLoad";
	public static final String PARAM_GET = "get";
	/*</Parameters>*/


	public static String  getConnectionResult(String urlForConn, Properties params,Boolean isParamEncoded,Boolean ignoreProxy) throws Exception {
		/*<Connection Initialization>*/
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		// Any method value other than "get", in any case, counts as POST, and a missing "method"
		// key defaults to GET.
		boolean isPost = (params.getProperty(PARAM_METHOD,PARAM_GET).equalsIgnoreCase(PARAM_GET) ? false : true);
		try {
			/*</Connection Initialization>*/			
			HttpURLConnection conn = null;
			StringBuilder paramsStr = new StringBuilder();
			String postData = "";
			Properties requestHeaders = new Properties();
			/*<Parsing URL parameter and header from properties >*/
			boolean isFirstParam = true;

			Enumeration e = params.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();

				// With the leading (?i) and matches(), this skips keys that are exactly "url" or
				// "method" in any case, or empty.
				if (key.matches("(?i)|url|method")) {
					continue;
				}
				if (key.equalsIgnoreCase(PARAM_HEADER)) {
					// The header entry must hold a Properties object rather than a string, or this
					// cast throws.
					requestHeaders = (Properties) params.get(key);
					continue;
				} 
				if (key.equalsIgnoreCase(PARAM_RAW_PAY_LOAD)) {
					postData = (String) params.get(key);
					continue;
				}
				/*</Parsing URL parameter and header from properties >*/

				if (isFirstParam) {
					// Values are concatenated as they are, with no encoding, and their order
					// follows the Hashtable's iteration order, not insertion order.
					paramsStr.append(key + "=" + params.get(key));
					isFirstParam = false;
				} else {
					paramsStr.append("&" + key + "=" + params.get(key));
				}
			}
			/*<Creating URL connection object if Post method is used >*/
			if (isPost) {
				out.log(Level.INFO,"Calling Post Method");
				try {
					if(ignoreProxy){
						conn = ADSURLConnection.openADSURLConnectionWithoutProxy(new URL(urlForConn));
					}else{
						/*<Getting Connection>*/
						conn = ADSURLConnection.openADSURLConnection(urlForConn);
						/*</Getting Connection>*/
					}
				} catch (Exception e1) {
					// Every failure to open the connection is reported only as the
					// SERVICE_UNAVILABLE code, and the original cause is dropped.
					throw new Exception(RestAPIErrorHandlerImpl.SERVICE_UNAVILABLE);
				}

			} else {
				/*</Creating URL connection object if Post method is used >*/
				/*<Creating URL connection object if Get method is used >*/
				out.log(Level.INFO,"Calling Get Method");
				URL url ;
				if (isParamEncoded) {
					// Encoded parameters are appended verbatim, and a "?" is added even when there
					// are no parameters.
					urlForConn += "?" + paramsStr.toString();
					url = new URL(urlForConn);
				} else {
					URI uri = new URI(urlForConn.substring(0, urlForConn.indexOf(':')), urlForConn.substring(urlForConn.indexOf(':') + 1, urlForConn.length())+"?"+paramsStr.toString(),null );
					url = uri.toURL();
				}
				try {
					if(ignoreProxy){
						conn = ADSURLConnection.openADSURLGetConnectionWithoutProxy(url);
					}else{
						conn = ADSURLConnection.openADSURLGetConnection(url);
					}
				} catch (Exception e1) {
					throw new Exception(RestAPIErrorHandlerImpl.SERVICE_UNAVILABLE);
				}
			}
			/*</Creating URL connection object if Get method is used >*/
			/*<Setting header to the connection object >*/
			Enumeration e1 = requestHeaders.keys();
			while (e1.hasMoreElements()) {
				String key = (String) e1.nextElement();
				conn.setRequestProperty(key, requestHeaders.getProperty(key));
			}

			/*</Setting header to the connection object >*/
			/*<Adding Post Parameters >*/
			if (isPost) {
				// For POST, the parameters go in the body and not the URL, and a non-empty raw
				// payload replaces them.
				wr = new OutputStreamWriter(conn.getOutputStream());			
				/*<Adding Post data(raw/URL parameters) >*/
				if (!"".equals(postData)) {
					wr.write(postData);
				} else {
					wr.write(paramsStr.toString());
				}
				wr.flush();
				/*</Adding Post data(raw/URL parameters) >*/
			}
			/*</Adding Post Parameters>*/

			/*<Sending Request and handling the response>*/

			int responseCode = conn.getResponseCode();
			out.log(Level.INFO, "The Response Code  after Submittings the URL : " + responseCode);
			InputStream isr;
			// Non-2xx responses are still read and returned from the error stream, so callers must
			// check the body themselves.
			if (responseCode >= 200 && responseCode <300) {
				isr = conn.getInputStream();
			} else {
				isr = conn.getErrorStream();
			}
			rd = new BufferedReader(new InputStreamReader(isr));
			String line;
			StringBuilder result = new StringBuilder("");
			// readLine drops line terminators, so multi-line responses come back joined with no
			// separators.
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			String response = result.toString();
			out.log(Level.INFO, "The Response after Submittings the URL : " + response);
			/*</Sending Request and handling the response>*/
			return response;
		} catch (SSLHandshakeException ex) {
			out.log(Level.FINE, "SSLHandshakeException occurred" ,ex);
			throw new Exception(RestAPIErrorHandlerImpl.SSL_HANDSHAKE_EXCEPTION);
		} catch (SocketTimeoutException ex) {
			out.log(Level.FINE, "Exception occurred due to time out" ,ex);
			throw new Exception(RestAPIErrorHandlerImpl.CONNECTION_TIMED_OUT);
		} catch (IOException ex) {
			out.log(Level.SEVERE, "IOException occured" ,ex);
			throw ex;
		} catch (Exception e) {
			out.log(Level.FINE, "Exception occurred" ,e);
			throw e;
		} finally {
			// Close failures are only logged, so they never hide the response or the original
			// exception.
			if(wr != null) {
				try {
					wr.close();
				}
				catch(Exception e) {
					out.log(Level.FINE, "Exception occurred while closing OutputStreamWriter" ,e);						
				}
			}
			if(rd != null ) {
				try {
					rd.close();
				}
				catch(Exception e) {
					out.log(Level.FINE, "Exception occurred while closing OutputStreamWriter" ,e);						
				}
			}
		}
	}

}
