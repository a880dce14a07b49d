package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Holds the per-object outcome for an ADSMSingleNotification entry, joined through
 * SINGLE_NOTIFY_ID. This table has names only and no index constants.
 */
public final class ADSMSINGLENOTIFICATIONOBJECTDETAIL {
    private ADSMSINGLENOTIFICATIONOBJECTDETAIL(){
        super();
    }

    public static final String TABLE ="ADSMSingleNotificationObjectDetail";
    
    /** Long - PK */
    public static final String UNIQUE_ID ="UNIQUE_ID";

    /** Id of the ADSMSingleNotification table - FK */
    public static final String SINGLE_NOTIFY_ID ="SINGLE_NOTIFY_ID";

    /** Object id(or EResourceId) which as operation is perfomed either success or fail  */
    public static final String OBJECT_ID = "OBJECT_ID";
    
    /** 
     * Boolean type - Whether the object has successfully executed or not 
     * if 1 means success 
     * and 
     * if 0 means failure
     */
    public static final String IS_SUCCESS = "IS_SUCCESS";
    
    public static final String OBJECT_UNIQUE_ID = "OBJECT_UNIQUE_ID";
    
    /**
     * This is a column of its own, kept next to OBJECT_ID and OBJECT_UNIQUE_ID.
     */
    public static final String M365_OBJECT_ID = "M365_OBJECT_ID";
}
