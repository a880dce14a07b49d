/*
 * Dispatches GET, POST, PUT, DELETE and PATCH requests to handler methods chosen by request path
 * from a JSON mapping loaded in init. processRequest normalizes the path, getMappingInfo picks the
 * entry by HTTP method and, when several share a path, by a request parameter, and createInstance
 * resolves the handler object through its static getInstance along with the target Method, caching
 * both inside the entry. A String returned by the handler is turned into a forward URL by the
 * ServletForwardInterface adapter. An empty match answers 404; exceptions, including an unknown
 * path, answer 500.
 */
package com.calvodex.ads.fw.common.api;

import com.calvodex.ads.fw.common.servlet.ServletForwardInterface;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServletAPI extends HttpServlet {

    private static final Logger CLIENT_LOGGER = Logger.getLogger(ServletAPI.class.getName());
    /**
     * Static, so it is shared by every instance of this servlet; its entries gain cached instances
     * as requests resolve them.
     */
    protected static JSONObject apiMapping = new JSONObject();
    /**
     * Stays null when the adapter is not available, which turns off forwarding of handler results.
     */
    private static ServletForwardInterface servletForwardImplClass = null;

    @Override
    public void init() {
        try {
            // If loading fails the fields keep their previous values; getMappingInfo calls init
            // again whenever the mapping is still empty.
            this.apiMapping = RestAPIUtil.getServletAPIClass();
            this.servletForwardImplClass = ObjectFactory.getInstance().getServletAdapter();
        } catch (Exception e) {
            CLIENT_LOGGER.log(Level.SEVERE, "Exception while initialing ServletAPI map", e);
        }
    }

    //PATCH is not dispatched by HttpServlet, so it is routed here
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String method = request.getMethod();
        if (method.equalsIgnoreCase("PATCH")) {
            processRequest(request, response);
        } else {
            super.service(request, response);
        }
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    /** 
     * This method will return the same JSONObject with classInstance and Method object inserted inside it
     * @param mappingInfo json in the format {"SERVLET_CLASS_NAME":"&lt;servlet class&gt;","MTCALL_VALUE":"&lt;method name&gt;"}
     * @return mappingInfo json 
     */
    protected static JSONObject createInstance(JSONObject mappingInfo) {
        try {
            String className = mappingInfo.optString("SERVLET_CLASS_NAME", null);
            String methodName = mappingInfo.optString("MTCALL_VALUE", null);
            Class caller = Class.forName(className);
            Class[] argTypes = new Class[]{};
            // getInstance must be public, static and take no arguments; invoke ignores the
            // receiver for a static method, so passing the Class is harmless.
            Method getInstanceMethod = caller.getMethod("getInstance", argTypes);
            Object obj = getInstanceMethod.invoke(caller);
            // The flag selects the handler signature: (JSONObject) when set, otherwise
            // (HttpServletRequest, HttpServletResponse).
            if(mappingInfo.optBoolean("isJSONAPIServlet")) {
                argTypes=new Class[]{JSONObject.class};
            } else {
                argTypes = new Class[]{HttpServletRequest.class, HttpServletResponse.class};
            }
            Method executionMethod = caller.getMethod(methodName, argTypes);
            mappingInfo.put("CLASS_INSTANCE", obj);
            mappingInfo.put("METHOD_INSTANCE", executionMethod);
        } catch (Exception e) {
            // On failure the entry is returned without CLASS_INSTANCE, so the caller's get on that
            // key throws and the request ends with 500.
            CLIENT_LOGGER.log(Level.SEVERE, "Exception while creating instance for the requested URL ", e);
        }
        return mappingInfo;
    }

    private void processRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            request.setCharacterEncoding("UTF-8");
            // A path set as the "includedURL" attribute takes precedence over the request URI.
            String urlPath = request.getAttribute("includedURL") != null ? (String) request.getAttribute("includedURL") : request.getRequestURI();
            String contextPath = (request.getContextPath() != null) ? request.getContextPath() : "";
            // replaceFirst treats the context path as a regex; for "/ctx//api/x" with context
            // "/ctx" this gives "//api/x", and the next step collapses it to "/api/x".
            urlPath = urlPath.replaceFirst(contextPath, "");
            urlPath = urlPath.replaceAll("//", "/");
            JSONObject mappingInfo = getMappingInfo(urlPath, request);
            String methodName = request.getMethod().toUpperCase();
            // Narrows a method-wrapped entry to the current HTTP method; unwrapped entries pass
            // through unchanged.
            if (mappingInfo.has(methodName)) {
                mappingInfo = mappingInfo.getJSONObject(methodName);
            }
            if (mappingInfo.length() != 0) {
                // The instance and Method are resolved once per entry and then reused from the
                // shared mapping.
                mappingInfo = (mappingInfo.has("CLASS_INSTANCE")) ? mappingInfo : createInstance(mappingInfo);
                Object obj = mappingInfo.get("CLASS_INSTANCE");
                Method executionMethod =(Method) mappingInfo.get("METHOD_INSTANCE");
                CLIENT_LOGGER.log(Level.FINE, "Accessing URL: {0}, Class: {1}, Method : {2}", new String[]{urlPath, obj.getClass().getName(), executionMethod.getName()});
                Object forward = executionMethod.invoke(obj, request, response);
                // Forwarding happens only when the handler returned something, an adapter exists
                // and nothing has been written to the client yet.
                if (forward != null && servletForwardImplClass != null  && (response.isCommitted() == false)) {
                    String forwardString = (String) forward;
                    String forwardUrl = servletForwardImplClass.getforwardURL(urlPath, forwardString);
                    if(forwardUrl != null) {
                        getServletContext().getRequestDispatcher(forwardUrl).forward(request, response);
                    }
                }
            } else {
                CLIENT_LOGGER.log(Level.INFO, "ServletAPI unavailable for : {0} ", urlPath);
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (Exception ex) {
            CLIENT_LOGGER.log(Level.SEVERE, "Exception while executing ServletAPI ", ex);
            if (!response.isCommitted()) {
                try {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (IOException ioe) {
                    CLIENT_LOGGER.log(Level.SEVERE, "Unable to send error response", ioe);
                }
            }
        }
    }

    private JSONObject getMappingInfo(String urlPath, HttpServletRequest request) throws JSONException {
        // An empty mapping means init has not succeeded yet, so it is retried here on each request
        // until it does.
        if (apiMapping.length() == 0) {
            init();
        }
        // A path absent from the mapping makes get throw, and the request then ends in the logged
        // exception path, which answers 500.
        if (apiMapping.get(urlPath) instanceof JSONObject) { // a single API for this URL; otherwise an array of alternatives
            return apiMapping.getJSONObject(urlPath);
        }
        JSONObject mappingInfos = new JSONObject();
        JSONArray mappingArray = apiMapping.getJSONArray(urlPath);
        // First pass: for each alternative, narrowed by HTTP method, the request parameter named
        // by MTCALL_NAME must equal MTCALL_VALUE; with entries valued "list" and "save" under name
        // "mtcall", "?mtcall=save" picks the second.
        for (int i = 0; i < mappingArray.length(); i++) {
            mappingInfos = mappingArray.getJSONObject(i);
            String methodName = request.getMethod().toUpperCase();
            if (mappingInfos.has(methodName)) {
                mappingInfos = mappingInfos.getJSONObject(methodName);
            }
            if (mappingInfos.has("MTCALL_NAME")) {
                String mTCallValue = request.getParameter(mappingInfos.optString("MTCALL_NAME", null));
                if (mTCallValue!=null && mTCallValue.equals(mappingInfos.optString("MTCALL_VALUE", null))) {
                    return mappingInfos;
                }
            }
        }
        // Fallback pass: when no parameter matches, the alternative whose MTCALL_VALUE is
        // "unspecified" is chosen; alternatives without MTCALL_NAME are never chosen from an
        // array.
        for (int i = 0; i < mappingArray.length(); i++) {
            mappingInfos = mappingArray.getJSONObject(i);
            String methodName = request.getMethod().toUpperCase();
            if (mappingInfos.has(methodName)) {
                mappingInfos = mappingInfos.getJSONObject(methodName);
            }
            if (mappingInfos.has("MTCALL_NAME")) {
                String mTCallValue = "unspecified";
                if (mTCallValue.equals(mappingInfos.optString("MTCALL_VALUE", null))) {
                    return mappingInfos;
                }
            }
        }
        // No match yields an empty object, which processRequest answers with 404.
        return new JSONObject();
    }
}
