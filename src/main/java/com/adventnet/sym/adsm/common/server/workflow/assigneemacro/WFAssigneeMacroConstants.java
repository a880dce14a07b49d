/*
 * Holds the table and column names used by workflow assignee macros, kept as string constants so
 * every query spells them the same way. The names cover the macro definition table, the per-action
 * macro configuration table, and three manager mapping tables. Those mapping tables are keyed by
 * task result, multi-input and CSV result. They share columns such as OBJECT_GUID, MANAGER_GUID
 * and VALIDATION_STATUS. Only constants are declared; there is no behaviour.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigneemacro;

public class WFAssigneeMacroConstants {
	public static final String WF_ASSIGNEE_MACRO_TABLE = "WFAssigneeMacro";
	public static final String WF_ACTION_MACRO_CONF_TABLE = "WFActionMacroConfiguration";
	public static final String MACRO_ID = "MACRO_ID";
	public static final String WF_ACTION_ID = "WF_ACTION_ID";
	public static final String MACRO = "MACRO";
	public static final String MACRO_NAME = "MACRO_NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String CLASS_NAME = "CLASS_NAME";
	public static final String UNIQUE_ID = "UNIQUE_ID";
	public static final String MODIFY_OBJECT_MANAGER_MACRO_TABLE = "ReqMonitorTaskResultManagerMapping";
	public static final String REQ_MONITOR_TASK_RESULT_ID = "REQ_MONITOR_TASK_RESULT_ID";
	public static final String REQ_MONITOR_TASK_ID = "REQ_MONITOR_TASK_ID";
	public static final String OBJECT_GUID = "OBJECT_GUID";
	public static final String MANAGER_GUID = "MANAGER_GUID";
	public static final String VALIDATION_STATUS = "VALIDATION_STATUS";
	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String MANAGER_DISTINGUISHED_NAME = "MANAGER_DISTINGUISHED_NAME";
	public static final String MANAGER_GROUP_GUID = "MANAGER_GROUP_GUID";
	public static final String GROUP_MANAGER_MACRO_TABLE = "ReqMonitorTaskMultiInputManagerMapping";
	public static final String REQ_MONITOR_TASK_MULTIPLE_INPUT_ID = "REQ_MONITOR_TASK_MULTIPLE_INPUT_ID";
	public static final String SERVER_VALUE = "SERVER_VALUE";
	public static final String TEMPLATE_MANAGER_MACRO_TABLE = "ReqMonitorTaskCSVResultManagerMapping";
	public static final String OBJECT_INDEX_ID = "OBJECT_INDEX_ID";
	public static final String IS_TEMPLATE_VALUE = "IS_TEMPLATE_VALUE";
	
	/**
	 * Collects the three manager mapping table names, in modify-object, group and template order,
	 * so callers can loop over them as one set.
	 */
	public static final String[] MACRO_DETAILS_TABLES = new String[] {
																		MODIFY_OBJECT_MANAGER_MACRO_TABLE,
																		GROUP_MANAGER_MACRO_TABLE,
																		TEMPLATE_MANAGER_MACRO_TABLE
																	};
																	
}
