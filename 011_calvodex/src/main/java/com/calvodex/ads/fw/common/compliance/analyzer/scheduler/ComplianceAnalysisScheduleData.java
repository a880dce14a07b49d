/*
 * Holds a schedule and its policy together with the executor that runs it and a priority id;
 * values are set only in the constructor, there are no setters, and they are read through getters.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

public class ComplianceAnalysisScheduleData {

    private Long policyId;
    private Long scheduleId;
    private ComplianceScheduleExecutor complianceScheduleExecutor;
    private final Long priorityID;

    /**
     * The argument order is scheduleId, executor, policyId, priorityID, which differs from the
     * field order.
     */
    public ComplianceAnalysisScheduleData(Long scheduleId, ComplianceScheduleExecutor complianceScheduleExecutor, Long policyId, Long priorityID) {
        this.scheduleId = scheduleId;
        this.complianceScheduleExecutor = complianceScheduleExecutor;
        this.priorityID = priorityID;
        this.policyId = policyId;
    }

    public Long getScheduleId() {
            return scheduleId;
    }

    public Long getPriorityID() {
        return priorityID;
    }

    public ComplianceScheduleExecutor getComplianceScheduleExecutor() {
        return complianceScheduleExecutor;
    }

    public Long getPolicyId() {
        return policyId;
    }
}
