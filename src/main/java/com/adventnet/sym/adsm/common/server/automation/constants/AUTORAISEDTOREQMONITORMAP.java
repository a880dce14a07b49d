package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Same layout as ADSMRequestsToReqMonitorMap, but each row pairs an AUTO_RAISED_ID with a
 * REQ_MONITOR_ID.
 */
public final class AUTORAISEDTOREQMONITORMAP {
    private AUTORAISEDTOREQMONITORMAP(){
        super();
    }

    public static final String TABLE ="AutoRaisedToReqMonitorMap";
    
    /** Integer-Primary key, auto increment */
    public static final String UNIQUE_ID ="UNIQUE_ID";

    /** column index */
    public static final int UNIQUE_ID_IDX =1;

    /** Auto raised id */
    public static final String AUTO_RAISED_ID = "AUTO_RAISED_ID";

    /** column index */
    public static final int AUTO_RAISED_ID_IDX =2;

    /** Request monitor id */
    public static final String REQ_MONITOR_ID = "REQ_MONITOR_ID";

    /** column index */
    public static final int REQ_MONITOR_ID_IDX =3;

}
