/*
 * Scheduled task that skips an integrated product entirely; otherwise it runs the
 * force-password-reset check and then the expiry and usage alerts in turn. Each alert is gated by
 * its own product parameter and catches its own exceptions, so a failing expiry alert does not
 * stop the usage alert. Nothing is thrown back to the task engine.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.license.alarm.LicenseExpiryAlarm;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.notificationsettings.NotificationSettingsHandler;
import com.calvodex.ads.fw.util.HtmlUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.ProductHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseExpiryTask implements Task
{

	private static Logger logger = Logger.getLogger("O365Logger");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try
		{
			// Returning here inside the try also skips the ending log line.
			if(ProductHandler.isIntegratedProduct)
			{
				logger.log(Level.INFO,"Integrated product and not configured any tenants. So skipping..");
				return;
			}
			ProductHandler.checkAndUpdateForcePasswordReset();
			logger.log(Level.INFO, "License Alert Task - Starting.....");
			alertExpiry();
			usageAlert();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
		logger.log(Level.INFO, "License Alarm Task - Ending.....");

	}

	public void stopTask() throws TaskExecutionException
	{

	}

	public static void alertExpiry()
	{
		try
		{
			// parseBoolean gives false for null or anything but "true" in any case, so the alert
			// stays off unless the parameter is set.
			if(Boolean.parseBoolean(ProductHandler.getParam("LICENSE_EXPIRY_ALERT_ENABLED", null, null)))
			{
				JSONObject status = LicenseExpiryAlarm.constructMail();
				// getBoolean throws when IS_MAIL_SENT is missing; the catch below logs it.
				if(status.getBoolean("IS_MAIL_SENT"))
				{
					logger.log(Level.FINE, "License Expiry MAIL SENT");
				}
				else
				{
					logger.log(Level.FINE, "License Expiry MAIL NOT SEND");
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Mails the notification addresses when the remaining user count is at or below the configured
	 * limit. For example, a limit of 50 with 40 remaining sends the mail, while 60 remaining only
	 * logs. An unlimited purchase skips the check.
	 */
	public static void usageAlert()
	{
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getProductLocale());

			if(Boolean.parseBoolean(ProductHandler.getParam("LICENSE_USAGE_ALERT_ENABLED", null, null)))
			{
				logger.log(Level.INFO, "License Usage Alarm Task");
				String adminAddresses = NotificationSettingsHandler.getMailIdForNotification("LicenseExpiryNotification", false);
				String licenseUsageLimit = ProductHandler.getParam("LICENSE_USAGE_LIMIT", null, null);

				JSONObject licenseDetails = ManageLicenseHandler.getAccountsDetails().getJSONObject("LICENSE_DETAILS");
				String remainingCount = licenseDetails.optString("REMAINING_USER_COUNT", null);


				// Tested first so the numeric parse below runs only for a limited purchase.
				if(licenseDetails.optString("PURCHASED_USER_COUNT", null).equalsIgnoreCase("Unlimited"))
				{
					logger.log(Level.INFO, "Unlimited User License available.So,alert not required");
				}
				else if(Long.parseLong(remainingCount) <= Long.parseLong(licenseUsageLimit))
				{
					JSONObject mailProperties = new JSONObject();
					JSONObject params = new JSONObject();
					mailProperties.put("TO_ADDRESSES", adminAddresses);
					mailProperties.put("SUBJECT", rb.getString("o365.manage_license_mail.banner.license_usage.subject"));
					params.put("WARNING_LIMIT", licenseUsageLimit);
					params.put("PURCHASED", licenseDetails.optString("PURCHASED_USER_COUNT", null));
					params.put("CONSUMED", licenseDetails.optString("MANAGED_USER_COUNT", null));
					params.put("REMAINING", remainingCount);
					// The HTML body comes from the License_Usage_Alarm template filled with the
					// limit and the purchased, consumed and remaining counts.
					mailProperties.put("MESSAGE", HtmlUtil.constructTemplate(params, HtmlUtil.getTemplateId("License_Usage_Alarm")));
					mailProperties.put("ENABLE_HTML_FORMAT", true);
					MailAction.sendMail(mailProperties);
					logger.log(Level.FINE, "License Usage Mail Sent");

				}
				else
				{
					logger.log(Level.FINE, "License Usage is within warning Limit. usage = {0} warning Limit = {1}", new Object[]{remainingCount, licenseUsageLimit});
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}
}
