/*
 * Routes each request to a handler method held in the inherited apiMapping. processRequest
 * replaces concrete ids in the URL path with "{id}", looks that pattern up through getMappingInfo,
 * calls createInstance when the entry has no CLASS_INSTANCE, and invokes the stored
 * METHOD_INSTANCE reflectively with the request JSON. Ids taken from the path go into the
 * request's "data" member, and the handler's result becomes the body and sets the status.
 * processRequest reads apiMapping directly, so constructAPIMapping or getApiMapping must have
 * filled it first.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.common.api.ServletAPI;

import java.io.IOException;
import java.lang.reflect.Method;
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

@SuppressWarnings("serial")
public class JSONAPIServlet extends ServletAPI {

    private static Logger logger = Logger.getLogger("ClientLogger");

    /**
     * Matches only a path with exactly one digit run and non-digit text on both sides;
     * "/api/users/42/enable" captures "42".
     */
    private Pattern actionUrlPattern = Pattern.compile("[^\\d]+(\\d+)[^\\d]+");
    /**
     * Matches only a path whose single digit run ends it; "/api/users/42" captures "42".
     */
    private Pattern singleResourceUrlPattern = Pattern.compile("[^\\d]+(\\d+)$");
    private Pattern textIdPattern = Pattern.compile("(.+\\/)([\\w.]+)");

    public static void constructAPIMapping() {
        try {
            apiMapping = RestAPIUtil.getServletAPIClass();
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while initialing ServletAPI map :: ", e);
        }
    }

    public static JSONObject getApiMapping() {
        if (apiMapping == null) {
            constructAPIMapping();
        }
        return apiMapping;
    }

    /**
     * A method outside this list falls through with nothing written.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String method = req.getMethod();
        switch (method) {
            case "GET": {
                processRequest(req, resp);
                break;
            }
            case "HEAD": {
                processRequest(req, resp);
                break;
            }
            case "POST": {
                processRequest(req, resp);
                break;
            }
            case "PUT": {
                processRequest(req, resp);
                break;
            }
            case "DELETE": {
                processRequest(req, resp);
                break;
            }
            case "OPTIONS": {
            	processRequest(req, resp);
                break;
            }
            case "TRACE": {
            	processRequest(req, resp);
                break;
            }
            case "PATCH": {
            	processRequest(req, resp);
                break;
            }
        }
    }

    /**
     * Uses X-HTTP-Method-Override only on POST, so a POST with the header "delete" selects the
     * DELETE entry; when no entry exists for the method, the whole mapping object is kept. That
     * object is flagged, passed to the inherited createInstance and returned, and processRequest
     * reads CLASS_INSTANCE and METHOD_INSTANCE from it.
     */
    private static JSONObject createInstance(JSONObject mappingInfo, HttpServletRequest request) {
        try {
            String httpMethodName = request.getMethod().toUpperCase();
            String headerValue = request.getHeader("X-HTTP-Method-Override");
            if (headerValue != null && "POST".equals(httpMethodName)) {
                httpMethodName = headerValue.toUpperCase();
            }
            if (mappingInfo.has(httpMethodName)) {
                mappingInfo = mappingInfo.getJSONObject(httpMethodName);
            }
            mappingInfo.put("isJSONAPIServlet", true);
            createInstance(mappingInfo);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception while creating instance for the requested URL ", e);
        }
        return mappingInfo;
    }

    private void processRequest(HttpServletRequest request, HttpServletResponse response) {
        Object obj;
        Method executionMethod;
        int respCode = 200;
        String actionTargetId = null;
        String singleResourceId = null;
        JSONObject resp = null;
        try {
            // Set before JSONAPIUtil reads the request, since the encoding only affects data read
            // afterwards.
            request.setCharacterEncoding("UTF-8");
            String urlPath = JSONAPIUtil.getURLPath(request);
            // A path ending in digits is a single resource: "/api/users/42" becomes
            // "/api/users/{id}" with id "42", and a DELETE there starts at 204.
            if (urlPath.matches(".+\\d+$")) {
                if (request.getMethod().equalsIgnoreCase("DELETE")) {
                    respCode = 204;
                }
                Matcher singleResourceUrlMatcher = singleResourceUrlPattern.matcher(urlPath);
                if (singleResourceUrlMatcher.matches()) {
                    singleResourceId = singleResourceUrlMatcher.group(1);
                }
                urlPath = urlPath.replaceFirst("\\d+$", "{id}");
            }
            else if (urlPath.matches(".+\\/\\d+\\/.+")) {
                Matcher actionUrlMatcher = actionUrlPattern.matcher(urlPath);
                if (actionUrlMatcher.matches()) {
                    actionTargetId = actionUrlMatcher.group(1);
                }
                urlPath = urlPath.replaceFirst("\\/\\d+\\/", "/{id}/");
            }
            // Only when the path is still unmapped is its last segment treated as a text id:
            // "/api/users/john.doe" becomes "/api/users/{id}" with id "john.doe".
            if (!apiMapping.has(urlPath) && urlPath.matches(".+\\/[\\w.]+")) {
                Matcher textIdMatcher = textIdPattern.matcher(urlPath);
                if (textIdMatcher.matches()) {
                    singleResourceId = textIdMatcher.group(2);
                }
                urlPath = urlPath.replaceFirst("(.+\\/)([\\w.]+)", "$1{id}");
            }
            JSONObject requestObj = JSONAPIUtil.getRequest(request);
            // An action target replaces any "data" from the body; a single-resource id is used
            // only when the body gave none.
            if (actionTargetId != null) {
                requestObj.put("data", JSONAPIUtil.getResourceObject(null, actionTargetId));
            }
            if (singleResourceId != null && !requestObj.has("data")) {
                requestObj.put("data", JSONAPIUtil.getResourceObject(null, singleResourceId));
            }
            logger.log(Level.INFO, " URL PATH :: {0}", new Object[]{urlPath});
            JSONObject mappingInfo = getMappingInfo(urlPath, apiMapping);
            if (mappingInfo != null) {
                mappingInfo = !mappingInfo.has("CLASS_INSTANCE") ? createInstance(mappingInfo, request) : mappingInfo;
                obj = mappingInfo.get("CLASS_INSTANCE");
                executionMethod = (Method) mappingInfo.get("METHOD_INSTANCE");
                logger.log(Level.FINE, "Accessing URL: {0}, Class: {1}, Method : {2}", new String[]{urlPath, obj.getClass().getName(), executionMethod.getName()});
                resp = (JSONObject) executionMethod.invoke(obj, requestObj);
            } else {
                logger.log(Level.INFO,"ServletAPI unavailable for {0} ", urlPath);
            }
            if (resp == null) {
                respCode = 204;
                resp = new JSONObject();
            }
            // Runs after the null check, so a non-empty "errors" array gives 422 over either 200
            // or 204.
            if (resp.has("errors") && resp.getJSONArray("errors").length() > 0) {
                respCode = 422;
            }
            response.setStatus(respCode);
            JSONAPIUtil.setResponseJSON(response, resp);
        }
         catch (Exception ex) {
             logger.log(Level.SEVERE,"Exception while executing ServletAPI ",ex);
             if (!response.isCommitted()) {
                 response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
             }
         }
    }

    /**
     * Returns an empty object, not null, when urlPath has no entry. An array entry of single-key
     * objects such as {"GET":{...}} is merged into one object keyed by HTTP method, reading only
     * the first key of each element.
     */
    private JSONObject getMappingInfo(String urlPath, JSONObject apiMapping) throws JSONException {
        JSONObject mappingInfos = new JSONObject();
        if (apiMapping.has(urlPath)) {
            if (apiMapping.get(urlPath) instanceof JSONObject) {
                mappingInfos = apiMapping.getJSONObject(urlPath);
            }
            else {
                JSONArray mappingArray = apiMapping.getJSONArray(urlPath);
                for(int i=0; i < mappingArray.length(); i++) {
                    JSONObject mappingObj = mappingArray.getJSONObject(i);
                    String key = mappingObj.keys().next();
                    JSONObject value = mappingObj.getJSONObject(key);
                    mappingInfos.put(key, value);
                }
            }
        }
        return mappingInfos;
    }
    
}
