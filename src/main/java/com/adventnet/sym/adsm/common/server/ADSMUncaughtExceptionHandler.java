package com.adventnet.sym.adsm.common.server;

import com.adventnet.tools.prevalent.ConsoleOut;

/** Global handler for uncaught exceptions; out of memory errors are additionally reported to the console
 */
public class ADSMUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler 
{
	
	/**
	 * Only logs the error; the thread still ends after this returns.
	 */
	public void uncaughtException(Thread t, Throwable e) 
	{
		
		// Out of memory errors also print a marker to the console before the stack trace.
		if(e instanceof OutOfMemoryError) {
			
			System.out.println("Handled Error::"+e);
			System.out.println("Thread::"+t);
			ConsoleOut.println("ADSM-OUTOFMEMORY");
			System.out.println("JVM will be Restarted....");
			e.printStackTrace();
		}
		else{
			
			System.out.println("Unhandled Error::"+e);
			System.out.println("Thread::"+t);
			e.printStackTrace();
		}
	}
}
