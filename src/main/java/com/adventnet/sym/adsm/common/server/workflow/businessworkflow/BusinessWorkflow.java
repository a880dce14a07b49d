/*
 * Decides what one user may do with one workflow request. The constructor runs init, which loads
 * the request's status, requester and rule, asks BusinessWorkflowRule for the next status, and
 * checks the technician assignments. It then asks WorkFlowUtil whether the status may change and
 * loads the board members of the next status, caching every result in fields.
 * isAllowToModifyRequestData combines those cached values with board membership and status checks,
 * and serializeToJsonObject exports most of the state. The cached fields are not refreshed after
 * construction, so a changed request needs a new instance.
 */
package com.adventnet.sym.adsm.common.server.workflow.businessworkflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Business workflow
 *
 */
public class BusinessWorkflow{

    private Long requestId                           = null;
    private Integer requestStatus                    = null;
    private Integer currentWorkFlowStatus            = null;
    private Integer nextWorkflowStatus               = null;
    /**
     * Set from isAuthorisedToManageRequest's return value; together with isAuthorizeToMangeRequest
     * it separates requests with no assignment, requests assigned to this user and requests
     * assigned only to others.
     */
    private boolean isAssignedToNextLevelBoardMember = false;
    /**
     * Set only as a side effect of isAuthorisedToManageRequest, so it stays false until init has
     * run that query.
     */
    private boolean isAuthorizeToMangeRequest        = false;
    /**
     * Login ids of the board whose BOARD_ID equals nextWorkflowStatus, filled once during init.
     */
    private ArrayList<Long> nextLevelBoardMemberList = null;
    private Long loginId                             = null;
    private Long requestorId                         = null;
    private boolean isRequestorOfThisRequest         = false;
    private boolean isAllowToModifyWorkflowStatus    = false;

    /**
     * Stores the request id and loginId and loads the workflow details through <code> init() </code>.
     * @param requestId
     * @param loginId
     */
    public BusinessWorkflow(Long requestId, Long loginId) {
        this.requestId = requestId;
        this.loginId = loginId;
        // The list must exist before init runs, because getNextLevelBoardMembers appends to it
        // instead of assigning it.
        this.nextLevelBoardMemberList = new ArrayList<Long>();
        init();
    }

    /**
     * get request status by using loginId and request id
     */
    private void init() {
        // The details map supplies WFStatus, requestStatus, ruleId, WFCount and requestor_id;
        // requestor_id is compared directly, so it must be non-null whenever loginId is set.
        HashMap requestDetails = WorkFlow.getRequestDetails(requestId, loginId);
        this.currentWorkFlowStatus = (Integer) requestDetails.get("WFStatus");
        this.requestStatus = (Integer) requestDetails.get("requestStatus");
        Long ruleId = (Long) requestDetails.get("ruleId");
        Long wFCount = (Long) requestDetails.get("WFCount");
        this.requestorId = (Long) requestDetails.get("requestor_id");
        if (loginId != null && requestorId.compareTo(loginId) == 0) {
                this.isRequestorOfThisRequest = true;
        }

        // The rule maps the current status plus WFCount to the next status, which later serves as
        // a board id; it has to be computed before the status check and the board lookup that
        // follow.
        nextWorkflowStatus = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId).getNextElement(currentWorkFlowStatus, wFCount);

        //get Current request is assigned to next level board member or not.
        this.isAssignedToNextLevelBoardMember = isAuthorisedToManageRequest();

        //Current request Allow to modify Status or not.
        this.isAllowToModifyWorkflowStatus = WorkFlowUtil.isAllowToModifyWorkflowStatus(requestId, loginId, nextWorkflowStatus);

