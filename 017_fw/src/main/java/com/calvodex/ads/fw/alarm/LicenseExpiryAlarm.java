/*
 * Decides whether a license reminder mail is due today and sends it. triggerMail reads the license
 * details and a notification-interval map keyed by day counts as strings, and mails only when the
 * current count is a key in that map. For perpetual licenses with AMS enabled, that count is the
 * number of days until the AMS expiry; otherwise it is DAYS_TO_EXPIRE. The matching interval entry
 * supplies resource keys that sendMail formats and sends. The IS_EXPIRED_MAIL_SENT product
 * parameter, set after the -1 day mail goes out, blocks further mails and is removed once the
 * license type is not "F".
 */
package com.calvodex.ads.fw.alarm;

import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.User;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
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

	public static void triggerMail(Boolean isAMSEnabled)
	{
		String licenseBody = null;
		String licenseSubject = null;
		try
		{
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			JSONObject notificationInterval = LicenseManager.getNotificationInterval();
			String licenseTypeCode = licenseDetails.getString("LICENSE_TYPE_CODE");
			String expiryDate = licenseDetails.has("EXPIRY_DATE") ? licenseDetails.getString("EXPIRY_DATE") : null;
			Long daysToExpire = (licenseDetails.has("DAYS_TO_EXPIRE")) ? licenseDetails.getLong("DAYS_TO_EXPIRE") : null;
			String selfProductName = CommonUtil.getProductName();
			String toAddress = licenseDetails.has("LICENSE_MAIL_ID") ? licenseDetails.getString("LICENSE_MAIL_ID") : null;
			String mailSent = CommonUtil.getProductParamValue("IS_EXPIRED_MAIL_SENT");
			// A missing parameter counts as not sent.
			boolean isMailSent = (mailSent == null) ? false : Boolean.parseBoolean(mailSent);
			if (!licenseTypeCode.equals("F") && isMailSent)
			{
				// Only the stored flag is removed; the local isMailSent stays true, so no branch
				// below mails during this call.
				CommonUtil.removeProductParam(CommonUtil.getProductId(), "IS_EXPIRED_MAIL_SENT");
			}
			JSONObject mailSettings = MailHandler.getMailSettings();
			JSONObject settings = new JSONObject();
			// The admin address is appended unless it equals the license address. For example,
			// license "a" and admin "b" give "a,b", and with no license address the admin address
			// is used alone.
			if (mailSettings.has("ADMIN_MAIL_ID") && ! mailSettings.getString("ADMIN_MAIL_ID").equals(toAddress))
			{
				toAddress = (toAddress == null ) ? mailSettings.getString("ADMIN_MAIL_ID") : toAddress + "," + mailSettings.getString("ADMIN_MAIL_ID") ;
			}
			// getString throws if FROM_MAIL_ID is missing, so nothing is sent and the error is
			// logged.
			settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
			settings.put("TO_ADDRESSES", toAddress);
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			// Type "R" with a finite expiry uses DAYS_TO_EXPIRE; with expiry "never", the AMS
			// expiry is used, but only when isAMSEnabled is true.
			if (licenseTypeCode.equals("R") && !isMailSent)
			{
				if (!("never".equalsIgnoreCase(expiryDate)))
				{
					// A mail goes out only on days that exactly match a key, such as "30" when
					// DAYS_TO_EXPIRE is 30.
					if (notificationInterval.has(String.valueOf(daysToExpire)))
					{
						sendMail(notificationInterval, settings, daysToExpire);

					}
				}
				else if (("never".equalsIgnoreCase(expiryDate)) && isAMSEnabled)
				{
					JSONObject componentDetails= licenseDetails.has("COMPONENT_DETAILS") ? licenseDetails.getJSONObject("COMPONENT_DETAILS") : new JSONObject();
					
					JSONObject amsObject = (componentDetails.has("AMS")) ? 	
												new JSONObject(componentDetails.getString("AMS")) : new JSONObject();
					
					//Taking ams from jsonObject
					String amsDaysToExpire = (amsObject.has("Expiry")) ? (String) amsObject.get("Expiry") : null;
					
					//Format the string amsDays Toexpire to Date
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// If the AMS component has no Expiry, parsing throws, the catch logs the
					// exception and no mail is sent.
					Date amsExpiryDate = sdf.parse(amsDaysToExpire);
					
					//Calculating days Between
					Date todaysDate = new Date();
					long diff = amsExpiryDate.getTime() - todaysDate.getTime();
					// Integer division truncates toward zero. For example, 2.5 days left gives 2,
					// and 12 hours past the date gives 0, not a negative number.
					long days = diff / (24 * 60 * 60 * 1000);
					// Every expired count collapses to -1, so one "-1" interval key covers all
					// days after expiry.
					if(days < 0) 
					{
						days = -1;
					}
					if (notificationInterval.has(String.valueOf(days)))
					{
						sendMail(notificationInterval, settings, days,  true);
					}
				}
			}
			else if (licenseTypeCode.equals("T") && !isMailSent)
			{
				if (toAddress != null)
				{
					String serverHome = System.getProperty("user.dir");
					String existingLicenseFile = serverHome + File.separator + ".." + File.separator;
					// The license file is found relative to the working directory, at
					// user.dir/../lib/AdventNetLicense.xml.
					InputFileParser parse = new InputFileParser(existingLicenseFile + "lib" + File.separator + "AdventNetLicense.xml");
					DataClass parseData = parse.getDataClass();
					User user = parseData.getUserObject(parseData.getUserList().get(0).toString());
					String trialExpiryDays = user.getNumberOfDays();
					// Skips the day when the remaining days equal the number of days the first
					// user of the license file holds, for example 30 remaining against 30.
					if (notificationInterval.has(String.valueOf(daysToExpire)) && !(trialExpiryDays.equalsIgnoreCase(String.valueOf(daysToExpire))))
					{
						sendMail(notificationInterval, settings, daysToExpire);
					}
				}
			} 
			else if (licenseTypeCode.equals("F") && !isMailSent)
			{
				if (toAddress != null)
				{
					if (notificationInterval.has(String.valueOf(daysToExpire)))
					{
						sendMail(notificationInterval, settings, daysToExpire);
					}
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
	}
	/**
	 * Subject arguments are {0} product name, {1} days, {2} product URL and {3} host; the body
	 * also gets {4}, the recipient list. isAms selects the _AMS keys, and the caller's settings
	 * object is filled in place.
	 */
	private static void sendMail(JSONObject notificationInterval, JSONObject settings, Long days, Boolean isAms)
	{
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			String selfProductName = CommonUtil.getProductName();
			String hostName = InetAddress.getLocalHost().getHostName();
			// Callers check notificationInterval.has first, so this lookup finds the entry.
			JSONObject intervals = (JSONObject) notificationInterval.getJSONObject(String.valueOf(days));
			String licenseSubject = isAms ? intervals.getString("SUBJECT_AMS") : intervals.getString("SUBJECT");
			String licenseBody = isAms ? intervals.getString("CONTENT_AMS") : intervals.getString("CONTENT");
			settings.put("SUBJECT", MessageFormat.format(rb.getString(licenseSubject), selfProductName, days,
					CommonUtil.getProductURL(selfProductName), hostName));
			settings.put("MESSAGE", MessageFormat.format(rb.getString(licenseBody), selfProductName, days,
					CommonUtil.getProductURL(selfProductName), hostName, settings.getString("TO_ADDRESSES")));
			// HTML is always forced here, whereas DownTimeAlarm can choose a plain-text body key.
			settings.put("ENABLE_HTML_FORMAT", true);
			MailAction.sendMail(settings);
			// The sent flag is stored only after sendMail returns without throwing, so a failed
			// expiry mail is tried again on a later run.
			if (days == -1)
			{
				CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_EXPIRED_MAIL_SENT", "true");
			}
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, " ", e);
		}

	}

	/**
	 * Sends a mail with the standard SUBJECT and CONTENT keys rather than the AMS ones.
	 */
	private static void sendMail(JSONObject notificationInterval, JSONObject settings, Long days)
	{
		sendMail(notificationInterval, settings, days, false);
	}
	
}
