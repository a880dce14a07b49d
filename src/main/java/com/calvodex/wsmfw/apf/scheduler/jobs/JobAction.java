/*
 * Contract for a job that runs on a map of string inputs.
 */
package com.calvodex.wsmfw.apf.scheduler.jobs;

import java.util.HashMap;

public interface JobAction
{
    void execute(HashMap<String, String> jobInput) throws Exception;
}
