/*
 * Exposes the license endpoints as a Struts DispatchAction, which runs the method named by the
 * request's dispatch parameter. Each handler delegates to the shared LicenseAPI instance and
 * passes the string it returns to findForward. LicenseAPI writes the response itself and returns
 * null.
 */
package com.calvodex.ads.fw.license;

import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.util.FileActionHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class LicenseAction extends DispatchAction{

	/**
	 * Load License Status
	 */
	public ActionForward loadLicenseStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		LicenseAPI servletAPI = LicenseAPI.getInstance();
		// The status text is already written by LicenseAPI, and its null result is passed on as
		// the forward name.
		return mapping.findForward(servletAPI.loadLicenseStatus(request, response));
	}

	/**
	 * Get License Details
	 */
	public ActionForward getLicenseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		LicenseAPI servletAPI = LicenseAPI.getInstance();
		return mapping.findForward(servletAPI.getLicenseDetails(request,response));
	}

	/**
	 *  Upgrade License
	 */
	public ActionForward upgradeLicense(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Unlike LicenseAPI's two-argument upgrade, this path reads ordinary request parameters
		// and takes the uploaded file through the ActionForm.
		return mapping.findForward(upgradeLicense(request,response,form));
	}
	
	/**
	 *  Upgrade License
	 */
	private String upgradeLicense(HttpServletRequest request, HttpServletResponse response,ActionForm form) throws Exception {
		JSONObject requestparams = ServletRequestHandler.getRequestParameters(request);
		// Uses the same LICENSE_FILE field name that LicenseAPI's multipart path reads, so both
		// upload routes expect one form field.
		JSONObject fileJson = FileActionHandler.getFileFromRequest(request, form, "LICENSE_FILE"); /* No I18N */
		LicenseAPI servletAPI = LicenseAPI.getInstance();
		return servletAPI.upgradeLicense(request, response, requestparams, fileJson);
	}

	/**
	 *  Apply componentLicense 
	 */
	public ActionForward applyComponentLicense(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		LicenseAPI servletAPI = LicenseAPI.getInstance();
		return mapping.findForward(servletAPI.applyComponentLicense(request, response));
    }
}
