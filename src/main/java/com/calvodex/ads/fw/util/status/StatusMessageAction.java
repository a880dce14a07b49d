/*
 * Struts dispatch actions for status boxes: one hides a message by id, one builds a single box for
 * a request-parameter-driven message from request parameters, and one forwards to the
 * status-message view.
 */
package com.calvodex.ads.fw.util.status;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class StatusMessageAction extends DispatchAction {

	protected static Logger logger = Logger.getLogger("ADSLogger");

	public ActionForward updateStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			// Long.valueOf throws on a missing or non-numeric MESSAGEID; the catch logs it and
			// nothing is hidden.
			Long messageId = Long.valueOf(request.getParameter("MESSAGEID"));
			// Boolean.valueOf gives false for anything but true in any letter case, including a
			// missing parameter, so the default is an in-memory hide.
			Boolean isForceClose = Boolean.valueOf(request.getParameter("ISFORCECLOSE"));
			StatusMessageHandler.hideStatusMessage(messageId, isForceClose);
		} catch (Exception ex) {
			logger.log(Level.WARNING,"Problem getting updateStatus from StatusMessageAction.updateStatus");
		}
		return mapping.findForward(null);
	}
	
	public ActionForward showAjaxStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject statusMessage = new JSONObject();
			String message = request.getParameter("MESSAGE");
			String reqParam = request.getParameter("PARAMNAME");
			try {
				JSONObject msgDetails = StatusMessageHandler.getDataSource(reqParam);
				if (msgDetails != null) {
					msgDetails.put("MESSAGE", message);
					String elementId = msgDetails.optString("ELEMENT_ID", null);
					// Keyed by ELEMENT_ID, the same shape getDataSource(request, tab) produces,
					// and handed to the result view through the RESPONSE attribute.
					statusMessage.put(elementId, msgDetails);
				}
				request.setAttribute("RESPONSE", statusMessage);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception ex) {
			logger.log(Level.WARNING,"Problem in StatusMessageAction.showAjaxStatus");
		}
		return mapping.findForward("result");
	}
	
	public ActionForward loadStatusMessage(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		return mapping.findForward("loadStatusMessage");
	}
}
