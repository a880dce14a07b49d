/*
 * Serves as both a Tiles controller and a Struts action for the admin area; both paths load the
 * resource bundle for the request locale and set the "customRoute" request attribute to "admin"
 * before any forward.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AdminController extends Action implements Controller{

	public void execute(ComponentContext tileContext, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext)  {

		try {
			// Delegates with a null mapping and form, so only the request attribute and bundle
			// loading matter here; an exception from execute is printed rather than passed on.
			this.execute(null, null, request, response);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Left empty, so calls through perform change nothing.
	 */
	public void perform(ComponentContext tileContext, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext)  {
		
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		 		Locale locale = request.getLocale();

		        // The returned bundle is not kept.
		        ResourceBundleMgr.getInstance().getBundle(locale);
		        request.setAttribute("customRoute", "admin");

		return mapping.findForward("mainPage");
	}
}
