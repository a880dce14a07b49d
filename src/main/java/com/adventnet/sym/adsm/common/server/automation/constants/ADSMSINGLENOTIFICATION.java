/*
 * Names the single-notification table and its columns as string constants; no _IDX positions are
 * declared here, so columns are referred to by name only.
 */
package com.adventnet.sym.adsm.common.server.automation.constants;

public final class ADSMSINGLENOTIFICATION {
    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private ADSMSINGLENOTIFICATION(){
        super();
    }

    public static final String TABLE ="ADSMSingleNotification";
    
    /** Integer - Pk, auto increment */
    public static final String SINGLE_NOTIFY_ID ="SINGLE_NOTIFY_ID";

    public static final String REQUEST_ID = "REQUEST_ID";
   
    public static final String AUTO_RAISED_ID = "AUTO_RAISED_ID";
    
    public static final String REQ_MONITOR_TASK_ID = "REQ_MONITOR_TASK_ID";
    
    public static final String REQEST_ACTION = "REQEST_ACTION";
    
    public static final String ACTION_ID = "ACTION_ID";
    
    public static final String EXECUTION_TIME = "EXECUTION_TIME";
}
