/*
 * Contract for the task-engine side of discovery scheduling: finding a job id by schedule name,
 * reading and setting job inputs, and removing schedules.
 */
package com.calvodex.wsmfw.apf.discovery.sync.scheduler;

import java.util.HashMap;

public interface APFDiscSchedulerInterface {

    long getTaskEngineJobId(String scheduleName) throws Exception;

    HashMap<String, String> getJobInputs(Long jobSchedulerId) throws Exception;

    void removeScheduler(String scheduleName);

    void setJobInputs(HashMap<String, String> jobInputs);
}
