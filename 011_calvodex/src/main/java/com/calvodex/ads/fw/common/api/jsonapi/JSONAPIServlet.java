/*
 * Routes GET, POST, PATCH and DELETE requests to handler classes found by URL in the inherited
 * apiMapping, then turns the handler's JSONAPIPayload into an HTTP status and a JSON body.
 * processRequest parses the URL and body and takes the mapping for the full URL, or else for the
 * URL path. invokeInstance then has createInstance build the handler by reflection and calls its
 * no-argument method. The static methodMapping supplies default method names, and apiMapping is
 * filled by constructAPIMapping, either directly or on first use through getApiMapping.
 */
package com.calvodex.ads.fw.common.api.jsonapi;

import com.calvodex.ads.fw.common.api.RestAPIUtil;
import com.calvodex.ads.fw.common.api.ServletAPI;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONAPIServlet extends ServletAPI {

    private static final Logger LOGGER = Logger.getLogger(JSONAPIServlet.class.getName());
	
    /**
     * Maps each HTTP method to the default no-argument handler method, used when the chosen
     * mapping has no MTCALL_VALUE; for example a POST calls handlePOST.
     */
    protected static Map<String, String> methodMapping = new HashMap<String, String>();
    	
	static {
    	methodMapping.put("GET", "handleGET");
    	methodMapping.put("POST", "handlePOST");
    	methodMapping.put("PATCH", "handlePATCH");
    	methodMapping.put("DELETE", "handleDELETE");
    	
	}
	
	@Override
	protected void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
		// Any other HTTP method, such as HEAD, matches no case, so nothing is written for it here.
		switch(httpServletRequest.getMethod()) {
		case "GET":
		case "POST":
		case "DELETE":
		case "PATCH":
			processRequest(httpServletRequest, httpServletResponse);
		}
		
	}
	
	protected void processRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
		JSONAPIPayload jsonapiPayloadResponse = null;
		try {
			// This is set before the body or parameters are read, because the container applies
			// the encoding only to reads made after this call.
			httpServletRequest.setCharacterEncoding("UTF-8");
			JSONObject parsedUrlData = JSONAPIUtil.parseURL(httpServletRequest);
			String parsedUrlPath = parsedUrlData.getString("PARSED_URL_PATH");
			String parsedUrl = parsedUrlData.getString("PARSED_URL");
			String resourceId = parsedUrlData.has("RESOURCE_ID") ? parsedUrlData.getString("RESOURCE_ID") : null;
			JSONObject requestObject = JSONAPIUtil.getRequest(httpServletRequest);
			// When the id appears only in the URL, a minimal data object carrying it is added, so
			// createInstance still finds data.id and passes it to the handler.
			if(resourceId != null && !requestObject.has("data")) {
				requestObject.put("data", JSONAPIUtil.getResourceObject(null, resourceId));
			}
			LOGGER.log(Level.INFO, " URL :: {0}", new Object[] {parsedUrl});
			LOGGER.log(Level.INFO, " URL PATH :: {0}", new Object[] {parsedUrlPath});
			// The full URL wins; the path mapping is used only when the full URL's lookup comes
			// back empty.
			JSONObject urlMappingInfo = getMappingInfo(parsedUrl, apiMapping);
			JSONObject urlPathMappingInfo = getMappingInfo(parsedUrlPath, apiMapping);
			if(urlMappingInfo != null && urlMappingInfo.length() > 0) {
				jsonapiPayloadResponse = invokeInstance(urlMappingInfo, httpServletRequest, requestObject, parsedUrl);
			}
			else if(urlPathMappingInfo != null && urlPathMappingInfo.length() > 0) {
				jsonapiPayloadResponse = invokeInstance(urlPathMappingInfo, httpServletRequest, requestObject, parsedUrlPath);
			}
			else {
				ADSResourceBundle rb = I18N.getInstance().getBundle(httpServletRequest);
				jsonapiPayloadResponse = new JSONAPIPayload.Builder().setError(rb.getString("ads.common.error.page_not_found"), "404").build();
				LOGGER.log(Level.INFO, "JSONAPI unavailable for {0} ", parsedUrl);
			}
			// The status defaults to 200. A null handler result gives 204 with an empty payload.
			// With errors, a single error's own status is used, and several errors, or one error
			// without a status, give 422. An error-free DELETE gives 204. For example, one error
			// with status 404 gives 404, and two errors give 422.
			String statusCode = "200";
			if(jsonapiPayloadResponse == null) {
				statusCode = "204";
				jsonapiPayloadResponse = new JSONAPIPayload.Builder().build();
			}
			if(jsonapiPayloadResponse.hasErrors()) {
				if(jsonapiPayloadResponse.getErrors().size() == 1 && jsonapiPayloadResponse.getFirstErrorObject().getStatus() != null) {
					statusCode = jsonapiPayloadResponse.getFirstErrorObject().getStatus();
				}
				else {
					statusCode = "422";
				}
			}
			else if(httpServletRequest.getMethod().equalsIgnoreCase("DELETE")) {
				statusCode = "204";
			}
			// A status that is not numeric makes parseInt throw, which the catch below turns into
			// a 500.
			httpServletResponse.setStatus(Integer.parseInt(statusCode));
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while executing JSONAPIServlet.processRequest ", ex);
			jsonapiPayloadResponse = new JSONAPIPayload.Builder().setError("ads.common.error.internal_error", "500").build();
			httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		JSONAPIUtil.setResponseJSON(httpServletResponse, jsonapiPayloadResponse.getAsJsonObject());
	}
		
	/**
	 * Returns a copy of the mapping with the handler instance and method added. If any reflective
	 * step fails, the error is only logged and the copy lacks those keys, so the get in
	 * invokeInstance throws and the request ends as a 500.
	 */
	protected static JSONObject createInstance(JSONObject mappingInfo, HttpServletRequest httpServletRequest, JSONObject requestObject) {
		try {
			String httpMethodName = httpServletRequest.getMethod().toUpperCase();
			// A mapping may hold one sub-object per upper-case HTTP method; without one for this
			// method, the mapping itself is used.
			if(mappingInfo.has(httpMethodName)) {
				mappingInfo = mappingInfo.getJSONObject(httpMethodName);
			}
			// The copy keeps the per-request handler out of the shared apiMapping entry; it is
			// shallow, so nested values stay shared.
			mappingInfo = copyMappingInfo(mappingInfo);
			JSONAPIPayload payload = new JSONAPIPayload.Builder()
													   .setData(requestObject)
													   .build();
			String resourceIdentifer = null;
			if(requestObject.has("data") && requestObject.getJSONObject("data").has("id")) {
				resourceIdentifer = requestObject.getJSONObject("data").getString("id");				
			}
			String className =  mappingInfo.optString("SERVLET_CLASS_NAME", (String)null);
			Class<?> requestHandlerClass = Class.forName(className);

			JSONObject queryParams = JSONAPIUtil.getParameters(httpServletRequest);
			// Each handler class needs a public constructor taking the resource id, query
			// parameters, payload and request, in that order.
			Constructor<?> requestHandlerClassConstructor = requestHandlerClass.getConstructor(String.class, JSONObject.class, JSONAPIPayload.class, HttpServletRequest.class);
			Object requestHandlerInstance = requestHandlerClassConstructor.newInstance(resourceIdentifer, queryParams, payload, httpServletRequest);
			Method requestHandlerMethod;
			if(mappingInfo.has("MTCALL_VALUE")) {
				requestHandlerMethod = requestHandlerClass.getMethod(mappingInfo.getString("MTCALL_VALUE"));
			}
			else {			
				requestHandlerMethod = requestHandlerClass.getMethod(methodMapping.get(httpServletRequest.getMethod()));
			}
			mappingInfo.put("CLASS_INSTANCE", requestHandlerInstance);
			mappingInfo.put("METHOD_INSTANCE", requestHandlerMethod);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while creating instance for the requested URL ", e);
		}
		return mappingInfo;
	}
	
	private static JSONObject copyMappingInfo(JSONObject mappingInfo) {
		JSONObject copy = new JSONObject();
		Iterator<String> keys = mappingInfo.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			copy.put(key, mappingInfo.get(key));
		}
		return copy;
	}
	
	private static JSONAPIPayload invokeInstance(JSONObject mappingInfo, HttpServletRequest httpServletRequest, JSONObject requestObject, String apiUrl) throws Exception {
		mappingInfo = createInstance(mappingInfo, httpServletRequest, requestObject);
		Object obj = mappingInfo.get("CLASS_INSTANCE");
	    Method executionMethod = (Method) mappingInfo.get("METHOD_INSTANCE");
	    LOGGER.log(Level.FINE, "Accessing URL: {0}, Class: {1}, Method : {2}", new String[] {apiUrl, obj.getClass().getName(),  executionMethod.getName()});
		// A null return is reported as 204, and an exception thrown by the handler reaches
		// processRequest and yields a 500.
		return (JSONAPIPayload)executionMethod.invoke(obj);
	}
	
	public static JSONObject getApiMapping() {
		// If RestAPIUtil throws, the field stays null, so a later call tries again.
		if(apiMapping == null) {
			
			constructAPIMapping();
		}
		return apiMapping;
	}
	
	public static void constructAPIMapping() {
		try {
			
			apiMapping = RestAPIUtil.getServletAPIClass();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while initialing ServletAPI map :: ", e);
		}
	}
	
	/**
	 * An absent key gives an empty object, which processRequest treats as no match, and a
	 * JSONObject is returned itself. An array of single-key objects is merged, so
	 * [{"GET":{}},{"POST":{}}] becomes {"GET":{},"POST":{}}.
	 */
	private JSONObject getMappingInfo(String urlPath, JSONObject apiMapping) throws JSONException {
		JSONObject mappingInfos = new JSONObject();
		if(!apiMapping.has(urlPath)) {
			return mappingInfos;
		}
		if(apiMapping.get(urlPath) instanceof JSONObject) {
			return apiMapping.getJSONObject(urlPath);
		}
		JSONArray mappingArray = apiMapping.getJSONArray(urlPath);
		for(int i=0;i<mappingArray.length(); i++) {
			JSONObject mappingObj = mappingArray.getJSONObject(i);
			// Only each element's first key is read, and a repeated key overwrites the earlier
			// one.
			String key = mappingObj.keys().next();
			JSONObject value = mappingObj.getJSONObject(key);
			mappingInfos.put(key, value);
		}
		return mappingInfos;
	}
	
}
