/*
 * Contract for notifier classes: whether a user should see the notification, the JSON entries to
 * show, a settings update, and an action handler.
 */
package com.calvodex.ads.fw.common.notifications;

import org.json.JSONArray;
import org.json.JSONObject;

public interface NotificationInterface {
    public Boolean isNotificationAvailable(Long userId) throws Exception;
    public JSONArray getNotification(Long userId) throws Exception;    
    public Boolean setNotification(JSONObject obj) throws Exception;    
    public JSONObject notificationAction(JSONObject jsonObject) throws Exception;
}
