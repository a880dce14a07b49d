/*
 * Names the incident feature's database tables and columns. Each nested holder keeps the table's
 * mixed-case name in TABLE and each column as an upper-case string equal to its own field name.
 * Related tables are tied only through column strings: some match exactly, such as INCIDENT_ID
 * across three holders, and some differ, such as STATUS_ID against INCIDENT_STATUS_ID. A column
 * constant should therefore come from the holder of the table being queried. A final static holder
 * computes type names at class load for the tab handler rules.
 */
package com.calvodex.ads.fw.common.incident.constants;

import com.calvodex.ads.fw.common.export.itext.ExportDataList;
import com.calvodex.ads.fw.common.incident.adapter.IncidentTabDataAdapter;
import com.calvodex.ads.fw.common.incident.export.IncidentTabExportData;

import java.util.Arrays;
import java.util.HashSet;

public class IncidentTableNameConstants {
	/**
	 * Each holder's class name is its table name upper-cased. Only TABLE keeps the exact mixed
	 * case, so table names should be taken from TABLE rather than typed.
	 */
	public final class ADSINCIDENTS {
		public static final String TABLE = "ADSIncidents";
		public static final String INCIDENT_ID = "INCIDENT_ID";
		public static final String INCIDENT_NAME = "INCIDENT_NAME";
		public static final String INCIDENT_DESCRIPTION = "INCIDENT_DESCRIPTION";
		public static final String CREATED_BY_USER_ID = "CREATED_BY_USER_ID";
		public static final String CREATED_BY = "CREATED_BY";
		public static final String CREATED_TIME = "CREATED_TIME";
		public static final String CLOSED_TIME = "CLOSED_TIME";
		public static final String DUE_DATE = "DUE_DATE";
		/**
		 * The incidents table names its severity and status columns SEVERITY_ID and STATUS_ID,
		 * while the tool-mapping and rule tables use INCIDENT_SEVERITY_ID and INCIDENT_STATUS_ID
		 * for the same link.
		 */
		public static final String SEVERITY_ID = "SEVERITY_ID";
		public static final String STATUS_ID = "STATUS_ID";
		public static final String IS_NOTES_AVAILABLE = "IS_NOTES_AVAILABLE";
 	}
	
	/**
	 * The colour column is spelt SEVERITY_COLOUR, which differs from the request key
	 * IncidentConstants.RequestConstants.COLOR ("COLOR"), so the two strings cannot stand in for
	 * each other.
	 */
	public final class ADSINCIDENTSEVERITY {
		public static final String TABLE = "ADSIncidentSeverity";
		public static final String SEVERITY_ID = "SEVERITY_ID";
		public static final String SEVERITY_COLOUR = "SEVERITY_COLOUR";
		public static final String SEVERITY = "SEVERITY";
		public static final String IS_CUSTOMIZED = "IS_CUSTOMIZED";
		public static final String CREATED_BY = "CREATED_BY";
 	}
	/**
	 * Same column layout as the severity holder, plus STATUS_UPDATE_ACTION and IS_DEFAULT, which
	 * only this holder has; STATUS_COLOUR has the same spelling difference from COLOR.
	 */
	public final class ADSINCIDENTSTATUS {
		public static final String TABLE = "ADSIncidentStatus";
		public static final String STATUS_ID = "STATUS_ID";
		public static final String STATUS_COLOUR = "STATUS_COLOUR";
		public static final String STATUS = "STATUS";
		public static final String STATUS_UPDATE_ACTION = "STATUS_UPDATE_ACTION";
		public static final String IS_CUSTOMIZED = "IS_CUSTOMIZED";
		public static final String IS_DEFAULT = "IS_DEFAULT";
	}
	/**
	 * Pairs an incident status with a TOOL_ID and that tool's own TOOL_STATUS value. The severity
	 * holder below has the same shape for severities.
	 */
	public final class ADSINCIDENTSTATUSVSTOOLSTATUS {
		public static final String TABLE = "ADSIncidentStatusVsToolStatus";
		public static final String ID = "ID";
		public static final String INCIDENT_STATUS_ID = "INCIDENT_STATUS_ID";
		public static final String TOOL_ID = "TOOL_ID";
		public static final String TOOL_STATUS = "TOOL_STATUS";
	}
	
	public final class ADSINCIDENTSEVERITYVSTOOLSEVERITY {
		public static final String TABLE = "ADSIncidentSeverityVsToolSeverity";
		public static final String ID = "ID";
		public static final String INCIDENT_SEVERITY_ID = "INCIDENT_SEVERITY_ID";
		public static final String TOOL_ID = "TOOL_ID";
		public static final String TOOL_SEVERITY = "TOOL_SEVERITY";
	}
	
