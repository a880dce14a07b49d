/*
 * Lazily created singleton that serves logon captcha settings as JSON. Reads come straight from
 * CaptchaHandler, while updates first parse the captchaDetails request parameter into a
 * JSONObject. Both methods write the result into the response body themselves and return null.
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
    private volatile static CaptchaAPI instance = null;

    private CaptchaAPI() {
    }

    /**
     * Double-checked locking: the volatile field makes a fully constructed instance visible to
     * threads that skip the synchronized block.
     */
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

    public String getCaptchaSettings(HttpServletRequest request, HttpServletResponse response) {
        CommonUtil.setResponseText(response, CaptchaHandler.getLogonCaptchaSettings().toString());
        return null;
    }

    public String updateCaptchaSettings(HttpServletRequest request, HttpServletResponse response) {
        try {
            // A missing parameter becomes "{}", an empty update. Malformed JSON throws, is logged
            // at INFO, and no response text is written.
            String captchaParam = (request.getParameter("captchaDetails") != null) ? request.getParameter("captchaDetails") : "{}";
            JSONObject captchaDetails = new JSONObject(captchaParam);
            CommonUtil.setResponseText(response, CaptchaHandler.updateLogonCaptchaSettings(captchaDetails).toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while parsing captchaDetails: ", e);
        }
        return null;
    }
}
