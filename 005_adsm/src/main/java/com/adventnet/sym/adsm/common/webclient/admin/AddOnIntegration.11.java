package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ZPeopleUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains add on integration related functionalities. 
 */
public class AddOnIntegration extends DispatchAction {

	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

	/**
	 *  Saves Eventlog Analyzer integration custom settings & returns the same back for updation in UI
	 * 
	 * @param request contains corresponding tag values gathered from eventlog analyzer integration UI 
	 * @param response contains server-returned-details extracted from <code>request</code>
	 *  
	 * @throws Exception if reading the request or writing the response fails
	 */
	public void elaSettings(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The authorization check runs first so an unauthorized caller gets only {"isAuthorized":
		// false} and no settings are read or changed.
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ELA_ACTION_ID)) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		responseObj.put("isAuthorized", true);
		
		JSONObject requestObj = new JSONObject(request.getParameter("params"));
		Long elaProdId = com.calvodex.ads.fw.util.CommonUtil.getProductIdByTagName("ELA");

      
		Boolean isLogForward = false;
		Boolean isTrustedProduct = false;
      
		final HashMap forwarderSettings = LogForwardHandler.getInstance().getLogForwarderConfig("ELAForward");
		JSONObject settings = new JSONObject();
      
		// Without "operation" the request is a load: settings are filled from the stored
		// "ELAForward" forwarder config, or left empty when none exists.
		if(requestObj.has("operation"))
		{
	  
			final String operation = requestObj.getString("operation");
	  	if (operation.equals("save")) {
				settings = requestObj.getJSONObject("settings");
				JSONObject syslogParams;
				isLogForward = settings.optBoolean("logForward");
				isTrustedProduct = settings.optBoolean("isTrustedProduct");
  			syslogParams = settings.getJSONObject("PARAMS");
  			String status = "success";
  			String statusMessage = "admp.admin.integration.ela.successful";
  			// The password is URL-encoded before any use here, so testConnection and the stored
  			// forwarder settings both receive the encoded form.
  			String encodedPassword = URLEncoder.encode(settings.optString("PASSWORD"), "UTF-8");
  			settings.put("PASSWORD", encodedPassword);
  			try
  			{
  				settings.put("PRODUCT_ID", elaProdId);
  				//If the product being integrated/upadated then testConnection should be called
  				if (isLogForward && settings.optBoolean("islogForwardUpdated", false)) {
					// When testConnection returns false, nothing is registered and status stays
					// "success" with the ELA success message.
					if (JumpToHandler.testConnection(settings, true)) {
  						boolean isManualPort = syslogParams.optBoolean("manualPort");
						Properties requestParams = new Properties();

  						// With a manual port the chosen port and protocol are sent for validation;
  						// otherwise the remote product is asked to pick a syslog port.
  						if(isManualPort)
						{
  							requestParams.put("PORT", settings.getInt("SYSLOG_PORT"));
  							requestParams.put("protocol", syslogParams.get("protocol"));
  							requestParams.put("VALIDATE_PORT", true);
  						} else {
  							requestParams.put("GET_SYSLOG_PORT", true);
  						}
							JSONObject apiDetails = RestAPIUtil.getAPIDetails(elaProdId, "ADD_EXTERNAL_ME_APPLICATION");
						requestParams.put("DEVICE_NAME", InetAddress.getLocalHost().getHostName());
						requestParams.put("APP_NAME", "ADMP");

						settings.put("API_URL", apiDetails.getString("API_URL"));
						StringBuilder url = com.calvodex.ads.fw.util.CommonUtil.constructURL(settings);
						url.append("?");
						url.append(apiDetails.getString("MTCALL_NAME"));
  					url.append("=");
						url.append(apiDetails.getString("MTCALL_VALUE"));

						RestAPI restAPI = new RestAPI();
						restAPI.execute(RestAPIUtil.getAPIId(elaProdId, "ADD_EXTERNAL_ME_APPLICATION"), url,
								requestParams);
  						JSONObject responseJSON = restAPI.getResponseJSON();
  						String statusCode = responseJSON.optString("STATUS_CODE");
  						// Only STATUS_CODE "0" counts as success; any other code puts the remote
  						// STATUS_MSG into statusMessage, which is later looked up as a resource
  						// key.
  						if(statusCode.equals("0"))
						{
  							// In auto-port mode the port and protocol returned by the remote
  							// product replace what the UI sent, so the saved forwarder targets the
  							// assigned port.
  							if (!isManualPort) { /*resetting syslog port for auto port generation */
  								settings.put("SYSLOG_PORT", responseJSON.getJSONObject("response").get("PORT"));
  								syslogParams.put("protocol", responseJSON.getJSONObject("response").get("protocol"));
  							}
	
  							/*remote product port*/
							syslogParams.put("PRODUCT_PORT", settings.getString("PORT"));
  							/*remote product Protocol */
							syslogParams.put("PRODUCT_PROTOCOL", settings.getString("PROTOCOL"));
  							// Credentials are stored only for a remote host; on the same host
  							// authentication is marked off and no username is kept.
  							if (com.calvodex.ads.fw.util.CommonUtil.isSameHost(settings.getString("HOST"))) {
  								syslogParams.put("IS_AUTH_ENABLED", false);
  							} else {
  								syslogParams.put("IS_AUTH_ENABLED", true);
								syslogParams.put("USERNAME", settings.optString("USERNAME"));
  							}
  							settings.put("PARAMS", syslogParams);
  							CommonUtil.addMESIEMForwarderSettings(settings, "ELAForward");
  						}
						else
						{
  							status = "error";
  							statusMessage = responseJSON.getString("STATUS_MSG");
  						}
  					}
				}
  				else
				{
						// This key ends in "success_" and gets "enabled" or "disabled" appended,
						// so the result must name an existing resource key. If neither flag
						// changed, the bare key is used.
						statusMessage = "admp.admin.custom_settgs.common.statmsg.success_";
						boolean isTrustedProductModified = AdminHandler.isTrustedProduct("CalvoDex EventLog Analyzer") != isTrustedProduct;
						/* populate the message based on the check which are modified */
						boolean isLogForwardModified = forwarderSettings != null ? Boolean.parseBoolean(forwarderSettings.get("IS_ENABLED").toString()) != isLogForward : false;
	
						// When both flags changed, one combined message is used instead of
						// appending two suffixes.
						if (isLogForwardModified && isTrustedProductModified) {
							statusMessage = "admp.admin.gen_settgs.connection.statmsg.successfully_updated";
						} else {
							if (isTrustedProductModified) {
								/* Trusted service is modified */
								if (isTrustedProduct) {
									statusMessage += "enabled";
								} else {
									statusMessage += "disabled";
								}
							}
	
							if (isLogForwardModified) {
								if (isLogForward) {
									statusMessage += "enabled";
								} else {
									statusMessage += "disabled";
								}
							}
						}
				}
					// This runs on both paths, so the profile's enabled state always follows the
					// "logForward" flag from the request, even when the connection test failed.
					LogForwardHandler.getInstance().enableDisableProfiles(new String[] { "ELAForward" }, isLogForward);
				
					// The limited-feature check can override the request, so trusted status is
					// removed even when isTrustedProduct is true.
					if (isTrustedProduct && !CommonUtil.isADMPLimitedFeatureupdated()) {
						AdminHandler.addToTrustedProduct("CalvoDex EventLog Analyzer");
					} else {
						AdminHandler.removeFromTrustedProduct("CalvoDex EventLog Analyzer");
					}
  			}
  			catch (Exception e)
				{
					status = "error";
  				sIMFLogger.log(Level.INFO, "Unable to Integrate Eventlog Analyzer", e);
  				try
				{
					// The exception message is parsed as JSON to read STATUS_MESSAGE and
					// ERROR_CODE. If it is not JSON, the generic "failed" key is used.
					JSONObject errorObj = new JSONObject(e.getMessage());
	
					/*assigning status message */
					statusMessage = errorObj.optString("STATUS_MESSAGE");
	
					if(errorObj.optString("ERROR_CODE").equals("00000001"))
				{
					statusMessage = "admp.admin.integration.ela.connection_failed";
				}
				/*included auth credentials*/
				if(errorObj.optString("ERROR_CODE").equals("00007"))
				{
					// Error code "00007" tells the UI to show credential fields on the returned
					// settings.
					settings.put("IS_AUTH_ENABLED", true);
				}
  				}
  				catch(Exception ex){
					statusMessage = "admp.admin.integration.ela.failed";
  				}
  			}

  			responseObj.put("status", status);
  			// statusMessage is always a resource key at this point, including keys that came from
  			// the remote STATUS_MSG or the error JSON.
  			responseObj.put("statusMessage", ResourceBundleMgr.getInstance().getBundle(request).getString(statusMessage));
  			// Internal fields added for the API call are stripped before the settings are echoed
  			// back to the UI.
  			settings.remove("PRODUCT_ID");
  			settings.remove("API_URL");
			settings.remove("version");
  			// Only protocol, manualPort and CATEGORIES from PARAMS are returned, so PRODUCT_PORT,
  			// auth and username details inside PARAMS are not echoed.
  			JSONObject params = new JSONObject();
  			params.put("protocol", syslogParams.get("protocol"));
  			params.put("manualPort", syslogParams.optBoolean("manualPort"));
			if (syslogParams.has("CATEGORIES")) {
				params.put("CATEGORIES", syslogParams.getJSONObject("CATEGORIES"));
			}
  			settings.put("PARAMS", params);
			// On error the settings are returned as submitted, without the integration, trusted
			// and limited-edition flags added below.
			if (status.equals("error")) {
				responseObj.put("settings", settings);
  				ClientUtil.writeJSONResponse(response, responseObj);
  				return;
  			}
      }
		}
		else
		{
			if (forwarderSettings != null) {
				settings.put("HOST", forwarderSettings.get("HOST").toString());
				settings.put("PORT", forwarderSettings.get("PRODUCT_PORT").toString());
				settings.put("PROTOCOL", forwarderSettings.get("PRODUCT_PROTOCOL").toString());
				settings.put("IS_AUTH_ENABLED", Boolean.parseBoolean(forwarderSettings.get("IS_AUTH_ENABLED").toString()));
				// USERNAME is optional in the stored config and defaults to an empty string. The
				// other keys read here are expected to be present.
				settings.put("USERNAME", forwarderSettings.getOrDefault("USERNAME","").toString());
				settings.put("PARAMS", new JSONObject().put("protocol", forwarderSettings.get("protocol").toString())
											.put("CATEGORIES", new JSONObject(forwarderSettings.get("CATEGORIES").toString()))
											.put("manualPort", Boolean.parseBoolean(forwarderSettings.get("manualPort").toString())));
				settings.put("SYSLOG_PORT", forwarderSettings.get("PORT"));
				isLogForward = Boolean.parseBoolean(forwarderSettings.get("IS_ENABLED").toString());
			}
		}
		
