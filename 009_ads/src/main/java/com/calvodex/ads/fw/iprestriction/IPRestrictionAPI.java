/*
 * Serves the IP restriction settings over HTTP through a lazily created singleton. Each method
 * writes IPRestrictionHandler's JSON result into the response and returns null.
 */
package com.calvodex.ads.fw.iprestriction;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IPRestrictionAPI {
    
    private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * volatile, together with the second null check inside the lock, makes sure that two threads
	 * racing in getInstance get one fully built instance.
	 */
	private static volatile IPRestrictionAPI instance = null;
	public static IPRestrictionAPI getInstance() {
		if (instance == null) {
			synchronized (IPRestrictionAPI.class) {
				if (instance == null) {
					instance = new IPRestrictionAPI();
				}
			}
		}
		return instance;
	}
	
	private IPRestrictionAPI() {
		
	}
	
	public String getAllSettings(HttpServletRequest request,HttpServletResponse response) {
		CommonUtil.setResponseText(response, IPRestrictionHandler.getIntegProductSettings().toString());
		return null;
	}
	
	public String getSettings(HttpServletRequest request,HttpServletResponse response) {
		CommonUtil.setResponseText(response, IPRestrictionHandler.getSettings().toString());
		return null;
	}
	
	public String saveSettings(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// A missing ipDetails parameter becomes an empty JSON object. A malformed value makes the
		// constructor throw out of saveSettings.
		JSONObject ipDetails =  new JSONObject(request.getParameter("ipDetails")!=null?request.getParameter("ipDetails"):new JSONObject().toString());
		CommonUtil.setResponseText(response, IPRestrictionHandler.saveSettings(ipDetails).toString());
		return null;
	}
	
}
