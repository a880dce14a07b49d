// Stand-in for the host framework's licence library: where the licence file lives (a folder of
// the product home).
package com.adventnet.tools.prevalent;

public class LUtil {

    private static String licenseDir = "lib";

    /** The product home: product.home, else server.home, else the working directory. */
    public static String getDir() {
        return System.getProperty("product.home", System.getProperty("server.home", System.getProperty("user.dir")));
    }

    public static String getLicenseDir() {
        return licenseDir;
    }

    public static void setLicenseDir(String dir) {
        licenseDir = dir;
    }
}
