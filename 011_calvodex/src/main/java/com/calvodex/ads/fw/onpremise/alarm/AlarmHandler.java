/*
 * Builds the mail and SMS payloads sent when the product goes down or comes back up, as
 * JSONObjects holding recipients, subject and message. Both builders take resource-bundle keys
 * from the alarm settings. They add suffixes for plain-text mail, HA, or a configured failover
 * cluster, then fill the looked-up template with MessageFormat. getProductURL supplies a URL from
 * product_detail.conf that only the HA templates use. Each template's placeholder order must match
 * the argument list passed in its branch.
 */
package com.calvodex.ads.fw.onpremise.alarm;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.sms.SMSHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class AlarmHandler {
	
	/**
	 * Reads PROTOCOL and PORT from conf/product_detail.conf under the server.home system property
	 * and joins them with the given host; a missing or non-numeric PORT makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public static String getProductURL(String hostName){
		String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator
				+ "product_detail.conf";
		Properties props = StartupUtil.getProperties(confFile);
		String protocol = (String) props.get("PROTOCOL");
		int port = Integer.parseInt((String) props.get("PORT"));
		return CommonUtil.constructURL(protocol, hostName, port).toString();
	}

	/**
	 * Returns FROM_MAIL_ID, TO_ADDRESSES, SUBJECT and MESSAGE ready for sending; isDownTime
	 * chooses which notification's extra recipient is looked up.
	 */
	public static JSONObject getMailSettings(JSONObject alarmSettings,boolean isDownTime) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		String hostName = CommonUtil.getProductHostName();
		String productAccessURL = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl();
		String productURL = getProductURL(hostName);
		String toAddress = "";
		String selfProductName = CommonUtil.getProductName();
		JSONObject settings = new JSONObject();
		// SUBJECT and CONTENT hold bundle keys, not text; suffixes are appended to them below
		// before lookup.
		String alarmSubject = alarmSettings.optString("SUBJECT", null);
		String alarmBody = alarmSettings.optString("CONTENT", null);
		JSONObject mailSettings = MailHandler.getMailSettings();
		boolean isHtmlFormat = true;
		// A missing ENABLE_HTML_FORMAT flag counts as HTML; only an explicit false switches to the
		// _plain_text body key and a plain-text banner.
		if(mailSettings.has("ENABLE_HTML_FORMAT") && mailSettings.getBoolean("ENABLE_HTML_FORMAT") == false) {
			alarmBody += "_plain_text";
			isHtmlFormat = false;
		}
		String notificationType = isDownTime ? "DownTimeNotification" : "ServerUpNotification";
		String alarmSpecificMailId = NotificationSettingsHandler.getMailIdForNotification(notificationType, false);
		// Recipients are joined into one comma-separated string: the notification-specific address
		// first, then the admin address or, when none is configured, the licence mail id.
		if(alarmSpecificMailId != null && alarmSpecificMailId.length() > 0) {
			toAddress = alarmSpecificMailId + ",";
		}
		if(mailSettings.has("ADMIN_MAIL_ID")){
			toAddress += mailSettings.optString("ADMIN_MAIL_ID", null);
		} else {
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			toAddress += "," + licenseDetails.optString("LICENSE_MAIL_ID", null);
		}
		String supportMailId = rb.getString("ads.common.text.email");
		String logSupportLink = rb.getString("ads.common.link.log_support_link");
		if(toAddress != null){
			settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
			settings.put("TO_ADDRESSES", toAddress);
			String securityAlertBanner = "";
			if(alarmSettings.optBoolean("ADD_SECURITY_ALERT_BANNER") && FeatureUtil.isFeatureEnabled("SECURITY_HARDENING") ){
				securityAlertBanner = SecurityHardeningHandler.getSecurityAlertBanner(isHtmlFormat);   
			}
			// Suffixes stack on the body key, so a plain-text HA mail looks up CONTENT +
			// _plain_text_ha, while the subject key gets only _ha. HA templates take eight
			// arguments: product name, host, primary or standby label, product URL, access URL,
			// support mail, log link and banner.
			if(HAHandler.isHAEnabled()){
				alarmBody+="_ha";
				alarmSubject += "_ha";
				String haServerType = HAHandler.getHAServerType().equalsIgnoreCase("MASTER") ? rb.getString("ads.common.text.primary_server") : rb.getString("ads.common.text.standby_server");
				settings.put("SUBJECT", MessageFormat.format(rb.getString(alarmSubject),selfProductName,haServerType));
				settings.put("MESSAGE", MessageFormat.format(rb.getString(alarmBody),selfProductName,hostName,haServerType,productURL,productAccessURL,supportMailId,logSupportLink,securityAlertBanner));

			} else if(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
				alarmBody+="_clustering";
				alarmSubject+="_clustering";
				Map<String, Object> currNode = ADSObjectBuilder.getClusterAdapter().getCurrentNodeDetails();
				productAccessURL = currNode.get("NODE_PROTOCOL") + "://" + currNode.get("NODE_IP") + ":" + currNode.get("NODE_PORT");

				settings.put("SUBJECT", MessageFormat.format(rb.getString(alarmSubject), selfProductName));
				settings.put("MESSAGE", MessageFormat.format(rb.getString(alarmBody),selfProductName,hostName,productAccessURL,ADSObjectBuilder.getClusterAdapter().getCurrNodeDisplayName(), supportMailId,logSupportLink,securityAlertBanner));
			
			} else {
				// Plain templates take six arguments, from product name to banner, with no server
				// type or product URL.
				settings.put("SUBJECT", MessageFormat.format(rb.getString(alarmSubject),selfProductName));	
				settings.put("MESSAGE", MessageFormat.format(rb.getString(alarmBody),selfProductName,hostName,productAccessURL,supportMailId,logSupportLink,securityAlertBanner));
			}
		} else {
			settings = null;
		}
		return settings;
	}
	
	/**
	 * Returns null when there is no product data provider or it has no downtime contact number, so
	 * callers must skip SMS on null.
	 */
	public static JSONObject getSMSSettings(JSONObject alarmSettings)  throws Exception
	{
		JSONObject smsSettings = null;
		ProductDataProvider productData = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
		if(productData != null){
			String mobileNo = productData.getDowntimeAdminContact();
			if(mobileNo != null && !mobileNo.isEmpty()){
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				// The body key gets only the _ha or _clustering suffix. SMS templates have no
				// plain-text variant and no banner argument, so each branch passes one argument
				// fewer than its mail counterpart.
				String alarmBody = alarmSettings.optString("CONTENT", null);
				smsSettings = new JSONObject();
				JSONObject settings = SMSHandler.getSMSSettings();
				smsSettings.put("MOBILE_NUMBER",mobileNo);
				smsSettings.put("CLASS_TO_INVOKE", SMSHandler.getClassToInvoke(settings));
				smsSettings.put("PROVIDER_PROPS", SMSHandler.getProvierProps(settings));
				String supportMailId = rb.getString("ads.common.text.email");
				String logSupportLink = rb.getString("ads.common.link.log_support_link");
				String hostName = CommonUtil.getProductHostName();	
				String productAccessURL = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getProductAccessUrl();
				String productURL = getProductURL(hostName);
				String selfProductName = CommonUtil.getProductName();
				if(HAHandler.isHAEnabled()){
					alarmBody+="_ha";
					String haServerType = HAHandler.getHAServerType().equalsIgnoreCase("MASTER") ? rb.getString("ads.common.text.primary_server") : rb.getString("ads.common.text.standby_server");				
					smsSettings.put("MESSAGE", MessageFormat.format(rb.getString(alarmBody),selfProductName,hostName,haServerType,productURL,productAccessURL,supportMailId,logSupportLink));
				} else if(FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
					alarmBody+="_clustering";
					Map<String, Object> currNode = ADSObjectBuilder.getClusterAdapter().getCurrentNodeDetails();
					productAccessURL = currNode.get("NODE_PROTOCOL") + "://" + currNode.get("NODE_IP") + ":" + currNode.get("NODE_PORT");
					smsSettings.put("MESSAGE", MessageFormat.format(rb.getString(alarmBody),selfProductName,hostName,productAccessURL,ADSObjectBuilder.getClusterAdapter().getCurrNodeDisplayName(), supportMailId,logSupportLink));
				} else{
					smsSettings.put("MESSAGE", MessageFormat.format(rb.getString(alarmBody),selfProductName,hostName,productAccessURL,supportMailId,logSupportLink));	
				}
			}	
		}	
		return smsSettings;
	}	
}
