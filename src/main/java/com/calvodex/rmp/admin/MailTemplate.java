package com.calvodex.rmp.admin;

import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.util.DateTimeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Pieces of the notification mails: the operation names, the date format and the filling of the
 * %KEY% placeholders of a template.
 */
public class MailTemplate
{
	/** Dates in the mails, in the product's date format and time zone. */
	public static DateFormat getMailDateFormat()
	{
		// A new format is made on each call because SimpleDateFormat must not be shared across
		// threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateTimeFormat());
		dateFormat.setTimeZone(TimeZone.getTimeZone(DateTimeUtil.getTimeZone()));
		return dateFormat;
	}

	/** Name of the operation a mail is about, as the mails show it. */
	public static String getOperationNameFromNotificationType(NotificationType notificationType)
	{
		switch (notificationType)
		{
			case ADBackup:
				return "Active Directory Backup";
			case ADRestore:
				return "Active Directory Restore";
			case ADRecycle:
				return "Active Directory Recycle";
			case ADRollback:
				return "Active Directory Rollback";
			case BMRBackup:
				return "Bare Metal Recovery Backup";
			case BMRRestore:
				return "Bare Metal Recovery Restore";
			case BMRNewISOCreation:
				return "Bare Metal Recovery ISO Creation";
			case VMWareBackup:
				return "VMware Backup";
			case VMWareRestore:
				return "VMware Restore";
			case HyperVBackup:
				return "Hyper-V Backup";
			case HyperVRestore:
				return "Hyper-V Restore";
			case ExchangeBackup:
				return "Exchange Online Backup";
			case ExchangeRestore:
				return "Exchange Online Restore";
			case SharePointBackup:
				return "SharePoint Online Backup";
			case SharePointRestore:
				return "SharePoint Online Restore";
			case AzureADBackup:
				return "Azure AD Backup";
			case AzureADRestore:
				return "Azure AD Restore";
			case AzureADRollback:
				return "Azure AD Rollback";
			case WorkDriveBackup:
				return "WorkDrive Backup";
			case WorkDriveRestore:
				return "WorkDrive Restore";
			default:
				// Types without a name here show their enum constant name.
				return notificationType.name();
		}
	}

	/** The template with each key of the values (a placeholder such as %JOB_NAME%) replaced by its value. */
	public static String keyReplacer(String template, JSONObject values)
	{
		String result = template;
		// Keys are literal placeholders including their % signs. Every occurrence is replaced
		// literally, not as a regex. Key order is unspecified, so a value that contains another
		// key may or may not be replaced.
		for (Iterator<String> keys = values.keys(); keys.hasNext();)
		{
			String key = keys.next();
			result = result.replace(key, String.valueOf(values.get(key)));
		}
		return result;
	}
}
