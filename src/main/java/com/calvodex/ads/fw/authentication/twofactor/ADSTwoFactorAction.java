/*
 * Routes two-factor authentication requests from Struts to the ADSTwoFactorAPI singleton, covering
 * configuration, enrollment and self-enrollment, secret code checks, trusted browsers and backup
 * verification codes. Each public method fetches the instance, calls the API method of the same
 * name with the raw request and response, and uses the returned string as the forward name. Only
 * saving the mode configuration parses input first: it builds one JSON object of request
 * parameters and one for an uploaded file, and passes both on. The class has no fields, so nothing
 * carries over between requests here.
 */
package com.calvodex.ads.fw.authentication.twofactor;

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
 * Every public method here with the mapping, form, request, response signature is a dispatch
 * target named by the request's dispatch parameter.
 */
public class ADSTwoFactorAction extends DispatchAction
{
	/**
	 * DispatchAction falls back to this when the request carries no dispatch parameter value;
	 * unlike the other handlers it declares no checked exception.
	 */
	public ActionForward unspecified(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response)
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.unspecified(request, response));
	}
	
	/**
	 * None of the three getters below parses input here; the API reads the request and picks the
	 * forward.
	 */
	public ActionForward getTwoFactorAuthConfig(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getTwoFactorAuthConfig(request, response));
	}
	
	public ActionForward getTwoFactorModeConfig(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getTwoFactorModeConfig(request, response));
	}
	
	public ActionForward getUserEnrollmentConfig(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getUserEnrollmentConfig(request, response));
	}
	
	/**
	 * Deletion goes straight to the API with the raw request, so which users are removed is
	 * decided there from request data.
	 */
	public ActionForward deleteEnrolledUsers(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.deleteEnrolledUsers(request, response));
	}
	
	/**
	 * Public entry for the mode save; the parsing work lives in the private overload below.
	 */
	public ActionForward saveTwoFactorModeConfig(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		return mapping.findForward(saveTwoFactorModeConfig(request, response, form));
	}
	
	/**
	 * Private and with a different parameter list, this overload cannot be reached by dispatch,
	 * which looks up public methods by the four-argument signature.
	 */
	private String saveTwoFactorModeConfig(final HttpServletRequest request, final HttpServletResponse response, ActionForm form) throws JSONException
	{
		JSONObject requestParams = null;
		JSONObject fileJson = null;
		// If reading the parameters throws, both objects stay null; if only the file read throws,
		// the parameters are kept and the file object is null. The API is called either way.
		try
		{
			requestParams = ServletRequestHandler.getRequestParameters(request);
			// The uploaded file is read from the form field named "RSA_SD_CONF_PATH", which the
			// submitting form must use.
			fileJson = FileActionHandler.getFileFromRequest(request, form, "RSA_SD_CONF_PATH");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return servletAPI.saveTwoFactorModeConfig(request, response, requestParams, fileJson);
	}
	
	/**
	 * This and the next handler pass only the raw request, unlike the mode save, so no upload is
	 * read for them.
	 */
	public ActionForward setTwoFactorIntegratedProducts(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.setTwoFactorIntegratedProducts(request, response));
	}
	
	public ActionForward enableDisableTwoFactorAuthConfig(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.enableDisableTwoFactorAuthConfig(request, response));
	}
	
	/**
	 * getEnrollmentDetails and the self-enrollment handlers further down are separate targets
	 * backed by separate API methods.
	 */
	public ActionForward getEnrollmentDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getEnrollmentDetails(request, response));
	}
	
	/**
	 * Sending and verifying a secret code are two requests; this class keeps no state between
	 * them, so whatever links a sent code to its check lies outside this class.
	 */
	public ActionForward sendSecretCode(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.sendSecretCode(request, response));
	}
	
	public ActionForward verifySecretCode(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.verifySecretCode(request, response));
	}
	
	/**
	 * The forward name after invalidation is chosen by the API like any other; this method does
	 * not touch the session itself.
	 */
	public ActionForward sessionInvalidate(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.sessionInvalidate(request, response));
	}
	
	/**
	 * Self-enrollment configuration, details, code send and verify, and the separate auth
	 * verification each map one-to-one to API methods of the same name.
	 */
	public ActionForward getSelfEnrollmentConfiguration(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getSelfEnrollmentConfiguration(request, response));
	}
	
	public ActionForward getSelfEnrollmentDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getSelfEnrollmentDetails(request, response));
	}
	
	public ActionForward verifySelfEnrollmentSecretCode(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.verifySelfEnrollmentSecretCode(request, response));
	}
	
	public ActionForward verifySelfEnrollmentDUOAuth(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.verifySelfEnrollmentDUOAuth(request, response));
	}
	
	public ActionForward sendSelfEnrollmentSecretCode(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.sendSelfEnrollmentSecretCode(request, response));
	}
	
	/**
	 * Listing and deleting trusted browsers take no parsed input here; the API reads the request
	 * for both.
	 */
	public ActionForward getUserTrustedBrowsers(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getUserTrustedBrowsers(request, response));
	}
	
	public ActionForward deleteUserTrustedBrowser(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.deleteUserTrustedBrowser(request, response));
	}
	
	/**
	 * Backup codes have five separate endpoints (get, generate, export, email, print), each
	 * dispatched by its own name to the matching API method.
	 */
	public ActionForward getBackupVerificationCode(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.getBackupVerificationCode(request, response));
	}
	
	public ActionForward generateBackupVerificationCode(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.generateBackupVerificationCode(request, response));
	}
	
	public ActionForward exportBackupVerificationCode(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.exportBackupVerificationCode(request, response));
	}
	
	public ActionForward emailBackupVerificationCode(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.emailBackupVerificationCode(request, response));
	}
	
	/**
	 * Like export and email, printing passes only the request and response, so the codes used come
	 * from the API, not from this class.
	 */
	public ActionForward printBackupVerificationCode(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
	{
		ADSTwoFactorAPI servletAPI = ADSTwoFactorAPI.getInstance();
		return mapping.findForward(servletAPI.printBackupVerificationCode(request, response));
	}
}
