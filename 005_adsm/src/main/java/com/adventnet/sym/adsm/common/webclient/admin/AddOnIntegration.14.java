package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMImpl;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction{

	/**
	 * Call to save the Workday mapping configuration - Update and save supported
	 * @param request, HttpServletRequest
	 * @param response, HttpServletResponse
	 * @throws Exception
	 */
	public void saveWorkdayConfig (HttpServletRequest request, HttpServletResponse response) throws Exception {
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WORKDAY_ACTION_ID)) {
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		try {
			String params = request.getParameter("params");
			JSONObject configDetails = new JSONObject(params);

			String configName = "";
			String configDesc = "";
			int configId = -1;

			configName = configDetails.getString("configName");
			// An empty configId keeps the default -1, which marks a new config. Any positive id
			// takes the update path further down.
			if( configDetails.get("configId").toString() != null && !configDetails.get("configId").toString().isEmpty())
				configId = Integer.parseInt(configDetails.get("configId").toString());
			if(configDetails.getString("configDesc") != null)
				configDesc = configDetails.getString("configDesc");

			// automationCategory arrives as a string and is parsed here. A non-numeric value
			// throws, and the catch below turns that into the generic mapping error.
			Integer automationCategory=Integer.parseInt(configDetails.getString("automationCategory"));

			// Verify mapping /config name not in use already
			Criteria c = new Criteria(Column.getColumn("WorkdayInputConfig", "CONFIG_NAME"), configName, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("WorkdayInputConfig", c);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row row1 = dataObject.getFirstRow("WorkdayInputConfig");
				// another config already uses the entered config name
				if (((Integer) row1.get("CONFIG_ID")).intValue() != configId) {
					responseObj.put("status", "error");
					responseObj.put("statusMessage", rb.getString("admp.admin.integrations.workday.mapping_unsuccessful"));
					ClientUtil.writeJSONResponse(response, responseObj);
					return;
				} // else - allow to save existing name for existing db config
			}

			// Only save when the configList has no duplicate LDAP attributes
			JSONArray configList = (JSONArray)configDetails.get("configList");
			// The config row and its mappings are written only when no LDAP attribute appears
			// twice in configList. A duplicate sends back the error below and leaves the database
			// unchanged.
			if(!containsDuplicateLDAPAtrributes(configList)){
				Row row = new Row("WorkdayInputConfig");
				row.set("CONFIG_NAME", configName);
				row.set("CONFIG_DESCRIPTION", configDesc);
				row.set("AUTOMATION_CATEGORY", automationCategory);

				// This lookup happens for both branches. For an update, the row found here is the
				// one changed below and the one whose current automation category is compared. For
				// a new config (configId -1), the result only serves as the container that the new
				// row is added to.
				c = new Criteria(Column.getColumn("WorkdayInputConfig", "CONFIG_ID"), configId, 0);
				dataObject = CommonUtil.getPersistence().get("WorkdayInputConfig", c);

				// only update
				if (configId > 0) {
					// if updating the automation category - verify the config isnt used currently
					Criteria cri1 = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"),
							configId, 0);
					cri1 = cri1.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"),
							"workday", 0));
					DataObject obj1 = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", cri1);
					// The automation category can only change while no schedule mapping of type
					// "workday" refers to this config. If a schedule does refer to it, the stored
					// category must equal the requested one, or the save stops before anything is
					// written.
					if(!obj1.isEmpty()){
						Row row1 = dataObject.getFirstRow("WorkdayInputConfig");
						Integer autCat = (Integer) row1.get("AUTOMATION_CATEGORY");
						if (!autCat.equals(automationCategory)) {
							responseObj.put("status", "error");
							responseObj.put("statusMessage", rb.getString("admp.admin.integrations.customHR.mapp_used_in_aut_unable_change_autCat"));
							ClientUtil.writeJSONResponse(response, responseObj);
							return;
						}
					}
					// check if Workday column name used in any other integration
					if (checkIsColumnInUse(rb, (long)configId, configList, "wdColumnName", "workday", "advancedFilter", responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}
					// check if ldapName used in any other integration
					if (checkIsColumnInUse(rb, (long)configId, configList, "ldapName", "workday", "modifyUserAttributes", responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj);
						return;
					}

					row.set("CONFIG_ID", configId);
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
					// update workday attribute mapping - delete already existing, add newly
					c = new Criteria(Column.getColumn("WorkdayIntegAttrMapping", "CONFIG_ID"), configId, 0);
					// Every existing attribute mapping for this config is deleted before the new
					// list is written below. An update therefore replaces the whole mapping set
					// rather than merging into it.
					DataAccess.delete(c);
					responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.configuration_update_success"));
				}
				else {

					dataObject.addRow(row);
					DataAccess.fillGeneratedValues(dataObject);
					CommonUtil.getPersistence().add(dataObject);
					// After the add, fillGeneratedValues has put the generated CONFIG_ID into the
					// row, so it is read back here; the attribute mappings saved below need this
					// id to link to the new config.
					row = dataObject.getRow("WorkdayInputConfig");
					configId = (Integer)row.get("CONFIG_ID");
					responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.configuration_save_success"));
				}

				// A fresh DataObject is used so that the add below only holds
				// WorkdayIntegAttrMapping rows. Reusing the config object would submit the
				// WorkdayInputConfig row a second time.
				dataObject = CommonUtil.getPersistence().constructDataObject();

				// add the Workday to LDAP attribute mappings
				for (int i=0; i< configList.length(); i++) {
					JSONObject configObj = configList.getJSONObject(i);
					row = new Row("WorkdayIntegAttrMapping");
					row.set("CONFIG_ID",configId);
					row.set("WD_COLUMN",configObj.getString("wdColumnName"));
					row.set("GENERIC_COLUMN",configObj.getString("ldapName"));
					row.set("IS_PRIMARY", Boolean.valueOf(configObj.getBoolean("isPrimary")));
					dataObject.addRow(row);
				}
				// table contents already cleared if mapping existed previously, so just add.
				CommonUtil.getPersistence().add(dataObject);
				responseObj.put("status", "success");
			}
			else{
				responseObj.put("status", "error");
				responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.duplicate_ldap_entries"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseObj.put("status", "error");
			responseObj.put("statusMessage", rb.getString("admp.admin.integrations.workday.mapping_unsuccessful"));
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void deleteWorkdayConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj=new JSONObject();
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WORKDAY_ACTION_ID)) {
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		int configId = Integer.parseInt(request.getParameter("configId"));
		// DBDataSourceUtil.deleteConfig decides whether the config may be removed. Any message
		// other than "success" is treated as "still in use", and the names in configUsedInArray
		// are listed back to the user.
		JSONObject status = DBDataSourceUtil.deleteConfig(configId, "Workday", false);
		String statusMsg=status.getString("message");
		if(statusMsg.equalsIgnoreCase("success")){
			responseObj.put("status", "success");
			responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.configuration_delete_success"));
		} else{
			responseObj.put("status", "error");
			JSONArray usedElems=status.getJSONArray("configUsedInArray");
			// The first name is appended here and the rest are joined with ", ". The array is read
			// at index 0 without a length check, so a non-success reply must carry at least one
			// entry.
			statusMsg = rb.getString("admp.admin.integration.congig.cant_delete_message")+" "+usedElems.getString(0);
			for(int i=1;i<usedElems.length();i++){
				statusMsg+=", "+usedElems.getString(i);
			}
			
			responseObj.put("statusMessage",statusMsg);
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void getWorkdayConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj=new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WORKDAY_ACTION_ID)) {
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		JSONArray attribMapping = new JSONArray();
		int configId = Integer.parseInt(request.getParameter("configId"));
		Criteria crit = new Criteria(Column.getColumn("WorkdayInputConfig", "CONFIG_ID"), configId, 0);
		// When no row matches, getFirstRow yields null and the response is returned holding no
		// config fields.
		Row row = CommonUtil.getPersistence().get("WorkdayInputConfig", crit).getFirstRow("WorkdayInputConfig");

		// The mappings are read only when the config row exists, so a reply for an unknown id
		// carries no columnMappings key.
		if(row != null) {
			responseObj.put("configId", configId);
			responseObj.put("configName", (String)row.get("CONFIG_NAME"));
			responseObj.put("configDesc", (String)row.get("CONFIG_DESCRIPTION"));
			responseObj.put("automationCategory", row.get("AUTOMATION_CATEGORY").toString());

			crit = new Criteria(Column.getColumn("WorkdayIntegAttrMapping", "CONFIG_ID"), configId, 0);
			Iterator it = CommonUtil.getPersistence().get("WorkdayIntegAttrMapping", crit).getRows("WorkdayIntegAttrMapping");
			while (it.hasNext()) {
				row = (Row) it.next();
				JSONObject mapObj=new JSONObject();
				mapObj.put("wdColumnName",row.get("WD_COLUMN"));
				mapObj.put("ldapName",row.get("GENERIC_COLUMN"));
				mapObj.put("isPrimary",row.get("IS_PRIMARY"));
				attribMapping.put(mapObj);
			}

			responseObj.put("columnMappings", attribMapping);
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void saveCustomApp(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		// Either of the two action ids is enough to save a custom app.
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WEBHOOK_ACTION_ID)){
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		responseObj = ADMPExternalHCMImpl.addApplication(requestObj);
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void getCustomAppDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WEBHOOK_ACTION_ID)){
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject requestObj = new JSONObject();
		Long appid = Long.parseLong(request.getParameter("appid"));
		JSONObject customAppDetails = ADMPExternalHCMImpl.getApplicationDetails(appid);
		customAppDetails.put("callbackURLDetails",ADMPExternalHCMImpl.getCallbackUrlObject(request));
		responseObj.put("customAppDetails",customAppDetails);
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void deleteCustomApp(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject responseObj=new JSONObject();
		// Deleting an app needs action 5361; the webhook action id alone does not grant it.
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L))){
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		Long appid = Long.parseLong(request.getParameter("appid"));
		JSONObject responsemsg = ADMPExternalHCMImpl.deleteApplication(appid, rb);
		String statusMsg=responsemsg.getString("status");
		if(statusMsg.equalsIgnoreCase("success")){
			responseObj.put("status", "success");
			responseObj.put("statusMessage", responsemsg.getString("message"));
		} 
		else if(statusMsg.equalsIgnoreCase("error")){
			responseObj.put("status", "error");
			JSONArray usedElems=responsemsg.getJSONArray("automationsUsedInArray");
			// Automation names are HTML-escaped before they are placed into the message, because
			// this string is shown as markup.
			statusMsg = rb.getString("admp.admin.integrations.customHR.app_cannot_be_delete")+" "+EscapeUtil.htmlEscape(usedElems.getString(0));
			for(int i=1;i<usedElems.length();i++){
				statusMsg+=", "+EscapeUtil.htmlEscape(usedElems.getString(i));
			}
			
			responseObj.put("statusMessage",statusMsg);
		}
		else{
			responseObj.put("status", "error");
			responseObj.put("statusMessage",responsemsg.getString("message"));
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void getCustomConfigurationSettings(HttpServletRequest request, HttpServletResponse response) throws Exception{
		HttpSession session = request.getSession();
		JSONObject responseObj = new JSONObject();
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		// This defaults to true and is switched off below for users without the
		// environment-variable action. The flag is set before the main authorization check, so it
		// appears in the unauthorized reply as well.
		responseObj.put("isEnvVarActionAuthorized", true);
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L)) && !ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WEBHOOK_ACTION_ID)) {
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ENVIRONMENTAL_VAR_ACTION_ID)){
			responseObj.put("isEnvVarActionAuthorized", false);
		}
		Long appid = Long.parseLong((String)requestObj.get("appid"));
		JSONObject webhookTemplateList=WebhookHandler.getTemplateListWithappid(appid,rb);
		// The template list is always fetched, but it is only sent when the user holds the webhook
		// action; otherwise an empty object is sent.
		if(ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.WEBHOOK_ACTION_ID)){
			responseObj.put("webhookTemplateList",webhookTemplateList);
			responseObj.put("isWebhookAuthorized", true);
		}else{
			responseObj.put("isWebhookAuthorized", false);
			responseObj.put("webhookTemplateList",new JSONObject());
		}
		JSONObject customAppDetails = ADMPExternalHCMImpl.getApplicationDetails(appid);		
		customAppDetails.put("callbackURLDetails",ADMPExternalHCMImpl.getCallbackUrlObject(request));
		responseObj.put("customAppDetails",customAppDetails);
		if(ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L))){
			responseObj.put("isCustomHRAuthorized", true);
		}
		else{
			responseObj.put("isCustomHRAuthorized", false);
		}
		Long appInstanceId = ADMPExternalHCMUtil.getInstanceId(appid);
		Hashtable customConfigDetails;
		// Whether the account details are read as saved or unsaved depends on whether this app
		// instance already has a stored configuration.
		if(ADMPExternalHCMUtil.checkSaved(appInstanceId)){
			customConfigDetails = ADMPExternalHCMUtil.getCustomHRAccountDetails(requestObj,rb,true);
		}
		else{
			customConfigDetails = ADMPExternalHCMUtil.getCustomHRAccountDetails(requestObj,rb,false);
		}
		// The configuration list, domains and LDAP attributes are skipped when the request sets
		// webhookAuthentication to true. A missing key counts as false.
		if(!(requestObj.has("webhookAuthentication")) || !(requestObj.getBoolean("webhookAuthentication"))){
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			responseObj.put("customConfigDetails",FcJSONUtility.mapToJSONObject(customConfigDetails));
			JSONArray domainList = ClientAuthorizationUtil.getAuthorizedDomainJSONList(authObject, AdminConfigConstants.SERVICEDESK_ACTION_ID);
			try{
				Criteria c = new Criteria(Column.getColumn("adsmexternalappconfigurations", "APP_INSTANCE_ID"), appInstanceId, 0);
				DataObject dataObj =CommonUtil.getPersistence().get("adsmexternalappconfigurations",c);
				JSONArray configs = new JSONArray(); 
				if(dataObj != null) {
					Iterator it = dataObj.getRows("adsmexternalappconfigurations");
					while (it.hasNext()) {
						Row r = (Row) it.next();
						JSONObject config = new JSONObject();
						// CONFIG_ID is stored as a Long but the helpers below take an Integer. The
						// value goes through its string form, so an id beyond the int range
						// throws, and the catch below ends the listing.
						Integer configId = Integer.parseInt(String.valueOf((Long)r.get("CONFIG_ID")));
						config.put("configId", (Long)r.get("CONFIG_ID"));
						config.put("configName",(String)r.get("CONFIG_NAME"));
						String configDesc = (String)r.get("CONFIG_DESCRIPTION");
						config.put("automationCategory",r.get("AUTOMATION_CATEGORY").toString());
						JSONObject automationDetails = ADMPExternalHCMUtil.getAutomationName(configId,(String)customAppDetails.get("appName"), rb);
						config.put("automationDetails",automationDetails);
						// The history link is added only when the user may manage automations and
						// at least one run has been recorded for this config.
						if(ClientAuthorizationUtil.isAuthorized(request,AutomationConstants.MGMT_AUTOMATION_ACTION_ID) && ADMPExternalDSHistoryReportUtil.getHistoryCount(configId)>0){
							JSONObject reportObj = new JSONObject();
							reportObj.put("VALUE", "View history");
							reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");
							config.put("reportDetail",reportObj);
						}
						// An empty or null description is shown as "-".
						if (configDesc == null || configDesc.equalsIgnoreCase(""))
							configDesc = "-";
						config.put("configDesc",configDesc);	
						configs.put(config);
					}
				}
				responseObj.put("config",configs);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			JSONObject ldapAttrList = DBDataSourceUtil.getLdapAttrList();
			responseObj.put("domainList",domainList);
			responseObj.put("ldapAttrList",ldapAttrList);
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void editCustomEndpointName(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L))) {
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		responseObj = ADMPExternalHCMUtil.editEndpointName(requestObj,rb);
		ClientUtil.writeJSONResponse(response, responseObj);
	}

	public void testCustomEndpointConnection(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L))) {
			responseObj.put("isAuthorized",false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		Locale locale=request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		responseObj = ADMPExternalHCMUtil.testConnection(requestObj,rb);
		ClientUtil.writeJSONResponse(response, responseObj);
	}


	
}
