/*
 * Builds the mail settings (sender, recipients, subject and message) for the downtime and
 * server-up alarms. It combines a stored alarm row, resource-bundle templates and the mail and
 * license configuration. getProductURL reads the protocol and port from product_detail.conf under
 * server.home and pairs them with a host name. getMailSettings picks the recipient, adjusts the
 * template keys for plain-text mail and high availability, and fills in the templates with
 * MessageFormat.
 */
package com.calvodex.ads.fw.onpremise.alarm;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Properties;

import org.json.JSONObject;

public class AlarmHandler
{
	/**
	 * PORT must be a numeric string; a missing or non-numeric value makes parseInt throw
	 * NumberFormatException to the caller. For example, PROTOCOL https, PORT 8443 and host h1 are
	 * handed to CommonUtil.constructURL.
	 */
	public static String getProductURL(String hostName)
	{
		String confFile = System.getProperty("server.home")+File.separator+"conf"+File.separator+"product_detail.conf";
		Properties props = StartupUtil.getProperties(confFile);
		String protocol = (String) props.get("PROTOCOL");
		int port = Integer.parseInt((String) props.get("PORT"));
		return CommonUtil.constructURL(protocol, hostName, port).toString();
	}
	/**
	 * SUBJECT and CONTENT of alarmSettings are resource-bundle keys, not text. Returns null when
	 * no recipient is found, and exceptions propagate to the caller.
	 */
	public static JSONObject getMailSettings(JSONObject alarmSettings, boolean isDownTime) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		String hostName = CommonUtil.getProductHostName();
		String productURL = getProductURL(hostName);
		String toAddress = null;
		String selfProductName = CommonUtil.getProductName();
		JSONObject settings = new JSONObject();
		String alarmSubject = alarmSettings.getString("SUBJECT");
		String alarmBody = alarmSettings.getString("CONTENT");
		JSONObject mailSettings = MailHandler.getMailSettings();
		// The _plain_text suffix selects a separate body template. It is added only when
		// ENABLE_HTML_FORMAT is present and false; if the flag is absent, the HTML template is
		// kept.
		if(mailSettings.has("ENABLE_HTML_FORMAT") && !mailSettings.getBoolean("ENABLE_HTML_FORMAT")) {
			alarmBody = alarmBody + "_plain_text";
		}
		
		String notificationType = isDownTime ? "DownTimeNotification" : "ServerUpNotification";
		String alarmSpecificMailId = NotificationSettingsHandler.getMailIdForNotification(notificationType, false);
		
		// Recipients are tried in order: the mail id set for this notification type, then
		// ADMIN_MAIL_ID, then LICENSE_MAIL_ID. The first one found is used, and they are not
		// combined.
		if(alarmSpecificMailId != null && alarmSpecificMailId.length() > 0)
		{
			toAddress = alarmSpecificMailId;
		}
		else
		{
			if(mailSettings.has("ADMIN_MAIL_ID"))
			{
				toAddress = mailSettings.getString("ADMIN_MAIL_ID");
			}
			else
			{
				JSONObject licenseDetails = LicenseManager.getLicenseDetails();
				toAddress = licenseDetails.has("LICENSE_MAIL_ID") ? licenseDetails.getString("LICENSE_MAIL_ID") : null;
			}
		}
		if(toAddress != null)
		{
			settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
			settings.put("TO_ADDRESSES", toAddress);
			// With HA on, both keys get an _ha suffix and the templates take more arguments. In
			// the body, {0} is the product, {1} the host, {2} the role text (primary when the
			// server type is MASTER, standby otherwise), {3} the local URL and {4} a URL built
			// from the virtual host name.
			if(HAHandler.isHAEnabled()) {
				alarmBody = alarmBody + "_ha";
				alarmSubject = alarmSubject + "_ha";
				String haServerType = HAHandler.getHAServerType().equalsIgnoreCase("MASTER") ? rb.getString("ads.common.text.primary_server") : rb.getString("ads.common.text.standby_server");
				settings.put("SUBJECT", MessageFormat.format(rb.getString(alarmSubject), selfProductName, haServerType));
				settings.put("MESSAGE", MessageFormat.format(rb.getString(alarmBody), selfProductName, hostName, haServerType, productURL, getProductURL(HAHandler.getVirtualHostName(CommonUtil.getProductName()))));
			} else {
				// Without HA, the subject takes only the product name as {0}, and the body takes
				// the product, host and URL as {0} to {2}.
				settings.put("SUBJECT", MessageFormat.format(rb.getString(alarmSubject), selfProductName));
				settings.put("MESSAGE", MessageFormat.format(rb.getString(alarmBody), selfProductName, hostName, productURL));
			}
		}
		else
		{
			settings = null;
		}
		
		return settings;
	}
}
