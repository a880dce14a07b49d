/*
 * Serves two dispatch operations on block-user settings: one reads the settings and one updates
 * them from a JSON request parameter. Each hands its work to AuthConfigHandler and writes the
 * handler's JSON result to the response as text.
 */
package com.calvodex.ads.fw.authentication;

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

public class AuthConfigAction extends DispatchAction {
	public static Logger logger = Logger.getLogger("ASDLogger");

	public ActionForward getBlockUserSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Returns the stored block settings as JSON text, or "{}" when none are stored or the read
		// fails.
		CommonUtil.setResponseText(response, AuthConfigHandler.getBlockUserSettings().toString());
		return mapping.findForward(null);
	}

	/**
	 * Writes the handler's status object, which carries sSTATUS only after a successful save, so
	 * "{}" means nothing was saved.
	 */
	public ActionForward updateBlockUserSettings(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try{
			// A missing parameter becomes "{}", which the handler treats as nothing to update.
			String blockUserParam = (request.getParameter("blockUserDetails")!=null) ? request.getParameter("blockUserDetails") : "{}";
			// Malformed JSON throws here, and the catch below logs it without writing any response
			// text.
			JSONObject blockUserDetails = new JSONObject(blockUserParam);
			CommonUtil.setResponseText(response, AuthConfigHandler.updateBlockUserSettings(blockUserDetails).toString());
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while parsing captchaDetails: ",e);
		}
		// Both paths reach this line, so the forward is the same whether or not the update
		// succeeded.
		return mapping.findForward(null);
	}
}
