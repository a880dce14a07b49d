/*
 * Holds the fixed codes the APF layer uses for application types, entity types, sync levels,
 * capabilities, statuses, actions and modules, each as an enum that pairs a constant with a string
 * or number. Most of these enums build a static map from that string or number back to the
 * constant once, when the enum class loads. Their static lookup methods throw when the key is not
 * in the map. Lookups are exact map matches, so case and spacing must agree with the declared
 * value.
 */
package com.calvodex.wsmfw.apf.common.applications;

import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.HashMap;
import java.util.Map;

public class ApplicationConstants {

	/**
	 * Type id 1 is named for directories and 2 for applications, both held as boxed Long values.
	 */
	public static final Long DIRECTORY_APP_TYPE = 1l;
	public static final Long APPLICATION_APP_TYPE = 2l;

	/**
	 * The APFAppType enum consists of application service names
	 *
	 */
	public enum APFAppType {
		/**
		 * Stored names are not uniform: the first group is upper case and the rest mostly lower
		 * case. So getAppType("FRESHSERVICE") throws, while getAppType("freshservice") returns
		 * FRESHSERVICE.
		 */
		AD_DIRECTORY("AD_DIRECTORY"), AZURE_DIRECTORY("AZURE_DIRECTORY"), SLACK_DIRECTORY("SLACK_DIRECTORY"),
		ZENDESK_DIRECTORY("ZENDESK_DIRECTORY"), GOOGLE("GOOGLE"), ZOHO_DIRECTORY("ZOHO_DIRECTORY"), SALESFORCE(
				"SALESFORCE"),
		FRESHSERVICE("freshservice"), FRESHDESK("freshdesk"), ZOHO_PEOPLE("zoho_people"), serviceOnDemand(
				"serviceOnDemand"), JIRA("jira"), ULTIPRO("ultipro"), HUBSPOT("hubspot"), VELPIC("velpic"), SERVICE_NOW(
						"service_now"), BAMBOOHR("bamboohr"), BONUSLY("bonusly"), INSIGHTLY("insightly"), JUMP_CLOUD(
								"jump_cloud"), SAGE_HR("sage_hr"), SLACK("slack"), TRELLO("trello"),;

		private final String appType;
		/**
		 * Filled by the static block below, which runs only after every constant has been
		 * constructed. The constructor therefore must not use this map, which is still null while
		 * constants are built. If two constants had the same name, only the later one would remain
		 * in the map.
		 */
		private static final Map<String, APFAppType> LOOKUP = new HashMap<String, APFAppType>();

		static {
			for (APFAppType appType : values()) {
				LOOKUP.put(appType.getAppTypeName(), appType);
			}
		}

		private APFAppType(String appType) {
			this.appType = appType;
		}

		public String getAppTypeName() {
			return appType;
		}

		/**
		 * Returns the constant whose stored name equals the argument. A null or unknown name finds
		 * nothing in the map and raises a plain Exception rather than an APFException.
		 */
		public static APFAppType getAppType(String appType) throws Exception {
			APFAppType currentAppType = LOOKUP.get(appType);
			if (currentAppType == null) {
				throw new Exception("No App Type found");
			} else {
				return currentAppType;
			}
		}

	}

	public enum APFEntityType {
		/**
		 * Some stored names contain spaces or start with a capital, as in "Permission Set" and
		 * "Role", and lookups must match them exactly.
		 */
		USER("user"), GROUP("group"), DOMAIN("domain"), LICENSE("license"), MAILBOX("mailbox"), DIRECTORY_ROLE(
				"directoryRole"), ADDRESS_BOOK_POLICY("addressBookPolicy"), RETENTION_POLICY("retentionPolicy"), SHARING_POLICY(
						"sharingPolicy"), ROLE_ASSIGNMENT_POLICY("roleAssignmentPolicy"), ORGANIZATION(
								"organization"),

		APPLICATION("application"), SERVICE_PRINCIPAL("servicePrincipal"), APPLICATION_ROLE("applicationRole"), PROFILE(
				"Profile"), ROLE("Role"), USER_ROLE("UserRole"), PERMISSION_SET("Permission Set"), PERMISSION_SET_ASSIGNMENT(
						"Permission Set Assignment"),
		EXCHANGE("exchange"), MEMBER("member"), PRIVILEGE("Privilege"),
		ROLE_ASSIGNMENT("RoleAssignment"),

		DEPARTMENT("department"), DESIGNATION("designation"),
		ACCOUNT("account"), TEAM("team"), CONTACT("contact"),
		PROJECT("project"), PROJECT_ROLES("projectRole"), PERMISSION_SCHEME("permissionScheme"), FILE("file"), MANUAL_PEOPLE_SET(
				"ManualPeopleSet"), SKILL("skill"),
		DIVISION("division"), LOCATION("location"), JOB_TITLE("jobTitle"),

