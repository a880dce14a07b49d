/*
 * Holds the ReqMonitorTaskInputDetails table name and its five column names, each paired with its
 * 1-based position; the private constructor prevents instances.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class REQMONITORTASKINPUTDETAILS {

    private REQMONITORTASKINPUTDETAILS() {
    }

    public static final String TABLE = "ReqMonitorTaskInputDetails";

    /**
     * The same column name appears in ReqMonitorTaskMultiInput, where it sits at position 2
     * instead of 1.
     */
    public static final String TASK_SINGLE_INPUT_ID = "TASK_SINGLE_INPUT_ID";

    public static final int TASK_SINGLE_INPUT_ID_IDX = 1;

    public static final String REQ_MONITOR_TASK_ID = "REQ_MONITOR_TASK_ID";

    public static final int REQ_MONITOR_TASK_ID_IDX = 2;

    public static final String VARIABLE_NAME = "VARIABLE_NAME";

    public static final int VARIABLE_NAME_IDX = 3;

    public static final String VALUE = "VALUE";

    public static final int VALUE_IDX = 4;

    public static final String IS_MULTIPLE_VALUE = "IS_MULTIPLE_VALUE";

    public static final int IS_MULTIPLE_VALUE_IDX = 5;
}
