/*
 * Loads native libraries on any OS, or only on Windows or Linux, and turns a logger's level into a
 * flag for native code.
 */
package com.calvodex.ads.fw.onpremise.jni;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

public class JNIUtil {

	/**
	 * Gives false for an unset level, OFF or INFO, and true for any other level, such as FINE or
	 * SEVERE.
	 */
	public static boolean getNativeLoggerLevel(Logger inLogger) {

		Level level = inLogger.getLevel();
		if (level == null) {
			return false;
		} else if (level.equals(Level.OFF) || level.equals(Level.INFO)) {
			return false;
		}
		return true;

	}

	public static void loadWindowsLibrary(String libName) throws Exception {
		if (SystemUtils.IS_OS_WINDOWS) {
			System.loadLibrary(libName);
		}
	}

	public static void loadLinuxLibrary(String libName) throws Exception {
		if (SystemUtils.IS_OS_LINUX) {
			System.loadLibrary(libName);
		}
	}

	public static void loadLibrary(String libName) throws Exception {
		System.loadLibrary(libName);
	}
}
