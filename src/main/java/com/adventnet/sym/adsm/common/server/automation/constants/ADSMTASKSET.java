package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Column names and indexes 1 to 7 for ADSMTaskSet. Per-task rows go in ADSMTaskSetDetails, which
 * refers back here through ADTASK_SET_ID.
 */
public final class ADSMTASKSET {
    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private ADSMTASKSET(){
        super();
    }

    public static final String TABLE ="ADSMTaskSet";
    
    /** Additional Attributes for Task Details can be added in ADSMTaskSetDetails table**/
    
    /** Long - Primary key, auto increment */
    public static final String ADTASK_SET_ID ="ADTASK_SET_ID";

    /** column index */
    public static final int ADTASK_SET_ID_IDX =1;

    /** Task set name */
    public static final String TASK_SET_NAME = "TASK_SET_NAME";

    /** column index */
    public static final int TASK_SET_NAME_IDX =2;

    /** Automatic execution enabled ?*/
    public static final String AUTOMATIC_EXECUTION_ENABLED = "AUTOMATIC_EXECUTION_ENABLED";

    /** column index */
    public static final int AUTOMATIC_EXECUTION_ENABLED_IDX =3;

    /** Priority*/
    public static final String PRIORITY = "PRIORITY";

    /** column index */
    public static final int PRIORITY_IDX =4;

    /** Policy Summary for time based policies*/
    public static final String POLICY_TIME_SUMMARY = "POLICY_TIME_SUMMARY";

    /** column index */
    public static final int POLICY_TIME_SUMMARY_IDX =5;

    /** Is time based task set or not (only for time based polcicies) */
    public static final String IS_TIMEBASED_TASKSET = "IS_TIMEBASED_TASKSET";

    /** column index */
    public static final int IS_TIMEBASED_TASKSET_IDX =6;

    /** foreign key from ADAutomationPolicy*/
    public static final String AUTO_POLICY_ID = "AUTO_POLICY_ID";

    /** column index */
    public static final int AUTO_POLICY_ID_IDX =7;
    
    /**
     * REGENERATE_REPORT has no index constant, so the indexes stop at 7.
     */
    public static final String REGENERATE_REPORT = "REGENERATE_REPORT";

}
