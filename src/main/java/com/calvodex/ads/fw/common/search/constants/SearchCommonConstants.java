/*
 * Holds shared string keys for search. Groups cover implementation slots, saved, shared and
 * history search kinds, UI customisation flags, hidden-word and notification text keys, and dotted
 * keys read from the search config properties file. Every member is a public static final String,
 * so the values are compile-time constants inlined into callers. Lookups are exact and
 * case-sensitive, and several values differ in case or wording from their constant names, so a
 * caller must use the constant rather than spell the key from its name.
 */
package com.calvodex.ads.fw.common.search.constants;

public class SearchCommonConstants
{
	/**
	 * Each implementation-slot key in this group has a value identical to its constant name,
	 * including SAVE_SEARCH_IMPL_CLASS and SEARCH_QUERY_EXECUTOR, which lack the _IMPL ending of
	 * the others.
	 */
	public static final String SEARCH_INITIAL_DATA_IMPL = "SEARCH_INITIAL_DATA_IMPL";

	public static final String LOGTYPE_FIELD_IMPL = "LOGTYPE_FIELD_IMPL";

	public static final String LOGTYPE_CACHE_IMPL = "LOGTYPE_CACHE_IMPL";

	public static final String SEARCH_PRODUCT_CUSTOMIZATION_IMPL = "SEARCH_PRODUCT_CUSTOMIZATION_IMPL";

	public static final String SAVE_SEARCH_IMPL_CLASS = "SAVE_SEARCH_IMPL_CLASS";

	public static final String SEARCH_PRE_PROCESS_IMPL = "SEARCH_PRE_PROCESS_IMPL";

	public static final String SEARCH_DATA_RETRIEVAL_IMPL = "SEARCH_DATA_RETRIEVAL_IMPL";

	public static final String SEARCH_FORMATTING_IMPL = "SEARCH_FORMATTING_IMPL";

	public static final String SEARCH_TOP_LEAST_DATA_HANDLER_IMPL = "SEARCH_TOP_LEAST_DATA_HANDLER_IMPL";

	public static final String SEARCH_QUERY_EXECUTOR = "SEARCH_QUERY_EXECUTOR";

	/**
	 * The three search-kind values are written in mixed case, as SavedSearch, SharedSearch and
	 * SearchHistory, not in the upper case of their constant names.
	 */
	public static final String SAVED_SEARCH = "SavedSearch";

	public static final String SHARED_SEARCH = "SharedSearch";

	public static final String SEARCH_HISTORY = "SearchHistory";

	/**
	 * The value is the lower-case word basic, so a match against BASIC in upper case fails.
	 */
	public static final String BASIC = "basic";

	public static final String ADD_TO_INCIDENT_OPTION="ADD_TO_INCIDENT_OPTION";

	public static final String CREATE_INCIDENT_ACCESS="CREATE_INCIDENT_ACCESS";

	public static final String SEARCH_ALTERNATE_DATA_SOURCE="SEARCH_ALTERNATE_DATA_SOURCE";

	/**
	 * Search Customization Related To UI
	 */

	public static final String SEARCH_SHOW_SAVEAS 					= "SEARCH_SHOW_saveAs";
	public static final String SEARCH_DELETE_SAVE_SEARCH 			= "SEARCH_DELETE_SAVE_SEARCH";
	public static final String SEARCH_DELETE_SHARE 					= "SEARCH_DELETE_SHARE";
	public static final String SEARCH_SHARE_SAVE_SEARCH				= "SEARCH_SHARE_SAVE_SEARCH";
	public static final String SEARCH_EDIT_CHART 					= "SEARCH_EDIT_CHART";
	/**
	 * In this group some values keep a lower-case tail, such as SEARCH_HIDE_topLeast_export and
	 * SEARCH_ALLOW_tag_update, while others such as SEARCH_EDIT_CHART match their names exactly. A
	 * key built from the constant name alone can therefore miss.
	 */
	public static final String SEARCH_HIDE_TOPLEAST_EXPORT 			= "SEARCH_HIDE_topLeast_export";
	public static final String SEARCH_HIDE_TABLE_ROW_ACTIONS 		= "SEARCH_HIDE_table_row_actions";
	public static final String SEARCH_ALLOW_TAG_UPDATE 				= "SEARCH_ALLOW_tag_update";
	public static final String SEARCH_GRAPH_CLICK 					= "SEARCH_GRAPH_CLICK";
	public static final String SEARCH_ROW_ACTION 					= "SEARCH_ROW_ACTION";
	public static final String SEARCH_SHOW_FIELD_EXTRACTION			= "SEARCH_SHOW_FIELD_EXTRACTION";
	public static final String SEARCH_SHOW_HOW_TO_EXTRACT_FIELDS	= "SEARCH_SHOW_HOW_TO_EXTRACT_FIELDS";
	public static final String SEARCH_SHOW_ATA						= "SEARCH_SHOW_ATA";
	public static final String SEARCH_TAGS_ENABLED					= "SEARCH_TAGS_ENABLED";
	public static final String SEARCH_FS_ENABLED					= "SEARCH_FS_ENABLED";
	public static final String SEARCH_SS_ENABLED					= "SEARCH_SS_ENABLED";
	public static final String SEARCH_SS_SAVELOGTYPES				= "SEARCH_SS_SAVELOGTYPES";
	public static final String SEARCH_SHOW_ALL_FIELDS				= "SEARCH_SHOW_ALL_FIELDS";

