package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Child rows of ADSMTaskInputDetails. Each holds a client-side value and a server-side value for
 * one input, keyed by TASK_SINGLE_INPUT_ID.
 */
public final class ADSMTASKMULTIPLEINPUTDETAILS {
    /**
     * The class holds constants only and is never instantiated.
     */
    private ADSMTASKMULTIPLEINPUTDETAILS(){
        super();
    }

    public static final String TABLE ="ADSMTaskMultipleInputDetails";
    
    /** String - Primary key, auto increment */
    public static final String UNIQUE_ID ="UNIQUE_ID";

    /** column index */
    public static final int UNIQUE_ID_IDX =1;

    /** Foreign key from ADSMTaskInputDetails  table */
    public static final String TASK_SINGLE_INPUT_ID = "TASK_SINGLE_INPUT_ID";

    /** column index */
    public static final int TASK_SINGLE_INPUT_ID_IDX =2;

    /** Variable name appropriate to the client side node */
    public static final String CLIENT_VALUE = "CLIENT_VALUE";

    /** column index */
    public static final int CLIENT_VALUE_IDX =3;

    /** Value appropriate to the server side */
    public static final String SERVER_VALUE = "SERVER_VALUE";

    /** column index */
    public static final int SERVER_VALUE_IDX =4;


}
