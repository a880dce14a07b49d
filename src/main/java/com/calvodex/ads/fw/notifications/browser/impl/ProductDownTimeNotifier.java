package com.calvodex.ads.fw.notifications.browser.impl;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.notifications.browser.BrowserNotification;
import com.calvodex.ads.fw.notifications.browser.BrowserNotificationConstants;
import com.calvodex.ads.fw.notifications.browser.BrowserNotificationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * @description    This triggers browser notifications for product downtime and also
 *                 handles the data from client if any.
 */
public class ProductDownTimeNotifier extends BrowserNotification implements BrowserNotificationConstants {

	private static Logger logger = Logger.getLogger("ADSLogger");
	
	private static ProductDownTimeNotifier productDownTimeNotifier = null;
	
	/**
	 * @description   This is the main method which is called from the code where we need to notify.
	 */
	public static void notifyMessage(JSONObject notificationData)
	{
		try
		{	
			// USER_ID is read with getLong, so missing or non-numeric data throws here and no
			// notification is sent.
			notificationData = convertBrowserNotification(notificationData.getLong("USER_ID"),notificationData);
			
			if(productDownTimeNotifier == null)
			{
				productDownTimeNotifier = new ProductDownTimeNotifier();
			}
			
			productDownTimeNotifier.notify(notificationData);
		} 
		catch(Exception exp)
		{
			logger.log(Level.INFO," ",exp);
		}
	}
	
	/**
	 * @description   This handles if any messages comes from the client. 
	 */
	@Override
    public JSONObject onWebClientMessage(JSONObject webClientData) throws Exception
    {	        
        return null;
    }
	
	/**
	 * @description    This converts the downtime message to the browser notification data. 
	 */
	private static JSONObject convertBrowserNotification(Long userId,JSONObject notificationData)
	{
		JSONObject browserNotification = new JSONObject();
		
		try
		{
			browserNotification.put("NOTIFICATION_TITLE",notificationData.optString("NOTIFICATION_HEADER"));
			String notficationMsg = notificationData.optString("MESSAGE");
			// Turns HTML entities from the downtime message into plain characters, since browser
			// notifications show raw text.
			notficationMsg = notficationMsg.replaceAll("&nbsp;"," ");
			notficationMsg = notficationMsg.replaceAll("&#44;",",");
			browserNotification.put("NOTIFICATION_CONTENT",notficationMsg);
			browserNotification.put("USER_ID",userId);
			browserNotification.put("ICON_ID",notificationData.optString("ICON_ID"));
			browserNotification.put("NOTIFICATION_NAME","PRODUCT_DOWN_NOTIFIER");
			browserNotification.put("NOTIFICATION_CENTER_ID",BrowserNotificationUtil.getBrowserNotificationCenterId("PRODUCT_DOWN_NOTIFIER"));
			browserNotification.put("NOTIFICATION_TYPE","DOWNTIME_NOTIFIER");
			// The notification expires ten seconds after it is built, e.g. built at 1000000 ms it
			// expires at 1010000 ms.
			browserNotification.put("EXPIRY_DATE",(TimeUtil.getcurrentTimeInMilliSec()+10000L));
		} 
		catch(Exception exp)
		{
			// A failure partway leaves the fields set so far, and the partial object is still
			// returned and sent.
			logger.log(Level.INFO," ",exp);
		}
		
		return browserNotification;
	}
}
