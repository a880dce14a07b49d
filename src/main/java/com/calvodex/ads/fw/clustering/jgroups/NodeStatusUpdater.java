/*
 * Defines a rule that SUPERVISOR runs every 30 seconds once JGroupsClustering installs it; trigger
 * is called only while eval reports clustering enabled. Each run refreshes node status on the
 * file-watcher node and starts the serving-node, scheduler and file-watcher failover checks that
 * fit the configured clustering type and access mode.
 */
package com.calvodex.ads.fw.clustering.jgroups;

import com.calvodex.ads.fw.clustering.AccessModeHandler;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.FOSUtil;
import com.calvodex.ads.fw.clustering.file.FileWatcher;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.protocols.rules.Rule;

public class NodeStatusUpdater extends Rule {


    @Override
    public String name() {
        return NodeStatusUpdater.class.getSimpleName();
    }

    @Override
    public String description() {
        return "Updates the status of nodes timely";
    }

    @Override
    public boolean eval() {
        return ClusterUtil.isClusteringEnabled();
    }

    @Override
    public String condition() {
        return null;
    }

    /**
     * All failover checks below are skipped on the first restart after an SSL or setup change.
     */
    @Override
    public void trigger() throws Throwable {
        try {
            if(FileWatcher.isFileWatcherNode()) {
                ClusterHandler.checkAndUpdateNodeStatus();
            }
            boolean isFirstRestartAfterSSl= ClusterUtil.isFirstRestartAfterSSl();
            boolean isFirstRestartAfterSetup= ClusterUtil.isFirstRestartAfterSetup();
            Map<String, Object> clusterConfig = ClusterHandler.getClusterConfig();
            String clusteringType = (String) clusterConfig.get("CONFIG_TYPE");
            String accessMode = (String) clusterConfig.get("ACCESS_MODE");
            // With a balancer, only a passive load-balancing node checks the serving node, and
            // only when that node is inactive. Without a balancer, a FAILOVER setup checks it.
            // Reverse-proxy access skips both.
            if (AccessModeHandler.isBalancerEnabled()) {
                if ( !isFirstRestartAfterSSl && !ClusterUtil.isServingNodeActive() && !isFirstRestartAfterSetup &&

                        ClusterUtil.isPassiveLoadBalancerNode() && clusteringType.equals("LOAD_BALANCING") && !accessMode.equals("REVERSE_PROXY")) {
                    FOSUtil.checkServingNode();
                }
            } else if (!isFirstRestartAfterSSl && clusteringType.equals("FAILOVER")
                    && !accessMode.equals("REVERSE_PROXY") && !isFirstRestartAfterSetup) {
                FOSUtil.checkServingNode();
            }
            if (clusteringType.equals("LOAD_BALANCING") && !isFirstRestartAfterSSl && !isFirstRestartAfterSetup) {
                FOSUtil.checkSchedulerFailOver();
            }

            if(!isFirstRestartAfterSSl && !isFirstRestartAfterSetup && !FileWatcher.isFileWatcherNodeActive()) {
                FOSUtil.checkForFileWatcherFailure();
            }
        } catch(Exception e){
            // Failures are logged at SEVERE and swallowed, so the rule still runs on later ticks.
            // A missing CONFIG_TYPE also ends up here.
            Logger.getLogger("ADSLogger").log(Level.SEVERE, "", e);
        }
    }
}
