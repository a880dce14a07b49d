// Stand-in for the maker's toolkit commons: tells the operating system from the os.name property.
package com.zoho.toolkit.commons;

import java.util.Locale;

public final class OSUtil {

	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private OSUtil() {
	}

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isMac() {
		return OS.startsWith("mac");
	}

	public static boolean isUnix() {
		return OS.contains("nux") || OS.contains("nix") || OS.contains("aix") || OS.contains("sunos") || isMac();
	}
}
