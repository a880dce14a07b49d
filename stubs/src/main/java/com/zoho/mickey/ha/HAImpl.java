// Stand-in for the maker's high-availability module: this node's view of the HA pair: its
// settings (HAConfig), which other node is alive, and the checks that tell whether the master is
// down.
package com.zoho.mickey.ha;

import com.zoho.mickey.ha.slave.CoreMasterHealthDetector;
import com.zoho.mickey.ha.slave.MasterHealthDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HAImpl implements HA {

    private HAConfig config;
    private final List<MasterHealthDetector> detectors = new ArrayList<>();

    public void initialize() throws Exception {
        config = HAConfig.load();
    }

    public void initializeMasterHealthDetectors() {
        detectors.clear();
        detectors.add(new CoreMasterHealthDetector(getHAConfig()));
    }

    public HAConfig getHAConfig() {
        if (config == null) {
            throw new IllegalStateException("HA is not initialized");
        }
        return config;
    }

    /** The other node's address when it answers, else null. */
    public String getOtherAliveNode() {
        String peer = getHAConfig().peerIP();
        if (peer == null || peer.isEmpty()) {
            return null;
        }
        return new CoreMasterHealthDetector(getHAConfig()).checkMasterStatus(peer, false) ? null : peer;
    }

    public List<MasterHealthDetector> getMasterHealthDetectors() {
        return Collections.unmodifiableList(detectors);
    }

    @Override
    public String getType() {
        return "HA";
    }
}
