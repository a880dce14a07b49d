/*
 * Serves the device management screens. Each public method is a dispatch target that reads request
 * parameters, calls the device, push, enrollment and mail handlers, stores the results as request
 * attributes and forwards to a named view. The default view turns the MPM, external MDM and mail
 * setup into flags and profile counts, and the list views load users or devices filtered by search
 * parameters built from the request. The push and mail methods parse the selected apps, devices or
 * user GUIDs, hand them to the push or enrollment handlers and put the returned status in the
 * RESPONSE attribute. The only state shared between requests is the static logger.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts dispatch action for device management pages and app push and enrollment mail requests;
 * most methods log failures and still forward to their view.
 */
public class Devices extends DispatchAction{

	/**
	 * One logger shared by all instances; most handlers log the stack trace as a single text line
	 * at WARNING.
	 */
	private static Logger out = Logger.getLogger(Devices.class.getName());

	public Devices ()
	{
		super();
	}

	/**
	 * DispatchAction calls this when the request names no dispatch method. There is no try block,
	 * so any handler exception propagates to Struts instead of reaching the view.
	 */
	@Override
	public ActionForward unspecified(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
        boolean isMPMConfigured = IOSProfileConfigHandler.isMPMConfigured();
        boolean isMailConfigured = false;
        // Defaults to true, so the page treats the server as external whenever MPM is not
        // configured.
        boolean isExternalMDMServer = true;
        String usedProfileCount = "0";
        // Defaults shown when the profile count is unavailable: 0 used out of 10.
        String maxProfileCount = "10";
        if(isMPMConfigured)
        {
            // The external MDM check runs only when MPM is configured.
            isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
            if(isExternalMDMServer)
            {
                // Profile counts are fetched only for an external MDM server; otherwise the
                // defaults stay.
                JSONObject profileCount = DeviceHandler.getProfilesCount();
                // The counts are cast to Long; a value of another numeric type would throw
                // ClassCastException here.
                usedProfileCount = profileCount.opt("PROFILES_INSTALLED")!=null ? String.valueOf((Long)profileCount.opt("PROFILES_INSTALLED")): "0";
                // A missing MAX_PROFILE_COUNT key falls back to "10", e.g. used "3" with max "10".
                maxProfileCount = profileCount.opt("MAX_PROFILE_COUNT")!=null ? String.valueOf((Long)profileCount.opt("MAX_PROFILE_COUNT")): "10";
            }
        }

        JSONObject mailSettings = MailHandler.getMailSettings();
        // An empty settings object counts as mail not configured, same as null.
        if(mailSettings != null && mailSettings.length() != 0)
        {
            isMailConfigured = true;
        }
        // Booleans are autoboxed; the counts are stored as strings for the AppDeployment view.
        request.setAttribute("IS_MPM_CONFIGURED", isMPMConfigured);
        request.setAttribute("PROFILES_INSTALLED", usedProfileCount);
        request.setAttribute("MAX_PROFILE_COUNT", maxProfileCount);
        request.setAttribute("IS_EXTERNAL_MDM", isExternalMDMServer);
        request.setAttribute("IS_MAIL_CONFIGURED", isMailConfigured);
		return actionmapping.findForward("AppDeployment");
	}

	/**
	 * Builds the user list view with the same mail-configured check used by the default view.
	 */
	public ActionForward loadUsers(ActionMapping actionMapping,ActionForm actionForm,HttpServletRequest request,HttpServletResponse response)
	{
		try {
			// Creates a session if none exists; the returned session is not kept.
			request.getSession();

			// Search parameters are derived from the request and passed on together with the
			// request itself.
			Hashtable<String,Object> searchProps = DeviceHandler.getSearchParams(request);

			JSONObject returnResult = null;

			returnResult = DeviceHandler.getAllUserDetails(searchProps,request);
            boolean isMailConfigured = false;
            JSONObject mailSettings = MailHandler.getMailSettings();
		    if(mailSettings != null && mailSettings.length() != 0)
		    {
		        isMailConfigured = true;
		    }
            request.setAttribute("IS_MPM_CONFIGURED", IOSProfileConfigHandler.isMPMConfigured());
            request.setAttribute("IS_MAIL_CONFIGURED", isMailConfigured);
            request.setAttribute("ALL_DETAILS", returnResult);
		}
		catch (Exception e) {
			// On failure, attributes set before the exception stay and later ones are absent, but
			// the "users" view is still forwarded.
			out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
		}
		return actionMapping.findForward("users");

	}

