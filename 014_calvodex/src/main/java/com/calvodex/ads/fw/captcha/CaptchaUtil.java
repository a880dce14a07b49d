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

/**
 * CaptchaUtil class helps in various captcha related operations
 *
 */
public class CaptchaUtil {

	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Verifies whether captcha authentication is successful or not
	 * 
	 * @param loginName: loginName
	 * @param domainName: domainName
	 * @param request: HttpServletRequest
	 * @throws LoginException if authentication fails
	 */
	public static void verifyCaptchaOnLogin(String loginName, String domainName, HttpServletRequest request) throws LoginException {
		
		JSONObject logonCaptchaSettings = CaptchaUtil.getLogonCaptchaSettings();
		boolean isLogonCaptchaSettingsEnabled = logonCaptchaSettings.optBoolean("IS_ENABLED", false);
		String logincaptchaStatus = CaptchaUtil.getCaptchaParam("SHOW_LOGIN_CAPTCHA");
		HttpSession session = request.getSession();
		String showCaptcha = (String) session.getAttribute("showCaptcha");
		showCaptcha = showCaptcha!=null && showCaptcha.equals("true") ? "true" : "false";
		logincaptchaStatus = logincaptchaStatus!=null && logincaptchaStatus.equals("true") ? "true" : "false";
		String excludeCaptcha=(String)session.getAttribute("EXCLUDE_CAPTCHA");
        // A session carrying EXCLUDE_CAPTCHA="true" (any case) skips every captcha check below.
        boolean chkCaptcha = excludeCaptcha != null ? "true".equalsIgnoreCase(excludeCaptcha) : false;
        if(chkCaptcha){
            return;
        }
	
		try {
			//When captcha is always shown, or it was already shown after invalid logins
			if(logincaptchaStatus.equals("true") && !isLogonCaptchaSettingsEnabled || showCaptcha.equals("true")) {
				if(!CaptchaUtil.validateCaptcha(request)) {
					throw new LoginException("ads.account.login.captcha.enter_img_text");
				}				
			}
			else {
				// Without a domain the bad-login lookup cannot run, so the login goes ahead with
				// no captcha.
				if(domainName == null) {
					return;
				}				
				//When Login Captcha settings is enabled, but captcha not shown
				if(logincaptchaStatus.equals("true") && isLogonCaptchaSettingsEnabled) {
					JSONObject userBadLoginStatus = ADSAuthenticatorUtil.getUserBadLoginStatus(loginName, domainName);
					if(userBadLoginStatus.length() != 0) {
						long curTime = System.currentTimeMillis();
						// Captcha is forced only when both hold: the stored bad-login count has
						// reached MAX_INVALID_LOGIN and the last bad login lies within
						// TIME_TO_RESET minutes. With 3 and 15, a fourth attempt ten minutes after
						// the third is blocked.
						boolean badLoginAttempts = userBadLoginStatus.getInt("BAD_LOGIN_COUNT") >= logonCaptchaSettings.getInt("MAX_INVALID_LOGIN");
						// TIME_TO_RESET is in minutes and is converted to milliseconds with int
						// arithmetic, e.g. 15 * 60 * 1000 = 900000.
						boolean resetTimeCheck = curTime < ((Timestamp)userBadLoginStatus.get("LAST_BAD_LOGIN_TIME")).getTime() + logonCaptchaSettings.getInt("TIME_TO_RESET") * 60 * 1000;
						
						if(badLoginAttempts && resetTimeCheck) {
							// Marking the session makes later attempts take the first branch, so
							// the user must then pass validateCaptcha even once the count
							// condition no longer holds.
							session.setAttribute("showCaptcha", "true");						
							throw new LoginException("ads.account.login.captcha.enter_img_text");						
						}
					}
				}
			}
		} catch (JSONException e) {	
			// A missing or malformed settings key is only logged, and the login then goes ahead
			// without captcha.
			out.log(Level.INFO, "Exception while validating login captcha", e);
		}
	}
	
