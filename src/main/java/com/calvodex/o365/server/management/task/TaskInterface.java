/*
 * Declares the contract for a task runner: adding operations, executing them against a JSON input,
 * stopping, and name, type and object-type accessors, plus a shared logger.
 */
package com.calvodex.o365.server.management.task;

import com.calvodex.o365.server.management.task.operation.OperationInterface;

import java.util.Hashtable;
import java.util.logging.Logger;

import org.json.JSONObject;

public interface TaskInterface {
    
    public static final int CREATE = 1;
    /**
     * Shared by implementations; TaskImpl logs its swallowed license-update exceptions through it.
     */
    public static final Logger LOGGER = Logger.getLogger("O365Logger");
    
    public Hashtable executeOperation(JSONObject inputObj);
    
    public void stopTask();

    public long getAccountId();
    
    public void addOperation(OperationInterface operation);

    public String getTaskName();

    public void setTaskName(String taskName);

    public Integer getTaskType();

    public void setTaskType(Integer taskType);

    public String getObjectType();

    public void setObjectType(String objectType);

}
