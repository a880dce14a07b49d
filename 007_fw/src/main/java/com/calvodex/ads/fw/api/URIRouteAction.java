/*
 * Struts action that hands each request to the shared URIRouteAPI, which writes the response
 * itself.
 */
package com.calvodex.ads.fw.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class URIRouteAction extends Action{
	
	@Override
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{	
		URIRouteAPI servletAPI = URIRouteAPI.getInstance(); 
		// URIRouteAPI.execute returns null on every path, so findForward is always given null
		// here.
		return mapping.findForward(servletAPI.execute(request, response));
	}
}
