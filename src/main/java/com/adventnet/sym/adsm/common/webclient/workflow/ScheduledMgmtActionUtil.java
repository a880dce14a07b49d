/*
 * Stores scheduled management automations and their request-action inputs, from either Struts form
 * beans (the DynaValidatorForm overloads) or a JSON "params" request parameter. Each entry point
 * fills one DataObject with the automation row, its request-action row, an optional policy
 * mapping, action-input rows, OU-scope, notification-template and report-filter rows, then
 * persists it with one add or update. The request-action row must be added before the matching
 * updateActionInputDetails overload runs, because the input rows link to its
 * AUTO_REQACTION_DETAILS_ID. For external data sources a TPIntegrationScheduleMapping row is kept
 * per schedule, and loading the source's current records may be started.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSCache;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcTemplateAuthorization;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.common.server.workflow.AddUserRequestHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.automation.AutomationClientUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.integration.BambooHRInputDataSource;
import com.adventnet.sym.adsm.common.webclient.integration.CSVInputDataSource;
import com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.DBInputDataSource;
import com.adventnet.sym.adsm.common.webclient.integration.PreviewInputDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.UltiproInputDataSource;
import com.adventnet.sym.adsm.common.webclient.integration.WorkdayInputDataSource;
import com.adventnet.sym.adsm.common.webclient.integration.ZPeopleInputDataSource;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyPhotoListener;
import com.adventnet.sym.adsm.common.webclient.util.SchedulerInputsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no per-call state; the two loggers below are its only
 * fields.
 */
public class ScheduledMgmtActionUtil {
	
	/**
	 * Workflow logger, used only by the form-bean input path for informational messages about
	 * chosen inputs and Run Now handling.
	 */
	private static Logger out = Logger.getLogger("WFLogger");
	/**
	 * Logger that receives the SEVERE entry written before the JSON-path methods rethrow an
	 * exception.
	 */
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	
	/**
	 * Creates a new automation from a Struts form. robo_id is the schedule id: it goes into
	 * ADSMAutomation.SCHEDULE_ID and keys the OU, exclude-OU, exclude-child and report-filter
	 * rows. timeValues must hold "timeSummary". Nothing is persisted until the single add at the
	 * end, so any exception on the way leaves no row of this DataObject in the database; each
	 * failure is printed and rethrown to the caller.
	 */
	public static void addAutomation(DynaValidatorForm bean,Long robo_id,HttpServletRequest request,Long loginId,HashMap timeValues)throws Exception{

		HttpSession session = request.getSession();
		String domainName = (String)bean.get("domains");
    	// The raw form value is normalised for storage, but the raw request parameter "domains" is
    	// still the key used below for domainOUList and for dnDomainNameMap, so the two forms of
    	// the name must stay in step.
    	domainName = DomainUtil.getDomainName(domainName);
		String scheduleName = (String)bean.get("roboName");
		boolean isPolicyBasedAutomation = false;
		if(request.getParameter("isPolicyBasedAutomation") != null){
		   // new Boolean(String) yields true only for "true" in any letter case; any other value,
		   // and an absent parameter, leaves the flag false.
		   isPolicyBasedAutomation = new Boolean(request.getParameter("isPolicyBasedAutomation"));
		}
		String autoExecution = request.getParameter("autoExecution");
		String isAppendedCSVData = request.getParameter("isAppendedCSVData");
		// The mere presence of autoExecution turns automatic execution off, whatever its value;
		// only when the parameter is absent is "true" stored. For example autoExecution=on gives
		// AUTOMATIC_EXECUTION_ENABLED false.
		if(autoExecution != null){
			autoExecution = "false";
		}else{
			autoExecution = "true";
		}
		// Presence alone decides here as well: any value of isAppendedCSVData, even "false", is
		// stored as true.
		if(isAppendedCSVData != null){
			isAppendedCSVData = "true";
		}else{
			isAppendedCSVData = "false";
		}
		boolean isCustom = false;
		// The match ignores case, so "custom" or "CUSTOM" also sets CUSTOM_SCHEDULER.
		if(((String)bean.get("repSchedule")).equalsIgnoreCase("Custom")){
			isCustom = true;
		}
		// Holds the persistence layer's placeholder for the not-yet-generated AUTOMATION_ID, so
		// child rows can reference the automation before it is inserted.
		UniqueValueHolder automationId = null;
		Long requestAction = (Long)bean.get("requestAction");
		try{
			// All rows below are gathered in this one DataObject so the final add inserts them
			// together.
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ADSMAutomation");
			row.set("SCHEDULE_ID",robo_id);
			row.set("AUTOMATION_NAME",scheduleName);
			// A missing description is stored as an empty string rather than null.
			row.set("DESCRIPTION", bean.get("description") != null ? bean.get("description") : "");
			row.set("OBJECT_TYPE",bean.get("subCategory"));
			row.set("DOMAIN_NAME",domainName);
			row.set("TIME_SUMMARY",timeValues.get("timeSummary"));
			row.set("CREATED_BY",loginId);
			row.set("MODIFIED_TIME",System.currentTimeMillis());
			row.set("SUBJECT",scheduleName);
			// The CSV path is kept only when the data source type is csv (any case); for every
			// other source the column is cleared to an empty string.
			if(((String)bean.get("dataSourceType")).equalsIgnoreCase("csv")){
				row.set("CSV_LOCATION",(String)bean.get("csvLocation"));
			}else{
				row.set("CSV_LOCATION", "");				
			}
			row.set("AUTOMATIC_EXECUTION_ENABLED" ,new Boolean(autoExecution));
			row.set("IS_POLICYBASED_AUTOMATION" ,isPolicyBasedAutomation);
			row.set("APPENDED_CSV_DATA" ,new Boolean(isAppendedCSVData));
			row.set("CUSTOM_SCHEDULER" , isCustom );
			// Boolean.valueOf is true only for "true" ignoring case; an absent parameter gives
			// false, and then no template ids are read.
			Boolean isNotificationEnabled = request.getParameter("isNotificationEnabled") != null ? Boolean.valueOf(request.getParameter("isNotificationEnabled")) : false;
			row.set("IS_NOTIFY_ENABLED" ,isNotificationEnabled);
			
			dataObj.addRow(row);
			
			// Reading AUTOMATION_ID before generation returns a UniqueValueHolder; placing that
			// same holder in the policy and request-action rows lets the persistence layer link
			// them to the new automation.
			Row automationRow = dataObj.getFirstRow("ADSMAutomation");
			automationId = (UniqueValueHolder)automationRow.get("AUTOMATION_ID");
			if(isPolicyBasedAutomation){
				// A policy-based automation stores its request action id a second time, as
				// AUTO_POLICY_ID in the policy mapping.
				Row policyRow = new Row("ADSMAutomationPolicyMapping");
				policyRow.set("AUTOMATION_ID",automationId);
				policyRow.set("AUTO_POLICY_ID",requestAction);
				dataObj.addRow(policyRow);

			}
			
			// This row must be in dataObj before updateActionInputDetails runs, because that
			// method fetches it with dataObj.getRow to get the AUTO_REQACTION_DETAILS_ID for every
			// input row.
			Row mgmtActionRow = new Row("ADSMAutomationRequestActions");
			mgmtActionRow.set("AUTOMATION_ID",automationId);
			mgmtActionRow.set("REQUEST_ACTION",requestAction);
			dataObj.addRow(mgmtActionRow);

			// The form-bean overload appends AutoReqActionInputDetails and
			// AutoReqActionMultiInputDetails rows to dataObj, and for subCategory 11 it may also
			// write the integration mapping directly.
			updateActionInputDetails(bean,request, dataObj, robo_id,isPolicyBasedAutomation);

			// Generation happens after the input rows are built and before the template list,
			// whose call below casts AUTOMATION_ID to Long and so needs the concrete value instead
			// of the placeholder.
			DataAccess.generateValues(automationRow);
			
			if(isNotificationEnabled) {
				String templateIdStr = request.getParameter("selectedTemplateIds");
				// selectedTemplateIds is a comma-separated list, e.g. "3,7" becomes {3L, 7L}; an
				// entry that is not a number throws NumberFormatException and the automation is
				// not added.
				String[] templateIdStrArr = templateIdStr.split(",");
				Long[] templateIds = new Long[templateIdStrArr.length];
				for(int i=0;i<templateIdStrArr.length;i++) {
					templateIds[i]=Long.valueOf(templateIdStrArr[i]);
				}
				ScheduledMgmtUtil.setSelectedTemplateList(dataObj, (Long)automationRow.get("AUTOMATION_ID"), templateIds);
			}
			
			Hashtable domainOUList = (Hashtable)bean.get("domainOUList");
			Hashtable excludedOUListMap = (Hashtable)bean.get("excludedOUList");
			Hashtable exclChildOUListMap = (Hashtable)bean.get("domainVsExcludeChildOU");

			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			// The session's authorisation object supplies dnDomainNameMap, which translates the
			// raw domains parameter into the key used by the excluded-OU and exclude-child maps;
			// domainOUList is looked up by the raw parameter directly.
			Hashtable domains = authObject.getDomainAndOUs();
			Hashtable dnDomainNameMap = (Hashtable)domains.get("dnDomainNameMap");
			
			ArrayList excludedOUList = (ArrayList)excludedOUListMap.get(dnDomainNameMap.get(request.getParameter("domains")));
			ArrayList selectedOUList = (ArrayList)domainOUList.get(request.getParameter("domains"));
			Boolean exclChildOU = (Boolean)exclChildOUListMap.get(dnDomainNameMap.get(request.getParameter("domains")));
			// OU mappings are written only when the selected domain has an entry in domainOUList.
			// A failure inside this block is printed and rethrown, so the automation is not added
			// without its OU mappings.
			if(selectedOUList != null) {
					try {
						Hashtable exclChildOUMap = new Hashtable(); 
						// With no OU selected the exclude-child flag is forced to false, so a
						// stored true never goes with an empty selection.
						if(selectedOUList.size() == 0) {
							exclChildOU = false;
						}
						// All three OU tables are written under the normalised domain name and
						// robo_id, in the order exclude-child flag, excluded OUs, selected OUs,
						// into the same dataObj.
						exclChildOUMap.put(domainName, exclChildOU);
						SchedulerInputsUtil.addExcludeChildOUListInScheduler(exclChildOUMap, robo_id, dataObj, false);
						Hashtable excludedOUMap = new Hashtable();
						excludedOUMap.put(domainName, excludedOUList);
						SchedulerInputsUtil.addExcludedOUListInScheduler(excludedOUMap, robo_id, dataObj, false);
						Hashtable selectedOUMap = new Hashtable();
						selectedOUMap.put(domainName, selectedOUList);
						SchedulerInputsUtil.addOUListInScheduler(selectedOUMap, robo_id, dataObj, false);
					}catch(Exception e) {
						e.printStackTrace();
						throw e;
					}
			}
			
			// The report filter is added only when the form carries an rfConfig and the action is
			// not create-user; here the last argument to addReportFilterDetails is false, while
			// both update paths pass true.
			if(!requestAction.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)){
				// No need of report filter option for create user scheduler.
				if(bean.get("rfConfig")!=null){
					ReportFilterConfig rfConfig = (ReportFilterConfig) bean.get("rfConfig");
					SchedulerInputsUtil.addReportFilterDetails(rfConfig, robo_id, dataObj, false);
				}
			}
			// This single add is the only write of this method's rows, so the earlier steps can
			// fail without leaving partial data from this DataObject.
			CommonUtil.getPersistence().add(dataObj);

		}
		catch(DataAccessException e)
		{
			// DataAccessException gets the same print-and-rethrow treatment as any other exception
			// below.
			e.printStackTrace();
			throw e;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	
	}
	