	public static final String SEARCH_REDIRECTION_ALERT				= "SEARCH_REDIRECTION_ALERT";
	public static final String SEARCH_REDIRECTION_REPORT			= "SEARCH_REDIRECTION_REPORT";
	public static final String SEARCH_REDIRECTION_RULE				= "SEARCH_REDIRECTION_RULE";
	/**
	 * The three SHOW_REDIRECTION values use the SEARCH_SHOW_ prefix followed by redirection_saveAs
	 * and a capitalised target. The plain REDIRECTION values above them stay fully upper case.
	 */
	public static final String SEARCH_SHOW_REDIRECTION_ALERT		= "SEARCH_SHOW_redirection_saveAsAlert";
	public static final String SEARCH_SHOW_REDIRECTION_REPORT		= "SEARCH_SHOW_redirection_saveAsReport";
	public static final String SEARCH_SHOW_REDIRECTION_RULE			= "SEARCH_SHOW_redirection_saveAsRule";
	public static final String SEARCH_GRAPH_SLOWLOAD				= "SEARCH_GRAPH_SLOWLOAD";

	public static final String SEARCH_SORT 							= "SEARCH_SORT";
	/**
	 * Hidden Word Related Customizations
	 */

	public static final String USER_NAME 					= "USER_NAME";
	/**
	 * This value is the same string as SearchRequestConstants.SS_SEARCH_NAME, so either constant
	 * reads the same JSON key.
	 */
	public static final String SEARCH_NAME 					= "SEARCH_NAME";

	/**
	 * The notifier keys follow two styles: the action id is joined by underscores, and the three
	 * text keys are dotted and differ only in their last segment (shared, revoked, deleted).
	 */
	public static final String SHOW_SEARCH 					= "showSearch";
	public static final String ACTION_VIEW_SEARCH 			= "ads_search_notifier_action_view_search";
	public static final String TEXT_SEARCH_SHARED 			= "ads.search.notifier.text.search.shared";
	public static final String TEXT_SEARCH_REVOKED 			= "ads.search.notifier.text.search.revoked";
	public static final String TEXT_SEARCH_DELETED 			= "ads.search.notifier.text.search.deleted";

	/**
	 * Keys for search-config.properties file
	 */

	public static final String SEARCH_CONFIG_PROPERTY_PATH 						= "ads.search.config_properties.file_path";

	/**
	 * Keys from here on are dotted property names under the ads.search prefix, apart from the
	 * notification mail group. The value of SEARCH_CONFIG_PROPERTY_PATH names the property that
	 * holds the file path.
	 */
	public static final String SEARCH_TIME_FIELD 									= "ads.search.fields.time.field";

	public static final String SEARCH_FS_DEFAULT_FIELDS 							= "ads.search.fields.fieldSelection.defaultFields";

	/**
	 * This key uses the segments field.selection.excluded.fields, while the default-fields key
	 * above uses fields.fieldSelection.defaultFields. The two keys share no common prefix beyond
	 * ads.search.
	 */
	public static final String SEARCH_FS_EXCLUDED_FIELDS 							= "ads.search.field.selection.excluded.fields";

