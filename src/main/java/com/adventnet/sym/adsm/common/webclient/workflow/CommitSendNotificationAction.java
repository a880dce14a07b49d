/*
 * Runs the send-notification step of a workflow request. It loads the request's result rows and
 * groups each object under its manager DN. It packs those groupings into one Hashtable, which a
 * SendNotificationTaskMacro and a NotificationTrigger use for the templates picked in the task
 * inputs. When NotificationTemplateHandler.macroMap holds a macro for the request, that macro's
 * automation ids are copied into the same table, and sendExecutionNotification may start a second
 * trigger with the automation's own templates. After the first trigger starts, the task's status
 * message is written and the listener is marked complete.
 */
package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.SendNotificationTaskMacro;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowCommit;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

public class CommitSendNotificationAction extends WorkFlowCommitListener {
    
    /**
     * Collects template ids from the option labels of every input named selectedTemplateNames,
     * matched case-insensitively. For example, labels dbConfigId, 12 and 15 give [12, 15]. Any
     * label other than the five skipped names must parse as a long, or Long.valueOf throws
     * NumberFormatException. A missing MultipleInputs entry throws NullPointerException, and no
     * matching input gives an empty list.
     */
    public ArrayList getSelectedTemplateList(HashMap inputDetails) {
        ArrayList<Long> selectedTemplateIds = new ArrayList<>();
        ArrayList<AdmpInput> multipleInputs = (ArrayList) inputDetails.get("MultipleInputs");
        for (AdmpInput admpInput : multipleInputs) {
            if (admpInput.getName().equalsIgnoreCase("selectedTemplateNames") == false) {
                continue;
            }
            ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
            for (FcOption fcOption : multipleInput) {
                String label = fcOption.getLabel();
                // skip option labels that are not template ids
                if (fcOption.getLabel().equals("dbConfigId")) {
                    continue;
                } else if (fcOption.getLabel().equals("integAdvncCriteriaId")) {
                    continue;
                } else if (fcOption.getLabel().equals("isAddCurrentRecords")) {
                    continue;
                } else if (fcOption.getLabel().equals("dataSourceType")) {
                    continue;
                } else if (fcOption.getLabel().equals("addReportObjs")) {
                    continue;
                }
                Long templateId = Long.valueOf(label);
                selectedTemplateIds.add(templateId);
            }
        }
        return selectedTemplateIds;
    }
    
