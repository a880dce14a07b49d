/*
 * Struts dispatch action for the personalization page. Each public method hands its request to the
 * PersonalizeAPI singleton and turns the returned name into a forward. For updates it builds the
 * inputs itself: plain request parameters, plus the LOGO_PATH and FAVICON_PATH files taken from
 * the action form through FileActionHandler.
 */
package com.calvodex.ads.fw.personalize;

import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.util.FileActionHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class PersonalizeAction extends DispatchAction
{

	public ActionForward unspecified(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PersonalizeAPI servletAPI = PersonalizeAPI.getInstance();
		return actionmapping.findForward(servletAPI.unspecified(request,response));
	}

	public ActionForward getPersonalizeSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PersonalizeAPI servletAPI = PersonalizeAPI.getInstance();
		return actionmapping.findForward(servletAPI.getPersonalizeSettings(request, response));
	}
	
	public ActionForward personalize(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PersonalizeAPI servletAPI = PersonalizeAPI.getInstance();
		return actionmapping.findForward(personalize(request, response, actionform));
	}
	
	/**
	 * Reads parameters from a plain request, not a multipart parse as the API's own personalize
	 * does. Any failure is printed and null is returned as the forward name.
	 */
	private String personalize(HttpServletRequest request, HttpServletResponse response, ActionForm actionform)
	{
		try
		{
			JSONObject requestParams = ServletRequestHandler.getRequestParameters( request );
			JSONObject uploadedFiles = getRequestData(request, actionform); 
			PersonalizeAPI servletAPI = PersonalizeAPI.getInstance();
			return servletAPI.personalize(request, response, requestParams, uploadedFiles);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public ActionForward updatePersonalizeSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PersonalizeAPI servletAPI = PersonalizeAPI.getInstance();
		return actionmapping.findForward(updatePersonalizeSettings(request,response,actionform));
	}
	
	/**
	 * The API writes the JSON response and returns null, so this method normally yields null and
	 * no page forward follows.
	 */
	public String updatePersonalizeSettings(HttpServletRequest request, HttpServletResponse response, ActionForm actionform) throws Exception
	{
		try
		{
			JSONObject requestParams = ServletRequestHandler.getRequestParameters( request );
			JSONObject uploadedFiles = getRequestData(request, actionform);
			PersonalizeAPI servletAPI = PersonalizeAPI.getInstance();
			return servletAPI.updatePersonalizeSettings(request, response, requestParams, uploadedFiles);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Collects only the two uploads; each entry holds whatever FileActionHandler returns for that
	 * field name.
	 */
	private JSONObject getRequestData(HttpServletRequest request, ActionForm actionform)
	{
		JSONObject uploadedFiles = new JSONObject();
		try
		{
			JSONObject requestParams = ServletRequestHandler.getRequestParameters( request );
			JSONObject logoPath = FileActionHandler.getFileFromRequest(request, actionform, "LOGO_PATH");
			JSONObject faviconPath = FileActionHandler.getFileFromRequest(request, actionform, "FAVICON_PATH");
			uploadedFiles.put("LOGO_PATH", logoPath);
			uploadedFiles.put("FAVICON_PATH", faviconPath);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return uploadedFiles;
	}
	
	public ActionForward restoreDefaults(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PersonalizeAPI servletAPI = PersonalizeAPI.getInstance();
		// Restores the defaults and returns to the settings page with a success or failure status.
		return actionmapping.findForward(servletAPI.restoreDefaults(request,response));
	}
}
