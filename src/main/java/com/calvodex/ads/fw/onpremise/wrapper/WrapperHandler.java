/*
 * Stops or restarts the server through the Tanuki WrapperManager after consulting a
 * WrapperPreProcessor. The preprocessor class is named by a product parameter and is loaded anew
 * on every call. Each action asks the preprocessor whether it may proceed; when it says no, the
 * request is silently dropped apart from the log line already written.
 */
package com.calvodex.ads.fw.onpremise.wrapper;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

public class WrapperHandler
{
	private static Logger out = Logger.getLogger("ADSLogger");
	private static final String WRAPPER_PREPROCESSOR_CLASS = "WRAPPER_PREPROCESSOR_CLASS";
	
	private static WrapperPreProcessor getWrapperPreprocessor()
	{
		try
		{
			String preProcessorClass = CommonUtil.getProductParamValue(WRAPPER_PREPROCESSOR_CLASS);
			// A null parameter selects the default. A configured class needs a public no-argument
			// constructor and must implement WrapperPreProcessor; any failure to load it is logged
			// and the default is used.
			return preProcessorClass == null ? new DefaultWrapperPreProcessor() : (WrapperPreProcessor)Class.forName(preProcessorClass).newInstance();
		}
		catch(Exception e)
		{
			out.log( Level.INFO, "Exception in WrapperHandler.getWrapperPreprocessor():"+e.getMessage());
			return new DefaultWrapperPreProcessor();
		}
	}
	
	public static void restartAndReturn()
	{
		out.log( Level.INFO, "Inside WrapperHandler.restartAndReturn");
		WrapperPreProcessor preProcessor = getWrapperPreprocessor();
		if(preProcessor.canRestart())
		{
			preProcessor.preRestart();
			out.log( Level.INFO, "Restarting Server");
			// restartAndReturn asks the wrapper to restart and returns to the caller instead of
			// blocking.
			WrapperManager.restartAndReturn();
		}
	}
	
	public static void restart()
	{
		out.log( Level.INFO, "Inside WrapperHandler.restart");
		WrapperPreProcessor preProcessor = getWrapperPreprocessor();
		if(preProcessor.canRestart())
		{
			preProcessor.preRestart();
			out.log( Level.INFO, "Restarting Server");
			WrapperManager.restart();
		}
	}
	
	/**
	 * Restarts without the preprocessor's preRestart step; a restart the preprocessor refuses is
	 * still dropped.
	 */
	public static void skipNotificationAndRestart()
	{
		out.log( Level.INFO, "Inside WrapperHandler.skipNotificationAndRestart");
		if(getWrapperPreprocessor().canRestart())
		{
			out.log( Level.INFO, "Restarting Server");
			WrapperManager.restart();
		}
	}
	
	public static void stop()
	{
		out.log( Level.INFO, "Inside WrapperHandler.stop");
		WrapperPreProcessor preProcessor = getWrapperPreprocessor();
		if(preProcessor.canStop())
		{
			preProcessor.preStop();
			out.log( Level.INFO, "Stopping Server");
			// The wrapper is asked to stop with exit code 1.
			WrapperManager.stop(1);
		}
	}
}
