/*
 * Task-engine task that loads the class named by JOB_SOURCE_CLASS in the inherited defaultInputs
 * map through WhitelistedReflectionHandler, checked against JobAction, and calls that class's
 * execute(HashMap).
 */
package com.calvodex.wsmfw.apf.scheduler.sas.jobs;

import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.sas.scheduler.TaskEngineTask;
import com.calvodex.wsmfw.apf.scheduler.jobs.JobAction;

import java.lang.reflect.Method;
import java.util.HashMap;

public class SasJobImpl extends TaskEngineTask
{
	public void execute(long jobId) throws Exception 
	{
		try
		{        
			String className = defaultInputs.get("JOB_SOURCE_CLASS");
			WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
	        Class<?> clazz = reflectionHandler.forName(className, (String) null, JobAction.class.getName());
	        Object instance = clazz.getDeclaredConstructor().newInstance();
	        Method method = clazz.getMethod("execute", HashMap.class);
	        // The engine's jobId overwrites any JOB_ID already in the map.
	        defaultInputs.put("JOB_ID", String.valueOf(jobId));
	        method.invoke(instance, defaultInputs);
		}
		catch(Exception e)
		{
			// The exception is rethrown so the task engine sees the failure, unlike the on-premise
			// runner, which only logs it.
			throw e;
			
		}
	}
}
