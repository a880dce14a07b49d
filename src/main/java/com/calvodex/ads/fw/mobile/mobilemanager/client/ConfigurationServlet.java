package com.calvodex.ads.fw.mobile.mobilemanager.client;

import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfiguration;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * ConfigurationServlet primarily configured for carrying out the mdm based configuration tasks.
 * <p>To get the state of mdm configuration</p>
 * <p>To register organization</p>
 * <p>Perform CSR related operations: generate, mail for signing, auto sign</p>
 * <p>Perform APNS configuration</p>
 * <p>To change the configuration step or reset the progress</p>
 * <p>Renew APNS certificate</p>
 */
public class ConfigurationServlet
{
	/**
	 * Volatile is required for the double-checked locking in getInstance to publish a fully
	 * constructed object.
	 */
	private static volatile ConfigurationServlet instance = null;
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	private ConfigurationServlet() {
	}
	
	public static ConfigurationServlet getInstance() {
		if (instance == null) {
			synchronized (ConfigurationServlet.class) {
				if (instance == null) {
					instance = new ConfigurationServlet();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Fetch the MDM configuration details and set in the response
	 *
	 * @param request
	 * @param response
	 * @throws Exception 
     */
	public void getMDMConfigDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try 
		{
			responseObj = IOSProfileConfiguration.getMDMConfigDetails(request);
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in getMDMConfigDetails :", e);
		}
		// Written outside the try, so a failure still sends the JSON built so far, possibly an
		// empty object.
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	/**
	 * Perform the organization registration in mdm
	 *
	 * @param request
	 * @param response
	 * @throws Exception 
     */
	public void registerOrganization(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try 
		{
			// The handler fills responseObj in place; anything added before an exception is still
			// returned.
			IOSProfileConfiguration.registerOrganization(request, responseObj);
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in registerOrganization :", e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	/**
	 * To carry out the CSR generate, mail, auto sign actions
	 *
	 * @param request
	 * @param response
	 * @throws Exception 
     */
	public void performCSRAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try 
		{
			// A missing ACTION becomes an empty string, which falls to the default branch instead
			// of making the switch throw.
			String action = (request.getParameter("ACTION") != null) ? request.getParameter("ACTION") : "";
			// Only all-lower or all-upper case action names match; mixed case hits the default
			// error.
			switch(action)
			{
				case "generate":
				case "GENERATE":
					IOSProfileConfiguration.generateCSR(request, responseObj);
					break;
				case "mail_request_sign":
				case "MAIL_REQUEST_SIGN":
					IOSProfileConfiguration.sendCSRMail(request, responseObj);
					break;
				case "auto_sign":
				case "AUTO_SIGN":
					IOSProfileConfiguration.autoSignCSR(request, responseObj);
					break;
				default:
					// Unknown actions report the localized unexpected-error text under eSTATUS.
					responseObj.put("eSTATUS", I18N.getInstance().getBundle(request).getString("ads.common.text.unexpected_error"));
					break;
			}
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in performCSRAction :", e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	/**
	 * To carry out the APNS configure, generate, renew, reset, change_step actions
	 *
	 * @param request
	 * @param response
	 * @throws Exception 
     */
	public void performAPNSAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try 
		{
			String action = (request.getParameter("ACTION") != null) ? request.getParameter("ACTION") : "";
			// Only all-lower or all-upper case action names match; mixed case hits the default
			// error.
			switch(action)
			{
				case "configure":
				case "CONFIGURE":
					IOSProfileConfiguration.configureAPNs(request, responseObj);
					break;
				case "generate":
				case "GENERATE":
					IOSProfileConfiguration.generateApns(request, responseObj);
					break;
				case "renew":
				case "RENEW":
					IOSProfileConfiguration.renewAPNs(request, responseObj);
					break;
				case "reset":
				case "RESET":
					IOSProfileConfiguration.resetProgress(request, responseObj);
					break;
				case "change_step":
				case "CHANGE_STEP":
					IOSProfileConfiguration.changeToStep(request, responseObj);
					break;
				default:
					// Unknown actions report the localized unexpected-error text under eSTATUS.
					responseObj.put("eSTATUS", I18N.getInstance().getBundle(request).getString("ads.common.text.unexpected_error"));
					break;
			}
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in performAPNSAction :", e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
}
