/*
 * Base for the builders: each createProcess implementation fills the shared processDataSet through
 * the setProcessData overloads, and callers read the result with getProcessDataSet after
 * createProcess returns.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder;

import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;

import java.util.HashSet;
import java.util.Set;

public abstract class MgmtFwProcessBuilder {
    /**
     * Entries accumulate across createProcess calls on the same builder, and the getter returns
     * this live set rather than a copy.
     */
    private Set<MgmtFwProcessData> processDataSet = new HashSet<>();

    public abstract void createProcess(Long taskId,String managementId,MgmtFwTaskRequest taskrequest);

    public void setProcessData(String processId, Long appInstanceId) {
        MgmtFwProcessData data = new MgmtFwProcessData(processId, appInstanceId);
        processDataSet.add(data);
    }

    public <T> void setProcessData(String processId, Long appInstanceId, T processData) {
        MgmtFwProcessData data = new MgmtFwProcessData(processId, appInstanceId, processData);
        processDataSet.add(data);
    }

    public Set<MgmtFwProcessData> getProcessDataSet() {
        return processDataSet;
    }
}
