/*
 * Looks up recent templates for the user whose login id is stored in the session, exposes them to
 * the view as the securitylist request attribute and forwards to support.
 */
package com.adventnet.sym.adsm.security.webclient;

import com.adventnet.sym.adsm.security.webclient.util.SecurityClientUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SupportAction extends Action {
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) {
		Long loginId=(Long)req.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		// A session without ADMP_SESSION_LOGIN_ID yields a null loginId, which is passed on
		// unchanged.
		ArrayList alist = SecurityClientUtil.getRecentTemplates(loginId);
		req.setAttribute("securitylist", alist);
        return mapping.findForward("support");
    }
}