	public static final String SEARCH_UNKNOWN_LOGTYPE_VIEW_FIELDS 					= "ads.search.logs.unknownlogtypeviewfields";

	public static final String SEARCH_CRITERIA_BUILDER_EXCLUDED_FIELDS 				= "ads.search.criteriabuilder.excluded.fields";

	/**
	 * The notification mail keys sit outside the ads.search prefix; four end in _url and two in
	 * _mail.
	 */
	public static final String CONFIG_KEY_NOTIF_MAIL_ANNOUNCEMENT = "com.zoho.ela.notification.mail.announcement_url";
	public static final String CONFIG_KEY_NOTIF_MAIL_FORUM = "com.zoho.ela.notification.mail.forum_url";
	public static final String CONFIG_KEY_NOTIF_MAIL_HELP = "com.zoho.ela.notification.mail.help_url";
	public static final String CONFIG_KEY_NOTIF_MAIL_SUPPORT = "com.zoho.ela.notification.mail.support_mail";
	public static final String CONFIG_KEY_NOTIF_MAIL_FACEBOOK = "com.zoho.ela.notification.mail.facebook_url";
	public static final String CONFIG_KEY_NOTIF_MAIL_TWITTER = "com.zoho.ela.notification.mail.twitter_url";
	public static final String CONFIG_KEY_NOTIF_MAIL_ABUSE = "com.zoho.ela.notification.mail.abuse_mail";

	/**
	 * The unindexed and byte field keys both carry the zlogs segment, which the other field keys
	 * do not.
	 */
	public static final String SEARCH_UNINDEXED_FIELDS 								= "ads.search.zlogs.unindexed.fields";

	public static final String SEARCH_SELECT_TYPE_FIELDS 							= "ads.search.select.type.fields";

	public static final String SEARCH_BYTE_FIELDS 									= "ads.search.zlogs.byte.fields";

	public static final String SEARCH_MESSAGE_HIDDEN_LOGTYPES 						= "ads.search.message.hidden.logtypes";

	public static final String SEARCH_LOGTYPE_KEYS 									= "ads.search.logtype.keys";

	public static final String SEARCH_CLICK_DISABLED_FIELDS 						= "ads.search.click.disabled.fields";

	public static final String SEARCH_KEY_CLICK_DISABLED_FIELDS 					= "ads.search.key.click.disabled.fields";

	public static final String SEARCH_EXCLUDE_FIELDS 								= "ads.search.exclude.fields";

	public static final String SEARCH_TAG_EXCLUDE_FIELDS 							= "ads.search.tag.excluded.fields";

	public static final String SEARCH_EXPORT_EXCLUDE_FIELDS 						= "ads.search.export.excluded.fields";

	/**
	 * The last segment is camelCase (withReservedCharacters), unlike the lower-case dotted
	 * segments around it.
	 */
	public static final String SEARCH_FIELDS_WITH_RESERVED_CHAR 					= "ads.search.fields.withReservedCharacters";

	public static final String SEARCH_COMPONENT_DEVICE_PICKER 						= "ads.search.component.devicePicker";

	public static final String SEARCH_COMPONENT_DATE_PICKER 						= "ads.search.component.datePicker";

	public static final String SEARCH_COMPONENT_ATA 								= "ads.search.component.ATA";

	public static final String SEARCH_HIGHLIGHT_START_TAG							= "ads.search.result.highlight.starttag";

	public static final String SEARCH_HIGHLIGHT_END_TAG								= "ads.search.result.highlight.endtag";

	/**
	 * The three limit keys end in max_limit with an underscore, and the saved-search key spells
	 * its area as saved_search rather than ss.
	 */
	public static final String SEARCH_TAG_MAX_LIMIT									= "ads.search.tag.max_limit";

	public static final String SEARCH_SS_MAX_LIMIT									= "ads.search.saved_search.max_limit";

	public static final String SEARCH_HISTORY_MAX_LIMIT								= "ads.search.history.max_limit";

	public static final String SEARCH_HELP_LINK										= "ads.search.help.link";

	public static final String SEARCH_TABLE_HELP_LINK								= "ads.search.table.help.link";

	/**
	 * This tag help key sits under ads.search.table, beside the table help link, and not under
	 * ads.search.tag like the tag limit and tag exclusion keys.
	 */
	public static final String SEARCH_TAG_HELP_LINK								    = "ads.search.table.tag.help.link";
}
