/*
 * Request entry points for IP restriction settings: each method calls IPRestrictionHandler, writes
 * its JSON result as the response text and returns null as the forward name. One shared instance
 * is created lazily.
 */
package com.calvodex.ads.fw.iprestriction;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class IPRestrictionAPI {
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Volatile, so the double-checked creation in getInstance publishes a fully built instance to
	 * other threads.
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

	public String getAllSettings(HttpServletRequest request, HttpServletResponse response) {
		CommonUtil.setResponseText(response, IPRestrictionHandler.getIntegProductSettings().toString());
		return null;
	}

	public String getSettings(HttpServletRequest request, HttpServletResponse response) {
		CommonUtil.setResponseText(response, IPRestrictionHandler.getSettings().toString());
		return null;
	}

	public String saveSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing ipDetails parameter is saved as an empty JSON object, while malformed JSON
		// throws to the caller.
		JSONObject ipDetails = new JSONObject(request.getParameter("ipDetails") != null ? request.getParameter("ipDetails") : "{}");
		CommonUtil.setResponseText(response, IPRestrictionHandler.saveSettings(ipDetails).toString());
		return null;
	}

}
