/*
 * Collects the string keys and small int codes the incident module refers to by name, one set per
 * nested final class, so callers write paths such as IncidentConstants.RequestConstants.STATUS.
 * Nothing is computed and there is no state or call order. Every field is a static final
 * compile-time constant, which Java copies into each class that uses it, so a changed value only
 * takes effect in callers that are recompiled.
 */
package com.calvodex.ads.fw.common.incident.constants;

/**
 * Constants used for incident management.
 */
public class IncidentConstants {

	/**
	 * Implementation classes of incident modules.
	 */
	public final class ImplClasses {
		/**
		 * The values are plain keys, not Java class names; all four differ and each starts with
		 * INCIDENT_.
		 */
		public static final String UTIL_ADAPTER_IMPL = "INCIDENT_UTIL_IMPL";
		public static final String DETAILS_ADAPTER_IMPL = "INCIDENT_DETAILS_IMPL";
		public static final String TAB_DATA_PROVIDER_ADAPTER_IMPL = "INCIDENT_TAB_DATA_ADAPTER_IMPL";
		public static final String RULE_ADAPTER_IMPL = "INCIDENT_RULE_ADAPTER_IMPL";
	}


	/**
	 * String constants
	 */
	public final class Strings {

		/**
		 * Neither _ nor : is a regular-expression metacharacter, so String.split would treat both
		 * literally; a value that itself contains the splitter would be cut at that point.
		 */
		public static final String UI_TABLE_COLUMN_NAME_SPLITTER    = "_";
		public static final String UI_TABLE_COLUMN_FILTER_SPLITTER  = ":";

	}

	/**
	 * VALUE here and RequestConstants.VALUE hold the same string, so the two cannot be told apart
	 * when used as keys in one map.
	 */
	public final class ParticipantConstants {
		public static final String ACTORS = "ACTORS";
		public static final String NAME = "NAME";
		public static final String TITLE = "TITLE";
		public static final String VALUE = "VALUE";
	}
	
	public final class TabNameConstants {
		public static final String EVIDENCE = "EVIDENCE";
		public static final String NOTES = "NOTES";
		public static final String ACTIVITY = "ACTIVITY";
	}

	/**
	 * Constants used as request parameter/attribute data
	 */
	public final class RequestConstants {

		/**
		 * These keys are case-sensitive and mix styles: most are upper case, but ID, TITLE and
		 * DISABLED_ROW are lower or camel case and OVERDUE_CLASS holds text-red, so a lookup must
		 * use the exact spelling.
		 */
		public static final String INCIDENT_AGE = "INCIDENT_AGE";
		public static final String IS_CLOSED = "IS_CLOSED";
		public static final String CREATED_TIME_MILLIS = "CREATED_TIME_MILLIS";
		public static final String DUE_DATE_CLASS_COLUMN = "DUE_DATE_CLASS";
		public static final String OVERDUE_CLASS = "text-red";
		public static final String TABS = "TABS";
		public static final String TAB_COMPONENTS = "TAB_COMPONENTS";
		public static final String KEY = "KEY";
		public static final String VALUE = "VALUE";
		public static final String ASSIGNEE = "ASSIGNEE";
		public static final String SEVERITY = "SEVERITY";
		public static final String STATUS = "STATUS";
		public static final String COLOR = "COLOR";
		/**
		 * ID here is id, unlike FieldConstants.ID, which is INCIDENT_ID; they are not
		 * interchangeable.
		 */
		public static final String ID = "id";
		public static final String TITLE = "title";
		public static final String SERVER_VALUE = "SERVER_VALUE";
		public static final String CLIENT_VALUE = "CLIENT_VALUE";
		public static final String INCIDENT_DATA = "INCIDENT_DATA";
		public static final String INCIDENT_TAB_DATA = "INCIDENT_TAB_DATA";
		public static final String INCIDENT_LIST = "INCIDENT_LIST";
		public static final String SHOW_MORE_DETAILS = "SHOW_MORE_DETAILS";
		public static final String START_FROM = "START_FROM";
		public static final String LIMIT = "LIMIT";
		public static final String SEARCH_VALUE = "SEARCH_VALUE";
		public static final String DISABLED_ROW = "disabledRow";
		public static final String INCIDENT_RULE_DATA = "INCIDENT_RULE_DATA";
		public static final String TIMEZONE = "TIMEZONE";
	}

	/**
	 * Field constants.
	 */
	public final class FieldConstants {
		
		/**
		 * ID holds the same string as IncidentTableNameConstants.ADSINCIDENTS.INCIDENT_ID, and TAB
		 * alone carries the ADSF_ prefix.
		 */
		public static final String ID                   = "INCIDENT_ID";
		public static final String INCIDENT_TIME        = "INCIDENT_TIME";
		public static final String MESSAGE              = "MESSAGE";
		public static final String FORMATTED_MESSAGE    = "FORMATTED_MESSAGE";
		public static final String TITLE                = "TITLE";
		public static final String TEXT                = "TEXT";
		public static final String ADDED_BY             = "INCIDENT_ADDED_BY";
		public static final String DESCRIPTION          = "DESCRIPTION";
		public static final String TAB                  = "ADSF_INCIDENT_TAB";
		public static final String UUID                 = "INCIDENT_UUID";

	}

	public final class RuleConstants {
		
		public final class RuleCriteriaConstants {
			
			/**
			 * Some values repeat: OPTION_TITLE and TITLE are both title, and OPTION_ID is id, the
			 * same as RequestConstants.ID.
			 */
			public static final String RULE_SELECT_OPERATORS = "OPERATORS";
			public static final String OPTIONS               = "options";
			public static final String OPTION_VALUE          = "value";
			public static final String OPTION_TITLE          = "title";
			public static final String CRITERIA_FIELDS       = "FIELDS";
			public static final String CRITERIA_GROUPS       = "groups";
			public static final String OPTION_ID             = "id";
			public static final String DEFAULT_VALUE         = "defaultValue";
			public static final String DEFAULT_TITLE         = "defaultTitle";
			public static final String VALUE_OPTIONS         = "valueOptions";
			public static final String FIELD_TYPE            = "type";
			public static final String RULE_CRITERIA         = "RULE_CRITERIA";
			public static final String IS_ARR                = "isArr";
			public static final String LOGIC                  = "logic";
			public static final String CRITERIA              = "crit";
			public static final String KEY                   = "key";
			public static final String TITLE                 = "title";
			public static final String CONDITION             = "condi";
			
			/**
			 * The three field-type codes are 101, 102 and 103; they must stay distinct for an
			 * equality test to tell the types apart.
			 */
			public static final int NUMBER_FIELD_TYPE        = 101;
			public static final int TEXT_FIELD_TYPE          = 102;
			public static final int SELECT_FIELD_TYPE        = 103;
			
			
		}

		public final class Strings {
			
			/**
			 * This Strings class is separate from IncidentConstants.Strings, so code using both
			 * must qualify the one it means; this separator equals UI_TABLE_COLUMN_NAME_SPLITTER.
			 */
			public static final String INCIDENT_CREATION_SEPARATOR    = "_";
			
		}
		
	}


}
