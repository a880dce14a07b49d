/*
 * Runs compliance schedule executors for a policy on its own thread. It runs either the one
 * schedule it was given or, when that is null, each dependent schedule of the scheduler data in
 * list order.
 */
package com.calvodex.ads.fw.onpremise.compliance.analyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceAnalysisScheduleData;
import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerData;

import java.util.logging.Level;
import java.util.logging.Logger;

class ScheduleThread extends Thread {
    private static final Logger LOGGER = Logger.getLogger(ScheduleThread.class.getName());
    /**
     * Either this or complianceSchedulerData must be non-null; when this one is set, the dependent
     * list is ignored.
     */
    ComplianceAnalysisScheduleData complianceAnalysisScheduleData;
    Long compliancePolicyId;
    ComplianceSchedulerData complianceSchedulerData;

    ScheduleThread(ComplianceAnalysisScheduleData complianceAnalysisScheduleData, Long compliancePolicyId,
                   ComplianceSchedulerData complianceSchedulerData) {
        this.complianceAnalysisScheduleData = complianceAnalysisScheduleData;
        this.compliancePolicyId = compliancePolicyId;
        this.complianceSchedulerData = complianceSchedulerData;
    }

    public void run() {
        if (complianceAnalysisScheduleData != null) {
            initiateAnalysis(complianceAnalysisScheduleData, compliancePolicyId);
        } else {
            for (int i = 0; i < complianceSchedulerData.getDependentScheduleList().size(); i++) {
                initiateAnalysis(complianceSchedulerData.getDependentScheduleList().get(i), compliancePolicyId);
            }
        }
    }

    /**
     * A failing init marks that executor FAILED and is logged, so one failure does not stop the
     * remaining dependent schedules.
     */
    private void initiateAnalysis(ComplianceAnalysisScheduleData complianceAnalysisScheduleData, Long compliancePolicyId) {
        try {
            complianceAnalysisScheduleData.getComplianceScheduleExecutor().init(compliancePolicyId);
        } catch (Exception e) {
            complianceAnalysisScheduleData.getComplianceScheduleExecutor().setComplete("FAILED");
            LOGGER.log(Level.SEVERE, String.format("Exception occurred in Analysis Schedule | Impl Class : %s",
                    complianceAnalysisScheduleData.getComplianceScheduleExecutor().getClass()
                            .getSimpleName()), e);
        }
    }
}
