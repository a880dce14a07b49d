/*
 * Default preprocessor, used when none is configured or loading fails: it allows every stop and
 * restart and does nothing before them.
 */
package com.calvodex.ads.fw.onpremise.wrapper;

public class DefaultWrapperPreProcessor implements WrapperPreProcessor
{
	public boolean canStop()
	{
		return true;
	}
	
	public boolean canRestart()
	{
		return true;
	}
	
	public void preRestart()
	{
	}
	
	public void preStop()
	{
	}
}
