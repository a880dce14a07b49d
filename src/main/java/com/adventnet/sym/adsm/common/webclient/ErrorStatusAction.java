package com.adventnet.sym.adsm.common.webclient;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The paths the web client's actions forward or redirect to when a request is refused or names nothing
 * (/403Error.do, /404Error.do): answers the HTTP status that the mapping's parameter names.
 */
public class ErrorStatusAction extends Action {
	/**
	 * The mapping's parameter holds the status code, such as 404; a mapping without a numeric
	 * parameter throws instead of answering.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.sendError(Integer.parseInt(mapping.getParameter()));
		// Null tells Struts that sendError already answered, so no forward follows.
		return null;
	}
}
