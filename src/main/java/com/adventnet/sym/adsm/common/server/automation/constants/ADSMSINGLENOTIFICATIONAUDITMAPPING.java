package com.adventnet.sym.adsm.common.server.automation.constants;

/**
 * Maps ADSMSingleNotification rows, through SINGLE_NOTIFY_ID, to ids shown in the audit. No column
 * indexes are defined here.
 */
public final class ADSMSINGLENOTIFICATIONAUDITMAPPING {
    private ADSMSINGLENOTIFICATIONAUDITMAPPING(){
        super();
    }

    public static final String TABLE ="ADSMSingleNotificationAuditMapping";
    
    /** Long - PK */
    public static final String UNIQUE_ID ="UNIQUE_ID";

    /** Id of the ADSMSingleNotification table - FK */
    public static final String SINGLE_NOTIFY_ID ="SINGLE_NOTIFY_ID";

    /** Id that has been to display in audit */
    public static final String AUDIT_ID = "AUDIT_ID";


}
