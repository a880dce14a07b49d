/*
 * Sends the request through a proxy client and reads the response as a stream, then passes the
 * result to processHttpStreamResult, a hook that does nothing here and can be overridden to
 * consume the data. The body and headers are set up as in the REST executor, from the API builder.
 * The client stays open while the hook runs and is closed before returning.
 */
package com.calvodex.wsmfw.apf.acf.core.executor.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.ConnectionClosedException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;

/**
 * 
 * APF action wrapper executor impl class for doing web requests/responses.
 * <br> Supports HTTP POST, PATCH, PUT, GET methods to send request
 * <br> Request body content should be JSON.
 * <br> Supports below context type:
 * 		 application/json
 * 		 application/json-patch+json
 * 
 */
public class APFActionStreamExecutorImpl extends APFActionRESTAPIExecutorImpl {

	private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIExecutorImpl.class.getName());
	
	@Override
	public HttpUtil.HttpResult constructHttpReqAndGetResponse(String absoluteURL,
			APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {
		JSONObject bodyContent;
		if(apiBuilder.getBodyContent() == null) {
			bodyContent =  new JSONObject();
		} else if(apiBuilder.getBodyContent() instanceof JSONObject) {
			bodyContent = (JSONObject)apiBuilder.getBodyContent();
		} else if(apiBuilder.getBodyContent() instanceof HashMap) {
			bodyContent = new JSONObject((Map)apiBuilder.getBodyContent());
		} else {
			// Any other body type is passed to the JSONObject constructor directly.
			bodyContent = new JSONObject(apiBuilder.getBodyContent());
		}
		HttpRequestBase httpRequestBase = HttpUtil.getHttpRequestBase(urlBuilder.getMethod(), bodyContent);
		httpRequestBase.setURI(URI.create(absoluteURL));
		
		JSONObject headerProperties = new JSONObject(apiBuilder.getHeaders());
		
		String headerKey; 
		for(Iterator<String> headerItr = headerProperties.keys(); headerItr.hasNext();) {
			headerKey = headerItr.next();
			httpRequestBase.setHeader(headerKey, headerProperties.getString(headerKey));
		}
		HttpUtil.HttpResult result = null;
		
		CloseableHttpClient httpClient = null;
		try {
			httpClient = HttpUtil.getProxyClient(urlBuilder.getTimeout());
			// The hook runs before the client is closed, so an override can still read the stream.
			result = HttpUtil.getHttpResponseStream(httpRequestBase,httpClient,urlBuilder.getTimeout());
			processHttpStreamResult(result);
		} catch (ConnectionClosedException e) {
			LOGGER.log(Level.WARNING, "Connection closed unexpectedly from destination...");
		} catch (Exception e) {
			// On any other exception the client is closed before the exception is rethrown to the
			// caller.
			httpClient.close();
			throw e;
		}
		httpClient.close();
		return result;
	}
	
	/**
	 * Process the byte stream of api response as data arrives
	 * @param result
	 * @throws Exception
	 */
	public void processHttpStreamResult(HttpUtil.HttpResult result) throws Exception {
		
	}

}
