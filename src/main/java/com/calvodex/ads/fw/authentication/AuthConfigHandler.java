/*
 * Reads and writes block-user settings kept in the ADSBlockUserConfig table. The getter returns
 * that table's first row as a JSONObject, or an empty object when the table is empty or reading
 * fails. The updater overwrites four columns of the existing row and returns a status key only
 * when the save succeeds.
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
	
	public static org.json.JSONObject getBlockUserSettings() {
		JSONObject settings = new JSONObject();
		try{
			DataObject dataObject = CommonUtil.getPersistence().get("ADSBlockUserConfig", (Criteria) null);
			// An empty table leaves settings as the empty object.
			if (!dataObject.isEmpty()) {
				settings = JSONUtil.getTableFirstRowAsJSON(dataObject, "ADSBlockUserConfig");
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while get Block user details: ",e);
		}
		return settings;
	}
	
	public static org.json.JSONObject updateBlockUserSettings(JSONObject params){
		JSONObject status=new JSONObject();
		try{
			// Empty params leave the table untouched and return an empty status.
			if(params.length()!=0) {
				String tableName = "ADSBlockUserConfig";
				DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
				Row row = dataObject.getRow(tableName);
				row.set("IS_ENABLED", params.getBoolean("IS_ENABLED"));
				// Numeric settings arrive as strings, so "5" becomes 5L; a non-numeric value
				// throws, is logged below, and the status stays empty.
				row.set("MAX_ATTEMPTS", Long.valueOf(params.getString("MAX_ATTEMPTS")));
				row.set("RESET_TIME", Long.valueOf(params.getString("RESET_TIME")));
				row.set("BLOCKING_DURATION",Long.valueOf(params.getString("BLOCKING_DURATION")));
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				status.put("sSTATUS", "ads.admin.logon.captcha.settings.success");
			}
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while setting logon captcha settings: ",e);
		}
		return status;
	}

}
