package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Column constants for the table that links requests to request monitors. Each row pairs one
 * REQUEST_ID with one REQ_MONITOR_ID.
 */
public final class ADSMREQUESTSTOREQMONITORMAP {
    private ADSMREQUESTSTOREQMONITORMAP(){
        super();
    }

    public static final String TABLE ="ADSMRequestsToReqMonitorMap";
    
    /** Integer-Primary key, auto increment */
    public static final String UNIQUE_ID ="UNIQUE_ID";

    /** column index */
    public static final int UNIQUE_ID_IDX =1;

    /** Request id */
    public static final String REQUEST_ID = "REQUEST_ID";

    /** column index */
    public static final int REQUEST_ID_IDX =2;


    /** Request monitor id */
    public static final String REQ_MONITOR_ID = "REQ_MONITOR_ID";

    /** column index */
    public static final int REQ_MONITOR_ID_IDX =3;


}
