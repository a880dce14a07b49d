/*
 * Struts dispatch action for the mail settings page. Each request method hands the request and
 * response to the shared MailSettingsAPI instance, then forwards to the mapping name that call
 * returns. The two static methods give other code MailHandler's password-free settings and its
 * request parsing without going through the API.
 */
package com.calvodex.ads.fw.mail;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class MailSettingsAction extends DispatchAction {

    public ActionForward getMailSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        MailSettingsAPI servletAPI = MailSettingsAPI.getInstance();
        // The API's return value is used as a forward name, so it must match a forward declared
        // for this action mapping.
        return actionmapping.findForward(servletAPI.getMailSettings(request, response));
    }

    public static JSONObject getSettings() {
        return MailHandler.getSettings();
    }

    public ActionForward sendTestMail(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        MailSettingsAPI servletAPI = MailSettingsAPI.getInstance();
        return actionmapping.findForward(servletAPI.sendTestMail(request, response));
    }

    public ActionForward saveMailSettings(ActionMapping actionmapping, ActionForm actionform,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        MailSettingsAPI servletAPI = MailSettingsAPI.getInstance();
        return actionmapping.findForward(servletAPI.saveMailSettings(request,response));
    }

    public static JSONObject parseRequest(HttpServletRequest request) {
        return MailHandler.parseRequest(request);
    }
}
