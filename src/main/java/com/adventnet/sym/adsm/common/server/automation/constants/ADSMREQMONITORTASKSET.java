package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Column names and indexes for the ADSMReqMonitorTaskSet table. The class holds only constants and
 * has no state.
 */
public final class ADSMREQMONITORTASKSET {
    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private ADSMREQMONITORTASKSET(){
        super();
    }

    public static final String TABLE ="ADSMReqMonitorTaskSet";
    
    /** Integer */
    public static final String REQ_MONITOR_TASKSET_ID ="REQ_MONITOR_TASKSET_ID";

    /** PK column index */
    public static final int REQ_MONITOR_TASKSET_ID_IDX =1;


    /** Foreign Key from ADSMRequestMonitor table */
    public static final String REQ_MONITOR_ID = "REQ_MONITOR_ID";
    /** FK column index */
    public static final int REQ_MONITOR_ID_IDX =2;

    /** Foreign Key from ADScheduler table */
    public static final String SCHEDULE_ID = "SCHEDULE_ID";

    public static final int SCHEDULE_ID_IDX =3;

    /** Whether executed or not ? If executed 1 else 0*/
    public static final String IS_EXECUTED = "IS_EXECUTED";

    public static final int IS_EXECUTED_IDX =4;

    /** Task set execution status */
    public static final String EXECUTION_STATUS = "EXECUTION_STATUS";
    public static final int EXECUTION_STATUS_IDX =5;

    /**
     * Unlike the columns above, this column has no index constant.
     */
    public static final String REGENERATE_REPORT_SCHEDULE_ID = "REGENERATE_REPORT_SCHEDULE_ID";
}
