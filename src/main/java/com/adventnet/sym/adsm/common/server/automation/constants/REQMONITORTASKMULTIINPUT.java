/*
 * Holds the ReqMonitorTaskMultiInput table name and its four column names, each paired with its
 * 1-based position; the private constructor prevents instances.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class REQMONITORTASKMULTIINPUT {

    private REQMONITORTASKMULTIINPUT() {
    }

    public static final String TABLE = "ReqMonitorTaskMultiInput";

    public static final String UNIQUE_ID = "UNIQUE_ID";

    public static final int UNIQUE_ID_IDX = 1;

    /**
     * Same column name as the first column of ReqMonitorTaskInputDetails.
     */
    public static final String TASK_SINGLE_INPUT_ID = "TASK_SINGLE_INPUT_ID";

    public static final int TASK_SINGLE_INPUT_ID_IDX = 2;

    public static final String CLIENT_VALUE = "CLIENT_VALUE";

    public static final int CLIENT_VALUE_IDX = 3;

    public static final String SERVER_VALUE = "SERVER_VALUE";

    public static final int SERVER_VALUE_IDX = 4;
}
