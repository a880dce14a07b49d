/*
 * Contract for push senders, created by PNHandler.getPushNotificationInstance, that send a message
 * to a JSON array of device tokens.
 */
package com.calvodex.ads.fw.mobile.mpns;

import org.json.JSONArray;
import org.json.JSONObject;

public interface PNInterface {
	public JSONObject sendNotification(JSONArray deviceTokens, JSONObject messageData, JSONObject fetchedKeys) throws Exception;
}
