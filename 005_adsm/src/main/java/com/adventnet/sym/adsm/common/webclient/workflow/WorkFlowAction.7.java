package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts dispatch action for workflow request pages; modifyTask is selected by the dispatch
 * parameter and answers with JSON written directly to the response.
 */
public class WorkFlowAction extends DispatchAction
{
    private static final Logger LOGGER = Logger.getLogger("WFLogger");

    /*
     * Handles web requests for changing a task within a workflow request,
     * such as deleting a task or running it manually, and reports the
     * outcome back as JSON.
     */
    public void modifyTask(HttpServletRequest request, HttpServletResponse response)
    {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
            JSONObject responseObj = new JSONObject();
            // The "params" request parameter must hold a JSON object with requestId, taskDetailsId
            // and operation; a missing or non-numeric field throws and ends in the catch below
            // with no response body written.
            JSONObject params = new JSONObject(request.getParameter("params"));
            Long requestId = params.getLong("requestId"); 
            Long taskDetailsId = params.getLong("taskDetailsId"); 
            String operation = params.getString("operation"); 
            Long loginId = ClientUtil.getSessionLoginId(request);
            WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
            // Authorization is checked against the view of this request before any task is
            // touched, so an unauthorized caller only ever receives isAuthorized false.
            Hashtable<String, Boolean> isAuthourized =  WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
            // Unboxing assumes the returned table always contains isAllowToEdit; a missing key
            // would throw a NullPointerException here.
            if(!isAuthourized.get("isAllowToEdit"))
            {
                responseObj.put("isAuthorized", false);
                 response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            // Task details are loaded only after authorization passes; getWFTask below depends on
            // them being present.
            wfViewRequest.updateWFTaskDetails();
            WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
            // Comments stay empty for both operations, so delete and run are recorded without
            // user-entered text.
            String comments = "";
            Properties prop = new Properties();
            String statusMessage = "";
            // Status stays Success unless a delete fails; a failed run changes only statusMessage,
            // not status.
            String status = "Success";
            // Any operation other than delete or run falls through and returns Success with an
            // empty statusMessage.
            if(operation.equals("delete"))
            {
                LOGGER.info(String.format("Delete WFTask request: Requested by loginId: %s; requested Task: %s; taskDetailsId: %s",loginId,wfTask.getRequestActionId(), taskDetailsId));
                boolean isDeleted = wfViewRequest.deleteWFTask(loginId,taskDetailsId, comments, rb);
                if(isDeleted)
                {
                    String fullName = rb.getString(WorkFlowUtil.getFullName(loginId));
                    String time = DateTimeUtil.formatDate(System.currentTimeMillis(), loginId);
                    statusMessage= rb.getString("admp.workflow.view_request.delete_task_success");
                    String deletedTaskName = rb.getString(AutomationUtil.getActionName(wfTask.getRequestActionId()));

                    String auditText = MessageFormat.format(rb.getString("admp.workflow.view_request.workflow_status.deleted_by"), fullName,deletedTaskName, time);
                    // prop collects auditText and count but is never added to responseObj, so the
                    // client receives only status and statusMessage.
                    prop.put("auditText", auditText);
                    
                    LOGGER.info("Successfully deleted the requested task");
                }
                else
                {
                    status = "Error"; 
                    statusMessage= rb.getString("admp.workflow.view_request.delete_task_error");
                    LOGGER.info("Exception\\Error occurred when deleting the task");
                }
            }
            else if(operation.equals("run"))
            {
                LOGGER.info(String.format("Before time-based task execution, manual execute request received for the taskDetailsId: %s by loginId: %s",taskDetailsId,loginId));
                statusMessage= rb.getString("admp.workflow.view_request.stat_msg.follow_up_task_execution_success");
                Long automationId = wfViewRequest.getAutomationId();
                // The notification macro is registered before the task executes, keyed by
                // requestId, so notifications raised during execution can resolve automation,
                // raised request and request ids.
                if(automationId!=null)
                {
                    NotificationMacro notificationMacro = new AutomationNotificationMacro();
                    Hashtable ids = new Hashtable();
                    ids.put("automationId",automationId);
                    ids.put("autoRaisedId",wfViewRequest.getRaisedRequestId());
                    ids.put("requestId",requestId);
        
                    ids.put("errorMessage",rb.getString("admp.automation.notification.success_message"));   
                    notificationMacro.init(ids);
                    NotificationTemplateHandler.macroMap.put(requestId, notificationMacro);
                }
                String message = wfViewRequest.executedWFTask(loginId, taskDetailsId, comments, rb);
                // The result count is read from the task object fetched before execution; it
                // reflects whatever that object holds after executedWFTask returns.
                String count = wfTask.getReqActionResultCount().toString();
                prop.put("count", count);
                // Only a message equal to "error", ignoring case, marks the run as failed; any
                // other text keeps the success message.
                if(message.equalsIgnoreCase("error"))
                {
                    statusMessage= rb.getString("admp.workflow.view_request.stat_msg.follow_up_task_execution_failure");
                }
                LOGGER.info(String.format("Status message of the follow-up task, taskDetailsId: %s is %s",taskDetailsId,statusMessage));
            }

           
            responseObj.put("status",status);
            responseObj.put("statusMessage",statusMessage);
            ClientUtil.writeJSONResponse(response,responseObj);
            
         } 
        catch (Exception ex) 
        {  
            // Failures are only printed, so the client gets an empty response rather than a JSON
            // error.
            ex.printStackTrace();
        }
    }

}
