/*
 * Wraps a JSON event in an envelope and POSTs it to the URL in the config's PARAMS.postURL, with
 * an Authorization header built from PARAMS.authenticationToken. Both public sendMessage overloads
 * format first and then hand the string to the private sender. The private sender returns true
 * only when the config was read without error and the server answered 200. Every failure is logged
 * and reported as false rather than thrown.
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
        String sendData = formatMessage(msg, config);
        return sendMessage(sendData, config);
    }

    @Override
    public boolean sendMessage(JSONObject msg, JSONObject config, Long time) {
        String sendData = formatMessage(msg, config, time);
        return sendMessage(sendData, config);
    }

    private boolean sendMessage(String sendData, JSONObject config) {
        // Ten slots, indexed by a thread-name digit from 0 to 9; the array is created on each
        // call, so each call builds its own client.
        HttpClient[] httpClient = {null,null,null,null,null,null,null,null,null,null};
        String splunkUrl = "";
        String splunkAuthorizationHeader = "";
        boolean successResponse = true;
        try {
            splunkAuthorizationHeader = config.getJSONObject("PARAMS").getString("authenticationToken");
            splunkUrl = config.getJSONObject("PARAMS").getString("postURL");
            // An empty URL or token counts as invalid, and a missing key throws JSONException;
            // both set the result to false. Execution still continues to the POST below, and the
            // false result stands even if that POST gets a 200.
            if (splunkUrl.equals("") || splunkAuthorizationHeader.equals("")) {
                throw new Exception("INVALID_SPLUNK_CONFIG");
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "SplunkForwarder.sendMessage",e);
            successResponse = false;
        }

        PostMethod method = new PostMethod(splunkUrl);
        // The header value is "Splunk " followed by the token, e.g. token abc gives "Splunk abc".
        method.setRequestHeader("Authorization", "Splunk " + splunkAuthorizationHeader);

        method.setRequestEntity(new StringRequestEntity(sendData));
        try {
            String threadName = Thread.currentThread().getName();
            // client slot is chosen by the last digit of the worker thread's name
            final int threadId = Integer.parseInt(threadName.substring(threadName.length() - 1, threadName.length()));
            if (httpClient[threadId] == null) {
                httpClient[threadId] = new HttpClient();
            }
            int statusCode = httpClient[threadId].executeMethod(method);

            // Any status other than 200 is a failure, including other 2xx codes.
            if (statusCode != 200) {
                throw new Exception("HTTP_STATUS_CODE : " + statusCode);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "SplunkForwarder.sendMessage",e);
            successResponse = false;
        }finally{
            // Runs whether executeMethod returned or threw, so the connection is always handed
            // back.
            method.releaseConnection();
        }
        return successResponse;
    }

    @Override
    public String formatMessage(JSONObject msg, JSONObject config) {
        try {
            JSONObject sendData = new JSONObject();
            // Produces {"event": msg}; the config argument is not read, and a JSONException yields
            // null.
            sendData.put("event", msg);
            return sendData.toString();
        } catch (JSONException ex) {
            Logger.getLogger(SplunkForwarder.class.getName()).log(Level.SEVERE, "SplunkForwarder.formatMessage",ex);
            return null;
        }
    }

    @Override
    public String formatMessage(JSONObject msg, JSONObject config, Long time) {
        try {
            JSONObject sendData = new JSONObject();
            sendData.put("event", msg);
            // Adds the Long as given; org.json's put removes the key when the value is null, so a
            // null time leaves "time" out.
            sendData.put("time", time);
            return sendData.toString();
        } catch (JSONException ex) {
            Logger.getLogger(SplunkForwarder.class.getName()).log(Level.SEVERE, "SplunkForwarder.formatMessage",ex);
            return null;
        }
    }
}
