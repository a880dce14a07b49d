/*
 * Runs one scheduled workflow job as a task-engine task. executeTask loads the ScheduledRequest
 * for the schedule ID. For the create-user action it delegates to AddUserRequestHandler; otherwise
 * it runs the scheduled report and opens a manual-mode workflow request for the returned IDs. A
 * created request is handed to the rule executor in created status and mapped to the schedule.
 * Failures are logged and rethrown as TaskExecutionException.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.AddUserRequestHandler;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkFlowTask  implements Task
{

/**
 * Static, so every task instance logs through the one logger named WFLogger.
 */
protected static Logger workflowLogger = Logger.getLogger("WFLogger");

@Override
public void executeTask(TaskContext taskContext) throws TaskExecutionException
{
	Row audit_row = taskContext.getAuditRow();
	// The audit ID is read only for the log line below.
	Long auditId = (Long)audit_row.get("AUDIT_ID");
	workflowLogger.log(Level.INFO,"Executing the WorkFlow Task... RoboId : "+taskContext.getScheduleID()+
															  ",Task ID : "+taskContext.getTaskID() +
															  ", TaskInstanceID : "+taskContext.getID() +
																  ", and Audit ID : "+auditId );

	// The schedule ID keys both the ScheduledRequest lookup and the schedule-to-request map entry
	// at the end.
	Long roboId = taskContext.getScheduleID();
	Long requestId = null;
	try
	{
		 ScheduledRequest robo = new ScheduledRequest(roboId, true);
		 Long requestAction = robo.getRequestAction();
		 if (!requestAction.equals(WorkFlowUtil.CREATE_USER_ACTION_ID)){
				 String domainName = DomainUtil.getDomainName(robo.getDomainName());
					if (domainName == null || domainName.equalsIgnoreCase("")) {
						domainName = DomainUtil.getDefaultDomain();
					}
					// Runs this schedule's report; only a non-null, non-empty result leads to a
					// request.
					ArrayList selectedSIDsList = ReportHandler.runScheduledMgmtReports(robo,true);
					
					if(selectedSIDsList != null && !selectedSIDsList.isEmpty()){
						WorkFlowRequest wfRequest =  new WorkFlowRequest();
						wfRequest.setRequestInputActions(robo.getActionDetailsList());
						wfRequest.setSelectedGuidList(selectedSIDsList);
						wfRequest.setRequestMode(AutomationConstants.REQUEST_MANUAL_MODE);
						System.out.println("WorkflowClientUtil actionInputDetailsList :: "+robo.getActionDetailsList());
						requestId = wfRequest.createRequest(roboId,null,robo.getSubject(),robo.getDescription(),robo.getCategory(),robo.getSubCategory());
							System.out.println("WorkflowClientUtil requestId ::: "+requestId);
					    // On success the audit status message is the request ID; the empty case
					    // below stores a resource key instead.
					    taskContext.setAuditStatusMessage(requestId.toString());
					}else{
						
						taskContext.setAuditStatusMessage("admp.workflow.robo_requester.history.empty_result_request_not_created");
					}
			  }else{
				  
				  // Create-user schedules skip the report, and the handler receives the task
				  // context as well as the schedule.
				  requestId = AddUserRequestHandler.createAddUserRequest(robo, taskContext);
			  }
		  // Null when the report came back empty or the create-user handler returned null; then no
		  // rules run and no mapping is stored.
		  if(requestId != null){
		   AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		   // Applies assigning rules to the new request in created status, attributed to the
		   // schedule's creator.
		   WFRuleExecutor executeRule = new WFRuleExecutor(Integer.valueOf(WorkFlowUtil.WORKFLOW_STATUS_CREATED),requestId, rb, robo.getCreatedBy());
		   executeRule.start();
		   ScheduledMgmtUtil.addSchedulerRequestMap(roboId,requestId);
		   workflowLogger.log(Level.INFO,"Created the Request,Request ID:"+requestId);
		  }
	}catch(Exception e){      
		e.printStackTrace();
		workflowLogger.log(Level.SEVERE,"Exception in the WorkFlow task, RoboId : "+roboId, e);
		// The cause's toString is appended to the message, but the exception itself is not
		// chained.
		throw new TaskExecutionException("WorkFlow task failed for RoboId : "+roboId+" : "+e);
     }
	workflowLogger.log(Level.INFO,"Finished the WorkFlow task............");
  }

   /**
    * Empty, because executeTask keeps no state that a stop could cancel.
    */
   public void stopTask() throws TaskExecutionException
   {
   }
}
