package com.calvodex.o365.server.metrack;

import com.calvodex.o365.server.admin.ProductHandler;

import java.util.Properties;

import org.json.JSONObject;

/**
 * Settings METrack needs to reach its server.
 */
public class METrackConfig {

	/** The product's proxy as host, port, username and password; null when no proxy is configured. */
	public static Properties getProxySettings() {
		// null is the signal that no proxy is configured.
		if (!ProductHandler.isProxyConfigured()) {
			return null;
		}
		JSONObject proxy = ProductHandler.getProxySettingsCache();
		Properties proxySettings = new Properties();
		proxySettings.put("host", proxy.optString("SERVER_NAME"));
		// PORT is turned into text whatever its stored type. A missing PORT becomes the text
		// "null".
		proxySettings.put("port", String.valueOf(proxy.opt("PORT")));
		proxySettings.put("username", proxy.optString("USER_NAME"));
		proxySettings.put("password", proxy.optString("PASSWORD"));
		return proxySettings;
	}
}
