/*
 * Reads and maintains automation records through the persistence layer. Lookups resolve requests,
 * schedules, policies and actions to one another by walking the join tables between ADSMRequests,
 * ADSMAutoRequests, ADSMAutomation and the request-monitor task tables. getComponentObject builds
 * form components from rule JSON, and getCompDetailsJSON produces that JSON for a scheduled
 * request. Deletion, history cleanup and recovery of unfinished tasks gather ids first and then
 * delete or update in bulk, while status builders turn stored error codes into localized text and
 * updateMacros rewrites webhook macros in one DataObject that is written at the end. Most methods
 * catch their own exceptions, print them and return an empty, null or partial result.
 */
package com.adventnet.sym.adsm.common.server.automation;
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
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcDropDown;
import com.adventnet.sym.adsm.common.server.layout.component.FcManager;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FcWAADLicenseSelection;
import com.adventnet.sym.adsm.common.server.layout.component.GroupAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.O365DomainSelection;
import com.adventnet.sym.adsm.common.server.layout.component.RFSelectGroup;
import com.adventnet.sym.adsm.common.server.layout.component.RFSelectUser;
import com.adventnet.sym.adsm.common.server.layout.component.RFSingleCheckBox;
import com.adventnet.sym.adsm.common.server.layout.component.RFSingleLine;
import com.adventnet.sym.adsm.common.server.layout.component.SelectContainer;
import com.adventnet.sym.adsm.common.server.layout.component.TemplateSelection;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.sym.adsm.common.server.util.HistoryRetentionUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import java.sql.Connection;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import java.text.MessageFormat;
import java.util.Collections;
import org.json.JSONTokener;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;
import com.adventnet.ds.query.Range;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import java.util.Properties;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.SchedulerInputsHandler;
import org.json.JSONException;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSCache;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import java.util.regex.Matcher;
import java.lang.reflect.Method;

/*
 * Helpers that read automation policy, request and component details, and that
 * delete automations together with their request and scheduler records.
 */
public class AutomationUtil {

    public static final Integer USER_AUTOMATION_CATEGORY = 1;
    /**
     * Value written to ADSMRequests.STATUS by updateRequestStatusofAutoEnabledAutomations when the
     * requests of interrupted auto-executed automations are reset.
     */
    public static final Integer AUTOMATION_REQUEST_STATUS_OPEN = 1;
 
	/**
	 * Workflow logger shared by the deletion, cleanup and recovery methods; the webhook macro
	 * methods log to sIMFLogger instead.
	 */
	private static Logger out = Logger.getLogger("WFLogger");
	/**
	 * Match criterion ids are held as strings because saveIntegAdvncDetails compares them with
	 * String.valueOf of the incoming matchCriteriaId. For these ids the component values are
	 * discarded and an empty COLUMN_VALUE is stored.
	 */
	public static List<String> matchCriteriaIdsWithNoComponent= Arrays.asList("4","5","15","16","17","18","20","21");
	/**
	 * Non-greedy macro pattern: group 1 is the text between the nearest pair of dollar signs, so
	 * in "a/$Alpha$/b/$Beta$" the first find yields "Alpha" rather than "Alpha$/b/$Beta".
	 */
	static String pattern = "\\$(.*?)\\$";
	/**
	 * Compiled once and shared by all macro helpers; Pattern instances are immutable, and each
	 * caller builds its own Matcher.
	 */
	static Pattern COMPILEDPATTERN = Pattern.compile(pattern);
	/**
	 * Logger for the webhook macro rewriting done by updateMacros and its helper methods.
	 */
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    
    /**
     * Loads the policy through the AutomationPolicy personality rather than a hand-built query. On
     * DataAccessException the trace is printed and null is returned, so callers must check for
     * null before using the result.
     */
    public static DataObject getMgmtPolicyDetails(Long autoPolicyId){        
        // Criterion on AUTO_POLICY_ID; the personality fetch below uses it to pick the policy.
        Criteria criteria = new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"), autoPolicyId, 0);
        DataObject dataObj = null;        
        try{
            dataObj = CommonUtil.getPersistence().getForPersonality("AutomationPolicy", criteria);
        }catch(DataAccessException e){
            e.printStackTrace();
        }
        return dataObj;
    }
    
    /**
     * Convenience overload that reads the live tables, with no archive suffix on any table name.
     */
    public static HashMap getAutomationDetails(Long requestId,boolean isReqMonitorFollow){
        return getAutomationDetails(requestId, isReqMonitorFollow, null);
    }
    
