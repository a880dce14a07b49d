/*
 * Holds the ReqMonitorTaskResultDetails table name and its five column names, each paired with its
 * 1-based position; the private constructor prevents instances.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class REQMONITORTASKRESULTDETAILS {

    private REQMONITORTASKRESULTDETAILS() {
    }

    public static final String TABLE = "ReqMonitorTaskResultDetails";

    public static final String UNIQUE_ID = "UNIQUE_ID";

    public static final int UNIQUE_ID_IDX = 1;

    /**
     * Same column name as in ReqMonitorTaskInputDetails and ReqMonitorTaskRemovedGUIDMap.
     */
    public static final String REQ_MONITOR_TASK_ID = "REQ_MONITOR_TASK_ID";

    public static final int REQ_MONITOR_TASK_ID_IDX = 2;

    public static final String OBJECT_GUID = "OBJECT_GUID";

    public static final int OBJECT_GUID_IDX = 3;

    public static final String MESSAGE = "MESSAGE";

    public static final int MESSAGE_IDX = 4;

    public static final String IS_SUCCESS = "IS_SUCCESS";

    public static final int IS_SUCCESS_IDX = 5;
}
