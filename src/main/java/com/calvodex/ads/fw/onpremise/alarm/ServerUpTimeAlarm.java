/*
 * Stores the ADSServerUpTimeAlarmSettings row of a product and mails an up notification when it is
 * enabled, in the same way as the downtime alarm. getUpTimeSettings and updateServerUpTimeSettings
 * convert between that row and a JSONObject. triggerMail passes the settings to
 * AlarmHandler.getMailSettings with isDownTime false, which selects the ServerUpNotification
 * recipient. Each method logs its errors instead of throwing them.
 */
package com.calvodex.ads.fw.onpremise.alarm;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ServerUpTimeAlarm
{
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Null means there is no row or the lookup failed. Columns holding null are left out of the
	 * result.
	 */
	public static JSONObject getUpTimeSettings(String productName)
	{
		JSONObject upTimeSettings = null;
		try
		{
			Persistence per = DBHandler.getPersistenceObject();
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			DataObject obj = per.get(Arrays.asList("ADSServerUpTimeAlarmSettings", "ADSProducts"), c);
			if (obj.containsTable("ADSServerUpTimeAlarmSettings"))
			{
				upTimeSettings = new JSONObject();
				// Only the first matching row is read.
				Row row = obj.getFirstRow("ADSServerUpTimeAlarmSettings");
				List<String> columns = row.getColumns();
				for (String col : columns)
				{
					if (row.get(col) != null)
					{
						upTimeSettings.put(col, row.get(col));
					}
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		return upTimeSettings;
	}

	/**
	 * PRODUCT_NAME must be present, or nothing is written. Matching keys are converted from their
	 * string form to the column's type, and a missing row is inserted rather than updated.
	 */
	public static void updateServerUpTimeSettings(JSONObject upTimeSettings)
	{
		try
		{
			String productName = upTimeSettings.getString("PRODUCT_NAME");
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			DataObject dO = DBHandler.getPersistenceObject().get("ADSServerUpTimeAlarmSettings", c);
			Row row = dO.isEmpty() ? new Row("ADSServerUpTimeAlarmSettings") : dO.getRow("ADSServerUpTimeAlarmSettings");
			List<String> columns = row.getColumns();
			for (String col : columns)
			{
				if (upTimeSettings.has(col))
				{
					row.set(col, MetaDataUtil.convert(upTimeSettings.getString(col), row.getColumnType(col)));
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
			// Nothing reaches the database until this update call.
			DBHandler.getPersistenceObject().update(dO);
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
			JSONObject upTimeSettings = getUpTimeSettings(selfProductName);
			// IS_ENABLED must be present and true; otherwise the method only logs. A missing key
			// throws and is logged by the catch.
			if(upTimeSettings != null && upTimeSettings.getBoolean("IS_ENABLED"))
			{
				JSONObject settings = AlarmHandler.getMailSettings(upTimeSettings, false);
				// Null settings mean no recipient was found, so the time is logged instead of
				// sending mail.
				if(settings != null)
				{
					MailAction.sendMail(settings);
				}
				else
				{
					Date date = new Date();
					out.log(Level.INFO, "Product is UP on "+date.toString());
				}
			}
			else
			{
				out.log(Level.INFO, "UpTime Notifications not configured hence returning..");
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
	}
}
