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

/**
 * AppDeploymentServlet is client servlet helps to carry out task related with App Deployment.
 * <p>Used to fetch Devices, Users to which the application will delivered</p>
 * <p>Used to send notification to the users</p>
 * <p>Used to deliver mobile application to devices</p>
 * <p>Used to sync the install status of mobile application and send as response</p>
 */
public class AppDeploymentServlet
{
	/**
	 * Volatile is required for the double-checked locking in getInstance to publish a fully
	 * constructed object.
	 */
	private static volatile AppDeploymentServlet instance = null;

	private static Logger logger = Logger.getLogger("ADSLogger");

	private AppDeploymentServlet() {
	}

	public static AppDeploymentServlet getInstance() {
		if (instance == null) {
			synchronized (AppDeploymentServlet.class) {
				// Checked again under the lock because another thread may have created the
				// instance while this one waited.
				if (instance == null) {
					instance = new AppDeploymentServlet();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Fetch the User details and set in the response
	 *
	 * @param request
	 * @param response
	 * @throws Exception 
     */
	public void loadUsers(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try
        {
			Hashtable<String,Object> searchProps = DeviceHandler.getSearchParams(request);
			JSONObject userDetails = DeviceHandler.getAllUserDetails(searchProps,request);
			responseObj.put("USER_DETAILS",userDetails);
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
        catch (Exception e)
        {
			// Failures are only logged and nothing is written, so the client receives an empty
			// response body.
			logger.log(Level.SEVERE, "Exception in loadUsers :", e);
        }
    }
	
	/**
	 * Fetch the Device details and set in the response
	 *
	 * @param request
	 * @param response
	 * @throws Exception 
     */
	public void loadDevices(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        try
        {
			Hashtable<String,Object> searchProps = DeviceHandler.getSearchParams(request);
			JSONObject deviceDetails = DeviceHandler.getConfiguredDevices(searchProps,request);
			responseObj.put("DEVICE_DETAILS",deviceDetails);
            CommonUtil.setResponseJSON(response, responseObj.toString());
        }
        catch (Exception e)
        {
			logger.log(Level.SEVERE, "Exception in loadDevices :", e);
        }
    }
	
	/**
	 * Send mail to the selected users; with an external mdm server, the remaining profile count is checked first
	 *
	 * @param request
	 * @param response
	 * @throws Exception 
     */
	public void sendNotification(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try 
		{			
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			String userGuidString = StrUtil.decodeURIComponent(request.getParameter("USER_GUIDS"));
			JSONArray userArray = new JSONArray(userGuidString);
			// A missing DOMAIN_NAME becomes an empty string rather than null for the mail
			// handlers.
			String domainName = (request.getParameter("DOMAIN_NAME") != null) ? request.getParameter("DOMAIN_NAME") : "";
			// USER_GUIDS must be a JSON array; each element is stringified, so numbers or objects
			// become their text form.
			String[] userGuids = new String[userArray.length()];
			for(int i=0; i<userArray.length(); i++){
				userGuids[i] = userArray.get(i).toString();
			}
			// The external server has a profile quota, so the whole batch is checked before any
			// mail is sent.
			if(IOSProfileConfigHandler.isExternalMDMServerConfigured()) {
				JSONObject profileCount = DeviceHandler.getExternalMDMUsageCount();
				// The casts assume the counts come back as Long; another numeric type throws
				// ClassCastException and is only logged.
				Long usedProfileCount = ((Long) profileCount.get("PROFILES_INSTALLED"));
				Long maxProfileCount = ((Long) profileCount.get("MAX_PROFILE_COUNT"));
				String maxLimitMsg = "";
				// Rejects the batch if it would overrun the limit, e.g. 8 used + 5 users > 10 max
				// fails, leaving 2 free.
				if((usedProfileCount + userArray.length()) > maxProfileCount) {
					maxLimitMsg = MessageFormat.format(rb.getString("ads.configuration.mdm.pushmanager_settings.send_mail_limit_exceeded2"), (maxProfileCount - usedProfileCount), usedProfileCount, maxProfileCount);
					// With no profiles used yet, the shorter message that cites only the maximum
					// replaces the one with free and used counts.
					if(usedProfileCount == 0) {
						maxLimitMsg = MessageFormat.format(rb.getString("ads.configuration.mdm.pushmanager_settings.send_mail_limit_exceeded1"), maxProfileCount);
					}
					// No mail goes to anyone when the limit would be exceeded; only the message is
					// returned.
					responseObj = new JSONObject().put("eSTATUS", maxLimitMsg);
				} else {
					JSONObject mdmUserList = DeviceHandler.getUserTokens(userGuids, new JSONObject().put("MDM_USER_LIST", userArray));
					responseObj = DeviceEnrollHandler.sendMailToUsersExternal(userGuids, domainName, mdmUserList, rb);
				}
			} else {
				responseObj = DeviceEnrollHandler.sendMailToUsers(userGuids, domainName, rb);
			}
			CommonUtil.setResponseJSON(response, responseObj.toString());
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in sendNotification :", e);
		}
	}
	
	/**
	 * Push the selected apps to the selected devices, through the external mdm server if configured
	 *
	 * @param request
	 * @param response
	 * @throws Exception 
     */
	public void pushApp(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try 
		{ 
			JSONArray selectedApps = new JSONArray(StrUtil.decodeURIComponent(request.getParameter("APP_IDS")));
			JSONArray deviceArray = new JSONArray(StrUtil.decodeURIComponent(request.getParameter("DEVICE_IDS")));
			String type = request.getParameter("TASK_TYPE");
			String[] selectedDeviceIDs = new String[deviceArray.length()];
			for(int i=0; i<deviceArray.length(); i++){
				// optString turns a missing or null entry into an empty string instead of
				// throwing.
				selectedDeviceIDs[i] = deviceArray.optString(i);
			}
			// With an external server, apps go by installation IDs; otherwise they are queued as
			// pending and then pushed.
			if(IOSProfileConfigHandler.isExternalMDMServerConfigured()) {
				String installationIDs = DeviceHandler.getInstallationIDs(selectedDeviceIDs);
				responseObj = PushManager.pushAppExternalMDM(selectedApps, installationIDs);
			} else {
				// Pending apps must be recorded before pushApps runs so the push finds them.
				PushManager.addPendingApps(selectedApps, selectedDeviceIDs, type);
				responseObj = DeviceHandler.pushApps(selectedDeviceIDs);
			}
			CommonUtil.setResponseJSON(response, responseObj.toString());
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in pushApp :", e);
		}
	}
	
	/**
	 * Sync the application status and set the result in the response
	 *
	 * @param request
	 * @param response
	 * @throws Exception 
     */
	public void syncAppStatus(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject responseObj = new JSONObject();
		try 
		{
			responseObj = ApplicationHandler.syncAll();
			CommonUtil.setResponseJSON(response, responseObj.toString());
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in syncAppStatus :", e);
		}
	}
	
}
