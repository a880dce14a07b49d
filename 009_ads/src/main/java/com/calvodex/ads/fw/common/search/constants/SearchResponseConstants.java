/*
 * Holds the JSON key strings written into search responses, grouped by prefix: plain keys for
 * rows, options and top data, SS_ for saved searches, FS_ for field selection and SE_ for chart
 * data. Several constants share one value, so any two of them written to the same object overwrite
 * each other.
 */
package com.calvodex.ads.fw.common.search.constants;

public class SearchResponseConstants 
{
		public static final String OPTIONS                                 = "OPTIONS";
		/**
		 * ROW_OPTIONS writes the key ROW, not ROW_OPTIONS.
		 */
		public static final String ROW_OPTIONS                             = "ROW";
		public static final String ENABLED                                 = "ENABLED";
		public static final String TABLE_OPTIONS                           = "TABLE_OPTIONS";
		/**
		 * ALLOW_TAG_UPDATE, TAG_ENABLED and SHOW_HELP_CARD use camel-case values while the
		 * surrounding keys are upper case; since JSON keys are case-sensitive, readers must use
		 * these exact strings.
		 */
		public static final String ALLOW_TAG_UPDATE                        = "allowTagUpdate";
		public static final String TAG_ENABLED                             = "tagFeatureEnabled";
		public static final String TAG_MODAL                               = "TAG_MODAL";
		public static final String SHOW_HELP_CARD                          = "showHelpCard";
		public static final String HELP_CARD_REDIRECTION                   = "HELP_CARD_REDIRECTION";
		public static final String ROWS                                    = "ROWS";
		public static final String EXPORT_DATA                             = "EXPORT_DATA";
		/**
		 * COUNT has the same value as SE_CHART_LABEL_COUNT, so both address one key on any shared
		 * object.
		 */
		public static final String COUNT                                   = "COUNT";
		public static final String FIELD                                   = "FIELD";
		public static final String PERCENT                                 = "PERCENT";
		public static final String TOPDATA                                 = "TOPDATA";
		public static final String LEASTDATA                               = "LEASTDATA";
		/**
		 * ID, LOGTYPE_ID, TITLE and SELECTED are lower-case keys; ID ("id") and LOGTYPE_ID
		 * ("logtype_id") are distinct strings.
		 */
		public static final String ID                                      = "id";
		public static final String LOGTYPE_ID                              = "logtype_id";
		public static final String TITLE                                   = "title";
		public static final String SELECTED                                = "selected";
		/**
		 * DATA ("DATA") and SE_DATA ("data") differ only in case and are therefore separate JSON
		 * keys.
		 */
		public static final String DATA                                    = "DATA";
		public static final String NAME                                    = "NAME";
		public static final String PARAMS                                  = "PARAMS";
		public static final String CUSTOM_COMPONENTS                       = "CUSTOM_COMPONENTS";
		public static final String MSG_FIELD                               = "MSG_FIELD";
		public static final String LOGTYPES_AND_FIELD_DETAILS              = "LOGTYPES_AND_FIELD_DETAILS";
		public static final String AVAILABLE_LOGTYPES_AND_FIELDS           = "AVAILABLE_LOGTYPES_AND_FIELDS";
		public static final String ALL_LOGTYPES                            = "ALL_LOGTYPES";
		public static final String LOGTYPE                                 = "LOGTYPE";
		public static final String ALL_FIELD_NAMES                         = "ALL_FIELD_NAMES";
		/**
		 * SS_SELECTED_LOGTYPES is SELECTED_LOG_TYPES here, whereas the request constants read
		 * selected log types from LOGTYPE, so a saved search in response form does not match the
		 * request key.
		 */
		public static final String SS_SAVED_SEARCH                         = "SAVED_SEARCHES";
		public static final String SS_SEARCH_NAME                          = "SEARCH_NAME";
		public static final String SS_SID                                  = "SID";
		public static final String SS_CRITERIA_TYPE                        = "CRITERIA_TYPE";
		public static final String SS_SELECTED_FIELDS                      = "SELECTED_FIELDS";
		public static final String SS_SELECTED_LOGTYPES                    = "SELECTED_LOG_TYPES";
		public static final String SS_BASIC_CRITERIA                       = "BASIC_CRITERIA";
		public static final String SS_ADVANCED_CRITERIA                    = "ADV_FORMATTED_CRITERIA";
		public static final String SS_SAVED_SEARCH_LIST                    = "SAVED_SEARCH_LIST";
		/**
		 * FS_SELECTED_FIELDS shares the value SELECTED_FIELDS with SS_SELECTED_FIELDS, and
		 * FS_ENABLED writes the key FIELDSELECTOR.
		 */
		public static final String FS_LOG_TYPES                            = "FIELD_SELECTION_LOG_TYPES";
		public static final String FS_SELECTED_FIELDS                      = "SELECTED_FIELDS";
		public static final String FS_AVAILABLE_FIELDS                     = "AVAILABLE_FIELDS";
		public static final String FS_ENABLED                              = "FIELDSELECTOR";
		public static final String SE_IMAGE                                = "IMAGE";
		public static final String SE_MAX_ENTRIES_LIMIT                    = "MAX_ENTRIES_LIMIT";
		public static final String SE_CHART_LABEL_COUNT                    = "COUNT";
		public static final String SE_DATA                                 = "data";
		
}
