/*
 * Keeps one EntityBitSet per app id and raises a shared dirty flag on any bit change. It creates a
 * bitmap on the first set for an unknown app and drops a created bitmap once it is emptied, so
 * each app id maps to a non-empty created set or to an existing one.
 */
package com.calvodex.ads.fw.grc.evaluator.models;

import java.io.Serializable;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;

public class EntityBitSetDetails implements Serializable { // appId -> Bitset
    private final Map<Long, EntityBitSet> appEntityBitSets;
    private boolean isUpdated;

    /**
     * The map passed in is kept as is, not copied. The flag starts true, so a new instance reads
     * as updated until setUpdated(false) is called.
     */
    public EntityBitSetDetails(Map<Long, EntityBitSet> bitsets) {
        this.appEntityBitSets = bitsets;
        this.isUpdated = true;
    }

    public void setBit(Long appId, int bitPosition) {
        if (appEntityBitSets.containsKey(appId)) {
            appEntityBitSets.get(appId).setBit(bitPosition);
            isUpdated = true;
        } else {
            RoaringBitmap bitMap = new RoaringBitmap();
            bitMap.add(bitPosition);
            appEntityBitSets.put(appId, new EntityBitSet(appId, bitMap, true));
            isUpdated = true;
        }
    }

    public void unsetBit(Long appId, int bitPosition) {
        if (appEntityBitSets.containsKey(appId)) {
            EntityBitSet entityBitSet = appEntityBitSets.get(appId);
            entityBitSet.unsetBit(bitPosition);
            // Only created sets are removed when empty; sets that already existed stay in the map
            // with an empty bitmap.
            if (entityBitSet.isCreated() && entityBitSet.getBitMap().isEmpty()) {
                appEntityBitSets.remove(appId);
            }
            // An unknown app id falls outside this block and leaves the flag unchanged.
            isUpdated = true;
        }
    }

    public EntityBitSet getEntityBitSet(Long appId) {
        return appEntityBitSets.get(appId);
    }

    public boolean containsBitSet(Long appId) {
        return appEntityBitSets.containsKey(appId);
    }

    public Map<Long, EntityBitSet> getAppEntityBitSets() {
        return appEntityBitSets;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setUpdated(boolean updated) {
        isUpdated = updated;
    }
}
