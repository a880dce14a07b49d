/*
 * Read-only holder tying one schedule id to the executor that runs it, plus the parent schedule it
 * must wait for and its policy id.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import java.util.logging.Logger;

public class ComplianceAnalysisScheduleData {
    private static final Logger LOGGER = Logger.getLogger(ComplianceAnalysisScheduleData.class.getName());
    private Long parentId;
    private Long policyId;
    private Long scheduleId;
    private ComplianceScheduleExecutor complianceScheduleExecutor;

    /**
     * The arguments come in a different order from the fields. parentId may be null, which the
     * thread reads as having no parent to wait for.
     */
    public ComplianceAnalysisScheduleData(Long scheduleId, ComplianceScheduleExecutor complianceScheduleExecutor, Long parentId, Long policyId) {
        this.parentId = parentId;
        this.scheduleId = scheduleId;
        this.complianceScheduleExecutor = complianceScheduleExecutor;
        this.policyId = policyId;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public ComplianceScheduleExecutor getComplianceScheduleExecutor() {
        return complianceScheduleExecutor;
    }

    public Long getParentId() {
        return parentId;
    }

    public Long getPolicyId() {
        return policyId;
    }
}
