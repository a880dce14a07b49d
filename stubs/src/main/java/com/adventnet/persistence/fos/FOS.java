// Stand-in for the host's persistence layer: the fail-over service (FOS) of two nodes sharing one
// database: which node is this, which is the other, whether the other is alive, and which served
// last. It is enabled by "enabled=true" in its settings (see FOSConfig).
package com.adventnet.persistence.fos;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.fos.slave.CoreMasterHealthDetector;
import com.adventnet.persistence.fos.slave.MasterHealthDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FOS {

    private FOSConfig config;
    private final List<MasterHealthDetector> detectors = new ArrayList<>();

    public static boolean isEnabled() {
        try {
            return FOSConfig.load().enabled();
        } catch (IOException e) {
            return false;
        }
    }

    public void initialize() throws FOSException {
        try {
            config = FOSConfig.load();
        } catch (IOException e) {
            throw new FOSException("Cannot read " + FOSConfig.confFile(), e);
        }
    }

    public FOSConfig getFOSConfig() {
        if (config == null) {
            throw new IllegalStateException("FOS is not initialized");
        }
        return config;
    }

    public void initializeMasterHealthDetectors() {
        detectors.clear();
        detectors.add(new CoreMasterHealthDetector(getFOSConfig()));
    }

    public List<MasterHealthDetector> getMasterHealthDetectors() {
        return Collections.unmodifiableList(detectors);
    }

    /** The other node's address, or null when none is set up. */
    public String getOtherNode() {
        return getFOSConfig().getPeerIP();
    }

    /** The other node's address when it answers on its health port, else null. */
    public String getOtherAliveNode() {
        String peer = getOtherNode();
        return peer != null && !new CoreMasterHealthDetector(getFOSConfig()).checkMasterStatus(peer, false) ? peer : null;
    }

    /** Whether this node served after the other one (by their LAST_SERVING_TIME). */
    public boolean isLastServingNode() throws DataAccessException {
        String peer = getOtherNode();
        return peer == null || DBUtil.getServingTime(getFOSConfig().ipaddr()) >= DBUtil.getServingTime(peer);
    }

    /** Outside the server: whether the other node is alive. */
    public static boolean standAloneMasterHealthCheck() throws FOSException {
        FOS fos = new FOS();
        fos.initialize();
        return fos.getOtherAliveNode() != null;
    }
}
