/*
 * Maps integer levels to java.util.logging levels on the ADSLogger logger: 1 is INFO, 2 is
 * WARNING, 3 is FINE.
 */
package com.calvodex.ads.startup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NativeLogger {

	private static Logger nativeLogger = Logger.getLogger("ADSLogger");
	
	
	public static void log(int level,String message)
	{
		Level l = null;
		if(level == 1)
			l = Level.INFO;
		else if(level == 2)
			l = Level.WARNING;
		else if(level == 3)
			l = Level.FINE;
		
		nativeLogger.log(l,message);
		
	}
}
