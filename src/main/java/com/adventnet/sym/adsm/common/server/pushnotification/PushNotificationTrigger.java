/*
 * Sends mobile push notifications for one workflow request on a background thread. run reads the
 * request's rule and status, picks the normal or rejected notification settings for the given
 * status id, and loads the linked templates. For each email or combined template it gathers
 * recipient login IDs from technician lists and recipient macros. prepareUserProperties then
 * renders the subject and content into a per-recipient map, which SendPushNotification delivers.
 * The rule object built by setRule is shared state read by getAssignedMembers, so setRule must run
 * first; run calls it itself. Every failure is printed and swallowed, so nothing reaches the code
 * that started the thread.
 */
package com.adventnet.sym.adsm.common.server.pushnotification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;
import com.calvodex.ads.fw.mobile.pushnotification.SendPushNotification;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushNotificationTrigger extends Thread {

    /**
     * Selects which of the rule's notification settings and template lists apply.
     */
    private Long aDSMWorkFlowStatusID;
    private Long requestId;
    private JSONObject customAttribs;
    private AdventNetResourceBundle rb;
    /**
     * Login that caused the event; it is added for the modifier macro and passed to
     * parseMacroForAdmin when rendering.
     */
    private Long loginId;
    private Long ruleId;
    /**
     * Null until setRule runs; getAssignedMembers reads it.
     */
    private WFAssignToRule ruledetails;

    public PushNotificationTrigger(Long loginId,Long aDSMWorkFlowStatusID, Long requestId, JSONObject customAttribs, AdventNetResourceBundle rb) {
        this.aDSMWorkFlowStatusID = aDSMWorkFlowStatusID;
        this.requestId = requestId;
        this.customAttribs = customAttribs;
        this.rb = rb;
        this.loginId = loginId;
        // Every instance gets this same fixed thread name.
        super.setName("PushNotificationTriggerThread");
    }

    public void setRule(Long ruleId) {
        this.ruleId = ruleId;
        // Builds the rule with this instance's bundle and loads its result data. run calls this
        // with the rule id stored on the request, replacing any rule a caller set earlier.
        ruledetails = new WFAssignToRule(ruleId, rb);
        ruledetails.initRuleResultData(true);
    }

    @Override
    public void run() {
        try {
            // Everything below depends on the request's stored rule and statuses. A missing
            // WFStatus or status causes a NullPointerException in the check below; the outer catch
            // prints it and nothing is sent.
            HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
            Long wfruleId = (Long) requestDetails.get("ruleId");
            Integer wfStatus = (Integer) requestDetails.get("WFStatus");
            Integer status = (Integer) requestDetails.get("status");
            setRule(wfruleId);
            Boolean isRejected = false;
            // A canceled or rejected workflow, or a canceled request, switches both the enabled
            // flag and the template list to their rejected variants.
            if (wfStatus.equals(WorkFlowUtil.WORKFLOW_STATUS_CANCELED) || wfStatus.equals(WorkFlowUtil.WORKFLOW_STATUS_REJECTED) || status.equals(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED)) {
                isRejected = true;
            }
            NotificationMacro notificationMacro = new WFNotificationMacro();
            Hashtable macroDetailsMap = new Hashtable();
            macroDetailsMap.put("requestId", requestId);
            macroDetailsMap.put("triggerId", aDSMWorkFlowStatusID.longValue());
            macroDetailsMap.put("adsmWorkFlowStatusID", (long) status);
            // Holds the request ids; getLoginIdsFromMacros later reads requestId back from it
            // through getIds.
            notificationMacro.init(macroDetailsMap);
            Boolean isTriggerEnabled = ruledetails.isNotificationEnabled(aDSMWorkFlowStatusID);
            if (isRejected) {
                isTriggerEnabled = ruledetails.isRejectedNotificationEnabled(aDSMWorkFlowStatusID);
            }
            if (isTriggerEnabled) {
                Long[] notificationTemplateIds = ruledetails.getNotificationTemplateIdList(aDSMWorkFlowStatusID);
                if (isRejected) {
                    notificationTemplateIds = ruledetails.getRejectedNotificationTemplateIdList(aDSMWorkFlowStatusID);
                }
                ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<NotificationTemplate>();
                // A null template list leaves associatedTemplates empty, so nothing is sent.
                if (notificationTemplateIds != null) {
                    for (Long notificationTemplateId : notificationTemplateIds) {
                        JSONObject jsonObject = NotificationTemplateHandler.getTemplateDetails(notificationTemplateId, rb);
                        NotificationTemplate notificationTemplate = new NotificationTemplate(notificationTemplateId, jsonObject);
                        associatedTemplates.add(notificationTemplate);
                    }
                }
                for (NotificationTemplate template : associatedTemplates) {
                    ArrayList technicianIds = new ArrayList();
                    // Only email or combined templates collect recipients. Any other template type
                    // leaves technicianIds empty, so the size check below skips sending for it.
                    if (template.isEmailTemplate() || template.isBothTemplate()) {
                        Long id;
                        Iterator techToIds = template.getRecipientToTechnicians().keys();
                        while (techToIds.hasNext()) {
                            // Recipient keys are login IDs in string form. contains compares Long
                            // values, so an ID listed in both To and Cc is kept once.
                            id = Long.parseLong((String) techToIds.next());
                            if (!technicianIds.contains(id)) {
                                technicianIds.add(id);
                            }
                        }
                        techToIds = template.getRecipientCcTechnicians().keys();
                        while (techToIds.hasNext()) {
                            id = Long.parseLong((String) techToIds.next());
                            if (!technicianIds.contains(id)) {
                                technicianIds.add(id);
                            }
                        }
                        // get separate list of recipients from macro 'Modified By' and 'Next Approver/Executor/Reviewer' from To and Cc Fields
                        ArrayList macroList = new ArrayList();
                        JSONArray jsonArr = template.getRecipientToMacros();
                        for (int j = 0; j < jsonArr.length(); j++) {
                            macroList.add(jsonArr.get(j).toString());
                        }
                        jsonArr = template.getRecipientCcMacros();
                        for (int j = 0; j < jsonArr.length(); j++) {
                            macroList.add(jsonArr.get(j).toString());
                        }
                        // Resolves the To and Cc macros into further login IDs, appended to the
                        // same deduplicated list.
                        getLoginIdsFromMacros(new ArrayList<String>(macroList), notificationMacro, technicianIds);
                    }
                     //    ---------------------- Push Notification Enrollment Handling ----------------------    //  
                    if (technicianIds.size() > 0) {
                        // One send per template, covering every recipient collected for it.
                        Long[] loginIds = (Long[]) technicianIds.toArray(new Long[technicianIds.size()]);
                        JSONObject pNUserProps = new JSONObject();
                        prepareUserProperties(template, loginIds, notificationMacro, pNUserProps);
                        SendPushNotification.getInstance().sendNotification(loginIds, pNUserProps, null, "");
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds login IDs, skipping duplicates, for each recognised macro. The modifier macro adds
     * loginId, and the admin macro adds CommonUtil.ADMIN_LOGIN_ID. The requestor macro looks up
     * the request's requester, while reviewer, approver and executor map to 2, 3 and 4 for
     * getAssignedMembers. Unrecognised macros add nothing. An exception stops the loop at that
     * macro, and IDs added before it are kept.
     */
    public void getLoginIdsFromMacros(ArrayList<String> emailMacros, NotificationMacro notificationMacro, ArrayList technicianIds) {
        try {
            if (emailMacros.size() > 0) {
                for (String macro : emailMacros) {
                    if (macro.equals("admp.workflow.notification.macros.modifiername")) {
                        if (loginId != null && !technicianIds.contains(loginId)) {
                            technicianIds.add(loginId);
                        }
                    }
                    else if (macro.equals("admp.deleg.hdt_deleg.cre_role.action_name.admin")) {
                        if (!technicianIds.contains(CommonUtil.ADMIN_LOGIN_ID)) {
                            technicianIds.add(CommonUtil.ADMIN_LOGIN_ID);
                        }
                    } else if (macro.equals("admp.workflow.business_workflow.wf_elements_requestor")) {
                        Hashtable ids = notificationMacro.getIds();
                        if (ids.get("requestId") != null) {
                            getBoardMembers("ADSMRequests", "REQUEST_ID", (Long) ids.get("requestId"), technicianIds);
                        }
                    } else if (macro.equals("admp.workflow.business_workflow.wf_elements_reviewer") || macro.equals("admp.workflow.business_workflow.wf_elements_approver") || macro.equals("admp.workflow.business_workflow.wf_elements_executor")) {
                        Hashtable ids = notificationMacro.getIds();
                        // For example, the executor macro ends with 4, and the reviewer macro
                        // keeps this 2.
                        Long nextWorkFLowId = 2L;
                        if (macro.equals("admp.workflow.business_workflow.wf_elements_approver")) {
                            nextWorkFLowId = 3L;
                        }
                        if (macro.equals("admp.workflow.business_workflow.wf_elements_executor")) {
                            nextWorkFLowId = 4L;
                        }
                        getAssignedMembers((Long) ids.get("requestId"), nextWorkFLowId, technicianIds);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects AaaLogin.LOGIN_ID for rows of tableName whose columnName equals columnValue, and
     * appends each new ID to loginIdList. For the requests table the join links REQUESTER to
     * LOGIN_ID; any other table joins on its own LOGIN_ID column. The data set and connection are
     * closed in finally on every path.
     */
    public void getBoardMembers(String tableName, String columnName, Long columnValue, ArrayList<Long> loginIdList) {
        Table baseTable = Table.getTable(tableName);
        Table joinTable = Table.getTable("AaaLogin");
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(baseTable);
            Criteria crit = new Criteria(Column.getColumn(tableName, columnName), columnValue, 0);
            Join join;
            if (tableName.equals("ADSMRequests")) {
                join = new Join(baseTable, joinTable, new String[]{"REQUESTER"}, new String[]{"LOGIN_ID"}, 2);
            } else {
                join = new Join(baseTable, joinTable, new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
            }
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
            query.setCriteria(crit);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Long loginId = (Long) dataSet.getValue("LOGIN_ID");
                if (!loginIdList.contains(loginId)) {
                    loginIdList.add(loginId);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (QueryConstructionException e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

    }

    /**
     * First tries the rule's assign-to list for the given step. If that list is null or empty, or
     * the step is 0, it falls back to board members whose BOARD_ID equals the same step number,
     * for example 3 for the approver macro. Because this reads ruledetails, setRule must have run
     * before it.
     */
    public void getAssignedMembers(Long requestId, Long nextWorkFlow, ArrayList technicianIds) {

        try {
            Boolean isAssigned = false;
            ResourceBundleMgr rbh = ResourceBundleMgr.getInstance();
            AdventNetResourceBundle rb = rbh.getBundle();
            HashMap requestDetails = WorkFlow.getRequestWorkflowDetails(requestId);
            Long ruleId = (Long) requestDetails.get("ruleId");
            ArrayList<Properties> assignToList = null;
            if (!nextWorkFlow.equals(0l)) {
                assignToList = ruledetails.getAssignToList(nextWorkFlow);

                if (assignToList != null && assignToList.size() > 0) {
                    isAssigned = true;
                    ArrayList assigneeAesLoginList = new ArrayList();

                    for (int i = 0; i < assignToList.size(); i++) {
                        Properties props = assignToList.get(i);
                        // GROUP entries add nobody but still count as assigned, so a list holding
                        // only groups adds no IDs and also skips the board fallback.
                        if (!(("GROUP").equalsIgnoreCase(props.getProperty("CLASSTYPE")))) {
                            Long loginId = Long.parseLong((String) props.get("LOGIN_ID"));
                            if (!technicianIds.contains(loginId)) {
                                technicianIds.add(loginId);
                            }
                        }
                    }
                }
            }
            if (!isAssigned) {
                getBoardMembers(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID", nextWorkFlow, technicianIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills pNUserProps with one entry per login ID, keyed by its string form, and every entry
     * points to the same message object: for loginIds [5, 7] it holds keys "5" and "7".
     */
    public void prepareUserProperties(NotificationTemplate template, Long[] loginIds,
            NotificationMacro notificationMacro, JSONObject pNUserProps) {
        try {
            ArrayList macrosList = WFNotificationUtil.getMacrosList("Workflow");
            String subject = template.getSubject();
            String content = template.getContent();
            HashSet<String> customLdapNames = new HashSet<String>();

            if (subject != null) {
                // Macro names are gathered from the raw template subject and content, before those
                // are resolved through the resource bundle below.
                customLdapNames.addAll(template.getAllMacros(subject));
            } else {
                subject = "";
            }
            if (content != null) {
                customLdapNames.addAll(template.getAllMacros(content));
            } else {
                content = "";
            }

            if (!subject.equals("")) {
                // The subject and content are used as resource bundle keys. The resolved text has
                // its bundle keys replaced with macros before rendering.
                subject = WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(subject), macrosList, rb);
            }

            if (!content.equals("")) {
                content = WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(content), macrosList, rb);
            }

            String userSubject = "";
            String userContent = "";

            if (!subject.equals("")) {
                // Both texts are rendered for loginId; the final flag is false for the subject and
                // true for the content.
                userSubject = notificationMacro.parseMacroForAdmin(subject, rb, loginId, customLdapNames, false);
            }
            if (!content.equals("")) {
                userContent = notificationMacro.parseMacroForAdmin(content, rb, loginId, customLdapNames, true);
            }

            if (!content.equals("")) {
                // Strips HTML tags and &nbsp; because push payloads carry plain text.
                userContent = userContent.replaceAll("www.product.example</td>", "");
                // Non-greedy, so each tag is removed on its own: "<b>Hi</b> <i>x</i>" becomes "Hi
                // x" rather than losing everything between the first < and the last >.
                userContent = userContent.replaceAll("\\<.*?\\>", "");
                userContent = userContent.replaceAll("&nbsp;", " ");
                userContent = StrUtil.getHTMLUnescapedForMobileWFInput(userContent);
            }

            // If the subject or content was empty, its rendered text stays "" in the payload built
            // from these values and customAttribs.
            JSONObject pnMessageContainer = PNEnrollmentHandler.getMessageBody(userSubject, userContent, customAttribs);

            // Adds a fixed content-available value of 1 under NOTIFICATION_DEFINED_KEYS in the
            // shared payload.
            pnMessageContainer.put("NOTIFICATION_DEFINED_KEYS", new JSONObject().put("content-available", 1));

            for (int i = 0; i < loginIds.length; i++) {
                pNUserProps.put(String.valueOf(loginIds[i]), pnMessageContainer);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
