/*
 * Maps the stored integer codes 0, 1 and 2 to NONE, LINKING and MAPPING through a lookup map that
 * is filled once when the enum loads.
 */
package com.calvodex.wsmfw.apf.applications.attributes.enums;

import java.util.HashMap;
import java.util.Map;

public enum APFAttributeLinkingCapability {
    NONE(0), LINKING(1), MAPPING(2);

    private final Integer attrLinkingCapablity;

    APFAttributeLinkingCapability(Integer linkingCapablity) {
        this.attrLinkingCapablity = linkingCapablity;
    }

    public Integer getAttrLinkingCapability() {
        return this.attrLinkingCapablity;
    }

    private static final Map<Integer, APFAttributeLinkingCapability> LOOKUP = new HashMap<Integer, APFAttributeLinkingCapability>();

    static {
        for (APFAttributeLinkingCapability linkingCapability : values()) {
            LOOKUP.put(linkingCapability.getAttrLinkingCapability(), linkingCapability);
        }
    }

    /**
     * An unknown code, including null, throws a checked Exception instead of returning null, so
     * every caller must handle it; for example, 3 throws "Invalid linking capability".
     */
    public static APFAttributeLinkingCapability getAttrLinkingCapabilityObject(Integer linkingCapablity) throws Exception {
        APFAttributeLinkingCapability attributeLinkingCapability = LOOKUP.get(linkingCapablity);
        if (attributeLinkingCapability == null) {
            throw new Exception("Invalid linking capability");
        }
        return attributeLinkingCapability;
    }
}
