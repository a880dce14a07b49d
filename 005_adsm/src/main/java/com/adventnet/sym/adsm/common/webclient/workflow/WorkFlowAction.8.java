package com.adventnet.sym.adsm.common.webclient.workflow;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowAction extends DispatchAction {

    private static final Logger LOGGER = Logger.getLogger("WFLogger");

    /**
     * Approves, schedules, rejects or cancels a workflow request and sends the related notifications.
     * @param request the <code>HttpServletRequest</code> request.
     * @param response the <code>HttpServletResponse</code> response.
     */
    public void approveRequest(HttpServletRequest request, HttpServletResponse response) {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        long loginId = ClientUtil.getSessionLoginId(request);
        try {
            JSONObject responseObj = new JSONObject();
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            String action = requestParams.getString("actionName");
            Long requestId = requestParams.getLong("requestId");

            WFViewRequest wfviRequest = new WFViewRequest(requestId, rb);
            Integer wFstatusId = wfviRequest.getWorkflowStatus();

            if (action.equalsIgnoreCase("apply") && !WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,wFstatusId, 3L, loginId)) {
                LOGGER.info("LoginId: " + loginId + " not having permission to process the request");
                responseObj.put("message", "Technician not having a permission to process the request");
                responseObj.put("isAuthorized", false);
            } else {
                String comment = requestParams.getString("Comments");
                JSONArray additionalActions = requestParams.optJSONArray("additionalActions");
                String wfExecutionValue = requestParams.optString("wfExecutionValue", "Immediately");

                if (additionalActions == null) {
                    additionalActions = new JSONArray();
                }

                LOGGER.info(String.format("Approve request for the requestId: %s by loginId: %s; wfExecutionValue: %s; comment: %s", requestId, loginId, wfExecutionValue, comment));
                String message = "";
                try {
                    if (action.equalsIgnoreCase("apply")) {
                        if (wfExecutionValue.equalsIgnoreCase("Immediately")) {
                            //Approve request
                            int wFStatusId = wfviRequest.getWorkflowStatus();
                            if (!WorkFlowClientUtil.isAllowToModifyWFStatus(wfviRequest, WorkFlowUtil.WORKFLOW_STATUS_APPROVED) && wFStatusId != WorkFlowUtil.WORKFLOW_STATUS_SCHEDULED) {
                                LOGGER.info("Approval request skipped");
                                message = rb.getString("admp.workflow.viewrequest.statmsg.exception_occurred");
                            } else {
                                wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_APPROVED;

                                Hashtable hash = WorkFlow.modifyRequestWorkflowWithCount(wfviRequest, loginId, comment, wFStatusId, null);
                                if (hash.get("isModified") != null && (Boolean) hash.get("isModified")) {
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

                                    message = rb.getString("admp.workflow.viewrequest.statmsg.approved_success");
                                    Long wfProcessedCount = wfviRequest.getwFProcessedCount();
                                    boolean isWFStatusChanged = false;
                                    Boolean isNotificationNeeded = true;
                                    HashMap audit_info = new HashMap();
                                    if (hash.get("isWFStatusChanged") != null) {
                                        isWFStatusChanged = (Boolean) hash.get("isWFStatusChanged");
                                    }
                                    if (isWFStatusChanged && BusinessWorkflowRule.getBusinessWorkflowRule(wfviRequest.getWfRuleId()).getNextElement(WorkFlowUtil.WORKFLOW_STATUS_APPROVED, wfProcessedCount).intValue() == 0) {
                                        boolean canCommit = true;
                                        if (WorkFlowUtil.anySSPApprovalTask(wfviRequest)) {
                                            JSONObject status = JumpToHandler.getProductStatus("CalvoDex ADSelfService Plus");
                                            if (status != null && !(status.get("ERROR_CODE").toString()).equalsIgnoreCase("00000000")) {
                                                message = "admp.workflow.viewrequest.statmsg.execute_failed_ssp_down";
                                                // Skip the commit when the request has an SSP approval task and SSP is down.
                                                canCommit = false;
                                            }
                                        }
                                        if (CommonUtil.isDemo()) {
                                            message = "ads.common.error.demo_mode";
                                            canCommit = false;
                                        }
                                        if (canCommit) {
                                            ArrayList<Long> additionExecutionActions = new ArrayList<>();
                                            for (int i = 0; i < additionalActions.length(); i++) {
                                                String actionIdObj = String.valueOf(additionalActions.get(i));
                                                Long actionId = Long.valueOf(actionIdObj);
                                                additionExecutionActions.add(actionId);
                                            }
                                            Long objectCreationID = wfviRequest.getADMPTaskForNotification();
                                            boolean isResetPasswordAction = wfviRequest.getIsResetPasswordAction();
                                            wfviRequest.setAdditionalExecutionActions(additionExecutionActions);
                                            if (isResetPasswordAction) {
                                                audit_info = wfviRequest.getResetPasswordNotification();
                                            } else if (objectCreationID != null) {
                                                audit_info = FcLayoutViewHandler.getUserObjectDetails(objectCreationID);
                                            }
                                            if (wfviRequest.getRequestMode() == 1) {
                                                Long automationId = AutomationUtil.getAutomationIdFromRaisedId(wfviRequest.getRaisedRequestId());
                                                NotificationMacro notificationMacro = new AutomationNotificationMacro();
                                                Hashtable ids = new Hashtable();
                                                ids.put("automationId", automationId);
                                                ids.put("autoRaisedId", wfviRequest.getRaisedRequestId());
                                                ids.put("requestId", requestId);
                                                ids.put("audit_info", audit_info);
                                                ids.put("domainName", wfviRequest.getDomainName());
                                                ids.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
                                                notificationMacro.init(ids);
                                                Map macroMap = NotificationTemplateHandler.macroMap;
                                                macroMap.put(requestId, notificationMacro);
                                                if (AutomationUtil.isNotifyEnabledAutomation(automationId)) {
                                                    isNotificationNeeded = false;
                                                }
                                            }
                                            String statusMessage = wfviRequest.commitRequestedTask(loginId, comment, rb);
                                            message = message + " & " + rb.getString(statusMessage);
                                        }
                                    }
                                    if (isWFStatusChanged) {
                                        WFRuleExecutor ruleExecutor = new WFRuleExecutor(wFStatusId, requestId, rb, loginId, wfviRequest.getWfRuleId(), isNotificationNeeded, audit_info);
                                        ruleExecutor.start();
                                        while (ruleExecutor.isAlive()) {
                                            Thread.sleep(100);
                                        }
                                    } else {
                                        WFAssigningRuleUtil.removePreviousAssignee(requestId, loginId);
                                    }
                                } else {
                                    message = rb.getString("admp.workflow.viewrequest.statmsg.exception_occurred");
                                }
                            }
                        } else {
                            //Schedule request
                            String exeTime = WorkFlowUtil.createWFRequestScheduleTask(requestId, wfExecutionValue, loginId, comment, WorkFlowUtil.WORKFLOW_PRE_STAUS_APPROVER, additionalActions.toString());
                            LOGGER.info("Execution time: " + exeTime);

                            if (WorkFlow.modifyRequestWorkflow(wfviRequest, loginId, comment, WorkFlowUtil.WORKFLOW_STATUS_SCHEDULED, WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN)) {
                                LOGGER.info("Successfully updated the WFRequestExecution audit entries for the approver");
                            }
                            message = rb.getString("admp.workflow.viewrequest.statmsg.scheduled_success");
                        }
                    } else {
                        // Reject or cancel request
                        Integer statusId = wfviRequest.getWorkflowStatus();
                        BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(wfviRequest.getWfRuleId());
                        int currentWorkFlow = businessWorkflowRule.getNextElement(statusId, wfviRequest.getwFProcessedCount());
                        WFAssignToRule ruledetails = new WFAssignToRule(wfviRequest.getWfRuleId(), rb);
                        ruledetails.initRuleResultData(true);
                        Long[] rejectedNotificationTemplateIds = ruledetails.getRejectedNotificationTemplateIdList(Long.valueOf(currentWorkFlow));
                        JSONObject jsonObject;
                        NotificationTemplate notificationTemplate;
                        ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
                        if (rejectedNotificationTemplateIds != null){
                            for (Long notificationTemplateId : rejectedNotificationTemplateIds){
                                jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                                notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                                associatedTemplates.add(notificationTemplate);
                            }
                        }
                        if (action.equalsIgnoreCase("cancel") && WorkFlowClientUtil.isAllowToRejectRequeset(requestId)) {
                            int wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_CANCELED;
                            wfviRequest.updateRejectRequestTaskStatus();
                            if (WorkFlow.modifyRequestWorkflow(wfviRequest, loginId, comment, wFStatusId, WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED)) {
                                //Canceled Request
                                message = rb.getString("admp.workflow.viewrequest.statmsg.canceled_success");
                                NotificationMacro macro = new WFNotificationMacro();
                                Hashtable macroDetailsMap = new Hashtable();
                                macroDetailsMap.put("requestId", requestId);
                                macroDetailsMap.put("triggerId", (long) currentWorkFlow);
                                macroDetailsMap.put("domainName", wfviRequest.getDomainName());
                                macroDetailsMap.put("isWorkFlow", true);
                                macroDetailsMap.put("adsmWorkFlowStatusID", (long) WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED);
                                macro.init(macroDetailsMap);
                                Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
                                Integer reportId = AutomationUtil.getReportId(automationId);
                                reportId = reportId == 0 ? 15 : reportId;

                                WFTaskSet instantTaskSetList = (WFTaskSet) wfviRequest.getInstantTaskSetList().get(0);
                                ArrayList attributelist;
                                ArrayList resultList;
                                Hashtable multipleValuesSids;
                                ArrayList reportFileName;
                                Map inputParams = new HashMap();
                                ArrayList<Properties> taskPropList = new ArrayList<>();
                                for (int i = 0; i < instantTaskSetList.getAdmpTaskList().size(); i++) {
                                    attributelist = new ArrayList();
                                    resultList = new ArrayList();
                                    multipleValuesSids = new Hashtable();
                                    reportFileName = new ArrayList();
                                    WFTask admpTaskList = (WFTask) instantTaskSetList.getAdmpTaskList().get(i);

                                    WorkFlowUtil.getInputParams(requestId, wfviRequest, rb, loginId, attributelist, resultList, inputParams, multipleValuesSids, reportFileName, admpTaskList);
                                    Long requestAction = admpTaskList.getRequestActionId();
                                    if (requestAction != null && (requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) || requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                                        Long templateCategoryID = 0L;
                                        Boolean isMgmtModification = false;
                                        FcBulkExecuteFormBean fcBulkExecuteFormBean = null;
                                        if (request != null) {
                                            fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
                                        }
                                        if (fcBulkExecuteFormBean != null) {
                                            templateCategoryID = fcBulkExecuteFormBean.getTemplateCategoryId();
                                            isMgmtModification = fcBulkExecuteFormBean.getIsMgmtModification();
                                        } else if (inputParams.get("templateCategoryID") != null && inputParams.get("actionID") != null) {
                                            templateCategoryID = (Long) inputParams.get("templateCategoryID");
                                        }
                                        attributelist.clear();
                                        attributelist.add(WorkFlowUtil.getTemplateActionAttributes(templateCategoryID, isMgmtModification, rb));
                                        ArrayList inputList = admpTaskList.getInputList();
                                        String templateName = "";
                                        for (Object input : inputList) {
                                            AdmpInput admpInput = (AdmpInput) input;
                                            String inputName = admpInput.getName();
                                            if (rb.getString(inputName).equalsIgnoreCase("template")) {
                                                templateName = FcLayoutViewHandler.getLayoutName(Long.valueOf(admpInput.getValue()), rb);
                                                break;
                                            }
                                        }
                                        inputParams.put("inputDetails", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name") + " : " + templateName);
                                        String name = WorkFlowUtil.getExportFileName(templateCategoryID);
                                        inputParams.put("fileName", name);
                                        inputParams.put("reportName", name);
                                        inputParams.put("domain", wfviRequest.getDomainName());
                                        inputParams.put("domainTxt", rb.getString("admp.common.text.domain"));

                                    } else {
                                        String tableKey = ReportsUtil.TABLE_KEY;
                                        if (Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(admpTaskList.getRequestActionId()) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(admpTaskList.getRequestActionId())) {
                                            if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(admpTaskList.getRequestActionId()) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(admpTaskList.getRequestActionId())) {
                                                tableKey = "GROUP_ID";
                                            } else {
                                                tableKey = "OBJECT_ID";
                                            }
                                        }
                                        if (admpTaskList.getRequestActionId().equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID) && Arrays.asList(ReportsUtil.o365reports).contains(reportId)) {
                                            tableKey = ReportsUtil.O365_TABLE_KEY;
                                        }
                                        inputParams.put("tableKey", tableKey);
                                        ArrayList columnList = admpTaskList.getColumnList();
                                        WFAttributeHandler.getInstance().getMultipleValues(columnList, multipleValuesSids, tableKey, null);
                                        if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestAction)) {
                                            WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList, multipleValuesSids, loginId);
                                        } else {
                                            WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList, multipleValuesSids, loginId);
                                        }
                                        ReportResultUtil.getCustomizedO365Values(multipleValuesSids, rb);
                                        ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                                    }
                                    Properties taskProperties = new Properties();
                                    taskProperties.put("attributeList", attributelist.get(0));
                                    taskProperties.put("resultList", resultList.get(0));
                                    taskProperties.put("multipleValuesSids", multipleValuesSids);
                                    taskProperties.put("taskId", admpTaskList.getReqMonitorTaskId());
                                    taskProperties.put("requestType", inputParams.remove("requestType"));
                                    taskProperties.put("inputDetails", inputParams.remove("inputDetails"));
                                    taskPropList.add(taskProperties);
                                }
                                if (wfviRequest.getSuccessiveTaskSetList().size() > 0) {
                                    inputParams.put("successiveTaskExists", true);
                                }
                                NotificationTrigger trigger = new NotificationTrigger(wfviRequest.getDomainName(), rb, loginId, macro, "Workflow", wfviRequest.getSource(), "ADSMWorkflowExecutedResult", taskPropList, inputParams);
                                trigger.setNotificationTemplates(associatedTemplates);
                                trigger.start();
                                new PushNotificationTrigger(loginId, (long) currentWorkFlow, requestId, new JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
                            } else {
                                message = rb.getString("admp.workflow.viewrequest.statmsg.exception_occurred");
                            }
                        } else if (WorkFlowClientUtil.isAllowToRejectRequeset(requestId)) {
                            int wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_REJECTED;
                            wfviRequest.updateRejectRequestTaskStatus();
                            if (WorkFlow.modifyRequestWorkflow(wfviRequest, loginId, comment, wFStatusId, null)) {
                                //Remove existing entry in SLA mapping table.
                                WFSlaHandler.removeExistingRequestSlaMapping(requestId);
                                message = rb.getString("admp.workflow.viewrequest.statmsg.rejected_success");
                                NotificationMacro macro = new WFNotificationMacro();
                                Hashtable macroDetailsMap = new Hashtable();
                                macroDetailsMap.put("requestId", requestId);
                                macroDetailsMap.put("triggerId", (long) currentWorkFlow);
                                macroDetailsMap.put("domainName", wfviRequest.getDomainName());
                                macroDetailsMap.put("isWorkFlow", true);
                                macroDetailsMap.put("adsmWorkFlowStatusID", (long) WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED);
                                macro.init(macroDetailsMap);

                                Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
                                Integer reportId = AutomationUtil.getReportId(automationId);
                                reportId = reportId == 0 ? 15 : reportId;

                                WFTaskSet instantTaskSetList = (WFTaskSet) wfviRequest.getInstantTaskSetList().get(0);
                                ArrayList attributelist;
                                ArrayList resultList;
                                Hashtable multipleValuesSids;
                                ArrayList reportFileName;
                                Map inputParams = new HashMap();
                                ArrayList<Properties> taskPropList = new ArrayList<>();
                                for (int i = 0; i < instantTaskSetList.getAdmpTaskList().size(); i++) {
                                    attributelist = new ArrayList();
                                    resultList = new ArrayList();
                                    multipleValuesSids = new Hashtable();
                                    reportFileName = new ArrayList();
                                    WFTask admpTaskList = (WFTask) instantTaskSetList.getAdmpTaskList().get(i);

                                    WorkFlowUtil.getInputParams(requestId, wfviRequest, rb, loginId, attributelist, resultList, inputParams, multipleValuesSids, reportFileName, admpTaskList);
                                    Long requestAction = admpTaskList.getRequestActionId();
                                    if (requestAction != null && (requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) || requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                                        Long templateCategoryID = 0L;
                                        Boolean isMgmtModification = false;
                                        if (request != null) {
                                            FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
                                            templateCategoryID = fcBulkExecuteFormBean.getTemplateCategoryId();
                                            isMgmtModification = fcBulkExecuteFormBean.getIsMgmtModification();
                                        } else if (inputParams.get("templateCategoryID") != null && inputParams.get("actionID") != null) {
                                            templateCategoryID = (Long) inputParams.get("templateCategoryID");
                                        }
                                        attributelist.clear();
                                        attributelist.add(WorkFlowUtil.getTemplateActionAttributes(templateCategoryID, isMgmtModification, rb));
                                        ArrayList inputList = admpTaskList.getInputList();
                                        String templateName = "";
                                        for (Object input : inputList) {
                                            AdmpInput admpInput = (AdmpInput) input;
                                            String inputName = admpInput.getName();
                                            if (rb.getString(inputName).equalsIgnoreCase("template")) {
                                                templateName = FcLayoutViewHandler.getLayoutName(Long.valueOf(admpInput.getValue()), rb);
                                                break;
                                            }
                                        }
                                        inputParams.put("inputDetails", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name") + " : " + templateName);
                                        String name = WorkFlowUtil.getExportFileName(templateCategoryID);
                                        inputParams.put("fileName", name);
                                        inputParams.put("reportName", name);
                                        inputParams.put("domain", wfviRequest.getDomainName());
                                        inputParams.put("domainTxt", rb.getString("admp.common.text.domain"));
                                    } else {
                                        String tableKey = ReportsUtil.TABLE_KEY;
                                        if (Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(admpTaskList.getRequestActionId()) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(admpTaskList.getRequestActionId())) {
                                            if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(admpTaskList.getRequestActionId()) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(admpTaskList.getRequestActionId())) {
                                                tableKey = "GROUP_ID";
                                            } else {
                                                tableKey = "OBJECT_ID";
                                            }
                                        }
                                        if (admpTaskList.getRequestActionId().equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID) && Arrays.asList(ReportsUtil.o365reports).contains(reportId)) {
                                            tableKey = ReportsUtil.O365_TABLE_KEY;
                                        }
                                        inputParams.put("tableKey", tableKey);
                                        ArrayList columnList = admpTaskList.getColumnList();
                                        WFAttributeHandler.getInstance().getMultipleValues(columnList, multipleValuesSids, tableKey, null);
                                        if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestAction)) {
                                            WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList, multipleValuesSids, loginId);
                                        } else {
                                            WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList, multipleValuesSids, loginId);
                                        }
                                        ReportResultUtil.getCustomizedO365Values(multipleValuesSids, rb);
                                        ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
                                    }
                                    Properties taskProperties = new Properties();
                                    taskProperties.put("attributeList", attributelist.get(0));
                                    taskProperties.put("resultList", resultList.get(0));
                                    taskProperties.put("multipleValuesSids", multipleValuesSids);
                                    taskProperties.put("taskId", admpTaskList.getReqMonitorTaskId());
                                    taskProperties.put("requestType", inputParams.remove("requestType"));
                                    taskProperties.put("inputDetails", inputParams.remove("inputDetails"));
                                    taskPropList.add(taskProperties);
                                }
                                if (wfviRequest.getSuccessiveTaskSetList().size() > 0) {
                                    inputParams.put("successiveTaskExists", true);
                                }
                                NotificationTrigger trigger = new NotificationTrigger(wfviRequest.getDomainName(), rb, loginId, macro, "Workflow", wfviRequest.getSource(), "ADSMWorkflowExecutedResult", taskPropList, inputParams);
                                trigger.setNotificationTemplates(associatedTemplates);
                                trigger.start();
                                new PushNotificationTrigger(loginId, (long) currentWorkFlow, requestId, new JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
                            } else {
                                message = rb.getString("admp.workflow.viewrequest.statmsg.exception_occurred");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                responseObj.put("message", message);
            }
            ClientUtil.writeJSONResponse(response, responseObj);
       } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
