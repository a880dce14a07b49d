/*
 * Groups the incident feature's string keys and values, plus three int codes, into nested holder
 * classes sorted by purpose. Every field is static final, and all but the one HashSet are
 * compile-time constants. The compiler therefore copies their values into each class that reads
 * them, so a changed value here only reaches callers once they are recompiled. The holders have no
 * methods. The only mutable state they share is that set.
 */
package com.calvodex.ads.fw.common.incident.constants;

import com.calvodex.ads.fw.common.api.AuthenticationConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.common.incident.IncidentManagementInterface;

import java.util.Arrays;
import java.util.HashSet;

public class IncidentConstants {
	/**
	 * Values are bare identifiers with no package prefix, all five distinct, so they act as lookup
	 * keys rather than loadable class names.
	 */
	public final class ImplClasses {
		public static final String UTIL_ADAPTER_IMPL = "INCIDENT_UTIL_IMPL";
		public static final String DETAILS_ADAPTER_IMPL = "INCIDENT_DETAILS_IMPL";
		public static final String TAB_DATA_PROVIDER_ADAPTER_IMPL = "INCIDENT_TAB_DATA_ADAPTER_IMPL";
		public static final String RULE_ADAPTER_IMPL = "INCIDENT_RULE_ADAPTER_IMPL";
		public static final String TICKET_TAB_DATA_PROVIDER_ADAPTER_IMPL = "INCIDENT_TICKET_TAB_DATA_ADAPTER_IMPL";
	}

	public final class Strings {
		/**
		 * Both splitters are single characters that String.split treats literally. The underscore
		 * also occurs inside many keys in this file, so splitting a name such as
		 * CREATED_TIME_MILLIS on it yields three parts (CREATED, TIME, MILLIS), not two.
		 */
		public static final String UI_TABLE_COLUMN_NAME_SPLITTER = "_";
		public static final String UI_TABLE_COLUMN_FILTER_SPLITTER = ":";
	}

	public final class ParticipantConstants {
		public static final String ACTORS = "ACTORS";
		public static final String NAME = "NAME";
		public static final String TITLE = "TITLE";
		/**
		 * ParticipantConstants.VALUE, RequestConstants.VALUE and AdditionalData.VALUE all hold
		 * "VALUE", so they compare equal at runtime even though they sit in separate holders.
		 */
		public static final String VALUE = "VALUE";
	}

	public final class TabNameConstants {
		public static final String EVIDENCE = "EVIDENCE";
		public static final String NOTES = "NOTES";
		public static final String ACTIVITY = "ACTIVITY";
	}

	public final class RequestConstants {
		public static final String INCIDENT_AGE = "INCIDENT_AGE";
		public static final String IS_CLOSED = "IS_CLOSED";
		public static final String CREATED_TIME_MILLIS = "CREATED_TIME_MILLIS";
		public static final String DUE_DATE_CLASS_COLUMN = "DUE_DATE_CLASS";
		/**
		 * Unlike its neighbours this is a value, a style class name, rather than a key;
		 * DUE_DATE_CLASS_COLUMN above is the key under which it would be stored.
		 */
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
		 * ID and TITLE are lower-case, and string keys are case-sensitive. So "id" here equals
		 * RuleCriteriaConstants.OPTION_ID but not FieldConstants.ID, which is "INCIDENT_ID".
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
		public static final String GET_REMEDIATION_DATA = "GET_REMEDIATION_DATA";
		/**
		 * These three user keys switch to lower-case forms, so they cannot be matched against the
		 * upper-case keys above without exact case.
		 */
		public static final String USER_ID = "user_id";
		public static final String USER_TIMEZONE = "timezone";
		public static final String USER_LOCALE = "locale";
	}

	public final class FieldConstants {
		/**
		 * Holds the same string as IncidentTableNameConstants.ADSINCIDENTS.INCIDENT_ID, so the
		 * field key and the column name coincide.
		 */
		public static final String ID = "INCIDENT_ID";
		public static final String INCIDENT_TIME = "INCIDENT_TIME";
		public static final String MESSAGE = "MESSAGE";
		public static final String FORMATTED_MESSAGE = "FORMATTED_MESSAGE";
		public static final String TITLE = "TITLE";
		public static final String TEXT = "TEXT";
		public static final String ADDED_BY = "INCIDENT_ADDED_BY";
		public static final String DESCRIPTION = "DESCRIPTION";
		/**
		 * The only field value carrying the ADSF_ prefix; it does not follow the constant's own
		 * name.
		 */
		public static final String TAB = "ADSF_INCIDENT_TAB";
		public static final String UUID = "INCIDENT_UUID";
		public static final String LOG_OBTAINED_FROM = "LOG_OBTAINED_FROM";
	}

