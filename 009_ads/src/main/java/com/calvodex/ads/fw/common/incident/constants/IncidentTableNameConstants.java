/*
 * Lists the table and column names of the incident data model, one nested final class per table,
 * each with a TABLE field for the table name and one string field per column. Nothing here runs or
 * holds state. The values are compile-time constants copied into callers, so renaming a table or
 * column means changing the value here and recompiling every class that reads it. Several column
 * names recur across tables, as noted on the classes below.
 */
package com.calvodex.ads.fw.common.incident.constants;

/**
 * Incident table name constants
 */
public class IncidentTableNameConstants {

	/**
	 * INCIDENT_ID, SEVERITY_ID and STATUS_ID carry the same strings as the matching fields of
	 * ADSINCIDENTVSUSER, ADSINCIDENTSEVERITY and ADSINCIDENTSTATUS.
	 */
	public final class ADSINCIDENTS {

		public static final String TABLE                    = "ADSIncidents";
		public static final String INCIDENT_ID              = "INCIDENT_ID";
		public static final String INCIDENT_NAME            = "INCIDENT_NAME";
		public static final String INCIDENT_DESCRIPTION     = "INCIDENT_DESCRIPTION";
		public static final String CREATED_BY_USER_ID       = "CREATED_BY_USER_ID";
		public static final String CREATED_BY               = "CREATED_BY";
		public static final String CREATED_TIME             = "CREATED_TIME";
		public static final String CLOSED_TIME              = "CLOSED_TIME";
		public static final String DUE_DATE                 = "DUE_DATE";
		public static final String SEVERITY_ID              = "SEVERITY_ID";
		public static final String STATUS_ID                = "STATUS_ID";
		public static final String IS_NOTES_AVAILABLE       = "IS_NOTES_AVAILABLE";

	}


	/**
	 * IS_CUSTOMIZED and CREATED_BY reuse column names found in ADSINCIDENTSTATUS and ADSINCIDENTS,
	 * so a SQL query over two of these tables needs table-qualified names to stay unambiguous.
	 */
	public final class ADSINCIDENTSEVERITY {

		public static final String TABLE                = "ADSIncidentSeverity";
		public static final String SEVERITY_ID          = "SEVERITY_ID";
		public static final String SEVERITY_COLOUR      = "SEVERITY_COLOUR";
		public static final String SEVERITY             = "SEVERITY";
		public static final String IS_CUSTOMIZED        = "IS_CUSTOMIZED";
		public static final String CREATED_BY           = "CREATED_BY";

	}

	public final class ADSINCIDENTSTATUS {

		public static final String TABLE                    = "ADSIncidentStatus";
		public static final String STATUS_ID                = "STATUS_ID";
		public static final String STATUS_COLOUR            = "STATUS_COLOUR";
		public static final String STATUS                   = "STATUS";
		public static final String STATUS_UPDATE_ACTION     = "STATUS_UPDATE_ACTION";
		public static final String IS_CUSTOMIZED            = "IS_CUSTOMIZED";
		public static final String IS_DEFAULT               = "IS_DEFAULT";

	}

	/**
	 * INCIDENT_ID matches ADSINCIDENTS.INCIDENT_ID, and ASSIGN_TO and USER_NAME have the same
	 * names as in ADSINCIDENTRULEVSUSER.
	 */
	public final class ADSINCIDENTVSUSER {

		public static final String TABLE                    = "ADSIncidentVsUser";
		public static final String INCIDENT_VS_USER_MAPPING_ID = "INCIDENT_VS_USER_MAPPING_ID";
		public static final String INCIDENT_ID              = "INCIDENT_ID";
		public static final String ASSIGN_TO                = "ASSIGN_TO";
		public static final String USER_NAME                = "USER_NAME";

	}

	/**
	 * TAB_ID is also a column of ADSINCIDENTPARTICIPANTSDATAHANDLER; TAB_DATA_HANDLER_CLASS is
	 * only a column name, not a class reference.
	 */
	public final class ADSINCIDENTUITABDETAILS {

		public static final String TABLE                    = "ADSIncidentUITabDetails";
		public static final String TAB_ID                   = "TAB_ID";
		public static final String TAB_NAME                 = "TAB_NAME";
		public static final String DISPLAY_NAME             = "DISPLAY_NAME";
		public static final String UI_COMPONENT_TYPE        = "UI_COMPONENT_TYPE";
		public static final String TAB_DATA_HANDLER_CLASS   = "TAB_DATA_HANDLER_CLASS";
		public static final String PRIORITY                 = "PRIORITY";
	}

	/**
	 * UNIQUE_ID is also a column of ADSINCIDENTPARTICIPANTSDATAHANDLER, so the name alone does not
	 * say which table's key is meant.
	 */
	public final class ADSINCIDENTUSERDATA {

		public static final String TABLE                            = "ADSIncidentUserData";
		public static final String UNIQUE_ID                        = "UNIQUE_ID";
		public static final String OVERALL_CLOSING_TIME             = "OVERALL_CLOSING_TIME";
		public static final String AVERAGE_CLOSING_TIME             = "AVERAGE_CLOSING_TIME";
		public static final String TOTAL_NUMBER_OF_INCIDENTS        = "TOTAL_NUMBER_OF_INCIDENTS";
		public static final String TOTAL_NUMBER_OF_INCIDENTS_CLOSED = "TOTAL_NUMBER_OF_INCIDENTS_CLOSED";

	}

	public final class ADSINCIDENTPARTICIPANTSDATAHANDLER {

