/*
 * Runs as a thread that takes one workflow request to its next workflow element, refreshes its SLA
 * and then sends the email and push notifications for it. The entry point is run(), which the
 * thread calls on start(). When no rule id was given, run() tests each rule through
 * isRuleSatisfied, which scores every criteria field and passes the results to
 * isConditionsSatisfied to combine them. When a rule matches, the request is assigned and
 * notificationTemplateIds is set for the later notification step. The constructors and
 * setChildActions only store the state that run() reads, so all of them must be called before the
 * thread starts.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigningrules;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.workflow.ViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAssignToTechnicianHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFRuleExecutor extends Thread{
    private static Logger out = Logger.getLogger("WFLogger");
    /**
     * Workflow element the request is at now; used to find the rule's next element, as the
     * notification trigger id and to pick the rule's notification templates.
     */
    private Integer currentWFElementId;
    private Long requestId;
    private Long loginId;
    private Long reqMonitorTaskId = null;
    private Long reqActionId = null;
    private AdventNetResourceBundle rb;
    /**
     * A value of zero or less makes run() search the rule list; run() then overwrites it with the
     * first rule that matches.
     */
    private Long ruleId = 0L;
    /**
     * Filled by run() from the chosen rule for the current element; stays null when no rule
     * matches, so no templates are attached to the notification.
     */
    private Long[] notificationTemplateIds;
    private Long[] rejectedNotificationTemplateIds;
    private Boolean isNotificationNeeded = true;
    private Boolean isPushNotificationNeeded = true;
    /**
     * Passed to the notification macro under "audit_info"; an empty map unless the audit
     * constructor supplies one.
     */
    private HashMap auditInfo = new HashMap();
    /**
     * Put into the request details as "requestChildActionList", which is read only while matching
     * rules.
     */
    private ArrayList childActions = new ArrayList();
    /**
     * Passed to the assignment only when a rule id was given; the rule-matching path always passes
     * FALSE.
     */
    private boolean isUpdateReq=true;
    Integer subcategoryId = null;
    Integer categoryId = null;


    public WFRuleExecutor()
    {

    }

    /**
     * A ruleId of zero or less still makes run() match rules itself.
     */
    public WFRuleExecutor(Integer currentWFElementId, Long requestId, AdventNetResourceBundle rb ,Long loginId ,Long ruleId)
    {
        this.currentWFElementId = currentWFElementId;
        this.requestId = requestId;
        this.loginId = loginId;
        this.rb = rb;
        this.ruleId = ruleId;
    }
    public WFRuleExecutor(Integer currentWFElementId, Long requestId, AdventNetResourceBundle rb ,Long loginId ,boolean isUpdateReq,Long ruleId)
    {
        this.currentWFElementId = currentWFElementId;
        this.requestId = requestId;
        this.loginId = loginId;
        this.rb = rb;
        this.ruleId = ruleId;
        this.isUpdateReq = isUpdateReq;
    }
    /**
     * Turns off only the notification email; push notifications stay enabled.
     */
    public WFRuleExecutor (Integer currentWFElementId, Long requestId, AdventNetResourceBundle rb ,Long loginId,Long ruleId,Boolean isNotificationNeeded)
    {
    	this.currentWFElementId = currentWFElementId;
        this.requestId = requestId;
        this.loginId = loginId;
        this.rb = rb;
        this.ruleId = ruleId;
        this.isNotificationNeeded = isNotificationNeeded;
    }
    public WFRuleExecutor (Integer currentWFElementId, Long requestId, AdventNetResourceBundle rb ,Long loginId,Long ruleId,Boolean isNotificationNeeded, HashMap auditInfo)
    {
    	this.currentWFElementId = currentWFElementId;
        this.requestId = requestId;
        this.loginId = loginId;
        this.rb = rb;
        this.ruleId = ruleId;
        this.isNotificationNeeded = isNotificationNeeded;
        this.auditInfo = auditInfo;
    }
    /**
     * Leaves ruleId at 0, so run() always searches the rules for a match.
     */
    public WFRuleExecutor(Integer currentWFElementId, Long requestId, AdventNetResourceBundle rb ,Long loginId)
    {
        this.currentWFElementId = currentWFElementId;
        this.requestId = requestId;
        this.loginId = loginId;
        this.rb = rb;
    }
   /**
    * @param isSendNotification enables or disables both the notification mail and the push notification
    */
    public WFRuleExecutor(Integer currentWFElementId, Long requestId, AdventNetResourceBundle rb ,Long loginId, Boolean isSendNotification)
    {
        this.currentWFElementId = currentWFElementId;
        this.requestId = requestId;
        this.loginId = loginId;
        this.rb = rb;
        this.isNotificationNeeded = isSendNotification;
        this.isPushNotificationNeeded = isSendNotification ;
    }

    /**
     * Must be called before start(), because run() reads the list while it matches rules.
     */
    public void setChildActions(ArrayList childActions)
    {
    	this.childActions = childActions;
    }

    /**
     * Steps run in a fixed order: load the request, assign it (through a matched or given rule),
     * update its SLA, then start the email and push notification threads; any exception ends the
     * run at that point.
     */
    public void run() {
        try {
            ViewRequest viewRequest = new ViewRequest();
            // init must come before updateTaskAndInputDetails, and both must come before the mode,
            // subject and action details are read below.
            viewRequest.init(requestId);
            viewRequest.updateTaskAndInputDetails();
            Long requestMode = viewRequest.getRequestMode();
            String subject = viewRequest.getSubject();
            Hashtable requestdetails = WFAssigningRuleUtil.getRequestDetails(requestId, requestMode);
            WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);
            ArrayList<HashMap> taskAndInputDetails = viewRequest.getMultipleActionDetails();
            // Covers both 0 and negative ids as "no rule given".
            if(this.ruleId.compareTo(0l)<=0){
                //if the rule is not specified.The conditions are to be checked
                ArrayList<String> actionList = new ArrayList<String>();
                for(HashMap hash:taskAndInputDetails){
                    actionList.add((String)hash.get("WF_ACTION_NAME"));
                }
                // Builds the matching inputs: the action name of each task, the child actions and
                // the subject.
                requestdetails.put("requestType",actionList);
                requestdetails.put("requestChildActionList",childActions);
                requestdetails.put("subject",subject);
                Hashtable fieldsDetails = WFAssigningRuleUtil.getWfFieldsDetails();
                ArrayList al = WFAssigningRuleUtil.getRuleList(); // all the valid rule id's are fetched
                // Rules are tried in list order; the first one that matches wins, and later rules
                // are not tested.
                for(int i=0; i<al.size(); i++) {
                    Long ruleID = (Long)al.get(i);
                    WFAssignToRule ruleDetails = new WFAssignToRule(ruleID,rb);
                    if(isRuleSatisfied(ruleDetails, requestdetails, fieldsDetails)){
                        this.ruleId = ruleID;
                        BusinessWorkflowRule businesWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
                        Long nextId = (long)businesWorkflowRule.getNextElement(currentWFElementId);
                        WFAssignToTechnicianHandler technicianHandler = new WFAssignToTechnicianHandler(requestdetails, ruleDetails);
                        technicianHandler.assignWorkFlowRequest(requestId, nextId, (long)currentWFElementId,Boolean.FALSE);
                        // If no rule matches, no assignment is made and notificationTemplateIds
                        // stays null, but the SLA and notification steps still run.
                        notificationTemplateIds = ruleDetails.getNotificationTemplateIdList((long) currentWFElementId);
                        break;
                    }
                }
            }else{
                BusinessWorkflowRule businesWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
                Long nextId = (long)businesWorkflowRule.getNextElement(currentWFElementId);
                WFAssignToRule ruledetails = new WFAssignToRule(ruleId,rb);
                // Prepared with a true second flag, unlike the false used in isRuleSatisfied.
                ruledetails.initRuleResultData(0L, true,false);
                // A next element id of 0 skips the assignment, but the rule's templates are still
                // loaded below.
                if( !nextId.equals(0L) ){
                    Hashtable requestDetails = WFAssigningRuleUtil.getRequestDetails(requestId);
                    WFAssignToTechnicianHandler technicianHandler = new WFAssignToTechnicianHandler(requestDetails, ruledetails);
                    technicianHandler.assignWorkFlowRequest(requestId, nextId, (long)currentWFElementId,isUpdateReq);
                }
               notificationTemplateIds = ruledetails.getNotificationTemplateIdList((long) currentWFElementId);
           }

            // Runs on both paths, even when no rule matched.
            WFSlaHandler.addOrUpdateSLaForRequest(requestId, rb);

            if (isNotificationNeeded) {
                ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
                if(notificationTemplateIds != null){
                    for (Long notificationTemplateId : notificationTemplateIds) {
                        JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                        NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                        associatedTemplates.add(notificationTemplate);
                    }
                }
                NotificationMacro macro = new WFNotificationMacro();
                Hashtable macroDetailsMap = new Hashtable();
                macroDetailsMap.put("requestId",requestId);
                macroDetailsMap.put("triggerId",(long)currentWFElementId);
                macroDetailsMap.put("adsmWorkFlowStatusID",(long)WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN);
                macroDetailsMap.put("audit_info", auditInfo);
                macroDetailsMap.put("isWorkFlow", true);
                // Read from the details loaded with the request mode at the top of run(), not from
                // the details used for the given-rule assignment.
                String  domainName = (String)requestdetails.get("domain_name");
                macroDetailsMap.put("domainName", domainName);
                macro.init(macroDetailsMap);
                String source;
                // Robo-mode requests use the subject as the notification source; the others use
                // the first task's action name, and an empty task list throws and ends the run.
                if(requestMode.equals(AutomationConstants.REQUEST_ROBO_MODE)){
                    source = subject;
                }
                else{
                    source = (String)taskAndInputDetails.get(0).get("WF_ACTION_NAME");
                }
                Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
                Integer reportId = AutomationUtil.getReportId(automationId);
                // A zero report id is replaced with 15 before it is checked against the O365
                // report list below.
                reportId = reportId == 0 ? 15 : reportId; 
                
                // Only the first instant task set is used to build the notification data.
                WFTaskSet wft = wfviRequest.getInstantTaskSetList().get(0);
                // Shared by all tasks; requestType and inputDetails are removed per task below,
                // but keys such as fileName and tableKey stay and reach the trigger.
                Map inputParams = new HashMap();
                ArrayList<Properties> taskPropList = new ArrayList<Properties>();
                for(int i=0;i<wft.getAdmpTaskList().size();i++)
                {
                	ArrayList attributelist = new ArrayList();
	            	ArrayList resultList = new ArrayList();
	            	ArrayList reportFileName = new ArrayList();
	            	Hashtable multipleValuesSids = new Hashtable();
	            	WFTask admpTaskList = wft.getAdmpTaskList().get(i);
	            	// Fills attributelist, resultList, inputParams, multipleValuesSids and
	            	// reportFileName in place for this task.
	            	WorkFlowUtil.getInputParams(requestId, wfviRequest, rb, loginId, attributelist, resultList, inputParams, multipleValuesSids, reportFileName, admpTaskList);
	            	Long requestAction = admpTaskList.getRequestActionId();
	            	// Create and modify actions take the template path; all other actions go
	            	// through the table-key and multi-value path.
	            	if(requestAction != null && (( requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0) || (requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0) ||
	            							    ( requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 ) || (requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0) || ( requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) )
	            	 || (requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0) || ( requestAction.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0) || ( requestAction.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) )
			    	{
	            		
	            		Long templateCategoryID = 0L;
			    		Boolean isMgmtModification = false;
			    		// The category id is taken only when both templateCategoryID and actionID
			    		// are present; otherwise it stays 0.
			    		if((inputParams.get("templateCategoryID") != null  ) && (inputParams.get("actionID") != null)  ){
			    			 templateCategoryID = (Long) inputParams.get("templateCategoryID");
			    		}
                        // Replaces the collected attributes, so index 0 read below holds the
                        // template's attributes.
                        attributelist.clear();
                        attributelist.add(WorkFlowUtil.getTemplateActionAttributes(templateCategoryID,isMgmtModification, rb));
                        ArrayList inputList = admpTaskList.getInputList();
                        String templateName = "";
                        // Takes the first input whose localized name equals "template" (any case)
                        // and looks up the layout name from its value parsed as a Long; with no
                        // such input the name stays empty.
                        for(Object inputs : inputList){
                            AdmpInput input = (AdmpInput) inputs;
                            String name = input.getName();
                            if (rb.getString(name).equalsIgnoreCase("template")) {
                                templateName = FcLayoutViewHandler.getLayoutName(Long.valueOf(input.getValue()), rb);
                                break;
                            }
                        }
			    		  String name = WorkFlowUtil.getExportFileName(templateCategoryID); 
			    		  inputParams.put("fileName", name);
			    		  inputParams.put("reportName", name);
			    		  inputParams.put("domain",domainName);
			    		  inputParams.put("domainTxt",rb.getString("admp.common.text.domain"));
                        inputParams.put("inputDetails", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name") + " : " + templateName);

	            	}else{
		            	// O365 management and revoke actions switch the key to GROUP_ID for group
		            	// actions and to OBJECT_ID for the others.
		            	String  tableKey= ReportsUtil.TABLE_KEY;
		            	if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(admpTaskList.getRequestActionId())||ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(admpTaskList.getRequestActionId()))
		            	{
					    	if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(admpTaskList.getRequestActionId()) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(admpTaskList.getRequestActionId()))
						    		  
					    		tableKey="GROUP_ID";
					    	else
					    		tableKey="OBJECT_ID";
					    	
		            	}
		            	// For the send-notification action with a listed O365 report, the O365 key
		            	// overrides any key chosen above.
		            	if(admpTaskList.getRequestActionId().equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)){//For O365 Reports
		            		if(Arrays.asList(ReportsUtil.o365reports).contains(reportId)){
		            			tableKey = ReportsUtil.O365_TABLE_KEY;
		            	}
		            }
		            	inputParams.put("tableKey", tableKey);
			    	ArrayList columnList = admpTaskList.getColumnList();
			    	// Collects the multiple values for the columns under the chosen table key.
			    	WFAttributeHandler.getInstance().getMultipleValues(columnList,multipleValuesSids,tableKey,null);
			    	// Revoke actions take the M365 linked-attribute lookup; all other actions take
			    	// the general one.
			    	if(ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestAction)){
			    		WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList, multipleValuesSids, loginId);
			    	}else{
			    		WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList, multipleValuesSids, loginId);
			    	}
			    	// Both static methods are called by reflection on the same table, O365
			    	// customization first; a missing class or method throws and ends the run.
			    	Class objPropsClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil");
					Method getCustomizedO365Values = objPropsClassName.getMethod("getCustomizedO365Values",Hashtable.class,AdventNetResourceBundle.class);
					getCustomizedO365Values.invoke(null, multipleValuesSids,rb);
					Method getCustomizedMultipleValues = objPropsClassName.getMethod("getCustomizedMultipleValues",Hashtable.class);
					getCustomizedMultipleValues.invoke(null, multipleValuesSids);
	            	}
	            	Properties taskProperties = new Properties();
	            	// Uses the first entry of each list, so an empty list throws here.
	            	taskProperties.put("attributeList", attributelist.get(0));
	            	taskProperties.put("resultList", resultList.get(0));
	            	taskProperties.put("multipleValuesSids", multipleValuesSids);
	            	taskProperties.put("taskId", admpTaskList.getReqMonitorTaskId());
	            	// Properties rejects null values, so a task without requestType or
	            	// inputDetails throws a NullPointerException, which the catch below handles.
	            	taskProperties.put("requestType", inputParams.remove("requestType"));
	            	taskProperties.put("inputDetails", inputParams.remove("inputDetails"));
                    taskPropList.add(taskProperties);
                }
                // Tells the notification that more task sets follow this one.
                if(wfviRequest.getSuccessiveTaskSetList().size() > 0){
                	inputParams.put("successiveTaskExists", true);
                }
                NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId, macro, "Workflow", source, "ADSMWorkflowExecutedResult", taskPropList, inputParams);
				// Templates must be set before start() so the trigger thread can see them.
				trigger.setNotificationTemplates(associatedTemplates);
                trigger.start();
            }
            // Runs independently of the email flag; only the constructor with isSendNotification
            // turns off both.
            if (isPushNotificationNeeded) {
                new PushNotificationTrigger(loginId, (long) currentWFElementId, requestId, new JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returns true when the rule's criteria, combined in array order, hold for the request. A data
     * provider class is created by reflection for each criteria row, so it needs a public
     * no-argument constructor and must implement IComponent. Only the first value of each field is
     * tested, and a field with no values counts as false. A rule with no criteria rows gives an
     * empty status array, which matches every request. A missing field entry or any other failure
     * inside the try returns false, but failures from initRuleResultData propagate to the caller.
     */
    public Boolean isRuleSatisfied(WFAssignToRule ruledetails, Hashtable requestdetails, Hashtable fieldsDetails) throws Exception
    {
        ruledetails.initRuleResultData(0L, false,false);
        try{
            JSONObject  criteriaDetailsJson = ruledetails.getRuleCriteriaDetails();
            JSONArray critFieldsStatusArray = new JSONArray();
            JSONArray criteriaArray = (JSONArray)criteriaDetailsJson.get("fieldsDetails");
            for (int i = 0; i < criteriaArray.length(); i++) {  // To check all the fields
                JSONObject criteriaRow = (JSONObject) criteriaArray.get(i);
                Long fieldId = criteriaRow.getLong("fieldId");
                Integer matchCriteriaId = criteriaRow.getInt("matchCriteriaId");
                JSONArray fieldvalues = (JSONArray) criteriaRow.get("fieldValues");
                Properties prop = (Properties) fieldsDetails.get(fieldId);
                String className = (String) prop.get("dataProviderClass") ;
                String propertyName = (String) prop.get("propertyName");
                Class dataProviderClass = Class.forName(className);
                IComponent componentField = (IComponent) dataProviderClass.newInstance();
                boolean isSatisfied = false;
                if(fieldvalues.length() != 0){
                    isSatisfied = componentField.isConditionSatisfied((JSONObject)fieldvalues.get(0), matchCriteriaId, requestdetails , propertyName, rb);
                }
                JSONObject critFieldObj = new JSONObject();
                // processingOrder is copied along, but the combination below follows array order
                // only.
                critFieldObj.put("processingOrder" ,criteriaRow.get("processingOrder") );
                critFieldObj.put("processMatchCriteria" ,criteriaRow.get("processMatchCriteria") );
                critFieldObj.put("status", isSatisfied );
                critFieldsStatusArray.put(critFieldObj);
            }
            return isConditionsSatisfied(critFieldsStatusArray);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Combines the statuses from left to right, with no precedence. Each row after the first is
     * joined to the running result with OR when its processMatchCriteria is "or" (any case) and
     * with AND for any other value; the first row's criteria is ignored. For example, statuses
     * true, false (AND), true (OR) give true AND false = false, then false OR true = true. An
     * empty array returns true, and a missing status or criteria key is printed and returns false.
     */
    public boolean isConditionsSatisfied(JSONArray critFieldsStatusArray)
    {
        boolean returnValue = false;
        try
        {
            if (critFieldsStatusArray.length() > 0)
            {
                JSONObject firstFieldObj = critFieldsStatusArray.getJSONObject(0);
                boolean resultStatus = firstFieldObj.getBoolean("status");
                for (int i = 1; i < critFieldsStatusArray.length(); i++)
                {
                    JSONObject secondFieldObj = critFieldsStatusArray.getJSONObject(i);
                    boolean secondFieldStatus = secondFieldObj.getBoolean(("status"));
                    String secondFieldProcessCriteria = secondFieldObj.getString("processMatchCriteria");
                    if (secondFieldProcessCriteria.equalsIgnoreCase("or"))
                    {
                        if ((resultStatus == false) && (secondFieldStatus == false))
                        {
                            resultStatus = false;
                        }
                        else
                        {
                            resultStatus = true;
                        }
                    }
                    else
                    {
                        if ((resultStatus == true) && (secondFieldStatus == true))
                        {
                            resultStatus = true;
                        }
                        else
                        {
                            resultStatus = false;
                        }
                    }
                }
                returnValue = resultStatus;
            }
            else
            {
                returnValue = true;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return returnValue;
    }



}
