package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.UltiproUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction 
{
	public void getZPeopleConfig(HttpServletRequest request,HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();   
        if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZPEOPLE_ACTION_ID))
        {
        	responseObj.put("isAuthorized", false);
        	ClientUtil.writeJSONResponse(response, responseObj); 
        	return;
        }
        
        JSONArray attribMapping = new JSONArray();
        int configId  = Integer.parseInt(request.getParameter("configId"));
              
        Criteria crit = new Criteria(Column.getColumn("ZPeopleInputConfig", "CONFIG_ID"), configId, 0);
    	Row row			= CommonUtil.getPersistence().get("ZPeopleInputConfig", crit).getFirstRow("ZPeopleInputConfig");
    	
    	if(row != null){
    		responseObj.put("configId", configId);
            responseObj.put("configName", (String)row.get("CONFIG_NAME"));
            responseObj.put("configDesc", (String)row.get("CONFIG_DESCRIPTION"));
            responseObj.put("automationCategory",row.get("AUTOMATION_CATEGORY").toString());
            
    		crit = new Criteria(Column.getColumn("ZohoIntegAttrMapping", "CONFIG_ID"), configId, 0);
    		Iterator it = CommonUtil.getPersistence().get("ZohoIntegAttrMapping", crit).getRows("ZohoIntegAttrMapping");

    		while(it.hasNext()) {
                row = (Row)it.next();
                JSONObject mapObj = new JSONObject();
                mapObj.put("zpColumnName", row.get("ZP_COLUMN"));
                mapObj.put("ldapName", row.get("GENERIC_COLUMN"));
                mapObj.put("isPrimary", row.get("IS_PRIMARY"));
                attribMapping.put(mapObj);
            }
            responseObj.put("columnMappings", attribMapping);
    	}
        ClientUtil.writeJSONResponse(response, responseObj); 
    }
	
	public void deleteZPeopleConfig(HttpServletRequest request,HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();   
		Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ZPEOPLE_ACTION_ID))
		{
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj); 
			return;
		}
		
		int configId  = Integer.parseInt(request.getParameter("configId"));
		JSONObject status = DBDataSourceUtil.deleteConfig(configId, "zPeople", false);
		String statusMsg = status.getString("message");
        if (statusMsg.equalsIgnoreCase("success")) {
            responseObj.put("status", "success");
            responseObj.put("statusMessage",rb.getString("admp.admin.db_integration.configuration_delete_success"));
        } 
        else 
        {
            responseObj.put("status", "error");
            JSONArray usedElems = status.getJSONArray("configUsedInArray");
            statusMsg=rb.getString("admp.admin.integration.congig.cant_delete_message")+" "+usedElems.getString(0);
            for (int i = 1; i < usedElems.length(); i++) {
                statusMsg = statusMsg + ", "
                        + usedElems.getString(i);
            }
            responseObj.put("statusMessage", statusMsg);
        }
		ClientUtil.writeJSONResponse(response, responseObj); 
	}
	
	public void ultiproSettings(HttpServletRequest request,HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		JSONObject responseObj = new JSONObject();   
		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ULTIPRO_ACTION_ID))
		{
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj); 
			return;
		}
		
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		String params = request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		
		if(requestObj.has("operation"))
		{
			String operation = requestObj.getString("operation");
			if(operation.equalsIgnoreCase("addCredentials"))
			{
				JSONObject credDetails = requestObj.getJSONObject("credDetails");
				
				JSONObject status = UltiproUtil.addCredentials(credDetails,rb);
				responseObj.put("status", status.get("status"));
				responseObj.put("statusMessage", status.get("message"));
			}
		}		
		JSONArray domainList = ClientAuthorizationUtil.getAuthorizedDomainJSONList(authObject, AdminConfigConstants.ULTIPRO_ACTION_ID);
		
		//Get Credentials
		Hashtable ultiproAccountDetails =  UltiproUtil.getUltiproAccountDetails();
		String maskedAPIKEY = "";
		if(!ultiproAccountDetails.isEmpty())
		{
			ultiproAccountDetails.put("PASSWORD","");	
			maskedAPIKEY = String.valueOf(ultiproAccountDetails.get("APIKEY"));
			ultiproAccountDetails.put("FULL_APIKEY", maskedAPIKEY);
			maskedAPIKEY = maskedAPIKEY.equalsIgnoreCase("null") ? "" : maskedAPIKEY.substring(0,3)+"***";
			ultiproAccountDetails.put("APIKEY", maskedAPIKEY);
		}
		responseObj.put("ultiproAccountDetails", FcJSONUtility.mapToJSONObject(ultiproAccountDetails));
	
		/*
		 * get the list from UltiproInputConfig
		 * */
		try{
			DataObject dataObj   = CommonUtil.getPersistence().get("UltiproInputConfig",(Criteria)null);
			JSONObject config    = null;
			JSONArray configs    = new JSONArray();
			if(dataObj!=null)
			{
				for(Iterator it =  dataObj.getRows("UltiproInputConfig"); it.hasNext();)
				{

					Row r  = (Row)it.next();
					config = new JSONObject();
					Integer configId = (Integer)r.get("CONFIG_ID");//select config_Id of column in table
					config.put("configId", (Integer)r.get("CONFIG_ID"));
					config.put("configName", (String)r.get("CONFIG_NAME"));
					config.put("automationCategory",r.get("AUTOMATION_CATEGORY").toString());
					JSONObject automationDetails = ADMPExternalHCMUtil.getAutomationName((Integer)r.get("CONFIG_ID"),"ultipro",rb);
					config.put("automationDetails", automationDetails);
					if (ADMPExternalDSHistoryReportUtil.getHistoryCount(configId)  > 0) {
	            		JSONObject reportObj = new JSONObject();
	            		reportObj.put("VALUE", "View history");
	            		reportObj.put("ACTION_NAME", "showAutomtionExecutionReport");
	            		config.put("reportDetail", reportObj);
	            	}
					String configDesc = ((String)r.get("CONFIG_DESCRIPTION")== null || ((String)r.get("CONFIG_DESCRIPTION")).equalsIgnoreCase("")) ? "-" : (String)r.get("CONFIG_DESCRIPTION");
					config.put("configDesc", configDesc);
					
					configs.put(config);
				}

			}
			responseObj.put("config", configs);
        }
        catch(Exception e)
        {
              e.printStackTrace();
        }
		
		boolean isAppIntegrationEnabled = ADMPAPIUtil.isAppIntegrationEnabled("ULTIPRO");
		responseObj.put("IS_ENABLED", isAppIntegrationEnabled);
		ArrayList upColumns = UltiproUtil.getDisplayColumns();
		JSONObject ldapAttrList = DBDataSourceUtil.getLdapAttrList();
		
		responseObj.put("appId", getAppIdForDefaultApplications("ULTIPRO"));
		responseObj.put("credsAvailable", false);
		responseObj.put("domainList", domainList);
		responseObj.put("opearation","");
		responseObj.put("upColumns", FcJSONUtility.listToJSONArray(upColumns));
		responseObj.put("ldapAttrList", ldapAttrList);
		ClientUtil.writeJSONResponse(response, responseObj);
	}
	public void saveUltiproConfig(HttpServletRequest request,HttpServletResponse response) throws Exception {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj    = new JSONObject();   
		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ULTIPRO_ACTION_ID))
		{
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj); 
			return;
		}

		try{
			String params   = request.getParameter("params");	
			JSONObject configDetails = new JSONObject(params);
			String configDesc = "";
			String configName = configDetails.getString("configName");
			configName.replace("_", " ");
			int configId = -1;
			
			if(configDetails.get("configId").toString()!=null && !configDetails.get("configId").toString().isEmpty()){
				configId = Integer.parseInt(configDetails.get("configId").toString());
			}
			if(configDetails.getString("configDesc")!=null){
				configDesc = configDetails.getString("configDesc");
			}
			Integer automationCategory = Integer.parseInt(configDetails.getString("automationCategory")); 
			
			Criteria c = new Criteria(Column.getColumn("UltiproInputConfig", "CONFIG_ID"), configId,0);
			DataObject dataObject = CommonUtil.getPersistence().get("UltiproInputConfig",c);
			
			if(dataObject!=null && !dataObject.isEmpty()) {
				Row row1 = dataObject.getFirstRow("UltiproInputConfig");
				if(!(((Integer)row1.get("CONFIG_ID")==configId))){
			
					responseObj.put("status","error");
					responseObj.put("statusMessage",rb.getString("admp.admin.integrations.ultipro.account_unsuccessful")); 
				}
			}
			JSONArray configList = (JSONArray)configDetails.get("configList");
			if(!containsDuplicateLDAPAtrributes(configList)) {
				Row row = new Row("UltiproInputConfig"); 			
				row.set("CONFIG_NAME",configName);
				row.set("CONFIG_DESCRIPTION",configDesc);
				row.set("AUTOMATION_CATEGORY",automationCategory);
				
				dataObject = CommonUtil.getPersistence().get("UltiproInputConfig",c);
				
				if(configId > 0) {
					Criteria cri1 = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"), configId, 0);	
					cri1 = cri1.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), "ultipro", 0));
					DataObject obj1 = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", cri1);
					
					if(!obj1.isEmpty()) {
						Row row1 = dataObject.getFirstRow("UltiproInputConfig");
						Integer autCat = (Integer)row1.get("AUTOMATION_CATEGORY");
						
						if(!(autCat.equals(automationCategory))) {
							responseObj.put("status","error");
							responseObj.put("statusMessage",rb.getString("admp.admin.integrations.customHR.mapp_used_in_aut_unable_change_autCat"));
							ClientUtil.writeJSONResponse(response, responseObj); 
							return;
						}
					}
					
					if(checkIsColumnInUse(rb, (long)configId, configList, "upColumnName", "ultipro","advancedFilter",responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj); 
						return;
					}
					
					if(checkIsColumnInUse(rb, (long)configId, configList, "ldapName", "ultipro","modifyUserAttributes",responseObj)) {
						ClientUtil.writeJSONResponse(response, responseObj); 
						return;
					}
					
					row.set("CONFIG_ID",configId);
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
					
					c = new Criteria(Column.getColumn("UltiproIntegAttrMapping", "CONFIG_ID"), configId,0);
					DataAccess.delete(c);
					
					responseObj.put("statusMessage",rb.getString("admp.admin.db_integration.configuration_update_success"));
				}
				else {
        			dataObject.addRow(row);
                    DataAccess.fillGeneratedValues(dataObject);
                    
                    CommonUtil.getPersistence().add(dataObject);         
                    
                    row = dataObject.getRow("UltiproInputConfig");
                    configId = ((Integer)row.get("CONFIG_ID")).intValue();
                    
                    responseObj.put("statusMessage",rb.getString("admp.admin.db_integration.configuration_save_success"));
                }
				
				dataObject = CommonUtil.getPersistence().constructDataObject();
				for(int i=0 ; i<configList.length() ; i++){	
					JSONObject configObj = configList.getJSONObject(i);
					row = new Row("UltiproIntegAttrMapping");
					row.set("CONFIG_ID",configId);
					row.set("UP_COLUMN",configObj.getString("upColumnName"));
					row.set("GENERIC_COLUMN",configObj.getString("ldapName"));
					row.set("IS_PRIMARY",(boolean)configObj.getBoolean("isPrimary"));
					dataObject.addRow(row);				
				}
				CommonUtil.getPersistence().add(dataObject);
				responseObj.put("status","success");		
			}
			else {
				responseObj.put("status","error");
				responseObj.put("statusMessage", rb.getString("admp.admin.db_integration.duplicate_ldap_entries"));		
			}
		}
		catch(Exception e){
			e.printStackTrace();
			responseObj.put("status","error");
			responseObj.put("statusMessage",rb.getString("admp.admin.integrations.ultipro.account_unsuccessful"));
		}
		ClientUtil.writeJSONResponse(response, responseObj); 
	}
	
	public void getUltiproConfig(HttpServletRequest request,HttpServletResponse response) throws Exception 
	{
		JSONObject responseObj = new JSONObject();   
        if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ULTIPRO_ACTION_ID))
        {
        	responseObj.put("isAuthorized", false);
        	ClientUtil.writeJSONResponse(response, responseObj); 
        	return;
        }
        
        JSONArray attribMapping = new JSONArray();
        int configId  = Integer.parseInt(request.getParameter("configId"));
              
        Criteria crit = new Criteria(Column.getColumn("UltiproInputConfig", "CONFIG_ID"), configId, 0);
    	Row row			= CommonUtil.getPersistence().get("UltiproInputConfig", crit).getFirstRow("UltiproInputConfig");
    	if(row != null){
    		responseObj.put("configId", configId);
            responseObj.put("configName", (String)row.get("CONFIG_NAME"));
            responseObj.put("configDesc", (String)row.get("CONFIG_DESCRIPTION"));
            responseObj.put("automationCategory", row.get("AUTOMATION_CATEGORY").toString());
            
    		crit = new Criteria(Column.getColumn("UltiproIntegAttrMapping", "CONFIG_ID"), configId, 0);
    		Iterator it = CommonUtil.getPersistence().get("UltiproIntegAttrMapping", crit).getRows("UltiproIntegAttrMapping");

    		while(it.hasNext()) {
                row = (Row)it.next();
                JSONObject mapObj = new JSONObject();
                mapObj.put("upColumnName", row.get("UP_COLUMN"));
                mapObj.put("ldapName", row.get("GENERIC_COLUMN"));
                mapObj.put("isPrimary", row.get("IS_PRIMARY"));
                attribMapping.put(mapObj);
            }
            responseObj.put("columnMappings", attribMapping);
    	}
        ClientUtil.writeJSONResponse(response, responseObj); 
    }
	
	public void deleteUltiproConfig(HttpServletRequest request,HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();   
		Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

		if(!ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.ULTIPRO_ACTION_ID))
		{
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj); 
			return;
		}
		
		int configId  = Integer.parseInt(request.getParameter("configId"));
		JSONObject status = DBDataSourceUtil.deleteConfig(configId, "Ultipro", false);
		String statusMsg = status.getString("message");
        if (statusMsg.equalsIgnoreCase("success")) {
            responseObj.put("status", "success");
            responseObj.put("statusMessage",rb.getString("admp.admin.db_integration.configuration_delete_success"));
        } 
        else 
        {
            responseObj.put("status", "error");
            JSONArray usedElems = status.getJSONArray("configUsedInArray");
            statusMsg=rb.getString("admp.admin.integration.congig.cant_delete_message")+" "+usedElems.getString(0);
            for (int i = 1; i < usedElems.length(); i++) {
                statusMsg = statusMsg + ", "
                        + usedElems.getString(i);
            }
            responseObj.put("statusMessage", statusMsg);
        }
		ClientUtil.writeJSONResponse(response, responseObj); 
	}
}
