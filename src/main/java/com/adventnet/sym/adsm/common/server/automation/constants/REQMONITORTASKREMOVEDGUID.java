/*
 * Holds the ReqMonitorTaskRemovedGUID table name and its three column names with their 1-based
 * positions; the private constructor prevents instances.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class REQMONITORTASKREMOVEDGUID {

    private REQMONITORTASKREMOVEDGUID() {
    }

    public static final String TABLE = "ReqMonitorTaskRemovedGUID";

    public static final String UNIQUE_ID = "UNIQUE_ID";

    public static final int UNIQUE_ID_IDX = 1;

    /**
     * Same column name as the first column of ReqMonitorTaskRemovedGUIDMap.
     */
    public static final String REMOVED_GUID_MAP_ID = "REMOVED_GUID_MAP_ID";

    public static final int REMOVED_GUID_MAP_ID_IDX = 2;

    public static final String OBJECT_GUID = "OBJECT_GUID";

    public static final int OBJECT_GUID_IDX = 3;
}
