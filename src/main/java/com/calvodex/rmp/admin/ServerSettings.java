package com.calvodex.rmp.admin;

import com.calvodex.ads.fw.mail.MailHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Server settings of the product: the mail server it sends its notifications through.
 */
public class ServerSettings {

	/**
	 * The mail server settings (ADSMailSettings: SERVER_NAME, ADMIN_MAIL_ID, FROM_MAIL_ID, ...);
	 * empty when no mail server is configured.
	 */
	public static JSONObject getMailerSettings(HttpServletRequest request) {
		return MailHandler.getMailSettings();
	}
}
