/*
 * Table names, column names and numeric codes for the workflow SLA feature, grouped by table with
 * each table's columns following its name. WFSlaToRule uses the SLA table column names as keys
 * into the Properties loaded by WFSlaHandler.getSlaDetails. It also uses the two SLA type codes to
 * tag each SLA.
 */
package com.adventnet.sym.adsm.common.server.workflow.sla;

/**
 * This class contains only constants.
 */
public class WFSlaConstants {
	
	/**
	 * WFSlaToRule reads SLA_NAME, SLA_DESCRIPTION, IS_ENABLED, SLA_TYPE_ID, PRIORITY and
	 * RESPONSE_TIME by these exact strings, so renaming one breaks loading.
	 */
	public static final String WF_SLA_TABLE = "ADSMWorkflowSLA";
	public static final String SLA_ID = "SLA_ID";
	public static final String SLA_NAME = "SLA_NAME";
	public static final String SLA_DESCRIPTION = "SLA_DESCRIPTION";
	public static final String IS_ENABLED = "IS_ENABLED";
	public static final String PRIORITY = "PRIORITY";
	/**
	 * Holds a JSON string; WFSlaToRule defaults it to {day:0,hour:0,minute:0} and parses it back
	 * in toJSONObject.
	 */
	public static final String RESPONSE_TIME = "RESPONSE_TIME";
	public static final String CREATED_BY = "CREATED_BY";
	public static final String CREATED_TIME = "CREATED_TIME";
	public static final String LAST_MODIFIED_BY = "LAST_MODIFIED_BY";
	public static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
	public static final String SLA_TYPE_ID = "SLA_TYPE_ID";
	
	/**
	 * Columns of the condition fields table.
	 */
	public static final String WF_SLA_CONDITION_FIELDS = "WFSLAConditionFields";
	public static final String FIELD_ID = "FIELD_ID";
	public static final String DEFAULT_COMPONENT_ID = "DEFAULT_COMPONENT_ID";
	public static final String FIELD_NAME = "FIELD_NAME";
	public static final String PROPERTY_NAME = "PROPERTY_NAME";
	public static final String FIELD_GROUP = "FIELD_GROUP";
	
	/**
	 * Columns of the condition details table.
	 */
	public static final String WF_SLA_CONDITION_DETAILS = "WFSLAConditionDetails";
	public static final String SLA_FIELD_ID = "SLA_FIELD_ID";
	public static final String MATCH_CRITERIA_ID = "MATCH_CRITERIA_ID";
	public static final String PROCESSING_ORDER = "PROCESSING_ORDER";
	public static final String PROCESS_MATCH_CRITERIA = "PROCESS_MATCH_CRITERIA";
	
	/**
	 * Columns of the single-value condition input table.
	 */
	public static final String WF_SLA_CONDITION_INPUT_DETAILS = "WFSLAConditionInputDetails";
	public static final String SLA_FIELD_SINGLE_INPUT_ID = "SLA_FIELD_SINGLE_INPUT_ID";
	public static final String VARIABLE_NAME = "VARIABLE_NAME";
	public static final String VALUE = "VALUE";
	public static final String IS_MULTIPLE_VALUE = "IS_MULTIPLE_VALUE";
	
	/**
	 * Columns of the multiple-value condition input table, with separate client and server values.
	 */
	public static final String WF_SLA_CONDITION_MULTIPLE_INPUTS = "WFSLAConditionMultipleInputs";
	public static final String SLA_FIELD_MULTIPLE_INPUT_ID = "SLA_FIELD_MULTIPLE_INPUT_ID";
	public static final String CLIENT_VALUE = "CLIENT_VALUE";
	public static final String SERVER_VALUE = "SERVER_VALUE";
	
	/**
	 * Columns of the escalation table.
	 */
	public static final String WF_SLA_ESCALATION = "WFSLAEscalation";
	public static final String ESCALATION_ID = "ESCALATION_ID";
	public static final String LEVEL = "LEVEL";
	public static final String ESCALATION_TIME = "ESCALATION_TIME";
	public static final String NOTIFY_TIME = "NOTIFY_TIME";
	public static final String EXCLUDE_REQUESTER = "EXCLUDE_REQUESTER";
	
	/**
	 * Columns of the escalation action table.
	 */
	public static final String WF_SLA_ESCALATION_ACTION = "WFSLAEscalationAction";
	public static final String ACTION_ID = "ACTION_ID";
	public static final String ACTION_NAME = "ACTION_NAME";
	public static final String ACTION_DEFINITION = "ACTION_DEFINITION";
	public static final String ACTION_CLASS_NAME = "ACTION_CLASS_NAME";
	
	/**
	 * Columns of the escalation action details table.
	 */
	public static final String WF_SLA_ESCALATION_ACTION_DETAILS = "WFSLAEscalationActionDetails";
	public static final String ACTION_DETAILS_ID = "ACTION_DETAILS_ID";
	public static final String ACTION_VALUE = "ACTION_VALUE";
	
	/**
	 * Four distinct action type codes, 1 to 4; a stored code must match one of these to be
	 * recognised.
	 */
	public final static int ASSIGNEE_ACTION = 1;
	public final static int PRIORITY_ACTION = 2;
	public final static int STATUS_ACTION = 3;
	public final static int NOTIFICATION_ACTION = 4;
	
	/**
	 * Columns of the SLA notification table.
	 */
	public static final String WF_SLA_NOTIFICATION = "WFSLANotification";
	public static final String SLA_NOTIFICATION_ID = "SLA_NOTIFICATION_ID";
	public static final String MGMT_NOTIFICATION_TEMPLATE_ID = "MGMT_NOTIFICATION_TEMPLATE_ID";
	
	/**
	 * Columns of the SLA assignee table.
	 */
	public static final String WF_SLA_ASSIGNEE = "WFSLAAssignee";
	public static final String SLA_ASSIGNEE_ID = "SLA_ASSIGNEE_ID";
	public static final String IS_GROUP = "IS_GROUP";
	public static final String LOGIN_ID = "LOGIN_ID";
	
	/**
	 * Columns of the request-to-SLA mapping table.
	 */
	public static final String WF_REQUEST_SLA = "WFRequestSLA";
	public static final String MAPPING_ID = "MAPPING_ID";
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final String SCHEDULE_TIME = "SCHEDULE_TIME";
	public static final String IS_SCHEDULED_NOTIFICATION = "IS_SCHEDULED_NOTIFICATION";
	public static final String WORKFLOW_STATUS = "WORKFLOW_STATUS";
	public static final String NEXT_WORKFLOW_STATUS = "NEXT_WORKFLOW_STATUS";
	public static final String RULE_ID = "RULE_ID";
	
	/**
	 * Columns of the request SLA audit table.
	 */
	public static final String WF_REQUEST_SLA_AUDIT = "WFRequestSLAAudit";
	public static final String AUDIT_ID = "AUDIT_ID";
	public static final String AUDIT_TIME = "AUDIT_TIME";
	public static final String EXECUTION_STATUS = "EXECUTION_STATUS";
	
	/**
	 * Three distinct outcome codes, 0 to 2.
	 */
	public static final int SUCCESS_STATUS = 0;
	public static final int CANCELLED_STATUS = 1;
	public static final int FAILED_STATUS = 2;
	
	/**
	 * SLA type codes; the WFSlaToRule JSON constructor picks ACC_SLA when "isAcc" is true and
	 * WF_SLA otherwise, including when the flag is missing. They are boxed Integers, so compare
	 * them with equals rather than ==.
	 */
	public static final Integer WF_SLA = 1;
	public static final Integer ACC_SLA = 2;
	
}