    /**
     * Resolves the automation behind a request. With isReqMonitorFollow the request is traced
     * through AutoRaisedToRequestMap to ADSMAutoRequests and the map gets automationName,
     * automationId and autoRaisedId; otherwise ADSMRequests.REQUESTER is matched to
     * ADSMScheduledRequests.SCHEDULE_ID and only automationName and automationId are filled. An
     * empty map means no match or a failed query.
     */
    public static HashMap getAutomationDetails(Long requestId,boolean isReqMonitorFollow,String archiveTime){
    	HashMap automationDetails = new HashMap();
        String adsmRequestsTable = "ADSMRequests";
        String autoRaisedToRequestMap = "AutoRaisedToRequestMap";
        String adsmAutoRequestsTable = "ADSMAutoRequests";
        // Archived data lives in suffixed copies of three tables; for example archiveTime "A"
        // gives ADSMRequests_A, AutoRaisedToRequestMap_A and ADSMAutoRequests_A.
        // ADSMScheduledRequests in the other branch never takes the suffix.
        if(archiveTime != null){
        	adsmRequestsTable += "_"+archiveTime;
        	autoRaisedToRequestMap +="_"+archiveTime;
        	adsmAutoRequestsTable +="_"+archiveTime;
        }
    	if(isReqMonitorFollow){
            // Selecting every column of every joined table lets the DataObject hold rows of each
            // table, so getFirstValue can read from any of them.
            SelectQuery query = new SelectQueryImpl(Table.getTable(adsmRequestsTable));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn(adsmRequestsTable, "REQUEST_ID"),requestId,0);
            // The join chain uses the same suffixed names as the criterion, so the criterion
            // column refers to a table that is part of this query.
            query.addJoin(new Join(adsmRequestsTable, autoRaisedToRequestMap,
                                              new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
            query.addJoin(new Join(autoRaisedToRequestMap, adsmAutoRequestsTable,new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 1));
            query.setCriteria(criteria);
            try{
                // Only the first row of each table is read, so when several mapping rows exist for
                // a request the others are ignored.
                DataObject requestObject = DataAccess.get(query);
                if(!requestObject.isEmpty()){
                    automationDetails.put("automationName", requestObject.getFirstValue(adsmAutoRequestsTable, "AUTOMATION_NAME"));
                    automationDetails.put("automationId", requestObject.getFirstValue(adsmAutoRequestsTable, "AUTOMATION_ID"));
                    automationDetails.put("autoRaisedId", requestObject.getFirstValue(autoRaisedToRequestMap, "AUTO_RAISED_ID"));
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }else{
            // Non-follow path: the request's REQUESTER column is joined to a scheduler id, and the
            // scheduler's name and id are reported as the automation's.
            SelectQuery query = new SelectQueryImpl(Table.getTable(adsmRequestsTable));          
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn(adsmRequestsTable, "REQUEST_ID"),requestId,0);
            query.addJoin(new Join(adsmRequestsTable, "ADSMScheduledRequests",
                                              new String[]{"REQUESTER"}, new String[]{"SCHEDULE_ID"}, 1));     
            query.setCriteria(criteria);
            try{
                DataObject requestObject = DataAccess.get(query);
                if(!requestObject.isEmpty()){
                    automationDetails.put("automationName", requestObject.getFirstValue("ADSMScheduledRequests", "SCHEDULER_NAME"));
                    automationDetails.put("automationId", requestObject.getFirstValue("ADSMScheduledRequests", "SCHEDULE_ID"));                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return automationDetails;
    }
    /**
     * Returns the ADTASK_ID of each ADSMTaskSetDetails row whose task set belongs to the given
     * policy. The list is empty when the policy has no task sets or the query fails.
     */
    public static ArrayList getRequestActionsForAutoPolicy(Long policyId){
    	ArrayList requestActionsList = new ArrayList();
    	try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTaskSetDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // The criterion is on the joined ADSMTaskSet table; the join on ADTASK_SET_ID lets it
            // filter the detail rows.
            Criteria criteria = new Criteria(Column.getColumn("ADSMTaskSet", "AUTO_POLICY_ID"),policyId,0);
            query.addJoin(new Join("ADSMTaskSetDetails", "ADSMTaskSet",
                                              new String[]{"ADTASK_SET_ID"}, new String[]{"ADTASK_SET_ID"}, 1));
            query.setCriteria(criteria);
			DataObject dao = CommonUtil.getPersistence().get(query);
            if(!dao.isEmpty()){
            	Iterator it = dao.getRows("ADSMTaskSetDetails");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    requestActionsList.add(row.get("ADTASK_ID"));
                }
            }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return requestActionsList;
    }
     
    // Gets the creator LoginId and the successive task disabled flag of the automation that raised the request.
    public static Hashtable getAutomationInfo(Long requestId){
    	Long loginId = null;
        boolean isSuccessiveTaskDisabled = false ;
        Hashtable autoProps = null;
    	// Follows request, AutoRaisedToRequestMap, ADSMAutoRequests and ADSMAutomation. The
    	// Hashtable is created only when an ADSMAutomation row is present, so null means either
    	// the request has no automation origin or the lookup failed.
    	SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"),requestId,0);
        query.addJoin(new Join("ADSMRequests", "AutoRaisedToRequestMap",
                new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
        query.addJoin(new Join("AutoRaisedToRequestMap", "ADSMAutoRequests",
            	  new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 1));
        query.addJoin(new Join("ADSMAutoRequests", "ADSMAutomation",
            	  new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 1));
        query.setCriteria(criteria);
        try{
        	DataObject requestObject = DataAccess.get(query);
        	if(!requestObject.isEmpty()){
        		// containsTable separates a request that has mapping rows but no automation row
        		// from one that reached the automation.
        		if(requestObject.containsTable("ADSMAutomation")){
	        		loginId = (Long) requestObject.getFirstValue("ADSMAutomation", "CREATED_BY");
	        		// Unboxing a null SUCCESSIVE_TASK_DISABLED throws before autoProps is created,
	        		// so that case also ends in the catch and returns null.
	        		isSuccessiveTaskDisabled = (Boolean) requestObject.getFirstValue("ADSMAutomation", "SUCCESSIVE_TASK_DISABLED");
	        		autoProps = new Hashtable();
	        		autoProps.put("LoginId",loginId);
	        		autoProps.put("isSuccessiveTaskDisabled",isSuccessiveTaskDisabled);
        		}
        	}
        }catch(Exception ex){
        	ex.printStackTrace();
        }
        return autoProps;
    }
    
    /**
     * Overload without action context: actionId and authObject stay null, so the domain-specific
     * data provider never receives either of them.
     */
    public static IComponent getComponentObject(JSONObject ruleDetailsObj,String domainName,Long loginId,AdventNetResourceBundle rb){
    	return getComponentObject(ruleDetailsObj,domainName,loginId,null,null,rb);
    }
    
    /**
     * Builds the form component named by ruleDetailsObj.componentId. The component's
     * DATA_PROVIDER_CLASS from FcLayoutViewHandler is instantiated, configured per component id,
     * optionally given default values by a domain-specific data provider, and finally filled from
     * ruleDetailsObj itself. Any exception is printed and the component built so far, possibly
     * null or only partly configured, is returned. getCompDetailsJSON produces JSON carrying the
     * keys read here.
     */
    public static IComponent getComponentObject(JSONObject ruleDetailsObj,String domainName,Long loginId,Long actionId,ADMPAuthObject authObject,AdventNetResourceBundle rb){
    	IComponent iComponent=null;
    	try{
            // componentId is mandatory; getLong throws when it is missing, leaving iComponent
            // null.
            Long componentId = ruleDetailsObj.getLong("componentId");
            
            JSONObject componentJsonObj = FcLayoutViewHandler.getComponentDetails(componentId);
            
            Long admpTaskId = 1L; // Default reference id, used when no taskId is given.
            String moduleName = "";
            // taskId serves as action id, template category id or report id depending on the
            // component; the switch below routes it to a different setter in each case, and 1 is
            // used when it is absent.
            if(ruleDetailsObj.has("taskId"))
            	admpTaskId = ruleDetailsObj.getLong("taskId");
            if(ruleDetailsObj.has("moduleName"))
            	moduleName = ruleDetailsObj.getString("moduleName");
            
            String providerClassName = componentJsonObj.getString("DATA_PROVIDER_CLASS");
			// The provider class must implement IComponent and have an accessible no-argument
			// constructor; otherwise the exception aborts configuration and null is returned.
			iComponent = newInstanceOf(providerClassName, IComponent.class);
			FcOption fcOption;
			// Each case casts iComponent to the type its numeric id is tied to. A mismatched
			// DATA_PROVIDER_CLASS raises ClassCastException here, which skips every later step,
			// including fillMgmtRuleValue.
			switch(componentId.intValue()){
			// Two-option drop-down whose labels come from the resource bundle; the "true" option
			// is created with true as its third argument and the "false" option with false.
			case 3:
				FcDropDown fcDropDown = (FcDropDown) iComponent;
				ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
				fcOption = new FcOption("true", rb.getString("admp.reports.user_reports.customized_column_values.true"), true);
				fcOptionList.add(fcOption);				
				fcOption = new FcOption("false", rb.getString("admp.reports.user_reports.customized_column_values.false"), false);
				fcOptionList.add(fcOption);
				fcDropDown.setFcOptionList(fcOptionList);
				break;
            // Manager and select-container components both receive the task id and then refresh
            // their script configuration for the module, in that order.
            case 6:
                FcManager fcManager = (FcManager) iComponent;
                fcManager.setActionId(admpTaskId);
                fcManager.updateScriptConfig(moduleName);
                break;
            // Default values come from the domain-specific provider named in ruleDetailsObj,
            // always with workflow mode off; the component id is passed as the field key.
            case 15:
            {
                String domainSpecificproviderClassName = ruleDetailsObj.getString("domainSpecificDataProviderClassName");
                IDataProvider iDataProvider = newInstanceOf(domainSpecificproviderClassName, IDataProvider.class);
                // getDPValues(false, ...) makes licence lookups run as the caller's loginId, not
                // the admin login.
                iDataProvider.setDefaultValue(getDPValues(false, domainName, rb, loginId), iComponent, componentId.intValue(),domainName,rb,loginId);
                break;
            }
            case 107:
                SelectContainer selectContainer = (SelectContainer)iComponent;
                selectContainer.setActionId(admpTaskId);
                selectContainer.updateScriptConfig(moduleName);
                break;
            case 103:
            	TemplateSelection templateSelection = (TemplateSelection) iComponent;
                templateSelection.setTemplateCategoryId(admpTaskId);
                templateSelection.setModuleName(moduleName);
                break;
            case 106:
            	GroupAttribute groupAttribute = (GroupAttribute) iComponent;
                groupAttribute.setGroupWFActionId(admpTaskId);
                groupAttribute.updateScriptConfig(moduleName);
            	break;
            case 130:
                RFSelectUser rfSingleUser = (RFSelectUser)iComponent;
                rfSingleUser.setDomainName(domainName);
                break;
            case 126:
            	RFSingleLine rfSingleLine = (RFSingleLine) iComponent;
            	rfSingleLine.setReportId(admpTaskId.intValue());
                break;
            case 133:
            	RFSingleCheckBox rfSingleCheckBox = (RFSingleCheckBox) iComponent;
            	rfSingleCheckBox.setReportId(admpTaskId.intValue());
                break;
            // These cases only cast, which checks that the provider class has the expected type
            // without further setup.
            case 137:
                FcWAADLicenseSelection licenseSelection = (FcWAADLicenseSelection) iComponent;
                break;
            case 129:
                RFSelectGroup rfgroup =(RFSelectGroup) iComponent;
                break;
            case 299:
                O365DomainSelection o365Domains =(O365DomainSelection) iComponent;
                break;
            // Like the componentId 15 case, but the attribute id from ruleDetailsObj, mandatory
            // here, replaces the component id as the field key.
            case 300:
            {
                String domainSpecificproviderClassName = ruleDetailsObj.getString("domainSpecificDataProviderClassName");
                IDataProvider iDataProvider = newInstanceOf(domainSpecificproviderClassName, IDataProvider.class);
                Long attribId = ruleDetailsObj.getLong("attribId");
                iDataProvider.setDefaultValue(getDPValues(false, domainName, rb, loginId), iComponent, attribId.intValue(),domainName,rb,loginId);
                break;
            }
            }
            // isDomainSpecificField is mandatory: getBoolean throws when it is absent, which also
            // skips fillMgmtRuleValue. When true, a second provider pass runs after the switch, so
            // for component ids 15 and 300 setDefaultValue can run twice.
            boolean isDomainSpecificField = ruleDetailsObj.getBoolean("isDomainSpecificField");
			if(isDomainSpecificField){
                String domainSpecificproviderClassName = ruleDetailsObj.getString("domainSpecificDataProviderClassName");
                IDataProvider iDataProvider = newInstanceOf(domainSpecificproviderClassName, IDataProvider.class);
                // isWorkFlowMode defaults to false; when true getDPValues looks up licences with
                // the admin login instead of the caller's.
                Boolean isWorkFlowMode = false;
                if(ruleDetailsObj.has("isWorkFlowMode")){
                    isWorkFlowMode = ruleDetailsObj.getBoolean("isWorkFlowMode");
                }
                Hashtable dpValues = getDPValues(isWorkFlowMode, domainName, rb, loginId);
                // optBoolean yields false when isSelfRequest is missing.
                dpValues.put("isSelfRequest",ruleDetailsObj.optBoolean("isSelfRequest"));
                // actionId and authObject are added together and only when actionId is given;
                // authObject may still be null, and Hashtable.put would then throw and skip the
                // remaining steps.
                if(actionId!=null){
                	dpValues.put("actionId",actionId);
                	dpValues.put("authObject",authObject);
                }
                iDataProvider.setDefaultValue(dpValues, iComponent, componentId.intValue(),domainName,rb,loginId);
			}
            // Filling from ruleDetailsObj happens after every default-setting step above, and it
            // receives the same JSON object.
            iComponent.fillMgmtRuleValue(ruleDetailsObj);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return iComponent;
    }
    /**
     * JSON form of getComponentObject without action context.
     */
    public static JSONObject getComponentDetails(JSONObject ruleDetailsObj,String domainName,Long loginId,AdventNetResourceBundle rb){
    	return getComponentDetails(ruleDetailsObj,domainName,loginId,null,null,rb);
    }

    /**
     * Serializes the configured component; a null component, for example when componentId is
     * missing or the provider class cannot be loaded, yields an empty JSONObject rather than null.
     */
    public static JSONObject getComponentDetails(JSONObject ruleDetailsObj,String domainName,Long loginId,Long actionId,ADMPAuthObject authObject,AdventNetResourceBundle rb){
    	IComponent iComponent=null;
		try {
			iComponent = getComponentObject(ruleDetailsObj, domainName,loginId, actionId, authObject, rb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iComponent != null ? iComponent.serializeToJSONObject() : new JSONObject();
    }
    
    private static <T> T newInstanceOf(String className, Class<T> type) throws Exception {
        // initialize=false delays static initialization until the first instance is created; the
        // class is resolved with this class's own loader.
        Class<?> loadedClass = Class.forName(className, false, AutomationUtil.class.getClassLoader());
        // asSubclass throws ClassCastException when the named class is not a subtype of type, so a
        // wrong class name fails here rather than at a later cast.
        return loadedClass.asSubclass(type).newInstance();
    }
    
    /**
     * Builds the defaults table handed to data providers: the whole ADSMCountriesList, the
     * workflow flag, and the domain's licence list when it is non-empty. A failure part-way
     * returns whatever was already put.
     */
    private static Hashtable getDPValues(Boolean isWorkFlowMode, String domainName, AdventNetResourceBundle rb, Long loginId) {
        Hashtable dpProps = new Hashtable();
        try{
            dpProps.put("countries", CommonUtil.getPersistence().get("ADSMCountriesList", (Criteria)null));
            // isWorkFlowMode must not be null: Hashtable rejects null values, so the table would
            // then hold only the countries.
            dpProps.put("isWorkFlowMode", isWorkFlowMode);
            
            // In workflow mode the licence lookup runs as CommonUtil.ADMIN_LOGIN_ID, otherwise as
            // the given loginId.
            JSONArray waadLicenses = FcLayoutUtil.getAccountSKUDetailsList(domainName, rb, isWorkFlowMode ? CommonUtil.ADMIN_LOGIN_ID : loginId);
            // An absent waadLicenses key, rather than an empty array, tells providers that no
            // licences were found.
            if(waadLicenses.length() > 0) {
                dpProps.put("waadLicenses", waadLicenses);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return dpProps;
    }
    
    /**
     * Removes every policy row of the domain through getPersistenceNT; exceptions propagate to the
     * caller.
     */
    public static void deletePolicy(String domainName) throws Exception{
        Criteria deleteCriteria = new Criteria(Column.getColumn("ADSMAutomationPolicy", "DOMAIN_NAME"), domainName, 0);
        CommonUtil.getPersistenceNT().delete(deleteCriteria);
    }
    
    /**
     * Deletes, for the given creators, the request links and time-based scheduler rows of their
     * automations and then the automations themselves. With deleteHistoryRecords false only
     * requests whose task sets are yet to commit or started are unlinked; the automation rows are
     * deleted in either case. When getAutomationIds finds no automations, nothing at all is
     * deleted.
     */
    public static void deleteAutomationAndRequestDetails(String[] loginIds, boolean deleteHistoryRecords) {
    	
    	ArrayList<Long> autoRaisedIdList = new ArrayList<Long>();
		out.log(Level.INFO, "Going to delete the AutomationDetails which created by the LoginIds "
				+ Arrays.asList(loginIds));

    	// null means no automation was created by these logins or the id lookup failed.
    	Long[] automationIds = getAutomationIds(loginIds);
		if (automationIds != null) {
			// One fetch from ADSMAutoRequests joined to the monitor map and task sets supplies
			// both the auto-raised ids and the task sets' SCHEDULE_ID values.
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
			query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToReqMonitorMap", new String[] { "AUTO_RAISED_ID" },
					new String[] { "AUTO_RAISED_ID" }, 1));
			query.addJoin(new Join("AutoRaisedToReqMonitorMap", "ADSMReqMonitorTaskSet",
					new String[] { "REQ_MONITOR_ID" }, new String[] { "REQ_MONITOR_ID" }, 1));

			// AUTOMATION_ID is matched against the whole array of ids gathered above.
			Criteria criteria = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"), automationIds,
					8);
			// Restricts the request rows to those whose task-set status is yet-to-commit or
			// started.
			if (!deleteHistoryRecords) {
				criteria = criteria
						.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), new Integer[] {
								WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT, WorkFlowUtil.TASKSET_SCHEDULER_STARTED },
								8));
			}
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			ArrayList<Long> schedulerIdList = new ArrayList<Long>();
			try {
				// Both id lists are gathered before any delete; the two deletes then use them as
				// criteria.
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				Iterator iterator = dataObj.getRows("ADSMAutoRequests");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					autoRaisedIdList.add((Long) row.get("AUTO_RAISED_ID"));
				}
				iterator = dataObj.getRows("ADSMReqMonitorTaskSet");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					schedulerIdList.add((Long) row.get("SCHEDULE_ID"));
				}
				out.log(Level.INFO, "Delete the automation and its associated request details " + autoRaisedIdList);
				// Removes the request links of the collected auto-raised ids; an exception here
				// also skips the scheduler delete but not the automation delete in the next block.
				CommonUtil.getPersistence()
						.delete(new Criteria(Column.getColumn("AutoRaisedToRequestMap", "AUTO_RAISED_ID"),
								autoRaisedIdList.toArray(), 8));
				out.log(Level.INFO, "Going to delete successive task scheduler details " + schedulerIdList);
				// SCHEDULE_ID values of the joined task sets identify the time-based scheduler
				// rows to drop.
				CommonUtil.getPersistence()
						.delete(new Criteria(Column.getColumn("ADSMTimeBasedAutomation", "SCHEDULE_ID"),
								schedulerIdList.toArray(), 8));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Separate try, so the automations are deleted even when the request cleanup above
			// failed.
			try {
				out.log(Level.INFO, "Delete the Automations which are created by the given loginds ");
				// String login ids are passed as they are to the CREATED_BY criterion.
				Criteria crit = new Criteria(Column.getColumn("ADSMAutomation", "CREATED_BY"), loginIds,
						8);
				CommonUtil.getPersistence().delete(crit);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
    }

/**
	 * Deletes the automation request details, the successive task scheduler details
	 * and the automations of the given domain.
	 * @param domainName
	 * @param isAllAutomation when false, only requests whose task sets are yet to commit or started are considered
	 */
public static void deleteAutomationAndRequestDetails(String domainName,boolean isAllAutomation){
    // Same steps as the login-based overload but keyed on domain name, and it runs even when the
    // domain has no automations. Here the scheduler delete goes through getPersistenceNT, where
    // the other overload uses getPersistence.
    ArrayList<Long> autoRaisedIdList = new ArrayList<Long>();
    out.log(Level.INFO, "Going to delete the deleteAutomationAndRequestDetails which created by the domainName " + domainName);
    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
    query.addJoin(new Join("ADSMAutoRequests","AutoRaisedToReqMonitorMap", new String[]{"AUTO_RAISED_ID"},new String[]{"AUTO_RAISED_ID"},1));
    query.addJoin(new Join("AutoRaisedToReqMonitorMap","ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},1));
    // The domain filter is on ADSMAutoRequests itself, so requests are found by their own
    // DOMAIN_NAME rather than through the automation row.
    Criteria criteria = new Criteria(Column.getColumn("ADSMAutoRequests", "DOMAIN_NAME"), domainName, 0);
    if(!isAllAutomation) {
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"),
                new Integer[]{WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT,WorkFlowUtil.TASKSET_SCHEDULER_STARTED}, 8));
    }
    query.setCriteria(criteria);
    query.addSelectColumn(Column.getColumn(null, "*"));
    ArrayList<Long> schedulerIdList = new ArrayList<Long>();
    try{
        DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);
        Iterator iterator = dataObj.getRows("ADSMAutoRequests");
        while(iterator.hasNext()){
            Row row = (Row) iterator.next();
            autoRaisedIdList.add((Long) row.get("AUTO_RAISED_ID"));
        }
        iterator = dataObj.getRows("ADSMReqMonitorTaskSet");
        while(iterator.hasNext()){
            Row row = (Row) iterator.next();
            schedulerIdList.add((Long) row.get("SCHEDULE_ID"));
        }
        out.log(Level.INFO, "Going to delete the automation and its associated request details " + autoRaisedIdList);
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AutoRaisedToRequestMap", "AUTO_RAISED_ID"), autoRaisedIdList.toArray(), 8));
        out.log(Level.INFO, "Going to delete successive task scheduler details " + schedulerIdList);
        // SCHEDULE_ID values from the joined task sets select the time-based scheduler rows to
        // remove.
        CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("ADSMTimeBasedAutomation", "SCHEDULE_ID"), schedulerIdList.toArray(), 8));
    }catch (Exception ex){
        ex.printStackTrace();
    }
    try {
        out.log(Level.INFO,"Delete the Automations which are created by the given loginds ");
        // Automations of the domain are removed last, after their request links; a failure in the
        // block above does not stop this delete.
        Criteria crit = new Criteria(Column.getColumn("ADSMAutomation", "DOMAIN_NAME"), domainName, 0);
        CommonUtil.getPersistence().delete(crit);
    }catch (Exception ex){
        ex.printStackTrace();
    }
}

/**
 * Deletes ADSMAutoRequests rows whose END_TIME lies past the retention limit, subject to the
 * task-set rule described in the block comment. Nothing happens when getRetentionTimestamp returns
 * null.
 */
public static void cleanUpAutomationHistory(){
    try{
        // Retention timestamp for the AUTOMATION category; it is compared with END_TIME in the
        // criterion below.
        Long targetTime = HistoryRetentionUtil.getRetentionTimestamp("AUTOMATION");
        /*
         A policy based automation record is deleted only if all its task sets are executed.
         A policy based automation request is executed by the scheduler with list of task set.
         Other automation records older than the retention time are deleted directly.
         */
        if (targetTime != null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
            query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToReqMonitorMap", new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 1));
            query.addJoin(new Join("AutoRaisedToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, 1));
            query.setCriteria(new Criteria(Column.getColumn("ADSMAutoRequests", "END_TIME"), targetTime, 6));
            // Only key, flag and status columns are selected; these are all the in-memory
            // filtering below reads.
            query.addSelectColumn(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAutoRequests", "IS_POLICYBASED_AUTOMATION"));
            query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "AUTO_RAISED_ID"));
            query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "REQ_MONITOR_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"));

            ArrayList<Long> autoRaisedIdList = new ArrayList<Long>();
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            // Per-request decision: a policy-based request with task sets in states COMMITED and
            // STARTED is kept; with both COMMITED it is deleted; a non-policy request, or a policy
            // one with no task-set link, is deleted outright.
            Iterator<?> iterator = dataObj.getRows("ADSMAutoRequests");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                long autoRaisedId = (Long) row.get("AUTO_RAISED_ID");
                // IS_POLICYBASED_AUTOMATION must be non-null; unboxing null throws and aborts the
                // whole cleanup, deleting nothing.
                boolean isPolicyBasedAutomation = (Boolean) row.get("IS_POLICYBASED_AUTOMATION");
                if (isPolicyBasedAutomation) {
                    // Rows are filtered from the already-fetched DataObject, not from the
                    // database.
                    Iterator<?> raiseToReqMapItr = dataObj.getRows("AutoRaisedToReqMonitorMap", new Criteria(Column.getColumn("AutoRaisedToReqMonitorMap", "AUTO_RAISED_ID"), autoRaisedId, 0));
                    List<Long> reqMonitorId = new ArrayList<Long>();
                    while (raiseToReqMapItr.hasNext()) {
                        reqMonitorId.add((Long)(((Row) raiseToReqMapItr.next()).get("REQ_MONITOR_ID")));
                    }
                    if (reqMonitorId.isEmpty()) { //automation record without request/task set details
                        autoRaisedIdList.add(autoRaisedId);
                        continue;
                    }
                    // All task sets of all monitors of this request are checked together; a single
                    // non-committed set keeps the request.
                    Iterator<?> taskSetItr = dataObj.getRows("ADSMReqMonitorTaskSet", new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"), reqMonitorId.toArray(), 8));
                    boolean isAllTaskSetExecuted = Boolean.TRUE;
                    while (taskSetItr.hasNext()) {
                        // EXECUTION_STATUS must be non-null, since equals is called on it.
                        if (!((Row) taskSetItr.next()).get("EXECUTION_STATUS").equals(WorkFlowUtil.TASKSET_SCHEDULER_COMMITED)) {
                            isAllTaskSetExecuted = Boolean.FALSE;
                            break;
                        }
                    }
                    if (isAllTaskSetExecuted) {
                        autoRaisedIdList.add(autoRaisedId);
                    }
                    continue;
                }
                autoRaisedIdList.add(autoRaisedId);
            }
            out.log(Level.INFO, "Deleting the automation request details: " + autoRaisedIdList);
            // One delete covers all collected ids; a failure anywhere above skips it entirely.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedIdList.toArray(), 8));
        }
    }catch (Exception e){
        e.printStackTrace();
    }
}

/**
 * Returns the AUTOMATION_IDs created by any of the login ids, or null rather than an empty array
 * when none exist or the query fails. The array is sized from the row count, so every slot is
 * filled.
 */
private static Long[] getAutomationIds(String[] loginIds){
    Long[] automationIds = null;
    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
    Criteria criteria = new Criteria(Column.getColumn("ADSMAutomation", "CREATED_BY"), loginIds, 8);
    query.setCriteria(criteria);
    query.addSelectColumn(Column.getColumn(null, "*"));
    try{
        DataObject dataObj = (DataObject) CommonUtil.getPersistence().get(query);
        if(dataObj != null && !dataObj.isEmpty()){
            out.log(Level.INFO,"LoginIds for getting AutomatinIds API " +Arrays.asList(loginIds));
            automationIds = new Long[dataObj.size("ADSMAutomation")];
            Iterator iterator = dataObj.getRows("ADSMAutomation");
            int index = 0;
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                automationIds[index] = (Long) row.get("AUTOMATION_ID");
                out.log(Level.FINE,"Get Automation Id which created by the loginId " + automationIds[index]);
                index++;
            }
        }
    }catch (Exception ex){
        ex.printStackTrace();
    }
    return automationIds;
}

/**
 * actionId must not be null: Hashtable.get throws on a null key and this method does not catch it.
 * Unknown ids give null. The full id-to-name table is rebuilt on every call.
 */
public static String getActionName(Long actionId) {
    Hashtable actionVsActionName = getAutoActionMap();
    return (String)actionVsActionName.get(actionId);
}

/**
 * Reads ADSMWorkFlowActions through getCachedPersistence. A null id or name in a row makes
 * Hashtable.put throw, which ends the loop and returns the partial table.
 */
private static Hashtable getAutoActionMap() {
    Hashtable actionVsActionName = new Hashtable();
    try {
        DataObject dataObj = CommonUtil.getCachedPersistence().get("ADSMWorkFlowActions",(Criteria)null);
        Iterator it = dataObj.getRows("ADSMWorkFlowActions");
        while(it.hasNext()){
            Row row = (Row)it.next();
            actionVsActionName.put(row.get("WF_ACTION_ID"),row.get("WF_ACTION_NAME"));
        }
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    return actionVsActionName;
}

/**
 * Lists actions as ACTION_ID and ACTION_NAME maps ordered by DISPLAY_PRIORITY. With subCategory
 * null the criterion stays null and setCriteria(null) applies no filter. A raw connection and
 * DataSet are used and both are closed in finally.
 */
private static ArrayList<HashMap> getRequestTypes(Integer subCategory){
    ArrayList<HashMap> subCategoryList = new ArrayList<HashMap>();
    Connection connection = null;
    DataSet dataSet = null;
    try{
        Criteria crit = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
        if(subCategory != null) {
            crit = new Criteria(Column.getColumn(AutomationConstants.AutomationActions, "SUB_CATEGORY"), subCategory, 0);
        }
        // The join on WF_ACTION_ID brings in AutomationActions, whose SUB_CATEGORY and
        // DISPLAY_PRIORITY filter and sort the result.
        query.addJoin(new Join(Table.getTable(AutomationConstants.ADSMWorkFlowActions),Table.getTable(AutomationConstants.AutomationActions),new String[]{"WF_ACTION_ID"},new String[]{"WF_ACTION_ID"}, 2)) ;
        query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_ID"));
        query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_NAME"));
        query.addSortColumn(new SortColumn(Column.getColumn(AutomationConstants.AutomationActions,"DISPLAY_PRIORITY"), true));
        query.setCriteria(crit);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        connection = relationalAPI.getConnection();
        dataSet = relationalAPI.executeQuery(query, connection);
        while(dataSet.next()){
            HashMap hash = new HashMap();
            hash.put("ACTION_ID",dataSet.getValue("WF_ACTION_ID"));
            hash.put("ACTION_NAME",dataSet.getValue("WF_ACTION_NAME"));
            subCategoryList.add(hash);
        }
    } catch (Exception e) {
        e.printStackTrace() ;
    }finally{
        // Closes both resources whether or not the query succeeded.
        DBUtil.closeDataSetAndConnection(dataSet,connection);
    }
    return subCategoryList;
}

/**
 * Returns the REQUEST_ID linked to an automation's auto-raised requests, or null when none is
 * found.
 */
public static Long getRequestId(Long automationId, boolean isCheckForEditableAutomation){
    Long requestId = null;
    DataObject dataObj = null;
    try{
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
        query.addJoin(new Join("ADSMAutoRequests","AutoRaisedToReqMonitorMap", new String[]{"AUTO_RAISED_ID"},new String[]{"AUTO_RAISED_ID"},1));
        query.addJoin(new Join("AutoRaisedToReqMonitorMap","ADSMRequestsToReqMonitorMap", new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},1));
        Criteria crit = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"), automationId,0);
        // Only requests whose END_TIME is null count, that is, requests not yet closed by
        // updateAutoRequestEntries.
        if (isCheckForEditableAutomation) {
            crit = crit.and(new Criteria(Column.getColumn("ADSMAutoRequests","END_TIME"), null, 0));
        }
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Sorted on START_TIME with the ascending flag false; the first mapping row of the result
        // is then taken.
        query.addSortColumn(new SortColumn("ADSMAutoRequests","START_TIME", false));
        dataObj = (DataObject) CommonUtil.getPersistence().get(query);
        // containsTable guards against a result that has auto-request rows but no mapping rows.
        if(!dataObj.isEmpty() && dataObj.containsTable("ADSMRequestsToReqMonitorMap")){
            Row row = dataObj.getFirstRow("ADSMRequestsToReqMonitorMap");
            if(row != null) {
                requestId = (Long)row.get("REQUEST_ID");
            }
        }
    }catch (Exception e){
        e.printStackTrace();
    }
    out.log(Level.FINE,"RequestId for the give automationId " + automationId + " is : " + requestId);
    return requestId;
}

/**
 * Batch form: for each automation id, takes the highest AUTO_RAISED_ID, optionally only among
 * requests with null END_TIME, and maps the automation id to the request id linked to it. For
 * example ids "7" and "9" whose highest auto-raised ids are 30 and 41 give 7 mapped to the request
 * of 30 and 9 mapped to the request of 41. Automations with no linked request are absent from the
 * map.
 */
public static HashMap getRequestId(String[] automationIdList, boolean isCheckForEditableAutomation){
    HashMap<Long,Long> requestIdMap = new HashMap<Long,Long>();
    DataObject dataObj = null;
    try{
        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
        // Subquery: maximum AUTO_RAISED_ID grouped by AUTOMATION_ID, restricted to the given ids.
        subQuery.addSelectColumn(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID").maximum());
        Criteria subQueryCriteria = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"), automationIdList,8);
        if (isCheckForEditableAutomation) {
            subQueryCriteria = subQueryCriteria.and(new Criteria(Column.getColumn("ADSMAutoRequests","END_TIME"), null, 0));
        }
        subQuery.setCriteria(subQueryCriteria);

        ArrayList groupList = new ArrayList();
        groupList.add(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"));
        GroupByClause group = new GroupByClause(groupList);
        subQuery.setGroupByClause(group);

        // The subquery is wrapped as a derived column so the outer criterion can test
        // AUTO_RAISED_ID against its result set.
        DerivedColumn column = new DerivedColumn("AUTO_RAISED_ID_MAX",subQuery);

        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
        query.addJoin(new Join("ADSMAutoRequests","AutoRaisedToReqMonitorMap", new String[]{"AUTO_RAISED_ID"},new String[]{"AUTO_RAISED_ID"},2));
        query.addJoin(new Join("AutoRaisedToReqMonitorMap","ADSMRequestsToReqMonitorMap", new String[]{"REQ_MONITOR_ID"},new String[]{"REQ_MONITOR_ID"},2));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Only each automation's highest auto-raised id passes this criterion.
        Criteria criteria = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), column, 8);
        query.setCriteria(criteria);
        dataObj = (DataObject) CommonUtil.getPersistence().get(query);
        if(!dataObj.isEmpty()){
            Iterator automationIdItr = dataObj.getRows("ADSMAutoRequests");
            Iterator requestIdItr = dataObj.getRows("ADSMRequestsToReqMonitorMap");
            // Pairs the two tables' rows by position. This lines up only when each selected auto
            // request has exactly one mapping row and both iterators return rows in the same
            // order; the loop stops at the shorter of the two.
            while(requestIdItr.hasNext() && automationIdItr.hasNext()){
                Row row = (Row) requestIdItr.next();
                Long requestId = (Long)row.get("REQUEST_ID");
                row = (Row) automationIdItr.next();
                Long automationId = (Long)row.get("AUTOMATION_ID");
                requestIdMap.put(automationId,requestId);
            }
        }
    }catch (Exception e){
        e.printStackTrace();
    }
    out.log(Level.FINE,"RequestId for the give automationId " + automationIdList + " is : " + requestIdMap);
    return requestIdMap;
}

/**
 * Maps a result-view id to its backing table; any other id gives an empty string, and a null rvcId
 * throws because equals is called on it.
 */
public static String getTableNameForRVC(Integer rvcId){
    String tableName ="";
    if(rvcId.equals(RVCConstants.MGMT_AUTOMATION_RVC_ID)){
        tableName = "ADSMAutomation";
    }else if(rvcId.equals(RVCConstants.AUTOMATION_POLICY_RVC_ID)) {
        tableName = "ADSMAutomationPolicy";
    }
    return tableName;
}

    /**
     * Returns the Automation Category and subcategory details
     */
    public static Hashtable getAutomationCategoryVsSubCategory(){
        // Keyed by SUB_CATEGORY; each value is a Hashtable with SUB_CATEGORY_NAME and CATEGORY. A
        // null name or category makes Hashtable.put throw, which ends the loop and returns what
        // was collected so far.
        Hashtable categoryDetails = new Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequestSubCategory"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = DataAccess.get(query);
            Iterator it = dataObj.getRows("ADSMRequestSubCategory");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Hashtable hash=new Hashtable();
                hash.put("SUB_CATEGORY_NAME", r.get("SUB_CATEGORY_NAME"));
                hash.put("CATEGORY", r.get("CATEGORY"));
                categoryDetails.put(r.get("SUB_CATEGORY"), hash);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return categoryDetails;
    }

/**
 * SCHEDULE_ID of the automation, or null when it does not exist or the query fails.
 */
public static Long getSchedulerId(Long automationId){
    Long schedulerId =null;
    try{
        DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation",new Criteria(Column.getColumn("ADSMAutomation","AUTOMATION_ID"),automationId,0));
        if(dataObj != null && !dataObj.isEmpty()){
            Row row = dataObj.getFirstRow("ADSMAutomation");
            schedulerId = (Long)row.get("SCHEDULE_ID");
        }
    }catch (Exception e){
        e.printStackTrace();
    }
    return schedulerId;
}

/**
 * There is no emptiness check: when no ADSMAutoRequests row matches, the failure ends in the catch
 * and null is returned.
 */
public static Long getAutomationIdFromRaisedId(Long raisedRequestId){
    Long automationId =null;
    try{
        DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutoRequests",new Criteria(Column.getColumn("ADSMAutoRequests","AUTO_RAISED_ID"),raisedRequestId,0));
        Row row = dataObj.getFirstRow("ADSMAutoRequests");
        automationId = (Long)row.get("AUTOMATION_ID");
    }catch (Exception e){
        e.printStackTrace();
    }
    return automationId;
}

/**
 * Reverse of getSchedulerId: returns the automation whose SCHEDULE_ID matches, or null.
 */
public static Long getAutomationId(Long schedulerId){
    Long automationId = null;
    try {
        DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation",new Criteria(Column.getColumn("ADSMAutomation","SCHEDULE_ID"),schedulerId,0));
        if(!dataObj.isEmpty()){
            Row row = dataObj.getFirstRow("ADSMAutomation");
            automationId = (Long)row.get("AUTOMATION_ID");
        }
    }catch (Exception e){
        e.printStackTrace();
    }
    return automationId;
}

	/**
	 * tablename is used as a column name of ADSMReqMonitorTaskSet, so the caller chooses which id
	 * column autoMonitorTaskSetId is compared with. The task set is fetched together with its
	 * ADSMReqMonitorTask rows so the caller can change and save them; null on failure.
	 */
	public static DataObject getUpdateDOForTaskDetails(Long autoMonitorTaskSetId ,  String tablename )
	{
		DataObject updateTaskDetailsDO = null ;
		try 
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask",new String[] {"REQ_MONITOR_TASKSET_ID"}, new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", tablename), 
					autoMonitorTaskSetId, 0));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
             updateTaskDetailsDO = CommonUtil.getPersistence().get(selectQuery);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return updateTaskDetailsDO;
	}

	/**
	 * Loads task sets with their tasks, request mapping, action, subcategory, task inputs and
	 * result tables in one DataObject, filtered only by the caller's monitorCriteria.
	 */
	public static DataObject getWFRequestDO( Long requestId , Criteria monitorCriteria)
	{
		DataObject wfRequestDO = null ;
		try 
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask",new String[] {"REQ_MONITOR_TASKSET_ID"}, new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
			// The request mapping is joined so monitorCriteria may refer to
			// ADSMRequestsToReqMonitorMap columns.
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap",new String[] {"REQ_MONITOR_ID"}, new String[] {"REQ_MONITOR_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "ADSMWorkFlowActions",new String[] {"REQUEST_ACTION"}, new String[] {"WF_ACTION_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMWorkFlowActions", "ADSMRequestSubCategory",new String[] {"SUB_CATEGORY"}, new String[] {"SUB_CATEGORY"}, 1));
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputDetails",new String[] {"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, 1));
			selectQuery.addJoin(new Join("ReqMonitorTaskInputDetails", "ReqMonitorTaskMultiInput",new String[] {"TASK_SINGLE_INPUT_ID"}, new String[] {"TASK_SINGLE_INPUT_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "WFCVCDataSummary",new String[] {"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, 1));
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "RequestCVCResultGenerationMap",new String[] {"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, 1));
			selectQuery.setCriteria(monitorCriteria );
			/******************* SORTING TASKS BASED ON REQ_MONITOR_TASKSET_ID ****************************/
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), true));
			RelationalAPI.getInstance().getSelectSQL(selectQuery);
            wfRequestDO = CommonUtil.getPersistence().get(selectQuery);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return wfRequestDO ;
	}

	/**
	 * Returns true as soon as any ReqMonitorTaskMultiInput row's CLIENT_VALUE is
	 * REVERT_GROUP_MEMBERSHIP_DURATION. A null DataObject or a row with null CLIENT_VALUE throws
	 * inside the try and yields false.
	 */
	public static boolean isAdditionalTask(DataObject dataObject)
	{
		try{
			Iterator multiIterator = dataObject.getRows("ReqMonitorTaskMultiInput");
			Row multi = null;
			while(multiIterator.hasNext()){
				multi = (Row) multiIterator.next();
				if(multi.get("CLIENT_VALUE").equals("REVERT_GROUP_MEMBERSHIP_DURATION"))
					return true;
			}
		return false;
		}catch(Exception e ){
				e.printStackTrace();
			}
		return false;
	}

	/**
	 * Task sets scheduled under scheduleId, joined with their ADSMTimeBasedAutomation row on
	 * SCHEDULE_ID; null on failure.
	 */
	public static DataObject getTimeBasedTaskSetDOForCVC(Long scheduleId)
	{
		DataObject dataObject = null ;

		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMTimeBasedAutomation",
					new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "SCHEDULE_ID"), scheduleId, 0));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return dataObject ;
	}

	/**
	 * Auto-raised entry together with its request mapping, ADSMAutoRequests row and ADSMAutomation
	 * row; null on failure.
	 */
	public static DataObject getAutoReqDetailsDO(Long autoRaisedId)
	{
		DataObject dataObject = null ;

		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AutoRaisedToRequestMap"));
			selectQuery.addJoin(new Join("AutoRaisedToRequestMap", "ADSMAutoRequests",
					new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMAutoRequests", "ADSMAutomation",
					new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 1));
			selectQuery.setCriteria(new Criteria(Column.getColumn("AutoRaisedToRequestMap", "AUTO_RAISED_ID"), autoRaisedId, 0));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			dataObject = CommonUtil.getPersistence().get(selectQuery);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return dataObject ;
	}

	/**
	 * Closes an auto request by stamping END_TIME with the current time and storing the status
	 * text. getRequestId's editable check and cleanUpAutomationHistory's retention test both read
	 * the END_TIME set here. A missing row is ignored.
	 */
	public static void updateAutoRequestEntries(Long autoRaisedId, String status)
	{
		try
		{
			// The row is read, changed in memory and written back with update, so only this one
			// auto request changes.
			DataObject updateDO = CommonUtil.getPersistence().get("ADSMAutoRequests", new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, 0));

			if(updateDO.isEmpty())
				return;
			Row autoRequestRow = updateDO.getFirstRow("ADSMAutoRequests");
			autoRequestRow.set("END_TIME", System.currentTimeMillis());
			autoRequestRow.set("STATUS_MESSAGE", status);
			updateDO.updateRow(autoRequestRow);
			CommonUtil.getPersistence().update(updateDO);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/*
	 * helper method to get automation Details
	 */
	public static ArrayList getAutomationDetails(Long  schedule_id)
	{
		// Returns scheduler-style details of the automation owning schedule_id; the automation
		// name is exposed under the SCHEDULER_NAME key. A null schedule_id gives an empty list.
		ArrayList ScedulerDetails = new ArrayList();
		try
		{
			Hashtable Schedulers= new Hashtable();

			if(schedule_id !=null){
                Column col = Column.getColumn("ADSMAutomation","SCHEDULE_ID");
                Criteria crit = new Criteria(col,schedule_id,0);

		        DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation", crit);

				 if(!dataObj.isEmpty())
			        {
			        	Iterator it = dataObj.getRows("ADSMAutomation");
				        while(it.hasNext())
				        {
				            Row r = (Row) it.next();
							// toString turns SCHEDULE_ID into a string. Hashtable.put rejects null
							// values, so a null DOMAIN_NAME, DESCRIPTION, TIME_SUMMARY or
							// CUSTOM_SCHEDULER throws and the list is returned as collected so
							// far.
							Schedulers.put("SCHEDULE_ID", r.get("SCHEDULE_ID").toString());
							Schedulers.put("DOMAIN_NAME", r.get("DOMAIN_NAME"));
							Schedulers.put("DESCRIPTION", r.get("DESCRIPTION"));
							Schedulers.put("SCHEDULER_NAME", r.get("AUTOMATION_NAME"));
							Schedulers.put("TIME_SUMMARY", r.get("TIME_SUMMARY"));
							Schedulers.put("CUSTOM_SCHEDULER", r.get("CUSTOM_SCHEDULER"));
							ScedulerDetails.add(Schedulers);
				        }
			        }

			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return ScedulerDetails;

	}

	/*
	 * helper method to get time summary for time based automation tasks
	 */
	public static String getTimeSummaryForTimeBasedTask(Long  scheduleId)
	{
		// TIME_SUMMARY of the time-based automation keyed by scheduleId, read with a narrow
		// two-column query; null when absent.
		String timeSummary = null ;
		try
		{
			 Criteria crit = new Criteria(Column.getColumn("ADSMTimeBasedAutomation","SCHEDULE_ID"),scheduleId,0);
			
			 SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTimeBasedAutomation"));
			 query.setCriteria(crit);
			 query.addSelectColumn(Column.getColumn("ADSMTimeBasedAutomation","SCHEDULE_ID"));
			 query.addSelectColumn(Column.getColumn("ADSMTimeBasedAutomation","TIME_SUMMARY"));
			 DataObject dataObject = CommonUtil.getPersistence().get(query);
			 if(!dataObject.isEmpty())
			 {
				Row row = dataObject.getFirstRow("ADSMTimeBasedAutomation");
				timeSummary = (String) row.get("TIME_SUMMARY");
			 }

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return timeSummary;
	}

	/**
	 * Same value as getTimeSummaryForTimeBasedTask, but taken from the task-set join loaded by
	 * getTimeBasedTaskSetDOForCVC, so a match also requires at least one task set with that
	 * SCHEDULE_ID. A null from that helper makes isEmpty throw and the result stays null.
	 */
	public static String getTimeSummaryForTimeBasedTaskForCVC(Long  scheduleId)
	{
		String timeSummary = null ;
		try
		{
			DataObject dataObject = getTimeBasedTaskSetDOForCVC(scheduleId);
			if(!dataObject.isEmpty())
			{
				Criteria crit = new Criteria(Column.getColumn("ADSMTimeBasedAutomation","SCHEDULE_ID"),scheduleId,0);
				Row row = dataObject.getRow("ADSMTimeBasedAutomation",crit);
				if(row != null)
				{
					timeSummary = (String) row.get("TIME_SUMMARY");	
				}
			}			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return timeSummary ;
	}

	/**
	 * USER_CREATION_ID of the CSV import result recorded for a task, or null when there is none.
	 */
	public static Long getUserCreationId(Long reqMonitorTaskId)
	{
		Long userCreationId = null ;
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ReqMonitorTaskCSVImportResult","REQ_MONITOR_TASK_ID"),reqMonitorTaskId,0);
			DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskCSVImportResult", crit);
			if(!dataObject.isEmpty())
			{
				Row row = dataObject.getRow("ReqMonitorTaskCSVImportResult");							
				userCreationId = (Long) row.get("USER_CREATION_ID");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return userCreationId ;
	}

	/*
	 * Method to get the ReqMonitorTaskId's which are related to a time based AutoRaised request
	 */
	public static ArrayList<Long> getTimeBasedReqMonitorTaskIdList(Long autoRaisedId)
	{
		// Ids of the ADSMReqMonitorTask rows reached from the auto-raised request through its
		// monitor map and task sets, with the task sets filtered on EXECUTION_STATUS against
		// TASKSET_SCHEDULER_COMMITED.
		ArrayList<Long> reqMonitorTaskIdList = new ArrayList<Long>();
		try
		{
			 Criteria criteria = new Criteria(Column.getColumn("ADSMAutoRequests","AUTO_RAISED_ID"), autoRaisedId, 0);
             criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet","EXECUTION_STATUS"), WorkFlowUtil.TASKSET_SCHEDULER_COMMITED,1));

	          SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
	          query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToReqMonitorMap", new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 2));
	          query.addJoin(new Join("AutoRaisedToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, 2));
	          query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 2));
	          query.addSelectColumn(Column.getColumn(null, "*"));
	          query.setCriteria(criteria);
			  DataObject dataObj = CommonUtil.getPersistence().get(query);
			  if(!dataObj.isEmpty())
			  {
                Iterator iter = dataObj.getRows("ADSMReqMonitorTask");
                while(iter.hasNext())
                {
                  Row row = (Row) iter.next();
                  reqMonitorTaskIdList.add((Long) row.get("REQ_MONITOR_TASK_ID"));
                }
			  }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return reqMonitorTaskIdList;
	}

	/**
	 * Get layout IDs used by the tasks of WF Requests that are neither closed nor cancelled
	 */
	public static ArrayList getWFReqLayoutIds()
	{
		// Each VALUE must be a numeric string; Long.parseLong stops at the first non-numeric or
		// null value, and the list gathered up to that point is returned.
		ArrayList list = new ArrayList();
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMRequests"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.addJoin(new Join("ADSMRequests", "ADSMRequestsToReqMonitorMap",new String[] {"REQUEST_ID"}, new String[] {"REQUEST_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMRequestsToReqMonitorMap", "ADSMReqMonitorTaskSet",new String[] {"REQ_MONITOR_ID"}, new String[] {"REQ_MONITOR_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask",new String[] {"REQ_MONITOR_TASKSET_ID"}, new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
			selectQuery.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskInputToADSMBoard",new String[] {"REQ_MONITOR_TASK_ID"}, new String[] {"REQ_MONITOR_TASK_ID"}, 1));
			Criteria c = new Criteria(Column.getColumn("ADSMRequests", "STATUS"),new int[]{WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED,WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED}, 9);
			selectQuery.setCriteria(c);
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("ReqMonitorTaskInputToADSMBoard");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					list.add(Long.parseLong((String)r.get("VALUE")));			
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Get Automation Layout IDs stored as template inputs of automation request actions
	 */
	public static ArrayList getAutomationLayoutIds()
	{
		ArrayList list = new ArrayList();
		try
		{
			// Inputs whose VARIABLE_NAME is template hold layout ids as strings in VALUE.
			String variableName = "template";
			Criteria c = new Criteria(Column.getColumn("AutoReqActionInputDetails", "VARIABLE_NAME"), variableName, 0);		
			DataObject dataObj = CommonUtil.getPersistence().get("AutoReqActionInputDetails", c);
			if(!dataObj.isEmpty())
			{			
				Iterator it = dataObj.getRows("AutoReqActionInputDetails");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					// A non-numeric or null VALUE stops the loop, and the ids parsed so far are
					// returned.
					list.add(Long.parseLong((String)r.get("VALUE")));
				}
			} 		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Get Automation Policy Layout IDs stored as template task inputs, skipping empty values
	 */
	public static ArrayList getAutomationPolicyLayoutIds()
	{
		ArrayList list = new ArrayList();
		try
		{
			String variableName = "template";
			Criteria c = new Criteria(Column.getColumn("ADSMTaskInputDetails", "VARIABLE_NAME"), variableName, 0);		
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMTaskInputDetails", c);
			if(!dataObj.isEmpty())
			{			
				Iterator it = dataObj.getRows("ADSMTaskInputDetails");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					// A null VALUE becomes an empty string and is skipped, so empty template
					// inputs do not stop the loop; a non-numeric value still does.
					String value = (String)(r.get("VALUE")!=null?r.get("VALUE"):"");
					if(value!=null && !value.isEmpty())
					{
						list.add(Long.parseLong(value));
					}
				}
			} 		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Get error message for a particular error code of a simple action.
	 * Stored messages are resource keys, several of them separated by ';'.
	 */
	private static String getErrorMessageForSimpleErrorCode(int errorCode, AdventNetResourceBundle rb)
	{
		// "Error" is the sentinel returned when nothing usable is found; getAutoRequestStatus
		// tests for it to tell an unknown code from a configured message.
		StringBuffer errorMessage = new StringBuffer();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AutomationErrorCodes"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("AutomationErrorCodes", "ERROR_CODE"), errorCode, 0);
			query.setCriteria(criteria);
			DataObject dataObject = DataAccess.get(query);										
			if(dataObject.isEmpty())
			{
				errorMessage.append("Error");		
			}
			else
			{
				Row r = dataObject.getFirstRow("AutomationErrorCodes");
				String message = (String) r.get("ERROR_MESSAGE");
				if(message == null || message.isEmpty())
				{
					   errorMessage.append("Error");
				}
				else
				{
					// Keys are split on ';' and their localized texts concatenated with no
					// separator, so "k.a;k.b" gives the text of k.a followed directly by the text
					// of k.b. Trailing empty pieces are dropped by split.
					if(message.contains(";"))
					{
						String[] subMessages = message.split(";");
						for (String subMessage : subMessages) 
						{
							errorMessage.append(rb.getString(subMessage));
						}
					}
					else
					{
						errorMessage.append(rb.getString(message));
					}
				}
			}				
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any exception returns the sentinel instead of a partial message.
			return "Error";
		}
		return errorMessage.toString();		
	}

    /**
     * Builds the status text of an auto request from its ADSMAutoRequestStatus rows. Two
     * accumulators run: csvImportStatusMessage, seeded with the source-specific import-failure
     * text, and reportExecuteStatusMessage, seeded with the report-failure text. Each row appends
     * to or replaces one of them according to its error code, and at the end each is added to the
     * result only if it differs from its seed. Returns an empty string when no row matches.
     */
    public static String getAutoRequestStatus(Long autoRaisedId, AdventNetResourceBundle rb, Criteria errCrit) {
        String statusMessage = "";
        Criteria c;

        try {
            // The auto-raised id criterion is always present; errCrit, when given, narrows it
            // further with and.
            c = new Criteria(Column.getColumn("ADSMAutoRequestStatus", "AUTO_RAISED_ID"), autoRaisedId, 0);

            if (errCrit != null) {
                c = c.and(errCrit);
            }

            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutoRequestStatus", c);
            if (!dataObj.isEmpty()) {
                // The seed text depends on the data source from getDataSourceType; "csv" and
                // unrecognized types keep the CSV text.
                String csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.cvs_import_failed");
                String dataSourceType = getDataSourceType(autoRaisedId);
                if (dataSourceType.equalsIgnoreCase("mssql") || dataSourceType.equalsIgnoreCase("oracle")) {
                    csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.db_import_failed");
                } else if (dataSourceType.equalsIgnoreCase("zPeople")) {
                    csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.zp_import_failed");
                } else if (dataSourceType.equalsIgnoreCase("ultipro")) {
                    csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.up_import_failed");
                } else if (dataSourceType.equalsIgnoreCase("bamboohr")) {
                    csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.bambooHR_import_failed");
                } else if (dataSourceType.equalsIgnoreCase("workday")) {
                    csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.wd_import_failed");
                }
                String reportExecuteStatusMessage = rb.getString("admp.workflow.robo_requester.history.report_execution_failed");
                // Rows are handled in iteration order. Branches using += add to the running text,
                // while those using = discard text from earlier rows, so row order matters. An
                // exception inside the loop loses both accumulators, because statusMessage is only
                // filled from them after the loop.
                for (Iterator it = dataObj.getRows("ADSMAutoRequestStatus"); it.hasNext();) {

                    Row r = (Row) it.next();
                    // ERROR_CODE must be non-null, since it is unboxed to int.
                    int errorCode = (Integer) r.get("ERROR_CODE");
                    String errValuesString = (String)r.get("ERROR_VALUES");
                    JSONObject json = null;

                    // A message configured for the code in AutomationErrorCodes takes precedence
                    // over every specific branch below: it replaces the CSV text, and the specific
                    // branches run only when the lookup returned the "Error" sentinel.
                    String errorMessage = getErrorMessageForSimpleErrorCode( errorCode, rb );
                    if (!errorMessage.equalsIgnoreCase("Error")) {
                        csvImportStatusMessage = errorMessage;
                    } else if (errorCode == AutomationConstants.EMPTY_REPORT_RESULT) {
                        // A null ERROR_VALUES appends only the generic empty-result text to the
                        // report accumulator.
                        if(errValuesString == null) {
                            reportExecuteStatusMessage = reportExecuteStatusMessage + rb.getString("admp.workflow.robo_requester.history.empty_report_result");
                        }
                        else {
                            // ERROR_VALUES is a JSON object; reportMsg is mandatory whenever the
                            // object has any entry.
                            json = new JSONObject(errValuesString);
                            reportExecuteStatusMessage = reportExecuteStatusMessage + rb.getString("admp.workflow.robo_requester.history.empty_report_result");
                            if(json.length() != 0) {
                                String reportErrorMsg = json.getString("reportMsg");
                                // These two keys replace the whole report text with the key string
                                // itself, not with its localized text.
                                if(reportErrorMsg.equalsIgnoreCase("admp.reports.custom_reports.custom_report.given_domain_not_configured")) {
                                    reportExecuteStatusMessage =  reportErrorMsg;
                                }
                                else if(reportErrorMsg.equalsIgnoreCase("admp.reports.custom_reports.custom_report.configured_ous_are_not_delegated")) {
                                    reportExecuteStatusMessage =  reportErrorMsg;
                                }
                                else if(!reportErrorMsg.isEmpty()) {

                                    // Otherwise reportMsg is itself a JSON object mapping labels
                                    // to resource keys; each key is localized, cut at its first
                                    // '<', and appended as "label : text ". For example {"OU":"k"}
                                    // where k reads "Not found<br>" appends "OU : Not found ".
                                    json = new JSONObject(reportErrorMsg);
                                    Iterator<String> keys = json.keys();

                                    while(keys.hasNext()) {
                                        String key = keys.next();
                                        String value = json.getString(key);
                                        value = rb.getString(value);
                                        if(value.indexOf("<") != -1){
                                            value = value.substring(0,value.indexOf("<"));
                                        }
                                        reportExecuteStatusMessage = reportExecuteStatusMessage + key + " : " + value + " ";
                                    }
                                }
                            }

                        }
                    } else if (errorCode == AutomationConstants.DUPLICATE_HEADERS) {
                        // The duplicated header names fill argument 0 of the localized pattern,
                        // and the re-import advice is appended after it.
                        json = new JSONObject(errValuesString);
                        String duplicatedHeaders = json.optString("DuplicatedHeaders");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.duplicate_header_is_detected"), duplicatedHeaders);
                        csvImportStatusMessage += rb.getString("admp.mgmt.fc_layout_error.remove_duplicate_header_and_import_again");
                    } else if (errorCode == AutomationConstants.INVALID_TEMPLATE_SPECIFIED) {
                        if(errValuesString == null) {
                            // A null ERROR_VALUES appends the generic text; otherwise templateName
                            // fills argument 0 and row argument 1 of the pattern.
                            csvImportStatusMessage += rb.getString("admp.workflow.robo_requester.history.invalid_template_specified");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String templateName = json.optString("templateName");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.tamplate_name_is_not_valid"), templateName, rowIndex);
                        }
                    }  else if (errorCode == AutomationConstants.UNAUTHORIZED_TEMPLATE_SPECIFIED) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.workflow.robo_requester.history.unauthorized_template_specified");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String templateName = json.optString("templateName");
                            String rowIndex = json.optString("row");
                            // Unlike the invalid-template branch, the detailed
                            // unauthorized-template text replaces the running text instead of
                            // appending.
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.tamplate_name_is_not_authorized"), templateName, rowIndex);
                        }
                    }  else if (errorCode == AutomationConstants.SQL_EXCEPTION_GENERIC) {
                        // The generic exception branches read a mandatory exception string; a
                        // missing key throws JSONException and loses the accumulated text.
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("exception");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.auto.dbsource.failure.exception_sql"), exception);
                    }  else if(errorCode == AutomationConstants.NO_NEW_RECORDS_CUSTOMHR) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("dataSource");
                        csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.no_new_lines_update_customHR"), exception);
                    } else if(errorCode == AutomationConstants.PK_ID_ERROR_CUSTOMHR) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("dataSource");
                        csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.pk_id_not_unique_null_customHR"), exception);
                    } else if(errorCode == AutomationConstants.MATCH_ATTR_HAS_NULL_CUSTOMHR || errorCode == AutomationConstants.RESPONSE_PARAM_PATH_NOT_FOUND || errorCode == AutomationConstants.MESSAGEBODY_PARAM_PATH_NOT_FOUND) {
                        // Three codes share one parse of dataSource, colName and message; message
                        // is required for all three even though only one pattern uses it.
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("dataSource");
                        String colName = json.getString("colName");
                        String message = json.getString("message");
                        if(errorCode == AutomationConstants.MATCH_ATTR_HAS_NULL_CUSTOMHR){
                            csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.match_attr_has_null_customHR"), colName, exception, message);
                        } else if(errorCode == AutomationConstants.RESPONSE_PARAM_PATH_NOT_FOUND){
                            csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.response_param_path_not_present"), colName, exception);
                        } else {
                            csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.messagebody_param_path_not_present"), colName, exception);
                        }
                    }  else if(errorCode == AutomationConstants.NO_NEW_RECORDS_CUSTOMHR_WITH_EXCEPTION) {
                        // All three fields, dataSource, endpointName and status_code, are
                        // mandatory for this code.
                        json = new JSONObject(errValuesString);
                        String dataSource = json.getString("dataSource");
                        String endpointName = json.getString("endpointName");
                        String response_code = json.getString("status_code");
                        csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.no_new_lines_update_customHR_with_exception"), dataSource, endpointName, response_code);
                    } else if(errorCode == AutomationConstants.GIVEN_USERS_NOT_DELEGATED_CUSTOMHR) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("dataSource");
                        csvImportStatusMessage =  MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.given_users_not_delegated_customHR"), exception);
                    }
                    else if (errorCode == AutomationConstants.WORKDAY_EXCEPTION_GENERIC) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("exception");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.auto.dbsource.failure.exception_workday"), exception);
                    } else if(errorCode == AutomationConstants.ZPEOPLE_EXCEPTION_GENERIC) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("exception");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.auto.dbsource.failure.exception_zpeople"), exception);
                    } else if(errorCode == AutomationConstants.ULTIPRO_EXCEPTION_GENERIC) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("exception");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.auto.dbsource.failure.exception_ultipro"), exception);
                    } else if(errorCode == AutomationConstants.BAMBOOHR_EXCEPTION_GENERIC) {
                        json = new JSONObject(errValuesString);
                        String exception = json.getString("exception");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.auto.dbsource.failure.exception_bambooHR"), exception);
                    }
                    else if(errorCode ==  AutomationConstants.UNAUTHORIZED_OU_SPECIFIED) {
                        // The unauthorized OU, excluded group and unauthorized object branches
                        // append, so several rows list several offending names one after another.
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.workflow.robo_requester.history.unauthorized_ou_specified");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ouName = json.optString("ouName");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.ou_name_is_not_authorized"), ouName, rowIndex);
                        }
                    } else if(errorCode == AutomationConstants.EXCLUDED_GROUP_SPECIFIED){
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.workflow.robo_requester.history.excluded_group_specified");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String groupName = json.optString("groupName");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.group_name_is_not_authorized"), groupName, rowIndex);
                        }
                    } else if(errorCode == AutomationConstants.READ_ONLY_ATTRIBUTE_IN_CSV){
                        // A null ERROR_VALUES appends the generic read-only text; otherwise the
                        // attribute list fills the pattern as a single argument.
                        if(errValuesString == null) {
                            csvImportStatusMessage = csvImportStatusMessage + rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.some_attributes_are_read_only");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String attributes = json.getString("attributes");
                            csvImportStatusMessage = csvImportStatusMessage + java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only"), attributes);
                        }
                    } else if(errorCode == 76){
                        // This literal code fills the post-execution pattern with sourceType and
                        // exceptionTime.
                        if(errValuesString != null) {
                            json = new JSONObject(errValuesString);
                            String sourceType = json.getString("sourceType");
                            String exceptionTime = json.getString("exceptionTime");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.excep_in_post_execution_update"), sourceType, exceptionTime);
                        }
                    } else if(errorCode == AutomationConstants.UNAUTHORIZED_OBJECT_DN_SPECIFIED) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.workflow.robo_requester.history.unauthorized_object_dn_specified");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String dn = json.optString("memberName");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.object_is_not_authorized"), dn, rowIndex);
                        }
                    }
                    else if(errorCode == AutomationConstants.VALUE_NOT_UNIQUE || errorCode == AutomationConstants.ALL_VALUES_NOT_FOUND_IN_AD || errorCode == AutomationConstants.VALUE_NOT_FOUND_IN_AD) {
                        // Three lookup codes share the ldapKey and csvFileName arrays, and each
                        // loop runs only to the shorter of the arrays it uses. For example ldapKey
                        // [a,b], lineNo [4,9] and csvFileName of length two with the not-unique
                        // code append the pattern for (a,4) and then for (b,9).
                        if(errValuesString != null) {
                            json = new JSONObject(errValuesString);
                            JSONArray ldapKeysArray = json.getJSONArray("ldapKey");
                            JSONArray csvFileNamesArray = json.getJSONArray("csvFileName");
                            if(errorCode == AutomationConstants.VALUE_NOT_UNIQUE) {
                                for(int i = 0; i < ldapKeysArray.length() && i < csvFileNamesArray.length(); i++){
                                    JSONArray lineNumbersArray = json.getJSONArray("lineNo");
                                    csvImportStatusMessage += MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_not_unique"), new Object[] {ldapKeysArray.get(i), lineNumbersArray.get(i)});
                                }
                            } else if(errorCode == AutomationConstants.ALL_VALUES_NOT_FOUND_IN_AD) {
                                for(int i = 0; i < ldapKeysArray.length() && i < csvFileNamesArray.length(); i++){
                                    csvImportStatusMessage += MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.no_match_for_value_in_file_must_be_specified_in_dn_format_or_samaccountname"), new Object[] {ldapKeysArray.get(i), csvFileNamesArray.get(i)});
                                }
                            } else {
                                JSONArray lineNumbersArray = json.getJSONArray("lineNo");
                                for(int i = 0; i < ldapKeysArray.length() && i < lineNumbersArray.length() && i < csvFileNamesArray.length(); i++){
                                    csvImportStatusMessage += MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_in_file_not_found"), ldapKeysArray.get(i), lineNumbersArray.get(i), csvFileNamesArray.get(i));
                                }
                            }
                        }
                    } else if(errorCode == AutomationConstants.NAMING_CONVERSION_ERROR_FOR_EXTERNAL_SOURCE) {
                        if(errValuesString != null) {
                            json = new JSONObject(errValuesString);
                            // The stored error text is shown as it is, without localization; a
                            // missing errormsg gives an empty string.
                            csvImportStatusMessage = json.optString("errormsg");
                        }
                    } else if(errorCode == 76){
                        if(errValuesString != null) {
                            json = new JSONObject(errValuesString);
                            String sourceType = json.getString("sourceType");
                            String exceptionTime = json.getString("exceptionTime");
                            String exceptionMsg = json.getString("exceptionMsg");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.excep_in_post_execution_update"), sourceType, exceptionMsg, exceptionTime);
                        }
                    }
                    else if(errorCode == AutomationConstants.UNAUTHORIZED_OBJECT_DN_SPECIFIED_DB) {
                        // The database variant replaces the running text, unlike the plain
                        // unauthorized-object branch which appends.
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.unauthorized_object_dn_specified");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String dn = json.optString("memberName");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.fc_layout_error.object_is_not_authorized_db"), dn, rowIndex);
                        }
                    }
                    else if(errorCode == AutomationConstants.INSUFFICIENT_DETAILS_FOR_GUID){
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.insufficient_details_for_guid");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.insufficient_details_for_guid_header"), ldapKey);
                        }
                    }  else if(errorCode == AutomationConstants.INSUFFICIENT_DETAILS_FOR_GUID_FOR_EXTERNAL_SOURCE) {
                        csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.insufficient_details_for_guid_for_external_source");
                    }
                    else if(errorCode == AutomationConstants.IMPORTING_SILENTLY_ACTIVE_ATTRIBUTES){
                        // The hidden, not-authorized and read-only attribute branches append,
                        // while their _CONFIG variants replace the text and add sourceType as a
                        // second argument.
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_hidden_generic");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_hidden"), ldapKey);
                        }
                    }  else if(errorCode == AutomationConstants.UNAUTHORIZED_ATTRIBUTE_SPECIFIED) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized_generic");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized"), ldapKey);
                        }
                    } else if(errorCode == AutomationConstants.READ_ONLY_ATTRIB_UPDATED) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only_generic");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only"), ldapKey);
                        }
                    } else if(errorCode == AutomationConstants.IMPORTING_SILENTLY_ACTIVE_ATTRIBUTES_CONFIG){
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_hidden_generic_config");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            String sourceType = json.optString("sourceType");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_hidden_config"), ldapKey, sourceType);
                        }
                    }  else if(errorCode == AutomationConstants.UNAUTHORIZED_ATTRIBUTE_SPECIFIED_CONFIG) {
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized_generic_config");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            String sourceType = json.optString("sourceType");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_not_authorized_config"), ldapKey, sourceType);
                        }
                    } else if(errorCode == AutomationConstants.READ_ONLY_ATTRIB_UPDATED_CONFIG) {
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only_generic_config");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapKey = json.optString("ldapKey");
                            String sourceType = json.optString("sourceType");
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_attributes_are_read_only_config"), ldapKey, sourceType);
                        }
                    } else if(errorCode == AutomationConstants.MANDATORY_ATTRIB_MISSING_IN_CSV) {
                        // Both mandatory-attribute codes append their text, with ldapNames as the
                        // single pattern argument when values are present.
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_mandatory_attributes_are_not_found_generic");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapNames = json.optString("ldapNames");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_mandatory_attributes_are_not_found"), ldapNames);
                        }
                    } else if(errorCode == AutomationConstants.MANDATORY_ATTRIB_MISSING) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_mandatory_attributes_are_not_found_datasource_generic");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String ldapNames = json.optString("ldapNames");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.follng_mandatory_attributes_are_not_found_datasource"), ldapNames);
                        }
                    } else if(errorCode == AutomationConstants.ACCOUNT_EXPIRES_INVALID_DATA) {
                        // Fixed text; ERROR_VALUES is not read for this code.
                        csvImportStatusMessage = rb.getString("admp.automation.robo_requester.history.invalid_account_expires");
                    } else if(errorCode == AutomationConstants.INVALID_DN_FORMAT) {
                        json = new JSONObject(errValuesString);
                        String attribute = json.optString("ldapName");
                        csvImportStatusMessage = MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format"), attribute);

                    } else if (errorCode == AutomationConstants.CONFIG_MAPPING_MISSING){
                        json = new JSONObject(errValuesString);
                        String attribute = json.optString("attribute");
                        csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.automation.integ.mapping.attribute_required"), attribute);

                    }
                    else if(errorCode == 87) {
                        // oldReqIds is rendered with toString, so an array value appears as its
                        // JSON text in the pattern.
                        json = new JSONObject(errValuesString);
                        String attribute = json.get("oldReqIds").toString();
                        ArrayList oldReqId = new ArrayList<>(Collections.singleton(json.get("oldReqIds").toString()));
                        if(oldReqId.size() > 1) {
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.objects_already_processed_or_under_process_request_not_created"), attribute);
                        } else {
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.objects_already_processed_or_under_process_request_not_created_onerequest"), attribute);

                        }

                    }
                    else if(errorCode == 71) {
                        json = new JSONObject(errValuesString);
                        String attribute = json.get("oldReqIds").toString();
                        ArrayList oldReqId = new ArrayList<>(Collections.singleton(json.get("oldReqIds").toString()));
                        if(oldReqId.size() > 1) {
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.some_objects_already_processed_or_under_process_onerequest"), attribute);
                        } else {
                            csvImportStatusMessage = java.text.MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.some_objects_already_processed_or_under_process"), attribute);

                        }
                    } else if(errorCode == AutomationConstants.DEFULAT_ERROR_MESSAGE) {
                        // Replaces the running text with the empty-result, request-not-created
                        // message.
                        csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.empty_result_request_not_created");
                    } else if(errorCode == 85) {
                        if(errValuesString == null) {
                            csvImportStatusMessage += rb.getString("admp.workflow.robo_requester.history.invalid_csv_data");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String value = json.optString("attributeValue");
                            String rowIndex = json.optString("row");
                            csvImportStatusMessage += java.text.MessageFormat.format(rb.getString("admp.workflow.robo_requester.history.invalid_ntfs_attribute_value"), value, rowIndex);
                        }
                    } else if (errorCode == AutomationConstants.CSV_ERROR_OCCURRED) {
                        // Here errormsg holds a resource key, unlike the external-source branch
                        // where it is shown verbatim.
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.error_result_csv");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            String value = json.optString("errormsg");
                            csvImportStatusMessage = rb.getString(value);
                        }
                    }
                    else if (errorCode == AutomationConstants.DN_NAME_FIELD_ERR) {
                        // A null ERROR_VALUES gives the generic CSV error text; otherwise
                        // attributeName fills the DN-format pattern.
                        if(errValuesString == null) {
                            csvImportStatusMessage = rb.getString("admp.workflow.robo_requester.history.error_result_csv");
                        }
                        else {
                            json = new JSONObject(errValuesString);
                            csvImportStatusMessage = MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format"), json.optString("attributeName"));
                        }
                    }
                    else {
                        // Reached only when no branch matched and the simple lookup gave the
                        // sentinel, so the sentinel text itself is added straight to the result.
                        statusMessage += errorMessage;
                    }
                }

                // The comparison is always against the CSV seed text, so when the seed was
                // switched to another source's failure text it is appended even if no row changed
                // it, unless both resources read the same.
                if (!csvImportStatusMessage.equalsIgnoreCase(rb.getString("admp.workflow.robo_requester.history.cvs_import_failed"))) {
                    statusMessage += csvImportStatusMessage;
                }
                if (!reportExecuteStatusMessage.equalsIgnoreCase(rb.getString("admp.workflow.robo_requester.history.report_execution_failed"))) {
                    statusMessage += reportExecuteStatusMessage;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusMessage;
    }

    public static JSONArray getErrorSummaryDetails(Long uniqueId, AdventNetResourceBundle rb) {
        JSONArray errorSummaryDetails = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequestStatusErrorDetails"));
            query.addSelectColumn(Column.getColumn("ADSMAutoRequestStatusErrorDetails", "UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAutoRequestStatusErrorDetails", "EXTERNAL_UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAutoRequestStatusErrorDetails", "ERROR_MESSAGE"));
            query.addSortColumn(new SortColumn("ADSMAutoRequestStatusErrorDetails", "EXTERNAL_UNIQUE_ID", true));
            Criteria crit = new Criteria(Column.getColumn("ADSMAutoRequestStatusErrorDetails", "STATUS_ID"), uniqueId, 0);
            query.setCriteria(crit);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("ADSMAutoRequestStatusErrorDetails");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String lineNo = String.valueOf(row.get("EXTERNAL_UNIQUE_ID"));
                    Object val = new JSONTokener((String) row.get("ERROR_MESSAGE")).nextValue();
                    // JSONTokener parses the stored text into whatever JSON value it holds; only
                    // arrays are used.
                    if (val instanceof JSONArray) {
                        JSONArray errorArr = (JSONArray) val;
                        for (int i = 0; i < errorArr.length(); i++) {
                            JSONArray errorArray = new JSONArray();
                            JSONObject errorObj = errorArr.getJSONObject(i);
                            String errorMessage = "";
                            // Only the first name of each object is read; any further keys are
                            // ignored.
                            JSONArray errJsonArr = errorObj.getJSONArray((String) errorObj.names().get(0));
                            if (errJsonArr.length() == 1) {
                                errorMessage = rb.getString((String) errJsonArr.get(0));
                            } else {
                                // Only the second element becomes a pattern argument; elements
                                // beyond it are ignored.
                                errorMessage = MessageFormat.format(rb.getString((String) errJsonArr.get(0)), errJsonArr.get(1));
                            }
                            errorArray.put(lineNo);
                            errorArray.put(errorMessage);
                            errorSummaryDetails.put(errorArray);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorSummaryDetails;
    }

    /**
     * Gathers everything needed to copy an automation identified by scheduleId into one
     * DataObject: the automation with its policy mapping and request-action inputs, then its OU,
     * report, exclusion and integration mappings, then its advanced integration criteria with
     * details. copyTPDataSourceConfigs reads the last two groups from this object. Failures
     * propagate to the caller.
     */
    public static DataObject getExistDataObject(Long scheduleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"), scheduleId, 0);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
        query.addSelectColumn(Column.getColumn("ADSMAutomation", "*"));
        query.addJoin(new Join("ADSMAutomation", "ADSMAutomationPolicyMapping", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMAutomationPolicyMapping", "*"));
        // Request actions, their single inputs and multi inputs are chained so each input stays
        // linked to its action in the result.
        query.addJoin(new Join("ADSMAutomation", "ADSMAutomationRequestActions", new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMAutomationRequestActions", "*"));
        query.addJoin(new Join("ADSMAutomationRequestActions", "AutoReqActionInputDetails", new String[]{"AUTO_REQACTION_DETAILS_ID"}, new String[]{"AUTO_REQACTION_DETAILS_ID"}, 1));
        query.addSelectColumn(Column.getColumn("AutoReqActionInputDetails", "*"));
        query.addJoin(new Join("AutoReqActionInputDetails", "AutoReqActionMultiInputDetails", new String[]{"ACTION_SINGLE_INPUT_ID"}, new String[]{"ACTION_SINGLE_INPUT_ID"}, 1));
        query.addSelectColumn(Column.getColumn("AutoReqActionMultiInputDetails", "*"));
        query.setCriteria(criteria);
        DataObject dataObject1 = CommonUtil.getPersistence().get(query);

        // The second query reuses the same SCHEDULE_ID criterion on ADSMAutomation but selects
        // only the mapping tables' columns; merge adds those rows to the first result.
        query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
        query.addJoin(new Join("ADSMAutomation", "ADSMSchedulersOUMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMSchedulersOUMapping", "*"));
        query.addJoin(new Join("ADSMAutomation", "ADSMScheduleReportsMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "*"));
        query.addJoin(new Join("ADSMAutomation", "ADSMSchedulersExcludeOUMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMSchedulersExcludeOUMapping", "*"));
        query.addJoin(new Join("ADSMAutomation", "ADSMSchedulersExclChildMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        query.addSelectColumn(Column.getColumn("ADSMSchedulersExclChildMapping", "*"));
        query.addJoin(new Join("ADSMAutomation", "TPIntegrationScheduleMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 1));
        query.addSelectColumn(Column.getColumn("TPIntegrationScheduleMapping", "*"));
        query.setCriteria(criteria);
        DataObject dataObject2 = CommonUtil.getPersistence().get(query);
        dataObject1.merge(dataObject2);

        // Advanced criteria carry their own SCHEDULE_ID, so they are fetched without going through
        // ADSMAutomation.
        query = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteria"));
        Criteria criteria2 = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "SCHEDULE_ID"), scheduleId, 0);
        query.addSelectColumn(Column.getColumn("AutoIntegAdvancCriteria", "*"));
        query.addJoin(new Join("AutoIntegAdvancCriteria", "AutoIntegAdvancCriteriaDetails", new String[]{"CRITERIA_ID"}, new String[]{"CRITERIA_ID"}, 1));
        query.addSelectColumn(Column.getColumn("AutoIntegAdvancCriteriaDetails", "*"));
        query.setCriteria(criteria2);
        DataObject dataObject3 = CommonUtil.getPersistence().get(query);
        dataObject1.merge(dataObject3);
        out.log(Level.INFO, "dataObject: " + dataObject1.toString());
        System.out.println("dataObject: " + dataObject1.toString());
        return dataObject1;

    }

    /**
     * Copies an automation's integration mappings and advanced criteria from existdataObject, as
     * built by getExistDataObject, into newDataObject under newScheduleId. Each copied criteria
     * row needs a fresh CRITERIA_ID before its detail rows can point to it, which is why generated
     * values are filled inside the loop. Rows are only added to newDataObject; writing them is
     * left to the caller.
     */
    public static DataObject copyTPDataSourceConfigs(DataObject existdataObject, DataObject newDataObject, Long existScheduleId, Long newScheduleId) throws Exception {
        Criteria crit = new Criteria(new Column("TPIntegrationScheduleMapping", "SCHEDULE_ID"), existScheduleId, 0);
        // getRow serves only as an existence check before iterating all matching rows.
        Row row = existdataObject.getRow("TPIntegrationScheduleMapping", crit);
        Row newRow = null;
        if (row != null) {
            Iterator itr = existdataObject.getRows("TPIntegrationScheduleMapping", crit);
            while (itr.hasNext()) {
                row = (Row) itr.next();
                newRow = new Row("TPIntegrationScheduleMapping");
                // CONFIG_ID and CONFIG_TYPE are copied; only SCHEDULE_ID changes to the new
                // schedule.
                newRow.set("CONFIG_ID", row.get("CONFIG_ID"));
                newRow.set("SCHEDULE_ID", newScheduleId);
                newRow.set("CONFIG_TYPE", row.get("CONFIG_TYPE"));
                newDataObject.addRow(newRow);
            }
        }

        crit = new Criteria(new Column("AutoIntegAdvancCriteria", "SCHEDULE_ID"), existScheduleId, 0);
        row = existdataObject.getRow("AutoIntegAdvancCriteria", crit);
        Row autoIntegAdvancCriteriaRow = null;
        if (row != null) {
            Iterator itr = existdataObject.getRows("AutoIntegAdvancCriteria", crit);
            while (itr.hasNext()) {
                row = (Row) itr.next();
                Long existingCritId = (Long) row.get("CRITERIA_ID");
                autoIntegAdvancCriteriaRow = new Row("AutoIntegAdvancCriteria");
                autoIntegAdvancCriteriaRow.set("CONFIG_ID", row.get("CONFIG_ID"));
                autoIntegAdvancCriteriaRow.set("DATASOURCE_TYPE", row.get("DATASOURCE_TYPE"));
                autoIntegAdvancCriteriaRow.set("SCHEDULE_ID", newScheduleId);
                newDataObject.addRow(autoIntegAdvancCriteriaRow);
                // fillGeneratedValues assigns the generated CRITERIA_ID in memory, so the detail
                // rows can be linked to it without saving first.
                DataAccess.fillGeneratedValues(newDataObject);
                // The new id is read from the AutoIntegAdvancCriteria row that getRow returns from
                // newDataObject.
                Row autoIntegCriteriaRow = newDataObject.getRow("AutoIntegAdvancCriteria");
                Long newCriteriaId = (Long) autoIntegCriteriaRow.get("CRITERIA_ID");
                // crit is reassigned to the old criteria id to select that criteria's details; the
                // outer iterator was created earlier and is unaffected.
                crit = new Criteria(new Column("AutoIntegAdvancCriteriaDetails", "CRITERIA_ID"), existingCritId, 0);
                row = existdataObject.getRow("AutoIntegAdvancCriteriaDetails", crit);
                Row autoIntegAdvancCriteriaDetailsRow = null;
                if (row != null) {
                    Iterator autoIntegAdvancCriteriaDetailsItr = existdataObject.getRows("AutoIntegAdvancCriteriaDetails", crit);
                    while (autoIntegAdvancCriteriaDetailsItr.hasNext()) {
                        row = (Row) autoIntegAdvancCriteriaDetailsItr.next();
                        autoIntegAdvancCriteriaDetailsRow = new Row("AutoIntegAdvancCriteriaDetails");
                        // Detail rows point to the new CRITERIA_ID; every other column is copied
                        // as it is.
                        autoIntegAdvancCriteriaDetailsRow.set("CRITERIA_ID", newCriteriaId);
                        autoIntegAdvancCriteriaDetailsRow.set("COLUMN_NAME", row.get("COLUMN_NAME"));
                        autoIntegAdvancCriteriaDetailsRow.set("COLUMN_VALUE", row.get("COLUMN_VALUE"));
                        autoIntegAdvancCriteriaDetailsRow.set("MATCH_CRITERIA", row.get("MATCH_CRITERIA"));
                        autoIntegAdvancCriteriaDetailsRow.set("PROCESSING_ORDER", row.get("PROCESSING_ORDER"));
                        autoIntegAdvancCriteriaDetailsRow.set("PROCESSING_LEVEL", row.get("PROCESSING_LEVEL"));
                        autoIntegAdvancCriteriaDetailsRow.set("PROCESS_MATCH_CRITERIA", row.get("PROCESS_MATCH_CRITERIA"));
                        autoIntegAdvancCriteriaDetailsRow.set("ATTRIB_ID", row.get("ATTRIB_ID"));
                        autoIntegAdvancCriteriaDetailsRow.set("COMPONENT_ID", row.get("COMPONENT_ID"));
                        newDataObject.addRow(autoIntegAdvancCriteriaDetailsRow);
                    }
                }
            }
        }

        return newDataObject;

    }

    /**
     * IS_NOTIFY_ENABLED of the automation; a missing row or a null flag ends in the catch and
     * false is returned.
     */
    public static boolean isNotifyEnabledAutomation(Long automationId) {
        boolean isNotifyEnabled = false;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0));
            Row row = dataObj.getFirstRow("ADSMAutomation");
            isNotifyEnabled = (Boolean) row.get("IS_NOTIFY_ENABLED");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isNotifyEnabled;
    }

    /**
     * Name of the automation, or null when it does not exist or the query fails.
     */
    public static String getAutomationNameFromAutomationId(long automationId) {
        String automationName = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), Long.valueOf(automationId), 0));
            if (!dataObj.isEmpty()) {
                automationName = (String) dataObj.getFirstValue("ADSMAutomation", "AUTOMATION_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return automationName;
    }

    /**
     * Two lookups: automation to policy id through ADSMAutomationPolicyMapping, then policy id to
     * AUTO_POLICY_NAME. Any missing row ends in the catch with null.
     */
    public static String getPolicyNameFromAutomationID(Long automationId) {
        String automationPolicyName = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomationPolicyMapping", new Criteria(Column.getColumn("ADSMAutomationPolicyMapping", "AUTOMATION_ID"), automationId, 0));
            Row row = dataObj.getFirstRow("ADSMAutomationPolicyMapping");
            Long autoPolicyID = (Long) row.get("AUTO_POLICY_ID");

            dataObj = CommonUtil.getPersistence().get("ADSMAutomationPolicy", new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"), autoPolicyID, 0));
            row = dataObj.getFirstRow("ADSMAutomationPolicy");
            automationPolicyName = (String) row.get("AUTO_POLICY_NAME");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return automationPolicyName;
    }

    /**
     * AUTO_POLICY_NAME of the policy; a missing row ends in the catch with null.
     */
    public static String getPolicyName(Long autoPolicyId) {
        String automationPolicyName = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomationPolicy", new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"), autoPolicyId, 0));
            Row row = dataObj.getFirstRow("ADSMAutomationPolicy");
            automationPolicyName = (String) row.get("AUTO_POLICY_NAME");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return automationPolicyName;
    }

    /**
     * Holds SCHEDULE_ID, not AUTOMATION_ID, of each automation created by loginId; empty when
     * none.
     */
    public static ArrayList getroboIDList(Long loginId) {
        ArrayList<Long> roboList = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMAutomation", "CREATED_BY"), loginId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMAutomation", criteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ADSMAutomation");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    roboList.add((Long) row.get("SCHEDULE_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roboList;
    }

    /**
     * Request to auto-raised id through getAutoRaisedId, then to AUTOMATION_ID; null when the
     * request was not raised by an automation.
     */
    public static Long getAutomationIdForRequest(Long requestId) {
        Long automationId = null;
        try {
            Long autoRaisedId = getAutoRaisedId(requestId);
            if (autoRaisedId != null) {
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutoRequests", new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, 0));
                Row row = dataObj.getFirstRow("ADSMAutoRequests");
                automationId = (Long) row.get("AUTOMATION_ID");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return automationId;
    }

    /**
     * First auto-raised id mapped to the request in AutoRaisedToRequestMap, or null.
     */
    public static Long getAutoRaisedId(Long requestId) {
        Long autoRaisedId = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("AutoRaisedToRequestMap", new Criteria(Column.getColumn("AutoRaisedToRequestMap", "REQUEST_ID"), requestId, 0));
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("AutoRaisedToRequestMap");
                autoRaisedId = (Long) row.get("AUTO_RAISED_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return autoRaisedId;
    }

    /**
     * Schedule ids of task sets whose REQ_MONITOR_ID equals requestId, excluding parentScheduleId,
     * sorted ascending; for example schedule ids 12, 5 and 9 with parent 9 give [5, 12]. A null
     * parentScheduleId or SCHEDULE_ID throws inside the loop, and the ids gathered before that are
     * still sorted and returned.
     */
    public static ArrayList<Long> getSuccessiveTaskScheduleIdList(Long requestId, Long parentScheduleId) {
        ArrayList<Long> ScheduleId = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMREQMONITORTASKSET", "REQ_MONITOR_ID"), requestId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMREQMONITORTASKSET", criteria);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ADSMREQMONITORTASKSET");
                Long sid = 0l;
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    sid = (Long) row.get("SCHEDULE_ID");
                    // longValue on both sides compares the numbers, not the Long objects.
                    if (sid.longValue() != parentScheduleId.longValue()) {
                        ScheduleId.add(sid);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sorting runs after the catch, so even a partial list comes back in ascending order.
        Collections.sort(ScheduleId);
        return ScheduleId;
    }

    /**
     * Time summaries of a policy's time-based task sets, read in PRIORITY order. Each is inserted
     * at PRIORITY minus one, so time-based sets need consecutive priorities starting at 1:
     * priorities 1 and 2 fill indexes 0 and 1, while a first time-based set at priority 3 throws
     * and an empty list is returned.
     */
    public static ArrayList<String> getTimeSummaryList(Long autoPolicyID) {

        ArrayList<String> timeSummary = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMTASKSET", "AUTO_POLICY_ID"), autoPolicyID, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTASKSET"));
            query.addSelectColumn(Column.getColumn("ADSMTASKSET", "*"));
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn("ADSMTASKSET", "PRIORITY", true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ADSMTASKSET");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    boolean isTimeBasedTaskSet = (Boolean) row.get("IS_TIMEBASED_TASKSET");
                    if (isTimeBasedTaskSet == true) {
                        int priority = (Integer) row.get("PRIORITY");
                        timeSummary.add(priority - 1, (String) row.get("POLICY_TIME_SUMMARY"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeSummary;
    }

    /**
     * IS_POLICYBASED_AUTOMATION of the automation; a missing row ends in the catch and false is
     * returned.
     */
    public static Boolean isPolicyBasedAutomation(Long automationId) {
        Boolean isPolicyBasedAutomation = false;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0));
            Row row = dataObj.getFirstRow("ADSMAutomation");
            isPolicyBasedAutomation = (Boolean) row.get("IS_POLICYBASED_AUTOMATION");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPolicyBasedAutomation;
    }

    /**
     * AUTO_POLICY_ID mapped to the automation, or null when no mapping row exists.
     */
    public static Long getMgmtPolicyId(Long automationId) {
        Long policyId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMAutomationPolicyMapping", "AUTOMATION_ID"), automationId, 0);
            DataObject reqActionDO = CommonUtil.getPersistence().get("ADSMAutomationPolicyMapping", crit);
            if (!reqActionDO.isEmpty()) {
                Row row = reqActionDO.getFirstRow("ADSMAutomationPolicyMapping");
                policyId = (Long) row.get("AUTO_POLICY_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return policyId;
    }

    /**
     * Data source behind an auto request: starts as "csv" and switches to DATASOURCE_TYPE of the
     * automation's advanced criteria only when the automation's CSV_LOCATION is an empty string
     * and a type is present. A null CSV_LOCATION throws on toString and leaves "csv". Only the
     * first result row is read, and the DataSet and connection are closed in finally.
     */
    private static String getDataSourceType(Long autoRaisedId) {
        String dataSourceType = "csv";
        Connection connection = null;
        DataSet dataSet = null;

        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSMAutoRequests"), Table.getTable("ADSMAutomation"), new String[] {
                "AUTOMATION_ID"
            }, new String[] {
                "AUTOMATION_ID"
            }, 1));
            query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("AutoIntegAdvancCriteria"), new String[] {
                "SCHEDULE_ID"
            }, new String[] {
                "SCHEDULE_ID"
            }, 1));
            Criteria crit = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, 0);
            query.setCriteria(crit);
            dataSet = relationalAPI.executeQuery(query, connection);
            if (dataSet.next()) {
                if (dataSet.getValue("CSV_LOCATION").toString().isEmpty() && dataSet.getValue("DATASOURCE_TYPE") != null) {
                    dataSourceType = (String) dataSet.getValue("DATASOURCE_TYPE");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return dataSourceType;
    }

    /**
     * With a criteria id, the type comes from that AutoIntegAdvancCriteria row; without one, from
     * DB_TYPE of the database configs mapped to scheduleId, where the last row read wins. null
     * when nothing matches.
     */
    public static String getDataSourceType(Long integAdvncCriteriaId, Long scheduleId) {
        String dataSourceType = null;
        if (integAdvncCriteriaId != null) {
            Criteria criteria = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "CRITERIA_ID"), integAdvncCriteriaId, 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get("AutoIntegAdvancCriteria", criteria);
                if (dataObject != null) {
                    if (dataObject.getFirstRow("AutoIntegAdvancCriteria") != null) {
                        Row row = dataObject.getFirstRow("AutoIntegAdvancCriteria");
                        dataSourceType = (String) row.get("DATASOURCE_TYPE");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("TPIntegrationScheduleMapping"));
                query.addJoin(new Join("TPIntegrationScheduleMapping", "DBInputConfig", new String[] {
                    "CONFIG_ID"
                }, new String[] {
                    "CONFIG_ID"
                }, 1));
                query.addSelectColumn(Column.getColumn(null, "*"));
                Criteria dataSourceCriteria = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "SCHEDULE_ID"), scheduleId, 0);
                query.setCriteria(dataSourceCriteria);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                Iterator it = dataObject.getRows("DBInputConfig");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    dataSourceType = (String) row.get("DB_TYPE");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return dataSourceType;
    }

    /**
     * Chooses between URL decoding and unescaping in saveIntegAdvncDetails; java.net.URL accepts a
     * string with a known protocol such as "http:x", while plain text without a scheme fails.
     */
    private static boolean isValidURL(String urlStr) {
        try {
            new URL(urlStr);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Rebuilds the advanced integration criteria of scheduleId. A criteriaId of "" or "0" creates
     * a new criteria row with a generated id; any other value reuses that id and deletes its old
     * detail rows. Each configDetails entry becomes one detail row, and the new rows are appended
     * to dataObj for the caller to write. Returns the criteria id, or null if a failure came
     * before it was set.
     */
    public static Long saveIntegAdvncDetails(Long scheduleId, JSONObject integAdvncDetails, DataObject dataObj) {
        DataObject dataObject = null;
        Long criteriaId = null;
        try {
            // Every earlier criteria row of the schedule is deleted at once through DataAccess,
            // before the new rows are prepared and independently of dataObj.
            deletePreviousCriterias(scheduleId);
            // criteriaId must be a JSON string: it is compared with "" and "0" and cast to String
            // below, so a numeric value takes the else branch and fails the cast.
            if (integAdvncDetails.get("criteriaId").equals("") || integAdvncDetails.get("criteriaId").equals("0")) {
                String configType = integAdvncDetails.getString("configType");
                int configId = integAdvncDetails.getInt("configId");
                Row autoIntegCriteriaRow = new Row("AutoIntegAdvancCriteria");
                autoIntegCriteriaRow.set("CONFIG_ID", configId);
                autoIntegCriteriaRow.set("DATASOURCE_TYPE", configType);
                autoIntegCriteriaRow.set("SCHEDULE_ID", scheduleId);
                dataObject = CommonUtil.getPersistence().constructDataObject();
                dataObject.addRow(autoIntegCriteriaRow);
                // Generated values are filled in memory so CRITERIA_ID is known before the detail
                // rows refer to it.
                DataAccess.fillGeneratedValues(dataObject);
                autoIntegCriteriaRow = dataObject.getRow("AutoIntegAdvancCriteria");
                criteriaId = (Long) autoIntegCriteriaRow.get("CRITERIA_ID");
            } else {
                criteriaId = Long.parseLong((String) integAdvncDetails.get("criteriaId"));
                String configType = integAdvncDetails.getString("configType");
                int configId = integAdvncDetails.getInt("configId");
                Row autoIntegCriteriaRow = new Row("AutoIntegAdvancCriteria");
                autoIntegCriteriaRow.set("CRITERIA_ID", criteriaId);
                autoIntegCriteriaRow.set("CONFIG_ID", configId);
                autoIntegCriteriaRow.set("DATASOURCE_TYPE", configType);
                autoIntegCriteriaRow.set("SCHEDULE_ID", scheduleId);
                dataObject = CommonUtil.getPersistence().constructDataObject();
                dataObject.addRow(autoIntegCriteriaRow);
                criteriaId = Long.parseLong((String) integAdvncDetails.get("criteriaId"));
                Criteria c = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "CRITERIA_ID"), criteriaId, 0);
                // When an existing criteria id is reused, its old detail rows are deleted
                // immediately, before the new ones are appended.
                DataAccess.delete(c);
            }
            JSONArray criteriaArray = (JSONArray) integAdvncDetails.get("configDetails");
            for (int i = 0; i < criteriaArray.length(); i++) {
                // Each configDetails element is itself a JSON string, parsed entry by entry.
                String currentFilter = (String) criteriaArray.get(i);
                JSONObject obj = new JSONObject(currentFilter);
                Row autoIntegCriteriaDetRow = new Row("AutoIntegAdvancCriteriaDetails");
                autoIntegCriteriaDetRow.set("CRITERIA_ID", criteriaId);
                autoIntegCriteriaDetRow.set("COLUMN_NAME", obj.get("dbColumnName"));
                autoIntegCriteriaDetRow.set("PROCESSING_ORDER", obj.get("processingOrder"));
                autoIntegCriteriaDetRow.set("PROCESSING_LEVEL", obj.get("processingLevel"));
                // Stored as text so it can be checked against the string ids in
                // matchCriteriaIdsWithNoComponent.
                String matchCritID = String.valueOf(obj.get("matchCriteriaId"));
                autoIntegCriteriaDetRow.set("MATCH_CRITERIA", matchCritID);
                autoIntegCriteriaDetRow.set("ATTRIB_ID", obj.get("attribId"));
                autoIntegCriteriaDetRow.set("COMPONENT_ID", obj.get("componentId"));
                JSONObject componentVals = (JSONObject) obj.get("componentVals");
                if (matchCriteriaIdsWithNoComponent.contains(matchCritID)) {
                    componentVals = new JSONObject();
                }
                // The condition is the value entry, else expiryValue, else an empty string; both
                // must be strings because of the casts.
                String conditionValue = componentVals.has("value") ? (String) componentVals.get("value") : componentVals.has("expiryValue") ? (String) componentVals.get("expiryValue") : "";

                // URL-like values are URL-decoded as UTF-8; other values have each doubled
                // backslash reduced to one and each backslash-quote pair reduced to a plain quote.
                if (isValidURL(conditionValue)) {
                    conditionValue = URLDecoder.decode(conditionValue, "UTF-8");
                } else {
                    conditionValue = conditionValue.replace("\\\\", "\\").replace("\\\"", "\"");
                }
                autoIntegCriteriaDetRow.set("COLUMN_VALUE", conditionValue);
                autoIntegCriteriaDetRow.set("PROCESS_MATCH_CRITERIA", obj.get("processMatchCriteria"));
                dataObject.addRow(autoIntegCriteriaDetRow);
            }
            // The rows are handed to the caller's DataObject; nothing in this method writes them.
            dataObj.append(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteriaId;
    }

    /**
     * Deletes every advanced criteria row of the schedule; errors are only printed, so
     * saveIntegAdvncDetails goes on after a failed delete.
     */
    private static void deletePreviousCriterias(Long schedule_id) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "SCHEDULE_ID"), schedule_id, 0);
            DataAccess.delete(criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether a data-source config may drop columns: the first used column missing from
     * mappedColumnNames gives message failed with columnInUse, plus automationName in the
     * advancedFilter scope. advancedFilter reports message success when nothing is in use;
     * modifyUserAttributes then returns an object without a message key, and any other scope
     * returns an empty object.
     */
    public static JSONObject checkColumnInUse(Long configId, ArrayList mappedColumnNames, String checkScope, String configType) {
        JSONObject resultObj = new JSONObject();
        try {
            if (checkScope.equals("advancedFilter")) {
                SelectQuery critQuery = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteria"));
                critQuery.addSelectColumn(Column.getColumn(null, "*"));
                Criteria criteria = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "CONFIG_ID"), configId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "DATASOURCE_TYPE"), configType, 0));
                critQuery.addJoin(new Join("AutoIntegAdvancCriteria", "AutoIntegAdvancCriteriaDetails", new String[] {
                    "CRITERIA_ID"
                }, new String[] {
                    "CRITERIA_ID"
                }, 1));
                critQuery.setCriteria(criteria);
                DataObject obj = CommonUtil.getPersistence().get(critQuery);
                if (obj != null) {
                    Iterator it = obj.getRows("AutoIntegAdvancCriteriaDetails");
                    while (it.hasNext()) {
                        Row detailsRow = (Row) it.next();
                        String critColumnName = detailsRow.get("COLUMN_NAME").toString();
                        // The first criteria column not among the mapped names decides the result;
                        // later ones are not reported.
                        if (!mappedColumnNames.contains(critColumnName)) {
                            String automationName = getAutomationNames(obj, critColumnName);
                            resultObj.put("message", "failed");
                            resultObj.put("columnInUse", critColumnName);
                            resultObj.put("automationName", automationName);
                            return resultObj;
                        }
                    }
                } else {
                    resultObj.put("message", "success");
                    return resultObj;
                }
                resultObj.put("message", "success");
                return resultObj;
            } else if (checkScope.equals("modifyUserAttributes")) {
                // Both database types are stored under the single config type DB in
                // TPIntegrationScheduleMapping.
                if (configType.equals("oracle") || configType.equals("mssql")) {
                    configType = "DB";
                }
                SelectQuery query = new SelectQueryImpl(Table.getTable("TPIntegrationScheduleMapping"));
                query.addJoin(new Join("TPIntegrationScheduleMapping", "ADSMAutomation", new String[] {
                    "SCHEDULE_ID"
                }, new String[] {
                    "SCHEDULE_ID"
                }, 2));
                query.addJoin(new Join("ADSMAutomation", "ADSMAutomationRequestActions", new String[] {
                    "AUTOMATION_ID"
                }, new String[] {
                    "AUTOMATION_ID"
                }, 2));
                Criteria criteria = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"), configId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), configType, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMAutomationRequestActions", "REQUEST_ACTION"), 23L, 0));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("TPIntegrationScheduleMapping", "SCHEDULE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
                query.addSelectColumn(Column.getColumn("ADSMAutomationRequestActions", "AUTO_REQACTION_DETAILS_ID"));
                DataObject obj1 = CommonUtil.getPersistence().get(query);
                if (obj1 != null) {
                    ArrayList<Long> autoReqActionDetailsIds = new ArrayList<Long>();
                    Iterator<Row> it = obj1.getRows("ADSMAutomationRequestActions");
                    while (it.hasNext()) {
                        Row detailsRow = it.next();
                        autoReqActionDetailsIds.add((Long) detailsRow.get("AUTO_REQACTION_DETAILS_ID"));
                    }
                    Long[] autoReqActionDetailsIdsArr = autoReqActionDetailsIds.toArray(new Long[autoReqActionDetailsIds.size()]);
                    // Only these three SERVER_VALUE kinds carry the attribute selections of the
                    // modifyUserAttributes input.
                    String[] serverValues = {"validSelected", "validSelectedValues", "customAttributes"};
                    SelectQuery query2 = new SelectQueryImpl(Table.getTable("AutoReqActionInputDetails"));
                    query2.addJoin(new Join("AutoReqActionInputDetails", "AutoReqActionMultiInputDetails", new String[] {
                        "ACTION_SINGLE_INPUT_ID"
                    }, new String[] {
                        "ACTION_SINGLE_INPUT_ID"
                    }, 2));
                    Criteria criteria2 = new Criteria(Column.getColumn("AutoReqActionInputDetails", "AUTO_REQACTION_DETAILS_ID"), autoReqActionDetailsIdsArr, 8);
                    criteria2 = criteria2.and(new Criteria(Column.getColumn("AutoReqActionInputDetails", "VARIABLE_NAME"), "modifyUserAttributes", 0));
                    criteria2 = criteria2.and(new Criteria(Column.getColumn("AutoReqActionMultiInputDetails", "SERVER_VALUE"), serverValues, 8));
                    query2.setCriteria(criteria2);
                    query2.addSelectColumn(Column.getColumn("AutoReqActionInputDetails", "ACTION_SINGLE_INPUT_ID"));
                    query2.addSelectColumn(Column.getColumn("AutoReqActionMultiInputDetails", "ACTION_MULTI_INPUT_ID"));
                    query2.addSelectColumn(Column.getColumn("AutoReqActionMultiInputDetails", "CLIENT_VALUE"));
                    query2.addSelectColumn(Column.getColumn("AutoReqActionMultiInputDetails", "SERVER_VALUE"));
                    DataObject obj2 = CommonUtil.getPersistence().get(query2);
                    if (obj2 != null) {
                        // Sets merge attributes shared by several automations so each is checked
                        // once.
                        HashSet<Long> usedLdapAttributeIdsSet = new HashSet<Long>();
                        HashSet<String> customLdapAttributeSet = new HashSet<String>();
                        Iterator<Row> it2 = obj2.getRows("AutoReqActionMultiInputDetails");
                        while (it2.hasNext()) {
                            Row row = it2.next();
                            String serverValue = (String) row.get("SERVER_VALUE");
                            // Both spellings are compared case-insensitively; their CLIENT_VALUE
                            // is a ';'-separated list of numeric attribute ids, so "12;40" adds 12
                            // and 40. A non-numeric id throws and ends the check with whatever
                            // resultObj holds.
                            if (serverValue.equalsIgnoreCase("validSelected") || serverValue.equalsIgnoreCase("ValidSelectedValues")) {
                                String clientValue = (String) row.get("CLIENT_VALUE");
                                if (clientValue != null && clientValue.length() > 0) {
                                    String[] values = clientValue.split(";");
                                    for (String value : values) {
                                        usedLdapAttributeIdsSet.add(Long.valueOf(value));
                                    }
                                }
                            } else if (serverValue.equalsIgnoreCase("customAttributes")) {
                                // Custom attributes are already attribute names and are compared
                                // with mappedColumnNames directly.
                                String clientValue = (String) row.get("CLIENT_VALUE");
                                if (clientValue != null && clientValue.length() > 0) {
                                    String[] values = clientValue.split(";");
                                    for (String value : values) {
                                        customLdapAttributeSet.add(value);
                                    }
                                }
                            }
                        }
                        if (!usedLdapAttributeIdsSet.isEmpty()) {
                            HashSet<String> usedLdapNames = new HashSet<String>();
                            Long[] usedLdapAttribIds = usedLdapAttributeIdsSet.toArray(new Long[usedLdapAttributeIdsSet.size()]);
                            // Attribute ids are resolved to ATTRIB_LDAP_NAME so they can be
                            // compared with mappedColumnNames, which holds names.
                            SelectQuery query3 = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
                            Criteria criteria3 = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), usedLdapAttribIds, 8);
                            query3.setCriteria(criteria3);
                            query3.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
                            query3.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
                            DataObject obj3 = CommonUtil.getPersistence().get(query3);
                            if (obj3 != null) {
                                Iterator<Row> it3 = obj3.getRows("ADSMAttributeDetails");
                                while (it3.hasNext()) {
                                    Row row = it3.next();
                                    usedLdapNames.add((String) row.get("ATTRIB_LDAP_NAME"));
                                }
                                for (String usedLdap : usedLdapNames) {
                                    if (!mappedColumnNames.contains(usedLdap)) {
                                        resultObj.put("message", "failed");
                                        resultObj.put("columnInUse", usedLdap);
                                        return resultObj;
                                    }
                                }
                            }
                        }
                        if (!customLdapAttributeSet.isEmpty()) {
                            for (String usedLdap : customLdapAttributeSet) {
                                if (!mappedColumnNames.contains(usedLdap)) {
                                    resultObj.put("message", "failed");
                                    resultObj.put("columnInUse", usedLdap);
                                    return resultObj;
                                }
                            }
                        }
                    }
                    return resultObj;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultObj;
    }

    /**
     * Names of automations whose advanced criteria use columnName, read from the DataObject built
     * in checkColumnInUse. Duplicates are dropped and names joined with ", ", so rows naming A, B
     * and A give "A, B". Each name is looked up per row through ScheduledMgmtUtil.
     */
    public static String getAutomationNames(DataObject obj, String columnName) {
        String resultStr = "";
        try {
            List<String> automationNames = new ArrayList<String>();
            Criteria criteria = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "COLUMN_NAME"), columnName, 0);
            if (obj != null) {
                Iterator it = obj.getRows("AutoIntegAdvancCriteria", criteria);
                while (it.hasNext()) {
                    Row advCritRow = (Row) it.next();
                    String automationName = ScheduledMgmtUtil.getAutomationName((Long) advCritRow.get("SCHEDULE_ID"));
                    if (!automationNames.contains(automationName)) {
                        automationNames.add(automationName);
                        if ("".equals(resultStr)) {
                            resultStr = automationName;
                        } else {
                            resultStr += ", " + automationName;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * Get component details JSON
     *
     * @param robo - ScheduledRequest Object
     * @return JSONObject
     */
    public static JSONObject getCompDetailsJSON(ScheduledRequest robo) {
        // Builds the JSON that getComponentObject expects, with taskId, moduleName,
        // isWorkFlowMode, componentId, isDomainSpecificField and
        // domainSpecificDataProviderClassName, for a scheduled request, plus fieldValues holding
        // its saved inputs and an isResetPasswordAction flag.
        JSONObject compJSON = new JSONObject();
        try {

            AdventNetResourceBundle rb = robo.getRb();
            Boolean isResetPasswordAction = false;
            compJSON.put("taskId", robo.getRequestAction());
            compJSON.put("moduleName", "Automation");
            // Workflow mode is the opposite of automatic execution; getDPValues then uses the
            // admin login for licence lookups.
            compJSON.put("isWorkFlowMode", !(robo.isAutoExecution()));
            SelectQuery sq = new SelectQueryImpl(Table.getTable(AutomationConstants.AutomationActions));
            sq.addSelectColumn(Column.getColumn(AutomationConstants.AutomationActions, "*"));
            sq.setCriteria(new Criteria(Column.getColumn(AutomationConstants.AutomationActions, "WF_ACTION_ID"), robo.getRequestAction(), 0));
            DataObject dobj = DataAccess.get(sq);
            // When no AutomationActions row exists, componentId stays absent and
            // getComponentObject later returns null.
            if (!dobj.isEmpty()) {
                compJSON.put("componentId", dobj.getFirstValue(AutomationConstants.AutomationActions, "COMPONENT_ID"));
                compJSON.put("isDomainSpecificField", dobj.getFirstValue(AutomationConstants.AutomationActions, "IS_DOMAIN_SPECIFIC_FIELD"));
                compJSON.put("domainSpecificDataProviderClassName", dobj.getFirstValue(AutomationConstants.AutomationActions, "DOMAIN_SPECIFIC_DP_CLASS"));
            }
            // Both single- and multi-input tables are selected so AdmpInput.init can find each
            // input's options in the same DataObject.
            sq = new SelectQueryImpl(Table.getTable("AutoReqActionInputDetails"));
            sq.addSelectColumn(Column.getColumn("AutoReqActionInputDetails", "*"));
            sq.addSelectColumn(Column.getColumn("AutoReqActionMultiInputDetails", "*"));
            List<Integer> subCategories = Arrays.asList(11, 12, 13, 14);
            // For policy-based automations in subcategories 11 to 14 the inputs come from the
            // automation's own request-action row instead of the request's; if that row is missing
            // no criterion is set on the input query.
            if (robo.isPolicyBasedAutomation() && subCategories.contains(robo.getSubCategory())) {
                Criteria crit = new Criteria(Column.getColumn("ADSMAutomationRequestActions", "AUTOMATION_ID"), robo.getRoboId(), 0);
                DataObject reqActionDO = CommonUtil.getPersistence().get("ADSMAutomationRequestActions", crit);
                if (!reqActionDO.isEmpty()) {
                    Row row = reqActionDO.getRow("ADSMAutomationRequestActions");
                    Long requestActionDetailsId = (Long) row.get("AUTO_REQACTION_DETAILS_ID");
                    sq.setCriteria(new Criteria(Column.getColumn("AutoReqActionInputDetails", "AUTO_REQACTION_DETAILS_ID"), requestActionDetailsId, 0));
                }
            } else {
                // Otherwise the request's own request-action details id selects the inputs.
                sq.setCriteria(new Criteria(Column.getColumn("AutoReqActionInputDetails", "AUTO_REQACTION_DETAILS_ID"), robo.getRequestActionDetailsId(), 0));
            }
            sq.addJoin(new Join("AutoReqActionInputDetails", "AutoReqActionMultiInputDetails", new String[]{"ACTION_SINGLE_INPUT_ID"}, new String[]{"ACTION_SINGLE_INPUT_ID"}, 1));
            dobj = DataAccess.get(sq);
            Iterator itr = dobj.getRows("AutoReqActionInputDetails");
            ArrayList<AdmpInput> inputList = new ArrayList<AdmpInput>();
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                AdmpInput input = new AdmpInput();
                input.init(r, dobj, "AutoReqActionMultiInputDetails", "ACTION_SINGLE_INPUT_ID", robo.getRb());
                for (int i = 0; i < input.getMultipleInput().size(); i++) {
                    // Any option labelled Password has its value cleared before serialization and
                    // marks the action as a password reset.
                    if (input.getMultipleInput().get(i).getLabel().equals("Password")) {
                        input.getMultipleInput().get(i).setValue("");
                        isResetPasswordAction = true;
                    }
                }
                inputList.add(input);
            }
            JSONArray admpInputArray = new JSONArray();
            for (AdmpInput admpInput : inputList) {
                // Orchestration inputs show the localized name of the template whose id is the
                // first option's value.
                if (admpInput.getName().equalsIgnoreCase("orchestration")) {
                    ArrayList<FcOption> fcOption = admpInput.getMultipleInput();
                    IMDataTemplate OrchestrationTemplate = new IMDataTemplate(Long.valueOf(admpInput.getMultipleInput().get(0).getValue().toString()));
                    if (OrchestrationTemplate != null) {
                        fcOption.get(0).setLabel(rb.getString(OrchestrationTemplate.getTemplateName()));
                        admpInput.setMultipleInput(fcOption);
                    } else {
                        fcOption.get(0).setLabel(rb.getString("admp.auto.mgmt_profile.orchestration_template_deleted"));
                        admpInput.setMultipleInput(fcOption);
                    }
                }
                admpInputArray.put(admpInput.serializeToJsonObject());
            }
            compJSON.put("fieldValues", (admpInputArray));
            compJSON.put("isResetPasswordAction", isResetPasswordAction);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return compJSON;
    }

    public static ArrayList getAutomationsWithCustomReport(Integer reportId) {
        ArrayList list = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
            query.addJoin(new Join("ADSMAutomation", "ADSMScheduleReportsMapping", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), reportId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMAutomation");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    list.add((String) r.get("AUTOMATION_NAME"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * All tasks of the listed requests, reached through task set and request mapping and sorted by
     * REQ_MONITOR_TASK_ID; a null list throws and null is returned.
     */
    public static DataObject getWFStatusWithTaskIdListDO(ArrayList<Long> requestIdList) {
        DataObject wFStatusTaskIdListDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ADSMReqMonitorTask"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID", true));
            query.addJoin(new Join(Table.getTable("ADSMReqMonitorTask"), Table.getTable("ADSMReqMonitorTaskSet"), new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 2));
            query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMRequestsToReqMonitorMap", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, 2));
            query.addJoin(new Join("ADSMRequestsToReqMonitorMap", "ADSMRequests", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"), requestIdList.toArray(new Long[requestIdList.size()]), 8));
            wFStatusTaskIdListDO = CommonUtil.getPersistence().get(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return wFStatusTaskIdListDO;
    }

    /**
     * Up to count request ids linked to an automation, sorted on REQUEST_ID with the ascending
     * flag false and read from offset 0. The key column of each of the three tables is selected
     * along with the joined columns.
     */
    public static ArrayList<Long> getRequestIdList(Long automationId, Integer count) {
        Long requestId = null;
        DataObject dataObj = null;
        ArrayList<Long> requestIdList = new ArrayList<Long>();
        Integer startIndex = 0;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
            query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToReqMonitorMap", new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 2));
            query.addJoin(new Join("AutoRaisedToReqMonitorMap", "ADSMRequestsToReqMonitorMap", new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, 2));
            Criteria crit = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"), automationId, 0);
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID", "autoRaisedColAlias"));
            query.addSelectColumn(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"));
            query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "UNIQUE_ID", "keyColAlias"));
            query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "AUTO_RAISED_ID", "autoRaisedIdColAlias"));
            query.addSelectColumn(Column.getColumn("AutoRaisedToReqMonitorMap", "REQ_MONITOR_ID", "reqMonitorColAlias"));
            query.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "UNIQUE_ID", "pkColAlias"));
            query.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID", "reqMonitorIdColAlias"));
            query.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"));
            query.addSortColumn(new SortColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID", false));
            query.setRange(new Range(startIndex, count));
            dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty() && dataObj.containsTable("ADSMRequestsToReqMonitorMap")) {
                Iterator it = dataObj.getRows("ADSMRequestsToReqMonitorMap");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    requestId = (Long) row.get("REQUEST_ID");
                    requestIdList.add(requestId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        out.log(Level.FINE, "RequestIdList for the given automationId " + automationId + " is : " + requestIdList);
        return requestIdList;
    }

    /**
     * Only successful result rows (IS_SUCCESS true) of the given tasks.
     */
    public static DataObject getReqMonitorTaskIdVsGuidListDO(ArrayList<Long> reqMonitorTaskIdList) {
        DataObject dataObject = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ReqMonitorTaskResultDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskIdList.toArray(new Long[reqMonitorTaskIdList.size()]), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "IS_SUCCESS"), Boolean.TRUE, 0));
            query.setCriteria(criteria);
            dataObject = CommonUtil.getPersistence().get(query);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataObject;
    }

    /**
     * Copies each column map into a Properties object; Properties rejects null keys and values, so
     * a map containing null throws out of this method, which has no catch.
     */
    public static ArrayList<Properties> getAutomationReportColumnList(Integer categoryId) {
        ArrayList<HashMap> attrList = WFAttributeHandler.getCommitColumnListGeneral(categoryId, false);
        ArrayList<Properties> automationAttrList = new ArrayList<Properties>();
        for (HashMap map : attrList) {
            Properties props = new Properties();
            props.putAll(map);
            automationAttrList.add(props);
        }
        return automationAttrList;
    }

    /**
     * Walks task to task set to schedule id, then reads DOMAIN_NAME from ADSMAutomation for that
     * schedule, falling back to ADSMACCDetails when no automation owns it. A missing task or task
     * set ends in the catch with null.
     */
    public static String getDomainNameForReqMonitorTaskId(Long reqMonitorTaskId) {
        String domainName = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMReqMonitorTask", crit);
            Row row = dataObject.getFirstRow("ADSMReqMonitorTask");
            Long reqMonitorTaskSetId = (Long) row.get("REQ_MONITOR_TASKSET_ID");
            crit = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), reqMonitorTaskSetId, 0);
            dataObject = CommonUtil.getPersistence().get("ADSMReqMonitorTaskSet", crit);
            row = dataObject.getFirstRow("ADSMReqMonitorTaskSet");
            Long scheduleId = (Long) row.get("SCHEDULE_ID");
            crit = new Criteria(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"), scheduleId, 0);
            dataObject = CommonUtil.getPersistence().get("ADSMAutomation", crit);
            if (!dataObject.isEmpty()) {
                row = dataObject.getFirstRow("ADSMAutomation");
                domainName = (String) row.get("DOMAIN_NAME");
            } else {
                crit = new Criteria(Column.getColumn("ADSMACCDetails", "SCHEDULE_ID"), scheduleId, 0);
                dataObject = CommonUtil.getPersistence().get("ADSMACCDetails", crit);
                if (!dataObject.isEmpty()) {
                    row = dataObject.getFirstRow("ADSMACCDetails");
                    domainName = (String) row.get("DOMAIN_NAME");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }

    /**
     * Domain of the automation that raised the request, found through getAutomationIdForRequest;
     * null when there is none.
     */
    public static String getDomainNameForRequestId(Long reqId) {
        String domainName = null;
        try {
            Long automationId = AutomationUtil.getAutomationIdForRequest(reqId);
            Criteria crit = new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMAutomation", crit);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMAutomation");
                domainName = (String) row.get("DOMAIN_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }

    /**
     * TIME_SUMMARY of the automation, or null when it does not exist.
     */
    public static String getTimeSummaryOfAutomation(Long automationId) {
        String timeSummary = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation", new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0));
            if (dataObj != null && !dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow("ADSMAutomation");
                timeSummary = (String) row.get("TIME_SUMMARY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeSummary;
    }

    /**
     * Follows request, AutoRaisedToRequestMap, ADSMAutoRequests and ADSMAutomation, and returns
     * AUTOMATIC_EXECUTION_ENABLED; false when the request was not automation-raised.
     */
    public static boolean isAutomationExecutionEnabled(Long requestId) {
        boolean isautomationexecution = false;
        SelectQuery automationExecutionQuery = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
        automationExecutionQuery.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
        automationExecutionQuery.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATIC_EXECUTION_ENABLED"));
        automationExecutionQuery.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("ADSMAutoRequests"), new String[]{"AUTOMATION_ID"}, new String[]{"AUTOMATION_ID"}, 2));
        automationExecutionQuery.addJoin(new Join(Table.getTable("ADSMAutoRequests"), Table.getTable("AutoRaisedToRequestMap"), new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 2));
        automationExecutionQuery.setCriteria(new Criteria(Column.getColumn("AutoRaisedToRequestMap", "REQUEST_ID"), requestId, 0));
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(automationExecutionQuery);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSMAutomation");
                isautomationexecution = (Boolean) row.get("AUTOMATIC_EXECUTION_ENABLED");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isautomationexecution;
    }

    /**
     * Recovers tasks left unfinished: tasks in executed task sets with neither
     * EXECUTION_FINISH_TIME nor RESULT_STATUS. For automatically executed automations the tasks
     * are marked error, their sets committed and their requests reopened with workflow canceled;
     * for the others, tasks that had started get EXECUTION_START_TIME cleared. Both groups then
     * get one workflow history row per linked request, and workflow tasks that never started are
     * left alone.
     */
    public static void updateUnfinishedAutomationsStatus() {
        ArrayList<Long> autoExecutionEnabledReqMonitorTaskSetIds = new ArrayList<Long>();
        ArrayList<Long> autoExecutionEnabledReqMonitorIds = new ArrayList<Long>();
        ArrayList<Long> workflowEnabledReqMonitorTaskSetIds = new ArrayList<Long>();
        ArrayList<Long> workflowEnabledReqMonitorIds = new ArrayList<Long>();
        try {
            out.log(Level.INFO, "Getting Invalid Automations Requests Started....");
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
            query.addJoin(new Join("ADSMReqMonitorTask", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 2));
            query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMAutomation", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_START_TIME"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"));

            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"));
            query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "SCHEDULE_ID"));

            query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATIC_EXECUTION_ENABLED"));


            Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "IS_EXECUTED"), true, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_FINISH_TIME"), null, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTask", "RESULT_STATUS"), null, 0));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator<?> iterator = dataObject.getRows("ADSMReqMonitorTask");
            while (iterator.hasNext()) {
                Row reqMonitorTaskRow = (Row) iterator.next();
                // Parent rows are looked up in the same DataObject from the child row, which
                // relies on the joins above.
                Row reqMonitorTaskSetRow = dataObject.getRow("ADSMReqMonitorTaskSet", reqMonitorTaskRow);
                Row automationRow = dataObject.getRow("ADSMAutomation", reqMonitorTaskSetRow);
                // Lists hold one entry per task, so an id repeats when a task set or monitor has
                // several unfinished tasks.
                Long reqMonitorId = ((Long) reqMonitorTaskSetRow.get("REQ_MONITOR_ID")).longValue();
                Long reqMonitorTaskSetId = ((Long) reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID")).longValue();
                Boolean autoExecutionEnabled = (Boolean) automationRow.get("AUTOMATIC_EXECUTION_ENABLED");
                Object taskExecutionStartTime = reqMonitorTaskRow.get("EXECUTION_START_TIME");
                // AUTOMATIC_EXECUTION_ENABLED must be non-null; unboxing null aborts the whole
                // recovery before any update.
                if (autoExecutionEnabled) {
                    autoExecutionEnabledReqMonitorIds.add(reqMonitorId);
                    autoExecutionEnabledReqMonitorTaskSetIds.add(reqMonitorTaskSetId);
                } else if (taskExecutionStartTime != null) {
                    workflowEnabledReqMonitorIds.add(reqMonitorId);
                    workflowEnabledReqMonitorTaskSetIds.add(reqMonitorTaskSetId);
                }
            }
            out.log(Level.INFO, "Getting Invalid Automations Requests Finished....");
            // Each update runs only when its list is non-empty, which keeps empty id arrays out of
            // the criteria.
            if (!autoExecutionEnabledReqMonitorTaskSetIds.isEmpty()) {
                updateTaskStatusofAutoEnabledAutomations(autoExecutionEnabledReqMonitorTaskSetIds);
            }
            // reqCrit joins the monitor ids of both groups with or, so one history pass covers
            // them.
            Criteria reqCrit = null;
            if (!autoExecutionEnabledReqMonitorIds.isEmpty()) {
                updateRequestStatusofAutoEnabledAutomations(autoExecutionEnabledReqMonitorIds);
                reqCrit = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID"), autoExecutionEnabledReqMonitorIds.toArray(), 8);

            }
            if (!workflowEnabledReqMonitorTaskSetIds.isEmpty()) {
                updateStartTimeOfWorkflowEnabledAutomations(workflowEnabledReqMonitorTaskSetIds);
            }
            if (!workflowEnabledReqMonitorIds.isEmpty()) {
                if (reqCrit == null) {
                    reqCrit = new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID"), workflowEnabledReqMonitorIds.toArray(), 8);
                } else {
                    reqCrit = reqCrit.or(new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID"), workflowEnabledReqMonitorIds.toArray(), 8));
                }
            }
            if (reqCrit != null) {
                addWorkFlowHistoryDetailsForAutomations(reqCrit);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Two bulk updates in order: tasks of the given sets get RESULT_STATUS error, then the sets
     * get EXECUTION_STATUS committed. A failure in the first skips the second.
     */
    private static void updateTaskStatusofAutoEnabledAutomations(ArrayList autoExecutionEnabledReqMonitorTaskSetIds) {
        //UPDATE`ADSMReqMonitorTask` SET `RESULT_STATUS`='error' where `ADSMReqMonitorTask`.`REQ_MONITOR_TASKSET_ID` in(61292, 61304);
        try {
            out.log(Level.INFO, "Updating Task Status of Auto Execution Enabled Automations Started......");
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSMReqMonitorTask");
            updateQuery.setUpdateColumn("RESULT_STATUS", "error");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), autoExecutionEnabledReqMonitorTaskSetIds.toArray(), 8));
            DataAccess.update(updateQuery);

            UpdateQuery updateQuery2 = new UpdateQueryImpl("ADSMReqMonitorTaskSet");
            updateQuery2.setUpdateColumn("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_COMMITED);
            updateQuery2.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), autoExecutionEnabledReqMonitorTaskSetIds.toArray(), 8));
            DataAccess.update(updateQuery2);
            out.log(Level.INFO, "Updating Task Status of Auto Execution Enabled Automations Finished......");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests linked to the given monitors are set to STATUS open and WORKFLOW_STATUS canceled.
     */
    private static void updateRequestStatusofAutoEnabledAutomations(ArrayList autoExecutionEnabledReqMonitorIds) {
        try {
            out.log(Level.INFO, "Updating Automation Status of Auto Execution Enabled Automations Started......");
            SelectQuery subQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMRequestsToReqMonitorMap"));
            subQuery.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQ_MONITOR_ID"), autoExecutionEnabledReqMonitorIds.toArray(), 8));
            // The derived column wraps the subquery of linked request ids so a single update
            // covers all of them.
            DerivedColumn derivedCol = new DerivedColumn("ADSMRequestsToReqMonitorMap", subQuery);
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSMRequests");
            updateQuery.setUpdateColumn("STATUS", AUTOMATION_REQUEST_STATUS_OPEN);
            updateQuery.setUpdateColumn("WORKFLOW_STATUS", WorkFlowUtil.WORKFLOW_STATUS_CANCELED);
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), derivedCol, 8));
            DataAccess.update(updateQuery);
            out.log(Level.INFO, "Updating Automation Status of Auto Execution Enabled Automations Finished......");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets EXECUTION_START_TIME to null for every task of the given sets, including tasks in those
     * sets that had already finished.
     */
    private static void updateStartTimeOfWorkflowEnabledAutomations(ArrayList workflowEnabledReqMonitorTaskSetIds) {
        //update `ADSMReqMonitorTask` set `ADSMReqMonitorTask`.`EXECUTION_START_TIME`= NULL where `ADSMReqMonitorTask`.`REQ_MONITOR_TASKSET_ID` in(61293, 61306);
        try {
            out.log(Level.INFO, "Updating Start Time of Bussines Workflow Enabled Automations Started......");
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSMReqMonitorTask");
            updateQuery.setUpdateColumn("EXECUTION_START_TIME", null);
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASKSET_ID"), workflowEnabledReqMonitorTaskSetIds.toArray(), 8));
            DataAccess.update(updateQuery);
            out.log(Level.INFO, "Updating Start Time of Bussines Workflow Enabled Automations Finished......");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one ADSMRequestWorkflowDetails row per mapping row selected by reqCrit, recording the
     * admin login as modifier, canceled workflow and closed status, the current time, a retry
     * count of 0 and the localized stop-or-restart text as comment. All rows are added in one
     * call.
     */
    private static void addWorkFlowHistoryDetailsForAutomations(Criteria reqCrit) {
        try {
            out.log(Level.INFO, "Adding Workflow History Details of Automations Started......");
            SelectQuery wfQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMRequestsToReqMonitorMap"));
            wfQuery.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "UNIQUE_ID"));
            wfQuery.addSelectColumn(Column.getColumn("ADSMRequestsToReqMonitorMap", "REQUEST_ID"));
            wfQuery.setCriteria(reqCrit);
            DataObject dataObj = CommonUtil.getPersistence().get(wfQuery);
            if (!dataObj.isEmpty()) {
                Iterator iter = dataObj.getRows("ADSMRequestsToReqMonitorMap");
                DataObject dataObj2 = CommonUtil.getPersistence().constructDataObject();
                // The comment text is read once from the server bundle before the loop, so every
                // row shares it.
                String downTimeComment = ResourceBundleMgr.getInstance().getBundle().getString("admp.admin.gen_settgs.server.text.admp_stop_or_restart");
                while (iter.hasNext()) {
                    Row reqRow = (Row) iter.next();
                    Long requestId = (Long) reqRow.get("REQUEST_ID");
                    Row wfReqHistoryRow = new Row("ADSMRequestWorkflowDetails");
                    wfReqHistoryRow.set("REQUEST_ID", requestId);
                    wfReqHistoryRow.set("MODIFIER", CommonUtil.ADMIN_LOGIN_ID);
                    // MODIFIER_NAME stores the resource key, whereas COMMENTS stores text already
                    // localized.
                    wfReqHistoryRow.set("MODIFIER_NAME", "admp.admin.gen_settgs.server.text.System");
                    wfReqHistoryRow.set("WORKFLOW_STATUS", WorkFlowUtil.WORKFLOW_STATUS_CANCELED);
                    wfReqHistoryRow.set("MODIFIED_STATUS", WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED);
                    wfReqHistoryRow.set("MODIFIED_TIME", System.currentTimeMillis());
                    wfReqHistoryRow.set("COMMENTS", downTimeComment);
                    wfReqHistoryRow.set("RETRY_COUNT", 0);
                    dataObj2.addRow(wfReqHistoryRow);
                }
                CommonUtil.getPersistence().add(dataObj2);
            }
            out.log(Level.INFO, "Adding Workflow History Details of Automations Finished......");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each map holds SUB_CATEGORY, SUB_CATEGORY_NAME and CATEGORY of one subcategory row, filtered
     * on CATEGORY against WF_CATEGORY_PERMISSION_MANAGEMENT and joined to AutomationActions on
     * SUB_CATEGORY.
     */
    public static ArrayList<HashMap> getAutomationSubCategoryDetails(){
        ArrayList<HashMap> subCategoryList=new ArrayList<HashMap>();
        try{
            SelectQuery query = (SelectQuery) new SelectQueryImpl(new Table("ADSMRequestSubCategory"));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMRequestSubCategory", "CATEGORY"), WorkFlowUtil.WF_CATEGORY_PERMISSION_MANAGEMENT, 1));        
            query.addJoin(new Join("ADSMRequestSubCategory", "AutomationActions", new String[]{"SUB_CATEGORY"}, new String[]{"SUB_CATEGORY"}, 2));
            DataObject dataObj=DataAccess.get(query);
            Iterator it=dataObj.getRows("ADSMRequestSubCategory");
            while(it.hasNext()){
                Row r=(Row) it.next();
                HashMap hash=new HashMap();
                hash.put("SUB_CATEGORY",r.get("SUB_CATEGORY"));
                hash.put("SUB_CATEGORY_NAME",r.get("SUB_CATEGORY_NAME"));
                hash.put("CATEGORY",r.get("CATEGORY"));                
                subCategoryList.add(hash);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return subCategoryList;
    }

    /**
     * REPORT_ID of the first report mapped to the automation's schedule; 0, not null, when none.
     */
    public static Integer getReportId(Long automationId){
        Integer reportId = 0;
        try{
            Column col = Column.getColumn("ADSMAutomation", "AUTOMATION_ID");
            Criteria criteria = new Criteria(col, automationId, 0);
            SelectQuery query = (SelectQuery) new SelectQueryImpl(Table.getTable("ADSMScheduleReportsMapping"));
            query.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAutomation", "*"));
            Join join = new Join(Table.getTable("ADSMScheduleReportsMapping"),Table.getTable("ADSMAutomation"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, 2);
            query.addJoin(join);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Row r = dataObject.getFirstRow("ADSMScheduleReportsMapping");
                reportId = (Integer) r.get("REPORT_ID");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return reportId;
    }

    /**
     * Turns a schedule form into a time summary keyed by a resource pattern and records day, date,
     * hours, minutes and customProp in timeProps. For example weekly with weeklysel1 3, dailysel1
     * 10 and dailysel2 15 gives the weekly_on key with ["admp.common.days.tuesday",10,15], and
     * timeProps day 3, date 0.
     */
    public static JSONObject getTimeSummary(JSONObject durationJson, JSONObject timeProps, AdventNetResourceBundle rb){
        JSONObject time = new JSONObject();
        try{
            JSONArray timeArray = new JSONArray();
            int day=0,date=0;
            // hours and minutes are read for every schedule type and must be numeric; parseInt on
            // toString accepts both numeric and string JSON values.
            int hours = Integer.parseInt(durationJson.get("dailysel1").toString());
            int minutes = Integer.parseInt(durationJson.get("dailysel2").toString());
            int repInterval = 1;
            Hashtable customProp = new Hashtable();
            String scheduleType = durationJson.getString("repSchedule");
            if(scheduleType.equalsIgnoreCase("daily")){
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.daily", timeArray);
            }
            else if(scheduleType.equalsIgnoreCase("weekly")){
                // Index 0 is blank so weeklysel1 values 1 to 7 map straight to the Sunday to
                // Saturday keys; 0 gives an empty key and 8 or more throws.
                String weekDays[] = new String[]{"","admp.common.days.sunday","admp.common.days.monday","admp.common.days.tuesday","admp.common.days.wednesday","admp.common.days.thursday","admp.common.days.friday","admp.common.days.saturday"};
                day = Integer.parseInt(durationJson.get("weeklysel1").toString());
                timeArray.put(weekDays[day]);
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.weekly_on", timeArray);
            }

            else if(scheduleType.equalsIgnoreCase("monthly")){
                // Monthly stores the day number of the month as given.
                date = Integer.parseInt(durationJson.get("monthsel1").toString());
                timeArray.put(date);
                timeArray.put(hours);
                timeArray.put(minutes);
                time.put("client.reports.SchedulerAction.monthly_on",timeArray);
            }

            else if(scheduleType.equalsIgnoreCase("hourly")){
                // Hourly stores only the hours value.
                timeArray.put(hours);
                time.put("client.reports.SchedulerAction.for_each",timeArray);
            }
            else if(scheduleType.equalsIgnoreCase("custom")){
                
                // Custom schedules: every '/' in startDate becomes '-', and missing fields take
                // defaults of repdays, interval 1, monthdaydate date, monthsel2 1, weekofmonth 1,
                // weeklysel2 1 and empty selections.
                String startingDate = durationJson.get("startDate").toString();
                startingDate = startingDate.replaceAll("/", "-");
                String freqType = durationJson.get("frequency").toString();
                String repType = "repdays";
                if(durationJson.has("repeatType")){
                    repType = durationJson.getString("repeatType");
                }
                // A frequency of repnone overrides any repeatType.
                if(freqType.equals("repnone")) {
                   repType = freqType;
                }
                // An empty repeatInterval keeps the default of 1.
                if(durationJson.has("repeatInterval") && !durationJson.get("repeatInterval").toString().equals("")){
                repInterval = Integer.parseInt(durationJson.get("repeatInterval").toString());
                }
                String monthdaydate = "date";
                if(durationJson.has("monthdaydate")){
                    monthdaydate = durationJson.get("monthdaydate").toString();
                }
                int monthsel2 = 1;
                if(durationJson.has("monthsel2")){
                    monthsel2 = Integer.parseInt(durationJson.get("monthsel2").toString());
                }
                int weekofmonth = 1;
                if(durationJson.has("weekofmonth")){
                    weekofmonth = Integer.parseInt(durationJson.get("weekofmonth").toString());
                }
                int weeklysel2 = 1;
                if(durationJson.has("weeklysel2")){
                    weeklysel2 = Integer.parseInt(durationJson.get("weeklysel2").toString());
                }
                // monthdaydate date records the day of month, day records week of month and
                // weekday, and any other value records neither.
                if(monthdaydate.equalsIgnoreCase("date")){
                  customProp.put("dayofmonth", monthsel2);
                }
                else if(monthdaydate.equalsIgnoreCase("day")){
                    customProp.put("weekofmonth", weekofmonth);
                    customProp.put("dayofweek", weeklysel2);
                }
                String selectedDayValues = "";
                String selectedMonthValues = "";
                if(durationJson.has("selectedDayValues")){
                    selectedDayValues = durationJson.get("selectedDayValues").toString();
                }
                if(durationJson.has("selectedMonthValues")){
                    selectedMonthValues = durationJson.get("selectedMonthValues").toString();
                }
                customProp.put("monthdaydate", monthdaydate);
                customProp.put("repType", repType);
                customProp.put("skipFrequency", repInterval);
                customProp.put("selectedDays", selectedDayValues);
                customProp.put("selectedMonths", selectedMonthValues);
                customProp.put("startingDate", startingDate);
                
                // The custom summary comes entirely from SchedulerInputsHandler, replacing the
                // empty object built so far.
                time = SchedulerInputsHandler.getTimeString(repType,repInterval,startingDate,hours,minutes,selectedDayValues,monthdaydate,monthsel2,weekofmonth,weeklysel2,selectedMonthValues,rb);
            }
            
            // timeProps is filled for every type, and customProp stays empty unless the schedule
            // is custom; an earlier failure skips these puts.
            timeProps.put("day", day);
            timeProps.put("date", date);
            timeProps.put("hours", hours);
            timeProps.put("minutes", minutes);
            timeProps.put("customProp", customProp);
            
            
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Renders a time summary JSON, as built by getTimeSummary, as text: each key is a resource
     * pattern and its array supplies the arguments, each localized. Nested objects become
     * localized key and value pairs joined by a space; nested arrays become the bracketed list of
     * localized elements. When the object has several keys only the last one processed survives.
     */
    public static String getTimeSummaryString(String timeJsonStr, AdventNetResourceBundle rb) {
        String time = "";
        try {
            JSONObject timeObj = new JSONObject(timeJsonStr);
            Iterator keys = timeObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Each value must be a JSONArray; a plain value throws ClassCastException, which
                // the JSONException catch does not handle.
                JSONArray array = (JSONArray)timeObj.get(key);
                Object[] value = new Object[array.length()];
                for (int i=0; i<array.length(); ++i) {
                    Object object = array.get(i);
                    String str = new String();
                    if(object instanceof JSONObject) {
                        JSONObject jsonObj = new JSONObject(array.get(i).toString());
                        Iterator jsonObjKeys = jsonObj.keys();
                        while (jsonObjKeys.hasNext()) {
                            String jsonObjKey = (String) jsonObjKeys.next();
                            str += rb.getString(jsonObjKey);
                            str += " "+rb.getString(jsonObj.get(jsonObjKey).toString());
                        }
                    }
                    else if(object instanceof JSONArray) {
                        JSONArray jsonArray = new JSONArray(array.get(i).toString());
                        String [] strArray = new String[jsonArray.length()];
                        for(int j=0; j< jsonArray.length(); j++) {
                            strArray[j] = rb.getString(jsonArray.get(j).toString());
                        }
                        str = Arrays.toString(strArray);
                    }
                    else {
                        str = rb.getString(array.get(i).toString());
                    }
                    value[i] = str;
                }
                time = MessageFormat.format(rb.getString(key), value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Name and id of a database input config matching both type and id; if several rows match, the
     * last one read wins. Empty map when none.
     */
    public static HashMap getDBConfiguration(String dbType, int configId){
        HashMap configObject = new HashMap();
        try{
            String tableName="DBInputConfig";
            Table table = new Table(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(new Column(tableName, "DB_TYPE"), dbType , QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column(tableName, "CONFIG_ID"), configId , QueryConstants.EQUAL));
            query.setCriteria(criteria);
            query.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows(tableName);
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    configObject.put("config_id",(Integer)row.get("CONFIG_ID"));
                    configObject.put("config_name",(String)row.get("CONFIG_NAME"));
                }
            }
        }
        catch(Exception e){
           e.printStackTrace();
        }
        return configObject;
    }

    /**
     * The four built-in HR source names, matched case-insensitively and only when not registered
     * as a custom application, have their own config tables; everything else uses
     * ADSMExternalAppConfigurations.
     */
    private static String getTableNameForThirdPartyConfigs(String dataSource) {
        String tableName = "";
        if(dataSource.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(dataSource))
            dataSource="WorkdayInputConfig";
        else if(dataSource.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(dataSource))
            dataSource= "ZPeopleInputConfig";
        else if(dataSource.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(dataSource))
            dataSource= "UltiproInputConfig";
        else if(dataSource.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(dataSource))
            dataSource= "BambooHRInputConfig";
        else dataSource="ADSMExternalAppConfigurations";
        return dataSource;
    }

    /**
     * Same output shape as getDBConfiguration, read from the table chosen by
     * getTableNameForThirdPartyConfigs; CONFIG_ID is stored without a cast here.
     */
    public static HashMap getThirdPartyProductConfigs(String sourceType, int configId) {
        HashMap configObject = new HashMap();
        try {
            String tableName = getTableNameForThirdPartyConfigs(sourceType);
            Criteria crit = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, crit);
            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows(tableName);
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    configObject.put("config_id",row.get("CONFIG_ID"));
                    configObject.put("config_name",(String)row.get("CONFIG_NAME"));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return configObject;
    }

    /**
     * 0, 1 and 2 map to the incremental, full and full-plus-incremental texts; other values give
     * an empty string and null throws.
     */
    public static String getSyncType(Integer dataSyncType, final AdventNetResourceBundle rb){
        String dataSync = "";
        if(dataSyncType.equals(0))
            dataSync = rb.getString("admp.automation.dataSync.incremental");
        else if(dataSyncType.equals(1))
            dataSync = rb.getString("admp.automation.dataSync.fullSync");
        else if(dataSyncType.equals(2))
            dataSync = rb.getString("admp.automation.dataSync.fullSync_incremental");
        return dataSync;
    }

    /**
     * Renders criteria as nested text. The first entry becomes (col "M1" v); each later one wraps
     * everything so far in one more opening parenthesis and appends the localized and/or word
     * followed by col "M" v). Two entries give ((colA "M1" v) or colB "M2" w), where M1 and M2 are
     * match-criteria names. columnNameSelect is preferred over dbColumnName and value over
     * expiryValue; with neither value, no closing parenthesis is written.
     */
    public static String getIntegCriteriaString(JSONArray criteriaArray, final AdventNetResourceBundle rb) {
        StringBuilder crititeriaString = new StringBuilder();
        for (int i = 0; i < criteriaArray.length(); i++) {
            // Entries may be JSON strings or objects; converting to text and parsing again handles
            // both.
            JSONObject criteriaObj = new JSONObject(criteriaArray.get(i).toString());
            String columnName = criteriaObj.has("columnNameSelect") ? criteriaObj.getString("columnNameSelect"): criteriaObj.getString("dbColumnName");
            String matchCriteria = MgmtRuleHandler.getMatchCriteriaName(criteriaObj.getInt("matchCriteriaId"),rb);
            JSONObject compVals = criteriaObj.getJSONObject("componentVals");
            if (i != 0) {
                crititeriaString.insert(0, "(");
                String processCriteria = "admp.mgmt.fc_layout.component_text.or";
                // Any processMatchCriteria other than AND, compared case-insensitively, is
                // rendered as or.
                if(criteriaObj.getString("processMatchCriteria").equalsIgnoreCase("AND")){
                    processCriteria = "admp.mgmt.fc_layout.component_text.and";
                }
                crititeriaString.append( " "+rb.getString(processCriteria)+" ");
                crititeriaString.append(columnName +" \"");
                crititeriaString.append( matchCriteria+"\" ");
                if (compVals.has("value")) {
                    crititeriaString.append(compVals.getString("value") + ")");
                } else if (compVals.has("expiryValue")) {
                    crititeriaString.append(compVals.getString("expiryValue") + ")");
                }
            }
            else {
                crititeriaString.append("(" + columnName  +" \"");
                crititeriaString.append(matchCriteria + "\" ");
                if (compVals.has("value")) {
                    crititeriaString.append(compVals.getString("value") + ")");
                } else if (compVals.has("expiryValue")) {
                    crititeriaString.append(compVals.getString("expiryValue") + ")");
                }
            }
        }
        return crititeriaString.toString();
    }

    /**
     * Sharing rows for the login across all policies.
     */
    public static DataObject getAutomationPolicySharingDO(Long loginId) {
        return getAutomationPolicySharingDO(loginId,null);
    }

    /**
     * Sharing rows visible to loginId: grants to everyone, grants to this technician, and grants
     * to any group the technician belongs to, optionally limited to one policy. A failure,
     * including one from getTechnicianGroupIds, returns null.
     */
    public static DataObject getAutomationPolicySharingDO(Long loginId, Long policyId){
        String tableName = "AutomationPolicyIdVsLoginIdMapping";
        DataObject dataObj=null;
        try {
            // LOGIN_ID -1 marks a grant to all technicians;
            // getOverAllPermissionForAutomationPolicy reads these rows as allTechnicianPermission.
            Criteria criteria = new Criteria(Column.getColumn(tableName,"LOGIN_ID"),-1, QueryConstants.EQUAL);
            Criteria userCriteria = new Criteria(Column.getColumn(tableName,"LOGIN_ID"),loginId, QueryConstants.EQUAL);
            userCriteria = userCriteria.and(new Criteria(Column.getColumn(tableName,"TYPE_OF"),DelegationUtil.TECHNICIAN_USER, QueryConstants.EQUAL));
            ArrayList<Long> mappedGroupIds = AutomationUtil.getTechnicianGroupIds(loginId);
            Criteria groupCriteria = new Criteria(Column.getColumn(tableName,"TYPE_OF"),DelegationUtil.TECHNICIAN_GROUP, QueryConstants.EQUAL);
            groupCriteria = groupCriteria.and(new Criteria(Column.getColumn(tableName,"LOGIN_ID"),mappedGroupIds.toArray(), QueryConstants.IN));
            criteria = criteria.or(userCriteria).or(groupCriteria);
            if(policyId != null) {
                Criteria policyCriteria = new Criteria(Column.getColumn(tableName,"AUTO_POLICY_ID"),policyId, QueryConstants.EQUAL);
                // The policy filter is and-ed around the whole or-group, so it applies to all
                // three kinds of grant.
                criteria = policyCriteria.and(criteria);
            }
            dataObj = CommonUtil.getPersistence().get(tableName,criteria);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Group ids mapped to the login; exceptions propagate to the caller.
     */
    public static ArrayList<Long> getTechnicianGroupIds(Long loginId) throws Exception {
        ArrayList<Long> mappedGroupIds = new ArrayList<Long>();
        Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping","LOGIN_ID"),loginId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("LoginIDvsADMPGroupMapping",criteria);
        if(!dataObj.isEmpty()){
            Iterator it = dataObj.getRows("LoginIDvsADMPGroupMapping");
            while(it.hasNext()){
                Row row = (Row)it.next();
                mappedGroupIds.add((Long)row.get("GROUP_ID"));
            }
        }
        return mappedGroupIds;
    }

    /**
     * Picks the effective permission of loginId on one policy: a direct grant wins, then a group
     * grant, then the grant to all technicians; null when none apply. Among rows with TYPE_OF 2
     * the first permission is kept unless it is READ_ONLY, in which case later group rows replace
     * it, so groups READ_ONLY then X with an all-technician Y give X.
     */
    public static String getOverAllPermissionForAutomationPolicy(DataObject dataObj, Long policyId, Long loginId){
        String overallHDTPermission  = null , allTechnicianPermission = null,
                hdtPermission =  null, groupBasedHDTPermission = null;
        String tableName = "AutomationPolicyIdVsLoginIdMapping";
        try{
            Iterator it = dataObj.getRows(tableName, new Criteria(Column.getColumn(tableName,"AUTO_POLICY_ID"),policyId,QueryConstants.EQUAL));
            while(it.hasNext()){
                Row row = (Row)it.next();
                Long delegatedLoginId = (Long)row.get("LOGIN_ID");
                String permission = (String)row.get("PERMISSION");
                Long typeOf = (Long)row.get("TYPE_OF");
                // LOGIN_ID is checked first, so a row whose id equals loginId counts as a direct
                // grant whatever its TYPE_OF.
                if(delegatedLoginId.equals(loginId)){
                    hdtPermission = permission;
                    continue;
                }else if(delegatedLoginId.equals(-1l)){
                    allTechnicianPermission = permission;
                    continue;
                }else if(typeOf.equals(2l)){
                    if(groupBasedHDTPermission == null){
                        groupBasedHDTPermission = permission;
                        continue;
                    }
                    else if(groupBasedHDTPermission.equalsIgnoreCase(SchedulerUtil.READ_ONLY)){
                        groupBasedHDTPermission = permission;
                    }
                }
            }
            overallHDTPermission = hdtPermission;
            if(overallHDTPermission == null)
                overallHDTPermission = groupBasedHDTPermission;
            if(overallHDTPermission == null)
                overallHDTPermission = allTechnicianPermission;

        }catch(Exception e){
            e.printStackTrace();
        }
        return overallHDTPermission;
    }

    /**
     * True for the admin login, for any effective sharing permission, or for the policy's creator;
     * false otherwise or on failure. A null loginId throws and returns false.
     */
    public static boolean isAutomationPolicyShared(Long autoPolicyId, Long loginId){
        try {
            if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
                return true;
            DataObject dataObj = getAutomationPolicySharingDO(loginId,autoPolicyId);
            String permission  = AutomationUtil.getOverAllPermissionForAutomationPolicy(dataObj,autoPolicyId,loginId);
            if(permission != null)
                return Boolean.TRUE;
            else{
                String policyTable = "ADSMAutomationPolicy";
                SelectQuery sq = new SelectQueryImpl(Table.getTable(policyTable));
                Criteria criteria =new Criteria(Column.getColumn(policyTable, "CREATED_BY"),loginId,QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn(policyTable, "AUTO_POLICY_ID"),autoPolicyId,QueryConstants.EQUAL));
                sq.addSelectColumn(Column.getColumn(policyTable, "*"));
                sq.setCriteria(criteria);
                DataObject createdObject = CommonUtil.getPersistence().get(sq);
                if(createdObject.getRow(policyTable)!=null){
                    return Boolean.TRUE;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }

    /**
     * Name of the dynamic preview table for an integration, built as
     * IntegrationReportPreview_type_automationId_configId. An automationId of -1 is replaced by
     * configId, so (-1, 5, either database type) gives IntegrationReportPreview_db_5_5.
     */
    public static String getPreviewHCMReportTableName(Long automationId, int configId, String configType){
        String tableName = null;
        try {
            if(automationId.equals(-1L)) {
                automationId = Integer.valueOf(configId).longValue();
            }
            // Both database types become db, the built-in HR sources get short codes unless
            // registered as custom applications, integratedCSV stays as it is, and anything else
            // becomes customHCM.
            if(configType.equalsIgnoreCase("mssql") || configType.equalsIgnoreCase("oracle")) {
                configType = "db";
            }
            else if(configType.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(configType)) {
                configType = "bamboohr";
            }
            else if(configType.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(configType)) {
                configType = "up";
            }
            else if(configType.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(configType)) {
                configType = "wd";
            }
            else if(configType.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(configType)) {
                configType = "zp";
            }
            else if(configType.equalsIgnoreCase("integratedCSV")) {
                configType = "integratedCSV";
            }
            else {
                configType = "customHCM";
            }
            tableName = "IntegrationReportPreview"+"_"+configType+"_"+automationId+"_"+configId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableName;
    }

    /**
     * Drops leftover preview tables named with automationId -1: for each config table, every
     * distinct CONFIG_ID is turned into a preview name and the table is dropped if it exists. The
     * two arrays are paired by index; DBInputConfig is paired with a database type, which covers
     * both database types since both map to db.
     */
    public static void cleanUpPreviewHCMTables() {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            System.out.println("Dropping of preview HCM tables created before automation starts");
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String[] integTableNames = {"DBInputConfig", "WorkdayIntegAttrMapping", "ZohoIntegAttrMapping", "UltiproIntegAttrMapping", "BambooHRIntegAttrMapping", "ADSMExternalAppConfMatchingAttrDetails"};
            String[] integConfigTypeNames = {"mssql", "workday", "zPeople", "ultipro", "bambooHR", "customHCM"};
            for(int index = 0; index < integTableNames.length; index++) {
                String tableName = integTableNames[index];
                String configType = integConfigTypeNames[index];
                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                query.addSelectColumn(Column.getColumn(tableName, "CONFIG_ID"));
                // Distinct CONFIG_IDs avoid checking the same preview table twice.
                query.setDistinct(true);
                dataSet = relationalAPI.executeQuery(query, connection);
                while(dataSet.next()) {
                    int configId = Integer.parseInt(dataSet.getValue("CONFIG_ID").toString());
                    String reportPreviewTableName = getPreviewHCMReportTableName(-1L, configId, configType);
                    if(DynamicTableUtil.isTableExists(reportPreviewTableName)) {
                        System.out.println("Dropping preview hcm dynamic table: " + reportPreviewTableName);
                        DynamicTableUtil.dropDynamicTable(reportPreviewTableName);
                    }
                }
            }
            System.out.println("Preview HCM tables created before automation dropped successfully");
        }
        catch (Exception e) {
            System.out.println("Exception in dropping Preview HCM tables created before automation");
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Resolves $name$ macros in every webhook's URL, message, headers and parameters into the id
     * of the webhook with that name. All webhooks and their header and parameter rows are loaded
     * into one DataObject so names can be resolved and rows changed in memory.
     */
    public static void updateMacros(){
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ADSMWebHooks"));
            Join join = new Join(new Table("ADSMWebHooks"), new Table("ADSMWebHookHeaderDetails"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, Join.LEFT_JOIN);
            Join join2 = new Join(new Table("ADSMWebHooks"), new Table("ADSMWebhookParamDetails"), new String[]{"WEBHOOK_ID"}, new String[]{"WEBHOOK_ID"}, Join.LEFT_JOIN);
            sq.addSelectColumn(new Column(null, "*"));
            sq.addJoin(join);
            sq.addJoin(join2);
            DataObject dataObject = CommonUtil.getPersistence().get(sq);
            Iterator it = dataObject.getRows("ADSMWebHooks");
            while (it.hasNext()) {
                final Row webrow = (Row) it.next();
                final Long webhookId = (Long) webrow.get("WEBHOOK_ID");
                checkInUrl(webrow,dataObject);
                checkInMessage(webrow,dataObject);
                checkInheader(webhookId,webrow,dataObject);
                checkInParameter(webhookId,webrow,dataObject);
            }
            // One update writes every row changed by the helpers, which only mark rows in memory.
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE,"Exception occured at updateMacros. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces only the first macro found in the URL; "api/$Alpha$/items" with Alpha's id 42
     * becomes "api/42/items". A macro naming no webhook is left as it is, and String.replace
     * changes every occurrence of the same macro text.
     */
    public static void checkInUrl(Row webrow, DataObject webdata){
        try{
            String endpointUrl = (String)webrow.get("URL");
            // A null URL makes matcher throw; the error is logged and the webhook keeps its URL.
            Matcher matcherUrl = COMPILEDPATTERN.matcher(endpointUrl);
            if (matcherUrl.find()) {
                String relatedwebhookId = getWebhookId(matcherUrl.group(1),webdata);
                if(!relatedwebhookId.equals("-1")) {
                    String oldMacros = "$" + matcherUrl.group(1) + "$";
                    String newValue = endpointUrl.replace(oldMacros, relatedwebhookId);
                    webrow.set("URL", newValue);
                    // updateRow marks the row changed in the shared DataObject; the database write
                    // happens in updateMacros.
                    webdata.updateRow(webrow);
                    checkForDependingWebID(webrow,webdata,relatedwebhookId);
                }
            }
        }catch (Exception e) {
            sIMFLogger.log(Level.SEVERE,"Exception occured while updating macros in url. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }

    public static void checkInMessage(Row webrow, DataObject webdata) {
        try{
            String messageType = (String)webrow.get("MESSAGE_TYPE");
            String message = (String)webrow.get("MESSAGE");
            Matcher matcherMessage = COMPILEDPATTERN.matcher(message);
            // The matcher scans the original text while replacements accumulate in message, so
            // every macro is visited once even after earlier ones were replaced.
            while (matcherMessage.find()) {
                String relatedwebhookId = getWebhookId(matcherMessage.group(1),webdata);
                if(!relatedwebhookId.equals("-1")){
                    String oldMacros = "$" + matcherMessage.group(1) + "$";
                    message = message.replace(oldMacros, relatedwebhookId);
                    webrow.set("MESSAGE", message);
                    webdata.updateRow(webrow);
                    checkForDependingWebID(webrow,webdata,relatedwebhookId);
                }
            }
        }catch (Exception e) {
            sIMFLogger.log(Level.SEVERE,"Exception occured while updating macros in message. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only the first macro of each header value is resolved; header rows are filtered from the
     * shared DataObject by the webhook's id.
     */
    public static void checkInheader(Long webhookId,Row webrow,DataObject webdata) {
        try{         
            Iterator headerIt = webdata.getRows("ADSMWebHookHeaderDetails", new Criteria(Column.getColumn("ADSMWebHookHeaderDetails", "WEBHOOK_ID"), webhookId, QueryConstants.EQUAL));            
            while(headerIt.hasNext()){
                Row head = (Row) headerIt.next();
                String valueForKey = (String) head.get("HEADER_VALUE");
                Matcher matcherHeaderValue = COMPILEDPATTERN.matcher(valueForKey);
                if(matcherHeaderValue.find()){              
                    String relatedwebhookId = getWebhookId(matcherHeaderValue.group(1), webdata);
                    if(!(relatedwebhookId.equals("-1"))){
                        String oldMacros = "$"+matcherHeaderValue.group(1) + "$";
                        String newValue = valueForKey.replace(oldMacros, relatedwebhookId);
                        head.set("HEADER_VALUE", newValue);                    
                        webdata.updateRow(head);
                        checkForDependingWebID(webrow, webdata, relatedwebhookId);
                    }
                }
            }
        }
        catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while updating macros in header. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same handling as the header method, applied to parameter values.
     */
    public static void checkInParameter(Long webhookId, Row webrow, DataObject webdata) {
        try{          
            Iterator parameterIt = webdata.getRows("ADSMWebhookParamDetails", new Criteria(Column.getColumn("ADSMWebhookParamDetails", "WEBHOOK_ID"), webhookId, QueryConstants.EQUAL));
            while(parameterIt.hasNext()){
                Row param = (Row) parameterIt.next();
                String valueForKey = (String) param.get("PARAM_VALUE");
                Matcher matcherParameterValue = COMPILEDPATTERN.matcher(valueForKey);
                if(matcherParameterValue.find()){              
                    String relatedwebhookId = getWebhookId(matcherParameterValue.group(1), webdata);
                    if(!(relatedwebhookId.equals("-1"))){
                        String oldMacros = "$" + matcherParameterValue.group(1) + "$";
                        String newValue = valueForKey.replace(oldMacros, relatedwebhookId);
                        param.set("PARAM_VALUE", newValue);
                        webdata.updateRow(param);
                        checkForDependingWebID(webrow, webdata, relatedwebhookId);
                    }
                }
            }
        }
        catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while updating macros in parameter. Error message: "+e.getMessage());
            e.printStackTrace();
        }          
    }

    /**
     * A DEPENDING_WEBHOOK_ID of -1 is set to the first resolved macro's id; once set it is no
     * longer -1, so later macros of the same webhook leave it alone. A null value is also left
     * alone.
     */
    public static void checkForDependingWebID(Row webrow, DataObject webdata, String relatedwebhookId) {
        try{
            if(webrow.get("DEPENDING_WEBHOOK_ID")!= null){
                Long dependingWebhookId = (Long) webrow.get("DEPENDING_WEBHOOK_ID");
                if(dependingWebhookId == -1){
                    Long updatedDWId = Long.parseLong(relatedwebhookId);
                    webrow.set("DEPENDING_WEBHOOK_ID", updatedDWId);
                    webdata.updateRow(webrow);
                }
            }
        }
        catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while updating depending webhook id. Error message: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the id as a string, or the sentinel "-1" when no webhook has that name or the lookup
     * fails; callers test for that sentinel. With duplicate names the first matching row is used.
     */
    public static String getWebhookId(String webhookName, DataObject dataObject) {
        String webhookId = "-1";
        try{
            Iterator it = dataObject.getRows("ADSMWebHooks", new Criteria(Column.getColumn("ADSMWebHooks", "WEBHOOK_NAME"), webhookName, QueryConstants.EQUAL));
            if(!it.hasNext())
                return webhookId;
            Row row1 = (Row) it.next();
            Long TwebhookId = (Long) row1.get("WEBHOOK_ID");
            webhookId = String.valueOf(TwebhookId);
            return webhookId;
        }
        catch(Exception e){
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting WebhookId for webhookName: "+webhookName+". Error message: "+e.getMessage());  
            e.printStackTrace();
        }
        return webhookId;
    }

    /**
     * Disables enabled external apps whose backing configuration is missing: database apps when
     * ThirdPartyDBDetails has no row of that type, HR apps when their account details are empty,
     * or null for one of them. All rows are written in one update at the end, so an exception
     * anywhere leaves everything unchanged.
     */
    public static void disableApps(){
        try{
            // Classes are loaded by name at run time; a missing class or method throws and nothing
            // is disabled.
            Class classNameBambooHr = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.BambooHRUtil");
            Method getBambooHRAccountDetailsMethod = classNameBambooHr.getMethod("getBambooHRAccountDetails");
            
            Class classNameUltipro = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.UltiproUtil");
            Method getUltiproAccountDetailsMethod = classNameUltipro.getMethod("getUltiproAccountDetails");
            
            Class classNameWorkday = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.WorkdayUtil");
            Method getWorkdayAccountDetailsMethod = classNameWorkday.getMethod("getWorkdayAccountDetails");

            Class classNameZoho = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ZPeopleUtil");
            Method getZohoAccountDetailsDetailsMethod = classNameZoho.getMethod("getZohoAccountDetails");

            Boolean isMssqlConfigured = false;
            Boolean isOracleConfigured = false;

            // Each database type counts as configured when at least one ThirdPartyDBDetails row
            // has it.
            DataObject dataObj = CommonUtil.getPersistence().get("ThirdPartyDBDetails",new Criteria(new Column("ThirdPartyDBDetails","DB_TYPE"), "oracle",QueryConstants.EQUAL));
            if(!dataObj.isEmpty()){
                isOracleConfigured = true;
            }
            dataObj = CommonUtil.getPersistence().get("ThirdPartyDBDetails",new Criteria(new Column("ThirdPartyDBDetails","DB_TYPE"), "mssql",QueryConstants.EQUAL));
            if(!dataObj.isEmpty()){
                isMssqlConfigured = true;
            }

            // invoke(null) requires each account-detail method to be static.
            Hashtable bambooHRAccountDetails = (Hashtable) getBambooHRAccountDetailsMethod.invoke(null);
            Hashtable ultiproAccountDetails = (Hashtable) getUltiproAccountDetailsMethod.invoke(null);
            Hashtable workdayAccountDetails = (Hashtable) getWorkdayAccountDetailsMethod.invoke(null);
            Hashtable zohoAccountDetails = (Hashtable) getZohoAccountDetailsDetailsMethod.invoke(null);
                

            SelectQuery sq = new SelectQueryImpl(new Table("ADSMExternalApps"));
            // APP_TYPE and IS_ENABLED are matched as strings, and IS_ENABLED is written back as
            // the string false.
            Criteria cri =new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), new String[]{"1","7"}, QueryConstants.IN);
            cri = cri.and(new Criteria(Column.getColumn("ADSMExternalApps", "IS_ENABLED"), "true", QueryConstants.EQUAL));
            sq.addSelectColumn(new Column(null, "*"));
            sq.setCriteria(cri);
            DataObject dataObject=CommonUtil.getPersistence().get(sq);
            for(Iterator it=dataObject.getRows("ADSMExternalApps");it.hasNext();){
                 Row row=(Row)it.next();
                 String appName = (String)row.get("APP_NAME");
                 // The database checks are independent ifs, while the HR checks form one else-if
                 // chain.
                 if(appName.equals("MSSQL") && !isMssqlConfigured){
                    row.set("IS_ENABLED", "false");
                 }
                 if(appName.equals("ORACLE") && !isOracleConfigured){
                    row.set("IS_ENABLED", "false");
                 }
                 // Each account table is tested only for its own app name, so a null table causes
                 // a failure only when that app's row is present.
                 if(appName.equals("ULTIPRO") && ultiproAccountDetails.isEmpty()){
                    row.set("IS_ENABLED", "false");
                 }
                 else if(appName.equals("WORKDAY") && workdayAccountDetails == null){
                    row.set("IS_ENABLED", "false");
                 }
                 else if(appName.equals("ZPEOPLE") && zohoAccountDetails.isEmpty()){
                    row.set("IS_ENABLED", "false");
                 }
                 else if(appName.equals("BAMBOOHR") && bambooHRAccountDetails.isEmpty()){
                    row.set("IS_ENABLED", "false");
                 }
                 // Every enabled row is marked for update, changed or not.
                 dataObject.updateRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
            


        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
