/*
 * Records browser notifications for the notification sources that subclass this type, and lets
 * each source answer messages from the web client. The final notify method is the only caller of
 * insertBrowserNotification. It writes only when the payload names a notification-center entry
 * that is currently enabled. The insert copies payload keys into one ADSBrowserNotification row
 * and saves it through the persistence object, and any failure is logged rather than thrown.
 */
package com.calvodex.ads.fw.notifications.browser;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class BrowserNotification implements BrowserNotificationConstants {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * The has() check runs first, so a payload with no NOTIFICATION_CENTER_ID is skipped silently
	 * and getLong is never reached for it.
	 */
	public final void notify(JSONObject params) throws Exception{
		if(params.has(NOTIFICATION_CENTER_ID) && BrowserNotificationUtil.isNotificationEnabled(params.getLong(NOTIFICATION_CENTER_ID))){
			insertBrowserNotification(params);
		}
	}
	
	public abstract JSONObject onWebClientMessage(JSONObject messageData) throws Exception;

	
	private static void insertBrowserNotification(JSONObject notificationData) {
		try {
			WritableDataObject dO = new WritableDataObject();
			Row row = new Row("ADSBrowserNotification");
			row.set(NOTIFICATION_TITLE, notificationData.optString(NOTIFICATION_TITLE));
			row.set(NOTIFICATION_CONTENT, notificationData.optString(NOTIFICATION_CONTENT));
			// USER_ID wins when both keys are present, and then USER_ROLE is dropped. If neither
			// key is present, neither column is set.
			if (notificationData.has(USER_ID)) {
				row.set(USER_ID, notificationData.getLong(USER_ID));
			} else if (notificationData.has(USER_ROLE)) {
				row.set(USER_ROLE, notificationData.optString(USER_ROLE));
			}
			long notificationTypeId = BrowserNotificationUtil.getNotificationTypeId(notificationData.optString(NOTIFICATION_TYPE, null));
			row.set(TYPE_ID, notificationTypeId);
			// A missing or empty expiry is stored as -1L, which getAvailableNotifications treats
			// as never expiring.
			if (notificationData.has(EXPIRY_DATE) && !notificationData.optString(EXPIRY_DATE).isEmpty()) {
				row.set(EXPIRY_DATE, notificationData.optString(EXPIRY_DATE));
			} else {
				row.set(EXPIRY_DATE, -1L);
			}
			// ICON_ID and NOTIFICATION_CENTER_ID are read with getLong, so if either is absent the
			// whole insert is abandoned and only a log entry remains.
			row.set(ICON_ID, notificationData.getLong(ICON_ID));
			if (notificationData.has(ONCLICK_URL) && !notificationData.optString(ONCLICK_URL).isEmpty()) {
				row.set(ONCLICK_URL, notificationData.optString(ONCLICK_URL));
			}
			if(notificationData.has(EXTRA_PARAMS)){
				row.set(EXTRA_PARAMS, notificationData.optString(EXTRA_PARAMS));
			}
			row.set(NOTIFICATION_CENTER_ID, notificationData.getLong(NOTIFICATION_CENTER_ID));
			dO.addRow(row);
			DBHandler.getPersistenceObject().update(dO);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in insertBrowserNotification ", e);
		}
	}	
}
