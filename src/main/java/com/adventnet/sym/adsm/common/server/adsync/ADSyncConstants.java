package com.adventnet.sym.adsm.common.server.adsync;

/**
 * Directory object classes (their OBJECT_ID in ADMPObjects, the same numbers as the layout's
 * object ids) and the directory attributes that each kind of sync reads.
 */
public class ADSyncConstants {

    /**
     * These are boxed Integers; compare them with equals rather than ==, since a value read back
     * from a row need not be the same instance.
     */
    public static final Integer USER_CLASS_ID = 1;
    public static final Integer GROUP_CLASS_ID = 2;
    public static final Integer COMPUTER_CLASS_ID = 3;
    public static final Integer CONTACT_CLASS_ID = 4;
    public static final Integer OU_CLASS_ID = 5;

    /**
     * Every sync list here begins with objectGUID and distinguishedName; keep that in a new list,
     * since rows are keyed by the object's GUID.
     */
    public static final String[] USER_SYNC_ATTR = {"objectGUID", "distinguishedName", "objectSid", "sAMAccountName", "name",
        "displayName", "givenName", "sn", "userPrincipalName", "mail", "userAccountControl", "accountExpires", "pwdLastSet",
        "lastLogonTimestamp", "whenCreated", "whenChanged", "description", "department", "title", "company"};

    /**
     * A narrower pass than USER_SYNC_ATTR: only the manager link plus the fields that identify the
     * user.
     */
    public static final String[] USER_SYNC_WITH_MANAGER_ATTR = {"objectGUID", "distinguishedName", "objectSid", "sAMAccountName",
        "name", "displayName", "userPrincipalName", "mail", "manager"};

    public static final String[] GROUP_SYNC_ATTR = {"objectGUID", "distinguishedName", "objectSid", "sAMAccountName", "name",
        "displayName", "groupType", "mail", "managedBy", "description", "whenCreated", "whenChanged"};

    /**
     * Only the link attribute is read beside the identity pair; its values are the DNs of the
     * members.
     */
    public static final String[] MEMBER_SYNC_ATTR = {"objectGUID", "distinguishedName", "member"};

    public static final String[] PRIMARY_GROUP_SYNC_ATTR = {"objectGUID", "distinguishedName", "primaryGroupID"};

    public static final String[] COMPUTER_SYNC_ATTR = {"objectGUID", "distinguishedName", "objectSid", "sAMAccountName", "name",
        "dNSHostName", "operatingSystem", "operatingSystemVersion", "userAccountControl", "pwdLastSet", "lastLogonTimestamp",
        "whenCreated", "whenChanged", "description", "managedBy"};

    public static final String[] CONTACT_SYNC_ATTR = {"objectGUID", "distinguishedName", "name", "displayName", "givenName", "sn",
        "mail", "whenCreated", "whenChanged", "description"};

    public static final String[] OU_SYNC_ATTR = {"objectGUID", "distinguishedName", "name", "ou", "description", "gPLink",
        "gPOptions", "managedBy", "whenCreated", "whenChanged"};

    /** The security descriptor, whose access control entries the permission reports list. */
    public static final String[] SECURITY_ACES_SYNC_ATTR = {"objectGUID", "distinguishedName", "nTSecurityDescriptor"};

    /** Password settings objects (fine grained password policies). */
    public static final String[] PSO_SYNC_ATTR = {"objectGUID", "distinguishedName", "name", "msDS-PasswordSettingsPrecedence",
        "msDS-MinimumPasswordLength", "msDS-MinimumPasswordAge", "msDS-MaximumPasswordAge", "msDS-PasswordHistoryLength",
        "msDS-PasswordComplexityEnabled", "msDS-PasswordReversibleEncryptionEnabled", "msDS-LockoutThreshold",
        "msDS-LockoutDuration", "msDS-LockoutObservationWindow"};

    /** The users and groups a password settings object applies to. */
    public static final String[] PSO_DEP_SYNC_ATTR = {"objectGUID", "distinguishedName", "msDS-PSOAppliesTo"};

    /**
     * Read from attributeSchema objects, which describe attributes rather than directory objects;
     * SyncImplFactory gives attributeSchema types the report handler.
     */
    public static final String[] ATTRIBUTE_SCHEMA_SYNC_ATTR = {"objectGUID", "distinguishedName", "lDAPDisplayName", "adminDisplayName",
        "attributeID", "attributeSyntax", "oMSyntax", "isSingleValued", "rangeLower", "rangeUpper", "systemOnly", "searchFlags"};

    /** Counters that each domain controller keeps for itself, summed over the controllers. */
    public static final String[] MULTIDC_COUNT_ATTR = {"badPwdCount", "logonCount"};

    /** Ids of the attributes a report syncs though the total reports do not hold them; none at present. */
    public static final Integer[] ATTRIBS_NOT_IN_TOTAL_REPORTS = {};
}
