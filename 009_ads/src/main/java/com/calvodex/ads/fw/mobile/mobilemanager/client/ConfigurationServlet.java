/*
 * Routes iOS mobile-management requests (MDM configuration, organisation registration, certificate
 * signing request steps and APNs setup) from a servlet request to IOSProfileConfiguration and
 * writes the result back. One lazily created instance serves all calls. Each handler starts with
 * an empty JSONObject and lets the delegate fill or replace it. It logs any exception at SEVERE
 * and still writes whatever the object holds, so the client gets a body even on failure.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.client;

import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfiguration;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ConfigurationServlet
{
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed object
	 * to other threads.
	 */
	private static volatile ConfigurationServlet instance = null;
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("ADSLogger");

	/**
	 * Private, so getInstance is the only way to reach the shared instance.
	 */
	private ConfigurationServlet()
	{

	}

	public static ConfigurationServlet getInstance()
	{
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from building two instances.
		if (instance == null)
		{
			synchronized (ConfigurationServlet.class)
			{
				if (instance == null)
				{
					instance = new ConfigurationServlet();
				}
			}
		}
		return instance;
	}

	public void getMDMConfigDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			// The delegate's result replaces the empty object; if the delegate throws, "{}" is
			// sent.
			responseObj = IOSProfileConfiguration.getMDMConfigDetails(request);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception in getMDMConfigDetails :",e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	public void registerOrganization(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			IOSProfileConfiguration.registerOrganization(request, responseObj);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception in registerOrganization :",e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	public void performCSRAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			// A missing ACTION becomes an empty string, because switching on a null String throws
			// NullPointerException; the empty string then reaches default.
			String action = request.getParameter("ACTION") != null ? request.getParameter("ACTION") : "";
			// Only the all-lowercase or all-uppercase spellings match. For example, "Generate"
			// falls to default and returns a localized error under eSTATUS.
			switch (action)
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
					responseObj.put("eSTATUS", I18N.getInstance().getBundle(request).getString("ads.common.text.unexpected_error"));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception in performCSRAction :",e);
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}

	public void performAPNSAction(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try
		{
			String action = request.getParameter("ACTION") != null ? request.getParameter("ACTION") : "";
			switch (action)
			{
				case "CONFIGURE":
				case "configure":
					IOSProfileConfiguration.configureAPNs(request, responseObj);
					break;
				case "GENERATE":
				case "generate":
					IOSProfileConfiguration.generateApns(request, responseObj);
					break;
				case "RENEW":
				case "renew":
					IOSProfileConfiguration.renewAPNs(request, responseObj);
					break;
				case "RESET":
				case "reset":
					IOSProfileConfiguration.resetProgress(request, responseObj);
					break;
				case "CHANGE_STEP":
				case "change_step":
					IOSProfileConfiguration.changeToStep(request, responseObj);
					break;
				default:
					responseObj.put("eSTATUS", I18N.getInstance().getBundle(request).getString("ads.common.text.unexpected_error"));
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception in performAPNSAction :",e);
		}
		// Unlike the other handlers, this reply goes out as text/plain through setResponseText
		// rather than setResponseJSON.
		CommonUtil.setResponseText(response, "text/plain", responseObj.toString());
	}
}