		public static final String TABLE                        = "ADSIncidentParticipantsDataHandler";
		public static final String UNIQUE_ID                    = "UNIQUE_ID";
		public static final String TAB_ID                       = "TAB_ID";
		public static final String FIELD_ID                     = "FIELD_ID";
		public static final String PARTICIPANT_DISPLAY_NAME     = "PARTICIPANT_DISPLAY_NAME";
		public static final String DATA_FORMATTER_CLASS         = "DATA_FORMATTER_CLASS";

	}

	/**
	 * MESSAGE_KEY and HEADER_KEY name columns only; the keys stored in them are not defined here.
	 */
	public final class ADSINCIDENTACTIVITYDETAILS {

		public static final String TABLE                = "ADSIncidentActivityDetails";
		public static final String ACTIVITY_ID          = "ACTIVITY_ID";
		public static final String ACTIVITY_NAME        = "ACTIVITY_NAME";
		public static final String MESSAGE_KEY          = "MESSAGE_KEY";
		public static final String HEADER_KEY           = "HEADER_KEY";

	}

	/**
	 * Rules call their severity column INCIDENT_SEVERITY_ID rather than SEVERITY_ID as in
	 * ADSINCIDENTS and ADSINCIDENTSEVERITY, so a match on equal column names would not pair them;
	 * CREATED_BY_USER_ID and CREATED_BY repeat the ADSINCIDENTS names.
	 */
	public final class ADSINCIDENTRULES {
		public static final String TABLE                    = "ADSIncidentRules";
		public static final String INCIDENT_RULE_ID         = "INCIDENT_RULE_ID";
		public static final String INCIDENT_RULE_NAME       = "INCIDENT_RULE_NAME";
		public static final String INCIDENT_RULE_DESCRIPTION  = "INCIDENT_RULE_DESCRIPTION";
		public static final String CREATED_BY_USER_ID       = "CREATED_BY_USER_ID";
		public static final String CREATED_BY               = "CREATED_BY";
		public static final String INCIDENT_SEVERITY_ID     = "INCIDENT_SEVERITY_ID";
		public static final String THRESHOLD_VALUE          = "THRESHOLD_VALUE";
		public static final String THRESHOLD_TIME_RANGE     = "THRESHOLD_TIME_RANGE";
		public static final String IS_ENABLED               = "IS_ENABLED";

	}

	/**
	 * Same layout as ADSINCIDENTVSUSER, with INCIDENT_RULE_ID, matching
	 * ADSINCIDENTRULES.INCIDENT_RULE_ID, in place of INCIDENT_ID.
	 */
	public final class ADSINCIDENTRULEVSUSER {

		public static final String TABLE                        = "ADSIncidentRuleVsUser";
		public static final String RULE_VS_USER_MAPPING_ID      = "RULE_VS_USER_MAPPING_ID";
		public static final String INCIDENT_RULE_ID             = "INCIDENT_RULE_ID";
		public static final String ASSIGN_TO                    = "ASSIGN_TO";
		public static final String USER_NAME                    = "USER_NAME";

	}

	/**
	 * CRITERIA_FIELD_TYPE_ID also appears in ADSINCIDENTRULECRITERIAFIELDDETAILS.
	 */
	public final class ADSINCIDENTRULECRITERIAFIELDTYPES {

		public static final String TABLE                            = "ADSIncidentRuleCriteriaFieldTypes";
		public static final String CRITERIA_FIELD_TYPE_ID           = "CRITERIA_FIELD_TYPE_ID";
		public static final String CRITERIA_FIELD_TYPE              = "CRITERIA_FIELD_TYPE";
		public static final String FIELD_TYPE_CLIENT_ID             = "FIELD_TYPE_CLIENT_ID";

	}

	/**
	 * OPTION_ID also appears in ADSINCIDENTRULECRITERIAFIELDVSOPTIONS.
	 */
	public final class ADSINCIDENTRULECRITERIAFIELDCOMPARISONOPTIONS {

		public static final String TABLE                = "ADSIncidentRuleCriteriaFieldComparisonOptions";
		public static final String OPTION_ID            = "OPTION_ID";
		public static final String OPTION_CLIENT_ID     = "OPTION_CLIENT_ID";
		public static final String OPTION               = "OPTION";

	}

	/**
	 * CRITERIA_FIELD_ID also appears in ADSINCIDENTRULECRITERIAFIELDVSOPTIONS, and
	 * CRITERIA_FIELD_TYPE_ID in ADSINCIDENTRULECRITERIAFIELDTYPES.
	 */
	public final class ADSINCIDENTRULECRITERIAFIELDDETAILS {

		public static final String TABLE                            = "ADSIncidentRuleCriteriaFieldDetails";
		public static final String CRITERIA_FIELD_ID                = "CRITERIA_FIELD_ID";
		public static final String CRITERIA_FIELD_NAME              = "CRITERIA_FIELD_NAME";
		public static final String CRITERIA_FIELD_DISPLAY_NAME      = "CRITERIA_FIELD_DISPLAY_NAME";
		public static final String CRITERIA_FIELD_TYPE_ID           = "CRITERIA_FIELD_TYPE_ID";
		public static final String CRITERIA_FIELD_HANDLER_CLASS     = "CRITERIA_FIELD_HANDLER_CLASS";

	}

	/**
	 * Apart from its own MAPPING_ID, both columns carry the same names as the keys of the
	 * field-details and comparison-options tables.
	 */
	public final class ADSINCIDENTRULECRITERIAFIELDVSOPTIONS {

		public static final String TABLE                = "ADSIncidentRuleCriteriaFieldVsOptions";
		public static final String MAPPING_ID           = "MAPPING_ID";
		public static final String CRITERIA_FIELD_ID    = "CRITERIA_FIELD_ID";
		public static final String OPTION_ID            = "OPTION_ID";

	}
}
