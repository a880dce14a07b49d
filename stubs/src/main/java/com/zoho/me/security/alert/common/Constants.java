// Stand-in for the maker's security-advisory subscription client: where the advisory service is,
// the system property "security.alert.url" (default a local address, never the maker's server).
package com.zoho.me.security.alert.common;

public final class Constants {

    public static final String DATE_FORMAT = "dd-MMM-yyyy HH:mm:ss";

    private Constants() {
    }

    public static String getAppUrl() {
        return System.getProperty("security.alert.url", "http://localhost:8086/securityalert");
    }
}