	/**
	 * Links an incident to a TOOL_ID through two ticket columns, TICKET_IDENTIFIER and
	 * TICKET_DOC_ID, both kept per row.
	 */
	public final class ADSINCIDENTVSTICKETINTEGRATEDTOOL {
		public static final String TABLE = "ADSIncidentVsTicketIntegratedTool";
		public static final String INCIDENT_VS_TICKET_ID = "INCIDENT_VS_TICKET_ID";
		public static final String INCIDENT_ID = "INCIDENT_ID";
		public static final String TOOL_ID = "TOOL_ID";
		public static final String TICKET_IDENTIFIER = "TICKET_IDENTIFIER";
		public static final String TICKET_DOC_ID = "TICKET_DOC_ID";
	}
	
	/**
	 * Shares the ASSIGN_TO and USER_NAME strings with ADSINCIDENTRULEVSUSER, but its own id column
	 * is INCIDENT_VS_USER_MAPPING_ID and its parent column is INCIDENT_ID rather than
	 * INCIDENT_RULE_ID.
	 */
	public final class ADSINCIDENTVSUSER {
		public static final String TABLE = "ADSIncidentVsUser";
		public static final String INCIDENT_VS_USER_MAPPING_ID = "INCIDENT_VS_USER_MAPPING_ID";
		public static final String INCIDENT_ID = "INCIDENT_ID";
		public static final String ASSIGN_TO = "ASSIGN_TO";
		public static final String USER_NAME = "USER_NAME";
	}
	
	/**
	 * TAB_ID here is the same string as ADSINCIDENTPARTICIPANTSDATAHANDLER.TAB_ID, which is the
	 * only column name the two holders have in common.
	 */
	public final class ADSINCIDENTUITABDETAILS {
		public static final String TABLE = "ADSIncidentUITabDetails";
		public static final String TAB_ID = "TAB_ID";
		public static final String TAB_NAME = "TAB_NAME";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final String UI_COMPONENT_TYPE = "UI_COMPONENT_TYPE";
		public static final String TAB_DATA_HANDLER_CLASS = "TAB_DATA_HANDLER_CLASS";
		public static final String PRIORITY = "PRIORITY";
	}
	
	/**
	 * UNIQUE_ID is also the id column name in the participants holder, so the column string alone
	 * does not tell the two tables apart.
	 */
	public final class ADSINCIDENTUSERDATA {
		public static final String TABLE = "ADSIncidentUserData";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String OVERALL_CLOSING_TIME = "OVERALL_CLOSING_TIME";
		public static final String AVERAGE_CLOSING_TIME = "AVERAGE_CLOSING_TIME";
		public static final String TOTAL_NUMBER_OF_INCIDENTS = "TOTAL_NUMBER_OF_INCIDENTS";
		public static final String TOTAL_NUMBER_OF_INCIDENTS_CLOSED = "TOTAL_NUMBER_OF_INCIDENTS_CLOSED";
	}
	
	public final class ADSINCIDENTPARTICIPANTSDATAHANDLER {
		public static final String TABLE = "ADSIncidentParticipantsDataHandler";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String TAB_ID = "TAB_ID";
		public static final String FIELD_ID = "FIELD_ID";
		public static final String PARTICIPANT_DISPLAY_NAME = "PARTICIPANT_DISPLAY_NAME";
		public static final String DATA_FORMATTER_CLASS = "DATA_FORMATTER_CLASS";
	}
	
	/**
	 * MESSAGE_KEY and HEADER_KEY are the only columns here besides the activity id and name.
	 */
	public final class ADSINCIDENTACTIVITYDETAILS {
		public static final String TABLE = "ADSIncidentActivityDetails";
		public static final String ACTIVITY_ID = "ACTIVITY_ID";
		public static final String ACTIVITY_NAME = "ACTIVITY_NAME";
		public static final String MESSAGE_KEY = "MESSAGE_KEY";
		public static final String HEADER_KEY = "HEADER_KEY";
	}
	
