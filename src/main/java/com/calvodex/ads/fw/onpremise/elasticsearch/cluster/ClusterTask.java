/*
 * Wraps one cluster action as a Runnable so it can run on its own thread. The constructors fix the
 * action and, optionally, a node configuration. run() sends start, stop and ES restart to
 * dedicated calls, and sends RESTART and every other action, with the configuration, to a generic
 * executor.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.cluster;

import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents the object(Task) that need to be executed in the Thread.
 */
public class ClusterTask implements Runnable {

// Logger constant name.
    static Logger logger = Logger.getLogger("ESLogger");
    // Action to be performed.
    private ClusterHandler.Action action;
    // Used to store all the properties of Elasticsearch node.
    private NodeConfiguration prop;

    private boolean overrideBundleCheck;

    private boolean deleteSearchguardIndex = false;

    //Constructors for the class

    public ClusterTask(ClusterHandler.Action action, NodeConfiguration prop) {
        this.action = action;
        this.prop = prop;
    }

    /**
     * Constructors other than the first leave prop null, so RESTART and default actions are then
     * executed with a null configuration.
     */
    public ClusterTask(ClusterHandler.Action action, boolean overrideBundleCheck) {
        this.action = action;
        this.overrideBundleCheck = overrideBundleCheck;
    }

    public ClusterTask(ClusterHandler.Action action, boolean overrideBundleCheck, boolean deleteSearchguardIndex) {
        this.action = action;
        this.overrideBundleCheck = overrideBundleCheck;
        this.deleteSearchguardIndex = deleteSearchguardIndex;
    }

    public ClusterTask(ClusterHandler.Action action) {
        this.action = action;
    }

    /**
     * If the name resolves to null, the switch in run throws a NullPointerException, which the
     * catch there logs.
     */
    public ClusterTask(String action) {
        this.action = ClusterHandler.Action.getAction(action);
    }

    @Override
    public void run() {
        try {
            switch (action) {
                case START_CLUSTER:
                    ClusterActions.startCluster();
                    break;
                case STOP_CLUSTER:
                    ClusterActions.stopCluster();
                    break;
                case RESTART:
                    ClusterActions.executeAction(ClusterHandler.Action.RESTART, prop);
                    break;
                case RESTARTES:
                    ESStartupHandler.restartES();
                    break;
                default:
                    ClusterActions.executeAction(action, prop);

            }
        } catch (Exception ex) {
            // Failures are logged at INFO and not rethrown, so the executing thread sees run
            // return normally.
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

}
