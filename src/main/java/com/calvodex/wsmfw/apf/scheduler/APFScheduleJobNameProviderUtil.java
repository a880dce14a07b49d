/*
 * Builds job name strings for discovery, sync, entity management and review bulk-action schedules
 * by joining fixed labels, colons and underscores with the given IDs. Every method is plain string
 * concatenation, so a null ID appears as the text null.
 */
package com.calvodex.wsmfw.apf.scheduler;

public class APFScheduleJobNameProviderUtil {

    private static final String APP_CONFIG_ID = "AppConfigId";
    private static final String COLON_SEPARATOR = ":";
    private static final String UNDERSCORE_SEPARATOR = "_";
    private static final String SYNC_HISTORY_ID = "SyncHistoryId";
    private static final String DISCOVERY_HISTORY_ID = "DiscHistoryID";
    private static final String DISCOVERY_DATA_SYNCHRONIZATION = "DiscDataSync";
    private static final String SYNC_ENTITY_MGMT = "SyncEntityMgmt";
    private static final String APP_ENTITY_ID = "APPEntityID";
    private static final String REVIEW_BULK_ACTION = "ReviewBulkAction";
    private static final String REVIEW_CATEGORY = "ReviewCategory";

    public static String getDiscoveryScheduledJobName(Long appConfigID, Long discoveryHistoryID) {
        String discoveryJobName = constructJobName(appConfigID, discoveryHistoryID, DISCOVERY_HISTORY_ID);
        return discoveryJobName;
    }

    public static String getSyncScheduledJobName(Long appConfigID, Long syncHistoryID) {
        String syncJobName = constructJobName(appConfigID, syncHistoryID, SYNC_HISTORY_ID);
        return syncJobName;
    }

    public static String constructJobName(Long appConfigID, Long historyID, String historyName) {
        // Example: historyName SyncHistoryId, historyID 7 and appConfigID 5 give
        // SyncHistoryId:7_AppConfigId:5.
        String jobName = historyName + COLON_SEPARATOR + historyID + UNDERSCORE_SEPARATOR + APP_CONFIG_ID + COLON_SEPARATOR + appConfigID;
        return jobName;
    }

    public static String getDiscoveryDataSyncJobName(Long discProcessId) {
        return DISCOVERY_DATA_SYNCHRONIZATION + COLON_SEPARATOR + discProcessId;
    }

    public static String getSyncEntityManagementJobName(Long appEntityID, Long syncHistoryID) {
        // Example: syncHistoryID 7 and appEntityID 9 give
        // SyncEntityMgmt_SyncHistoryId:7_APPEntityID:9.
        String jobName =SYNC_ENTITY_MGMT + UNDERSCORE_SEPARATOR+ SYNC_HISTORY_ID +COLON_SEPARATOR+syncHistoryID+UNDERSCORE_SEPARATOR+APP_ENTITY_ID +COLON_SEPARATOR +appEntityID;
        return jobName;
    }

    public static String getReviewBulkActionJobName(Long appConfigId, Long appEntityId, String reviewCategory) {
        // Example: appConfigId 3, appEntityId 9 and category X give
        // ReviewBulkAction_AppConfigId:3APPEntityID:9_ReviewCategory:X.
        String jobName =REVIEW_BULK_ACTION+UNDERSCORE_SEPARATOR+APP_CONFIG_ID+COLON_SEPARATOR +appConfigId+APP_ENTITY_ID + COLON_SEPARATOR+appEntityId+UNDERSCORE_SEPARATOR+REVIEW_CATEGORY+COLON_SEPARATOR+reviewCategory;
        return jobName;
    }

    public static String  getDiscoveryScheduleJobName( String discProcessIds) {
        // Uses the same DiscDataSync prefix as getDiscoveryDataSyncJobName, so a string equal to
        // one process ID's text yields exactly the name that method gives for that ID.
        return DISCOVERY_DATA_SYNCHRONIZATION + COLON_SEPARATOR + discProcessIds;
    }

}
