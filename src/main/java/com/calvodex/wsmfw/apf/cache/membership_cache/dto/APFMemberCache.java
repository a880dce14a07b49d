/*
 * Serializable cached view of one member: its DN, OU, the ids of its parent groups and parent AUs,
 * and an empty flag. buildEmptyCache returns an instance with every value null and isEmpty true,
 * so callers should check isEmpty before reading the lists. Lists are stored exactly as passed in.
 */
package com.calvodex.wsmfw.apf.cache.membership_cache.dto;

import java.io.Serializable;
import java.util.List;

public class APFMemberCache implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String dnName;
    private final String ouName;
    private final List<Long> parentGroupIds;
    private final Boolean isEmpty;
    private final List<Long> parentAuList;

    public APFMemberCache(String dnName, String ouName, List<Long> parentGroupIds, List<Long> parentAuList, Boolean isEmpty) {
        this.dnName = dnName;
        this.ouName = ouName;
        this.parentGroupIds = parentGroupIds;
        this.isEmpty = isEmpty;
        this.parentAuList = parentAuList;
    }

    public List<Long> getParentGroupIds() {
        return parentGroupIds;
    }

    public List<Long> getParentAuList() {
        return parentAuList;
    }

    public String getDnName() {
        return dnName;
    }

    public String getOuName() {
        return ouName;
    }

    /**
     * Returns the Boolean as given to the constructor, so it can be null unless the instance came
     * from buildEmptyCache.
     */
    public Boolean isEmpty() {
        return isEmpty;
    }

    public static APFMemberCache buildEmptyCache() {
        return new APFMemberCache(null, null, null, null, true);
    }
}
