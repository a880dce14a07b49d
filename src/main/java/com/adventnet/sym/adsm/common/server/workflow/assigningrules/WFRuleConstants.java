package com.adventnet.sym.adsm.common.server.workflow.assigningrules;

import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

/**
 * Names of the workflow tables, the kinds of assigning rule, the workflow stage a rule assigns
 * (review, approval, execution), how a technician is kept out of a request, and the request and
 * workflow status ids (those of WorkFlowUtil).
 */
public final class WFRuleConstants {

    private WFRuleConstants() {
    }

    // Tables
    public static final String ADSMRequests = "ADSMRequests";
    public static final String ADSMRequestDetails = "ADSMRequestDetails";
    public static final String ADSMRequestActionDetails = "ADSMRequestActionDetails";
    public static final String ADSMRequestWorkflowDetails = "ADSMRequestWorkflowDetails";
    public static final String ADSMRequestFilter = "ADSMRequestFilter";
    public static final String ADSMRequestPriority = "ADSMRequestPriority";
    public static final String ADSMRequestStatus = "ADSMRequestStatus";
    public static final String ADSMRequestSubCategory = "ADSMRequestSubCategory";
    public static final String ADSMAttributeDetails = "ADSMAttributeDetails";
    public static final String ADSMTotalColumnWorkFlows = "ADSMTotalColumnWorkFlows";
    public static final String ADSMViewColumnWorkFlows = "ADSMViewColumnWorkFlows";
    public static final String ADSMViewRequestAttributes = "ADSMViewRequestAttributes";
    public static final String ADSMWorkFlowActions = "ADSMWorkFlowActions";
    public static final String ADSMWorkFlowAttributeDetails = "ADSMWorkFlowAttributeDetails";
    public static final String ADSMWorkFlowCategoryReports = "ADSMWorkFlowCategoryReports";
    public static final String ADSMWorkFlowComment = "ADSMWorkFlowComment";
    public static final String ADSMWorkFlowResultChanges = "ADSMWorkFlowResultChanges";
    public static final String ADSMWorkFlowStatus = "ADSMWorkFlowStatus";

    // RULE_TYPE_ID of ADSMWorkflowRule: rules of workflow requests and of access certification
    public static final Integer WF_RULE = 1;
    public static final Integer ACC_RULE = 2;

    // RULE_TRIGGER_ID: the stage of the workflow the rule assigns technicians to
    public static final Long RULE_TRIGGER_REVIEWER = 1L;
    public static final Long RULE_TRIGGER_APPROVER = 2L;
    public static final Long RULE_TRIGGER_EXECUTOR = 3L;

    // EXCLUDE_TYPE of WFRequestVsTechnicianMapping
    /** Assigned to the request. */
    public static final Long NOT_EXCLUDED = 0L;
    /** Kept out without being an assignee (the requester, when requesters may not act on their own requests). */
    public static final Long EXCLUDED_NOT_ASSIGNED = 1L;
    /** An assignee who is kept out, being the requester. */
    public static final Long EXCLUDED_ASSIGNED = 2L;

    // Request status
    public static final int WORKFLOW_REQUEST_STAUS_OPEN = WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN;
    public static final int WORKFLOW_REQUEST_STAUS_CLOSED = WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED;
    public static final int WORKFLOW_REQUEST_STAUS_ERROR = WorkFlowUtil.WORKFLOW_REQUEST_STAUS_ERROR;
    public static final int WORKFLOW_REQUEST_STAUS_CANCELED = WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CANCELLED;
    public static final int WORKFLOW_REQUEST_STAUS_EXPIRED = WorkFlowUtil.WORKFLOW_REQUEST_STAUS_EXPIRED;

    // Workflow status
    public static final int WORKFLOW_STATUS_CREATED = WorkFlowUtil.WORKFLOW_STATUS_CREATED;
    public static final int WORKFLOW_STATUS_REVIEWED = WorkFlowUtil.WORKFLOW_STATUS_REVIEWED;
    public static final int WORKFLOW_STATUS_APPROVED = WorkFlowUtil.WORKFLOW_STATUS_APPROVED;
    public static final int WORKFLOW_STATUS_COMMITED = WorkFlowUtil.WORKFLOW_STATUS_COMMITED;
    public static final int WORKFLOW_STATUS_REJECTED = WorkFlowUtil.WORKFLOW_STATUS_REJECTED;
    public static final int WORKFLOW_STATUS_CLOSED = WorkFlowUtil.WORKFLOW_STATUS_CLOSED;
    public static final int WORKFLOW_STATUS_CANCELED = WorkFlowUtil.WORKFLOW_STATUS_CANCELED;
    public static final int WORKFLOW_STATUS_SCHEDULED = WorkFlowUtil.WORKFLOW_STATUS_SCHEDULED;
    public static final int WORKFLOW_STATUS_EXPIRED = WorkFlowUtil.WORKFLOW_STATUS_EXPIRED;
}
