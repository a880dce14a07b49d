/*
 * Holds one process assignment: a process id and an app instance id fixed at construction, an
 * optional payload of type T, and an execution id assigned later through setExecutionId. The class
 * is Serializable, so serializing it works only if the payload is serializable as well.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.builder;

import java.io.Serializable;

public class MgmtFwProcessData<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String processId;
    /**
     * Neither constructor sets this field, so it reads 0 until setExecutionId is called.
     */
    private long executionId;
    /**
     * A primitive long: a null Long passed by a builder throws NullPointerException on unboxing in
     * the constructor.
     */
    private final long appInstanceId;
    private T processData;

    public MgmtFwProcessData(String processId, long appInstanceId) {
        this.processId = processId;
        this.appInstanceId = appInstanceId;
    }

    public MgmtFwProcessData(String processId, long appInstanceId, T processData) {
        this.processId = processId;
        this.appInstanceId = appInstanceId;
        this.processData = processData;
    }

    public String getProcessId() {
        return processId;
    }

    public long getAppInstanceId() {
        return appInstanceId;
    }

    public T getProcessData() {
        return processData;
    }

    public void setExecutionId(long executionId) {
        this.executionId = executionId;
    }

    public long getExecutionId() {
        return executionId;
    }
}
