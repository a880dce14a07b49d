// Stand-in for the host's persistence layer: the master is down when it does not accept a
// connection on its health port (FOSConfig) within the timeout.
package com.adventnet.persistence.fos.slave;

import com.adventnet.persistence.fos.FOSConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class CoreMasterHealthDetector implements MasterHealthDetector {

    private final FOSConfig config;

    public CoreMasterHealthDetector(FOSConfig config) {
        this.config = config;
    }

    @Override
    public String getName() {
        return "CoreMasterHealthDetector";
    }

    /** True when the master is down; tried twice when retry is set. */
    public boolean checkMasterStatus(String masterIP, boolean retry) {
        return isDown(masterIP, config.healthPort(), config.healthTimeout(), retry);
    }

    /** True when the host accepts no connection on the port within the timeout; tried twice when retry is set. */
    public static boolean isDown(String host, int port, int timeoutMillis, boolean retry) {
        for (int i = 0; i < (retry ? 2 : 1); i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), timeoutMillis);
                return false;
            } catch (IOException e) {
                // not answering: tried again when retry is set
            }
        }
        return true;
    }

    @Override
    public boolean isMasterDown(String masterIP) {
        return checkMasterStatus(masterIP, false);
    }
}
