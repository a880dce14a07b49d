/*
 * Sends an SLA escalation notification for a workflow request, using the templates listed in the
 * action input. execute loads each template once per shared addonJson and builds the macro context
 * from a WFViewRequest for the request. It then turns each task of the first instant task set into
 * a Properties entry of attributes, results and multi-valued data. These entries, the shared input
 * parameters and the templates go to a NotificationTrigger that runs under the admin login. The
 * setters must be called before execute, which does nothing when the action input is null and
 * prints and stops on any exception.
 */
package com.adventnet.sym.adsm.common.server.workflow.sla;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class NotificationEscalation implements WorkflowEscalation {

    private JSONObject actionInput = null;
    /**
     * Shared with the caller; execute reads and writes its notificationTemplates entry.
     */
    private JSONObject addonJson = null;
    private Long requestId = null;

    @Override
    public void setActionInput(JSONObject actionInput) {
        this.actionInput = actionInput;
    }

    @Override
    public void setAddonJson(JSONObject addonJson) {
        this.addonJson = addonJson;
    }

    @Override
    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    @Override
    public void execute() {
        try {
            if(actionInput != null){
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                Iterator<String> templateIds = actionInput.getJSONObject("templates").keys();
                // Template objects are cached in addonJson by ID string, so the handler loads a
                // template only on its first use across escalations that share that object.
                JSONObject notificationTemplates = addonJson.has("notificationTemplates") ? addonJson.getJSONObject("notificationTemplates") : new JSONObject();
                ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
                while(templateIds.hasNext()){
                    String templateId = templateIds.next();
                    if(!notificationTemplates.has(templateId)){
                        Long notificationTemplateId = Long.parseLong(templateId);
                        JSONObject templateDetails = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                        NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, templateDetails);
                        notificationTemplates.put(templateId, notificationTemplate);
                    }
                    // Follows the order of the action input's keys, with one entry per key.
                    associatedTemplates.add((NotificationTemplate) notificationTemplates.get(templateId));
                }
                addonJson.put("notificationTemplates",notificationTemplates);
                NotificationMacro notificationMacro = new WFNotificationMacro();
                Hashtable<String, Object> macroDetailsMap = new Hashtable<>();
                WFViewRequest wfViewRequest = new WFViewRequest(requestId,rb);
                // Loads the task details that the status getters below read.
                wfViewRequest.updateWFTaskDetails();
                Long wfStatus = (long) wfViewRequest.getWorkflowStatus();
                Long requestStatus = (long) wfViewRequest.getRequestStatus();

                // Stays empty unless the request is a password reset or has an object-creation
                // task; in those cases the matching details feed the audit_info macro.
                HashMap<?, ?> auditInfo = new HashMap<>();
                Long objectCreationID = wfViewRequest.getADMPTaskForNotification();
                if (wfViewRequest.getIsResetPasswordAction()) {
                    auditInfo = wfViewRequest.getResetPasswordNotification();
                } else if (objectCreationID != null) {
                    auditInfo = FcLayoutViewHandler.getUserObjectDetails(objectCreationID);
                }

                macroDetailsMap.put("requestId", requestId);
                macroDetailsMap.put("triggerId", requestStatus);
                macroDetailsMap.put("adsmWorkFlowStatusID", wfStatus);
                macroDetailsMap.put("audit_info", auditInfo);
                macroDetailsMap.put("domainName", wfViewRequest.getDomainName());

                macroDetailsMap.put("isWorkFlow", true);
                // All notification work here runs as the admin login, not as a technician of the
                // request.
                Long loginId = ADMPAuthUtil.ADMIN_LOGIN_ID;

                String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
                // Rewrites a server home path of the form C:\app\bin\.. to C:\app\audit-data; a
                // path without that backslash form is left unchanged before Notification is
                // appended.
                filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
                filePath = filePath + File.separator + "Notification";
                // The directory is named after the admin login, and its returned path goes to the
                // macro as storageDir.
                String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_" + loginId, filePath);

                macroDetailsMap.put("storageDir", storageDir);

                notificationMacro.init(macroDetailsMap);
                String source = "admp.workflow.sla.title_name";
                Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
                Integer reportId = AutomationUtil.getReportId(automationId);
                // A report ID of 0 falls back to the fixed default; the ID is only used below to
                // choose the O365 table key.
                reportId = reportId == 0 ? 15 : reportId;
                // Only the first instant task set is used; an empty list throws and ends the
                // escalation through the catch below.
                WFTaskSet instantTaskSetList = wfViewRequest.getInstantTaskSetList().get(0);
                // Shared by every task and then handed to the trigger, so keys set for one task
                // carry over to the next and the last task's values win; requestType and
                // inputDetails are removed per task to prevent that.
                Map inputParams = new HashMap();
                ArrayList<Properties> taskPropList = new ArrayList<Properties>();
                for (int i = 0; i < instantTaskSetList.getAdmpTaskList().size(); i++) {
                    // Fresh for each task; getInputParams fills these lists, and only their first
                    // element goes into the task properties.
                    ArrayList attributelist = new ArrayList();
                    ArrayList resultList = new ArrayList();
                    ArrayList reportFileName = new ArrayList();
                    Hashtable multipleValuesSids = new Hashtable();
                    WFTask admpTaskList = instantTaskSetList.getAdmpTaskList().get(i);
                    WorkFlowUtil.getInputParams(requestId, wfViewRequest, rb, loginId, attributelist, resultList, inputParams, multipleValuesSids, reportFileName, admpTaskList);
                    Long requestAction = admpTaskList.getRequestActionId();
                    // Creation and modification actions are described by their template rather
                    // than by per-object columns.
                    if (requestAction != null && (requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0
                            || requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) || requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0) {
                        Long templateCategoryID = 0L;
                        Boolean isMgmtModification = false;
                        // The category stays 0 unless both templateCategoryID and actionID are
                        // present in the parameters.
                        if (inputParams.get("templateCategoryID") != null && inputParams.get("actionID") != null) {
                            templateCategoryID = (Long) inputParams.get("templateCategoryID");
                        }

                        // Replaces whatever getInputParams put in the attribute list, so entry 0
                        // becomes the template's attribute set.
                        attributelist.clear();
                        attributelist.add(WorkFlowUtil.getTemplateActionAttributes(templateCategoryID, isMgmtModification, rb));

                        ArrayList inputList = admpTaskList.getInputList();

                        String templateName = "";
                        for (Object input : inputList) {
                            AdmpInput admpInput = (AdmpInput) input;
                            String inputName = admpInput.getName();
                            // The first input whose localised name is "template" supplies the
                            // layout ID; without one, the name stays empty.
                            if (rb.getString(inputName).equalsIgnoreCase("template")) {
                                templateName = FcLayoutViewHandler.getLayoutName(Long.valueOf(admpInput.getValue()), rb);
                                break;
                            }
                        }
                        // Localised label, a colon and the template name; it is taken out of the
                        // shared map again when the task properties are built.
                        inputParams.put("inputDetails", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name") + " : " + templateName);
                        // The same export name serves as both the file name and the report name.
                        String name = WorkFlowUtil.getExportFileName(templateCategoryID);

                        inputParams.put("fileName", name);
                        inputParams.put("reportName", name);

                        inputParams.put("domain", wfViewRequest.getDomainName());
                    } else {
                        // Default key, replaced for O365 management or access-certification revoke
                        // actions: GROUP_ID for their group variants, OBJECT_ID for the rest.
                        String tableKey = ReportsUtil.TABLE_KEY;
                        if (Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(admpTaskList.getRequestActionId()) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(admpTaskList.getRequestActionId())) {
                            if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(admpTaskList.getRequestActionId()) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(admpTaskList.getRequestActionId())) {
                                tableKey = "GROUP_ID";
                            } else {
                                tableKey = "OBJECT_ID";
                            }
                        }
                        // Checked last, so for a send-notification task tied to an O365 report it
                        // overrides any key chosen above.
                        if (admpTaskList.getRequestActionId().equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID) && Arrays.asList(ReportsUtil.o365reports).contains(reportId)) {
                            tableKey = ReportsUtil.O365_TABLE_KEY;
                        }
                        inputParams.put("tableKey", tableKey);
                        ArrayList columnList = admpTaskList.getColumnList();
                        WFAttributeHandler.getInstance().getMultipleValues(columnList, multipleValuesSids, tableKey, null);
                        // Linked values for access-certification revoke actions come from the M365
                        // handler; all other actions use the general attribute handler.
                        if (ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestAction)) {
                            WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList, multipleValuesSids, loginId);
                        } else {
                            WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList, multipleValuesSids, loginId);
                        }

                        // ReportResultUtil is loaded by name at run time and its static methods
                        // are invoked with a null target. Their return values are not used, so any
                        // effect comes through multipleValuesSids, with the O365 step applied
                        // before the generic one.
                        Class objPropsclassName = Class.forName("com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil"); // No I18N
                        Method getCustomizedO365Values = objPropsclassName.getMethod("getCustomizedO365Values", new Class[]{Hashtable.class, AdventNetResourceBundle.class}); // No I18N
                        getCustomizedO365Values.invoke(null, new Object[]{multipleValuesSids, rb});

                        Method getCustomizedMultipleValues = objPropsclassName.getMethod("getCustomizedMultipleValues", new Class[]{Hashtable.class}); // No I18N
                        getCustomizedMultipleValues.invoke(null, new Object[]{multipleValuesSids});
                    }
                    Properties taskProperties = new Properties();
                    // Expects getInputParams to have added an entry to both lists; an empty list
                    // throws here.
                    taskProperties.put("attributeList", attributelist.get(0));
                    taskProperties.put("resultList", resultList.get(0));
                    taskProperties.put("multipleValuesSids", multipleValuesSids);
                    taskProperties.put("taskId", admpTaskList.getReqMonitorTaskId());
                    // remove stores the value for this task and also clears it from the shared
                    // map.
                    taskProperties.put("requestType", inputParams.remove("requestType"));
                    taskProperties.put("inputDetails", inputParams.remove("inputDetails"));
                    taskPropList.add(taskProperties);
                }
                // Flags the shared parameters when the request has successive task sets.
                if (wfViewRequest.getSuccessiveTaskSetList().size() > 0) {
                    inputParams.put("successiveTaskExists", true);
                }
                NotificationTrigger trigger = new NotificationTrigger(wfViewRequest.getDomainName(), rb, loginId, notificationMacro, "Workflow", source, "ADSMWorkflowExecutedResult", taskPropList, inputParams);
                trigger.setNotificationTemplates(associatedTemplates);
                // The explicit template list and the SLA flag are set on the trigger before start
                // is called.
                trigger.setSLANotification(true);
                trigger.start();
                // Counted once per escalation after the trigger starts; an earlier failure skips
                // the count.
                ModuleFeatureCountsHandler.getInstance().incrementFeatureCount("notification_escalation", METrackerConstantsUtil.WORKFLOW_ESCALATION_COUNT, loginId); // NO I18N
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
