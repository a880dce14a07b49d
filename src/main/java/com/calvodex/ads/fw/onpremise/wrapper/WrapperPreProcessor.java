/*
 * Hooks that WrapperHandler calls: the can methods may veto a stop or restart, and the pre methods
 * run just before it.
 */
package com.calvodex.ads.fw.onpremise.wrapper;

public interface WrapperPreProcessor
{
	boolean canStop();
	
	boolean canRestart();
	
	void preRestart();
	
	void preStop();
}
