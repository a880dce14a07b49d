/*
 * Lazily created singleton that serves the block-user settings as JSON text. Reads come straight
 * from AuthConfigHandler; updates parse the blockUserDetails parameter into a JSONObject, pass it
 * on and write back the handler's result. Both methods return null because the reply is written
 * directly.
 */
package com.calvodex.ads.fw.authentication;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AuthConfigAPI {
	public static Logger logger = Logger.getLogger("ASDLogger");
	private static volatile AuthConfigAPI instance = null;
	
	/**
	 * Private, so getInstance is the only way to obtain the shared instance.
	 */
	private AuthConfigAPI()
	{
		
	}
	
	public static AuthConfigAPI getInstance(){
		if(instance == null)
		{
			synchronized (AuthConfigAPI.class) 
			{
	            if(instance == null)
	            {
	                instance = new AuthConfigAPI();
	            }
	        }
		}
		return instance;
	}
    
	public String getBlockUserSettings(HttpServletRequest request,HttpServletResponse response) 
	{
		CommonUtil.setResponseText(response,AuthConfigHandler.getBlockUserSettings().toString());
		return null;
	}
	
	public String updateBlockUserSettings(HttpServletRequest request,HttpServletResponse response) 
	{
		try {
			// A missing parameter becomes an empty JSON object, so the handler is still called,
			// with no fields.
			String blockUserParam = request.getParameter("blockUserDetails") != null ?  request.getParameter("blockUserDetails") : "{}";
			JSONObject blockUserDetails = new JSONObject(blockUserParam);
			CommonUtil.setResponseText(response,AuthConfigHandler.updateBlockUserSettings(blockUserDetails).toString());
		} catch (Exception e) {
			// Malformed JSON or a handler failure is logged at INFO level, and nothing is written
			// to the response.
			logger.log(Level.INFO,"Exception while parsing captchaDetails: ",e);
		}
		return null;
	}
}
