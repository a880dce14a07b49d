// Stand-in for the host's persistence layer: reachability of the other fail-over node.
package com.adventnet.persistence.fos;

import java.io.IOException;
import java.net.InetAddress;

public final class IPHandler {

    private IPHandler() {
    }

    /** Whether the host answers within three seconds. */
    public static boolean ping(String host) {
        if (host == null) {
            return false;
        }
        try {
            return InetAddress.getByName(host).isReachable(3000);
        } catch (IOException e) {
            return false;
        }
    }
}
