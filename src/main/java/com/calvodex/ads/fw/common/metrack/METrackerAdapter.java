package com.calvodex.ads.fw.common.metrack;

import org.json.JSONObject;

/**
 * To handle ME Tracker related operations
 */
public interface METrackerAdapter {

    enum Modules {
        COMPLIANCE,
        INCIDENT_WORKBENCH,
        GLOBAL_SEARCH
    }

    /**
     * Implementations receive the calling module and a JSON object of details, each module being
     * one of the values in Modules.
     */
    void updateDetailsInMETracker(Modules app, JSONObject details);
}
