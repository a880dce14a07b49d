package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.net.InetAddress;

/**
 * Where this server runs: its product home, the web address users reach it at, and the default
 * folders for scheduled reports and archived audit data (an "audit-data" folder of the product
 * home).
 */
public class EnvUtil {

    /** Product home of this server (product.home, else server.home), without a trailing separator. */
    public static String getCurrentServerProductHome() {
        String home = CommonUtil.getProductHome();
        if (home == null) {
            // Without a configured home, the parent of the working folder is used.
            home = new File(".").getAbsoluteFile().getParent();
        }
        // Only one trailing separator is removed: "/opt/app/" becomes "/opt/app".
        return home.endsWith(File.separator) ? home.substring(0, home.length() - 1) : home;
    }

    /**
     * Address of the web client: https on the SSL port when one is set, else http on the web
     * server port, at this machine's host name.
     */
    public static String getProductURL() {
        String host;
        try {
            // If the host name cannot be resolved, the address uses "localhost".
            host = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        int sslPort = ADSMPersUtil.getSSLPort();
        // A positive SSL port takes precedence over the web server port; zero or a negative value
        // means it is unset.
        if (sslPort > 0) {
            return "https://" + host + ":" + sslPort;
        }
        int httpPort = ADSMPersUtil.getWebServerPort();
        // When the HTTP port is not positive, the address has no port part.
        return "http://" + host + (httpPort > 0 ? ":" + httpPort : "");
    }

    /** Default folder of the reports that schedulers generate. */
    public static String getDefaultSchedulerStorageLocation() {
        return getCurrentServerProductHome() + File.separator + "audit-data";
    }

    /** Default folder of the archived audit data. */
    public static String getDefaultAuditArchiveStorageLocation() {
        return getCurrentServerProductHome() + File.separator + "audit-data" + File.separator + "archive";
    }
}