	/**
	 * Validates captcha in HttpServletRequest
	 * 
	 * @param request: HttpServletRequest
	 * @return boolean: Success or failure
	 */
	public static boolean validateCaptcha(HttpServletRequest request) {
		String hipId = request.getParameter("DIGEST");
		String hip = (String) request.getSession().getAttribute("SIMPLE_CAPTCHA_SESSION_KEY");
		// The expected text is removed before comparing, so each generated captcha can be checked
		// only once, and a failed attempt needs a new image.
		request.getSession().removeAttribute("SIMPLE_CAPTCHA_SESSION_KEY");
		// Matching ignores case; a missing parameter or no stored captcha always fails.
		if ((hipId != null) && (hip != null) && hip.equalsIgnoreCase(hipId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets logon captcha settings
	 * 
	 * @return JSONObject containing logon captcha settings
	 */
	public static JSONObject getLogonCaptchaSettings() {
		JSONObject captchaSettings = new JSONObject();
		
		String tableName = "ADSLogonCaptchaSettings";

		try {
			// A null Criteria reads the whole table; only its first row is used as the settings.
			DataObject dO = CommonUtil.getPersistence().get(tableName, (Criteria) null);
			captchaSettings = JSONUtil.getTableFirstRowAsJSON(dO, tableName);
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while getting login captcha settings:", e);
		}
		
		// On any failure an empty object is returned, so callers read IS_ENABLED as false.
		return captchaSettings;
	}

	/**
	 * Sets logon captcha settings 
	 * 
	 * @param isEnabled: whether to enable show captcha
	 * @param maxAttempts: maximum invalid login attempts
	 * @param timeToReset: the time in minutes to reset after showing captcha
	 */
	public static void setLogonCaptchaSettings(boolean isEnabled, int maxAttempts, int timeToReset) {
		String tableName = "ADSLogonCaptchaSettings";

		try {
			DataObject settingsDO = CommonUtil.getPersistence().get(tableName, (Criteria) null);
			Row r;
			// Assumes the settings row already exists; if it is absent the failure is only logged
			// and nothing is saved.
			r = settingsDO.getRow(tableName);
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
	 * Checks whether captcha is enabled or not
	 * 
	 * @param session: HttpSession
	 * @return boolean: whether captcha is enabled or not
	 */
	public static boolean isCaptchaEnabled(HttpSession session) {
		String tableName="ADSLogonCaptchaSettings";
		String showCap = CaptchaUtil.getCaptchaParam("SHOW_LOGIN_CAPTCHA");
		String showCaptcha = (String) session.getAttribute("showCaptcha");
		boolean customCaptcha = false;
		try {
			DataObject object = CommonUtil.getPersistence().get(tableName, (Criteria) null);
			Row r = object.getRow(tableName);
			// If the read fails, customCaptcha stays false, which makes the always-show parameter
			// alone decide.
			customCaptcha = (Boolean) r.get("IS_ENABLED");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same rule as verifyCaptochaOnLogin's first branch but nested: always-show must be
		// "true", and then either per-user settings are off or the session is already flagged.
		customCaptcha = showCap!=null && showCap.equals("true") && (!customCaptcha || (showCaptcha!=null && showCaptcha.equals("true"))); 
		return customCaptcha;
	}

	/**
	 * Gets captcha settings
	 * 
	 *  @return JSONObject containing captcha settings
	 */
	public static JSONObject getCaptchaSettings() {
		JSONObject settings = new JSONObject();
		
		try {
			DataObject dO = CommonUtil.getPersistence().get("ADSCaptchaConfig", (Criteria) null);
			settings = JSONUtil.getTableFirstRowAsJSON(dO, "ADSCaptchaConfig");
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while fetching captcha settings: ", e);
		}
		return settings;
	}

	/**
	 * Gets captcha font colors
	 * 
	 *  @return JSONObject containing captcha font colors
	 */
	public static JSONObject getCaptchaColors() {
		JSONObject colors = new JSONObject();
		
		try {
			DataObject dO = CommonUtil.getPersistence().get("ADSCaptchaColors", (Criteria) null);
			colors = JSONUtil.getTableDataAsJSON(dO, "ADSCaptchaColors", "UNIQUE_ID");
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while fetching captcha colors: ", e);
		}		
		return colors;
	}

	/**
	 * Sets captcha font colors
	 * 
	 * @param colors: captcha colors
	 * @return List: list of Color for setting captcha font color
	 */
	public static List<Color> setCaptchaColors(JSONObject colors) {
		List<Color>  colorList = new ArrayList<Color>();
		try {
			Iterator<?> keys = colors.keys();
			while(keys.hasNext()) {
				String key = (String) keys.next();
				String colorCode = colors.getJSONObject(key).getString("FONT_COLOR");
				// Color.decode accepts forms like "#FF0000" or "0xFF0000"; one bad code stops the
				// loop, so only the colors before it are returned.
				Color c = Color.decode(colorCode);
				colorList.add(c);
			}		
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while setting captcha colors:", e);
		}
		return colorList;
	}
	
	/**
	 * Gets captcha font properties
	 * 
	 *  @return JSONObject containing font properties
	 */
	public static JSONObject getCaptchaFonts() {
		JSONObject fonts = new JSONObject();
		
		try {
			DataObject dO = CommonUtil.getPersistence().get("ADSCaptchaFonts", (Criteria) null);
			fonts = JSONUtil.getTableDataAsJSON(dO, "ADSCaptchaFonts", "UNIQUE_ID");
		} catch (Exception e) {
			out.log(Level.INFO, "Error while getting captcha fonts: ", e);
		}
		return fonts;
	}
	
	/**
	 * Sets captcha fonts
	 * 
	 * @param fonts: font properties to set
	 * @return List: list of Font
	 */
	public static List<Font> setCaptchaFont(JSONObject fonts) {
		List<Font> fontList = new ArrayList<Font>();
		try {
			Iterator<?> keys = fonts.keys();
			while(keys.hasNext()) {
				String key = (String) keys.next();
				JSONObject fontDetails = fonts.getJSONObject(key);
				int fontSize = fontDetails.getInt("FONT_SIZE");
				String fontFace = fontDetails.getString("FONT_FACE");
				// As with colors, a single bad entry ends the loop and keeps only the fonts
				// already built.
				fontList.add(new Font(fontFace, Font.PLAIN, fontSize));
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while setting captcha fonts:", e);
		}
		return fontList;
	}
	
	/**
	 * Gets captcha-related param value
	 * 
	 * @param paramName: name of the param value to get
	 * @return String: param-value
	 */
	public static String getCaptchaParam(String paramName) {
		String paramValue = null;
		try {
			// 0: equality comparison
			Criteria cr = new Criteria(Column.getColumn("ADSCaptchaParams", "PARAM_NAME"), paramName, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSCaptchaParams", cr);
			// Returns null when the parameter row is absent, and callers treat that as "false".
			if(!dO.isEmpty()) {
				Row r = dO.getRow("ADSCaptchaParams");
				paramValue = (String) r.get("PARAM_VALUE");
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while getting captcha params: ", e);
		}
		return paramValue;
	}
	
	/**
	 * Sets captcha-related param value
	 * 
	 * @param paramName: Name of the setting or property
	 * @param paramValue: Value to be set
	 */
	public static void setCaptchaParam(String paramName, String paramValue) {
		try {
			// 0: equality comparison
			Criteria cr = new Criteria(Column.getColumn("ADSCaptchaParams", "PARAM_NAME"), paramName, 0);
			DataObject paramDO = CommonUtil.getPersistence().get("ADSCaptchaParams", cr);
			// Updates the existing row, otherwise inserts one, so each name keeps a single row.
			if(!paramDO.isEmpty()) {
				Row r = paramDO.getFirstRow("ADSCaptchaParams");
				r.set("PARAM_VALUE", paramValue);
				paramDO.updateRow(r);
				CommonUtil.getPersistence().update(paramDO);
			}
			else {
				Row r = new Row("ADSCaptchaParams");
				r.set("PARAM_NAME", paramName);
				r.set("PARAM_VALUE", paramValue);
				paramDO.addRow(r);
				CommonUtil.getPersistence().add(paramDO);
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while setting captcha params: ", e);
		}
	}
}