		TICKET("ticket"),

		DYNAMIC_PRIORITY("dynamic_priority"), DYNAMIC_IMPACT("dynamic_impact"), DYNAMIC_URGENCY("dynamic_urgency"),

		POSITION("position"),

		DEVICE("device"), ORGANIZATIONAL_UNIT("organizationalUnit"),

		MAILBOX_GRACE_PERIOD("mailbox_grace_period"),

		ADMINISTRATIVE_UNITS("administrativeUnits"), ADMINISTRATIVE_UNIT_MEMBER("administrativeUnitMember"),
		
		CONVERSATIONS("conversations"),
		
		BOARD("board");
		
		private final String entityType;
		private static final Map<String, APFEntityType> LOOKUP = new HashMap<String, APFEntityType>();

		static {
			for (APFEntityType entityType : values()) {
				LOOKUP.put(entityType.getEntityTypeName(), entityType);
			}
		}

		private APFEntityType(String entityType) {
			this.entityType = entityType;
		}

		public String getEntityTypeName() {
			return entityType;
		}

		public static APFEntityType getEntityType(String entityType) throws Exception {
			APFEntityType currentEntityType = LOOKUP.get(entityType);
			if (currentEntityType == null) {
				throw new Exception("No Entity Type found");
			} else {
				return currentEntityType;
			}
		}

		/**
		 * Returns the stored name, so concatenating or logging DIRECTORY_ROLE yields
		 * "directoryRole" rather than the constant name; name() still gives the constant name.
		 */
		@Override
		public String toString() {
			return this.getEntityTypeName();
		}

	}

	// for deleting domain
	public enum DomainDeletionObjectChangeBehavior {
		DELETE_ALL_OBJECT, CHANGE_PRIMARY_SOURCE_ALONE;
	}

	public enum APFSyncLevel {

		/**
		 * The codes run from 0 to 3 and are the keys of LOOKUP.
		 */
		NOT_SUPPORTED(0), DISCOVERY_ONLY(1), UD_PROVISIONING(2), SYNC_SETTING_EDITABLE(3);

		private final int syncLevelCode;
		private static final Map<Integer, APFSyncLevel> LOOKUP = new HashMap<Integer, APFSyncLevel>();

		static {
			for (final APFSyncLevel syncLevel : values()) {
				LOOKUP.put(syncLevel.getSyncLevelCode(), syncLevel);
			}
		}

		private APFSyncLevel(int syncLevelCode) {
			this.syncLevelCode = syncLevelCode;
		}

		public int getSyncLevelCode() {
			return syncLevelCode;
		}

		/**
		 * Maps a numeric code back to its level. A code outside 0 to 3, such as 4, throws an
		 * APFException, which the single-string constructor tags as an internal server error.
		 */
		public static APFSyncLevel getSyncLevel(int syncLevelCode) throws APFException {
			APFSyncLevel apfSyncLevel = LOOKUP.get(syncLevelCode);
			if (apfSyncLevel == null) {
				throw new APFException("Invalid sync level code");
			}
			return apfSyncLevel;
		}

	}

	public enum APFCapability {

		/**
		 * Each capability carries the module names it relates to. PROVISIONING and
		 * ACCESS_MANAGEMENT both list SCIM, and IMPORT_SYNC is looked up as "IMPORTSYNC" although
		 * its module is "IMPORT_SYNC".
		 */
		SSO("SSO", new String[] { "SAML_SSO", "OAUTH_SSO", "BOOKMARK" }),
				PROVISIONING("PROVISIONING", new String[] { "SCIM" }),
				IMPORT_SYNC("IMPORTSYNC", new String[] { "IMPORT_SYNC" }),
				ACCESS_MANAGEMENT("ACCESS_MANAGEMENT", new String[] { "SCIM" }),
				TICKETING_TOOL("TICKETING_TOOL", new String[] { "TICKETING_TOOL" });

		private final String capability;
		private final String[] associatedModules;

		private static final Map<String, APFCapability> LOOKUP = new HashMap<String, APFCapability>();

		static {
			for (APFCapability capability : values()) {
				LOOKUP.put(capability.getCapabilityName(), capability);
			}
		}

		private APFCapability(String capability, String[] associatedModules) {
			this.capability = capability;
			this.associatedModules = associatedModules;
		}

		public String getCapabilityName() {
			return capability;
		}

		/**
		 * Returns the array held by the constant itself, which every caller shares, so callers
		 * should treat it as read-only.
		 */
		public String[] getAssociatedModules() {
			return associatedModules;
		}