    @Override
    public void commitReqMonitorFollowRequestTask(Long requestId, Long reqMonitorTaskId, Long loginId, HashMap inputDetails, AdventNetResourceBundle rb) {
        try {
            Hashtable managerVsUsers = new Hashtable();
            ArrayList objectIdList = new ArrayList();
            JSONObject nameVsGuidMap = new JSONObject();
            ArrayList usersWithoutManagerList = new ArrayList();
            Hashtable userNmeVsObjectId = new Hashtable();
            Hashtable list = new Hashtable();
            ArrayList objNameList = new ArrayList();
            // REQUEST_ACTION selects which commit columns WFAttributeHandler returns. The first
            // entry's TABLE_NAME becomes the base table, so an empty column list throws here and
            // falls into the catch below.
            Long reqActionId = (Long) inputDetails.get("REQUEST_ACTION");
            ArrayList columnList = WFAttributeHandler.getInstance().getCommitColumnList(requestId, reqActionId);
            HashMap h = (HashMap) columnList.get(0);
            baseTableName = (String) h.get("TABLE_NAME");
            // The manager DN column is added before the query runs, so each result row carries the
            // value that getManagerDn reads later.
            addingManagerDnColumn(columnList, baseTableName);
            Integer subcategoryId = null;
            Row row = WorkFlowUtil.getWFRequestDetailsRow(requestId);
            if (row != null) {
                subcategoryId = (Integer) row.get("SUB_CATEGORY");
            }
            ArrayList resultList = WorkFlowCommit.getReqMonitorTaskGUIDResult(reqMonitorTaskId, requestId, columnList, baseTableName);
            isOUBasedDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
            ArrayList<Long> templateList = getSelectedTemplateList(inputDetails);
            ArrayList managerDNList = new ArrayList();
            Hashtable ids = new Hashtable();
            // objId is a 1-based counter per result row, not a stored id. Three rows get 1, 2 and
            // 3, and these are the numbers that managerVsUsers, usersWithoutManagerList and list
            // refer to.
            Long objId = Long.valueOf(1);
            if (resultList.size() > 0) {
                for (int i = 0; i < resultList.size(); i++) {
                    HashMap result = (HashMap) resultList.get(i);
                    String objName = this.getObjectName(result, subcategoryId);
                    String managerDn = getManagerDn(result);
                    // When the row has a value under key 1145, it is stored as a string against
                    // the object name. Rows without it are absent from nameVsGuidMap.
                    if (result.get(1145) != null) {
                        nameVsGuidMap.put(objName, result.get(1145).toString());
                    }
                    objectIdList.add(objId);
                    objNameList.add(objName);
                    userNmeVsObjectId.put(objName, objId);
                    // A null, empty or "-" manager DN puts the object id, as a string, in
                    // usersWithoutManagerList. Otherwise the id is added under that DN in
                    // managerVsUsers, and managerDNList keeps each distinct DN once, in first-seen
                    // order.
                    if (managerDn == null || managerDn.isEmpty() || managerDn.equals("-")) {
                        usersWithoutManagerList.add(objId.toString());
                    } else {
                        if (managerVsUsers.get(managerDn) == null) {
                            managerVsUsers.put(managerDn, new ArrayList());
                        }
                        if (!managerDNList.contains(managerDn)) {
                            managerDNList.add(managerDn);
                        }
                        ArrayList users = (ArrayList) managerVsUsers.get(managerDn);
                        if (!users.contains(userNmeVsObjectId.get(objName))) {
                            users.add(objId.toString());
                        }
                    }
                    // domainName is taken from a row only while the field is still null, so a
                    // value this instance already holds is reused.
                    if (domainName == null) {
                        domainName = getDomainName(result, subcategoryId);
                    }
                    Hashtable hash = new Hashtable();
                    // If two rows share an object name, list keeps the first row's objectId and
                    // manager, while userNmeVsObjectId ends up with the last row's id.
                    if (!list.containsKey(objName)) {
                        hash.put("objectId", objId);
                        if (managerDn != null && !managerDn.isEmpty() && !managerDn.equals("-")) {
                            hash.put("manager", managerDn);
                        }
                        list.put(objName, hash);
                    }
                    objId++;
                }
                ids.put("managerVsUsers", managerVsUsers);
                ids.put("usersWithoutManagerList", usersWithoutManagerList);
                ids.put("userNmeVsObjectId", userNmeVsObjectId);
                ids.put("objectIdList", objectIdList);
                ids.put("objNameList", objNameList);
                ids.put("nameVsGuidMap", nameVsGuidMap);
                ids.put("managerDNList", managerDNList);
                ids.put("domainName", domainName);
                ids.put("baseTableName", baseTableName);
                ids.put("list", list);
                // errorMessage defaults to the success text and is replaced by the registered
                // macro's own errorMessage when a macro exists.
                ids.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
                // The macro registered for this request supplies automationId, autoRaisedId and
                // requestId. reportId is looked up from automationId, and reqTaskId records the
                // current task.
                NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(requestId);
                if(macro != null){
                    ids.put("automationId", macro.getIds().get("automationId"));
                    ids.put("autoRaisedId", macro.getIds().get("autoRaisedId"));
                    ids.put("requestId", macro.getIds().get("requestId"));
                    ids.put("errorMessage", macro.getIds().get("errorMessage"));
                    Integer reportId = AutomationUtil.getReportId((Long)macro.getIds().get("automationId"));
                    ids.put("reportId", reportId);
                    ids.put("reqTaskId", reqMonitorTaskId);
                }
                // notification files are stored under the audit-data directory
                String filePath = (new File(System.getProperty("server.home"))).getAbsolutePath();
                filePath = filePath.replaceFirst("bin\\\\.\\\\..", "audit-data");
                filePath = filePath + File.separator + "Notification";
                // Files go into a per-technician subdirectory named Technician_ plus loginId,
                // created by NotificationProfileHandler, and its path is passed on through ids.
                String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_"+loginId, filePath);
                ids.put("storageDir", storageDir);
                NotificationMacro notificationMacro = new SendNotificationTaskMacro();
                notificationMacro.init(ids);
                ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
                // Each selected template id is loaded with its details as JSON. An empty selection
                // gives a trigger with no templates.
                for (Long notificationTemplateId : templateList) {
                    JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId,rb);
                    NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId,jsonObject);
                    associatedTemplates.add(notificationTemplate);
                }
                // The automation name is only looked up when a macro is registered for this
                // request; otherwise it stays null.
                String automationName = macro != null ? AutomationUtil.getAutomationNameFromAutomationId((Long)macro.getIds().get("automationId")) : null;
                NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId, notificationMacro, "Automation", automationName);
                trigger.setNotificationTemplates(associatedTemplates);
                // The status message and the completion flag are written as soon as start()
                // returns.
                trigger.start();
                String statusMessage = rb.getString("admp.workflow.actions.send_notification.status.message");
                updateWFStatusMessage(reqMonitorTaskId,statusMessage);
                setIsCompleted(true);
                // The ids table built above is reused for the optional execution notification.
                sendExecutionNotification(ids,requestId);
            } else {
                // With no result rows there is nothing to notify, but the task is still marked
                // complete.
                setIsCompleted(true);
            }
        } catch (Exception e) {
            // An exception thrown before setIsCompleted(true) is only printed and leaves
            // completion unset.
            e.printStackTrace();
        }
    }
    /**
     * Starts a second notification only when a macro is registered for the request and
     * AutomationUtil reports notifications enabled for its automation. Templates come from the
     * automation's saved selection via ScheduledMgmtUtil, not from the task inputs. rb, loginId
     * and domainName are read from this instance's fields. Failures are printed and not rethrown.
     */
    private void sendExecutionNotification(Hashtable ids, Long requestId) {
        try{
            NotificationMacro macro = (NotificationMacro) NotificationTemplateHandler.macroMap.get(requestId);
            if(macro != null){
                if(AutomationUtil.isNotifyEnabledAutomation((Long) macro.getIds().get("automationId"))){
                    NotificationMacro notificationMacro = new SendNotificationTaskMacro();
                    notificationMacro.init(ids);
                    ArrayList<Long> templateList = ScheduledMgmtUtil.getSelectedTemplateList((Long) macro.getIds().get("automationId"));
                    ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
                    for (Long notificationTemplateId : templateList) {
                        JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId,rb);
                        NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId,jsonObject);
                        associatedTemplates.add(notificationTemplate);
                    }
                    String automationName = AutomationUtil.getAutomationNameFromAutomationId((Long)macro.getIds().get("automationId"));
                    NotificationTrigger trigger = new NotificationTrigger(domainName, rb, loginId, notificationMacro, "Automation", automationName);
                    trigger.setNotificationTemplates(associatedTemplates);
                    trigger.start();
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    private void setIsCompleted(boolean value) {
        this.isCompleted = value;
    }
    

    /**
     * Writes statusMessage into the MESSAGE column of the ReqMonitorTaskResultDetails rows that
     * the criteria selects on REQ_MONITOR_TASK_ID. Persistence errors are printed, not rethrown,
     * so the caller carries on.
     */
    public void updateWFStatusMessage(Long reqMonitorTaskId, String statusMessage) {
        try {
            String tableName = "ReqMonitorTaskResultDetails";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            UpdateQuery uq = new UpdateQueryImpl(tableName);
            uq.setCriteria(criteria);
            uq.setUpdateColumn("MESSAGE", statusMessage);
            CommonUtil.getPersistence().update(uq);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
