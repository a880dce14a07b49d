/*
 * Stores and reads the per-product settings for the server-up notification mail, and sends that
 * mail. getUpTimeSettings loads the ADSServerUpTimeAlarmSettings row matched through ADSProducts
 * by product name into JSON. updateServerUpTimeSettings writes a JSON object back as an insert or
 * an update. triggerMail reads the running product's settings and, when they are enabled, adds the
 * security-banner flag and lets AlarmHandler build the mail.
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
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ServerUpTimeAlarm {

	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Returns null when no settings row exists or the lookup fails, so callers must null-check.
	 * Only the first matching row is used.
	 */
	public static JSONObject getUpTimeSettings(String productName) {
		JSONObject upTimeSettings = null;
		try {
			Persistence per = DBHandler.getPersistenceObject();
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			DataObject obj = per.get(Arrays.asList(new String[] { "ADSServerUpTimeAlarmSettings", "ADSProducts" }), c);
			if (obj.containsTable("ADSServerUpTimeAlarmSettings")) {
				upTimeSettings = new JSONObject();
				Row row = obj.getFirstRow("ADSServerUpTimeAlarmSettings");
				List<String> columns = row.getColumns();
				for (String col : columns) {
					// Null columns are left out, so callers' opt* defaults apply to them.
					if (row.get(col) != null) {
						upTimeSettings.put(col, row.get(col));
					}
				}
			}

		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return upTimeSettings;
	}

	/**
	 * JSON keys must match column names, and PRODUCT_NAME picks the row. Columns absent from the
	 * JSON keep their stored or default values. Errors are only logged.
	 */
	public static void updateServerUpTimeSettings(JSONObject upTimeSettings) {
		try {
			String productName = upTimeSettings.optString("PRODUCT_NAME", null);
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			DataObject dO = DBHandler.getPersistenceObject().get("ADSServerUpTimeAlarmSettings", c);
			// With no existing row, a fresh row is built and later added instead of updated.
			Row row = dO.isEmpty() ? new Row("ADSServerUpTimeAlarmSettings") : dO.getRow("ADSServerUpTimeAlarmSettings");
			List<String> columns = row.getColumns();
			for (String col : columns) {
				if (upTimeSettings.has(col)) {
					// Each value is read as a string and converted to the column's declared type.
					row.set(col, MetaDataUtil.convert(upTimeSettings.optString(col, null), row.getColumnType(col)));
				}
			}
			if (dO.isEmpty()) {
				dO.addRow(row);
			} else {
				dO.updateRow(row);
			}
			DBHandler.getPersistenceObject().update(dO);

		} catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
	}
	
	public static void triggerMail() {
		String toAddress = null;
		String selfProductName = CommonUtil.getProductName();
		try {
			JSONObject upTimeSettings = getUpTimeSettings(selfProductName);
			// getBoolean throws if IS_ENABLED is absent; that exception lands in the catch and is
			// logged.
			if (upTimeSettings != null && upTimeSettings.getBoolean("IS_ENABLED")) {
				upTimeSettings.put("ADD_SECURITY_ALERT_BANNER", SecurityHardeningHandler.getSecurityHardeningParams().optBoolean("IS_SERVERUP_MAIL_BANNER_ENABLED"));
				JSONObject settings = AlarmHandler.getMailSettings(upTimeSettings, false); 
				// A null result from AlarmHandler means no mail is sent, and the up time is only
				// logged.
				if (settings != null) {
					MailAction.sendMail(settings);
				}
				else {
					Date date= new Date();
					out.log(Level.INFO, "Product is UP on "+date.toString());
				}
				
			} else {
				out.log(Level.INFO, "UpTime Notifications not configured hence returning..");
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}

}
