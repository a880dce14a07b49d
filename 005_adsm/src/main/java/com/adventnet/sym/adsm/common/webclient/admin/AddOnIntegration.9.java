package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.MSSQLDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.OracleDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.PreviewInputDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction {

    public void getTpDBInputConfig(HttpServletRequest request,HttpServletResponse response)
    {
        JSONObject responseObj=new JSONObject();
        try
        {
            Locale locale = request.getLocale();  
            ResourceBundleMgr.getInstance().getBundle(locale);
            ArrayList<String> dbNamesList = new ArrayList<String>();
            String dbType = request.getParameter("dbType");
            String serverIdStr=request.getParameter("serverId");
            String dbTypeVal = "oracle";
            if(dbType.equalsIgnoreCase("mssql")) {
                dbTypeVal = "mssql";
            }
            
            Boolean isAuthorized  = false;
            	switch(dbTypeVal){
            		
            		case "oracle":
            			isAuthorized = ClientAuthorizationUtil.isAuthorized(request , AdminConfigConstants.ORACLE_DB_ACTION_ID);
            		break;
            		
            		case "mssql":
            			isAuthorized = ClientAuthorizationUtil.isAuthorized(request , AdminConfigConstants.SQL_SERVER_ACTION_ID);
            		break;
            	
            	}
    	    	
    	    	if(!isAuthorized){
    	    		responseObj.put("isAuthorized" , false);
    	    		ClientUtil.writeJSONResponse(response, responseObj);
    	    		return;
    	    	}
    	    	
            Integer serverID=0;
            String tempVal=request.getParameter("configId");
            if(tempVal!=null && !tempVal.equals(""))//for edit config page
            {
                Integer configId=Integer.parseInt(request.getParameter("configId"));
                Hashtable details=DBDataSourceUtil.getDBConfigDetails(configId);
                
                JSONArray attrMapping= DBDataSourceUtil.getDBAttrMapping(configId);
                
                boolean pkFlag=false;
                for(int i=0;i<attrMapping.length();i++) {
                  JSONObject jsonObj = (JSONObject) attrMapping.get(i);
                  boolean isPrimary = (Boolean)jsonObj.get("isPrimary");
                  if(isPrimary) {
                      pkFlag=true;
                    break;
                  }
                }
                
                if(pkFlag) {
                    responseObj.put("isEmptyPKList", true);
                }else{
                    responseObj.put("isEmptyPKList", false);
                }
                
                responseObj.put("attrMappingList", attrMapping);
                responseObj.put("automationCategory",details.get("AUTOMATION_CATEGORY").toString());
                
                String databaseName = (String)details.get("DATABASE_NAME");
                if(!dbType.equalsIgnoreCase("mssql")) {
                    databaseName=(String)details.get("SID");
                }else{
                   Hashtable<String,String> dbSpecificDetails=MSSQLDataSourceUtil.getDBSpecificDetails(configId);
                   Boolean isDataEncrypted = Boolean.valueOf(dbSpecificDetails.get("IS_DATA_ENCRYPTED"));
                   if(isDataEncrypted){
                	   responseObj.put("IS_DATA_ENCRYPTED", isDataEncrypted);
                	   String keyStoreProvider = dbSpecificDetails.get("KEYSTORE_PROVIDER");
                	   responseObj.put("KEYSTORE_PROVIDER", keyStoreProvider);
                	   if(keyStoreProvider.equalsIgnoreCase("azure")){
                		   responseObj.put("AZURE_CLIENT_ID", dbSpecificDetails.get("AZURE_CLIENT_ID"));
                		   responseObj.put("AZURE_CLIENT_KEY", dbSpecificDetails.get("AZURE_CLIENT_KEY"));
                	   }
                   }
                }
                String tableName=(String)details.get("INPUT_TABLE_NAME");
                serverID=(Integer)details.get("SERVER_ID");
                ArrayList dbColumns=DBDataSourceUtil.getColumnList(serverID,dbTypeVal,databaseName,tableName);
                responseObj.put("tableColumns",FcJSONUtility.listToJSONArray(dbColumns));
                JSONObject ldapAttrList=DBDataSourceUtil.getLdapAttrList();
                responseObj.put("ldapAttrList", ldapAttrList);
                JSONArray serversList = DBDataSourceUtil.getDBServerList(dbTypeVal);
                responseObj.put("serversList", serversList);
            }else if(serverIdStr!=null && !serverIdStr.equals(""))//servers have already been retrieved
            {
                serverID=Integer.parseInt(serverIdStr);
            }else//to fetch servers list if page is loaded for the first time
            {
                JSONObject ldapAttrList=DBDataSourceUtil.getLdapAttrList();
                responseObj.put("ldapAttrList", ldapAttrList);
                JSONArray serversList = DBDataSourceUtil.getDBServerList(dbTypeVal);
                responseObj.put("serversList", serversList);
                if(serversList.length() > 0)
                {
                    serverID=serversList.getJSONObject(0).getInt("value");
                }
            }
            
            if(dbType.equalsIgnoreCase("mssql")) {
                dbNamesList=MSSQLDataSourceUtil.getAvailableDBNames(serverID);  /*get database names for specified server*/
            }else{
                dbNamesList=OracleDataSourceUtil.getAvailableDBNames(serverID);  /*get database names for specified server*/
            }
            responseObj.put("dbNamesList", FcJSONUtility.listToJSONArray(dbNamesList));
            responseObj.put("serverID", serverID);
            
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }    
    }
    public void saveTpDBInputConfig(HttpServletRequest request,HttpServletResponse response)
    {
        JSONObject responseObj=new JSONObject();
        try{

            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            String dbType = request.getParameter("dbType");
            String action=request.getParameter("action");
            Boolean isAuthorized = false;
        	switch(dbType){
                    case "oracle":
                        isAuthorized = ClientAuthorizationUtil.isAuthorized(request , AdminConfigConstants.ORACLE_DB_ACTION_ID);
                    break;
                    case "mssql":
                        isAuthorized = ClientAuthorizationUtil.isAuthorized(request , AdminConfigConstants.SQL_SERVER_ACTION_ID);
                    break;
        	}

        	if(!isAuthorized){
        		responseObj.put("isAuthorized" , false);
        		ClientUtil.writeJSONResponse(response, responseObj);
        		return;
        	}
        	
            if(action.equalsIgnoreCase("delete")) {
                String tempVal=request.getParameter("configId");
                Integer confId=Integer.parseInt(tempVal);
                JSONObject statusObj = DBDataSourceUtil.deleteConfig(confId, dbType,true);
                if(statusObj.has("message") && statusObj.getString("message").equalsIgnoreCase("success")){
                    responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.configuration_delete_success"));
                    responseObj.put("status","success");
                }else{
                    String automationListStr=null;
                    String templatesListStr=null;
                    ArrayList linkCols=new ArrayList();
                    ArrayList statusList=new ArrayList();
                    JSONObject column1=new JSONObject();
                    column1.put("COL_NAME", "moduleName");
                    column1.put("COL_WIDTH","40%");
                    JSONObject column2=new JSONObject();
                    column2.put("COL_NAME", "configurationsUsedIn");
                    column2.put("COL_WIDTH","60%");
                    linkCols.add(column1);
                    linkCols.add(column2);
                    ArrayList statusHeadings=new ArrayList();
                    statusHeadings.add(rb.getString("admp.mgmt.common.text.modules"));
                    statusHeadings.add(rb.getString("admp.mgmt.common.text.configuration_used_in"));
                    responseObj.put("status","error");
                    responseObj.put("statusMessage" , rb.getString("admp.admin.integration.congig.cant_delete_message"));
                    if(statusObj.has("configUsedInArray"))
                    {
                        JSONArray usedInAutomation=(JSONArray)statusObj.get("configUsedInArray");
                        automationListStr=usedInAutomation.getString(0);
                        for(int i=1;i<usedInAutomation.length();i++)
                        {
                            automationListStr=automationListStr+","+usedInAutomation.getString(i);
                        }
                        if(automationListStr!=null){
                            JSONObject row = new JSONObject();
                            row.put("moduleName", rb.getString("admp.common.text.automation"));
                            row.put("configurationsUsedIn", automationListStr);
                            statusList.add(row);
                        }
                    }
                    if(statusObj.has("templatesUsingConfigId"))
                    {
                        JSONArray usedInTemplates=(JSONArray)statusObj.get("templatesUsingConfigId");
                        templatesListStr=usedInTemplates.getString(0);
                        for(int i=1;i<usedInTemplates.length();i++)
                        {
                            templatesListStr=templatesListStr+","+usedInTemplates.getString(i);
                        }
                        if(templatesListStr!=null){
                            JSONObject row = new JSONObject();
                            row.put("moduleName", rb.getString("admp.mgmt.fc_layout_common.text_template"));
                            row.put("configurationsUsedIn", templatesListStr);
                            statusList.add(row);
                        }
                    }
                    
                    responseObj.put("isMoreLink",rb.getString("admp.admin.notification_history.details"));
                    responseObj.put("linkHeader",rb.getString("admp.automation.common.text_status_msg_error_remove_from_modules"));
                    responseObj.put("additionalInfoPresent",true);
                    responseObj.put("linkCols", linkCols);
                    responseObj.put("statusList", statusList);
                    responseObj.put("statusHeadings", statusHeadings);
                }
            }
            else{
                
                String configName = request.getParameter("configName");
                String configDesc=request.getParameter("configDesc");
                String serverIDStr=request.getParameter("serverId");
                Integer automationCategory=Integer.parseInt(request.getParameter("automationCategory"));
                String val=request.getParameter("configId");
                if(action.equalsIgnoreCase("create") || action.equalsIgnoreCase("edit"))
                {
                    Integer configId=0;
                    if(val!=null && !val.equals("")){
                        configId=Integer.parseInt(val);
                    }
                    if(DBDataSourceUtil.duplicateConfigName(configName, dbType, configId, action))
                    {
                        responseObj.put("status" , "error");
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.duplicate_configuration_name"));
                        response.setContentType("application/json");
                        PrintWriter writer = response.getWriter();
                        writer.print(responseObj.toString());
                        writer.close();
                        return;
                    }
                    if(action.equalsIgnoreCase("edit"))
                    {
                        Criteria cri1=new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"), configId, 0);
                        cri1=cri1.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), "DB", 0));
                        DataObject obj1 = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", cri1);
                        if(!obj1.isEmpty()) {
                            Criteria c = new Criteria(Column.getColumn("DBInputConfig", "CONFIG_ID"), configId, 0);
                            DataObject dataObject = CommonUtil.getPersistence().get("DBInputConfig", c);//NO I18N
                            Row row= dataObject.getFirstRow("DBInputConfig");
                            Integer autCat=(Integer)row.get("AUTOMATION_CATEGORY");
                            if(!autCat.equals(automationCategory))
                            {
                                responseObj.put("status" , "error");
                                responseObj.put("statusMessage" , rb.getString("admp.admin.integrations.customHR.mapp_used_in_aut_unable_change_autCat"));
                                response.setContentType("application/json");
                                PrintWriter writer = response.getWriter();
                                writer.print(responseObj.toString());
                                writer.close();
                                return;
                            }
                        }
                    }
                }
                Hashtable<String,String> details=new Hashtable<String,String>();
                if(dbType!=null && dbType.equalsIgnoreCase("mssql"))
                {
                    details.put("dbName", request.getParameter("dbName"));
                    details.put("tableName", request.getParameter("tableName"));
                    Boolean isDataEncrypted = Boolean.valueOf(request.getParameter("dataEncrypted"));
                    details.put("isDataEncrypted", request.getParameter("dataEncrypted"));
                    if(isDataEncrypted){
                    	String keyStoreProvider = request.getParameter("keyStoreProvider");
                    	details.put("keyStoreProvider", keyStoreProvider);
                    	String azureClientID = keyStoreProvider.equals("azure") ? request.getParameter("azureClientID") : "";
                        String azureClientKey = keyStoreProvider.equals("azure") ? request.getParameter("azureClientKey") : "";
                        details.put("azureClientID", azureClientID);
                        details.put("azureClientKey", azureClientKey);
                    }
                }
                else
                {
                    details.put("sid", request.getParameter("dbName"));
                    details.put("tableName", request.getParameter("tableName"));
                }
                details.put("attrMapping", request.getParameter("attrMappingListInputs"));
                details.put("serverID", serverIDStr);
                
                String validationStatus=DBDataSourceUtil.validateConnection(details, dbType);
                
                if(validationStatus.equalsIgnoreCase("success"))
                {
                    String dbDefinedPrimaryKey = request.getParameter("dbDefinedPrimaryKey");
                    if(dbDefinedPrimaryKey.equals("false"))
                    {
                        String pkStatus=DBDataSourceUtil.validateCustomerChosenPrimaryKeys(details, dbType);
                        if(!pkStatus.equalsIgnoreCase("success"))
                        {
                            responseObj.put("status" , "error");
                            if(pkStatus.equals("NULL_VALUES_Found")){
                                responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.null_values_found"));
                            }else{
                                responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.duplicate_rows_found"));
                            }
                            response.setContentType("application/json");
                            PrintWriter writer = response.getWriter();
                            writer.print(responseObj.toString());
                            writer.close();
                            return;
                        }
                    }
                    
                    JSONArray jsonArr = new JSONArray(request.getParameter("attrMappingListInputs"));
                    if(jsonArr == null || jsonArr.length()==0)
                    {
                        responseObj.put("status" , "error");
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.attr_mapping_mandatory"));
                        response.setContentType("application/json");
                        PrintWriter writer = response.getWriter();
                        writer.print(responseObj.toString());
                        writer.close();
                        return;
                    }else{
                        ArrayList tempArray = new ArrayList();
                        for(int ii=0;ii<jsonArr.length();ii++)
                        {
                            JSONObject jsonObj = (JSONObject)jsonArr.get(ii);
                            String ldapVal = (String)jsonObj.get("ldapName");
                            String dbColName = (String)jsonObj.get("dbColumnName");
                            if(tempArray.contains(ldapVal))
                            {
                                responseObj.put("status" , "error");
                                responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.duplicate_ldap_entries"));
                                ClientUtil.writeJSONResponse(response, responseObj);
                                return;
                            }
                            if(!dbColName.matches("^[a-zA-Z0-9. _ \\p{L}]+"))
                            {
                                    responseObj.put("status" , "error");
                                    responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.special_chars_not_allowed"));
                                    ClientUtil.writeJSONResponse(response, responseObj);
                                    return;
                            }
                            if(dbColName.length()>50)
                            {
                        	responseObj.put("status" , "error");
                                responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.column_name_should_not_exceed_max_length"));
                                ClientUtil.writeJSONResponse(response, responseObj);
                                return;
                            }
                            tempArray.add(ldapVal);
                        }
                        Integer configId;
                        if(val!=null && !val.equals(""))//for edit action
                        {
                            configId=Integer.parseInt(val);
                            
                            if(checkIsColumnInUse(rb, (long) configId.intValue(), jsonArr, "dbColumnName", dbType, "advancedFilter", responseObj))
                            {
                                ClientUtil.writeJSONResponse(response, responseObj);
                                return;
                            }
                            if(checkIsColumnInUse(rb, (long) configId.intValue(), jsonArr, "ldapName", dbType, "modifyUserAttributes", responseObj))
                            {
                                ClientUtil.writeJSONResponse(response, responseObj);
                                return;
                            }
                            DBDataSourceUtil.updateDBConfigData(configId, dbType, details, configName, configDesc, automationCategory);
                        }
                        else//create action
                        {
                            configId=DBDataSourceUtil.addDBConfigData(details, Integer.parseInt(serverIDStr), dbType, configName, configDesc, automationCategory);    
                        }
                        DBDataSourceUtil.updateDBAttrMapping(configId, jsonArr);
                        responseObj.put("status" , "success");
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.configuration_save_success"));
                        PreviewInputDataSourceUtil.checkAndRemovePreviewGenerationDetails(configId, dbType, jsonArr);
                    }
                }
                else
                {
                    responseObj.put("status" , "error");
                    if(validationStatus.equals("table_does_not_exists")){
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.table_doesnt_exists"));
                    }else if(validationStatus.equals("empty_primary_keys_list")){
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.empty_attr_list_select_column_to_uniquely_identify_user"));
                        responseObj.put("isEmptyPKList",true);
                    }else if(validationStatus.equals("column_does_not_exists")){
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.column_doesnt_exists"));
                    }else if(validationStatus.equals("invalid_column_name")){
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.invalid_column_name"));
                    }else{
                        responseObj.put("statusMessage" , rb.getString("admp.admin.db_integration.empty_attr_list_select_column_to_uniquely_identify_user"));
                    }
                }
            }
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
            
        }
        catch(Exception e){
            e.printStackTrace();
        }    
    }
    
}
