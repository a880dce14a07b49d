// Stand-in for the maker's high-availability module: the master is down when it does not accept
// a connection on its health port (HAConfig) within the timeout.
package com.zoho.mickey.ha.slave;

import com.zoho.mickey.ha.HAConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CoreMasterHealthDetector implements MasterHealthDetector {

    private static final Logger LOGGER = Logger.getLogger(CoreMasterHealthDetector.class.getName());
    private final HAConfig config;

    public CoreMasterHealthDetector(HAConfig config) {
        this.config = config;
    }

    @Override
    public String getName() {
        return "CoreMasterHealthDetector";
    }

    /** True when the master at masterIP is down; tried twice when retry is set. */
    public boolean checkMasterStatus(String masterIP, boolean retry) {
        int attempts = retry ? 2 : 1;
        for (int i = 0; i < attempts; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(masterIP, config.healthPort()), config.healthTimeout());
                LOGGER.log(Level.INFO, "Master {0} answers on port {1}", new Object[] {masterIP, config.healthPort()});
                return false;
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Master " + masterIP + " did not answer", e);
            }
        }
        return true;
    }

    @Override
    public boolean isMasterDown(String masterIP) {
        return checkMasterStatus(masterIP, false);
    }
}
