package com.adventnet.sym.adsm.common.server.adsync;

/**
 * Gives the sync handler (a new instance for every sync) of the object type that ADSyncImpl and
 * ADReportBaseSyncImpl are about to read from the directory.
 */
public class SyncImplFactory {

    private static final SyncImplFactory INSTANCE = new SyncImplFactory();

    private SyncImplFactory() {
    }

    public static SyncImplFactory getInstance() {
        return INSTANCE;
    }

    /**
     * securityACES* types get the ACE handler; *managerAttr the manager handler; primaryGroup the
     * primary group handler; other *rangedAttr types the ranged attribute handler; groupMember the
     * group member handler; report types (*_report*, userReport, groupReport, attributeSchema) the
     * report handler; objects without a SID (organizationalUnit, groupPolicyContainer, contact)
     * the non-SID handler; every other type (user, group, computer, foreignSecurityPrincipal, ...)
     * the base handler.
     */
    public SyncImplInterface getSyncImpl(String objectType) {
        // A null type falls through every test to BaseSyncImpl.
        String type = objectType == null ? "" : objectType;
        // The checks run in order and the first match wins; for example securityACES_rangedAttr
        // gets the ACE handler, not the ranged one.
        if (type.startsWith("securityACES")) {
            return new SecurityACESyncImpl();
        }
        // startsWith, endsWith and contains are case-sensitive, unlike the equalsIgnoreCase tests.
        if (type.endsWith("managerAttr")) {
            return new ManagerSyncImpl();
        }
        if (type.equalsIgnoreCase("primaryGroup")) {
            return new PrimaryGroupRangedAttrImpl();
        }
        if (type.endsWith("rangedAttr")) {
            return new RangedAttributeSyncImpl();
        }
        if (type.equalsIgnoreCase("groupMember")) {
            return new GroupMemberSyncImpl();
        }
        if (type.contains("_report") || type.equalsIgnoreCase("userReport") || type.equalsIgnoreCase("groupReport") || type.startsWith("attributeSchema")) {
            return new ReportSyncImpl();
        }
        if (type.equalsIgnoreCase("organizationalUnit") || type.equalsIgnoreCase("groupPolicyContainer") || type.equalsIgnoreCase("contact")) {
            return new NonSidObjectSyncImpl();
        }
        return new BaseSyncImpl();
    }
}
