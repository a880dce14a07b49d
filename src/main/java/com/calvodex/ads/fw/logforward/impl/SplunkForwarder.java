/*
 * Forwards one log record as an HTTP POST whose body wraps the record under an "event" key, with
 * an Authorization header built from the configured token. sendMessage reads postURL and
 * authenticationToken from config PARAMS, builds the request and sends it through an HttpClient
 * chosen by the worker thread's name. It returns true only when both values are non-empty and the
 * server answers 200.
 */
package com.calvodex.ads.fw.logforward.impl;

import com.calvodex.ads.fw.logforward.LogForwardInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SplunkForwarder implements LogForwardInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public boolean sendMessage(JSONObject msg, JSONObject config) {
        // Ten slots, one for each decimal digit from 0 to 9. The array is local, so every call
        // starts with all slots empty.
        HttpClient[] httpClient = new HttpClient[]{null, null, null, null, null, null, null, null, null, null};
        String sendData = formatMessage(msg, config);
        String splunkUrl = "";
        String splunkAuthorizationHeader = "";
        boolean successResponse = true;
        try {
            splunkAuthorizationHeader = config.getJSONObject("PARAMS").getString("authenticationToken");
            splunkUrl = config.getJSONObject("PARAMS").getString("postURL");
            // Empty values are turned into an exception so the catch marks the send as failed.
            if (splunkUrl.equals("") || splunkAuthorizationHeader.equals("")) {
                throw new Exception("INVALID_SPLUNK_CONFIG");
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "SplunkForwarder.sendMessage", e);
            successResponse = false;
        }
        PostMethod method = new PostMethod(splunkUrl);
        method.setRequestHeader("Authorization", "Splunk " + splunkAuthorizationHeader);
        method.setRequestEntity(new StringRequestEntity(sendData));
        try {
            // The client slot is picked by the last digit of the worker thread's name
            String threadName = Thread.currentThread().getName();
            // Example: a thread named pool-2-thread-7 uses slot 7. A name ending in a non-digit
            // throws NumberFormatException, and the send counts as failed.
            int threadId = Integer.parseInt(threadName.substring(threadName.length() - 1, threadName.length()));
            if (httpClient[threadId] == null) {
                httpClient[threadId] = new HttpClient();
            }
            int statusCode = httpClient[threadId].executeMethod(method);
            if (statusCode != 200) {
                throw new Exception("HTTP_STATUS_CODE : " + statusCode);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "SplunkForwarder.sendMessage", e);
            successResponse = false;
        } finally {
            // Runs after both success and failure, so the connection is always released.
            method.releaseConnection();
        }

        return successResponse;
    }

    @Override
    public String formatMessage(JSONObject msg, JSONObject config) {
        try {
            JSONObject sendData = new JSONObject();
            sendData.put("event", msg);
            return sendData.toString();
        } catch (JSONException ex) {
            Logger.getLogger(SplunkForwarder.class.getName()).log(Level.SEVERE, "SplunkForwarder.formatMessage", ex);
        }
        return null;
    }

}
