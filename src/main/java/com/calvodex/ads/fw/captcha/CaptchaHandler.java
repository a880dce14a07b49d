/*
 * Moves logon captcha settings between the admin page's JSON and the database. Reading starts from
 * the first ADSLogonCaptchaSettings row and copies onto it every entry of ADSCaptchaParams, keyed
 * by PARAM_NAME. Writing parses the limit and reset fields, stores them through
 * CaptchaUtil.setLogonCaptchaSettings, then saves each captcha param through
 * CaptchaUtil.setCaptchaParam. Both methods catch and log any failure and return whatever JSON
 * they had built up to that point.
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

    public static JSONObject getLogonCaptchaSettings() {
        JSONObject captchaSettings = new JSONObject();
        try {
            DataObject logonDO = CommonUtil.getPersistence().get("ADSLogonCaptchaSettings", (Criteria)null);
            // With no settings row, the params table is never read and an empty object is
            // returned.
            if (!logonDO.isEmpty()) {
                captchaSettings = JSONUtil.getTableFirstRowAsJSON(logonDO, "ADSLogonCaptchaSettings");

                DataObject paramDO = CommonUtil.getPersistence().get("ADSCaptchaParams", (Criteria)null);
                JSONObject captchaParams = JSONUtil.getTableDataAsJSON(paramDO, "ADSCaptchaParams", "PARAM_NAME");

                Iterator<?> keys = captchaParams.keys();
                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    captchaSettings.put(key, captchaParams.optString(key.trim(),null));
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
            // An empty object saves nothing and returns an empty status that has no sSTATUS key.
            if(captchaDetails.length() != 0) {

                // A missing or empty value stores 0, and "5" gives 5. A non-numeric value throws
                // NumberFormatException, which is caught below, so nothing is saved and no status
                // is set.
                int maxInvalidLogin = captchaDetails.has("CAPTCHA_LIMIT") && !captchaDetails.optString("CAPTCHA_LIMIT").equals("")?Integer.valueOf(captchaDetails.optString("CAPTCHA_LIMIT",null)):0;
                int resetTime = captchaDetails.has("CAPTCHA_RESET") && !captchaDetails.optString("CAPTCHA_RESET").equals("")?Integer.valueOf(captchaDetails.optString("CAPTCHA_RESET",null)):0;
                // IS_COUNTER_ENABLED is required, because getBoolean throws if it is absent.
                CaptchaUtil.setLogonCaptchaSettings(captchaDetails.getBoolean("IS_COUNTER_ENABLED"),
                											maxInvalidLogin,
                											resetTime);
                
                // CAPTCHA_PARAMS is required. If it is absent, the settings row has already been
                // written, yet no success status is returned.
                JSONObject captchaParams = captchaDetails.getJSONObject("CAPTCHA_PARAMS");
                if(captchaParams.length()!=0) {
                    Iterator<?> keys = captchaParams.keys();
                    while(keys.hasNext()) {
                        String key = (String)keys.next();
                        CaptchaUtil.setCaptchaParam(key.trim(), captchaParams.optString(key.trim(),null));
                    }
                }
                status.put("sSTATUS", "ads.admin.logon.captcha.settings.success"); 
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while setting logon captcha settings: ", e);
        }
        return status;
    }

}
