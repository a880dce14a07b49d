/*
 * Routes Struts auth-token requests to ADSAuthTokenAPI. Each of the five handlers gets the
 * instance from ADSAuthTokenAPI.getInstance() and passes it the raw request and response, then
 * returns null so that Struts forwards nowhere.
 */
package com.calvodex.ads.fw.authorization.authtoken;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * Struts DispatchAction: the request parameter named in the mapping selects which public method
 * runs, so each method name here is part of the request contract.
 */
public class ADSAuthTokenAction extends DispatchAction {

    /**
     * The mapping and actionform arguments are ignored by every handler. Only the request and
     * response reach the API.
     */
    public ActionForward getAllTokens(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The instance is fetched into a local on every call rather than kept in a field, so the
        // action holds no state between requests.
        ADSAuthTokenAPI servletAPI = ADSAuthTokenAPI.getInstance();
        // The API call writes the response itself, so no page is forwarded to.
        servletAPI.getAllTokens(request, response);
        return null;
    }

    public ActionForward getTokens(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSAuthTokenAPI servletAPI = ADSAuthTokenAPI.getInstance();
        servletAPI.getTokens(request, response);
        return null;
    }

    public ActionForward getAllScopes(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSAuthTokenAPI servletAPI = ADSAuthTokenAPI.getInstance();
        servletAPI.getAllScopes(request, response);
        return null;
    }

    public ActionForward getAudits(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSAuthTokenAPI servletAPI = ADSAuthTokenAPI.getInstance();
        servletAPI.getAudits(request, response);
        return null;
    }

    public ActionForward saveSettings(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ADSAuthTokenAPI servletAPI = ADSAuthTokenAPI.getInstance();
        // Exceptions from the API call are not caught here. They propagate through throws
        // Exception to the Struts dispatcher.
        servletAPI.saveSettings(request, response);
        return null;
    }
}
