package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Links a task set to its tasks. Each row pairs one ADTASK_SET_ID with one ADTASK_ID and gives a
 * priority for that task.
 */
public final class ADSMTASKSETDETAILS {
    /**
     * The class is not instantiable and holds constants only.
     */
    private ADSMTASKSETDETAILS(){
        super();
    }

    public static final String TABLE ="ADSMTaskSetDetails";
    
    /** Integer -Primary key, auto increment */
    public static final String ADTASK_DETAILS_ID ="ADTASK_DETAILS_ID";

    /** column index */
    public static final int ADTASK_DETAILS_ID_IDX =1;

    /** Foreign key from ADSMTaskSet table */
    public static final String ADTASK_SET_ID = "ADTASK_SET_ID";
    /** column index */
    public static final int ADTASK_SET_ID_IDX =2;
    /** Foreign key from ADTask table */
    public static final String ADTASK_ID = "ADTASK_ID";
    /** column index */
    public static final int ADTASK_ID_IDX =3;
    /** Task priority*/
    public static final String PRIORITY = "PRIORITY";
    /** column index */
    public static final int PRIORITY_IDX =4;

}
