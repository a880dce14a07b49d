/*
 * Reads and writes the configuration row that governs blocking users after failed logins. Both
 * methods query ADSBlockUserConfig without criteria and work on the first row returned. Errors are
 * logged at INFO and never rethrown, so the caller simply receives an empty JSON object.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AuthConfigHandler {
	public static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Fetches the details from "ADSBlockUserConfig" table
	 * 
	 * @return the first row as JSON, or an empty object if none
	 */
	public static JSONObject getBlockUserSettings() {
		JSONObject settings = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSBlockUserConfig", (Criteria) null);
			if (!dataObject.isEmpty()) {
				settings = JSONUtil.getTableFirstRowAsJSON(dataObject, "ADSBlockUserConfig");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while get Block user details: ", e);
		}
		return settings;
	}

	/**
	 * Update the block user details
	 * 
	 * @param params new block user settings
	 * @return status of the update
	 */
	public static JSONObject updateBlockUserSettings(JSONObject params) {
		JSONObject status = new JSONObject();
		try {
			// Empty params skip the update entirely, so an empty returned status means either that
			// nothing was sent or that the update failed.
			if (params.length() != 0) {
				String tableName = "ADSBlockUserConfig";
				DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
				Row row = dataObject.getRow(tableName);
				row.set("IS_ENABLED", params.getBoolean("IS_ENABLED"));
				// Numeric settings arrive as strings; a non-numeric value makes Long.valueOf
				// throw, which is logged, and nothing is persisted.
				row.set("MAX_ATTEMPTS", Long.valueOf(params.getString("MAX_ATTEMPTS")));
				row.set("RESET_TIME", Long.valueOf(params.getString("RESET_TIME")));
				row.set("BLOCKING_DURATION", Long.valueOf(params.getString("BLOCKING_DURATION")));
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				// The success key is set only after the persistence update has returned.
				status.put("sSTATUS", "ads.admin.logon.captcha.settings.success");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while setting logon captcha settings: ", e);
		}
		return status;
	}

}
