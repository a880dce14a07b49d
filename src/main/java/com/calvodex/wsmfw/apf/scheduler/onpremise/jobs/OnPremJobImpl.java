/*
 * Runs a job by loading the class named under JOB_SOURCE_CLASS through
 * WhitelistedReflectionHandler, checked against JobAction, creating it with its no-argument
 * constructor and calling its execute(HashMap) with the same input map. Any failure is logged and
 * never rethrown.
 */
package com.calvodex.wsmfw.apf.scheduler.onpremise.jobs;

import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.wsmfw.apf.scheduler.jobs.JobAction;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnPremJobImpl
{
	private static final Logger  LOGGER = Logger.getLogger(OnPremJobImpl.class.getName());

	public void execute(HashMap<String, String> defaultInputs)
	{
		try
		{        
			String className = defaultInputs.get("JOB_SOURCE_CLASS");
			// A missing JOB_ID becomes 1. The value is parsed here and written back below, so
			// "007" reaches the job as "7".
			Long jobId = Long.valueOf(defaultInputs.getOrDefault("JOB_ID","1"));
			WhitelistedReflectionHandler reflectionHandler = new WhitelistedReflectionHandler();
	        Class<?> clazz = reflectionHandler.forName(className, (String) null, JobAction.class.getName());
	        Object instance = clazz.getDeclaredConstructor().newInstance();
	        Method method = clazz.getMethod("execute", HashMap.class);
	        defaultInputs.put("JOB_ID", String.valueOf(jobId));
	        method.invoke(instance, defaultInputs);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while scheduling job", e);
		}
	}
}
