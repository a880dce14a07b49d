/*
 * Serves the personalization settings page and its updates for servlet requests.
 * PersonalizeHandler reads and stores the settings, and this class puts them in request attributes
 * for a page named personalizeSettings or writes them as JSON text to the response. Updates arrive
 * as multipart or plain requests, from which request parameters and the LOGO_PATH and FAVICON_PATH
 * uploads are gathered into one JSON object. Status messages are looked up in the request's
 * resource bundle under sSTATUS or eSTATUS.
 */
package com.calvodex.ads.fw.personalize;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class PersonalizeAPI 
{
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed instance
	 * to other threads.
	 */
	private static volatile PersonalizeAPI instance = null;

	private PersonalizeAPI()
	{
	}

	public static PersonalizeAPI getInstance()
	{
		if(instance==null)
		{
			synchronized(PersonalizeAPI.class)
			{
				if(instance==null)
				{
					instance = new PersonalizeAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Always returns the personalizeSettings forward name, even if loading the settings failed;
	 * the attribute is then simply missing.
	 */
	public String unspecified(HttpServletRequest request, HttpServletResponse response) 
	{
		try
		{
			JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
			request.setAttribute("personalizeSettings", personalizeSettings);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "personalizeSettings";
	}

	/**
	 * Writes the settings as JSON text and returns null, so no page forward follows.
	 */
	public String getPersonalizeSettings(HttpServletRequest request, HttpServletResponse response) 
	{
		try
		{
			JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
			CommonUtil.setResponseText(response, personalizeSettings.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public void personalize(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject uploadedFiles = getRequestData(request); 
			// If getRequestData failed, it returns an object without requestParams, this lookup
			// throws, and the failure is only printed.
			JSONObject requestParams = uploadedFiles.getJSONObject("requestParams");
			personalize(request, response, requestParams, uploadedFiles);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public String personalize(HttpServletRequest request, HttpServletResponse response,JSONObject requestparams,JSONObject uploadedFiles) throws Exception 
	{
		// Set when updateSettings fails, so the page shows the failure instead of the success message.
		String errorMsg=null;
		try
		{
			PersonalizeHandler.updateSettings(request, requestparams, uploadedFiles);
		}
		catch(Exception e)
		{
			errorMsg = "ads.admin.personalize.message.fail_to_save";
			e.printStackTrace();
		}
		// Settings are read again after the update, so the page shows the stored values whether
		// the save worked or not.
		JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
		request.setAttribute("personalizeSettings", personalizeSettings);
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		if(errorMsg == null)
		{
			request.setAttribute("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
		}
		else
		{
			request.setAttribute("eSTATUS", rb.getString( errorMsg ));
		}
		return "personalizeSettings";
	}
	
	public void updatePersonalizeSettings(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			List requestItem = null;
			JSONObject requestParams = null;
			JSONObject uploadedFiles = getRequestData(request);
			requestParams = uploadedFiles.getJSONObject("requestParams");
			updatePersonalizeSettings(request, response, requestParams, uploadedFiles);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private JSONObject getRequestData(HttpServletRequest request)
	{
		JSONObject requestData = new JSONObject();
		try
		{
			List requestItem = null;
			JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters( request );
			// The presence of REQUEST_ITEMS selects where the files come from: the parsed
			// multipart items when present, otherwise the request itself.
			JSONObject logoPath = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest( (List) requestParams.get("REQUEST_ITEMS") , "LOGO_PATH" ) : FileUtil.getFileFromRequest(request,"LOGO_PATH");
			JSONObject favIcon = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest( (List) requestParams.get("REQUEST_ITEMS") , "FAVICON_PATH" ) : FileUtil.getFileFromRequest(request,"FAVICON_PATH");	
			requestData.put("LOGO_PATH", logoPath);
			requestData.put("FAVICON_PATH", favIcon);
			// Nests the plain parameters under requestParams next to the two file entries.
			requestData.put("requestParams", requestParams.getJSONObject("REQUEST_PARAMS"));

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return requestData;
	}
	
	/**
	 * Reports the outcome as JSON text with either sSTATUS or eSTATUS set, instead of as request
	 * attributes.
	 */
	public String updatePersonalizeSettings(HttpServletRequest request, HttpServletResponse response, JSONObject requestParams, JSONObject uploadedFiles) throws Exception
	{
		JSONObject personalizeSettings = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try 
		{
			PersonalizeHandler.updateSettings(request, requestParams, uploadedFiles);
			personalizeSettings.put("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
		}
		catch (Exception e)
		{
			personalizeSettings.put("eSTATUS", rb.getString("ads.admin.personalize.message.fail_to_save"));
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, personalizeSettings.toString());
		return null;
	}

	public String restoreDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try
		{
			PersonalizeHandler.updateDefaultSettings(request);
			HttpSession session = request.getSession();
			// Removing the cached settings means OnPremUserImpl.getLocale falls back to the
			// request locale until the attribute is stored again.
			session.removeAttribute("AAA_SYSTEM_SETTINGS");
			JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
			request.setAttribute("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
			request.setAttribute("personalizeSettings", personalizeSettings);
		}
		catch (Exception e)
		{
			request.setAttribute("eSTATUS", rb.getString("ads.admin.personalize.message.fail"));
			e.printStackTrace();			
		}
		return "personalizeSettings";
	}
}
