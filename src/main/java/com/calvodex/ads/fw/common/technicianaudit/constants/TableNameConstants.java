package com.calvodex.ads.fw.common.technicianaudit.constants;

/**
 * <p>
 * Container class holds the complete table structure details.
 * </p>
 */

public class TableNameConstants {
	/**
	 * Class Representing the details of ADSProductAPIs Table.
	 */

	public static class ADSProductAPIs
	{
		/**
		 * These constants name tables and columns in persistence queries, so they must match the
		 * schema names exactly.
		 */
		public static final String TABLE = "ADSProductAPIs";
		public static final String API_ID = "API_ID";
		public static final String API_URL = "API_URL";
		public static final String MTCALL_NAME = "MTCALL_NAME";
		public static final String MTCALL_VALUE = "MTCALL_VALUE";
	}
		
	/**
	 * Class Representing the details of ADSTechnicianAuditModules.
	 */
	
	public static class ADSTechnicianAuditModules
	{
		/**
		 * HANDLER_CLASS_NAME holds a class name per module, stored as text and resolved by name.
		 */
		public static final String TABLE = "ADSTechnicianAuditModules";
		public static final String MODULE_ID = "MODULE_ID";
		public static final String MODULE_NAME = "MODULE_NAME";
		public static final String HANDLER_CLASS_NAME = "HANDLER_CLASS_NAME";
	}
	
	/**
	 * Class Representing the details of ADSActionTypes.
	 */
	
	public static class ADSActionTypes
	{
		/**
		 * Action types are referenced from ADSActions through ACTION_TYPE_ID.
		 */
		public static final String TABLE = "ADSActionTypes";
		public static final String TYPE_ID = "TYPE_ID";
		public static final String TYPE_NAME = "TYPE_NAME";
	}
	
	/**
	 * Class Representing the details of ADSActions.
	 */
	
	public static class ADSActions
	{
		/**
		 * ACTION_ID here is the key that the params, status and API mapping tables refer back to.
		 */
		public static final String TABLE = "ADSActions";
		public static final String ACTION_ID = "ACTION_ID";
		public static final String ACTION_NAME = "ACTION_NAME";
		public static final String ACTION_TYPE_ID = "ACTION_TYPE_ID";
	}
	
	/**
	 * Class Representing the details of ADSTechnicianAuditActionParams Table.
	 */
	
	public static class ADSTechnicianAuditActionParams
	{
		/**
		 * Each row ties a PARAM_NAME of an action to the request parameter names, and optionally a
		 * METHOD with METHOD_ARGS, used to obtain its value.
		 */
		public static final String TABLE = "ADSTechnicianAuditActionParams";
		public static final String PARAM_ID = "PARAM_ID";
		public static final String ACTION_ID = "ACTION_ID";
		public static final String PARAM_NAME = "PARAM_NAME";
		public static final String REQUEST_PARAM_NAMES = "REQUEST_PARAM_NAMES";
		public static final String METHOD = "METHOD";
		public static final String METHOD_ARGS = "METHOD_ARGS";
	}
	
	/**
	 * Class Representing the details of ADSTechnicianAuditActionStatus Table.
	 */
	
	public static class ADSTechnicianAuditActionStatus
	{
		/**
		 * Keyed by action; RESPONSE_KEY and RESPONSE_VALUE pair a response entry with a STATUS and
		 * its STATUS_MESSAGE.
		 */
		public static final String TABLE = "ADSTechnicianAuditActionStatus";
		public static final String STATUS_ID = "STATUS_ID";
		public static final String ACTION_ID = "ACTION_ID";
		public static final String STATUS = "STATUS";
		public static final String RESPONSE_KEY = "RESPONSE_KEY";
		public static final String RESPONSE_VALUE = "RESPONSE_VALUE";
		public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
	}
	
	/**
	 * Class Representing the details of ADSActionVsAPI Table.
	 */
	
	public static class ADSActionVsAPI
	{
		/**
		 * Many-to-many link between actions and product APIs.
		 */
		public static final String TABLE = "ADSActionVsAPI";
		public static final String ACTION_ID = "ACTION_ID";
		public static final String API_ID = "API_ID";
	}
	
	/**
	 * Class Representing the details of ADSTechnicianAuditModuleVsActions Table.
	 */
	
	public static class ADSTechnicianAuditModuleVsActions
	{
		/**
		 * Many-to-many link between audit modules and actions.
		 */
		public static final String TABLE = "ADSTechnicianAuditModuleVsActions";
		public static final String MODULE_ID = "MODULE_ID";
		public static final String ACTION_ID = "ACTION_ID";
	}
	
	/**
	 * Class Representing the details of ADSTechnicianAuditUserVsFields Table.
	 */
	
	public static class ADSTechnicianAuditUserVsFields
	{
		/**
		 * One row per user; SELECTED_FIELDS stores a comma separated list of field names, written
		 * and read by TechnicianAuditFieldHandler.
		 */
		public static final String TABLE = "ADSTechnicianAuditUserVsFields";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String USER_ID = "USER_ID";
		public static final String SELECTED_FIELDS = "SELECTED_FIELDS";
	}
	
}
