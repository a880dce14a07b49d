/*
 * Pairs a primitive unique id with a map of changed data keyed by name. The map is stored by
 * reference and not copied, so changes made to it elsewhere show through the getter and in
 * toString.
 */
package com.calvodex.wsmfw.apf.discovery.dto;

import java.util.Map;

public class APFDiscChangesetDTO {

    private final long uniqueId;
    private final Map<String, Object> changesData;

    public APFDiscChangesetDTO(long uniqueId, Map<String, Object> changesData) {
        this.uniqueId = uniqueId;
        this.changesData = changesData;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public Map<String, Object> getChangesData() {
        return changesData;
    }

    @Override
    public String toString() {
        return "APFDiscChangesetDTO{" +
                "uniqueId=" + uniqueId +
                ", changesRow=" + changesData +
                '}';
    }
}
