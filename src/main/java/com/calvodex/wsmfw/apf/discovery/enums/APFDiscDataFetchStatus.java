/*
 * Pairs each data fetch outcome with an integer code and resolves codes back to constants through
 * a map filled once at class load.
 */
package com.calvodex.wsmfw.apf.discovery.enums;

import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import java.util.HashMap;
import java.util.Map;

public enum APFDiscDataFetchStatus {

    SUCCESS(1),
    FAILED(10),
    ;
    private final int statusCode;
    private static final Map<Integer, APFDiscDataFetchStatus> LOOKUP = new HashMap<>();

    static {
        for (APFDiscDataFetchStatus discDataFetchStatus : APFDiscDataFetchStatus.values()) {
            LOOKUP.put(discDataFetchStatus.getStatusCode(), discDataFetchStatus);
        }
    }

    private APFDiscDataFetchStatus(int status) {
        this.statusCode = status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The codes are not contiguous: only 1 and 10 resolve, so a code like 2 throws
     * APFDiscException rather than returning null.
     */
    public static APFDiscDataFetchStatus getStatus(int statusCode) throws APFDiscException {
        if(!LOOKUP.containsKey(statusCode)) {
            throw new APFDiscException("Invalid status code provided to get APFDiscDataFetchStatus");
        }
        return LOOKUP.get(statusCode);
    }
}
