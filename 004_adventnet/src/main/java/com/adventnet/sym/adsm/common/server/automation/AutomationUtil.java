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

/*
 * Helpers that read automation policy, request and component details, and that
 * delete automations together with their request and scheduler records.
 */
public class AutomationUtil {

    public static final Integer USER_AUTOMATION_CATEGORY = 1;
    public static final Integer AUTOMATION_REQUEST_STATUS_OPEN = 1;
 
	private static Logger out = Logger.getLogger("WFLogger");
	/**
	 * These are match criteria ids that have no layout component attached.
	 */
	public static List<String> matchCriteriaIdsWithNoComponent= Arrays.asList("4","5","15","16","17","18","20","21");
	/**
	 * The lazy quantifier makes each match stop at the next dollar sign. For example, "$a$ and
	 * $b$" gives "a" and "b", not one span.
	 */
	static String pattern = "\\$(.*?)\\$";
	static Pattern COMPILEDPATTERN = Pattern.compile(pattern);
	private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    
    /**
     * Returns null if the personality read fails, so callers must check for it.
     */
    public static DataObject getMgmtPolicyDetails(Long autoPolicyId){        
        Criteria criteria = new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"), autoPolicyId, 0);
        DataObject dataObj = null;        
        try{
            dataObj = CommonUtil.getPersistence().getForPersonality("AutomationPolicy", criteria);
        }catch(DataAccessException e){
            e.printStackTrace();
        }
        return dataObj;
    }
    
    public static HashMap getAutomationDetails(Long requestId,boolean isReqMonitorFollow){
        return getAutomationDetails(requestId, isReqMonitorFollow, null);
    }
    
