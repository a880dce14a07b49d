/*
 * Sends generic HTTP GET or POST requests described by a Properties bag and returns the reply
 * text. It also reads two persistence tables into a JSON map from API URL path to handler class,
 * method call and allowed HTTP methods. getConnectionResult splits the bag into headers, raw body
 * and ordinary parameters, and opens the connection through ADSURLConnection. It then writes the
 * body for POST and reads the reply for success and error statuses alike. Callers receive failures
 * as exceptions whose message is a numeric code string. getServletAPIClass uses RestAPI.HTTPMethod
 * to turn stored method numbers into names.
 */
package com.calvodex.ads.fw.common.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

/**
 * Util Used for Common Rest API Calling
 *
 */
public class RestAPIUtil {

	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Keys recognised in the params bag of getConnectionResult; PARAM_GET is also the default
	 * value of the method key.
	 */
	public static final String PARAM_METHOD = "method";
	public static final String PARAM_HEADER = "header";
	public static final String PARAM_RAW_PAY_LOAD = "rawPayLoad";
	public static final String PARAM_GET = "get";
	
	/**
	 * @param urlForConn the String urlForConn
	 * @param params     the Properties params
	 * @return The response
	 * @throws Exception
	 */
	public static String getConnectionResult(String urlForConn, Properties params, Boolean isParamEncoded, Boolean ignoreProxy) throws Exception
	{
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		// Any method value other than "get", compared ignoring case, selects the POST path, so
		// "PUT" and "post" are both sent as POST; an absent method key means GET.
		boolean isPost = !params.getProperty(PARAM_METHOD, PARAM_GET).equalsIgnoreCase(PARAM_GET);

		try {
			HttpURLConnection conn = null;
			StringBuilder paramsStr = new StringBuilder();
			String postData = "";
			Properties requestHeaders = new Properties();
			boolean isFirstParam = true;
			// Properties is a Hashtable, so keys come out in no defined order, and parameter order
			// in the query or body can differ between calls.
			for (Enumeration e = params.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				if (key.equalsIgnoreCase(PARAM_HEADER)) {
					// The header value must itself be a Properties object, and the raw payload a
					// String, or the cast throws ClassCastException.
					requestHeaders = (Properties) params.get(key);
				} else if (key.equalsIgnoreCase(PARAM_RAW_PAY_LOAD)) {
					postData = (String) params.get(key);
				} else if (key.matches("(?i)|url|method")) {
					// url and method are not sent as request parameters
				} else {
					if (isFirstParam) {
						// Keys and values are joined as-is with no URL encoding; {a=1, b=x y}
						// gives "a=1&b=x y", or the reverse order.
						paramsStr.append(key + "=" + params.get(key));
						isFirstParam = false;
					}
					else {
						paramsStr.append("&" + key + "=" + params.get(key));
					}
				}
			}

			if (isPost) {
				out.log(Level.INFO, "Calling Post Method");

				try {
					// ignoreProxy is unboxed here, so it must not be null.
					if (ignoreProxy) {
						conn = ADSURLConnection.openADSURLConnectionWithoutProxy(new URL(urlForConn));
					}
					else {
						conn = ADSURLConnection.openADSURLConnection(urlForConn);
					}
				}
				catch (Exception e) {
					throw new Exception("00000002");
				}
			}
			else {
				out.log(Level.INFO, "Calling Get Method");
				URL url;
				// With isParamEncoded set, the query is appended verbatim, so the values must
				// already be URL-encoded.
				if (isParamEncoded) {
					urlForConn += "?" + paramsStr.toString();
					url = new URL(urlForConn);
				}
				else {
					URI uri = new URI(urlForConn.substring(0, urlForConn.indexOf(':')), urlForConn.substring(urlForConn.indexOf(':') + 1, urlForConn.length()) + "?" + paramsStr.toString(), null);
					url = uri.toURL();
				}
				try {
					if (ignoreProxy) {
						conn = ADSURLConnection.openADSURLGetConnectionWithoutProxy(url);
					}
					else {
						conn = ADSURLConnection.openADSURLGetConnection(url);
					}
				}
				catch (Exception e) {
					throw new Exception("00000002");
				}
			}

			// Headers are set after the connection is opened but before any body is written or the
			// response code is read, because a connection rejects request properties once the
			// request has been sent.
			for (Enumeration e = requestHeaders.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				conn.setRequestProperty(key, requestHeaders.getProperty(key));
			}
			if (isPost) {
				wr = new OutputStreamWriter(conn.getOutputStream());
				// A non-empty raw payload takes precedence over the collected parameters; exactly
				// one of the two is written.
				if (!"".equals(postData)) {
					wr.write(postData);
				}
				else {
					wr.write(paramsStr.toString());
				}
				wr.flush();
			}
			int responseCode = conn.getResponseCode();
			out.log(Level.INFO, "The Response Code  after Submittings the URL : " + responseCode);
			InputStream isr;
			// Codes 200 to 299 read the normal stream and any other code reads the error stream,
			// so an error body is returned as the result rather than thrown.
			if (responseCode >= 200 && responseCode < 300) {
				isr = conn.getInputStream();
			}
			else {
				isr = conn.getErrorStream();
			}
			rd = new BufferedReader(new InputStreamReader(isr));
			StringBuilder result = new StringBuilder("");
			String line;
			// readLine strips line breaks, so a multi-line reply is returned joined without
			// newlines.
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			String response = result.toString();
			out.log(Level.INFO, "The Response after Submittings the URL : " + response);
			return response;

		} catch (SSLHandshakeException ex) {
			out.log(Level.FINE, "SSLHandshakeException occurred", ex);
			throw new Exception("00000012");
		}
		catch (IOException ex) {
			// Other I/O failures are rethrown unchanged; any remaining exception becomes the
			// generic code string below.
			out.log(Level.SEVERE, "IOException occured", ex);
			throw ex;
		}
		catch (Exception e) {
			out.log(Level.FINE, "Exception occurred due to time out", e);
			throw new Exception("00000011");
		} finally {
			// Each stream is closed in its own try, so a failure closing one does not skip the
			// other; close errors are only logged.
			if (wr != null) {
				try {
					wr.close();
				}
				catch (Exception e) {
					out.log(Level.FINE, "Exception occurred while closing OutputStreamWriter", e);
				}
			}
			if (rd != null) {
				try {
					rd.close();
				}
				catch (Exception e) {
					out.log(Level.FINE, "Exception occurred while closing OutputStreamWriter", e);
				}
			}
		}
	}


