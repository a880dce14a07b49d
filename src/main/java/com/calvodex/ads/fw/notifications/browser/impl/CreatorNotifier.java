package com.calvodex.ads.fw.notifications.browser.impl;

import com.calvodex.ads.fw.notifications.browser.BrowserNotification;
import com.calvodex.ads.fw.notifications.browser.creator.CreatorNotificationHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * @description    This handles the products messages in the client and the action performed if any
 */
public class CreatorNotifier extends BrowserNotification {

	private static Logger logger = Logger.getLogger("ADSLogger");
	
	private static CreatorNotifier creatorNotifier = null;
	
	/**
	 * @description    This is the main method which is called from the code where we need to notify.
	 */
	public static void notifyMessage(JSONObject notificationData)
	{
		try
		{
			// The shared instance is created lazily without synchronization, so two first calls at
			// once may each build one; either instance serves the notification.
			if(creatorNotifier == null)
			{
				creatorNotifier = new CreatorNotifier();
			}
			
			creatorNotifier.notify(notificationData);
		} 
		catch(Exception exp)
		{
			// Any failure, including bad notification data, is only logged, so callers never see
			// an exception from this method.
			logger.log(Level.INFO," ",exp);
		}
	}
	
	/**
	 * @description    This handles if any messages comes from the client.
	 */
	@Override
    public JSONObject onWebClientMessage(JSONObject webClientData) throws Exception
    {
        // Only a click message updates the view count; any other message from the client is
        // ignored and gets a null reply.
        if(webClientData.has("IS_NOTIFICATION_CLICKED"))
        {
            CreatorNotificationHandler.updateCreatorNotificationViewCount(webClientData.optString("NOTIFICATION_ID"));
        }
        
        return null;
    }
}
