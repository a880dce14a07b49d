package com.calvodex.ads.fw.notifications;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONException;

/**
 * Struts entry points of the notification center, for the products that still dispatch
 * through struts-config. Each method writes its JSON to the response (the same as
 * NotificationAPI) and returns null, so no forward is taken. Products extend this class to
 * filter the notifications by their own authorization.
 */
public class NotificationAction extends DispatchAction {

    /**
     * DispatchAction picks the method by the request parameter set in struts-config. Each method
     * writes the response itself, and the null return means no forward is taken.
     */
    public ActionForward getAllNotifications(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        NotificationAPI.getInstance().getAllNotifications(request, response);
        return null;
    }

    public ActionForward getCriticalNotifications(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        NotificationAPI.getInstance().getCriticalNotifications(request, response);
        return null;
    }

    public ActionForward getNotification(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        NotificationAPI.getInstance().getNotification(request, response);
        return null;
    }

    /**
     * Only this entry declares JSONException, passing it from NotificationAPI on to Struts.
     */
    public ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException {
        NotificationAPI.getInstance().executeAction(request, response);
        return null;
    }
}
