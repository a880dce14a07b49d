/*
 * Builds an outgoing REST call to a configured API and keeps the reply text for the caller to
 * read. The execute overloads funnel inward: product and API name resolve to an API id, the id
 * resolves to a base URL, and the id, URL and params version assembles the query string. The only
 * state is responseText, which each successful call overwrites, so getResponseText and
 * getResponseJSON must be called after execute on the same instance. Each overload rethrows any
 * failure as a plain Exception carrying only the original message.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RestAPI implements RestAPIConstants
{
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Null until a call completes; read by isResponseAvailable, getResponseText and
	 * getResponseJSON.
	 */
	private String responseText = null; 

	public void execute(Long productId, String apiName) throws Exception
	{
		try
		{
			Long apiId = RestAPIUtil.getAPIId(productId, apiName);
			// An empty Properties lets this overload reuse the parameter-taking path with no
			// caller parameters.
			Properties params = new Properties();
			execute(apiId, params);
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}
	
	public void execute(Long productId, String apiName, Properties params) throws Exception
	{
		try
		{
			Long apiId = RestAPIUtil.getAPIId(productId, apiName);
			execute(apiId, params);
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}
	
	public void execute(Long apiId, Properties params) throws Exception
	{
		try
		{
			StringBuilder url = new StringBuilder();
			url.append(RestAPIUtil.getAPIURL(apiId));
			execute(apiId, url, params);
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}
	
	public void execute(StringBuilder url, Properties params) throws Exception 
	{
		try
		{
			// Skips the authorization check and the added product, key and user parameters; the
			// params go straight to the connection helper.
			responseText = RestAPIUtil.getConnectionResult(url.toString(), params);
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}
	
	public void execute(Long apiId, StringBuilder url, Properties params) throws Exception
	{
		try
		{
			// When this returns false nothing is sent and responseText keeps whatever it held
			// before.
			if(RestAPIUtil.isParameterAuthorized(apiId, params))
			{
				StringBuilder paramsStr = new StringBuilder();
				Enumeration e = params.keys();
				while(e.hasMoreElements())
				{
					String key = (String) e.nextElement();
					// Every pair, including the first, is prefixed with "&", so the finished
					// string starts with "&"; key order follows the Properties enumeration, not
					// insertion order.
					paramsStr.append("&" + key + "=" + params.get(key));
				}
				String productName = CommonUtil.getProductName();
				String appDN = CommonUtil.getApplicationDomainName();
				paramsStr.append("&" + PRODUCT_NAME + "=" + URLEncoder.encode(productName));
				paramsStr.append("&" + HANDSHAKE_KEY + "=" + URLEncoder.encode(RestAPIKey.getInstance().getKey()));
				// Product name and handshake key are always added; user name, domain and
				// isProductUser are added only when a logged-in credential exists.
				if(AuthUtil.getUserCredential() != null)
				{
					Credential user = AuthUtil.getUserCredential();
					String loginName = user.getLoginName();
					String domainName = user.getDomainName();
					paramsStr.append("&" + USER_NAME + "=" + URLEncoder.encode(loginName));
					paramsStr.append("&" + DOMAIN_NAME + "=" + URLEncoder.encode(domainName));
					// Example: credential domain "CORP" and application domain "CORP" give
					// "&isProductUser=true"; the comparison is case-sensitive, so "corp" gives
					// false.
					paramsStr.append("&" + IS_PRODUCT_USER + (domainName.equals(appDN) ? "=true" : "=false"));
				}
				responseText = RestAPIUtil.getConnectionResult(url.toString(), paramsStr.toString());
			}
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
	}
	
	public boolean isResponseAvailable()
	{
		// An empty string counts as no response, same as null.
		return (responseText != null && !responseText.equals(""));
	}
	
	public String getResponseText() throws Exception
	{
		if(isResponseAvailable())
		{
			JSONObject responseObj = null;
			try
			{
				// A reply that is not a JSON object is logged at FINE and returned below as plain
				// text.
				responseObj = new JSONObject(responseText);
			}
			catch(Exception e)
			{
				out.log(Level.FINE, e.getMessage());
			}
			// All three keys must be present, matching the Properties that
			// RestAPIErrorHandlerImpl.getFormattedStatus builds; the whole reply text becomes the
			// exception message.
			if (responseObj != null && responseObj.has("ERROR_CODE") && responseObj.has("STATUS_MESSAGE") && responseObj.has("SEVERITY"))
			{
				throw new Exception(responseText);
			}
		}
		return responseText;
	}
	
	public JSONObject getResponseJSON()
	{
		try
		{
			// Any parse failure is logged and turned into a null return instead of an exception.
			return new JSONObject(responseText);
		}
		catch(Exception e)
		{
			out.log(Level.INFO, " ", e);
			return null;
		}
	}
}
