/*
 * Pairs an object ID with the SoD policy conditions it conflicts under; nothing changes after
 * construction.
 */
package com.calvodex.ads.fw.grc.models;

public class SoDConflicts {
    private Long objectId;
    private int objectTypeId;
    private SoDPolicyConditions soDPolicyConflictConditions;


    public SoDConflicts(Long objectId,  SoDPolicyConditions soDPolicyConditions) {
        this.objectId = objectId;
        // Fixed at 1 for every instance; no constructor argument sets it.
        this.objectTypeId = 1;
        this.soDPolicyConflictConditions = soDPolicyConditions;
    }

    public Long getObjectId() {
        return objectId;
    }
    public int getObjectTypeId() {
        return objectTypeId;
    }
    public SoDPolicyConditions getSoDPolicyConflictConditions() {
        return soDPolicyConflictConditions;
    }


}
