/*
 * Routes smart card administration requests from Struts to the SmartCardAPI singleton. Each public
 * four-argument method fetches the instance, calls the API method of the same name, and uses the
 * string it returns as the forward name. The two add paths first turn the request into a JSON
 * object of parameters and a JSON description of an uploaded certificate, then pass both on. The
 * other paths hand the API only the raw request and response.
 */
package com.calvodex.ads.fw.authentication.smartcard;

import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.util.FileActionHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing SmartCardConstants puts its constant fields in scope here by simple name.
 */
public class SmartCardAction extends DispatchAction implements SmartCardConstants
{
	/**
	 * DispatchAction calls this when the request's dispatch parameter names it; the work is done
	 * by the three-argument overload below.
	 */
	public ActionForward addSmartCardConfiguration(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI.getInstance();
		return mapping.findForward(addSmartCardConfiguration(request, response, form));
	}
	
	/**
	 * Gathers form input for a new configuration; the certificate is read from the upload field
	 * "cretFileUpload", which the form's field name must match exactly.
	 */
	public String addSmartCardConfiguration(final HttpServletRequest request, final HttpServletResponse response, ActionForm form) throws Exception
	{
		JSONObject requestParams = null;
		JSONObject certFileJson = null;
		// If reading the parameters throws, both objects stay null; if only the file read throws,
		// the parameters are kept and the certificate object is null. Either way the API is still
		// called, so it receives whatever nulls remain.
		try
		{
			requestParams = ServletRequestHandler.getRequestParameters(request);
			certFileJson = FileActionHandler.getFileFromRequest(request, form, "cretFileUpload");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return servletAPI.addSmartCardConfiguration(request, response, requestParams, certFileJson);
	}
	
	/**
	 * This and the read, list, delete and status handlers below take no parsed form data;
	 * SmartCardAPI reads whatever it needs from the request itself.
	 */
	public ActionForward updateSmartCardConfiguration(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return mapping.findForward(servletAPI.updateSmartCardConfiguration(request, response));
	}
	
	public ActionForward getSmartCardConfiguration(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return mapping.findForward(servletAPI.getSmartCardConfiguration(request, response));
	}
	
	public ActionForward showSmartCardConfigured(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return mapping.findForward(servletAPI.showSmartCardConfigured(request, response));
	}
	
	public ActionForward showSmartCardConfiguredRows(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return mapping.findForward(servletAPI.showSmartCardConfiguredRows(request, response));
	}
	
	public ActionForward deleteSmartCardDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return mapping.findForward(servletAPI.deleteSmartCardDetails(request, response));
	}
	
	public ActionForward updateSmartCardStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return mapping.findForward(servletAPI.updateSmartCardStatus(request, response));
	}
	
	/**
	 * getSmartCardConfig, getSmartCardTableConfig and the Config handlers after them are a second
	 * set of endpoints, parallel to the Configuration ones above, each dispatched by its own name.
	 */
	public ActionForward getSmartCardConfig(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return mapping.findForward(servletAPI.getSmartCardConfig(request, response));
	}

	public ActionForward getSmartCardTableConfig(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return mapping.findForward(servletAPI.getSmartCardTableConfig(request, response));
	}

	/**
	 * Same shape as addSmartCardConfiguration, but it delegates to the API's addSmartCardConfig
	 * and reads the certificate from a different field.
	 */
	public ActionForward addSmartCardConfig(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI.getInstance();
		return mapping.findForward(addSmartCardConfig(request, response, form));
	}
	
	/**
	 * Parameter or file read failures are printed rather than thrown, with the same null outcomes
	 * as in addSmartCardConfiguration; the certificate comes from the "CERTIFICATE_PATH" field.
	 */
	public String addSmartCardConfig(final HttpServletRequest request, final HttpServletResponse response, ActionForm form) throws JSONException
	{
		JSONObject requestParams = null;
		JSONObject certFileJson = null;
		try
		{
			requestParams = ServletRequestHandler.getRequestParameters(request);
			certFileJson = FileActionHandler.getFileFromRequest(request, form, "CERTIFICATE_PATH");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return servletAPI.addSmartCardConfig(request, response, requestParams, certFileJson);
	}
	
	public ActionForward updateSmartCardConfig(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return mapping.findForward(servletAPI.updateSmartCardConfig(request, response));
	}
	
	public ActionForward deleteSmartCardConfig(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return mapping.findForward(servletAPI.deleteSmartCardConfig(request, response));
	}

	/**
	 * Both toggles here are separate dispatch targets backed by separate API methods; neither
	 * passes form data, so anything the API needs comes from the request.
	 */
	public ActionForward enableDisableSmartCardConfig(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return mapping.findForward(servletAPI.enableDisableSmartCardConfig(request, response));
	}

	public ActionForward enableDisableSmartCard(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		SmartCardAPI servletAPI = SmartCardAPI.getInstance();
		return mapping.findForward(servletAPI.enableDisableSmartCard(request, response));
	}
}
