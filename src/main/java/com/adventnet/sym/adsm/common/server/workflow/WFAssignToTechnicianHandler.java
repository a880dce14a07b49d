/*
 * Applies one assign-to rule to a request at a given workflow step, nextId. Unless the call is an
 * update, it links the rule to the request, and in every case it updates the request's priority.
 * It then gathers assignees from the rule's list, from macro-resolved entries and from
 * macro-derived login ids, and hands them all to the assigning-rule utility. The rule and the
 * request details are fixed at construction, and any failure is printed and swallowed.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

public class WFAssignToTechnicianHandler {

    private static Logger logger = Logger.getLogger(WFAssignToTechnicianHandler.class.getName());
    private Long ruleId;
    private Hashtable requestdetails;
    private WFAssignToRule ruleDetails;

    /**
     * ruleDetails must be non-null, since its rule id is read and cached here.
     */
    public WFAssignToTechnicianHandler(Hashtable requestdetails, WFAssignToRule ruleDetails) {
        this.requestdetails = requestdetails;
        this.ruleDetails = ruleDetails;
        this.ruleId = ruleDetails.getRuleID();
    }


    /**
     * When isUpdateReq is true, the step that links the workflow to the request is skipped, and
     * assignees and priority are applied again.
     */
    public void assignWorkFlowRequest(Long requestId, Long nextId, Long currentWFElementId, Boolean isUpdateReq) {
        try {
            if (!isUpdateReq) {
                WFAssigningRuleUtil.assignWorkflowToRequest(requestId, ruleDetails.getRuleID(), nextId);
            }
            ArrayList<Properties> assignToList = ruleDetails.getAssignToList(nextId);
            if(assignToList!=null && !assignToList.isEmpty() ){
                // drop assignees that belong to a different board
                assignToList.removeIf(props->{
                    Object boardId = props.get("BOARD_ID");
                    if(boardId!=null && !Long.valueOf(boardId.toString()).equals(nextId)){
                        return true;
                    }
                    return false;
                });
            }
            Boolean isExcludeRequester = ruleDetails.isExcludeRequester(nextId);
            Integer newPriority = ruleDetails.getModifyPriorityAs(nextId);
            WFAssigningRuleUtil.updateRequestPriority(newPriority, requestId);
            String reqMgrMacro = ruleDetails.getAssignedToMgrMacro(nextId);
            boolean isReqMacro = reqMgrMacro != null && reqMgrMacro.contains("%requesterManager%");
            ArrayList<Properties> assignToMacroList = WFAssigneeMacroHandler.populateAssignedToMacros(reqMgrMacro, requestdetails, nextId);
            // When getAssignToList returned null, only the macro-resolved assignees are used.
            if (assignToList == null) {
                assignToList = new ArrayList<>();
            }
            assignToList.addAll(assignToMacroList);
            // Both the assigned-to macro and the manager macro are resolved, and each login id
            // becomes a Properties carrying LOGIN_ID and its MACRO. For example, two ids from the
            // first macro give two entries tagged with it.
            String[] macros = new String[]{ruleDetails.getAssignedToMacro(nextId), ruleDetails.getAssignedToMgrMacro(nextId)};
            ArrayList macroAssignToList = new ArrayList<>();
            for (int index = 0; index < macros.length; index++) {
                ArrayList loginIds = WFAssigneeMacroHandler.populateMacroConf(macros[index], requestId, WorkFlowUtil.isTaskAssignedByMacro(requestId));
                if (loginIds != null) {
                    for (Object loginId : loginIds) {
                        Properties properties = new Properties();
                        properties.setProperty("LOGIN_ID", loginId.toString());
                        properties.setProperty("MACRO", macros[index]);
                        macroAssignToList.add(properties);
                    }
                }
            }
            // This flag only says whether the rule defines an assigned-to macro at this step,
            // whether or not that macro gave any login ids.
            boolean isReqMacroAvailable = ruleDetails.getAssignedToMacro(nextId) != null;
            WFAssigningRuleUtil.assignRequestToTechnician(assignToList, macroAssignToList, isExcludeRequester, requestId, ruleId, currentWFElementId, isReqMacroAvailable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
