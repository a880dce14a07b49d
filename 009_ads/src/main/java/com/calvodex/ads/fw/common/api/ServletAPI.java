/*
 * Dispatches GET and POST requests to handler objects chosen from a JSON mapping keyed by URL
 * path. init loads that mapping and a forward adapter into static fields that every servlet
 * instance shares. processRequest normalises the path, and getMappingInfo picks an entry,
 * optionally per HTTP method and per request parameter. createInstance then resolves the handler's
 * singleton and method by reflection, and the method is invoked with the request and response. A
 * non-null String result can be turned into a forward URL by the adapter and dispatched within the
 * servlet context.
 */
package com.calvodex.ads.fw.common.api;

import com.calvodex.ads.fw.common.servlet.ServletForwardInterface;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the requests based on the servlet API mapping and dispatches them to the respective action class.
 */
public class ServletAPI extends HttpServlet {
    private static final Logger CLIENT_LOGGER = Logger.getLogger(ServletAPI.class.getName());
    /**
     * Each value is either one mapping object or an array of alternatives for the same path; init
     * replaces it, and it stays empty if loading fails.
     */
    protected static JSONObject apiMapping = new JSONObject();
    /**
     * Stays null if the adapter lookup fails, in which case handler results are never forwarded.
     */
    private static ServletForwardInterface servletForwardImplClass = null;

    /**
     * Loads the servlet API mapping into the apiMapping variable and the servlet forward adapter.
     */
    public void init() {
        try {
            apiMapping = RestAPIUtil.getServletAPIClass();
            servletForwardImplClass = (ServletForwardInterface)ObjectFactory.getInstance().getServletAdapter();
        } catch (Exception e) {
            CLIENT_LOGGER.log(Level.SEVERE, "Exception while initialing ServletAPI map",e);
        }
    }

    protected void doPut(HttpServletRequest request, HttpServletResponse response){
    }

