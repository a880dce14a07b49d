/*
 * Builds the alarm mail for a downtime or server-up event, or returns null when it can find no
 * recipient. getProductURL reads PROTOCOL and PORT from conf/product_detail.conf under server.home
 * and combines them with a host name. getMailSettings takes resource-bundle keys from the caller's
 * SUBJECT and CONTENT values and appends suffixes to them, so each key selects a template variant.
 * The suffixes mark plain text, HA or load balancing, and each variant is formatted with its own
 * positional argument list. Callers must check for the null result before sending.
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
	 * This method returns the product URL.
	 * @param hostName
	 * @return
	 */
	public static String getProductURL( String hostName ) {
		String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "product_detail.conf";
		Properties props = StartupUtil.getProperties(confFile);
		String protocol = (String) props.get("PROTOCOL");
		// PORT must be present and numeric, otherwise Integer.parseInt throws and the exception
		// reaches the caller.
		int port = Integer.parseInt((String) props.get("PORT"));
		
		return CommonUtil.constructURL(protocol, hostName, port).toString();
	}


	/**
	 * This method returns the mail settings like mail config, subject and message for alarm.
	 * @param alarmSettings
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getMailSettings( JSONObject alarmSettings, boolean isDownTime ) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		String hostName = CommonUtil.getProductHostName();
		String productURL = getProductURL(hostName);
		String toAddress = null;
		String selfProductName = CommonUtil.getProductName();
		JSONObject settings = new JSONObject();
		String alarmSubject = alarmSettings.optString("SUBJECT", null);
		String alarmBody = alarmSettings.optString("CONTENT", null);
		JSONObject mailSettings = MailHandler.getMailSettings();
		boolean isHtmlFormat = true;
		
		// HTML is kept unless ENABLE_HTML_FORMAT is present and false. In plain-text mode the body
		// key switches to its _plain_text template.
		if( mailSettings.has("ENABLE_HTML_FORMAT") && !mailSettings.getBoolean("ENABLE_HTML_FORMAT") ) {
			alarmBody += "_plain_text";
			isHtmlFormat = false;
		}
        
        // The recipient is chosen in order: the mail id configured for this notification type,
        // then ADMIN_MAIL_ID, then the license mail id.
        String notificationType = isDownTime ? "DownTimeNotification" : "ServerUpNotification";
        String alarmSpecificMailId = NotificationSettingsHandler.getMailIdForNotification(notificationType, false);
        // An empty notification mail id counts as unset and falls through to the admin id.
        if( alarmSpecificMailId != null && alarmSpecificMailId.length() > 0 ) {
        	toAddress = alarmSpecificMailId;
        }
        else if( mailSettings.has("ADMIN_MAIL_ID") ) {
            toAddress = mailSettings.optString("ADMIN_MAIL_ID", null);
        }
        else {
        	JSONObject licenseDetails = LicenseManager.getLicenseDetails();
        	toAddress = licenseDetails.optString("LICENSE_MAIL_ID", null);
        }

        String supportMailId = rb.getString("ads.common.text.email");
        String logSupportLink = rb.getString("ads.common.link.log_support_link");
        
        if( toAddress != null ) {
            settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
            settings.put("TO_ADDRESSES", toAddress);
            
            String securityAlertBanner = "";
            // The banner is added only when the caller asks for it and SECURITY_HARDENING is
            // enabled. Otherwise the empty string fills the banner placeholder.
            if( alarmSettings.optBoolean("ADD_SECURITY_ALERT_BANNER") && FeatureUtil.isFeatureEnabled("SECURITY_HARDENING") ) {
            	securityAlertBanner = SecurityHardeningHandler.getSecurityAlertBanner(isHtmlFormat);
            }
            
            // HA is checked before clustering, so if both are on only the HA template is used.
            if( HAHandler.isHAEnabled() ) {
                // Suffixes stack on the body key. For example, CONTENT "x.body" with plain text
                // and HA becomes the key "x.body_plain_text_ha".
                alarmBody += "_ha";
                alarmSubject += "_ha";
                // Any server type other than MASTER (case-insensitive) is reported as the standby
                // server.
                String haServerType = HAHandler.getHAServerType().equalsIgnoreCase("MASTER") ? rb.getString("ads.common.text.primary_server") : rb.getString("ads.common.text.standby_server");
                
                settings.put("SUBJECT", MessageFormat.format(rb.getString(alarmSubject), selfProductName, haServerType));
                // HA arguments: {0} product name, {1} host, {2} server role, {3} this server's
                // URL, {4} virtual-host URL, {5} support mail, {6} log link, {7} banner. The HA
                // templates must use this order.
                settings.put("MESSAGE", MessageFormat.format(rb.getString(alarmBody), selfProductName, hostName,
                        haServerType, productURL, getProductURL(HAHandler.getVirtualHostName(CommonUtil.getProductName())), supportMailId, logSupportLink, securityAlertBanner));
            }
            else if( ClusterUtil.isClusteringEnabled() ) {
            	alarmBody += "_loadbalancing";
                alarmSubject += "_loadbalancing";
                Map<String, Object> currNode = ClusterUtil.getCurrentNodeDetails();
        		productURL = currNode.get("NODE_PROTOCOL")+"://"+currNode.get("NODE_IP")+":"+currNode.get("NODE_PORT");
        		
                settings.put("SUBJECT", MessageFormat.format(rb.getString(alarmSubject), selfProductName));
                // Load-balancing arguments: {0} product, {1} host, {2} node URL, {3} node name,
                // {4} support mail, {5} log link, {6} banner.
                settings.put("MESSAGE", MessageFormat.format(rb.getString(alarmBody), selfProductName, hostName, productURL, ClusterUtil.getCurrNodeName(), supportMailId, logSupportLink, securityAlertBanner));
            }
            else {
                settings.put("SUBJECT", MessageFormat.format(rb.getString(alarmSubject), selfProductName));
                // Standalone arguments: {0} product, {1} host, {2} URL, {3} support mail, {4} log
                // link, {5} banner.
                settings.put("MESSAGE", MessageFormat.format(rb.getString(alarmBody), selfProductName, hostName, productURL,
                                supportMailId, logSupportLink, securityAlertBanner));
            }
        }
        else {
            // Null tells callers that no recipient was found and nothing should be sent.
            settings = null;
        }

		return settings;
	}
}