		public static APFCapability getCapability(String capability) throws Exception {
			APFCapability currentCapability = LOOKUP.get(capability);
			if (currentCapability == null) {
				throw new Exception("No Capability found");
			} else {
				return currentCapability;
			}
		}

		@Override
		public String toString() {
			return this.getCapabilityName();
		}

	}

	public enum APFDiscoveryDataFetchInitiationStatus {

		DATA_FETCH_INITIATED_SYNCHRONOUS, DATA_FETCH_INITIATED_ASYNCHRONOUS;

	}

	public enum APFApplicationStatus {

		ENABLED("ENABLED", 1), DISABLED("DISABLED", 0),;

		private final String statusName;
		private final int statusValue;
		/**
		 * Keyed only by name; the integer status value (1 for ENABLED, 0 for DISABLED) has no
		 * reverse lookup.
		 */
		private static final Map<String, APFApplicationStatus> LOOKUP = new HashMap<String, APFApplicationStatus>();

		static {
			for (APFApplicationStatus statusValue : values()) {
				LOOKUP.put(statusValue.getStatusName(), statusValue);
			}
		}

		private APFApplicationStatus(String statusName, int status) {
			this.statusName = statusName;
			this.statusValue = status;
		}

		public static APFApplicationStatus getStatus(String statusName) throws Exception {
			APFApplicationStatus currentStatus = LOOKUP.get(statusName);
			if (currentStatus == null) {
				throw new Exception("No Status found");
			}
			return currentStatus;
		}

		public String getStatusName() {
			return statusName;
		}

		public int getStatusValue() {
			return statusValue;
		}
	}

	public enum APFEntityAction {
		CREATE(0), MODIFY(1), DELETE(2), DISABLE(3),;

		private final int actionId;
		private static final Map<Integer, APFEntityAction> LOOKUP = new HashMap<Integer, APFEntityAction>();

		static {
			for (APFEntityAction action : values()) {
				LOOKUP.put(action.getActionId(), action);
			}
		}

		private APFEntityAction(int actionId) {
			this.actionId = actionId;
		}

		/**
		 * Maps ids 0 to 3 back to CREATE, MODIFY, DELETE and DISABLE; any other id throws.
		 */
		public static APFEntityAction getAction(int actionId) throws Exception {
			APFEntityAction entityAction = LOOKUP.get(actionId);
			if (entityAction == null) {
				throw new Exception("No action found");
			}
			return entityAction;
		}

		public int getActionId() {
			return actionId;
		}

	}

	public enum APFApplicationModule {
		IMPORT(0), ORCHESTRATION(1);

		private final int moduleId;
		private static final Map<Integer, APFApplicationModule> LOOKUP = new HashMap<Integer, APFApplicationModule>();

		static {
			for (APFApplicationModule applicationModule : values()) {
				LOOKUP.put(applicationModule.getModuleId(), applicationModule);
			}
		}

		private APFApplicationModule(int moduleId) {
			this.moduleId = moduleId;
		}

		/**
		 * Resolves a module id: 0 gives IMPORT, 1 gives ORCHESTRATION, and anything else throws.
		 */
		public static APFApplicationModule getAction(int moduleId) throws Exception {
			APFApplicationModule applicationModule = LOOKUP.get(moduleId);
			if (applicationModule == null) {
				throw new Exception("No module found");
			}
			return applicationModule;
		}

		public int getModuleId() {
			return moduleId;
		}

	}

	public enum APFAppResponseAttributeType {

		UD_ATTRIBUTE(1l), NAMING_FORMAT(2l);

		private Long type;
		/**
		 * Keys are boxed Long values matching the type field. A lookup key must therefore be a
		 * Long, because an Integer 1 is not equal to a Long 1.
		 */
		private static final Map<Long, APFAppResponseAttributeType> LOOKUP = new HashMap<Long, APFAppResponseAttributeType>();

		static {
			for (APFAppResponseAttributeType appAttributeType : values()) {
				LOOKUP.put(appAttributeType.getAppAttributeType(), appAttributeType);
			}
		}

		private APFAppResponseAttributeType(Long type) {
			this.type = type;
		}

		public Long getAppAttributeType() {
			return type;
		}
	}

	/**
	 * Plain string constants for attribute keys, grouped in a nested class rather than an enum so
	 * they are usable directly as String values.
	 */
	public static class APFAppRestAttributes {
		public static final String ID = "id";
		public static final String APPLICATION_NAME = "applicationName";
		public static final String NAME = "name";
		public static final String SERVICE_NAME = "serviceName";
		public static final String LOGO = "logo";
		public static final String APPLICATION_SERVICE = "applicationService";
	}
}
