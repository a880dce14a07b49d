/*
 * Decodes an Active Directory groupType value, given as a decimal string, into two message keys:
 * security or distribution, and the group scope.
 */
package com.adventnet.sym.adsm.common.server.util;

import java.util.HashMap;

public class GroupModificationUtil {
    private static final int ADS_GROUP_TYPE_GLOBAL_GROUP          = 0x00000002;
    private static final int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP    = 0x00000004;
    
    private static final int ADS_GROUP_TYPE_LOCAL_GROUP           = 0x00000004;
    private static final int ADS_GROUP_TYPE_UNIVERSAL_GROUP       = 0x00000008;

    /**
     * This is the sign bit, so security groups arrive as negative numbers. The input must be in
     * signed 32-bit form, because Integer.parseInt rejects 2147483650 with NumberFormatException.
     */
    private static final int ADS_GROUP_TYPE_SECURITY_ENABLED      = 0x80000000 ;
    
    public static HashMap<String, String> getGroupScopeAndType(String groupTypeIntString) { 
        HashMap<String, String> groupScopeType = new HashMap<>();
        String groupType;
        String groupScope = null;
        int bitGroupType = Integer.parseInt(groupTypeIntString);
        if ((bitGroupType & ADS_GROUP_TYPE_SECURITY_ENABLED) == ADS_GROUP_TYPE_SECURITY_ENABLED) {
            groupType = "admp.reports.group_reports.group_scopes.security";
        } else {
            groupType = "admp.reports.group_reports.group_scopes.distribution";
        }
        // Scope bits are tested in this order and the first set bit wins. For example, -2147483646
        // (0x80000002) gives security and global. If none of 0x2, 0x4 or 0x8 is set, groupScope is
        // stored as null.
        if ((bitGroupType & ADS_GROUP_TYPE_GLOBAL_GROUP) == ADS_GROUP_TYPE_GLOBAL_GROUP) {
            groupScope = "admp.reports.group_reports.group_scopes.global";
        }else if((bitGroupType & ADS_GROUP_TYPE_LOCAL_GROUP) == ADS_GROUP_TYPE_LOCAL_GROUP){
            groupScope = "admp.reports.group_reports.group_scopes.domain_local";
        }else if((bitGroupType & ADS_GROUP_TYPE_UNIVERSAL_GROUP) == ADS_GROUP_TYPE_UNIVERSAL_GROUP) {
            groupScope = "admp.reports.group_reports.group_scopes.universal";
        }
        groupScopeType.put("groupType", groupType);
        groupScopeType.put("groupScope", groupScope);
        return groupScopeType;
    }
}