    /**
     * With archiveTime set, all three request tables are read from their suffixed copies. For
     * example, "abc" reads ADSMRequests_abc, AutoRaisedToRequestMap_abc and ADSMAutoRequests_abc.
     * ADSMScheduledRequests in the other branch is never suffixed.
     */
    public static HashMap getAutomationDetails(Long requestId,boolean isReqMonitorFollow,String archiveTime){
    	HashMap automationDetails = new HashMap();
        String adsmRequestsTable = "ADSMRequests";
        String autoRaisedToRequestMap = "AutoRaisedToRequestMap";
        String adsmAutoRequestsTable = "ADSMAutoRequests";
        if(archiveTime != null){
        	adsmRequestsTable += "_"+archiveTime;
        	autoRaisedToRequestMap +="_"+archiveTime;
        	adsmAutoRequestsTable +="_"+archiveTime;
        }
    	// Requests raised by an automation are linked through AutoRaisedToRequestMap and yield
    	// "autoRaisedId". Scheduled requests join REQUESTER to SCHEDULE_ID and yield only a name
    	// and id. An unmatched request returns an empty map, not null.
    	if(isReqMonitorFollow){
            SelectQuery query = new SelectQueryImpl(Table.getTable(adsmRequestsTable));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn(adsmRequestsTable, "REQUEST_ID"),requestId,0);
            query.addJoin(new Join(adsmRequestsTable, autoRaisedToRequestMap,
                                              new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
            query.addJoin(new Join(autoRaisedToRequestMap, adsmAutoRequestsTable,new String[]{"AUTO_RAISED_ID"}, new String[]{"AUTO_RAISED_ID"}, 1));
            query.setCriteria(criteria);
            try{
                DataObject requestObject = DataAccess.get(query);
                if(!requestObject.isEmpty()){
                    // getFirstValue picks one row, so if several automations map to the request
                    // only the first is reported.
                    automationDetails.put("automationName", requestObject.getFirstValue(adsmAutoRequestsTable, "AUTOMATION_NAME"));
                    automationDetails.put("automationId", requestObject.getFirstValue(adsmAutoRequestsTable, "AUTOMATION_ID"));
                    automationDetails.put("autoRaisedId", requestObject.getFirstValue(autoRaisedToRequestMap, "AUTO_RAISED_ID"));
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }else{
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
     * Returns the ADTASK_ID of every task set detail under the policy. It returns an empty list on
     * no match or on error, never null.
     */
    public static ArrayList getRequestActionsForAutoPolicy(Long policyId){
    	ArrayList requestActionsList = new ArrayList();
    	try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTaskSetDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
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
        		if(requestObject.containsTable("ADSMAutomation")){
	        		loginId = (Long) requestObject.getFirstValue("ADSMAutomation", "CREATED_BY");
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
     * Shorter overload for callers without an action context: it passes a null actionId and
     * authObject, so the domain-specific provider never receives "actionId" or "authObject".
     */
    public static IComponent getComponentObject(JSONObject ruleDetailsObj,String domainName,Long loginId,AdventNetResourceBundle rb){
    	return getComponentObject(ruleDetailsObj,domainName,loginId,null,null,rb);
    }
    
    /**
     * Builds a layout component for one rule. Setup order matters: the class is instantiated from
     * the layout row, then the per-id switch sets it up, then the domain-specific provider sets
     * defaults, and only then fillMgmtRuleValue applies the rule's saved values so they win over
     * any defaults. Any exception is printed and swallowed, so callers may get null or a partly
     * set-up component.
     */
    public static IComponent getComponentObject(JSONObject ruleDetailsObj,String domainName,Long loginId,Long actionId,ADMPAuthObject authObject,AdventNetResourceBundle rb){
    	IComponent iComponent=null;
    	try{
            Long componentId = ruleDetailsObj.getLong("componentId");
            
            JSONObject componentJsonObj = FcLayoutViewHandler.getComponentDetails(componentId);
            
            // The same id means different things depending on the component: an action id, a
            // template category id or a report id. For RFSingleLine and RFSingleCheckBox it is
            // narrowed with intValue, so values above Integer.MAX_VALUE wrap.
            Long admpTaskId = 1L; // Default reference id, used when no taskId is given.
            String moduleName = "";
            if(ruleDetailsObj.has("taskId"))
            	admpTaskId = ruleDetailsObj.getLong("taskId");
            if(ruleDetailsObj.has("moduleName"))
            	moduleName = ruleDetailsObj.getString("moduleName");
            
            String providerClassName = componentJsonObj.getString("DATA_PROVIDER_CLASS");
			// The concrete class comes from the component's DATA_PROVIDER_CLASS. The casts in the
			// switch below assume that class matches the component id and throw ClassCastException
			// otherwise.
			iComponent = newInstanceOf(providerClassName, IComponent.class);
			FcOption fcOption;
			switch(componentId.intValue()){
			case 3:
				FcDropDown fcDropDown = (FcDropDown) iComponent;
				ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
				fcOption = new FcOption("true", rb.getString("admp.reports.user_reports.customized_column_values.true"), true);
				fcOptionList.add(fcOption);				
				fcOption = new FcOption("false", rb.getString("admp.reports.user_reports.customized_column_values.false"), false);
				fcOptionList.add(fcOption);
				fcDropDown.setFcOptionList(fcOptionList);
				break;
            case 6:
                FcManager fcManager = (FcManager) iComponent;
                fcManager.setActionId(admpTaskId);
                fcManager.updateScriptConfig(moduleName);
                break;
            case 15:
            {
                // Case 15 sets defaults with workflow mode forced off and without the
                // isSelfRequest, actionId or authObject entries added further down.
                String domainSpecificproviderClassName = ruleDetailsObj.getString("domainSpecificDataProviderClassName");
                IDataProvider iDataProvider = newInstanceOf(domainSpecificproviderClassName, IDataProvider.class);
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
            case 137:
                FcWAADLicenseSelection licenseSelection = (FcWAADLicenseSelection) iComponent;
                break;
            case 129:
                RFSelectGroup rfgroup =(RFSelectGroup) iComponent;
                break;
            case 299:
                O365DomainSelection o365Domains =(O365DomainSelection) iComponent;
                break;
            case 300:
            {
                // Unlike case 15, this provider is keyed by the rule's attribId rather than the
                // component id, so "attribId" must be present or getLong throws.
                String domainSpecificproviderClassName = ruleDetailsObj.getString("domainSpecificDataProviderClassName");
                IDataProvider iDataProvider = newInstanceOf(domainSpecificproviderClassName, IDataProvider.class);
                Long attribId = ruleDetailsObj.getLong("attribId");
                iDataProvider.setDefaultValue(getDPValues(false, domainName, rb, loginId), iComponent, attribId.intValue(),domainName,rb,loginId);
                break;
            }
            }
            // getBoolean throws when the key is absent, so every rule object must carry
            // "isDomainSpecificField". That exception is caught below, and the method then returns
            // the component without rule values.
            boolean isDomainSpecificField = ruleDetailsObj.getBoolean("isDomainSpecificField");
			// This runs after the switch, so for ids 15 and 300 setDefaultValue can be called
			// twice, and this later call can overwrite what the switch set.
			if(isDomainSpecificField){
                String domainSpecificproviderClassName = ruleDetailsObj.getString("domainSpecificDataProviderClassName");
                IDataProvider iDataProvider = newInstanceOf(domainSpecificproviderClassName, IDataProvider.class);
                Boolean isWorkFlowMode = false;
                if(ruleDetailsObj.has("isWorkFlowMode")){
                    isWorkFlowMode = ruleDetailsObj.getBoolean("isWorkFlowMode");
                }
                Hashtable dpValues = getDPValues(isWorkFlowMode, domainName, rb, loginId);
                // optBoolean yields false when the key is missing, so "isSelfRequest" is always
                // present for the provider.
                dpValues.put("isSelfRequest",ruleDetailsObj.optBoolean("isSelfRequest"));
                // authObject is only forwarded together with a non-null actionId.
                if(actionId!=null){
                	dpValues.put("actionId",actionId);
                	dpValues.put("authObject",authObject);
                }
                iDataProvider.setDefaultValue(dpValues, iComponent, componentId.intValue(),domainName,rb,loginId);
			}
            iComponent.fillMgmtRuleValue(ruleDetailsObj);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return iComponent;
    }
    public static JSONObject getComponentDetails(JSONObject ruleDetailsObj,String domainName,Long loginId,AdventNetResourceBundle rb){
    	return getComponentDetails(ruleDetailsObj,domainName,loginId,null,null,rb);
    }

    /**
     * Delegates to getComponentObject and serializes the result for the client.
     */
    public static JSONObject getComponentDetails(JSONObject ruleDetailsObj,String domainName,Long loginId,Long actionId,ADMPAuthObject authObject,AdventNetResourceBundle rb){
    	IComponent iComponent=null;
		try {
			iComponent = getComponentObject(ruleDetailsObj, domainName,loginId, actionId, authObject, rb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iComponent.serializeToJSONObject();
    }
    
    /**
     * Passing false to Class.forName defers static initialization until newInstance. The named
     * class must be a subtype of type, or asSubclass throws ClassCastException. It also needs an
     * accessible no-arg constructor.
     */
    private static <T> T newInstanceOf(String className, Class<T> type) throws Exception {
        Class<?> loadedClass = Class.forName(className, false, AutomationUtil.class.getClassLoader());
        return loadedClass.asSubclass(type).newInstance();
    }
    
    /**
     * The returned table always holds "countries" and "isWorkFlowMode" unless the first lookup
     * fails, in which case it comes back empty. "waadLicenses" is added only when at least one
     * license is found.
     */
    private static Hashtable getDPValues(Boolean isWorkFlowMode, String domainName, AdventNetResourceBundle rb, Long loginId) {
        Hashtable dpProps = new Hashtable();
        try{
            dpProps.put("countries", CommonUtil.getPersistence().get("ADSMCountriesList", (Criteria)null));
            dpProps.put("isWorkFlowMode", isWorkFlowMode);
            
            // In workflow mode there is no acting user, so licenses are looked up as the admin
            // login instead of loginId.
            JSONArray waadLicenses = FcLayoutUtil.getAccountSKUDetailsList(domainName, rb, isWorkFlowMode ? CommonUtil.ADMIN_LOGIN_ID : loginId);
            if(waadLicenses.length() > 0) {
                dpProps.put("waadLicenses", waadLicenses);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return dpProps;
    }
    
    /**
     * Deletes every automation policy row for the domain through the non-transactional
     * persistence.
     */
    public static void deletePolicy(String domainName) throws Exception{
        Criteria deleteCriteria = new Criteria(Column.getColumn("ADSMAutomationPolicy", "DOMAIN_NAME"), domainName, 0);
        CommonUtil.getPersistenceNT().delete(deleteCriteria);
    }
    
    /**
     * Both the request-map rows and the time-based scheduler rows are found through
     * ADSMAutoRequests by AUTOMATION_ID, so they are collected and deleted before the
     * ADSMAutomation rows. Reversing the order would leave them unreachable. Each phase catches
     * its own exception, so a failure in the first still lets the automations be removed.
     */
    public static void deleteAutomationAndRequestDetails(String[] loginIds, boolean deleteHistoryRecords) {
    	
    	ArrayList<Long> autoRaisedIdList = new ArrayList<Long>();
		out.log(Level.INFO, "Going to delete the AutomationDetails which created by the LoginIds "
				+ Arrays.asList(loginIds));

    	// When no ids come back, the method deletes nothing.
    	Long[] automationIds = getAutomationIds(loginIds);
		if (automationIds != null) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
			query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToReqMonitorMap", new String[] { "AUTO_RAISED_ID" },
					new String[] { "AUTO_RAISED_ID" }, 1));
			query.addJoin(new Join("AutoRaisedToReqMonitorMap", "ADSMReqMonitorTaskSet",
					new String[] { "REQ_MONITOR_ID" }, new String[] { "REQ_MONITOR_ID" }, 1));

			Criteria criteria = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"), automationIds,
					8);
			// Without history deletion, only requests whose monitor task set is still
			// yet-to-commit or started are removed, so finished runs keep their records.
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
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				Iterator iterator = dataObj.getRows("ADSMAutoRequests");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					autoRaisedIdList.add((Long) row.get("AUTO_RAISED_ID"));
				}
				// The same query's rows are read per table. The scheduler ids come from the joined
				// monitor task sets, not from the automation requests.
				iterator = dataObj.getRows("ADSMReqMonitorTaskSet");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					schedulerIdList.add((Long) row.get("SCHEDULE_ID"));
				}
				out.log(Level.INFO, "Delete the automation and its associated request details " + autoRaisedIdList);
				CommonUtil.getPersistence()
						.delete(new Criteria(Column.getColumn("AutoRaisedToRequestMap", "AUTO_RAISED_ID"),
								autoRaisedIdList.toArray(), 8));
				out.log(Level.INFO, "Going to delete successive task scheduler details " + schedulerIdList);
				CommonUtil.getPersistence()
						.delete(new Criteria(Column.getColumn("ADSMTimeBasedAutomation", "SCHEDULE_ID"),
								schedulerIdList.toArray(), 8));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				out.log(Level.INFO, "Delete the Automations which are created by the given loginds ");
				Criteria crit = new Criteria(Column.getColumn("ADSMAutomation", "CREATED_BY"), loginIds,
						8);
				CommonUtil.getPersistence().delete(crit);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
    }
}
