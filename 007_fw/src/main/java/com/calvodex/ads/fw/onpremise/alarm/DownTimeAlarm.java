/*
 * Reads and writes the downtime-alarm settings row of a product, mails a downtime alert when that
 * row is enabled, and pushes a down-status notification to a parent product. getDownTimeSettings
 * turns the first ADSDownTimeSettings row found for a product name into a JSONObject, and
 * updateDownTimeSettings writes such an object back. triggerMail reads the settings for the
 * running product and passes them to AlarmHandler.getMailSettings with isDownTime true before
 * sending. main starts a standalone persistence server so that triggerMail can reach the database,
 * then stops it.
 */
package com.calvodex.ads.fw.onpremise.alarm;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.notifications.NotificationHandler;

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

	/**
	 * Returns null both when no settings row exists and when the lookup throws. Columns holding
	 * null are left out, so callers should check has() before reading an optional key.
	 */
	public static JSONObject getDownTimeSettings(String productName)
	{
		JSONObject downTimeSettings = null;
		try
		{
			Persistence per = DBHandler.getPersistenceObject();
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			// The criteria names only ADSProducts, so the settings row is found through the
			// product it belongs to.
			DataObject obj = per.get(Arrays.asList("ADSDownTimeSettings", "ADSProducts"), c);
			if (obj.containsTable("ADSDownTimeSettings"))
			{
				downTimeSettings = new JSONObject();
				// Only the first matching row is read; any further rows are ignored.
				Row row = obj.getFirstRow("ADSDownTimeSettings");
				List<String> columns = row.getColumns();
				for (String col : columns)
				{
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

	/**
	 * PRODUCT_NAME must be present, or getString throws, the exception is logged and nothing is
	 * written. Each input key that is a column of the table is read with getString and converted
	 * to that column's type by MetaDataUtil.convert. Keys that are not columns are ignored.
	 */
	public static void updateDownTimeSettings(JSONObject downTimeSettings)
	{
		try
		{
			String productName = downTimeSettings.getString("PRODUCT_NAME");
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			DataObject dO = DBHandler.getPersistenceObject().get("ADSDownTimeSettings", c);
			// An empty result means the product has no row yet, so a fresh row is built and later
			// added rather than updated.
			Row row = dO.isEmpty() ? new Row("ADSDownTimeSettings") : dO.getRow("ADSDownTimeSettings");
			List<String> columns = row.getColumns();
			for (String col : columns)
			{
				if (downTimeSettings.has(col))
				{
					row.set(col, MetaDataUtil.convert(downTimeSettings.getString(col), row.getColumnType(col)));
				}
			}
			if (dO.isEmpty())
			{
				dO.addRow(row);
			}
			else
			{
				dO.updateRow(row);
			}
			// Changes to the DataObject stay in memory until this call writes them to the
			// database.
			DBHandler.getPersistenceObject().update(dO);
		}
		catch (Exception ex)
		{
			out.log(Level.INFO, " ", ex);
		}
	}
	
	/**
	 * Mail goes out only when a settings row exists and its IS_ENABLED is true. A missing
	 * IS_ENABLED key throws and is logged by the catch.
	 */
	public static void triggerMail()
	{
		String toAddress = null;
		String selfProductName = CommonUtil.getProductName();
		try
		{
			JSONObject downTimeSettings = getDownTimeSettings(selfProductName);
			if(downTimeSettings != null && downTimeSettings.getBoolean("IS_ENABLED"))
			{
				// A null result means no recipient was found, so only the current time is logged.
				JSONObject settings = AlarmHandler.getMailSettings(downTimeSettings, true);
				if(settings != null)
				{
					MailAction.sendMail(settings);
				}
				else
				{
					Date date = new Date();
					out.log(Level.INFO, "Accidently shutdown on "+date.toString());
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
	 * Builds a payload such as
	 * {"NOTIFICATION_NAME":"PRODUCT_DOWN_NOTIFIER","PRODUCT_STATUS":[{"PRODUCT_ID":"12","DOWN_STATUS":"true"}]},
	 * with both values as strings, and sends it to the id of parentProduct. A failure is logged
	 * with its message only.
	 */
	public static void notifyDowntime(String parentProduct, Boolean status) {
		try
		{
			String notificationName = "PRODUCT_DOWN_NOTIFIER";
			JSONObject obj= new JSONObject();
			JSONObject statusObj = new JSONObject();
			statusObj.put("PRODUCT_ID", Long.toString(CommonUtil.getProductId()));
			statusObj.put("DOWN_STATUS", Boolean.toString(status));
			obj.put("NOTIFICATION_NAME", notificationName);
			obj.put("PRODUCT_STATUS", new JSONArray().put(statusObj));
			NotificationHandler.remoteNotification(CommonUtil.getProductId(parentProduct), notificationName, obj.toString());
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Notification not sent to Parent product : "+e.getMessage());
		}
		
	}
	
	/**
	 * The concurrent.tablecreation property is set before startServer so it is present during
	 * startup. triggerMail catches its own exceptions, so stopDB is reached whenever startServer
	 * succeeds.
	 */
	public static void main(String[] args)
	{
		try
		{
			System.setProperty("concurrent.tablecreation", "false");
			StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
			standAlonePersistence.startServer();
			triggerMail();
			standAlonePersistence.stopDB();
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
	}
}
