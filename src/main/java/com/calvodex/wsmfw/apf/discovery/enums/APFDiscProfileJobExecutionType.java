/*
 * Maps whether a profile job runs on a shared or a dedicated thread to an integer code, with a
 * static map filled at class load that turns stored codes back into constants.
 */
package com.calvodex.wsmfw.apf.discovery.enums;

import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;

import java.util.HashMap;
import java.util.Map;

public enum APFDiscProfileJobExecutionType {
    SHARED_THREAD(0),
    DEDICATED_THREAD(1),
    ;

    private final int executionType;
    private static final Map<Integer, APFDiscProfileJobExecutionType> LOOKUP = new HashMap<>();

    static {
        // The enum constants already exist when this block runs, so values() returns both and each
        // code gets its own entry.
        for(APFDiscProfileJobExecutionType discProfileScheduleType : APFDiscProfileJobExecutionType.values()) {
            LOOKUP.put(discProfileScheduleType.getExecutionType(), discProfileScheduleType);
        }
    }

    private APFDiscProfileJobExecutionType(int scheduleType) {
        this.executionType = scheduleType;
    }

    public int getExecutionType() {
        return executionType;
    }

    public static APFDiscProfileJobExecutionType getScheduleType(int scheduleType) throws APFDiscException {
        if(!LOOKUP.containsKey(scheduleType)) {
            throw new APFDiscException("Invalid schedule type provided to get APFDiscProfileScheduleType");
        }
        return LOOKUP.get(scheduleType);
    }
}
