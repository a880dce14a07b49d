/*
 * Stops a secondary cluster node from completing startup when its build differs from the build
 * number the primary stored. Only postStartProcess has logic; the other lifecycle hooks are empty.
 */
package com.calvodex.ads.fw.clustering.ppmupdate;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.modulestartup.ModuleStartStopProcessor;
import com.calvodex.ads.fw.clustering.ClusterHandler;
import com.calvodex.ads.fw.clustering.ClusterUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class file to perform any action to be executed on server start/stop
 */
public class ClusterPPMModuleProcessor implements ModuleStartStopProcessor
{
    public static final Logger LOGGER = Logger.getLogger("ADSLogger");

    @Override
    public void initialize() throws Exception
    {
    }

    @Override
    public void preStartProcess() throws Exception
    {
    }

    @Override
    public void postStartProcess() throws Exception
    {
        // The check is skipped when clustering is disabled or when this node is the primary.
        if (ClusterUtil.isClusteringEnabled(false) && !ClusterUtil.isPrimaryNode(false))
        {
            String primaryBuildNo = ClusterHandler.getClusterParam(false,"PRIMARY_BUILD_NO");
            // A missing stored build lets startup continue. Any difference fails, higher or lower,
            // because the values are compared as strings; "7000" against "7100", for example,
            // fails.
            if (primaryBuildNo != null && !primaryBuildNo.equals(CommonUtil.getBuildNumber()))
            {
                LOGGER.log(Level.WARNING,"This node does not match its primary build number. Please update it to match the primary node's version.");
                ConsoleOut.println("This node does not match its primary build number. Please update it to match the primary node's version.");
                // The failure is logged and printed to the console, then thrown out of the start
                // hook.
                throw new Exception("This node does not match its primary build number. Please update it to match the primary node's version.");
            }
        }
    }

    @Override
    public void stopProcess() throws Exception
    {
    }
}
