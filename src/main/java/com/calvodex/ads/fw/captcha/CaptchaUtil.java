/*
 * Decides at login whether a captcha must be solved, checks the submitted answer and stores the
 * related settings. The decision draws on three sources: the single ADSLogonCaptchaSettings row
 * (IS_ENABLED, MAX_INVALID_LOGIN, TIME_TO_RESET), name/value rows in ADSCaptchaParams such as
 * SHOW_LOGIN_CAPTCHA, and the session attributes showCaptcha and EXCLUDE_CAPTCHA.
 * verifyCaptchaOnLogin may set showCaptcha, which makes later attempts in that session demand a
 * captcha. validateCaptcha removes the expected answer from the session as it checks it. Further
 * helpers load the captcha image's config, colors and fonts from their tables and turn them into
 * AWT objects.
 */
package com.calvodex.ads.fw.captcha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.awt.Color;
import java.awt.Font;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaUtil {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Returns normally when login may go on, and throws LoginException with a message key when a
     * captcha is required but not answered correctly. SHOW_LOGIN_CAPTCHA switches the captcha on.
     * When IS_ENABLED is also true, the captcha is demanded only after repeated bad logins instead
     * of on every attempt.
     */
    public static void verifyCaptchaOnLogin(String loginName, String domainName, HttpServletRequest request) throws LoginException{

        JSONObject logonCaptchaSettings = getLogonCaptchaSettings();

        String logincaptchaStatus = getCaptchaParam("SHOW_LOGIN_CAPTCHA");
        HttpSession session = request.getSession();
        String showCaptcha = (String) session.getAttribute("showCaptcha");
        // Both flags are normalised to "true" or "false", so the comparisons below never meet
        // null.
        showCaptcha = showCaptcha !=null && showCaptcha.equals("true")?"true":"false";
        logincaptchaStatus = logincaptchaStatus!=null && logincaptchaStatus.equals("true")?"true":"false";
        String excludeCaptcha = (String) session.getAttribute("EXCLUDE_CAPTCHA");
        // A session whose EXCLUDE_CAPTCHA equals "true" in any letter case skips every check
        // below.
        boolean chkCaptcha = excludeCaptcha != null &&  "true".equalsIgnoreCase(excludeCaptcha);
        if(chkCaptcha) {
            return;
        }
        try {
            // The captcha is required on every attempt when the counter is off, or when this
            // session was already flagged by an earlier failure. The submitted answer alone then
            // decides the result, and bad-login counts are not consulted.
            if ((logincaptchaStatus.equals("true") && !logonCaptchaSettings.getBoolean("IS_ENABLED")) ||(showCaptcha.equals("true"))){
                if(!validateCaptcha(request)) {
                    throw new LoginException("ads.account.login.captcha.enter_img_text");
                }
                else {
                    return;
                }
            }
            else if(domainName==null) {
                return;
            }

            if(logincaptchaStatus.equals("true") && logonCaptchaSettings.getBoolean("IS_ENABLED") ) {
                JSONObject userBadLoginStatus = ADSAuthenticatorUtil.getUserBadLoginStatus(loginName, domainName);
                if (userBadLoginStatus.length() != 0) {
                    long curTime = System.currentTimeMillis();
                    // With MAX_INVALID_LOGIN 3 and TIME_TO_RESET 10 minutes, a user with 3 bad
                    // logins, the last one 4 minutes ago, is stopped. At 11 minutes the window has
                    // passed and no captcha is demanded.
                    boolean badLoginAttempts = userBadLoginStatus.getInt("BAD_LOGIN_COUNT") >= logonCaptchaSettings.getInt("MAX_INVALID_LOGIN");
                    boolean resetTimeCheck = curTime < ((Timestamp)userBadLoginStatus.get("LAST_BAD_LOGIN_TIME")).getTime() + logonCaptchaSettings.getInt("TIME_TO_RESET")*60*1000;
                    if(badLoginAttempts && resetTimeCheck) {
                        // The current attempt fails without looking at any answer. The flag sends
                        // the next attempt in this session through the first branch, which
                        // validates the answer.
                        session.setAttribute("showCaptcha", "true");
                        throw new LoginException("ads.account.login.captcha.enter_img_text");
                    }
                }
            }
        } catch (JSONException e) {
            out.log(Level.INFO, "Exception while validating login captcha", e);
            if(!validateCaptcha(request)) {
                session.setAttribute("showCaptcha", "true");
                throw new LoginException("ads.account.login.captcha.enter_img_text");
            }
        }
    }

    /**
     * Compares the DIGEST request parameter with the answer stored in the session, ignoring case.
     * The stored answer is removed before the comparison, so each answer can be checked only once,
     * whether or not it matched.
     */
    public static boolean validateCaptcha(HttpServletRequest request) {
        String hipId = request.getParameter("DIGEST");
        String hip = (String) request.getSession().getAttribute("SIMPLE_CAPTCHA_SESSION_KEY");
        request.getSession().removeAttribute("SIMPLE_CAPTCHA_SESSION_KEY");
        if (hipId != null && hip != null && hip.equalsIgnoreCase(hipId))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns an empty object when the read fails, and callers that use getBoolean or getInt on it
     * then get a JSONException.
     */
    public static JSONObject getLogonCaptchaSettings() {
        JSONObject captchaSettings = new JSONObject();
        String tableName = "ADSLogonCaptchaSettings";
        try{
            DataObject dO = CommonUtil.getPersistence().get(tableName, (Criteria)null);
            captchaSettings = JSONUtil.getTableFirstRowAsJSON(dO,tableName);
        } catch(Exception e) {
            out.log(Level.INFO,"Exception while getting login captcha settings:",e);
        }
        return captchaSettings;
    }
    
    /**
     * Updates the existing ADSLogonCaptchaSettings row in place and never adds one. Any failure is
     * logged, not thrown, so callers cannot tell whether the save worked.
     */
    public static void setLogonCaptchaSettings(boolean isEnabled,int maxAttempts,int timeToReset) {
        String tableName = "ADSLogonCaptchaSettings";
        try {
            DataObject settingsDO = CommonUtil.getPersistence().get(tableName, (Criteria)null);
            Row r = settingsDO.getRow(tableName);
            r.set("IS_ENABLED", isEnabled);
            r.set("MAX_INVALID_LOGIN", maxAttempts);
            r.set("TIME_TO_RESET", timeToReset);
            settingsDO.updateRow(r);
            CommonUtil.getPersistence().update(settingsDO);
        } catch (Exception e) {
            out.log(Level.INFO, "Exception while setting logon captcha settings:", e);
        }
    }

	/**
	 * The captcha is shown when SHOW_LOGIN_CAPTCHA is "true" and either the counter is off or this
	 * session is already flagged, matching the first branch of verifyCaptchaOnLogin.
	 */
	public static boolean isCaptchaEnabled(HttpSession session) {
		String tableName = "ADSLogonCaptchaSettings";
		String showCap = getCaptchaParam("SHOW_LOGIN_CAPTCHA");

		String showCaptcha = (String)session.getAttribute("showCaptcha");
		boolean customCaptcha = false;
		try {
			DataObject object = CommonUtil.getPersistence().get(tableName, (Criteria)null);
			Row r = object.getRow(tableName);
			customCaptcha = (Boolean)r.get("IS_ENABLED");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If reading IS_ENABLED failed, it stays false here, so the captcha is shown whenever
		// SHOW_LOGIN_CAPTCHA is "true".
		customCaptcha=showCap!=null && showCap.equals("true") && ((!customCaptcha) || showCaptcha!=null && showCaptcha.equals("true"));
		return customCaptcha;
	}
    
    public static JSONObject getCaptchaSettings() {
        JSONObject settings = new JSONObject();
        try {
            DataObject dO = CommonUtil.getPersistence().get("ADSCaptchaConfig", (Criteria)null);
            settings = JSONUtil.getTableFirstRowAsJSON(dO,"ADSCaptchaConfig");
        } catch(Exception e) {
            out.log(Level.INFO,"Exception while fetching captcha settings: ",e);
        }
        return settings;
    }
    
    public static JSONObject getCaptchaColors() {
        JSONObject colors = new JSONObject();
        try {
            DataObject dO = CommonUtil.getPersistence().get("ADSCaptchaColors", (Criteria)null);
            colors = JSONUtil.getTableDataAsJSON(dO,"ADSCaptchaColors","UNIQUE_ID");
        } catch(Exception e) {
            out.log(Level.INFO,"Exception while fetching captcha colors: ",e);
        }
        return colors;
    }
    
    /**
     * Each key maps to a row object whose FONT_COLOR is parsed by Color.decode, as in "#FF0000" or
     * "0xFF0000". A missing or invalid code ends the loop: colors already added are kept and the
     * rest are dropped. The list order follows the JSON key iteration.
     */
    public static List<Color> setCaptchaColors(JSONObject colors) {
        List<Color> colorList = new ArrayList<Color>();
        try{
            Iterator<?> keys = colors.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                String colorCode = colors.getJSONObject(key).optString("FONT_COLOR",null);
                Color c = Color.decode(colorCode);
                colorList.add(c);
            }
        } catch(Exception e) {
            out.log(Level.INFO,"Exception while setting captcha colors:",e);
        }
        return colorList;
    }
    
    public static JSONObject getCaptchaFonts() {
        JSONObject fonts = new JSONObject();
        try {
            DataObject dO = CommonUtil.getPersistence().get("ADSCaptchaFonts", (Criteria)null);
            fonts = JSONUtil.getTableDataAsJSON(dO,"ADSCaptchaFonts","UNIQUE_ID");
        } catch(Exception e) {
            out.log(Level.INFO,"Error while getting captcha fonts: ",e);
        }
        return fonts;
    }
    
    /**
     * Each row needs an integer FONT_SIZE, and every font is built in plain style. As with colors,
     * a bad row stops the loop and only the fonts added before it are returned.
     */
    public static List<Font> setCaptchaFont(JSONObject fonts) {
        List<Font> fontList = new ArrayList<Font>();
        try {
            Iterator<?> keys = fonts.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                JSONObject fontDetails = fonts.getJSONObject(key);
                int fontSize = fontDetails.getInt("FONT_SIZE");
                String fontFace = fontDetails.optString("FONT_FACE",null);
                fontList.add(new Font(fontFace, Font.PLAIN, fontSize));
            }
        } catch(Exception e) {
            out.log(Level.INFO,"Exception while setting captcha fonts:",e);
        }
        return fontList;
    }
    
    /**
     * Filters ADSCaptchaParams on PARAM_NAME and returns PARAM_VALUE from the row found. The
     * result is null when no row matches or the read fails.
     */
    public static String getCaptchaParam(String paramName) {
        String paramValue = null;
        try {
            Criteria cr = new Criteria(Column.getColumn("ADSCaptchaParams", "PARAM_NAME"), paramName, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSCaptchaParams", cr);
            if(!dO.isEmpty()) {
                Row r = dO.getRow("ADSCaptchaParams");
                paramValue = (String)r.get("PARAM_VALUE");
            }
        } catch(Exception e) {
            out.log(Level.INFO,"Exception while getting captcha params: ",e);
        }
        return paramValue;
    }
    
    /**
     * Saves the value whether or not the name exists yet. A matching row has its PARAM_VALUE
     * updated, and otherwise a new name/value row is added to the same empty DataObject and
     * persisted with add.
     */
    public static void setCaptchaParam(String paramName, String paramValue) {
        
        try {
            Criteria cr = new Criteria(Column.getColumn("ADSCaptchaParams", "PARAM_NAME"), paramName, 0);
            DataObject paramDO = CommonUtil.getPersistence().get("ADSCaptchaParams", cr);
            if(!paramDO.isEmpty()) {
                Row r = paramDO.getFirstRow("ADSCaptchaParams");
                r.set("PARAM_VALUE", paramValue);
                paramDO.updateRow(r);    
                CommonUtil.getPersistence().update(paramDO);
            } 
            else {
                Row r = new Row("ADSCaptchaParams");
                r.set("PARAM_NAME",paramName);
                r.set("PARAM_VALUE",paramValue);
                paramDO.addRow(r); 
                CommonUtil.getPersistence().add(paramDO);
            }
        } catch(Exception e) {
            out.log(Level.INFO,"Exception while setting captcha params: ",e);
        }
    }
}
