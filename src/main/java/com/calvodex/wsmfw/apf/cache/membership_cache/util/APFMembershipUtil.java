/*
 * Static helpers for the membership cache: they convert parent-id lists to and from List<Object>,
 * build APFMemberCache entries, and derive cache key names, the DN and OU column names, and hashed
 * unique ids. The methods share no state, and each one is independent of the others.
 */
package com.calvodex.wsmfw.apf.cache.membership_cache.util;

import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.wsmfw.apf.cache.APFCache;
import com.calvodex.wsmfw.apf.cache.APFCacheComponent;
import com.calvodex.wsmfw.apf.cache.membership_cache.dto.APFMemberCache;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFGroupMemberType;
import com.calvodex.wsmfw.apf.common.exception.APFException;

import java.util.List;
import java.util.stream.Collectors;

public class APFMembershipUtil {

    /**
     * Each element is boxed as Object one by one into a new list. A null list throws
     * NullPointerException, and null elements are kept.
     */
    public static List<Object> convertLongListToObjectList(List<Long> parentIds) {
        return parentIds.stream().map(v -> (Object) v).collect(Collectors.toList());
    }

    public static List<Object> convertStringListToObjectList(List<String> parentIds) {
        return parentIds.stream().map(v -> (Object) v).collect(Collectors.toList());
    }

    /**
     * The cast runs for every element while the list is collected, so any element that is not a
     * String throws ClassCastException from this call.
     */
    public static List<String> convertObjectListToStringList(List<Object> parentIds) {
        return parentIds.stream().map(v -> (String)v).collect(Collectors.toList());
    }

    /**
     * Like the String variant, any element that is not a Long throws ClassCastException when the
     * list is collected.
     */
    public static List<Long> convertObjectListToLongList(List<Object> parentIds) {
        return parentIds.stream().map(v -> (Long)v).collect(Collectors.toList());
    }

    /**
     * Passes the parent group ids as the third argument, null as the fourth and false as the
     * fifth.
     */
    public static APFMemberCache constructObjectCacheData(String dn, String ouDNName, List<Long> parentGroupIds) {
        return new APFMemberCache(dn, ouDNName, parentGroupIds, null, false);
    }

    public static APFMemberCache constructObjectCacheData(List<Long> parentGroupIds, List<Long> parentAuList) {
        return new APFMemberCache(null, null, parentGroupIds, parentAuList, false);
    }

    /**
     * The key joins the prefix, the member type's code for this app config, the app config id and
     * the object id. For example, code C, appConfigId 7 and objectId 42 give
     * "APF_OBJECT_PARENTS__C_7_42".
     */
    public static String getObjectInfoCacheName(Long appConfigId, Long objectId, APFGroupMemberType memberType) {
        return "APF_OBJECT_PARENTS__"  + memberType.getMembershipTypeCode(appConfigId) + "_" + appConfigId + "_" + objectId;
    }

    /**
     * USER, GROUP and DEVICE all map to the same column. Any other member type throws
     * APFException.
     */
    public static String getDNColumnName(APFGroupMemberType memberType) throws APFException {
        switch (memberType) {
            case USER: return "DISTINGUISHED_NAME";
            case GROUP: return "DISTINGUISHED_NAME";
            case DEVICE: return "DISTINGUISHED_NAME";
            default: throw new APFException("Unhandled Member Type");
        }
    }
    public static String getOUColumnName(APFGroupMemberType memberType) throws APFException {
        switch (memberType) {
            case USER: return "OU_DN_NAME";
            case GROUP: return "OU_DN_NAME";
            case DEVICE: return "OU_DN_NAME";
            default: throw new APFException("Unhandled Member Type");
        }
    }

    /**
     * Hashes the key and guid through APFCache.getHash, always under the APP_ACCOUNT scope and the
     * HYPERMEM component.
     */
    public static String getUniqueId(String cacheKey, String guid) {
        return APFCache.getHash(CacheMetaData.CacheScope.APP_ACCOUNT, APFCacheComponent.HYPERMEM, cacheKey,
                guid);
    }
}
