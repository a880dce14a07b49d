package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.integration.CSVDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddOnIntegration extends DispatchAction {

	private static Logger logg=Logger.getLogger(AddOnIntegration.class.getName());
	/*************************** CSV INTEGRATION **********************************/

	public void deleteCSVDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject responseObj = new JSONObject();
		
		try {
			Boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L));
	
	        if (!isAuthorized) {
	            responseObj.put("isAuthorized", false);
	            ClientUtil.writeJSONResponse(response, responseObj);
	            return;
	        }
	        
	        String params = (String) request.getParameter("params");
	        JSONObject requestObj = new JSONObject(params);
	        JSONObject status = ADMPExternalHCMUtil.deleteCustomEndpointConfig(requestObj, rb);
	        String statusMsg = status.getString("message");

	        if (statusMsg.equalsIgnoreCase("success")) {
	        	
	        	String webhookId = String.valueOf(requestObj.get("webhookId"));
	            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSMExternalAppNamingFormat");
	            deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSMExternalAppNamingFormat", "WEBHOOK_IDS"), new String[] {webhookId}, 8));
	            
	            CommonUtil.getPersistence().delete(deleteQuery);

	            responseObj.put("status", "success");
	            responseObj.put("statusMessage", rb.getString("admp.admin.integrations.csv.csv_deleted_successful"));

	        } else {
	        	
	            responseObj.put("status", "error");
	            JSONArray usedElems = status.getJSONArray("mappingUsedInArray");
	            statusMsg = usedElems.getString(0);
	            for (int i = 1; i < usedElems.length(); i++) {
	                statusMsg += ", ";
	                statusMsg += usedElems.getString(i);
	            }
	            statusMsg = MessageFormat.format(rb.getString("admp.admin.integrations.csv.csv_cannot_be_delete"), statusMsg);
	            responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statusMsg));
	        }

        	} catch (Exception ex) {
	            responseObj.put("status", "error");
	            responseObj.put("statusMessage", rb.getString("admp.admin.integrations.csv.csv_deleted_unsuccessful"));
	            ex.printStackTrace();
        	}

	        response.setContentType("application/json");
	        PrintWriter writer = response.getWriter();
	        writer.print(responseObj.toString());
	        writer.close();
	
	}
	public void getCSVConfigurationSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		request.getSession();
		JSONObject responseObj = new JSONObject();
		Locale locale = request.getLocale();
	
		String status = "success";
		String statusMessage = "";
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		if (!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
	        responseObj.put("isAuthorized", false);
	        ClientUtil.writeJSONResponse(response, responseObj);
	        return;
	    }
		
		String params = (String) request.getParameter("params");
	    JSONObject requestObj = new JSONObject(params);
	    
	    Long appID = Long.parseLong((String) requestObj.get("appid"));
	    Long appInstanceID = requestObj.getLong("appInstanceId");
	    
	    String path = "";
	    Long webhookID = 0L;
	    
	    JSONArray csvList = CSVDataSourceUtil.getCSVList(appID);
	    
	    if (!csvList.isEmpty()) {
	    	webhookID = csvList.getJSONObject(0).getLong("value");
	    	path = csvList.getJSONObject(0).getString("label");
        }
	    
	    CSVDataSourceUtil.checkAndUpdateCSVColumns(webhookID, appInstanceID, null, rb);
	    
	    JSONArray macros = new JSONArray();
	    JSONArray tempAttribList = ADMPExternalHCMUtil.getColumnDetails(webhookID, macros);
	    HashSet<String> availableColumns = new HashSet<String>(); 
	    
	    try {
	    	availableColumns = CSVDataSourceUtil.getCSVColumnsFromFile(path, rb);
	    }  catch (FileNotFoundException fnfe) {
		    fnfe.printStackTrace();
		    status = "warning";
			statusMessage =  fnfe.getMessage();
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    	status="error";
        	statusMessage =  rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
	    }
	    
	    JSONArray attribList = new JSONArray();
	    for(Object obj : tempAttribList) {
	    	
	    	JSONObject  attrObj = (JSONObject)obj;
	    	String columnName = attrObj.getString("label");
	    	
	    	if(availableColumns.contains(columnName)) {
	    		attribList.put(attrObj);
	    	}
	    }
	    
	    JSONArray namingFormatList = ADMPExternalHCMUtil.getHCMNamingFormatDetails(appInstanceID);
	    
	    for(int i = 0; i < csvList.length(); i++) {
	    	
	    	JSONObject csvJSON = (JSONObject)csvList.get(i);
	    	String label = csvJSON.getString("label");
	    	
	    	label = "CSV " + (i+1) +" - "+ label;
	    	csvJSON.put("label",  label);
	    }
	    
	    responseObj.put("namingFormatList", namingFormatList);
	    responseObj.put("webhookID", webhookID);
	    responseObj.put("attribList", attribList);
	    responseObj.put("csvList", csvList);
	    responseObj.put("inboundWebhookMacros", ADMPExternalHCMUtil.getInboundWebhookMacros(appID, rb));
	    responseObj.put("status", status);
	    responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statusMessage));
	    
	    ClientUtil.writeJSONResponse(response, responseObj);
	}
	/**
	 * Writes a JSON object containing details of LDAP attribute mapping of CSV and unique attribute mapping to CSV attribute. 
	 */
	public void getCSVConfigAttrMapping(HttpServletRequest request, HttpServletResponse response) throws Exception {

			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			
			JSONObject responseObj = new JSONObject();
			if(!ClientAuthorizationUtil.isAuthorized(request,Long.valueOf(5361L))) {
				responseObj.put("isAuthorized", false);
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			String params = (String) request.getParameter("params");
			JSONObject requestObj = new JSONObject(params);
			
			Long appID = Long.valueOf((String) requestObj.get("appid"));
		    Long appInstanceID = requestObj.getLong("appInstanceId");
		    String action = requestObj.getString("action");
		    
		    String status = "success";
		    String statusMessage = "";
		    
			if (action.equalsIgnoreCase("edit")) {
				
				try {
					Long configId = (long) (Integer) requestObj.get("configId");
					Criteria crit = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "CONFIG_ID"), configId, 0);
					
					Row row = CommonUtil.getPersistence().get("ADSMExternalAppConfigurations", crit).getFirstRow("ADSMExternalAppConfigurations");
					
					if (row != null) {
						responseObj.put("configId", configId);
						responseObj.put("configName", (String) row.get("CONFIG_NAME"));
						responseObj.put("configDesc", (String) row.get("CONFIG_DESCRIPTION"));
						responseObj.put("automationCategory", row.get("AUTOMATION_CATEGORY").toString());
		 
						JSONArray csvList = CSVDataSourceUtil.getCSVList(appID);
						Long webhookID = ADMPExternalHCMUtil.getWebhookID((Integer) requestObj.get("configId"));
						String path = "";
					    for(int i=0 ; i<csvList.length() ; i++) {
					    	JSONObject csvJSON = (JSONObject)csvList.get(i);
					    	String label = csvJSON.getString("label");
					    	Long value = csvJSON.getLong("value");
					    	if(value.equals(webhookID)) {
					    		path = label;
					    	}
					    	label = "CSV " + (i+1) +" - "+ label;
					    	csvJSON.put("label",  label);
					    }
					    if(path.isEmpty()) {
					    	path = ADMPExternalHCMUtil.getWebhookURL(webhookID);
					    }
					    responseObj.put("webhookID", webhookID);
					    
						//Unique identifier attribute config
						String mappingAttributeName = ADMPExternalHCMUtil.getMatchingAttribute(configId);
						CSVDataSourceUtil.checkAndUpdateCSVColumns(webhookID, appInstanceID, null, rb);
						
						JSONArray macros = new JSONArray();
						JSONArray tempAttribList = ADMPExternalHCMUtil.getColumnDetails(webhookID, macros);
						HashSet<String> availableColumns = new HashSet<String>(); 
						
						try {
							availableColumns = CSVDataSourceUtil.getCSVColumnsFromFile(path, rb);
					    }  catch (FileNotFoundException fnfe) {
						    fnfe.printStackTrace();
						    status = "warning";
							statusMessage =  fnfe.getMessage();
					    } catch (Exception ex) {
					    	ex.printStackTrace();
					    	status="error";
				        	statusMessage =  rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
					    }
						JSONArray matchingAttribList = new JSONArray();
						JSONArray attribList = new JSONArray();
						
						for (Object obj : tempAttribList) {
							JSONObject attrObj = (JSONObject) obj;
							String columnName = attrObj.getString("label");
							
							if(availableColumns.contains(columnName)) {
								attribList.put(attrObj);
							}
							if (mappingAttributeName.equalsIgnoreCase(columnName) && CSVDataSourceUtil.isColumnsExistsInFile(path, columnName, rb)) {
								JSONObject matchingObj = new JSONObject();
								matchingObj.put("mappingAttrName", mappingAttributeName);
								matchingObj.put("mappingAttribId", attrObj.getLong("value"));
								matchingObj.put("webhookId", webhookID);
								matchingAttribList.put(matchingObj);
							}
						}
						responseObj.put("attribList", attribList);
						responseObj.put("matchingAttrList", matchingAttribList);
						
						//LDAP mapping config
						boolean isMappedColumnsMissing=false;
						JSONArray columnMappings = ADMPExternalHCMUtil.getColumnMappings(configId);
						
						for(int index = 0; index < columnMappings.length(); index++) {
							
							JSONObject mapObj = columnMappings.getJSONObject(index);
							String dbColumnName = mapObj.getString("customHRColumnName");
							boolean isCustom = mapObj.getBoolean("isCustom");
							
							/**
			        		 * Check for previously mapped database columns in the available columns.
			        		 * If not found, then set isMappedColumnsMissing to display the warning message
			        		 */
				        	if (!isCustom && !availableColumns.contains(dbColumnName)) {
				        		isMappedColumnsMissing=true;
				        		mapObj.put("customHRColumnName", rb.getString("admp.admin.integ.hcm_namingFormat_select"));
				        	}
						}
						responseObj.put("columnMappings", columnMappings);
						
						JSONArray namingFormatList = ADMPExternalHCMUtil.getHCMNamingFormatDetails(appInstanceID);
						responseObj.put("namingFormatList", namingFormatList);
						
						responseObj.put("csvList", csvList);
						
						if (matchingAttribList.isEmpty() && status.equalsIgnoreCase("success")) {
							status = "warning";
		                    statusMessage = MessageFormat.format(rb.getString("admp.admin.integration.csv.warning.unique_attribute_modified"), mappingAttributeName);
						}
						else if(isMappedColumnsMissing && status.equalsIgnoreCase("success")){
							status = "warning";
			                statusMessage = rb.getString("admp.admin.integration.csv.warning.ldap_mapping_modified");
						}
		                
					} else {
						status = "error";
		                statusMessage =  rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
		                logg.log(Level.INFO,"Config ID not found in database.....");
					}
					responseObj.put("status", status);
			        responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statusMessage));
					
		 			responseObj.put("inboundWebhookMacros", ADMPExternalHCMUtil.getInboundWebhookMacros(appID, rb));
					
				} catch (Exception e) {
					e.printStackTrace();
					responseObj.put("status", "error");		                
		            responseObj.put("statusMessage", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));	
				}
			} else if (action.equalsIgnoreCase("changeCSV")) {
				
				try {
					
					Long webhookID = requestObj.getLong("webhookId");
					
					String path = ADMPExternalHCMUtil.getWebhookURL(webhookID);
					CSVDataSourceUtil.checkAndUpdateCSVColumns(webhookID, appInstanceID, null, rb);
					JSONArray macros = new JSONArray();
					JSONArray tempAttribList = ADMPExternalHCMUtil.getColumnDetails(webhookID, macros);
					HashSet<String> availableColumns = new HashSet<String>();
					
					try {
						availableColumns = CSVDataSourceUtil.getCSVColumnsFromFile(path, rb);
				    }  catch (FileNotFoundException fnfe) {
				        status = "warning";
			        	statusMessage = fnfe.getMessage();
			        	fnfe.printStackTrace();
				    } catch (Exception ex) {
				    	status = "error";
			        	statusMessage = rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
			        	ex.printStackTrace();
				    }
				    
				    JSONArray attribList = new JSONArray();
					for(Object obj : tempAttribList) {
				    	JSONObject  attrObj = (JSONObject)obj;
				    	String columnName = attrObj.getString("label");
				    	
				    	if(availableColumns.contains(columnName)) {
				    		attribList.put(attrObj);
				    	}
				    }
					
					responseObj.put("attribList", attribList);
					JSONArray namingFormatList = ADMPExternalHCMUtil.getHCMNamingFormatDetails(appInstanceID);
					responseObj.put("namingFormatList", namingFormatList);
					
					responseObj.put("status", status);
			        responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statusMessage));
			        
			        responseObj.put("inboundWebhookMacros", ADMPExternalHCMUtil.getInboundWebhookMacros(appID, rb));
			        
				}
				catch(Exception e) {
					e.printStackTrace();
					responseObj.put("status", "error");
		            responseObj.put("statusMessage", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
				}
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		}
	
	public void getCSVAttributesDataType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
		
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		
		String params = (String) request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		
		Long webhookID = requestObj.getLong("webhookId");
		Long appInstanceID = requestObj.getLong("appInstanceId");
		String path = requestObj.getString("path");
		
		
		String status = "success";
		String statusMessage = "";
		
		try {
		    ArrayList<String> availableColumns = new ArrayList<String>();
			
			try {
				availableColumns = new ArrayList<String>(CSVDataSourceUtil.getCSVColumnsFromFile(path, rb));
				Collections.sort(availableColumns, String::compareToIgnoreCase);
		    }  catch (FileNotFoundException fnfe) {
		        statusMessage = fnfe.getMessage();
		        status = "warning";
		    } catch (Exception ex) {	    	
		    	ex.printStackTrace();
		    	statusMessage = ex.getMessage();
		    	status = "error";
		    }
			
		    CSVDataSourceUtil.checkAndUpdateCSVColumns(webhookID, appInstanceID, null, rb);
			
		    JSONObject columnVsDataType = ADMPExternalHCMUtil.getParamVsCustomDetails(webhookID, appInstanceID);
			
		    responseObj.put("availableColumns", availableColumns);
			responseObj.put("columnVsDataType", columnVsDataType);
			responseObj.put("status", status);
		    responseObj.put("statusMessage", ADMPEncoder.encodeHTML(statusMessage));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}
	
	public void saveCSVAttributesDataType(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(locale);
		JSONObject responseObj = new JSONObject();
		
		if(!ClientAuthorizationUtil.isAuthorized(request, Long.valueOf(5361L))) {
			responseObj.put("isAuthorized", false);
			ClientUtil.writeJSONResponse(response, responseObj);
			return;
		}
		
		String params = (String) request.getParameter("params");
		JSONObject requestObj = new JSONObject(params);
		
		Long webhookID = requestObj.getLong("webhookId");
		Long appInstanceID = requestObj.getLong("appInstanceId");
		
		try {
			if (!CSVDataSourceUtil.isWebhookAttributesConfiguredInAutomation(appInstanceID, webhookID)) {
			    JSONObject columnVsDataType = new JSONObject(requestObj.getString("columnVsDataType"));
			    CSVDataSourceUtil.updateColumnDetails(appInstanceID,webhookID, columnVsDataType);
			    CSVDataSourceUtil.checkAndUpdateCSVColumns(webhookID, appInstanceID, null, rb, Boolean.valueOf(true));
		        responseObj.put("status", "success");
		        responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.column_data_type_save_success"));
			}else {
				responseObj.put("status", "error");
		        responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.update_csv_attributes_configured_automation"));
			}	
			
		}
		catch(Exception ex){
			ex.printStackTrace();
			responseObj.put("status", "error");
	        responseObj.put("statusMessage", rb.getString("admp.admin.integration.csv.column_data_type_save_failed"));
		}
		ClientUtil.writeJSONResponse(response, responseObj);
	}
}
