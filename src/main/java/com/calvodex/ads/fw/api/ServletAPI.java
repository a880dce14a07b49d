/*
 * Dispatches GET and POST requests to handler methods chosen by request path. init loads the
 * path-to-handler table from RestAPIUtil.getServletAPIClass into a static JSONObject shared by
 * every instance. The first time a path is used, createInstance gets the handler object through
 * its getInstance() and resolves the named method that takes a request and a response. Both are
 * stored in that path's entry so later requests reuse them. Unknown paths get 404, and an error
 * during dispatch gets 500 if the response is not yet committed.
 */
package com.calvodex.ads.fw.api;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ServletAPI extends HttpServlet {
    private static final Logger CLIENT_LOGGER = Logger.getLogger("ClientLogger");
    private static JSONObject apiMapping = new JSONObject();

    public void init() {
        try {
            apiMapping = RestAPIUtil.getServletAPIClass();
        } catch (Exception e) {
            CLIENT_LOGGER.log(Level.SEVERE, "Exception while initialing ServletAPI map", e);
        }
    }

    protected void doPut(HttpServletRequest request, HttpServletResponse response) {
    }

    protected void doDelete(HttpServletRequest request, HttpServletResponse response) {
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    /**
     * Changes and returns the same mappingInfo object. On failure the error is only logged and the
     * entry stays without CLASS_INSTANCE, so the get in processRequest throws and the request ends
     * as 500; the next request tries again.
     */
    private static JSONObject createInstance(JSONObject mappingInfo) {
        try {
            String className = mappingInfo.getString("SERVLET_CLASS_NAME");
            String methodName = mappingInfo.getString("MTCALL_VALUE");
            Class<?> caller = Class.forName(className);
            Class[] argTypes = new Class[]{};
            Method getInstanceMethod = caller.getMethod("getInstance", argTypes);
            // getInstance has to be static, because Method.invoke ignores the receiver, here the
            // Class object, only for static methods.
            Object obj = getInstanceMethod.invoke(caller);
            argTypes = new Class[]{HttpServletRequest.class, HttpServletResponse.class};
            Method executionMethod = caller.getMethod(methodName, argTypes);
            mappingInfo.put("CLASS_INSTANCE", obj);
            mappingInfo.put("METHOD_INSTANCE", executionMethod);
        } catch (final Exception e) {
            CLIENT_LOGGER.log(Level.INFO, "Exception while creating instance for the requested URL " + e);
        }
        return mappingInfo;
    }

    private void processRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            request.setCharacterEncoding("UTF-8");
            String urlPath = request.getRequestURI();
            String contextPath = (request.getContextPath() != null) ? request.getContextPath() : "";
            // Strips the context path so the key matches the stored API_URL values; for example,
            // /ctx/api/x becomes /api/x.
            urlPath = urlPath.replaceFirst(contextPath, "");
            // optJSONObject returns null for an unknown path, so unmapped URLs reach the else
            // branch.
            JSONObject mappingInfo = apiMapping.optJSONObject(urlPath);
            if (mappingInfo != null) {
                mappingInfo = !mappingInfo.has("CLASS_INSTANCE") ? createInstance(mappingInfo) : mappingInfo;
                Object obj = mappingInfo.get("CLASS_INSTANCE");
                Method executionMethod = (Method) mappingInfo.get("METHOD_INSTANCE");

                CLIENT_LOGGER.log(Level.FINE, "Accessing URL: {0}, Class: {1}, Method : {2}", new String[]{urlPath, obj.getClass().getName(), executionMethod.getName()});

                executionMethod.invoke(obj, request, response);
            } else {
                CLIENT_LOGGER.log(Level.INFO, "ServletAPI unavailable for " + urlPath);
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
}
