/*
 * Holds the requests table name and its column names as string constants, each string spelled the
 * same as its identifier, with the 1-based column positions in the matching _IDX ints. Callers use
 * these names instead of literals, so a renamed column means changing the string here and, where
 * one exists, checking the position that follows it.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class ADSMREQUESTS {
    /**
     * The private constructor keeps this holder of static constants from being instantiated.
     */
    private ADSMREQUESTS(){
        super();
    }

    public static final String TABLE ="ADSMRequests";
    
    /** Primary key - equivalent to the RequestId from requests table */
    public static final String REQUEST_ID ="REQUEST_ID";
    
    /** column index */
    public static final int REQUEST_ID_IDX =1;

    /** Requester */
    public static final String REQUESTER = "REQUESTER";

    /** column index */
    public static final int REQUESTER_IDX =2;

    /** Creation time */
    public static final String CREATION_TIME = "CREATION_TIME";

    /** column index */
    public static final int CREATION_TIME_IDX =3;

    /** Modified time */
    public static final String MODIFIED_TIME = "MODIFIED_TIME";

    /** column index */
    public static final int MODIFIED_TIME_IDX =4;
    
    /**
     * The positions continue the 1-based run, so COMPLETED_TIME sits at 5, between MODIFIED_TIME
     * at 4 and STATUS at 6.
     */
    public static final String COMPLETED_TIME = "COMPLETED_TIME";
    /** column index */
    public static final int COMPLETED_TIME_IDX =5;

    public static final String STATUS = "STATUS";

    /** column index */
    public static final int STATUS_IDX =6;

    public static final String WORKFLOW_STATUS = "WORKFLOW_STATUS";

    /** column index */
    public static final int WORKFLOW_STATUS_IDX =7;
    
    /**
     * NEXT_WORKFLOW_STATUS has no _IDX constant, so positions go straight from WORKFLOW_STATUS at
     * 7 to PRIORITY at 8.
     */
    public static final String NEXT_WORKFLOW_STATUS = "NEXT_WORKFLOW_STATUS";

    public static final String PRIORITY = "PRIORITY";

    /** column index */
    public static final int PRIORITY_IDX =8;

    public static final String LEVEL = "LEVEL";

    /** column index */
    public static final int LEVEL_IDX =9;

    public static final String DUE_DATE = "DUE_DATE";

    /** column index */
    public static final int DUE_DATE_IDX =10;

    public static final String ASSIGNED_TO = "ASSIGNED_TO";

    /** column index */
    public static final int ASSIGNED_TO_IDX =11;

    public static final String RULE_ID = "RULE_ID";

    /** column index */
    public static final int RULE_ID_IDX =12;

    public static final String REQUEST_MODE = "REQUEST_MODE";

    /** column index */
    public static final int REQUEST_MODE_IDX =13;

    public static final String IS_POLICYBASED_REQUEST = "IS_POLICYBASED_REQUEST";

    /** column index */
    public static final int IS_POLICYBASED_REQUEST_IDX =14;

    public static final String IS_REQ_MONITOR_FOLLOWED = "IS_REQ_MONITOR_FOLLOWED";
    
    /**
     * EXPIRY_TIME has no position of its own; the 15 declared just below belongs to
     * IS_REQ_MONITOR_FOLLOWED, which is declared above this line.
     */
    public static final String EXPIRY_TIME = "EXPIRY_TIME";

    /** column index */
    public static final int IS_REQ_MONITOR_FOLLOWED_IDX =15;
    
    /**
     * WORKFLOW_PROCESS_COUNT is declared without a matching _IDX constant.
     */
    public static final String WORKFLOW_PROCESS_COUNT = "WORKFLOW_PROCESS_COUNT";
    
}
