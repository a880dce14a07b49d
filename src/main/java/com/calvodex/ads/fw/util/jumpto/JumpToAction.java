/*
 * A Struts DispatchAction: Struts picks the method named by the mapping's dispatch parameter, and
 * each method passes the request and response to the shared JumpToAPI instance. The API writes the
 * reply itself and returns null, so each findForward call here gets a null name.
 */
package com.calvodex.ads.fw.util.jumpto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class JumpToAction extends DispatchAction {

    /**
     * getInstance is fetched per call. After the first creation this is one volatile read, with no
     * locking.
     */
    public ActionForward checkServerAvailability(ActionMapping actionmapping,
            ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) {
        JumpToAPI servletAPI = JumpToAPI.getInstance();
        return actionmapping.findForward(servletAPI.checkServerAvailability(
                request, response));
    }

    public ActionForward getServerStatus(ActionMapping actionmapping,
            ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) {
        JumpToAPI servletAPI = JumpToAPI.getInstance();
        return actionmapping.findForward(servletAPI.getServerStatus(request,
                response));
    }

    public ActionForward testConnection(ActionMapping actionmapping,
            ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) {
        JumpToAPI servletAPI = JumpToAPI.getInstance();
        return actionmapping.findForward(servletAPI.testConnection(request,
                response));
    }

    /**
     * Declares Exception, but the API method catches everything it runs, so none reaches Struts
     * from that call.
     */
    public ActionForward getIntegratedProducts(ActionMapping actionmapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        JumpToAPI servletAPI = JumpToAPI.getInstance();
        return actionmapping.findForward(servletAPI.getIntegratedProducts(
                request, response));
    }

    public ActionForward pullConnectionResult(ActionMapping actionmapping,
            ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) {
        JumpToAPI servletAPI = JumpToAPI.getInstance();
        return actionmapping.findForward(servletAPI.pullConnectionResult(
                request, response));
    }

    public ActionForward getIntegratedProductsStatus(
            ActionMapping actionmapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        JumpToAPI servletAPI = JumpToAPI.getInstance();
        return actionmapping.findForward(servletAPI
                .getIntegratedProductsStatus(request, response));
    }

    /**
     * The token check itself lives in AppsPaneAPI. This route reaches it through JumpToAPI like
     * the other actions.
     */
    public ActionForward securityTokenValidator(ActionMapping actionmapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        JumpToAPI servletAPI = JumpToAPI.getInstance();
        return actionmapping.findForward(servletAPI.securityTokenValidator(
                request, response));
    }
}