	public final class ADSINCIDENTRULES {
		public static final String TABLE = "ADSIncidentRules";
		public static final String INCIDENT_RULE_ID = "INCIDENT_RULE_ID";
		public static final String INCIDENT_RULE_NAME = "INCIDENT_RULE_NAME";
		public static final String INCIDENT_RULE_DESCRIPTION = "INCIDENT_RULE_DESCRIPTION";
		public static final String CREATED_BY_USER_ID = "CREATED_BY_USER_ID";
		public static final String CREATED_BY = "CREATED_BY";
		public static final String INCIDENT_SEVERITY_ID = "INCIDENT_SEVERITY_ID";
		/**
		 * Holds both THRESHOLD_VALUE and THRESHOLD_TIME_RANGE as separate columns, next to an
		 * IS_ENABLED flag column.
		 */
		public static final String THRESHOLD_VALUE = "THRESHOLD_VALUE";
		public static final String THRESHOLD_TIME_RANGE = "THRESHOLD_TIME_RANGE";
		public static final String IS_ENABLED = "IS_ENABLED";
	}
	
	public final class ADSINCIDENTRULEVSUSER {
		public static final String TABLE = "ADSIncidentRuleVsUser";
		public static final String RULE_VS_USER_MAPPING_ID = "RULE_VS_USER_MAPPING_ID";
		public static final String INCIDENT_RULE_ID = "INCIDENT_RULE_ID";
		public static final String ASSIGN_TO = "ASSIGN_TO";
		public static final String USER_NAME = "USER_NAME";
	}
	
	/**
	 * The four criteria holders from here down are linked only by repeated strings.
	 * CRITERIA_FIELD_TYPE_ID appears here and in the field-details holder, while CRITERIA_FIELD_ID
	 * and OPTION_ID join field details to comparison options through the field-vs-options holder.
	 */
	public final class ADSINCIDENTRULECRITERIAFIELDTYPES {
		public static final String TABLE = "ADSIncidentRuleCriteriaFieldTypes";
		public static final String CRITERIA_FIELD_TYPE_ID = "CRITERIA_FIELD_TYPE_ID";
		public static final String CRITERIA_FIELD_TYPE = "CRITERIA_FIELD_TYPE";
		/**
		 * FIELD_TYPE_CLIENT_ID sits beside the table's own CRITERIA_FIELD_TYPE_ID, giving each
		 * field type two id columns; the options holder mirrors this with OPTION_ID and
		 * OPTION_CLIENT_ID.
		 */
		public static final String FIELD_TYPE_CLIENT_ID = "FIELD_TYPE_CLIENT_ID";
		
	}
	
	public final class ADSINCIDENTRULECRITERIAFIELDCOMPARISONOPTIONS {
		public static final String TABLE = "ADSIncidentRuleCriteriaFieldComparisonOptions";
		public static final String OPTION_ID = "OPTION_ID";
		public static final String OPTION_CLIENT_ID = "OPTION_CLIENT_ID";
		public static final String OPTION = "OPTION";
	}
	
	public final class ADSINCIDENTRULECRITERIAFIELDDETAILS {
		public static final String TABLE = "ADSIncidentRuleCriteriaFieldDetails";
		public static final String CRITERIA_FIELD_ID = "CRITERIA_FIELD_ID";
		public static final String CRITERIA_FIELD_NAME = "CRITERIA_FIELD_NAME";
		public static final String CRITERIA_FIELD_DISPLAY_NAME = "CRITERIA_FIELD_DISPLAY_NAME";
		public static final String CRITERIA_FIELD_TYPE_ID = "CRITERIA_FIELD_TYPE_ID";
		public static final String CRITERIA_FIELD_HANDLER_CLASS = "CRITERIA_FIELD_HANDLER_CLASS";
	}
	
	/**
	 * A pure mapping table: apart from MAPPING_ID it holds only the two id columns taken from the
	 * field-details and comparison-options holders.
	 */
	public final class ADSINCIDENTRULECRITERIAFIELDVSOPTIONS {
		public static final String TABLE = "ADSIncidentRuleCriteriaFieldVsOptions";
		public static final String MAPPING_ID = "MAPPING_ID";
		public static final String CRITERIA_FIELD_ID = "CRITERIA_FIELD_ID";
		public static final String OPTION_ID = "OPTION_ID";
	}
	/** 
	 * Constants related to the Incident Tab implementations
	 */
	public static class ADSIncidentTabSecurityConstants {
		/** The handler class allowed for incident tabs */
		public static final String ALLOWED_TAB_HANDLER_CLASS = IncidentTabExportData.class.getName();
		/**
		 * The interfaces an incident tab handler class is allowed to implement:
		 * IncidentTabDataAdapter and ExportDataList
		 */
		public static final HashSet<String> ALLOWED_TAB_HANDLER_INTERFACE = new HashSet<String>(Arrays.asList(IncidentTabDataAdapter.class.getName(), ExportDataList.class.getName()));
	}
}
