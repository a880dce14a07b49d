/*
 * Decides whether a license or AMS expiry reminder is due and mails it, returning whether a mail
 * was sent and the days left. triggerMail reads the license details and a notification-interval
 * map. The map's keys are day counts as strings, and its values hold subject and content resource
 * keys. A reminder is sent only when the current day count is one of those keys. After a
 * successful mail for day -1, the product parameter IS_EXPIRED_MAIL_SENT is set, which blocks
 * further reminders until a run with a type code other than F clears it.
 */
package com.calvodex.ads.fw.onpremise.alarm;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseExpiryAlarm
{
	static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * If anything throws before the end, the returned object stays empty; otherwise IS_MAIL_SENT
	 * and DAYS_TO_EXPIRE are filled in.
	 */
	public static JSONObject triggerMail(Boolean isAMSEnabled) {
		String licenseBody = null;
		String licenseSubject = null;
		JSONObject status = new JSONObject();
		try
		{
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			JSONObject notificationInterval = LicenseManager.getNotificationInterval();
			String licenseTypeCode = licenseDetails.getString("LICENSE_TYPE_CODE");
			String expiryDate = licenseDetails.has("EXPIRY_DATE") ? licenseDetails.getString("EXPIRY_DATE") : null;
			Long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE") : null;
			String productName = CommonUtil.getProductName();
			String toAddress = licenseDetails.has("LICENSE_MAIL_ID") ? licenseDetails.getString("LICENSE_MAIL_ID") : null;	
			String mailSent = CommonUtil.getProductParamValue("IS_EXPIRED_MAIL_SENT");
			boolean isExpiredMailSent = mailSent == null ? false : Boolean.parseBoolean(mailSent);
			boolean isMailSent = false;
			// Clearing the flag lets later runs send reminders again. The local isExpiredMailSent
			// keeps its old value, so this run sends nothing.
			if(!licenseTypeCode.equals("F") && isExpiredMailSent)
			{
				CommonUtil.removeProductParam(CommonUtil.getProductId(), "IS_EXPIRED_MAIL_SENT");
			}
			JSONObject mailSettings = MailHandler.getMailSettings();
			JSONObject settings = new JSONObject();
			String alarmSpecificMailId = NotificationSettingsHandler.getMailIdForNotification("LicenseExpiryNotification", false);
		    
			// Recipients are joined with commas, with the license mail id first. Next comes the
			// notification-specific id or, if none is set, ADMIN_MAIL_ID unless it equals the
			// license id. Example: license id a, admin id b and no specific id give a,b.
			if(alarmSpecificMailId != null && alarmSpecificMailId.length() > 0)
			{
				toAddress = (toAddress == null) ? alarmSpecificMailId : toAddress + "," + alarmSpecificMailId;
			}
			else
			{
				if(mailSettings.has("ADMIN_MAIL_ID") && !mailSettings.getString("ADMIN_MAIL_ID").equals(toAddress)) {
					toAddress = (toAddress == null) ? mailSettings.getString("ADMIN_MAIL_ID") : toAddress + "," + mailSettings.getString("ADMIN_MAIL_ID");
				}
			}
			settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
			settings.put("TO_ADDRESSES", toAddress);
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			// For type R with a dated expiry, DAYS_TO_EXPIRE is used. When the expiry is never and
			// AMS is enabled, the days are counted to the AMS Expiry date instead.
			if(licenseTypeCode.equals("R") && !isExpiredMailSent)
			{
				if(!"never".equalsIgnoreCase(expiryDate)){
					// Interval keys are compared as strings, so daysToExpire 7 matches the key
					// "7".
					if(notificationInterval.has(String.valueOf(daysToExpire)))
					{
						isMailSent = sendMail(notificationInterval, settings, daysToExpire);
					}
				}
				else if("never".equalsIgnoreCase(expiryDate) && isAMSEnabled) {
					JSONObject componentDetails = licenseDetails.has("COMPONENT_DETAILS") ? licenseDetails.getJSONObject("COMPONENT_DETAILS") : new JSONObject();
					// The AMS entry is stored as a JSON string inside COMPONENT_DETAILS and is
					// parsed here.
					JSONObject amsObject = componentDetails.has("AMS") ? new JSONObject(componentDetails.getString("AMS")) : new JSONObject();
					String amsDaysToExpire = amsObject.has("Expiry")?(String) amsObject.get("Expiry"):null;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			        Date amsExpiryDate = sdf.parse(amsDaysToExpire);
			        Date todaysDate = new Date();
			        long diff = amsExpiryDate.getTime() - todaysDate.getTime();
			        // The count is whole days, truncated toward zero: an expiry 36 hours ahead
			        // gives 1, and one 10 hours ahead gives 0. Every negative count becomes -1, so
			        // all past dates share the expired key.
			        long days = diff/(1000 * 60 * 60 * 24);
			        days = days < 0 ? -1 : days;
			        if(notificationInterval.has(String.valueOf(days)))
					{
						isMailSent = sendMail(notificationInterval, settings, days, true);
					}
				}
			}
			else if((licenseTypeCode.equals("F") || licenseTypeCode.equals("T")) && !isExpiredMailSent && toAddress != null)
			{
				if(notificationInterval.has(String.valueOf(daysToExpire)))
				{
					isMailSent = sendMail(notificationInterval, settings, daysToExpire);
				}
			}
			status.put("IS_MAIL_SENT", isMailSent);
			status.put("DAYS_TO_EXPIRE", daysToExpire);
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		return status;
	}
	
	/**
	 * Fills in the subject and message from the interval entry for the given day count and sends
	 * the mail as HTML. The templates get {0} product name, {1} days, {2} product URL and {3}
	 * local host name; the body also gets {4} the recipient list. Returns false if anything
	 * throws, including the send. Only a successful send for day -1 sets IS_EXPIRED_MAIL_SENT.
	 */
	private static boolean sendMail(JSONObject notificationInterval, JSONObject settings, Long days, Boolean isAms) {
		boolean isMailSent = false;
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			String selfProductName = CommonUtil.getProductName();
			String hostName = InetAddress.getLocalHost().getHostName();
			JSONObject serverDetails = CommonUtil.getServerDetails();
			String productUrl = String.valueOf(serverDetails.get("PRODUCT_URL")); 
			JSONObject intervals = notificationInterval.getJSONObject(String.valueOf(days));
			String licenseSubject = isAms ? intervals.getString("SUBJECT_AMS") : intervals.getString("SUBJECT");
			String licenseBody = isAms ? intervals.getString("CONTENT_AMS") : intervals.getString("CONTENT");
			settings.put("SUBJECT", MessageFormat.format(rb.getString(licenseSubject), selfProductName, days, productUrl, hostName));
			settings.put("MESSAGE", MessageFormat.format(rb.getString(licenseBody), selfProductName, days, productUrl, hostName, settings.getString("TO_ADDRESSES")));
			// HTML format is set here whatever the general mail settings say.
			settings.put("ENABLE_HTML_FORMAT", true);
			MailAction.sendMail(settings);
			isMailSent = true;
			if(days == -1)
			{
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_EXPIRED_MAIL_SENT", "true");
			}
		}
		catch(Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return isMailSent;
	}
	/**
	 * Uses the license templates, SUBJECT and CONTENT, rather than the AMS ones.
	 */
	private static boolean sendMail(JSONObject notificationInterval, JSONObject settings, Long days) {
		return sendMail(notificationInterval, settings, days, false);
	}
}