		// IS_INTEGRATED and IS_ENABLED both carry the same integration state.
		settings.put("IS_INTEGRATED", ADMPAPIUtil.isAppIntegrationEnabled("CalvoDex EventLog Analyzer"));
		settings.put("IS_ENABLED", ADMPAPIUtil.isAppIntegrationEnabled("CalvoDex EventLog Analyzer"));

		settings.put("isTrustedProduct", AdminHandler.isTrustedProduct("CalvoDex EventLog Analyzer"));
		// On a load, logForward reflects the stored IS_ENABLED value; on a save, it reflects the
		// submitted value.
		settings.put("logForward", isLogForward);
      settings.put("isLimitedEdition", CommonUtil.isADMPLimitedFeatureupdated());
		responseObj.put("settings", settings);
		ClientUtil.writeJSONResponse(response, responseObj);
	}
	
	
	/**
	 * Collects Zoho People settings and configurations into a JSON object named responseObj,
	 * which is then written as the JSON response. On request it also checks the
	 * network connection to Zoho.
	 *
	 * @param request contains corresponding tag values gathered from front end
	 * @param response contains function response return as a JSON object to be forwarded
	 * 
	 * @throws Exception if reading the request or writing the response fails
	 */
	public void zPeopleSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		request.getSession();
        JSONObject responseObj = new JSONObject();
        if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZPEOPLE_ACTION_ID)){
        	responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
        }
        responseObj.put("isAuthorized", true);
        
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		
		/* on a checkNetworkConnection request, opens a connection to the Zoho accounts site and reports
		success when response code 200 is received */
		if (requestObj.has("operation")) {
			String operation = requestObj.getString("operation");
			// A failed or non-200 check is logged, but the rest of the response is still built and
			// returned.
			if(operation.equalsIgnoreCase("checkNetworkConnection")) {
				try {
				    
					String siteURL = "https://accounts.zoho.com/";
					String surlStr=siteURL;
					URL surl = new URL(surlStr);
					// The request uses HttpURLConnection's default timeouts, so an unreachable
					// host can hold the request until the platform gives up.
					HttpURLConnection connection = (HttpURLConnection) surl.openConnection();
					int responseCode = connection.getResponseCode();
					if(responseCode == 200) {
						responseObj.put("status", "success");
						responseObj.put("statusMessage", "Success");
					}
					else
					{
						sIMFLogger.log(Level.SEVERE, "Opening connection process for Zoho People was unsuccessful. "
													 	+ "responseCode received: " + responseCode);
						responseObj.put("status","error");
						responseObj.put("statusMessage",rb.getString("admp.admin.integrations.zpeople.unable_connect_zoho_site"));
						
					}
				} 
				catch (Exception e) {
					sIMFLogger.log(Level.SEVERE, "Exception occured while opening connection to test "
												 	+ "Zoho people server details. Error message: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	
		/* fetches Zoho account details as a Hashtable, converted to a JSONObject added to the responseObj */
	    Hashtable zohoAccountDetails = ZPeopleUtil.getZohoAccountDetails();
	    responseObj.put("zohoAccountDetails", FcJSONUtility.mapToJSONObject(zohoAccountDetails));
	    
	    /* loads existing Zoho People configurations from ZPeopleInputConfig and adds one JSON object per
		configuration to the "config" list */
		try {
	    	// A null criteria fetches every configuration row.
	    	DataObject dataObj = CommonUtil.getPersistence().get("ZPeopleInputConfig", (Criteria) null);
	    	JSONArray configs = new JSONArray();
	    	if (dataObj != null) {
	    		Iterator it = dataObj.getRows("ZPeopleInputConfig");
	    		Row r;
	    		while (it.hasNext()) {
	    			r = (Row) it.next();
	    			JSONObject config = new JSONObject();
					Integer configId = (Integer) r.get("CONFIG_ID");
	    			config.put("configId", (Integer) r.get("CONFIG_ID"));
	    			config.put("configName", (String) r.get("CONFIG_NAME"));
	    			config.put("automationCategory", r.get("AUTOMATION_CATEGORY").toString());
	    			JSONObject automationDetails = ADMPExternalHCMUtil.getAutomationName((Integer) r.get("CONFIG_ID"),"zpeople", rb);
	    			config.put("automationDetails",automationDetails);
					/* Adding the below history count of the HCM module for zpeople */
					if (ADMPExternalDSHistoryReportUtil.getHistoryCount(configId) > 0) {
						JSONObject reportObj = new JSONObject();
						reportObj.put("VALUE", "View history");
						reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");
						config.put("reportDetail", reportObj);
					}
					String configDesc = (String) r.get("CONFIG_DESCRIPTION");
					// An empty or null description is shown as "-".
					if (configDesc == null || configDesc.equalsIgnoreCase("")){
    					configDesc = "-";
	    			}
	    			config.put("configDesc", configDesc);
	    			configs.put(config);
	    		}
	    	}
			responseObj.put("config",configs);
		} catch (Exception e) {
			e.printStackTrace();
		}	    
	    
	    /* adds the Zoho People application ID and its integration state */   
        boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("ZPEOPLE");
        responseObj.put("appId", getAppIdForDefaultApplications("ZPEOPLE"));
        responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
        
        ArrayList zpColumns = ZPeopleUtil.getDisplayColumns();
        JSONObject ldapAttrList = DBDataSourceUtil.getLdapAttrList();
        
        responseObj.put("zpColumns", FcJSONUtility.listToJSONArray(zpColumns));
        responseObj.put("ldapAttrList", ldapAttrList);
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	/**
	 * Saves Zoho People configuration details and returns the success/failure message as response.
	 * 
	 * @param request  contains tag details to be saved which is retrieved from front end.
	 * @param response contains function response return as a JSON object to be forwarded
	 * 
	 * @throws Exception if writing the response fails
	 */
	public void saveZPeopleConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The bundle is chosen from the request locale here, while the other handlers resolve it
		// from the request directly.
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
        if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZPEOPLE_ACTION_ID)){
        	responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
        }
		try {
			String params = request.getParameter("params");
			JSONObject configDetails = new JSONObject(params);
			
			String configDesc = "";
			String configName = configDetails.getString("configName");
			// automationCategory arrives as a string and must parse as an integer, or the save
			// falls to the generic error.
			Integer automationCategory = Integer.parseInt(configDetails.getString("automationCategory"));
			// Underscores in the name are stored as spaces.
			configName = configName.replace("_", " ");
			
			// An empty configId means a new configuration; -1 matches no row and takes the add
			// branch below.
			int configId = -1;
			if (configDetails.get("configId").toString() != null && !configDetails.get("configId").toString().isEmpty()) {
				configId = Integer.parseInt(configDetails.get("configId").toString());
			}
			
			if (configDetails.getString("configDesc") != null) {
				configDesc = configDetails.getString("configDesc");
			}
			
			Criteria c = new Criteria(Column.getColumn("ZPeopleInputConfig", "CONFIG_ID"), configId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("ZPeopleInputConfig", c);
			Row row;
            // The status set here can be overwritten by later steps in this method, so it only
            // stands if nothing later replaces it.
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row1 = dataObject.getFirstRow("ZPeopleInputConfig");
                if (((Integer) row1.get("CONFIG_ID")) != configId) {
                	responseObj.put("status", "error");
					responseObj.put("statusMessage", rb.getString("admp.admin.integrations.zpeople.account_unsuccessful"));
                   }
            }
            
            JSONArray configList = (JSONArray) configDetails.get("configList");		
			
			// A mapping list that repeats an LDAP attribute is rejected before anything is
			// written.
			if (!this.containsDuplicateLDAPAtrributes(configList)) {
				
				row = new Row("ZPeopleInputConfig");
                row.set("CONFIG_NAME", configName);
                row.set("CONFIG_DESCRIPTION", configDesc);
				row.set("AUTOMATION_CATEGORY", automationCategory);
				// The same criteria is fetched again so an update works on the current row.
				dataObject = CommonUtil.getPersistence().get("ZPeopleInputConfig", c);
				
				/* If the integration is already present the connection details will be updated */
				
				if (configId > 0) {
				/* Restricting exsisting automation category for already mapped accounts */
				Criteria cri1 = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"), configId,
						0);
				cri1 = cri1.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), "zPeople",
						0));
				DataObject obj1 = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", cri1);
				// Once the configuration is used by a scheduled zPeople automation, its automation
				// category cannot change.
				if (!obj1.isEmpty()) {
					Row row1 = dataObject.getFirstRow("ZPeopleInputConfig");
					Integer autCat = (Integer) row1.get("AUTOMATION_CATEGORY");
					if (!autCat.equals(automationCategory)) {
						responseObj.put("status", "error");
						responseObj.put("statusMessage",rb.getString("admp.admin.integrations.customHR.mapp_used_in_aut_unable_change_autCat")); 
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}
				}
					// A column still used by an advanced filter or by attribute modification
					// blocks the save, and the helper fills responseObj with the reason.
					if (checkIsColumnInUse(rb, (long) configId, configList, "zpColumnName", "zPeople", "advancedFilter", responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}
					if (checkIsColumnInUse(rb, (long) configId, configList, "ldapName", "zPeople", "modifyUserAttributes", responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}
					row.set("CONFIG_ID", configId);
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);

					// Existing attribute mappings are deleted and fully rewritten below, so the
					// submitted configList replaces them entirely.
					c = new Criteria(Column.getColumn("ZohoIntegAttrMapping", "CONFIG_ID"), configId, 0);
                    DataAccess.delete(c);

					responseObj.put("statusMessage",
							rb.getString("admp.admin.db_integration.configuration_update_success"));
				} else {
					dataObject.addRow(row);
					// Generated values are filled before the add so the new CONFIG_ID can be read
					// back for the mapping rows.
					DataAccess.fillGeneratedValues(dataObject);
					CommonUtil.getPersistence().add(dataObject);
					row = dataObject.getRow("ZPeopleInputConfig");
					configId = (Integer) row.get("CONFIG_ID");
					responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.configuration_save_success"));
				}

				dataObject = CommonUtil.getPersistence().constructDataObject();
				// Each entry needs zpColumnName, ldapName and isPrimary. A missing key throws, and
				// the generic failure is reported, but the configuration row already saved is
				// kept.
				for (int i = 0; i < configList.length(); i++) {
					JSONObject configObj = configList.getJSONObject(i);
					row = new Row("ZohoIntegAttrMapping");
					row.set("CONFIG_ID", configId);
					row.set("ZP_COLUMN", configObj.getString("zpColumnName"));
					row.set("GENERIC_COLUMN", configObj.getString("ldapName"));
                    row.set("IS_PRIMARY", Boolean.valueOf(configObj.getBoolean("isPrimary")));
					dataObject.addRow(row);
				}
				CommonUtil.getPersistence().add(dataObject);
				responseObj.put("status", "success");
			} else {
				responseObj.put("status", "error");
				responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.duplicate_ldap_entries"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseObj.put("status", "error");
			responseObj.put("statusMessage", rb.getString("admp.admin.integrations.zpeople.account_unsuccessful"));
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}
}
