/*
 * Holds the string constants shared by the technician audit code: service property keys, JSON
 * keys, audit field names, status labels and a request attribute name. The property keys are read
 * through ObjectFactory.getServiceProperty, for example for the default and full field lists in
 * TechnicianAuditFieldHandler. The field names make up the comma-separated lists stored for each
 * user.
 */
package com.calvodex.ads.fw.common.technicianaudit.constants;

/**
 * {@summary Contains various constants used for Technician Audit. }
 * 
 *
 */

public class TechnicianAuditConstants
{	
	/**
	 * Name of the client table whose cached structure is dropped after a user changes the selected
	 * audit fields, so the table is rebuilt with the new columns.
	 */
	public static final String TECHNICIAN_AUDIT_UI_TABLE_NAME 				= "ADSTechnicianAuditTable";
	/**
	 * Service property keys; the two field-list keys are read with the defaults in
	 * TechnicianAuditFieldHandler as fallback.
	 */
	public static final String KEY_TECHNICIAN_AUDIT_DEFAULT_SELECTED_FIELDS = "ads.technician_audit.default_fields";
	public static final String KEY_TECHNICIAN_AUDIT_ALL_FIELDS 				= "ads.technician_audit.all_fields";
	public static final String KEY_SEARCH_EXCLUDE_FIELDS 					= "ads.technician_audit.search_exclude_fields";
	public static final String KEY_TRUNCATABLE_FIELDS 						= "ads.technician_audit.truncatable_fields";
	public static final String KEY_TIME_FIELD 								= "ads.technician_audit.time_field";
	public static final String KEY_DEFAULT_SUCCESS_MESSAGE 					= "ads.technician_audit.message.success";
	public static final String KEY_DEFAULT_FAILURE_MESSAGE 					= "ads.technician_audit.message.failure";
	public static final String KEY_DEFAULT_ACCESS_DENIED_MESSAGE 			= "ads.technician_audit.message.access_denied";
	public static final String KEY_IS_TECHNICIAN_AUDIT_ENABLED 				= "ads.technician_audit.enabled";

	public static final String PARAM_REQUEST												= "request";	
	public static final String PARAM_FIELDS 												= "FIELDS";
	public static final String COUNT 														= "COUNT";
	/**
	 * Keys of the JSON object returned by TechnicianAuditFieldHandler.getFields, one holding every
	 * configurable field and one holding the user's chosen fields.
	 */
	public static final String AVAILABLE_FIELDS 											= "AVAILABLE_FIELDS";
	public static final String SELECTED_FIELDS 												= "SELECTED_FIELDS";
	public static final String USER_ROLES 													= "USER_ROLES";
	public static final String USERS_INFO 													= "USERS_INFO";
	public static final String OPERATION_PARAM_KEY 											= "OPERATION_PARAM_KEY";
	public static final String OPERATION_PARAM_VALUE 										= "OPERATION_PARAM_VALUE";
	public static final String MODULE 														= "MODULE";
	public static final String OPERATION_NAME 												= "OPERATION_NAME";
	public static final String ACTION 														= "ACTION";
	/**
	 * These values equal the matching column names in TableNameConstants, for example
	 * HANDLER_CLASS_NAME and STATUS_MESSAGE, so renaming one side alone makes the two differ.
	 */
	public static final String HANDLER_CLASS_NAME 											= "HANDLER_CLASS_NAME";
	public static final String STATUS 														= "STATUS";
	public static final String RESPONSE_KEY 												= "RESPONSE_KEY";
	public static final String RESPONSE_VALUE 												= "RESPONSE_VALUE";
	public static final String STATUS_MESSAGE 												= "STATUS_MESSAGE";
	public static final String PARAMS 														= "PARAMS";
	public static final String PARAM_NAME 													= "PARAM_NAME";
	public static final String REQUEST_PARAM_NAMES 											= "REQUEST_PARAM_NAMES";
	public static final String METHOD 														= "METHOD";
	public static final String METHOD_ARGS 													= "METHOD_ARGS";
	
	/**
	 * Audit field names are lowercase, and getFields upper-cases them to look up display titles,
	 * so "oldvalue" uses the bundle key "OLDVALUE". These inner classes hold only compile-time
	 * constants, so the members are read as TechnicianAuditConstants.Field.TIME without any
	 * instance.
	 */
	public class Field
	{
		public static final String USER_NAME 	= "username";
		public static final String TIME 		= "time";
		public static final String PROCESS_TIME = "processtime";
		public static final String MODULE 		= "module";
		public static final String OPERATION 	= "operation";
		public static final String ACTION 		= "action";
		public static final String STATUS 		= "status";
		public static final String OLD_VALUE 	= "oldvalue";
		public static final String NEW_VALUE 	= "newvalue";
		public static final String MESSAGE 		= "message";
	}
	
	public class Status
	{
		public static final String SUCCESS 		= "Success";
		public static final String FAILURE 		= "Failure";
		public static final String ACCESS_DENIED = "Access Denied";
	}
	
	public class RequestAttribute
	{
		public static final String IGNORE_CURRENT_OPERATION = "ignoreCurrentOperation";
	}
}
