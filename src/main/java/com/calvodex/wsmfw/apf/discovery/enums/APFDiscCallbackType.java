/*
 * Maps each discovery callback level to a fixed integer code and back, using a static table built
 * once when the enum loads so a code can be turned into its constant or rejected.
 */
package com.calvodex.wsmfw.apf.discovery.enums;

import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import java.util.HashMap;
import java.util.Map;

public enum APFDiscCallbackType {
    ENTITY_COMPLETION_LEVEL(0),
    DISC_COMPLETION_LEVEL(1);

    private final int callbackType;
    private static final Map<Integer, APFDiscCallbackType> LOOKUP = new HashMap<>();

    static {
        for (APFDiscCallbackType callbackType : APFDiscCallbackType.values()) {
            LOOKUP.put(callbackType.getCallbackType(), callbackType);
        }
    }

    APFDiscCallbackType(int callbackType) {
        this.callbackType = callbackType;
    }

    public int getCallbackType() {
        return callbackType;
    }

    /**
     * Static lookup by code: 1 gives DISC_COMPLETION_LEVEL, while any unmapped code such as 2
     * throws APFDiscException.
     */
    public static APFDiscCallbackType getCallbackType(int callbackType) throws APFDiscException {
        if (!LOOKUP.containsKey(callbackType)) {
            throw new APFDiscException("Invalid callback type provided :: " + callbackType);
        }
        return LOOKUP.get(callbackType);
    }
}
