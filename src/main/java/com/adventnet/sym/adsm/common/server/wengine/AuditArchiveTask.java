/*
 * Runs a periodic audit archive. The run is skipped until the configured interval in days has
 * passed since the last archive. Otherwise it finishes any cleanup left by an interrupted archive,
 * archives audit data into a writable folder, and prunes archives older than the retention period.
 * The static arrays name the audit, workflow, layout and orchestration tables, and ALL_TABLES
 * joins them for the cleanup resume. Any exception ends the run with only a printed stack trace.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditArchiveTask implements Task {
    private static Logger reportLogger = Logger.getLogger("ReportLogger");

    /**
     * ADSMAuditDetails is also the table whose row count decides below whether the main audit
     * archive runs.
     */
    public static String[] AUDIT_TABLES = new String[]{"ADSMAuditDetails", "ADSMAuditObjs", "ADSMAuditObjProps", "ADSMAuditAttribs"};

    public static String[] WF_TABLES = new String[]{
            "ADSMRequests",
            "WFRequestScheduleMapping",
            "ADSMRequestNotes",
            "ADSMRequestActionDetails",
            "ADSMRequestActionInputs",
            "ADSMWorkFlowResult",
            "ADSMWorkFlowUserCreation",
            "ADSMScheduleRequestMap",
            "WFRequestVsTechnicianMapping",
            "WFRequestSLAAudit",
            "WFRequestAssigneeAudit",
            "WFRequestPriorityAudit",
            "ADSMRequestDetails",
            "ADSMRequestWorkflowDetails",
            "ADSMReqMonitor",
            "ADSMRequestsToReqMonitorMap",
            "ADSMReqMonitorTaskSet",
            "ADSMReqMonitorTask",
            "ReqMonitorTaskInputToADSMBoard",
            "ReqMonitorTaskInputDetails",
            "ReqMonitorTaskMultiInput",
            "ReqMonitorTaskMultiInputManagerMapping",
            "ReqMonitorTaskResultDetails",
            "ReqMonitorTaskResultManagerMapping",
            "ADSMReqMonitorRemovedTask",
            "ReqMonitorTaskRemovedGUIDMap",
            "ReqMonitorTaskRemovedGUID",
            "ReqMonitorTaskModifiedObjIndex",
            "ReqMonitorTaskRemovedObjDetail",
            "ReqMonitorTaskModifidObjDetail",
            "ReqMonintorTaskTemplateDetails",
            "ReqMonitorTaskFieldHistory",
            "ADSMManualRequests",
            "ManualRaisedToReqMonitorMap",
            "ManualRaisedToRequestMap",
            "ADSMAutoRequests",
            "ADSMAutoRequestStatus",
            "ADSMAutoRequestStatusErrorDetails",
            "AutoRaisedToReqMonitorMap",
            "AutoRaisedToRequestMap",
            "ReqMonitorTaskCSVImportResult",
            "ReqExeAdditionalActionDetails",
            "RequestCVCResultGenerationMap",
            "ADSMWorkFlowComment",
            "ADSMACCRequestHistory",
            "ADSMACCRequestStatus",
            "ADSMACCRequestToObjectDetails",
            "ReqMonitorTaskACCObjectIDMap",
            "ReqMonitorTaskACCObjectIDDetails",
            "ReqMonitorTaskACCObjectIDInputs",
            "ReqMonitorTaskACCResults"
    };

    public static String[] WF_LAYOUT_TABLES = new String[]{
            "FcBulkObjectCreationDetails",
            "FcBulkObjectIndexDetails",
            "ReqMonitorTaskCSVResultManagerMapping",
            "FcBulkO365TeamsVals",
            "FcBulkUserSingleVals",
            "FcBulkUserMemberOfVals",
            "FcBulkUserProxyAddressesVals",
            "FcBulkUserAuthVals",
            "FcBulkUserUnAuthVals",
            "FcBulkUserPublicDelegatesVals",
            "FcBulkUserProtocolSettingsVals",
            "FcBulkUserCustomScriptVals",
            "FcBulkUserExchUMPolicyVals",
            "FcBulkUserSelectedIamAppVals",
            "FcBulkUserSendAsVals",
            "FcBulkUserMemberVals",
            "FcBulkUserCustomAttrVals",
            "FcBulkUserLyncPinVals",
            "FcBulkUserAutoReplyVals",
            "FcRemoteMBProxyAddressesVals",
            "FcBulkExchOnlineSingleVals",
            "FcBulkUserManagerVals",
            "FcBulkUserSelectContainerVals",
            "FcBulkO365MemberOfVals",
            "CVConfigurationData",
            "WFCVCDataSummary",
            "CVCPermissionData",
            "CVCFolderSelectionData",
            "CVCCheckBoxData",
            "CVCAccessMaskData",
            "ADSMFolderModificationResult",
            "ADSMPremissionPreviewResult",
            "CVCReqModifiedObjIndex",
            "CVCReqEditActionModifiedDetail",
            "CVCReqRemovedObjDetails",
            "ReqAddExeActionModDetails",
            "FcBulkO365ProxyAddressesVals",
            "FcBulkUserO365RolesVals",
            "CVCFolderLevelData"
    };

    public static String[] ORCHESTRATION_AUDIT_TABLES = new String[]{
            "ADSMOrchestrationExecutionAudit",
            "ADSIMExecution",
            "ADSIMExecutionAudit",
            "ADSIMExecutionAuditProps"
    };
    /**
     * Sized to hold all four arrays back to back, and filled by the static block below. This works
     * because the four arrays are declared above and are already initialised when this line runs.
     */
    public static String[] ALL_TABLES = new String[AUDIT_TABLES.length + WF_TABLES.length + WF_LAYOUT_TABLES.length + ORCHESTRATION_AUDIT_TABLES.length];
    static {
        // The copies keep the order audit, workflow, layout, orchestration. Each destination
        // offset is the summed length of the arrays before it; for example, WF_TABLES starts at
        // index 4 because AUDIT_TABLES has four entries.
        System.arraycopy(AUDIT_TABLES, 0, ALL_TABLES, 0, AUDIT_TABLES.length);
        System.arraycopy(WF_TABLES, 0, ALL_TABLES, AUDIT_TABLES.length, WF_TABLES.length);
        System.arraycopy(WF_LAYOUT_TABLES, 0, ALL_TABLES, AUDIT_TABLES.length + WF_TABLES.length, WF_LAYOUT_TABLES.length);
        System.arraycopy(ORCHESTRATION_AUDIT_TABLES, 0, ALL_TABLES, AUDIT_TABLES.length + WF_TABLES.length + WF_LAYOUT_TABLES.length, ORCHESTRATION_AUDIT_TABLES.length);
    }
    public static final Map<String, String> TRUNCATED_TABLE_NAMES = initMap();
    /**
     * Maps two long table names to shorter forms. The returned map is unmodifiable, so a later put
     * on TRUNCATED_TABLE_NAMES throws UnsupportedOperationException.
     */
    private static Map<String, String> initMap() {
        Map<String, String> map = new HashMap<>();
        map.put("ReqMonitorTaskCSVResultManagerMapping","ReqMonitorTaskCSVResultManagerMap");
        map.put("ReqMonitorTaskMultiInputManagerMapping","ReqMonitorTaskMultiInputManagerMap");
        return Collections.unmodifiableMap(map);
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        reportLogger.log(Level.INFO, "Scheduling the Archive Audit Report Task............");
        Long scheduleId = taskContext.getScheduleID();
        System.out.println("Schedule ID : " + scheduleId + " Task id : " + taskContext.getTaskID());
        try {
            // check the time difference between last archive and current time.
            String archiveInterval = ADSMPersUtil.getSyMParameter("AUDIT_ARCHIVE_INTERVAL"); // days
            // Converts the day count to milliseconds; for example, a setting of 7 gives 7 *
            // 86400000 = 604800000. A missing or non-numeric setting makes parseInt throw, and the
            // outer catch then ends the run.
            long archiveIntervalInMillis = Integer.parseInt(archiveInterval) * 24 * 60 * 60 * 1000L;

            long lastArchiveTime = MetaTableHandler.getLastArchiveTime("ADSMAuditArchive", "ARCHIVE_TIME");
            long nextArchiveStartTime = lastArchiveTime + archiveIntervalInMillis;
            long currentTime = System.currentTimeMillis();

            // A last archive time of 0 means no archive has been recorded, so the run proceeds at
            // once. Otherwise, with a last archive at T and a 7-day interval, a run at T plus 3
            // days is skipped and a run after T plus 7 days goes ahead.
            if ((lastArchiveTime != 0) && (currentTime <= nextArchiveStartTime)) {
                System.out.println("Audit Archive does not run as the time interval is higher than scheduled time !");
            } else {
                // Complete clean (DB Table Clean Up) for Partial Archive
                boolean isCleanupPartialArchiveExists = MetaTableHandler.isPartialArchiveExists(false);
                if(isCleanupPartialArchiveExists) {
                    try {
                        System.out.println("Previous archive interrupted during CleanUP..Resuming archiving audit data..");
                        MetaTableHandler.loadCreateTableSyntax(AuditArchiveTask.ALL_TABLES);
                        MetaTableHandler.resumePreviousArchive(true, null);
                    } catch(Exception ex) {
                        // Rethrowing here ends the whole run in the outer catch, so no new archive
                        // starts on top of an unfinished cleanup.
                        throw new Exception("Failed to Complete CleanUP Archive.Loss of data may occur if new archive is initiated", ex);
                    }
                    System.out.println("Successfully Resumed and Completed CleanUp Partial Archive");
                }

                String auditTable = "ADSMAuditDetails";
                // This first count is only printed. The count that decides on archiving is taken
                // again below, after any resume has run.
                Integer count = MetaTableHandler.getRowsCount(auditTable, null);
                System.out.println("Count of audit table rows : " + count);
                MetaTableHandler.unmountAuditReportArchive();

                // check privileges of the configured archive location.
                String archiveLocation = ADSMPersUtil.getSyMParameter("ARCHIVE_LOCATION");
                // With no configured location, the archive folder defaults to an archive directory
                // under the server.home system property.
                if (archiveLocation == null || archiveLocation.equals("")) {
                    String fileDir = (new File(System.getProperty("server.home"))).getAbsolutePath();
                    archiveLocation = fileDir + File.separator + "archive";
                }

                File backupPath = new File(archiveLocation);
                if(!backupPath.exists()) {
                    // Whether the folder creation worked is judged only by the isDirectory and
                    // canWrite test below.
                    backupPath.mkdirs();
                }

                // When the folder is missing or not writable, the archive steps are skipped with a
                // message, but the retention pruning further down still runs.
                if (backupPath.isDirectory() && backupPath.canWrite()) {
                    // check whether the archive was partially done and resume it.
                    boolean isPartialArchiveExists = MetaTableHandler.isPartialArchiveExists(true);
                    if (isPartialArchiveExists) {
                        System.out.println("Previous archive interrupted..Resuming archiving audit tables..");
                        MetaTableHandler.resumePreviousArchive(false, archiveLocation);
                    }
                    // archive the audit tables to the archive location
                    count = MetaTableHandler.getRowsCount(auditTable, null);
                    if (count != 0) {
                        MetaTableHandler.archiveAuditData(archiveLocation);
                    }

                    MetaTableHandler.archiveAdditionalAuditTables(archiveLocation);
                } else {
                    System.out.println("Error in accessing archive location (" + archiveLocation + ") " + "- Either folder does not exist or access denied ! ");
                }

                // get the value of number of years to keep the archives.
                long keepArchiveInMillis = 1000L * 365 * 24 * 60 * 60 * 2;
                String keepArchivePeriod = ADSMPersUtil.getSyMParameter("ARCHIVE_RETENTION_PERIOD");
                Boolean keepAllArchive = false;
                if (keepArchivePeriod != null) {
                    Long retentionValue = Long.parseLong(keepArchivePeriod);
                    // A retention of 0 means keep every archive, so pruning is skipped. Any other
                    // value is in years; for example, 3 gives 3 * 31536000000 = 94608000000 ms.
                    if (retentionValue.equals(0L)) {
                        keepAllArchive = true;
                    }
                    keepArchiveInMillis = retentionValue * 365 * 24 * 60 * 60 * 1000L;
                }

                if (!keepAllArchive) {
                    // The cutoff passed to deleteOldArchives is the current time minus the
                    // retention span, for example now minus 63072000000 ms for the two-year
                    // default.
                    long diffTime = currentTime - keepArchiveInMillis;
                    MetaTableHandler.deleteOldArchives(diffTime);
                }
            }
        } catch (Exception ex) {
            // Every failure, including the cleanup rethrow above, is printed and swallowed, so the
            // task engine never receives a TaskExecutionException from this method.
            ex.printStackTrace();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // No implementation required
    }
}
