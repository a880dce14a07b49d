// Stand-in for the maker's framework utilities: which operating system the server runs on, read
// from the "os.name" system property. Numbers: 1 Linux, 2 Windows, 3 macOS, 0 anything else.
package com.zoho.framework.utils;

import java.util.Locale;

public final class OSCheckUtil {

    public static final int OTHER = 0;
    public static final int LINUX = 1;
    public static final int WINDOWS = 2;
    public static final int MAC = 3;

    private OSCheckUtil() {
    }

    public static int getOS() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return WINDOWS;
        }
        if (name.contains("linux")) {
            return LINUX;
        }
        if (name.contains("mac") || name.contains("darwin")) {
            return MAC;
        }
        return OTHER;
    }

    public static boolean isWindows(int os) {
        return os == WINDOWS;
    }

    public static boolean isWindows() {
        return getOS() == WINDOWS;
    }

    public static boolean isLinux() {
        return getOS() == LINUX;
    }

    public static boolean isMac() {
        return getOS() == MAC;
    }
}
