/*
 * Holds the ManualRaisedToReqMonitorMap table name and its three column names, each paired with
 * its 1-based column position; the private constructor prevents instances.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class MANUALRAISEDTOREQMONITORMAP {

    private MANUALRAISEDTOREQMONITORMAP() {
    }

    public static final String TABLE = "ManualRaisedToReqMonitorMap";

    public static final String UNIQUE_ID = "UNIQUE_ID";

    public static final int UNIQUE_ID_IDX = 1;
    public static final String MANUAL_REQ_ID = "MANUAL_REQ_ID";

    public static final int MANUAL_REQ_ID_IDX = 2;
    public static final String REQ_MONITOR_ID = "REQ_MONITOR_ID";

    public static final int REQ_MONITOR_ID_IDX = 3;
}
