/*
 * Sends a connection action's HTTP request and picks the body format from the action's
 * Content-Type header. Form-encoded requests are built here with Apache HttpClient: the body map
 * becomes name-value pairs, the method string picks the request class, and each header is copied
 * before HttpUtil runs it. Any other content type, or none, goes to HttpUtil.processHttpRequest
 * with the body as JSON.
 */
package com.calvodex.wsmfw.apf.integration.connection.cmf.executor;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.executor.impl.APFActionRESTAPIExecutorImpl;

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

public class APFActionConnectionExecutorImpl extends APFActionRESTAPIExecutorImpl {
	private static final Logger LOGGER = Logger.getLogger(APFActionConnectionExecutorImpl.class.getName());
	private static final String APPLICATION_JSON = "application/json";
	private static final String APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded";

	@Override
	public HttpUtil.HttpResult constructHttpReqAndGetResponse(String absoluteURL, APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {
        // The header lookup is an exact string match on both key and value. A value such as
        // application/x-www-form-urlencoded; charset=UTF-8 does not equal the form constant, so it
        // takes the JSON path.
        String contentType = (String) apiBuilder.getHeaders().getOrDefault("Content-Type", APPLICATION_JSON);
        switch (contentType) {
            case APPLICATION_FORM_URL_ENCODED:
                return postHttpRequest(absoluteURL, urlBuilder, apiBuilder);
            case APPLICATION_JSON:
            default:
                return processHttpRequest(absoluteURL, urlBuilder, apiBuilder);
		}
	}

	/**
	 * A null body becomes an empty JSON object and a JSONObject body is passed as it is. Any other
	 * body is wrapped by the JSONObject constructor. Headers and timeout come from the beans.
	 */
	private HttpUtil.HttpResult processHttpRequest(String absoluteURL, APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {
        return HttpUtil.processHttpRequest(absoluteURL, urlBuilder.getMethod(), new JSONObject(apiBuilder.getHeaders()), (apiBuilder.getBodyContent()==null) ? new JSONObject() : (apiBuilder.getBodyContent() instanceof JSONObject) ? (JSONObject) apiBuilder.getBodyContent() : new JSONObject(apiBuilder.getBodyContent()), urlBuilder.getTimeout());
	}

    private HttpUtil.HttpResult postHttpRequest(String absoluteURL, APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {
        // The URL parameter is replaced by the URL bean's absolute URL, so the caller's value is
        // ignored on this path.
        absoluteURL = urlBuilder.getAbsoluteURL();
        // The body is expected to be null, a HashMap or a JSONObject. A null body gives an empty
        // form.
        JSONObject bodyContentAsJSON = (apiBuilder.getBodyContent()==null) ? new JSONObject() : (apiBuilder.getBodyContent() instanceof HashMap) ? new JSONObject((HashMap<String,Object>)apiBuilder.getBodyContent()) : (JSONObject) apiBuilder.getBodyContent();
        // Keys and values are stored alternately, two slots per key, and values become text
        // through toString. For a body {a:1,b:x} the array is [a, 1, b, x], in the JSON key
        // iteration order.
        String[] postParamStrings= new String[bodyContentAsJSON.length() * 2];
        Iterator<String> it = bodyContentAsJSON.keys();
        int index = 0;
        while (it.hasNext()) {
            String key = it.next();
            postParamStrings[index++] = key;
            postParamStrings[index++] = bodyContentAsJSON.get(key).toString();
        }
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        // Pairs are read back two at a time, so each key is matched with the value stored right
        // after it.
        for (int i = 0; i < postParamStrings.length; i = i + 2) {
            postParameters.add(new BasicNameValuePair(postParamStrings[i], postParamStrings[i + 1]));
        }
        // The entity that is sent is UTF-8 encoded unless the URL bean configures a charset; the
        // entity built in the else branch below is never used.
        StringEntity entity = new UrlEncodedFormEntity(postParameters,StandardCharsets.UTF_8);
        if (urlBuilder.getEncodingCharset() != null) {
            entity = new UrlEncodedFormEntity(postParameters, urlBuilder.getEncodingCharset());
        } else {
            new UrlEncodedFormEntity(postParameters);
        }
        JSONObject headerProperties = new JSONObject(apiBuilder.getHeaders());
        // The same form entity is passed whatever the method is, but only POST, PUT and PATCH
        // attach it.
        HttpRequestBase httpRequestBase = getHttpRequestBase(urlBuilder.getMethod(), entity);
        httpRequestBase.setURI(URI.create(absoluteURL));
        Iterator<String> headerItr = headerProperties.keys();
        while (headerItr.hasNext()) {
            String headerKey = headerItr.next();
            httpRequestBase.setHeader(headerKey, headerProperties.getString(headerKey));
        }
        return HttpUtil.getHttpResponse(httpRequestBase, urlBuilder.getTimeout());
    }

    /**
     * Maps the method name to an Apache request object that has no URI yet. Unknown names fall
     * back to GET. Only the three body-carrying methods receive the entity, and only when it is
     * not null.
     */
    private static HttpRequestBase getHttpRequestBase(String method, StringEntity requestEntity) {
        HttpRequestBase request;
        switch (method) {
            case "GET":
            default:
                request = new HttpGet();
                break;
            case "POST":
                HttpPost httpPost = new HttpPost();
                if (requestEntity != null) {
                    httpPost.setEntity(requestEntity);
                }
                request = httpPost;
                break;
            case "DELETE":
                request = new HttpDelete();
                break;
            case "PUT":
                HttpPut httpPut = new HttpPut();
                if (requestEntity != null) {
                    httpPut.setEntity(requestEntity);
                }
                request = httpPut;
                break;
            case "PATCH":
                HttpPatch httpPatch = new HttpPatch();
                if (requestEntity != null) {
                    httpPatch.setEntity(requestEntity);
                }
                request = httpPatch;
                break;
        }
        return request;
    }
}
