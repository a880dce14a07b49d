/*
 * Builds add, view, update and delete calls against a remote form and report publish API by
 * filling owner, application and private-link values into URL templates. The four values are held
 * per instance in mandatoryParams, set either directly or from the ADSCreatorV2Details row found
 * by getCreatorDetails for a module. Each call goes to sendHttpRequest, or to sendHttpPatchRequest
 * for updates, which return a JSONObject with RESPONSE_CODE and RESPONSE_STR, or an empty object
 * when the request threw. printLogResponse logs each result, and the static processURL sends a
 * ready-made URL without an instance.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.ssl.ADSURLConnection;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.json.JSONObject;

public class CreatorV2API 
{
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Holds the two private links, the owner name and the application link name that every
	 * instance method reads when building its URL; setCreatorParams fills it.
	 */
	private JSONObject mandatoryParams = new JSONObject(); 
    /**
     * Canned reply that both send methods return when the DENY_INTERNET_ACCESS system property is
     * true. It is static, so one object is shared by all instances and static calls, and it is
     * refilled with the same 404 code and message key on each construction and each processURL
     * call.
     */
    private static JSONObject deniedAccessState = new JSONObject();

    /*
	 * Description : Constructor to initialize the creator parameters
	 * parameters : formPrivateLink,reportPrivateLink,ownerName,applicationLinkName
	 */
	public CreatorV2API(String formPrivateLink, String reportPrivateLink, String ownerName, String applicationLinkName) throws Exception
	{
		setCreatorParams(formPrivateLink, reportPrivateLink, ownerName, applicationLinkName);
	}
	
	public CreatorV2API(String moduleName) 
	{
		// When no ADSCreatorV2Details row matches the module, getCreatorDetails returns an empty
		// object, so every optString here yields null and the instance is set up with null links
		// and names.
		JSONObject creatorApiDetails = getCreatorDetails(moduleName);
		setCreatorParams(creatorApiDetails.optString("FORM_PRIVATE_LINK", null), creatorApiDetails.optString("REPORT_PRIVATE_LINK", null), 
			creatorApiDetails.optString("OWNER_NAME", null), creatorApiDetails.optString("APP_LINK_NAME", null));
	}

	private void setCreatorParams(String formPrivateLink, String reportPrivateLink, String ownerName, String applicationLinkName) 
	{			
		this.mandatoryParams.put("FORM_PRIVATE_LINK",formPrivateLink);
		this.mandatoryParams.put("REPORT_PRIVATE_LINK",reportPrivateLink);
		this.mandatoryParams.put("OWNER_NAME",ownerName);
		this.mandatoryParams.put("APP_LINK_NAME",applicationLinkName);
		
		// Filling the shared denied reply here makes it ready before any instance method can
		// return it.
		deniedAccessState.put("RESPONSE_CODE", 404);
		deniedAccessState.put("RESPONSE_STR", "ads.creator.access.denied");
	}

	/*
	 * Description : Adds a new record in the given form
	 * parameters : formLinkName,parameters
	 */
	public JSONObject addRecord(String formLinkName,JSONObject parameters)
	{
		JSONObject responseObject = new JSONObject();
		String creatorAPIURL = "https://creator.zoho.com/publishapi/v2/{0}/{1}/form/{2}";
		// Adding uses the form private link, while update, view and delete use the report private
		// link.
		creatorAPIURL += "?privatelink="+this.mandatoryParams.optString("FORM_PRIVATE_LINK",null);
		
		// MessageFormat puts the owner name in {0}, the application link name in {1} and the form
		// link name in {2}, giving the path segments owner, app, form, formLinkName.
		String apiURL = MessageFormat.format(creatorAPIURL,this.mandatoryParams.optString("OWNER_NAME"),this.mandatoryParams.optString("APP_LINK_NAME"),formLinkName);
		
		JSONObject data = new JSONObject();
		// The record fields are wrapped under a data key, so {"a":1} is sent as {"data":{"a":1}}.
		data.put("data", parameters);
    	
    	out.log(Level.INFO, "CreatorV2API - Add Record Called");
    	// A POST that throws leaves an empty object, which printLogResponse then logs with
    	// response code 0.
    	responseObject = sendHttpRequest(apiURL,data.toString(),"POST");
    	out.log(Level.INFO, "CreatorV2API - Add Record response : ");
    	printLogResponse(responseObject);
    	return responseObject;
	}

	/*
	 * Description : Updates the records matching the criteria in the given report
	 * parameters : reportLinkName,parameters,criteria
	 */
	public JSONObject updateRecord(String reportLinkName,JSONObject parameters,String criteria) throws Exception
	{
		JSONObject responseObject = new JSONObject();
		String creatorAPIURL = "https://creator.zoho.com/publishapi/v2/{0}/{1}/report/{2}";
		creatorAPIURL += "?privatelink="+this.mandatoryParams.optString("REPORT_PRIVATE_LINK",null);
		
		String apiURL = MessageFormat.format(creatorAPIURL,this.mandatoryParams.optString("OWNER_NAME"),this.mandatoryParams.optString("APP_LINK_NAME"),reportLinkName);
		
		JSONObject data = new JSONObject();
		// The criteria is wrapped in parentheses, so ID == 5 is sent as (ID == 5), next to the new
		// field values under data.
		data.put("criteria", "(" + criteria + ")");		
		data.put("data", parameters);
		
				
		out.log(Level.INFO, "CreatorV2API - Update Record Called");
    	// PATCH goes through the Apache client because HttpURLConnection does not accept PATCH as
    	// a request method.
    	responseObject = sendHttpPatchRequest(apiURL,data.toString());
    	out.log(Level.INFO, "CreatorV2API - Update Record response : ");
    	printLogResponse(responseObject);
    	return responseObject;
	}

	/*
	 * Description : Fetches records from a given report
	 * parameters : reportLinkName,criteria
	 */
	public JSONObject viewRecords(String reportLinkName,String criteria) throws Exception
	{
		JSONObject responseObject = new JSONObject();
		String creatorAPIURL = "https://creator.zoho.com/publishapi/v2/{0}/{1}/report/{2}";
		creatorAPIURL += "?privatelink="+this.mandatoryParams.optString("REPORT_PRIVATE_LINK",null);
		
		String apiURL = MessageFormat.format(creatorAPIURL,this.mandatoryParams.optString("OWNER_NAME"),this.mandatoryParams.optString("APP_LINK_NAME"),reportLinkName);
		
		// A null criteria adds no filter, so the whole report is requested; otherwise the text
		// goes through the single-argument URLEncoder.encode, which uses the platform default
		// charset.
		if(criteria != null)
		{
			apiURL += "&criteria=" + URLEncoder.encode(criteria);	    		
   		 }
		
		out.log(Level.INFO, "CreatorV2API - View Records Called");
		// A null body is allowed here only because sendHttpRequest writes no body for GET.
		responseObject = sendHttpRequest(apiURL, null,"GET");
		out.log(Level.INFO, "CreatorV2API - View Record response : ");
    	printLogResponse(responseObject);
		return responseObject;
	}
	
	public JSONObject deleteRecord(String reportLinkName,String criteria) throws Exception
	{
		JSONObject responseObject = new JSONObject();
		String creatorAPIURL = "https://creator.zoho.com/publishapi/v2/{0}/{1}/report/{2}";
		creatorAPIURL += "?privatelink="+this.mandatoryParams.optString("REPORT_PRIVATE_LINK",null);
		
		String apiURL = MessageFormat.format(creatorAPIURL,this.mandatoryParams.optString("OWNER_NAME"),this.mandatoryParams.optString("APP_LINK_NAME"),reportLinkName);
		
		JSONObject data = new JSONObject();
		data.put("criteria", "(" + criteria + ")");

		out.log(Level.INFO, "CreatorV2API - Delete Record Called");
    	// DELETE carries the criteria in a JSON body rather than in the query string;
    	// sendHttpRequest writes a body for every method other than GET.
    	responseObject = sendHttpRequest(apiURL,data.toString(),"DELETE");
    	out.log(Level.INFO, "CreatorV2API - Delete Record response : ");
    	printLogResponse(responseObject);
		return responseObject;
	}
	
	/**
	 * Body-less shorthand, meant for GET; any other method reaches the send path with null params.
	 */
	public static String processURL(String apiURL, String methodName)
	{
		return processURL(apiURL, methodName, null);
	}
	
	public static String processURL(String apiURL, String methodName, JSONObject data)
	{
		// Static callers may run before any constructor, so the shared denied reply is filled here
		// as well.
		deniedAccessState.put("RESPONSE_CODE", 404);
        deniedAccessState.put("RESPONSE_STR", "ads.creator.access.denied");
		
		String params = data != null ? data.toString() : null;
		
		JSONObject responseObject = new JSONObject();
		
		if(methodName.equals("PATCH"))
		{
			responseObject = sendHttpPatchRequest(apiURL,params);
		}
		else
		{
			responseObject = sendHttpRequest(apiURL,params,methodName);
		}
		
		out.log(Level.INFO, "CreatorV2API - process URL response : ");
		printLogResponse(responseObject);
		// Only the raw body is returned: the denied message key when internet access is denied, or
		// null when the request threw and left an empty object.
		return responseObject.optString("RESPONSE_STR", null);
	}
	
	/*
	 * Description : Sends HTTP request to creator
	 * parameters : serverUrl,params,methodName
	 */
	@SuppressWarnings("resource")
	private static JSONObject sendHttpRequest(String serverUrl, String params, String methodName)
	{
		// Stays empty unless the whole exchange succeeds, so callers get an empty object after any
		// exception.
		JSONObject postResponse = new JSONObject();
		DataOutputStream dos = null;
		BufferedReader rd = null;
		HttpURLConnection connection = null;
		try
		{
			// Boolean.parseBoolean gives false for a missing property, so requests go out unless
			// DENY_INTERNET_ACCESS is exactly true in any case; the shared object itself is
			// returned, so callers all see the same instance.
			if(Boolean.parseBoolean(System.getProperty("DENY_INTERNET_ACCESS")))
			{
				return deniedAccessState;
			}
			URL url = new URL(serverUrl);
			connection = ADSURLConnection.openADSURLConnectionWithProxy(url, true);
			connection.setDoInput(true);
			connection.setRequestMethod(methodName);
			connection.setRequestProperty("Content-type", "application/json");
			
			// GET carries no body; every other method writes params, and a null params makes
			// getBytes throw, which leaves an empty result.
			if(!methodName.equals("GET"))
			{
				connection.setDoOutput(true);
				dos = new DataOutputStream(connection.getOutputStream());
				dos.write(params.getBytes("UTF-8"));
				dos.flush();
			}
			
			StringBuilder responseBuilder=new StringBuilder();
			String inputLine;
			String response = null;
			
			int responseCode = connection.getResponseCode();

			// Only 200 reads the normal stream. Any other code, such as 201 or 404, reads the
			// error stream, and that body still ends up in RESPONSE_STR. If the connection offers
			// no error stream, building the reader throws and the empty result is returned.
			if (responseCode == 200)
			{
				rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			}
			else
			{
				rd = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
		    }
			responseBuilder = new StringBuilder();
			// Lines are joined with no separator, so line breaks in the body are dropped.
			while ((inputLine = rd.readLine()) != null)
			{
				responseBuilder.append(inputLine);
			}
			rd.close();
			response = responseBuilder.toString();

			// The value of "RESPONSE_STR" holds the response code and message returned by Creator.
			
			postResponse.put("RESPONSE_CODE", responseCode);
			postResponse.put("RESPONSE_STR", response);
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Exception in CreatorV2API.sendHttpRequest()", e);
		}
		finally
		{
			// Closing runs in finally so that early exceptions still release the stream and the
			// connection; exceptions raised while closing are only logged.
			try 
			{
				if (dos != null) 
				{
					dos.close();
				}
				if (rd != null) 
				{
					rd.close();
				}
				if (connection != null)
				{
					connection.disconnect();
				}
			} 
			catch (Exception e)
			{
				out.log(Level.INFO, "Exception in CreatorV2API.sendHttpRequest()", e);
			}
		}
		return postResponse;
	}
	
	private static JSONObject sendHttpPatchRequest(String serverUrl,String params)
	{
		// Stays empty when the client cannot be built or when any step throws.
		JSONObject responseObject = new JSONObject();
		BufferedReader rd = null;
		CloseableHttpClient httpClient = null;
		CloseableHttpResponse httpResponse = null;
		try 
		{
			if(Boolean.parseBoolean(System.getProperty("DENY_INTERNET_ACCESS")))
			{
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
			
			// A new client is built for each call. Its builder also puts the timeouts and any
			// proxy auth header on the request itself, so it must run before execute.
			httpClient = getHttpClientWithProxy(request, proxySettings);
			
			// getHttpClientWithProxy returns null when its setup threw, for example on a PORT
			// value that is not a number, so no request is sent.
			if (httpClient == null)
			{
				out.log(Level.INFO, "CreatorV2API - Proxy connection cannot be established");
				return responseObject;
			}
			httpResponse = httpClient.execute(request);
			
			// A response without an entity leaves RESPONSE_STR as an empty string, while
			// RESPONSE_CODE still carries the status.
			if (httpResponse.getEntity() != null)
			{
				rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));								
				while ((line = rd.readLine()) != null) 
				{
					result.append(line);
				}
				rd.close();
			}
			
			responseObject.put("RESPONSE_CODE", httpResponse.getStatusLine().getStatusCode());
			responseObject.put("RESPONSE_STR", result.toString());
		} catch (FileNotFoundException fe) {
			out.log(Level.INFO, "Exception occurred in sendHttpPatchRequest : FileNotFoundException");
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in CreatorV2API.sendHttpPatchRequest()", e);
		} finally {
			try {
				if (rd != null) {
					rd.close();
				}
				if (httpResponse != null) {
					httpResponse.close();
				}
				if (httpClient != null) {
					httpClient.close();
				}
			} catch (Exception e) {
				out.log(Level.INFO, "Exception in CreatorV2API.sendHttpPatchRequest()", e);
			}
		}
		return responseObject;
	}
	
	/**
	 * Creates an HttpClient whose TLS sockets use the ADSURLConnection trust managers and the
	 * default hostname verifier, with 20000 ms socket, connect and connection-request timeouts,
	 * and routes it through a proxy when proxySettings has entries. The same RequestConfig is also
	 * set on the request. Any exception is logged and null is returned, so callers must check for
	 * null.
	 */
	private static CloseableHttpClient getHttpClientWithProxy(HttpRequestBase request,JSONObject proxySettings) throws Exception
	{
		RequestConfig requestConfig = null;
		CloseableHttpClient httpClient = null;
		try 
		{
			SSLContext sslContext = SSLContexts.createDefault();
			sslContext.init(null, ADSURLConnection.getADSTrustManager(), new SecureRandom());
			
			HostnameVerifier hostVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
			
			SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext, hostVerifier);
			// Non-empty settings need SERVER_NAME and PORT as strings. PORT is parsed, so "8080"
			// becomes 8080, while a missing key or a value that is not a string throws and ends in
			// null.
			if(proxySettings != null && proxySettings.length() > 0)
			{
				String serverName = (String) proxySettings.get("SERVER_NAME");
				int serverPort = Integer.parseInt((String) proxySettings.get("PORT"));
				
				// Credentials are sent as a Basic Proxy-Authorization header on the request: user
				// u with password p is Base64 of u:p, giving Basic dTpw. PASSWORD must be present
				// whenever USER_NAME is.
				if(proxySettings.has("USER_NAME"))
				{
					String username = (String) proxySettings.get("USER_NAME");
					String password = (String) proxySettings.get("PASSWORD");
					
					String encodedUserPwd = java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes("UTF-8"));
					request.setHeader("Proxy-Authorization", "Basic "+encodedUserPwd);
				}
				
				HttpHost proxy = new HttpHost(serverName, serverPort);
				requestConfig = RequestConfig.custom().setProxy(proxy).setSocketTimeout(20000).setConnectTimeout(20000)
						.setConnectionRequestTimeout(20000).build();
				
				httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig)
						.setSSLSocketFactory(socketFactory).build();
			}
			else
			{
				requestConfig = RequestConfig.custom().setSocketTimeout(20000).setConnectTimeout(20000)
						.setConnectionRequestTimeout(20000).build();
				httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig)
						.setSSLSocketFactory(socketFactory).build();
			}
			
			// A config set on the request takes precedence over the client default, and both carry
			// the same timeouts and proxy here.
			request.setConfig(requestConfig);
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Exception in CreatorV2API.getHttpClientWithProxy()", e);
		}
		return httpClient;
	}
	
	/*
	 * Description : Fetches the module details from ADSCreatorV2Details
	 * parameters : module
	 */
	public static JSONObject getCreatorDetails(String module) 
	{
		JSONObject creatorDetails = new JSONObject();
		try 
		{
			Long productId = CommonUtil.getProductId();
			// Rows are filtered by the current product id and the given module name, and only the
			// first matching row is used.
			Criteria criteria = new Criteria(new Column("ADSCreatorV2Details", "PRODUCT_ID"), productId, 0);
			criteria = criteria.and(new Criteria(new Column("ADSCreatorV2Details", "MODULE_NAME"), module, 0));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSCreatorV2Details", criteria);
			if(!dataObject.isEmpty()) 
			{
				Row row = dataObject.getFirstRow("ADSCreatorV2Details");
				// If a cast fails, the copy stops and the object keeps only the keys put before
				// it.
				creatorDetails.put("OWNER_NAME", (String) row.get("OWNER_NAME"));
				creatorDetails.put("APP_LINK_NAME", (String) row.get("APP_LINK_NAME"));
				creatorDetails.put("FORM_PRIVATE_LINK", (String) row.get("FORM_PRIVATE_LINK"));
				creatorDetails.put("REPORT_PRIVATE_LINK", (String) row.get("REPORT_PRIVATE_LINK"));
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in CreatorV2API.getCreatorDetails()" , e);
		}
		return creatorDetails;
	}
	
/**
 * Logs RESPONSE_CODE, or 0 when it is absent. It then logs a fixed success line when the body's
 * JSON code is 3000, or the raw body otherwise. A body that is not a JSON object, such as the
 * denied message key, makes parsing throw, and the catch logs the whole response object instead.
 */
private static  void printLogResponse(JSONObject responseObject) 
{
    	
    	try {
        	out.log(Level.INFO, "Response Code : " + responseObject.optInt("RESPONSE_CODE", 0) );
        	if(responseObject.optString("RESPONSE_STR", null) != null) 
        	{
        		JSONObject creatorResponse = new JSONObject(responseObject.optString("RESPONSE_STR", null)); 
        		int code = creatorResponse.optInt("code", 0);
        		if(code == 3000 ) 
        		{
        			out.log(Level.INFO, "Response Message : " + "Creator URL processed successfully");
        		}
        		else
        		{
        			out.log(Level.INFO, "Response Message : " + responseObject.optString("RESPONSE_STR", null));
        		}
        	}
        	else
        	{
        		out.log(Level.INFO, "Response Message : " + "Response object is empty");
        	}
		} catch (Exception e) {
			out.log(Level.INFO, "Error while logging creator response", e);
			out.log(Level.INFO, "Response object : " + responseObject);
		} 
    }
}
