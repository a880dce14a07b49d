/*
 * Runs a scheduled workflow request when the task engine fires its schedule, finishing the step
 * that was deferred: the executor's commit or the approver's approval followed by a commit.
 * executeTask reads the stored schedule row and the list of extra action ids, loads the request,
 * and checks whether the request is still open and whether a dependent product reports an error.
 * It then commits, updates template-based audit status, sends notifications and starts a push
 * notification. triggerWFRequestCommitNotification builds the rule's templates and a workflow
 * macro and starts the notification trigger, and both branches of executeTask call it.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.PostNotificationHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * To execute request at the scheduled time
 *
 */
public class WFRequestExecutionSchedule implements  Task
{
	/**
	 * Static logger looked up by name, so every instance, and any class asking for the same name,
	 * writes to one java.util.logging logger.
	 */
	private static Logger wfLogger = Logger.getLogger("WFLogger");
	/**
	 * Entry point called by the task engine with the fired schedule's context; the schedule id is
	 * the only key used to find the request. The work runs in one try block that catches only
	 * RuntimeException, logs it and rethrows it as TaskExecutionException, so the engine sees a
	 * failure. A request that is no longer open, or one blocked by the product check, is logged as
	 * skipped and still reaches the final success log.
	 */
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException{
	
			wfLogger.log(Level.INFO, "Workflow Request Scheduled Task Started............");
			wfLogger.log(Level.INFO,"TASK getScheduleID : "+taskContext.getScheduleID()+", for the Task ID :  "+taskContext.getTaskID());
			// The schedule id is the lookup key for the request-to-schedule mapping read below.
			Long ScheduleId  = taskContext.getScheduleID();
			// Defaults used when no mapping row is found: ids stay 0, the comment stays empty, and
			// additional actions become an empty list.
			Long requestId    = 0L;
			Long loginId    = 0L;
            String comment     = "";
            String message     = "";
			Long preWFStatusId = 0L;
			// Cleared only by the product status check below; once false, neither branch commits
			// or approves.
			boolean canCommit = true;
			Integer requestStatus = 0;
            String additionalActionsSt = "";
			try
			{
				// The returned table is read only when it has at least one entry, so a missing row
				// leaves every default above in place.
				Hashtable requestDetails = WorkFlowUtil.getWFReqestScheduleMapping("SCHEDULE_ID",ScheduleId);
				if(requestDetails.size() > 0)
				{
					requestId = (Long) requestDetails.get("REQUEST_ID");
					loginId = (Long) requestDetails.get("LOGIN_ID");
	                comment = (String) requestDetails.get("COMMENT");
					preWFStatusId = (Long) requestDetails.get("PREV_WORKFLOW_STATUS");
                    additionalActionsSt = (String) requestDetails.get("ADDITIONAL_ACTIONS");
				}
                // Ids of extra actions to run on commit; they reach the request only in the
                // executor branch, through setAdditionalExecutionActions.
                ArrayList<Long> additionExecutionActions = new ArrayList<Long>();
                try {
                    // A null or empty stored string gives an empty array, so the loop below adds
                    // nothing.
                    JSONArray jsonArray = (additionalActionsSt != null && !additionalActionsSt.equals(""))
                            ? new JSONArray(additionalActionsSt)
                            : new JSONArray();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        Object actionIdObj = jsonArray.get(i);
                        // Each entry is turned into text and parsed, so both numbers and numeric
                        // strings are accepted, e.g. [12,"15"] gives [12, 15]. A non-numeric entry
                        // throws, and the catch below keeps only the ids added before it:
                        // [3,"x",5] gives [3].
                        Long actionId = Long.valueOf(String.valueOf(actionIdObj));
                        additionExecutionActions.add(actionId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }			

                AdventNetResourceBundle rb = null;
                // The resource bundle is chosen for the stored login, so every message and
                // notification text below uses that user's bundle.
                rb = ResourceBundleMgr.getInstance().getBundle(loginId);
                WFViewRequest wfviRequest = new WFViewRequest(requestId,rb);
                // The product status is queried only when the request contains an SSP approval
                // task; other requests skip this check.
                if(WorkFlowUtil.anySSPApprovalTask(wfviRequest)){
                    try{
                        JSONObject status = JumpToHandler.getProductStatus("CalvoDex ADSelfService Plus");
                        // Any returned ERROR_CODE other than the fixed code compared here sets the
                        // failure message and clears canCommit. A null status, or an exception
                        // while querying or reading it, leaves canCommit true.
                        if(status!=null&&!"00000000".equalsIgnoreCase(status.get("ERROR_CODE").toString())){
                            message = rb.getString("admp.workflow.viewrequest.statmsg.execute_failed_ssp_down");
                            canCommit = false;
                         }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // The request status is read once here and gates both branches; a request that is
                // not open is skipped rather than committed again.
                requestStatus = wfviRequest.getRequestStatus();  
                // The stored previous workflow status picks the deferred step. Any value matching
                // neither the executor nor the approver constant does nothing and still reaches
                // the success log.
                if(preWFStatusId.equals(WorkFlowUtil.WORKFLOW_PRE_STAUS_EXECUTOR))
				{
                    if(canCommit && requestStatus == WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN){    
                        // Set to false below when the automation has its own notify type enabled,
                        // which replaces the workflow commit notification with the user-management
                        // password update further down.
                        Boolean isNotificationNeeded = true;
                        Integer wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_COMMITED;  
                        wfviRequest.setAdditionalExecutionActions(additionExecutionActions);
                        // Request mode 1 marks a request raised by an automation. For these, an
                        // automation macro is built and stored under requestId in the static
                        // macroMap before commitRequestedTask runs.
                        if(wfviRequest.getRequestMode() == 1)
                        {
                            Long automationId = AutomationUtil.getAutomationIdFromRaisedId(wfviRequest.getRaisedRequestId());
                            NotificationMacro notificationMacro = new AutomationNotificationMacro();
                            Hashtable ids = new Hashtable();
                            ids.put("automationId",automationId);
                            ids.put("autoRaisedId",wfviRequest.getRaisedRequestId());
                            ids.put("requestId",requestId);
                            ids.put("errorMessage",rb.getString("admp.automation.notification.success_message"));
                            notificationMacro.init(ids);
                            NotificationTemplateHandler.macroMap.put(requestId,notificationMacro);
                            // if default notify type is enabled for automation.
                            if(AutomationUtil.isNotifyEnabledAutomation(automationId))
                            {
                                isNotificationNeeded = false;
                            }
    
                        }
                        // The commit's return value is used directly as the status message, unlike
                        // the approver branch, which treats it as a resource key.
                        message = wfviRequest.commitRequestedTask(loginId,comment,rb);
        
                        boolean isTemplateBasedActionAvailable = wfviRequest.isTemplateBasedWFActionAvailable();
                        // Only when the request has a template-based action and a template task
                        // exists is the request-monitor task moved to the board status for the
                        // committed state. The layout id is passed as the template name, so a
                        // missing LAYOUT_ID throws and fails the task.
                        if(isTemplateBasedActionAvailable){
                            WFTask wfTask = wfviRequest.getTemplateBasedWFTask();
                            if(wfTask != null){
                                HashMap resultMap = wfTask.getRequestUserCreationDetails();
                                Long layoutId = (Long)resultMap.get("LAYOUT_ID");                    
                                WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,wfTask.getReqMonitorTaskId(),loginId);
                                auditActivities.setCurrentWFStatus(wFStatusId);
                                AdmpInput admpInput = new AdmpInput("templateName",layoutId.toString(),false);
                                auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
                            }
                        }
                        
                        wfLogger.log(Level.INFO, "Message : while committing "+message);
                        Long objectCreationID = null;
                        HashMap audit_info = new HashMap();
                        // Reset-password requests take their notification data from the request
                        // itself, and other requests from the details of the created user object.
                        // When no object id is returned, audit_info stays an empty map.
                        boolean isResetPasswordAction = wfviRequest.getIsResetPasswordAction();
                        if(isResetPasswordAction){
                            audit_info = wfviRequest.getResetPasswordNotification();
                        }else{
                            objectCreationID = wfviRequest.getADMPTaskForNotification();
                            if(objectCreationID != null)
                            {
                                audit_info = FcLayoutViewHandler.getUserObjectDetails(objectCreationID);
                            }
                        }
        
                        if(isNotificationNeeded){
                            // Sends the workflow notification with the committed status as its
                            // trigger, using the templates tied to the request's rule.
                            triggerWFRequestCommitNotification(wfviRequest,requestId,loginId,WorkFlowUtil.WORKFLOW_STATUS_COMMITED,rb,audit_info);
                        }
        
                        if(isResetPasswordAction){
                            // Runs after the notification is triggered.
                            wfviRequest.deletePasswordFromDBForResetPasswordAction();
                        }
                        // Runs only for automation requests with their own notify type and a
                        // created object; it updates the password in the user-management action
                        // for that object's index ids, passing null.
                        if(objectCreationID != null && !isNotificationNeeded)
                        {
                            ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(objectCreationID);
                            FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexIds,null);
                        }
                        try{
                            // The push notification payload carries the request id and an NA flag
                            // of 1. Any exception while building or starting it is printed and
                            // does not fail the task.
                            new PushNotificationTrigger(loginId, wFStatusId.longValue(), requestId, new 
                                    JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    } 
                    else 
                    {
                        wfLogger.log(Level.INFO, "Scheduled request has been closed already, So the scheduler action skipped for the RequestId :: "+requestId);
                    }
				}
				else if(preWFStatusId.equals(WorkFlowUtil.WORKFLOW_PRE_STAUS_APPROVER))
                {
                    // Same open-request and product-check gate as the executor branch.
                    if(canCommit && requestStatus == WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN){
                        Integer wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_APPROVED;                
                        // Records the approval with the approved status before the commit below.
                        // The returned table is read for isWFStatusChanged, which stays false when
                        // that key is absent.
                        Hashtable hash = WorkFlow.modifyRequestWorkflowWithCount(wfviRequest,loginId,comment,wFStatusId,null);
        
                        System.out.println("Hash "+hash);
        
                        boolean isTemplateBasedActionAvailable = wfviRequest.isTemplateBasedWFActionAvailable();
                        if(isTemplateBasedActionAvailable){
                            WFTask wfTask = wfviRequest.getTemplateBasedWFTask();
                            if(wfTask != null){
                                HashMap resultMap = wfTask.getRequestUserCreationDetails();
                                Long layoutId = (Long)resultMap.get("LAYOUT_ID");                    
                                WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,wfTask.getReqMonitorTaskId(),loginId);
                                auditActivities.setCurrentWFStatus(wFStatusId);
                                AdmpInput admpInput = new AdmpInput("templateName",layoutId.toString(),false);
                                auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
                            }
                        }
        
                        // Starts the message with the approval text; the commit result is appended
                        // below.
                        message = rb.getString("admp.workflow.viewrequest.statmsg.approved_success");                
                        wfviRequest.getwFProcessedCount();
                        boolean isWFStatusChanged = false;
                        Boolean isNotificationNeeded = true;
                        if(hash.get("isWFStatusChanged") != null){
                            isWFStatusChanged = (Boolean)hash.get("isWFStatusChanged");
                        }
                        
                        if(wfviRequest.getRequestMode() == 1)
                        {
                            Long automationId = AutomationUtil.getAutomationIdFromRaisedId(wfviRequest.getRaisedRequestId());
                            NotificationMacro notificationMacro = new AutomationNotificationMacro();
                            Hashtable ids = new Hashtable();
                            ids.put("automationId",automationId);
                            ids.put("autoRaisedId",wfviRequest.getRaisedRequestId());
                            ids.put("requestId",requestId);
                            ids.put("errorMessage",rb.getString("admp.automation.notification.success_message"));
                            notificationMacro.init(ids);
                            NotificationTemplateHandler.macroMap.put(requestId,notificationMacro);
        
                            // if default notify type is enabled for automation.
                            if(AutomationUtil.isNotifyEnabledAutomation(automationId))
                            {
                                isNotificationNeeded = false;
                            }
        
                        }
        
                        // The commit result is looked up as a resource key, so the final message
                        // has the form "approval text & commit text".
                        String statusMessage = wfviRequest.commitRequestedTask(loginId,comment,rb);
                            message=message+" & "+rb.getString(statusMessage);            
                        wfLogger.log(Level.INFO, "Appover Scheduled WFRequest has been executed scuccessfully. message :: "+message);
        
                        Long objectCreationID = null;
                        HashMap audit_info = new HashMap();
                        boolean isResetPasswordAction = wfviRequest.getIsResetPasswordAction();
                        if(isResetPasswordAction){
                            audit_info = wfviRequest.getResetPasswordNotification();
                        }else{
                            objectCreationID = wfviRequest.getADMPTaskForNotification();
                            if(objectCreationID != null)
                            {
                                audit_info = FcLayoutViewHandler.getUserObjectDetails(objectCreationID);
                            }
                        }
        
                        if(isNotificationNeeded){
                            // Same steps as in the executor branch, but the notification uses the
                            // approved status as its trigger id.
                            triggerWFRequestCommitNotification(wfviRequest,requestId,loginId,WorkFlowUtil.WORKFLOW_STATUS_APPROVED,rb,audit_info);
                        }
        
                        if(isResetPasswordAction){
                            wfviRequest.deletePasswordFromDBForResetPasswordAction();
                        }
                        if(objectCreationID != null && !isNotificationNeeded)
                        {
                            ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(objectCreationID);
                            FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexIds,null);
                        }
                        try{
                            new PushNotificationTrigger(loginId, wFStatusId.longValue(), requestId, new 
                                    JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    } 
                    else 
                    {
                        wfLogger.log(Level.INFO, "Scheduled request has been closed already, So the scheduler action skipped for the RequestId :: "+requestId);
                    }
                }
            }
            catch(RuntimeException e)
            {
                e.printStackTrace();
                wfLogger.log(Level.SEVERE, "Scheduled request execution failed for the RequestId :: "+requestId, e);
                throw new TaskExecutionException("Scheduled request execution failed for the RequestId :: "+requestId+" : "+e.getMessage());
            }
       wfLogger.log(Level.INFO, "Scheduled request has been executed scuccessfully for the RequestId :: "+requestId);
       return;
      }

        /**
         * Builds and starts the notification for a committed or approved request. The rule's
         * template ids for currentWorkFlow are loaded into NotificationTemplate objects; a null id
         * list gives an empty template list. The macro gets the audit data object, the request id,
         * currentWorkFlow as triggerId, the committed status as adsmWorkFlowStatusID for either
         * caller, the domain, and audit_info when it is not null. After templates,
         * post-notification handling for this request, and the post-action flag are set, start()
         * is called.
         */
        public void triggerWFRequestCommitNotification(WFViewRequest wfviRequest,Long requestId,Long loginId,int currentWorkFlow,AdventNetResourceBundle rb,HashMap audit_info){
            WFAssignToRule ruledetails = new WFAssignToRule(wfviRequest.getWfRuleId(),rb);
            // Loads the rule's result data before template ids are read from it.
            ruledetails.initRuleResultData(true);
            Long[] notificationTemplateIds =  ruledetails.getNotificationTemplateIdList((long)currentWorkFlow);
            ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
            if(notificationTemplateIds != null)
            {
                for (Long notificationTemplateId : notificationTemplateIds){
                    JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId,rb);
                    NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId,jsonObject);
                    associatedTemplates.add(notificationTemplate); 
                }
            }
            NotificationMacro macro = new WFNotificationMacro();
            Hashtable macroDetailsMap = new Hashtable();
            macroDetailsMap.put("auditDO",AutomationSingleNotify.getDataObjectForMacro(requestId));
            macroDetailsMap.put("requestId",requestId);
            macroDetailsMap.put("triggerId",(long)currentWorkFlow);
            macroDetailsMap.put("adsmWorkFlowStatusID",(long)WorkFlowUtil.WORKFLOW_STATUS_COMMITED);
            macroDetailsMap.put("isWorkFlow",true);
            macroDetailsMap.put("domainName",wfviRequest.getDomainName());
            if(audit_info != null)
            {
                macroDetailsMap.put("audit_info",audit_info);
            }
    		// Builds the storage folder from the server.home property. On a Windows layout like
    		// C:\app\bin\.. the first "\bin\" plus the next two characters become "\audit-data",
    		// giving C:\app\audit-data\Notification. A path without that pattern is kept as it is,
    		// and only the separator and Notification are added.
    		String filePath = (new File(System.getProperty("server.home"))).getAbsolutePath();
    		filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
    		filePath += (File.separator + "Notification");
    		// The folder is created or resolved per login, e.g. login 7 gives a Technician_7
    		// subfolder, and its path is passed to the macro.
    		String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_"+loginId,filePath);
            macroDetailsMap.put("storageDir",storageDir);
            macro.init(macroDetailsMap);
            NotificationTrigger trigger = new NotificationTrigger(wfviRequest.getDomainName(),rb,loginId,macro,"Workflow",wfviRequest.getSource());
            trigger.setNotificationTemplates(associatedTemplates);
            PostNotificationHandler postNotificationHandler = new PostNotificationHandler(wfviRequest,true);
            trigger.setPostNotificationObj(postNotificationHandler);
            trigger.isPostNotificationActions(true);
            trigger.start();
        }

			/**
			 * Empty body: a stop request changes nothing, and a run of executeTask already in
			 * progress continues.
			 */
			public void stopTask() throws TaskExecutionException 
			{

			}
}
