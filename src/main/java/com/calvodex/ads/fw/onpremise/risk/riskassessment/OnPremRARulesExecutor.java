/*
 * A task-engine task that gathers its default task inputs into a name-to-value map and passes them
 * to the common risk-assessment worker. Any failure is rethrown wrapped in TaskExecutionException.
 */
package com.calvodex.ads.fw.onpremise.risk.riskassessment;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.risk.riskassessment.RiskAssessmentCommonUtil;

import java.util.HashMap;
import java.util.Iterator;

public class OnPremRARulesExecutor implements Task {

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try{
            HashMap<String,String> inputs=new HashMap<>();
            Iterator iter = taskContext.getDefaultTaskInputs();
            while (iter.hasNext()) {
                // Each input row supplies one VARIABLE_NAME and VARIABLE_VALUE pair. If a name
                // repeats, the later row overwrites the earlier one.
                Row r = (Row) iter.next();
                inputs.put((String) r.get("VARIABLE_NAME"), (String) r.get("VARIABLE_VALUE"));
            }
            RiskAssessmentCommonUtil.runWorker(inputs);

        } catch (Exception e) {
            throw new TaskExecutionException(e);
        }
    }




    /**
     * This does nothing, so a worker that is already running is not interrupted by a stop request.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }
}
