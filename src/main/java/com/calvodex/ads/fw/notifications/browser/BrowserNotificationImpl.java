/*
 * Serves browser notifications over a WebSocket connection. getWebSocketData runs only when both
 * the client's flag and the global setting are on. It makes sure audit rows exist, collects the
 * available notifications, marks them as sent, advances their next available time and returns
 * them, or returns null otherwise. onWebClientMessage applies the client's shown, clicked and
 * status feedback to the audit table. When a notification-center id is present, it also forwards
 * the message to that notification's implementation.
 */
package com.calvodex.ads.fw.notifications.browser;

import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.websocket.WebsocketInterface;

import java.util.logging.Logger;

import javax.websocket.Session;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserNotificationImpl implements WebsocketInterface, BrowserNotificationConstants
{

	private static Logger logger = Logger.getLogger("ADSLogger");

	@Override
	public JSONArray getWebSocketData(Long userId, JSONObject userQuery) throws Exception
	{
		// Mutates the caller's query object by adding USER_ID.
		userQuery.put(USER_ID, userId); 
		String userTimeZone=userQuery.has(TIMEZONE)?userQuery.optString(TIMEZONE):null;
		JSONObject notficationSetting= NotificationSettingsHandler.getNotificationSettings();
		if(userQuery.optBoolean(IS_BROWSER_NOTIFICATION_ENABLED,false) && notficationSetting.optBoolean(BROWSER_NOTIFICATION_STATUS,false)){

			// Audit rows are created first, with status 0, shown count 0 and an available time of
			// now, so the status and available-time updates below have rows to change.
			BrowserNotificationHandler.insertBrowserNotificationAudit(userId,0,0,false,false,TimeUtil.getcurrentTimeInMilliSec());

			JSONArray availableNotifications = BrowserNotificationHandler.getAvailableNotifications(userId,userTimeZone);
			// Returns null rather than an empty array when nothing is available.
			if (availableNotifications != null && availableNotifications.length() > 0){
				BrowserNotificationHandler.updateBrowserNotificationAuditList(availableNotifications, userId, STATUS, String.valueOf(NOTIFICATION_SENT));
				BrowserNotificationHandler.updateNotificationNextAvailableTime(availableNotifications, userId);
				return availableNotifications;
			}
		}
		return null;
	}

	@Override
	public JSONArray onWebClientMessage(Session session, Long userId, JSONObject messageData) throws Exception
	{
		JSONArray responseMessages = new JSONArray();
		if(messageData.has(NOTIFICATION_ID)){
			// The id is parsed from its string form, and a non-numeric value throws out of this
			// method.
			Long notificationId = Long.valueOf(messageData.optString(NOTIFICATION_ID));

			// A shown report also adds one to the shown count, which getAvailableNotifications
			// uses to hide non-repeatable notifications.
			if(messageData.has(IS_NOTIFICATION_SHOWN)){
				BrowserNotificationUtil.updateBrowserNotificationAudit(notificationId, userId, IS_SHOWN , messageData.optString(IS_NOTIFICATION_SHOWN));
				BrowserNotificationHandler.updateNotificationShownCount(notificationId, userId);
			}             

			if(messageData.has(IS_NOTIFICATION_CLICKED)){
				BrowserNotificationUtil.updateBrowserNotificationAudit(notificationId, userId, IS_CLICKED , messageData.optString(IS_NOTIFICATION_CLICKED));
			}             

			if(messageData.has(NOTIFICATION_STATUS)){
				BrowserNotificationUtil.updateBrowserNotificationAudit(notificationId, userId, STATUS , messageData.optString(NOTIFICATION_STATUS));
			}             

			// The center id is turned into a name, which the handler turns back into an id and an
			// implementation class. The live session is added to the data so that implementation
			// can use it. A null reply is not added to the response.
			if(messageData.has(NOTIFICATION_CENTER_ID)){
				Long notificationCenterId = Long.valueOf(messageData.optString(NOTIFICATION_CENTER_ID));
				messageData.put(WEBSOCKET_SESSION, session);
				JSONObject clientMessage = BrowserNotificationHandler.onWebClientMessage(BrowserNotificationUtil.getBrowserNotificationCenterName(notificationCenterId),messageData);

				if(clientMessage!=null){
					responseMessages.put(clientMessage);
				}
			}             
		}

		return responseMessages;		

	}

}
