/*
 * Singleton error view action. It loads the resource bundle for the request's locale and prints
 * any JSP exception stored in the request attribute javax.servlet.jsp.jspException to standard
 * error.
 */
package com.adventnet.sym.adsm.common.webclient;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExceptionAction extends HttpServlet{

	private static volatile ExceptionAction instance = null;

	private ExceptionAction(){}

	public static ExceptionAction getInstance()
	{
		if (instance == null) {
			synchronized (ExceptionAction.class) {
				if (instance == null) {
					instance = new ExceptionAction();
				}
			}
		}
		return instance;
	}

	public String execute(HttpServletRequest request, HttpServletResponse response)throws Exception{
		Locale locale = request.getLocale();
		ResourceBundleMgr.getInstance().getBundle(locale);		
Exception ex=(Exception) request.getAttribute("javax.servlet.jsp.jspException");
	if(ex!=null)
	ex.printStackTrace(System.err);
		// The same view name is returned whether or not an exception was found.
		return "csrfError";
	}
}
