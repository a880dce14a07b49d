/*
 * Routes JSON:API requests to handler classes named in a path mapping. processRequest turns the
 * path into a mapping key by replacing the resource id segment with "{id}", sends unknown keys to
 * the web client's controller, and otherwise builds a handler through createInstance and invokes
 * its method reflectively. The handler's payload, an empty document, or an error payload built
 * from a caught exception is then written as the JSON response, with a status derived from it.
 * constructAPIMapping loads the inherited apiMapping, which processRequest reads directly.
 */
package com.calvodex.ads.fw.common.api.jsonapi;

import com.adventnet.sym.adsm.common.webclient.ADSMServletAPIController;
import com.calvodex.ads.fw.common.api.RestAPIUtil;
import com.calvodex.ads.fw.common.api.ServletAPI;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONAPIServlet extends ServletAPI {

    private static final Logger LOGGER = Logger.getLogger(JSONAPIServlet.class.getName());
    /**
     * Gives the default handler method name for each HTTP verb, matching the abstract methods of
     * JSONAPIResourceHandler; it is used when a mapping entry has no MTCALL_VALUE.
     */
    protected static Map<String, String> methodMapping = null;
    protected static String singleResourceUrlRegex = "(.+/)([\\w-.]+)";
    protected Pattern singleResourceUrlPattern = Pattern.compile(singleResourceUrlRegex);
    /**
     * Matches paths that have a segment after the id: in "/users/42/activate" the greedy first
     * group stops at "/users/", so group 2 is "42" and group 3 is "/activate".
     */
    protected static String actionUrlRegex = "(.+/)([\\w-.]+)(/.+)";
    protected Pattern actionUrlPattern = Pattern.compile(actionUrlRegex);

    static {
        methodMapping = new HashMap<>();
        methodMapping.put("GET", "handleGET");
        methodMapping.put("POST", "handlePOST");
        methodMapping.put("PATCH", "handlePATCH");
        methodMapping.put("DELETE", "handleDELETE");
    }

    protected void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        String method = httpServletRequest.getMethod();
        // Other verbs, such as PUT or OPTIONS, reach no branch, so nothing is written here.
        switch (method) {
            case "GET":
            case "POST":
            case "DELETE":
            case "PATCH":
                processRequest(httpServletRequest, httpServletResponse);
                break;
        }

    }

    protected void processRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        int responseCode = 200;
        String singleResourceId = null;
        JSONAPIPayload jsonapiPayloadResponse = null;
        try {
            httpServletRequest.setCharacterEncoding("UTF-8");
            String urlPath = httpServletRequest.getPathInfo();
            // Replace the resource id segment with "{id}" so the path matches the mapping key
            if (urlPath.matches(actionUrlRegex)) {
                Matcher actionUrlMatcher = actionUrlPattern.matcher(urlPath);
                if (actionUrlMatcher.matches()) {
                    singleResourceId = actionUrlMatcher.group(2);
                }
                urlPath = urlPath.replaceFirst(actionUrlRegex, "$1{id}$3");
            } else if (urlPath.matches(singleResourceUrlRegex)) {
                // A DELETE on a single resource defaults to 204; errors in the handler's payload
                // still turn the status into 422.
                if (httpServletRequest.getMethod().equalsIgnoreCase("DELETE")) {
                    responseCode = 204;
                }
                Matcher singleResourceUrlMatcher = singleResourceUrlPattern.matcher(urlPath);
                if (singleResourceUrlMatcher.matches()) {
                    singleResourceId = singleResourceUrlMatcher.group(2);
                }
                urlPath = urlPath.replaceFirst(singleResourceUrlRegex, "$1{id}");
            }
            // apiMapping must be built before requests arrive; if it is null, this call throws and
            // the request gets the 422 error reply.
            if (!apiMapping.has(urlPath)) {
                // A path the framework's map does not hold is one of the web client's (ADSMServletAPIMapping).
                int status = ADSMServletAPIController.getInstance().execute(httpServletRequest, httpServletResponse);
                if (status != 200) {
                    httpServletResponse.setStatus(status);
                }
                return;
            }

            JSONObject requestObject = JSONAPIUtil.getRequest(httpServletRequest);
            // A body without "data" gets one built from the URL id, so createInstance and the
            // handler see a data member for that id.
            if (singleResourceId != null && !requestObject.has("data")) {
                requestObject.put("data", JSONAPIUtil.getResourceObject(null, singleResourceId));
            }
            LOGGER.log(Level.INFO, " URL PATH :: {0}", new Object[]{urlPath});

            JSONObject mappingInfo = getMappingInfo(urlPath, apiMapping);
            if (mappingInfo != null) {
                // createInstance's result lives only in this local, so each request gets a new
                // handler, while an entry that already holds CLASS_INSTANCE is used as it is. If
                // createInstance failed, it returns {}, and the get below throws JSONException,
                // which ends in the 422 error reply.
                mappingInfo = (!mappingInfo.has("CLASS_INSTANCE")) ? createInstance(mappingInfo, httpServletRequest, requestObject) : mappingInfo;
                Object obj = mappingInfo.get("CLASS_INSTANCE");
                Method executionMethod = (Method) mappingInfo.get("METHOD_INSTANCE");
                LOGGER.log(Level.FINE, "Accessing URL: {0}, Class: {1}, Method : {2}", new String[]{urlPath, obj.getClass().getName(), executionMethod.getName()});
                jsonapiPayloadResponse = (JSONAPIPayload) executionMethod.invoke(obj);
            } else {
                LOGGER.log(Level.INFO, "ServletAPI unavailable for {0} ", urlPath);
            }

            // A null from the handler means 204 with an empty document, which renders as {}.
            if (jsonapiPayloadResponse == null) {
                responseCode = 204;
                jsonapiPayloadResponse = new JSONAPIPayload.Builder().build();
            }
            if (jsonapiPayloadResponse.getErrors() != null && jsonapiPayloadResponse.getErrors().size() > 0) {
                responseCode = 422;
            }
            httpServletResponse.setStatus(responseCode);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while executing JSONAPIV2Servlet.processRequest ", ex);
            jsonapiPayloadResponse = new JSONAPIPayload.Builder().setError(new JSONAPIError.Builder().setDetail(ex.getMessage()).build()).build();
            httpServletResponse.setStatus(422);
        }
        JSONAPIUtil.setResponseJSON(httpServletResponse, jsonapiPayloadResponse.getAsJsonObject());
    }

    /**
     * A mapping entry may hold one sub-object per HTTP verb; when the request's upper-cased verb
     * is a key, that sub-object replaces the entry. The entry then needs SERVLET_CLASS_NAME, whose
     * class must have the four-argument constructor, and may give MTCALL_VALUE to name a public
     * no-argument method. Any failure is logged, and an empty object is returned instead of
     * throwing.
     */
    protected static JSONObject createInstance(JSONObject mappingInfo, HttpServletRequest httpServletRequest, JSONObject requestObject) {
        JSONObject handlerInfo = new JSONObject();
        try {
            String httpMethodName = httpServletRequest.getMethod().toUpperCase();
            if (mappingInfo.has(httpMethodName)) {
                mappingInfo = mappingInfo.getJSONObject(httpMethodName);
            }
            JSONAPIPayload payload = new JSONAPIPayload.Builder().setData(requestObject).build();
            String resourceIdentifer = null;
            if (requestObject.has("data") && requestObject.getJSONObject("data").has("id")) {
                resourceIdentifer = requestObject.getJSONObject("data").getString("id");
            }
            String className = mappingInfo.optString("SERVLET_CLASS_NAME", null);
            Class<?> requestHandlerClass = Class.forName(className);
            Constructor<?> requestHandlerClassConstructor = requestHandlerClass.getConstructor(String.class, JSONObject.class, JSONAPIPayload.class, HttpServletRequest.class);
            // The resource identifier is the request's data.id or null, and the whole request
            // object is passed as the query-parameter argument.
            Object requestHandlerInstance = requestHandlerClassConstructor.newInstance(resourceIdentifer, requestObject, payload, httpServletRequest);
            Method requestHandlerMethod;
            if (mappingInfo.has("MTCALL_VALUE")) {
                requestHandlerMethod = requestHandlerClass.getMethod(mappingInfo.getString("MTCALL_VALUE"));
            } else {
                requestHandlerMethod = requestHandlerClass.getMethod(methodMapping.get(httpServletRequest.getMethod()));
            }
            handlerInfo.put("CLASS_INSTANCE", requestHandlerInstance);
            handlerInfo.put("METHOD_INSTANCE", requestHandlerMethod);

        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while creating instance for the requested URL ", e);
        }
        return handlerInfo;
    }

    /**
     * Builds the mapping on the first call; if constructAPIMapping fails, it logs the error and
     * this returns null.
     */
    public static JSONObject getApiMapping() {
        if (apiMapping == null) {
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
     * Returns an empty object for an unknown path, never null; processRequest hands such a path to
     * the web client's controller before it asks.
     */
    private JSONObject getMappingInfo(String urlPath, JSONObject apiMapping) throws JSONException {
        JSONObject mappingInfos = new JSONObject();

        if (!apiMapping.has(urlPath)) {
            return mappingInfos;
        }
        if (apiMapping.get(urlPath) instanceof JSONObject) {
            return apiMapping.getJSONObject(urlPath);
        }
        // An array entry is a list of single-key objects merged into one:
        // [{"GET":{...}},{"POST":{...}}] becomes {"GET":{...},"POST":{...}}, from which
        // createInstance then picks by verb. Only the first key of each element is read, and a
        // repeated key keeps the last value.
        JSONArray mappingArray = apiMapping.getJSONArray(urlPath);
        for (int i = 0; i < mappingArray.length(); i++) {
            JSONObject mappingObj = mappingArray.getJSONObject(i);
            String key = mappingObj.keys().next();
            JSONObject value = mappingObj.getJSONObject(key);
            mappingInfos.put(key, value);
        }
        return mappingInfos;
    }

}
