/*
 * Holds the ReqMonitorTaskRemovedGUIDMap table name and its nine column names, each paired with
 * its 1-based position from 1 to 9; the private constructor prevents instances.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class REQMONITORTASKREMOVEDGUIDMAP {

    private REQMONITORTASKREMOVEDGUIDMAP() {
    }

    public static final String TABLE = "ReqMonitorTaskRemovedGUIDMap";

    /**
     * Also a column of ReqMonitorTaskRemovedGUID, at position 2 there.
     */
    public static final String REMOVED_GUID_MAP_ID = "REMOVED_GUID_MAP_ID";

    public static final int REMOVED_GUID_MAP_ID_IDX = 1;

    /**
     * Same column name as in ReqMonitorTaskInputDetails and ReqMonitorTaskResultDetails, where it
     * sits at position 2.
     */
    public static final String REQ_MONITOR_TASK_ID = "REQ_MONITOR_TASK_ID";

    public static final int REQ_MONITOR_TASK_ID_IDX = 2;

    public static final String TECHNICIAN_NAME = "TECHNICIAN_NAME";

    public static final int TECHNICIAN_NAME_IDX = 3;

    public static final String BOARD_ID = "BOARD_ID";

    public static final int BOARD_ID_IDX = 4;

    public static final String DELETED_TIME = "DELETED_TIME";

    public static final int DELETED_TIME_IDX = 5;

    public static final String REMARKS = "REMARKS";

    public static final int REMARKS_IDX = 6;

    public static final String IS_INPUT_GROUP = "IS_INPUT_GROUP";

    public static final int IS_INPUT_GROUP_IDX = 7;

    public static final String IS_REJECTED = "IS_REJECTED";

    public static final int IS_REJECTED_IDX = 8;

    public static final String LOGIN_ID = "LOGIN_ID";

    public static final int LOGIN_ID_IDX = 9;
}
