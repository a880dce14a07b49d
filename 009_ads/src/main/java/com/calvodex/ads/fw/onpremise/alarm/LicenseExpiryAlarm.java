/*
 * Decides whether a license-expiry notification mail is due now and sends it. triggerMail reads
 * the license details and a notification-interval object keyed by day counts, builds the sender
 * and recipient settings, and then picks a day count: the license's DAYS_TO_EXPIRE, or for an "R"
 * license whose expiry is "never" with AMS enabled, the days left until the AMS component's expiry
 * date. A mail goes out only when the interval object has an entry for that count. sendMail
 * formats the subject and body named by that entry and sends them. Once the -1 entry is mailed it
 * stores the IS_EXPIRED_MAIL_SENT product param, which stops later mails until triggerMail clears
 * it.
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

public class LicenseExpiryAlarm {
	/**
	 * Shared by both methods; each failure is logged at INFO and swallowed rather than thrown.
	 */
	static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Returns IS_MAIL_SENT and DAYS_TO_EXPIRE, or an empty object if anything throws before they
	 * are put.
	 */
	public static JSONObject triggerMail(Boolean isAMSEnabled) {
		boolean isMailSent = false;
		String licenseBody=null;
		String licenseSubject=null;
		JSONObject status= new JSONObject();
		try {
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			JSONObject notificationInterval = LicenseManager.getNotificationInterval();
			String licenseTypeCode = licenseDetails.optString("LICENSE_TYPE_CODE", null);
			String expiryDate = licenseDetails.optString("EXPIRY_DATE", null);
			// Boxed so that a missing key gives null; String.valueOf(null) is "null", which
			// matches only an interval key spelled that way.
			Long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE"):null;
			String selfProductName = CommonUtil.getProductName();
			String toAddress = licenseDetails.optString("LICENSE_MAIL_ID", null);
			String mailSent = CommonUtil.getProductParamValue("IS_EXPIRED_MAIL_SENT");
			// A missing param counts as not yet sent.
			boolean isExpiredMailSent = mailSent==null?false:Boolean.parseBoolean(mailSent);
			// The param is cleared for any type other than "F", but the local flag stays true, so
			// this call still sends nothing; the next call sees it cleared.
			if(!licenseTypeCode.equals("F") && isExpiredMailSent) {
				CommonUtil.removeProductParam(CommonUtil.getProductId(),"IS_EXPIRED_MAIL_SENT");
			}
			JSONObject mailSettings = MailHandler.getMailSettings();
			JSONObject settings = new JSONObject(); 
			String alarmSpecificMailId = NotificationSettingsHandler.getMailIdForNotification("LicenseExpiryNotification", false);
			// An alarm-specific id is appended to the license mail id. The admin id is used only
			// when there is none and it differs from the license id. For example, license "a" and
			// admin "b" give "a,b".
			if(alarmSpecificMailId != null && alarmSpecificMailId.length() > 0) {
				toAddress=toAddress==null?alarmSpecificMailId:toAddress+","+alarmSpecificMailId;
			}
			else if(mailSettings.has("ADMIN_MAIL_ID") && !mailSettings.optString("ADMIN_MAIL_ID").equals(toAddress)) {
				toAddress=toAddress==null?mailSettings.optString("ADMIN_MAIL_ID",null):toAddress+","+mailSettings.optString("ADMIN_MAIL_ID",null);
			}
			settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
			settings.put("TO_ADDRESSES", toAddress);
			
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			if(licenseTypeCode.equals("R") && !isExpiredMailSent ) {
				if(!"never".equalsIgnoreCase(expiryDate)) {
					// Interval keys are day counts as strings, so a license 30 days from expiry
					// mails only if key "30" exists.
					if(notificationInterval.has(String.valueOf(daysToExpire))) {
						isMailSent = sendMail(notificationInterval,settings,daysToExpire);	
					}
				}
				else if("never".equalsIgnoreCase(expiryDate)) {
					if(isAMSEnabled) {
						JSONObject componentDetails= licenseDetails.has("COMPONENT_DETAILS") ? licenseDetails.getJSONObject("COMPONENT_DETAILS") : new JSONObject();
						JSONObject amsObject = componentDetails.has("AMS")?
								new JSONObject(componentDetails.optString("AMS", new JSONObject().toString())):new JSONObject();
						String amsDaysToExpire= amsObject.has("Expiry")?(String)amsObject.get("Expiry"):null;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						Date amsExpiryDate = sdf.parse(amsDaysToExpire);
						Date todaysDate = new Date(); 
						// Division truncates toward zero: 36 hours ahead gives 1, and 12 hours
						// past gives 0. Only a full day past yields a negative value, which is
						// clamped to -1 so that every past date maps to the single "-1" entry.
						long diff = amsExpiryDate.getTime() - todaysDate.getTime();
						long days = diff/(24*60*60*1000);
						if(days < 0) {
							days=-1;
						}
						if(notificationInterval.has(String.valueOf(days))) {
							isMailSent = sendMail(notificationInterval,settings,days,true);
						}
					}
				}
			}
			else if(((licenseTypeCode.equals("F") || licenseTypeCode.equals("T")) && !isExpiredMailSent && toAddress != null)) { 
				if(notificationInterval.has(String.valueOf(daysToExpire))) {
					isMailSent = sendMail(notificationInterval, settings, daysToExpire);
				}
			}
			status.put("IS_MAIL_SENT", isMailSent);
			status.put("DAYS_TO_EXPIRE", daysToExpire);
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return status;
	}
	
	/**
	 * days selects the interval entry, and isAms picks the SUBJECT_AMS/CONTENT_AMS keys over
	 * SUBJECT/CONTENT. Returns true only when MailAction.sendMail returns without throwing.
	 */
	private static boolean sendMail(JSONObject notificationInterval,JSONObject settings, Long days,Boolean isAms) {
		boolean isMailSent=false;
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			String selfProductName = CommonUtil.getProductName();
			String hostName = InetAddress.getLocalHost().getHostName();
			JSONObject serverDetails = CommonUtil.getServerDetails();
			String productUrl = String.valueOf(serverDetails.get("PRODUCT_URL"));
			JSONObject intervals = notificationInterval.getJSONObject(String.valueOf(days));
			
			String licenseSubject = isAms?intervals.optString("SUBJECT_AMS", null) : intervals.optString("SUBJECT", null);
			String licenseBody = isAms? intervals.optString("CONTENT_AMS", null) : intervals.optString("CONTENT", null);
			// The bundle texts take {0} product name, {1} days, {2} product URL and {3} host name;
			// the body also gets {4}, the recipient list.
			settings.put("SUBJECT",MessageFormat.format(rb.getString(licenseSubject), selfProductName, days, productUrl, hostName));
			settings.put("MESSAGE",MessageFormat.format(rb.getString(licenseBody), selfProductName, days, productUrl, hostName, settings.optString("TO_ADDRESSES", null)));
			settings.put("ENABLE_HTML_FORMAT", true);
			MailAction.sendMail(settings);
			isMailSent = true;
			// The flag is written only after a successful send, so a failed -1 mail is retried on
			// the next run.
			if(days.longValue() == -1) {
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_EXPIRED_MAIL_SENT", "true");
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return isMailSent;
	}
	
	/**
	 * Non-AMS form; it uses the SUBJECT and CONTENT keys.
	 */
	private static boolean sendMail(JSONObject notificationInterval,JSONObject settings, Long days) {
		return sendMail(notificationInterval, settings, days, false);
	}

}
