/*
 * Static entry points that forward each call to the APFMembershipCacheService singleton. The three
 * computeAndRemove methods differ only in the membership type they pass: group, AAD group or AAD
 * administrative unit. They first turn the Long ids into a List<Object>, which is the type the
 * service's method accepts.
 */
package com.calvodex.wsmfw.apf.cache.membership_cache;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.wsmfw.apf.cache.membership_cache.dto.APFMemberCache;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFGroupMemberType;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFMembershipType;
import com.calvodex.wsmfw.apf.cache.membership_cache.util.APFMembershipUtil;
import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.List;
import java.util.Map;

public class APFMembershipCacheHandler {

    public static void computeAndRemoveMembershipData(Long appConfigId, List<Long> groupIds) throws Exception {

        // The conversion is needed only to match the service's List<Object> parent id parameter.
        List<Object> objectList = APFMembershipUtil.convertLongListToObjectList(groupIds);
        APFMembershipCacheService.getInstance().computeAndRemoveMembershipData(APFMembershipType.GROUP_MEMBERSHIP, appConfigId, objectList);
    }

    public static void computeAndRemoveAADGroupMembershipData(Long appConfigId, List<Long> groupIds) throws Exception {

        List<Object> objectList = APFMembershipUtil.convertLongListToObjectList(groupIds);
        APFMembershipCacheService.getInstance().computeAndRemoveMembershipData(APFMembershipType.AAD_GROUP_MEMBERSHIP, appConfigId, objectList);
    }

    /**
     * The ids are passed as the parents to process under AAD_AU_MEMBERSHIP.
     */
    public static void computeAndRemoveAADAUMembershipData(Long appConfigId, List<Long> groupIds) throws Exception {

        List<Object> objectList = APFMembershipUtil.convertLongListToObjectList(groupIds);
        APFMembershipCacheService.getInstance().computeAndRemoveMembershipData(APFMembershipType.AAD_AU_MEMBERSHIP, appConfigId, objectList);
    }

    public static void removeMembershipCache(APFMembershipType membershipType, APFGroupMemberType memberType, Long appConfigId, List<Long> objectIds) throws Exception {

        APFMembershipCacheService.getInstance().removeMembershipCache(membershipType, memberType, appConfigId, objectIds);
    }

    /**
     * The service takes memberType last, so the arguments are reordered here.
     */
    public static Map<Long, APFMemberCache> getObjectInfoMap(APFMembershipType membershipType, APFGroupMemberType memberType, Long appConfigId, List<Long> objectIds) throws APFException, DataAccessException {

        return APFMembershipCacheService.getInstance().getObjectInfoMap(membershipType, appConfigId, objectIds, memberType);
    }
}
