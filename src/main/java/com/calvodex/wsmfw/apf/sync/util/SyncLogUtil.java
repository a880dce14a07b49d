/*
 * Formats sync log lines in one bracketed layout. The discovery variant joins refId and the
 * process id with an underscore, so 7 and 42 give "RefId - 7_42".
 */
package com.calvodex.wsmfw.apf.sync.util;

public class SyncLogUtil {
	
	
	public static String getDiscoveryLogMessage(Object refId,Long discProcessId,String message) {
		return getLogMessage(refId + "_"+discProcessId,message);
	}
	
	public static String getLogMessage(Object refId,String message) {
		return "APF SYNC [ RefId - "+refId + ", Message - "+message+" ]";
	}

}
