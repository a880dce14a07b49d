/*
 * Wraps the remote publish API's form and report endpoints, adding, updating, viewing, paging
 * through and deleting records over HTTPS, and returns each reply as a JSON object holding
 * RESPONSE_CODE and RESPONSE_STR. Each instance keeps the owner, application and private-link
 * values in mandatoryParams, set by a constructor either directly or from the ADSCreatorV2Details
 * row for a module. Every public call formats a URL from those values and hands it to
 * sendHttpRequest (HttpURLConnection) or, for PATCH, to sendHttpPatchRequest (Apache client), then
 * logs the reply with printLogResponse. When the DENY_INTERNET_ACCESS system property is true,
 * both senders return the shared static deniedAccessState instead of connecting.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreatorV2API {
	private static java.util.logging.Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Holds FORM_PRIVATE_LINK, REPORT_PRIVATE_LINK, OWNER_NAME and APP_LINK_NAME; every URL
	 * builder reads these four keys.
	 */
	private JSONObject mandatoryParams = new JSONObject();
	/**
	 * Only getAllRecords passes this flag on; addRecord, updateRecord, viewRecords and
	 * deleteRecord always use the proxy-aware path.
	 */
	private Boolean ignoreProxy = false;
	/**
	 * Static and shared by every instance and by the static processURL, so whichever caller wrote
	 * it last decides what a denied request returns.
	 */
	private static JSONObject deniedAccessState = new JSONObject(); 
	
	public CreatorV2API(String formPrivateLink, String reportPrivateLink, String ownerName, String applicationLinkName) throws Exception {
		setCreatorParams(formPrivateLink, reportPrivateLink, ownerName, applicationLinkName);
	}
	
	public CreatorV2API(String formPrivateLink, String reportPrivateLink, String ownerName, String applicationLinkName, Boolean ignoreProxy) throws Exception {
		setCreatorParams(formPrivateLink, reportPrivateLink, ownerName, applicationLinkName);
		this.ignoreProxy = ignoreProxy;
	}
	
	/**
	 * When no row matches or the lookup fails, getCreatorDetails returns an empty object, so all
	 * four values arrive as null and org.json's put drops those keys from mandatoryParams.
	 */
	public CreatorV2API (String moduleName) {
		JSONObject creatorApiDetails = getCreatorDetails(moduleName); 
		setCreatorParams(creatorApiDetails.optString("FORM_PRIVATE_LINK", null), creatorApiDetails.optString("REPORT_PRIVATE_LINK", null), creatorApiDetails.optString("OWNER_NAME", null), creatorApiDetails.optString("APP_LINK_NAME", null));
	}
	
	/**
	 * Also resets the shared deniedAccessState to code 404 with the plain message key, undoing the
	 * object form that getAllRecords stores there.
	 */
	private void setCreatorParams(String formPrivateLink, String reportPrivateLink,String ownerName, String applicationLinkName) {
		mandatoryParams.put("FORM_PRIVATE_LINK", formPrivateLink);
		mandatoryParams.put("REPORT_PRIVATE_LINK", reportPrivateLink);
		
		mandatoryParams.put("OWNER_NAME", ownerName);
		mandatoryParams.put("APP_LINK_NAME", applicationLinkName);
		
		deniedAccessState.put("RESPONSE_CODE", 404);
		deniedAccessState.put("RESPONSE_STR", "ads.creator.access.denied");
    }
	
	public JSONObject addRecord(String formLinkName, JSONObject parameters) {
		String creatorAPIURL = "https://creator.zoho.com/publishapi/v2/{0}/{1}/form/{2}?privatelink="+mandatoryParams.optString("FORM_PRIVATE_LINK", null);
		// MessageFormat fills {0} with the owner, {1} with the app and {2} with the form, so owner
		// "acme", app "crm" and form "Lead" give the path acme/crm/form/Lead.
		String apiURL = MessageFormat.format(creatorAPIURL, mandatoryParams.optString("OWNER_NAME"), mandatoryParams.optString("APP_LINK_NAME"), formLinkName);
		
		JSONObject data = new JSONObject();
		// The API expects the record's fields nested under a "data" key, so the caller passes the
		// bare field map.
		data.put("data", parameters);
		
		out.log(Level.INFO, "CreatorV2API - Add Record Called");
		JSONObject responseObject = sendHttpRequest(apiURL, data.toString(), "POST");
		out.log(Level.INFO, "CreatorV2API - Add Record response : ");
		printLogResponse(responseObject);
		return responseObject;
	}
	
	public JSONObject updateRecord(String reportLinkName, JSONObject parameters, String criteria) throws Exception {
		String creatorAPIURL = "https://creator.zoho.com/publishapi/v2/{0}/{1}/report/{2}?privatelink="+mandatoryParams.optString("REPORT_PRIVATE_LINK", null);
		String apiURL = MessageFormat.format(creatorAPIURL, mandatoryParams.optString("OWNER_NAME"), mandatoryParams.optString("APP_LINK_NAME"), reportLinkName);
		
		JSONObject data = new JSONObject();
		// The criteria string is wrapped in parentheses, so Status == "Open" is sent as (Status ==
		// "Open").
		data.put("criteria", "("+criteria+")");
		data.put("data", parameters);
		
		out.log(Level.INFO, "CreatorV2API - Update Record Called");
		// Update goes through the PATCH path because HttpURLConnection rejects PATCH as a request
		// method.
		JSONObject responseObject = sendHttpPatchRequest(apiURL, data.toString());
		out.log(Level.INFO, "CreatorV2API - Update Record response : ");
		printLogResponse(responseObject);
		return responseObject;
	}
	
	public JSONObject viewRecords(String reportLinkName, String criteria) throws Exception {
		String creatorAPIURL = "https://creator.zoho.com/publishapi/v2/{0}/{1}/report/{2}?privatelink="+mandatoryParams.optString("REPORT_PRIVATE_LINK", null);
		String apiURL = MessageFormat.format(creatorAPIURL, mandatoryParams.optString("OWNER_NAME"), mandatoryParams.optString("APP_LINK_NAME"), reportLinkName);
		if (criteria != null) {
			// Criteria travel as a query parameter rather than a body, because this request is a
			// GET with no body; the one-argument URLEncoder.encode uses the platform default
			// charset.
			apiURL += "&criteria="+ URLEncoder.encode(criteria);
		}
		
		out.log(Level.INFO, "CreatorV2API - View Records Called");
		JSONObject responseObject = sendHttpRequest(apiURL, null, "GET");
		out.log(Level.INFO, "CreatorV2API - View Record response : ");
		printLogResponse(responseObject);
		return responseObject;
	}

	public JSONArray getAllRecords(String reportModuleName) throws Exception {
		// Pages start at record 1 and advance by 200. A failing page waits 5000 ms, then 10000,
		// then 20000 before giving up, because retryAfter doubles after each non-429 failure; a
		// 429 waits a flat 60000 ms and does not double.
		int maxRetry=3,retryAfter =5000,retryCount=0,incrementalCount=200,from=1,responseCode = 0,factor=2;
		JSONArray records = new JSONArray();
		
		JSONObject responseString = new JSONObject();
		responseString.put("message", "ads.creator.access.denied");
		deniedAccessState.put("RESPONSE_STR", responseString);
		JSONObject responseStr = new JSONObject();

		// Fetch page by page until a page fails or the retries run out
		do {
			// Retry count and backoff restart for every page, so earlier failures never shorten a
			// later page's retries.
			retryCount = 0;
			retryAfter = 5000;
			// from is appended before formatting, giving from=1, then 201, 401 and so on, as each
			// page succeeds.
			String creatorAPIURL = "https://creator.zoho.com/publishapi/v2/{0}/{1}/report/{2}?privatelink="+mandatoryParams.optString("REPORT_PRIVATE_LINK", null)+"&from="+from;
			String apiURL = MessageFormat.format(creatorAPIURL, mandatoryParams.optString("OWNER_NAME"), mandatoryParams.optString("APP_LINK_NAME"), reportModuleName);
			out.log(Level.INFO, "CreatorV2API - get Records Called");
			
			while(retryCount < maxRetry) {
				responseStr = new JSONObject();
				JSONObject responseObject = sendHttpRequest(apiURL, null, "GET", ignoreProxy);
				out.log(Level.INFO, "CreatorV2API - get Records response for data stats from: "+from);
				responseCode = responseObject.optInt("RESPONSE_CODE", 0);
				printLogResponse(responseObject);
				// The body is parsed only for 200 and 404. Other codes leave responseStr empty, so
				// the exception thrown after all retries can carry an empty message.
				if(responseObject.optString("RESPONSE_STR", null) != null && (responseCode == 200 || responseCode == 404)) {
					responseStr = new JSONObject(responseObject.get("RESPONSE_STR").toString());
				}
				// A missing "data" array counts as an empty page, and control moves on to the next
				// offset.
				if(responseCode == 200) {
					JSONUtil.concatJSONArray(records, responseStr.optJSONArray("data", new JSONArray()));
					from=from+incrementalCount;
					break;
				}else if(responseCode == 404 && (responseCode == 404 && (!responseStr.has("code") || responseStr.get("code").equals(3100)))) {
					out.log(Level.INFO,"Skipping retry for error code " + responseCode);
					break;
				}else {
					retryCount=retryCount+1;
					out.log(Level.INFO,"Response Code::"+responseCode +"Retry Count :: "+retryCount + " Retry after  :: "+retryAfter);
					// Rate limited: wait a minute, otherwise back off exponentially
					if(responseCode == 429) {
						Thread.sleep(60000);
					}
					else {
						Thread.sleep(retryAfter);
						retryAfter = factor*retryAfter;
					}
				}
			}
		}while( responseCode == 200 && retryCount < maxRetry);

		// Reached only after a page used up all three attempts; the message comes from the last
		// parsed body, preferring "message" over "description".
		if(maxRetry <= retryCount) {
			String errorMessage = "";
			if(responseStr.has("message")) {
				errorMessage =  responseStr.get("message").toString();
			}
			else if(responseStr.has("description")) {
				errorMessage =  responseStr.get("description").toString();
			}
			throw new Exception(errorMessage);
		}
		
		return records;
	}
	
	public JSONObject deleteRecord(String reportLinkName, String criteria) throws Exception {
		String creatorAPIURL = "https://creator.zoho.com/publishapi/v2/{0}/{1}/report/{2}?privatelink="+mandatoryParams.optString("REPORT_PRIVATE_LINK", null);
		String apiURL = MessageFormat.format(creatorAPIURL, mandatoryParams.optString("OWNER_NAME"), mandatoryParams.optString("APP_LINK_NAME"), reportLinkName);
		
		JSONObject data = new JSONObject();
		// Deletion sends its parenthesised criteria in a JSON body on a DELETE request, unlike
		// viewRecords, which uses the query string.
		data.put("criteria", "("+criteria+")");
		
		out.log(Level.INFO, "CreatorV2API - Delete Record Called");
		JSONObject responseObject = sendHttpRequest(apiURL, data.toString(), "DELETE");
		out.log(Level.INFO, "CreatorV2API - Delete Record response : ");
		printLogResponse(responseObject);
		return responseObject;
	}
	
	/**
	 * Static entry point for callers that already hold a full URL; it needs no instance or stored
	 * parameters.
	 */
	public static String processURL(String apiURL, String methodName) {
		return processURL(apiURL, methodName, null);
	}
	
	public static String processURL(String apiURL, String methodName, JSONObject data) {
		// Resets the shared denied state so that, when access is denied, callers here get the
		// plain message key string rather than the object form getAllRecords stores.
		deniedAccessState.put("RESPONSE_CODE", 404);
		deniedAccessState.put("RESPONSE_STR", "ads.creator.access.denied");
		String params = null;
		if (data != null)
		{
		  params = data.toString();	
		}
		JSONObject responseObject = new JSONObject();
		
		if (methodName.equals("PATCH")) {
			responseObject = sendHttpPatchRequest(apiURL, params);
		}
		else {
			responseObject = sendHttpRequest(apiURL, params, methodName);
		}
		out.log(Level.INFO, "CreatorV2API - process URL response : ");
		printLogResponse(responseObject);
		// Only the body text is returned; a request that threw an exception yields an empty
		// object, so this returns null.
		return responseObject.optString("RESPONSE_STR", null);
	}
	
	private static JSONObject sendHttpRequest(String serverUrl, String params, String methodName){
		return sendHttpRequest(serverUrl, params, methodName, false);
	}
	
	@SuppressWarnings("resource")
	private static JSONObject sendHttpRequest(String serverUrl, String params, String methodName, Boolean ignoreProxy){
		JSONObject postResponse = new JSONObject();
		DataOutputStream dos = null;
		BufferedReader rd = null;
		HttpURLConnection connection = null;
		
		try {
		    if (Boolean.parseBoolean(System.getProperty("DENY_INTERNET_ACCESS"))){
				// Returns the shared object itself, so any change a caller makes to it is seen by
				// later denied requests.
				return deniedAccessState;
			}
			URL url =  new URL(serverUrl);
			if(ignoreProxy) {
				connection = ADSURLConnection.openADSURLConnectionWithoutProxy(url);
			}
			else {
				connection = ADSURLConnection.openADSURLConnectionWithProxy(url, true);
			}
			connection.setDoInput(true);
			connection.setRequestMethod(methodName);
			connection.setRequestProperty("Content-type", "application/json");
			
			// Only non-GET methods write a body, so they need a non-null params; a null one ends
			// in the catch with an empty result.
			if(!methodName.equals("GET")) {
				connection.setDoOutput(true);
				dos = new DataOutputStream(connection.getOutputStream());
				dos.write(params.getBytes("UTF-8"));
				dos.flush();
			}
			StringBuilder responseBuilder = new StringBuilder();
			String response = null;
			int responseCode = connection.getResponseCode();
			// Any status other than 200, including other 2xx codes, is read from the error stream.
			if(responseCode == 200) {
				rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			}
			else {
				rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
			}
			responseBuilder = new StringBuilder();
			String inputLine;
			while ((inputLine = rd.readLine()) != null)
			{
				responseBuilder.append(inputLine);
			}
			rd.close();
			response = responseBuilder.toString();
			postResponse.put("RESPONSE_CODE", responseCode);
			postResponse.put("RESPONSE_STR", response);
		}catch (Exception e) {
			out.log(Level.INFO,"Exception in CreatorV2API.sendHttpRequest()", e);
		}finally {
			try {
				if(dos != null) {
					dos.close();
				}
				if(rd != null) {
					rd.close();
				}
				connection.disconnect();
			}catch (Exception e) {
				out.log(Level.INFO,"Exception in CreatorV2API.sendHttpRequest()", e);
			}
		}
		return postResponse;
	}
	
	/**
	 * Uses the Apache client because HttpURLConnection cannot send PATCH. The body is read
	 * whatever the status, and the code comes from the status line.
	 */
	private static JSONObject sendHttpPatchRequest(String serverUrl, String params){
		JSONObject responseObject = new JSONObject();
		BufferedReader rd = null;
		CloseableHttpResponse HttpResponse = null;
		CloseableHttpClient httpClient = null;
		
		try {
			if (Boolean.parseBoolean(System.getProperty("DENY_INTERNET_ACCESS"))){
				return deniedAccessState;
			}
			StringBuffer result = new StringBuffer();
			String line = "";
			
			StringEntity stringEntity = new StringEntity(params, "UTF-8");
			HttpPatch httpPatch = new HttpPatch(serverUrl);
			
			httpPatch.setHeader("Content-Type", "application/json");
			httpPatch.setEntity(stringEntity);
			
			JSONObject proxySettings = ProxyHandler.getProxySettings();
			HttpRequestBase request = httpPatch;
			// The client is built with the stored proxy settings; a null client means no
			// connection could be set up, and the empty object is returned.
			httpClient = HttpUtil.getHttpClientWithProxy(request, proxySettings, 20000);
			if(httpClient == null) {
				out.log(Level.INFO, "CreatorV2API - Proxy connection cannot be established");
				return responseObject;
			}
			
			HttpResponse = httpClient.execute(request);
			
			if (HttpResponse.getEntity() != null)
			{
				rd = new BufferedReader
						(new InputStreamReader(HttpResponse.getEntity().getContent()));
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
				rd.close();
			}
			responseObject.put("RESPONSE_CODE", HttpResponse.getStatusLine().getStatusCode());
			responseObject.put("RESPONSE_STR", result.toString());
		}catch (FileNotFoundException fe) {
			out.log(Level.INFO,"Exception occurred in sendHttpPatchRequest : FileNotFoundException");
		}
		catch (Exception e) {
			out.log(Level.INFO,"Exception in CreatorV2API.sendHttpPatchRequest()", e);
		}finally {
			try {
				if(rd != null) {
					rd.close();
				}
				if(HttpResponse != null) {
					HttpResponse.close();
				}
				if(httpClient != null) {
					httpClient.close();
				}
			}catch (Exception e) {
				out.log(Level.INFO,"Exception in CreatorV2API.sendHttpPatchRequest()", e);
			}
		}
		return responseObject;
	}
	
	/**
	 * Matches the row on both the current product id and the module name, and uses only the first
	 * matching row; it returns an empty object when no row matches or the lookup throws.
	 */
	public static JSONObject getCreatorDetails(String module) {
		JSONObject creatorDetails = new JSONObject();
		
		try {
			Long productId = CommonUtil.getProductId();
			Criteria criteria = new Criteria(new Column("ADSCreatorV2Details", "PRODUCT_ID"),productId, 0);
			criteria = criteria.and(new Criteria(new Column("ADSCreatorV2Details", "MODULE_NAME"),module, 0));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSCreatorV2Details", criteria);
			
			if(!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("ADSCreatorV2Details");
				creatorDetails.put("OWNER_NAME", (String) row.get("OWNER_NAME"));
				creatorDetails.put("APP_LINK_NAME", (String) row.get("APP_LINK_NAME"));
				creatorDetails.put("FORM_PRIVATE_LINK", (String) row.get("FORM_PRIVATE_LINK"));
				creatorDetails.put("REPORT_PRIVATE_LINK", (String) row.get("REPORT_PRIVATE_LINK"));
			}
		}catch (Exception e) {
			out.log(Level.INFO,"Exception in CreatorV2API.getCreatorDetails()", e);
		}
		
		return creatorDetails;
	}
	
	/**
	 * Expects RESPONSE_STR to hold JSON text. A body with code 3000 is logged as success, any
	 * other body is logged in full, and text that is not JSON falls to the catch, which logs the
	 * raw object.
	 */
	private static void printLogResponse(JSONObject responseObject) {
		try {
			out.log(Level.INFO, "Response Code : "+ responseObject.optInt("RESPONSE_CODE", 0));
			if(responseObject.optString("RESPONSE_STR", null) != null) {
				JSONObject creatorResponse = new JSONObject(responseObject.optString("RESPONSE_STR", null));
				int code = creatorResponse.optInt("code", 0);
				if(code == 3000) {
					out.log(Level.INFO, "Response Message : Creator URL processed successfully");
				}
				else {
					out.log(Level.INFO, "Response Message : "+ responseObject.optString("RESPONSE_STR", null));
				}
			}
			else {
				out.log(Level.INFO, "Response Message : Response object is empty");
			}
		}catch (Exception e) {
			out.log(Level.INFO,"Error while logging creator response", e);
			out.log(Level.INFO, "Response object : "+responseObject);
		}
		
	}
}