	private static final String ADSPRODUCTAPIS = "ADSProductAPIs";
	private static final String SERVLET_CLASS_NAME = "SERVLET_CLASS_NAME";
	private static final String API_URL = "API_URL";
	private static final String MTCALL_VALUE= "MTCALL_VALUE";
	private static final String MTCALL_NAME = "MTCALL_NAME";

	private static final String ADSPRODUCTAPI_VS_ALLOWED_HTTPMETHOD = "ADSProductAPIsVsAllowedHTTPMethod";
	private static final String HTTP_METHOD = "HTTP_METHOD";
	private static final String API_ID = "API_ID";

	/**
	 * Builds {urlPath: mapping}, where mapping holds SERVLET_CLASS_NAME, MTCALL_VALUE and an
	 * optional MTCALL_NAME. When the API has allowed-method rows, the value is instead an object
	 * keyed by upper-case method name, each entry pointing to that same mapping. Example: "/x"
	 * with methods 0 and 1 gives {"/x": {"GET": m, "POST": m}}.
	 */
	public static JSONObject getServletAPIClass() throws Exception {
		JSONObject apiMapping = new JSONObject();
		try{
			List<String> tableList = new ArrayList<>();
			tableList.add(ADSPRODUCTAPIS);
			tableList.add(ADSPRODUCTAPI_VS_ALLOWED_HTTPMETHOD);
			boolean isLeftJoins[] = new boolean[tableList.size()];
			// Both tables are left-joined, so APIs without allowed-method rows are still returned.
			Arrays.fill(isLeftJoins, true);
			// comparator 1: not equal
			Criteria cri = new Criteria(Column.getColumn(ADSPRODUCTAPIS, SERVLET_CLASS_NAME), null, 1);
			SelectQuery selectQuery = QueryConstructor.get(tableList, isLeftJoins, cri);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			Iterator<Row> it = dataObject.getRows(ADSPRODUCTAPIS);
			while(it.hasNext()){
				Row row = it.next();
				String urlPath = (String) row.get(API_URL);
				String className = (String) row.get(SERVLET_CLASS_NAME);
				String methodName = (String) row.get(MTCALL_VALUE);
				String mTCallName = (String) row.get(MTCALL_NAME);

				JSONObject mappingInfo = new JSONObject();
				mappingInfo.put(SERVLET_CLASS_NAME,className);
				mappingInfo.put(MTCALL_VALUE,methodName);
				if(mTCallName != null){
					mappingInfo.put(MTCALL_NAME,mTCallName);
				}

				JSONObject urlPathMapping = new JSONObject();
				// comparator 0: equal
				Iterator<Row> httpMethodIt = dataObject.getRows(ADSPRODUCTAPI_VS_ALLOWED_HTTPMETHOD, new Criteria(Column.getColumn(ADSPRODUCTAPI_VS_ALLOWED_HTTPMETHOD, API_ID), row.get(API_ID), 0));
				if(httpMethodIt.hasNext()){
					while(httpMethodIt.hasNext()){
						Row httpMethodRow = httpMethodIt.next();
						// HTTP_METHOD is read as a Long and converted with HTTPMethod.toString, so
						// 3 becomes "DELETE".
						String httpMethodName = RestAPI.HTTPMethod.toString(((Long)httpMethodRow.get(HTTP_METHOD)).intValue());
						urlPathMapping.put(httpMethodName.toUpperCase(), mappingInfo);
					}
				}else{
					// With no method rows the bare mapping is stored, so consumers must accept
					// either shape.
					urlPathMapping = mappingInfo;
				}
				// accumulate stores a single value the first time a path is seen and turns it into
				// a JSON array when the same path occurs again.
				apiMapping.accumulate(urlPath, urlPathMapping);
			}

		} catch(Exception ex) {
			// Errors are logged and swallowed, so callers get whatever was built before the
			// failure, possibly an empty object.
			out.log(Level.SEVERE, "Exception while initialing ServletAPI map", ex);
		}
		return apiMapping;
	}
}