        //get Next Level Board members of the request.
        getNextLevelBoardMembers();
    }

    /**
     * Returns true if any technician mapping for this request, for any user, has an exclude type
     * other than EXCLUDED_NOT_ASSIGNED. It also sets isAuthorizeToMangeRequest as a side effect
     * when one of those mappings belongs to the logged in user.
     */
    private Boolean isAuthorisedToManageRequest() {
        Connection connection = null;
        DataSet dataSet = null;
        boolean isAssignedToAnyOne = false;
        try {
            //Looks up the technician mappings of this request for all users.
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
            Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("WFRequestVsTechnicianMapping", "EXCLUDE_TYPE"), WFRuleConstants.EXCLUDED_NOT_ASSIGNED, 1));
            query.addJoin(new Join("ADSMRequests", "WFRequestVsTechnicianMapping", new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
            query.addSelectColumn(Column.getColumn("ADSMRequests", "REQUEST_ID"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "LOGIN_ID"));
            query.addSelectColumn(Column.getColumn("WFRequestVsTechnicianMapping", "WORKFLOW_STATUS"));
            query.setCriteria(criteria);

            //Execute the above query.
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // The loop never stops early, so the current login is matched wherever its row falls;
            // a failure before any row is read returns false and leaves the side-effect flag
            // false.
            while (dataSet.next()) {
                isAssignedToAnyOne = true;
                if (loginId != null && loginId.equals(dataSet.getValue("LOGIN_ID"))) {
                    isAuthorizeToMangeRequest = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the connection whether the query succeeded or threw.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return isAssignedToAnyOne;
    }

    /**
     * Returns the members of the executor board, queried again on every call; a data access
     * failure is printed and yields an empty list, which fails the last-level branch of
     * isAllowToModifyRequestData.
     */
    private ArrayList getLastLevelBoardMembers() {
        ArrayList lastLevelMemberList = new ArrayList();
        try {
            DataObject datatObject = CommonUtil.getPersistence().get(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"),
                    WorkFlowUserHandler.EXECUTOR_BOARD_ID, 0));
            if (!datatObject.isEmpty()) {
                Iterator iterator = datatObject.getRows(WorkFlowUserHandler.ADSM_BOARD_MEMBERS);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    lastLevelMemberList.add((Long) row.get("LOGIN_ID"));
                }
            }

        } catch (DataAccessException e) {
            e.printStackTrace();
        }

        return lastLevelMemberList;

    }

    /**
     * This method is used to get next level board members.
     *
     */
    private void getNextLevelBoardMembers() {

        try {
            // The next workflow status doubles as the board id, so these are the members of the
            // board for the stage the request moves into; an empty board or a failed query leaves
            // the list empty.
            DataObject datatObject = CommonUtil.getPersistence().get(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, "BOARD_ID"),
                    nextWorkflowStatus, 0));
            if (!datatObject.isEmpty()) {
                Iterator iterator = datatObject.getRows(WorkFlowUserHandler.ADSM_BOARD_MEMBERS);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    nextLevelBoardMemberList.add((Long) row.get("LOGIN_ID"));
                }
            }

        } catch (DataAccessException e) {
            e.printStackTrace();
        }

    }

    //To Authorize user to modify request data.
    public boolean isAllowToModifyRequestData(boolean isExecuted) {
        boolean isAllow = false;
        // Checks run in order and the first match wins, so a closed request in execute mode is
        // refused before any requester or board rights are considered. Example: a next-level board
        // member on a request with no technician mapping passes the third test because
        // isAssignedToNextLevelBoardMember is false, but if the request is mapped only to other
        // users, both flags block that member.
        if (requestStatus.equals(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED) && isExecuted) {
            isAllow = false;
        } else if (WorkFlowUserHandler.isRequesterAuthorizedToEdit(loginId, requestorId, currentWorkFlowStatus)) {
            isAllow = true;
        } else if ((isAuthorizeToMangeRequest() || !isAssignedToNextLevelBoardMember()) && getNextLevelBoardMemberList().contains(loginId)) {
            isAllow = true;
        } else {
            // The administrator and last-level board checks below apply only when isExecuted is
            // false.
            if (!isExecuted) {
                // Check logged in user administrator and check request status other than rejected
                if (currentWorkFlowStatus.intValue() != WorkFlowUtil.WORKFLOW_STATUS_REJECTED && loginId.equals(CommonUtil.ADMIN_LOGIN_ID)
                        && currentWorkFlowStatus.intValue() != WorkFlowUtil.WORKFLOW_STATUS_CANCELED && currentWorkFlowStatus.intValue() != WorkFlowUtil.WORKFLOW_STATUS_CLOSED
                        && currentWorkFlowStatus.intValue() != WorkFlowUtil.WORKFLOW_STATUS_EXPIRED) {
                    isAllow = true;

                    // check on request is assigned to any one and Administrator execute last level request or current logged in user is last level board member
                } else if ((isAuthorizeToMangeRequest() || !isAssignedToNextLevelBoardMember()) && getLastLevelBoardMembers().contains(loginId)
                        && (currentWorkFlowStatus.intValue() == WorkFlowUtil.WORKFLOW_STATUS_COMMITED)) {
                    isAllow = true;
                }
            }
        }
        return isAllow;

    }

    /**
     * This method is serialize <code>BusinessWorkflow </code> object into json string.
     *
     * @return String
     * @throws JSONException
     */
    public String serializeToJsonObject() throws JSONException {
        // requestStatus, isRequestorOfThisRequest and isAllowToModifyWorkflowStatus are not
        // exported, and org.json drops any key whose value is null, such as a null loginId.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("requestId", requestId);
        jsonObject.put("currentWorkFlowStatus", currentWorkFlowStatus);
        jsonObject.put("nextWorkflowStatus", nextWorkflowStatus);
        jsonObject.put("isAssignedToNextLevelBoardMember", isAssignedToNextLevelBoardMember);
        jsonObject.put("isAuthorizeToMangeRequest", this.isAuthorizeToMangeRequest);
        jsonObject.put("loginId", this.loginId);
        jsonObject.put("requestorId", this.requestorId);
        jsonObject.put("nextLevelBoardMemberList", this.nextLevelBoardMemberList);

        return jsonObject.toString();

    }

    public Long getRequestId() {
        return requestId;
    }

    public Integer getCurrentWorkFlowStatus() {
        return currentWorkFlowStatus;
    }

    public Integer getNextWorkflowStatus() {
        return nextWorkflowStatus;
    }

    public boolean isAssignedToNextLevelBoardMember() {
        return isAssignedToNextLevelBoardMember;
    }

    public boolean isAuthorizeToMangeRequest() {
        return isAuthorizeToMangeRequest;
    }

    public ArrayList<Long> getNextLevelBoardMemberList() {
        return nextLevelBoardMemberList;
    }

    public Long getLoginId() {
        return loginId;
    }

    public Long getRequestorId() {
        return requestorId;
    }

    /**
     * True only when loginId was non-null and equal to the requester id read in init.
     */
    public boolean isRequestorOfThisRequest() {
        return isRequestorOfThisRequest;
    }

    /**
     * Computed once during init by WorkFlowUtil against nextWorkflowStatus.
     */
    public boolean isAllowToModifyWorkflowStatus() {
        return isAllowToModifyWorkflowStatus;
    }

    /**
     * Returns false only when the lookup succeeds and finds no task set with this id in the
     * TASKSET_SCHEDULER_STARTED state; a lookup exception is printed and leaves the default true.
     */
    private boolean isTaskAllowedToEdit(Long taskId) {
        boolean isTaskAllowedToEdit = true;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"), WorkFlowUtil.TASKSET_SCHEDULER_STARTED, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"), taskId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReqMonitorTaskSet", criteria);
            if (dataObj.isEmpty()) {
                isTaskAllowedToEdit = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isTaskAllowedToEdit;
    }
}
