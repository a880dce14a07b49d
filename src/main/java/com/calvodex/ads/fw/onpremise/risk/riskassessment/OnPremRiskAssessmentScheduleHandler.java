/*
 * When its schedule fires, hands the task context's schedule ID to the common scan dispatch. Any
 * failure reaches the task engine as a TaskExecutionException.
 */
package com.calvodex.ads.fw.onpremise.risk.riskassessment;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.risk.riskassessment.RiskAssessmentCommonUtil;

/**
 * On-prem scheduler entry point; delegates the scan to {@code RiskAssessmentCommonUtil}.
 */
public class OnPremRiskAssessmentScheduleHandler implements Task {

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            RiskAssessmentCommonUtil.dispatchScan(taskContext.getScheduleID());
        } catch (Exception e) {
            throw new TaskExecutionException(e);
        }
    }



    /**
     * An empty body, so stopping the task has no effect on a dispatched scan.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
