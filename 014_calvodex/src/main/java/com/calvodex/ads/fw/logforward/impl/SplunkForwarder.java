/*
 * Sends a JSON log record to a Splunk HTTP endpoint. The public sendMessage overloads wrap the
 * record with formatMessage as {"event": msg}, optionally with a "time" field, and pass the
 * resulting text to the private sendMessage. That method reads the URL and token from the PARAMS
 * object inside config and posts through RestAPIUtil. It reports the outcome as a boolean instead
 * of throwing.
 */
package com.calvodex.ads.fw.logforward.impl;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.logforward.LogForwardInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SplunkForwarder implements LogForwardInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public boolean sendMessage(JSONObject msg, JSONObject config) {
        String sendData = this.formatMessage(msg, config);
        return sendMessage(sendData, config);
    }

    public boolean sendMessage(JSONObject msg, JSONObject config, Long time) {
        String sendData = this.formatMessage(msg, config, time);
        return sendMessage(sendData, config);
    }

    /**
     * Returns true only when RestAPIUtil answers "Success" in any letter case. A missing PARAMS
     * key, an empty URL or token, a null payload rejected by Properties, or any other thrown error
     * is logged at FINE and yields false.
     */
    private boolean sendMessage(String sendData, JSONObject config) {
        String splunkUrl = "", splunkAuthorizationHeader = "";
        boolean successResponse = true;
        try {
            String result = "";
            splunkAuthorizationHeader = config.getJSONObject("PARAMS").getString("authenticationToken");
            splunkUrl = config.getJSONObject("PARAMS").getString("postURL");
            if (splunkUrl.equals("") || splunkAuthorizationHeader.equals("")) {
                throw new Exception("INVALID_SPLUNK_CONFIG");
            }
            Properties requestHeaders = new Properties();
            // The token is sent in Splunk's own scheme, so token abc becomes the header value
            // "Splunk abc".
            requestHeaders.put("Authorization", "Splunk " + splunkAuthorizationHeader);
            Properties params = new Properties();
            params.put("header", requestHeaders);
            params.put("rawPayLoad", sendData);
            params.put("method", "post");
            result = RestAPIUtil.getConnectionResult(splunkUrl, params);
            if (!(result.equalsIgnoreCase("Success"))) {
                successResponse = false;
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "SplunkForwarder.sendMessage", e);
            successResponse = false;
        }
        return successResponse;
    }

    public String formatMessage(JSONObject msg, JSONObject config) {
        try {
            JSONObject sendData = new JSONObject();
            sendData.put("event", msg);
            return sendData.toString();
        } catch (JSONException ex) {
            Logger.getLogger(SplunkForwarder.class.getName()).log(Level.SEVERE, "SplunkForwarder.formatMessage", ex);
        }
        // Returned only when building the JSON fails; passing this null on to sendMessage makes
        // that send report false.
        return null;
    }

    /**
     * A null time is dropped by JSONObject.put, so the output then matches the two-argument form.
     * Otherwise time 42 gives {"event":{...},"time":42}.
     */
    public String formatMessage(JSONObject msg, JSONObject config, Long time) {
        try {
            JSONObject sendData = new JSONObject();
            sendData.put("event", msg);
            sendData.put("time", time);
            return sendData.toString();
        } catch (JSONException ex) {
            Logger.getLogger(SplunkForwarder.class.getName()).log(Level.SEVERE, "SplunkForwarder.formatMessage", ex);
        }
        return null;
    }
}
