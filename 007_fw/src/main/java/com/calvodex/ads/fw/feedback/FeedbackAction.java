/*
 * Exposes the feedback operations as one Struts dispatch action, where DispatchAction picks the
 * method whose name matches the value of the request parameter configured on the action mapping.
 * Each method gets the shared FeedbackAPI instance and hands it the raw request and response. It
 * then turns the string returned into a forward through the mapping. The action holds no state of
 * its own, and any exception from FeedbackAPI propagates to Struts' exception handling.
 */
package com.calvodex.ads.fw.feedback;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class FeedbackAction extends DispatchAction
{
    /**
     * Every dispatch method needs exactly this public signature returning ActionForward so
     * DispatchAction can find it by reflection; the returned name must be a forward declared for
     * this mapping.
     */
    public ActionForward attachLogs(final ActionMapping mapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final FeedbackAPI servletAPI = FeedbackAPI.getInstance();
        final String forward = servletAPI.attachLogs(request, response);
        return mapping.findForward(forward);
    }
    
    /**
     * FeedbackAPI is fetched on each call rather than kept in a field, so the action keeps no
     * reference between requests.
     */
    public ActionForward getFeedbackStatus(final ActionMapping mapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final FeedbackAPI servletAPI = FeedbackAPI.getInstance();
        final String forward = servletAPI.getFeedbackStatus(request, response);
        return mapping.findForward(forward);
    }
    
    public ActionForward updateFeedbackSettings(final ActionMapping mapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final FeedbackAPI servletAPI = FeedbackAPI.getInstance();
        final String forward = servletAPI.updateFeedbackSettings(request, response);
        return mapping.findForward(forward);
    }
    
    public ActionForward checkConnectivity(final ActionMapping mapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final FeedbackAPI servletAPI = FeedbackAPI.getInstance();
        final String forward = servletAPI.checkConnectivity(request, response);
        return mapping.findForward(forward);
    }
    
    public ActionForward getProductDetails(final ActionMapping mapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final FeedbackAPI servletAPI = FeedbackAPI.getInstance();
        final String forward = servletAPI.getProductDetails(request, response);
        return mapping.findForward(forward);
    }
    
    /**
     * A new operation needs a method of this same shape here plus a matching FeedbackAPI method,
     * and the request parameter value must equal the method name exactly.
     */
    public ActionForward submitForm(final ActionMapping mapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final FeedbackAPI servletAPI = FeedbackAPI.getInstance();
        final String forward = servletAPI.submitForm(request, response);
        return mapping.findForward(forward);
    }
    
    public ActionForward submitTalkBack(final ActionMapping mapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final FeedbackAPI servletAPI = FeedbackAPI.getInstance();
        final String forward = servletAPI.submitTalkBack(request, response);
        return mapping.findForward(forward);
    }
    
    public ActionForward loadTalkBack(final ActionMapping mapping, final ActionForm actionForm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final FeedbackAPI servletAPI = FeedbackAPI.getInstance();
        final String forward = servletAPI.loadTalkBack(request, response);
        return mapping.findForward(forward);
    }
}
