package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacro;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class WFNotificationMacro implements NotificationMacro {

    Integer wfNotificationTypeId=null;

    public HashMap getUserPropsForResetPassword(Long reqMonitorTaskId, AdventNetResourceBundle rb, boolean isExecution, boolean isAdmin) {
        HashMap userProps = new HashMap();
        try {
            Criteria c = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails","REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskInputDetails"));
            query.addSelectColumn(Column.getColumn(null,"*"));
            query.addJoin(new Join("ReqMonitorTaskInputDetails","ReqMonitorTaskMultiInput", new String[]{"TASK_SINGLE_INPUT_ID"}, new String[]{"TASK_SINGLE_INPUT_ID"}, 1));
            query.setCriteria(c);
            RelationalAPI.getInstance();
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            String password ="";
            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows("ReqMonitorTaskMultiInput");
                while(it.hasNext()){
                    Row r = (Row) it.next();
                    // The rows are not ordered, so when both a generated-password row and an
                    // explicit Password row exist, whichever row is read last decides the
                    // password.
                    if(((String)r.get("CLIENT_VALUE")).equalsIgnoreCase("PasswordType") && ((String)r.get("SERVER_VALUE")).equalsIgnoreCase("generatePassword")){
                        password = rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_random_password");
                    }else if(((String)r.get("CLIENT_VALUE")).equalsIgnoreCase("Password")){
                        password = CommonUtil.decrypt((String)r.get("SERVER_VALUE"));
                        isExecution =false;
                    }
                }
            }
            // Control always reaches getUserPropsForModification once the query succeeds, even
            // when no rows match, in which case password stays "". isExecution is cleared only
            // when an explicit Password row is found. The userProps map is returned only if an
            // exception is thrown, and it is then empty.
            return getUserPropsForModification(reqMonitorTaskId, password, isExecution, isAdmin, wfNotificationTypeId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userProps;
    }

    public static void getRequestWorkflowDetails(Long requestId, HashMap requestDetails, AdventNetResourceBundle rb) {
        DataObject dataObject =null;
        try{
            String technicianName ="";
            HashMap requestDetailsId = WorkFlow.getRequestWorkflowDetails(requestId);
            Long requesterId = (Long)requestDetailsId.get("requester");
            Integer wfStatus_ID = (Integer)requestDetails.get("WFStatus");

            Long ruleId = (Long)requestDetailsId.get("ruleId");
            Table baseTable = Table.getTable(WFRuleConstants.ADSMRequestWorkflowDetails);
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(null,"*"));
            Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), requestId, 0);
            query.setCriteria(criteria);

            dataObject = CommonUtil.getPersistence().get(query);

            if(!dataObject.isEmpty()){
                Iterator it = dataObject.getRows(WFRuleConstants.ADSMRequestWorkflowDetails);
                while(it.hasNext()){
                    Row row = (Row) it.next();
                    Long modifierId =(Long)row.get("MODIFIER");
                    Integer StatusId = (Integer)row.get("WORKFLOW_STATUS");
                    if(StatusId == null){
                        StatusId = (Integer)row.get("MODIFIED_STATUS");
                    }
                    String n = HelpdeskUtil.getLoginUserName(modifierId);
                    // Only rows whose status matches the request's current workflow status add to
                    // the modifier and comment macros. Several matching rows are joined with ", ",
                    // e.g. "alice, bob".
                    if(wfStatus_ID.equals(StatusId)){
                        if(requestDetails.get("admp.workflow.notification.macros.modifiername") != null){
                            requestDetails.put("admp.workflow.notification.macros.modifiername",requestDetails.get("admp.workflow.notification.macros.modifiername")+", " + n);
                        }else{
                            requestDetails.put("admp.workflow.notification.macros.modifiername",n);
                        }

                        String comments = (String)row.get("COMMENTS");
                        // An empty comment is shown as "-", giving "name: -" in the mail. A null
                        // COMMENTS value is not handled here; it throws, and the catch below ends
                        // the whole enrichment.
                        if(comments.equals("")){
                            comments = "-";
                        }
                        comments = rb.getString(n)+": "+comments;
                        if(requestDetails.get("admp.workflow.notification.macros.comments") != null){
                            requestDetails.put("admp.workflow.notification.macros.comments",requestDetails.get("admp.workflow.notification.macros.comments")+", "+comments);
                        }else{
                            requestDetails.put("admp.workflow.notification.macros.comments",comments);
                        }
                    }
                    // Every row, matching the current status or not, adds its modifier to the role
                    // that its status represents. Status 2 maps to reviewer, 3 to approver and 4
                    // to executor. Reviewer and approver names accumulate across rows, while the
                    // executor is overwritten, so the last row read wins.
                    if(StatusId.intValue() == 2) {
                        if(requestDetails.get("admp.workflow.notification.macros.reviewer")!= null){
                            requestDetails.put("admp.workflow.notification.macros.reviewer",requestDetails.get("admp.workflow.notification.macros.reviewer")+", "+n);
                        }else{
                            requestDetails.put("admp.workflow.notification.macros.reviewer",n);
                        }
                    }else if(StatusId.intValue() == 3) {
                        if(requestDetails.get("admp.workflow.notification.macros.approver")!= null){
                            requestDetails.put("admp.workflow.notification.macros.approver",requestDetails.get("admp.workflow.notification.macros.approver")+", "+n);
                        }else{
                            requestDetails.put("admp.workflow.notification.macros.approver",n);
                        }
                    }else if(StatusId.intValue() == 4) {
                        {
                            requestDetails.put("admp.workflow.notification.macros.executor",n);
                        }
                    }
                }
            }
            // When a request is still in the created state and nobody has modified it, the
            // requester's name fills the modifier macro. This relies on getRequestDetails having
            // already set the requestor key.
            if(wfStatus_ID.equals(WFRuleConstants.WORKFLOW_STATUS_CREATED) && requestDetails.get("admp.workflow.notification.macros.modifiername")==null && requestDetails.get("admp.workflow.notification.macros.requestor")!=null){
                requestDetails.put("admp.workflow.notification.macros.modifiername", requestDetails.get("admp.workflow.notification.macros.requestor"));
            }
            // Technicians already assigned to the pending stage take precedence
            int workflowStatus = (Integer)requestDetails.get("nextWorkflowStatus");
            if(workflowStatus > 0) {
                String assignee = WFAssigningRuleUtil.getAssignedTechnicians(requestId, rb);
                if(!assignee.isEmpty()) {
                    if(workflowStatus == WFRuleConstants.WORKFLOW_STATUS_REVIEWED) {
                        requestDetails.put("admp.workflow.notification.macros.reviewer", assignee);
                    } else if(workflowStatus == WFRuleConstants.WORKFLOW_STATUS_APPROVED) {
                        requestDetails.put("admp.workflow.notification.macros.approver", assignee);
                    } else if(workflowStatus == WFRuleConstants.WORKFLOW_STATUS_COMMITED) {
                        requestDetails.put("admp.workflow.notification.macros.executor", assignee);
                    }
                }
            }
            WFAssignToRule ruledetails = new WFAssignToRule(ruleId, rb);
            ruledetails.initRuleResultData(0L,true,false);

            // Rule-based names are computed only for roles that still have no entry in the map
            // after the history and pending-stage passes. containsKey is used rather than a null
            // check, so a key that was put with an empty string counts as already set.
            if(!requestDetails.containsKey("admp.workflow.notification.macros.reviewer")){
                technicianName = getAssignedTechnicians(2l, ruledetails, rb, requestId,requesterId);
                requestDetails.put("admp.workflow.notification.macros.reviewer",technicianName);
            }
            if(!requestDetails.containsKey("admp.workflow.notification.macros.approver")){
                technicianName = getAssignedTechnicians(3l, ruledetails, rb, requestId,requesterId);
                requestDetails.put("admp.workflow.notification.macros.approver",technicianName);
            }
            if(!requestDetails.containsKey("admp.workflow.notification.macros.executor")){
                technicianName = getAssignedTechnicians(4l, ruledetails, rb,requestId,requesterId);
                requestDetails.put("admp.workflow.notification.macros.executor",technicianName);
            }

            // These defaults make the modifier and comment macros always present as strings, so
            // template substitution never sees a missing key unless an exception ended the method
            // earlier.
            if(!requestDetails.containsKey("admp.workflow.notification.macros.modifiername")){
                requestDetails.put("admp.workflow.notification.macros.modifiername","");
            }
            if(!requestDetails.containsKey("admp.workflow.notification.macros.comments")){
                requestDetails.put("admp.workflow.notification.macros.comments","");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds a comma-joined, de-duplicated list of display names for the given stage, where
     * nextWorkFlow is used as the board id. Sources are tried in order: the custom macro's
     * managers, the request-manager macro, direct rule assignees, and finally the board members.
     * Because a HashSet is used, the order of names in the result is not fixed. If an exception
     * occurs, the names collected so far are still returned.
     */
    public static String getAssignedTechnicians(Long nextWorkFlow, WFAssignToRule ruleDetails, AdventNetResourceBundle rb, Long requestId, Long requesterId) {
        Set<String> technicianList = new HashSet<>();
        try {
            ArrayList<Properties> assignToList = ruleDetails.getAssignToList(nextWorkFlow);
            String macro = ruleDetails.getAssignedToMacro(nextWorkFlow);
            boolean isExcludeReq = ruleDetails.isExcludeRequester(nextWorkFlow);

            if(macro != null){ //Check if it was assign by Custom macro
                WFAssigneeMacro wfAssigneeMacro = WFAssigneeMacroHandler.getWFAssigneeMacro(macro, requestId);
                if(wfAssigneeMacro == null) {
                    // An unresolved custom macro short-circuits everything else and yields "-".
                    return "-";
                }
                Hashtable<String, ArrayList<String>> managerDnVsGuid = wfAssigneeMacro.getManagerVsGuid();
                Set keys = managerDnVsGuid.keySet();
                ArrayList<String> managerDNList = new ArrayList<>();
                managerDNList.addAll(keys);
                Hashtable managerDetailsHash = WFAssigneeMacroUtil.getManagerDetails(managerDNList);

                if (managerDNList != null && managerDNList.size() > 0) {
                    ArrayList<Long> loginIdList = new ArrayList<>();
                    for (int i = 0; i < managerDNList.size(); i++) {
                        String managerDN = managerDNList.get(i);
                        Hashtable managerDetail = (Hashtable) managerDetailsHash.get(managerDN);
                        // A manager DN that has no entry in managerDetailsHash makes managerDetail
                        // null, which throws here. The catch then returns whatever names have been
                        // gathered up to that point.
                        Long loginId = (Long) managerDetail.get("LOGIN_ID");
                        if(isExcludeReq && requesterId.equals(loginId)){
                            continue;
                        }
                        if (loginId != null && WorkFlowUserHandler.isAuthorizedToManage(nextWorkFlow, loginId)) {
                            loginIdList.add(loginId);
                        }
                    }
                    if (loginIdList.size() > 0) {
                        List<String> loginList = HelpdeskUtil.getLoginUserNames(loginIdList, rb);
                        technicianList.addAll(loginList);
                    }
                }
            }
            // A custom macro that resolves to no authorized manager falls back to the admin
            // login's name, so the later admin and board fallbacks are not reached for this case.
            if (macro != null && technicianList.isEmpty()) {
                technicianList.add(rb.getString(HelpdeskUtil.getLoginUserName(CommonUtil.ADMIN_LOGIN_ID)));
            }
            String reqMgrMacro = ruleDetails.getAssignedToMgrMacro(nextWorkFlow);
            if(reqMgrMacro != null) {
                Hashtable requestdetails = WFAssigningRuleUtil.getRequestDetails(requestId);
                ArrayList<Properties> assignToMacroList = WFAssigneeMacroHandler.populateAssignedToMacros(reqMgrMacro, requestdetails, nextWorkFlow);
                ArrayList loginIdList = new ArrayList();
                for(Properties properties : assignToMacroList){
                    Long loginId = Long.parseLong(properties.get("LOGIN_ID").toString());
                    // The admin login is never excluded as the requester, even when the rule
                    // excludes the requester.
                    if(isExcludeReq && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
                        if(loginId.equals(requesterId)){
                            continue;
                        }
                    }
                    loginIdList.add(loginId);
                }

                if (loginIdList.size() > 0) {
                    List<String> loginList = HelpdeskUtil.getLoginUserNames(loginIdList, rb);
                    technicianList.addAll(loginList);
                }
            }
            if (assignToList != null && assignToList.size() > 0) { //Technicians assigned directly by the rule
                List<Long> loginIdList = new ArrayList<>();
                for ( Properties props : assignToList) {
                    String classType = (String)props.get("CLASSTYPE");
                    if("GROUP".equalsIgnoreCase(classType)) {
                        // Group entries contribute no names here. If every entry is a group or the
                        // excluded requester, the list stays empty and the board members are used
                        // instead.
                        continue; // groups are skipped
                    }
                    Long loginId = Long.parseLong((String)props.get("LOGIN_ID"));
                    if(isExcludeReq && loginId.equals(requesterId)){
                        continue;
                    }
                    loginIdList.add(loginId);
                }
                List<String> loginList = HelpdeskUtil.getLoginUserNames(loginIdList, rb);
                technicianList.addAll(loginList);
            } else if(macro != null || reqMgrMacro != null) { // fall back to the admin name
                if(technicianList.isEmpty()) {
                    technicianList.add(rb.getString("admp.deleg.hdt_deleg.view_hdt.text.admin"));
                }
            }
            // This is the last resort: every member of the stage's board is listed, and the
            // exclude-requester setting is not applied.
            if(technicianList.isEmpty()) {
                SelectQuery query = new SelectQueryImpl(Table.getTable(WorkFlowUserHandler.ADSM_BOARD_MEMBERS));
                Criteria criteria = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"), nextWorkFlow, 0);
                query.addSelectColumn(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"));
                query.addSelectColumn(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "LOGIN_ID"));
                query.addSelectColumn(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "TYPE_OF_DATA"));
                query.setCriteria(criteria);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                if(!dataObject.isEmpty()){
                    Iterator<?> it = dataObject.getRows(WorkFlowUserHandler.ADSM_BOARD_MEMBERS);
                    List loginIds =new ArrayList();
                    while(it.hasNext()){
                        Row row =(Row)it.next();
                        loginIds.add(row.get("LOGIN_ID"));
                    }
                    List<String> loginList = HelpdeskUtil.getLoginUserNames(loginIds, rb);
                    technicianList.addAll(loginList);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        // An empty set produces "", which getRequestWorkflowDetails stores as is.
        return String.join(",", technicianList);
    }


    public static HashMap getRequestDetails(Long requestId,AdventNetResourceBundle rb,Long loginId){
        HashMap requestDetails = new HashMap();
        try{

            SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequests));
            query.addSelectColumn(Column.getColumn(null,"*"));
            query.addJoin( new Join(WFRuleConstants.ADSMRequests, WFRuleConstants.ADSMRequestDetails, new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
            query.addJoin( new Join(WFRuleConstants.ADSMRequests, WFRuleConstants.ADSMRequestStatus, new String[]{"STATUS"}, new String[]{"STATUS"}, 1));
            query.addJoin( new Join(WFRuleConstants.ADSMRequests, WFRuleConstants.ADSMWorkFlowStatus, new String[]{"WORKFLOW_STATUS"}, new String[]{"WORKFLOW_STATUS"}, 1));
            query.addJoin( new Join(WFRuleConstants.ADSMRequests, WFRuleConstants.ADSMRequestPriority, new String[]{"PRIORITY"}, new String[]{"PRIORITY"}, 1));
            query.addJoin( new Join(WFRuleConstants.ADSMRequests, "AaaLogin", new String[]{"REQUESTER"}, new String[]{"LOGIN_ID"}, 1));
            query.addJoin( new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests,"REQUEST_ID"), requestId, 0);
            query.addJoin(new  Join(WFRuleConstants.ADSMRequests,"ADSMAutomation",new String[]{"REQUESTER"},new String[]{"CREATED_BY"},1));
            query.setCriteria(criteria);
            DataObject requestObject = DataAccess.get(query);
            if(!requestObject.isEmpty()){

                requestDetails.put("admp.workflow.notification.macros.requestid", requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "REQUEST_ID"));
                Long creationTime = (Long) requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "CREATION_TIME");
                Long expiryTime =(Long) requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "EXPIRY_TIME");
                // With no viewer login, the creation time is formatted for login 1.
                if(loginId == null){
                    loginId=1l;
                }
                String createdTime = DateTimeUtil.formatDate(creationTime, loginId);
                requestDetails.put("admp.workflow.notification.macros.requestor", requestObject.getFirstValue("AaaUser", "FULL_NAME"));
                requestDetails.put("admp.workflow.notification.macros.createtime", createdTime);
                requestDetails.put("admp.workflow.notification.macros.subject", requestObject.getFirstValue(WFRuleConstants.ADSMRequestDetails, "SUBJECT"));
                requestDetails.put("admp.workflow.notification.macros.description", requestObject.getFirstValue(WFRuleConstants.ADSMRequestDetails, "DESCRIPTION"));
                // A cancelled request reports the canceled workflow status and a resource key
                // instead of the joined status name. The key is presumably localised by the
                // caller.
                if(((Integer)requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "STATUS")).intValue() != WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED) {
                    requestDetails.put("WFStatus",requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "WORKFLOW_STATUS"));
                    requestDetails.put("admp.workflow.notification.macros.workstatus",requestObject.getFirstValue(WFRuleConstants.ADSMWorkFlowStatus, "WORKFLOW_STATUS_NAME"));
                } else {
                    requestDetails.put("WFStatus",WorkFlowUtil.WORKFLOW_STATUS_CANCELED);
                    requestDetails.put("admp.workflow.notification.macros.workstatus","admp.workflow.view_request.workflow_status.canceled");
                }
                Integer wfStatus =  (Integer) requestObject.getFirstValue(WFRuleConstants.ADSMRequests, "NEXT_WORKFLOW_STATUS");
                // A negative NEXT_WORKFLOW_STATUS is clamped to 0, which getRequestWorkflowDetails
                // treats as no pending stage. A null value throws, and the map returned is then
                // only partly filled.
                requestDetails.put("nextWorkflowStatus", Math.max(0,wfStatus.intValue()));
                requestDetails.put("admp.workflow.notification.macros.status", requestObject.getFirstValue(WFRuleConstants.ADSMRequestStatus,"STATUS_NAME"));

                requestDetails.put("admp.workflow.notification.macros.executelink",WFNotificationMacro.getRequestLink(requestId,rb));

                requestDetails.put("admp.workflow.notification.macros.request_link_macro",WFNotificationMacro.getRequestLink(requestId,rb));

                // The expiry macro is added only when an expiry time is set, so templates must
                // tolerate its absence.
                if(expiryTime != null) {
                    requestDetails.put("admp.workflow.notification.macros.expire.time", WorkFlowUtil.getExpireTimeDetails(expiryTime,requestId,rb).optString("forMailExpiryTime"));
                }


            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return requestDetails;
    }

}
