/*
 * Sends the action's body as an application/x-www-form-urlencoded form instead of JSON, replacing
 * only the request-building step of the REST executor. The body is turned into a JSON object,
 * flattened into name and value strings, paired, and wrapped in a UTF-8 form entity. A request of
 * the configured method gets that entity, the absolute URL and the builder's headers, and is sent
 * through HttpUtil with the URL builder's timeout.
 */
package com.calvodex.wsmfw.apf.acf.core.executor.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 
 * APF action wrapper executor impl class for doing web requests/responses.
 * <br> Supports HTTP POST method to send request
 * <br> Request body content should be JSON.
 * <br> Supports below context type:
 * 		 application/x-www-form-urlencoded
 * 
 */
public class APFActionPostUrlEncodedExecutorImpl extends APFActionRESTAPIExecutorImpl {

	private static final Logger LOGGER = Logger.getLogger(APFActionPostUrlEncodedExecutorImpl.class.getName());

	
	@Override
	public HttpUtil.HttpResult constructHttpReqAndGetResponse(String absoluteURL,
			APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {

		HttpRequestBase httpRequestBase;
		JSONObject headerProperties;
		// The body must be null, a HashMap or a JSONObject; null gives an empty form, and any
		// other type fails the cast.
		JSONObject bodyContentAsJSON = apiBuilder.getBodyContent() == null ? new JSONObject(): ((apiBuilder.getBodyContent() instanceof HashMap ) ? new JSONObject((HashMap)apiBuilder.getBodyContent()) : ((JSONObject)apiBuilder.getBodyContent()));
		// The array holds two slots per key; values go through toString, so {"a":1} becomes "a",
		// "1" and a nested object is sent as its JSON text.
		String [] postParamStrings = new String[bodyContentAsJSON.length() * 2];
		int index = 0;
		for (Iterator<String> it = bodyContentAsJSON.keys(); it.hasNext();) {
			String key = it.next();
			postParamStrings[index++] = key;
			postParamStrings[index++] = bodyContentAsJSON.get(key).toString();
		}
		
		ArrayList<NameValuePair> postParameters;
        postParameters = new ArrayList<>();
        for (int i = 0; i < postParamStrings.length; i = i+2) {
			postParameters.add(new BasicNameValuePair(postParamStrings[i],postParamStrings[i+1]));
		}
        // The form encoder escapes names and values, so "scope" with "a b" is sent as "scope=a+b".
        StringEntity entity = new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8);


		headerProperties = new JSONObject(apiBuilder.getHeaders());
		
		// Only POST, PATCH and PUT receive the entity; for DELETE and GET the form body is
		// dropped.
		httpRequestBase = getHttpRequestBase(urlBuilder.getMethod(),entity);
		
		httpRequestBase.setURI(URI.create(absoluteURL));
		
		String headerKey; 
		for(Iterator<String> headerItr = headerProperties.keys(); headerItr.hasNext();) {
			headerKey = headerItr.next();
			httpRequestBase.setHeader(headerKey, headerProperties.getString(headerKey));
		}
		
		return HttpUtil.getHttpResponse(httpRequestBase, urlBuilder.getTimeout());
	}
	
	/**
	 * To get given request type http based instance
	 * 
	 * @param method - POST, PATCH, DELETE, PUT, GET (default)
	 * @param requestEntity - entity set on POST, PATCH and PUT requests
	 * @return
	 */
	public static HttpRequestBase getHttpRequestBase(String method, StringEntity requestEntity) {
		
		HttpRequestBase request = null;
		// Matching is case-sensitive, so "post" or any unknown method yields a GET, and a null
		// method throws a NullPointerException from the switch.
		switch(method) {
			case "DELETE":
				request = new HttpDelete();
				break;
			case "POST":
				request = new HttpPost();
				if(requestEntity != null) {
					((HttpPost) request).setEntity(requestEntity);
				}
				break;
			case "PATCH":
				request = new HttpPatch();
				if(requestEntity != null) {
					((HttpPatch) request).setEntity(requestEntity);
				}
				break;
			case "PUT":
				request = new HttpPut();
				if(requestEntity != null) {
					((HttpPut) request).setEntity(requestEntity);
				}
				break;
			default:
				request = new HttpGet();
		}
		
		return request;
	}

}
