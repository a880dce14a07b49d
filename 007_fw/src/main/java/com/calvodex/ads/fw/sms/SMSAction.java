package com.calvodex.ads.fw.sms;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts dispatch action; the method name comes from the request and each call hands off to
 * SMSAPI.
 */
public class SMSAction extends DispatchAction {

    private static Logger logger
            = Logger.getLogger("ADSLogger");

    public ActionForward getSMSSettings(
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        SMSAPI smsAPI = SMSAPI.getInstance();
        // SMSAPI writes the response itself and returns null, so this forward is null and Struts
        // renders nothing further.
        return mapping.findForward(smsAPI.getSMSSettings(request, response));
    }

    public ActionForward setSMSSettings(
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        SMSAPI smsAPI = SMSAPI.getInstance();
        return mapping.findForward(smsAPI.setSMSSettings(request, response));
    }

    public ActionForward sendTestSMS(
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        SMSAPI smsAPI = SMSAPI.getInstance();
        return mapping.findForward(smsAPI.sendTestSMS(request, response));
    }

    /**
     * Static entry for sending a test SMS from code with ready settings, skipping the request
     * parsing and password decryption SMSAPI does.
     */
    public static String sendTestSMS(String mobileNos, String msg, JSONObject smsSettings) {
        return SMSHandler.sendTestSMS(mobileNos, msg, smsSettings);
    }
}
