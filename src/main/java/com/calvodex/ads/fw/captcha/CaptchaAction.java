/*
 * Struts dispatch action with two handlers for the logon captcha settings. One reads the current
 * settings from CaptchaHandler and writes them as response text. The other parses a JSON request
 * parameter, passes it to CaptchaHandler to update and writes back what the handler returns. Both
 * write their output straight into the response body and return findForward(null) rather than
 * naming a view.
 */
package com.calvodex.ads.fw.captcha;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class CaptchaAction extends DispatchAction
{
	
	/**
	 * Static, so every instance logs to the same named "ADSLogger" logger.
	 */
	public static Logger logger = Logger.getLogger("ADSLogger");
	
	public ActionForward getCaptchaSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		CommonUtil.setResponseText(response, CaptchaHandler.getLogonCaptchaSettings().toString());
		return mapping.findForward(null);
	}
	
	/**
	 * A missing captchaDetails is treated as {}, which the handler ignores. Parse errors are only
	 * logged, and no response text is written.
	 */
	public static ActionForward updateCaptchaSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		// Exceptions thrown by the handler update, not just JSON parse errors, also end up in this
		// catch.
		try {
			String captchaParam = request.getParameter("captchaDetails") != null ? request.getParameter("captchaDetails") : "{}";
			JSONObject captchaDetails = new JSONObject(captchaParam);
			CommonUtil.setResponseText(response, CaptchaHandler.updateLogonCaptchaSettings(captchaDetails).toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while parsing captchaDetails: ", e);
		}
		return mapping.findForward(null);
	}
}
