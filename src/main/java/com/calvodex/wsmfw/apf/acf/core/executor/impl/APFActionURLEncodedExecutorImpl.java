/*
 * Sends one HTTP request whose body is a URL-encoded form built from the builder's body content,
 * then stores the result or any exception on the executor bean. doExecute first checks for an
 * exception passed on from the builder. It then calls APFActionExecutorHandler.setNextToken when
 * hasNext is true, appends the query parameters to the absolute URL, flattens the body into
 * name/value pairs and picks the request type from the method name. Headers are applied after the
 * URI is set. Failures during building or sending are caught and stored rather than thrown.
 */
package com.calvodex.wsmfw.apf.acf.core.executor.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorHandler;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorInterface;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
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

public class APFActionURLEncodedExecutorImpl implements APFActionExecutorInterface {

	private static final Logger LOGGER = Logger.getLogger(APFActionURLEncodedExecutorImpl.class.getName());

	@Override
	public void doExecute(APFActionExecutorBean actionExecutorBean) throws Exception {

		APFActionBuilderBean actionBuilderBean = actionExecutorBean.getActionBuilderBean();
		// If the builder already failed, no request is sent and the builder's exception is copied
		// onto the executor bean in the else branch.
		if (actionBuilderBean.getException() == null) {
			try {

				APFAPIURLBean urlBuilder = actionBuilderBean.getURLBuilder();

				// The next-token step runs only when hasNext is true, and it runs before the query
				// parameters and body are read from the builder.
				if (actionExecutorBean.hasNext()) {
					APFActionExecutorHandler.setNextToken(actionExecutorBean);
				}

				APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();

				// Query Parameters
				String[] queryParams = apiBuilder.getQueryParams();

				// Constructing URL
				String absoluteURL = HttpUtil.constructUrl(urlBuilder.getAbsoluteURL(), queryParams);

				// Converting json to key-value pairs for url-encoded payload
				JSONObject bodyParams = toBodyJSON(apiBuilder.getBodyContent());
				// Two slots per key: the even index holds the key and the following odd index its
				// value as text, e.g. {"a":1,"b":"x"} gives ["a","1","b","x"] in the JSONObject's
				// key order; an empty body gives a zero-length array and an empty form.
				String[] postParamStrings = new String[(int) (bodyParams.length() * 2)];

				int index = 0;
				Iterator<String> it = bodyParams.keys();

				while (it.hasNext()) {
					String key = it.next();
					postParamStrings[index++] = key;
					// toString turns nested objects or arrays into their JSON text, so each is
					// sent as a single encoded value.
					postParamStrings[index++] = bodyParams.get(key).toString();
				}

				// Form parameters
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

				// Steps by two so that postParamStrings[i] is the name and postParamStrings[i + 1]
				// its value.
				for (int i = 0; i < postParamStrings.length; i += 2) {
					postParameters.add(new BasicNameValuePair(postParamStrings[i], postParamStrings[i + 1]));
				}

				// Names and values are percent-encoded as UTF-8, e.g. a space becomes '+'.
				StringEntity entity = new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8);

				JSONObject headerProperties = new JSONObject(apiBuilder.getHeaders());

				// The entity is built for every method but is attached only for POST, PUT and
				// PATCH.
				HttpRequestBase httpRequestBase = getHttpRequestBase(actionBuilderBean.getURLBuilder().getMethod(),
						entity);
				// Setting http URI
				httpRequestBase.setURI(URI.create(absoluteURL));

				// setHeader replaces any earlier header of the same name, including the content
				// type set from the entity, if the headers repeat it.
				for (Iterator<String> headerItr = headerProperties.keys(); headerItr.hasNext();) {
					String headerKey = headerItr.next();
					httpRequestBase.setHeader(headerKey, headerProperties.getString(headerKey));
				}

				if (apiBuilder.getBodyContent() != null) {
					// Only parameter names are logged, values may hold credentials
					LOGGER.log(Level.INFO, "APFActionRESTAPIExecutorImpl : Http Body Content Keys : {0}",
							bodyParams.keySet().toString());
				}

				// A non-success result does not raise an exception; it is only logged and is still
				// stored as the action response.
				HttpUtil.HttpResult httpResponse = HttpUtil.getHttpResponse(httpRequestBase, urlBuilder.getTimeout());

				if (httpResponse.isSuccess()) {
					LOGGER.log(Level.INFO, "APFActionRESTAPIExecutorImpl Response : Http Result is success.");
				} else {
					LOGGER.log(Level.INFO, "APFActionRESTAPIExecutorImpl Response : Http Error Response  {0}",
							httpResponse.toString());
				}

				actionExecutorBean.setActionResponse(httpResponse);

			} catch (Exception exception) {
				// Any failure here, including invalid JSON in the body or headers, is stored on
				// the executor bean instead of propagating, so callers must check the bean for an
				// exception.
				LOGGER.log(Level.SEVERE, "Exception occurred in executor", exception);
				actionExecutorBean.setException(exception);
			}
		} else {
			LOGGER.log(Level.INFO, "Exception is forward from the builder");
			actionExecutorBean.setException(actionBuilderBean.getException());
		}

	}

	@Override
	public void reExecute(APFActionExecutorBean actionExecutorBean) throws Exception {
		// Re-execution repeats the whole flow, including the next-token step when hasNext is true.
		doExecute(actionExecutorBean);

	}

	/**
	 * A null body gives an empty object and a JSONObject is returned as is. A Map is wrapped and a
	 * String is parsed as JSON text, which throws if the text is invalid. Any other object goes
	 * through the JSONObject bean constructor, which reads its getters.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static JSONObject toBodyJSON(Object bodyContent) {
		if (bodyContent == null) {
			return new JSONObject();
		}
		if (bodyContent instanceof JSONObject) {
			return (JSONObject) bodyContent;
		}
		if (bodyContent instanceof Map) {
			return new JSONObject((Map) bodyContent);
		}
		if (bodyContent instanceof String) {
			return new JSONObject((String) bodyContent);
		}
		return new JSONObject(bodyContent);
	}

	/**
	 * Matching is case-sensitive, so "post" or any unknown name falls through to GET, and a null
	 * method throws a NullPointerException from the switch.
	 */
	public static HttpRequestBase getHttpRequestBase(String method, StringEntity requestEntity) {
		return switch (method) {
			case "POST" -> {
				HttpPost httpPost = new HttpPost();
				if (requestEntity != null) {
					httpPost.setEntity(requestEntity);
				}
				yield httpPost;
			}
			case "PUT" -> {
				HttpPut httpPut = new HttpPut();
				if (requestEntity != null) {
					httpPut.setEntity(requestEntity);
				}
				yield httpPut;
			}
			case "PATCH" -> {
				HttpPatch httpPatch = new HttpPatch();
				if (requestEntity != null) {
					httpPatch.setEntity(requestEntity);
				}
				yield httpPatch;
			}
			case "DELETE" -> new HttpDelete();
			default -> new HttpGet();
		};
	}

}
