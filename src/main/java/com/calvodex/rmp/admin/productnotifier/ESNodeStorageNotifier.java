package com.calvodex.rmp.admin.productnotifier;

import com.calvodex.ads.fw.common.notifications.NotificationInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Elasticsearch node storage alert (some node is running out of space) of the notification center. ESClusterHealthCheck sets it; an object without
 * IS_ENABLED true (e.g. an empty one) turns it off.
 */
public class ESNodeStorageNotifier implements NotificationInterface {

	/**
	 * Static, so one storage alert is shared by all users; volatile, so a newly set alert is seen
	 * at once.
	 */
	private static volatile JSONObject notification = new JSONObject();

	public static boolean setNodeStorageNotification(JSONObject obj) {
		notification = obj == null ? new JSONObject() : obj;
		return true;
	}

	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception {
		return notification.optBoolean("IS_ENABLED", false);
	}

	@Override
	public JSONArray getNotification(Long userId) throws Exception {
		JSONArray notifications = new JSONArray();
		// Read once, so the check and the returned object are the same even if the field is
		// replaced meanwhile.
		JSONObject current = notification;
		if (current.optBoolean("IS_ENABLED", false)) {
			notifications.put(current);
			// A dismissable alert is returned once and then cleared for every user, since the
			// field is static.
			if (current.optBoolean("IS_DISMISSABLE", false)) {
				notification = new JSONObject();
			}
		}
		return notifications;
	}

	@Override
	public Boolean setNotification(JSONObject obj) throws Exception {
		return setNodeStorageNotification(obj);
	}

	@Override
	public JSONObject notificationAction(JSONObject params) throws Exception {
		return null;
	}
}
