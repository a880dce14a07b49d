package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Holds one row per input variable of an ADSMTaskSetDetails entry. ADSMTaskMultipleInputDetails
 * rows point back here through TASK_SINGLE_INPUT_ID.
 */
public final class ADSMTASKINPUTDETAILS {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ADSMTASKINPUTDETAILS(){
        super();
    }

    public static final String TABLE ="ADSMTaskInputDetails";
    
    /** Integer - Primary key, auto increment */
    public static final String TASK_SINGLE_INPUT_ID ="TASK_SINGLE_INPUT_ID";

    /** column index */
    public static final int TASK_SINGLE_INPUT_ID_IDX =1;

    /** Foreign key from ADSMTaskSetDetails table */
    public static final String ADTASK_DETAILS_ID = "ADTASK_DETAILS_ID";

    /** column index */
    public static final int ADTASK_DETAILS_ID_IDX =2;

    /** Variable name */
    public static final String VARIABLE_NAME = "VARIABLE_NAME";

    /** column index */
    public static final int VARIABLE_NAME_IDX =3;

    /** Value */
    public static final String VALUE = "VALUE";

    /** column index */
    public static final int VALUE_IDX =4;

    /** Whether multiple value or not. If multiple value 1 else 0*/
    public static final String IS_MULTIPLE_VALUE = "IS_MULTIPLE_VALUE";

    /** column index */
    public static final int IS_MULTIPLE_VALUE_IDX =5;

}
