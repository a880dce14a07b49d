// Stand-in for the host framework's task context (com.adventnet.taskengine.TaskContext): what one
// run of a scheduled task knows - its schedule, task and instance ids, the time it was due, its
// default inputs (Default_Task_Input rows), the audit row of this run (Schedule_Audit) and the
// object and environment a caller handed to it.
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskContext {

    private final Long instanceId;
    private Long scheduleId;
    private Long taskId;
    private final String poolName = "default";
    private long actualScheduleTime = System.currentTimeMillis();
    private Object userObject;
    private Object env;
    private Row auditRow;
    private Row taskRow;
    private final List<Row> defaultTaskInputs = new ArrayList<>();

    public TaskContext(Long instanceId) {
        this.instanceId = instanceId;
    }

    /** The task instance (Task_Input INSTANCE_ID) this run belongs to. */
    public Long getID() {
        return instanceId;
    }

    public Long getScheduleID() {
        return scheduleId;
    }

    public Long getTaskID() {
        return taskId;
    }

    public String getPoolName() {
        return poolName;
    }

    /** The time this run was due, in milliseconds. */
    public long getActualScheduleTime() {
        return actualScheduleTime;
    }

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public Object getEnv() {
        return env;
    }

    public void setEnv(Object env) {
        this.env = env;
    }

    /** The Schedule_Audit row of this run; AUDIT_ID is set before the task starts. */
    public Row getAuditRow() {
        return auditRow;
    }

    public Row getTaskRow() {
        return taskRow;
    }

    /** Default_Task_Input rows (INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE) of this instance. */
    public Iterator getDefaultTaskInputs() {
        return new ArrayList<>(defaultTaskInputs).iterator();
    }

    /** Status message the task leaves in its audit row. */
    public void setAuditStatusMessage(String message) {
        if (auditRow != null) {
            auditRow.set("STATUS_MESSAGE", message);
        }
    }

    void setScheduleID(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    void setTaskID(Long taskId) {
        this.taskId = taskId;
    }

    void setActualScheduleTime(long actualScheduleTime) {
        this.actualScheduleTime = actualScheduleTime;
    }

    void setAuditRow(Row auditRow) {
        this.auditRow = auditRow;
    }

    void setTaskRow(Row taskRow) {
        this.taskRow = taskRow;
    }

    void addDefaultTaskInput(Row input) {
        defaultTaskInputs.add(input);
    }
}
