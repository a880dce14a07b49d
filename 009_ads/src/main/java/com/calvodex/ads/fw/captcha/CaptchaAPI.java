/*
 * Servlet entry points that read or save the logon captcha settings. Each method hands the work to
 * CaptchaHandler, writes the resulting JSON to the response through CommonUtil.setResponseText and
 * returns null. getInstance creates the single instance lazily, using double-checked locking.
 */
package com.calvodex.ads.fw.captcha;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CaptchaAPI {

    public static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Volatile, so the unlocked first check in getInstance never sees a half-built object
     * published by another thread.
     */
    private static volatile CaptchaAPI instance = null;

    private CaptchaAPI() {
    }

    public static CaptchaAPI getInstance() {
        if (instance == null) {
            synchronized (CaptchaAPI.class) {
                if (instance == null) {
                    instance = new CaptchaAPI();
                }
            }
        }
        return instance;
    }

    public String getCaptchaSettings(HttpServletRequest request, HttpServletResponse response){
        CommonUtil.setResponseText(response, CaptchaHandler.getLogonCaptchaSettings().toString());
        return null;
    }

    public String updateCaptchaSettings(HttpServletRequest request, HttpServletResponse response) {
        try {
            // A missing captchaDetails parameter becomes an empty JSON object, which the handler
            // treats as nothing to save. Malformed JSON throws here and is only logged, so no
            // response text is written.
            String captchaParam = (request.getParameter("captchaDetails") != null) ? request.getParameter("captchaDetails") : new JSONObject().toString();
            JSONObject captchaDetails = new JSONObject(captchaParam);
            CommonUtil.setResponseText(response, CaptchaHandler.updateLogonCaptchaSettings(captchaDetails).toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while parsing captchaDetails: ", e);
        }
        return null;
    }
}
