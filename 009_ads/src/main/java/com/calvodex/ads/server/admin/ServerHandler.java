/*
 * Collects the mail, SMS, proxy and notification settings groups into one JSON object, with each
 * group stored under its own fixed key.
 */
package com.calvodex.ads.server.admin;

import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ServerHandler {

	public static JSONObject getSMSSettings() {
		JSONObject smsSettings = new JSONObject();
		return smsSettings;
	}

	public static void setSMSSettings(HttpServletRequest request) {

	}

	public static JSONObject getSettings() {
		JSONObject mailSettings = MailHandler.getMailSettings();
		JSONObject smsSettings = getSMSSettings();
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		JSONObject notificationSettings = NotificationSettingsHandler
				.getNotificationSettings();
		// Readers of the combined object must match these upper-case keys exactly.
		JSONObject settings = new JSONObject();
		// A failing put is only logged, so the caller may get an object that lacks the key that
		// failed and any keys after it.
		try {
			settings.put("MAIL_SETTINGS", mailSettings);
			settings.put("SMS_SETTINGS", smsSettings);
			settings.put("PROXY_SETTINGS", proxySettings);
			settings.put("NOTIFICATION_SETTINGS", notificationSettings);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return settings;
	}
}
