/*
 * Receives device check-ins as HTTP PUT requests and hands each one to
 * IOSOperations.performAction, with the raw query string as the installation ID.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class MDMTaskDispatcher
 */

public class MDMTaskDispatcher extends HttpServlet 
{
	private static Logger out = Logger.getLogger(MDMTaskDispatcher.class.getName());

	private static final long serialVersionUID = 1L;

	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		try
		{
			// The whole query string is used as given, so a request to a path ending in ?abc
			// passes abc, and a request without a query string passes null.
			String installationID = request.getQueryString();
			IOSOperations.performAction(installationID, request, response);
		}
		catch(Exception e)
		{		
			out.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
	}
}
