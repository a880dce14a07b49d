/*
 * Periodic cluster health check that JGroupsClustering installs in the SUPERVISOR protocol to run
 * every 30000 ms. While clustering is enabled, trigger first updates node status on the
 * file-watcher node. Then, depending on the cluster config type and access mode, it runs
 * serving-node failover, scheduler failover and file-watcher failure checks through FOSUtil.
 */
package com.calvodex.ads.fw.clustering.jgroups;

import com.adventnet.mfw.message.Messenger;
import com.calvodex.ads.fw.clustering.AccessModeHandler;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.clustering.FOSUtil;
import com.calvodex.ads.fw.clustering.file.FileWatcher;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.protocols.rules.Rule;

public class NodeStatusUpdater extends Rule{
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
    	// The rule triggers only when this returns true, so nothing runs while clustering is
    	// disabled.
    	return ClusterUtil.isClusteringEnabled();
    }
    @Override
    public String condition() {
        return null;
    }

    @Override
    public void trigger() throws Throwable{
        // Any Exception from a check is logged here instead of propagating out of the rule.
        try{
        	if(FileWatcher.isFileWatcherNode()) {
        		ClusterHandler.checkAndUpdateNodeStatus();
        	}
            // Read once per run; each failover check below is skipped during the first restart
            // after SSL or setup.
            boolean isFirstRestartAfterSSl = ClusterUtil.isFirstRestartAfterSSl();
            boolean isFirstRestartAfterSetup = ClusterUtil.isFirstRestartAfterSetup();
            //check for serving node fail over
            Map<String,Object> clusterConfig = ClusterHandler.getClusterConfig();
            String clusteringType = (String) clusterConfig.get("CONFIG_TYPE");
            String accessMode = (String) clusterConfig.get("ACCESS_MODE");
            // With the balancer enabled, the serving node is checked only on a passive
            // load-balancer node in LOAD_BALANCING mode without REVERSE_PROXY, and only when it is
            // inactive. Otherwise FAILOVER clusters without REVERSE_PROXY check it.
            if(AccessModeHandler.isBalancerEnabled()) {
                if(!isFirstRestartAfterSSl && !ClusterUtil.isServingNodeActive() && !isFirstRestartAfterSetup){
                	
                	if(ClusterUtil.isPassiveLoadBalancerNode()) {
                		if(clusteringType.equals("LOAD_BALANCING")) {
                			if(!accessMode.equals("REVERSE_PROXY")) {
                		FOSUtil.checkServingNode();
                    }}}
                }
            }
            //failover configuration
            else if(!isFirstRestartAfterSSl && clusteringType.equals("FAILOVER") && !accessMode.equals("REVERSE_PROXY") && !isFirstRestartAfterSetup){
			 	FOSUtil.checkServingNode();
            }
			
            // check for scheduler fail over
            if ((clusteringType.equals("LOAD_BALANCING") || clusteringType.equals("EXTERNAL_CONFIGURATION")) && (!isFirstRestartAfterSSl) && !isFirstRestartAfterSetup) {
                // A non-null name returned here is published as a nodes-left event.
                String nodeName = FOSUtil.checkSchedulerFailOver();
                if(nodeName != null) {
                    Logger.getLogger("ADSLogger").log(Level.INFO, "Scheduler failover called from NodeStatusUpdater, NodeName : "+nodeName);
                	Messenger.publish("CLUSTER_NODES_LEFT_FROM_UPDATER", new String[] {nodeName});
                }
            }
            //check for file watcher failure
            if(!ClusterUtil.isFirstRestartAfterSSl() && !ClusterUtil.isFirstRestartAfterSetup() && !FileWatcher.isFileWatcherNodeActive()){
                FOSUtil.checkForFileWatcherFailure();
            }
        }catch(Exception e){
            Logger.getLogger("ADSLogger").log(Level.SEVERE, "", e);
        }
    }
}
