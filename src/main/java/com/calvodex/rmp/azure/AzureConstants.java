package com.calvodex.rmp.azure;

/**
 * Constants of the Azure AD backup and recovery. The operation types, statuses, object types,
 * change types and backup entities are stored by ordinal in the Azure tables (OPERATION_TYPE,
 * STATUS, OBJECT_TYPE, CHANGE_TYPE, BACKUP_ENTITY), so new values go at the end only.
 */
public class AzureConstants {

	private static final int MAX_ERROR_LENGTH = 250;

	/**
	 * OPERATION_TYPE holds these ordinals, from INIT_BACKUP 0 to ROLLBACK 4. getOperationType and
	 * the operation counts of AzureDataRetriever read them.
	 */
	public enum AzureOperationType {
		INIT_BACKUP("Initial Backup"),
		FULL_BACKUP("Full Backup"),
		INCREMENTAL_BACKUP("Incremental Backup"),
		RESTORE("Restore"),
		ROLLBACK("Rollback");

		private final String displayName;

		AzureOperationType(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	public enum AzureOperationStatus {
		QUEUED,
		RUNNING,
		COMPLETED,
		COMPLETED_WITH_WARNINGS,
		FAILED,
		INTERRUPTED,
		DELETED_IN_RETENTION,
		BACKING_UP_CURRENT_STATE,
		BACKUP_COMPLETED_FOR_ROLLBACK,
		BACKUP_FAILED_FOR_ROLLBACK
	}

	/**
	 * Object types. OTHER closes the plain types; the policies start right after it (ordinal 11,
	 * the OBJECT_TYPE under which the recovery summary groups all policies).
	 */
	public enum AzureObjectType {
		USER("User"),
		GROUP("Group"),
		DEVICE("Device"),
		DIRECTORY_ROLE("Directory Role"),
		ADMINISTRATIVE_UNIT("Administrative Unit"),
		APPLICATION("Application"),
		SERVICE_PRINCIPAL("Service Principal"),
		SUBSCRIBED_SKU("License"),
		/**
		 * These two have no attribute list of their own; AttributeManager gives them the USER
		 * attributes.
		 */
		HYBRID_USER("Hybrid User"),
		GUEST_USER("Guest User"),
		OTHER("Other"),
		CONDITIONAL_ACCESS_POLICY("Conditional Access Policy"),
		AUTHORIZATION_POLICY("Authorization Policy"),
		AUTHENTICATION_METHODS_POLICY("Authentication Methods Policy"),
		GROUP_LIFECYCLE_POLICY("Group Lifecycle Policy"),
		CLAIMS_MAPPING_POLICY("Claims Mapping Policy"),
		HOME_REALM_DISCOVERY_POLICY("Home Realm Discovery Policy"),
		ACTIVITY_BASED_TIMEOUT_POLICY("Activity Based Timeout Policy"),
		TOKEN_LIFETIME_POLICY("Token Lifetime Policy");

		/**
		 * Cached so that ordinal lookups do not copy the array. getValues hands out a copy so the
		 * cache stays unchanged.
		 */
		private static final AzureObjectType[] VALUES = values();

		private final String name;

		AzureObjectType(String name) {
			this.name = name;
		}

		public static AzureObjectType[] getValues() {
			return VALUES.clone();
		}

		public static String getName(int ordinal) {
			// An unknown ordinal, such as -1 or 19, reads as "Other" instead of failing.
			return (ordinal >= 0 && ordinal < VALUES.length) ? VALUES[ordinal].name : OTHER.name;
		}

		/**
		 * This covers ordinals 11 to 18. Any type appended after TOKEN_LIFETIME_POLICY counts as a
		 * policy too.
		 */
		public static boolean isPolicy(int ordinal) {
			return ordinal >= CONDITIONAL_ACCESS_POLICY.ordinal() && ordinal < VALUES.length;
		}

		public static boolean isHybridOrGuestUser(int ordinal) {
			return ordinal == HYBRID_USER.ordinal() || ordinal == GUEST_USER.ordinal();
		}
	}

	/** Change of an object between two backups; the id is the ordinal, running from 0. */
	public enum ChangeType {
		CREATED,
		UPDATED,
		DELETED;

		public int getId() {
			return ordinal();
		}

		/**
		 * Unknown ids throw, unlike BackwardRelation.parse, which returns null.
		 */
		public static ChangeType parse(int id) {
			for (ChangeType changeType : values()) {
				if (changeType.getId() == id) {
					return changeType;
				}
			}
			throw new IllegalArgumentException("Unknown change type: " + id);
		}
	}

	public enum RelationChangeType {
		ADDED,
		REMOVED
	}

	/** What a stored delta link belongs to (AzureDeltaLinks.BACKUP_ENTITY). */
	public enum BackupEntity {
		USER,
		GROUP,
		DEVICE,
		GROUP_MEMBERS_USER,
		SERVICE_PRINCIPAL
	}

	/**
	 * Relation seen from the member: the object type whose attribute it is. The ids are the
	 * attribute ids of the relations and do not overlap those of ForwardRelation.
	 */
	public enum BackwardRelation {
		/**
		 * Ids 1001-1012 sit above the forward ids 901-914 and the plain attribute ids 1-172, so
		 * all of them fit in one id map.
		 */
		DIRECT_REPORTS(1001, AzureObjectType.USER),
		USER_MEMBER_OF(1002, AzureObjectType.USER),
		GROUP_MEMBER_OF(1003, AzureObjectType.GROUP),
		DEVICE_MEMBER_OF(1004, AzureObjectType.DEVICE),
		GROUP_OWNER_OF(1005, AzureObjectType.USER),
		DIRECTORY_ROLES_ASSIGNED_USER(1006, AzureObjectType.USER),
		DIRECTORY_ROLES_ASSIGNED_GROUP(1007, AzureObjectType.GROUP),
		USER_MEMBER_OF_ADMINUNIT(1008, AzureObjectType.USER),
		GROUP_MEMBER_OF_ADMINUNIT(1009, AzureObjectType.GROUP),
		DEVICE_MEMBER_OF_ADMINUNIT(1010, AzureObjectType.DEVICE),
		APP_OWNER_OF(1011, AzureObjectType.USER),
		APP_OWNER_OF_SERVICE_PRINCIPAL(1012, AzureObjectType.USER);

		private final int id;
		private final AzureObjectType azureObjectType;

		BackwardRelation(int id, AzureObjectType azureObjectType) {
			this.id = id;
			this.azureObjectType = azureObjectType;
		}

		public int getId() {
			return id;
		}

		public AzureObjectType getAzureObjectType() {
			return azureObjectType;
		}

		public static BackwardRelation parse(int id) {
			for (BackwardRelation relation : values()) {
				if (relation.id == id) {
					return relation;
				}
			}
			// Returns null for an unknown id, so callers must check the result.
			return null;
		}
	}

	/**
	 * Relation seen from the owner (group members, role members, ...): the owner's object type, the
	 * matching relation on the member's side (none for the licenses, which are SKUs) and the key
	 * of the related objects in the owner's Graph data.
	 */
	public enum ForwardRelation {
		/**
		 * Several relations share one Graph key ("members@delta", "owners@delta"), so the key
		 * alone does not pick the relation.
		 */
		USER_MANAGERS(901, AzureObjectType.USER, BackwardRelation.DIRECT_REPORTS, "manager@delta"),
		/**
		 * The license relations have no member side, so parse finds them by their own id only.
		 */
		USER_LICENSES(902, AzureObjectType.USER, null, "assignedLicenses"),
		GROUP_LICENSES(903, AzureObjectType.GROUP, null, "assignedLicenses"),
		GROUP_MEMBERS_USER(904, AzureObjectType.GROUP, BackwardRelation.USER_MEMBER_OF, "members@delta"),
		GROUP_MEMBERS_GROUP(905, AzureObjectType.GROUP, BackwardRelation.GROUP_MEMBER_OF, "members@delta"),
		GROUP_MEMBERS_DEVICE(906, AzureObjectType.GROUP, BackwardRelation.DEVICE_MEMBER_OF, "members@delta"),
		GROUP_OWNERS(907, AzureObjectType.GROUP, BackwardRelation.GROUP_OWNER_OF, "owners@delta"),
		DIRECTORY_ROLE_MEMBERS_USER(908, AzureObjectType.DIRECTORY_ROLE, BackwardRelation.DIRECTORY_ROLES_ASSIGNED_USER, "members@delta"),
		DIRECTORY_ROLE_MEMBERS_GROUP(909, AzureObjectType.DIRECTORY_ROLE, BackwardRelation.DIRECTORY_ROLES_ASSIGNED_GROUP, "members@delta"),
		ADMINUNIT_MEMBERS_USER(910, AzureObjectType.ADMINISTRATIVE_UNIT, BackwardRelation.USER_MEMBER_OF_ADMINUNIT, "members@delta"),
		ADMINUNIT_MEMBERS_GROUP(911, AzureObjectType.ADMINISTRATIVE_UNIT, BackwardRelation.GROUP_MEMBER_OF_ADMINUNIT, "members@delta"),
		ADMINUNIT_MEMBERS_DEVICE(912, AzureObjectType.ADMINISTRATIVE_UNIT, BackwardRelation.DEVICE_MEMBER_OF_ADMINUNIT, "members@delta"),
		APP_OWNERS(913, AzureObjectType.APPLICATION, BackwardRelation.APP_OWNER_OF, "owners@delta"),
		APP_OWNERS_SERVICE_PRINCIPAL(914, AzureObjectType.SERVICE_PRINCIPAL, BackwardRelation.APP_OWNER_OF_SERVICE_PRINCIPAL, "owners@delta");

		private final int id;
		private final AzureObjectType azureObjectType;
		private final BackwardRelation backwardRelation;
		private final String relationAttributeName;

		ForwardRelation(int id, AzureObjectType azureObjectType, BackwardRelation backwardRelation, String relationAttributeName) {
			this.id = id;
			this.azureObjectType = azureObjectType;
			this.backwardRelation = backwardRelation;
			this.relationAttributeName = relationAttributeName;
		}

		/** The key under which a Microsoft Graph (delta) object lists the related objects. */
		public String getRelationAttributeName() {
			return relationAttributeName;
		}

		public int getId() {
			return id;
		}

		public AzureObjectType getAzureObjectType() {
			return azureObjectType;
		}

		public BackwardRelation getBackwardRelation() {
			return backwardRelation;
		}

		/** The forward relation with this id, or the one whose member side has this id. */
		public static ForwardRelation parse(int id) {
			for (ForwardRelation relation : values()) {
				// A member-side id resolves to its owner; for example, 1003 (GROUP_MEMBER_OF)
				// gives GROUP_MEMBERS_GROUP. The first match in declaration order wins.
				if (relation.id == id || (relation.backwardRelation != null && relation.backwardRelation.getId() == id)) {
					return relation;
				}
			}
			// A plain attribute id (1-172) passed in through parse(AzureAttribute) also ends here.
			throw new IllegalArgumentException("Unknown Azure relation: " + id);
		}

		public static ForwardRelation parse(AzureAttribute azureAttribute) {
			return parse(azureAttribute.getAttributeId());
		}
	}

	/** The operation type stored by ordinal, as a name for usage statistics. */
	public static String getOperationType(int ordinal) {
		AzureOperationType[] types = AzureOperationType.values();
		// An out-of-range ordinal gives a fixed text rather than an exception.
		return (ordinal >= 0 && ordinal < types.length) ? types[ordinal].getDisplayName() : "Not a specified Operation Type";
	}

	/** The first line of an error, trimmed to what the operation's error column keeps. */
	public static String getErrorMessage(String message) {
		if (message == null || message.trim().isEmpty()) {
			return "Unknown error";
		}
		// \R matches any line break, and limit 2 stops after the first one. For example, "  Bad
		// request\r\nat x" gives "Bad request".
		String firstLine = message.trim().split("\\R", 2)[0];
		// Keeps the first 250 characters; shorter lines come back whole.
		return firstLine.length() > MAX_ERROR_LENGTH ? firstLine.substring(0, MAX_ERROR_LENGTH) : firstLine;
	}
}
