package com.calvodex.ads.fw.authentication;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet-facing entry points for block-user settings. Results are written to the response, and
 * each method returns null.
 */
public class AuthConfigAPI {
	
	public static Logger logger  	   = Logger.getLogger("ASDLogger");
	private static volatile AuthConfigAPI instance = null;
	
	private AuthConfigAPI() {}
	
	/**
	 * Double-checked locking; this relies on instance being volatile so that a half-built object
	 * is never seen.
	 */
	public static AuthConfigAPI getInstance() {
		if (instance == null) {
			synchronized (AuthConfigAPI.class) {
				if(instance == null) {
					instance = new AuthConfigAPI();
				}
			}
		}
		return instance;
	}
	
	/*** Get block user settings from DB and write them to the response as JSON string
	 * @param request - HttpServletRequest
	 * @param response- HttpServletResponse
	 * @return 
	 */
 	public String getBlockUserSettings(HttpServletRequest request, HttpServletResponse response) {
 		
		CommonUtil.setResponseText(response, AuthConfigHandler.getBlockUserSettings().toString());
 		
		return null;
 	}
 	
 	/*** Update block user settings in DB from the "blockUserDetails" request parameter
	 * @param request - HttpServletRequest
	 * @param response - HttpServletResponse
	 * @return 
	 */
	public String updateBlockUserSettings(HttpServletRequest request, HttpServletResponse response){
		
		try{
			
			// A missing parameter becomes "{}", which the handler treats as "no change" and
			// answers with an empty status.
			String captchaParam = (request.getParameter("blockUserDetails") != null) ? request.getParameter("blockUserDetails") : new JSONObject().toString();
			JSONObject blockUserDetails = new JSONObject(captchaParam);
			CommonUtil.setResponseText(response, AuthConfigHandler.updateBlockUserSettings(blockUserDetails).toString());
			
		}catch(Exception e){
			// Invalid JSON is only logged, and nothing is written to the response.
			logger.log(Level.INFO, "Exception while parsing captchaDetails: ", e);
		}
		return null;
	}
	

}
