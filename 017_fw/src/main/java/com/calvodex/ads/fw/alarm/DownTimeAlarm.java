/*
 * Reads and writes the downtime notification settings of a product, stored as one
 * ADSDownTimeSettings row fetched together with ADSProducts by product name, and uses them to mail
 * a shutdown alert. getDownTimeSettings copies the row into JSON, and updateDownTimeSettings
 * writes JSON fields back, inserting the row when none exists. triggerMail reads the settings of
 * the running product, chooses a recipient and formats subject and body from resource bundle keys
 * before sending. main brings up standalone persistence around triggerMail, while notifyDowntime
 * pushes a down-status message to a parent product. Every method logs exceptions at INFO and does
 * not rethrow them.
 */
package com.calvodex.ads.fw.alarm;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.notifications.NotificationHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownTimeAlarm
{

	private static Logger out = Logger.getLogger("ADSLogger");

	public static JSONObject getDownTimeSettings(String productName)
	{
		// Stays null when no settings row exists or the lookup fails, so callers must check for
		// null, as triggerMail does.
		JSONObject downTimeSettings = null;
		try
		{

			Persistence per = CommonUtil.getPersistence();
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,
					QueryConstants.EQUAL);
			DataObject obj = per.get(Arrays.asList(new String[] { "ADSDownTimeSettings", "ADSProducts" }), c);
			if (obj.containsTable("ADSDownTimeSettings"))
			{
				downTimeSettings = new JSONObject();
				Row row = obj.getFirstRow("ADSDownTimeSettings");
				List<String> columns = row.getColumns();
				for (String col : columns)
				{
					// Null columns are left out, so has(col) is false for them in the result.
					if (row.get(col) != null)
					{
						downTimeSettings.put(col, row.get(col));
					}
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		return downTimeSettings;
	}

	public static void updateDownTimeSettings(JSONObject downTimeSettings)
	{
		try
		{

			// getString throws when PRODUCT_NAME is absent; the exception is logged and nothing is
			// written.
			String productName = downTimeSettings.getString("PRODUCT_NAME");
			Criteria c1 = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,
					QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get(Arrays.asList(new String[] { "ADSDownTimeSettings", "ADSProducts" }), c1);
			// A fresh row is used when none is stored yet, which is why it is added rather than
			// updated below.
			Row row = (!dO.containsTable("ADSDownTimeSettings")) ? new Row("ADSDownTimeSettings") : dO.getRow("ADSDownTimeSettings");
			List<String> columns = row.getColumns();
			for (String col : columns)
			{
				if (downTimeSettings.has(col))
				{
					// Only JSON keys that match a column of the row are copied; each value is read
					// as a string and converted to that column's declared type.
					row.set(col, MetaDataUtil.convert(downTimeSettings.getString(col), row.getColumnType(col)));
				}
			}
			if (!dO.containsTable("ADSDownTimeSettings"))
			{
				dO.addRow(row);
			}
			else
			{
				dO.updateRow(row);
			}
			// Persists the added or updated row; before this call the change exists only in the
			// DataObject.
			CommonUtil.getPersistence().update(dO);
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, " ", ex);
		}
	}

	public static void triggerMail()
	{
		String toAddress = null;
		String selfProductName = CommonUtil.getProductName();
		try
		{
			JSONObject downTimeSettings = getDownTimeSettings(selfProductName);
			String hostName = InetAddress.getLocalHost().getHostName();
			// getBoolean throws when IS_ENABLED is absent, which ends up in the catch below, so no
			// mail is sent.
			if (downTimeSettings != null && downTimeSettings.getBoolean("IS_ENABLED"))
			{
				String downTimeSubject = downTimeSettings.getString("SUBJECT");
				String downTimeBody = downTimeSettings.getString("CONTENT");
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				JSONObject mailSettings = MailHandler.getMailSettings();
				// When HTML is explicitly turned off, "_plain_text" is appended to the body
				// resource key to pick a plain-text message; if the flag is missing, the HTML key
				// is kept.
				if (mailSettings.has("ENABLE_HTML_FORMAT") && !mailSettings.getBoolean("ENABLE_HTML_FORMAT"))
				{
					downTimeBody = downTimeBody + "_plain_text";
				}
				// The admin address wins, the license mail id is the fallback, and with neither
				// the alert is only logged.
				if (mailSettings.has("ADMIN_MAIL_ID"))
				{
					toAddress = mailSettings.getString("ADMIN_MAIL_ID");
				}
				else
				{
					JSONObject licenseDetails = LicenseManager.getLicenseDetails();
					toAddress = licenseDetails.has("LICENSE_MAIL_ID") ? licenseDetails.getString("LICENSE_MAIL_ID") : null;
				}
				if (toAddress != null)
				{
					JSONObject settings = new JSONObject();
					settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
					settings.put("TO_ADDRESSES", toAddress);
					// The bundle strings are MessageFormat patterns where {0} is the product name
					// and {1} the host name.
					settings.put("SUBJECT", MessageFormat.format(rb.getString(downTimeSubject), selfProductName, hostName));
					settings.put("MESSAGE", MessageFormat.format(rb.getString(downTimeBody), selfProductName, hostName));
					MailAction.sendMail(settings);
				}
				else
				{
					Date date = new Date();
					out.log(Level.INFO, "Accidently shutdown on " + date.toString());
				}
			}
			else
			{
				out.log(Level.INFO, "DownTime Notifications not configured hence returning..");
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
	}
	
	/**
	 * The status is sent as a string, and PRODUCT_ID names this product while the message is
	 * addressed to the id of parentProduct.
	 */
	public static void notifyDowntime(String parentProduct, Boolean status) 
	{
		try {
			String notificationName = "PRODUCT_DOWN_NOTIFIER";
			JSONObject obj = new JSONObject();
			JSONObject statusObj = new JSONObject();
			statusObj.put("PRODUCT_ID", Long.toString(CommonUtil.getProductId()));
			statusObj.put("DOWN_STATUS", Boolean.toString(status));
			obj.put("NOTIFICATION_NAME", notificationName);
			obj.put("PRODUCT_STATUS", new JSONArray().put(statusObj));
			NotificationHandler.remoteNotification(CommonUtil.getProductId(parentProduct), notificationName, obj.toString());
		}catch(Exception e ) {
			out.log(Level.INFO, " ", e);
		}
	}
	/**
	 * Persistence has to be started before triggerMail reads the database; triggerMail catches its
	 * own errors, so stopDB is reached unless startup throws.
	 */
	public static void main(String[] args)
	{
		try
		{
			StandAlonePersistence  standAlonePersistence = new StandAlonePersistence();
			standAlonePersistence.startServer();
			triggerMail();
			StandAlonePersistence.stopDB();
		}
		catch (final Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
	}
}
