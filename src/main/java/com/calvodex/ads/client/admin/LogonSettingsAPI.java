/*
 * Serves the logon settings page as a singleton. It reads and writes three groups of settings:
 * captcha, blocked-user and other personalize settings. A group is included only when the session
 * user's allowed actions list it under SETTINGS. Results are written to the response as JSON text,
 * and both methods return null.
 */
package com.calvodex.ads.client.admin;

import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.captcha.CaptchaHandler;
import com.calvodex.ads.fw.personalize.PersonalizeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.server.authentication.user.UserHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class LogonSettingsAPI{

	public static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * volatile is needed so the double-checked locking in getInstance never lets another thread
	 * see a partly built instance.
	 */
	private static volatile LogonSettingsAPI instance = null;

	private LogonSettingsAPI(){
		super();
	}

	public static LogonSettingsAPI getInstance(){
		if(instance == null){
			synchronized(LogonSettingsAPI.class){
				if(instance == null){
					instance = new LogonSettingsAPI();
				}
			}
		}
		return instance;
	}

	public String getLogonSettings(HttpServletRequest request,HttpServletResponse response){

		try {	

			JSONObject outputJson = new JSONObject();
			HttpSession session = request.getSession();
			AuthObject authObject = (AuthObject)session.getAttribute("AUTH_OBJECT");
			JSONObject allowedActions = UserHandler.getAllowedADSActions(authObject);

			// If the allowed actions have no SETTINGS object, getJSONObject throws. The catch then
			// writes the eSTATUS error body instead.
			if(allowedActions.getJSONObject("SETTINGS").has("LOGON_CAPTCHA_SETTINGS")){
				outputJson.put("CAPTCHA_SETTINGS",CaptchaHandler.getLogonCaptchaSettings());
			}

			if(allowedActions.getJSONObject("SETTINGS").has("LOGON_BLOCK_USER_SETTINGS")){
				outputJson.put("BLOCKUSER_SETTINGS", AuthConfigHandler.getBlockUserSettings());
			}
			if(allowedActions.getJSONObject("SETTINGS").has("LOGON_OTHER_SETTINGS")){
				outputJson.put("OTHER_SETTINGS", PersonalizeHandler.getPersonalizeSettings(request));
			}
			CommonUtil.setResponseText(response, outputJson.toString());
		} catch (Exception e) {
			CommonUtil.setResponseText(response,"{\"eSTATUS\":\"ads.admin.logonsettings.get.error\"}");
			logger.log(Level.INFO,"Exception while getting logon settings", e);
		}


		return null;

	}
	

	public String updateLogonSettings(HttpServletRequest request,HttpServletResponse response)
	{

		try
		{
			// When logonDetails is missing it becomes "{}". The length check below then skips all
			// updates, and the response is an empty JSON object.
			String logonData = request.getParameter("logonDetails") != null ? request.getParameter("logonDetails") : new JSONObject().toString();
			JSONObject logonJson = new JSONObject(logonData);
			JSONObject outputJson = new JSONObject();
			HttpSession session = request.getSession();
			AuthObject authObject = (AuthObject)session.getAttribute("AUTH_OBJECT");
			JSONObject allowedActions = UserHandler.getAllowedADSActions(authObject);
			// Each permitted group must be present in logonJson. Otherwise getJSONObject throws,
			// and the catch only logs, so no response text is written.
			if(logonJson.length() != 0){

				JSONObject response_Json = new JSONObject();

				if(allowedActions.getJSONObject("SETTINGS").has("LOGON_CAPTCHA_SETTINGS")){
					response_Json.put("captchaResponse",CaptchaHandler.updateLogonCaptchaSettings(logonJson.getJSONObject("CAPTCHA_SETTINGS")));
				}
				if(allowedActions.getJSONObject("SETTINGS").has("LOGON_BLOCK_USER_SETTINGS")){
					response_Json.put("blockUserResponse",	AuthConfigHandler.updateBlockUserSettings(logonJson.getJSONObject("BLOCKUSER_SETTINGS")));
				}
				if(allowedActions.getJSONObject("SETTINGS").has("LOGON_OTHER_SETTINGS")){
					response_Json.put("logonSettingResponse",PersonalizeHandler.updateLogonSettings(request,logonJson.getJSONObject("OTHER_SETTINGS")));
				}

				// Each handler result must be a JSON object, and the presence of sSTATUS marks it
				// as a success. For example, captcha success plus block-user failure puts both
				// sSTATUS and eSTATUS in outputJson, giving a length of 2. If no group is
				// permitted, outputJson stays empty.
				Iterator responseItr = response_Json.keys();

				while(responseItr.hasNext()){
					String innerStatus = (String)responseItr.next();
					JSONObject responseValueJson = response_Json.getJSONObject(innerStatus);
					if(responseValueJson.has("sSTATUS")){
						outputJson.put("sSTATUS", "ads.admin.logonsettings.success");
					}
					else{
						outputJson.put("eSTATUS", "ads.admin.logonsettings.error");
					}
				}

				// Both success and error present means a partial update
				if(outputJson.length() > 1)
				{
					outputJson = new JSONObject().put("wSTATUS", "ads.admin.logonsettings.warning");
				}

			}

			CommonUtil.setResponseText(response, outputJson.toString());

		}catch(Exception e){
			// Nothing is written to the response on this path.
			logger.log(Level.INFO,"Exception while updating logon deatils", e);
		}

		return null;
	}


}
