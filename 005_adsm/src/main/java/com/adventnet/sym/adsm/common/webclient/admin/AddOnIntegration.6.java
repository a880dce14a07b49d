package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.AdminHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.logforward.LogForwardHandler;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the server requests for add-on and third-party integrations: reading and
 * saving their settings, checking authorization, and removing integration configurations.
 */
public class AddOnIntegration extends DispatchAction {

	/**
	 * Handles both reading and saving the ServiceNow settings. When a "save" parameter is present,
	 * the settings are stored first, so the read that follows returns what was just saved.
	 */
	public void serviceNowSettings(HttpServletRequest request, HttpServletResponse response)
	{

		// The response always carries "isAuthorized". The "status", "settings" and "IS_ENABLED"
		// keys are added only for an authorized caller.
		JSONObject responseObj = new JSONObject();
		try
		{
			Locale locale= request.getLocale();
        	AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			
			if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SERVICENOW_ACTION_ID)) {
				responseObj.put("isAuthorized", false);
			}
			else {
				responseObj.put("isAuthorized", true);
				String message = "";
				
				JSONObject addOns=new JSONObject();
				addOns.put("productName", "ServiceNow");
				
				if(request.getParameter("save")!=null)
				{
					// The client's settings replace the default object entirely. PORT, PROTOCOL
					// and isTrustedProduct are then fixed here, so any values the client sends for
					// them are overwritten before saving.
					addOns = new JSONObject(request.getParameter("settings"));
					addOns.put("PORT", "443");
					addOns.put("PROTOCOL", "https");
					addOns.put("isTrustedProduct", "false");				
					message = save(addOns, request);
					// save() reports failure by returning the text "errorOccured". Any other text
					// is passed to the client as the success message.
					if(message.equalsIgnoreCase("errorOccured")) {
						responseObj.put("status", "error");
						responseObj.put("statusMessage", rb.getString("admp.admin.servicenow.Statmsg_unable_to_fetch_value_from_sn"));
					}
					else {
						responseObj.put("status", "success");
						responseObj.put("statusMessage", message);
					}
				}
				
				// Every stored key is copied over the object being returned. After a save, this
				// means the response reflects the stored row rather than the raw request.
				Properties p = AdminHandler.getAddOnRow("ServiceNow");
				if(p!=null)
				{      
					Enumeration e = p.keys();
					while(e.hasMoreElements())
					{
						String key =(String) e.nextElement();
						try 
						{
							addOns.put(key, p.get(key));
						}catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
					responseObj.put("settings_available", true);
				}else{
					// HOST must exist in the object because the masking step below reads it with
					// get(). get() throws when the key is absent.
					addOns.put("HOST", "");
					responseObj.put("settings_available", false);
				}
				
				// masking the data, if needed
				boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
				if(isGDPRComplianceEnabled) {
					String host = (String)addOns.get("HOST");
					// An empty host gets an empty mask instead of a masked value. "PREFIX" selects
					// the masking style used for host names.
					addOns.put("HOST_MASK", host.equals("") ? "" : CommonUtil.getMaskedValue(host, "PREFIX"));
				} else {
					// HOST_MASK is always present so the client can read it without checking for
					// the key.
					addOns.put("HOST_MASK", "");
				}
				responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
				responseObj.put("settings", addOns);
				Integer appTypeId = (Integer)AutomationConstants.EXTERNAL_APPS_INTEGRATION_TYPE.get("SERVICENOW");
				boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("SERVICENOW", appTypeId);
				responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
			}
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		
		}catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
	
