/*
 * Serves the personalize-settings screen and the admin's own password change. Page actions put the
 * settings and a status message on request attributes and return the view name
 * "personalizeSettings". The JSON actions write straight to the response and return null. For
 * multipart saves, getRequestData pulls out the logo and favicon uploads and the form fields under
 * "requestParams", and the one-argument entry points hand that object to the four-argument
 * overloads. PersonalizeHandler does the reading and storing, and the class is used through one
 * lazily created shared instance.
 */
package com.calvodex.ads.fw.personalize;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.mickey.ChangePasswordHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.onpremise.passwordpolicy.PasswordPolicyHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.PasswordResetAdapter;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class PersonalizeAPI
{
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Declared volatile so that a thread seeing a non-null value in getInstance also sees a fully
	 * constructed object.
	 */
	private static volatile PersonalizeAPI instance = null;
	private PersonalizeAPI()
	{
		
	}
	/**
	 * Uses double-checked locking: the unlocked check skips the lock once the instance exists, and
	 * the second check inside the lock stops two racing threads from each creating one.
	 */
	public static PersonalizeAPI getInstance()
	{
		if(instance == null)
		{
			synchronized(PersonalizeAPI.class)
			{	
				if(instance == null)
				{
					instance = new PersonalizeAPI();
				}
			}
		}
		return instance;
	}
	
	// Return to personalize settings page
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
	 * Adds the password policy for this request to the stored settings, so one response serves the
	 * whole screen; null is returned because the JSON is already written, and nothing is written
	 * if an exception occurs.
	 */
	public String getPersonalizeSettings(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
			personalizeSettings.put("PASSWORD_POLICY", ForcePasswordResetHandler.getPasswordPolicy(request));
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
			// If getRequestData failed early, the object has no "requestParams" key, so the next
			// line throws, only the stack trace is printed, and no view or response is produced.
			JSONObject uploadedFiles = getRequestData(request);
			JSONObject requestParams = uploadedFiles.getJSONObject("requestParams");
			this.personalize(request, response, requestParams, uploadedFiles);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A save failure is caught and reported on the page rather than thrown; only a failure while
	 * reading settings or the bundle afterwards propagates.
	 */
	public String personalize(HttpServletRequest request, HttpServletResponse response, JSONObject requestparams, JSONObject uploadedFiles) throws Exception
	{
		// Set when updateSettings fails, so the page shows the failure instead of the success message.
		String errorMsg = null;
		try 
		{
			PersonalizeHandler.updateSettings(request, requestparams, uploadedFiles);
		} 
		catch (Exception e) 
		{
			errorMsg = "ads.admin.personalize.message.fail_to_save";
			e.printStackTrace();
		}
		// Settings are read back after the update whether it succeeded or not, so the page shows
		// what is actually stored.
		JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
		request.setAttribute("personalizeSettings", personalizeSettings);

		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		if(errorMsg == null)
		{
			request.setAttribute("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
		}
		else
		{
			request.setAttribute("eSTATUS", rb.getString(errorMsg));
		}
		return "personalizeSettings";
	}

	/**
	 * Same unpacking as personalize, but the result goes out as JSON through the four-argument
	 * overload instead of a page.
	 */
	public void updatePersonalizeSettings(HttpServletRequest request, HttpServletResponse response)
	{
		try 
		{
			List requestItem = null;
			JSONObject requestParams = null;
			JSONObject uploadedFiles = getRequestData(request);
			requestParams = uploadedFiles.getJSONObject("requestParams");
			updatePersonalizeSettings(request,response,requestParams,uploadedFiles);
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}

	//For save personalize settings
	private JSONObject getRequestData(HttpServletRequest request)
	{
		JSONObject requestData = new JSONObject();
		try 
		{
			List requestItem = null;
			JSONObject requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
			JSONObject logoPath = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List)requestParams.get("REQUEST_ITEMS"), "LOGO_PATH") : FileUtil.getFileFromRequest(request, "LOGO_PATH");
			JSONObject favIcon = requestParams.has("REQUEST_ITEMS") ? FileUtil.getFileFromMultipartRequest((List)requestParams.get("REQUEST_ITEMS"), "FAVICON_PATH") : FileUtil.getFileFromRequest(request, "FAVICON_PATH");
			requestData.put("LOGO_PATH", logoPath);
			requestData.put("FAVICON_PATH", favIcon);
			// This key is filled last, so any earlier failure leaves it missing, and callers'
			// getJSONObject then throws.
			requestData.put("requestParams", requestParams.getJSONObject("REQUEST_PARAMS"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return requestData;
	}

	/**
	 * The JSON response holds exactly one of "sSTATUS" or "eSTATUS", depending on whether
	 * updateSettings threw.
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
		catch(Exception e) 
		{
			 personalizeSettings.put("eSTATUS", rb.getString("ads.admin.personalize.message.fail_to_save"));
			e.printStackTrace();
		}
		CommonUtil.setResponseText(response, personalizeSettings.toString());
		return null;
	}
	
	
	//Restore deafault settings
	public String restoreDefaults(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try 
		{
			PersonalizeHandler.updateDefaultSettings(request);
			HttpSession session = request.getSession();
			session.removeAttribute("AAA_SYSTEM_SETTINGS");
			JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
			request.setAttribute("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
			request.setAttribute("personalizeSettings", personalizeSettings);
		}
		catch(Exception e) 
		{
			request.setAttribute("eSTATUS", rb.getString("ads.admin.personalize.message.fail"));
			e.printStackTrace();
		}
		return "personalizeSettings";
	}

	//Settings password
	public void changePassword(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject pwdStatus = new JSONObject();
		JSONObject policyCheckStatus = new JSONObject();
		JSONObject userObject  = new JSONObject();
		 Credential credential = AuthUtil.getUserCredential();
	        String loginName = credential.getLoginName();
	        userObject.put("LOGIN_NAME", loginName);
	        userObject.put("DOMAIN_NAME", credential.getDomainName()); 
	        userObject.put("request", request); 

		try 
		{

			String oldPass = request.getParameter("OLD_PASSWORD");
			String newPass = request.getParameter("NEW_PASSWORD");

			if(oldPass != null && !oldPass.equals(""))
			{
				if(newPass != null && !newPass.equals(""))
				{
					// Identical old and new passwords are rejected before the policy check, using
					// a code that the catch block maps to a message.
					if(oldPass.equals(newPass))
					{
						throw new Exception("00020000");
					}
					// The policy result is kept so that on any failure it is returned to the
					// caller under "policyCheckStatus".
					policyCheckStatus = PasswordPolicyHandler.verifyWithPasswordPolicy(loginName, newPass, oldPass);
					if(policyCheckStatus.has("eSTATUS"))
					{
						throw new Exception("00010000");
					}
					ChangePasswordHandler.changePassword(oldPass, newPass);	
					pwdStatus.put("sSTATUS", rb.getString("ads.admin.personalize.message.success"));	
					// The post-change adapter comes from ObjectFactory by key and runs only after
					// the password change itself succeeded.
					PasswordResetAdapter passwordResetAdapter = (PasswordResetAdapter)ObjectFactory.getInstance().getImpl("PASSWORD_RESET_IMPL_CLASS");
					passwordResetAdapter.postChangePassword(userObject);
				}
			}
		}
		catch(Exception ex) 
		{
			// Maps the exception message to a localized error: two texts from the change step are
			// matched literally, three codes are resolved through ADSErrorHandler to a resource
			// key, and anything else gets the generic failure text.
			String message = ex.getMessage();
			if(message.equalsIgnoreCase("Old password specified does not match"))
			{
				pwdStatus.put("eSTATUS", rb.getString("ads.admin.personalize.message.fail.old.password.doesnt.match"));
			}
			else if(message.contains("Length of the new password is smaller than expected value"))
			{
				pwdStatus.put("eSTATUS", rb.getString("ads.admin.personalize.new_password.length.minimum_five_characters"));
			}
			else if (message.equals("00020000"))
			{
				pwdStatus.put("eSTATUS", rb.getString(ADSErrorHandler.getErrorObject(message).optString("STATUS_MESSAGE",null)));
			} 
			else if (message.equals("00010000"))
			{
				pwdStatus.put("eSTATUS", rb.getString(ADSErrorHandler.getErrorObject(message).optString("STATUS_MESSAGE",null)));
			} else if (message.equals("00050000"))
			{
				pwdStatus.put("eSTATUS", rb.getString(ADSErrorHandler.getErrorObject(message).optString("STATUS_MESSAGE",null)));
			}
			else
			{
				pwdStatus.put("eSTATUS", rb.getString("ads.admin.personalize.message.fail"));
			}
			// Attached whenever non-null, which gives an empty object when the failure came before
			// the policy check.
			if(policyCheckStatus != null)
			{
				pwdStatus.put("policyCheckStatus", policyCheckStatus);
				policyCheckStatus = null;
			}
			out.log(Level.INFO,"Exception in PersonalizeAPI  : " + message);
		}
		CommonUtil.setResponseText(response, pwdStatus.toString());
	}	
}
