/*
 * Struts dispatch action that reads and saves notification settings, writing JSON straight to the
 * response. The read method wraps NotificationSettingsHandler.getNotificationSettings() under
 * NOTIFICATION_SETTINGS. The update method copies five request parameters into a JSON object and
 * hands it to NotificationSettingsHandler.updateNotificationSettings. It then replies with a
 * localized message under sSTATUS on success, or under eSTATUS when any exception is thrown.
 */
package com.calvodex.ads.fw.notificationsettings;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class NotificationSettings extends DispatchAction{
    public ActionForward getNotificationSettings(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	JSONObject settings =new JSONObject();
		try
		{
			settings.put("NOTIFICATION_SETTINGS", NotificationSettingsHandler.getNotificationSettings());
			response.getWriter().write(settings.toString());
		}
		catch(Exception e)
		{
			// A failure is only printed, and the client may then receive an empty body.
			e.printStackTrace();
		}
		// Returning null tells Struts the response has already been written, so no view is
		// forwarded to.
		return null;
	
        
    }
    public ActionForward updateNotificationSettings(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		ADSResourceBundle rb= I18N.getInstance().getBundle(request);
    	JSONObject status = new JSONObject();
    	try
		{
    		JSONObject notificationSettings =new JSONObject();
    		notificationSettings.put("IS_ENABLED", request.getParameter("IS_ENABLED"));
    		notificationSettings.put("INSTANT_NOTIFICATION_STATUS", request.getParameter("INSTANT_NOTIFICATION_STATUS"));
    		notificationSettings.put("EVENT_NOTIFICATION_STATUS", request.getParameter("EVENT_NOTIFICATION_STATUS"));
    		// This parameter must hold a JSON object string; a malformed value throws here, before
    		// any setting is changed, and the eSTATUS reply is sent.
    		notificationSettings.put("INSTA_NOTIFICATION_TYPES_STATUS", new JSONObject(request.getParameter("INSTA_NOTIFICATION_TYPES_STATUS")));
    		notificationSettings.put("ENABLE_LICENSE_EXPIRY", request.getParameter("ENABLE_LICENSE_EXPIRY"));
    		NotificationSettingsHandler.updateNotificationSettings(notificationSettings);
    		// updateNotificationSettings rethrows its errors, so success is reported only when it completed.
    		status.put("sSTATUS", rb.getString("ads.admin.server_settings.notification_settings.success"));
		}
		catch(Exception e)
		{
			// The same fail message covers parsing errors and failures inside the handler alike.
			status.put("eSTATUS", rb.getString("ads.admin.server_settings.notification_settings.fail"));
			e.printStackTrace();
		}
    	response.getWriter().write(status.toString());
    	return actionMapping.findForward(null);	
    	}
  }
