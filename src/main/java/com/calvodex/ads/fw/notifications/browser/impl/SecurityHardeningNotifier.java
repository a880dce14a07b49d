/*
 * Builds a localized browser notification urging a user to harden the product's security, and
 * shows it through one lazily created shared instance of this class. notifyMessage reads the user
 * id and secure percentage from the incoming data and formats title and content with the user's
 * locale bundle. It attaches an optional click-through address, clears the user's earlier
 * notifications of the same name, and only then hands the new one to the inherited notify. Any
 * exception is logged at INFO and swallowed, so callers never learn that a notification failed.
 */
package com.calvodex.ads.fw.notifications.browser.impl;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.notifications.browser.BrowserNotification;
import com.calvodex.ads.fw.notifications.browser.BrowserNotificationConstants;
import com.calvodex.ads.fw.notifications.browser.BrowserNotificationHandler;
import com.calvodex.ads.fw.notifications.browser.BrowserNotificationUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * @description   This triggers the browser notification to users about securing the product through the security hardening configuration.
 */
public class SecurityHardeningNotifier extends BrowserNotification implements BrowserNotificationConstants {
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	private static SecurityHardeningNotifier securityHardeningNotifier = null;
	
	/**
	 * Serves as the notification name, the center-id lookup key and the type, and as the filter
	 * when earlier notifications are cleared.
	 */
	private static String notificationName = "SECURITY_HARDENING_NOTIFIER";
	
	/**
	 * @description   This is the main method which is called from the code where we need to notify.
	 */
	public static void notifyMessage(JSONObject notificationData)
	{
		try
		{	
			// optLong yields 0 when USER_ID is missing, so the locale lookup and the cleanup then
			// run for id 0.
			Long userId = notificationData.optLong("USER_ID");

            ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId)));

            JSONObject browserNotification = new JSONObject();
            
        	// The secure percentage is the only format argument, and a missing value is formatted
        	// as 0.
        	browserNotification.put("NOTIFICATION_TITLE", MessageFormat.format(rb.getString("ads.browser_notification_center.secure_product.title"),notificationData.optInt("SECURE_PERCENTAGE")));
        	browserNotification.put("NOTIFICATION_CONTENT", MessageFormat.format(rb.getString("ads.browser_notification_center.secure_product.content"),CommonUtil.getProductDisplayName()));
        	browserNotification.put("USER_ID",userId);
			browserNotification.put("ICON_ID",notificationData.optString("ICON_ID"));
			browserNotification.put("NOTIFICATION_NAME",notificationName);
			browserNotification.put("NOTIFICATION_CENTER_ID",BrowserNotificationUtil.getBrowserNotificationCenterId(notificationName));
			browserNotification.put("NOTIFICATION_TYPE",notificationName);
			
			String onClickURL = CommonUtil.getProductParamValue("SECURITY_HARDENING_URL");
			
			// When the product parameter is unset, the notification carries no ONCLICK_URL key at
			// all.
			if(onClickURL != null) {
				browserNotification.put("ONCLICK_URL",onClickURL);
			}
			
			if(securityHardeningNotifier == null)
			{
				securityHardeningNotifier = new SecurityHardeningNotifier();
			}
			
			// The user's earlier notifications of this name are removed before notify, so a
			// repeated call replaces the previous notice instead of adding another beside it.
			List<Long> notificationIds =  BrowserNotificationUtil.getBrowserNotificationIds(notificationName,userId);

			BrowserNotificationHandler.removeBrowserNotification(notificationIds);
			
			securityHardeningNotifier.notify(browserNotification);
		} 
		catch(Exception exp)
		{
			logger.log(Level.INFO," ",exp);
		}
	}
	
	/**
	 * Client messages for this notification get no reply.
	 */
	@Override
    public JSONObject onWebClientMessage(JSONObject webClientData) throws Exception
    {
        return null;
    }
}
