/*
 * Struts dispatch action for log forwarding configuration. The request parameter named in the
 * action mapping chooses which method runs, and each method passes the request and response to the
 * LogForwardConfigAPI instance. The API writes the JSON reply directly, so these methods only
 * forward its return value.
 */
package com.calvodex.ads.fw.logforward;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class LogForwardConfigAction extends DispatchAction{
    
    /**
     * saveConfig in the API writes the status JSON and returns null, so findForward receives null.
     */
    public ActionForward saveConfig(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        LogForwardConfigAPI servletAPI = LogForwardConfigAPI.getInstance();
        return map.findForward(servletAPI.saveConfig(request, response));
    }

    public ActionForward saveProductConfig(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        LogForwardConfigAPI servletAPI = LogForwardConfigAPI.getInstance();
        return map.findForward(servletAPI.saveProductConfig(request, response));
    }

    public ActionForward getAllProductEnabledConfig(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        LogForwardConfigAPI servletAPI = LogForwardConfigAPI.getInstance();
        return map.findForward(servletAPI.getAllProductEnabledConfig(request, response));
    }

    /**
     * Fetched configuration reaches the client through the response body written by the API, not
     * through a named forward.
     */
    public ActionForward fetchConfig(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        LogForwardConfigAPI servletAPI = LogForwardConfigAPI.getInstance();
        return map.findForward(servletAPI.fetchConfig(request, response));
    }

    public ActionForward fetchProductConfig(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        LogForwardConfigAPI servletAPI = LogForwardConfigAPI.getInstance();
        return map.findForward(servletAPI.fetchProductConfig(request, response));
    }

    /**
     * The instance is looked up on every call, but after the first creation getInstance keeps
     * returning the same object.
     */
    public ActionForward doEnableDisable(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        LogForwardConfigAPI servletAPI = LogForwardConfigAPI.getInstance();
        return map.findForward(servletAPI.doEnableDisable(request, response));
    }


    public ActionForward doProductEnableDisable(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        LogForwardConfigAPI servletAPI = LogForwardConfigAPI.getInstance();
        return map.findForward(servletAPI.doProductEnableDisable(request, response));
    }

    /**
     * The visibility answer comes entirely from the API's handler call, and no form data is used.
     */
    public ActionForward canShowSIEM(ActionMapping map, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        LogForwardConfigAPI servletAPI = LogForwardConfigAPI.getInstance();
        return map.findForward(servletAPI.canShowSIEM(request, response));
    }
    
}
