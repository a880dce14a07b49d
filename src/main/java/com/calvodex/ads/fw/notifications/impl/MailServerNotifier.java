/*
 * Raises a dismissable warning asking for a mail server to be configured whenever the mail handler
 * reports none. State sits in a static JSONObject shared by all instances and users. The
 * constructor seeds slot "0" with an empty object, isNotificationAvailable fills it while mail is
 * unconfigured, and getNotification returns the slots flagged IS_ENABLED, ignoring the user id.
 * notificationAction is not supported and throws.
 */
package com.calvodex.ads.fw.notifications.impl;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.notifications.NotificationConstants;
import com.calvodex.ads.fw.common.notifications.NotificationInterface;
import com.calvodex.ads.fw.mail.MailHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description   This class is responsible for displaying mail not configured alerts 
 */
public class MailServerNotifier implements NotificationInterface,NotificationConstants {

	private static final String NOT_CONFIGURED = "0";
	
	private static String notificationName = "MAIL_SERVER_NOTIFIER";
	
	private static JSONObject notifications = new JSONObject();
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public MailServerNotifier()
	{
		try
		{
			// An empty object hides the notice until the next check, since getNotification skips
			// objects without IS_ENABLED.
			notifications.put(NOT_CONFIGURED,new JSONObject());
		}
		catch(Exception exp)
		{
			logger.log(Level.INFO,"Exception in instantiating class: MailServerNotifier "+exp.getMessage());
		}
	}
	
	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception
	{
		I18N.getInstance().getBundle();
		
		Boolean isNotificationAvailable = false;
		JSONObject obj = new JSONObject();
		
		try
		{	
			// Nothing is written when mail is configured, so the slot keeps whatever state it last
			// had.
			if(!MailHandler.isMailConfigured())
			{
				obj.put("ICON",Icon.WARNING);
				obj.put("MESSAGE","ads.notification_center.mail_server_configure");
				obj.put("ACTION_TEXT","ads.notification_center.configure_now");
				obj.put("ACTION","configureMail");
				obj.put("NOTIFICATION_NAME",notificationName);
				obj.put("NOTIFICATION_ID", Integer.parseInt(NOT_CONFIGURED));
				obj.put("IS_ENABLED",true);
				// The user may dismiss this notice, unlike the default-password one.
				obj.put("IS_DISMISSABLE", true);
				
				isNotificationAvailable = true;
				notifications.put(NOT_CONFIGURED, obj);
			}
		} 
		catch(Exception exp)
		{
			logger.log(Level.INFO," ",exp);
		}
		
		return isNotificationAvailable;
	}

	@Override
	public JSONArray getNotification(Long userId) throws Exception
	{
		JSONArray arr = new JSONArray();
		
		Iterator it = notifications.keys();
		
		while(it.hasNext())
		{
			JSONObject obj = notifications.getJSONObject((String)it.next());
			
			if(obj.optBoolean("IS_ENABLED"))
			{
				arr.put(obj);
			}
		}
		
		return arr;
	}

	@Override
	public Boolean setNotification(JSONObject obj) throws Exception
	{
		// optString turns the integer NOTIFICATION_ID 0 into the key "0", so a stored copy
		// replaces that same slot.
		notifications.put(obj.optString("NOTIFICATION_ID"),obj);
		
		return true;
	}

	@Override
	public JSONObject notificationAction(JSONObject params) throws Exception
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	public String getNotificationName()
	{
		return notificationName;
	}
}
