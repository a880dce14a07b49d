/*
 * Builds the addressing, subject and body of the server-down or server-up alert mail.
 * getMailSettings picks a recipient and adds suffixes to the resource-bundle keys from the alarm
 * settings for plain-text mail, HA or load balancing. It then formats those keys with the product
 * name, host, URLs, support links and an optional security banner. getProductURL supplies the host
 * URL that only the HA message uses. The result is null when no recipient can be found.
 */
package com.calvodex.ads.fw.onpremise.alarm;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class AlarmHandler {
	/**
	 * Combines the given host with PROTOCOL and PORT from product_detail.conf; a missing or
	 * non-numeric PORT makes parseInt throw.
	 */
	public static String getProductURL(String hostName) {
		String confFile = System.getProperty("server.home") + File.separator
				+ "conf" + File.separator + "product_detail.conf";
		Properties props = StartupUtil.getProperties(confFile);
		String protocol = (String) props.get("PROTOCOL");
		int port = Integer.parseInt((String) props.get("PORT"));

		return CommonUtil.constructURL(protocol, hostName, port).toString();
	}

	public static JSONObject getMailSettings(JSONObject alarmSettings,
			boolean isDownTime) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		String hostName = CommonUtil.getProductHostName();
		String productAccessURL = ADSObjectBuilder.getInstance()
				.getProductDataProviderImpl().getProductAccessUrl();
		String productURL = getProductURL(hostName);
		String toAddress = null;
		String selfProductName = CommonUtil.getProductName();
		JSONObject settings = new JSONObject();
		String alarmSubject = alarmSettings.optString("SUBJECT", null);
		String alarmBody = alarmSettings.optString("CONTENT", null);
		JSONObject mailSettings = MailHandler.getMailSettings();
		boolean isHtmlFormat = true;
		// With HTML turned off, only the body key gets the plain-text suffix, and later suffixes
		// stack: body key K becomes K_plain_text_ha under HA.
		if (mailSettings.has("ENABLE_HTML_FORMAT") &&
				!mailSettings.getBoolean("ENABLE_HTML_FORMAT")) {
			alarmBody += "_plain_text";
			isHtmlFormat = false;
		}

		String notificationType = isDownTime ? 
				"DownTimeNotification" : "ServerUpNotification";
		String alarmSpecificMailId = NotificationSettingsHandler.
				getMailIdForNotification(notificationType, false);

		// Recipient order: the address set for DownTimeNotification or ServerUpNotification, then
		// ADMIN_MAIL_ID from the mail settings, then the license mail id.
		if (alarmSpecificMailId != null && alarmSpecificMailId.length() > 0) {
			toAddress = alarmSpecificMailId;
		} else if (mailSettings.has("ADMIN_MAIL_ID")) {
			toAddress = mailSettings.optString("ADMIN_MAIL_ID", null);
		} else {
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			toAddress = licenseDetails.optString("LICENSE_MAIL_ID", null);
		}
		String supportMailId = rb.getString("ads.common.text.email");
		String logSupportLink = rb.getString("ads.common.link.log_support_link");

		// A null recipient skips all formatting and makes the method return null.
		if (toAddress != null) {
			settings.put("FROM_MAIL_ID",
					mailSettings.optString("FROM_MAIL_ID", null));
			settings.put("TO_ADDRESSES", toAddress);

			String securityAlertBanner = "";
			// The banner is added only when the alarm settings ask for it and security hardening
			// is enabled; otherwise an empty string fills its placeholder.
			if (alarmSettings.optBoolean("ADD_SECURITY_ALERT_BANNER") &&
					FeatureUtil.isFeatureEnabled("SECURITY_HARDENING")) {
				securityAlertBanner = SecurityHardeningHandler.
						getSecurityAlertBanner(isHtmlFormat);
			}

			if (HAHandler.isHAEnabled()) {
				alarmBody += "_ha";
				alarmSubject += "_ha";
				// The server's HA role goes into the mail: MASTER maps to the primary-server text,
				// and any other type maps to the standby text.
				String haServerType = HAHandler.getHAServerType().
						equalsIgnoreCase("MASTER") ?
								rb.getString("ads.common.text.primary_server") :
									rb.getString("ads.common.text.standby_server");
								settings.put(
										"SUBJECT",
										MessageFormat.format(
												rb.getString(alarmSubject),
												selfProductName, haServerType));
								// The _ha body placeholders are, in order: product, host, role,
								// product URL, access URL, support mail, log support link, banner.
								// The bundle text must use this order.
								settings.put("MESSAGE", MessageFormat.format(
										rb.getString(alarmBody), selfProductName,
										hostName, haServerType,
										productURL, productAccessURL,
										supportMailId, logSupportLink,
										securityAlertBanner));
			} else if (FeatureUtil.isFeatureConfigured("LOAD_BALANCING")) {
				alarmBody += "_loadbalancing";
				alarmSubject += "_loadbalancing";
				Map<String, Object> currNode = ClusterUtil.getCurrentNodeDetails();
				productAccessURL = currNode.get("NODE_PROTOCOL")
						+ "://" + currNode.get("NODE_IP") + ":"
						+ currNode.get("NODE_PORT");
				settings.put("SUBJECT", MessageFormat.format(
						rb.getString(alarmSubject), selfProductName));
				// Body placeholders: product, host, node URL, node name, support mail, log link,
				// banner.
				settings.put("MESSAGE", MessageFormat.format(
						rb.getString(alarmBody), selfProductName, hostName, productAccessURL,
						ClusterUtil.getCurrNodeName(), supportMailId, logSupportLink,
						securityAlertBanner));
			} else {
				settings.put("SUBJECT",
						MessageFormat.format(rb.getString(alarmSubject),
								selfProductName));
				// Default body placeholders: product, host, access URL, support mail, log link,
				// banner; the product URL is not used here.
				settings.put("MESSAGE",
						MessageFormat
						.format(rb.getString(alarmBody), selfProductName,
								hostName, productAccessURL, supportMailId,
								logSupportLink, securityAlertBanner));
			}
		} else {
			settings = null;
		}

		return settings;
	}
}
