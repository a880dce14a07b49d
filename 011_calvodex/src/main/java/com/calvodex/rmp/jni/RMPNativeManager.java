package com.calvodex.rmp.jni;

import com.calvodex.rmp.common.LogWriter;

/**
 * Calls into the native library of the product's Windows operations.
 */
public class RMPNativeManager {

	private static final String LIBRARY_NAME = "CalvoDexRMPNative";

	static {
		try {
			LogWriter.general.info("RMPNativeManager loadLibrary : " + LIBRARY_NAME + ".dll");
			System.loadLibrary(LIBRARY_NAME);
		} catch (Exception e) {
			LogWriter.general.severe("Unable to load " + LIBRARY_NAME + " : " + LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Connects to ("connect") or disconnects from ("disconnect") the network share of the path with the
	 * account; answers the result of the call as text.
	 */
	public static native String checkCredentials(String path, String userName, String password, String action);
}
