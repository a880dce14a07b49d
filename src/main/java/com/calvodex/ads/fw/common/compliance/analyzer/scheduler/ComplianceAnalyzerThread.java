/*
 * Runs one schedule on its own thread. It registers its parent, waits until the parent's id shows
 * up as finished, runs the executor's init and records the outcome. If some schedule waits on it,
 * it then resumes the dependent queue processor. All coordination goes through the shared status
 * board and the DependentSyncProcessor passed in.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

class ComplianceAnalyzerThread extends Thread {

    private final ComplianceAnalysisScheduleData complianceAnalysisScheduleData;
    private final Long compliancePolicyId;
    private static final Logger LOGGER = Logger.getLogger(ComplianceAnalyzerThread.class.getName());
    private ComplianceAnalyzerScheduleExecutor complianceAnalyzerScheduleExecutor;
    private DependentSyncProcessor dependentSyncProcessor;

    ComplianceAnalyzerThread(ComplianceAnalysisScheduleData complianceAnalysisScheduleData, Long compliancePolicyId,
                             ComplianceAnalyzerScheduleExecutor complianceAnalyzerScheduleExecutor,
                             DependentSyncProcessor dependentSyncProcessor) {
        this.complianceAnalysisScheduleData = complianceAnalysisScheduleData;
        this.compliancePolicyId = compliancePolicyId;
        this.complianceAnalyzerScheduleExecutor = complianceAnalyzerScheduleExecutor;
        this.dependentSyncProcessor = dependentSyncProcessor;
    }

    @Override
    public void run() {
        boolean status = true;
        Long parentID = complianceAnalysisScheduleData.getParentId();
        Long scheduleID = complianceAnalysisScheduleData.getScheduleId();

        // Registered before waiting, so when the parent finishes it finds its own id among
        // parentIds and calls resumeQueueProcessor.
        complianceAnalyzerScheduleExecutor.updateParentId(parentID);
        // Wait until the parent schedule has finished, successfully or not
        if (parentID != null) {
            while (!JSONUtil.hasObject(complianceAnalyzerScheduleExecutor.completedScheduleIds, parentID) && !JSONUtil.hasObject(complianceAnalyzerScheduleExecutor.failedScheduleIds, parentID)) {
                // Called on every pass until the parent's id appears, while the loop condition
                // itself only polls the shared arrays.
                dependentSyncProcessor.pauseQueueProcessor();
            }
        }

        try {
            complianceAnalysisScheduleData.getComplianceScheduleExecutor().init(compliancePolicyId);
        } catch (Exception e) {
            // For ADSyncScheduler with ERROR true, init throws after execute has already set
            // COMPLETED, so this overwrites the status with FAILED.
            status = false;
            complianceAnalysisScheduleData.getComplianceScheduleExecutor().setComplete("FAILED");
            LOGGER.log(Level.SEVERE, "Exception during the Sync in the Impl class : {0}|Trace : {1}", new Object[]{complianceAnalysisScheduleData.getComplianceScheduleExecutor().getClass().getSimpleName(), e});
        }
        // Recorded before the resume, so any waiting child sees this id on its next check.
        complianceAnalyzerScheduleExecutor.updateScheduleId(scheduleID, status);

        if (JSONUtil.hasObject(complianceAnalyzerScheduleExecutor.parentIds, scheduleID)) {
            dependentSyncProcessor.resumeQueueProcessor();
        }
    }
}
