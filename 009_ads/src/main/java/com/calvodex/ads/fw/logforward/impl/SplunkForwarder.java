package com.calvodex.ads.fw.logforward.impl;

import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.logforward.LogForwardInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to forward logs to splunk
 */
public class SplunkForwarder implements LogForwardInterface
{
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * This method is used to forward logs to the splunk server
     */
    @Override
    public boolean sendMessage(JSONObject msg, JSONObject config)
    {
        String sendData = formatMessage(msg, config);

        return sendMessage(sendData, config);
    }

    /**
     * This method is used to forward logs to the splunk server
     */
    @Override
    public boolean sendMessage(JSONObject msg, JSONObject config, Long time)
    {
        String sendData = formatMessage(msg, config, time);

        return sendMessage(sendData, config);
    }

    /**
     * This method is used to post the formatted message to the configured splunk URL
     */
    private boolean sendMessage(String sendData, JSONObject config)
    {
        String splunkUrl = "", splunkAuthorizationHeader = "";

        boolean successResponse = true;

        try
        {

            String result = "";

            // Both values are read from the nested PARAMS object; a missing PARAMS throws
            // JSONException, which also ends in false.
            splunkAuthorizationHeader = config.getJSONObject("PARAMS").optString("authenticationToken", null);
            splunkUrl = config.getJSONObject("PARAMS").optString("postURL", null);

            // A missing key makes optString return null, so equals throws; that, like an empty
            // value, is caught below and reported as false.
            if (splunkUrl.equals("") || splunkAuthorizationHeader.equals(""))
            {
                throw new Exception("INVALID_SPLUNK_CONFIG");
            }

            Properties requestHeaders = new Properties();
            // The token is sent after a "Splunk " prefix in the Authorization header.
            requestHeaders.put("Authorization", "Splunk " + splunkAuthorizationHeader);

            Properties params = new Properties();
            params.put("header", requestHeaders);
            params.put("rawPayLoad", sendData);
            params.put("method", "post");

            result = RestAPIUtil.getConnectionResult(splunkUrl, params);

            // Only a result equal to "Success", ignoring case, counts as delivered; any other text
            // returns false without logging.
            if (!result.equalsIgnoreCase("Success"))
            {
                successResponse = false;
            }
        }
        catch (Exception e)
        {
            // Every failure here, including an empty or missing URL or token, is logged at FINE
            // and turned into a false return, so callers never see an exception.
            logger.log(Level.FINE, "SplunkForwarder.sendMessage", e);
            successResponse = false;
        }

        return successResponse;
    }

    /**
     * This method is used to format the message for forwarding the logs to splunk server
     */
    @Override
    public String formatMessage(JSONObject msg, JSONObject config)
    {
        try
        {
            JSONObject sendData = new JSONObject();

            // The whole log object becomes the value of "event", so a message with keys a and b is
            // sent as {"event":{"a":..,"b":..}}.
            sendData.put("event", msg);

            return sendData.toString();
        }
        catch (JSONException ex)
        {
            Logger.getLogger(SplunkForwarder.class.getName()).log(Level.SEVERE, "SplunkForwarder.formatMessage", ex);
        }

        // Reached only after a JSONException; sendMessage then posts a null payload.
        return null;
    }

    /**
     * This method is used to format the message for forwarding the logs to splunk server
     */
    @Override
    public String formatMessage(JSONObject msg, JSONObject config, Long time)
    {
        try
        {
            JSONObject sendData = new JSONObject();

            sendData.put("event", msg);

            // With org.json, putting a null Long removes the key, so a null time sends only
            // "event".
            sendData.put("time", time);

            return sendData.toString();
        }
        catch (JSONException ex)
        {
            Logger.getLogger(SplunkForwarder.class.getName()).log(Level.SEVERE, "SplunkForwarder.formatMessage", ex);
        }

        return null;
    }
}
