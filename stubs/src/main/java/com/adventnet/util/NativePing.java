// Stand-in for the host framework's native ping: checks that a host answers, through
// java.net.InetAddress.isReachable (ICMP echo where the process may send it, else a TCP echo).
package com.adventnet.util;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

public class NativePing {

    /**
     * Tries the host up to attempts times, each waiting timeoutMillis; 0 when it answered, 1 when it
     * did not. result gets "responseTime" (ms) of the answer, or "error" when the name does not
     * resolve.
     */
    public int pingHost(String host, int attempts, int timeoutMillis, Properties result) {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (IOException e) {
            result.setProperty("error", "Unknown host " + host);
            return 1;
        }
        for (int i = 0; i < Math.max(1, attempts); i++) {
            long start = System.nanoTime();
            try {
                if (address.isReachable(timeoutMillis)) {
                    result.setProperty("responseTime", String.valueOf((System.nanoTime() - start) / 1_000_000L));
                    return 0;
                }
            } catch (IOException e) {
                result.setProperty("error", e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        return 1;
    }
}
