/*
 * Reads and writes the logon captcha configuration, which is one settings row in
 * ADSLogonCaptchaSettings plus named parameters in ADSCaptchaParams.
 */
package com.calvodex.ads.fw.captcha;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CaptchaHandler {
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Merges the first settings row with every parameter keyed by PARAM_NAME; a parameter
	 * overrides a settings column of the same name. An empty settings table gives an empty object,
	 * and an exception gives whatever was merged so far.
	 */
	public static JSONObject getLogonCaptchaSettings() {
		JSONObject captchaSettings = new JSONObject();
		try {
			/*Getting Captcha Settings from the DB*/
			DataObject logonDO = CommonUtil.getPersistence().get("ADSLogonCaptchaSettings", (Criteria) null);
			
			if(!logonDO.isEmpty()){
				captchaSettings = JSONUtil.getTableFirstRowAsJSON(logonDO, "ADSLogonCaptchaSettings");
				
				/*Getting Captcha Params*/
				DataObject paramDO = CommonUtil.getPersistence().get("ADSCaptchaParams", (Criteria) null);
				JSONObject captchaParams = JSONUtil.getTableDataAsJSON(paramDO, "ADSCaptchaParams", "PARAM_NAME");
				
				/*Adding Params to captchaSettings Object*/
				for (Iterator iterator = captchaParams.keys(); iterator.hasNext();) {
					String key = (String) iterator.next();
					captchaSettings.put(key, captchaParams.getString(key.trim()));
				}
			}
			
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while getting captcha settings", e);
		}
		return captchaSettings;
	}
	
	public static JSONObject updateLogonCaptchaSettings(JSONObject captchaDetails) {
		JSONObject status = new JSONObject();
		try {
			
			// Empty input returns an empty status. A missing or blank CAPTCHA_LIMIT or
			// CAPTCHA_RESET becomes 0. A non-numeric value throws, is logged and leaves the status
			// empty.
			if(captchaDetails.length()!=0) {
				int maxInvalidLogin = captchaDetails.has("CAPTCHA_LIMIT") && !captchaDetails.getString("CAPTCHA_LIMIT").equals("") ?
						Integer.valueOf(captchaDetails.getString("CAPTCHA_LIMIT")) : 0;
				int resetTime = captchaDetails.has("CAPTCHA_RESET") && !captchaDetails.getString("CAPTCHA_RESET").equals("") ? 
						Integer.valueOf(captchaDetails.getString("CAPTCHA_RESET")) :0;
				
				/* Updating ADSLogonCaptchaSettings Table */
				CaptchaUtil.setLogonCaptchaSettings(captchaDetails.getBoolean("IS_COUNTER_ENABLED"), maxInvalidLogin, resetTime);
				
				/*Updating ADSCaptchaParams Table*/
				JSONObject captchaParams = captchaDetails.getJSONObject("CAPTCHA_PARAMS"); //Captcha Params
				if (captchaParams.length() != 0) {
					for (Iterator iterator = captchaParams.keys(); iterator.hasNext(); ) {
						String paramValue = (String) iterator.next();
						CaptchaUtil.setCaptchaParam(paramValue.trim(), captchaParams.getString(paramValue.trim()));
					}
				}
				
				// Settings are saved before the parameters. A missing CAPTCHA_PARAMS or a failing
				// parameter therefore leaves the new settings stored but sets no sSTATUS.
				status.put("sSTATUS", "ads.admin.logon.captcha.settings.success");
			}
			
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while setting logon captcha settings: ", e);
		}
		return status;
	}
}
