/*
 * Relays log forwarding configuration requests to LogForwardConfigHandler. Methods that need input
 * first turn the request into JSON with JSONUtil, then call the handler method of the same name.
 * Each writes the handler's JSON result as the response text. Every method returns null and logs
 * any exception at INFO, and in that case the response stays unwritten.
 */
package com.calvodex.ads.fw.logforward;

import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LogForwardConfigAPI {

    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * The field is volatile so the double-checked locking below hands other threads a fully
     * constructed instance.
     */
    private volatile static LogForwardConfigAPI instance = null;

    private LogForwardConfigAPI() {
    }

    public static LogForwardConfigAPI getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (LogForwardConfigAPI.class) {
                if (instance == null) {
                    instance = new LogForwardConfigAPI();
                }
            }
        }
        return instance;
    }

    public String saveConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject status = new JSONObject();
            // All request parameters go to the handler as one JSON object, and the reply is
            // whatever status object the handler returns.
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            status = LogForwardConfigHandler.saveConfig(requestObj);
            // A null result from the handler fails at toString and is logged like any other error,
            // with no response written.
            CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    public String saveProductConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject result = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            result = LogForwardConfigHandler.saveProductConfig(requestObj);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    public String getAllProductEnabledConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject result = new JSONObject();
            // Nothing is read from the request, and the handler is called with no arguments.
            result = LogForwardConfigHandler.getAllProductEnabledConfig();
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * The request parameters pass through unchanged as JSON, so the handler decides which keys
     * select the configuration to return.
     */
    public String fetchConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject result = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            result = LogForwardConfigHandler.fetchConfig(requestObj);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    public String fetchProductConfig(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject result = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            result = LogForwardConfigHandler.fetchProductConfig(requestObj);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    public String doEnableDisable(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject result = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            result = LogForwardConfigHandler.doEnableDisable(requestObj);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * This differs from doEnableDisable only in the handler method it calls, and its request and
     * response handling is the same.
     */
    public String doProductEnableDisable(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject result = new JSONObject();
            JSONObject requestObj = JSONUtil.convertRequestToJSON(request);
            result = LogForwardConfigHandler.doProductEnableDisable(requestObj);
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }

    public String canShowSIEM(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject result = new JSONObject();
            // Like getAllProductEnabledConfig, this reads nothing from the request and relies
            // entirely on the handler's answer.
            result = LogForwardConfigHandler.canShowSIEM();
            CommonUtil.setResponseText(response, result.toString());
        } catch (Exception e) {
            out.log(Level.INFO, "", e);
        }
        return null;
    }
}
