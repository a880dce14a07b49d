/*
 * Immutable pairing of an object id with its membership cache key and the APFMemberCache stored
 * under that key; all three values are kept exactly as passed, nulls included.
 */
package com.calvodex.wsmfw.apf.cache.membership_cache.dto;

public class APFMembershipCacheData {

    private final Long objectId;
    private final String membershipCacheKey;
    private final APFMemberCache membershipCacheValue;

    public APFMembershipCacheData(Long objectId, String membershipCacheKey, APFMemberCache membershipCacheValue) {
        this.objectId = objectId;
        this.membershipCacheKey = membershipCacheKey;
        this.membershipCacheValue = membershipCacheValue;
    }

    public String getMembershipCacheKey() {
        return membershipCacheKey;
    }

    public APFMemberCache getMembershipCacheValue() {
        return membershipCacheValue;
    }

    public Long getObjectId() {
        return objectId;
    }
}
