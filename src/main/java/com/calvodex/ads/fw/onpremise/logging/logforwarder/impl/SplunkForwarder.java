/*
 * Turns a message map into a JSON payload and posts it to the configured URL through RestAPIUtil,
 * with a "Splunk <token>" Authorization header. The map's JSON is nested under "event", and "time"
 * is added if given. Both public send methods format first, then call the private sender, which
 * returns false on any failure instead of throwing.
 */
package com.calvodex.ads.fw.onpremise.logging.logforwarder.impl;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.onpremise.logging.logforwarder.LogForwardInterface;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SplunkForwarder implements LogForwardInterface {

	private static Logger logger = Logger.getLogger("ADSLogger");

	@Override
	public boolean sendMessage(HashMap msg, HashMap config) {
		String sendData = formatMessage(msg, config);
		return sendMessage(sendData, config);
	}

	@Override
	public boolean sendMessage(HashMap msg, HashMap config, Long time) {
		String sendData = formatMessage(msg, config, time);
		return sendMessage(sendData, config);
	}

	private boolean sendMessage(String sendData, HashMap config) {
		String splunkUrl = "";
		String splunkAuthorizationHeader = "";
		boolean successResponse = true;
		try {
			String result = "";
			splunkAuthorizationHeader = (String) config.get("authenticationToken");
			splunkUrl = (String) config.get("postURL");
			// A missing key makes get return null, so equals throws a NullPointerException. The
			// catch below turns this into false, as it does for empty values.
			if (splunkUrl.equals("") || splunkAuthorizationHeader.equals("")) {
				throw new Exception("INVALID_SPLUNK_CONFIG");
			}
			Properties requestHeaders = new Properties();
			requestHeaders.put("Authorization", "Splunk " + splunkAuthorizationHeader);
			Properties params = new Properties();
			params.put("header", requestHeaders);
			params.put("rawPayLoad", sendData);
			params.put("method", "post");
			result = RestAPIUtil.getConnectionResult(splunkUrl, params);
			// Delivery counts as done only when the result equals "Success", ignoring case.
			if (!result.equalsIgnoreCase("Success")) {
				successResponse = false;
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "SplunkForwarder.sendMessage", e);
			successResponse = false;
		}
		return successResponse;
	}

	@Override
	public String formatMessage(HashMap msg, HashMap config) {
		try {
			HashMap<String, String> sendData = new HashMap<String, String>();
			// The event is the message's JSON held as a string, so the outer JSON escapes it, as
			// in {"event":"{\"a\":\"1\"}"}.
			sendData.put("event", makeJSONMessage(msg));
			return makeJSONMessage(sendData);
		} catch (JSONException ex) {
			Logger.getLogger(SplunkForwarder.class.getName()).log(Level.SEVERE, "SplunkForwarder.formatMessage", ex);
		}
		return null;
	}

	@Override
	public String formatMessage(HashMap msg, HashMap config, Long time) {
		try {
			HashMap<String, String> sendData = new HashMap<String, String>();
			sendData.put("event", makeJSONMessage(msg));
			// A null time throws a NullPointerException, which the JSONException catch does not
			// handle.
			sendData.put("time", time.toString());
			return makeJSONMessage(sendData);
		} catch (JSONException ex) {
			Logger.getLogger(SplunkForwarder.class.getName()).log(Level.SEVERE, "SplunkForwarder.formatMessage", ex);
		}
		return null;
	}

	private String makeJSONMessage(HashMap<String, String> map) {
		String retVal = "";
		try {
			// If conversion fails, an empty string is returned and embedded in the outer payload.
			retVal = new JSONObject(map).toString();
		} catch (Exception e) {
			Logger.getLogger(SplunkForwarder.class.getName()).log(Level.SEVERE, "SplunkForwarder.makeJSONMessage", e);
		}

		return retVal;
	}

}
