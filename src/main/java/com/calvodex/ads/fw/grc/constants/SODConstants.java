/*
 * Holds the payload keys, stored field names, entity names and integer-coded enums used by SOD
 * policy and violation handling. Lower-case strings serve as attribute or payload keys, while the
 * upper-case strings in the Fields classes name stored columns. Several enums carry an explicit
 * int code and a forValue lookup that falls back to a default constant on an unknown code.
 * ViolationType instead builds two maps at class load and returns null on a miss. The only
 * collections are two column lists, each built once during class initialisation.
 */
package com.calvodex.ads.fw.grc.constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class SODConstants {

	public static final String SOD_POLICY = "SOD_POLICY";
	
	/**
	 * Several names differ from their strings: CREATED_AT is "created_time", MODIFIED_AT is
	 * "last_modified_time", and RECENT_VIOLATIONS is the singular "recent_violation".
	 */
	public static final class SODAttributes {
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String REQUEST_ID = "request_id";
		public static final String DESCRIPTION = "description";
		public static final String RECENT_VIOLATIONS = "recent_violation";
		public static final String CREATED_BY = "created_by";
		public static final String CREATED_AT = "created_time";
		public static final String DISPLAY_NAME = "display_name";
		public static final String MODIFIED_AT = "last_modified_time";
		public static final String MODIFIED_BY = "last_modified_by";
		public static final String IS_RUNNING = "is_running";
		public static final String SCHEDULE_ID = "schedule_id";
		public static final String RESOLUTION_NOTE = "resolution_note";
		public static final String PRIORITY = "priority";
		public static final String CONFLICT_DEFN_METHOD = "conflict_defn_method";
		public static final String CONFLICT_CHECK_METHOD = "conflict_check_method";
		public static final String CONFLICT_RESOLVE_METHOD = "conflict_resolve_method";
		public static final String METHOD = "method";
		public static final String BASE_ACCESS_TEMPLATE_IDS = "base_access_template_ids";
		public static final String COMPARISON_ACCESS_TEMPLATE_IDS = "comparison_access_template_ids";
		public static final String BASE_CRITERIA = "base_criteria";
		public static final String COMPARISON_CRITERIA = "comparison_criteria";
		public static final String CONFLICT_DEFN = "conflict_definition";
		public static final String CONFLICT_CHECK_CONFIG = "conflict_check";
		public static final String CONFLICT_RESOLUTION_CONFIG = "conflict_resolution";
		public static final String NOTIFICATION_TEMPLATE_IDS = "notification_template_ids";
		public static final String START_TIME = "start_time";
		public static final String END_TIME = "end_time";
		public static final String STATUS = "status";
		public static final String SCHEDULE = "schedule";
		public static final String CUSTOM = "custom";
		/**
		 * Written in camelCase as "customScheduler", unlike the snake_case keys around it, so
		 * lookups must use this exact spelling.
		 */
		public static final String CUSTOM_SCHEDULER = "customScheduler";
		public static final String USER_REPORT = "user_report";
		public static final String ORCHESTRATION_TEMPLATE = "orchestration_template";
		public static final String ORCHESTRATION_TEMPLATE_ID = "orchestration_template_id";
		public static final String ACCESS_CERTIFICATION = "access_certification";
		public static final String DETAILS = "details";
		public static final String PROGRESS = "progress";
		public static final String USER_IDS = "user_ids";
		public static final String ADDITIONAL_DIRECTORY_IDS = "additional_directory_ids";
		public static final String DIRECTORY_ID = "directory_id";
		public static final String CERTIFIER_ID = "certifier_id";
		public static final String RULE_ID = "rule_id";
	}

	/**
	 * These strings are PascalCase, unlike the snake_case attribute keys above.
	 */
	public static final class ConflictConditionKeys {
		public static final String BASE_CONDITION_KEY = "BaseConditionKey";
		public static final String BASE_CONDITION_VALUE = "BaseConditionValue";
		public static final String COMPARISON_CONDITION_KEY = "ComparisonConditionKey";
		public static final String COMPARISON_CONDITION_VALUE = "ComparisonConditionValue";

	}

	/**
	 * The codes equal the ordinals but live in a field, so getValue is unaffected by reordering.
	 */
	public enum ConflictConfig {
		ACCESS_TEMPLATE(0),
		CRITERIA(1);
		private final int value;

		ConflictConfig(int value) {
			this.value = value;
		}
		/**
		 * Scans values() for a matching code. Any unmatched code, such as 5 or -1, falls back to
		 * ACCESS_TEMPLATE instead of failing, so a bad stored value reads as that mode without any
		 * error.
		 */
		public static ConflictConfig forValue(int value){
			for(ConflictConfig c: ConflictConfig.values()){
				if(c.value == value) return c;
			}
			return ConflictConfig.ACCESS_TEMPLATE;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Has no reverse lookup, so turning a stored 0 or 1 back into a constant needs a scan over
	 * values().
	 */
	public enum SODStatus {
		ENABLED(0),
		DISABLED(1);
		private final int value;

		SODStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum ConflictCheckMethod {
		/**
		 * The codes 0, 1 and 2 line up with the ordinals of JITConstants.REQUESTOR_CONFIGURATION,
		 * which uses the same three names, though nothing in the code ties the two together.
		 */
		ALL_USERS(0),
		SPECIFIC_USERS(1),
		USER_REPORT(2);
		private final int value;

		ConflictCheckMethod(int value) {
			this.value = value;
		}
		/**
		 * An unknown code, such as 3, yields ALL_USERS rather than an error.
		 */
		public static ConflictCheckMethod forValue(int value){
			for(ConflictCheckMethod c: ConflictCheckMethod.values()){
				if(c.value == value) return c;
			}
			return ConflictCheckMethod.ALL_USERS;
		}

		public int getValue() {
			return value;
		}
	}

	public enum ConflictConditionType {
		BASE(0),
		COMPARISON(1);
		private final int value;
		ConflictConditionType(int value) {
			this.value = value;
		}
		/**
		 * Any code other than 0 or 1 returns BASE.
		 */
		public static ConflictConditionType forValue(int value){
			for(ConflictConditionType d: ConflictConditionType.values()){
				if(d.value == value) return d;
			}
			return ConflictConditionType.BASE;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Codes run opposite to rank: HIGH is 2 and LOW is 4, so sorting by getValue in ascending
	 * order puts HIGH first. No constant uses 0, 1 or any value above 4.
	 */
	public enum Priority {
		LOW(4),
		MEDIUM(3),
		HIGH(2);
		private final int value;
		Priority(int value) {
			this.value = value;
		}
		/**
		 * forValue(1) and forValue(5) both return LOW, because no constant matches and LOW is the
		 * fallback.
		 */
		public static Priority forValue(int value){
			for(Priority p: Priority.values()){
				if(p.value == value) return p;
			}
			return Priority.LOW;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * These are boxed Longs outside the cached range, so compare them with equals rather than ==.
	 */
	public static class SoDConflictResolutionActionIds {
		public static final Long SOD_VIOLATIONS_ORCH_RESOLUTION_ID = 8503L;
		public static final Long SOD_VIOLATIONS_ACC_RESOLUTION_ID = 8502L;
		public static final Long SOD_VIOLATIONS_VIOLATION_REPORT_ACTION_ID = 8501L;
	}

	public enum ConflictResolutionConfig {
		VIOLATION_REPORT(0),
		ACCESS_CERTIFICATE(1),
		ORCHESTRATION(2);
		private final int value;

		ConflictResolutionConfig(int value) {
			this.value = value;
		}
		/**
		 * Any code outside 0..2 returns VIOLATION_REPORT.
		 */
		public static ConflictResolutionConfig forValue(int value){
			for(ConflictResolutionConfig c: ConflictResolutionConfig.values()){
				if(c.value == value) return c;
			}
			return ConflictResolutionConfig.VIOLATION_REPORT;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Each constant holds a lower-case name, an int code and a dotted display string. getName
	 * returns "open", while the inherited name() returns "OPEN", so the two are not
	 * interchangeable.
	 */
	public enum ViolationType {

		OPEN("open", 0, "ads.grc.violations.status.open"),
		RESOLVED("resolved", 1, "ads.grc.violations.status.resolved"),
		ACCEPTED("accepted", 2, "ads.grc.violations.status.accepted");

		private final String name;
		private final int value;
		private final String displayName;

		ViolationType(String name, int value, String displayName) {
			this.name = name;
			this.value = value;
			this.displayName = displayName;
		}

		/**
		 * Static fields of an enum are initialised after its constants are constructed, so the
		 * static block below sees all three values when it fills these maps.
		 */
		private static final Map<String, ViolationType> LOOKUP_BY_NAME = new HashMap<>();
		private static final Map<Integer, ViolationType> LOOKUP_BY_VALUE = new HashMap<>();

		static {
			for (ViolationType vt : ViolationType.values()) {
				LOOKUP_BY_NAME.put(vt.getName(), vt);
				LOOKUP_BY_VALUE.put(vt.getValue(), vt);
			}
		}
		/**
		 * The int is boxed to an Integer key for the lookup; an unknown code such as 3 returns
		 * null.
		 */
		public static ViolationType forValue(int value){
			return LOOKUP_BY_VALUE.get(value);
		}

		/**
		 * The lookup is case-sensitive on the lower-case name: forName("open") gives OPEN, while
		 * forName("OPEN") gives null. A null argument also returns null, because HashMap accepts
		 * null in get.
		 */
		public static ViolationType forName(String name){
			return LOOKUP_BY_NAME.get(name);
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns the dotted string given to the constructor, not the constant name.
		 */
		public String getDisplayName() {
			return displayName;
		}


	}

	public static final class ViolationConstants {
		public static final String USER = "user";
		public static final String SOD_POLICY = "sod_policy";
		public static final String SOD_POLICY_NAME = "sod_policy_name";
		public static final String REPORTED_TIME = "reported_time";
		public static final String REQUEST_ID = "request_id";
		public static final String STATUS = "status";
		public static final String BASE_ENTITLEMENTS = "base_entitlements";
		public static final String COMPARISON_ENTITLEMENTS = "comparison_entitlements";
		public static final String TOTAL_VIOLATIONS = "total_violations";
		public static final String OPEN_VIOLATIONS = "open_violations";
		public static final String RESOLVED_VIOLATIONS = "resolved_violations";
		public static final String ACCEPTED_VIOLATIONS = "accepted_violations";
		/**
		 * Holds seven of the keys above; SOD_POLICY_NAME and the four count keys are not included.
		 * Being a HashSet, it keeps no order.
		 */
		public static final HashSet<String> VIOLATION_SELECT_COLUMNS = new HashSet<>(Arrays.asList(new String[] {
				USER, SOD_POLICY, REPORTED_TIME, REQUEST_ID, STATUS, BASE_ENTITLEMENTS, COMPARISON_ENTITLEMENTS
		}));

		/**
		 * Mixes upper-case stored names with lower-case and camelCase keys, and some strings
		 * differ from their names. COMPARISON_CONDITIONS is "conflict_conditions" and
		 * COMPARISON_ACCESS_TEMPLATE_NAMES is "conflict_access_template".
		 */
		public static final class Fields {
			public static final String ES_ENTRY_ID = "_id";
			public static final String OBJECT_ID = "OBJECT_ID";
			public static final String OBJECT_UNIQUE_ID = "OBJECT_UNIQUE_ID";
			public static final String OBJECT_NAME = "OBJECT_NAME";
			public static final String OBJECT_EMAIL = "OBJECT_EMAIL";
			public static final String SOD_POLICY_ID = "SOD_POLICY_ID";
			public static final String SOD_POLICY_NAME = "SOD_POLICY_NAME";
			public static final String FOUND_ON = "FOUND_ON";
			public static final String REQUEST_ID = "REQUEST_ID";
			public static final String VIOLATION_STATUS = "VIOLATION_STATUS";
			public static final String REQ_MONITOR_TASK_ID = "REQ_MONITOR_TASK_ID";
			public static final String ENTITLEMENT_CATEGORIES = "ENTITLEMENT_CATEGORIES";
			public static final String VIOLATION_CATEGORIES = "VIOLATION_CATEGORIES";
			public static final String ENTITLEMENT_CATEGORY_ID = "ENTITLEMENT_CATEGORY_ID";
			public static final String ENTITLEMENT_CATEGORY_TYPE = "ENTITLEMENT_CATEGORY_TYPE";
			public static final String ENTITLEMENT_CATEGORY_STATUS_MESSAGE = "ENTITLEMENT_CATEGORY_STATUS_MESSAGE";
			public static final String APP_CONFIG_ID = "APP_CONFIG_ID";
			public static final String APP_CONFIG_NAME = "APP_CONFIG_NAME";
			public static final String APP_NAME = "APP_NAME";
			public static final String APP_DISPLAY_NAME = "APP_DISPLAY_NAME";
			public static final String APP_LOGO_CLASS = "APP_LOGO_CLASS";
			public static final String CONFLICT_CONDITION_TYPE = "CONFLICT_CONDITION_TYPE";
			public static final String VIOLATED_ENTITLEMENTS = "VIOLATED_ENTITLEMENTS";
			public static final String ENTITLEMENT_ID = "ENTITLEMENT_ID";
			public static final String ENTITLEMENT_NAME = "ENTITLEMENT_NAME";
			public static final String ENTITLEMENT_DESCRIPTION = "ENTITLEMENT_DESCRIPTION";
			public static final String ENTITLEMENT_OBJECT_ID = "ENTITLEMENT_OBJECT_ID";
			public static final String REMOVAL_STATUS = "REMOVAL_STATUS";
			public static final String APP_ID = "APP_ID";
			public static final String DISPLAY_NAME = "DISPLAY_NAME";
			public static final String LOGO_CLASS = "LOGO_CLASS";
			public static final String VIOLATION_DETAILS = "VIOLATION_DETAILS";
			public static final String VIOLATION_HASH = "VIOLATION_HASH";
			/**
			 * CREATED_AT here is "createdAt", whereas SODAttributes.CREATED_AT is "created_time".
			 */
			public static final String CREATED_AT = "createdAt";

			public static final String CONFLICT_RESOLUTION_TYPE = "conflict_resolution_method";
			public static final String RESOLUTION_NOTE = "resolutionNote";
			public static final String EXECUTOR = "executor";
			public static final String CERTIFIER = "certifier";
			public static final String ORCHESTRATION_TEMPLATE = "orchestration_template";
			public static final String INPUT_DETAILS = "input_details";
			public static final String BASE_CONDITIONS = "base_conditions";
			public static final String COMPARISON_CONDITIONS = "conflict_conditions";
			public static final String BASE_ACCESS_TEMPLATE_NAMES = "base_access_template";
			public static final String COMPARISON_ACCESS_TEMPLATE_NAMES = "conflict_access_template";
			public static final String PATTERN = "pattern";
			public static final String CONDITIONS = "conditions";
			public static final String PROGRESS = "progress";
			public static final String EXPIRATION = "expiration";
			public static final String START_TIME = "start_time";
			public static final String END_TIME = "end_time";
			/**
			 * Its string is "status", unlike ExecutionHistory.Fields.STATUS_MESSAGE, which is
			 * "STATUS_MESSAGE".
			 */
			public static final String STATUS_MESSAGE = "status";
			public static final String DOMAIN_NAME = "DOMAIN_NAME";
			public static final String ID = "id";
			public static final String NAME = "name";
			public static final String OBJ_DISPLAY_NAME = "displayName";
			public static final String FIELD = "field";
			public static final String OPERATOR = "operator";
			public static final String VALUE = "value";
			public static final String UNIT = "unit";

		}

	}

	/**
	 * Carries no int code, so only name() and ordinal() identify a constant.
	 */
	public enum SODPolicyAssociationStatus{
		ALL,
		ASSOCIATED,
		UNASSOCIATED
	}

	/**
	 * VIOLATION_DETAILS_HISTORY and REQUEST_HISTORY hold the same strings as
	 * ExecutionHistory.DETAILS_ENTITY and ENTITY. They are separate constants, so a rename must
	 * change both.
	 */
	public static final class QueryConstants {
		public static final String SOD_POLICY_INDEX = "sod_policy";
		public static final String VIOLATED_ENTITLEMENTS = "violated_entitlements";
		public static final String VIOLATION_DETAILS_HISTORY = "violation_details_history";
		public static final String REQUEST_HISTORY = "request_history";
	}

	public static final class ExecutionHistory {
		public static final String ENTITY = "request_history";
		public static final String DETAILS_ENTITY = "violation_details_history";
		/**
		 * An array of seven column names in a fixed order, unlike the unordered HashSet above. It
		 * repeats strings such as "request_id" and "progress" as literals instead of referring to
		 * the SODAttributes constants.
		 */
		public static final String[] SELECT_COLUMNS = {"id", "request_id", "start_time", "end_time", "status", "details", "progress"};

		/**
		 * SOD_POLICY_ID, REQUEST_ID, VIOLATION_DETAILS and VIOLATION_HASH carry the same strings
		 * as the matching names in ViolationConstants.Fields.
		 */
		public static final class Fields {
			public static final String SOD_POLICY_ID = "SOD_POLICY_ID";
			public static final String REQUEST_ID = "REQUEST_ID";
			public static final String START_TIME = "START_TIME";
			public static final String END_TIME = "END_TIME";
			public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
			public static final String VIOLATION_DETAILS = "VIOLATION_DETAILS";
			public static final String VIOLATION_HASH = "VIOLATION_HASH";
		}
	}

}
