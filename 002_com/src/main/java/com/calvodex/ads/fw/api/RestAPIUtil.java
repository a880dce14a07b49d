/*
 * Looks up product API definitions in the ADSProductAPIs, ADSProductAPIParams, ADSProducts and
 * ADSProductDetails tables and calls those APIs over HTTP. URLs are built from the product's
 * protocol, host, port and context, then the API's path and an optional single query pair taken
 * from MTCALL_NAME and MTCALL_VALUE. The connection methods open connections through
 * ADSURLConnection, write the request body and return the response as text, or as Base64 inside a
 * JSON object. Most failures become exceptions whose message is a fixed code string, while other
 * IOExceptions are logged and rethrown unchanged. addProductApis stores a new API row and then
 * replaces its parameter rows through saveApiParams.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPIUtil implements RestAPIConstants
{
	private static Logger out = Logger.getLogger( "ADSLogger" );

	// * checks whether the parameters are sufficient for the API.
	// *
	// * @param apiId : id of the API.
	// * @param params : parameters to be passed in the request.
	//
	public static boolean isParameterAuthorized(final Long apiId, final Properties params) throws Exception
	{
		// Loads the parameter rows of this API selected by API_ID and IS_MANDATORY true; each
		// one's PARAM_NAME must then be present as a key in params.
		Criteria c = new Criteria(Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, 0);
		c = c.and(new Criteria(Column.getColumn("ADSProductAPIParams", "IS_MANDATORY"), true, 0));
		DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIParams", c);
		if(!dO.isEmpty()) {
			Iterator<Row> it = dO.getRows("ADSProductAPIParams");
			Row paramsRow = null;
			while (it.hasNext()) {
				paramsRow = it.next();
				// The first missing mandatory name throws the code exception, so the method never
				// returns false and callers see failure only as an exception;
				// Properties.containsKey is case-sensitive, so names must match exactly.
				if(!params.containsKey((String)paramsRow.get("PARAM_NAME"))) {
					throw new Exception("00000007");
				}
			}
		}
		return true;
	}

	/**
	 * Resolves API_ID for a product and API name; any exception in the lookup is logged with the
	 * product id and name and rethrown as the same code exception, so callers cannot tell a
	 * database error from an unknown API.
	 */
	public static Long getAPIId(final Long productId, final String apiName) throws Exception
	{
		try {
			Long apiId = null;
			Criteria c = new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, 0);
			c = c.and(new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, 0));
			DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIs", c);

			Row apiRow = dO.getRow("ADSProductAPIs");
			apiId = (Long)apiRow.get("API_ID");
			return apiId;
		}
		catch (Exception e) {
			out.log(Level.INFO, "Exception in getAPIId for PRODUCT_ID : " + productId + ", API_NAME : " + apiName + " message :" + e.getMessage());
			throw new Exception("00000006");
		}
	}

	public static String getAPIURL(final Long apiId) throws Exception
	{
		StringBuilder apiUrl = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, 0);
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSProducts");
			tableList.add("ADSProductDetails");
			tableList.add("ADSProductAPIs");
			DataObject dO = CommonUtil.getPersistence().get(tableList, c);

			apiUrl = getAPIURL(dO);
			Row apiRow = dO.getRow("ADSProductAPIs");
			// API_URL is appended directly after the context, so any separating slash has to come
			// from the stored value.
			apiUrl.append((String)apiRow.get("API_URL"));
			if(apiRow.get("MTCALL_NAME") != null) {
				apiUrl.append("?");
				apiUrl.append((String)apiRow.get("MTCALL_NAME"));
				apiUrl.append("=");
				apiUrl.append((String)apiRow.get("MTCALL_VALUE"));
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, " ", e);
			throw new Exception("00000006");
		}
		return apiUrl.toString();
	}

	/**
	 * Same URL assembly as the API_ID form, but the product is chosen by PRODUCT_NAME and the API
	 * row is then picked by API_NAME; errors become the code exception without being logged.
	 */
	public static String getAPIURL(final String productName, final String apiName) throws Exception
	{
		StringBuilder apiUrl = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSProducts");
			tableList.add("ADSProductDetails");
			tableList.add("ADSProductAPIs");
			DataObject dO = CommonUtil.getPersistence().get(tableList, c);
			apiUrl = getAPIURL(dO);
			// This criteria only filters rows already loaded into dO, so the API must belong to
			// the named product to be found.
			c = new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, 0);
			Row apiRow = dO.getRow("ADSProductAPIs", c);
			apiUrl.append((String)apiRow.get("API_URL"));
			if(apiRow.get("MTCALL_NAME") != null) {
				apiUrl.append("?");
				apiUrl.append((String)apiRow.get("MTCALL_NAME"));
				apiUrl.append("=");
				apiUrl.append((String)apiRow.get("MTCALL_VALUE"));
			}
		}
		catch (Exception e) {
			throw new Exception("00000006");
		}
		return apiUrl.toString();
	}

	private static StringBuilder getAPIURL(final DataObject dO)
	{
		StringBuilder apiUrl = new StringBuilder();
		try {
			Row productRow = dO.getRow("ADSProductDetails");
			apiUrl.append((String)productRow.get("PROTOCOL"));
			apiUrl.append("://");
			apiUrl.append((String)productRow.get("HOST"));
			apiUrl.append(":");
			apiUrl.append((Integer)productRow.get("PORT"));
			if(productRow.get("CONTEXT") != null) {
				apiUrl.append("/");
				apiUrl.append((String)productRow.get("CONTEXT"));
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return apiUrl;
	}

	// * posts all the data to url passed and returns URL Connection result.
	public static String getConnectionResult(final String url, final String params) throws Exception
	{
		HttpURLConnection connection = null;
		OutputStreamWriter oSW = null;
		// Opening failures become a code exception; after that the params string is written
		// unchanged as the body, and the response is read through getString, which drops line
		// breaks.
		try {
			connection = ADSURLConnection.openADSURLConnection(url);
		}
		catch (Exception e) {
			throw new Exception("00000002");
		}
		try {
			oSW = new OutputStreamWriter(connection.getOutputStream());
			oSW.write(params);
			oSW.flush();
			return getString(connection.getInputStream());
		}
		catch (final javax.net.ssl.SSLHandshakeException ex) {
			out.log(Level.FINE, " ", ex);
			throw new Exception("00000012");
		}
		catch (final IOException ex) {
			out.log(Level.SEVERE, "", ex);
			throw ex;
		}
		catch (Exception e) {
			out.log(Level.FINE, " ", e);
			throw new Exception("00000011");
		}
		finally {
			try {
				if(oSW != null) oSW.close();
			}
			catch (Exception e) {
				out.log(Level.INFO, " ", e);
			}
		}
	}

	// * sends the data to url passed (GET or POST) and returns URL Connection result.
	public static String getConnectionResult(final String urlForConn, final Properties params) throws Exception
	{
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		// Any method value other than get, compared ignoring case, takes the POST branch; a
		// missing "method" key defaults to GET.
		boolean isPost = !(params.getProperty("method", "get").equalsIgnoreCase("get"));
		try {
			HttpURLConnection conn = null;
			StringBuilder paramsStr = new StringBuilder();
			String postData = "";
			Properties requestHeaders = new Properties();

			/* Create the form content */
			for (final Enumeration e = params.keys(); e.hasMoreElements();) {
				final String key = (String) e.nextElement();
				// Key "header" holds a nested Properties of request headers and "rawPayLoad" a
				// ready body; the regex matches the empty key, url and method in any case and
				// leaves them out. Every other key is appended as &key=value without URL encoding,
				// so the string starts with "&". Example: {method=get, a=1, b=2} gives &a=1&b=2,
				// in hash-table order.
				if (key.equalsIgnoreCase("header")) {
					requestHeaders = (Properties) params.get(key);
				}
				else if (key.equalsIgnoreCase("rawPayLoad")) {
					postData = (String) params.get(key);
				}
				else if (!key.matches("(?i)|url|method") ) {
					paramsStr.append("&" + key + "=" + params.get(key));
				}
			}

			if (isPost) {
				out.log(Level.INFO, "Calling Post Method");
				try {
					conn = ADSURLConnection.openADSURLConnection(urlForConn);
				}
				catch (Exception e) {
					throw new Exception("00000002");
				}
			}
			else {
				out.log(Level.INFO, "Calling Get Method");
				final URI uri = new URI(urlForConn.substring(0, urlForConn.indexOf(':')), urlForConn.substring(
						urlForConn.indexOf(':') + 1, urlForConn.length())
						+ "?" + paramsStr.toString(), null);
				URL url = uri.toURL();
				try {
					conn = ADSURLConnection.openADSURLGetConnection(url);
				}
				catch (Exception e) {
					throw new Exception("00000002");
				}
			}
			// Headers are set before the body is written, since HttpURLConnection rejects request
			// properties once it is connected.
			for (final Enumeration e = requestHeaders.keys(); e.hasMoreElements();) {
				final String key = (String) e.nextElement();
				conn.setRequestProperty(key, requestHeaders.getProperty(key));
			}

			if (isPost) {
				// Write the data to the URL connection
				wr = new OutputStreamWriter(conn.getOutputStream());
				// A non-empty rawPayLoad replaces the form string as the POST body.
				if(!"".equals(postData)) {
					wr.write(postData);
				}
				else {
					wr.write(paramsStr.toString());
				}
				wr.flush();
			}
			// 2xx responses are read from the normal stream and any other code from the error
			// stream, so an error body comes back as the returned text; lines are joined with no
			// separator.
			int responseCode = conn.getResponseCode();
			out.log(Level.INFO, "The Response Code  after Submittings the URL : " + responseCode);
			InputStream isr = null;
			if( responseCode >= 200 && responseCode < 300) {
				isr = conn.getInputStream();
			}
			else {
				isr = conn.getErrorStream();
			}
			rd = new BufferedReader(new InputStreamReader(isr));
			StringBuilder result = new StringBuilder("");
			for (String line; (line = rd.readLine()) != null;) {
				result.append(line);
			}
			String response = result.toString();
			out.log(Level.INFO, "The Response after Submittings the URL : " + response);
			return response;
		}
		catch (final javax.net.ssl.SSLHandshakeException ex) {
			out.log(Level.FINE, " ", ex);
			throw new Exception("00000012");
		}
		catch (final IOException ex) {
			out.log(Level.SEVERE, "", ex);
			throw ex;
		}
		catch (Exception e) {
			out.log(Level.FINE, " ", e);
			throw new Exception("00000011");
		}
		finally {
			try {
				if (wr != null) wr.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (rd != null) rd.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// * returns string from Input Stream.
	public static String getString(final InputStream is) throws Exception
	{
		BufferedReader br = null;
		StringBuilder response = new StringBuilder();
		try {
			// Reads with the platform default charset and joins lines with no separator, so "a\nb"
			// becomes "ab"; a read error is rethrown as a plain Exception carrying only the
			// message, and closing the reader also closes the stream.
			br = new BufferedReader(new InputStreamReader(is));
			String str = null;
			while ((str = br.readLine()) != null) response.append(str);
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		finally {
			try {
				if(br != null) br.close();
			}
			catch (Exception e) {
				out.log(Level.INFO, " ", e);
			}
		}
		return response.toString();
	}

	/**
	 * Finds APIs of the current product whose API_URL is requestURL and returns every column of
	 * the first row whose MTCALL pair is met by params, or null when nothing is loaded or no row
	 * qualifies. A row without MTCALL_NAME always qualifies; MTCALL_NAME op with value list needs
	 * op=list in params.
	 */
	public static JSONObject getAPIDetails(final String requestURL, final Properties params) throws Exception
	{
		JSONObject apiData = null;
		Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), 0);
		c = c.and(Column.getColumn("ADSProductAPIs", "API_URL"), requestURL, 0);
		List<String> tableList = new ArrayList<String>();
		tableList.add("ADSProducts");
		tableList.add("ADSProductAPIs");
		DataObject dO = CommonUtil.getPersistence().get(tableList, c);
		if(dO.isEmpty()) return null;
		Row apiRow = null;
		String mtCallName = null;
		String mtCallValue = null;
		List<String> columns;
		for(Iterator<Row> it = dO.getRows("ADSProductAPIs"); it.hasNext();) {
			apiRow = it.next();
			mtCallName = (String)apiRow.get("MTCALL_NAME");
			mtCallValue = (String)apiRow.get("MTCALL_VALUE");
			if((mtCallName == null) || mtCallValue.equals(params.getProperty(mtCallName))) {
				apiData = new JSONObject();
				columns = apiRow.getColumns();
				for(String column : columns) {
					apiData.put(column, apiRow.get(column));
				}
				break;
			}
		}
		return apiData;
	}

	/**
	 * Copies every column of the first API row for the product and name into a JSON object and
	 * adds API_PARAMS from getAPIParamDetails; returns null when no row is found or when an
	 * exception is logged.
	 */
	public static JSONObject getAPIDetails(final Long productId, final String apiName)
	{
		JSONObject result = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, 0);
			criteria = criteria.and(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
			if(!dataObject.isEmpty()) {
				result = new JSONObject();
				Row row = dataObject.getFirstRow("ADSProductAPIs");
				List<String> columnList = row.getColumns();
				for(String column : columnList) {
					result.put(column, row.get(column));
				}
				result.put("API_PARAMS", getAPIParamDetails((Long)result.getLong("API_ID")));
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return result;
	}

	/**
	 * Same result as the product-and-name form, but the row is selected by API_ID.
	 */
	public static JSONObject getAPIDetails(final Long apiId)
	{
		JSONObject result = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
			if(!dataObject.isEmpty()) {
				result = new JSONObject();
				Row row = dataObject.getFirstRow("ADSProductAPIs");
				List<String> columnList = row.getColumns();
				for(String column : columnList)	{
					result.put(column, row.get(column));
				}
				result.put("API_PARAMS", getAPIParamDetails((Long)result.getLong("API_ID")));
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return result;
	}

	/**
	 * Returns each parameter row of the API as {PARAM_NAME, IS_MANDATORY}; errors are logged and
	 * yield whatever was built so far, never null.
	 */
	public static JSONArray getAPIParamDetails(final Long apiId)
	{
		JSONArray result = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIParams", criteria);
			if(!dataObject.isEmpty()) {
				for(Iterator rows = dataObject.getRows("ADSProductAPIParams"); rows.hasNext();) {
					Row row = (Row)rows.next();
					JSONObject param = new JSONObject();
					param.put("PARAM_NAME", row.get("PARAM_NAME"));
					param.put("IS_MANDATORY", row.get("IS_MANDATORY"));
					result.put(param);
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return result;
	}

	/**
	 * A lookup error is logged and counts as "does not exist", which lets addProductApis go on to
	 * insert.
	 */
	private static boolean checkApiExists(final Long productId, final String apiName)
	{
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, 0);
			criteria = criteria.and(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
			return !dataObject.isEmpty();
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e);
			return false;
		}
	}

	/**
	 * Replaces the API's parameter set: existing rows are deleted in the loaded DataObject, new
	 * rows are added to it, and one update applies both. A null or empty array only deletes. An
	 * element missing PARAM_NAME or IS_MANDATORY throws before the update, so nothing is written.
	 */
	private static void saveApiParams(final Long apiId, final JSONArray params)
	{
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIParams", criteria);
			if(!dO.isEmpty()) {
				dO.deleteRows("ADSProductAPIParams", criteria);
			}
			if(params != null && params.length() > 0) {
				for(int i=0; i<params.length(); i++) {
					JSONObject apiParam = params.getJSONObject(i);
					Row row = new Row("ADSProductAPIParams");
					row.set("API_ID", apiId);
					row.set("PARAM_NAME", apiParam.getString("PARAM_NAME"));
					row.set("IS_MANDATORY", apiParam.getBoolean("IS_MANDATORY"));
					dO.addRow(row);
				}
			}
			CommonUtil.getPersistence().update(dO);
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
	}

	/**
	 * Inserts one API for PRODUCT_ID unless one with the same product and name exists; API_NAME,
	 * API_URL, IS_HS_REQUIRED and API_PARAMS are required, and the MTCALL fields are optional.
	 * Returns true only when the row was added; errors are logged, not thrown, and input without
	 * PRODUCT_ID returns false.
	 */
	public static boolean addProductApis(final JSONObject apiDetails, final boolean... flags) throws Exception
	{
		boolean added = false;
		try {
			if(apiDetails.has("PRODUCT_ID")) {
				String apiName = apiDetails.getString("API_NAME");
				String apiURL = apiDetails.getString("API_URL");
				Long productId = apiDetails.getLong("PRODUCT_ID");
				String mtCallName = apiDetails.has("MTCALL_NAME") ? apiDetails.getString("MTCALL_NAME") : null;
				String mtCallValue = apiDetails.has("MTCALL_VALUE") ? apiDetails.getString("MTCALL_VALUE") : null;
				boolean isHSRequired = apiDetails.getBoolean("IS_HS_REQUIRED");
				JSONArray apiParams = apiDetails.getJSONArray("API_PARAMS");
				if (!checkApiExists(productId, apiName)) {
					DataObject dataObject = new WritableDataObject();
					Row row = new Row("ADSProductAPIs");
					row.set("PRODUCT_ID", productId);
					row.set("API_NAME", apiName);
					row.set("API_URL", apiURL);
					row.set("MTCALL_NAME", mtCallName);
					row.set("MTCALL_VALUE", mtCallValue);
					row.set("IS_HS_REQUIRED", isHSRequired);
					dataObject.addRow(row);
					CommonUtil.getPersistence(flags).add(dataObject);
					// API_ID is read from the row after the add; flags reach only the add, while
					// parameter rows are saved through the persistence that saveApiParams obtains
					// itself.
					saveApiParams((Long)row.get("API_ID"), apiParams);
					added = true;
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return added;
	}

	// * posts all the data to url passed and returns URL Connection result.
	public static JSONObject getConnectionData(final String url, final String params, boolean includeHeaders) throws Exception
	{
		URLConnection  connection = null;
		OutputStreamWriter oSW = null;
		JSONObject connectionData = new JSONObject();
		try {
			// Same POST flow as getConnectionResult with a String body, but the reply is read as
			// raw bytes and Base64-encoded under "data", so binary content is kept intact.
			connection = ADSURLConnection.openADSURLConnection(url);
		}
		catch (Exception e) {
			throw new Exception("00000002");
		}
		try {
			oSW = new OutputStreamWriter(connection.getOutputStream());
			oSW.write(params);
			oSW.flush();
			// Header names are lowercased; multi-valued headers become a JSON array and single
			// ones a string, and the null key that HttpURLConnection uses for the status line is
			// skipped.
			if(includeHeaders) {
				Map<String, List<String>> map = connection.getHeaderFields();
				JSONObject headers = new JSONObject();
				for (Map.Entry<String, List<String>> entry : map.entrySet()) {
					String key = entry.getKey();
					if(key != null) {
						key = key.toLowerCase();
						if(entry.getValue().size() > 1) {
							headers.put(key, entry.getValue());
						}
						else {
							headers.put(key, entry.getValue().get(0));
						}
					}
				}
				connectionData.put("headers", headers);
			}
			connectionData.put("data", Base64.encodeBase64String(org.apache.commons.io.IOUtils.toByteArray(connection.getInputStream())));
			return connectionData;
		}
		catch (final javax.net.ssl.SSLHandshakeException ex) {
			out.log(Level.FINE, " ", ex);
			throw new Exception("00000012");
		}
		catch (final IOException ex) {
			out.log(Level.SEVERE, "", ex);
			throw ex;
		}
		catch (Exception e) {
			out.log(Level.FINE, " ", e);
			throw new Exception("00000011");
		}
		finally {
			try {
				if(oSW != null) oSW.close();
			}
			catch (Exception e) {
				out.log(Level.INFO, " ", e);
			}
		}
	}
}
