/*
 * In-process command target, created by reflection and cached by ProcessHandler.
 */
package com.calvodex.ads.startup.process;

import java.util.Properties;

public interface InvokeClass
{
	public void executeProgram(Properties additionalParams,String[] args);
}
