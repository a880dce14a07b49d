/*
 * Holds int message ids for audit scheduler fields; being static final primitives, they are
 * inlined into callers at compile time.
 */
package com.adventnet.sym.adsm.common.server.audit;

/**
 * Constants and Message Ids For Audit Scheduler
 */
public class HDTAuditSchedulerConstants {
  
    /**
     * Message Ids For the following objects
     */
    public static final int OBJECT_ID             = 11150;
    public static final int STATUS                = 11149;
    public static final int TECHNICIAN_NAME       = 11151;
    public static final int ACTION_NAME           = 11145;
    public static final int ACTION_TIME           = 11146; 
    public static final int OBJECT_NAME           = 11147;
    /**
     * Changing any value requires recompiling every class that reads it.
     */
    public static final int LOGON_HOURS           = 1037;
    public static final int MODULE_NAME           = 11154;
    public static final int STATUS_CODE           = 11153;
}
