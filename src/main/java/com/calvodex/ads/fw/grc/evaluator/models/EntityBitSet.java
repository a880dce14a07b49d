/*
 * Wraps one app's RoaringBitmap and tracks whether it was changed. Only bitmaps not flagged as
 * created ever report a change, so a freshly built set stays "not updated" however often it is
 * edited.
 */
package com.calvodex.ads.fw.grc.evaluator.models;

import java.io.Serializable;

import org.roaringbitmap.RoaringBitmap;

public class EntityBitSet implements Serializable {
    private final Long appId;
    private final RoaringBitmap bitMap;
    private boolean isUpdated;
    private boolean isCreated;

    /**
     * isUpdated always starts false, whatever isCreated says.
     */
    public EntityBitSet(Long appId, RoaringBitmap bitMap, boolean isCreated) {
        this.appId = appId;
        this.bitMap = bitMap;
        this.isCreated = isCreated;
        this.isUpdated = false;
    }

    /**
     * Marks the set changed only when it was not created here; the bitmap add happens either way.
     */
    public void setBit(int bitPosition) {
        if (!isCreated) {
            isUpdated = true;
        }
        bitMap.add(bitPosition);
    }

    /**
     * Same rule as setBit, so removing an absent bit still marks a pre-existing set as updated.
     */
    public void unsetBit(int bitPosition) {
        if (!isCreated) {
            isUpdated = true;
        }
        bitMap.remove(bitPosition);
    }

    public Long getAppId() {
        return appId;
    }

    public RoaringBitmap getBitMap() {
        return bitMap;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public boolean isCreated() {
        return isCreated;
    }
}
