package com.calvodex.ads.fw.authentication;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads and writes the single block-user configuration row.
 */
public class AuthConfigHandler {
	
	public static Logger logger  	   = Logger.getLogger("ADSLogger");
	
	/*** Get Block User Settings from DB as JSON
	 * @return JSONObject - first row of the block user config table, empty if none
	 */
 	public static JSONObject getBlockUserSettings() {
 		JSONObject settings = new JSONObject();
 		try {
 			// A null Criteria fetches all rows, and only the first row is used.
 			DataObject dO = CommonUtil.getPersistence().get("ADSBlockUserConfig", (Criteria) null);
			if(!dO.isEmpty()){
				settings = JSONUtil.getTableFirstRowAsJSON(dO , "ADSBlockUserConfig");
			}
 		} catch(Exception e) {
 			logger.log(Level.INFO, "Exception while get Block user details: ", e);
 		}
 		
		return settings;
 	}
 	
 	/*** Update Block User Settings in DB
	 * @param params - new block user settings
	 * @return JSONObject - update status
	 */
	public static JSONObject updateBlockUserSettings(JSONObject params){
		JSONObject status = new JSONObject();
		try{
			// An empty object skips the update and returns an empty status, with no sSTATUS key.
			if(params.length() != 0) {
				String tableName = "ADSBlockUserConfig";
				DataObject dO = CommonUtil.getPersistence().get(tableName, (Criteria) null);
				// Assumes the config row already exists; this code never creates one.
				Row r = dO.getRow(tableName);
				r.set("IS_ENABLED", params.getBoolean("IS_ENABLED"));
				// The numeric settings may arrive as numbers or as strings. A missing key passes
				// null to Long.valueOf, which throws NumberFormatException, and then nothing is
				// saved.
				r.set("MAX_ATTEMPTS", Long.valueOf(params.optString("MAX_ATTEMPTS", null)));
				r.set("RESET_TIME", Long.valueOf(params.optString("RESET_TIME", null)));
				r.set("BLOCKING_DURATION", Long.valueOf(params.optString("BLOCKING_DURATION", null)));
				dO.updateRow(r);
				CommonUtil.getPersistence().update(dO);
				status.put("sSTATUS", "ads.admin.logon.captcha.settings.success");
			}
		}catch(Exception e){
			// On failure the returned status has no sSTATUS key, which callers can use to detect
			// the error.
			logger.log(Level.INFO, "Exception while setting logon captcha settings: ", e);
		}
		return status;
	}
}
