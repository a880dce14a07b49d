/*
 * Calls REST APIs registered with RestAPIUtil and keeps the outcome on the instance. execute
 * stores the response text, and getConnectionData returns decoded bytes and may store response
 * headers. The productId and apiName overloads resolve an API id and URL, then reach the id-based
 * execute. That method checks the parameters against the API, appends the product name, handshake
 * key and, when a user is logged in, the user's identity, and sends the request. The getters read
 * whatever the most recent call stored, so one instance holds one response at a time.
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

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class RestAPI implements RestAPIConstants {

    private static Logger out = Logger.getLogger("ADSLogger");
	private String responseText = null;
    private JSONObject responseHeaders = null;

    /**
     * Sends no caller parameters. Failures are rethrown as a plain Exception carrying only the
     * original message.
     */
    public void execute(Long productId, String apiName) throws Exception{
        try {
            execute( RestAPIUtil.getAPIId(productId, apiName), new Properties());
        }catch (Exception e){
            throw new Exception(e.getMessage());
        }
    }

    public void execute(Long productId, String apiName, Properties params) throws Exception{
        try {
            execute( RestAPIUtil.getAPIId(productId, apiName), params);
        }catch (Exception e){
            throw new Exception(e.getMessage());
        }
    }

	/**
	 * Executes REST API for the given apiId and parameters
	 * @param apiId
	 * @param params
	 * @throws Exception
	 */
	public void execute(Long apiId, Properties params) throws Exception{
		try{
			StringBuilder url = new StringBuilder();
			
			// The URL comes from the API registration; authorization and parameter building happen
			// in execute(apiId, url, params).
			url.append(RestAPIUtil.getAPIURL(apiId));
			
			execute(apiId, url, params);
		} catch (Exception e) {
            throw new Exception(e.getMessage());
		}
	}

	/**
	 * Executes the given REST API URL with the specified parameters.
	 * @param url
	 * @param params
	 * @throws Exception
	 */
	public void execute(StringBuilder url, Properties params) throws Exception {
        // Unlike the id-based overload, this one runs no parameter authorization and adds no
        // product, key or user fields; the Properties go to RestAPIUtil as they are.
        try {
			responseText = RestAPIUtil.getConnectionResult(url.toString(), params);
		} catch (Exception e) {
            out.log(Level.INFO, " ", e);
            throw new Exception(e.getMessage());
		}
	}

	/**
	 * Executes the given REST API URL with the specified parameters and check parameter authorization.
	 * @param url
	 * @param params
	 * @throws Exception
	 */
	public void execute(Long apiId, StringBuilder url, Properties params) throws Exception {
		try {
			// When the parameters are not authorized, nothing is sent and responseText keeps the
			// value from any earlier call.
			if(RestAPIUtil.isParameterAuthorized(apiId, params)){
				StringBuilder paramsStr = new StringBuilder();
				
				Enumeration e = params.keys();
				while(e.hasMoreElements()){
					String key = (String)e.nextElement();
					// Caller values are appended as they are, in hash-table order, while the
					// fields below are URL-encoded. Each pair starts with '&', so params {id=5}
					// give "&id=5&PRODUCT_NAME=...&HANDSHAKE_KEY=...".
					paramsStr.append("&"+key+"="+params.get(key));
				}

				String productName = CommonUtil.getProductName();
				String appDN = CommonUtil.getApplicationDomainName();
				// The one-argument URLEncoder.encode uses the platform default charset, whereas
				// getConnectionData passes UTF-8.
				paramsStr.append("&PRODUCT_NAME="+ URLEncoder.encode(productName));
				paramsStr.append("&HANDSHAKE_KEY="+ URLEncoder.encode( RestAPIKey.getInstance().getKey() ));
				
				if(AuthUtil.getUserCredential() != null){
					Credential userCredential = AuthUtil.getUserCredential();
					String loginName = userCredential.getLoginName();
					String domainName = userCredential.getDomainName();
					paramsStr.append("&userName="+ URLEncoder.encode(loginName));
					paramsStr.append("&domainName="+ URLEncoder.encode(domainName));
					// isProductUser is true when the login domain equals the application's own
					// domain name.
					paramsStr.append("&isProductUser"+ (domainName.equals(appDN)?"=true":"=false"));
				}
				
				responseText = RestAPIUtil.getConnectionResult(url.toString(), paramsStr.toString());
			} 
		} catch (Exception e) {
            throw new Exception(e.getMessage());
		}
	}
	
	
	/**
	 * Checks whether response text available or not.
	 * @return true/false
	 */
	public boolean isResponseAvailable(){
		// Null and empty text both count as no response.
		return !(responseText == null || responseText.equals(""));
	}
	
	/**
	 * Returns REST API response text.
	 * @return responseText
	 */
	public String getResponseText() throws Exception{
        try {
            if (isResponseAvailable()) {
                JSONObject responseObj = null;
                try {
                    responseObj = new JSONObject(responseText);
                } catch (Exception e) {
                    //responseText is not a json string, just do the rest of the processing.
                    out.log(Level.FINE, e.getMessage());
                }
                // Text that parses as JSON with all of ERROR_CODE, STATUS_MESSAGE and SEVERITY
                // matches the shape built by RestAPIErrorHandlerImpl.getFormattedStatus. Such text
                // is thrown as an Exception whose message is the whole text; any other text, JSON
                // or not, is returned.
                if (responseObj != null && responseObj.has("ERROR_CODE") &&
                        responseObj.has("STATUS_MESSAGE") &&
                        responseObj.has("SEVERITY")) {
                    throw new Exception(responseText);
                }
            }
        }catch (Exception e){
            throw e;
        }
		return responseText; 
	}

	/**
	 * Returns REST API response as JSONObject.
	 * @return responseText
	 */
	public JSONObject getResponseJSON(){
        try {
            // Returns null when the stored text is not a JSON object; the error shape is not
            // checked here.
            return new JSONObject(responseText);
        }catch (Exception e){
            out.log(Level.INFO, " ", e);;
            return null;
        }
	}
	
	/**
	 * Resolves the API id and URL, then delegates.
	 */
	public byte[] getConnectionData(Long productId, String apiName, Properties params) throws Exception{
		Long apiId = RestAPIUtil.getAPIId(productId, apiName);
		StringBuilder url = new StringBuilder( RestAPIUtil.getAPIURL(apiId) );
		return getConnectionData(apiId, url, params);
	}
	
	public byte[] getConnectionData(Long apiId, StringBuilder url, Properties params) throws Exception {
        byte[] result = null;
        try {
            // includeHeaders is false when absent. Because it stays in params, it is also sent
            // along with the other parameters.
            boolean includeHeaders = Boolean.parseBoolean(params.getProperty("includeHeaders"));
            if (RestAPIUtil.isParameterAuthorized(apiId, params)) {
                StringBuilder paramsStr = new StringBuilder();

                Enumeration e = params.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    paramsStr.append("&" + key + "=" + params.get(key));
                }
                String productName = CommonUtil.getProductName();
                String appDN = CommonUtil.getApplicationDomainName();
                paramsStr.append("&PRODUCT_NAME=" + URLEncoder.encode(productName, "UTF-8"));
                paramsStr.append("&HANDSHAKE_KEY=" + URLEncoder.encode(RestAPIKey.getInstance().getKey(), "UTF-8"));

                if (AuthUtil.getUserCredential() != null) {
                    Credential userCredential = AuthUtil.getUserCredential();
                    String loginName = userCredential.getLoginName();
                    String domainName = userCredential.getDomainName();
                    paramsStr.append("&userName=" + URLEncoder.encode(loginName, "UTF-8"));
                    paramsStr.append("&domainName=" + URLEncoder.encode(domainName, "UTF-8"));
                    paramsStr.append("&isProductUser" + (domainName.equals(appDN) ? "=true" : "=false"));
                }
                // The helper's result carries the body as Base64 under "data", plus the headers
                // under "headers" when asked.
                JSONObject connectionData = RestAPIUtil.getConnectionData(url.toString(), paramsStr.toString(), includeHeaders);
                if (includeHeaders) {
                    // Headers are replaced only when requested, so getResponseHeaders may still
                    // return those of an earlier call.
                    responseHeaders = connectionData.getJSONObject("headers");
                }
                return Base64.decodeBase64(connectionData.getString("data"));
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        // Reached only when the parameters are not authorized, giving null.
        return result;
	}
    public JSONObject getResponseHeaders() {
        return responseHeaders;
    }
}