	/**
	 * Returns one settings entry per stored server row of the requested dbType ("oracle" or
	 * "mssql"). The password is never returned.
	 */
	public void getTpDBSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject responseObj = new JSONObject();
		try
		{
			boolean tpDBConfigured = false;
			boolean isGDPRComplianceEnabled = CommonUtil.isGDPRComplianceEnabled();
			JSONArray settingsList = new JSONArray();
			// A missing dbType makes equals() throw. The exception is caught below and no response
			// body is written.
			String dbType = request.getParameter("dbType");
			// Any dbType other than "oracle" or "mssql" is checked against action id 0.
			Long actionId = 0l;

			if(dbType.equals("oracle")) {
				actionId = AdminConfigConstants.ORACLE_DB_ACTION_ID;
			}
			else if(dbType.equals("mssql")) {
				actionId = AdminConfigConstants.SQL_SERVER_ACTION_ID;
			}
			
			if(!ClientAuthorizationUtil.isAuthorized(request, actionId)) {
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			} 

			Boolean isAuthorized = false;

			// The switch re-checks the action for the two known types. For any other type,
			// isAuthorized stays false and the request is rejected.
			switch (dbType) {

				case "oracle":
						isAuthorized = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ORACLE_DB_ACTION_ID);    
					break;
				case "mssql":
						isAuthorized = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SQL_SERVER_ACTION_ID);   
					break;
				default:
					break;
			}

			if(!isAuthorized) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			DataObject dataObject = CommonUtil.getPersistence().get("ThirdPartyDBDetails", new Criteria(new Column("ThirdPartyDBDetails", "DB_TYPE"), dbType, QueryConstants.EQUAL));
			if(!dataObject.isEmpty()) {
				tpDBConfigured = true;
				// Mask variables are declared outside the loop and reassigned per row only when
				// GDPR compliance is on. When it is off, they stay "" for every row.
				String username = "", username_mask = "";
				String databaseName = "", databaseName_mask = "";
				String serverName="", serverName_mask="", identifier="";
				Integer serverID = 0;
				Iterator it = dataObject.getRows("ThirdPartyDBDetails");
				while(it.hasNext()) {
					JSONObject settings = new JSONObject();
					Row r = (Row) it.next();
					username = (String)r.get("USER_NAME");
					databaseName = (String)r.get("INSTANCE_NAME");
					serverName = (String)r.get("SERVER_NAME");
					identifier= (String)r.get("SERVER_IDENTIFIER");
					serverID = (Integer)r.get("SERVER_ID");
					settings.put("serverID", serverID);
					settings.put("identifier",identifier);
					settings.put("dbType", dbType);
					settings.put("serverName", (String)r.get("SERVER_NAME"));
					settings.put("instanceName",(String)r.get("INSTANCE_NAME"));
					settings.put("portNumber",(String)r.get("PORT_NUMBER"));
					settings.put("authenticationType", (String)r.get("AUTHENTICATION_TYPE"));
					// A null DOMAIN_NAME is sent as "" so the client always receives a string.
					String domainName=r.get("DOMAIN_NAME")==null?"":(String)r.get("DOMAIN_NAME");
					settings.put("domainName", domainName);
					settings.put("username",(String)r.get("USER_NAME"));
					// The stored password is never sent; the client always gets "".
					settings.put("password", "");

					// Nulls become "" before masking because masking is skipped only for the empty
					// string.
					username = (username==null) ? "" : username;
					databaseName = (databaseName==null) ? "" : databaseName;
					serverName = (serverName==null) ? "" : serverName;
					// masking the data, if needed
					if(isGDPRComplianceEnabled) {
						// User and instance names use "SUFFIX" masking, while the server name uses
						// "PREFIX".
						username_mask = username.equals("") ? "" : CommonUtil.getMaskedValue(username, "SUFFIX");
						databaseName_mask = databaseName.equals("") ? "" : CommonUtil.getMaskedValue(databaseName, "SUFFIX");
						serverName_mask = serverName.equals("") ? "" : CommonUtil.getMaskedValue(serverName, "PREFIX");
					} 
					settings.put("serverName_MASK", serverName_mask);
					settings.put("instanceName_MASK", databaseName_mask);
					settings.put("username_MASK", username_mask);

					settingsList.put(settings);
				}			
			}
			boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled(dbType.toUpperCase());
			responseObj.put("IS_ENABLED", isAppIntegrationEnabled); 
			responseObj.put("appId", getAppIdForDefaultApplications(dbType));
			responseObj.put("tpDBConfigured", tpDBConfigured);
			// settingsList is added only when at least one row exists. Clients should check
			// tpDBConfigured first.
			if(tpDBConfigured)
				responseObj.put("settingsList", settingsList);

			responseObj.put("isGDPRComplianceEnabled", isGDPRComplianceEnabled);
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		
		}catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
	
	/**
	 * Dispatches on the "operation" parameter. Any value other than the three named operations
	 * falls through to listing the columns of a table.
	 */
	public void saveTpDBServerSettings(HttpServletRequest request, HttpServletResponse response)
	{

		JSONObject responseObj = new JSONObject();
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		try
		{
			String dbType = request.getParameter("dbType");
			Boolean isAuthorized = false;
			
			// Switching on a null dbType throws, and the exception is caught below. An unknown
			// type leaves isAuthorized false.
			switch (dbType) {
				case "oracle":
						isAuthorized = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.ORACLE_DB_ACTION_ID);    
					break;
				case "mssql":
						isAuthorized = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.SQL_SERVER_ACTION_ID);   
					break;
				default:
					break;
			}
			
			if(!isAuthorized) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			} 
			
			String message="";
			String operation = request.getParameter("operation");
			if(operation.equalsIgnoreCase("saveConnection")) {
				JSONObject settings = new JSONObject(request.getParameter("settings"));
				settings.put("dbType", dbType);
				responseObj = saveSQLDetails(settings, rb);
			}
			else if(operation.equalsIgnoreCase("deleteConnection")) {
				// serverID must be numeric. Otherwise parseInt throws and no response is written.
				Integer serverID = Integer.parseInt(request.getParameter("serverID"));
				responseObj = DBDataSourceUtil.deleteSQLDetails(serverID, dbType, rb);
			}
			else if(operation.equalsIgnoreCase("updateServerIdentifier")){
				
				JSONObject settings = new JSONObject(request.getParameter("settings"));
				Integer serverID = settings.getInt("serverID");
				String serverIdentifier=settings.getString("identifier");
				responseObj = DBDataSourceUtil.updateServerIdentifier(serverID, dbType,serverIdentifier, rb);
			}
			else {
				Integer serverID = Integer.parseInt(request.getParameter("serverID"));
				String databaseName = request.getParameter("databaseName");
				String inputTableName= request.getParameter("tableName");
				ArrayList columnList = DBDataSourceUtil.getColumnList(serverID, dbType,databaseName,inputTableName);
				JSONArray jsonarr = new JSONArray();
				// Each column name is used as both value and label, in the order returned.
				for(int i=0;i<columnList.size();i++){
					JSONObject jsonObj= new JSONObject();
					jsonObj.put("value", columnList.get(i));
					jsonObj.put("label", columnList.get(i));
					jsonarr.put(jsonObj);			
				}
				responseObj.put("tableColumns", jsonarr);
			}
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());
			writer.close();
		
		}catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
	/**
	 * The product name must map to an action id before anything is removed. Unlisted products get
	 * isAuthorized=false without any other work.
	 */
	public static void removeIntegration(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject responseObj = new JSONObject();
		Locale locale = request.getLocale();		
		ResourceBundleMgr.getInstance().getBundle(locale);
		boolean deleteStatus = false;
		try{
			
			String message="";
			String productName = request.getParameter("PRODUCT_NAME");
			String integrationType = request.getParameter("INTEGRATION_TYPE");	
			
			Long appActionID = 0l;
			
			switch(productName) {
				 
				case "ADSSP":
					appActionID = AdminConfigConstants.SELFSERVICE_ACTION_ID;
					break;
				case "mssql":
					appActionID = AdminConfigConstants.SQL_SERVER_ACTION_ID;
					break;
				case "oracle":
					appActionID = AdminConfigConstants.ORACLE_DB_ACTION_ID;
					break;
				case "ZPeople":
					appActionID = AdminConfigConstants.ZPEOPLE_ACTION_ID;
					break;
				case "Workday":
					appActionID = AdminConfigConstants.WORKDAY_ACTION_ID;
					break;
				case "Ultipro":
					appActionID = AdminConfigConstants.ULTIPRO_ACTION_ID;
					break;
				case "BambooHR":
					appActionID = AdminConfigConstants.BAMBOOHR_ACTION_ID;
					break;
				case "SDP":
					appActionID = AdminConfigConstants.SERVICEDESK_ACTION_ID;
					break;
				case "PAM360":
					appActionID = AdminConfigConstants.PAM360_ACTION_ID;
					break;
				case "SERVICENOW": 
					appActionID = AdminConfigConstants.SERVICENOW_ACTION_ID;
					break;
				case "SPLUNK":
					appActionID = AdminConfigConstants.SPLUNK_ACTION_ID;
					break;
				case "SYSLOG":
					appActionID = AdminConfigConstants.SYSLOG_ACTION_ID;
					break;
				case "POWERBI":
					appActionID = 5363L;
					break;
				case "RAPID7":
					appActionID = 5364L;
					break;  
				case "CalvoDex ServiceDesk Plus Cloud":
					appActionID = 5357L;
					break;
				case "Jira Service Desk":
					appActionID = 5358L;
					break;
				case "ELA":
					appActionID = AdminConfigConstants.ELA_ACTION_ID;
					break;
				case "Zendesk":
					appActionID = AdminConfigConstants.ZENDESK_ACTION_ID;
					break;   
				case "Freshservice":
					appActionID = 5359L;
					break;
				default:
					responseObj.put("isAuthorized", Boolean.FALSE);
					ClientUtil.writeJSONResponse(response, responseObj);
					return;
			}

			if(!ClientAuthorizationUtil.isAuthorized(request, appActionID)) {
				responseObj.put("isAuthorized", Boolean.FALSE);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			// An integrationType that matches no case leaves responseObj as an empty object, and
			// that empty object is what gets written.
			switch(integrationType){
				case "HRMS":
					responseObj = removeHRMSIntegrationSettings(request, productName);
					break;
				case "DB":
					responseObj = removeTpDBServerSettings(request, productName);
					break;
				case "APPLICATION":
					responseObj = removeTpApplicationSettings(productName);
					break;
				case "LOGFWD":
					responseObj = removeLogFowardingSettings(productName);
					break;
				case "ITSM":
					responseObj = ADMPAPIUtil.removeReferrerSettings(productName);
					break;
			}
			
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(responseObj.toString());					
			writer.close();
			
		}catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
	public static JSONObject removeHRMSIntegrationSettings(HttpServletRequest request, String configTYPE)
	{
		JSONObject responseObj = new JSONObject();
		 Locale locale = request.getLocale(); 
		AdventNetResourceBundle rb =  ResourceBundleMgr.getInstance().getBundle(locale);
		boolean deleteStatus = false;
		try{
			ArrayList<Integer> configIDsToDelete = new ArrayList<Integer>();
			// Table names are built from the product name. For example, "Workday" gives
			// WorkdayInputConfig, WorkdayIntegAttrMapping and WorkdayAccountDetails. ZPeople
			// tables do not follow this pattern, so the switch below overrides them.
			String configTable = configTYPE.equalsIgnoreCase("ZPeople") ? "ZPeopleInputConfig" : configTYPE+"InputConfig";
			String attrMappingTable = configTYPE+ "IntegAttrMapping";
			String accountDetailsTable = configTYPE+"AccountDetails";
			
			switch(configTYPE){
				case "ZPeople":
					configTable = "ZPeopleInputConfig";
					attrMappingTable = "zohointegattrmapping";
					accountDetailsTable = "ZohoAccountDetails";
					break;
			}
			
			// Every config row of the product is selected, so removal is all-or-nothing.
			SelectQuery query = new SelectQueryImpl(Table.getTable(configTable));
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator itr = dataObject.getRows(configTable, (Criteria) null);
			while(itr.hasNext()) {
				Row r = (Row) itr.next();
				Integer currentConfigId = (Integer) r.get("CONFIG_ID");
				configIDsToDelete.add(currentConfigId);
			}
			
			if(configIDsToDelete.size() > 0) {
				
				// This is the key used to look up automations. For example, "Workday" becomes
				// "workday", while BambooHR and ZPeople keep their mixed case.
				String dataType = configTYPE.equalsIgnoreCase("BambooHR") ? "bambooHR" : 
								  configTYPE.equalsIgnoreCase("ZPeople") ? "zPeople" : configTYPE.toLowerCase();
				Iterator it = DBDataSourceUtil.getConfigIDsUsedInAutomation(dataType, configIDsToDelete);
				
				// Nothing is deleted if any config is referenced by an automation. Instead, the
				// automation names are reported.
				if(!it.hasNext()) {
					// Attribute mappings are deleted before configs because they reference the
					// configs by CONFIG_ID.
					String[] tableNamesInOrder = new String[] {attrMappingTable, configTable};
					for(String tableName : tableNamesInOrder) {
						Criteria deleteCriteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configIDsToDelete.toArray(), QueryConstants.IN);
						DataAccess.delete(tableName, deleteCriteria);
					}
					deleteStatus = true;
				}
				else {
					JSONArray configUsedInArray = new JSONArray();
					while(it.hasNext()) {
						Row r = (Row) it.next(); 
						configUsedInArray.put(ScheduledMgmtUtil.getAutomationName((Long) r.get("SCHEDULE_ID")));
					}
					
					responseObj.put("status", "error");
					String statMessage = rb.getString("admp.admin.integration.congig.cant_delete_message")+" ";
					// Index 0 exists here because the iterator had at least one row.
					statMessage += configUsedInArray.getString(0);
					for(int i=1; i < configUsedInArray.length(); i++) {
						statMessage += ", "+configUsedInArray.getString(i);
					}
					
					deleteStatus = false;
					responseObj.put("statusMessage", statMessage);
				}		
			}
			else {
				// With no configs present, only the account details are cleared.
				deleteStatus = true;
			}
			
			if(deleteStatus) {
				// All account rows of the product are deleted, not only those tied to the removed
				// configs.
				DataAccess.delete(accountDetailsTable, (Criteria) null );	
				responseObj.put("Status", "Success");		
			}else{
				// "Status" (capital S) carries Success or Failed. The lowercase "status" key is
				// set only for the in-use error.
				responseObj.put("Status", "Failed");
			}
			
		}catch(Exception exp)
		{
			exp.printStackTrace();
			responseObj.put("Status", "Failed");
		}	
		return responseObj;
	}

	public static JSONObject removeTpApplicationSettings(String productName)
	{
		JSONObject responseObj = new JSONObject();
		boolean deleteStatus = false;
		try{

			// Short codes are mapped to the full product names used by the trusted-product and
			// jump-to settings. SDP and SERVICENOW also clear their referrer settings. Unlisted
			// names pass through unchanged.
			switch (productName) {	
				case "SDP":	
					productName = "CalvoDex ServiceDesk Plus";	
					ADMPAPIUtil.removeReferrerSettings(productName);
					break;	
				case "PAM360":	
					productName = "CalvoDex PAM360";	
					break;	
				case "SERVICENOW":	
					productName = "ServiceNow";
					ADMPAPIUtil.removeReferrerSettings(productName);
					break;	
				case "ADSSP":	
					productName = "CalvoDex ADSelfService Plus";	
					break;	
				default:	
					break;	
			}	
			
			AdminHandler.removeFromTrustedProduct(productName);
			Long productID = com.calvodex.ads.fw.util.CommonUtil.getProductId(productName);
			JumpToHandler.removeSettings(productID);

			deleteStatus = true;
			
			if(deleteStatus) {
				responseObj.put("Status", "Success");		
			}else{
				responseObj.put("Status", "Failed");
			}
			
		}catch(Exception exp)
		{
			// On an exception, no "Status" key is set in the returned object.
			exp.printStackTrace();
		}	
		return responseObj;

	}

	public static JSONObject removeLogFowardingSettings(String productName)
	{
		JSONObject responseObj = new JSONObject();
		boolean deleteStatus = false;
		try{
			// Maps each product to its log forwarder name. Unlisted names are used as given.
			switch(productName) {
				case "SPLUNK":
					productName = "splunkForward"; 
					break;
				case "SYSLOG": 
					productName = "syslogForward"; 
					break;
				case "POWERBI": 
					productName = "powerbiForward"; 
					break;
				case "RAPID7": 
					productName = "rapid7Forward"; 
					break;
				case "ELA":  
					productName = "ELAForward";  
					break;
				default:
					break;
			}
			HashMap splunkSettings = LogForwardHandler.getInstance().getLogForwarderConfig(productName);
			// The forwarder config must contain CONFIG_ID. If it is missing or not a number, an
			// exception is thrown and the result is Failed.
			deleteStatus = LogForwardHandler.getInstance().removeSyslogConfig(Long.parseLong(splunkSettings.get("CONFIG_ID").toString()));
		}catch(Exception exp)
		{
			exp.printStackTrace();
		}	
		if(deleteStatus) {
			responseObj.put("Status", "Success");		
		}else{
			responseObj.put("Status", "Failed");
		}
		return responseObj;
	}

}