    protected void doDelete(HttpServletRequest request, HttpServletResponse response){

    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    /**
     * Creates a new instance of the class and the method specified in the parameter mapping info
     *
     * @param mappingInfo parameter mapping information
     * @return the mapping info with the class instance and method added
     */
    protected static JSONObject createInstance(JSONObject mappingInfo) {
        try {
            // A missing class name leaves null, so Class.forName throws, the catch logs it, and
            // the entry comes back without CLASS_INSTANCE.
            String className = mappingInfo.optString("SERVLET_CLASS_NAME", null);
            String methodName = mappingInfo.optString("MTCALL_VALUE", null);
            Class caller = Class.forName(className);
            Class[] argTypes = {};
            Method getInstanceMethod = caller.getMethod("getInstance", argTypes);
            // The handler must expose a no-argument static getInstance; the Class object passed as
            // receiver is ignored for a static call.
            Object obj = getInstanceMethod.invoke(caller);
            // The flag selects the signature looked up: (JSONObject) for JSON handlers, otherwise
            // (HttpServletRequest, HttpServletResponse).
            if(mappingInfo.optBoolean("isJSONAPIServlet")) {
                argTypes = new Class[]{JSONObject.class};
            } else {
                argTypes = new Class[]{HttpServletRequest.class, HttpServletResponse.class};
            }
            Method executionMethod = caller.getMethod(methodName, argTypes);
            // Stored on the entry itself, so later requests that reach the same entry find
            // CLASS_INSTANCE and skip the reflection.
            mappingInfo.put("CLASS_INSTANCE", obj);
            mappingInfo.put("METHOD_INSTANCE", executionMethod);
        } catch (Exception e) {
            CLIENT_LOGGER.log(Level.INFO, "Exception while creating instance for the requested URL "+e);
        }
        return mappingInfo;
    }

    /**
     * Processes the Servlet Request and Servlet Response.
     */
    private void processRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            request.setCharacterEncoding("UTF-8");
            // An includedURL attribute takes precedence over the request URI, so the included path
            // is the one routed.
            String urlPath = request.getAttribute("includedURL") != null ? (String) request.getAttribute("includedURL") : request.getRequestURI();
            String contextPath = request.getContextPath() != null ? request.getContextPath() : "";
            urlPath = urlPath.replaceFirst(contextPath,"");
            // Collapses doubled slashes left after stripping the context, e.g. "/ctx//api/x"
            // becomes "/api/x".
            urlPath = urlPath.replaceAll("//","/");
            JSONObject mappingInfo = getMappingInfo(urlPath, request);
            String methodName = request.getMethod().toUpperCase();
            // An entry may hold sub-entries keyed by upper-case HTTP method, such as "GET" or
            // "POST".
            if(mappingInfo.has(methodName)) {
                mappingInfo = mappingInfo.getJSONObject(methodName);
            }
            // An empty object is what getMappingInfo returns when no alternative matched.
            if (mappingInfo.length() != 0) {
                mappingInfo = (!mappingInfo.has("CLASS_INSTANCE")) ? createInstance(mappingInfo) : mappingInfo;
                Object obj = mappingInfo.get("CLASS_INSTANCE");
                Method executionMethod = (Method) mappingInfo.get("METHOD_INSTANCE");
                CLIENT_LOGGER.log(Level.FINE, "Accessing URL: {0}, Class: {1}, Method : {2}",
                    new String[]{urlPath, obj.getClass().getName(), executionMethod.getName()});
                // Handlers are always invoked with request and response; a non-null result is cast
                // to String as the forward name.
                Object forward = executionMethod.invoke(obj, request, response);
                // Forwarding is skipped once the handler has committed the response.
                if(forward != null && servletForwardImplClass != null && !response.isCommitted()) {
                    String forwardString = (String) forward;
                    String forwardUrl = servletForwardImplClass.getforwardURL(urlPath, forwardString);
                    if (forwardUrl != null) {
                        getServletContext().getRequestDispatcher(forwardUrl).forward(request, response);
                    }
                }
            } else {
                CLIENT_LOGGER.log(Level.INFO,"ServletAPI unavailable for "+urlPath);
            }
        } catch (Exception ex) {
            // Also catches a path missing from the mapping, because apiMapping.get throws
            // JSONException for an absent key.
            CLIENT_LOGGER.log(Level.SEVERE, "Exception while executing ServletAPI ",ex);
        }
    }

    /**
     * Returns the parameter mapping information from the apiMapping.
     *
     * @throws org.json.JSONException
     */
    private JSONObject getMappingInfo(String urlPath, HttpServletRequest request) throws JSONException {
        // Retries loading when the mapping is still empty, for example after a failed init.
        if (apiMapping.length() == 0) {
            init();
        }
        if (apiMapping.get(urlPath) instanceof JSONObject) {
            return apiMapping.getJSONObject(urlPath);
        }
        JSONObject mappingInfos = new JSONObject();
        JSONArray mappingArray = apiMapping.getJSONArray(urlPath);
        for (int i = 0; i < mappingArray.length(); i++) {
            mappingInfos = mappingArray.getJSONObject(i);
            String methodName = request.getMethod().toUpperCase();
            if(mappingInfos.has(methodName)) {
                mappingInfos = mappingInfos.getJSONObject(methodName);
            }
            // An alternative matches when the request parameter named by MTCALL_NAME equals its
            // MTCALL_VALUE, e.g. MTCALL_NAME "action" with MTCALL_VALUE "save" matches
            // "?action=save".
            if (mappingInfos.has("MTCALL_NAME")) {
                String mTCallValue = request.getParameter(mappingInfos.optString("MTCALL_NAME", null));
                if (mTCallValue != null && mTCallValue.equals(mappingInfos.optString("MTCALL_VALUE", null))) {
                    return mappingInfos;
                }
            }
        }
        // Second pass: if no parameter matched, the alternative whose MTCALL_VALUE is
        // "unspecified" is the default.
        for (int i = 0; i < mappingArray.length(); i++) {
            mappingInfos = mappingArray.getJSONObject(i);
            String methodName = request.getMethod().toUpperCase();
            if(mappingInfos.has(methodName)) {
                mappingInfos = mappingInfos.getJSONObject(methodName);
            }
            if (mappingInfos.has("MTCALL_NAME")) {
                String mTCallValue = "unspecified";
                if (mTCallValue.equals(mappingInfos.optString("MTCALL_VALUE", null))) {
                    return mappingInfos;
                }
            }
        }
        return new JSONObject();
    }
}
