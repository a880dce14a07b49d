/*
 * Exposes reverse proxy administration as Struts dispatch actions. Each method reads request
 * parameters, calls static ReverseProxyHandler methods, and writes the resulting JSON text
 * straight to the response through CommonUtil.setResponseText. IS_PORT_BASED equal to true in any
 * case selects the port-based handler calls; any other value, or none, selects the context-based
 * ones keyed by CONFIG_ID. The four changing actions first call checkIsRequestFromReverseProxy,
 * and any exception's message becomes the response body. The response is already written before
 * each method returns mapping.findForward(null).
 */
package com.calvodex.ads.fw.reverseproxy;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReverseProxyAction extends DispatchAction {

    public static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Get context based reverseproxy implementation's configuration
     *
     * @param mapping
     * @param form
     * @param request
     * @return
     */
    public ActionForward getContextBasedConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Read-only, with no proxy-origin check, so this works through the proxy as well.
        CommonUtil.setResponseText(response, ReverseProxyHandler.getContextBasedConfig().toString());
        return mapping.findForward(null);
    }
    
    /**
     * Get port based reverseproxy implementation's configuration
     *
     * @param mapping
     * @param form
     * @param request
     * @return
     */
    public ActionForward getPortBasedConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        CommonUtil.setResponseText(response, ReverseProxyHandler.getPortBasedConfig().toString());
        return mapping.findForward(null);
    }

    /**
     * Save the reverseproxy configuration
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward saveConfig(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        try {
            // Runs first so a proxied request changes nothing; the thrown JSON text becomes the
            // response body in the catch below.
            checkIsRequestFromReverseProxy(request);
            
            String isPortBased = request.getParameter("IS_PORT_BASED");
            if(isPortBased != null && isPortBased.equalsIgnoreCase("true")) {
                // CONFIG holds a JSON array in port-based mode and a JSON object otherwise;
                // malformed CONFIG makes the parser throw, and its message is returned.
                JSONArray configArray = new JSONArray(request.getParameter("CONFIG"));
                CommonUtil.setResponseText(response, ReverseProxyHandler.savePortBasedConfig(configArray).toString());
            } 
            else {
                JSONObject config = new JSONObject(request.getParameter("CONFIG"));
                CommonUtil.setResponseText(response, ReverseProxyHandler.saveConfig(config).toString());
            }
        } catch (Exception e) {
            CommonUtil.setResponseText(response, e.getMessage());
        }
        return mapping.findForward(null);
    }

    public ActionForward setEnabled(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        try {
            checkIsRequestFromReverseProxy(request);
            
            String isPortBased = request.getParameter("IS_PORT_BASED");
            // parseBoolean gives false for anything but "true" in any case, including a missing
            // parameter, so an absent IS_ENABLED means disable.
            Boolean isEnabled = Boolean.parseBoolean(request.getParameter("IS_ENABLED"));
                
            if (isPortBased != null && isPortBased.equalsIgnoreCase("true")) {
                // No CONFIG_ID is read in port-based mode.
                JSONObject responseJSON = isEnabled ? ReverseProxyHandler.startPortBasedServers() : ReverseProxyHandler.stopPortBasedServers();
                CommonUtil.setResponseText(response, responseJSON.toString());
            }
            else {
                // CONFIG_ID selects the single context-based configuration to switch.
                String configId = request.getParameter("CONFIG_ID");
                CommonUtil.setResponseText(response, ReverseProxyHandler.setEnabled(configId, isEnabled).toString());
            }
        } catch (Exception e) {
            CommonUtil.setResponseText(response, e.getMessage());
        }

        return mapping.findForward(null);
    }

    /**
     * Launch reverseproxy servers for the configurations through request
     *
     * @param mapping
     * @param form
     * @param request
     * @return
     */
    public ActionForward startServer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        try {
            checkIsRequestFromReverseProxy(request);
            String isPortBased = request.getParameter("IS_PORT_BASED");
            if(isPortBased != null && isPortBased.equalsIgnoreCase("true")) {
                CommonUtil.setResponseText(response, ReverseProxyHandler.startPortBasedServers().toString());
            } else {
                String configId = request.getParameter("CONFIG_ID");
                CommonUtil.setResponseText(response, ReverseProxyHandler.startServer(configId).toString());
            }
        } catch (Exception e) {
            CommonUtil.setResponseText(response, e.getMessage());
        }

        return mapping.findForward(null);
    }

    /**
     * Stop reverseproxy servers for the configurations through request
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward stopServer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {

        try {
            checkIsRequestFromReverseProxy(request);
            String isPortBased = request.getParameter("IS_PORT_BASED");
            if(isPortBased != null && isPortBased.equalsIgnoreCase("true")) {
                CommonUtil.setResponseText(response, ReverseProxyHandler.stopPortBasedServers().toString());
            } else {
                String configId = request.getParameter("CONFIG_ID");
                // A fixed success JSON is written once this returns without throwing.
                ReverseProxyHandler.stopServer(configId);
                JSONObject result = new JSONObject();
                result.put("STATUS", "SUCCESS");
                // STATUS_MESSAGE carries a message key, as in checkIsRequestFromReverseProxy.
                result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.disabled_successfully");
                CommonUtil.setResponseText(response, result.toString());
            }
        } catch (Exception e) {
            CommonUtil.setResponseText(response, e.getMessage());
        }

        return mapping.findForward(null);
    }
    
    /**
     * Checks whether the request initiated from reverseproxy If so, throws error
     *
     * @param request
     */
    private void checkIsRequestFromReverseProxy(HttpServletRequest request) throws Exception {
        // ContextBasedInterceptor.handleRequest sets this header on the requests it forwards, so
        // its presence alone marks a proxied call.
        if (request.getHeader("ReverseProxy") != null) {
            JSONArray data = new JSONArray();
            // DATA lists the scheme, server name and local port the request arrived on, for
            // example ["http","h",8080].
            data.put(request.getScheme());
            data.put(request.getServerName());
            data.put(request.getLocalPort());

            JSONObject result = new JSONObject();
            result.put("STATUS", "ERROR");
            result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.operation_not_allowed_from_reverseproxy");

            result.put("DATA", data);
            // The JSON travels as the exception message, which the callers' catch blocks write out
            // as the response.
            throw new Exception(result.toString());
        }
    }
}
