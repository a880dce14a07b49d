/*
 * Serves the mobile-management client's requests to list users and devices, mail enrollment
 * notifications, push apps to devices and sync app status. Each handler reads request parameters,
 * checks that the domain is authorized through DeviceHandler, and hands the work to DeviceHandler,
 * DeviceEnrollHandler, PushManager or ApplicationHandler. The JSON result is written with
 * CommonUtil.setResponseJSON. Callers get the one shared instance from getInstance, and the
 * handlers keep no state between requests. On failure the exception message goes into eSTATUS; for
 * authorization failures that message is a resource key, not display text.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.client;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.DeviceEnrollHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.ApplicationHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.PushManager;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDeploymentServlet {
	/**
	 * Volatile is needed for the double-checked locking below, so that another thread never sees a
	 * reference to a partly constructed instance.
	 */
	private static volatile AppDeploymentServlet instance = null;
	private static Logger logger=Logger.getLogger("ADSLogger");
	private AppDeploymentServlet()
  {
  }

	/**
	 * return the instance of AppDeploymentServlet
	 *
	 * @return instance
	 */
	public static AppDeploymentServlet getInstance()
	{
		// The unsynchronized check avoids taking the lock once the instance exists; the second
		// check inside the lock stops two threads that both passed this test from creating two
		// instances.
		if(instance == null)
		{
			synchronized (AppDeploymentServlet.class)
			{
				if(instance == null)
				{
					instance = new AppDeploymentServlet();
				}
			}
		}
		return instance;
	}
  public void loadUsers(HttpServletRequest request,HttpServletResponse response) throws Exception{
					JSONObject responseObj=new JSONObject();
	try{
					String domainName=request.getParameter("DOMAIN_NAME");
					// The single domain is wrapped in a one-element array because the
					// authorization check takes a list. Unlike sendNotification, a missing
					// parameter is not defaulted to "".
					if(!DeviceHandler.isAuthorizedDomains(new JSONArray().put(domainName))){
												// The message is a resource key, and the catch block
												// copies it into eSTATUS.
												throw new Exception("ads.restapi.error.user_not_authorized_description");
					}
				  Hashtable<String, Object> searchProps=DeviceHandler.getSearchParams(request);
					JSONObject userDetails=DeviceHandler.getAllUserDetails(searchProps,request);

					responseObj.put("USER_DETAILS",userDetails);
			}
			catch(Exception e)
			{
					logger.log(Level.SEVERE,"Exception in loadUsers :"+e.getMessage(),e);
					// On failure USER_DETAILS is absent and eSTATUS carries the exception message
					// instead.
					responseObj.put("eSTATUS",e.getMessage());
			}



			// Runs on both success and failure, so the client always receives a JSON body.
			CommonUtil.setResponseJSON(response, responseObj.toString());

		}
		/**
		 * Same flow as loadUsers, but returns the configured devices under DEVICE_DETAILS.
		 */
		public void loadDevices(HttpServletRequest request,HttpServletResponse response) throws Exception{
						JSONObject responseObj=new JSONObject();
		try{
						String domainName=request.getParameter("DOMAIN_NAME");
						if(!DeviceHandler.isAuthorizedDomains(new JSONArray().put(domainName))){
													throw new Exception("ads.restapi.error.user_not_authorized_description");
      			 }
					 Hashtable<String, Object> searchProps=DeviceHandler.getSearchParams(request);
					 JSONObject deviceDetails=DeviceHandler.getConfiguredDevices(searchProps,request);

					 responseObj.put("DEVICE_DETAILS",deviceDetails);
			  }
			  catch(Exception e)
  		  {
						logger.log(Level.SEVERE,"Exception in loadDevices :"+e.getMessage(),e);
            responseObj.put("eSTATUS",e.getMessage());
				}



  		  CommonUtil.setResponseJSON(response, responseObj.toString());

		}
  public void sendNotification(HttpServletRequest request,HttpServletResponse response) throws Exception{
        JSONObject responseObj=new JSONObject();
        try{
          // A missing DOMAIN_NAME becomes "" before the authorization check.
          String domainName=request.getParameter("DOMAIN_NAME")!=null?request.getParameter("DOMAIN_NAME"):"";
          if(!DeviceHandler.isAuthorizedDomains(new JSONArray().put(domainName))){
                                throw new Exception("ads.restapi.error.user_not_authorized_description");
           }
           ADSResourceBundle rb=  I18N.getInstance().getBundle(request);
           // USER_GUIDS arrives as a URI-encoded JSON array; each element is turned into a string
           // for the mail handlers.
           String userGuidString=StrUtil.decodeURIComponent(request.getParameter("USER_GUIDS"));
           JSONArray userArray=new JSONArray(userGuidString);
           String[] userGuids=new String[userArray.length()];
           for(int i=0;i<userArray.length();i++){
                userGuids[i]=userArray.get(i).toString();
                 }
          // With an external MDM server, sending is capped by the installed-profile limit that
          // server reports.
          boolean isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
					if(isExternalMDMServer)
					{
						JSONObject profileCount = DeviceHandler.getExternalMDMUsageCount();
  					Long usedProfileCount = (Long) profileCount.get("PROFILES_INSTALLED");
  					Long maxProfileCount = (Long) profileCount.get("MAX_PROFILE_COUNT");
  					// Example: 8 profiles used, a maximum of 10 and 3 selected users gives 11 >
  					// 10, so the message reports 2 remaining, 8 used and 10 maximum.
  					if (usedProfileCount + userArray.length() > maxProfileCount)
  					{
  						String maxLimitMsg = MessageFormat.format(
  								rb.getString("ads.configuration.mdm.pushmanager_settings.send_mail_limit_exceeded2"), maxProfileCount - usedProfileCount,
  								usedProfileCount, maxProfileCount);
  						// When no profile is used yet, the shorter message that states only the
  						// maximum replaces the first one.
  						if (usedProfileCount == 0)
  						{
  							maxLimitMsg = MessageFormat.format(
  									rb.getString("ads.configuration.mdm.pushmanager_settings.send_mail_limit_exceeded1"), maxProfileCount);
  						}
							// The whole response is replaced and no mail is sent.
							responseObj = new JSONObject().put("eSTATUS", maxLimitMsg);
						}
						else
						{
							// Looks up tokens for the selected users, with the raw user array
							// passed under MDM_USER_LIST.
							JSONObject mdmUserList = DeviceHandler.getUserTokens(userGuids, new JSONObject().put("MDM_USER_LIST", userArray));

							responseObj = DeviceEnrollHandler.sendMailToUsersExternal(userGuids,domainName, mdmUserList, rb);
						}
					}
          else
          {
               responseObj=DeviceEnrollHandler.sendMailToUsers(userGuids,domainName, rb);
          }
			  }
			  catch(Exception e)
  		  {
						logger.log(Level.SEVERE,"Exception in sendNotification :"+e.getMessage(),e);
            responseObj.put("eSTATUS",e.getMessage());
				}
      CommonUtil.setResponseJSON(response, responseObj.toString());

		}
		/**
		 * Authorization is checked against the domains of the selected devices' users, not against
		 * a request parameter.
		 */
		public void pushApp(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject responseObj = new JSONObject();
		try
		{
			JSONArray deviceArray=new JSONArray(StrUtil.decodeURIComponent(request.getParameter("DEVICE_IDS")));
			String[] selectedDeviceIDs= new String[deviceArray.length()];
			for(int i=0 ; i< deviceArray.length();i++){
        selectedDeviceIDs[i]= deviceArray.optString(i);
      }
			if (!DeviceHandler.isAuthorizedDomains(DeviceHandler.getUserDomainNameForDevice(selectedDeviceIDs)))
			{
				throw new Exception("ads.restapi.error.user_not_authorized_description");
			}
			JSONArray selectedApps=new JSONArray(StrUtil.decodeURIComponent(request.getParameter("APP_IDS")));
			String type = request.getParameter("TASK_TYPE");
			boolean isExternalMDMServer = IOSProfileConfigHandler.isExternalMDMServerConfigured();
			// An external server receives the apps with the devices' installation IDs. Otherwise
			// the apps are first recorded as pending for the devices with the given task type, and
			// then DeviceHandler.pushApps runs for those devices.
			if(isExternalMDMServer)
			{
				String installationIDs = DeviceHandler.getInstallationIDs(selectedDeviceIDs);
				responseObj = PushManager.pushAppExternalMDM(selectedApps, installationIDs);
			}
			else
			{
				PushManager.addPendingApps(selectedApps, selectedDeviceIDs, type);
				responseObj = DeviceHandler.pushApps(selectedDeviceIDs);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception in pushApp :"+e.getMessage(),e);
			responseObj.put("eSTATUS", e.getMessage());
		}

		CommonUtil.setResponseJSON(response, responseObj.toString());

		}
		/**
		 * The response is written inside the try block, so when syncAll throws, the exception is
		 * logged and this method writes no body.
		 */
		public void syncAppStatus(HttpServletRequest request,HttpServletResponse response) throws Exception{
			JSONObject responseObj = new JSONObject();
			try {
				responseObj = ApplicationHandler.syncAll();
				CommonUtil.setResponseJSON(response, responseObj.toString());
			}
			catch(Exception e) {
				logger.log(Level.SEVERE,"Exception in syncAppStatus :",e);
			}

		}

	}