	/**
	 * Loads configured devices matching the request's search parameters.
	 */
	public ActionForward loadDevices(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response)
	{
		try {
			Hashtable<String,Object> searchProps = DeviceHandler.getSearchParams(request);

			JSONObject returnResult = null;
			returnResult = DeviceHandler.getConfiguredDevices(searchProps,request);

			request.setAttribute("DEVICE_DETAILS", returnResult);
            // The managed app configuration status is shown alongside the device list.
            request.setAttribute("MANAGED_APP_CONFIG", DeviceEnrollHandler.getManagedAppConfigStatus());
		}
		catch (Exception e) {
			out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));
		}

		return actionmapping.findForward("devices");
	}

	/**
	 * Records the selected apps as pending for the selected devices, then triggers the push and
	 * returns a localized status.
	 */
	public ActionForward pushApp(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// The bundle is chosen per request so the status text matches the caller's locale.
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try{
			JSONObject jSTATUS = new JSONObject();

				// appJson must be JSON array text; anything else throws and is caught below.
				JSONArray selectedApps = new JSONArray(request.getParameter("appJson"));
				String selectedDeviceIDS = request.getParameter("userJson");
				String type = request.getParameter("type");

				// The device IDs arrive as one comma separated string; a missing parameter throws
				// here and is only logged, leaving RESPONSE unset.
				String[] selectedUserArray = selectedDeviceIDS.split(",");

				// Pending apps must be recorded before pushApps so the push can pick them up.
				PushManager.addPendingApps(selectedApps,selectedUserArray,type); //Call Add App

				// The push works only from the device IDs and returns a status object.
				jSTATUS = DeviceHandler.pushApps(selectedUserArray);

				// The status is localized, then stored as a string.
				request.setAttribute("RESPONSE", ApplicationHandler.getI18NStatus(rb,jSTATUS).toString());
		}catch(Exception e){out.log(Level.WARNING," ",e);}

	// Forwards to "success" even after a failure.
	return actionmapping.findForward("success");

	}

	/**
	 * Pushes the selected apps through an external MDM server, addressing devices by installation
	 * ID.
	 */
	public ActionForward pushAppExternalMDM(ActionMapping actionmapping,ActionForm actionform,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try{
				JSONArray selectedApps = new JSONArray(request.getParameter("appJson"));
				String selectedDeviceIDS = request.getParameter("userJson");
				String type = request.getParameter("type");

				String[] selectedDeviceIDs = selectedDeviceIDS.split(",");
				// Device IDs are mapped to one installation ID string, which is what the push
				// manager takes.
				String installationIDs = DeviceHandler.getInstallationIDs(selectedDeviceIDs);

      	    	JSONObject status = PushManager.pushAppExternalMDM(selectedApps, installationIDs);

				request.setAttribute("RESPONSE", ApplicationHandler.getI18NStatus(rb,status).toString());
		}catch(Exception e){out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));}

		// The same "success" forward is used whether or not the push succeeded.
		return actionmapping.findForward("success");
	}

	/**
	 * No exception handling here, so a sync failure propagates to Struts.
	 */
	public ActionForward sync (ActionMapping actionMapping,ActionForm actionForm,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject jSTATUS = ApplicationHandler.syncAll();

	    request.setAttribute("RESPONSE", ApplicationHandler.getI18NStatus(rb,jSTATUS).toString());

	   	 return actionMapping.findForward("success");
	}

	/**
	 * Sends enrollment mail through the external MDM server, checking the profile limit for the
	 * whole request first.
	 */
	public ActionForward sendMailToUsersExternalMDM (ActionMapping actionMapping,ActionForm actionForm,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try{
	    	// The bundle comes from a different i18n package than the one used by the push
	    	// methods.
	    	com.calvodex.ads.fw.i18n.ADSResourceBundle rb = com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle(request);
            // The parameter arrives HTML escaped, so it is unescaped before JSON parsing.
            JSONArray userArray = new JSONArray( StringEscapeUtils.unescapeHtml(request.getParameter("userGUID")));
            // A missing DOMAIN_NAME is passed on as an empty string.
            String domainName = request.getParameter("DOMAIN_NAME")!=null ? request.getParameter("DOMAIN_NAME"):"";

            JSONObject profileCount = DeviceHandler.getProfilesCount();
            // The counts default to 0 used and 10 maximum.
            Long usedProfileCount = profileCount.get("PROFILES_INSTALLED")!=null ? (Long)profileCount.get("PROFILES_INSTALLED"):0;
            Long maxProfileCount = profileCount.get("MAX_PROFILE_COUNT")!=null ? (Long)profileCount.get("MAX_PROFILE_COUNT"):10;

            // Rejects the whole request when sending to every selected user would exceed the
            // profile limit, e.g. 8 used plus 3 users against 10 exceeds it.
            if((usedProfileCount+userArray.length())>maxProfileCount)
            {
                // Message reports the remaining slots, used count and limit.
                String maxLimitMsg = MessageFormat.format(rb.getString("ads.configuration.mdm.pushmanager_settings.send_mail_limit_exceeded2"), maxProfileCount-usedProfileCount,usedProfileCount,maxProfileCount);
                // With nothing installed yet, the simpler message citing only the limit is used.
                if(usedProfileCount==0){
                    // With 0 used, 12 users and a limit of 10, only the limit of 10 appears in the
                    // message.
                    maxLimitMsg = MessageFormat.format(rb.getString("ads.configuration.mdm.pushmanager_settings.send_mail_limit_exceeded1"), maxProfileCount);
                }

                // On this path RESPONSE holds a JSONObject, not a string.
                JSONObject responseObj = new JSONObject().put("eSTATUS", maxLimitMsg);
                request.setAttribute("RESPONSE", responseObj);
            }else
            {

            	// The selected user array is wrapped under MDM_USER_LIST, and token and mail
            	// results are added to it.
            	JSONObject mdmUserList = new JSONObject().put("MDM_USER_LIST", userArray);
            	String[] userGuids = new String[userArray.length()] ;
		 	    for(int i=0;i<userArray.length();i++){
		 	    	// Each element is converted with toString, so a numeric GUID becomes its text.
		 	    	userGuids[i] = userArray.get(i).toString();
		 	        }

				// Tokens are attached to the list before mails are sent, and each call returns the
				// updated object.
				mdmUserList = DeviceHandler.getUserTokens(userGuids,mdmUserList);
				// The object returned by the mail handler becomes the RESPONSE.
				mdmUserList = DeviceEnrollHandler.sendMailToUsersExternal(userGuids,domainName,mdmUserList,rb);
				request.setAttribute("RESPONSE", mdmUserList);
            }
		}catch(Exception e){out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));}

		return actionMapping.findForward("success");

	}

	/**
	 * Sends enrollment mail directly; unlike the external variant, there is no profile limit
	 * check.
	 */
	public ActionForward sendMailToUsers (ActionMapping actionMapping,ActionForm actionForm,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		try{
	    	com.calvodex.ads.fw.i18n.ADSResourceBundle rb = com.calvodex.ads.fw.i18n.I18N.getInstance().getBundle(request);
			JSONArray jArr = new JSONArray( StringEscapeUtils.unescapeHtml(request.getParameter("userGUID")));
			String domainName = request.getParameter("DOMAIN_NAME")!=null ? request.getParameter("DOMAIN_NAME"):"";

			String[] userGuids = new String[jArr.length()];

	 	    for(int i=0;i<jArr.length();i++){
	 	    	userGuids[i] = jArr.get(i).toString();
	 	        }

			// The handler's result is stored as a string.
			request.setAttribute("RESPONSE", DeviceEnrollHandler.sendMailToUsers(userGuids,domainName,rb).toString());
		}catch(Exception e){out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));}

		return actionMapping.findForward("success");

	}

	/**
	 * Turns managed app configuration on or off from one request parameter.
	 */
	public ActionForward enableManagedAppConfiguration(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,HttpServletResponse response) throws Exception
	{
        try{
            // Any value other than "true", ignoring case, including a missing parameter, disables
            // the setting.
            Boolean managedConfigEnableStatus = Boolean.valueOf(request.getParameter("MANAGED_APP_CONFIG"));
            DeviceEnrollHandler.enabledManagedAppConfigStatus(managedConfigEnableStatus);
            // RESPONSE is set to "success" only if the handler call returns normally; otherwise it
            // stays unset.
            request.setAttribute("RESPONSE", "success");
        }catch(Exception e){out.log(Level.WARNING,Arrays.toString(e.getStackTrace()));}

        return actionMapping.findForward("success");

    }

}
