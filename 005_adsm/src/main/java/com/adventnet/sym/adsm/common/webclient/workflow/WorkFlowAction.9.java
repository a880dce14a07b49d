package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationSingleNotify;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts dispatch actions for workflow requests.
 */
public class WorkFlowAction extends DispatchAction {
	private static final Logger LOGGER = Logger.getLogger("WFLogger");

	public void resendRequest(HttpServletRequest request, HttpServletResponse response) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		long loginId = ClientUtil.getSessionLoginId(request);
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			String comment = requestParams.getString("Comments");
			String action = requestParams.getString("actionName");
			String message = "";
			
			if (action != null) {
				try {
					Integer wFStatusId = WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN;
					WFViewRequest wfviewRequest = new WFViewRequest(requestId, rb);
					Hashtable<?, ?> hash = WorkFlow.modifyRequestWorkflowWithCount(wfviewRequest, Long.valueOf(loginId), comment, wFStatusId, null, Boolean.TRUE.booleanValue());
					
					if (null != hash.get("isModified") && (boolean) hash.get("isModified")) {
						message = rb.getString("admp.workflow.viewrequest.statmsg.resend_success");
						WFRuleExecutor ruleExecutor = new WFRuleExecutor(wFStatusId, requestId, rb, Long.valueOf(loginId),
							(Long) hash.get("ruleId"));
						ruleExecutor.start();
						
						while (ruleExecutor.isAlive()) {
							Thread.sleep(100L);
						}
						
						if (wfviewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
							ACCUtil.updateDefaultCertifierForACCRequest(wfviewRequest, rb);
						}
					}
					else {
						message = rb.getString("admp.workflow.viewrequest.statmsg.exception_occurred");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				responseObj.put("message", message);
			}
			else {
				LOGGER.info("Action can not be null");
			}
			
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void closeRequest(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			Long requestId = requestParams.getLong("requestId");
			String comment = requestParams.getString("Comments");
			String action = requestParams.getString("actionName");
			String message = "";
			WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);
			
			if (action != null) {
				try {
					int wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_CLOSED;
					if (WorkFlow.modifyRequestWorkflow(wfviRequest, loginId, comment, Integer.valueOf(wFStatusId), Integer.valueOf(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED))) {
						message = rb.getString("admp.workflow.viewrequest.statmsg.close_success");
						AutomationUtil.updateAutoRequestEntries(wfviRequest.getRaisedRequestId(), message);
					}
					else {
						message = rb.getString("admp.workflow.viewrequest.statmsg.exception_occurred");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				responseObj.put("message", message);
			}
			else {
				LOGGER.info("Action can not be null");
			}
			
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void reviewRequest(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);
			Integer wFstatusId = wfviRequest.getWorkflowStatus();
			
			if (WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId, wFstatusId, 2L, loginId)) {
				Integer wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_REVIEWED;
				String comment = requestParams.getString("Comments");
				LOGGER.info(String.format("Review request for the requestId: %s by loginId: %s; comment: %s", requestId, loginId, comment));
				String action = requestParams.getString("actionName");
				
				if ("apply".equalsIgnoreCase(action) && WorkFlowClientUtil.isAllowToModifyWFStatus(wfviRequest, wFStatusId)) {
					String message = "";
					Hashtable hash = WorkFlow.modifyRequestWorkflowWithCount(wfviRequest, loginId, comment, wFStatusId, null);
					Boolean isWFStatusChanged;
					
					if (null != hash.get("isModified") && (boolean) hash.get("isModified")) {
						boolean isTemplateBasedActionAvailable = wfviRequest.isTemplateBasedWFActionAvailable();
						if (isTemplateBasedActionAvailable) {
							WFTask wfTask = wfviRequest.getTemplateBasedWFTask();
							if (wfTask != null) {
								HashMap resultMap = wfTask.getRequestUserCreationDetails();
								Long layoutId = (Long) resultMap.get("LAYOUT_ID");
								WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, wfTask.getReqMonitorTaskId(), loginId);
								auditActivities.setCurrentWFStatus(wFStatusId);
								AdmpInput admpInput = new AdmpInput("templateName", layoutId.toString(), false);
								auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
							}
						}
						message = rb.getString("admp.workflow.viewrequest.statmsg.reviewed_success");
					}
					else {
						message = rb.getString("admp.workflow.viewrequest.statmsg.reviewed_failure");
					}
					
					if (null != hash.get("isWFStatusChanged")) {
						isWFStatusChanged = (Boolean) hash.get("isWFStatusChanged");
						if (isWFStatusChanged) {
							WFRuleExecutor ruleExecutor = new WFRuleExecutor(wFStatusId, requestId, rb, loginId,
								(Long) hash.get("ruleId"));
							ruleExecutor.start();
							
							while (ruleExecutor.isAlive()) {
								Thread.sleep(100L);
							}
						}
						else {
							WFAssigningRuleUtil.removePreviousAssignee(requestId, loginId);
						}
					}
					responseObj.put("message", message);
				}
				else {
					responseObj.put("message", rb.getString("admp.workflow.viewrequest.statmsg.reviewed_failure"));
				}
			}
			else {
				LOGGER.info("LoginId: " + loginId + " not having permission to process the request");
				responseObj.put("message", "Technician not having a permission to process the request");
				responseObj.put("isAuthorized", false);
			}
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void commitRequest(HttpServletRequest request, HttpServletResponse response) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject responseObj = new JSONObject();
			
			if (CommonUtil.isDemo()) {
				responseObj.put("isAuthorized", false);
				responseObj.put("status", "error");
				responseObj.put("message", rb.getString("ads.common.error.demo_mode"));
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
				
			String message = "";
			Long requestId = requestParams.getLong("requestId");
			WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);			
			Integer wFstatusId = wfviRequest.getWorkflowStatus();
			
			if (WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId, wFstatusId, 4L, loginId)) {
				String comment = requestParams.getString("Comments");
				String additionalActionsSt = requestParams.getString("additionalActions");
				String WFExecutionValue = requestParams.get("wfExecutionValue").toString();
				ArrayList<Long> additionExecutionActions = new ArrayList<>();
				JSONArray jsonArray = null != additionalActionsSt && !additionalActionsSt.equalsIgnoreCase("") ? new JSONArray(additionalActionsSt) : new JSONArray();
				
				for (int i = 0; i < jsonArray.length(); i++) {
					String actionIdObj = String.valueOf((Object) jsonArray.get(i));
					Long actionId = Long.valueOf(actionIdObj);
					additionExecutionActions.add(actionId);
				}
				String action = requestParams.getString("actionName");
				boolean canCommit = true;
				
				if (WFExecutionValue.equalsIgnoreCase("Immediately")) {
					if ("apply".equalsIgnoreCase(action) && WorkFlowClientUtil.isAllowToRejectRequeset(requestId)) {
						try {
							if (WorkFlowUtil.anySSPApprovalTask(wfviRequest)) {
								JSONObject status = JumpToHandler.getProductStatus("CalvoDex ADSelfService Plus");
								if (status != null && !"00000000".equalsIgnoreCase(status.get("ERROR_CODE").toString())) {
									message = rb.getString("admp.workflow.viewrequest.statmsg.execute_failed_ssp_down");
									canCommit = false;
								}
							}
							
							if (canCommit) {
								Boolean isNotificationNeeded = true;
								Integer wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_COMMITED;
								wfviRequest.setAdditionalExecutionActions(additionExecutionActions);
								
								if (wfviRequest.getRequestMode().longValue() == 1L) {
									Long automationId = AutomationUtil.getAutomationIdFromRaisedId(wfviRequest.getRaisedRequestId());
									NotificationMacro notificationMacro = new AutomationNotificationMacro();
									Hashtable ids = new Hashtable<>();
									ids.put("automationId", automationId);
									ids.put("autoRaisedId", wfviRequest.getRaisedRequestId());
									ids.put("requestId", requestId);
									ids.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
									notificationMacro.init(ids);
									NotificationTemplateHandler.macroMap.put(requestId, notificationMacro);
									if (AutomationUtil.isNotifyEnabledAutomation(automationId)) {
										isNotificationNeeded = false;
									}
								}
								
								Long objectCreationID = wfviRequest.getADMPTaskForNotification();
								HashMap audit_info = new HashMap<>();
								message = wfviRequest.commitRequestedTask(Long.valueOf(loginId), comment, rb);
								boolean isResetPasswordAction = wfviRequest.getIsResetPasswordAction();
								if (isNotificationNeeded) {
									if (isResetPasswordAction) {
										audit_info = wfviRequest.getResetPasswordNotification();
									}
									else if (null != objectCreationID) {
										audit_info = FcLayoutViewHandler.getUserObjectDetails(objectCreationID);
									}
								}
								
								boolean isTemplateBasedActionAvailable = wfviRequest.isTemplateBasedWFActionAvailable();
								if (isTemplateBasedActionAvailable) {
									WFTask wfTask = wfviRequest.getTemplateBasedWFTask();
									if (wfTask != null) {
										HashMap resultMap = wfTask.getRequestUserCreationDetails();
										Long layoutId = (Long) resultMap.get("LAYOUT_ID");
										WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, wfTask.getReqMonitorTaskId(), loginId);
										auditActivities.setCurrentWFStatus(wFStatusId);
										AdmpInput admpInput = new AdmpInput("templateName", layoutId.toString(), false);
										auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
									}
								}
								
								LOGGER.info("Message: while committing " + message);
								if (isNotificationNeeded) {
									Integer statusId = wfviRequest.getWorkflowStatus();
									BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(wfviRequest.getWfRuleId());
									int currentWorkFlow = businessWorkflowRule.getNextElement(statusId, wfviRequest.getwFProcessedCount());
									WFAssignToRule ruledetails = new WFAssignToRule(wfviRequest.getWfRuleId(), rb);
									ruledetails.initRuleResultData(true);
									Long notificationTemplateIds[] = ruledetails.getNotificationTemplateIdList((long) currentWorkFlow);
									ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
									if (null != notificationTemplateIds) {
										for (Long notificationTemplateId : notificationTemplateIds) {
											JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
											NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
											associatedTemplates.add(notificationTemplate);
										}
									}
									
									NotificationMacro macro = new WFNotificationMacro();
									Hashtable macroDetailsMap = new Hashtable<>();
									macroDetailsMap.put("requestId", requestId);
									macroDetailsMap.put("auditDO", AutomationSingleNotify.getDataObjectForMacro(requestId));
									macroDetailsMap.put("triggerId", (long) currentWorkFlow);
									macroDetailsMap.put("domainName", wfviRequest.getDomainName());
									macroDetailsMap.put("isWorkFlow", true);
									macroDetailsMap.put("adsmWorkFlowStatusID", (long) WorkFlowUtil.WORKFLOW_STATUS_COMMITED);
									macroDetailsMap.put("audit_info", audit_info);
									String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
									filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
									filePath += File.separator + "Notification";
									String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);
									macroDetailsMap.put("storageDir", storageDir);
									macro.init(macroDetailsMap);
									NotificationTrigger trigger = new NotificationTrigger(wfviRequest.getDomainName(), rb, Long.valueOf(loginId), macro, "Workflow", wfviRequest.getSource());
									trigger.setNotificationTemplates(associatedTemplates);
									trigger.start();
								}
								new PushNotificationTrigger(loginId, wFStatusId.longValue(), requestId, 
										new JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
							}
						}					
						catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
				else {
					if (additionalActionsSt == null) {
						additionalActionsSt = "";
					}
					String exeTime = WorkFlowUtil.createWFRequestScheduleTask(requestId, WFExecutionValue, loginId, comment, WorkFlowUtil.WORKFLOW_PRE_STAUS_EXECUTOR, additionalActionsSt);
					LOGGER.info("Execution time: " + exeTime);
					if (WorkFlow.modifyRequestWorkflow(wfviRequest, Long.valueOf(loginId), comment, Integer.valueOf(WorkFlowUtil.WORKFLOW_STATUS_SCHEDULED), Integer.valueOf(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN))) {
						message = rb.getString("admp.workflow.viewrequest.statmsg.scheduled_success");
						LOGGER.info("Successfully updated the WFRequestExecution audit entries for Executor");
					}
				}
			}
			else {
				LOGGER.info("LoginId: " + loginId + " not having permission to process the request");
				responseObj.put("isAuthorized", false);
			}
			responseObj.put("message", message);
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