	public final class RemediationConstants {
		/**
		 * The TEXT constants and EXPORT_KEY hold dotted keys rather than display text.
		 */
		public static final String NO_ACTION_TAKEN_TEXT = "ads.common.text.no_action_taken";
		/**
		 * The icon constants mix types: SUCCESS_ICON is a space-separated class list while
		 * NO_ACTION_TAKEN_ICON and FAILED_ICON are boolean false. Anything reading an ICON value
		 * chosen from these must accept either type.
		 */
		public static final boolean NO_ACTION_TAKEN_ICON = false;
		public static final String SUCCESS_TEXT = "ads.common.text.success";
		public static final String SUCCESS_ICON = "fw-inline-icon fw-icn-thumb fw-mt-m6";
		public static final String FAILED_TEXT = "ads.common.text.failed";
		public static final boolean FAILED_ICON = false;
		public static final String REMEDIATION_DATA = "REMEDIATION_DATA";
		public static final String EXPORT_KEY = "ads.incident.remediation_taken";
		public static final String TEXT = "TEXT";
		public static final String ICON = "ICON";
	}
	public final class AdditionalData {
		public static final String ADDITIONAL_DATA = "ADDITIONAL_DATA";
		public static final String KEY = "KEY";
		public static final String VALUE = "VALUE";
	}

	public final class RuleConstants {
		/**
		 * Inside RuleConstants an unqualified Strings resolves to this nested holder, not to
		 * IncidentConstants.Strings, because the inner declaration shadows the outer one.
		 */
		public final class Strings {
			public static final String INCIDENT_CREATION_SEPARATOR = "_";
		}

		public final class RuleCriteriaConstants {
			public static final String RULE_SELECT_OPERATORS = "OPERATORS";
			public static final String OPTIONS = "options";
			public static final String OPTION_VALUE = "value";
			public static final String OPTION_TITLE = "title";
			public static final String CRITERIA_FIELDS = "FIELDS";
			public static final String CRITERIA_GROUPS = "groups";
			public static final String OPTION_ID = "id";
			public static final String DEFAULT_VALUE = "defaultValue";
			public static final String DEFAULT_TITLE = "defaultTitle";
			public static final String VALUE_OPTIONS = "valueOptions";
			
			/**
			 * FIELD_TYPE is the key; the int codes NUMBER_FIELD_TYPE, TEXT_FIELD_TYPE and
			 * SELECT_FIELD_TYPE below are the values stored under it.
			 */
			public static final String FIELD_TYPE = "type";
			
			public static final String RULE_CRITERIA = "RULE_CRITERIA";
			public static final String IS_ARR = "isArr";
			public static final String LOGIC = "logic";
			public static final String CRITERIA = "crit";
			public static final String KEY = "key";
			public static final String TITLE = "title";
			public static final String CONDITION = "condi";
			/**
			 * Three distinct consecutive codes, 101 to 103. Being compile-time constants, they can
			 * serve directly as switch case labels.
			 */
			public static final int NUMBER_FIELD_TYPE = 101;
			public static final int TEXT_FIELD_TYPE = 102;
			public static final int SELECT_FIELD_TYPE = 103;
		}
	}
	/**
	 * Declared static, unlike the other holders, because a HashSet field is not a constant
	 * variable. Inner classes could only declare static fields that are compile-time constants
	 * before Java 16, so this field needs a static nested class there.
	 */
	public static class IncidentSecurityConstants
	{
		/**
		 * Built once at class initialisation from getName, so it holds fully qualified binary
		 * names that follow any rename or move of the three types. A membership test succeeds only
		 * on an exact string match with one of those names.
		 */
		public static final HashSet<String> ALLOWED_IMPL_CLASS =  new HashSet<String>(Arrays.asList(IncidentManagementInterface.class.getName(), IncidentManagementConstants.class.getName(), AuthenticationConstants.class.getName()));
	}

}
