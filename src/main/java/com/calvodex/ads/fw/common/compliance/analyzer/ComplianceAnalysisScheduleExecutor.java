package com.calvodex.ads.fw.common.compliance.analyzer;

import com.calvodex.ads.fw.common.compliance.analyzer.scheduler.ComplianceSchedulerData;

/**
 * Runs one scheduled compliance analysis.
 */
public interface ComplianceAnalysisScheduleExecutor {

    /**
     * Used for executing the compliance analysis scheduler
     * @param schedulerData
     * @param analysis_id
     */
    public void runAnalysis(ComplianceSchedulerData schedulerData, Long analysis_id);
}
