// Stand-in for the maker's community client: details of the machine the product runs on, sent
// along with support requests.
package com.zoho.za.communityclient.util;

import org.json.JSONObject;

import java.lang.management.ManagementFactory;
import java.util.Locale;
import java.util.TimeZone;

public final class SystemUtil {

    private SystemUtil() {
    }

    public static JSONObject getSystemDetails() {
        Runtime rt = Runtime.getRuntime();
        JSONObject details = new JSONObject();
        details.put("OS_NAME", System.getProperty("os.name"));
        details.put("OS_VERSION", System.getProperty("os.version"));
        details.put("OS_ARCH", System.getProperty("os.arch"));
        details.put("JAVA_VERSION", System.getProperty("java.version"));
        details.put("JAVA_VENDOR", System.getProperty("java.vendor"));
        details.put("PROCESSORS", rt.availableProcessors());
        details.put("MAX_MEMORY_MB", rt.maxMemory() / (1024 * 1024));
        details.put("TOTAL_MEMORY_MB", rt.totalMemory() / (1024 * 1024));
        details.put("UPTIME_MS", ManagementFactory.getRuntimeMXBean().getUptime());
        details.put("TIME_ZONE", TimeZone.getDefault().getID());
        details.put("LOCALE", Locale.getDefault().toString());
        return details;
    }
}
