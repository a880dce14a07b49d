// Stand-in for the maker's high-availability module: the master is down when it does not accept
// a connection on its health port (HAConfig) within the timeout.
package com.zoho.mickey.ha.slave;

import com.zoho.mickey.ha.HAConfig;

public class CoreMasterHealthDetector implements MasterHealthDetector {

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
        return com.adventnet.persistence.fos.slave.CoreMasterHealthDetector.isDown(masterIP, config.healthPort(),
                config.healthTimeout(), retry);
    }

    @Override
    public boolean isMasterDown(String masterIP) {
        return checkMasterStatus(masterIP, false);
    }
}