	/**
	 * JSON-path builder of action inputs. It first finds the data source settings (type, config
	 * id, isAddCurrentRecords, sync type, template id) inside inputsJSON, whose layout depends on
	 * the action, and may save advanced integration criteria. For data-source-enabled actions it
	 * then rewrites TPIntegrationScheduleMapping immediately and can trigger loading of current
	 * records. Finally each input becomes an AutoReqActionInputDetails row, with
	 * AutoReqActionMultiInputDetails children for multi-valued inputs. oldIntegDataSourceDetails
	 * holds the previous settings on update and is empty on create. Any exception is logged and
	 * rethrown.
	 */
	private static void updateActionInputDetails(HttpServletRequest request,DataObject dataObj,JSONArray inputsJSON, Long scheduleId,String mDomainName,JSONObject oldIntegDataSourceDetails) throws Exception{
		try{
		
    		// Defaults used when the inputs do not name a source: csv type, config id 0, sync type
    		// 0, criteria id 0 and isAddCurrentRecords "false".
    		String dataSourceType = "csv";
    		long templateId = 0;
    		Integer configId=0;
    		String isAddCurrentRecords="false";
    		Long dataSyncType = 0L;
    		Long integAdvncCriteriaId = 0L;
    		JSONArray integColumnFilterDetails = new JSONArray();
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    		
    		// The caller must already have added the request-action row; AUTOMATION_ID is cast to
    		// Long, which holds because the JSON addAutomation sets it from a generated or loaded
    		// value.
    		Row mgmtActionRow = dataObj.getRow("ADSMAutomationRequestActions");
        	UniqueValueHolder reqActionDetailsId = (UniqueValueHolder)mgmtActionRow.get("AUTO_REQACTION_DETAILS_ID");
        	Long automationId = (Long)mgmtActionRow.get("AUTOMATION_ID");
    		
    		String params = request.getParameter("params"); 
    		JSONObject paramsObj = new JSONObject(params);
    		// Going through toString accepts requestAction whether the JSON holds it as a number
    		// or a string.
    		Long requestAction = Long.parseLong(paramsObj.get("requestAction").toString()); 
			Integer subCategory = paramsObj.getInt("subCategory");
			Boolean isPolicyBasedAutomation = paramsObj.getBoolean("isPolicyBasedAutomation");
    		
    		// optString gives an empty string when the key is missing, so the criteria text is
    		// never null here.
    		String integAdvncCriteriadetails = paramsObj.optString("integAdvncCriteriadetails").toString();
    		
    		// Only the configDetails array of the advanced criteria is kept, for comparison with
    		// the old filter details further down. Example: {"configDetails":[...]} yields that
    		// array; an empty string or an object without the key yields an empty array.
    		integColumnFilterDetails = ((((!integAdvncCriteriadetails.isEmpty()) &&  new JSONObject(integAdvncCriteriadetails).has("configDetails"))) ? new JSONObject(integAdvncCriteriadetails).getJSONArray("configDetails") : new JSONArray());
    		
    		
    		// For modify-user-attributes the source settings are label/value pairs inside the
    		// first input's multipleInput array, and only that first input is examined.
    		if(requestAction.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)){
    			if(inputsJSON.length() > 0){
           			JSONObject admpInputJson = inputsJSON.getJSONObject(0);
        			JSONArray multipleInput = admpInputJson.getJSONArray("multipleInput");
                    for(int i=0;i<multipleInput.length();i++) {
    					JSONObject jsonObject = multipleInput.getJSONObject(i);
    					if(jsonObject.getString("label").equals("dataSourceType")){
    						dataSourceType = jsonObject.getString("value");
    					}else if(jsonObject.getString("label").equals("dbConfigId")){
    						configId = Integer.parseInt(jsonObject.get("value").toString());
    					}else if(jsonObject.getString("label").equals("isAddCurrentRecords")){
    						isAddCurrentRecords = String.valueOf(jsonObject.get("value"));
    					}   
    					else if(jsonObject.getString("label").equals("dataSyncType")){
    						dataSyncType = jsonObject.getLong("value");
    					}
    				}
                    // Advanced criteria are saved only for types listed by getExternalSources; the
                    // csv default never matches, so a CSV source skips this block.
                    ArrayList externalSource = ADMPExternalHCMUtil.getExternalSources();
    				if((externalSource != null) && (externalSource.contains(dataSourceType))){
    					if(integAdvncCriteriadetails != null){
    					// saveIntegAdvncDetails adds its rows to dataObj for this schedule and
    					// returns the criteria id, which is also kept for the data-source rows
    					// written later.
    					integAdvncCriteriaId = AutomationUtil.saveIntegAdvncDetails(scheduleId,new JSONObject(integAdvncCriteriadetails), dataObj); 
    					JSONObject advanceCriteriaJSON = new JSONObject();
    					advanceCriteriaJSON.put("label","integAdvncCriteriaId");
    					advanceCriteriaJSON.put("value",integAdvncCriteriaId.toString());
    					advanceCriteriaJSON.put("isSelected",false);
    					// Appending to multipleInput changes the array inside inputsJSON itself,
    					// so the final loop stores the criteria id as one more multi-value option.
    					multipleInput.put(advanceCriteriaJSON);
    					}				
    				}
        		}

    		}
    		else if(requestAction.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || requestAction.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)){
    			
        		for(int i = 0; i < inputsJSON.length(); i++){
        			JSONObject admpInputJson = inputsJSON.getJSONObject(i);
           			if(admpInputJson.getString("name").equals("dataSourceType") && admpInputJson.has("value")){
	    					dataSourceType= admpInputJson.getString("value");
					}else if(admpInputJson.getString("name").equals("dbConfigId") && admpInputJson.has("value")){
						configId= Integer.parseInt(admpInputJson.getString("value"));			
					}	
					else if(admpInputJson.getString("name").equals("isAddCurrentRecords") && admpInputJson.has("value")){
						isAddCurrentRecords= String.valueOf(admpInputJson.get("value"));			
					}
					else if(admpInputJson.getString("name").equals("dataSyncType") && admpInputJson.has("value")){
						dataSyncType= admpInputJson.getLong("value");			
					}
					else if(admpInputJson.getString("name").equals("template") && admpInputJson.has("value")){
						templateId = Long.parseLong(admpInputJson.getString("value"));
					}

        		}
   
                ArrayList externalSource = ADMPExternalHCMUtil.getExternalSources();
				if((externalSource != null) && (externalSource.contains(dataSourceType))){
					if(integAdvncCriteriadetails != null){
					integAdvncCriteriaId = AutomationUtil.saveIntegAdvncDetails(scheduleId,new JSONObject(integAdvncCriteriadetails), dataObj); 
					JSONObject advanceCriteriaJSON = new JSONObject();
					// Added as a top-level single-value input, so the final loop stores the
					// criteria id in its own AutoReqActionInputDetails row.
					advanceCriteriaJSON.put("name","integAdvncCriteriaId");
					advanceCriteriaJSON.put("value",integAdvncCriteriaId.toString());
					advanceCriteriaJSON.put("isMultiple",false);
					inputsJSON.put(advanceCriteriaJSON);
					}				
				}
				
    		}else if(!requestAction.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) && !requestAction.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)){
    			// Reached for every other action; the tpDBConfig handling applies only to actions
    			// in TP_SRC_ENABLED_ACTION_IDS or to policy-based automations with subCategory 11
    			// or 12.
    			if(Arrays.asList(WorkFlowUtil.TP_SRC_ENABLED_ACTION_IDS).contains(requestAction) || (isPolicyBasedAutomation && (subCategory == 11 || subCategory == 12))){
	    			if(inputsJSON.length() > 0){
						JSONObject inputValue= new JSONObject();
	    				JSONArray resultantInputJSON = new JSONArray();
	        			for(int j = 0; j < inputsJSON.length(); j++){
		        							
		        			// The tpDBConfig entry is consumed here and left out of the rebuilt
		        			// list, while every other input is copied to resultantInputJSON in its
		        			// original order.
		        			JSONObject admpInputJson = inputsJSON.getJSONObject(j);
		        			if(admpInputJson.getString("name").equalsIgnoreCase("tpDBConfig")){
			        			JSONArray multipleInput = admpInputJson.getJSONArray("multipleInput");
			        			for(int i=0;i<multipleInput.length();i++) {
							    		JSONObject jsonObject = multipleInput.getJSONObject(i);
							    		if(jsonObject.getString("label").equals("dataSourceType")){
							    	        dataSourceType = jsonObject.get("value").toString();
							    		}else if(jsonObject.getString("label").equals("dbConfigId")){
							    			configId = Integer.parseInt(jsonObject.get("value").toString());
							    		}else if(jsonObject.getString("label").equals("isAddCurrentRecords")){
    										isAddCurrentRecords = String.valueOf(jsonObject.get("value"));
    									}   
    									else if(jsonObject.getString("label").equals("dataSyncType")){
    										dataSyncType = jsonObject.getLong("value");
    									}
									}
			                        // Criteria are saved as in the other branches when the type is
			                        // an external source; the options are appended to the
			                        // tpDBConfig entry's own multipleInput array.
			                        ArrayList externalSource = ADMPExternalHCMUtil.getExternalSources();
		        					if((externalSource != null) && (externalSource.contains(dataSourceType))){
		        						if(integAdvncCriteriadetails != null){
		        						integAdvncCriteriaId = AutomationUtil.saveIntegAdvncDetails(scheduleId,new JSONObject(integAdvncCriteriadetails), dataObj); 
		        						JSONObject advanceCriteriaJSON = new JSONObject();
		        						advanceCriteriaJSON.put("label","integAdvncCriteriaId");
		        						advanceCriteriaJSON.put("value",integAdvncCriteriaId.toString());
		        						advanceCriteriaJSON.put("isSelected",false);
		        						multipleInput.put(advanceCriteriaJSON);
		        						}				
		        					}		        					
		        					// Filled so that a placeholder input exists if tpDBConfig
		        					// turns out to be the only input.
		        					inputValue.put("name", "");
	        						inputValue.put("value", "");
	        						inputValue.put("isMultiple", false);	        					
		        			}else {
		        				resultantInputJSON.put(admpInputJson);
		        			}	        			
	        			}
						// Example: inputs [tpDBConfig, X] become [X]; inputs [tpDBConfig] become
						// empty, and then the single placeholder with empty name and value is put
						// in so the final loop still runs once for this action.
						inputsJSON = resultantInputJSON;
	        			if((inputsJSON.length() == 0) && inputValue.has("name")){
		        			inputsJSON.put(inputValue);
		        		}
	    			}
    			}
    		}
        			// Mapping upkeep runs only for data-source-enabled actions whose source is
        			// neither CSV nor empty; since the type defaults to csv, an action with no
        			// named source skips it.
        			if((Arrays.asList(WorkFlowUtil.TP_SRC_ENABLED_ACTION_IDS).contains(requestAction) || (isPolicyBasedAutomation && (subCategory == 11 || subCategory == 12)))&& (dataSourceType != null) && (!dataSourceType.equalsIgnoreCase("CSV")) && !dataSourceType.isEmpty()){
	        			boolean checkAddRecords = false;
	        			Criteria criteria = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "SCHEDULE_ID"), scheduleId, 0);
        				// The mapping is read and written straight through the persistence layer,
        				// not through dataObj, so these changes stand even if the later add or
        				// update fails. On the JSON addAutomation path the schedule's mapping has
        				// been deleted beforehand, so the new-row branch is the one taken there.
        				DataObject mappingDo = 	CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", criteria);
        				Row mappingRow = mappingDo.getRow("TPIntegrationScheduleMapping");
        				// A schedule without a mapping gets a new one, and a load of current
        				// records is then requested through checkAddRecords.
        				if(mappingRow == null) {
            				Row row = new Row("TPIntegrationScheduleMapping");
            				row.set("CONFIG_ID",configId);
            				row.set("SCHEDULE_ID",scheduleId);
            				// mssql and oracle sources are stored under the shared config type
            				// "DB"; any other type is stored as given.
            				if(dataSourceType.equalsIgnoreCase("mssql") || dataSourceType.equalsIgnoreCase("oracle")) {
            					row.set("CONFIG_TYPE","DB");
            				}else {
            					row.set("CONFIG_TYPE",dataSourceType);
            				}
            				Long dataSourceId = ADMPExternalHCMUtil.getAppIdForHCM(dataSourceType);
            				row.set("DATASOURCE_ID",dataSourceId);
            				mappingDo.addRow(row);
            				CommonUtil.getPersistence().update(mappingDo);
            				checkAddRecords = true;
                		}else {
                			// An existing mapping is rewritten only when the config id changed;
                			// with the same id nothing is written and checkAddRecords stays false.
                			Integer oldConfigId = (Integer)mappingRow.get("CONFIG_ID");
                			if(configId.intValue() != oldConfigId.intValue()) {
                				mappingRow.set("CONFIG_ID", configId);
                				if(dataSourceType.equalsIgnoreCase("mssql") || dataSourceType.equalsIgnoreCase("oracle")) {
                					mappingRow.set("CONFIG_TYPE","DB");
                				}else {
                					mappingRow.set("CONFIG_TYPE",dataSourceType);
                				}
                				Long dataSourceId = ADMPExternalHCMUtil.getAppIdForHCM(dataSourceType);
                				mappingRow.set("DATASOURCE_ID",dataSourceId);
                				mappingDo.updateRow(mappingRow);
                				CommonUtil.getPersistence().update(mappingDo);
                				
		        				// After a config change, records are reloaded only if no local
		        				// table exists yet for this config id and schedule; an existing
		        				// table means the data is already present.
		        				if(MetaDataUtil.getTableDefinitionByName(DBDataSourceUtil.getLocalTableName(configId, scheduleId)) == null){
		        					checkAddRecords = true;
		        				} else {
		        					checkAddRecords = false;
		        				}
                			}
                		}
        				
        				// Every action other than create-user and modify-user-attributes always
        				// asks for current records; those two keep the value read from their
        				// inputs.
        				if(!requestAction.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) && !requestAction.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)){
        					isAddCurrentRecords="true";
        				}
        				
        				// Values handed to AutomationClientUtil.datasourceTrigger; loginId is the
        				// creator stored on the ADSMAutomation row, which must therefore be
        				// present in dataObj.
        				final int confId = configId;
        				final Long schId = scheduleId;
        				final String runNow = request.getParameter("Run_Now");
        				final DataObject dataObject = dataObj;
				    	final Row r = dataObject.getRow("ADSMAutomation");
			    		final Long loginId =(Long)r.get("CREATED_BY");
            			final Long action=requestAction;
            			final String configType = dataSourceType;
            			final String domainName=mDomainName;
            			final long finalTemplateId = templateId;
	        						
		        			// The sync type chosen in the inputs is kept on the automation row
		        			// itself, in SYNC_OPTION.
		        			Row currentRow= dataObj.getRow("ADSMAutomation");
		        			if(currentRow!=null ) {
		        				currentRow.set("SYNC_OPTION",dataSyncType);
		        				dataObj.updateRow(currentRow);
		        			}
		        				
	        						// On create the old details are empty, so the three old values
	        						// are null and the old column filters an empty array.
	        						String oldDataSourceType = oldIntegDataSourceDetails.has("oldDataSourceType") ? oldIntegDataSourceDetails.getString("oldDataSourceType") : null;
	        						Long oldDataSyncType = oldIntegDataSourceDetails.has("oldDataSyncType") ? oldIntegDataSourceDetails.getLong("oldDataSyncType") : null;
	        						Integer oldIntegConfigId = oldIntegDataSourceDetails.has("oldIntegConfigId") ?  oldIntegDataSourceDetails.getInt("oldIntegConfigId") : null;
	        						JSONArray oldIntegColumnFilterDetails = oldIntegDataSourceDetails.has("integColumnFilterDetails") ? oldIntegDataSourceDetails.getJSONArray("integColumnFilterDetails") : new JSONArray();
	        						
	        						// Compares the previously saved column filters with the
	        						// configDetails taken from the request.
	        						boolean criteriaDetailsUnChanged = AutomationAdminAuditHandler.checkFilterDetailsEqual(oldIntegColumnFilterDetails, integColumnFilterDetails);
	        							      		        							
	        						// Loading is suppressed when a non-zero sync type is chosen,
	        						// or when source type, sync type and column filters all equal
	        						// the old ones. Example: old workday, sync 0, same filters,
	        						// new workday, sync 0 gives "false", so no reload. On create
	        						// only the sync-type test can apply.
	        						if(dataSyncType != 0L|| (oldDataSourceType != null && oldDataSourceType.equalsIgnoreCase(dataSourceType) && oldDataSyncType.equals(dataSyncType) && criteriaDetailsUnChanged)) {
	        							isAddCurrentRecords="false";
	        						}	   
			            			
			            			// The trigger needs both a new or changed mapping and
			            			// isAddCurrentRecords "true"; earlier preview generation
			            			// details for the automation and config are removed first.
			            			if(checkAddRecords && (isAddCurrentRecords != null) && isAddCurrentRecords.equalsIgnoreCase("true")){
			            				PreviewInputDataSourceUtil.removePreviewGenerationDetails(automationId, configId, dataSourceType);
			            				AutomationClientUtil.datasourceTrigger(automationId, schId, finalTemplateId,  loginId, domainName, configType, confId, rb, runNow);
			            			}
        			}
			
			// Each remaining input becomes one stored input; name and isMultiple may be overridden
			// below before rows are built.
			for(int i = 0; i < inputsJSON.length(); i++){
				
				JSONObject admpInputJson = inputsJSON.getJSONObject(i);
				AdmpInput admpInput = new AdmpInput(admpInputJson);
				String name = admpInput.getName();
				String value = admpInput.getValue();
				
				Boolean isMultiple = admpInput.getIsMultiple();
				
				// Request actions 1, 3, 2 and 5 always store under fixed variable names, whatever
				// name the client sent.
				if (requestAction.equals(1L)) {
					name = "DisableUsers";
				} else if (requestAction.equals(3L)) {
					 name = "DeleteUsers";
				} else if (requestAction.equals(2L)) {
					name = "EnableUsers";
				} else if (requestAction.equals(5L)) {
					name = "UnlockUsers";
				}
				
				// Policy-based automations with subCategory 11 to 14 store their input under
				// "Policy", overriding the names set just above.
				if ((isPolicyBasedAutomation && (subCategory == 11 || subCategory == 12 || subCategory == 13 || subCategory == 14))){
					name = "Policy";
				}
				
				// Data-source-enabled actions are stored as multi-valued so the data source
				// options can go in as child rows. The listed create, modify and M365-account
				// actions keep the client's flag unless the automation is policy-based with
				// subCategory 11 or 12.
				if(Arrays.asList(WorkFlowUtil.TP_SRC_ENABLED_ACTION_IDS).contains(requestAction) || (isPolicyBasedAutomation && (subCategory == 11 || subCategory == 12))){
					if(!requestAction.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) && !requestAction.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) && !requestAction.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) && !requestAction.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID) && !requestAction.equals(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER)){
						isMultiple = true;
					}else{
						if(isPolicyBasedAutomation && (subCategory == 11 || subCategory == 12)){
							isMultiple = true;
						}
					}
				}
				
				// A single-valued input becomes one row with VALUE set, and only when it has a
				// name.
				if(isMultiple == false){
					if(name != null){
						Row reqActionInputDetailsRow = new Row("AutoReqActionInputDetails");
						reqActionInputDetailsRow.set("VARIABLE_NAME",name);
						reqActionInputDetailsRow.set("VALUE",value);
						reqActionInputDetailsRow.set("AUTO_REQACTION_DETAILS_ID",reqActionDetailsId);
						dataObj.addRow(reqActionInputDetailsRow);
						// Modify-user also stores its data source next to the input: for csv, the
						// csvLocation from params (read with get, so the key must exist) when
						// non-empty; for other sources, five rows: type, config id, the input
						// again, isAddCurrentRecords and the criteria id.
						if(requestAction.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)){
							if((dataSourceType != null) && (dataSourceType.equalsIgnoreCase("csv"))){
							    	String csvLoc = (String)paramsObj.get("csvLocation");
							    	if(!csvLoc.isEmpty()){
								    	reqActionInputDetailsRow = new Row("AutoReqActionInputDetails");
										reqActionInputDetailsRow.set("VARIABLE_NAME","dataSourceType");
										reqActionInputDetailsRow.set("VALUE","csv");
										reqActionInputDetailsRow.set("AUTO_REQACTION_DETAILS_ID",reqActionDetailsId);
										dataObj.addRow(reqActionInputDetailsRow);
										reqActionInputDetailsRow = new Row("AutoReqActionInputDetails");
										reqActionInputDetailsRow.set("VARIABLE_NAME","csvLocation");
										reqActionInputDetailsRow.set("VALUE",csvLoc);
										reqActionInputDetailsRow.set("AUTO_REQACTION_DETAILS_ID",reqActionDetailsId);
										dataObj.addRow(reqActionInputDetailsRow);
							    	}	
						    }else if(dataSourceType != null){
						    	reqActionInputDetailsRow = new Row("AutoReqActionInputDetails");
								reqActionInputDetailsRow.set("VARIABLE_NAME","dataSourceType");
								reqActionInputDetailsRow.set("VALUE",dataSourceType);
								reqActionInputDetailsRow.set("AUTO_REQACTION_DETAILS_ID",reqActionDetailsId);
								dataObj.addRow(reqActionInputDetailsRow);
								
				    			reqActionInputDetailsRow = new Row("AutoReqActionInputDetails");
								reqActionInputDetailsRow.set("VARIABLE_NAME","dbConfigId");
								reqActionInputDetailsRow.set("VALUE",configId.toString());
								reqActionInputDetailsRow.set("AUTO_REQACTION_DETAILS_ID",reqActionDetailsId);
								dataObj.addRow(reqActionInputDetailsRow);
								
						    	reqActionInputDetailsRow = new Row("AutoReqActionInputDetails");
								reqActionInputDetailsRow.set("VARIABLE_NAME",name);
								reqActionInputDetailsRow.set("VALUE",value);
								reqActionInputDetailsRow.set("AUTO_REQACTION_DETAILS_ID",reqActionDetailsId);
								dataObj.addRow(reqActionInputDetailsRow);
								
				    			reqActionInputDetailsRow = new Row("AutoReqActionInputDetails");
								reqActionInputDetailsRow.set("VARIABLE_NAME","isAddCurrentRecords");
								reqActionInputDetailsRow.set("VALUE",isAddCurrentRecords);
								reqActionInputDetailsRow.set("AUTO_REQACTION_DETAILS_ID",reqActionDetailsId);
								dataObj.addRow(reqActionInputDetailsRow);
								
								reqActionInputDetailsRow = new Row("AutoReqActionInputDetails");
								reqActionInputDetailsRow.set("VARIABLE_NAME","integAdvncCriteriaId");
								reqActionInputDetailsRow.set("VALUE",integAdvncCriteriaId.toString());
								reqActionInputDetailsRow.set("AUTO_REQACTION_DETAILS_ID",reqActionDetailsId);
								dataObj.addRow(reqActionInputDetailsRow);
						    }
						}
					}
				}else{
					// For multi-valued inputs the client's option list is extended by
					// setDataSourceValuesAsFC, which appends to the same list it returns.
					ArrayList<FcOption> inputsList = admpInput.getMultipleInput();
					if(Arrays.asList(WorkFlowUtil.TP_SRC_ENABLED_ACTION_IDS).contains(requestAction) || (isPolicyBasedAutomation && (subCategory == 11 || subCategory == 12))){
						if(!requestAction.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) && !requestAction.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID) && !requestAction.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) && !requestAction.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID)){
							inputsList = setDataSourceValuesAsFC(dataSourceType,configId.toString(),integAdvncCriteriaId.toString(),isAddCurrentRecords,inputsList,paramsObj,request);
						}else{
							// Here the subCategory set is 11 to 14, wider than the 11 or 12 that
							// forced isMultiple, so subCategory 13 or 14 only reaches this call
							// when the client itself marked the input multi-valued.
							if(isPolicyBasedAutomation && (subCategory == 11 || subCategory == 12|| subCategory == 13 || subCategory == 14)){
								inputsList = setDataSourceValuesAsFC(dataSourceType,configId.toString(),integAdvncCriteriaId.toString(),isAddCurrentRecords,inputsList,paramsObj,request);
							}
						}
					}
					// For action 6001 each option value must be a key of the templates the session
					// user may use; the first one that is not aborts the whole save with a
					// localised message. The authorised list is fetched again for every option.
					if(requestAction.equals(6001L)){
						for (int j =0;j < inputsList.size(); j++){
							FcOption input = inputsList.get(j);
							String inputValue = input.getValue();
							String jsonString = FcTemplateAuthorization.getAllAuthorizedTemplates((Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"), rb,false);
							JSONObject layoutJsonObject = new JSONObject(jsonString);
							if (!layoutJsonObject.has(inputValue)){
								throw new Exception(rb.getString("admp.automation.orch.unauth_temp"));
							}
						}
					}
					// The parent row holds the variable name and multi flag; VALUE is filled only
					// for custom-script, hide-from-address-list and mailbox-conversion actions.
					Row reqActionInputDetailsRow = new Row("AutoReqActionInputDetails");
					reqActionInputDetailsRow.set("VARIABLE_NAME",name);
					reqActionInputDetailsRow.set("IS_MULTIPLE_VALUE",isMultiple);
					reqActionInputDetailsRow.set("AUTO_REQACTION_DETAILS_ID",reqActionDetailsId);
					if (requestAction.equals(WorkFlowUtil.CUSTOM_SCRIPT_ACTION_ID) || requestAction.equals(WorkFlowUtil.COMPUTER_CUSTOM_SCRIPT_ACTION_ID)) {
						reqActionInputDetailsRow.set("VALUE",value);
						// Custom-script actions also store their value as one more option labelled
						// CustomScript.
						inputsList.add(new FcOption(value,"CustomScript",true));
					} else if(requestAction.equals(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID)) {
						reqActionInputDetailsRow.set("VALUE",value);
					} else if(requestAction.equals(WorkFlowUtil.MAILBOX_CONVERSION_ACTION_ID)) {
						reqActionInputDetailsRow.set("VALUE",value);
					}
					dataObj.addRow(reqActionInputDetailsRow);
					// Generating the key now gives a concrete ACTION_SINGLE_INPUT_ID for the child
					// rows built in the loop below.
					DataAccess.generateValues(reqActionInputDetailsRow);
					Long singleInputId = (Long)reqActionInputDetailsRow.get("ACTION_SINGLE_INPUT_ID");
					for (FcOption fcOption : inputsList) {
						// The InsideMessage and OutsideMessage texts are HTML-sanitised before they are stored.
						if(fcOption.getLabel().equals("InsideMessage") || fcOption.getLabel().equals("OutsideMessage")){
							String inputval = CommonUtil.checkAndSanitizeHTML(fcOption.getValue());
							fcOption.setValue(inputval);
						}
						Row reqActionMultiInputDetailsRow = new Row("AutoReqActionMultiInputDetails");
						// Each option maps to one child row: its value goes to CLIENT_VALUE and
						// its label to SERVER_VALUE.
						reqActionMultiInputDetailsRow.set("CLIENT_VALUE", fcOption.getValue());
						reqActionMultiInputDetailsRow.set("SERVER_VALUE", fcOption.getLabel());
						reqActionMultiInputDetailsRow.set("ACTION_SINGLE_INPUT_ID", singleInputId);
						dataObj.addRow(reqActionMultiInputDetailsRow);
					}
				}
			}
			
		}catch(Exception e){
			// The failure is logged and printed, then rethrown unchanged so the caller's own catch
			// also runs.
			sIMFLogger.log(Level.SEVERE,"Exception occured while updating action input details the automation. Error message: "+e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Appends the data source settings to inputsList and returns that same list. External sources
	 * add dbConfigId, integAdvncCriteriaId and isAddCurrentRecords; csv with a non-empty
	 * csvLocation adds isAddCurrentRecords "true"; then dataSourceType is always added, and
	 * addReportObjs when an rfConfig parameter is present. Example for csv with a location and no
	 * rfConfig: isAddCurrentRecords=true, then dataSourceType=csv.
	 */
	private static ArrayList<FcOption> setDataSourceValuesAsFC(String dataSourceType,String dbConfigId,String integAdvncCriteriaId,String isAddCurrentRecords,ArrayList<FcOption> inputsList,JSONObject paramsObj,HttpServletRequest request) throws Exception{
		  FcOption fcOption = new FcOption();
  		ArrayList externalSource = ADMPExternalHCMUtil.getExternalSources();
  		if((externalSource != null) && (externalSource.contains(dataSourceType))){
  				fcOption.setLabel("dbConfigId");
	            fcOption.setValue(dbConfigId);
	            inputsList.add(fcOption);
	            fcOption = new FcOption();
	            fcOption.setLabel("integAdvncCriteriaId");
	            fcOption.setValue(integAdvncCriteriaId);
	            inputsList.add(fcOption);
	            fcOption = new FcOption();
	            fcOption.setLabel("isAddCurrentRecords");
	            fcOption.setValue(isAddCurrentRecords);
	            inputsList.add(fcOption);
	            
        }else if(dataSourceType.equalsIgnoreCase("csv")){
        	    // getString requires csvLocation in params; without it a JSONException ends the
        	    // save.
        	    String csvLoc = paramsObj.getString("csvLocation");
		    	if(!csvLoc.isEmpty()){
	                fcOption = new FcOption();
		            fcOption.setLabel("isAddCurrentRecords");
		            fcOption.setValue("true");
		            inputsList.add(fcOption);
		        }
        }
		  fcOption = new FcOption();
          fcOption.setLabel("dataSourceType");
          fcOption.setValue(dataSourceType);
          inputsList.add(fcOption);
          // The report name comes from the separate rfConfig request parameter, not from params; a
          // missing or empty parameter adds no option.
          String rfConfigStr = request.getParameter("rfConfig");
          JSONObject rfConfig = null;
          if((rfConfigStr != null) && (!rfConfigStr.equals(""))) {
				rfConfig = new JSONObject(rfConfigStr);
                fcOption = new FcOption();
			    fcOption.setLabel("addReportObjs");
			    fcOption.setValue(rfConfig.getString("reportName"));
			    inputsList.add(fcOption);
		  }
		  return inputsList;
	}
	
	/**
	 * Creates an automation, or with update true rewrites an existing one, from the JSON "params"
	 * parameter. On update the automation is loaded together with its request actions, policy
	 * mappings, OU mappings and report mappings; old request-action, policy, criteria and mapping
	 * rows are removed and rebuilt. automationId is used as given on update and replaced by the
	 * generated id on create. automationExistingDetails supplies the previous filter config
	 * details. Everything is logged, printed and rethrown on failure.
	 */
	public static void addAutomation(HttpServletRequest request,Long automationId,Long scheduleId, JSONObject time, Boolean isCustom, Boolean update,JSONObject automationExistingDetails) throws Exception{
		try{

		// Starts as the session user; on update it is replaced below by the stored CREATED_BY, so
		// the creator of an existing automation is kept.
		Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		String params = request.getParameter("params"); 
  		JSONObject paramsObj = new JSONObject(params);
  		// The OU maps inside domainParams are keyed by domain DN, and their entries are objects
  		// carrying an "ouDN" field.
  		JSONObject domainDetails = paramsObj.getJSONObject("domainParams");  		
  		String domainName = domainDetails.getString("selectedDomain"); 
  		JSONObject domainOUList = domainDetails.getJSONObject("domainVsOUList"); 
  		JSONObject excludedOUList = domainDetails.getJSONObject("domainVsExcludeOUList"); 
  		JSONObject domainVsExcludeChildOU = domainDetails.getJSONObject("domainVsExcludeChildOU");
  		// The trimmed name is used both as AUTOMATION_NAME and as SUBJECT.
  		String automationName = paramsObj.getString("automationName").trim();
  		String automationDesc = paramsObj.getString("description");
  		String isAutoExecution = paramsObj.get("isAutoExecution").toString();
  		// isExcludeObjects is read through toString, so a boolean or the string "true" both give
  		// 1; any other value gives 0.
  		Integer excludeObjVal = Boolean.valueOf(paramsObj.get("isExcludeObjects").toString()) ? 1 : 0 ;
  		Integer subCategory = paramsObj.getInt("subCategory");
  		Boolean isPolicyBasedAutomation = paramsObj.getBoolean("isPolicyBasedAutomation");
			

		// The joins pull the related rows into the same DataObject, so the deleteRows calls below
		// act on loaded rows and the final update writes those deletions.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMAutomationRequestActions"), new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, 1));
        query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMAutomationPolicyMapping"), new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, 1));
        query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMSchedulersOUMapping"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
        query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMScheduleReportsMapping"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));        
        Criteria criteria = new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0);
        query.setCriteria(criteria);
		
		DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
		Row row = new Row("ADSMAutomation");
		// If the query finds no automation, the fresh Row built above is the one filled and passed
		// to updateRow.
		if(update){
			dataObj = CommonUtil.getPersistence().get(query);
	        if(!dataObj.isEmpty()){
	        	row =  dataObj.getRow("ADSMAutomation");
	        	loginId = (Long)row.get("CREATED_BY");
	        }
		}
		row.set("SCHEDULE_ID",scheduleId);
		row.set("AUTOMATION_NAME",automationName);
		row.set("DESCRIPTION", automationDesc);
		row.set("OBJECT_TYPE",subCategory);
		row.set("DOMAIN_NAME",domainName);
		// The time summary is stored as the JSONObject passed in.
		row.set("TIME_SUMMARY",time);
		row.set("CREATED_BY",loginId);
		row.set("MODIFIED_TIME",System.currentTimeMillis());
		row.set("SUBJECT",automationName);
		// csvLocation and isAppendedData are required keys in params; getString and getBoolean
		// throw when either is missing.
		row.set("CSV_LOCATION",paramsObj.getString("csvLocation"));
		row.set("APPENDED_CSV_DATA",paramsObj.getBoolean("isAppendedData"));
		
		row.set("AUTOMATIC_EXECUTION_ENABLED" ,new Boolean(isAutoExecution));
		row.set("IS_POLICYBASED_AUTOMATION" ,isPolicyBasedAutomation);
		row.set("CUSTOM_SCHEDULER" , isCustom );
		// A missing isNotificationEnabled key counts as false.
		Boolean isNotificationEnabled = (paramsObj.has("isNotificationEnabled") && paramsObj.getBoolean("isNotificationEnabled"));
		row.set("IS_NOTIFY_ENABLED" ,isNotificationEnabled);
		
		if(update){
			Integer excludeObjectValFromDB = (Integer) row.get("EXCLUDE_OBJECTS");			
			// Since excludeObjVal is only 0 or 1, a stored 0 or 1 always ends up equal to the new
			// value (stored 0, new 1 gives 1; stored 1, new 0 gives 0). Only a stored value other
			// than 0 or 1 survives, and only when the new value is 1.
			if(excludeObjectValFromDB == 0 || excludeObjVal == 0){
				row.set("EXCLUDE_OBJECTS", excludeObjVal);				
			}
			
			dataObj.updateRow(row);
		}
		else{
			row.set("EXCLUDE_OBJECTS", excludeObjVal);
			dataObj.addRow(row);
			
			// The id is generated right away because the policy, request-action and template rows
			// built below need the concrete AUTOMATION_ID rather than a placeholder.
			Row automationRow = dataObj.getFirstRow("ADSMAutomation");
			DataAccess.generateValues(automationRow);
			automationId = (Long)automationRow.get("AUTOMATION_ID");
			System.out.println("Created Automation Id--"+automationId);
		}
		
		
		
		// Read as a long whether params hold it as a number or a numeric string.
		Long requestAction = paramsObj.getLong("requestAction");
		
		DebugUtil.printAutomationTaskName(requestAction);
		
		Criteria deleteCriteria = null ;
		Criteria crit = null;
		
		// Filled only on update and passed to updateActionInputDetails to decide whether current
		// records must be reloaded.
		JSONObject oldIntegDataSourceDetails = new JSONObject();
		
		if(update){
			JSONArray inputsJSON = paramsObj.optJSONArray("inputValue");
			String newPassword = null;
			String oldPassword = null;
			int index = 0;
			// Only the first input's multipleInput is searched for a Password entry, and the last
			// such entry wins.
			if(inputsJSON != null &&  inputsJSON.length() > 0){
       			JSONObject admpInputJson = inputsJSON.getJSONObject(0);
    			JSONArray multipleInput = admpInputJson.getJSONArray("multipleInput");
                for(int i=0;i<multipleInput.length();i++) {
					JSONObject jsonObject = multipleInput.getJSONObject(i);
					if(jsonObject.getString("label").equals("Password")){
						index = i;
						newPassword = jsonObject.getString("value");
					}
				}
    		}
			// An empty Password on update means the field was left blank, so the stored password
			// is read back and written into the same entry, and the rebuilt input rows keep it.
			if(newPassword != null && newPassword.equals("")){
				SelectQuery query1 = new SelectQueryImpl(Table.getTable("ADSMAutomationRequestActions"));
				query1.addSelectColumn(Column.getColumn(null, "*"));
				query1.addJoin(new Join(Table.getTable("ADSMAutomationRequestActions"), Table.getTable("AutoReqActionInputDetails"), new String[] { "AUTO_REQACTION_DETAILS_ID" }, new String[] { "AUTO_REQACTION_DETAILS_ID" }, 1));
				query1.addJoin(new Join(Table.getTable("AutoReqActionInputDetails"), Table.getTable("AutoReqActionMultiInputDetails"), new String[] { "ACTION_SINGLE_INPUT_ID" }, new String[] { "ACTION_SINGLE_INPUT_ID" }, 1));
				
				crit = new Criteria(Column.getColumn("ADSMAutomationRequestActions", "AUTOMATION_ID"), automationId, 0);
				// Only the stored multi-value row whose SERVER_VALUE is Password is loaded; if
				// several match, the last one iterated supplies the value.
				crit = crit.and(new Criteria(Column.getColumn("AutoReqActionMultiInputDetails", "SERVER_VALUE"), "Password", 0));
				query1.setCriteria(crit);
				
				DataObject dataObject = CommonUtil.getPersistence().get(query1);
				if (!dataObject.isEmpty()) {
					Iterator it = dataObject.getRows("AutoReqActionMultiInputDetails");
					while (it.hasNext()) {
						Row r = (Row)it.next();
						oldPassword =  (String)r.get("CLIENT_VALUE");
					}
				}
				inputsJSON.getJSONObject(0).getJSONArray("multipleInput").getJSONObject(index).put("value",oldPassword);
			}
			
			// Removed from the loaded DataObject and re-added below, so the update at the end
			// deletes the old rows and inserts the new ones.
			deleteCriteria = new Criteria(Column.getColumn("ADSMAutomationRequestActions","AUTOMATION_ID"),automationId,0);
			dataObj.deleteRows("ADSMAutomationRequestActions", deleteCriteria);
			deleteCriteria = new Criteria(Column.getColumn("ADSMAutomationPolicyMapping","AUTOMATION_ID"),automationId,0);
			dataObj.deleteRows("ADSMAutomationPolicyMapping", deleteCriteria);			
			// The schedule's advanced criteria are deleted at once through the persistence layer
			// after their source type and config id are saved as the old values;
			// updateActionInputDetails recreates them for external sources.
			deleteCriteria = new Criteria(Column.getColumn("AutoIntegAdvancCriteria","SCHEDULE_ID"),scheduleId,0);
			DataObject integAdvObjc = CommonUtil.getPersistence().get("AutoIntegAdvancCriteria", deleteCriteria);
			
			if(!integAdvObjc.isEmpty()){
				Row integRow = integAdvObjc.getFirstRow("AutoIntegAdvancCriteria");
				oldIntegDataSourceDetails.put("oldDataSourceType", (String)integRow.get("DATASOURCE_TYPE"));
				oldIntegDataSourceDetails.put("oldIntegConfigId", (Integer)integRow.get("CONFIG_ID"));
				CommonUtil.getPersistence().delete(deleteCriteria);
			}
			
			// The previous column filters come from the caller and are compared later with the new
			// configDetails.
			if(automationExistingDetails.has("configDetails") && (automationExistingDetails.get("configDetails") != null)){
				oldIntegDataSourceDetails.put("integColumnFilterDetails", (JSONArray)automationExistingDetails.get("configDetails"));
			} 
			
			// Deleting the mapping immediately means updateActionInputDetails always creates a
			// fresh one for data-source actions, which requests a reload unless the old-versus-new
			// check turns it off.
			deleteCriteria = new Criteria(Column.getColumn("TPIntegrationScheduleMapping","SCHEDULE_ID"),scheduleId,0);
			CommonUtil.getPersistence().delete(deleteCriteria);
			
			Row automationRow = dataObj.getRow("ADSMAutomation");
			// Captured before updateActionInputDetails overwrites SYNC_OPTION with the new sync
			// type.
			oldIntegDataSourceDetails.put("oldDataSyncType", (Long)automationRow.get("SYNC_OPTION"));
			
		}
		
		// By now automationId is concrete on both paths, so the policy and request-action rows
		// reference it directly.
		if(isPolicyBasedAutomation){
			Row policyRow = new Row("ADSMAutomationPolicyMapping");
			policyRow.set("AUTOMATION_ID",automationId);
			policyRow.set("AUTO_POLICY_ID",requestAction);
			dataObj.addRow(policyRow);

		}
		
		Row mgmtActionRow = new Row("ADSMAutomationRequestActions");
		mgmtActionRow.set("AUTOMATION_ID",automationId);
		mgmtActionRow.set("REQUEST_ACTION",requestAction);
		dataObj.addRow(mgmtActionRow);
		
		// Without an inputValue key no input rows are built and no integration mapping work runs.
		if(paramsObj.has("inputValue")){
			updateActionInputDetails(request, dataObj,paramsObj.optJSONArray("inputValue"), scheduleId, domainName, oldIntegDataSourceDetails);
		}
		
		if(update){
			// The three OU tables are cleared straight away through the persistence layer, then
			// rewritten below in a separate DataObject.
			deleteCriteria = new Criteria(Column.getColumn("ADSMSchedulersExclChildMapping","SCHEDULE_ID"),scheduleId,0);
			CommonUtil.getPersistence().delete(deleteCriteria);
			deleteCriteria = new Criteria(Column.getColumn("ADSMSchedulersExcludeOUMapping","SCHEDULE_ID"),scheduleId,0);
			CommonUtil.getPersistence().delete(deleteCriteria);
			deleteCriteria = new Criteria(Column.getColumn("ADSMSchedulersOUMapping","SCHEDULE_ID"),scheduleId,0);
			CommonUtil.getPersistence().delete(deleteCriteria);
		}
		
		// The OU maps are keyed by DN, so the selected domain name is first turned into its DN.
		String domainDN = DomainHandler.getDomainDNName(domainName);
		ArrayList selectedOUList = null;
		JSONArray selectedOUListArr = new JSONArray();
		
		// A domain without an entry leaves an empty array, giving an empty selection.
		if (domainOUList.has(domainDN)){
			selectedOUListArr = (JSONArray)domainOUList.get(domainDN);
		}
		selectedOUList = new ArrayList();
		for(int j=0;j<selectedOUListArr.length();j++){
			// Only the DN of each OU object is kept.
			selectedOUList.add(selectedOUListArr.getJSONObject(j).get("ouDN"));
		} 
		
		ArrayList excludedDomainOUList = new ArrayList();
		JSONArray excludedOUListArr = new JSONArray();
		if (excludedOUList.has(domainDN)){
			excludedOUListArr = (JSONArray)excludedOUList.get(domainDN); 
		} 
		
		for(int j=0;j<excludedOUListArr.length();j++){
			excludedDomainOUList.add(excludedOUListArr.getJSONObject(j).get("ouDN"));
		} 
		
		// Both lists go through OUUtil before the exclude-child flag is decided and before
		// anything is written.
		OUUtil.removeChildFromUnselectedOU(selectedOUList,excludedDomainOUList);
		
		// A domain missing from domainVsExcludeChildOU gets false.
		Boolean exclChildOU = domainVsExcludeChildOU.has(domainDN) ? Boolean.valueOf(domainVsExcludeChildOU.getBoolean(domainDN)) : false;
		if(selectedOUList != null) {
			// The OU rows go into their own DataObject and are added at once, so they are stored
			// even if the later save of dataObj fails.
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			Hashtable exclChildOUMap = new Hashtable(); 
			// An empty selection forces the exclude-child flag to false, as in the form path.
			if(selectedOUList.size() == 0) {
				exclChildOU = false;
			}
			exclChildOUMap.put(domainName, exclChildOU);
			SchedulerInputsUtil.addExcludeChildOUListInScheduler(exclChildOUMap, scheduleId, dObj, false);
			Hashtable excludedOUMap = new Hashtable();
			excludedOUMap.put(domainName, excludedDomainOUList);
			SchedulerInputsUtil.addExcludedOUListInScheduler(excludedOUMap, scheduleId, dObj, false);
			Hashtable selectedOUMap = new Hashtable();
			selectedOUMap.put(domainName, selectedOUList);
			SchedulerInputsUtil.addOUListInScheduler(selectedOUMap, scheduleId, dObj, false);
			CommonUtil.getPersistence().add(dObj);
		}
		
		
		if(isNotificationEnabled) {
			
			// selectedTemplates is a JSON array; each element goes through toString, so numbers
			// and numeric strings both parse. Example: ["4", 9] gives {4L, 9L}.
			JSONArray templateIdStrArr = paramsObj.getJSONArray("selectedTemplates");
			Long[] templateIds = new Long[templateIdStrArr.length()];
			for(int i=0;i<templateIdStrArr.length();i++) {
				templateIds[i]=Long.valueOf(templateIdStrArr.get(i).toString());
			}
			ScheduledMgmtUtil.setSelectedTemplateList(dataObj, automationId, templateIds);
		}
		
		// rfConfig comes from its own request parameter; when present it is parsed and
		// initialised, otherwise an empty config is used, and report filter details are added in
		// both cases.
		String rfConfigStr = request.getParameter("rfConfig");
		ReportFilterConfig rfConfig = null;
		if((rfConfigStr != null) && (!rfConfigStr.equals(""))) {
			rfConfig = new ReportFilterConfig(rfConfigStr);
			rfConfig.init();
		}else {
			rfConfig = new ReportFilterConfig();
		}
		SchedulerInputsUtil.addReportFilterDetails(rfConfig, scheduleId, dataObj, true);
	// update writes the changes and deletions on the loaded rows; create inserts every row of the
	// new DataObject.
	if(update){
		CommonUtil.getPersistence().update(dataObj);
	}
	else{
		CommonUtil.getPersistence().add(dataObj);
	}
	
	} catch (Exception e) {
		sIMFLogger.log(Level.SEVERE,"Exception occured while adding the automation. Error message: "+e.getMessage());
		e.printStackTrace();
		throw e;
	}
			
	}
	/**
	 * Rewrites an existing automation from a Struts form. All changes are made only when the
	 * joined query finds the automation; the final update call still runs when it does not.
	 * Request-action and policy rows are replaced, input rows rebuilt through the form overload of
	 * updateActionInputDetails, and the OU tables cleared and refilled.
	 */
	public static void updateAutomation(DynaValidatorForm bean,HttpServletRequest request,Long automationId,Long scheduleId,HashMap timeValues) throws Exception{
		HttpSession session = request.getSession();
		Long loginId =(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Criteria criteria = new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0);
		
		String automationName = (String)bean.get("roboName");
		String domainName = (String)bean.get("domains");
    	domainName = DomainUtil.getDomainName(domainName);
		// Same presence rules as in the form add path: autoExecution present disables automatic
		// execution, and isAppendedCSVData present stores true.
		String autoExecution = request.getParameter("autoExecution");
		String isAppendedCSVData = request.getParameter("isAppendedCSVData");
		if(isAppendedCSVData != null){
			isAppendedCSVData = "true";
		}else{
			isAppendedCSVData = "false";
		}
		if(autoExecution != null){
			autoExecution = "false";
		}else{
			autoExecution = "true";
		}
		boolean isPolicyBasedAutomation = false;
		boolean isCustom = false;
		if(((String)bean.get("repSchedule")).equalsIgnoreCase("Custom")){
			isCustom = true;
		}
		if(request.getParameter("isPolicyBasedAutomation") != null){
			isPolicyBasedAutomation = new Boolean(request.getParameter("isPolicyBasedAutomation"));
		}
		
		
		// The same joined query as the JSON path loads the automation with the rows the
		// replacement steps below delete.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMAutomationRequestActions"), new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, 1));
        query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMAutomationPolicyMapping"), new String[] { "AUTOMATION_ID" }, new String[] { "AUTOMATION_ID" }, 1));
        query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMSchedulersOUMapping"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
        query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMScheduleReportsMapping"), new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, 1));
        query.setCriteria(criteria);
        
        DataObject dataObj = CommonUtil.getPersistence().get(query);
        if (!dataObj.isEmpty()) {
        	Row row = dataObj.getRow(("ADSMAutomation"));
        	row.set("SCHEDULE_ID",scheduleId);
			row.set("AUTOMATION_NAME",automationName);
			row.set("DESCRIPTION",bean.get("description"));
			row.set("OBJECT_TYPE",bean.get("subCategory"));
			row.set("DOMAIN_NAME",domainName);
			row.set("TIME_SUMMARY",timeValues.get("timeSummary"));
			row.set("MODIFIED_TIME",System.currentTimeMillis());
			row.set("SUBJECT",automationName);
			// toString means the form must always carry a dataSourceType; only a csv source keeps
			// a location, null becoming an empty string.
			if(bean.get("dataSourceType").toString().equalsIgnoreCase("csv")){
				row.set("CSV_LOCATION",bean.get("csvLocation") != null ? bean.get("csvLocation") : "");
			}else{
				row.set("CSV_LOCATION", "");				
			}
			row.set("AUTOMATIC_EXECUTION_ENABLED" ,new Boolean(autoExecution));
			row.set("IS_POLICYBASED_AUTOMATION" ,isPolicyBasedAutomation);
			row.set("CUSTOM_SCHEDULER" , isCustom );
			
			row.set("APPENDED_CSV_DATA" ,new Boolean(isAppendedCSVData));
			Boolean isNotificationEnabled = request.getParameter("isNotificationEnabled") != null ? Boolean.valueOf(request.getParameter("isNotificationEnabled")) : false;
			row.set("IS_NOTIFY_ENABLED" ,isNotificationEnabled);
			
			// Template ids use the same comma-separated format and parsing as in addAutomation.
			if(isNotificationEnabled) {
				String templateIdStr = request.getParameter("selectedTemplateIds");
				String[] templateIdStrArr = templateIdStr.split(",");
				Long[] templateIds = new Long[templateIdStrArr.length];
				for(int i=0;i<templateIdStrArr.length;i++) {
					templateIds[i]=Long.valueOf(templateIdStrArr[i]);
				}
				ScheduledMgmtUtil.setSelectedTemplateList(dataObj, automationId, templateIds);
			}
			
			dataObj.updateRow(row);
			
			Long requestAction = (Long)bean.get("requestAction");
			
			Criteria deleteCriteria = null ;
			// Old request-action and policy rows are removed from the loaded DataObject and
			// rebuilt next, so the final update swaps them.
			deleteCriteria = new Criteria(Column.getColumn("ADSMAutomationRequestActions","AUTOMATION_ID"),automationId,0);
			dataObj.deleteRows("ADSMAutomationRequestActions", deleteCriteria);
			deleteCriteria = new Criteria(Column.getColumn("ADSMAutomationPolicyMapping","AUTOMATION_ID"),automationId,0);
			dataObj.deleteRows("ADSMAutomationPolicyMapping", deleteCriteria);
			if(isPolicyBasedAutomation){
				Row policyRow = new Row("ADSMAutomationPolicyMapping");
				policyRow.set("AUTOMATION_ID",automationId);
				policyRow.set("AUTO_POLICY_ID",requestAction);
				dataObj.addRow(policyRow);
	
			}
			Row mgmtActionRow = new Row("ADSMAutomationRequestActions");
			mgmtActionRow.set("AUTOMATION_ID",automationId);
			mgmtActionRow.set("REQUEST_ACTION",(Long)bean.get("requestAction"));
			dataObj.addRow(mgmtActionRow);
			// Runs after the new request-action row is in dataObj, which it needs for
			// AUTO_REQACTION_DETAILS_ID.
			updateActionInputDetails(bean,request, dataObj, scheduleId,isPolicyBasedAutomation);
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domains = authObject.getDomainAndOUs();
			
			// OU tables are cleared immediately; their new rows go into dataObj and are written by
			// the final update.
			Criteria deleteCriteria1 = new Criteria(Column.getColumn("ADSMSchedulersExclChildMapping","SCHEDULE_ID"),scheduleId,0);
			CommonUtil.getPersistence().delete(deleteCriteria1);
			deleteCriteria1 = new Criteria(Column.getColumn("ADSMSchedulersExcludeOUMapping","SCHEDULE_ID"),scheduleId,0);
			CommonUtil.getPersistence().delete(deleteCriteria1);
			deleteCriteria1 = new Criteria(Column.getColumn("ADSMSchedulersOUMapping","SCHEDULE_ID"),scheduleId,0);
			CommonUtil.getPersistence().delete(deleteCriteria1);
			
			Hashtable dnDomainNameMap = (Hashtable)domains.get("dnDomainNameMap");  
			Hashtable domainOUList = (Hashtable)bean.get("domainOUList"); 
			
			// Unlike the form add path, each OU table here is refilled independently, and only
			// when the form has a value for that table.
			ArrayList selectedOUList = (ArrayList)domainOUList.get(request.getParameter("domains"));
			if(selectedOUList != null) {
				Hashtable selectedOUMap = new Hashtable();
				selectedOUMap.put(domainName, selectedOUList);
				SchedulerInputsUtil.addOUListInScheduler(selectedOUMap, scheduleId, dataObj, false);
			}
			
			Hashtable excludedOUListMap = (Hashtable)bean.get("excludedOUList"); 
			
			ArrayList excludedOUList = (ArrayList)excludedOUListMap.get(dnDomainNameMap.get(request.getParameter("domains")));
			if(excludedOUList != null) {
				
				Hashtable excludedOUMap = new Hashtable();
				excludedOUMap.put(domainName, excludedOUList);
				SchedulerInputsUtil.addExcludedOUListInScheduler(excludedOUMap, scheduleId, dataObj, false);
			}
			
			Hashtable exclChildOUListMap = (Hashtable)bean.get("domainVsExcludeChildOU");
			// The exclude-child flag is looked up by the domain key from dnDomainNameMap, the same
			// way as the excluded OUs.
			Boolean isExclChildOU = (Boolean)exclChildOUListMap.get(dnDomainNameMap.get(request.getParameter("domains")));
			if(isExclChildOU != null) {
					Hashtable exclChildOUMap = new Hashtable(); 
					exclChildOUMap.put(domainName, isExclChildOU);
					SchedulerInputsUtil.addExcludeChildOUListInScheduler(exclChildOUMap, scheduleId, dataObj, false);
					
			}
			
			if(!requestAction.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)){
				// No need of report filter option for create user scheduler.
				if(bean.get("rfConfig")!=null){
					ReportFilterConfig rfConfig = (ReportFilterConfig) bean.get("rfConfig");
					SchedulerInputsUtil.addReportFilterDetails(rfConfig, scheduleId, dataObj, true);
				}
			}
        }
		// Persists every change collected in dataObj, including the row deletions made above.
		CommonUtil.getPersistence().update(dataObj);
	}
	
	/**
	 * Form-bean builder of action inputs. Each action branch fills multipleInputs with maps
	 * holding VARIABLE, VALUE, ISMULTIPLE and, for multi-valued inputs, multiInputValuesList of
	 * FcOption entries; flag records that something was built. For subCategory 11 it also keeps
	 * the integration mapping and may start a background load of current records. Then each map
	 * becomes AutoReqActionInputDetails rows with AutoReqActionMultiInputDetails children. The
	 * caller must have added both the ADSMAutomation and the request-action rows to dataObj.
	 */
	private static void updateActionInputDetails(DynaValidatorForm bean,HttpServletRequest request,DataObject dataObj,Long scheduleId,boolean isPolicyBasedAutomation) throws Exception{
		Long requestAction = (Long)bean.get("requestAction");
		Row mgmtActionRow = dataObj.getRow("ADSMAutomationRequestActions");
		int subCategory = ((Integer)bean.get("subCategory")).intValue();
		BeanMap props = (BeanMap) bean.get("props");
    	// This placeholder id links every input row to the request-action row before the keys are
    	// generated.
    	UniqueValueHolder reqActionDetailsId = (UniqueValueHolder)mgmtActionRow.get("AUTO_REQACTION_DETAILS_ID");
		String inputValue = (String) bean.get("inputValue");
		String inputName = "";
		boolean flag = false;
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		ArrayList<HashMap> multipleInputs = new ArrayList<HashMap>();
		// toString requires the form to carry a dataSourceType; its value chooses which data
		// source options are appended.
		String dataSourceType = bean.get("dataSourceType").toString();
		HashMap inputMap = new HashMap();
		// Policy-based automations store a single multi-valued "Policy" input. A non-CSV source
		// parses dbConfigId, and the mapping is updated in both cases, with config id 0 for CSV;
		// the reload flag it returns is not used in this branch.
		if(isPolicyBasedAutomation){
			JSONObject inputDetails = null;
			inputMap = new HashMap();
			inputMap.put("VARIABLE","Policy");
			inputMap.put("VALUE","");
			inputMap.put("ISMULTIPLE", true);
			ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
			// The list is placed in the map before it is filled; later additions still show up
			// because the map holds the same list object.
			inputMap.put("multiInputValuesList", inputsList);
			FcOption fcOption = null;
			Integer configId=0;
			if(!dataSourceType.equalsIgnoreCase("CSV")){
				configId= Integer.parseInt((bean.get("dbConfigId")).toString());			
			}
			updateIntegrationScheduleMapping(configId,scheduleId,dataSourceType);			
			ArrayList externalSource = ADMPExternalHCMUtil.getExternalSources();
			// Only external sources get options: dbConfigId, the saved criteria id when the form
			// carries one, dataSourceType and isAddCurrentRecords "true". Any other source leaves
			// the Policy input without options.
			if((externalSource != null) && (externalSource.contains(dataSourceType))){			
				fcOption = new FcOption();
		        fcOption.setLabel("dbConfigId");
		        fcOption.setValue((String)bean.get("dbConfigId"));
		        inputsList.add(fcOption);
		        if(bean.get("integAdvncCriteriaId") != null && !bean.get("integAdvncCriteriaId").equals("")){
					Long automationId = Long.getLong(mgmtActionRow.get("AUTOMATION_ID").toString());
					Long integAdvncCriteriaId = AutomationUtil.saveIntegAdvncDetails(scheduleId,new JSONObject(request.getParameter("integAdvncCriteriadetails")), dataObj); 
			        fcOption = new FcOption();
			        fcOption.setLabel("integAdvncCriteriaId");
			        fcOption.setValue(integAdvncCriteriaId.toString());
			        inputsList.add(fcOption);		
		        }
		        fcOption = new FcOption();
		        fcOption.setLabel("dataSourceType");
		        fcOption.setValue(dataSourceType);
		        inputsList.add(fcOption);	
		        
		        fcOption = new FcOption();
		        fcOption.setLabel("isAddCurrentRecords");
		        fcOption.setValue("true");
		        inputsList.add(fcOption);
	        }
			multipleInputs.add(inputMap);
			flag = true;
		}else if((inputValue != null && !inputValue.equals("")) || subCategory == 11){
			// All remaining branches need a non-empty form inputValue unless subCategory is 11.
			// Actions 4, 34, 42 and 53 store a target container: as one multi-valued MoveUsers
			// input with data source options for subCategory 11, otherwise as three single-valued
			// inputs.
			if(requestAction.equals(4L) || requestAction.equals(34L) || requestAction.equals(42L) || requestAction.equals(53L)){
				if(subCategory == 11){
					inputMap = new HashMap();
					inputMap.put("VARIABLE","MoveUsers");
					inputMap.put("VALUE","");
					inputMap.put("ISMULTIPLE", true);
					ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
					inputMap.put("multiInputValuesList", inputsList);
					// setDataSourceValuesAsFC appends to the list already in the map and returns
					// it, so assigning its result changes nothing the map holds.
					inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
					FcOption fcOption = new FcOption();
							fcOption = new FcOption();
					        fcOption.setLabel("Container");
					        fcOption.setValue(inputValue);
					        inputsList.add(fcOption);
					        fcOption = new FcOption();
					        fcOption.setLabel("domainSelect");
					        fcOption.setValue((String) bean.get("domainSelect"));
					        inputsList.add(fcOption);
					        fcOption = new FcOption();
					        fcOption.setLabel("selectedOUName");
					        fcOption.setValue((String) bean.get("selectedOUName"));
					        inputsList.add(fcOption);
					        multipleInputs.add(inputMap);
					        flag = true;
				}else{
					// inputName is set here because the writing loop stores single-valued inputs
					// only when inputName and inputValue are both non-null.
					inputName = "Container";
	            	inputMap.put("VARIABLE","Container");
		    		inputMap.put("VALUE",inputValue);
		    		inputMap.put("ISMULTIPLE", false);
					multipleInputs.add(inputMap);
					flag = true;
					out.log(Level.INFO, "inputName: "+inputName+"inputValue: "+inputValue);
					inputMap = new HashMap();
					inputMap.put("VARIABLE","domainSelect");
					inputMap.put("VALUE",(String) bean.get("domainSelect"));
					inputMap.put("ISMULTIPLE", false);
					multipleInputs.add(inputMap);
					
					inputMap = new HashMap();
					inputMap.put("VARIABLE","selectedOUName");
					inputMap.put("VALUE",(String) bean.get("selectedOUName"));
					inputMap.put("ISMULTIPLE", false);
					multipleInputs.add(inputMap);
			
				}
			}else if(
				requestAction.equals(1L) || 
				requestAction.equals(3L) || 
				requestAction.equals(2L) || 
				requestAction.equals(5L)
			) {
				// Actions 1, 3, 2 and 5 need no value of their own; they store an empty
				// multi-valued input under a fixed name, with data source options only for
				// subCategory 11.
				JSONObject inputDetails = null;
				inputMap = new HashMap();
				if(requestAction.equals(1L)){
					inputMap.put("VARIABLE","DisableUsers");
				} else if(requestAction.equals(3L)) {
					inputMap.put("VARIABLE","DeleteUsers");
				} else if(requestAction.equals(2L)) {
					inputMap.put("VARIABLE","EnableUsers");
				} else if(requestAction.equals(5L)) {
					inputMap.put("VARIABLE","UnlockUsers");
				}
				inputMap.put("VALUE","");
				inputMap.put("ISMULTIPLE", true);
				ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
				inputMap.put("multiInputValuesList", inputsList);
				if(subCategory == 11){
					inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
				}
				flag = true;
				multipleInputs.add(inputMap);
			}else if(requestAction.compareTo(WorkFlowUtil.ADDTO_GROUP_ACTION_ID) == 0|| requestAction.compareTo(WorkFlowUtil.COMPUTER_ADDTO_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CONTACT_ADDTO_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.GROUP_ADDTO_GROUP_ACTION_ID) == 0){
				
					// Each group in the props map becomes one option built from its SID and name.
					// Hashtable enumeration order is not fixed, so the stored order can vary
					// between saves.
					Hashtable addToGroupSidVsNameMap = (Hashtable)props.get("addToGroupSidVsNameMap");
					inputMap= new HashMap();
					inputMap.put("VARIABLE","AddToGroup");
					inputMap.put("ISMULTIPLE", true);
					String groupSid = "";
					ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
					if (addToGroupSidVsNameMap != null && addToGroupSidVsNameMap.size() > 0)
					{
						Enumeration groupMapKeys = addToGroupSidVsNameMap.keys();
						while (groupMapKeys.hasMoreElements()) {
							groupSid = (String) groupMapKeys.nextElement();
							FcOption fcOption = new FcOption(groupSid, (String)addToGroupSidVsNameMap.get(groupSid),false);
							inputsList.add(fcOption);
						}
					}
					if(subCategory == 11){
						inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
					}
					inputMap.put("multiInputValuesList",inputsList);
					multipleInputs.add(inputMap);
					flag = true;
			}else if(requestAction.compareTo(WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID) == 0|| requestAction.compareTo(WorkFlowUtil.COMPUTER_REMOVEFROM_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CONTACT_REMOVEFROM_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.GROUP_REMOVEFROM_GROUP_ACTION_ID) == 0){
					// The isRemoveAllGroup option always comes first in the list; when the
					// parameter is present (any value) it is "true" and the individual groups are
					// not stored.
					inputMap= new HashMap();
					inputMap.put("VARIABLE","RemoveFromGroup");
					inputMap.put("ISMULTIPLE", true);
					ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
					inputMap.put("multiInputValuesList",inputsList);
					multipleInputs.add(inputMap);	
					
					inputValue = "false";
					String isRemoveAllGroup = request.getParameter("isRemoveAllGroup");
					if(isRemoveAllGroup != null)
					{
						inputValue = "true";
					}
					FcOption fcOption = new FcOption(inputValue,"isRemoveAllGroup",false);
					inputsList.add(fcOption);	
					if(subCategory == 11){
					inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
					}
					
					if(!inputValue.equals("true")){						
					Hashtable removeFromGroupSidVsNameMap = (Hashtable)props.get("removeFromGroupSidVsNameMap");
					
					String groupSid = "";
					if (removeFromGroupSidVsNameMap != null && removeFromGroupSidVsNameMap.size() > 0)
					{
						Enumeration groupMapKeys = removeFromGroupSidVsNameMap.keys();
						while (groupMapKeys.hasMoreElements()) {
							groupSid = (String) groupMapKeys.nextElement();
							inputsList.add(new FcOption(groupSid, (String)removeFromGroupSidVsNameMap.get(groupSid),false));
						}
					}
					}
					flag = true;
			}else if(requestAction.equals(6L)){
			
					// Action 6 stores password settings. The literal password is added only when
					// passwordType is "ownPassword", and data source options are appended for
					// every subCategory, not only 11.
					inputName = "Password";
					inputValue = (String)bean.get("passwordType");
					inputMap = new HashMap();
					inputMap.put("VARIABLE","Password");
					inputMap.put("ISMULTIPLE", true);
					ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
					inputMap.put("multiInputValuesList", inputsList);
					FcOption fcOption =  new FcOption();
					if(inputValue.equals("ownPassword")){
						fcOption = new FcOption();
				       	fcOption.setLabel("Password");
				        fcOption.setValue((String)bean.get("newPassword"));
				        inputsList.add(fcOption);
					}
					inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
					
					fcOption = new FcOption();
			        fcOption.setLabel("PasswordType");
			        fcOption.setValue(inputValue);
			        inputsList.add(fcOption);
			        
			        // Each password flag is stored only when its request parameter is present,
			        // with the parameter's own text as value.
			        String isMustChangePwd = request.getParameter("isMuchChangePwdAtNextLogon");
			        if(isMustChangePwd != null){
			        	fcOption = new FcOption();
				        fcOption.setLabel("UserMustChangePwd");
				        fcOption.setValue(isMustChangePwd);
				        inputsList.add(fcOption);
			        }
			        
			        String isCantChangePassword = request.getParameter("isCantChangePwd");
			        if(isCantChangePassword != null){
			        	fcOption = new FcOption();
				        fcOption.setLabel("CantChangePwd");
				        fcOption.setValue(isCantChangePassword);
				        inputsList.add(fcOption);
			        }
			        
			        
			        String isPasswordNeverExpires = request.getParameter("isPwdNeverExpires");
			        if(isPasswordNeverExpires != null){
			        	fcOption = new FcOption();
				        fcOption.setLabel("PwdNeverExpires");
				        fcOption.setValue(isPasswordNeverExpires);
				        inputsList.add(fcOption);
			        }
			        
					multipleInputs.add(inputMap);
					flag = true;
					
				
			}else if(requestAction.equals(18L)) {
				// Action 18 stores auto-reply settings. Both messages are HTML-sanitised before
				// storage, the outside message only when sendOutsideMsg is "true".
				inputName = "IsSendAutoReply";
				inputValue = (String)bean.get("sendAutoReply");
				inputMap = new HashMap();
				inputMap.put("VARIABLE","IsSendAutoReply");
				inputMap.put("ISMULTIPLE", true);
				ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
				inputMap.put("multiInputValuesList", inputsList);
					
				FcOption fcOption = new FcOption();
		        fcOption.setLabel("IsSendAutoReply");
		        fcOption.setValue(inputValue);
		        inputsList.add(fcOption);
		        
		        fcOption = new FcOption();
		        fcOption.setLabel("IsSendOutsideMsg");
		        fcOption.setValue((String)bean.get("sendOutsideMsg"));
		        inputsList.add(fcOption);
		        
				fcOption = new FcOption();
		        fcOption.setLabel("InsideMessage");
		        fcOption.setValue(CommonUtil.checkAndSanitizeHTML((String)bean.get("insideMsg")));
		        inputsList.add(fcOption);
				
		        if(((String)bean.get("sendOutsideMsg")).equals("true")){
		        	
		        	fcOption = new FcOption();
			        fcOption.setLabel("OutsideMessage");
			        fcOption.setValue(CommonUtil.checkAndSanitizeHTML((String)bean.get("outsideMsg")));
			        inputsList.add(fcOption);
			        
		        }
		        
		        fcOption = new FcOption();
			    fcOption.setLabel("IsAutoReplyTimeBased");
			    fcOption.setValue((String)bean.get("isTimeBased"));
			    inputsList.add(fcOption);
		        
		        // Start and end dates and the hour and minute fields are stored only for a
		        // time-based reply; otherwise only IsAutoReplyTimeBased is written.
		        if(((String)bean.get("isTimeBased")).equals("true")){
		        	fcOption = new FcOption();
			        fcOption.setLabel("ReplyStartDate");
			        fcOption.setValue((String)bean.get("replyStartDate"));
			        inputsList.add(fcOption);
			        
			        
			        fcOption = new FcOption();
			        fcOption.setLabel("ReplyEndDate");
			        fcOption.setValue((String)bean.get("replyEndDate"));
			        inputsList.add(fcOption);
			        
			        
			        
			        
			        fcOption = new FcOption();
			        fcOption.setLabel("StartHr");
			        fcOption.setValue((String)bean.get("startHr"));
			        inputsList.add(fcOption);
			        
			        fcOption = new FcOption();
			        fcOption.setLabel("StartMin");
			        fcOption.setValue((String)bean.get("startMin"));
			        inputsList.add(fcOption);
			        
			        fcOption = new FcOption();
			        fcOption.setLabel("EndHr");
			        fcOption.setValue((String)bean.get("endHr"));
			        inputsList.add(fcOption);
			        
			        fcOption = new FcOption();
			        fcOption.setLabel("EndMin");
			        fcOption.setValue((String)bean.get("endMin"));
			        inputsList.add(fcOption);
		        }
		        
		        inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
		        
		        multipleInputs.add(inputMap);
		        flag = true;
			}else if(requestAction.equals(10L) || requestAction.equals(37L)) {
				// Actions 10 and 37 carry the script text. The multi-valued writing loop does not
				// store VALUE, so the text reaches the database as the CustomScript option.
				inputName = "CustomScript";
				inputValue = (String) bean.get("customScriptVal");
				inputMap = new HashMap();
				inputMap.put("VARIABLE", inputName);
				inputMap.put("VALUE", inputValue);
				inputMap.put("ISMULTIPLE", true);
				ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
				inputMap.put("multiInputValuesList", inputsList);
				FcOption fcOption = new FcOption();
				fcOption.setLabel(inputName);
				fcOption.setValue(inputValue);
				inputsList.add(fcOption);
				if (subCategory == 11) {
					inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
				}
				multipleInputs.add(inputMap);
				flag = true;
			}else if(requestAction.equals(11L)) {
				System.out.println("AAA"+(String) bean.get("disableDeleteMailbox"));
				// Action 11 stores the form's disableDeleteMailbox choice as its only option, then
				// the data source options.
				inputName = "DisableDeleteMailbox";
				inputValue = (String) bean.get("disableDeleteMailbox");
				inputMap = new HashMap();
				inputMap.put("VARIABLE","DisableDeleteMailbox");
				inputMap.put("ISMULTIPLE", true);
				ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
				inputMap.put("multiInputValuesList", inputsList);
				FcOption fcOption = new FcOption();
			    fcOption.setLabel("DisableDeleteMailbox");
			    fcOption.setValue(inputValue);
			    inputsList.add(fcOption);
			    
				inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
			    
			    multipleInputs.add(inputMap);
			    flag = true;
			}else if(requestAction.equals(15L)) {
				// Action 15 stores the home drive, the path and a retain option, which takes the
				// form's inputValue.
				inputName = "MoveHomeFolder";
				inputMap = new HashMap();
				inputMap.put("VARIABLE","MoveHomeFolder");
				inputMap.put("ISMULTIPLE", true);
				ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
				inputMap.put("multiInputValuesList", inputsList);
				FcOption fcOption = new FcOption();
			    fcOption.setLabel("drive");
			    fcOption.setValue((String)bean.get("homeDrive"));
			    inputsList.add(fcOption);
			    
			    fcOption = new FcOption();
			    fcOption.setLabel("path");
			    fcOption.setValue((String)bean.get("homeDirectoryPath"));
			    inputsList.add(fcOption);
			    
			    fcOption = new FcOption();
			    fcOption.setLabel("retain");
			    fcOption.setValue(inputValue);
			    inputsList.add(fcOption);
			    
				inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
			    
			    multipleInputs.add(inputMap);
			    flag = true;
			}else if(requestAction.equals(13L)) {
				// Action 13 stores both the "...1" form fields and the plain ones under separate
				// labels, then the data source options.
				inputMap = new HashMap();
				inputMap.put("VARIABLE","CreateMailBox");
				inputMap.put("ISMULTIPLE", true);
				ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
				inputMap.put("multiInputValuesList", inputsList);
				FcOption fcOption = new FcOption();
			    fcOption.setLabel("mailFormat");
			    fcOption.setValue((String)bean.get("mail_alias_format_sel1"));
			    inputsList.add(fcOption);
			    
			    fcOption = new FcOption();
			    fcOption.setLabel("serverName");
			    fcOption.setValue((String)bean.get("ServerNameValues1"));
			    inputsList.add(fcOption);
			    
			    fcOption = new FcOption();
			    fcOption.setLabel("mailBoxStore");
			    fcOption.setValue((String)bean.get("MailBoxStores1"));
			    inputsList.add(fcOption);
			    
			    fcOption = new FcOption();
			    fcOption.setLabel("mailFormatValue");
			    fcOption.setValue((String)bean.get("mail_alias_format_sel"));
			    inputsList.add(fcOption);
			    
			    fcOption = new FcOption();
			    fcOption.setLabel("serverNameValue");
			    fcOption.setValue((String)bean.get("ServerNameValues"));
			    inputsList.add(fcOption);
			    
			    fcOption = new FcOption();
			    fcOption.setLabel("mailBoxStoresValue");
			    fcOption.setValue((String)bean.get("MailBoxStores"));
			    inputsList.add(fcOption);
			    
				inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
			    
			    multipleInputs.add(inputMap);
			    flag = true;
			}else if(requestAction.equals(14L)) {
				// Action 14 stores the photo import settings together with the requesting host and
				// a photo folder computed by ModifyPhotoListener from the normalised domain and
				// the attribute name.
				inputName = "ManageuserPhotos";
				inputMap = new HashMap();
				inputMap.put("VARIABLE","ManageuserPhotos");
				inputMap.put("ISMULTIPLE", true);
				ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
				inputMap.put("multiInputValuesList", inputsList);
				FcOption fcOption = new FcOption();
					    fcOption.setLabel("folderpath");
					    fcOption.setValue((String)bean.get("importPhotoSharePath"));
					    inputsList.add(fcOption);
					    
					    fcOption = new FcOption();
					    fcOption.setLabel("format");
					    fcOption.setValue((String)bean.get("formatDisplay"));
					    inputsList.add(fcOption);
					    
					    fcOption = new FcOption();
					    fcOption.setLabel("attributeName");
					    fcOption.setValue((String)bean.get("attribName"));
					    inputsList.add(fcOption);
					    
					    fcOption = new FcOption();
					    fcOption.setLabel("uniqueOperationId");
					    fcOption.setValue((String)bean.get("uniqueOperationId"));
					    inputsList.add(fcOption);
					    
					    fcOption = new FcOption();
					    fcOption.setLabel("hostId");
					    fcOption.setValue(request.getRemoteHost());
					    inputsList.add(fcOption);
					    
					    fcOption = new FcOption();
				    	String domainName = (String)bean.get("domains");
				    	domainName = DomainUtil.getDomainName(domainName);
				    	String photoFolderName = ModifyPhotoListener.getPhotoFolder(request,domainName,(String)bean.get("attribName"));
					    fcOption.setLabel("photoFolderName");
					    fcOption.setValue(photoFolderName);
					    inputsList.add(fcOption);
					    
					    inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
					    
					    
			    multipleInputs.add(inputMap);
			    flag = true;
			}else if(requestAction.equals(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID)) {
				// Hide-from-address-list stores the form's inputValue as its single option.
				inputName = "hideFromAddrList";
				inputMap = new HashMap();
				inputMap.put("VARIABLE","hideFromAddrList");
				inputMap.put("ISMULTIPLE", true);
				ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
				inputMap.put("multiInputValuesList", inputsList);
				FcOption fcOption =  new FcOption();
				fcOption.setLabel("hideFromAddrList");
				fcOption.setValue(inputValue);
				inputsList.add(fcOption);
				
				inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
				
				multipleInputs.add(inputMap);
				flag = true;
			}else if(requestAction.equals(WorkFlowUtil.CREATE_GROUP_ACTION_ID) || requestAction.equals(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) || requestAction.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) || requestAction.equals(WorkFlowUtil.MODIFY_USER_ACTION_ID)) {
				// Template-based actions store single-valued rows. The writing loop needs
				// inputName and inputValue non-null, so a null template means none of these rows,
				// including the data source ones, is written.
				inputName = "template";
				inputValue = (String)bean.get("template");
				ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
				flag = true;
				inputMap = new HashMap();
				inputMap.put("VARIABLE","template");
				inputMap.put("VALUE",inputValue);
				inputMap.put("ISMULTIPLE", false);
				multipleInputs.add(inputMap);
                String dbConfId = request.getParameter("dbConfigId");
				// For csv, the type and location rows are added only when the location is
				// non-empty; a CSV source without a location stores just the template.
				if((dataSourceType != null) && (dataSourceType.equalsIgnoreCase("csv"))){

				    String csvLoc = (String)bean.get("csvLocation");
					if(!csvLoc.isEmpty()){
					        inputMap = new HashMap();
							inputMap.put("VARIABLE","dataSourceType");
							inputMap.put("VALUE","csv");
							inputMap.put("ISMULTIPLE", false);
							multipleInputs.add(inputMap);
							inputMap = new HashMap();
							inputMap.put("VARIABLE","csvLocation");
							inputMap.put("VALUE",csvLoc);
							inputMap.put("ISMULTIPLE", false);
							multipleInputs.add(inputMap);
					}	
			    }else if(dataSourceType != null){
			    	// Other sources store type and config id from request parameters,
			    	// isAddCurrentRecords when non-empty (the parameter must exist), and the saved
			    	// criteria id when criteria details were sent.
			    	inputMap = new HashMap();
					inputMap.put("VARIABLE","dataSourceType");
					inputMap.put("VALUE",dataSourceType);
					inputMap.put("ISMULTIPLE", false);
					multipleInputs.add(inputMap);
					inputMap = new HashMap();
					inputMap.put("VARIABLE","dbConfigId");
					inputMap.put("VALUE",request.getParameter("dbConfigId"));
					inputMap.put("ISMULTIPLE", false);
					multipleInputs.add(inputMap);
					String isAddCurrentRecords = request.getParameter("isAddCurrentRecords");
					if(!isAddCurrentRecords.isEmpty()){
					    inputMap = new HashMap();
					    inputMap.put("VARIABLE","isAddCurrentRecords");
						inputMap.put("VALUE",isAddCurrentRecords);
						inputMap.put("ISMULTIPLE", false);
						multipleInputs.add(inputMap);
					}
					if(request.getParameter("integAdvncCriteriadetails") != null){
						Long automationId = Long.getLong(mgmtActionRow.get("AUTOMATION_ID").toString());
						Long integAdvncCriteriaId = AutomationUtil.saveIntegAdvncDetails(scheduleId,new JSONObject(request.getParameter("integAdvncCriteriadetails")), dataObj); 
				        inputMap = new HashMap();
				        inputMap.put("VARIABLE","integAdvncCriteriaId");
				        inputMap.put("VALUE",integAdvncCriteriaId);
						inputMap.put("ISMULTIPLE", false);
						multipleInputs.add(inputMap);  
			        }
					
				}
			}else if(requestAction.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)){
				// Modify-user-attributes turns each key of the UI's JSON object into an option
				// with that key as label; with no UI selection the object is empty, so only the
				// data source options are stored.
				JSONObject inputDetails = null;
				inputMap = new HashMap();
				inputMap.put("VARIABLE","modifyUserAttributes");
				inputMap.put("ISMULTIPLE", true);
				ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
				inputMap.put("multiInputValuesList", inputsList);
	        	String modifyUserAttribInputs =  request.getParameter("modifyUserAttribInputs");
	            if(modifyUserAttribInputs != null && !modifyUserAttribInputs.equals("")){
	            	out.log(Level.INFO,"ModifyUserAttibute action's input details selected from UI.");
	            	inputDetails = new JSONObject(modifyUserAttribInputs);
	            }else{
	            	out.log(Level.INFO,"ModifyUserAttibute action's input not selected from UI. So get the details from imported csv files");
	        		inputDetails = new JSONObject();
	            }
	            flag = true;
	            Iterator inputKeys = inputDetails.keys();
	            while(inputKeys.hasNext()){
	            	String key = (String) inputKeys.next();
	            	inputsList.add(new FcOption(inputDetails.getString(key),key,false));
	            }
	            FcOption fcOption =  new FcOption();
		        fcOption.setLabel("dataSourceType");
		        fcOption.setValue((String)bean.get("dataSourceType"));
		        inputsList.add(fcOption);
				
				inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
				
		        
	            multipleInputs.add(inputMap);
			}else if(requestAction.equals(WorkFlowUtil.REMOVE_O365_LICENSES_ID) || requestAction.equals(WorkFlowUtil.ASSIGN_O365_LICENSES_ID)){
				// License actions store the normalised domain, the remove-all flag and the
				// selected licenses, then the data source options.
				String domainName = (String) bean.get("domains");
				domainName = DomainUtil.getDomainName(domainName);
				inputMap = new HashMap();
				inputMap.put("VARIABLE","o365LicenseDetails");
				inputMap.put("ISMULTIPLE", true);
				ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
				inputsList.add(new FcOption(domainName,"domain",false));
				inputsList.add(new FcOption((String)bean.get("isRemoveAllO365License"),"isRemoveAllO365License",false));
				inputsList.add(new FcOption((String)bean.get("selectedO365Licenses"),"selectedO365Licenses",false));
				
				inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
				
				inputMap.put("multiInputValuesList", inputsList);
				multipleInputs.add(inputMap);
				flag = true;
			}else if(subCategory == 11){
				// Any other action with subCategory 11 still gets a multi-valued input carrying
				// only the data source options.
				inputMap = new HashMap();
				inputMap.put("VARIABLE","noInputActions");
				inputMap.put("VALUE",inputValue);
				inputMap.put("ISMULTIPLE", true);
				ArrayList<FcOption> inputsList = new ArrayList<FcOption>();
				inputMap.put("multiInputValuesList", inputsList);
				inputsList = setDataSourceValuesAsFC(dataSourceType,inputsList,bean,scheduleId,request,mgmtActionRow,dataObj);
				multipleInputs.add(inputMap);
				flag = true;
			}
			// Integration upkeep for subCategory 11: non-CSV, non-empty sources update the mapping
			// with the form's dbConfigId and may start a load; CSV or empty sources update it with
			// config id 0 and start nothing.
			if(subCategory == 11){
				if((dataSourceType != null) && (!dataSourceType.equalsIgnoreCase("CSV")) && !dataSourceType.isEmpty()){
					Integer configId = Integer.parseInt(bean.get("dbConfigId").toString());
					boolean checkAddRecords = updateIntegrationScheduleMapping(configId,scheduleId,dataSourceType);
					String isAddCurrentRecords = (String)bean.get("isAddCurrentRecords");
					// Action 3 always asks for current records, whatever the form says.
					if(requestAction.equals(3L)){
						isAddCurrentRecords = "true";
					}
					// A load starts only when the mapping is new, or changed with no local table
					// yet, and isAddCurrentRecords is "true"; the values below are copied for the
					// worker thread.
					if(checkAddRecords && (isAddCurrentRecords != null) && isAddCurrentRecords.equalsIgnoreCase("true")){
						final int confId = configId;
						final Long schId = scheduleId;
						final String runNow = request.getParameter("Run_Now");
						final DataObject dataObject = dataObj;
						final Row r = dataObject.getRow("ADSMAutomation");
						final Long loginId = (Long)r.get("CREATED_BY");
						final Long action = requestAction;
						final String configType = request.getParameter("dataSourceType");
						final String domainName = DomainUtil.getDomainName((String)bean.get("domains"));
						final Long integAdvncCriteriaId = (Long)bean.get("integAdvncCriteriaId");
						// Loads the data source's current records in the background, then runs the scheduler when requested.
						new Thread("AutomationIntgerationThread"){
							@Override
							public void run(){
								try{
									// Each named source type loads under a lock on its class, so
									// loads of one type run one at a time; integratedCSV shares
									// the BambooHR lock. Custom applications and all other types
									// fall through to the DB data source.
									if(configType.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(configType)){
										synchronized(WorkdayInputDataSource.class){
											WorkdayInputDataSource dataSource = new WorkdayInputDataSource(confId, schId, null);
											dataSource.setDomainName(domainName);
											dataSource.addCurrentRecordsToDB();
										}
									}else if(configType.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(configType)){
										synchronized(ZPeopleInputDataSource.class){
											ZPeopleInputDataSource dataSource = new ZPeopleInputDataSource(confId, schId, null);
											dataSource.setDomainName(domainName);
											dataSource.addCurrentRecordsToDB();
										}
									}else if(configType.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(configType)){
										synchronized(UltiproInputDataSource.class){
											UltiproInputDataSource dataSource = new UltiproInputDataSource(confId, schId, null);
											dataSource.setDomainName(domainName);
											dataSource.addCurrentRecordsToDB();
										}
									}else if(configType.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(configType)){
										synchronized(BambooHRInputDataSource.class){
											BambooHRInputDataSource dataSource = new BambooHRInputDataSource(confId, schId, null);
											dataSource.setDomainName(domainName);
											dataSource.addCurrentRecordsToDB();
										}
									}else if(configType.equalsIgnoreCase("integratedCSV") && !ADMPExternalDSCache.isCustomApplication(configType)){
										synchronized(BambooHRInputDataSource.class){
											CSVInputDataSource dataSource = new CSVInputDataSource(confId, schId, null);
											dataSource.setDomainName(domainName);
											dataSource.addCurrentRecordsToDB();
										}
									}else{
										synchronized(DBInputDataSource.class){
											DBInputDataSource dataSource = DBInputDataSource.getInstance(confId, schId, null);
											dataSource.addCurrentRecordsToDB();
										}
									}
									// Run Now starts the MgmtAutomation task for this schedule
									// only when Run_Now is "true" and the schedule has a task
									// instance.
									if(runNow != null && runNow.equals("true")){
										out.log(Level.INFO,"Run Now options selected.");
										Long taskInstanceId = SchedulerUtil.getTaskInstanceId(schId);
										Long taskId = SchedulerUtil.getTaskID("MgmtAutomation");
										out.log(Level.INFO,"Going the run the scheduler for the instance "+taskInstanceId);
										if(taskInstanceId != null){
											SchedulerExecution task = new SchedulerExecution(taskInstanceId, taskId, "ScheMgmtAutomationThread");
											task.start();
										}
									}
									// The schedule is marked COMPLETED after a successful load; a
									// failure is only printed, and the status call is then
									// skipped.
									SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForAutomation();
									runNowObj.updateScheduleStatus(loginId, schId, "COMPLETED", "", "");
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}.start();
					}
				}else{
					updateIntegrationScheduleMapping(0,scheduleId,dataSourceType);
				}
			}
		}
		if(flag){
			// Each built input map becomes stored rows; the method-level flag ensures this happens
			// only when some branch produced an input.
			for(HashMap singleInput : multipleInputs){
				Object inputVariabletName = singleInput.get("VARIABLE");
				Object value = singleInput.get("VALUE");
				boolean isMultiple = (Boolean) singleInput.get("ISMULTIPLE");
				if(isMultiple == false){
					// This check uses the method-level inputName and inputValue, not the entry's
					// own values, so one null suppresses every single-valued entry of this call.
					if(inputName != null && inputValue != null) {
						Row reqActionInputDetailsRow = new Row("AutoReqActionInputDetails");
						reqActionInputDetailsRow.set("VARIABLE_NAME",inputVariabletName);
						reqActionInputDetailsRow.set("VALUE",value);
						reqActionInputDetailsRow.set("AUTO_REQACTION_DETAILS_ID",reqActionDetailsId);
						dataObj.addRow(reqActionInputDetailsRow);
					}
				}else{
					ArrayList<FcOption> inputsList = (ArrayList<FcOption>) singleInput.get("multiInputValuesList");
					Row reqActionInputDetailsRow = new Row("AutoReqActionInputDetails");
					reqActionInputDetailsRow.set("VARIABLE_NAME",inputVariabletName);
					reqActionInputDetailsRow.set("IS_MULTIPLE_VALUE",isMultiple);
					reqActionInputDetailsRow.set("AUTO_REQACTION_DETAILS_ID", reqActionDetailsId);
					dataObj.addRow(reqActionInputDetailsRow);
					// Key generation gives the concrete ACTION_SINGLE_INPUT_ID that the child rows
					// below store.
					DataAccess.generateValues(reqActionInputDetailsRow);
					Long singleInputId = (Long)reqActionInputDetailsRow.get("ACTION_SINGLE_INPUT_ID");
					for (FcOption fcOption : inputsList) {	
						Row reqActionMultiInputDetailsRow = new Row("AutoReqActionMultiInputDetails");
						// As in the JSON path, an option's value goes to CLIENT_VALUE and its
						// label to SERVER_VALUE.
						reqActionMultiInputDetailsRow.set("CLIENT_VALUE", fcOption.getValue());
						reqActionMultiInputDetailsRow.set("SERVER_VALUE", fcOption.getLabel());
						reqActionMultiInputDetailsRow.set("ACTION_SINGLE_INPUT_ID", singleInputId);
						dataObj.addRow(reqActionMultiInputDetailsRow);
					}
					
				}
			}
		}
		// When no load is requested ("false") and the action is not modify-attributes, create-user
		// or delete-user, the schedule is marked COMPLETED at once, since no worker thread will do
		// it.
		if(request.getParameter("isAddCurrentRecords") != null && request.getParameter("isAddCurrentRecords").equalsIgnoreCase("false") && !requestAction.equals(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) && !requestAction.equals(WorkFlowUtil.CREATE_USER_ACTION_ID) && !requestAction.equals(WorkFlowUtil.DELETE_USER_ACTION_ID)){
			final Long schId = scheduleId;
			final DataObject dataObject = dataObj;
    		final Row r = dataObject.getRow("ADSMAutomation");
    		final Long loginId =(Long)r.get("CREATED_BY");
			SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForAutomation();
			runNowObj.updateScheduleStatus(loginId, schId, "COMPLETED", "", "");	
		}
		
	}
	
	/**
	 * Form variant that appends data source options to inputsList and returns that same list. For
	 * external sources with a criteria id in the form, details are saved and dbConfigId plus the
	 * criteria id added; isAddCurrentRecords comes from the request. CSV with a location adds
	 * isAddCurrentRecords "true". dataSourceType is always added, and addReportObjs when
	 * reportValue is non-empty.
	 */
	private static ArrayList<FcOption> setDataSourceValuesAsFC(String dataSourceType,ArrayList<FcOption> inputsList, DynaValidatorForm bean,Long scheduleId,HttpServletRequest request,Row mgmtActionRow,DataObject dataObj){
		
		  FcOption fcOption = new FcOption();
		  ArrayList externalSource = ADMPExternalHCMUtil.getExternalSources();
		  if((externalSource != null) && (externalSource.contains(dataSourceType))){
			  	if(bean.get("integAdvncCriteriaId") != null){
			  		Long automationId = Long.getLong(mgmtActionRow.get("AUTOMATION_ID").toString());
			  		Long integAdvncCriteriaId = (Long)bean.get("integAdvncCriteriaId");
			  		try {
						// If the criteria JSON cannot be parsed, the error is printed and the id
						// from the form is stored instead.
						integAdvncCriteriaId = AutomationUtil.saveIntegAdvncDetails(scheduleId,new JSONObject(request.getParameter("integAdvncCriteriadetails")), dataObj);
					} catch (JSONException e) {
						e.printStackTrace();
					} 
			        fcOption.setLabel("dbConfigId");
			        fcOption.setValue((String)bean.get("dbConfigId"));
					inputsList.add(fcOption);
			        fcOption = new FcOption();
			        fcOption.setLabel("integAdvncCriteriaId");
			        fcOption.setValue(integAdvncCriteriaId.toString());
			        inputsList.add(fcOption);			        
		        }
			  // The request's isAddCurrentRecords text is stored as is, null when the parameter is
			  // absent.
			  String isAddCurrentRecords = request.getParameter("isAddCurrentRecords");
		      fcOption = new FcOption();
		      fcOption.setLabel("isAddCurrentRecords");
		      fcOption.setValue(isAddCurrentRecords);
			  inputsList.add(fcOption);
	        }else if(dataSourceType.equalsIgnoreCase("csv")){
        	    String csvLoc = (String)bean.get("csvLocation");
		    	if(!csvLoc.isEmpty()){
	                fcOption = new FcOption();
		            fcOption.setLabel("isAddCurrentRecords");
		            fcOption.setValue("true");
		            inputsList.add(fcOption);
		        }
        }
		  fcOption = new FcOption();
		  fcOption.setLabel("dataSourceType");
		  fcOption.setValue(dataSourceType);
		  inputsList.add(fcOption);
		  
		  // toString requires reportValue on the form; an empty value adds no report option.
		  if(!bean.get("reportValue").toString().isEmpty()){
				fcOption = new FcOption();
				fcOption.setLabel("addReportObjs");
				fcOption.setValue(bean.getString("reportValue"));
				inputsList.add(fcOption);
		  }
		  
		  return inputsList;
	}
	
	/**
	 * Creates or updates the schedule's TPIntegrationScheduleMapping at once and returns whether
	 * current records should be loaded. A new mapping returns true. A changed config id or type
	 * rewrites the row and returns true only if the local table for the new config and schedule is
	 * missing. Example: stored "DB" and new "mssql" differ by text, so the row is rewritten each
	 * time. Errors are printed and give false.
	 */
	private static boolean updateIntegrationScheduleMapping(Integer configId,Long scheduleId,String dataSourceType){
		boolean checkAddRecords = false;
		Criteria criteria = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "SCHEDULE_ID"), scheduleId, 0);
		try {
			DataObject mappingDo = 	CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", criteria);
			Row mappingRow = mappingDo.getRow("TPIntegrationScheduleMapping");
			if(mappingRow == null) {
    				Row row = new Row("TPIntegrationScheduleMapping");
    				row.set("CONFIG_ID",configId);
    				row.set("SCHEDULE_ID",scheduleId);
    				if(dataSourceType.equalsIgnoreCase("mssql") || dataSourceType.equalsIgnoreCase("oracle")) {
    					row.set("CONFIG_TYPE","DB");
    				} else {
    					row.set("CONFIG_TYPE",dataSourceType);
    				}
    				mappingDo.addRow(row);
    				CommonUtil.getPersistence().update(mappingDo);
    				checkAddRecords = true;
    				
        		}else {
        			Integer oldConfigId = (Integer)mappingRow.get("CONFIG_ID");
        			String oldSourceType = (String)mappingRow.get("CONFIG_TYPE");
        			// With the same config id and the same type (ignoring case), nothing is
        			// written and false is returned.
        			if(configId.intValue() != oldConfigId.intValue() || !oldSourceType.equalsIgnoreCase(dataSourceType)) {
    				mappingRow.set("CONFIG_ID", configId);
    				if(dataSourceType.equalsIgnoreCase("mssql") || dataSourceType.equalsIgnoreCase("oracle")) {
    					mappingRow.set("CONFIG_TYPE","DB");
    				} else {
    					mappingRow.set("CONFIG_TYPE",dataSourceType);
    				}
    				mappingDo.updateRow(mappingRow);
    				CommonUtil.getPersistence().update(mappingDo);
    				
    				if(MetaDataUtil.getTableDefinitionByName(DBDataSourceUtil.getLocalTableName(configId, scheduleId)) == null){
    					checkAddRecords = true;
    				} else {
    					checkAddRecords = false;
    				}
        			}
        		}
		} catch (Exception e) {
			// Any failure, including a missing stored CONFIG_TYPE, is printed and the method
			// returns false, so no load is started.
			e.printStackTrace();
		}
		return checkAddRecords;
	}
	
	/**
	 * Runs AddUserRequestHandler.importCSVs with a fresh list that is local to this method, so
	 * callers see only whether the import threw.
	 */
	public static void csvImport(String fileName,ArrayList<Hashtable> attributeList,ArrayList customAttributeList,AdventNetResourceBundle rb) throws Exception{
		ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
        AddUserRequestHandler.importCSVs( fileName ,attributeList , userDetailsList ,customAttributeList, rb ) ;
		return ;
	}
}
